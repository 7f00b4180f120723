import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A music or effect clip: a MIDI player over a resource.
 */
public final class SoundClip
{
	private Player player;

	public SoundClip(InputStream in)
	{
		try
		{
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
		}
		catch (Exception e)
		{
			System.out.println("clip: " + e);
			player = null;
		}
	}

	/** Plays the clip from its start, loops times, or for ever with -1. */
	public final void play(int loops)
	{
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception e)
		{
			System.out.println("clip: " + e);
		}
	}

	public final void play()
	{
		play(1);
	}

	public final void stop()
	{
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
		}
		catch (Exception e)
		{
			System.out.println("clip: " + e);
		}
	}
}
