package com.lordatro.quotesmgr;

import java.util.Calendar;

/**
 * Provides access to quotes storage.
 * <p>
 * Instance of this class can be obtained from {@link QuotesManagerFactory}.
 */
public class QuotesManager extends ANativeObject {

	/**
	 * Defines possible results of {@link QuotesManager#areQuotesPrepared}.
	 */
	public enum QuotesPreparedStatus {
		/**
		 * Amount of data requested by {@link QuotesManager#areQuotesPrepared}
		 * is already prepared. 
		 */
		QuotesPrepared(0),
		/**
		 * Amount of data requested by {@link QuotesManager#areQuotesPrepared}
		 * is not prepared. You should execute the prepare task to prepare this data.
		 */
		QuotesPrepareRequired(1),
		/**
		 * No quotes in the catalog within requested date range. 
		 */
		NoQuotes(2),
		/**
		 * One of the dates specified in {@link QuotesManager#areQuotesPrepared}
		 * is outside of catalog range.
		 */
		OutOfCatalogRange(3);		
		
		/**
		 * Fixed at construction; find() relies on each code appearing once across the constants.
		 */
		private int mCode;
		/**
		 * Return numerical code corresponding to the status. The code in turn corresponds to 
		 * token returned by the native method.
		 * 
		 * @return Numerical code of the status.
		 */
		public int getCode() {return mCode;}
		
		/**
		 * Returns null for a code that matches no constant, so callers of areQuotesPrepared can
		 * receive null rather than an exception.
		 */
		static QuotesPreparedStatus find(int iCode)
		{
			for(QuotesPreparedStatus eStatus : QuotesPreparedStatus.values())
			{
				if (eStatus.getCode() == iCode)
					return eStatus;
			}
			return null;
		}		
		
		QuotesPreparedStatus(int iCode)
		{
			mCode = iCode;
		}
	}
	
	/**
	 * Every native method takes the raw native pointer explicitly; the Java wrappers only call
	 * them after checking mIsDisposed.
	 */
	private native void disposeNative(long lPtr);
	private native void setWeekendCandleModeNative(long lPtr, int iMode);
	private native int getWeekendCandleModeNative(long lPtr);
	/**
	 * Callback factories receive mTaskStorage, so native callbacks are tied to the task registry
	 * of this manager.
	 */
	private native long createUpdateInstrumentsCallbackNative(IUpdateInstrumentsCallback callback, TaskStorage taskStorage);
	private native long createUpdateInstrumentsTaskNative(long lPtr, long lCallbackPtr) throws QuotesManagerError;
	private native long createUpdateQuotesCatalogCallbackNative(IUpdateQuotesCatalogCallback callback, TaskStorage taskStorage);
	private native long createUpdateQuotesCatalogTaskNative(long lPtr, String instrument, String timeframe, long lCallbackPtr) throws QuotesManagerError;
	private native long createPrepareQuotesCallbackNative(IPrepareQuotesCallback callback, TaskStorage taskStorage);
	private native long createPrepareQuotesTaskNative(long lPtr, String instrument, double start, double end, int amount, String timeframe, long lCallbackPtr) throws QuotesManagerError;
	private native long createReceiveBarQuotesCallbackNative(IReceiveBarQuotesCallback callback, TaskStorage taskStorage);
	private native long createReceiveBarQuotesTaskNative(long lPtr, String instrument, double start, double end, int amount, String timeframe, long lCallbackPtr) throws QuotesManagerError;
	private native long createRemoveQuotesCallbackNative(IRemoveQuotesCallback callback, TaskStorage taskStorage);
	private native long createRemoveQuotesTaskNative(long lPtr, String instrument, String timeframe, long lCallbackPtr) throws QuotesManagerError;	
	private native void executeTaskNative(long lPtr, long lTaskPtr) throws QuotesManagerError;
	private native void cancelTaskNative(long lPtr, long lTaskPtr);
	private native boolean areInstrumentsUpdatedNative(long lPtr) throws QuotesManagerError;
	private native boolean isQuotesCatalogUpdatedNative(long lPtr, String instrument, String timeframe) throws QuotesManagerError;
	private native double getOldestQuoteDateNative(long lPtr, String instrument, String timeframe) throws QuotesManagerError;
	private native double getLatestQuoteDateNative(long lPtr, String instrument, String timeframe) throws QuotesManagerError;
	/**
	 * Two native overloads share a name; the one taking an Integer returns a numeric status code
	 * for QuotesPreparedStatus, the other returns a plain boolean.
	 */
	private native boolean areQuotesPreparedNative(long lPtr, String instrument, double startDate, double endDate, int minCount, String timeframe) throws QuotesManagerError;
	private native int areQuotesPreparedNative(long lPtr, String instrument, double startDate, double endDate, int minCount, String timeframe, Integer outAmountToDownload) throws QuotesManagerError;
	private native long getInstrumentsNative(long lPtr) throws QuotesManagerError;
	private native long getBaseTimeframesNative(long lPtr);
	private native long getDataSizeNative(long lPtr, String instrument, String timeframe, int year) throws QuotesManagerError;
	private native void setStorageLimitNative(long lPtr, long value) throws QuotesManagerError;
	private native long getStorageLimitNative(long lPtr) throws QuotesManagerError;
	private native void setOpenPriceCandlesModeNative(long pointer, int mode);
	private native int getOpenPriceCandlesModeNative(long pointer);
	
	/**
	 * Set only by dispose(); every public method checks it first so no native call runs on a
	 * released pointer.
	 */
	private boolean mIsDisposed = false;
	/**
	 * Tasks are registered here before native execution, and it is handed to each native callback
	 * at creation.
	 */
	private TaskStorage mTaskStorage = new TaskStorage();
	
	protected QuotesManager(long lPtr) {
		super(lPtr);
	}
	
	private static final String DISPOSED_ERROR = "QuotesManager is already disposed";
	private static final String NULL_CALLBACK_ERROR = "Callback is not initialized";
	
	/**
	 * Set weekend candle mode.
	 * 
	 * @param mode New weekend candle mode.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if the argument is null   
	 */
	public void setWeekendCandleMode(WeekendCandleMode mode)	throws IllegalStateException, IllegalArgumentException {
		// The disposed check comes before argument checks, so a disposed manager reports
		// IllegalStateException even for null arguments.
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (mode == null) throw new IllegalArgumentException("mode is null");
					
		// Only the numeric code crosses into native code, not the enum itself.
		setWeekendCandleModeNative(getNativePointer(), mode.getCode());
	}

	/**
	 * Retrieve current weekend candle mode
	 * 
	 * @throws IllegalStateException if {@link #dispose()} has already been called  
	 * @see #setWeekendCandleMode(WeekendCandleMode)
	 */
	public WeekendCandleMode getWeekendCandleMode() throws  IllegalStateException {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		
		// find may yield null if the native side returns a code with no matching mode.
		return WeekendCandleMode.find(getWeekendCandleModeNative(getNativePointer()));
	}


	/**
	 * Check if quotes catalog is up to date. 
	 * 
	 * @param instrument Name of instrument to check catalog for.
	 * @param timeframe Base timeframe to check catalog for. 
	 * @return true if catalog for the specified instrument and timeframe is up to date.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument or timeframe is null
	 * @throws QuotesManagerError
	 * 
	 * @see #getInstruments()
	 * @see #getBaseTimeframes()
	 * @see #createUpdateInstrumentsTask(IUpdateInstrumentsCallback)
	 * @see #createUpdateQuotesCatalogTask(String, String, IUpdateQuotesCatalogCallback)
	 */
	public boolean isQuotesCatalogUpdated(String instrument, String timeframe) throws IllegalStateException, IllegalArgumentException, QuotesManagerError 
	{
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");
		
		return isQuotesCatalogUpdatedNative(getNativePointer(), instrument, timeframe);
	}
	
	/**
	 * Returns date of the oldest quote in the catalog for the specified pair of instrument and timeframe.
	 * 
	 * @param instrument Name of the instrument.
	 * @param timeframe Name of the timeframe.
	 * @return Date and time of the oldest quote in the catalog.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument or timeframe is null
	 */
	public Calendar getOldestQuoteDate(String instrument, String timeframe) throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");
		
		// Native dates come back as OLE automation dates (days as a double) and are converted to
		// Calendar here.
		return Utils.oleDateToCalendar(getOldestQuoteDateNative(getNativePointer(), instrument, timeframe));
	}
	
	/**
	 * Returns date of the latest quote in the catalog for the specified pair of instrument and timeframe.
	 * 
	 * @param instrument Name of the instrument.
	 * @param timeframe Name of the timeframe.
	 * @return Date and time of the latest quote in the catalog.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument or timeframe is null
	 */	
	public Calendar getLatestQuoteDate(String instrument, String timeframe) throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");
		
		return Utils.oleDateToCalendar(getLatestQuoteDateNative(getNativePointer(), instrument, timeframe));
	}

	/**
	 * Checks if requested amount of data is prepared and requests amount of data to download if necessary.
	 * 
	 * @param instrument Name of the instrument.
	 * @param startDate Earliest date from which data should be calculated.
	 * @param endDate Latest date up to which data should be calculated.
	 * @param minBarsCount Minimum bars count to calculate.
	 * @param timeframe Name of the timeframe.
	 * @param outAmountToDownload Passed to the native method to receive the amount of data to download.
	 * @return State of prepared quotes data.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument or timeframe or outAmountToDownload is null
	 */
	public QuotesPreparedStatus areQuotesPrepared(String instrument, Calendar startDate, Calendar endDate, int minBarsCount, String timeframe, Integer outAmountToDownload) 
			throws  IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");
		// The Integer is handed to native code as the output holder for the amount to download;
		// null is rejected because there would be no object to receive it.
		if (outAmountToDownload == null) throw new IllegalArgumentException("amountToLoad is null");
		
		// The dates are converted to OLE doubles before the call; null Calendars are not checked
		// here and are left to Utils.toOLEDate.
		int retCode = areQuotesPreparedNative(getNativePointer(), instrument, 
		                             					 Utils.toOLEDate(startDate), Utils.toOLEDate(endDate), 
		                             					 minBarsCount, timeframe, outAmountToDownload);
		// May return null when the native code matches no status constant.
		return QuotesPreparedStatus.find(retCode);
	}

	/**
	 * Checks if requested amount of data is prepared.
	 * 
	 * @param instrument Name of the instrument.
	 * @param startDate Earliest date from which data should be calculated.
	 * @param endDate Latest date up to which data should be calculated.
	 * @param minBarsCount Minimum bars count to calculate.
	 * @param timeframe Name of the timeframe.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument or timeframe is null
	 * @return true if requested amount of data is prepared, false otherwise.
	 */
	public boolean areQuotesPrepared(String instrument, Calendar startDate, Calendar endDate, int minBarsCount, String timeframe) throws  IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");
		
		// startDate and endDate are not null-checked; their handling depends on Utils.toOLEDate.
		return areQuotesPreparedNative(getNativePointer(), instrument, 
		                               Utils.toOLEDate(startDate), Utils.toOLEDate(endDate), 
									   minBarsCount, timeframe);
	}
	
	

	/**
	 * Checks if instruments list is up to date.
	 * 
	 * @return true if instruments list is up to date
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws QuotesManagerError
	 * 
	 * @see #getInstruments()
	 * @see #createUpdateInstrumentsTask(IUpdateInstrumentsCallback)
	 */
	public boolean areInstrumentsUpdated() throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		return areInstrumentsUpdatedNative(getNativePointer());
	}
	
	/**
	 * Create task which downloads list of instruments. Task must be passed to {@link #executeTask(Task)} or {@link FiberExecuter}
	 * 
	 * @param callback Callback to notify upon task completion.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if callback is null
	 * @throws QuotesManagerError
	 * @see #executeTask(Task)
	 * @see #getInstruments()
	 * @see FiberExecuter
	 */
	public UpdateInstrumentsTask createUpdateInstrumentsTask(IUpdateInstrumentsCallback callback) throws IllegalStateException, IllegalArgumentException, QuotesManagerError 
	{
		// The checks run before any native allocation, so a rejected call leaves no callback
		// object behind.
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (callback == null) throw new IllegalArgumentException("callback is null");	

		// The native callback is created before the task because the task creation needs its
		// pointer; if task creation throws, this callback pointer is not released here.
		long lCallbackPtr = createUpdateInstrumentsCallbackNative(callback, mTaskStorage);
		long lNativeTaskPtr = createUpdateInstrumentsTaskNative(getNativePointer(), lCallbackPtr);
		// The task object keeps the callback pointer so it can suppress and release it on dispose
		// or finalize.
		return new UpdateInstrumentsTask(lNativeTaskPtr, lCallbackPtr);
	}
	
	/**
	 * Create task which downloads quotes catalog for the specified pair of instrument and timeframe. Task must be passed to {@link #executeTask(Task)} or {@link FiberExecuter}
	 * 
	 * @param instrument Name of the instrument to get catalog for.
	 * @param timeframe Timeframe to get catalog for. 
	 * @param callback Callback to notify upon task completion.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument/timeframe/callback is null
	 * @throws QuotesManagerError
	 * 
	 * @see #executeTask(Task)
	 * @see #isQuotesCatalogUpdated(String, String)
	 * @see FiberExecuter
	 */
	public UpdateQuotesCatalogTask createUpdateQuotesCatalogTask(String instrument, String timeframe, IUpdateQuotesCatalogCallback callback) throws IllegalStateException, IllegalArgumentException, QuotesManagerError 
	{
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (callback == null) throw new IllegalArgumentException("callback is null");
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");

		// Same order as the other factories: callback first, then the task bound to it.
		long lCallbackPtr = createUpdateQuotesCatalogCallbackNative(callback, mTaskStorage);
		long lNativeTaskPtr = createUpdateQuotesCatalogTaskNative(getNativePointer(), instrument, timeframe, lCallbackPtr);
		
		return new UpdateQuotesCatalogTask(lNativeTaskPtr, lCallbackPtr);
	}	
	
	/**
	 * Create task which prepares data for the specified instrument and timeframe. Task must be passed to {@link #executeTask(Task)} or {@link FiberExecuter}.
	 * 
	 * @param instrument Name of the instrument.
	 * @param startDate Earliest date to prepare.
	 * @param endDate Latest date to prepare.
	 * @param minBarsCount Minimum bars count to prepare.
	 * @param timeframe Name of the timeframe.
	 * @param callback Callback to notify upon task completion.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument/timeframe/callback is null
	 * @throws QuotesManagerError
	 * 
	 * @see #executeTask(Task)
	 * @see #areQuotesPrepared(String, Calendar, Calendar, int, String, Integer)
	 * @see FiberExecuter
	 */
	public PrepareQuotesTask createPrepareQuotesTask(String instrument, Calendar startDate, Calendar endDate, int minBarsCount, String timeframe, IPrepareQuotesCallback callback) 
			throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (callback == null) throw new IllegalArgumentException("callback is null");
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");		
		
		// Dates are converted to OLE doubles only after all null checks have passed.
		long lCallbackPtr = createPrepareQuotesCallbackNative(callback, mTaskStorage);
		long lNativeTaskPtr = createPrepareQuotesTaskNative(getNativePointer(), instrument, 
				                                            Utils.toOLEDate(startDate), Utils.toOLEDate(endDate), 
															minBarsCount, timeframe, lCallbackPtr);

		return new PrepareQuotesTask(lNativeTaskPtr, lCallbackPtr);
	}	
	
	/**
	 * Create task which downloads and returns bar quotes for the specified instrument and timeframe. Task must be passed to {@link #executeTask(Task)} or {@link FiberExecuter}.
	 * 
	 * @param instrument Name of the instrument.
	 * @param startDate Earliest date to receive data from.
	 * @param endDate Latest date to receive data until.
	 * @param minBarsCount Minimum bars count to be returned.
	 * @param timeframe Name of the timeframe.
	 * @param callback Callback to notify upon task completion.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument/timeframe/callback is null
	 * @throws QuotesManagerError
	 * 
	 * @see #executeTask(Task)
	 * @see #getInstruments()
	 * @see FiberExecuter
	 */
	public ReceiveBarQuotesTask createReceiveBarQuotesTask(String instrument, Calendar startDate, Calendar endDate, int minBarsCount, String timeframe, IReceiveBarQuotesCallback callback) 
			throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (callback == null) throw new IllegalArgumentException("callback is null");
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");		
		
		// As in createPrepareQuotesTask, the callback exists before the task that refers to it.
		long lCallbackPtr = createReceiveBarQuotesCallbackNative(callback, mTaskStorage);
		long lNativeTaskPtr = createReceiveBarQuotesTaskNative(getNativePointer(), instrument, 
				                                               Utils.toOLEDate(startDate), Utils.toOLEDate(endDate), 
															   minBarsCount, timeframe, lCallbackPtr);

		return new ReceiveBarQuotesTask(lNativeTaskPtr, lCallbackPtr);
	}
	
	/**
	 * Create task which removes quotes for the specified instrument and timeframe from storage. Task must be passed to {@link #executeTask(Task)} or {@link FiberExecuter}.
	 * 
	 * @param instrument Name of the instrument.
	 * @param timeframe Name of the timeframe.
	 * @param callback Callback to notify upon task completion.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument/timeframe/callback is null
	 * @throws QuotesManagerError
	 * 
	 * @see #executeTask(Task)
	 * @see #getInstruments()
	 * @see FiberExecuter
	 */
	public RemoveQuotesTask createRemoveQuotesTask(String instrument, String timeframe, IRemoveQuotesCallback callback) 
			throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (callback == null) throw new IllegalArgumentException("callback is null");
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");		
		
		// The remove task takes no date range; years are added afterwards through
		// RemoveQuotesTask.addYear.
		long lCallbackPtr = createRemoveQuotesCallbackNative(callback, mTaskStorage);
		long lNativeTaskPtr = createRemoveQuotesTaskNative(getNativePointer(), instrument, timeframe, lCallbackPtr);

		return new RemoveQuotesTask(lNativeTaskPtr, lCallbackPtr);
	}	
	
	/**
	 * Registers the task and submits it for execution. 
	 * 
	 * @param task Task to execute.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if task is null
	 * @throws QuotesManagerError
	 */
	public void executeTask(Task task) throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (task == null) throw new IllegalArgumentException("task is null");
		
		// Registration happens before native execution so the task is in storage by the time
		// native code can call back; if executeTaskNative throws, the task stays registered.
		mTaskStorage.registerTask(task);
		
		executeTaskNative(getNativePointer(), task.getNativePointer());
	}
	
	/**
	 * Attempts to cancel execution of the task.
	 * Call of this function does not guarantee task cancellation.
	 * 
	 * @param task Task to cancel.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if task is null
	 */
	public void cancelTask(Task task) throws IllegalStateException, IllegalArgumentException {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (task == null) throw new IllegalArgumentException("task is null");
		
		// The task is not unregistered here; cancellation outcome is left to native code.
		cancelTaskNative(getNativePointer(), task.getNativePointer());
	}	
	
	/**
	 * Provides instruments list. If the list is empty or out of date - it should be updated
	 * with {@link #createUpdateInstrumentsTask(IUpdateInstrumentsCallback)}
	 * 
	 * @return Instruments list.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws QuotesManagerError
	 * 
	 * @see #areInstrumentsUpdated()
	 * @see #createUpdateInstrumentsTask(IUpdateInstrumentsCallback)
	 */
	public Instruments getInstruments() throws IllegalStateException, QuotesManagerError 
	{
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);

		// Zero means no native list was obtained, so the finally block skips the release.
		long lNativePtr = 0;
		Instruments retVal = null;
		try
		{
			lNativePtr = getInstrumentsNative(getNativePointer());
			// The Instruments wrapper is built from the pointer and the temporary native reference
			// is then released in finally, even when the constructor throws.
			retVal = new Instruments(lNativePtr);
		}
		finally
		{
			if (lNativePtr != 0)
				Instruments.releaseNative(lNativePtr);
		}
		return retVal;
	}
	
	/**
	 * Provides information about timeframes which can be set as base.
	 * 
	 * @return Object containing list of available base timeframes.  
	 * @throws IllegalStateException if {@link #dispose()} has already been called.
	 */
	public BaseTimeframes getBaseTimeframes() throws IllegalStateException {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);

		// Unlike getInstruments, the pointer is handed to BaseTimeframes without a release here.
		long lNativePtr = getBaseTimeframesNative(getNativePointer());
		// Only checked when assertions are enabled; otherwise a zero pointer reaches the
		// constructor.
		assert(lNativePtr != 0);

		return new BaseTimeframes(lNativePtr);
	}
	
	/**
	 * Returns size of data for specified year and timeframe.
	 * 
	 * @param instrument Name of the instrument.
	 * @param timeframe Name of the timeframe.
	 * @param year Year of the data.
	 * @return Size of data in bytes.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws IllegalArgumentException if instrument or timeframe is null
	 */	
	public long getDataSize(String instrument, String timeframe, int year) throws IllegalStateException, IllegalArgumentException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
		if (instrument == null) throw new IllegalArgumentException("instrument is null");
		if (timeframe == null) throw new IllegalArgumentException("timeframe is null");
		return getDataSizeNative(getNativePointer(), instrument, timeframe, year);
	}
	
	/**
	 * Sets limit of disk space which quotes storage can utilize in bytes.
	 * 
	 * @param size Size of disk space to be utilized by quotes storage in bytes.
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws QuotesManagerError
	 */
	public void setStorageLimit(long size) throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);		
		// The size is passed through unchecked; zero or negative values are left to native
		// validation.
		setStorageLimitNative(getNativePointer(), size);
	}
	
	/**
	 * Get limit of disk space which quotes storage can utilize in bytes.
	 * 
	 * @return Size of disk space to be utilized by quotes storage in bytes. 
	 * @throws IllegalStateException if {@link #dispose()} has already been called
	 * @throws QuotesManagerError
	 */	
	public long getStorageLimit() throws IllegalStateException, QuotesManagerError {
		if (mIsDisposed) throw new IllegalStateException(DISPOSED_ERROR);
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
	 * Performs necessary uninitialization.
	 * Should be called before object's destruction.
	 */
	public void dispose()
	{
		// Guard makes dispose idempotent, so finalize can call it after an explicit dispose
		// without freeing twice.
		if (!mIsDisposed) {
			disposeNative(getNativePointer());
			// The flag is set only after disposeNative returns, so if that call throws the object
			// still counts as not disposed.
			mIsDisposed = true;
		}
	}			

	/**
	 * Falls back to dispose on garbage collection; the disposed flag prevents a second native
	 * release.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		
		dispose();
	}	
	
}
