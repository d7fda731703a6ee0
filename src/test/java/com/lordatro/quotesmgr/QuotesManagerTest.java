/*
 * Checks QuotesManager behaviour that needs no download: creating the storage folder, the two
 * modes and the storage limit with their defaults, wrapping a native manager pointer, behaviour
 * after dispose, argument checks and the base timeframes. No task is run, and no test here starts
 * a server.
 */
package com.lordatro.quotesmgr;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuotesManagerTest
{
	@TempDir
	Path temp;

	@Test
	void modesAndStorageLimitReadBackOnANewStorageFolder() throws Exception
	{
		// Two folder levels are missing, and create makes the whole path.
		Path storage = temp.resolve("new/storage");
		QuotesManager manager = QuotesManagerFactory.create("http://127.0.0.1:1", 80, storage.toString());
		assertTrue(Files.isDirectory(storage));

		assertEquals(WeekendCandleMode.WeekendCandleShow, manager.getWeekendCandleMode());
		assertEquals(OpenPriceCandlesMode.OpenPriceFirstTick, manager.getOpenPriceCandlesMode());
		// The defaults on a new folder are: weekend bars shown, open price from the first tick,
		// and a limit of 0.
		assertEquals(0, manager.getStorageLimit());

		manager.setWeekendCandleMode(WeekendCandleMode.WeekendCandleMergeToNextWeek);
		manager.setOpenPriceCandlesMode(OpenPriceCandlesMode.OpenPricePrevClose);
		manager.setStorageLimit(12345);
		assertEquals(WeekendCandleMode.WeekendCandleMergeToNextWeek, manager.getWeekendCandleMode());
		assertEquals(OpenPriceCandlesMode.OpenPricePrevClose, manager.getOpenPriceCandlesMode());
		assertEquals(12345, manager.getStorageLimit());

		// A negative limit is refused with a QuotesManagerError carrying BadArgument, not with
		// IllegalArgumentException.
		QuotesManagerError error = assertThrows(QuotesManagerError.class, () -> manager.setStorageLimit(-1));
		assertEquals(QuotesManagerError.ErrorCode.BadArgument, error.getCode());
		manager.dispose();
	}

	@Test
	void aSharedNativeManagerOutlivesTheFirstWrapper() throws Exception
	{
		QuotesManager first = QuotesManagerFactory.create("127.0.0.1", 80, temp.toString());
		// Wraps the same native manager as first. Disposing first releases only its own hold, so
		// second still reads the limit of 42 set through first.
		QuotesManager second = QuotesManagerFactory.create(first.getNativePointer());
		first.setStorageLimit(42);
		first.dispose();

		assertEquals(42, second.getStorageLimit());
		second.dispose();
		// A zero pointer gives null instead of a wrapper.
		assertNull(QuotesManagerFactory.create(0));
	}

	@Test
	void aDisposedManagerRefusesEveryCall() throws Exception
	{
		QuotesManager manager = QuotesManagerFactory.create("127.0.0.1", 80, temp.toString());
		manager.dispose();
		// A second dispose is accepted without error. Every later call then throws
		// IllegalStateException, even one given a null argument.
		manager.dispose();

		assertThrows(IllegalStateException.class, () -> manager.getStorageLimit());
		assertThrows(IllegalStateException.class, () -> manager.setWeekendCandleMode(null));
		assertThrows(IllegalStateException.class, () -> manager.getOpenPriceCandlesMode());
	}

	@Test
	void badArgumentsAreRefused()
	{
		// A null host or null storage fails in Java with IllegalArgumentException. A malformed
		// host comes back as a QuotesManagerError with BadArgument.
		assertThrows(IllegalArgumentException.class, () -> QuotesManagerFactory.create(null, 80, temp.toString()));
		assertThrows(IllegalArgumentException.class, () -> QuotesManagerFactory.create("127.0.0.1", 80, null));
		QuotesManagerError error = assertThrows(QuotesManagerError.class,
				() -> QuotesManagerFactory.create("http://", 80, temp.toString()));
		assertEquals(QuotesManagerError.ErrorCode.BadArgument, error.getCode());
	}

	@Test
	void baseTimeframesAreMinuteHourAndDay() throws Exception
	{
		QuotesManager manager = QuotesManagerFactory.create("127.0.0.1", 80, temp.toString());
		// The base timeframes m1, H1 and D1 are available before any download.
		BaseTimeframes timeframes = manager.getBaseTimeframes();

		assertEquals(3, timeframes.size());
		assertEquals("m1", timeframes.get(0));
		assertEquals("H1", timeframes.get(1));
		assertEquals("D1", timeframes.get(2));
		manager.dispose();
	}
}
