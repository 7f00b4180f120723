/*
 * Checks the rules the jobs depend on, mostly by setting scene or mini-game fields through
 * reflection and taking single steps. level gives every scene check the same start: a seeded
 * random, state 12 entered directly, the opening run out and an empty walk. mini then forces a
 * mini-game state, and verdict reads its outcome from the return to scene state 100, slot 22 and
 * health.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on: the score table, the key flags, wrapping, the scene's pickups,
 * edges, combos and events, and the mini-games' wins and losses.
 */
public class RulesTest extends GameTest
{
	private CatwalkScene scene;

	/** A running level 1 with the curtain open and no items on the walk. */
	private void level() throws Exception
	{
		fresh();
		set(g, "random", new Random(7));
		// changeState(12) skips the menu; the seeded random makes spawns repeat from run to run.
		g.changeState(12);
		scene = g.game;
		tick(40);
		press(fire);
		clearItems();
	}

	private void clearItems()
	{
		int[] types = (int[]) get(scene, "targetType");
		for (int i = 0; i < types.length; i++)
		{
			// Type 0 empties each item slot, and the large spawnTimer holds new items back for the
			// length of a check.
			types[i] = 0;
		}
		set(scene, "spawnTimer", 1000);
	}

	private int field(String name)
	{
		return (Integer) get(scene, name);
	}

	/** Puts an item of the type at the model's feet and takes one tick. */
	private void pickUp(int type)
	{
		clearItems();
		// The item goes one pixel above the feet line, trackY + frameHeight - cellHeight / 2: e.g.
		// 100 + 40 - 8 = 132 gives targetY 131, with offsetX 0 so the model stands at centerX.
		int feet = field("trackY") + field("frameHeight") - (field("cellHeight") >> 1);
		((int[]) get(scene, "targetType"))[0] = type;
		((int[]) get(scene, "targetX"))[0] = field("centerX");
		((int[]) get(scene, "targetY"))[0] = feet - 1;
		set(scene, "offsetX", 0);
		set(scene, "hitFlash", 0);
		tick(1);
		// A cleared type is how a taken pickup shows.
		assertEquals("type " + type + " taken", 0, ((int[]) get(scene, "targetType"))[0]);
	}

	@Test
	public void scoreTableInsertsInOrderAndDropsTheLast() throws Exception
	{
		fresh();
		// Row 7 of the default table holds 3000, so 2999 gets -1, while 3000 ties it and, as
		// addEntry takes the first row whose score is not above it, goes in there and pushes the
		// old 3000 out.
		assertEquals(-1, g.addEntry(2999, "LOW  ", 0));
		assertEquals(7, g.addEntry(3000, "TIE  ", 0));
		assertEquals("TIE  ", g.menuLabel(7, 0));
		// 9000 ties JIMMY in row 1 and goes above it, moving JIMMY to row 2 and row 6's 4000 to
		// row 7, which drops TIE.
		assertEquals(1, g.addEntry(9000, "NEW  ", 0));
		assertEquals("JIMMY", g.menuLabel(2, 0));
		assertEquals(9000, g.rankOf(2, 0));
		assertEquals(4000, g.rankOf(7, 0));
	}

	@Test
	public void keyFlagsHeldFollowTheKeyAPressCountsForTheNextStepAndItsPaintOnly() throws Exception
	{
		fresh();
		g.keyPressed(left);
		// Held flags change inside the key handler, before any step.
		assertTrue(g.leftHeld && g.keyLeft);
		g.keyReleased(left);
		assertFalse(g.leftHeld || g.keyLeft);
		g.keyPressed(Canvas.KEY_NUM5);
		g.keyReleased(Canvas.KEY_NUM5);
		// Pressed and released between steps, key 5 leaves key5 false, but its bit 32 waits in
		// presses until step turns it into fireKey2.
		assertFalse(g.fireKey2 || g.key5);
		g.step();
		assertTrue(g.fireKey2);
		g.keyPressed(Canvas.KEY_NUM4);
		assertTrue(g.key4 && g.leftHeld2);
		g.clearKeys();
		assertFalse(g.fireKey2 || g.key4 || g.leftHeld2);
		g.saveSlots[4] = 1;
		g.changeState(32);
		press(down);
		press(fire);
		assertEquals(32, g.state);
		press(up);
		assertEquals(32, g.state);
		// The step inside press(up) rebuilt the pressed flags from presses holding only up, so
		// firePressed is false.
		assertFalse(g.firePressed);
		g.keyPressed(fire);
		g.keyReleased(fire);
		// A fire pressed and released between two steps still counts in the next one.
		g.step();
		until(12, 10);
		fresh();
		menu();
		open(1);
		until(15, 10);
		// At 208 pixels high the table is painted after each move, and the cursor must keep its
		// row across a tick with no key.
		g.height = 208;
		paint(0, 0);
		press(down);
		paint(0, 0);
		assertEquals(1, get(g, "cursor"));
		tick(1);
		paint(0, 0);
		assertEquals(1, get(g, "cursor"));
		press(up);
		paint(0, 0);
		assertEquals(0, get(g, "cursor"));
	}

	@Test
	public void wrapBreaksAtSpacesAndMarkers() throws Exception
	{
		fresh();
		// In the source "\\N" is a backslash then N, the break marker; two in a row give the empty
		// middle line.
		assertArrayEquals(new String[] {"AB", "", "CD"}, g.wrapText("AB\\N\\NCD", 200, 16, 0));
		// The width holds "ONE TWO" with 2 to spare, so breaks fall at the spaces after TWO and
		// THREE.
		String[] lines = g.wrapText("ONE TWO THREE FOUR", g.measureText("ONE TWO", 1, false) + 2, 16, 0);
		assertArrayEquals(new String[] {"ONE TWO", "THREE", "FOUR"}, lines);
	}

	@Test
	public void glyphsAreDrawnWholeAndAloneFromTheirCells() throws Exception
	{
		fresh();
		short[] smallY = (short[]) get(g, "smallOffsetY"), bigY = (short[]) get(g, "bigOffsetY"), bigX = (short[]) get(g, "bigGlyphX");
		byte[] smallAdvance = (byte[]) get(g, "smallAdvance"), bigAdvance = (byte[]) get(g, "bigAdvance");
		int w = (Byte) get(g, "bigGlyphsPerRow");
		for (String sheet : new String[] {"FS1", "FS2", "FB1", "FB2"})
		{
			boolean big = sheet.startsWith("FB");
			Image image = Image.createImage("/" + sheet + ".png");
			for (int ch = '!'; ch < 256; ch++)
			{
				if ((big ? bigAdvance : smallAdvance)[ch] != 0)
				{
					// Each glyph with a non-zero advance is checked in its cell: big sheets at the
					// x and y tables, small ones at x 0 with the small y table, all w wide.
					alone(image, big ? bigX[ch] : 0, big ? bigY[ch] : smallY[ch], w, big ? g.bigLineHeight : g.lineHeight);
				}
			}
		}
		// The "1" of the digit strip within the width CatwalkScene.drawNumber gives it.
		alone(Image.createImage("/D.png"), 0, 18, 14 - 6, 18);
	}

	/** No pixel of the cell touches one outside it: the glyph is all inside, its neighbours out. */
	private static void alone(Image sheet, int x, int y, int w, int h)
	{
		for (int py = y - 1; py <= y + h; py++)
		{
			for (int px = x - 1; px <= x + w; px++)
			{
				// Only opaque pixels on the one-pixel ring round the cell are checked, against
				// themselves and their eight neighbours; an opaque neighbour inside means glyph
				// and ring touch.
				boolean ring = px < x || px == x + w || py < y || py == y + h;
				if (!ring || !opaque(sheet, px, py))
				{
					continue;
				}
				for (int q = 0; q < 9; q++)
				{
					int qx = px + q % 3 - 1, qy = py + q / 3 - 1;
					boolean inside = qx >= x && qx < x + w && qy >= y && qy < y + h;
					assertFalse(px + "," + py + " touches the cell at " + x + "," + y, inside && opaque(sheet, qx, qy));
				}
			}
		}
	}

	private static boolean opaque(Image sheet, int x, int y)
	{
		int[] argb = new int[1];
		if (x < 0 || y < 0 || x >= sheet.getWidth() || y >= sheet.getHeight())
		{
			return false;
		}
		sheet.getRGB(argb, 0, 1, x, y, 1, 1);
		// Any non-zero alpha counts as opaque; outside the image nothing does.
		return argb[0] >>> 24 != 0;
	}

	@Test
	public void pickupsChangeHealthScoreSpeedAndControls() throws Exception
	{
		level();
		set(scene, "health", 90);
		// Type 1 gives 90 + 5 = 95 health; type 2 adds 100; after type 3 sets multiplier 2, type 2
		// adds 200 for 300.
		pickUp(1);
		assertEquals(95, field("health"));
		pickUp(2);
		assertEquals(100, scene.getScore());
		pickUp(3);
		assertEquals(2, field("multiplier"));
		pickUp(2);
		assertEquals(300, scene.getScore());
		// Type 7 takes the 5 back, type 8 sets baseSpeed 4 and type 6 brings it to 2.
		pickUp(7);
		assertEquals(90, field("health"));
		pickUp(8);
		assertEquals(4, field("baseSpeed"));
		pickUp(6);
		assertEquals(2, field("baseSpeed"));
		// Type 9 stuns; with hitFlash cleared, left then raises offsetX.
		pickUp(9);
		assertTrue(field("stunTimer") > 0);
		set(scene, "hitFlash", 0);
		int x = field("offsetX");
		g.keyPressed(left);
		tick(1);
		g.keyReleased(left);
		assertTrue("stunned controls are swapped", field("offsetX") > x);
		assertEquals(5, field("hitCount"));
	}

	@Test
	public void edgesWarnThreeTimesThenTheBalanceGaugeDecides() throws Exception
	{
		level();
		// A push 5 past -limit must come back clamped to -limit.
		int limit = field("centerOffset") - field("edgeMargin");
		for (int falls = 0; falls < 3; falls++)
		{
			while (g.state == 12)
			{
				set(scene, "offsetX", -limit - 5);
				set(scene, "hitFlash", 0);
				tick(1);
			}
			assertEquals(-limit, field("offsetX"));
			assertEquals(0x1f, g.state);
			press(fire);
			assertEquals(105, scene.state);
			set(scene, "progress", 1);
			set(scene, "timeLeft", 0);
			set(scene, "cursorX", field("gaugeMargin") + 5);
			// progress 1, timeLeft 0 and cursorX 5 inside gaugeMargin end the gauge in a win shown
			// through 0x1f; fire returns to 100.
			tick(1);
			assertEquals(0x1f, g.state);
			press(fire);
			assertEquals(100, scene.state);
		}
		int health = field("health");
		while (scene.state == 100)
		{
			set(scene, "offsetX", -limit - 5);
			set(scene, "hitFlash", 0);
			tick(1);
		}
		// After three warned falls the fourth opens the gauge, 105, with no 0x1f.
		assertEquals("no warning after three falls", 12, g.state);
		assertEquals(105, scene.state);
		set(scene, "timeLeft", 0);
		set(scene, "cursorX", 0);
		set(scene, "cursorDir", -1);
		// cursorX 0 moving left ends outside the margin, a loss costing 16.
		tick(1);
		press(fire);
		assertEquals(health - 16, field("health"));
	}

	@Test
	public void centredWalkingBuildsCombosAndLeavingBreaksThem() throws Exception
	{
		level();
		set(scene, "thresholdStage", 2);
		set(scene, "swayBase", 0);
		// Each tick keeps offsetX 0 and swayTimer 10; 200 ticks must build comboCount to 3 and
		// score to 30 at least.
		for (int i = 0; i < 200; i++)
		{
			set(scene, "offsetX", 0);
			set(scene, "swayTimer", 10);
			tick(1);
		}
		assertTrue(field("comboCount") >= 3);
		assertTrue(scene.getScore() >= 30);
		set(scene, "offsetX", field("centerTolerance") + 10);
		set(scene, "comboGap", 0);
		set(scene, "distance", field("distance") + 1);
		// Past centerTolerance, with comboGap 0 and distance moved by one, the next tick breaks
		// the combo.
		tick(1);
		assertEquals(0, field("comboCount"));
	}

	@Test
	public void eventRewardIsGrantedOnce() throws Exception
	{
		level();
		// Slot 22 already has bit 16, so the event shows no icon (-1), SOFT_RIGHT declines it, and
		// even a forced win leaves slot and icon unchanged.
		g.saveSlots[22] = 0x10000;
		set(scene, "distance", get(scene, "firstEventAt"));
		tick(1);
		assertEquals(-1, get(g, "iconId"));
		press(SOFT_RIGHT);
		assertEquals(100, scene.state);
		set(scene, "thresholdStage", 1);
		scene.setState(110);
		set(scene, "timeLeft", 1);
		tick(1);
		assertEquals(-1, get(g, "iconId"));
		assertEquals(0x10000, g.saveSlots[22]);
	}

	/** Starts mini-game state 113 to 117 as the event's yes does and ticks to its verdict. */
	private MiniGameScreen mini(int kind) throws Exception
	{
		level();
		set(scene, "thresholdStage", 1);
		g.saveSlots[22] = 0;
		// States 113 to 117 each start a mini-game that scene.hud then holds; thresholdStage 1 and
		// slot 22 at 0 leave its reward unwon.
		scene.setState(kind);
		return (MiniGameScreen) get(scene, "hud");
	}

	private void verdict(boolean won) throws Exception
	{
		int health = field("health");
		// Up to 100 ticks in state 12; the verdict must then show 0x1f.
		for (int i = 0; i < 100 && g.state == 12; i++)
		{
			tick(1);
		}
		assertEquals(0x1f, g.state);
		press(fire);
		assertEquals(100, scene.state);
		// A win sets slot 22 to 0x10000; a loss leaves 0 and costs 16 health.
		assertEquals(won ? 0x10000 : 0, g.saveSlots[22]);
		assertEquals(won ? health : health - 16, field("health"));
	}

	@Test
	public void laneMasterAndKnockoutWinOnTheTargetCountAndLoseOnTime() throws Exception
	{
		MiniGameScreen hud = mini(113);
		// 113 is won at hitGoal, 15 hits, and lost at timer 0; 114 is won once matched reaches
		// matchTarget.
		assertEquals(15, get(hud, "hitGoal"));
		set(hud, "hits", 15);
		verdict(true);
		hud = mini(113);
		set(hud, "timer", 0);
		verdict(false);
		hud = mini(114);
		set(hud, "matched", get(hud, "matchTarget"));
		verdict(true);
		hud = mini(114);
		set(hud, "timer", 0);
		verdict(false);
	}

	@Test
	public void astroDodgeWinsOnTimeAndLosesOnEnergy() throws Exception
	{
		// 115 is won when the timer runs out and lost when energy does.
		MiniGameScreen hud = mini(115);
		set(hud, "timer", 0);
		verdict(true);
		hud = mini(115);
		set(hud, "energy", 0);
		verdict(false);
	}

	@Test
	public void labyrinthIsWonByWalkingThePathAndLostByWrongTurns() throws Exception
	{
		for (int attempt = 0; attempt < 2; attempt++)
		{
			MiniGameScreen hud = mini(116);
			byte[] cols = (byte[]) get(hud, "pathCols");
			byte[] rows = (byte[]) get(hud, "pathRows");
			// Keys are only given once gameState reaches 2.
			for (int i = 0; i < 2000 && (Byte) get(hud, "gameState") != 2; i++)
			{
				tick(1);
			}
			for (int i = 0; i < 2000 && g.state == 12; i++)
			{
				int at = (Byte) get(hud, "pathIndex");
				if ((Byte) get(hud, "gameState") == 2 && at < cols.length)
				{
					// The key points from the previous path cell to the current one: up where the
					// row falls, left where the column falls, right otherwise; cols 2 then 1 give
					// left.
					int key = rows[at] < rows[at - 1] ? up : cols[at] < cols[at - 1] ? left : right;
					if (attempt == 1)
					{
						// The second attempt turns up into left, left and right into up, and a
						// left from column 0 into right, so every turn it takes differs from the
						// path.
						key = key == up ? left : up;
						key = key == left && cols[at - 1] == 0 ? right : key;
					}
					g.keyPressed(key);
				}
				tick(1);
			}
			verdict(attempt == 0);
		}
	}

	@Test
	public void numbersAreWonByPressingEachCellsNumber() throws Exception
	{
		for (int attempt = 0; attempt < 2; attempt++)
		{
			MiniGameScreen hud = mini(117);
			int[] values = (int[]) get(hud, "cellValues");
			byte[] states = (byte[]) get(hud, "cellStates");
			for (int i = 0; i < 3000 && g.state == 12; i++)
			{
				// activeCell can pass the last cell, so it is held to the last index.
				int cell = Math.min((Byte) get(hud, "activeCell"), values.length - 1);
				// The first attempt answers when cell 0 is in state 0 or the active cell in state
				// 3, with the number key of its value; the second answers only in the first case
				// and must lose.
				boolean due = states[0] == 0 || attempt == 0 && states[cell] == 3;
				int key = Canvas.KEY_NUM0 + values[cell];
				if (due)
				{
					g.keyPressed(key);
				}
				tick(1);
				g.keyReleased(key);
			}
			verdict(attempt == 0);
		}
	}
}
