package unnamed;

public final class TimeGate extends Rule
{
    public byte mode;
    public long threshold;

    public TimeGate(byte type)
    {
        super(type);
        
        // New gates start in mode 1 with threshold 0.
        mode = 1;
    }
    
    /**
     * does the record time pass the gate? a time of -1 always passes
     */
    
    public final boolean acceptsTime(long recordTime)
    {
        if (recordTime == -1)
        {
            return true;
        }
        
        // Mode 1 passes times at or after threshold. Every other mode passes everything.
        switch (mode)
        {
            case 1:
            {
                return (recordTime < threshold) ? false : true;
                
            }
            default:
            {
                return true;
                
            }
        }
    }
    
    /**
     * Has the clock reached the threshold? ResponseDecoder's gate holds the deadline of the exchange.
     */
    public final boolean isTimedOut()
    {
        return acceptsTime(System.currentTimeMillis());
    }
}
