/*
 * Buffers bytes in one array whose live part runs from getStart for getLength bytes. append writes
 * after that part, first sliding it to index 0 or growing the array when it would pass the end,
 * and consume moves the start forward. Readers use getData with getStart and getLength rather than
 * a copy.
 */
package com.Melberel.ipcameraviewer.model;

/** A byte queue backed by a growable array */
public class ByteQueue
{
	private byte data[];
	private int start = 0;
	private int length = 0;
	
	public ByteQueue(int size)
	{
		data = new byte[size];
	}
	
	public void append(byte[] buffer, int start, int size)
	{
		int newLength = length + size;
		if (newLength > data.length)
		{
			// Grows to at least double: a 16-byte array holding 10 bytes that gets 20 more becomes
			// 32 bytes, with the live bytes moved to index 0.
			ensureCapacity(Math.max((data.length << 1), newLength));
		}
		else if (this.start + newLength > data.length)
		{
			// Move the current bytes back to the beginning
			System.arraycopy(data, this.start, data, 0, length);
			this.start = 0;
		}
		System.arraycopy(buffer, start, data, this.start + length, size);
		length = newLength;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int getStart()
	{
		return start;
	}
	
	public void consume(int bytesConsumed)
	{
		start += bytesConsumed;
		length -= bytesConsumed;
		
		// An emptied queue drops an array above 1024 bytes for a 32-byte one; reset keeps the
		// array as it is.
		if (length == 0 && data.length > 1024)
		{
			// Shrink the array
			data = new byte[32];
			start = 0;
		}
	}
	
	public void ensureCapacity(int minCapacity)
	{
		byte[] newData = new byte[Math.max(minCapacity, length)];
		System.arraycopy(data, start, newData, 0, length);
		data = newData;
		start = 0;
	}
	
	@Override
	public String toString()
	{
		return new String(data, start, length);
	}

	public void reset() {
		start = 0;
		length = 0;
	}
}
