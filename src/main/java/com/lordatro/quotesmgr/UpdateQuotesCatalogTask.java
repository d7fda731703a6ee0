package com.lordatro.quotesmgr;

/** System-dependent class for quotes catalog update task. */
public class UpdateQuotesCatalogTask extends Task {
	
	private boolean mIsDisposed = false;
	private long mCallbackPointer;

    private static final String DISPOSED_ERROR = "UpdateQuotesCatalogTask is already disposed";

    /**  Sets nativePointer attribute with specified value, calls runtime native method setTaskNative on this instance, sets mCallbackPointer attribute with specified value.
     * @param nativePointer Pointer to native presentation of task.
     * @param callbackPointer Callbacks implementation pointer.
     */
	protected UpdateQuotesCatalogTask(long nativePointer, long callbackPointer) {
		super(nativePointer);
		// Field initializers have already run, so mIsDisposed is false and the disposed check
		// inside getNativePointer() passes.
		setTaskNative(getNativePointer());
		// finalize later releases this pointer, so it must be the one the native task was created
		// with.
		mCallbackPointer = callbackPointer;
	}

    /**  Get task type.
     * @return task type
     * @throws IllegalStateException Throws, if the task is disposed.
     */
	@Override
	public Task.Type getType() throws IllegalStateException {
        checkNativeTask();
        return Task.Type.UpdateQuotesCatalogTask;
    }

    /**   Disposes native object. After call to this method object is no more usable. And it is usable if method is not calls.
     * Calls runtime native method suppressCallbacks on mCallbackPointer attribute, calls finalize, sets mIsDisposed attribute.
     */
	@Override
    public void dispose() throws Throwable
    {
		// A second call to dispose does nothing.
		if (!mIsDisposed) {
			// Callbacks are suppressed before any release so none fire on a half-released task.
			suppressCallbacks(mCallbackPointer);
			// This must run while mIsDisposed is still false, because the base finalize reads the
			// pointer through the checking getNativePointer().
			finalize();
			mIsDisposed = true;
		}
	}

    /**  Get Fx instrument name on which quotes catalog is updated.
     * @return instrument
     * @throws IllegalStateException Throws, if the task is disposed.
     */
    public String getInstrument() throws IllegalStateException {
    	// Both checks run; the explicit one fails before any native call is made.
    	checkNativeTask();
    	return getInstrumentNative(getNativePointer());
    }

    /**  Get quotes catalog timeframe.
     * @return timeframe
     * @throws IllegalStateException Throws, if the task is disposed.
     */
	public String getTimeframe() throws IllegalStateException {
    	checkNativeTask();
    	return getTimeframeNative(getNativePointer());
    }

   /**  Get task callback.
    * @return callback
    * @throws IllegalStateException Throws, if the task is disposed.
     */
    public IUpdateQuotesCatalogCallback getCallback() throws IllegalStateException {
    	checkNativeTask();
    	return getCallbackNative(getNativePointer());
    }

    /**  Retrieves native pointer, checks native task, gets native pointer.
     * @return Pointer to native presentation of task.
     * @throws IllegalStateException Throws, if the task is disposed.
     */
	@Override
	protected long getNativePointer() throws IllegalStateException {
		// Every accessor that passes the task pointer goes through here, so after dispose they all
		// throw IllegalStateException.
		checkNativeTask();
		return super.getNativePointer();
	}

    /**  Calls finalize method, then calls runtime native method releaseCallbackNative on mCallbackPointer attribute. */
	@Override
	protected void finalize() throws Throwable {
		// The task reference is released first, then the callback pointer.
		super.finalize();
		releaseCallbackNative(mCallbackPointer);
	}

    /**  Checks that task not disposed.
     * @throws IllegalStateException Throws, if the task is disposed.
     */
	private void checkNativeTask() throws IllegalStateException {
		if (mIsDisposed)
			throw new IllegalStateException(DISPOSED_ERROR);
	}

    /** This method releases native callback.
     * @param nativePointer Callbacks implementation pointer.
     */
    private native void releaseCallbackNative(long nativePointer);
    /** This method suppresses invocation of the task callbacks.
     * @param nativePointer Callbacks implementation pointer.
     */
    private native void suppressCallbacks(long nativePointer);

    /**  Gets task callback.
     * @param taskPointer Pointer to native presentation of task.
     * @return callback
     */
    private native IUpdateQuotesCatalogCallback getCallbackNative(long taskPointer);

    /**  Gets task Instrument.
     * @param taskPointer Pointer to native presentation of task.
     * @return Instrument
     */
    private native String getInstrumentNative(long taskPointer);

    /** This method sets task native.
     * @param nativePointer Pointer to native presentation of task.
     */
    private native void setTaskNative(long nativePointer);

    /**  Gets task timeframe.
     * @param taskPointer Pointer to native presentation of task.
     * @return task timeframe
     */
	private native String getTimeframeNative(long taskPointer);
}
