/*
 * Abstract holder whose subclasses get and set a raw byte payload.
 */
package unnamed;

public abstract class Payload {
    public abstract byte[] getPayload();
    
    public abstract void setPayload(byte[] payload);
}
