/*
 * Collects primitive values and strings into an in-memory byte array. A DataOutputStream writes
 * into a ByteArrayOutputStream, so bytes pile up in call order, and toByteArray returns everything
 * written so far. The writer stays usable after toByteArray and can be asked again for a longer
 * result. After close both fields are null, so every method except close then fails with
 * NullPointerException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataWriter
{
    private ByteArrayOutputStream buffer = null;
    /** Output stream writing into the buffer. */
    private DataOutputStream output = null;
    
    
    public DataWriter()
    {
        buffer = new ByteArrayOutputStream();
        // output must wrap buffer, because toByteArray reads buffer to get what output wrote.
        output = new DataOutputStream(buffer);
    }

    public final byte[] toByteArray()
            throws IOException
    {
        try
        {   
            output.flush();
            
            // ByteArrayOutputStream returns a copy, so later writes leave the returned array
            // unchanged.
            return buffer.toByteArray();
        }
        catch (Throwable e)
        {   
            // rethrow never returns; the throw only satisfies the compiler, and the caught
            // throwable propagates unchanged.
            throw rethrow(e);
        }
    }
     
    public final void writeInt(int value)
            throws IOException
    {
        try
        {
            output.writeInt(value);
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    public final void writeBoolean(boolean value)
            throws IOException
    {
        output.writeBoolean(value);
    }
    
    public final void writeUTF(String value)
            throws IOException
    {
        try
        {
            output.writeUTF(value);
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
     
    public final void writeShort(short value)
            throws IOException
    {
        output.writeShort(value);
    }
    
    public final void writeByte(byte value)
            throws IOException
    {
        output.writeByte(value);
    }
    
    public final void writeLong(long value)
            throws IOException
    {
        output.writeLong(value);
    }
    
    public final void writeBytes(byte[] bytes)
            throws IOException
    {
        output.write(bytes);
    }
    
    public final void close()
    {
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (IOException e) {}
            
            // Nulling the fields makes a second close do nothing.
            output = null;
        }

        if (buffer != null)
        {
            try
            {
                buffer.close();
            }
            catch (IOException e) {}
            
            buffer = null;
        }
    }
    
    /**
     * rethrows any throwable, checked ones included, without declaring it
     */
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        // Generic casts are erased, so nothing is checked here and the original object is thrown
        // as is.
        throw (T) thrown;
    }
}
