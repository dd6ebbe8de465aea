package unnamed;

public abstract class GameObject extends Payload
{
    public short lives;    
    public short extra;
    public short speed;
    public int level;
    
    public int score;
    public long time;    
    public int[] highScores = new int[10];    
    public int count;
    
    public int lastIndex = -1;
    
    public boolean finished;
    public short state;

    /*	
     * stats
     */
    
    protected int[] stats = {1, 1, 1};
    
    /**
     * All three arrays hold 3 entries, so indexes must be 0 to 2. stats and bonuses start at 1 and
     * bases at 0.
     */
    protected int[] bases = new int[3];
    protected int[] bonuses = {1, 1, 1};
    
    /**
     * STATS ACCESSOR
     * @param index
     * @return 
     */
    
    public final int getStat(short index)
    {
        return stats[index];
    }
    
    public final void setStat(int v, short index)
    {
        stats[index] = v;
    }
    
    /**
     * level base stats
     * @param index
     * @return 
     */
    
    public final int getBase(short index)
    {
        return bases[index];
    }
    
    
    public final void setBase(int v, short index)
    {
        bases[index] = v;
    }
    
    /**
     * level bonus stats
     * @param index
     * @return 
     */
    
    public final int getBonus(short index)
    {
        return bonuses[index];
    }
    
    public final void setBonus(int v, short index)
    {
        bonuses[index] = v;
    }
    
    public abstract void read(ProgressCounter data);
    
    public abstract void write(ProgressCounter data);
    
    /**
     * convert the level stats to a displayable string
     */
    
    public abstract String describe(boolean mode, int item, byte which, short style);
    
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
            case 4: return state;
            default: return level;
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
