package com.lordatro.quotesmgr;

import java.util.Calendar;

/**
 * Use to receive bar quotes for specified instrument and timeframe.
 *
 */
public class ReceiveBarQuotesTask extends Task
{
	private native String getInstrumentNative(long lPtr);
	private native String getTimeframeNative(long lPtr);
	private native double getStartDateNative(long lPtr);
	private native double getEndDateNative(long lPtr);
	private native int getQuotesCountNative(long lPtr);
	private native IReceiveBarQuotesCallback getCallbackNative(long lPtr);
	/**
	 * Links the native task back to this Java object right after construction.
	 */
	private native void setTaskNative(long lPtr);
	private native void suppressCallbacks(long lCallbackPtr);
	private native void releaseCallbackNative(long lCallbackPtr);
	
	private boolean mIsDisposed = false;
	/**
	 * Owned by this task; released once in finalize.
	 */
	private long mCallbackPointer;
	protected ReceiveBarQuotesTask(long lPtr, long lCallbackPtr) {
		super(lPtr);		
		// getNativePointer works here because mIsDisposed is still false while the constructor
		// runs.
		setTaskNative(getNativePointer());
		mCallbackPointer = lCallbackPtr;
	}
	
	@Override
	public Type getType() throws  IllegalStateException {
		checkNativeTask();
		return Type.ReceiveBarQuotesTask;
	}
	
	/**
	 * Performs necessary uninitialization. Suppresses task callbacks and releases the callback.<br>  
	 * Should be called before the object's destruction.
	 */
	@Override
	public void dispose() throws Throwable
	{
		if (!mIsDisposed)
		{
			// Callbacks are suppressed before the release so native code stops calling into a
			// callback that is about to be freed.
			suppressCallbacks(mCallbackPointer);
			// finalize runs the release now; mIsDisposed is set only afterwards, so a throw leaves
			// the task not disposed.
			finalize();
			mIsDisposed = true;
		}
	}
	
	private static final String DISPOSED_ERROR = "ReceiveBarQuotesTask is already disposed";

	/**
	 * Get instrument name.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called	
	 */	
	public String getInstrument() throws  IllegalStateException {	
		checkNativeTask();
		return getInstrumentNative(getNativePointer());
	}
	
	/**
	 * Get timeframe name.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called	
	 */	
	public String getTimeframe() throws  IllegalStateException {
		checkNativeTask();
		return getTimeframeNative(getNativePointer());
	}
	
	/**
	 * Get start date.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 */
	public Calendar getStartDate() throws  IllegalStateException {
		checkNativeTask();
		
		return Utils.oleDateToCalendar(getStartDateNative(getNativePointer()));
	}
	
	/**
	 * Get end date.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 */
	public Calendar getEndDate() throws  IllegalStateException {
		checkNativeTask();
		
		return Utils.oleDateToCalendar(getEndDateNative(getNativePointer()));
	}
	
	/**
	 * Get minimum quotes count.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 */
	public int getQuotesCount() throws  IllegalStateException {
		checkNativeTask();
		return getQuotesCountNative(getNativePointer());
	}

	/**
	 * Get assigned callback.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 */	
	public IReceiveBarQuotesCallback getCallback() throws  IllegalStateException {
		checkNativeTask();
		return getCallbackNative(getNativePointer());
	}
	
	@Override
	protected long getNativePointer() throws IllegalStateException {
		// The disposed check is placed in the pointer accessor, so any native call made through it
		// fails after dispose.
		checkNativeTask();
		return super.getNativePointer();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Runs both from dispose and from garbage collection; the callback pointer is not cleared
		// afterwards, so it can be released again if the collector later finalizes an already
		// disposed task.
		releaseCallbackNative(mCallbackPointer);
	}
	
	private void checkNativeTask() throws IllegalStateException {
		if (mIsDisposed)
			throw new IllegalStateException(DISPOSED_ERROR);		
	}
}
