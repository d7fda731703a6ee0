package com.lordatro.quotesmgr;

/**
 * An abstract class to be used as a base class for all QuotesManager object
 * wrappers. The class provides a basic functionality to work with Java objects
 * related to the native objects. The class can be useful if the wrapped native
 * object should not be changed (read-only).
 */
abstract class ANativeObject
{
	// Native object pointer
	private long mNativePointer;

	/**
	 * Construct the object.
	 * @param pointer the native object pointer.
	 */
	protected ANativeObject(long pointer)
	{
		// The pointer is kept exactly as given, zero included; this class never checks, frees or
		// clears it, so releasing the native object is left to derived classes.
		mNativePointer = pointer;
	}

	/**
	 * Get the native object pointer. The result of the method is defined by the
	 * pointer received in the constructor.
	 * @return native object pointer.
	 * @throws IllegalStateException
	 */
	protected long getNativePointer() throws IllegalStateException
	{
		// The implementation in this class does not use IllegalStateException.
		// It is used in derived classes for such reasons as if an object is already disposed
		return mNativePointer;
	}
}
