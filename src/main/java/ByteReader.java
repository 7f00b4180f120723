/**
 * Reads big-endian values from a resource's bytes.
 */
public final class ByteReader
{
	public byte[] data;
	public int pos;

	public ByteReader(byte[] data)
	{
		this.data = data;
	}

	public final byte readByte()
	{
		return data[pos++];
	}

	/** The next byte as 0 to 255. */
	public final int nextByte()
	{
		return data[pos++] & 0xff;
	}

	public final short readShort()
	{
		return (short) (nextByte() << 8 | nextByte());
	}

	public final int readInt()
	{
		return readShort() << 16 | readShort() & 0xffff;
	}

	public final void skip(int n)
	{
		pos += n;
	}
}
