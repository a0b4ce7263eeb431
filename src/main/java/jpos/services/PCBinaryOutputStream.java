package jpos.services;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values little-endian, as a PC (Windows) binary file such as a BMP holds them.
 */
public class PCBinaryOutputStream extends FilterOutputStream
{
	public PCBinaryOutputStream(OutputStream out)
	{
		super(out);
	}

	public void writeByte(byte value) throws IOException
	{
		out.write(value);
	}

	public void writeShort(short value) throws IOException
	{
		writeByte((byte) value);
		writeByte((byte) (value >> 8));
	}

	public void writeInt(int value) throws IOException
	{
		writeShort((short) value);
		writeShort((short) (value >> 16));
	}
}
