import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the game screen, shows it and runs its loop.
 */
public final class GameMIDlet extends MIDlet
{
	private GameScreen screen;

	protected void startApp()
	{
		if (screen == null)
		{
			screen = new GameScreen();
			screen.midlet = this;
			screen.initGame();
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected void pauseApp()
	{
		screen.pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		screen.running = false;
	}
}
