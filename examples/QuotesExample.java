/*
 * Connects a QuotesManager to the archive server given by the three arguments, then runs four
 * tasks in order: the instruments update, the EUR/USD D1 catalog update, prepare and receive. Each
 * executeTask call has run its task and callbacks by the time it returns, so every later line
 * reads what the previous task left in the manager. The catalog update must come before the date
 * reads and the quote tasks, since those tasks throw QuotesNotFound at creation without it. Dates
 * print in US/Eastern, where D1 candles start and end at 17:00.
 */
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import com.lordatro.quotesmgr.*;

/**
 * Updates the instruments list and the EUR/USD D1 catalog from a quotes archive server, prepares and
 * receives the latest bars, and prints the D1 candle that holds now.
 *
 * java -cp target/classes -Djava.library.path=target/native examples/QuotesExample.java HOST PORT STORAGE
 */
public class QuotesExample
{
	static final TimeZone EASTERN = TimeZone.getTimeZone("US/Eastern");

	/**
	 * Builds a new formatter on each call and sets it to EASTERN, so a D1 bar dated 17:00 prints
	 * as 17:00 whatever the machine's own zone.
	 */
	static String format(Calendar date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(EASTERN);
		return format.format(date.getTime());
	}

	public static void main(String[] args) throws Exception
	{
		// The arguments are host, port and storage folder, and the folder is created if it does
		// not exist.
		QuotesManager manager = QuotesManagerFactory.create(args[0], Integer.parseInt(args[1]), args[2]);

		// Failures arrive through onTaskFailed instead of as an exception, so a failed update
		// still lets the loop below run; on a fresh storage folder that list is empty.
		manager.executeTask(manager.createUpdateInstrumentsTask(new IUpdateInstrumentsCallback()
		{
			public void onTaskFailed(UpdateInstrumentsTask task, QuotesManagerError error) { System.out.println("Instruments: " + error.getMessage()); }
			public void onTaskCompleted(UpdateInstrumentsTask task) { }
			public void onTaskCanceled(UpdateInstrumentsTask task) { }
		}));
		Instruments instruments = manager.getInstruments();
		for (int i = 0; i < instruments.size(); i++)
		{
			Instrument instrument = instruments.get(i);
			System.out.println(instrument.getName() + " " + instrument.getContractCurrency() + ", precision "
					+ instrument.getPrecision() + ", point " + instrument.getPointSize());
		}

		manager.executeTask(manager.createUpdateQuotesCatalogTask("EUR/USD", "D1", new IUpdateQuotesCatalogCallback()
		{
			public void onTaskFailed(UpdateQuotesCatalogTask task, QuotesManagerError error) { System.out.println("Catalog: " + error.getMessage()); }
			public void onTaskCompleted(UpdateQuotesCatalogTask task) { }
			public void onTaskCanceled(UpdateQuotesCatalogTask task) { }
		}));
		Calendar latest = manager.getLatestQuoteDate("EUR/USD", "D1");
		System.out.println("EUR/USD D1 from " + format(manager.getOldestQuoteDate("EUR/USD", "D1")) + " to " + format(latest));

		// The latest five bars: prepared (stored) first, then received.
		manager.executeTask(manager.createPrepareQuotesTask("EUR/USD", null, latest, 5, "D1", new IPrepareQuotesCallback()
		{
			// Called once for each year the task stores, with a null error when that year was
			// stored.
			public void update(PrepareQuotesTask task, QuotesManagerError error) { System.out.println("Prepared a year" + (error == null ? "" : ": " + error.getMessage())); }
			public void onTaskCompleted(PrepareQuotesTask task) { }
			public void onTaskCanceled(PrepareQuotesTask task) { }
		}));
		// Uses the same instrument, end, count and timeframe as the prepare step, so the bars come
		// from the year files just written; onBarQuote then runs once per bar, oldest first.
		manager.executeTask(manager.createReceiveBarQuotesTask("EUR/USD", null, latest, 5, "D1", new IReceiveBarQuotesCallback()
		{
			public void onTaskFailed(ReceiveBarQuotesTask task, QuotesManagerError error) { System.out.println("Receive: " + error.getMessage()); }
			public void onTaskCompleted(ReceiveBarQuotesTask task) { }
			public void onTaskCanceled(ReceiveBarQuotesTask task) { }
			// Prints only the bid side and the volume; the ask values are received but not used
			// here.
			public void onBarQuote(ReceiveBarQuotesTask task, Calendar date, double bidOpen, double bidHigh, double bidLow, double bidClose,
					double askOpen, double askHigh, double askLow, double askClose, double volume)
			{
				System.out.println(format(date) + " bid " + bidOpen + " " + bidHigh + " " + bidLow + " " + bidClose + ", volume " + volume);
			}
		}));

		Calendar start = Calendar.getInstance(EASTERN);
		Calendar end = Calendar.getInstance(EASTERN);
		// Fills start and end with the one-day candle that holds the current moment, with days
		// counted from 17:00 because of the -7 hour offset. At 10:20 on 10 January that candle
		// runs from 17:00 on the 9th to 17:00 on the 10th. The boolean result is ignored, because
		// Day with length 1 is a valid period.
		CandlePeriod.getCandle(Calendar.getInstance(EASTERN), start, end, CandlePeriod.Unit.Day, 1, -7, 0);
		System.out.println("The D1 candle now: " + format(start) + " to " + format(end));

		// Releases the manager, and any later call on it throws IllegalStateException.
		manager.dispose();
	}
}
