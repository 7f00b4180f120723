import javax.microedition.lcdui.Image;

/**
 * The start-up logo: frames of sprite groups cut from the logo sheet. The resource holds the
 * logo's width, height and origin (shorts), the frame count (byte), then per frame its duration
 * (byte), offset x and y (shorts), part count (byte), data length (short) and the data that
 * GameScreen.paint reads.
 */
public final class LogoAnim
{
	public Image image;
	public ByteReader data;
	public int count, index, frame;
	public boolean forward, running;
	public int[] durations, offX, offY, frameOffsets, frameParts;
	public boolean[] layerVisible = new boolean[64];
	public int logoW, logoH, originX, originY;
	public int curOffX, curOffY;

	/** Reads the frames; the logo fits in w by h, its origin moved by x, y; layers below n show. */
	public LogoAnim(ByteReader data, int x, int y, int w, int h, int n)
	{
		this.data = data;
		logoW = Math.min(w, data.readShort());
		logoH = Math.min(h, data.readShort());
		originX = x + data.readShort();
		originY = y + data.readShort();
		count = data.nextByte();
		durations = new int[count];
		offX = new int[count];
		offY = new int[count];
		frameOffsets = new int[count];
		frameParts = new int[count];
		for (int i = 0; i < count; i++)
		{
			durations[i] = data.nextByte();
			offX[i] = data.readShort();
			offY[i] = data.readShort();
			frameParts[i] = data.nextByte();
			int length = data.readShort();
			frameOffsets[i] = data.pos;
			data.skip(length);
		}
		for (int i = 0; i < n && i < 64; i++)
		{
			layerVisible[i] = true;
		}
	}

	/** Counts the frame down and moves on to the next frame with a duration, stopping at the last. */
	public final void step()
	{
		if (running && --frame > 0)
		{
			return;
		}
		int next = index;
		if (running)
		{
			do
			{
				next += forward ? 1 : -1;
			}
			while (next >= 0 && next < count && durations[next] == 0);
		}
		if (next >= 0 && next < count)
		{
			index = next;
			frame = durations[index];
			curOffX = offX[index];
			curOffY = offY[index];
		}
	}
}
