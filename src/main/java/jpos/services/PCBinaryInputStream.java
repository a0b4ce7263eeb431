/*
 * Bytes come from a DataInputStream over a buffered file or a byte array, and readShort and
 * readInt assemble them low byte first.
 */
package jpos.services;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads the little-endian values of a PC (Windows) binary file such as a BMP.
 */
public class PCBinaryInputStream extends FilterInputStream
{
	public PCBinaryInputStream(File file) throws IOException
	{
		super(new DataInputStream(new BufferedInputStream(new FileInputStream(file))));
	}

	public PCBinaryInputStream(byte[] data) throws IOException
	{
		super(new DataInputStream(new ByteArrayInputStream(data)));
	}

	public byte readByte() throws IOException
	{
		return ((DataInputStream) in).readByte();
	}

	public short readShort() throws IOException
	{
		int b0 = readByte() & 0xff;
		// Low byte first: the bytes 34 12 give 0x1234.
		return (short) (b0 | (readByte() & 0xff) << 8);
	}

	public int readInt() throws IOException
	{
		int b0 = readShort() & 0xffff;
		// The mask keeps the low short's sign from filling the upper half: shorts 0x5678 then
		// 0x1234 give 0x12345678.
		return b0 | (readShort() & 0xffff) << 16;
	}

	public void readByteArray(byte[] data) throws IOException
	{
		((DataInputStream) in).readFully(data);
	}
}
