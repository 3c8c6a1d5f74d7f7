package ru.miriza.app;

/**
 * Resource ID holder for the app's mipmap, drawable, string, font and xml resources.
 */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        /** ic_launcher -- launcher icon. */
        public static int ic_launcher       = 0x7f080000; // type=mipmap offset=0
        public static int ic_launcher_round = 0x7f080001; // type=mipmap offset=1
    }

    public static final class drawable {
        private drawable() {}

        /** ic_launcher_background -- adaptive icon background source. */
        public static int ic_launcher_background = 0x7f040007; // type=drawable offset=7

        /** ic_launcher_foreground -- adaptive icon foreground source. */
        public static int ic_launcher_foreground = 0x7f040008; // type=drawable offset=8

        /** ic_launcher_monochrome -- themed icon monochrome source. */
        public static int ic_launcher_monochrome = 0x7f040009; // type=drawable offset=9

        /** ic_notification -- notification small icon. */
        public static int ic_notification = 0x7f04000a; // type=drawable offset=10
    }

    public static final class string {
        private string() {}

        /** app_name — human-readable app name. */
        public static int app_name = 0x7f090003; // type=string offset=3
    }

    public static final class font {
        private font() {}

        /** inter -- text face of IosTextStyles. */
        public static int inter  = 0x7f0b0000; // type=font offset=0

        /** oswald -- display face of IosTextStyles. */
        public static int oswald = 0x7f0b0001; // type=font offset=1
    }

    public static final class xml {
        private xml() {}

        /**
         * data_extraction_rules -- backup/extraction policy from `res/xml/data_extraction_rules.xml`.
         */
        public static int data_extraction_rules = 0x7f0c0000; // type=xml offset=0
    }
}
