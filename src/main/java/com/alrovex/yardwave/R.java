package com.alrovex.yardwave;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int title_activity_main = 0x7f0e004a;
        public static int package_name = 0x7f0e0047;
        public static int custom_url_scheme = 0x7f0e0024;
        private string() {}
    }

    public static final class drawable {
        public static int ic_stat_yardwave = 0x7f070060;
        public static int ic_launcher_background = 0x7f07005f;
        public static int yardwave_splash = 0x7f0700bf;
        public static int splash = 0x7f0700bb;
        private drawable() {}
    }

    public static final class color {
        public static int yardwave_black = 0x7f05005e;
        public static int yardwave_gold = 0x7f05005f;
        public static int yardwave_red = 0x7f050060;
        public static int ic_launcher_background = 0x7f050038;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110001;
        public static int config = 0x7f110000;
        private xml() {}
    }

    public static final class raw {
        public static int foreground_audio_bridge = 0x7f0d0000;
        private raw() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0003;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
        private mipmap() {}
    }
}
