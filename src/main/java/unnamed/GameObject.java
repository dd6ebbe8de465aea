package unnamed;

public abstract class GameObject extends Payload
{
    public short stagePlays;    
    public short relaxPlays;
    public short competePlays;
    public int lastScore;
    
    public int score;
    public long time;    
    public int[] highScores = new int[10];    
    public int grade;
    
    public int honorId = -1;
    
    public boolean finished;
    public short rounds;

    /*	
     * level number, map id and skin id, one entry per mode
     */
    
    protected int[] levels = {1, 1, 1};
    
    /**
     * All three arrays hold 3 entries, so indexes must be 0 to 2. levels and skinIds start at 1 and
     * mapIds at 0.
     */
    protected int[] mapIds = new int[3];
    protected int[] skinIds = {1, 1, 1};
    
    /**
     * LEVEL NUMBER ACCESSOR
     * @param index
     * @return 
     */
    
    public final int getLevel(short index)
    {
        return levels[index];
    }
    
    public final void setLevel(int v, short index)
    {
        levels[index] = v;
    }
    
    /**
     * map id
     * @param index
     * @return 
     */
    
    public final int getMapId(short index)
    {
        return mapIds[index];
    }
    
    
    public final void setMapId(int v, short index)
    {
        mapIds[index] = v;
    }
    
    /**
     * skin id
     * @param index
     * @return 
     */
    
    public final int getSkinId(short index)
    {
        return skinIds[index];
    }
    
    public final void setSkinId(int v, short index)
    {
        skinIds[index] = v;
    }
    
    public abstract void addRound(ProgressCounter round);
    
    public abstract void rankRound(ProgressCounter round);
    
    /**
     * convert the level stats to a displayable string
     */
    
    public abstract String describe(boolean newRecord, int bonus, byte resultCode, short mode);
    
    /**
     * Keeps highScores in descending order with 0 marking an empty slot. Scores not above the last
     * entry are dropped, which includes 0 and negatives while the list has free slots. Example:
     * [50,30,0,...] plus 40 gives [50,40,30,0,...], and the last entry falls off when the list is
     * full.
     */
    public final void addHighScore(int score)
    {
        /**
         * is the score too low for the high score list?
         */
        
        if (highScores[highScores.length-1] >= score)
        {
            return;
        }
        
        /**
         * add sorted
         */
        
        for (int i = 0; i < highScores.length; i++)
        {
            if (highScores[i] == 0)
            {
                highScores[i] = score;                
                break;
            }
            else if (highScores[i] < score)
            {
                /**
                 * shuffle the high scores down the array
                 */
                
                for (int j = highScores.length - 1; j > i; j--)
                {
                    highScores[j] = highScores[j-1];
                }
                
                highScores[i] = score;
                
                break;
            }
        }
    }
    
    /**
     * Value an honor rule of this kind is checked against: 1 total score, 2 total time, 3 best
     * score, 4 rounds played, 5 last round's score.
     */
    public final long getRecord(byte kind)
    {
        switch (kind)
        {
            case 1: return score;
            case 2: return time;
            case 3: return highScores[0];
            case 4: return rounds;
            default: return lastScore;
        }
    }
    
    /**
     * Base version has no bytes to give.
     */
    public byte[] serialize()
    {
        return null;
    }
}
