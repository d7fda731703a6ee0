package com.lordatro.quotesmgr;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The CandlePeriod encapsulates operations related to a candle period object.
 */
public class CandlePeriod
{
	static
	{
		QuotesManagerFactory.loadJNILibrary();
	}

	/**
	 * The Unit enumeration defines types of unit for a candle period.
	 */
	public enum Unit
	{
		/**
		 * These codes are what the native calls receive and what find() maps back from, so each
		 * must stay unique.
		 */
		Tick(0),	// Tick is a minimal number of price movements of a financial instrument
		Minute(1),	// One minute
		Hour(2),	// One hour
		Day(3),		// One trading day
		Week(4),	// One trading week
		Month(5);	// One trading month

		private int mCode;

		Unit(int code)
		{
			mCode = code;
		}

		/**
		 * Get the unit's numeric code.
		 * @return the numeric code.
		 */
		public int getCode()
		{
			return mCode;
		}

		/**
		 * Find a unit by its numeric code.
		 * @param code the numeric code.
		 * @return a unit or null if the unit is not found.
		 */
		public static Unit find(int code)
		{
			// Only six values, so a linear scan is enough; an unknown code gives null rather than
			// an exception.
			for (Unit unit: values())
			{
				if (unit.getCode() == code)
				{
					return unit;
				}
			}
			return null;
		}
	}

	/**
	 * Validate a unit and a length of the period.
	 * @param unit the type of the period unit.
	 * @param length the length of the period unit.
	 * @return true if the period is valid, false if it's invalid.
	 * @throws IllegalArgumentException
	 */
	public static boolean validate(Unit unit, int length) throws IllegalArgumentException
	{
		if (unit == null)
		{
			throw new IllegalArgumentException("unit is null");
		}

		// Only the unit is checked here; whether the length fits the unit is decided by the native
		// side.
		return validateNative(unit.getCode(), length);
	}

	/**
	 * Parse a candle period.
	 * @param period the string representation of the period.
	 * @param unit the type of the period unit.
	 * @param length the length of the period unit.
	 * @return true if the period is parsed successfully, false if an error occurred.
	 * @throws IllegalArgumentException
	 */
	public static boolean parsePeriod(String period, AtomicReference<Unit> unit, Integer length) throws IllegalArgumentException
	{
		if (period == null)
		{
			throw new IllegalArgumentException("name is null");
		}

		if (unit == null)
		{
			throw new IllegalArgumentException("AtomicReference<CandlePeriod.Unit> is null");
		}

		if (length == null)
		{
			throw new IllegalArgumentException("unitLength is null");
		}

		Integer unitCode = new Integer(0);

		boolean result = parsePeriodNative(period, unitCode, length);

		// The unit is set even when parsing fails, and it becomes null if the returned code
		// matches no Unit, so callers must check the result before using it.
		unit.set(Unit.find(unitCode));

		return result;
	}

	/**
	 * Get a candle's bounds (start and end dates) for the given period type and length.
	 * @param time the date.
	 * @param start the start bound of the candle.
	 * @param end the end bound of the candle.
	 * @param unit the type of the period unit.
	 * @param length the length of the period.
	 * @param startHourOffset the offset from midnight in hours.
	 * @param startWeekOffset the offset in days, it specifies which day to start new week for day-based candles.
	 * @return true if no errors occurred, false if an error occurred.
	 */
	public static boolean getCandle(Calendar time, Calendar start, Calendar end, Unit unit, int length,
			int startHourOffset, int startWeekOffset) throws IllegalArgumentException
	{
		if (time == null)
		{
			throw new IllegalArgumentException("time is null");
		}

		if (start == null)
		{
			throw new IllegalArgumentException("start date is null");
		}

		if (end == null)
		{
			throw new IllegalArgumentException("end date is null");
		}

		if (unit == null)
		{
			throw new IllegalArgumentException("unit is null");
		}

		// The current start and end values go to the native call as Double objects and are read
		// back afterwards, so start and end act as output parameters and their incoming values are
		// replaced.
		Double nStart = new Double(Utils.toOLEDate(start));
		Double nEnd = new Double(Utils.toOLEDate(end));

		boolean ret = getCandleNative(Utils.toOLEDate(time), nStart, nEnd, unit.getCode(), length,
				startHourOffset, startWeekOffset);

		Utils.setCalendarByRef(start, nStart);
		Utils.setCalendarByRef(end, nEnd);

		return ret;
	}

	/**
	 * Get an opening date of the trading day for a given time.
	 * @param time the time.
	 * @param startHourOffset the offset from midnight in hours.
	 * @return the date which corresponds to the opening time for the trading day.
	 */
	public static double getTradingDayStart(Calendar time, int startHourOffset)
	{
		// The result is an OLE automation date, a day count with the time of day as the fraction,
		// for example 0.25 for 6:00; it is not a Calendar.
		return getTradingDayStartNative(Utils.toOLEDate(time), startHourOffset);
	}

	/**
	 * Get an opening and closing date of the trading month for a given time.
	 * @param time the time.
	 * @param start the date which corresponds to the opening time for the trading month.
	 * @param end the date which corresponds to the closing time for the trading month.
	 * @param startHourOffset the offset from midnight in hours.
	 */
	public static void getTradingMonth(Calendar time, Calendar start, Calendar end, int startHourOffset)
	{
		// Unlike getCandle, the incoming start and end values are never read here; the objects
		// start at 0.0 and only carry results back.
		Double nStart = new Double(0.0);
		Double nEnd = new Double(0.0);

		getTradingMonthNative(Utils.toOLEDate(time), nStart, nEnd, startHourOffset);

		Utils.setCalendarByRef(start, nStart);
		Utils.setCalendarByRef(end, nEnd);
	}

	/**
	 * Get an opening and closing date of the trading year for a given time.
	 * @param time the time.
	 * @param start the date which corresponds to the opening time for the trading year.
	 * @param end the date which corresponds to the closing time for the trading year.
	 * @param startHourOffset the offset from midnight in hours.
	 */
	public static void getTradingYear(Calendar time, Calendar start, Calendar end, int startHourOffset)
	{
		Double nStart = new Double(0.0);
		Double nEnd = new Double(0.0);

		getTradingYearNative(Utils.toOLEDate(time), nStart, nEnd, startHourOffset);

		Utils.setCalendarByRef(start, nStart);
		Utils.setCalendarByRef(end, nEnd);
	}

	/**
	 * Check if a given date is within a non-trading period.
	 * @param date the date.
	 * @param startHourOffset the offset from midnight in hours.
	 * @param lastend the end closest date of the non-trading period (if the given date is within
	 * the non-trading period).
	 * @return true if the given date is within a non-trading period, false if it is not within a non-trading period.
	 * @throws IllegalArgumentException
	 */
	public static boolean isNonTrading(Calendar date, int startHourOffset, Calendar lastend)
	{
		if (date == null)
		{
			throw new IllegalArgumentException("date is null");
		}

		if (lastend == null)
		{
			throw new IllegalArgumentException("lastend is null");
		}

		// The current lastend value is passed in, and whatever comes back is written into the
		// lastend Calendar.
		Double le = new Double(Utils.toOLEDate(lastend));

		boolean ret = isNonTradingNative(Utils.toOLEDate(date), startHourOffset, le);

		Utils.setCalendarByRef(lastend, le);

		return ret;
	}

	/**
	 * Dates cross the native boundary as OLE date doubles, and each Double parameter carries a
	 * value back to the Java side.
	 */
	private static native boolean validateNative(int unit, int length);
	private static native boolean parsePeriodNative(String period, Integer unit, Integer length);
	private static native boolean getCandleNative(double time, Double start, Double end, int unit, int length,
			int startHourOffset, int startWeekOffset);
	private static native double getTradingDayStartNative(double time, int startHourOffset);
	private static native void getTradingMonthNative(double time, Double start, Double end, int startHourOffset);
	private static native void getTradingYearNative(double time, Double start, Double end, int startHourOffset);
	private static native boolean isNonTradingNative(double date, int startHourOffset, Double lastend);
}
