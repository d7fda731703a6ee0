package com.lordatro.quotesmgr;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Provides objects of {@link QuotesManager} class.
 */
public class QuotesManagerFactory
{	
	static {
		// The JNI library must load before any native method of the package is called, so this
		// runs when the factory class is first initialized.
		loadJNILibrary();
	}
	
	protected static void loadJNILibrary()
	{
		System.loadLibrary("quotesmgr2_jni");
	}

	/**
	 * Defaults used by the three-argument create overload: day offset -7 and week offset 0.
	 */
	private static final int DEFAULT_TRADING_DAY_OFFSET = -7;
	private static final int DEFAULT_TRADING_WEEK_OFFSET = 0;
	
	private native static long createNative(String host, int port, byte[] encodedQuotesStoragePaths, int tradingDayOffset, int tradingWeekOffset) throws QuotesManagerError;	
	private native static void setProxyNative(String host, int port, String user, String password);
	private native static void nativeAddRefQuotesManager(long lPtr);
		
	/**
	 * Create and initialize QuotesManager instance.
	 *
	 * @param host URL of the server where quotes catalog and data are located. 
	 * Supported string format is [http://]{domain.name | ip.address}[:port], e.g. "http://192.168.2.100", "192.168.2.100:4567", "quotes.example".
	 * @param port Server port number.
	 * @param dataPath Name of storage data path, e.g. "C:\data", "/user/data", "/usr/local/data".
	 * @param tradingDayOffest Trading day offset.
	 * @param tradingWeekOffset Trading week offset.
     * @return Initialized instance of QuotesManager or null if the native object was not created
	 * @throws IllegalArgumentException if host or dataPath is null, or if dataPath cannot be encoded using the system's default character set.
	 * @throws QuotesManagerError
	 */
	public static QuotesManager create(String host, int port, String dataPath, int tradingDayOffest, int tradingWeekOffset) throws IllegalArgumentException, QuotesManagerError {
		if (host == null)
			throw new IllegalArgumentException("host is null");
		
		if (dataPath == null)
			throw new IllegalArgumentException("dataPath is null");
								
		// The path is sent to native code as bytes in the platform default charset rather than as
		// a Java string, so the native side must decode it with the same charset.
		Charset charset = Charset.defaultCharset();
		byte[] encodedPathToData = null;
		try {
			encodedPathToData = dataPath.getBytes(charset.name());
		} catch (UnsupportedEncodingException e) {
			// The charset name comes from Charset.defaultCharset(), so this exception is not
			// expected in practice but is still declared by getBytes(String).
			throw new IllegalArgumentException("The path to data cannot be encoded to '" + charset.name() + "' character set");
		}		
	
		long lQuotesMgrNativePtr = createNative(host, 
												port, 
												encodedPathToData, 
		                                        tradingDayOffest, 
		                                        tradingWeekOffset);		
		// A zero pointer means native creation failed without throwing, and the caller receives
		// null.
		return lQuotesMgrNativePtr == 0 ? null : new QuotesManager(lQuotesMgrNativePtr);
	}
	
	/**
	 * Performs the same action as overloaded method with tradingWeekOffset of 0
	 * 
	 * @param host Same as {@link #create(String, int, String, int, int)}
	 * @param port Same as {@link #create(String, int, String, int, int)}
	 * @param dataPath Same as {@link #create(String, int, String, int, int)}
	 * @param tradingDayOffest Same as {@link #create(String, int, String, int, int)}
	 * @throws IllegalArgumentException Same as {@link #create(String, int, String, int, int)}
	 * @throws QuotesManagerError Same as {@link #create(String, int, String, int, int)}			
	 */	
	public static QuotesManager create(String host, int port, String dataPath, int tradingDayOffest) throws IllegalArgumentException, QuotesManagerError {
		return create(host, port, dataPath, tradingDayOffest, DEFAULT_TRADING_WEEK_OFFSET);
	}

	/**
	 * Performs the same action as overloaded method with tradingDayOffset of -7 and tradingWeekOffset of 0
	 * 
	 * @param host Same as {@link #create(String, int, String, int, int)}
	 * @param port Same as {@link #create(String, int, String, int, int)}
	 * @param dataPath Same as {@link #create(String, int, String, int, int)}
	 * @throws IllegalArgumentException Same as {@link #create(String, int, String, int, int)}
	 * @throws QuotesManagerError Same as {@link #create(String, int, String, int, int)}			
	 */	
	public static QuotesManager create(String host, int port, String dataPath) throws IllegalArgumentException, QuotesManagerError {
		return create(host, port, dataPath, DEFAULT_TRADING_DAY_OFFSET, DEFAULT_TRADING_WEEK_OFFSET);
	}
	
	/**
	 * Create and initialize QuotesManager instance from existing native object.
	 *
	 * @param lPtr Native pointer.
	 * @return Initialized instance of QuotesManager or null if lPtr is zero
	 */	

	public static QuotesManager create(long lPtr) {
		if (0 == lPtr) {
			return null;
		}
		
		// Takes a native reference before wrapping, because the wrapper's dispose releases one;
		// the caller keeps its own reference.
		nativeAddRefQuotesManager(lPtr);
		return new QuotesManager(lPtr);			
	}
	
	/**
	 * Set proxy information.
	 * 
	 * @param host Hostname or IP address of proxy.
	 * @param port Port of proxy.
	 * @param user Username to authenticate on proxy.
	 * @param password Password to authenticate on proxy.
	 */
	public static void setProxy(String host, int port, String user, String password) {
		// Arguments go to native code unchecked, including nulls.
		setProxyNative(host, port, user, password);
	}
}
