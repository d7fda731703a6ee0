/*
 * Tests preparing, receiving and removing EUR/USD D1 quotes, with each test starting from a fresh
 * server, temporary storage and an updated D1 catalog. Expected values come from the server's own
 * EUR/USD/D1.csv. fileBar gives one bar's nine numbers, and yearText gives one year's lines, which
 * is exactly what the manager writes to that year's file. Tests compare the delivered bars, the
 * year files and getDataSize against these values. They also check how the weekend and open-price
 * modes, the storage limit and cancellation change what is delivered or stored.
 */
package com.lordatro.quotesmgr;

import static com.lordatro.quotesmgr.CandlePeriodTest.at;
import static com.lordatro.quotesmgr.QuotesServer.execute;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lordatro.quotesmgr.QuotesManager.QuotesPreparedStatus;
import com.lordatro.quotesmgr.QuotesServer.Recorder;

class QuotesStorageTest
{
	static final String EUR_USD = "EUR/USD";

	@TempDir
	Path storage;

	QuotesServer server;
	QuotesManager manager;

	/** The lines of EUR/USD/D1.csv, as the server has them. */
	static List<String> fileLines() throws Exception
	{
		// Lines starting with # are left out, so they take no part in the bars or the stored text.
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(QuotesServer.ROOT.resolve("EUR/USD/D1.csv")))
		{
			if (!line.startsWith("#"))
			{
				lines.add(line);
			}
		}
		return lines;
	}

	/** The bar of the file dated on the given day, at 17:00. */
	static double[] fileBar(String day) throws Exception
	{
		for (String line : fileLines())
		{
			if (line.startsWith(day))
			{
				// fields[0] is the date and the nine values follow in callback order, so the
				// result lines up with Recorder.bars.
				String[] fields = line.split(",");
				double[] values = new double[9];
				for (int i = 0; i < 9; i++)
				{
					values[i] = Double.parseDouble(fields[i + 1]);
				}
				return values;
			}
		}
		// A day missing from the file fails the test here instead of being compared against an
		// empty bar.
		throw new AssertionError(day);
	}

	static String yearText(String year) throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (String line : fileLines())
		{
			// Matches on the year prefix of the date and keeps each line with a newline after it,
			// giving the same text the year file holds.
			if (line.startsWith(year))
			{
				text.append(line).append('\n');
			}
		}
		return text.toString();
	}

	Path yearFile(int year)
	{
		// Stored quotes live in one file per year under the instrument and timeframe; EUR/USD
		// produces two folder levels.
		return storage.resolve("EUR/USD/D1/" + year + ".csv");
	}

	@BeforeEach
	void start() throws Exception
	{
		server = new QuotesServer();
		manager = server.manager(storage);
		Recorder recorder = new Recorder();
		// Only the catalog is updated here, and the quote tasks below refuse to be created without
		// it.
		execute(manager, recorder, manager.createUpdateQuotesCatalogTask(EUR_USD, "D1", recorder));
		assertEquals(List.of("completed"), recorder.events);
	}

	@AfterEach
	void stop()
	{
		manager.dispose();
		server.close();
	}

	Recorder prepare(Calendar start, Calendar end) throws Exception
	{
		Recorder recorder = new Recorder();
		// A count of 0 leaves the range to the two dates alone.
		return execute(manager, recorder, manager.createPrepareQuotesTask(EUR_USD, start, end, 0, "D1", recorder));
	}

	Recorder receive(Calendar start, Calendar end, int minCount) throws Exception
	{
		Recorder recorder = new Recorder();
		// minCount widens the range back from end until it holds that many bars, as the receive
		// test with 10 January shows.
		return execute(manager, recorder,
				manager.createReceiveBarQuotesTask(EUR_USD, start, end, minCount, "D1", recorder));
	}

	@Test
	void prepareAcrossTheYearEndStoresEachYear() throws Exception
	{
		Calendar start = at(2023, 12, 27, 17, 0);
		Calendar end = at(2024, 1, 3, 17, 0);
		Integer amount = new Integer(0);
		// Before preparing, the status asks for a download. amount receives the bytes to fetch:
		// the whole text of both years touched, because storage works one year at a time.
		assertEquals(QuotesPreparedStatus.QuotesPrepareRequired,
				manager.areQuotesPrepared(EUR_USD, start, end, 0, "D1", amount));
		assertEquals(yearText("2023").length() + yearText("2024").length(), amount.intValue());
		assertFalse(manager.areQuotesPrepared(EUR_USD, start, end, 0, "D1"));

		Recorder recorder = new Recorder();
		PrepareQuotesTask task = manager.createPrepareQuotesTask(EUR_USD, start, end, 0, "D1", recorder);
		// One subtask for each year in the range, 2023 and 2024, and each reports one update.
		assertEquals(2, task.getTotalSubtasks());
		assertEquals(List.of("update:null", "update:null", "completed"), execute(manager, recorder, task).events);

		assertEquals(yearText("2023"), Files.readString(yearFile(2023)));
		assertEquals(yearText("2024"), Files.readString(yearFile(2024)));
		// Year 0 in getDataSize means all stored years, and a year never prepared gives 0.
		assertEquals(Files.size(yearFile(2023)), manager.getDataSize(EUR_USD, "D1", 2023));
		assertEquals(Files.size(yearFile(2023)) + Files.size(yearFile(2024)), manager.getDataSize(EUR_USD, "D1", 0));
		assertEquals(0, manager.getDataSize(EUR_USD, "D1", 2022));

		amount = new Integer(0);
		assertEquals(QuotesPreparedStatus.QuotesPrepared,
				manager.areQuotesPrepared(EUR_USD, start, end, 0, "D1", amount));
		// Once the years are stored nothing is left to fetch, so amount is set to 0.
		assertEquals(0, amount.intValue());
		assertTrue(manager.areQuotesPrepared(EUR_USD, start, end, 0, "D1"));
	}

	@Test
	void areQuotesPreparedTellsRangesOutsideOrBetweenTheBars() throws Exception
	{
		// The range starts after the catalog's last bar, on 11 January.
		assertEquals(QuotesPreparedStatus.OutOfCatalogRange,
				manager.areQuotesPrepared(EUR_USD, at(2024, 2, 1, 0, 0), null, 0, "D1", new Integer(0)));
		// The range ends before the catalog's first bar, on 20 December.
		assertEquals(QuotesPreparedStatus.OutOfCatalogRange,
				manager.areQuotesPrepared(EUR_USD, null, at(2023, 12, 1, 0, 0), 0, "D1", new Integer(0)));
		// No H1 catalog was updated, so any H1 range is outside it.
		assertEquals(QuotesPreparedStatus.OutOfCatalogRange,
				manager.areQuotesPrepared(EUR_USD, null, null, 0, "H1", new Integer(0)));
		// The range lies inside the catalog but holds no bar, because D1 bars are dated at 17:00
		// and the range stops at noon.
		assertEquals(QuotesPreparedStatus.NoQuotes, manager.areQuotesPrepared(EUR_USD, at(2023, 12, 30, 0, 0),
				at(2023, 12, 30, 12, 0), 0, "D1", new Integer(0)));
	}

	@Test
	void receiveDeliversTheSelectedBarsOldestFirst() throws Exception
	{
		// Both ends are inclusive, so 2, 3 and 4 January give three bars.
		Recorder recorder = receive(at(2024, 1, 2, 17, 0), at(2024, 1, 4, 17, 0), 0);
		assertEquals(List.of("bar", "bar", "bar", "completed"), recorder.events);
		CandlePeriodTest.assertSame(at(2024, 1, 2, 17, 0), recorder.dates.get(0));
		CandlePeriodTest.assertSame(at(2024, 1, 4, 17, 0), recorder.dates.get(2));
		assertArrayEquals(fileBar("2024-01-02"), recorder.bars.get(0), 1e-9);
		assertArrayEquals(fileBar("2024-01-04"), recorder.bars.get(2), 1e-9);

		// With no dates, minCount alone picks the latest bars, here 10 and 11 January.
		recorder = receive(null, null, 2);
		assertEquals(List.of("bar", "bar", "completed"), recorder.events);
		CandlePeriodTest.assertSame(at(2024, 1, 10, 17, 0), recorder.dates.get(0));
		CandlePeriodTest.assertSame(at(2024, 1, 11, 17, 0), recorder.dates.get(1));

		// A one-bar range with minCount 3 is extended back to 8 January so that three bars end on
		// 10 January.
		recorder = receive(at(2024, 1, 10, 17, 0), at(2024, 1, 10, 17, 0), 3);
		assertEquals(3, recorder.dates.size());
		CandlePeriodTest.assertSame(at(2024, 1, 8, 17, 0), recorder.dates.get(0));
		CandlePeriodTest.assertSame(at(2024, 1, 10, 17, 0), recorder.dates.get(2));
	}

	@Test
	void receiveReadsStoredYearsWithoutTheServer() throws Exception
	{
		prepare(at(2024, 1, 2, 17, 0), at(2024, 1, 4, 17, 0));
		// From here on, only the year files on disk can answer.
		server.close();

		// 2024 was prepared above and is read from disk. 2023 was not, so it needs the closed
		// server, hence the connection error.
		Recorder recorder = receive(at(2024, 1, 2, 17, 0), at(2024, 1, 4, 17, 0), 0);
		assertEquals(List.of("bar", "bar", "bar", "completed"), recorder.events);
		assertArrayEquals(fileBar("2024-01-03"), recorder.bars.get(1), 1e-9);

		recorder = receive(at(2023, 12, 27, 17, 0), at(2023, 12, 28, 17, 0), 0);
		assertEquals(List.of("failed:QuotesServerConnectionError"), recorder.events);
	}

	@Test
	void weekendAndOpenPriceModesChangeTheDailyBars() throws Exception
	{
		Calendar start = at(2023, 12, 21, 17, 0);
		Calendar end = at(2023, 12, 26, 17, 0);
		// 21 to 26 December inclusive gives six D1 bars while weekend bars are shown.
		assertEquals(6, receive(start, end, 0).dates.size());

		// The bars dated 22 and 23 December at 17:00 fall in the non-trading span from Friday
		// 17:00 to Sunday 17:00 and are dropped, leaving 21, 24, 25 and 26.
		manager.setWeekendCandleMode(WeekendCandleMode.WeekendCandleDontShow);
		Recorder recorder = receive(start, end, 0);
		assertEquals(4, recorder.dates.size());
		CandlePeriodTest.assertSame(at(2023, 12, 21, 17, 0), recorder.dates.get(0));
		CandlePeriodTest.assertSame(at(2023, 12, 24, 17, 0), recorder.dates.get(1));
		// In this mode the Sunday bar keeps its own values.
		assertArrayEquals(fileBar("2023-12-24"), recorder.bars.get(1), 1e-9);

		// Merging folds the dropped bars into the 24 December bar: the open comes from Friday's
		// bar, the high is the largest and the low the smallest of the three, the close comes from
		// Sunday's bar, and the volumes are summed. The loop checks bid at 0 and ask at 4.
		manager.setWeekendCandleMode(WeekendCandleMode.WeekendCandleMergeToNextWeek);
		recorder = receive(start, end, 0);
		assertEquals(4, recorder.dates.size());
		CandlePeriodTest.assertSame(at(2023, 12, 24, 17, 0), recorder.dates.get(1));
		double[] friday = fileBar("2023-12-22");
		double[] saturday = fileBar("2023-12-23");
		double[] sunday = fileBar("2023-12-24");
		double[] merged = recorder.bars.get(1);
		for (int side = 0; side < 8; side += 4)
		{
			assertEquals(friday[side], merged[side], 1e-9);
			assertEquals(Math.max(friday[side + 1], Math.max(saturday[side + 1], sunday[side + 1])), merged[side + 1], 1e-9);
			assertEquals(Math.min(friday[side + 2], Math.min(saturday[side + 2], sunday[side + 2])), merged[side + 2], 1e-9);
			assertEquals(sunday[side + 3], merged[side + 3], 1e-9);
		}
		assertEquals(friday[8] + saturday[8] + sunday[8], merged[8], 1e-9);

		manager.setWeekendCandleMode(WeekendCandleMode.WeekendCandleShow);
		// Each bar's open becomes the previous bar's close, for bid and ask alike. The first bar
		// has no predecessor and keeps the file's values.
		manager.setOpenPriceCandlesMode(OpenPriceCandlesMode.OpenPricePrevClose);
		recorder = receive(start, end, 0);
		assertArrayEquals(fileBar("2023-12-21"), recorder.bars.get(0), 1e-9);
		for (int i = 1; i < recorder.bars.size(); i++)
		{
			assertEquals(recorder.bars.get(i - 1)[3], recorder.bars.get(i)[0], 1e-9);
			assertEquals(recorder.bars.get(i - 1)[7], recorder.bars.get(i)[4], 1e-9);
		}
		// Shows that the mode really changed the data: the file's own 22 December open differs
		// from the delivered one.
		assertNotEquals(fileBar("2023-12-22")[0], recorder.bars.get(1)[0], 1e-9);
	}

	@Test
	void cancelFromInsideOnBarQuoteStopsDelivery() throws Exception
	{
		Recorder recorder = new Recorder()
		{
			@Override
			public void onBarQuote(ReceiveBarQuotesTask task, Calendar date, double bidOpen, double bidHigh,
					double bidLow, double bidClose, double askOpen, double askHigh, double askLow, double askClose,
					double volume)
			{
				super.onBarQuote(task, date, bidOpen, bidHigh, bidLow, bidClose, askOpen, askHigh, askLow, askClose,
						volume);
				// Cancelling inside the second onBarQuote stops delivery after that bar, and the
				// task ends with canceled, never completed.
				if (dates.size() == 2)
				{
					manager.cancelTask(task);
				}
			}
		};
		execute(manager, recorder, manager.createReceiveBarQuotesTask(EUR_USD, null, null, 0, "D1", recorder));
		assertEquals(List.of("bar", "bar", "canceled"), recorder.events);
	}

	@Test
	void quotesTasksNeedAnUpdatedCatalogAndABaseTimeframe() throws Exception
	{
		Recorder recorder = new Recorder();
		// USD/JPY has no updated catalog, so creation throws QuotesNotFound. H1 is a base
		// timeframe without a catalog and also gives QuotesNotFound, while m5 is not a base
		// timeframe and gives BadArgument.
		QuotesManagerError error = assertThrows(QuotesManagerError.class,
				() -> manager.createPrepareQuotesTask("USD/JPY", null, null, 0, "D1", recorder));
		assertEquals(QuotesManagerError.ErrorCode.QuotesNotFound, error.getCode());
		error = assertThrows(QuotesManagerError.class,
				() -> manager.createReceiveBarQuotesTask(EUR_USD, null, null, 0, "H1", recorder));
		assertEquals(QuotesManagerError.ErrorCode.QuotesNotFound, error.getCode());
		error = assertThrows(QuotesManagerError.class,
				() -> manager.createReceiveBarQuotesTask(EUR_USD, null, null, 0, "m5", recorder));
		assertEquals(QuotesManagerError.ErrorCode.BadArgument, error.getCode());
		// A start later than end is refused at creation.
		error = assertThrows(QuotesManagerError.class, () -> manager.createPrepareQuotesTask(EUR_USD,
				at(2024, 1, 5, 0, 0), at(2024, 1, 2, 0, 0), 0, "D1", recorder));
		assertEquals(QuotesManagerError.ErrorCode.BadArgument, error.getCode());
		// Removal checks the timeframe too.
		error = assertThrows(QuotesManagerError.class,
				() -> manager.createRemoveQuotesTask(EUR_USD, "m5", recorder));
		assertEquals(QuotesManagerError.ErrorCode.BadArgument, error.getCode());
	}

	@Test
	void aStorageLimitBelowAYearStoresNothing() throws Exception
	{
		// A limit one below the size of the 2024 year refuses that year: the update reports
		// LimitReached, the task still completes and no file is written. With a limit of exactly
		// that size the year fits.
		manager.setStorageLimit(yearText("2024").length() - 1);
		assertEquals(List.of("update:LimitReached", "completed"),
				prepare(at(2024, 1, 2, 17, 0), at(2024, 1, 4, 17, 0)).events);
		assertFalse(Files.exists(yearFile(2024)));

		manager.setStorageLimit(yearText("2024").length());
		assertEquals(List.of("update:null", "completed"), prepare(at(2024, 1, 2, 17, 0), at(2024, 1, 4, 17, 0)).events);
		assertTrue(Files.exists(yearFile(2024)));
	}

	@Test
	void aDisposedTaskIsReleasedOnlyOnce() throws Throwable
	{
		Recorder recorder = new Recorder();
		Task[] tasks = { manager.createPrepareQuotesTask(EUR_USD, null, null, 0, "D1", recorder),
				manager.createReceiveBarQuotesTask(EUR_USD, null, null, 0, "D1", recorder),
				manager.createRemoveQuotesTask(EUR_USD, "D1", recorder) };
		for (Task task : tasks)
		{
			// A second dispose is accepted for each of the three task kinds, and afterwards every
			// accessor throws.
			task.dispose();
			task.dispose();
			// The collector's later finalize must stop before releasing the task and its callback again.
			assertThrows(IllegalStateException.class, task::finalize);
			assertThrows(IllegalStateException.class, task::getType);
		}
	}

	@Test
	void removeDeletesThePreparedYears() throws Exception
	{
		Calendar start = at(2023, 12, 27, 17, 0);
		Calendar end = at(2024, 1, 3, 17, 0);
		// Stores both years first so that removal has files to delete.
		prepare(start, end);

		Recorder recorder = new Recorder();
		RemoveQuotesTask task = manager.createRemoveQuotesTask(EUR_USD, "D1", recorder);
		// Years are queued on the task before it runs, and each becomes one subtask with its own
		// update.
		task.addYear(2023);
		task.addYear(2024);
		assertEquals(2, task.getTotalSubtasks());
		assertEquals(List.of("update:null", "update:null", "completed"), execute(manager, recorder, task).events);

		assertFalse(Files.exists(yearFile(2023)));
		assertFalse(Files.exists(yearFile(2024)));
		assertEquals(0, manager.getDataSize(EUR_USD, "D1", 0));
		// With the files gone, the same range needs a download again.
		assertEquals(QuotesPreparedStatus.QuotesPrepareRequired,
				manager.areQuotesPrepared(EUR_USD, start, end, 0, "D1", new Integer(0)));
	}
}
