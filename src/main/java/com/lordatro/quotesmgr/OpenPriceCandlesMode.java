package com.lordatro.quotesmgr;

/**
 * Candles open price calculation mode.
 *
 */
public enum OpenPriceCandlesMode {
    /**
     * Open price is the previous candle close price.
     */
    OpenPricePrevClose(0),

    /**
     * Open price is the first tick price.
     */
    OpenPriceFirstTick(1);

    private int mCode;

    private OpenPriceCandlesMode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Returns null for a code that matches no constant, so a caller that reads an unexpected mode
     * value from the native side gets null.
     */
    public static OpenPriceCandlesMode find(int code) {
        for (OpenPriceCandlesMode mode : OpenPriceCandlesMode.values()) {
            if (mode.getCode() == code) {
                return mode;
            }
        }

        return null;
    }
}
