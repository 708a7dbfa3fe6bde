package bingo.byteapp.test;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int backgroundColor = 0x7f020002;
        public static int colorPrimary = 0x7f020005;
        public static int navigationColor = 0x7f020006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_maskable = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int appName = 0x7f090001;
        public static int launcherName = 0x7f090009;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int filepaths = 0x7f0c0000;
    }

}
