package unnamed;

/**
 * The player's account and profile, kept in RMS: nickname, phone, team, GG number and password,
 * whether a GG number was registered on this phone, the prizes won and the score and time totals
 * of all rounds. There is one, read by every screen as ServerScreen.account. Its static members
 * turn the text of the profile forms into the values the requests send.
 *
 * Store "UserInfo", key "USER_KEY": int ggNumber, UTF password, long phone, UTF nickname, int team,
 * boolean registered, int totalScore, long totalTime, byte n, n x UTF prize.
 */
public final class Account {
	private static final String STORE_NAME = "UserInfo";
	private static final String KEY = "USER_KEY";

	/** The hall's product id, first field of the upload frames. */
	private static final int GAME_ID = 1;

	private static Account instance;

	private int ggNumber;
	private String password = "";
	private long phone;
	private String nickname = "";
	private int team;
	private boolean registered;
	private int totalScore;
	private long totalTime;
	private String[] prizes;

	private Account() {
		super();
	}

	/**
	 * Reads the stored profile; called once at start.
	 */
	public static void init() {
		instance = new Account();
		instance.load();
	}

	public static Account getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	/**
	 * The number a form field holds, or 0 when it holds none. kind is 0 for the phone and the GG
	 * number and 1 for the team; both read the same way.
	 */
	public static long parseLong(final String text, final int kind) {
		try {
			return Long.parseLong(decodeText(text, kind));
		} catch (NumberFormatException ex) {
			return 0L;
		}
	}

	/**
	 * The text a form field holds, trimmed, "" for none. kind is 1 for the nickname and 0 for the
	 * other fields.
	 */
	public static String decodeText(final String text, final int kind) {
		if (text == null) {
			return "";
		}
		return text.trim();
	}

	/**
	 * The value an edited form field is shown with, in the form decodeText and parseLong read.
	 */
	public final String convertText(final String text, final int kind) {
		return decodeText(text, kind);
	}

	private void load() {
		final RmsKeyValueStore store = new RmsKeyValueStore(STORE_NAME, 1);
		try {
			final byte[] data = store.get(KEY);
			if (data != null) {
				final DataReader reader = new DataReader(data);
				try {
					this.ggNumber = reader.readInt();
					this.password = reader.readUTF();
					this.phone = reader.readLong();
					this.nickname = reader.readUTF();
					this.team = reader.readInt();
					this.registered = reader.readBoolean();
					this.totalScore = reader.readInt();
					this.totalTime = reader.readLong();
					final byte n = reader.readByte();
					this.prizes = (n > 0) ? new String[n] : null;
					for (int i = 0; i < n; ++i) {
						this.prizes[i] = reader.readUTF();
					}
				} finally {
					reader.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				store.flush();
			} catch (Exception ex) {
			}
		}
	}

	public final void save() {
		final DataWriter writer = new DataWriter();
		final RmsKeyValueStore store = new RmsKeyValueStore(STORE_NAME, 1);
		try {
			writer.writeInt(this.ggNumber);
			writer.writeUTF(this.password);
			writer.writeLong(this.phone);
			writer.writeUTF(this.nickname);
			writer.writeInt(this.team);
			writer.writeBoolean(this.registered);
			writer.writeInt(this.totalScore);
			writer.writeLong(this.totalTime);
			final int n = (this.prizes == null) ? 0 : this.prizes.length;
			writer.writeByte((byte) n);
			for (int i = 0; i < n; ++i) {
				writer.writeUTF(this.prizes[i]);
			}
			store.put(KEY, writer.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			writer.close();
			try {
				store.flush();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Drops the game data of the previous account (prizes and totals); the account itself stays.
	 */
	public final void clear() {
		this.prizes = null;
		this.totalScore = 0;
		this.totalTime = 0L;
	}

	/**
	 * Values of the profile fields 0 nickname, 1 phone, 2 team, 3 GG number, 4 password; "" where
	 * none is stored.
	 */
	public final String[] getProfileValues(final short[] ids) {
		final String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; ++i) {
			switch (ids[i]) {
				case 0:
					values[i] = this.nickname;
					break;
				case 1:
					values[i] = (this.phone == 0L) ? "" : String.valueOf(this.phone);
					break;
				case 2:
					values[i] = (this.team == 0) ? "" : String.valueOf(this.team);
					break;
				case 3:
					values[i] = (this.ggNumber == 0) ? "" : String.valueOf(this.ggNumber);
					break;
				case 4:
					values[i] = this.password;
					break;
				default:
					values[i] = "";
					break;
			}
		}
		return values;
	}

	/**
	 * A GG number is stored.
	 */
	public final boolean isLoggedIn() {
		return this.ggNumber != 0;
	}

	/**
	 * A GG number was registered on this phone.
	 */
	public final boolean isRegistered() {
		return this.registered;
	}

	public final void markRegistered() {
		this.registered = true;
	}

	public final int getGgNumber() {
		return this.ggNumber;
	}

	public final void setGgNumber(final int ggNumber) {
		this.ggNumber = ggNumber;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

	public final void setPhone(final long phone) {
		this.phone = phone;
	}

	public final String getName() {
		return this.nickname;
	}

	public final void setNickname(final String nickname) {
		this.nickname = nickname;
	}

	/**
	 * The team number.
	 */
	public final int getTeam() {
		return this.team;
	}

	public final void setTeam(final int team) {
		this.team = team;
	}

	public final int getGameId() {
		return GAME_ID;
	}

	public final String[] getAwards() {
		return this.prizes;
	}

	public final void setPrizes(final String[] prizes) {
		this.prizes = prizes;
	}

	/**
	 * Keeps the prizes just set.
	 */
	public final void refreshPrizes() {
		this.save();
	}

	public final int getTotalScore() {
		return this.totalScore;
	}

	public final long getTotalTime() {
		return this.totalTime;
	}

	/**
	 * Called as a round ends, before its score and time are added; the store holds nothing that
	 * this changes.
	 */
	public final void unpause() {
	}

	/**
	 * Adds a finished round's score to the total score.
	 */
	public final void addScore(final int score) {
		this.totalScore += score;
	}

	/**
	 * Adds a finished round's time (ms) to the total time.
	 */
	public final void addTime(final long time) {
		this.totalTime += time;
	}
}
