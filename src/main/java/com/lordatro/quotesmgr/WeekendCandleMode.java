package com.lordatro.quotesmgr;

/** Weekend candle mode. */
public enum WeekendCandleMode {
	/** Don't show weekend candles. */
    WeekendCandleDontShow(0),

    /** Shows weekend candles. */
    WeekendCandleShow(1),

    /** Merge to next week first candles. */
    WeekendCandleMergeToNextWeek(2);

    /** This private attribute holds internal code. */
    private int mCode;

    /** This constructor constructs class instance. 
     * @param code new instance code
     */
    WeekendCandleMode(int code) {
        // These codes, not ordinal(), are what getCode and find use.
        mCode = code;
    }

    /** This method returns candle mode code. 
     * @return candle mode code
     */
    public int getCode() {
        return mCode;
    }

    /** This method returns weekend candle mode by specified code. 
     * @param code weekend candle mode code
     * @return weekend candle mode
     */
    public static WeekendCandleMode find(int code) {
        for (WeekendCandleMode mode : values())
            if (mode.getCode() == code)
                return mode;

        // Any code other than 0, 1 or 2 yields null rather than an exception, so callers must
        // check.
        return null;
    }
}
