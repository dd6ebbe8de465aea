/*
 * Turns each command into a byte frame held in a static queue, then sends every queued frame in
 * one request body through the HttpWorker. Each public send method writes its fields with a
 * DataWriter and passes them to sendPacket. sendPacket prefixes the command byte and the body
 * length, appends the frame to packetQueue and adds its size to queuedBytes. On submit,
 * buildPacket writes a header followed by every queued frame, the worker is given the resulting
 * Request, and the queue is emptied. A GameDownloader must be constructed before any send or
 * submit, because the constructor sets the static worker and queue.
 */
package unnamed;

import java.io.IOException;

/**
 * Queues request frames in static state and sends them together in one request through
 * submit.
 */
public final class GameDownloader {

	private static Logger log = Logger.forTag("GameDownload");
	
	private static HttpWorker worker;
	
	/**
	 * Incremented once per buildPacket call, so the first request carries 1; the constructor does
	 * not reset it.
	 */
	private static int packetId;
	
	/**
	 * Each element is one complete frame from sendPacket: command byte, body length as an int,
	 * then the body.
	 */
	private static ObjectList packetQueue;
	
	/**
	 * Running total of the frame lengths in packetQueue, written into the request header as the
	 * data length and zeroed together with the queue in submit.
	 */
	private static int queuedBytes;

	/**
	 * Replaces the static worker and queue. A new instance therefore discards any frames still
	 * queued and redirects all static send calls.
	 */
	public GameDownloader(final GameCanvas canvas) {
		worker = canvas.network;
		packetQueue = new ObjectList(10 ,5);
	}
	/**
	 * @param pType : 命令字
	 * @param pTemp : 报文体
	 * @throws Exception
	 */
	private static void sendPacket(final byte pType, final byte[] pTemp)
			throws Exception {
		// The frame's full length, header included, is what queuedBytes grows by, so the header's
		// data length always covers the command and length fields of each frame as well as the
		// bodies.
		DataWriter pDos = new DataWriter();
		try {
			// 写入数据包头部
			pDos.writeByte(pType);

			// A null body is framed with length 0 and no body bytes, which is how
			// sendGameListRequest sends a bare command.
			if (pTemp == null) {
				pDos.writeInt(0);
			} else {
				pDos.writeInt(pTemp.length);
				pDos.writeBytes(pTemp);
			}

			final byte[] pBuff = pDos.toByteArray();
			queuedBytes += pBuff.length;
			packetQueue.add(pBuff);
		} catch (final Exception e) {
			// Any failure becomes a plain Exception with message 10000 and the cause is dropped;
			// each caller wraps it again in an IOException named after its command.
			throw new Exception("10000");
		} finally {
			pDos.close();
		}
	}
	/**
	 * 构建数据包
	 * 
	 * @throws Exception
	 */
	private static byte[] buildPacket() throws Exception {
		// The queue size is cast to a byte, so 256 queued frames would read as 0 and be treated as
		// an empty queue.
		byte frameCount = 0;
		// 队列为空时抛出异常
		if ((frameCount = (byte) packetQueue.size()) == 0) {
			// This happens before packetId is incremented, so an empty queue costs no id; submit
			// catches the exception and returns null.
			throw new NullPointerException();
		}
		// 记录下数据包id
		packetId++;

		final DataWriter pDos = new DataWriter();
		try {
			// 写入数据包头部
			pDos.writeInt(0);
			pDos.writeInt(packetId);
			// 开始写入报文体 包括 设备IMEI，设备机型，数据包个数，数据长度，数据
			pDos.writeUTF(GameCanvas.sessionId);
			/** 设备机型 */
			pDos.writeUTF(GameCanvas.platform);
			
			// 数据包个数
			pDos.writeByte(frameCount);
			/** 数据长度 */
			pDos.writeInt(queuedBytes);
			/** 数据 */
			for (int i = 0; i < packetQueue.size(); i++) {
				// Frames are written in the order they were queued.
				pDos.writeBytes((byte[]) packetQueue.get(i));
			}
			return pDos.toByteArray();
		} catch (final Exception e) {
			e.printStackTrace();
			throw new Exception("10000");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0X02 发送手机型号信息
	 */
	public static void sendHello() throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			// The hello body is only the platform string.
			pDos.writeUTF(GameCanvas.platform);
			sendPacket((byte) 0x02, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X02");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x03
	 */
	public static void sendLogin(final int ggNumber, final String password)
			throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeInt(ggNumber);
			pDos.writeUTF(password);
			sendPacket((byte) 0x03, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X03");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x04
	 */
	public static void sendRegister(final long phone, final int team,
			final String nickname) throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			// The nickname is written before the team, not in parameter order, and the server
			// reads it in that order.
			pDos.writeLong(phone);
			pDos.writeUTF(nickname);
			pDos.writeInt(team);
			sendPacket((byte) 0x04, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X04");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x05 直接发送数据
	 */
	public static void sendData(final byte[] pTemp) throws IOException {
		try {
			// The caller's bytes become the body unchanged.
			sendPacket((byte) 0x05, pTemp);
		} catch (final Exception ex) {
			throw new IOException("request_0X05");
		}
	}

	/**
	 * 命令字 0x06
	 */
	public static void sendUpload(final int gameId, final int ggNumber,
			final String name, final byte[] records) throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeInt(gameId);
			pDos.writeInt(ggNumber);
			pDos.writeUTF(name);
			// The records are written raw with no length of their own, so they fill the rest of
			// the body.
			pDos.writeBytes(records);
			sendPacket((byte) 0x06, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X06");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x07
	 */
	public static void sendUploadPart(final int gameId, final int ggNumber,
			final String name, final byte[] session) throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeInt(gameId);
			// GG号
			pDos.writeInt(ggNumber);
			pDos.writeUTF(name);
			// As in sendUpload, the session bytes carry no length prefix and fill the rest of the
			// body.
			pDos.writeBytes(session);
			sendPacket((byte) 0x07, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X07");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x08 无报文体
	 */
	public static void sendGameListRequest() throws IOException {
		try {
			sendPacket((byte) 0x08, null);
		} catch (final Exception ex) {
			throw new IOException("request_0X08");
		}
	}

	/**
	 * 命令字 0x09
	 */
	public static void sendSkinListRequest(final int screenWidth, final int screenHeight,
			final byte gameId, final int resourceId, final int page, final int pageSize)
			throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeInt(screenWidth);
			pDos.writeInt(screenHeight);
			pDos.writeByte(gameId);
			pDos.writeInt(resourceId);
			pDos.writeInt(page);
			pDos.writeInt(pageSize);
			sendPacket((byte) 0x09, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X09");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x10
	 */
	public static void sendSkinDownload(final int skinId, final int screenWidth,
			final int screenHeight) throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeInt(skinId);
			pDos.writeInt(screenWidth);
			pDos.writeInt(screenHeight);
			sendPacket((byte) 0x10, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X10");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x11 空字符串写为 "null"
	 */
	public static void sendTypedText(final byte pTyped, String pStr)
			throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeByte(pTyped);
			// Only null is replaced; an empty string is sent as it is.
			if (pStr == null) {
				pStr = "null";
			}
			pDos.writeUTF(pStr);
			sendPacket((byte) 0x11, pDos.toByteArray());

		} catch (final Exception ex) {
			throw new IOException("request_0X11");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 命令字 0x12
	 */
	public static void sendTeamCheck(final int team) throws IOException {
		final DataWriter pDos = new DataWriter();
		try {
			pDos.writeInt(team);
			sendPacket((byte) 0x12, pDos.toByteArray());
		} catch (final Exception ex) {
			throw new IOException("request_0X12");
		} finally {
			pDos.close();
		}
	}

	/**
	 * 构建数据包并提交请求，然后清空队列
	 */
	public static Request submit(final String url, final byte type,
			final RequestListener listener, final byte mode){
		try {
			// An empty queue throws here and ends in the catch below, returning null with the
			// queue untouched.
			final byte[] pBuff = buildPacket(); 
			
			// buildPacket always writes a header, so this check does not catch an empty queue;
			// that case arrives as the exception.
			if (pBuff.length <= 0) {
				return null;
			}
			// The one server setting: the system property game.server, else this machine.
			final String server = System.getProperty("game.server");
			final Request task = new Request(server != null ? server : "http://127.0.0.1:8080/gameserver/receive", pBuff, GameCanvas.profile, type, mode, listener);
	
			// The queue and byte count are cleared only after enqueue succeeds; if it throws, the
			// frames stay queued and the next submit sends them again with any new ones.
			worker.enqueue(task);
			queuedBytes = 0;
			packetQueue.clear();
			return task;
		} catch (final Exception e) {
            // Callers must check for null, which means nothing was sent.
            return null;
		}
	}

}
