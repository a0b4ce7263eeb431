package jpos.services;

/**
 * One asynchronous output job: the bytes to write and the OutputID the application was given.
 */
public class AsyncDataStructure
{
	private final byte[] data;
	private final int outputID;

	public AsyncDataStructure(byte[] data, int outputID)
	{
		this.data = data;
		this.outputID = outputID;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getOutputID()
	{
		return outputID;
	}
}
