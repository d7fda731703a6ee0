package com.lordatro.quotesmgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies every timeframe string out of the native object once, during construction; after that no
 * method here calls native code.
 */
public class BaseTimeframes
{
	// A list of base timeframes
	private List<String> mItems;

	static
	{
		QuotesManagerFactory.loadJNILibrary();
	}

	// Native API for using in the constructor
	private native int sizeNative(long nativeBaseTimeframes);
	private native String getNative(long nativeBaseTimeframes, int index) throws QuotesManagerError;

	// Public native API for using in the finalizer
	static native void releaseNative(long nativeBaseTimeframes);

	/**
	 * Construct a BaseTimeFrames object.
	 * @param nativeBaseTimeframes the pointer to the native BaseTimeframes object.
	 */
	public BaseTimeframes(long nativeBaseTimeframes)
	{
		assert(nativeBaseTimeframes != 0);

		// Get a number of timeframes
		int size = sizeNative(nativeBaseTimeframes);

		mItems = new ArrayList<String>(size);

		try
		{
			for (int i = 0; i < size; i++)
			{
				// Get a timeframe
				String item = getNative(nativeBaseTimeframes, i);

				mItems.add(item);
			}
		}
		catch (QuotesManagerError e)
		{
			assert(false);
		}
		finally
		{
			// Runs even when reading fails, so the pointer handed to the constructor is released
			// here and must not be used or released again by the caller.
			releaseNative(nativeBaseTimeframes);
		}
	}

	/**
	 * Get the number of base timeframes.
	 * @return the number of base timeframes.
	 */
	public int size()
	{
		return mItems.size();
	}

	/**
	 * Get a base timeframe by its index and return it.
	 * @return the base timeframe, or null if the index is out of range.
	 */
	public String get(int index)
	{
		// An out-of-range index gives null instead of throwing, unlike List.get.
		if ((index < 0) || (index >= mItems.size()))
		{
			// An error occurred
			return null;
		}

		return mItems.get(index);
	}
}
