/*
 * Connection contract for DataBuffers: acquire by size or wrap existing bytes, then release or
 * recycle them, with pool size and buffer counts.
 */
package javax.microedition.connection;

public interface BufferManager extends Connection {

    public DataBuffer acquire(int size);
    
    public DataBuffer acquire(int size, String edgeCaseHack);
    
    public DataBuffer wrap(byte[] data, int size);
    
    public DataBuffer wrap(byte[] data, int size, String edgeCaseHack);
    
    public void release(DataBuffer db);
    
    public void recycle(DataBuffer db);
    
    public int getPoolSize();
    
    public int getBufferCount();
}
