package com.lordatro.quotesmgr;

import java.util.Calendar;

/**
 * The PrepareQuotesTask class store parameters of the task, which is used to load and prepare
 * quotes for a specified instrument.
 * 
 */
public class PrepareQuotesTask extends Task
{
	// Error messages
	private static final String DISPOSED_ERROR = "PrepareQuotesTask is already disposed";

	// Flag that this class is already disposed
	private boolean mIsDisposed = false;

	// Pointer to the IPrepareQuotesCallback object
	private long mCallbackPointer;

	// Native API
	private native int getTotalSubtasksNative(long nativeTask);
	private native String getInstrumentNative(long nativeTask);
	private native String getTimeframeNative(long nativeTask);
	private native double getStartDateNative(long nativeTask);
	private native double getEndDateNative(long nativeTask);
	private native int getQuotesCountNative(long nativeTask);
	private native IPrepareQuotesCallback getCallbackNative(long nativeTask);
	private native void setTaskNative(long nativeTask);

	// Private native API for using in the dispose method
	private native void suppressCallbacks(long callbackPointer);

	// Private native API for using in the finalizer
	private native void releaseCallbackNative(long pointer);

	/**
	 * Construct a PrepareQuotesTask object.
	 * @param taskPointer the pointer to the native PrepareQuotesTask object.
	 * @param callbackPointer the pointer to the IPrepareQuotesCallback object.
	 */
	protected PrepareQuotesTask(long taskPointer, long callbackPointer)
	{
		// Task stores the pointer, and every later native call gets it back through
		// getNativePointer().
		super(taskPointer);

		// The native PrepareQuotesTask object pointer is passed to the super class
		// (Task) for using in the native interface implementation. However, the super
		// class doesn't know that this is a PrepareQuotesTask object, so call this
		// native method to initialize the layer of the native interface.
		setTaskNative(getNativePointer());

		// Kept for suppressCallbacks() in dispose() and for releaseCallbackNative() in finalize().
		mCallbackPointer = callbackPointer;
	}

	/**
	 * Get the task type.
	 * @return the task type.
	 */
	@Override
	public Type getType() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		// No native call is needed here, yet this still throws after dispose() so that every
		// accessor behaves the same.
		return Type.PrepareQuotesTask;
	}

	/**
	 * Free allocated resources (memory).
	 * @throws Throwable
	 */
	@Override
	public void dispose() throws Throwable
	{
		// Only the first call does any work; later calls return without touching native code.
		if (mIsDisposed == false)
		{
			// Suppress the processing of native callbacks before finalizing.
			// The native resources of the IPrepareQuotesCallback implementor
			// are released in the finalize() method
			suppressCallbacks(mCallbackPointer);

			// Invoke the finalizer explicitly
			finalize();

			// Set only after finalize() returns; if it throws, the object is still treated as live
			// and another dispose() will run the steps again.
			mIsDisposed = true;
		}
	}

	/**
	 * Get the total number of subtasks.
	 * @return the total number of subtasks.
	 */
	public int getTotalSubtasks() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		return getTotalSubtasksNative(getNativePointer());
	}

	/**
	 * Get the instrument for which a Quotes object will be prepared.
	 * @return the instrument name.
	 */
	public String getInstrument() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		return getInstrumentNative(getNativePointer());
	}

	/**
	 * Get the base timeframe for which a Quotes object will be prepared.
	 * @return the base timeframe string representation.
	 */
	public String getTimeframe() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		return getTimeframeNative(getNativePointer());
	}

	/**
	 * Get the start date of the prepared Quotes.
	 * @return the start date of the prepared Quotes.
	 */
	public Calendar getStartDate() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		// The native value is an OLE date double, converted here to a new Calendar on each call.
		return Utils.oleDateToCalendar(getStartDateNative(getNativePointer()));
	}

	/**
	 * Get the end date of the prepared Quotes.
	 * @return the end date of the prepared Quotes.
	 */
	public Calendar getEndDate() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		return Utils.oleDateToCalendar(getEndDateNative(getNativePointer()));
	}

	/**
	 * Get the number of quotes.
	 * @return the number of quotes.
	 */
	public int getQuotesCount() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		return getQuotesCountNative(getNativePointer());
	}

	/**
	 * Get a callback, which will be called during task execution.
	 * @return a callback, which will be called during the task execution.
	 */
	public IPrepareQuotesCallback getCallback() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		return getCallbackNative(getNativePointer());
	}

	/**
	 * Get the native object pointer.
	 * @return native object pointer.
	 * @throws IllegalStateException
	 */
	@Override
	protected long getNativePointer() throws IllegalStateException
	{
		// Check if the class is already disposed
		checkNativeTask();

		// Call the parent class method
		return super.getNativePointer();
	}

	/**
	 * Called by the garbage collector.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// First, call the finalize method of the superclass
		super.finalize();

		// Release the native resources of the IPrepareQuotesCallback implementor
		releaseCallbackNative(mCallbackPointer);
	}

	/**
	 * Check if a PrepareQuotesTask object is already disposed.
	 */
	private void checkNativeTask() throws IllegalStateException
	{
		// Every accessor reaches this check, directly and again through getNativePointer(), so use
		// after dispose() throws IllegalStateException instead of reaching native code.
		if (mIsDisposed == true)
		{
			throw new IllegalStateException(DISPOSED_ERROR);
		}
	}
}
