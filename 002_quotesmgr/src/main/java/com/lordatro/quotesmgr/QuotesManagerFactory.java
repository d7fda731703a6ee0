package com.lordatro.quotesmgr;

public class QuotesManagerFactory {
    static {
        // Runs when the class is first loaded, before any native method here can be used. If the
        // library is missing, class initialization fails.
        loadJNILibrary();
    }

    protected static void loadJNILibrary() {
        System.loadLibrary("quotesmgr2_jni");
    }

    private static final int DEFAULT_TRADING_DAY_OFFSET = -7;
    private static final int DEFAULT_TRADING_WEEK_OFFSET = 0;

    private static native long createNative(String server, int port, byte[] token, int tradingDayOffset, int tradingWeekOffset) throws QuotesManagerError;

    private static native void setProxyNative(String host, int port, String username, String password);

    private static native void nativeAddRefQuotesManager(long pointer);

    public static QuotesManager create(long pointerToNativeQuotesManager)
    {
        // A zero pointer yields null and no reference is added.
        if (0 == pointerToNativeQuotesManager)
        {
            return null;
        }
        // Adds a reference before wrapping, so the returned QuotesManager holds its own reference
        // apart from the caller's.
        nativeAddRefQuotesManager(pointerToNativeQuotesManager);

        return new QuotesManager(pointerToNativeQuotesManager);
    }

    public static void setProxy(String proxyHost, int port, String user, String password)
    {
        setProxyNative(proxyHost, port, user, password);
    }

}
