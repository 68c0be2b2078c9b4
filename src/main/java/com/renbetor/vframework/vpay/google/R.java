package com.renbetor.vframework.vpay.google;

public final class R {

    private R() {

    }

    public static final class string {

        private string() {
        }

        public final static int lib_name = 0x7f1000f6;
    }
}
