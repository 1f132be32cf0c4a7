package com.drarania.push.unity;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int energy = 0x7f080161;
        public static final int pbox_1 = 0x7f0802de;
        public static final int pbox_2 = 0x7f0802df;
        public static final int pbox_3 = 0x7f0802e0;
        public static final int pbox_4 = 0x7f0802e1;
        public static final int pbox_5 = 0x7f0802e2;
        public static final int push_icon_72 = 0x7f0802f5;

        private drawable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f160007;

        private xml() {
        }
    }
}
