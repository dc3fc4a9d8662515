package com.talritix.launcher;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131099655;
        public static int ic_launcher_foreground = 2131099656;
        public static int ios_glass_files = 2131099657;
        public static int ios_glass_health = 2131099658;
        public static int ios_glass_mail = 2131099659;
        public static int ios_glass_music = 2131099660;
        public static int ios_glass_notes = 2131099661;
        public static int ios_glass_phone = 2131099662;
        public static int ios_glass_safari = 2131099663;
        public static int ms_battery_1 = 2131099664;
        public static int ms_battery_2 = 2131099665;
        public static int ms_battery_3 = 2131099666;
        public static int ms_battery_4 = 2131099667;
        public static int ms_battery_5 = 2131099668;
        public static int ms_battery_bolt = 2131099669;
        public static int ms_battery_full = 2131099670;
        public static int splash_bg = 2131099684;
    }

    public static final class font {
        private font() {
        }

        public static int inter = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492867;
        public static int notification_listener_label = 2131492950;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_IFold = 2131558414;
        public static int Theme_IFold_Launcher = 2131558415;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
    }
}
