package com.lorlato.extensions;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int icon=0x7f020000;
        public static int kp_activity_indicator=0x7f020001;
        public static int kp_cancel_video=0x7f020002;
        public static int kp_notification_bg=0x7f020003;
        public static int kp_play_video=0x7f020004;
    }
    public static final class layout {
        public static int main=0x7f030000;
    }
    public static final class string {
        public static int app_name=0x7f040001;
        public static int hello=0x7f040000;
    }
}
