package com.example.picasso_new;

public final class R {
	
    public static final class layout {
        public static final int activity_main = 0x7f030003;
    }

    public static final class string {
        public static final int action_settings = 0x7f060006;
        public static final int hello_world     = 0x7f060023;
        public static final int app_name        = 0x7f06000a;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02009c;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080000;
        public static final int activity_vertical_margin   = 0x7f080001;

    }
}
