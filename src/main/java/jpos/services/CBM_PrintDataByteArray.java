/*
 * Builds printer output as a list of byte-array chunks. Each append adds one chunk, insert splices
 * single-byte chunks after a given chunk, and getBytes concatenates them all into one array.
 * length keeps a running byte count that append and insert update.
 */
package jpos.services;

import java.util.Vector;

public class CBM_PrintDataByteArray {

    /**
        Printer Byte Array 
    **/
    Vector byteArray = null;
    /**
     * Running total of bytes appended or inserted; length() returns it as is, while getBytes
     * recounts it from the chunks.
     */
    int length = 0;

    public CBM_PrintDataByteArray() {
        byteArray = new Vector();
        length = 0;
    }
    
    public CBM_PrintDataByteArray(byte[] array) {
        byteArray = new Vector();
        length = 0;
        append(array);
    }
    
    public byte[] getBytes() {
        // PrintData replaces and removes chunks through byteArray directly, so the size is counted
        // again here rather than taken from length.
        length = 0;
        for(int i=0;i<byteArray.size();i++) {
            length += ((byte[])byteArray.elementAt(i)).length;
        }
        byte[] array = new byte[length];
        int pos = 0;
        for(int i=0;i<byteArray.size();i++) {
            byte[] data = (byte[])byteArray.elementAt(i);
            for(int j=0;j<data.length;j++) {
                array[pos++]= data[j];
            }
        }
        return array;
    }
    
    /**
     * pos counts chunks, not bytes: chunks 0 to pos stay first, then each byte of data becomes its
     * own chunk. For chunks [A,B], insert(0,{x,y}) gives [A,x,y,B]. pos must be below the chunk
     * count, or elementAt throws.
     */
    public void insert(int pos,byte[] data) {
        Vector tmpVetor = new Vector();
        for(int i=0;i<=pos;i++) {
            tmpVetor.addElement(byteArray.elementAt(i));
        }
        
        for(int i=0;i<data.length;i++) {
            tmpVetor.addElement(new byte[] {data[i]});
        }
        
        for(int i=pos+1;i<byteArray.size();i++) {
            tmpVetor.addElement(byteArray.elementAt(i));
        }
        
        length += data.length;
        byteArray = tmpVetor;
        
    }
    
    public void append(byte b) {
        
        byte[] tmpBytes = new byte[1];
        tmpBytes[0] = b;
        byteArray.addElement(tmpBytes);
        length++;
        
    }
    
    /**
     * The array is stored by reference, so changing it after the append changes what getBytes
     * returns; a null array is ignored.
     */
    public void append(byte[] array) {
        if(array != null) {
            byteArray.addElement(array);
            length += array.length;
        }
    }
    
    /**
     * Values above 255 are dropped silently. Values from 128 to 255 keep their bit pattern as a
     * signed byte, e.g. 200 becomes -56 (0xC8), and negative values are cast directly.
     */
    public void append(int value) {
        if(value>255) {
            return;
        }
        byte tempByte = 0 ;
        if(value>127) {
            tempByte = (byte)(value-256);
        } else {
            tempByte = (byte)value;
        }
        append(tempByte);
        
    }

    /**
     * Characters and strings are encoded with the platform default charset of String.getBytes, so
     * one non-ASCII char can append more than one byte.
     */
    public void append(char ch) {
        
        char[] array = new char[1];
        array[0] = ch;
        append((new String(array)).getBytes());
        
    }
    
    public void append(String str) {
        append(str.getBytes());
    }

    
    public int length() {
        return length;
    }
    
}
