package com.dralatec.traceback;

/**
 * Kinds of ads, with the numbers that events carry.
 */
public final class Advertising {
    private Advertising() {
    }

    public enum AdType {
        INTERSTITIAL(1),
        REWARDED_VIDEO(2),
        BANNER(3),
        NATIVE(4),
        APP_WALL(5);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the type with that number, or null when none has it.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
