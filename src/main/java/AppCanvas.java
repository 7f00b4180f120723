import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under GameScreen: the game loop, the key flags, resource loading and the
 * record-store save of the slots and the score table.
 */
public abstract class AppCanvas extends Canvas implements Runnable
{
	public int width, height;
	public int state;
	public boolean ready;
	public boolean running;
	public MIDlet midlet;
	public String version = "1.0.0";
	public int[] saveSlots = new int[42];
	private int[][] scores = new int[1][8];
	private String[][] names = new String[1][8];

	public boolean upPressed, downPressed, upHeld, downHeld;
	public boolean leftHeld, rightHeld, leftHeld2, rightHeld2;
	public boolean firePressed, fireKey2, softLeftPressed, softRightPressed;
	public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
	public boolean keyUp, keyDown, keyLeft, keyRight, keyFire;
	/** Presses since the last step, a bit a pressed flag in the order step() sets them. */
	private int presses;

	public SoundClip collectSound, hitSound, healSound, bumpSound, extraSound;

	private Random random = new Random();

	public AppCanvas()
	{
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		for (int i = 0; i < 8; i++)
		{
			names[0][i] = "";
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < saveSlots.length; i++)
				{
					saveSlots[i] = in.readInt();
				}
				for (int i = 0; i < 8; i++)
				{
					scores[0][i] = in.readInt();
					names[0][i] = in.readUTF();
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("load: " + e);
		}
	}

	public abstract void update();

	public abstract void pauseGame();

	/** Starts the loop: 20 updates and repaints a second. */
	public final void start()
	{
		running = true;
		new Thread(this).start();
	}

	public final void run()
	{
		while (running)
		{
			long next = System.currentTimeMillis() + 50;
			if (ready)
			{
				step();
				repaint();
				serviceRepaints();
			}
			long wait = next - System.currentTimeMillis();
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One update. The presses that came before it count for it and for the paint after it, and no
	 * longer. Key events wait until the update ends.
	 */
	public final synchronized void step()
	{
		upPressed = (presses & 1) != 0;
		downPressed = (presses & 2) != 0;
		upHeld = (presses & 4) != 0;
		downHeld = (presses & 8) != 0;
		firePressed = (presses & 16) != 0;
		fireKey2 = (presses & 32) != 0;
		softLeftPressed = (presses & 64) != 0;
		softRightPressed = (presses & 128) != 0;
		presses = 0;
		update();
	}

	protected void hideNotify()
	{
		pauseGame();
	}

	protected void keyPressed(int keyCode)
	{
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode)
	{
		setKey(keyCode, false);
	}

	protected synchronized void keyRepeated(int keyCode)
	{
		int action = gameAction(keyCode);
		presses |= action == UP ? 4 : action == DOWN ? 8 : 0;
	}

	private int gameAction(int keyCode)
	{
		try
		{
			return getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	/** Held flags follow the key; a press is kept here for the next step. */
	private synchronized void setKey(int keyCode, boolean down)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			switch (keyCode - KEY_NUM0)
			{
				case 0: key0 = down; break;
				case 1: key1 = down; break;
				case 2: key2 = down; break;
				case 3: key3 = down; break;
				case 4: key4 = down; leftHeld2 = down; break;
				case 5: key5 = down; presses |= down ? 32 : 0; break;
				case 6: key6 = down; rightHeld2 = down; break;
				case 7: key7 = down; break;
				case 8: key8 = down; break;
				default: key9 = down; break;
			}
			return;
		}
		if (keyCode == -6 || keyCode == -7)
		{
			presses |= !down ? 0 : keyCode == -6 ? 64 : 128;
			return;
		}
		switch (gameAction(keyCode))
		{
			case UP: keyUp = down; presses |= down ? 1 : 0; break;
			case DOWN: keyDown = down; presses |= down ? 2 : 0; break;
			case LEFT: keyLeft = down; leftHeld = down; break;
			case RIGHT: keyRight = down; rightHeld = down; break;
			case FIRE: keyFire = down; presses |= down ? 16 : 0; break;
			default: break;
		}
	}

	public final void clearKeys()
	{
		upPressed = downPressed = upHeld = downHeld = false;
		leftHeld = rightHeld = leftHeld2 = rightHeld2 = false;
		firePressed = fireKey2 = softLeftPressed = softRightPressed = false;
		key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
		keyUp = keyDown = keyLeft = keyRight = keyFire = false;
	}

	/** 0 <= r < n; 0 for n <= 0. */
	public final int nextInt(int n)
	{
		return n <= 0 ? 0 : random.nextInt(n);
	}

	/** Sine of an angle in degrees, fixed point times 256. */
	public static int sin(int angle)
	{
		return (int) (Math.sin(Math.toRadians(angle)) * 256);
	}

	public final Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The second colour sheet of a font, or the first where there is none. */
	public final Image loadSheet(String name, String alt)
	{
		Image sheet = loadImage(alt);
		return sheet != null ? sheet : loadImage(name);
	}

	public final ByteReader openReader(String name)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return new ByteReader(out.toByteArray());
		}
		catch (Exception e)
		{
			throw new RuntimeException("resource " + name + ": " + e);
		}
	}

	public final SoundClip loadSound(String name)
	{
		return new SoundClip(getClass().getResourceAsStream("/" + name + ".mid"));
	}

	public final LogoAnim loadLogo(String name, int x, int y, int w, int h, int layers)
	{
		return new LogoAnim(openReader(name), x, y, w, h, layers);
	}

	public final StatCounter loadStat(String name, int value)
	{
		return new StatCounter(name, value);
	}

	/** Leaves the game. */
	public final void runOption()
	{
		running = false;
		midlet.notifyDestroyed();
	}

	/** A short tone, in the effects mode with sound on. */
	public final void playBeep()
	{
		GameScreen game = (GameScreen) this;
		if (game.mode == 2 && game.musicOn)
		{
			try
			{
				Manager.playTone(84, 60, 80);
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Inserts the score in order; returns its row, or -1 when it did not enter. */
	public final int addEntry(int score, String name, int table)
	{
		int[] s = scores[table];
		String[] n = names[table];
		for (int row = 0; row < s.length; row++)
		{
			if (score >= s[row])
			{
				System.arraycopy(s, row, s, row + 1, s.length - 1 - row);
				System.arraycopy(n, row, n, row + 1, n.length - 1 - row);
				s[row] = score;
				n[row] = name;
				return row;
			}
		}
		return -1;
	}

	public final int rankOf(int row, int table)
	{
		return scores[table][row];
	}

	public final String menuLabel(int row, int table)
	{
		return names[table][row];
	}

	/** Writes the slots and the score table to the record store. */
	public final void saveStats()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < saveSlots.length; i++)
			{
				out.writeInt(saveSlots[i]);
			}
			for (int i = 0; i < 8; i++)
			{
				out.writeInt(scores[0][i]);
				out.writeUTF(names[0][i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("save: " + e);
		}
	}
}
