/*
 * Stand-in for the game hall's online server, so that the phone program can be run and tested on
 * this machine. It is not the real server: it keeps what the program sends in memory only, and
 * what it serves (notices, updates, downloadable games, skins and their contents, teams, prizes) comes from
 * the plain data files in stubs/data (placeholder art).
 *
 * It speaks the program's wire protocol (big-endian; UTF = 2-byte length + modified UTF-8):
 *   request, POST /gameserver/receive: int 0, int packetId, UTF session, UTF platform,
 *            byte frameCount, int framesLength, frames of (byte cmd, int len, len bytes)
 *   reply:   int 460817, int packetId, byte recordCount, int bodyLength,
 *            records of (byte cmd, int len, len bytes), each starting with int status 100
 * Frames and the records that answer them:
 *   0x02 platform                    -> 2: the update that updates.txt lists for the platform
 *                                       (platform|type 1 or 2|address,...|text), else no update
 *   0x03 GG number, password         -> 3: 1 when the pair was registered here, else 0 + reason
 *   0x04 phone, nickname, team       -> 4: a new GG number and password
 *   0x06 / 0x07 score upload         -> 6 / 7 (and 5 with the prizes of prizes.txt); kept in memory
 *   0x08                             -> 8: the downloadable games of games.txt
 *   0x09 game, resource, page        -> 9: the skins of skins.txt for that game and resource
 *   0x10 skin id                     -> 16: the skin's files in skins/<id>/
 *   0x11 type 0 / type 2 + id        -> 17: the notice list of notices.txt / one notice's text
 *   0x12 team                        -> 18: whether teams.txt lists the team (0 = no team);
 *                                       not answered in an upload, where it names the team to credit
 *   any other frame                  -> 1: status 102 and a message
 *
 * Run from the project folder: java stubs/GameServer.java [port [dataDir]]
 * (defaults 8080 and stubs/data). The program reaches it through -Dgame.server=
 * http://127.0.0.1:PORT/gameserver/receive, which is its default for port 8080.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
	static final PrintStream log = new PrintStream(System.out, true, StandardCharsets.UTF_8);
	static final int FLAG = 460817;

	static Path data;
	static final Map<Integer, String[]> accounts = new HashMap<>(); // GG number -> password, phone, nickname, team
	static final List<String> uploads = new ArrayList<>();
	static int nextGG = 10001;
	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		data = Path.of(args.length > 1 ? args[1] : "stubs/data");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gameserver/receive", GameServer::handle);
		server.start();
		log.println("game server stand-in on http://127.0.0.1:" + port + "/gameserver/receive, data " + data);
	}

	static void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			reply = answer(exchange.getRequestBody().readAllBytes());
		} catch (Exception e) {
			log.println("bad request: " + e);
			reply = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	static synchronized byte[] answer(byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		in.readInt();
		int packetId = in.readInt();
		String session = in.readUTF();
		String platform = in.readUTF();
		int frameCount = in.readByte();
		in.readInt();
		List<Integer> cmds = new ArrayList<>();
		List<byte[]> bodies = new ArrayList<>();
		for (int i = 0; i < frameCount; i++) {
			cmds.add((int) in.readByte());
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			bodies.add(body);
		}
		log.println("packet " + packetId + " from " + session + "/" + platform + ", frames " + hex(cmds));
		boolean upload = cmds.contains(0x06);

		ByteArrayOutputStream records = new ByteArrayOutputStream();
		int count = 0;
		for (int i = 0; i < cmds.size(); i++) {
			int cmd = cmds.get(i);
			DataInputStream body = new DataInputStream(new ByteArrayInputStream(bodies.get(i)));
			Out r = new Out();
			int replyCmd = cmd;
			switch (cmd) {
				case 0x02: {
					String phone = body.readUTF();
					String[] offer = null;
					for (String line : lines("updates.txt")) {
						String[] fields = line.split("\\|", 4);
						if (fields[0].equals(phone)) {
							offer = fields;
						}
					}
					if (offer == null) {
						r.i(100).b(0);
					} else {
						String[] urls = offer[2].split(",");
						r.i(100).b(Integer.parseInt(offer[1])).i(urls.length);
						for (String url : urls) {
							r.utf(url);
						}
						r.i(1).utf(offer[3]);
					}
					log.println("update check " + phone + ": " + (offer == null ? "none" : "type " + offer[1]));
					break;
				}
				case 0x03: {
					int gg = body.readInt();
					String password = body.readUTF();
					String[] account = accounts.get(gg);
					if (account != null && account[0].equals(password)) {
						r.i(100).b(1);
					} else {
						r.i(100).b(0).utf("GG号或密码错误，请检查后再试");
					}
					log.println("login " + gg + ": " + (account != null && account[0].equals(password) ? "ok" : "refused"));
					break;
				}
				case 0x04: {
					long phone = body.readLong();
					String nickname = body.readUTF();
					int team = body.readInt();
					int gg = nextGG++;
					String password = String.valueOf(100000 + random.nextInt(900000));
					accounts.put(gg, new String[] { password, String.valueOf(phone), nickname, String.valueOf(team) });
					log.println("registered GG " + gg + " for " + phone + " " + nickname + ", team " + team);
					r.i(100).i(gg).utf(password);
					break;
				}
				case 0x06:
				case 0x07: {
					int gameId = body.readInt();
					int gg = body.readInt();
					String name = body.readUTF();
					int size = body.available();
					uploads.add((cmd == 0x06 ? "records" : "session") + " of GG " + gg + " " + name + " (" + gameId + "): " + size + " bytes");
					log.println("upload " + uploads.get(uploads.size() - 1));
					if (cmd == 0x06) {
						r.i(100);
					} else {
						count += record(records, 7, r.i(100).b(1));
						List<String> prizes = lines("prizes.txt");
						if (!prizes.isEmpty()) {
							Out p = new Out().i(100).b(prizes.size());
							for (String prize : prizes) {
								p.utf(prize);
							}
							count += record(records, 5, p);
						}
						continue;
					}
					break;
				}
				case 0x08: {
					List<String> games = lines("games.txt");
					r.i(100).b(games.size());
					for (String line : games) {
						String[] f = line.split("\\|");
						r.i(Integer.parseInt(f[0])).utf(f[1]);
					}
					break;
				}
				case 0x09: {
					body.readInt();
					body.readInt();
					int gameId = body.readByte();
					int resourceId = body.readInt();
					int page = Math.max(body.readInt(), 1);
					int pageSize = Math.max(body.readInt(), 1);
					List<String[]> skins = new ArrayList<>();
					for (String line : lines("skins.txt")) {
						String[] f = line.split("\\|");
						if (Integer.parseInt(f[1]) == gameId && Integer.parseInt(f[2]) == resourceId) {
							skins.add(f);
						}
					}
					int pages = Math.max(1, (skins.size() + pageSize - 1) / pageSize);
					int from = Math.min((page - 1) * pageSize, skins.size());
					int to = Math.min(from + pageSize, skins.size());
					r.i(100).i(page).i(pages).i(to - from);
					for (String[] f : skins.subList(from, to)) {
						byte[] preview = Files.readAllBytes(data.resolve("skins").resolve(f[0]).resolve("preview.png"));
						Out entry = new Out().i(Integer.parseInt(f[0])).i(download(Integer.parseInt(f[0])).length)
								.utf(f[3]).i(preview.length).raw(preview).utf(f[4].replace("\\n", "\n"));
						r.i(entry.size()).raw(entry.bytes());
					}
					break;
				}
				case 0x10: {
					int skinId = body.readInt();
					replyCmd = 16;
					r.raw(download(skinId));
					log.println("download of skin " + skinId);
					break;
				}
				case 0x11: {
					int type = body.readByte();
					String id = body.readUTF();
					List<String> notices = lines("notices.txt");
					replyCmd = 17;
					if (type == 2) {
						r.i(100).b(1).utf(notices.get(Integer.parseInt(id)).split("\\|", 2)[1].replace("\\n", "\n"));
					} else {
						r.i(100).b(0).i(notices.size());
						for (int n = 0; n < notices.size(); n++) {
							r.utf(notices.get(n).split("\\|", 2)[0]).utf(String.valueOf(n));
						}
					}
					break;
				}
				case 0x12: {
					int team = body.readInt();
					if (upload) {
						continue;
					}
					r.i(100).b(team == 0 || lines("teams.txt").contains(String.valueOf(team)) ? 1 : 0);
					replyCmd = 18;
					break;
				}
				default:
					replyCmd = 1;
					r.i(102).utf("unknown request " + cmd);
					break;
			}
			count += record(records, replyCmd, r);
		}
		Out reply = new Out().i(FLAG).i(packetId).b(count).i(records.size()).raw(records.toByteArray());
		return reply.bytes();
	}

	/** Record 16 for a skin: status, game, id, skin name, skin record, map name, map record. */
	static byte[] download(int skinId) throws IOException {
		for (String line : lines("skins.txt")) {
			String[] f = line.split("\\|");
			if (Integer.parseInt(f[0]) != skinId) {
				continue;
			}
			Path dir = data.resolve("skins").resolve(f[0]);
			List<String> images = lines("skins/" + f[0] + "/images.txt");
			Out skin = new Out().utf(Files.readString(dir.resolve("skin.ini"))).i(images.size());
			for (String image : images) {
				byte[] png = Files.readAllBytes(dir.resolve(image));
				skin.i(png.length).raw(png);
			}
			Out map = new Out().utf(Files.readString(dir.resolve("map.ini")));
			return new Out().i(100).b(Integer.parseInt(f[1])).i(skinId).utf(f[3]).i(skin.size()).raw(skin.bytes())
					.utf(f[5]).i(map.size()).raw(map.bytes()).bytes();
		}
		return new Out().i(102).bytes();
	}

	static int record(ByteArrayOutputStream records, int cmd, Out r) throws IOException {
		records.write(new Out().b(cmd).i(r.size()).raw(r.bytes()).bytes());
		return 1;
	}

	/** The non-empty lines of a data file, or none when it is missing. */
	static List<String> lines(String name) throws IOException {
		Path file = data.resolve(name);
		List<String> lines = new ArrayList<>();
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (!line.isBlank()) {
					lines.add(line.strip());
				}
			}
		}
		return lines;
	}

	static String hex(List<Integer> cmds) {
		StringBuilder s = new StringBuilder();
		for (int cmd : cmds) {
			s.append(String.format(" %02x", cmd));
		}
		return s.toString().trim();
	}

	/** A DataOutputStream over a growing buffer. */
	static class Out {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);

		Out i(int v) throws IOException { out.writeInt(v); return this; }
		Out b(int v) throws IOException { out.writeByte(v); return this; }
		Out utf(String v) throws IOException { out.writeUTF(v); return this; }
		Out raw(byte[] v) throws IOException { out.write(v); return this; }
		int size() { return buffer.size(); }
		byte[] bytes() { return buffer.toByteArray(); }
	}
}
