/*
 * Runs one play session of the game type picked by gameId. The constructor creates the progress
 * object in data, opens two record stores shared by all sessions, and loads each level's unlocked
 * count from its own record. restart, resume and nextLevel set phase, rebuild the screen through
 * initState and start a StartupThread given this session. resumeGame then loads the map, the skin
 * and, for a resumed game, the saved snapshot. onGameOver either stores a snapshot of an
 * unfinished game or adds the finished round to data, recomputes honors and writes data under the
 * Info key.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameSession{
	public static Logger logger = Logger.forTag("Game");
	/**
	 * Level definitions for this game type. loadUnlockedCounts writes the stored unlocked counts
	 * into these objects.
	 */
	private ItemDef[] levels;
    private byte gameId;
    /**
     * Static, so it is created on the first construction and shared by every later session. It
     * holds the History and Info records.
     */
    private static RmsKeyValueStore gameStore;
    /**
     * Holds one record per level label, each an encoded int giving that level's unlocked count.
     */
    private static RmsKeyValueStore tollGateStore;
    /**
     * Chooses which slot of data the skin, level and map setters use, and is part of the history
     * key. advanceTollGate gives mode 1 the getCompeteMap map and mode 2 the getRelaxMap map.
     */
    public short mode;
    public Panel screen;
    public GameObject data;
    /**
     * Set in onGameOver from the screen's progress and cleared by initState. buildLabel and
     * isNewRecord read it, so they need a game over since the last initState.
     */
    private ProgressCounter currentSave;
    private GameDataManager stageManager;
    private SpriteSet skin;
    private byte phase; // 1 - start, 2 - resume saved game, 4 - next level
    private PlayRecord map;
    private HonorManager honors;
    private static final String[] loadingText = new String[] {
        "\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."
    };
    /**
     * Skin, level and map that restart applies in mode 0. resume and nextLevel refresh them from
     * data so a replay repeats the same game.
     */
    private int savedSkinId;
    private int savedLevel;
    private int savedMapId;

    public GameSession(byte gameId, String label){
        this.gameId = gameId;
        stageManager = GameDataManager.getInstance();
        honors = HonorManager.getInstance();
        // Each store is only created when still null, so a second session reuses the store the
        // first one opened.
        if(gameStore == null) {
            gameStore = new RmsKeyValueStore("GameData", 3);
        }
        if(tollGateStore == null) {
            tollGateStore = new RmsKeyValueStore("tollGateInfo", 3);
        }
        // initData reads the Info record through gameStore, so it has to run after gameStore
        // exists.
        initData();
        levels = stageManager.getMapsByType(gameId);
        // The returned skins are not kept here; getSkins asks the manager again.
        stageManager.getSkinsByType(gameId);
        // Must run after levels is filled, because unlocked counts are written into those ItemDef
        // objects.
        loadUnlockedCounts(levels);
    }

	/**
	 * Opens tollGateStore and returns with the counts untouched if that fails. A read error on one
	 * label is printed and leaves that item's count as it was, while the loop goes on to the next
	 * label.
	 */
	private static void loadUnlockedCounts(ItemDef[] items) {
		try {
			tollGateStore.ensureOpen();
		} catch (RecordStoreFullException e) {
			return;
		} catch (RecordStoreException e) {
			return;
		}
		for(int i = 0; i < items.length; i++) {
			try {
				byte[] data = tollGateStore.get(items[i].getLabel());
				if(data == null) {
					// A level with no stored record starts with an unlocked count of 1.
					items[i].setUnlockedCount(1);
				} else {
				    int val = IntBytes.decodeInt(data);
				    items[i].setUnlockedCount(val);
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	    // The flush runs after the loop even when some reads failed.
	    try {
	    	tollGateStore.flush();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * update is tried first, and an IllegalArgumentException from it is taken to mean the label
	 * has no record yet, so put creates one. Other store errors are ignored, and the finally block
	 * still tries a flush.
	 */
	private static void saveUnlockedCount(ItemDef item) {
		try {
			tollGateStore.ensureOpen();
			try {
				tollGateStore.update(item.getLabel(), IntBytes.encodeInt(item.getUnlockedCount()));
			} catch (IllegalArgumentException e) {
				tollGateStore.put(item.getLabel(), IntBytes.encodeInt(item.getUnlockedCount()));
			}
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreException e) {
		}
		finally {
		    try {
		    	tollGateStore.flush();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * An existing data object is kept and only gets its progress recomputed while honorId is -1.
     * A missing Info record leaves the new object at its defaults.
     */
    public final void initData(){
        if(data != null) {
            if(data.honorId == -1) {
                updateProgress();
            }
            return;
        } else {
            // gameId must be 0 to 3. Any other value leaves data null, and the setPayload or
            // honorId access that follows would throw NullPointerException.
            switch(gameId){
            case 0:
                data = new GameProgress();
                break;
            case 1:
                data = new PlayerProgress();
                break;
            case 2:
                data = new ScoreRecord();
                break;
            case 3:
                data = new Score();
                break;
            default:
                break;
            }
            // The Info record is read without clearing it, unlike the History record.
            byte info[] = loadInfo();
            if(info != null)
                data.setPayload(info);
            if(data.honorId == -1) {
                updateProgress();
            }
        }
    }

    /**
     * The old screen is destroyed before its replacement is built. currentSave is dropped so
     * results from the earlier round cannot feed buildLabel.
     */
    private void initState(){
        if(screen != null)
        {
        	screen.destroy();
            screen = null;
        }
        if(currentSave != null)
        {
            currentSave = null;
        }
        switch(gameId){
        case 0:
            screen = new BoxGameScreen();
            break;
        case 1:
            screen = new GemMatchScreen();
            break;
        case 2:
            screen = new LinkGame();
            break;
        case 3:
            screen = new BubbleView();
            break;
        default:
            break;
        }
    }

    public final byte getGameId(){
        return gameId;
    }

    /**
     * True once the map's index has reached its limit, so index 5 with limit 5 counts as complete.
     * Without a loaded map the result is false.
     */
    public final boolean isLevelComplete(){
        if(map == null)
            return false;
        if(map.getIndex() >= map.getLimit())
            return true;
        else
            return false;
    }

    /**
     * In mode 0 the values kept by setSavedSkinId, setSavedLevel and setSavedMapId are applied
     * after initState and before the loader thread starts, so the thread reads them.
     */
    public final void restart(){
        // Phase 1 makes resumeGame load a fresh map and skin instead of a snapshot.
        phase = 1;
        initState();
        if(mode == 0)
        {
            data.setSkinId(savedSkinId, mode);
            data.setLevel(savedLevel, mode);
            data.setMapId(savedMapId, mode);
        }
        startGameThread();
    }

    private void startGameThread(){
        try{
        	// Shows the loading text before the thread starts. Any exception here or from starting
        	// the thread is dropped.
        	GameMain.getInstance().view.setItems(loadingText, 1);
            Thread thread = new StartupThread(this);
            thread.start();
        }
        catch(Exception _ex) { }
    }

    public final void nextLevel(){
        // Phase 4 also loads fresh. The new level is one past the current one for this mode, so
        // level 3 becomes 4.
        phase = 4;
        initState();
        setLevel(data.getLevel(mode) + 1);
        // A replay in mode 0 restarts from savedLevel, so it follows the level reached here.
        savedLevel = data.getLevel(mode);
        startGameThread();
    }

    public final void resume(){
        // With a History record for this game and mode, the session resumes it and copies the
        // saved skin, level and map so that a later restart in mode 0 replays them. Without one it
        // behaves like a fresh start.
        if(hasSave())
        {
            phase = 2;
            savedSkinId = data.getSkinId(mode);
            savedLevel = data.getLevel(mode);
            savedMapId = data.getMapId(mode);
        }
        else
            phase = 1;
        initState();
        startGameThread();
    }

    /**
     * Default restart values: skin 0, level 1 and map 0.
     */
    public final void resetCounters(){
        savedSkinId = 0;
        savedLevel = 1;
        savedMapId = 0;
    }

    public final void setSavedLevel(int level){
        savedLevel = level;
    }

    public final void setSavedMapId(int mapId){
        savedMapId = mapId;
    }

    public final void setSavedSkinId(int skinId){
        savedSkinId = skinId;
    }

    public final void setSkinId(int skinId){
        data.setSkinId(skinId, mode);
    }

    public final void setLevel(int level){
        data.setLevel(level, mode);
    }

    private void setMapId(int mapId){
        data.setMapId(mapId, mode);
    }

    /**
     * screen.runState is 0 idle, 1 running (set by unpause), 2 paused and 4 finished. screen.outcome is
     * checked separately below.
     */
    public final boolean isPaused(){
        if(screen.runState == 2)
            return true;
        else
            return false;
    }

    public final boolean isWon(){
        if(screen.outcome == 1)
            return true;
        else
            return false;
    }

    public final boolean isLost(){
        if(screen.outcome == 2)
            return true;
        else
            return false;
    }

    public final boolean isIdle(){
        if(screen.runState == 0)
            return true;
        else
            return false;
    }

    /**
     * Outcome 11 marks the end of a round in modes 1 and 2, where onGameOver stores the round
     * instead of moving to another map.
     */
    public final boolean isRoundOver(){
        if(screen.outcome == 11)
            return true;
        else
            return false;
    }

    public final boolean isFinished(){
        if(screen.runState == 4)
            return true;
        else
            return false;
    }

    /**
     * The key depends on the current mode, so changing mode changes which save is found.
     */
    public final boolean hasSave(){
        return gameStore.contains(historyKey());
    }

    public final void pause(){
    	// onGameOver treats a paused screen like a running one and saves a snapshot of it.
    	screen.runState = 2;
    }

    public final void resumeGame(){
        try{
            switch(phase)
            {
            case 1: // '\001'
            case 4: // '\004'
                // The result is discarded, but readRecord clears the history record while reading
                // it, so a fresh start drops any earlier snapshot.
                loadHistory();
                try
                {
                    loadMapGrid();
                }
                catch(Exception _ex)
                {
                    GameMain.getInstance().view.hideItems();
                    // Each load failure hides the loading items, shows the matching alert and
                    // rethrows so the caller sees the failure.
                    GameMain.getInstance().view.showMessage(true, GameConstants.alertMessages[1], GameConstants.alertMessages[0]);
                    throw _ex;
                }
                try
                {
                    loadSkin();
                }
                catch(Exception _ex)
                {
                    GameMain.getInstance().view.hideItems();
                    GameMain.getInstance().view.showMessage(true, GameConstants.alertMessages[2], GameConstants.alertMessages[0]);
                    throw _ex;
                }
                screen.apply(skin, map, mode, data.grade, data.highScores[0]);
                break;
            // On any failure while resuming, deleteHistory removes the snapshot and returns to the
            // setup menu, so a save that fails to load is not offered again.
            case 2: // '\002'
                try
                {
                    loadMapGrid();
                }
                catch(Exception _ex)
                {
                    GameMain.getInstance().view.hideItems();
                    deleteHistory();
                    GameMain.getInstance().view.showMessage(true, GameConstants.alertMessages[1], GameConstants.alertMessages[0]);
                    throw _ex;
                }
                try
                {
                    loadSkin();
                }
                catch(Exception _ex)
                {
                    GameMain.getInstance().view.hideItems();
                    deleteHistory();
                    GameMain.getInstance().view.showMessage(true, GameConstants.alertMessages[2], GameConstants.alertMessages[0]);
                    throw _ex;
                }
                try
                {
                    // The history is read after the map and skin have loaded. Reading it also
                    // clears the record.
                    byte history[] = loadHistory();
                    screen.applyData(skin, mode, history, data.grade, data.highScores[0]);
                }
                catch(Exception _ex)
                {
                    GameMain.getInstance().view.hideItems();
                    deleteHistory();
                    GameMain.getInstance().view.showMessage(true, GameConstants.alertMessages[4], GameConstants.alertMessages[0]);
                    throw _ex;
                }
                break;
            default:
            	break;
            }
        }
        catch(OutOfMemoryError ex)
        {
        	if(map != null)
        		map.clear();
            map = null;
            if(skin != null)
            	skin.release();
            skin = null;
            System.gc();
            GameMain.getInstance().view.hideItems();
            GameMain.getInstance().view.showMessage(true, GameConstants.alertMessages[3], GameConstants.alertMessages[0]);
            throw ex;
        }
    }

    public final void unpause(){
    	screen.runState = 1;
    }

    /**
     * Run states 1 and 2 mean the game was left mid-play: the snapshot is stored, the round is
     * added to data and data is saved, with every error ignored. Run state 4 is a finished game
     * and is handled per mode.
     */
    public final void onGameOver(){
        switch(screen.runState)
        {
        default:
        	break;
        case 1: // '\001'
        case 2: // '\002'
            try
            {
                byte snapshot[] = screen.save();
                writeRecord(historyKey(), snapshot);
                currentSave = getSaveState();
                applyState(currentSave);
                saveInfo(data.getPayload());
            }
            catch(Exception _ex)
            {
            }
            break;
        case 4: // '\004'
            switch(mode)
            {
            default:
            	break;
            case 2: // '\002'
                operateRelax();
                break;
            case 0: // '\0'
                // In mode 0 the round is always recorded and saved before the unlock check.
                currentSave = getSaveState();
                applyState(currentSave);
                try
                {
                    saveInfo(data.getPayload());
                }
                catch(Exception _ex) { }
                if(map != null)
                {
                    ItemDef item = map.getMapDef();
                    if(isWon() && mode == 0)
                    {
                        int unlocked = item.getUnlockedCount();
                        int index = map.getIndex();
                        // A level is unlocked only when the finished level matches the unlocked count
                        // and the count is below the level count. Count 3, index 3, level count 5
                        // gives 4. Index 2 adds nothing.
                        if(index == unlocked && unlocked < item.getLevelCount())
                        {
                            item.setUnlockedCount(++unlocked);
                            saveUnlockedCount(item);
                        }
                    }
                }
                break;

            case 1: // '\001'
                // A finished round in mode 1 is also ranked in data before saving.
                if(isRoundOver())
                {
                    currentSave = getSaveState();
                    applyState(currentSave);
                    data.rankRound(currentSave);
                    try
                    {
                        saveInfo(data.getPayload());
                    }
                    catch(Exception _ex)
                    {
                    }
                    break;
                }
                // Outcome 10 moves on to another map inside the same screen without starting a new
                // thread.
                if(screen.outcome == 10 && map != null)
                {
                	if(map.getIndex() < map.getLimit())
                		setLevel(map.getIndex() + 1);
                	else
                	{
                		// after the last map, continue from two thirds of the way in
                		int randomMapId=  ((map.getLimit() << 1) / 3);
                		// With limit 9, after the last map play goes on from level (9*2)/3 = 6.
                		// With limit 1 the formula gives 0, so level 1 is used.
                		setLevel(randomMapId != 0 ? randomMapId: 1);
                	}
                	
                    try
                    {
                        // loadMapGrid only assigns map on success, so when loading fails the
                        // screen is attached again to the previous map.
                        loadMapGrid();
                        screen.attach(map, data.grade);
                    }
                    catch(Exception _ex)
                    {
                        screen.attach(map, data.grade);
                    }
                    catch(OutOfMemoryError _ex)
                    {
                        screen.attach(map, data.grade);
                    }
                }
                break;
            }
            break;
        }
    }

    /**
     * Mode 2 counterpart of the mode 1 handling: a finished round is recorded without ranking, and
     * outcome 10 picks a random map.
     */
    private void operateRelax(){
        if(isRoundOver())
        {
            currentSave = getSaveState();
            applyState(currentSave);
            try
            {
                saveInfo(data.getPayload());
            }
            catch(Exception _ex)
            {
            }
            return;
        }
        if(screen.outcome == 10)
        {
            if(map == null)
                return;
            Random random = new Random();
            
            // pick a random map, drawing at most three times to avoid repeating the current one
            // Picks a map numbered 1 to limit. With limit 1 it is always 1, and after three draws
            // a repeat is still accepted.
            int i = Math.abs(random.nextInt())%map.getLimit() + 1;
            int times = 0;
            while (i== map.getIndex() && ++times <3) {
            	i = Math.abs(random.nextInt())%map.getLimit() + 1;
            }
            // With limit 4 and current index 2, a draw of 2 is retried at most twice more before
            // it is kept.
            setLevel(i);
            
            try
            {
                loadMapGrid();
                screen.attach(map, data.grade);
            }
            catch(Exception _ex)
            {
                screen.attach(map, data.grade);
            }
            catch(OutOfMemoryError _ex)
            {
                screen.attach(map, data.grade);
            }
        }
    }

    /**
     * Needs currentSave, so it only works after onGameOver has set it.
     */
    public final String buildLabel(byte resultCode){
        return data.describe(currentSave.isNewRecord(), currentSave.getPassBonus(), resultCode, mode);
    }

    public final boolean isNewRecord(){
        return currentSave.isNewRecord();
    }

    /**
     * Unlike dispose, this destroys the screen and drops the reference to it.
     */
    public final void release(){
        if(screen != null)
        	screen.destroy();
        screen = null;
        if(skin != null)
        	skin.release();
        skin = null;
        if(map != null)
            map.clear();
        map = null;
        System.gc();
    }

    public final Scene getScreen(){
        return screen;
    }

    /**
     * Returns the screen's own progress object, the same one the game-over handling adds to data.
     */
    public final ProgressCounter getSaveState(){
        return screen.progress;
    }

    public final int[] getHighScores(){
        return data.highScores;
    }

    /**
     * Adds the round to data, then recomputes honorId and grade so they include it.
     */
    private void applyState(ProgressCounter round){
        data.addRound(round);
        updateProgress();
    }

    private String historyKey(){
        // For gameId 2 and mode 1 the key is History21, so every mode has its own snapshot.
        return (new StringBuffer()).append("History").append(gameId).append(mode).toString();
    }

    private String infoKey(){
        // Only gameId is in this key, so all modes share one Info record.
        return (new StringBuffer()).append("Info").append(gameId).toString();
    }

    private byte[] loadHistory(){
        try
        {
            // Passing true clears the record after it is read, so a snapshot can be loaded only
            // once. Any error gives null.
            return readRecord(historyKey(), true);
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    private byte[] loadInfo(){
        try
        {
            return readRecord(infoKey(), false);
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Store errors reach the caller, and the callers in onGameOver ignore them.
     */
    public final void saveInfo(byte payload[]) throws RecordStoreException {
        writeRecord(infoKey(), payload);
    }

    /**
     * The skin is fetched again only when the skin id differs from the width of the one already
     * loaded.
     */
    private void loadSkin(){
        // The skin is fetched again only when its getId value differs from the skin id stored for
        // this mode.
        int skinId = data.getSkinId(mode);
        if(skin != null) {
            if(skin.getId() == skinId) {
                return;
            }
        }
        skin = stageManager.getSkin(gameId, skinId);
    }

    /**
     * The map is reused while both the level number and the map id still match the loaded one.
     */
    private void loadMapGrid(){
        int level = data.getLevel(mode);
        int mapId = data.getMapId(mode);
        if(map != null)
            if(level == map.getIndex() && mapId == map.getMapId())
                return;
        // If getMapData throws, map keeps its earlier value.
        map = stageManager.getMapData(gameId, mapId, level);
    }

    /**
     * backToSetupMenu runs whether or not the delete worked.
     */
    private void deleteHistory(){
        // backToSetupMenu runs after the remove and in each catch branch.
        try
        {
            gameStore.remove(historyKey());
            GameMain.getInstance().backToSetupMenu();
        }
        catch(RecordStoreNotOpenException _ex)
        {
            GameMain.getInstance().backToSetupMenu();
        }
        catch(InvalidRecordIDException _ex)
        {
            GameMain.getInstance().backToSetupMenu();
        }
        catch(RecordStoreException _ex)
        {
            GameMain.getInstance().backToSetupMenu();
        }
    }

    /**
     * When clear is true, the record is overwritten with null right after it is read. The finally
     * block flushes even when reading fails, and errors are passed on to the caller.
     */
    private static byte[] readRecord(String key, boolean clear) throws RecordStoreException {
        byte value[] = null;
        try
        {
            try
            {
                value = gameStore.get(key);
                if(clear)
                    gameStore.update(key, null);
            }
            catch(RecordStoreFullException _ex)
            {
            	throw _ex;
            }
            catch(RecordStoreException _ex)
            {
            	throw _ex;
            }
        }
        finally
        {
            gameStore.flush();
        }
        return value;
    }

    /**
     * put errors reach the caller, and the flush in finally runs in both cases.
     */
    private static void writeRecord(String key, byte value[]) throws RecordStoreException {
        try
        {
            gameStore.put(key, value);
        }
        catch(RecordStoreFullException _ex)
        {
        	throw _ex;
        }
        catch(RecordStoreException _ex)
        {
        	throw _ex;
        }
        finally
        {
            gameStore.flush();
        }
    }

    /**
     * Unloads the screen but keeps the reference, unlike release, and frees the skin and map.
     */
    public final void dispose(){
        if(screen != null)
        	screen.unload();
        if(skin != null)
        	skin.release();
        skin = null;
        if(map != null)
            map.clear();
        map = null;
        System.gc();
    }

    public final void clearScreen(){
        if(screen != null)
        	screen.destroy();
        screen = null;
    }

    public final void updateScreen(){
        screen.update();
    }

    public final short getMode(){
        return mode;
    }

    public final void setMode(short mode){
        this.mode = mode;
    }

    public final void advanceTollGate(){
        // Modes 1 and 2 switch to their fixed map and start again at level 1. Mode 0 keeps its
        // current map and level.
        switch(mode)
        {
        default:
        	break;
        case 1: // '\001'
            setMapId(stageManager.getCompeteMap(gameId).getId());
            setLevel(1);
            break;
        case 2: // '\002'
            setMapId(stageManager.getRelaxMap(gameId).getId());
            setLevel(1);
        	break;
        }
    }

    public final SpriteSet[] getSkins(){
        return stageManager.getSkinsByType(gameId);
    }

    public final ItemDef[] getLevels(){
        return stageManager.getMapsByType(gameId);
    }

    public final void resetData(){
        try
        {
            // Setting honorId to -1 makes the next initData recompute progress. The reset only
            // changes data in memory and saves nothing here.
            data.honorId = -1;
            data.time = 0L;
            data.score = 0;
            for(int i = 0; i < data.highScores.length; i++)
                data.highScores[i] = 0;

            data.grade = 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Reads the records of kinds 1 to 5 into array slots 0 to 4. HonorManager turns them into
	 * honorId, and findBonus gives the grade.
	 */
	private void updateProgress() {
	    long[] records = new long[5];
	    for(int i = 0; i < records.length; i++){
	        byte kind = (byte)(i+1);
	        records[i] = data.getRecord(kind);
	    }
	    data.honorId = honors.checkHonors(gameId, records);
	    data.grade = honors.findBonus(gameId);
	}
}
