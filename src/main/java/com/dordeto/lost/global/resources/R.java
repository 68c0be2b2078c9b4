package com.dordeto.lost.global.resources;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static final int app_icon = 0x7f0d0000;

        public static final int app_icon_background = 0x7f0d0001;

        public static final int app_icon_foreground = 0x7f0d0002;

        public static final int app_icon_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f10001d;

        public static final int honor_appid = 0x7f100061;

        public static final int honor_cpid = 0x7f100062;
    }
}
