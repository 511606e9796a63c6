package com.zalvotix.battlesmiths.libs;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        /* Icon for background download pushes */
        public static final int ic_stat_b = 0x7f070095;
    }
}
