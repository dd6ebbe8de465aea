/*
 * Stores the inherited count and total as a 12-byte payload: a 4-byte int followed by an 8-byte
 * long, the same order setPayload reads them back.
 */
package unnamed;

import java.io.IOException;

public final class TempInfoRecord extends ProgressCounter
    {        
        private Logger logger = Logger.forTag("GameTempInfo_LLK");
        
        public TempInfoRecord()
        {
        }
        
        public TempInfoRecord(byte[] tempPayload)
        {
            setPayload(tempPayload);
        }
        
        public final void setPayload(byte[] tempPayload)
        {
            DataReader tempData = new DataReader(tempPayload);
            
            try
            {
                count = tempData.readInt();
                total = tempData.readLong();
                
                // Runs only when both values were read; a payload that is too short skips it and
                // may leave count already set.
                mark();
            }
            catch (IOException e)
            {
            }
            finally
            {
                tempData.close();
            }
        }
        
        public final byte[] getPayload()
        {
           byte[] buf = null;
            
           DataWriter tempData = new DataWriter();
           
           try
           {
               tempData.writeInt(count);
               tempData.writeLong(total);
               
               buf = tempData.toByteArray();
           }
           catch (IOException e)
           {
              
           }
           finally
           {
               tempData.close();
           }
           
           // null when writing failed, otherwise the 12 bytes.
           return buf;
        }
  }
