package com.priterel.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034112;
        public static int playbox_icon = 2131034206;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131427329;
        public static int app_description = 2131427328;
        public static int creator_name = 2131427331;
        public static int copyright_credit = 2131427330;
        private string() {}
    }
}
