package com.lordatro.quotesmgr;

/**
 * Implemented by callers to follow an UpdateInstrumentsTask; after onTaskFailed the only callback
 * still possible is onTaskCanceled.
 */
public interface IUpdateInstrumentsCallback
{
	/**
	 * The method will be executed by the task object should an error occur. After this
	 * method no other one will be executed, except onTaskCanceled and the task will stop.
	 * @param task - the task object.
	 * @param error - the code of the error.
	 */
	void onTaskFailed(UpdateInstrumentsTask task, QuotesManagerError error);

	/**
	 * The method will be executed by the task object when it has completed successfully.
	 * @param task - the task object.
	 */
	void onTaskCompleted(UpdateInstrumentsTask task);

	/**
	 * The method will be executed after QuotesManager::cancelTask() method has been called
	 * and the task object has completed
	 * @param task - the task object.
	 */
	void onTaskCanceled(UpdateInstrumentsTask task);
}
