package com.lordatro.quotesmgr;

public class QuotesManagerError extends Exception {
    public enum ErrorCode {
        Locked(0),
        QuotesCatalogBusy(1),
        QuotesCacheBusy(2),
        QuotesCacheCorrupted(3),
        QuotesServerConnectionError(4),
        LoadingError(5),
        QuotesLoaderError(6),
        QuotesNotFound(7),
        BadArgument(8),
        OtherError(9),
        LimitReached(10);

        private int mCode;

        public int getCode() {
            return mCode;
        }

        public static ErrorCode find(int code) {
            for (ErrorCode errorCode : ErrorCode.values()) {
                if (errorCode.getCode() == code)
                    return errorCode;
            }

            return null;
        }

        private ErrorCode(int code) {
            mCode = code;
        }
    }

    private ErrorCode mCode;
    private int mSubCode;

    public QuotesManagerError(String message, ErrorCode code, int subCode) {
        super(message);
        mCode = code;
        mSubCode = subCode;
    }

    public QuotesManagerError(String message, int code, int subCode) {
        super(message);
        // ErrorCode.find returns null for codes outside 0 to 10, so getCode() can return null for
        // this constructor.
        mCode = ErrorCode.find(code);
        mSubCode = subCode;
    }

    public QuotesManagerError(String message) {
        super(message);
        // Message-only errors are always reported as OtherError with sub code 0.
        mCode = ErrorCode.OtherError;
        mSubCode = 0;
    }

    public ErrorCode getCode() {
        return mCode;
    }

    public int getSubCode() {
        return mSubCode;
    }
}
