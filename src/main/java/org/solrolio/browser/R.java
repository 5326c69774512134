package org.solrolio.browser;

/** Resource identifiers. */
public final class R {

    public static final class mipmap {
        /** Launcher icon.
        @mipmap/ic_launcher */
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class xml {
        /** Network security config.
        @xml/network_security_config
          */
        public static final int network_security_config = 0x7f020000;
    }
}
