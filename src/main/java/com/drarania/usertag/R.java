package com.drarania.usertag;

public final class R {
    private R() {
    }

    public static final class xml{
        public static final int luid_backup_rule = 2132148230;

        private xml() {
        }
    }

    public static final class layout {
        public static final int activity_user_tag_debug = 0x7f0d0021;

        private layout() {
        }
    }

    public static final class id {

        public static final int tv_userId = 0x7f0a0429;
        public static final int edit_userId = 0x7f0a0148;
        public static final int btn_change_userId = 0x7f0a00d2;
        public static final int btn_recover_userId = 0x7f0a00d9;
        public static final int tv_installTime = 0x7f0a0427;
        public static final int btn_change_installtime = 0x7f0a00d1;
        public static final int btn_recover_installtime = 0x7f0a00d8;
        public static final int edit_fill_advalue = 0x7f0a0143;
        public static final int btn_fill_ecpm = 0x7f0a00d6;
        public static final int edit_impression_advalue = 0x7f0a0144;
        public static final int btn_impression_ecpm = 0x7f0a00d7;
        public static final int btn_facebook_impression_ecpm = 0x7f0a00d5;
        public static final int back_tv = 0x7f0a00af;
        private id() {
        }
    }
}
