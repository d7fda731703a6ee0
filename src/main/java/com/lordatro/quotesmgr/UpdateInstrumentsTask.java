package com.lordatro.quotesmgr;

/** System-dependent class for instruments update task. */
public class UpdateInstrumentsTask extends Task {
	private boolean mIsDisposed = false;
	private long mCallbackPointer;
	
	private static final String DISPOSED_ERROR = "UpdateInstrumentsTask is already disposed";

    /**  Sets nativePointer attribute with specified value, calls runtime native method setTaskNative on this instance, sets mCallbackPointer attribute with specified value.
     * @param nativePointer Pointer to native presentation of task.
     * @param callbackPointer Callbacks implementation pointer.
     */
	protected UpdateInstrumentsTask(long nativePointer, long callbackPointer) {
		super(nativePointer);
		// Field initializers run before this line, so mIsDisposed is still false and the disposed
		// check inside getNativePointer() passes.
		setTaskNative(getNativePointer());
		mCallbackPointer = callbackPointer;
	}

    /**  Get task type.
     * @return task type
     * @throws IllegalStateException Throws, if the task is disposed.
     */
	@Override
	public Task.Type getType() throws IllegalStateException {
        checkNativeTask();
        return Task.Type.UpdateInstrumentsTask;
    }

    /**  Disposes native object. After call to this method object is no more usable. And it is usable if method is not calls.
     * Calls runtime native method suppressCallbacks on mCallbackPointer attribute, calls finalize, sets mIsDisposed attribute.
     */
	@Override
    public void dispose() throws Throwable
    {
		// A second call to dispose does nothing.
		if (!mIsDisposed) {
			// Callbacks are suppressed first so none fire while the native references are being
			// released.
			suppressCallbacks(mCallbackPointer);
			// This must run before mIsDisposed is set, because the base finalize reads the pointer
			// through the checking getNativePointer().
			finalize();
			mIsDisposed = true;
		}
	}

    /**  Get task callback.
     * @return callback
     * @throws IllegalStateException Throws, if the task is disposed.
     */
    public IUpdateInstrumentsCallback getCallback() throws IllegalStateException {
    	checkNativeTask();
    	return getCallbackNative(getNativePointer());
    }

    /**  Retrieves native pointer, checks native task, gets native pointer.
     * @return Pointer to native presentation of task.
     * @throws IllegalStateException Throws, if the task is disposed.
     */
	@Override
	protected long getNativePointer() throws IllegalStateException {
		// Every native call that passes the task pointer goes through here, so after dispose such
		// calls throw IllegalStateException.
		checkNativeTask();
		return super.getNativePointer();
	}
	
    /**  Calls finalize method, then calls runtime native method releaseCallbackNative on mCallbackPointer attribute. */
	@Override 
	protected void finalize() throws Throwable {
		// The task reference is released first, then the callback pointer given to the
		// constructor.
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
    private native IUpdateInstrumentsCallback getCallbackNative(long taskPointer);

	/** This method sets task native.
     * @param nativePointer Pointer to native presentation of task.
     */
	private native void setTaskNative(long nativePointer);
}
