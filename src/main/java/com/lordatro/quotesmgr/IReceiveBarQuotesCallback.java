package com.lordatro.quotesmgr;

import java.util.Calendar;

/**
 * The interface IReceiveBarQuotesCallback should be implemented to receive
 * callbacks, executed by the ReceiveBarQuotesTask object during its
 * execution, when an event occurs.
 */
public interface IReceiveBarQuotesCallback
{
	/**
	 * The method will be executed by the task object should an error occur. After
	 * this method no other one will be executed, except onTaskCanceled and the
	 * task will stop.
	 * @param task the task object.
	 * @param error the code of the task error.
	 */
	void onTaskFailed(ReceiveBarQuotesTask task, QuotesManagerError error);

	/**
	 * The method will be executed by the task object when it has completed successfully.
	 * @param task the task object.
	 */
	void onTaskCompleted(ReceiveBarQuotesTask task);

	/**
	 * The method will be executed after QuotesManager::cancelTask() method has been called
	 * and the task object has completed.
	 * @param task the task object.
	 */
	void onTaskCanceled(ReceiveBarQuotesTask task);

	/**
	 * The method will be executed by the task object once for every received bar, oldest first.
	 * @param task the task object.
	 * @param date the date of the bar.
	 * @param bidOpen the bid open price.
	 * @param bidHigh the bid high price.
	 * @param bidLow the bid low price.
	 * @param bidClose the bid close price.
	 * @param askOpen the ask open price.
	 * @param askHigh the ask high price.
	 * @param askLow the ask low price.
	 * @param askClose the ask close price.
	 * @param volume the volume of the bar.
	 */
	void onBarQuote(ReceiveBarQuotesTask task, Calendar date, double bidOpen, double bidHigh, double bidLow, double bidClose,
			double askOpen, double askHigh, double askLow, double askClose, double volume);
}
