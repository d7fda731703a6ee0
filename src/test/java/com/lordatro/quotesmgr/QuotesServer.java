/*
 * Serves the files under ROOT over HTTP on a loopback port chosen by the system, so a
 * QuotesManager made by manager() downloads from them. Recorder implements every task callback
 * interface and turns each call into a line in events, plus the date and nine values of each bar.
 * One Recorder can follow several tasks in a row. execute relies on executeTask running the task
 * and all its callbacks before it returns, so the Recorder is complete when it is handed back.
 */
package com.lordatro.quotesmgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves stubs/quotes-server, the archive server's stand-in files, over HTTP on 127.0.0.1, and records
 * what a task reports through its callbacks.
 */
final class QuotesServer implements AutoCloseable
{
	/**
	 * The path is resolved against the working directory, so the tests must start from the folder
	 * that holds it.
	 */
	static final Path ROOT = Path.of("stubs/quotes-server").toAbsolutePath();

	private final HttpServer mServer;

	QuotesServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which port() reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			// The leading slash is dropped so the request path resolves under ROOT; for example,
			// /EUR/USD/D1.csv gives ROOT/EUR/USD/D1.csv. normalize folds any .. segments before
			// the check below.
			Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			// A path that normalizes outside ROOT, or that names no regular file, gets a 404 with
			// no body. The -1 length on the next line tells HttpServer that no body follows.
			byte[] body = file.startsWith(ROOT) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			// Ends the exchange in both cases; for a 404 no body stream was opened.
			exchange.close();
		});
		mServer.start();
	}

	int port()
	{
		return mServer.getAddress().getPort();
	}

	QuotesManager manager(Path storage) throws QuotesManagerError
	{
		// Connects by host and port only; the storage folder comes from the caller, and the tests
		// pass their temporary folder.
		return QuotesManagerFactory.create("127.0.0.1", port(), storage.toString());
	}

	@Override
	public void close()
	{
		// Stops at once, without waiting for open exchanges.
		mServer.stop(0);
	}

	/** Runs a task and returns what its callbacks reported. */
	static Recorder execute(QuotesManager manager, Recorder recorder, Task task) throws QuotesManagerError
	{
		// The tests read recorder.events straight after this call, so every callback must have run
		// by the time it returns.
		manager.executeTask(task);
		return recorder;
	}

	/** Records every callback of every task kind as a line: "completed", "failed:Code", "update:Code"... */
	static class Recorder implements IUpdateInstrumentsCallback, IUpdateQuotesCatalogCallback,
			IPrepareQuotesCallback, IReceiveBarQuotesCallback, IRemoveQuotesCallback
	{
		final List<String> events = new ArrayList<String>();
		final List<Calendar> dates = new ArrayList<Calendar>();
		final List<double[]> bars = new ArrayList<double[]>();

		private void failed(QuotesManagerError error)
		{
			events.add("failed:" + error.getCode());
		}

		private void update(QuotesManagerError error)
		{
			// A successful step records update:null, because its error is null.
			events.add("update:" + (error == null ? null : error.getCode()));
		}

		public void onTaskFailed(UpdateInstrumentsTask task, QuotesManagerError error) { failed(error); }
		public void onTaskCompleted(UpdateInstrumentsTask task) { events.add("completed"); }
		public void onTaskCanceled(UpdateInstrumentsTask task) { events.add("canceled"); }
		public void onTaskFailed(UpdateQuotesCatalogTask task, QuotesManagerError error) { failed(error); }
		public void onTaskCompleted(UpdateQuotesCatalogTask task) { events.add("completed"); }
		public void onTaskCanceled(UpdateQuotesCatalogTask task) { events.add("canceled"); }
		public void update(PrepareQuotesTask task, QuotesManagerError error) { update(error); }
		public void onTaskCompleted(PrepareQuotesTask task) { events.add("completed"); }
		public void onTaskCanceled(PrepareQuotesTask task) { events.add("canceled"); }
		public void onTaskFailed(ReceiveBarQuotesTask task, QuotesManagerError error) { failed(error); }
		public void onTaskCompleted(ReceiveBarQuotesTask task) { events.add("completed"); }
		public void onTaskCanceled(ReceiveBarQuotesTask task) { events.add("canceled"); }
		public void update(RemoveQuotesTask task, QuotesManagerError error) { update(error); }
		public void onTaskCompleted(RemoveQuotesTask task) { events.add("completed"); }
		public void onTaskCanceled(RemoveQuotesTask task) { events.add("canceled"); }

		public void onBarQuote(ReceiveBarQuotesTask task, Calendar date, double bidOpen, double bidHigh,
				double bidLow, double bidClose, double askOpen, double askHigh, double askLow, double askClose,
				double volume)
		{
			events.add("bar");
			dates.add(date);
			// Values are kept in callback order: bid open, high, low and close at 0 to 3, the ask
			// values at 4 to 7, and volume at 8.
			bars.add(new double[] {bidOpen, bidHigh, bidLow, bidClose, askOpen, askHigh, askLow, askClose, volume});
		}
	}
}
