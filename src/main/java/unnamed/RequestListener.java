package unnamed;

/**
 * Told how far the reply of a request has been read. total is the reply length, or 0 when the
 * server did not give one.
 */
public interface RequestListener {
	void onProgress(long current, long total);
}
