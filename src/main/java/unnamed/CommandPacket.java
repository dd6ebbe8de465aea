/*
 * Holds one network result: a command byte, its raw payload and the Request it answers.
 * GameCanvas.run switches on the command and may re-enqueue the owner.
 */
package unnamed;

public final class CommandPacket {

    private byte command;
    private byte[] payload;
    private Request  owner;

    public final Request  getOwner()   { return owner;   }
    public final byte getCommand() { return command; }
    public final byte[] getPayload() { return payload; }

    public final void setOwner(Request value)     { owner   = value;   }
    public final void setPayload(byte[] value)  { payload = value; }
    public final void setCommand(byte value)  { command = value; }
}
