package com.lordatro.quotesmgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Instruments class contains a collection of all available instruments.
 * 
 */
public class Instruments
{
	// A list of instruments
	private List<Instrument> mItems;

	static
	{
		QuotesManagerFactory.loadJNILibrary();
	}

	// Native API for using in the constructor
	private native int sizeNative(long nativeInstruments);
	private native long getNative(long nativeInstruments, int index) throws QuotesManagerError;
	private native long findNative(long nativeInstruments, String instrument) throws QuotesManagerError;

	// Public native API for using in the finalizer
	static native void releaseNative(long nativeInstruments);

	/**
	 * Construct an Instruments object.
	 * @param nativeInstruments the pointer to the native Instruments object.
	 */
	public Instruments(long nativeInstruments)
	{
		// This constructor never releases nativeInstruments itself; the caller keeps ownership of
		// the collection pointer.
		assert(nativeInstruments != 0);

		// Get a number of instruments
		int size = sizeNative(nativeInstruments);

		// The size is only a capacity hint for the list.
		mItems = new ArrayList<Instrument>(size);

		for (int i = 0; i < size; i++)
		{
			// Pointer to the native Instrument object
			long nativeInstrument = 0;

			try
			{
				// Get the pointer to the instrument
				nativeInstrument = getNative(nativeInstruments, i);
				assert(nativeInstrument != 0);

				// Create an Instrument object and add it to the list
				mItems.add(new Instrument(nativeInstrument));
			}
			catch (QuotesManagerError e)
			{
				// The index is below sizeNative() so there shouldn't be any error
				assert(false);
			}
			finally
			{
				// Release the native Instrument object resources only because they were
				// copied to the "mItems" list
				if (nativeInstrument != 0)
				{
					// Safe to release here because Instrument copies everything in its
					// constructor. Being in finally, this also runs if that constructor throws,
					// while a zero pointer is skipped.
					Instrument.releaseNative(nativeInstrument);
				}
			}
		}
	}

	/**
	 * Get the number of instruments.
	 * @return the number of instruments.
	 */
	public int size()
	{
		return mItems.size();
	}

	/**
	 * Get an instrument by its index and return it.
	 * @return the instrument object.
	 */
	public Instrument get(int index)
	{
		// An out-of-range index gives null instead of throwing.
		if ((index < 0) || (index >= mItems.size()))
		{
			// An error occurred
			return null;
		}

		return mItems.get(index);
	}

	/**
	 * Find an instrument by its name.
	 * @param instrument the instrument name.
	 * @return the instrument. If not found, returns null.
	 * @throws IllegalArgumentException
	 */
	public Instrument find(String instrument) throws IllegalArgumentException
	{
		if (instrument == null)
		{
			throw new IllegalArgumentException("instrument is null");
		}

		// Linear search on the exact, case-sensitive name; if two instruments share a name, the
		// first one in the list wins.
		Iterator<Instrument> iter = mItems.iterator();

		while (iter.hasNext())
		{
			Instrument item = iter.next();

			if (item.getName().equals(instrument))
			{
				return item;
			}
		}

		// Not found
		return null;
	}
}
