/*
 * Looks up sine and cosine for whole degrees in steps of 3 from 0 to 90, with values scaled so
 * that 100000 stands for 1, and mirrors angles above 90 into that range. Keys are the degree as a
 * decimal string. The tables are static but filled only by the constructor, so getInstance must
 * run before the first sin or cos call, or the lookup hits a null table.
 */
package unnamed;

import java.util.Hashtable;

public final class TrigTable 
{
    /**
     * Kept so that getInstance builds the tables only once.
     */
    private static TrigTable instance;
    
    /**
     * Both tables are shared by every instance and replaced whenever the constructor runs.
     */
    private static Hashtable sineTable;
    private static Hashtable cosineTable;
    
    public TrigTable()
    {
        sineTable = new Hashtable();

        // Keys are made with String.valueOf, so sin and cos must build lookup keys the same way;
        // an Integer key would not match.
        sineTable.put(String.valueOf(0), new Integer(0000));
        sineTable.put(String.valueOf(3), new Integer(5234));
        sineTable.put(String.valueOf(6), new Integer(10453));
        sineTable.put(String.valueOf(9), new Integer(15643));
        sineTable.put(String.valueOf(12), new Integer(20791));
        sineTable.put(String.valueOf(15), new Integer(25882));
        sineTable.put(String.valueOf(18), new Integer(30902));
        sineTable.put(String.valueOf(21), new Integer(35837));
        sineTable.put(String.valueOf(24), new Integer(40674));
        sineTable.put(String.valueOf(27), new Integer(45399));
        sineTable.put(String.valueOf(30), new Integer(50000));
        sineTable.put(String.valueOf(33), new Integer(54464)); 
        sineTable.put(String.valueOf(36), new Integer(58779)); 
        sineTable.put(String.valueOf(39), new Integer(62932)); 
        sineTable.put(String.valueOf(42), new Integer(66913)); 
        sineTable.put(String.valueOf(45), new Integer(70711));
        sineTable.put(String.valueOf(48), new Integer(74314)); 
        sineTable.put(String.valueOf(51), new Integer(77715)); 
        sineTable.put(String.valueOf(54), new Integer(80902)); 
        sineTable.put(String.valueOf(57), new Integer(83867)); 
        sineTable.put(String.valueOf(60), new Integer(86603));
        sineTable.put(String.valueOf(63), new Integer(89101)); 
        sineTable.put(String.valueOf(66), new Integer(91355)); 
        sineTable.put(String.valueOf(69), new Integer(93358)); 
        sineTable.put(String.valueOf(72), new Integer(95106)); 
        sineTable.put(String.valueOf(75), new Integer(96593));
        sineTable.put(String.valueOf(78), new Integer(97815)); 
        sineTable.put(String.valueOf(81), new Integer(98769)); 
        sineTable.put(String.valueOf(84), new Integer(99452)); 
        sineTable.put(String.valueOf(87), new Integer(99863));        
        sineTable.put(String.valueOf(90), new Integer(100000));

        // Each cosine entry equals the sine entry for 90 minus the degree, so this table is the
        // sine table in reverse order.
        cosineTable = new Hashtable();

        cosineTable.put(String.valueOf(0), new Integer(100000));
        cosineTable.put(String.valueOf(3), new Integer(99863));
        cosineTable.put(String.valueOf(6), new Integer(99452));
        cosineTable.put(String.valueOf(9), new Integer(98769));
        cosineTable.put(String.valueOf(12), new Integer(97815));
        cosineTable.put(String.valueOf(15), new Integer(96593));
        cosineTable.put(String.valueOf(18), new Integer(95106));
        cosineTable.put(String.valueOf(21), new Integer(93358));
        cosineTable.put(String.valueOf(24), new Integer(91355));
        cosineTable.put(String.valueOf(27), new Integer(89101));
        cosineTable.put(String.valueOf(30), new Integer(86603));
        cosineTable.put(String.valueOf(33), new Integer(83867));
        cosineTable.put(String.valueOf(36), new Integer(80902));
        cosineTable.put(String.valueOf(39), new Integer(77715));
        cosineTable.put(String.valueOf(42), new Integer(74314));
        cosineTable.put(String.valueOf(45), new Integer(70711));
        cosineTable.put(String.valueOf(48), new Integer(66913));
        cosineTable.put(String.valueOf(51), new Integer(62932));
        cosineTable.put(String.valueOf(54), new Integer(58779));
        cosineTable.put(String.valueOf(57), new Integer(54464));
        cosineTable.put(String.valueOf(60), new Integer(50000));
        cosineTable.put(String.valueOf(63), new Integer(45399));
        cosineTable.put(String.valueOf(66), new Integer(40674));
        cosineTable.put(String.valueOf(69), new Integer(35837));
        cosineTable.put(String.valueOf(72), new Integer(30902));
        cosineTable.put(String.valueOf(75), new Integer(25882));
        cosineTable.put(String.valueOf(78), new Integer(20791));
        cosineTable.put(String.valueOf(81), new Integer(15643));
        cosineTable.put(String.valueOf(84), new Integer(10453));
        cosineTable.put(String.valueOf(87), new Integer(5234));
        cosineTable.put(String.valueOf(90), new Integer(0000)); 
    }
    
    /**
     * Creates the single instance on the first call, which is also what fills both tables; later
     * calls return it without rebuilding.
     */
    public static TrigTable getInstance()
    {
        if(TrigTable.instance == null)
        {   
            TrigTable.instance = new TrigTable();
        }
        
        return TrigTable.instance;
    }
    
    /**
     * Only keys present in sineTable work. Any other degree, including ones not a multiple of 3,
     * makes get return null and intValue throw NullPointerException. Above 90 the angle is
     * mirrored, so sin(150) looks up 30 and returns 50000.
     */
    public static int sin(int degree)
    {
        if(degree > 90)
        {
            // An angle and its supplement have the same sine, so the result keeps its sign:
            // sin(120) looks up 60 and returns 86603.
            degree = 180 - degree;

            return ((Integer)sineTable.get(String.valueOf(degree))).intValue();
        }
        else
        {
            // Degrees from 0 to 90 are looked up directly; negative degrees give keys such as
            // "-30", which are not in the table.
            return ((Integer)sineTable.get(String.valueOf(degree))).intValue();
        }
    }
    
    /**
     * Above 90 the angle is mirrored and negated, so cos(120) looks up 60 and returns -50000.
     * Degrees above 180 give negative keys, which are not found.
     */
    public static int cos(int degree)
    {
        if(degree > 90)
        {
            // The cosine of the supplement has the opposite sign: cos(150) looks up 30 and returns
            // -86603.
            degree = 180 - degree;

            return -((Integer)cosineTable.get(String.valueOf(degree))).intValue();
        }
        else
        {
            // Degrees from 0 to 90 need no sign change; cos(45) returns 70711, the same as
            // sin(45).
            return ((Integer)cosineTable.get(String.valueOf(degree))).intValue();
        }
    }
}
