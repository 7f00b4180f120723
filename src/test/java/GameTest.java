import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless mode, as the README's phone does, and drives
 * canvases through their own key handlers and update ticks.
 */
public abstract class GameTest
{
	static GameMIDlet midlet;
	static GameScreen started;
	static int fire, up, down, left, right;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	GameScreen g;

	@BeforeClass
	public static void emulator() throws Exception
	{
		if (midlet != null)
		{
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
		for (int i = 0; i < 400 && (started == null || started.state != 5); i++)
		{
			Thread.sleep(50);
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			started = midlet == null ? null : (GameScreen) Display.getDisplay(midlet).getCurrent();
		}
		started.running = false;
		Thread.sleep(300);
		fire = started.getKeyCode(Canvas.FIRE);
		up = started.getKeyCode(Canvas.UP);
		down = started.getKeyCode(Canvas.DOWN);
		left = started.getKeyCode(Canvas.LEFT);
		right = started.getKeyCode(Canvas.RIGHT);
	}

	/** A new canvas over the saved record store, loaded up to the sound prompt. */
	GameScreen boot() throws Exception
	{
		g = new GameScreen();
		g.midlet = midlet;
		g.initGame();
		until(5, 200);
		return g;
	}

	/** A first start: no saved record. */
	GameScreen fresh() throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore("save");
		}
		catch (Exception e)
		{
		}
		return boot();
	}

	/** Sound on, then ticks on to the main menu. */
	GameScreen menu() throws Exception
	{
		press(SOFT_LEFT);
		until(7, 200);
		return g;
	}

	void tick(int n)
	{
		for (int i = 0; i < n; i++)
		{
			g.step();
		}
	}

	void until(int state, int ticks)
	{
		for (int i = 0; i < ticks && g.state != state; i++)
		{
			g.step();
		}
		org.junit.Assert.assertEquals(state, g.state);
	}

	void press(int keyCode)
	{
		g.keyPressed(keyCode);
		g.step();
		g.keyReleased(keyCode);
	}

	/** Opens the main menu row. */
	void open(int row)
	{
		while ((Integer) get(g, "listCursor") > row)
		{
			press(up);
		}
		while ((Integer) get(g, "listCursor") < row)
		{
			press(down);
		}
		press(fire);
	}

	/** Paints the canvas off screen and returns the pixel at x, y. */
	int paint(int x, int y)
	{
		Image image = Image.createImage(g.width, g.height);
		g.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static Object get(Object o, String name)
	{
		try
		{
			return field(o, name).get(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value)
	{
		try
		{
			field(o, name).set(o, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws Exception
	{
		for (Class c = o.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
				{
					throw e;
				}
			}
		}
	}
}
