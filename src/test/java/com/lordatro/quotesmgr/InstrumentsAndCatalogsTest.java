/*
 * Runs instrument and catalog tasks of a QuotesManager against a local QuotesServer, with a fresh
 * temporary storage folder for each test. Each test then checks what the callbacks reported and
 * what the manager holds afterwards. A test shares one Recorder across its tasks, so its events
 * list builds up over every task run with it. Two tests start their own HttpServer: one holds its
 * reply until a task is disposed mid-download, and the other acts as an HTTP proxy.
 * QuotesManagerFactory.setProxy is static, so the proxy test clears it in finally.
 */
package com.lordatro.quotesmgr;

import static com.lordatro.quotesmgr.CandlePeriodTest.at;
import static com.lordatro.quotesmgr.QuotesServer.execute;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lordatro.quotesmgr.QuotesServer.Recorder;
import com.sun.net.httpserver.HttpServer;

class InstrumentsAndCatalogsTest
{
	@TempDir
	Path storage;

	QuotesServer server;
	QuotesManager manager;

	/**
	 * A new server and manager for each test keep stored files and the updated state from carrying
	 * over between tests.
	 */
	@BeforeEach
	void start() throws Exception
	{
		server = new QuotesServer();
		manager = server.manager(storage);
	}

	/**
	 * Disposes the manager before stopping the server it points at.
	 */
	@AfterEach
	void stop()
	{
		manager.dispose();
		server.close();
	}

	@Test
	void updateInstrumentsKeepsTheServersList() throws Exception
	{
		// A fresh storage folder has no instrument list until the update task runs.
		assertFalse(manager.areInstrumentsUpdated());
		assertEquals(0, manager.getInstruments().size());

		Recorder recorder = new Recorder();
		// A successful update reports only completed, with no failure or cancel event.
		assertEquals(List.of("completed"),
				execute(manager, recorder, manager.createUpdateInstrumentsTask(recorder)).events);
		assertTrue(manager.areInstrumentsUpdated());

		Instruments instruments = manager.getInstruments();
		assertEquals(3, instruments.size());
		// find looks up an instrument by name and returns null for a name the list lacks, as with
		// EUR/GBP below.
		Instrument eurUsd = instruments.find("EUR/USD");
		assertEquals("EUR/USD", eurUsd.getName());
		assertEquals("USD", eurUsd.getContractCurrency());
		assertEquals(5, eurUsd.getPrecision());
		assertEquals(0.0001, eurUsd.getPointSize(), 1e-12);
		assertEquals(InstrumentType.InstrumentTypeForex.getType(), eurUsd.getInstrumentType());
		assertEquals(1000, eurUsd.getBaseUnitSize());
		assertEquals(1, eurUsd.getContractMultiplier());
		assertEquals(3, eurUsd.getBaseTimeframes().size());
		assertEquals("D1", eurUsd.getBaseTimeframes().get(2));
		// The instrument carries no quote dates until a catalog update for that timeframe has run.
		assertNull(eurUsd.getOldestQuoteDate("D1"));

		// get indexes in the server's order; the third entry is the bullion instrument, which has
		// a single base timeframe.
		Instrument gold = instruments.get(2);
		assertEquals("XAU/USD", gold.getName());
		assertEquals(InstrumentType.InstrumentTypeBullion.getType(), gold.getInstrumentType());
		assertEquals(1, gold.getBaseTimeframes().size());
		assertNull(instruments.find("EUR/GBP"));
	}

	@Test
	void updateCatalogKeepsTheFirstAndLastBars() throws Exception
	{
		Recorder recorder = new Recorder();
		execute(manager, recorder, manager.createUpdateInstrumentsTask(recorder));
		assertFalse(manager.isQuotesCatalogUpdated("EUR/USD", "D1"));
		assertNull(manager.getOldestQuoteDate("EUR/USD", "D1"));

		UpdateQuotesCatalogTask task = manager.createUpdateQuotesCatalogTask("EUR/USD", "D1", recorder);
		assertEquals("EUR/USD", task.getInstrument());
		assertEquals("D1", task.getTimeframe());
		// This is JUnit's identity check: the task hands back the very callback object it was
		// created with. CandlePeriodTest.assertSame is used below because it compares instants.
		assertSame(recorder, task.getCallback());
		// There are two completed events because the recorder still holds the one from the
		// instruments update above.
		assertEquals(List.of("completed", "completed"), execute(manager, recorder, task).events);

		assertTrue(manager.isQuotesCatalogUpdated("EUR/USD", "D1"));
		assertFalse(manager.isQuotesCatalogUpdated("EUR/USD", "H1"));
		// The catalog keeps the first and last D1 bar dates from the server, 20 December and 11
		// January, both at 17:00.
		CandlePeriodTest.assertSame(at(2023, 12, 20, 17, 0), manager.getOldestQuoteDate("EUR/USD", "D1"));
		CandlePeriodTest.assertSame(at(2024, 1, 11, 17, 0), manager.getLatestQuoteDate("EUR/USD", "D1"));

		Instrument eurUsd = manager.getInstruments().find("EUR/USD");
		CandlePeriodTest.assertSame(at(2023, 12, 20, 17, 0), eurUsd.getOldestQuoteDate("D1"));
		CandlePeriodTest.assertSame(at(2024, 1, 11, 17, 0), eurUsd.getLatestQuoteDate("D1"));
		// Catalogs are kept per timeframe, so updating D1 leaves H1 without dates.
		assertNull(eurUsd.getOldestQuoteDate("H1"));
	}

	@Test
	void failedDownloadsReportTheirError() throws Exception
	{
		Recorder recorder = new Recorder();
		// An instrument unknown to the server fails through the callback with QuotesNotFound
		// instead of by throwing.
		execute(manager, recorder, manager.createUpdateQuotesCatalogTask("ABC/XYZ", "D1", recorder));
		assertEquals(List.of("failed:QuotesNotFound"), recorder.events);
		assertFalse(manager.isQuotesCatalogUpdated("ABC/XYZ", "D1"));

		int closedPort;
		// Binds a free loopback port and closes the socket at the end of the block, so the port
		// number is known and nothing listens on it. The task then fails with
		// QuotesServerConnectionError.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			closedPort = socket.getLocalPort();
		}
		QuotesManager unreachable = QuotesManagerFactory.create("http://127.0.0.1:" + closedPort, 1,
				storage.toString());
		recorder = new Recorder();
		execute(unreachable, recorder, unreachable.createUpdateInstrumentsTask(recorder));
		assertEquals(List.of("failed:QuotesServerConnectionError"), recorder.events);
		assertFalse(unreachable.areInstrumentsUpdated());
		unreachable.dispose();

		QuotesManagerError error = assertThrows(QuotesManagerError.class,
				() -> manager.createUpdateQuotesCatalogTask("EUR/USD", "m5", new Recorder()));
		assertEquals(QuotesManagerError.ErrorCode.BadArgument, error.getCode());
	}

	@Test
	void aTaskCanceledBeforeItRunsIsOnlyCanceled() throws Exception
	{
		Recorder recorder = new Recorder();
		UpdateQuotesCatalogTask task = manager.createUpdateQuotesCatalogTask("EUR/USD", "D1", recorder);
		// Cancelling before execution makes the run report only canceled and download nothing.
		manager.cancelTask(task);
		assertEquals(List.of("canceled"), execute(manager, recorder, task).events);
		assertFalse(manager.isQuotesCatalogUpdated("EUR/USD", "D1"));
	}

	@Test
	void aTaskDisposedWhileItRunsCallsNoCallback() throws Throwable
	{
		// requested tells the test that the download has begun. disposed holds back the server's
		// reply until the task is disposed, so dispose runs while executeTask is still in
		// progress.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch disposed = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			requested.countDown();
			try
			{
				disposed.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			// A single CSV bar line: a date followed by nine numbers.
			byte[] body = "2024-01-10 17:00,1,1,1,1,1,1,1,1,1\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slow.start();
		QuotesManager slowManager = QuotesManagerFactory.create("127.0.0.1", slow.getAddress().getPort(),
				storage.toString());
		Recorder recorder = new Recorder();
		UpdateQuotesCatalogTask task = slowManager.createUpdateQuotesCatalogTask("EUR/USD", "D1", recorder);
		List<Throwable> failures = new ArrayList<Throwable>();
		// executeTask blocks, so it runs on its own thread. Any Throwable is kept so it can be
		// asserted on after join, which also makes the list's contents visible to this thread.
		Thread runner = new Thread(() -> {
			try
			{
				slowManager.executeTask(task);
			}
			catch (Throwable e)
			{
				failures.add(e);
			}
		});
		runner.start();
		requested.await();
		// Disposing mid-run cuts the task off from its callback. The run ends without error and
		// reports nothing, yet the downloaded catalog is still stored.
		task.dispose();
		disposed.countDown();
		runner.join();
		slow.stop(0);

		assertEquals(List.of(), failures);
		assertEquals(List.of(), recorder.events);
		assertTrue(slowManager.isQuotesCatalogUpdated("EUR/USD", "D1"));
		// A disposed task refuses its accessors and cannot be executed again.
		assertThrows(IllegalStateException.class, () -> task.getInstrument());
		assertThrows(IllegalStateException.class, () -> task.getCallback());
		assertThrows(IllegalStateException.class, () -> manager.executeTask(task));
		slowManager.dispose();
	}

	@Test
	void downloadsGoThroughTheProxyWhileOneIsSet() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Acts as a forwarding proxy: it logs the absolute URI and the Proxy-Authorization header
		// of each request, fetches that URI itself and relays the body.
		proxy.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			byte[] body;
			try (InputStream in = new URL(exchange.getRequestURI().toString()).openStream())
			{
				body = in.readAllBytes();
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		proxy.start();
		try
		{
			QuotesManagerFactory.setProxy("127.0.0.1", proxy.getAddress().getPort(), "user", "secret");
			Recorder recorder = new Recorder();
			execute(manager, recorder, manager.createUpdateInstrumentsTask(recorder));
			assertEquals(List.of("completed"), recorder.events);
			// The request went through the proxy and carried the Basic credentials built from the
			// user and password given to setProxy.
			assertEquals(List.of("http://127.0.0.1:" + server.port() + "/instruments.csv Basic dXNlcjpzZWNyZXQ="),
					requests);

			// A null host turns the proxy off, so the next download goes direct and the proxy log
			// stays at one entry.
			QuotesManagerFactory.setProxy(null, 0, null, null);
			execute(manager, recorder, manager.createUpdateInstrumentsTask(recorder));
			assertEquals(List.of("completed", "completed"), recorder.events);
			assertEquals(1, requests.size());
		}
		finally
		{
			// Cleared again even when an assertion fails, because the factory holds the setting
			// and it would otherwise reach later tests.
			QuotesManagerFactory.setProxy(null, 0, null, null);
			proxy.stop(0);
		}
	}
}
