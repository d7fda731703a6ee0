/*
 * Checks the static period arithmetic of CandlePeriod in US/Eastern, with a trading day that
 * starts seven hours before midnight, at 17:00. Dates come from at. Results are compared as
 * instants by the local assertSame, which inside this class hides JUnit's identity check of the
 * same name. assertCandle presets start and end to 2000-01-01, so a match proves that getCandle
 * wrote both.
 */
package com.lordatro.quotesmgr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.lordatro.quotesmgr.CandlePeriod.Unit;

class CandlePeriodTest
{
	/**
	 * A shift of -7 hours from midnight: a moment at 10:20 on the 10th belongs to the trading day
	 * that began at 17:00 on the 9th.
	 */
	static final int DAY_OFFSET = -7;

	/**
	 * Takes a month numbered from 1. clear() zeroes the seconds and milliseconds left by
	 * getInstance, so two calls with equal fields give equal instants.
	 */
	static Calendar at(int year, int month, int day, int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, 0);
		return calendar;
	}

	static void assertSame(Calendar expected, Calendar actual)
	{
		assertEquals(expected.getTime(), actual.getTime());
	}

	static void assertCandle(Calendar time, Unit unit, int length, Calendar expectedStart, Calendar expectedEnd)
	{
		Calendar start = at(2000, 1, 1, 0, 0);
		Calendar end = at(2000, 1, 1, 0, 0);
		assertTrue(CandlePeriod.getCandle(time, start, end, unit, length, DAY_OFFSET, 0));
		assertSame(expectedStart, start);
		assertSame(expectedEnd, end);
	}

	@Test
	void parsePeriodGivesTheUnitAndLengthOfValidPeriodsOnly()
	{
		String[] periods = {"m15", "H4", "D1", "W1", "M1", "t1"};
		Unit[] units = {Unit.Minute, Unit.Hour, Unit.Day, Unit.Week, Unit.Month, Unit.Tick};
		int[] lengths = {15, 4, 1, 1, 1, 1};
		for (int i = 0; i < periods.length; i++)
		{
			AtomicReference<Unit> unit = new AtomicReference<Unit>();
			// The test expects parsePeriod to write the length into this Integer object and the
			// unit into the reference.
			Integer length = new Integer(0);
			assertTrue(CandlePeriod.parsePeriod(periods[i], unit, length), periods[i]);
			assertEquals(units[i], unit.get(), periods[i]);
			assertEquals(lengths[i], length.intValue(), periods[i]);
		}
		// m7 fails because 7 does not divide 60, x1 has no known unit letter, and m has no length.
		for (String period : new String[] {"m7", "x1", "m"})
		{
			assertFalse(CandlePeriod.parsePeriod(period, new AtomicReference<Unit>(), new Integer(0)), period);
		}
	}

	@Test
	void validateAcceptsLengthsThatDivideTheNextUnit()
	{
		assertTrue(CandlePeriod.validate(Unit.Tick, 1));
		assertFalse(CandlePeriod.validate(Unit.Tick, 2));
		assertTrue(CandlePeriod.validate(Unit.Minute, 15));
		assertFalse(CandlePeriod.validate(Unit.Minute, 7));
		assertTrue(CandlePeriod.validate(Unit.Hour, 8));
		assertFalse(CandlePeriod.validate(Unit.Hour, 5));
		assertTrue(CandlePeriod.validate(Unit.Day, 1));
		assertFalse(CandlePeriod.validate(Unit.Day, 2));
		assertFalse(CandlePeriod.validate(Unit.Week, 2));
		assertTrue(CandlePeriod.validate(Unit.Month, 3));
		assertFalse(CandlePeriod.validate(Unit.Month, 5));
		assertFalse(CandlePeriod.validate(Unit.Minute, 0));
	}

	@Test
	void getCandleCountsCandlesFromTheTradingDayStart()
	{
		Calendar wednesday = at(2024, 1, 10, 10, 20);
		assertCandle(wednesday, Unit.Minute, 15, at(2024, 1, 10, 10, 15), at(2024, 1, 10, 10, 30));
		// Four-hour candles are counted from 17:00 the day before (17, 21, 1, 5, 9, 13), so 10:20
		// falls in the candle from 9:00 to 13:00.
		assertCandle(wednesday, Unit.Hour, 4, at(2024, 1, 10, 9, 0), at(2024, 1, 10, 13, 0));
		assertCandle(at(2024, 1, 10, 18, 30), Unit.Day, 1, at(2024, 1, 10, 17, 0), at(2024, 1, 11, 17, 0));
		// Weeks run from Sunday 17:00 to Sunday 17:00 and months end at 17:00 on their last day,
		// so the quarter that ends in June covers 31 March 17:00 to 30 June 17:00.
		assertCandle(wednesday, Unit.Week, 1, at(2024, 1, 7, 17, 0), at(2024, 1, 14, 17, 0));
		assertCandle(wednesday, Unit.Month, 1, at(2023, 12, 31, 17, 0), at(2024, 1, 31, 17, 0));
		assertCandle(at(2024, 5, 20, 12, 0), Unit.Month, 3, at(2024, 3, 31, 17, 0), at(2024, 6, 30, 17, 0));

		Calendar start = at(2000, 1, 1, 0, 0);
		// Tick has no time candle and Minute 7 is invalid; both calls return false and leave start
		// as it was.
		assertFalse(CandlePeriod.getCandle(wednesday, start, at(2000, 1, 1, 0, 0), Unit.Tick, 1, DAY_OFFSET, 0));
		assertFalse(CandlePeriod.getCandle(wednesday, start, at(2000, 1, 1, 0, 0), Unit.Minute, 7, DAY_OFFSET, 0));
		assertSame(at(2000, 1, 1, 0, 0), start);
	}

	@Test
	void tradingDayMonthAndYearStartAtTheOffsetHour()
	{
		// The trading day start comes back as an OLE date number, so the comparison allows a small
		// tolerance.
		assertEquals(Utils.toOLEDate(at(2024, 1, 9, 17, 0)),
				CandlePeriod.getTradingDayStart(at(2024, 1, 10, 10, 20), DAY_OFFSET), 1e-9);

		Calendar start = at(2000, 1, 1, 0, 0);
		Calendar end = at(2000, 1, 1, 0, 0);
		// At 18:00 on 31 January the February trading month has already begun, and it ends at
		// 17:00 on 29 February because 2024 is a leap year. At 16:00 the same day the moment still
		// belongs to January.
		CandlePeriod.getTradingMonth(at(2024, 1, 31, 18, 0), start, end, DAY_OFFSET);
		assertSame(at(2024, 1, 31, 17, 0), start);
		assertSame(at(2024, 2, 29, 17, 0), end);
		CandlePeriod.getTradingMonth(at(2024, 1, 31, 16, 0), start, end, DAY_OFFSET);
		assertSame(at(2023, 12, 31, 17, 0), start);
		assertSame(at(2024, 1, 31, 17, 0), end);

		CandlePeriod.getTradingYear(at(2023, 12, 31, 18, 0), start, end, DAY_OFFSET);
		assertSame(at(2023, 12, 31, 17, 0), start);
		assertSame(at(2024, 12, 31, 17, 0), end);
		CandlePeriod.getTradingYear(at(2023, 12, 31, 16, 0), start, end, DAY_OFFSET);
		assertSame(at(2022, 12, 31, 17, 0), start);
		assertSame(at(2023, 12, 31, 17, 0), end);
	}

	@Test
	void isNonTradingOnTheWeekendOnly()
	{
		Calendar lastend = at(2000, 1, 1, 0, 0);
		// Saturday noon is non-trading, and lastend receives the end of that span, Sunday 17:00.
		// On a trading day lastend is left unchanged.
		assertTrue(CandlePeriod.isNonTrading(at(2024, 1, 13, 12, 0), DAY_OFFSET, lastend));
		assertSame(at(2024, 1, 14, 17, 0), lastend);

		lastend = at(2000, 1, 1, 0, 0);
		assertFalse(CandlePeriod.isNonTrading(at(2024, 1, 10, 12, 0), DAY_OFFSET, lastend));
		assertSame(at(2000, 1, 1, 0, 0), lastend);
	}
}
