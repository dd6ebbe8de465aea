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
			// runCount keeps growing, so every run after the limit calls handleTimeout and resend
			// again.
			if (this.runCount > ResponseDecoder.getMaxRunCount() || ResponseDecoder.getTimeGate().isTimedOut()) {
				ResponseDecoder.handleTimeout();
				ResponseDecoder.resend(decoder);
			}
		} catch (RuntimeException ex) {
			new StringBuffer().append("TimeoutTimerTesk run() is Error").append(ex.toString()).toString();
		}
	}
}
