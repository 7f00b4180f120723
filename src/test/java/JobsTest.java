/*
 * Plays each job from the keys, mostly through press, which presses, runs one step and releases,
 * and reads results from public fields or by reflection. NAME_ASCENDING keeps job01, which reads
 * the emulator's own canvas still at the sound prompt, ahead of job12, which drives that same
 * canvas to the menu and out of the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of shared/jobs.md, played with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameTest
{
	/** Starts a new game from the menu and lets the curtain open. */
	private CatwalkScene play() throws Exception
	{
		fresh();
		menu();
		open(0);
		until(12, 10);
		// Forty ticks let the opening run out before fire; job05 then finds started set.
		tick(40);
		press(fire);
		return g.game;
	}

	@Test
	public void job01StartUpLoadsShufflesSeedsAndAsksForSound()
	{
		// started was booted over a record store kept in memory, so it shows first-start values.
		g = started;
		assertEquals(5, g.state);
		assertEquals(1, g.saveSlots[0]);
		for (int i = 0; i < 20; i++)
		{
			// Slots 22 to 41, the last twenty of the 42, keep a kind in their low byte: even
			// entries 0 to 3, odd ones 4 to 7, so slot 23 (i = 1) must lie in 4..7.
			int kind = g.saveSlots[22 + i] & 0xff;
			assertTrue("slot " + i, (i & 1) == 0 ? kind < 4 : kind >= 4 && kind < 8);
		}
		assertEquals(10000, g.rankOf(0, 0));
		assertEquals("REX  ", g.menuLabel(0, 0));
		assertEquals(3000, g.rankOf(7, 0));
		assertEquals("ENABLE SOUND?", g.getString(0));
	}

	@Test
	public void job02SoundPromptSetsSoundThenTitleAndMenu() throws Exception
	{
		fresh();
		// Refusing sound leaves musicOn false, and the game passes state 6 on its way to the menu,
		// 7.
		press(SOFT_RIGHT);
		assertFalse(g.musicOn);
		until(6, 10);
		until(7, 60);
		// boot keeps the record store, so the prompt comes back and fire accepts it.
		boot();
		press(fire);
		assertTrue(g.musicOn);
		until(7, 80);
	}

	@Test
	public void job03MenuMovesOpensAndCyclesSound() throws Exception
	{
		fresh();
		press(SOFT_RIGHT);
		until(7, 80);
		press(down);
		press(SOFT_LEFT);
		until(15, 10);
		// Row 3's x is read after returning with width 480 and must stay the same while its label
		// changes length.
		g.width = 480;
		press(SOFT_RIGHT);
		until(7, 10);
		String[] items = (String[]) get(g, "items");
		int[] itemX = (int[]) get(g, "itemX");
		int offX = itemX[3];
		// Sound was refused at the prompt, so open's own fire turns it from off to music; two more
		// fires give effects, mode 2, then off.
		open(3);
		assertEquals("SOUND MUSIC", items[3]);
		assertTrue(g.musicOn);
		press(fire);
		assertEquals("SOUND EFFECTS", items[3]);
		assertEquals(2, g.mode);
		press(fire);
		assertEquals("SOUND OFF", items[3]);
		assertFalse(g.musicOn);
		assertEquals(offX, itemX[3]);
	}

	@Test
	public void job04NewGameAndTheOverwritePrompt() throws Exception
	{
		CatwalkScene scene = play();
		assertEquals(1, get(scene, "level"));
		// Slot 3 at 1, as saving sets it in job07, makes new game ask first: 0x1b is the question,
		// SOFT_RIGHT keeps the run and SOFT_LEFT starts afresh with slot 3 cleared.
		g.saveSlots[3] = 1;
		g.changeState(7);
		open(0);
		assertEquals(0x1b, g.state);
		press(SOFT_RIGHT);
		assertEquals(7, g.state);
		// listCursor is still on row 0, so fire alone reopens the question.
		press(fire);
		press(SOFT_LEFT);
		until(12, 10);
		assertEquals(0, g.saveSlots[3]);
	}

	@Test
	public void job05LevelPlaySteersEndsAndGoesOn() throws Exception
	{
		CatwalkScene scene = play();
		assertTrue((Boolean) get(scene, "started"));
		g.keyPressed(left);
		tick(3);
		g.keyReleased(left);
		assertTrue((Integer) get(scene, "offsetX") < 0);
		tick(40);
		assertTrue((Integer) get(scene, "distance") > 0);
		set(scene, "thresholdStage", 2);
		set(scene, "distance", get(scene, "levelLength"));
		// Reaching levelLength with thresholdStage 2 ends the level in scene state 101; fire moves
		// on to level 2 in state 100.
		tick(1);
		assertEquals(101, scene.state);
		press(fire);
		assertEquals(2, get(scene, "level"));
		assertEquals(100, scene.state);
		tick(40);
		press(fire);
		set(scene, "level", 10);
		set(scene, "thresholdStage", 2);
		set(scene, "distance", 1000);
		tick(1);
		// At level 10 the same finish and fire end in 103, not in 100 on a next level; health 0
		// later gives 102.
		press(fire);
		assertEquals(103, scene.state);
		scene.setState(100);
		tick(40);
		set(scene, "health", 0);
		tick(1);
		assertEquals(102, scene.state);
	}

	@Test
	public void job06MidLevelEventWonUnlocksOnceLostCostsHealth() throws Exception
	{
		CatwalkScene scene = play();
		g.saveSlots[22] = 0;
		set(scene, "distance", get(scene, "firstEventAt"));
		tick(1);
		assertEquals(0x1f, g.state);
		// SOFT_LEFT takes the event, state 110; timeLeft 1 ends it in one tick as a win, setting
		// bit 16 of slot 22, 0x10000.
		press(SOFT_LEFT);
		assertEquals(110, scene.state);
		set(scene, "timeLeft", 1);
		tick(1);
		assertEquals(0x10000, g.saveSlots[22]);
		press(fire);
		assertEquals(100, scene.state);
		assertEquals(12, g.state);
		int health = (Integer) get(scene, "health");
		g.saveSlots[23] = 1;
		set(scene, "distance", get(scene, "secondEventAt"));
		tick(1);
		press(SOFT_LEFT);
		assertEquals(111, scene.state);
		set(scene, "timeLeft", 1);
		tick(1);
		press(fire);
		// The lost second event costs 16 health and leaves slot 23 at 1, bit 16 unset.
		assertEquals(health - 16, get(scene, "health"));
		assertNotEquals(paint(10, 130), paint(10, 33));
		assertEquals(1, g.saveSlots[23]);
	}

	@Test
	public void job07PauseResumesOrSavesToMenu() throws Exception
	{
		CatwalkScene scene = play();
		// SOFT_RIGHT pauses (18) and again resumes (12); pausing then SOFT_LEFT saves to the menu,
		// setting slots 3 and 4 to 1.
		press(SOFT_RIGHT);
		assertEquals(18, g.state);
		press(SOFT_RIGHT);
		assertEquals(12, g.state);
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		until(7, 10);
		assertEquals(1, g.saveSlots[3]);
		assertEquals(1, g.saveSlots[4]);
	}

	@Test
	public void job08ContinueResumesTheRunOrPlaysAnEarlierLevel() throws Exception
	{
		play();
		set(g.game, "level", 3);
		set(g.game, "health", 40);
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		until(7, 10);
		open(1);
		until(32, 10);
		// Level 3 opens the list on row 2, so row r stands for level r + 1; fire resumes with the
		// saved health 40.
		assertEquals(2, get(g, "listCursor"));
		press(fire);
		until(12, 10);
		assertEquals(3, get(g.game, "level"));
		assertEquals(40, get(g.game, "health"));
		g.changeState(7);
		open(1);
		until(32, 10);
		// Up picks row 1, level 2; finishing it returns to the list, 32.
		press(up);
		press(fire);
		until(12, 10);
		CatwalkScene scene = g.game;
		assertEquals(2, get(scene, "level"));
		tick(40);
		press(fire);
		set(scene, "thresholdStage", 2);
		set(scene, "distance", get(scene, "levelLength"));
		tick(1);
		press(fire);
		until(32, 10);
		press(up);
		press(fire);
		until(12, 10);
		tick(40);
		press(fire);
		set(g.game, "health", 0);
		tick(1);
		press(fire);
		// A loss on such an earlier level leaves slot 3, the saved run, at 1.
		assertEquals(1, g.saveSlots[3]);
	}

	@Test
	public void job09HighScoreNameEntryAndTable() throws Exception
	{
		CatwalkScene scene = play();
		set(scene, "totalScore", 9500);
		set(scene, "health", 0);
		tick(1);
		press(fire);
		// 9500 ranks at row 1, under 10000 and above 9000, so name entry, 0x13, follows.
		until(0x13, 10);
		press(up);
		press(right);
		press(up);
		press(up);
		press(down);
		// These keys must spell "BA   " in the five-character name.
		press(fire);
		until(15, 10);
		assertEquals(1, get(g, "highlightIndex"));
		assertEquals(9500, g.rankOf(1, 0));
		assertEquals("BA   ", g.menuLabel(1, 0));
		// The insert at row 1 moves the old row 6, 4000, into row 7 and drops 3000.
		assertEquals(3000 + 1000, g.rankOf(7, 0));
	}

	@Test
	public void job10GalleryBrowsesAndShowsUnlockedPictures() throws Exception
	{
		fresh();
		menu();
		// Bit 16 of slot 23 unlocks the picture at cursor 1; cursor 0 stays locked and paints
		// 0xB860B8.
		g.saveSlots[23] |= 0x10000;
		open(2);
		until(0x1e, 10);
		int locked = paint(100, 230);
		// Left at cursor 0 must not wrap round.
		press(left);
		assertEquals(0, get(g, "cursor"));
		press(right);
		assertEquals(1, get(g, "cursor"));
		assertEquals(0xB860B8, locked);
		int[] picture = new int[1];
		Image.createImage("/GAL.png").getRGB(picture, 0, 1, 4, 48 + 14, 1, 1);
		assertEquals(picture[0] & 0xffffff, paint(100, 230));
		press(SOFT_RIGHT);
		until(7, 10);
	}

	@Test
	public void job11HelpAndAboutScrollAndGoBack() throws Exception
	{
		fresh();
		menu();
		open(4);
		until(8, 10);
		press(down);
		press(down);
		assertEquals(2, get(g.textPanel, "top"));
		press(up);
		assertEquals(1, get(g.textPanel, "top"));
		paint(0, 0);
		press(SOFT_RIGHT);
		until(7, 10);
		open(5);
		until(10, 10);
		press(SOFT_RIGHT);
		until(7, 10);
	}

	@Test
	public void job12ExitLeavesTheGame() throws Exception
	{
		g = started;
		menu();
		open(6);
		assertFalse(g.running);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void job13SlotsAndScoresSurviveARestart() throws Exception
	{
		fresh();
		g.saveSlots[7] = 4321;
		g.addEntry(20000, "ANNA ", 0);
		// saveStats writes record 1, and boot's constructor reads it back.
		g.saveStats();
		boot();
		assertEquals(4321, g.saveSlots[7]);
		assertEquals(20000, g.rankOf(0, 0));
		assertEquals("ANNA ", g.menuLabel(0, 0));
	}
}
