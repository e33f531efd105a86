package com.qualerel.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name       = 0x7f0a0001;
        public static int tagline        = 0x7f0a002e;
        public static int checking       = 0x7f0a000b;
        public static int offline_title  = 0x7f0a0029;
        public static int offline_sub    = 0x7f0a0028;
        public static int server_sub     = 0x7f0a002c;
        public static int retry          = 0x7f0a002b;
        public static int no_net_banner  = 0x7f0a0027;
        public static int back_online    = 0x7f0a0003;
        public static int loading_slow   = 0x7f0a0024;

        public static int back_again = 0x7f0a0002;
        public static int mic_allowed   = 0x7f0a0025;
        public static int mic_denied    = 0x7f0a0026;

        public static int gcm_defaultSenderId = 0x7f0a001f;
        public static int google_api_key = 0x7f0a0020;
        public static int google_app_id = 0x7f0a0021;
        public static int google_crash_reporting_api_key = 0x7f0a0022;
        public static int google_storage_bucket = 0x7f0a0023;
        public static int project_id = 0x7f0a002a;
    }

    public static final class id {
        private id() {}
        public static int banner   = 0x7f05002a;
        public static int retry    = 0x7f05004d;
        public static int webview  = 0x7f050069;
        public static int loading  = 0x7f050040;
        public static int offIcon  = 0x7f050047;
        public static int offRing  = 0x7f050048;
        public static int offSub   = 0x7f050049;
        public static int offline  = 0x7f05004a;
        public static int dot1     = 0x7f050030;
        public static int dot2     = 0x7f050031;
        public static int dot3     = 0x7f050032;
        public static int logo    = 0x7f050041;
        public static int loadTagline  = 0x7f05003e;
        public static int loadTitle    = 0x7f05003f;
        public static int progress = 0x7f05004b;
        public static int statusBg= 0x7f050053;

        public static int content = 0x7f05002d;
        public static int root = 0x7f050050;

    }

    public static final class layout {
        private layout() {}
        public static int activity_main        = 0x7f070000;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn = 0x7f040001;

                public static int bg_dot = 0x7f040002;
                        public static int bg_ring = 0x7f040003;

        public static int ic_splash_logo     = 0x7f040024;
        public static int ic_no_internet     = 0x7f040023;
        public static int ic_launcher_background   = 0x7f040021;
        public static int ic_launcher_foreground   = 0x7f040022;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f020002;
        public static int brand_dark = 0x7f020003;
        public static int brand_soft = 0x7f020004;
        public static int white = 0x7f020014;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 0x7f0b000c;
        public static int Theme_App_Splash = 0x7f0b000d;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }
}
