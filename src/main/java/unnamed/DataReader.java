/*
 * Reads big-endian primitives, modified-UTF strings and raw bytes in call order from a byte array,
 * through one DataInputStream whose read position every method shares.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/*
 * バイト配列からデータを読み取ります。
 */
public final class DataReader {
	private ByteArrayInputStream input = null;

	private DataInputStream data = null;

	public DataReader(byte[] data) {
		// 入力クラスを生成
		this.input = new ByteArrayInputStream(data);

		// バイト配列をデータストリームでラップ
		this.data = new DataInputStream(this.input);
	}

	/**
	 * Closes both streams, ignoring errors, and nulls the fields, so a second close does nothing
	 * and a read afterwards throws NullPointerException.
	 */
	public final void close() {
		// 入力クラスをクローズ
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
		// バイトデータ読込み用をクローズ
		if (data != null) {
			try {
				data.close();
			} catch (IOException e) {
			}
			data = null;
		}
	}

	public final short readShort() throws IOException {
		return data.readShort();
	}

	/**
	 * readUTF, readInt and readFully pass on IOException through rethrow, and declare it.
	 */
	public final String readUTF() throws IOException {

		try {
			return data.readUTF();
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	public final int readInt() throws IOException {

		try {
			return data.readInt();
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	public final byte readByte() throws IOException {
		return data.readByte();
	}

	/**
	 * Returns the count actually read, possibly fewer than bytes.length, or -1 when no bytes
	 * remain.
	 */
	public final int readFully(byte[] bytes) throws IOException {
		try {
			return data.read(bytes);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	public final int readBytes(byte[] bytes, int offset, int length)
			throws IOException {
		return data.read(bytes, offset, length);
	}

	public final boolean readBoolean() throws IOException {
		return data.readBoolean();
	}

	public final long readLong() throws IOException {
		return data.readLong();
	}

	// 検査例外をそのまま呼び出し元へ送出します。
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Throws the exception unchanged through an unchecked cast and never returns; callers
		// write throw rethrow(e) only so the compiler sees that the branch ends.
		throw (T) thrown;
	}

}
