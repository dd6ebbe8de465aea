/*
 * Singleton holding device settings: the vibration flag, the sound flag and volume, the background
 * music player, and the list of GameSession objects. getInstance builds it lazily; the constructor
 * calls Account.init, reads vibrateState from the vibratedbName store and VoiceOpen and Volume
 * from the voice store, and starts music if sound was on. Sound state lives in static fields
 * shared with playMusic and stopMusic; toggleSound flips it and saveVoice writes it back, then
 * starts or stops the music to match. initGames must run before getGame or resetGames, which walk
 * the games array.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameSettings {
	private static Logger log = Logger.forTag("Control");

	private static GameSettings instance;

    /**
     * Null until initGames runs.
     */
    private GameSession[] games;
    private boolean vibrateOn;
    public static MusicPlayer music;

    /**
     * Guards playMusic and stopMusic so the player is not reopened while playing or stopped twice.
     */
    public static boolean musicPlaying = false;

	
	public static boolean soundOn = false;

	/**
	 * Stored as a single byte, so values 0 to 127 round-trip unchanged.
	 */
	public static int volume = 50;

	private GameSettings() {
        Account.init();
        RmsKeyValueStore db = new RmsKeyValueStore("vibratedbName", 3);
        try {
            db.ensureOpen();
            // An empty store leaves vibrateOn at its default of false.
            if(db.recordCount() != 0) {
                byte[] vibarateByte = db.get("vibrateState");
                // Only a first byte of 1 means on; any other value means off.
                vibrateOn = (vibarateByte[0]==1) ? true : false;
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        }catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
               db.flush();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        // Sound and volume follow what saveVoice stored last; the first-run prompt may still
        // change them.
        RmsKeyValueStore voice = new RmsKeyValueStore("voice", 3);
        try {
            if (voice.contains("Volume")) {
                // The byte is signed, so a stored volume above 127 would come back negative.
                volume = voice.get("Volume")[0];
            }
            // A missing VoiceOpen key leaves sound off.
            soundOn = voice.contains("VoiceOpen") && voice.get("VoiceOpen")[0] == 1;
            voice.flush();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (soundOn) {
            playMusic();
        }
	}

	public static GameSettings getInstance() {
		if (instance == null) {
			instance = new GameSettings();
		}
		return instance;
    }
    
    public final void initGames() {
		// One session per entry in GameConstants.gameMenuIds. Names are looked up by game code, not
		// by array position.
		this.games = new GameSession[GameConstants.gameMenuIds.length];
		for (int i = 0; i < games.length; i++) {
			// gameNames is indexed by each game code, so it must be longer than the largest code
			// in gameMenuIds.
			this.games[i] = new GameSession(GameConstants.gameMenuIds[i], GameConstants.gameNames[GameConstants.gameMenuIds[i]]);
		}
    }
    
    /**
     * Linear search that returns the first session with this id; an unknown code throws.
     */
    public final GameSession getGame(int gameCode) throws Exception {
		for (int i = 0; i < this.games.length; i++) {
			if (this.games[i].getGameId() == gameCode) {
				return this.games[i];
			}
		}
		throw new Exception("The GameID: " + gameCode + " is not exist");
	}
    
    public void saveVibrate(boolean vibrate){
        // The in-memory flag changes even if the write below fails.
        vibrateOn = vibrate;
        RmsKeyValueStore db = new RmsKeyValueStore("vibratedbName", 3);
        try {
            db.ensureOpen();
            db.put("vibrateState", new byte[]{(vibrateOn ? (byte)1 : (byte)0)});
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        }catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
               db.flush();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean getVibrate(){
        return vibrateOn;
    }
    
    /**
     * Changes only the in-memory flag; nothing is persisted.
     */
    public void setVibrate(boolean vibrate){
        vibrateOn = vibrate;
    }

	public void toggleSound() {
		soundOn = !soundOn;
		saveVoice();
	}

	public void saveVoice() {
		RmsKeyValueStore db = new RmsKeyValueStore("voice",
		 	3);
		try {

				// Both keys are created with defaults first so the update calls below find them;
				// the defaults are then overwritten.
				if (!db.contains("VoiceOpen")) {
					db.put("VoiceOpen",new byte[]{0});
				}

				if (!db.contains("Volume")) {
					db.put("Volume",new byte[]{50});
				}

			if(soundOn ){
						 db.update("VoiceOpen",new byte[]{1});
			}else{
						 db.update("VoiceOpen",new byte[]{0});
			}
			db.update("Volume",new byte[]{(byte)volume});

		 } catch (RecordStoreNotOpenException e) {
			 e.printStackTrace();
		 } catch (InvalidRecordIDException e) {
			 e.printStackTrace();
		 } catch (RecordStoreFullException e) {
			 e.printStackTrace();
		 } catch (RecordStoreException e) {
			 e.printStackTrace();
		 }

		 // Music follows soundOn even when the store writes failed, because those exceptions are
		 // caught above.
		 if (soundOn) {
		 	if(!musicPlaying){
		 		playMusic();
		 	}
		 }else{
		 	if(musicPlaying ){
		 		stopMusic();
		 	}
		 }

		 try {
			 db.flush();
		 } catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

   }
	/**
	 * play background music
	 */
	public static void playMusic() {

		// The player is created on first use and kept for later calls.
		if(music == null){
			music = new MusicPlayer(true);
		}

	   if(musicPlaying) return;

	   try {
	   		music.open("/1.mid","audio/midi");
	   		music.prepare();
	   		music.setVolume(volume);
	   		// A loop count of -1 repeats the music until it is stopped.
	   		music.getPlayer().setLoopCount(-1);
			music.play();
			// Set only after play succeeds, so a failed start leaves the flag false and the next
			// call tries again.
			musicPlaying = true;
	   } catch (MediaException e) {
		   e.printStackTrace();
	   } catch (IOException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * Stops music.
    */
   public static void stopMusic() {
		if (music != null && musicPlaying) {
			music.stop();
			musicPlaying = false;
		}
   }
    
    /**
     * we reset the Game state
     */
    public void resetGames(){
        // Requires initGames; each game is reset, reinitialised and saved, and a failed save is
        // logged while the loop goes on to the next game.
        for(int i = 0; i < games.length; i++){
            games[i].resetData();
            games[i].initData();
            try {
                games[i].saveInfo(games[i].data.getPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
