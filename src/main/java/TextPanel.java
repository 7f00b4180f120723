/*
 * Wraps text to the box width through GameScreen.wrapText, keeps the first shown line, moves it
 * one line for each up or down flag and paints the whole lines the box height holds; before init
 * the list is empty and paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text that up and down scroll.
 */
public final class TextPanel
{
	private GameScreen game;
	public int textX, textY, textW, textH;
	private int fontKind, spacing, align;
	private String[] lines = new String[0];
	private int top;

	public TextPanel(GameScreen game)
	{
		this.game = game;
	}

	public final void init(String text, int x, int y, int w, int h, int fontKind, int spacing, int align, int start)
	{
		textX = x;
		textY = y;
		textW = w;
		textH = h;
		this.fontKind = fontKind;
		this.spacing = spacing;
		this.align = align;
		setText(text);
		// setText zeroes top, so the start line has to be set after it.
		top = start;
	}

	/** Replaces the text and scrolls back to its first line. */
	public final void setText(String text)
	{
		lines = game.wrapText(text, textW, fontKind, 0);
		top = 0;
	}

	private int lineStep()
	{
		return (fontKind < 8 ? game.bigLineHeight : game.lineHeight) + 2;
	}

	public final void update()
	{
		if (game.upPressed || game.upHeld)
		{
			// Clearing both flags keeps code that reads them later in the same step from acting on
			// this press too.
			game.upPressed = game.upHeld = false;
			if (top > 0)
			{
				top--;
			}
		}
		if (game.downPressed || game.downHeld)
		{
			game.downPressed = game.downHeld = false;
			// Stops once the last line is on show: with textH 96 and a step of 12, 8 lines fit, so
			// 10 lines let top reach at most 2.
			if (top + textH / lineStep() < lines.length)
			{
				top++;
			}
		}
	}

	public final void paint(Graphics g)
	{
		int y = textY;
		for (int i = top; i < lines.length && y + lineStep() <= textY + textH; i++)
		{
			String line = lines[i];
			int free = textW - game.measureText(line, spacing, fontKind < 8);
			game.drawText(g, line, textX, y, spacing, fontKind, align, free);
			y += lineStep();
		}
	}
}
