package cn.dalvinex.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_navy = 0x7f010000;
        public static int status_bar = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HorseTrack = 0x7f040000;
    }
}
