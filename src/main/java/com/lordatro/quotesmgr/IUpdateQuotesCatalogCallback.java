package com.lordatro.quotesmgr;

/**
 * The interface IUpdateQuotesCatalogCallback should be implemented to receive
 * callbacks, executed by the UpdateQuotesCatalogTask object during its
 * execution, when an event occurs.
 */
public interface IUpdateQuotesCatalogCallback
{
	/**
	 * The method will be executed by the task object should an error occur. After
	 * this method no other one will be executed, except onTaskCanceled and the
	 * task will stop.
	 * @param task the task object.
	 * @param error the code of the task error.
	 */
	void onTaskFailed(UpdateQuotesCatalogTask task, QuotesManagerError error);

	/**
	 * The method will be executed by the task object when it has completed successfully.
	 * @param task the task object.
	 */
	void onTaskCompleted(UpdateQuotesCatalogTask task);

	/**
	 * The method will be executed after QuotesManager::cancelTask() method has been called
	 * and the task object has completed.
	 * @param task the task object.
	 */
	void onTaskCanceled(UpdateQuotesCatalogTask task);
}
