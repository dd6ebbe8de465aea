package unnamed;

final class TimeoutTask implements Runnable {
	private int runCount;
	private final ResponseDecoder decoder;

	TimeoutTask(ResponseDecoder decoder) {
		super();
		this.decoder = decoder;
	}

	@Override
	public final void run() {
		try {
			this.runCount++;
			// The task runs once, at the time limit of the exchange, so the gate has timed out by then.
			if (this.runCount > ResponseDecoder.getMaxRunCount() || ResponseDecoder.getTimeGate().isTimedOut()) {
				ResponseDecoder.cancelTimeout();
				ResponseDecoder.resend(decoder);
			}
		} catch (RuntimeException ex) {
		}
	}
}
