package com.lordatro.quotesmgr;

import java.util.Calendar;

/**
 * Java wrapper over a native quotes manager reached through getNativePointer(). Every public
 * method except dispose() first checks mIsDisposed and throws IllegalStateException once the
 * object is disposed, so no native call is made on a released pointer.
 */
public class QuotesManager extends ANativeObject {

	/**
	 * Set only by dispose(), after disposeNative returns; it is never cleared again.
	 */
	private boolean mIsDisposed = false;

	private static final String DISPOSED_ERROR = "QuotesManager is already disposed";
	private static final String NULL_CALLBACK_ERROR = "Callback is not initialized";

	/**
	 * Passed to every native callback factory and filled by executeTask, so callbacks and
	 * registered tasks share this one storage per manager.
	 */
	private TaskStorage mTaskStorage = new TaskStorage();

	/**
	 * The integer codes must stay equal to the values the native areQuotesPreparedNative overload
	 * returns, because find() maps them back by code, not by ordinal.
	 */
	public enum QuotesPreparedStatus {
		QuotesPrepared(0), QuotesPrepareRequired(1), NoQuotes(2), OutOfCatalogRange(3);

		private int mCode;

		private QuotesPreparedStatus(int code) {
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		/**
		 * Returns null for a code with no constant; areQuotesPrepared passes that null straight to
		 * its caller.
		 */
		static QuotesPreparedStatus find(int code) {
			for (QuotesPreparedStatus status : QuotesPreparedStatus.values()) {
				if (status.getCode() == code) {
					return status;
				}
			}

			return null;
		}
	};

	private native void disposeNative(long pointer);

	private native void setWeekendCandleModeNative(long pointer, int mode);

	private native int getWeekendCandleModeNative(long pointer);

	private native long createUpdateInstrumentsCallbackNative(IUpdateInstrumentsCallback callback,
			TaskStorage taskStorage);

	private native long createUpdateInstrumentsTaskNative(long pointer, long callbackPointer)
			throws QuotesManagerError;

	private native long createUpdateQuotesCatalogCallbackNative(IUpdateQuotesCatalogCallback callback,
			TaskStorage taskStorage);

	private native long createUpdateQuotesCatalogTaskNative(long pointer, String instrument, String timeframe,
			long callbackPointer) throws QuotesManagerError;

	private native long createPrepareQuotesCallbackNative(IPrepareQuotesCallback callback, TaskStorage taskStorage);

	private native long createPrepareQuotesTaskNative(long pointer, String instrument, double startDate, double endDate, int minCount, String timeframe, long callbackPointer) throws QuotesManagerError;
    
	private native long createReceiveBarQuotesCallbackNative(IReceiveBarQuotesCallback callback, TaskStorage taskStorage);

	private native long createReceiveBarQuotesTaskNative(long pointer, String instrument, double startDate, double endDate, int minCount, String timeframe, long callbackPointer) throws QuotesManagerError;

	private native long createRemoveQuotesCallbackNative(IRemoveQuotesCallback callback, TaskStorage taskStorage);

	private native long createRemoveQuotesTaskNative(long pointer, String instrument, String timeframe,
			long callbackPointer) throws QuotesManagerError;

	private native void executeTaskNative(long pointer, long taskPointer) throws QuotesManagerError;

	private native void cancelTaskNative(long pointer, long taskPointer);

	private native boolean areInstrumentsUpdatedNative(long pointer) throws QuotesManagerError;

	private native boolean isQuotesCatalogUpdatedNative(long pointer, String instrument, String timeframe)
			throws QuotesManagerError;

	private native double getOldestQuoteDateNative(long pointer, String instrument, String timeframe)
			throws QuotesManagerError;

	private native double getLatestQuoteDateNative(long pointer, String instrument, String timeframe)
			throws QuotesManagerError;

	private native boolean areQuotesPreparedNative(long pointer, String instrument, double startDate, double endDate,
			int minCount, String timeframe) throws QuotesManagerError;

	/**
	 * This overload takes an extra Integer parameter and returns an int status code instead of a
	 * boolean.
	 */
	private native int areQuotesPreparedNative(long pointer, String instrument, double startDate, double endDate,
			int minCount, String timeframe, Integer amountToLoad) throws QuotesManagerError;

	private native long getInstrumentsNative(long pointer) throws QuotesManagerError;

	private native long getBaseTimeframesNative(long pointer);

	private native long getDataSizeNative(long pointer, String instrument, String timeframe, int year)
			throws QuotesManagerError;

	private native void setStorageLimitNative(long pointer, long bytes) throws QuotesManagerError;

	private native long getStorageLimitNative(long pointer) throws QuotesManagerError;

	private native void setOpenPriceCandlesModeNative(long pointer, int mode);

	private native int getOpenPriceCandlesModeNative(long pointer);

	/**
	 * Protected so that instances come from QuotesManagerFactory.create, which adds a native
	 * reference before wrapping the pointer.
	 */
	protected QuotesManager(long pointer) {
		super(pointer);
	}

	/**
	 * Sets weekend candles calculation mode. If weekend candle mode changed all
	 * cached quotes are invalidated and will be reloaded from server.
	 *
	 * @param weekendCandleMode
	 *            weekend candle mode.
	 */
	public void setWeekendCandleMode(WeekendCandleMode weekendCandleMode) throws IllegalStateException,
			IllegalArgumentException {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (weekendCandleMode == null) {
			throw new IllegalArgumentException("mode is null");
		}

		// The enum's code, not its ordinal, crosses into native code.
		setWeekendCandleModeNative(getNativePointer(), weekendCandleMode.getCode());
	}

	/**
	 * Gets current weekend candles calculation mode.
	 *
	 * @return current weekend candle mode.
	 */
	public WeekendCandleMode getWeekendCandleMode() throws IllegalStateException {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		// May return null if the native mode code matches no WeekendCandleMode constant.
		return WeekendCandleMode.find(getWeekendCandleModeNative(getNativePointer()));
	}

	/**
	 * Returns true if quotes catalog for specified instrument and base
	 * timeframe is updated.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @return true if quotes catalog for specified instrument and base timeframe is updated.
	 * @throws QuotesManagerError
	 */
	public boolean isQuotesCatalogUpdated(String instrument, String baseTimeframe) throws IllegalStateException,
			IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		return isQuotesCatalogUpdatedNative(getNativePointer(), instrument, baseTimeframe);
	}

	/**
	 * Returns oldest quote date for specified instrument and base timeframe
	 * without any limits such as storage limits.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param baseTimeframe
	 *            base timeframe
	 * @return oldest quote date for specified instrument and base timeframe.
	 * @throws QuotesManagerError
	 */
	public Calendar getOldestQuoteDate(String instrument, String baseTimeframe) throws IllegalStateException,
			IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		// The native layer returns dates as doubles; Utils converts them to a Calendar.
		return Utils.oleDateToCalendar(getOldestQuoteDateNative(getNativePointer(), instrument, baseTimeframe));
	}

	/**
	 * Returns latest quote date for specified instrument and base timeframe.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @return latest quote date for specified instrument and base timeframe.
	 * @throws QuotesManagerError
	 */
	public Calendar getLatestQuoteDate(String instrument, String baseTimeframe) throws IllegalStateException,
			IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		return Utils.oleDateToCalendar(getLatestQuoteDateNative(getNativePointer(), instrument, baseTimeframe));
	}

	/**
	 * Returns quotes prepared status.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param startDate
	 *            start date.
	 * @param endDate
	 *            end date.
	 * @param minQuotesCount
	 *            minimal quotes counts.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @param amountToLoad
	 *            amount to load; must not be null.
	 * @return quotes prepared status.
	 * @throws QuotesManagerError
	 */
	public QuotesPreparedStatus areQuotesPrepared(String instrument, Calendar startDate, Calendar endDate,
			int minQuotesCount, String baseTimeframe, Integer amountToLoad) throws IllegalStateException,
			IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		// The native overload receives the Integer object itself rather than an unboxed int, so
		// null is rejected here before the call.
		if (amountToLoad == null) {
			throw new IllegalArgumentException("amountToLoad is null");
		}

		// startDate and endDate are not null-checked here; they go straight to Utils.toOLEDate.
		int status = areQuotesPreparedNative(getNativePointer(), instrument, Utils.toOLEDate(startDate),
				Utils.toOLEDate(endDate), minQuotesCount, baseTimeframe, amountToLoad);

		// Null if the native status code is not one of the four known values.
		return QuotesPreparedStatus.find(status);
	}

	/**
	 * Returns true if quotes prepared in local cache
	 * (@link QuotesManager#executeTask(Task)).
	 *
	 * @param instrument
	 *            instrument name.
	 * @param startDate
	 *            start date.
	 * @param endDate
	 *            end date.
	 * @param minQuotesCount
	 *            minimal quotes counts.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @return true if quotes prepared, otherwise false
	 * @throws QuotesManagerError
	 */
	public boolean areQuotesPrepared(String instrument, Calendar startDate, Calendar endDate, int minQuotesCount,
			String baseTimeframe) throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		// This overload calls the boolean native variant, which takes no amountToLoad and cannot
		// report NoQuotes or OutOfCatalogRange separately.
		return areQuotesPreparedNative(getNativePointer(), instrument, Utils.toOLEDate(startDate),
				Utils.toOLEDate(endDate), minQuotesCount, baseTimeframe);
	}

	/**
	 * Returns true if instruments collection updated.
	 *
	 * @return true if instruments collection updated
	 * @throws QuotesManagerError
	 */
	public boolean areInstrumentsUpdated() throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		return areInstrumentsUpdatedNative(getNativePointer());
	}

	/**
	 * Creates UpdateInstruments task.
	 *
	 * @param callback
	 *            callback.
	 * @return UpdateInstruments task.
	 * @throws QuotesManagerError
	 */
	public UpdateInstrumentsTask createUpdateInstrumentsTask(IUpdateInstrumentsCallback callback)
			throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		// The native callback is created first, and its pointer is handed to the task factory. The
		// returned task object keeps both pointers.
		long callbackPointer = createUpdateInstrumentsCallbackNative(callback, mTaskStorage);
		long taskPointer = createUpdateInstrumentsTaskNative(getNativePointer(), callbackPointer);

		return new UpdateInstrumentsTask(taskPointer, callbackPointer);
	}

	/**
	 * Creates UpdateQuotesCatalog task.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @param callback
	 *            callback
	 * @return UpdateQuotesCatalog task.
	 * @throws QuotesManagerError
	 */
	public UpdateQuotesCatalogTask createUpdateQuotesCatalogTask(
			String instrument, String baseTimeframe, IUpdateQuotesCatalogCallback callback)
            throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		// Callback is checked before instrument and timeframe, so with several nulls the callback
		// error is the one reported.
		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		long callbackPointer = createUpdateQuotesCatalogCallbackNative(callback, mTaskStorage);
		long taskPointer = createUpdateQuotesCatalogTaskNative(getNativePointer(), instrument, baseTimeframe,
				callbackPointer);

		return new UpdateQuotesCatalogTask(taskPointer, callbackPointer);
	}

	/**
	 * Creates PrepareQuotes task.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param startDate
	 *            start date.
	 * @param endDate
	 *            end date.
	 * @param minQuotesCount
	 *            minimal quotes count.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @param callback
	 *            callback.
	 * @return PrepareQuotes task.
	 * @throws QuotesManagerError
	 */
	public PrepareQuotesTask createPrepareQuotesTask(String instrument, Calendar startDate, Calendar endDate,
			int minQuotesCount, String baseTimeframe, IPrepareQuotesCallback callback)
            throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		// Dates are converted only after all argument checks pass.
		long callbackPointer = createPrepareQuotesCallbackNative(callback, mTaskStorage);
		long taskPointer = createPrepareQuotesTaskNative(getNativePointer(), instrument, Utils.toOLEDate(startDate),
				Utils.toOLEDate(endDate), minQuotesCount, baseTimeframe, callbackPointer);

		return new PrepareQuotesTask(taskPointer, callbackPointer);
	}

	/**
	 * Creates ReceiveBarQuotes task.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param startDate
	 *            start date.
	 * @param endDate
	 *            end date.
	 * @param minQuotesCount
	 *            minimal quotes count.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @param callback
	 *            callback.
	 * @return ReceiveBarQuotes task.
	 * @throws QuotesManagerError
	 */
	public ReceiveBarQuotesTask createReceiveBarQuotesTask(String instrument, Calendar startDate, Calendar endDate, int minQuotesCount, String baseTimeframe, IReceiveBarQuotesCallback callback)
            throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		long callbackPointer = createReceiveBarQuotesCallbackNative(callback, mTaskStorage);
		long taskPointer = createReceiveBarQuotesTaskNative(getNativePointer(), instrument, Utils.toOLEDate(startDate),
				Utils.toOLEDate(endDate), minQuotesCount, baseTimeframe, callbackPointer);

		return new ReceiveBarQuotesTask(taskPointer, callbackPointer);
	}

	/**
	 * Creates RemoveQuotes task.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @param callback
	 *            callback.
	 * @return RemoveQuotes task.
	 * @throws QuotesManagerError
	 */
	public RemoveQuotesTask createRemoveQuotesTask(String instrument, String baseTimeframe, IRemoveQuotesCallback callback)
            throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		long callbackPointer = createRemoveQuotesCallbackNative(callback, mTaskStorage);
		long taskPointer = createRemoveQuotesTaskNative(getNativePointer(), instrument, baseTimeframe, callbackPointer);

		return new RemoveQuotesTask(taskPointer, callbackPointer);
	}

	/**
	 * Execute task.
	 *
	 * @param task
	 *            task.
	 * @throws QuotesManagerError
	 */
	public void executeTask(Task task) throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (task == null) {
			throw new IllegalArgumentException("task is null");
		}

		// The task is registered before native execution starts. Callbacks created with this
		// storage can therefore find it as soon as the native side runs it. If executeTaskNative
		// throws, the task stays registered.
		mTaskStorage.registerTask(task);

		executeTaskNative(getNativePointer(), task.getNativePointer());
	}

	/**
	 * Cancel task.
	 *
	 * @param task
	 *            task.
	 */
	public void cancelTask(Task task) throws IllegalStateException, IllegalArgumentException {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (task == null) {
			throw new IllegalArgumentException("task is null");
		}

		// Only the native side is told to cancel; the task storage is not changed here.
		cancelTaskNative(getNativePointer(), task.getNativePointer());
	}

	/**
	 * Gets instruments collection.
	 *
	 * @return instruments collection.
	 * @throws QuotesManagerError
	 */
	public Instruments getInstruments() throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		// Starts at 0 so that if getInstrumentsNative throws, the finally block has nothing to
		// release.
		long instrumentsPointer = 0;
		Instruments instruments = null;
		try {
			instrumentsPointer = getInstrumentsNative(getNativePointer());
			instruments = new Instruments(instrumentsPointer);
		} finally {
			if (instrumentsPointer != 0) {
				Instruments.releaseNative(instrumentsPointer);
			}
		}

		return instruments;
	}

	/**
	 * Gets collection of available base timeframes.
	 *
	 * @return collection of available base timeframes.
	 */
	public BaseTimeframes getBaseTimeframes() throws IllegalStateException {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		// Unlike getInstruments, this pointer is handed to BaseTimeframes and not released here.
		long baseTimeframesPointer = getBaseTimeframesNative(getNativePointer());

		// Checked only when assertions are enabled; otherwise a 0 pointer reaches the
		// BaseTimeframes constructor.
		assert baseTimeframesPointer != 0;

		return new BaseTimeframes(baseTimeframesPointer);
	}

	/**
	 * Returns data size.
	 *
	 * @param instrument
	 *            instrument name.
	 * @param baseTimeframe
	 *            base timeframe.
	 * @param year
	 *            0 or year.
	 * @return data size.
	 * @throws QuotesManagerError
	 */
	public long getDataSize(String instrument, String baseTimeframe, int year) throws IllegalStateException,
			IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (instrument == null) {
			throw new IllegalArgumentException("instrument is null");
		}

		if (baseTimeframe == null) {
			throw new IllegalArgumentException("timeframe is null");
		}

		return getDataSizeNative(getNativePointer(), instrument, baseTimeframe, year);
	}

	/**
	 * Sets storage limit.
	 *
	 * @param bytes
	 *            storage limit in bytes.
	 * @throws QuotesManagerError
	 */
	public void setStorageLimit(long bytes) throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		// The value is not range-checked here; any rejection comes from the native side as
		// QuotesManagerError.
		setStorageLimitNative(getNativePointer(), bytes);
	}

	/**
	 * Gets current storage limit value.
	 *
	 * @return current storage limit value.
	 * @throws QuotesManagerError
	 */
	public long getStorageLimit() throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		return getStorageLimitNative(getNativePointer());
	}

	/**
	 * Sets candles open price calculation mode.
	 *
	 * @param mode
	 *            new mode.
	 */
	public void setOpenPriceCandlesMode(OpenPriceCandlesMode mode) throws IllegalStateException,
			IllegalArgumentException {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		if (mode == null) {
			throw new IllegalArgumentException("mode is null");
		}

		setOpenPriceCandlesModeNative(getNativePointer(), mode.getCode());
	}

	/**
	 * Gets current open price candles calculation mode.
	 *
	 * @return current open price candles calculation mode.
	 */
	public OpenPriceCandlesMode getOpenPriceCandlesMode() throws IllegalStateException {
		if (mIsDisposed) {
			throw new IllegalStateException(DISPOSED_ERROR);
		}

		return OpenPriceCandlesMode.find(getOpenPriceCandlesModeNative(getNativePointer()));
	}

	/**
	 * Disposes allocated resources.
	 */
	public void dispose() {
		// Calling dispose more than once is harmless. If disposeNative throws, the flag stays
		// false and a later call retries.
		if (!mIsDisposed) {
			disposeNative(getNativePointer());
			mIsDisposed = true;
		}
	}

	/**
	 * A manager that is garbage collected without dispose() still releases its native object. If
	 * it was already disposed, this does nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
}
