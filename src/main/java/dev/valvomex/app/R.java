package dev.valvomex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_glass = 0x7f050006;
        public static int ic_stat  = 0x7f050007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class color {
        public static int bg   = 0x7f030002;
        public static int pink = 0x7f030008;
        public static int lime = 0x7f030005;
        private color() {}
    }

    public static final class style {
        public static int Theme_ValvoMex = 0x7f0b0005;
        private style() {}
    }
}
