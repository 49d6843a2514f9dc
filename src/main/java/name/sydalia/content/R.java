package name.sydalia.content;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230824;
        public static int ic_shortcut_add = 2131230825;
        public static int ic_shortcut_read = 2131230826;
        public static int ic_shortcut_search = 2131230827;
        public static int ic_tile_add = 2131230828;
        public static int launch_background = 2131230829;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131689505;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099708;

        private color() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755173;
        public static int NormalTheme = 2131755174;

        private style() {
        }
    }
}
