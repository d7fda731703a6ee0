package com.lordatro.quotesmgr;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The class encapsulates operations related to an instrument object.
 */
public class Instrument
{
	// The instrument name
	private String mName;

	// Currency in which contract is denominated
	private String mContractCurrency;

	// The number of digits after a decimal point
	private int mPrecision;

	// The tick value
	private double mPointSize;

	// Values from the InstrumentType enumeration
	private int mInstrumentType;

	// The minimal volume or an amount of a financial instrument for an individual
	// trading or settlement transaction
	private int mBaseUnitSize;

	// The multiplier of the contract
	private int mContractMultiplier;

	// The list of base timeframes
	private BaseTimeframes mBaseTimeframes;

	// The map with dates to request quotes for. The base timeframe is a key.
	private Map<String, DatePair<Calendar, Calendar>> mBaseTimeframeDates;

	/**
	 * Loads the library before any native method of this class can be called; a constructor
	 * invoked earlier would fail to link.
	 */
	static
	{
		QuotesManagerFactory.loadJNILibrary();
	}

	// Native API for using in the constructor
	private native String getNameNative(long nativeInstrument);
	private native String getContractCurrencyNative(long nativeInstrument);
	private native int getPrecisionNative(long nativeInstrument);
	private native double getPointSizeNative(long nativeInstrument);
	private native int getInstrumentTypeNative(long nativeInstrument);
	private native int getBaseUnitSizeNative(long nativeInstrument);
	private native int getContractMultiplierNative(long nativeInstrument);
	private native double getOldestQuoteDateNative(long nativeInstrument, String baseTimeframe);
	private native double getLatestQuoteDateNative(long nativeInstrument, String baseTimeframe);
	private native long getBaseTimeframesNative(long nativeInstrument);

	// Public native API for using in the finalizer
	static native void releaseNative(long nativeInstrument);

	/**
	 * Construct an Instrument object.
	 * @param nativeInstrument the pointer to the native Instrument object.
	 */
	public Instrument(long nativeInstrument)
	{
		// Every value is copied into fields now and the pointer is not kept, so the caller still
		// owns the native Instrument and must release it.
		assert(nativeInstrument != 0);

		// Get the instrument name
		mName = getNameNative(nativeInstrument);
		assert(mName != null);

		mContractCurrency = getContractCurrencyNative(nativeInstrument);
		mPrecision = getPrecisionNative(nativeInstrument);
		mPointSize = getPointSizeNative(nativeInstrument);
		// Kept as a raw int; compare it with InstrumentType.getType() rather than with the enum
		// constants.
		mInstrumentType = getInstrumentTypeNative(nativeInstrument);
		mBaseUnitSize = getBaseUnitSizeNative(nativeInstrument);
		mContractMultiplier = getContractMultiplierNative(nativeInstrument);

		// Get the pointer to the native BaseTimeframes object
		long nativeBaseTimeframes = getBaseTimeframesNative(nativeInstrument);

		// The BaseTimeframes constructor releases nativeBaseTimeframes, so that pointer must not
		// be used after this line.
		mBaseTimeframes = new BaseTimeframes(nativeBaseTimeframes);

		int size = mBaseTimeframes.size();

		// The size is only a capacity hint; the map still grows if needed.
		mBaseTimeframeDates = new HashMap<String, DatePair<Calendar, Calendar>>(size);

		for (int i = 0; i < size; i++)
		{
			// Get a base timeframe
			String baseTimeframe = mBaseTimeframes.get(i);
			assert(baseTimeframe != null);

			// Next get the dates, preceding the first available candle
			// and succeeding the last available candle
			Calendar startDate = Utils.oleDateToCalendar(getOldestQuoteDateNative(nativeInstrument, baseTimeframe));
			// Both dates are read per timeframe while the native object is still valid. If a
			// timeframe name repeats, the later pair replaces the earlier one in the map.
			Calendar endDate = Utils.oleDateToCalendar(getLatestQuoteDateNative(nativeInstrument, baseTimeframe));

			// Save the dates in the map
			mBaseTimeframeDates.put(baseTimeframe, new DatePair<Calendar, Calendar>(startDate, endDate));
		}
	}

	/**
	 * Get the instrument name.
	 * @return the instrument name.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Get currency in which the contract is denominated.
	 * @return the contract currency.
	 */
	public String getContractCurrency()
	{
		return mContractCurrency;
	}

	/**
	 * Get the number of digits after a decimal point.
	 * @return the number of digits after a decimal point.
	 */
	public int getPrecision()
	{
		return mPrecision;
	}

	/**
	 * Get the tick or point.
	 * @return the point value.
	 */
	public double getPointSize()
	{
		return mPointSize;
	}

	/**
	 * Get the instrument's type.
	 * @return the instrument type.
	 */
	public int getInstrumentType()
	{
		return mInstrumentType;
	}

	/**
	 * Get the minimal volume or an amount of a financial instrument for an individual
	 * trading or settlement transaction.
	 * @return the base unit size.
	 */
	public int getBaseUnitSize()
	{
		return mBaseUnitSize;
	}

	/**
	 * Get the multiplier of the contract.
	 * @return the multiplier of the contract.
	 */
	public int getContractMultiplier()
	{
		return mContractMultiplier;
	}

	/**
	 * Get the date preceding the first available candle for the given base timeframe.
	 * @param baseTimeframe base timeframe string representation.
	 * @return the date preceding the first available candle.
	 * @throws IllegalArgumentException
	 */
	public Calendar getOldestQuoteDate(String baseTimeframe) throws IllegalArgumentException
	{
		if (baseTimeframe == null)
		{
			throw new IllegalArgumentException("timeframe is null");
		}

		// A timeframe that is not present gives null, whereas a null argument throws. The returned
		// Calendar is the stored object, so changing it changes later results.
		DatePair<Calendar, Calendar> dates = mBaseTimeframeDates.get(baseTimeframe);

		if (dates == null)
		{
			// Not found
			return null;
		}

		return dates.getOldestDate();
	}

	/**
	 * Get the date succeeding the last available candle for the given base timeframe.
	 * @param baseTimeframe base timeframe string representation.
	 * @return the date succeeding the last available candle.
	 * @throws IllegalArgumentException
	 */
	public Calendar getLatestQuoteDate(String baseTimeframe) throws IllegalArgumentException
	{
		if (baseTimeframe == null)
		{
			throw new IllegalArgumentException("timeframe is null");
		}

		DatePair<Calendar, Calendar> dates = mBaseTimeframeDates.get(baseTimeframe);

		if (dates == null)
		{
			// Not found
			return null;
		}

		return dates.getLatestDate();
	}

	/**
	 * Get the list of base timeframes.
	 * @return the list of base timeframes.
	 */
	public BaseTimeframes getBaseTimeframes()
	{
		// The shared instance is returned, not a copy.
		return mBaseTimeframes;
	}

	/**
	 * The DatePair class represents the map list item with the base timeframe string
	 * representation as a key and two dates.
	 */
	private static class DatePair<K, V>
	{
		/**
		 * element0 holds the oldest date and element1 the latest, as read by getOldestDate and
		 * getLatestDate.
		 */
		private final K element0;
		private final V element1;

		public static <K, V> DatePair<K, V> createPair(K element0, V element1)
		{
			return new DatePair<K, V>(element0, element1);
		}

		public DatePair(K element0, V element1)
		{
			this.element0 = element0;
			this.element1 = element1;
		}

		public K getOldestDate()
		{
			return element0;
		}

		public V getLatestDate()
		{
			return element1;
		}
	}
}
