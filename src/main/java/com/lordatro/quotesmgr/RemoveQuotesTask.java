package com.lordatro.quotesmgr;

/**
 * Use to remove data for specified instrument and timeframe.
 *
 */
public class RemoveQuotesTask extends Task
{
	private native String getInstrumentNative(long lPtr);
	private native String getTimeframeNative(long lPtr);
	private native void addYearNative(long lPtr, int year);
	private native int getYearNative(long lPtr, int i);
	private native int getYearsCountNative(long lPtr);
	private native int getTotalSubtasksNative(long lPtr);
	private native IRemoveQuotesCallback getCallbackNative(long lPtr);
	private native void setTaskNative(long lPtr);
	private native void suppressCallbacks(long lCallbackPtr);
	private native void releaseCallbackNative(long lCallbackPtr);
	
	private boolean mIsDisposed = false;
	private long mCallbackPointer;
	
	protected RemoveQuotesTask(long lPtr, long lCallbackPtr) 
	{
		super(lPtr);		
		// Binds the native task to this wrapper before the callback pointer is stored.
		setTaskNative(getNativePointer());
		mCallbackPointer = lCallbackPtr;
	}
	
	@Override
	public Type getType() throws  IllegalStateException 
	{
		checkNativeTask();
		return Type.RemoveQuotesTask;
	}
	
	/**
	 * Performs necessary uninitialization. Suppresses task callbacks and releases the callback.<br>  
	 * Should be called before the object's destruction.
	 */
	@Override
	public void dispose()  throws Throwable
	{
		if (!mIsDisposed)
		{
			// Suppression comes first so no callback fires while it is being released.
			suppressCallbacks(mCallbackPointer);
			// mIsDisposed becomes true only after finalize returns.
			finalize();
			mIsDisposed = true;
		}
	}
	
	private static final String DISPOSED_ERROR = "RemoveQuotesTask is already disposed";
	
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
	 * Adds a year to the native task's list; this is meant to happen before the task is executed.
	 */
	public void addYear(int year) throws  IllegalStateException {
		checkNativeTask();
		addYearNative(getNativePointer(), year);
	}
	
	/**
	 * idx is passed through without a bounds check; range handling is left to native code.
	 */
	public int getYear(int idx) throws  IllegalStateException {
		checkNativeTask();
		return getYearNative(getNativePointer(), idx);
	}
	
	public int getYearsCount() throws IllegalStateException {
		checkNativeTask();
		return getYearsCountNative(getNativePointer());
	}
	
	public int getTotalSubtasks() throws  IllegalStateException {
		checkNativeTask();
		return getTotalSubtasksNative(getNativePointer());
	}

	/**
	 * Get assigned callback.
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 */	
	public IRemoveQuotesCallback getCallback() throws  IllegalStateException {
		checkNativeTask();
		return getCallbackNative(getNativePointer());
	}
	
	@Override
	protected long getNativePointer() throws IllegalStateException {
		// Every accessor that needs the native pointer fails once the task is disposed.
		checkNativeTask();
		return super.getNativePointer();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Reached from both dispose and garbage collection, with the same stored pointer each
		// time.
		releaseCallbackNative(mCallbackPointer);
	}
	
	private void checkNativeTask() throws IllegalStateException {
		if (mIsDisposed)
			throw new IllegalStateException(DISPOSED_ERROR);		
	}
}
