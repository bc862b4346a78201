package ai.oblevia.icpprunner;

/**
 * Resource ids of the app's XML resources.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f060000;
        public static int sites = 0x7f060001;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
        public static int surface = 0x7f010005;
        public static int ink = 0x7f010003;
        public static int brand = 0x7f010001;
        public static int brand_ink = 0x7f010002;
        public static int muted = 0x7f010004;
    }

    public static final class id {
        private id() {}
        public static int web = 0x7f030002;
        public static int title = 0x7f030001;
        public static int sites = 0x7f030000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Runner = 0x7f070000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f080000;
    }
}
