package com.lordatro.quotesmgr;

/**
 * Is thrown by methods of QuotesManager.
 */
public class QuotesManagerError extends Exception 
{	
	/**
	 * Defines possible errors of task processing.
	 */
	public enum ErrorCode 
	{
		/**
		 * Resource is locked.
		 */
		Locked(0),

		/**
		 * Quotes catalog is busy.
		 */
		QuotesCatalogBusy(1),
		
		/**
		 * Quotes cache is busy.
		 */
		QuotesCacheBusy(2),
		
		/**
		 * Quotes cache is corrupted.
		 */
		QuotesCacheCorrupted(3),
		
		/**
		 * Error occurred during communication with server.
		 */
		QuotesServerConnectionError(4),

		/**
		 * Error occured during quotes loading.
		 */
		LoadingError(5),

		/**
		 * Error occured while getting quotes loader.
		 */
		QuotesLoaderError(6),

		/**
		 * Quotes not found.
		 */
		QuotesNotFound(7),

		/**
		 * Bad argument.
		 */
		BadArgument(8),

		/**
		 * Other error
		 */
		OtherError(9),

		/**
		 * Storage limit reached.
		 */
		LimitReached(10);
		
		/**
		 * Numeric code shared with native error reporting.
		 */
		private int mCode;		
		public int getCode() {return mCode;}
		
		/**
		 * Returns null for an unknown code.
		 */
		public static ErrorCode find(int code)
		{
			for(ErrorCode errorCode : values())
			{
				if (errorCode.getCode() == code)
					return errorCode;
			}
			return null;
		}		
		
		ErrorCode(int code)
		{
			mCode = code;
		}		
		
	}	

	private ErrorCode mCode;
	private int mSubCode;
	
	public QuotesManagerError(String message, ErrorCode errorCode, int subErrorCode) {
		super(message);
		
		mCode = errorCode;
		mSubCode = subErrorCode;
	}

	/**
	 * Used with raw native codes; an unrecognized code leaves getCode() returning null.
	 */
	public QuotesManagerError(String message, int code, int subCode) {
		super(message);
		
		mCode = ErrorCode.find(code);
		mSubCode = subCode;
	}
	
	public QuotesManagerError(String message) {
		super(message);
		
		// Message-only errors are classed as OtherError with sub code 0.
		mCode = ErrorCode.OtherError;
		mSubCode = 0;
	}	
	
	public ErrorCode getCode() { return mCode;}
	public int getSubCode() { return mSubCode; }
}
