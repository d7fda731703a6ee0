package com.lordatro.quotesmgr;

import java.util.Calendar;
import java.util.TimeZone;

/** Utils. */
final class Utils {
    /** TicksPerMillisecond constant. */
    private final static long TicksPerMillisecond = 10000;
    /** MillisecondsPerTick constant. */
    private final static double MillisecondsPerTick = 1.0 / TicksPerMillisecond;

    /** TicksPerSecond constant. */
    private final static long TicksPerSecond = TicksPerMillisecond * 1000;   // 10,000,000
    /** SecondsPerTick constant. */
    private final static double SecondsPerTick = 1.0 / TicksPerSecond;         // 1.0 x 10^-7

    /** TicksPerMinute constant. */
    private final static long TicksPerMinute = TicksPerSecond * 60;         // 600,000,000
    /** MinutesPerTick constant. */
    private final static double MinutesPerTick = 1.0 / TicksPerMinute;         // 1.6666666666666667 x 10^-9

    /** TicksPerHour constant. */
    private final static long TicksPerHour = TicksPerMinute * 60;        // 36,000,000,000
    /** HoursPerTick constant. */
    private final static double HoursPerTick = 1.0 / TicksPerHour;             // 2.777777777777778E-11

    /** TicksPerDay constant. */
    private final static long TicksPerDay = TicksPerHour * 24;          // 864,000,000,000
    /** DaysPerTick constant. */
    private final static double DaysPerTick = 1.0 / TicksPerDay;                  // 1.1574074074074074074074074074074E-12

    /** MillisPerSecond constant. */
    private final static int MillisPerSecond = 1000;
    /** MillisPerMinute constant. */
    private final static int MillisPerMinute = MillisPerSecond * 60; //     60,000
    /** MillisPerHour constant. */
    private final static int MillisPerHour = MillisPerMinute * 60; //  3,600,000
    /** MillisPerDay constant. */
    private final static int MillisPerDay = MillisPerHour * 24; // 86,400,000

    /** Maximum value of the seconds that can be specified in ticks. Equals to 922337203685. */
    private final static long MaxSeconds = 922337203685L;

    /** Mimimum value of the seconds that can be specified in ticks. Equals to -922337203685. */
    private final static long MinSeconds = -922337203685L;

    /** MaxMilliSeconds constant. */
    private final static long MaxMilliSeconds = 922337203685477L;
    /** MinMilliSeconds constant. */
    private final static long MinMilliSeconds = -922337203685477L;

    /** DatePartDay constant. */
    private final static int DatePartDay = 3;
    /** DatePartDayOfYear constant. */
    private final static int DatePartDayOfYear = 1;
    /** DatePartMonth constant. */
    private final static int DatePartMonth = 2;
    /** DatePartYear constant. */
    private final static int DatePartYear = 0;

    /** DaysPer100Years constant. */
    private final static int DaysPer100Years = 365 * 100 + 24; // 36524
    /** DaysPer400Years constant. */
    private final static int DaysPer400Years = DaysPer100Years * 4 + 1; // 146097
    /** DaysPer4Years constant. */
    private final static int DaysPer4Years = 365 * 4 + 1; // 1461
    /** DaysPerYear constant. */
    private final static int DaysPerYear = 365; // 365
    /** DaysTo10000 constant. */
    private final static int DaysTo10000 = DaysPer400Years * 25 - 366; // 365 * 9999 + 9999 / 4 - 9999 / 100 + 9999 / 400

    /** DaysTo1601 constant. */
    private final static int DaysTo1601 = DaysPer400Years * 4; // 584388
    /** DaysTo1899 constant. */
    private final static int DaysTo1899 = DaysPer400Years * 4 + DaysPer100Years * 3 - 367;

    /** KindShift constant. */
    private final static int KindShift = 62;

    /** MaxMillis constant. */
    private final static long MaxMillis = (long)DaysTo10000 * MillisPerDay;

    /** MaxTicks constant. */
    private final static long MaxTicks = DaysTo10000 * TicksPerDay - 1;
    /** MinTicks constant. */
    private final static long MinTicks = 0;

    /** OADateMaxAsDouble constant. */
    private final static double OADateMaxAsDouble = 2958466.0;
    /** OADateMinAsDouble constant. */
    private final static double OADateMinAsDouble = -657435.0;
    /** OADateMinAsTicks constant. */
    private final static long OADateMinAsTicks = (DaysPer100Years - DaysPerYear) * TicksPerDay;

    /** TicksCeiling constant. */
    private final static long TicksCeiling = 0x4000000000000000L;
    /** TicksMask constant. */
    private final static long TicksMask = 0x3FFFFFFFFFFFFFFFL;

    /** CalendarOADateMillisecondsDifference constant. */
    private final static long CalendarOADateMillisecondsDifference = 2209161600000L; // OLE zero date to 1970-1-1
    /**
     * DaysTo1899 is 693,593 days. Adding the 25,569 days in CalendarOADateMillisecondsDifference
     * gives 719,162 days, which equals the 62135596800000 ms used below for 1/1/0001 to 1/1/1970.
     */
    private final static long MinDateZeroDateDifference = 59926435200000L; // Min-date to zero-date

    /** This method returns Milliseconds from OADate. */
    private static long doubleToMilliseconds(double value) {
        // Values at or beyond either bound return 0, not a clamped date.
        if (value >= OADateMaxAsDouble || value <= OADateMinAsDouble) return 0L;
        // Rounds half away from zero to whole milliseconds, e.g. 1.5 gives 129,600,000.
        long millis = (long)(value * MillisPerDay + (value >= 0 ? 0.5 : -0.5));
        // The interesting thing here is when you have a value like 12.5 it all positive 12 days and 12 hours from 01/01/1899
        // However if you a value of -12.25 it is minus 12 days but still positive 6 hours, almost as though the minus sign applies to the
        // heavier side of the value ( a negative west meridian )
        if ( millis<0l ) millis -= ((millis % MillisPerDay)*2l);
        // if we have a negative value then we just need to subtract the fractional component twice
        // now just work out the integer component
        millis += (DaysTo1899 * (long)MillisPerDay);
        // millis now counts from 1/1/0001; anything before that or at or after year 10000 returns
        // 0.
        if (millis < 0 || millis >= MaxMillis) return 0L;
        // Multiplying by TicksPerMillisecond and then by MillisecondsPerTick leaves milliseconds,
        // not ticks, and the compound assignment narrows the double back to long.
        long ticks = millis * TicksPerMillisecond;
        ticks *= MillisecondsPerTick;
        if (ticks > MaxMilliSeconds) return MaxMilliSeconds;
        if (ticks < MinMilliSeconds) return MinMilliSeconds;
        return ticks;
    }

    /** This method returns OADate from Milliseconds. */
    private static double millisecondsToDouble(long value) {
        long millis = value;
        millis *= TicksPerMillisecond;
        // Zero maps to 0.0 in both directions.
        if (millis == 0l) return 0d;
        if (millis < TicksPerDay) // values below one day are taken as a time of day on the OLE zero date
            millis += DaysTo1899*TicksPerDay;
        if (millis < OADateMinAsTicks)
            return 0d;
        millis -= DaysTo1899*TicksPerDay;
        millis /= TicksPerMillisecond;
        if (millis < 0)
        {
            long frac = millis % MillisPerDay;
            // Inverse of the negative case above: -64,800,000 ms gives frac -64,800,000,
            // subtracting 2 * 21,600,000 gives -108,000,000, which is -1.25.
            if (frac != 0) millis -= (frac + MillisPerDay) * 2; // negative values for the times work differently to DateTimes
        }
        return (double)millis / MillisPerDay;
    }

    public static Calendar oleDateToCalendar(double date) {
        // 0.0 is treated as no date and yields null.
        if (date == 0.0d) return null;
        long millis = doubleToMilliseconds(date);
        // 62135596800000 ms is 719,162 days, turning milliseconds since 1/1/0001 into Unix epoch
        // milliseconds.
        millis -= 62135596800000L; // 1/1/0001 -> 1/1/1970
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"));
        // The OLE value is read as US/Eastern wall time, so the standard offset is removed first.
        millis -= calendar.get(Calendar.ZONE_OFFSET);
        calendar.setTimeInMillis(millis);
        // The DST offset is read after the first set, i.e. for the standard-time instant, then
        // removed.
        millis -= calendar.get(Calendar.DST_OFFSET);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static double calendarToOLEDate(Calendar calendar) {
        // A null calendar gives 0.0, the same value oleDateToCalendar maps back to null.
        if (calendar == null) return 0d;
        long millis = calendar.getTimeInMillis();
        millis += 62135596800000L; // 1/1/1970 -> 1/1/0001
        // The calendar's own zone and DST offsets are added, so the result is its local wall time,
        // not US/Eastern.
        millis += calendar.get(Calendar.ZONE_OFFSET);
        millis += calendar.get(Calendar.DST_OFFSET);
        return millisecondsToDouble(millis);
    }

    public static double toOLEDate(Calendar value) {
        double d = 0.0d;
        if (value != null) {
            d = calendarToOLEDate(value);
        }
        return d;
    }

    /** Sets the time of the given calendar from an OLE date in 'US/Eastern'. */
    public static void setCalendarByRef(Calendar aCalendar, double aOADate) {

        Calendar newCalendar = Utils.oleDateToCalendar(aOADate);

        // When the OLE date is 0.0 the caller's calendar keeps its previous time.
        if (newCalendar != null)
            aCalendar.setTimeInMillis(newCalendar.getTimeInMillis());

    }
}
