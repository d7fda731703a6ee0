package com.lordatro.quotesmgr;

/**
 * The interface IRemoveQuotesCallback should be implemented to receive callbacks, executed
 * by the RemoveQuotesTask object during its execution, when an event occurs.
 *
 */
public interface IRemoveQuotesCallback
{
	/**
	 * the method will be executed by the task object during its execution.
	 * @param task the task object
	 * @param error the code of the task error.
	 */
	void update(RemoveQuotesTask task, QuotesManagerError error);

	/**
	 * the method will be executed by the task object when it has completed successfully.
	 * @param task the task object.
	 */
	void onTaskCompleted(RemoveQuotesTask task);

	/**
	 * the method will be executed after QuotesManager::cancelTask() method has been called
	 * and the task object has completed.
	 * @param task the task object.
	 */
	void onTaskCanceled(RemoveQuotesTask task);
}
