package com.lordatro.quotesmgr;

/**
 * The interface IPrepareQuotesCallback should be implemented to receive callbacks, executed
 * by the PrepareQuotesTask object during its execution, when an event occurs.
 *
 */
public interface IPrepareQuotesCallback
{
	/**
	 * the method will be executed by the task object during its execution.
	 * @param task the task object
	 * @param error the code of the task error.
	 */
	void update(PrepareQuotesTask task, QuotesManagerError error);

	/**
	 * the method will be executed by the task object when it has completed successfully.
	 * @param task the task object.
	 */
	void onTaskCompleted(PrepareQuotesTask task);

	/**
	 * the method will be executed after QuotesManager::cancelTask() method has been called
	 * and the task object has completed
	 * @param task the task object.
	 */
	void onTaskCanceled(PrepareQuotesTask task);
}
