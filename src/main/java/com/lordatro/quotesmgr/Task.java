package com.lordatro.quotesmgr;

/** Cross platform abstract class for quotes manager tasks. */
public abstract class Task extends ANativeObject {
    /** Task type. */
    public enum Type {
        UpdateInstrumentsTask,
        UpdateQuotesCatalogTask,
        PrepareQuotesTask,
        ReceiveBarQuotesTask,
        RemoveQuotesTask }

    /** Get task type.
     * @return task type
     */
    public abstract Type getType();

    /** Disposes native object. After call to this method
     * object is no more usable. And it is usable if method
     * is not calls.
     */
    public abstract void dispose() throws Throwable;

    /**  This method constructs new Task instance. 
     * @param nativePointer Pointer to native presentation of task.
     */
	protected Task(long nativePointer){
		super(nativePointer);
	}
	
    /**  This method calls runtime native method releaseReferenceNative on nativePointer instance. */
	@Override 
	protected void finalize() throws Throwable {
		super.finalize();
		// getNativePointer() dispatches to the subclass override, which throws once the task is
		// disposed, so subclasses must call this finalize before they set their disposed flag.
		releaseReferenceNative(getNativePointer());
	}

	/**  Releases native caller's reference to native task context, 
     * allowing destruction if no more references.
     * @param nativePointer Pointer to native presentation of task.
	 */
	private static native void releaseReferenceNative(long nativePointer);
}
