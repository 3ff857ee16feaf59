package com.telrevel.app;

public final class R {

    private R() {}

    public static final class drawable {
        public static int gatekeeper_app_icon   = 0x7f040000;

        private drawable() {}
    }
}
