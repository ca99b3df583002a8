/*
 * Byte buffer that is readable and writable through DataInput and DataOutput, with append, set
 * length, raw put, reset, and size and capacity queries.
 */
package javax.microedition.connection;

import java.io.DataInput;
import java.io.DataOutput;

public interface DataBuffer extends DataInput, DataOutput {
    
    public void append(DataBuffer data);
    
    public void setLength(int length);
    
    public byte[] toBytes();
    
    public int getCapacity();
    
    public int getSize();
    
    public void reset();
    
    public String getEncoding();
    
    public void setType(String type);
    
    public void put(byte[] data, int offset, int length);
}
