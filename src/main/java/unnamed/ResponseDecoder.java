package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one HTTP exchange for HttpWorker: posts the request's body with its headers, reads the
 * whole reply while telling the request's listener how far it is, and returns it as a command 1
 * packet. A reply other than 200 or a failed read throws, and HttpWorker retries. The worker runs
 * one exchange at a time, so the time limit is kept in static members that TimeoutTask checks.
 */
final class ResponseDecoder {
	/** The time limit of one exchange in milliseconds; TimeoutTask runs once when it is up. */
	private static final int MAX_RUN_COUNT = 30000;

	/** Deadline of the exchange in progress. */
	private static TimeGate timeGate;

	private static TimerTask timeoutTimer;

	private HttpConnection connection;

	private ResponseDecoder() {
		super();
	}

	static CommandPacket decode(final Request request) throws Exception {
		final ResponseDecoder decoder = new ResponseDecoder();
		timeGate = new TimeGate((byte) 0);
		timeGate.threshold = System.currentTimeMillis() + MAX_RUN_COUNT;
		timeoutTimer = TaskScheduler.getInstance().schedule(new TimeoutTask(decoder), MAX_RUN_COUNT);
		try {
			final CommandPacket packet = new CommandPacket();
			packet.setCommand((byte) 1);
			packet.setPayload(decoder.exchange(request));
			packet.setOwner(request);
			return packet;
		} finally {
			cancelTimeout();
			decoder.close();
		}
	}

	private byte[] exchange(final Request request) throws IOException {
		this.connection = (HttpConnection) Connector.open(request.getUrl(), Connector.READ_WRITE, true);
		this.connection.setRequestMethod(HttpConnection.POST);
		this.connection.setRequestProperty("Content-Type", request.getContentType());
		this.connection.setRequestProperty("Connection", request.getConnection());
		if (request.getUserAgent() != null) {
			this.connection.setRequestProperty("User-Agent", request.getUserAgent());
		}
		if (request.getReferer() != null) {
			this.connection.setRequestProperty("Referer", request.getReferer());
		}
		if (request.getAcceptHeader() != null) {
			this.connection.setRequestProperty("Accept", request.getAcceptHeader());
		}
		final OutputStream out = this.connection.openOutputStream();
		try {
			out.write(request.getBody());
		} finally {
			out.close();
		}
		final int code = this.connection.getResponseCode();
		if (code != HttpConnection.HTTP_OK) {
			throw new IOException("HTTP " + code);
		}
		final long total = Math.max(this.connection.getLength(), 0L);
		final RequestListener listener = request.getListener();
		final ByteArrayOutputStream reply = new ByteArrayOutputStream();
		final InputStream in = this.connection.openInputStream();
		try {
			final byte[] buffer = new byte[1024];
			long read = 0L;
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
				read += n;
				if (listener != null) {
					listener.onProgress(read, total);
				}
			}
		} finally {
			in.close();
		}
		return reply.toByteArray();
	}

	private void close() {
		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (IOException ex) {
		}
	}

	static int getMaxRunCount() {
		return MAX_RUN_COUNT;
	}

	static TimeGate getTimeGate() {
		return timeGate;
	}

	/**
	 * Stops the timeout task of the exchange in progress.
	 */
	static synchronized void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * Closes the late exchange, so its read fails and HttpWorker sends the request again, or
	 * reports the network error once no retry is left.
	 */
	static void resend(final ResponseDecoder decoder) {
		decoder.close();
	}
}
