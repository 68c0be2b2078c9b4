package com.dordeto.lost.global.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 2131689501;

        public static final int honor_appid = 2131689577;
        public static final int honor_cpid = 2131689578;
    };

    public static final class mipmap {
        private mipmap() {}


        public static final int app_icon = 2131558400;
        public static final int app_icon_background = 2131558401;
        public static final int app_icon_foreground = 2131558402;
        public static final int app_icon_round = 2131558403;
    };
};
