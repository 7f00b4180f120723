/*
 * Runs a phone game's screens as a state machine on top of AppCanvas. changeState loads each
 * screen's images, texts and soft-key captions, update advances per-frame logic from the key
 * flags, and paint draws the current state and then the soft-key bar. Start-up stays in state 1,
 * where update performs one loading step every few frames before it opens the first menu. Text is
 * drawn with two bitmap fonts whose advance and sheet-offset tables are built by loadFonts and
 * used by drawText, measureText, clipText and the wrapping routines. Game play is handed to a
 * CatwalkScene in game, and showMessage opens message state 0x1f, whose key values are passed back
 * to game.setState.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States are plain int literals compared in changeState, update and paint, so a new screen needs
 * matching branches in all three.
 */
public final class GameScreen extends AppCanvas
{
	/**
	 * Works with mode as the sound setting cycled by menu action 17: off, then on with mode 1,
	 * then on with mode 2. playMusic starts a clip only when musicOn is true and mode is 1.
	 */
	public boolean musicOn;
	public int mode;

	/**
	 * Index into music of the clip that playMusic last started, or -1 when none is playing. Load
	 * step 4 sets it to -1 before any clip can play.
	 */
	private int musicIndex;
	/**
	 * Six clips loaded at load step 4. Their order matters because playMusic gives clips 0, 1 and
	 * 5 a play count of -1 and all others a count of 1.
	 */
	private SoundClip[] music;

	/**
	 * Loaded by loadStat at load step 5 of start-up.
	 */
	public StatCounter statWins, statGames, statEu,
			statEd, statPoints;

	private LogoAnim logoAnim;

	/**
	 * The first sheet comes straight from FS1 and the second is built by loadSheet from FS1 and
	 * FS2. drawText uses the second sheet only for font kinds 12 and 20.
	 */
	private Image smallFont1, smallFont2;
	/**
	 * Indexed by the low byte of a character. Characters missing from the font file keep 0 and so
	 * take no width.
	 */
	private byte[] smallAdvance; // width
	private byte spaceAdvance; // width for space
	public byte lineHeight;
	/**
	 * Glyphs are stacked one lineHeight apart in the order of the font file, so the third listed
	 * glyph sits at y = 2 * lineHeight.
	 */
	private short[] smallOffsetY; // y

	private Image bigFont1, bigFont2;
	private byte[] bigAdvance; // width
	private short[] bigOffsetY; // y
	private byte bigSpaceAdvance; // width for space
	public byte bigLineHeight;
	/**
	 * The big font is laid out in columns. A new column starts whenever the stacked glyphs reach
	 * the sheet height, and this table keeps each glyph's column x.
	 */
	private short[] bigGlyphX;
	/**
	 * Read from the FB file. It is both the column step in the big sheet and the clip width
	 * drawText uses for each glyph of either font.
	 */
	private byte bigGlyphsPerRow;

	/**
	 * Indexed by text id from 0 to 255 and filled by loadText. Ids the language file does not list
	 * stay null.
	 */
	private String[] texts;
	private String[] menuItems;
	/**
	 * Holds the 16-bit value stored with each text. loadTextLines takes the spacing from its high
	 * byte and the default font kind from its low byte.
	 */
	private int[] textTable;
	private ByteReader textReader;

	/**
	 * Read from resource C at load step 6 in field order, so the read sequence there must match
	 * the file. barColor fills the soft-key bar.
	 */
	public int barColor;
	public int borderColor;
	public int gradientTop;
	public int gradientMid;
	public int gradientBottom;
	public int titleColor;
	public int arrowColor;
	public int fadeFrom;
	public int fadeTo;
	public int frameColor;
	public int progressBackColor, progressFillColor, healthFillColor, healthEmptyColor, overlayColor;

	/**
	 * Shared by several states: the first shown row in drawMenuList, the letter position in name
	 * entry, the first shown rank on the score table and the entry in state 0x1e. changeState and
	 * wrapText reset it to 0.
	 */
	private int cursor; // general-purpose cursor index.

	/**
	 * Incremented once per update and reset by changeState and showMessage. Timeouts compare it
	 * with a frame count, and blinking masks it, e.g. tick & 7.
	 */
	public int tick;
	/**
	 * Steps 0 to 7 load resources and step 12 opens state 5. Steps 8 to 11 do nothing, so they
	 * only add idle frames.
	 */
	private int loadStep; // progressive loading stage
	/**
	 * Usually holds an action id set just before returning to state 7. changeState then calls
	 * selectIndex, which replaces it with the matching row index.
	 */
	private int menuSelection; // last selected menu item

	/**
	 * Allocated with 16 entries at load step 3. State 7 fills the entries row by row with the
	 * action ids that update switches on.
	 */
	private int[] menuIds; // menu actions, aligned with the menu items

	/**
	 * Captions use the literal "" for empty. paint compares them with != "", so an empty caption
	 * has to be set from that literal.
	 */
	private String softLeftText;
	private String softRightText;
	private String centerText;
	private boolean softKeysVisible;

	/**
	 * Set just before changeState. The next changeState clears it, shows state 2 instead and keeps
	 * the requested state in returnState. Once update calls changeState(returnState) the flag is
	 * already false, so the real screen then loads.
	 */
	public boolean pendingTransition; // true when a transition flag is pending

	private int returnState; // state to return to when transition completes
	/**
	 * Created at load step 0 with length 16. Name entry edits only positions 0 to 4.
	 */
	private StringBuffer nameBuffer;
	private Image background;
	private Image iconSheet;
	private Image arrowImage;

	/**
	 * Rank that addEntry returned for the score just entered, or -1. The score table blinks that
	 * row.
	 */
	private int highlightIndex;
	/**
	 * Makes the first paint of the score table scroll back so the new rank appears near the
	 * bottom.
	 */
	private boolean scrollPending;
	private int pendingScore;
	/**
	 * The last confirmed five-character name. It seeds the letters each time name entry starts and
	 * is the name passed to addEntry.
	 */
	private String nameText;

	public CatwalkScene game;
	private int menuScroll;
	/**
	 * Both set to 16 at load step 6 and used as text panel insets.
	 */
	private int marginY;
	private int marginX;
	public TextPanel textPanel;
	/**
	 * Kept by setSoftKeys so state 0x1f can restore the captions after a message key is handled.
	 */
	private int softLeftId;
	private int softRightId;
	private int centerId;
	/**
	 * Values handed to game.setState when the matching key is pressed in state 0x1f. A value of -1
	 * disables that key.
	 */
	private int pendingLeftKey;
	private int pendingRightKey;
	private int pendingCenterKey;
	/**
	 * Completion from 0 to 100, computed when state 32 is entered and drawn as a bar by paint.
	 */
	private int percent;
	/**
	 * Cell in the GAL sheet, which is a grid of 4 columns by 5 rows: column iconId / 5, row iconId
	 * % 5. -1 means no icon.
	 */
	private int iconId;

	// scrolling list
	private int listX;
	/**
	 * Top edge of the list area; rows start at listBaseY inside it.
	 */
	private int listY;
	private int listWidth;
	private int listHeight;
	/**
	 * Number of rows drawn at once, starting at listOffset.
	 */
	private int visibleCount;
	/**
	 * Index of the selected row. updateList keeps it between listOffset and listOffset +
	 * visibleCount - 1.
	 */
	private int listCursor;
	private int listOffset;
	private int listBaseY;
	/**
	 * Vertical distance between rows: itemGap plus listPadding.
	 */
	private int itemStep;
	private int listSpacing;
	/**
	 * Used as the font kind of the selected row when drawListItems calls drawText.
	 */
	private int selectedY;
	private int listFontKind;
	private int listPadding;
	private int listAlign;
	private int itemGap;
	/**
	 * Untruncated pixel width of each row. A row wider than listWidth is shortened with "..." or
	 * scrolled.
	 */
	private int[] itemWidths;
	private int[] itemX;
	private String[] items;
	/**
	 * Frames since the selection last moved or the scrolling last reversed. Scrolling waits until
	 * it passes scrollDelay.
	 */
	private int cursorTimer;
	private int ellipsisWidth;
	private int scrollSpeed;
	/**
	 * Pixel shift of the selected long row. It is 0 or negative and runs back and forth between 0
	 * and listWidth minus the row width.
	 */
	private int scrollOffset;
	private int scrollStart = 2;
	private int scrollDelay = 12;

	/**
	 * Initializes the text panel and switches to the logo state.
	 */
	public final void initGame()
	{
		// Several states initialise textPanel inside changeState, so it has to exist before the
		// first state change.
		textPanel = new TextPanel(this);
		changeState(1);
	}

	/**
	 * Loads the small ("FS") and big ("FB") bitmap fonts and their glyph tables.
	 */
	private void loadFonts()
	{
		// Y position of the next glyph in the sheet. It grows by one line height per glyph listed.
		int glyphY = 0;

// small font
		smallFont1 = loadImage("FS1");
		smallFont2 = loadSheet("FS1", "FS2");

		ByteReader smallReader = openReader("FS");

		// FS layout: the space advance, the line height, then pairs of (character code, advance)
		// that end at a byte of -1.
		spaceAdvance = smallReader.readByte();
		lineHeight = smallReader.readByte();

		smallAdvance = new byte[256];
		smallOffsetY = new short[256];
		// Clears every advance so unlisted characters measure as zero width.
		for (int i = 0; i < 256; ++i)
			smallAdvance[i] = 0;

		int charWidth = 0, code = 0;
		byte b = 0;
		while (code != -1)
		{
			b = smallReader.readByte();

			// As a signed byte, -1 is the code 0xFF, so character 255 can never be listed in the
			// font.
			if (b == -1)
				break;

			code = b & 0xff;

			charWidth = smallReader.readByte();

			smallAdvance[code] = (byte) charWidth;
			smallOffsetY[code] = (short) glyphY;
			glyphY += lineHeight;
		}

		smallAdvance[32] = spaceAdvance;
		// Space has no glyph. Shifting the sheet 8000 pixels up leaves the one-line clip rectangle
		// outside any sheet shorter than that, so nothing is drawn.
		smallOffsetY[32] = 8000;

// big/digit font

		glyphY = 0;

		bigFont1 = loadImage("FB1");
		bigFont2 = loadSheet("FB1", "FB2");

		ByteReader bigReader = openReader("FB");

		// FB has the same layout as FS plus one more header byte, the glyphs-per-row column step,
		// which is read right after the line height.
		bigSpaceAdvance = bigReader.readByte();
		bigLineHeight = bigReader.readByte();

		bigAdvance = new byte[256];
		bigOffsetY = new short[256];

		bigGlyphsPerRow = bigReader.readByte();
		bigGlyphX = new short[256];

		int glyphX = 0;
		for (int i = 0; i < 256; ++i)
			bigAdvance[i] = 0;

		code = 0;
		while (code != -1)
		{
			b = bigReader.readByte();

			if (b == -1)
				break;

			code = b & 0xff;
			charWidth = bigReader.readByte();

			bigAdvance[code] = (byte) charWidth;
			bigOffsetY[code] = (short) glyphY;
			glyphY += bigLineHeight;
			// Example: with a sheet 100 pixels high and bigLineHeight 20, glyphs 1 to 5 get y 0 to
			// 80. glyphY then reaches 100 and resets, so glyph 6 sits at y 0 and x =
			// bigGlyphsPerRow. The wrap test uses bigFont1's height for both big sheets.
			bigGlyphX[code] = (short) glyphX;

			// glyphs continue in the next column when the sheet height is reached
			if (glyphY >= bigFont1.getHeight())
			{
				glyphY = 0;

				glyphX += bigGlyphsPerRow;
			}
		}

		bigAdvance[32] = bigSpaceAdvance;
		bigOffsetY[32] = 8000;
	}

	/**
	 * Loads text strings from the "T_EN" language file.
	 * Text 203 gets its "<VER>" marker replaced by the version string.
	 */
	private void loadText(boolean showVersion)
	{
		// Text ids are a single byte, so 256 slots cover every id.
		this.texts = new String[256];
		textTable = new int[256];

		this.textReader = openReader("T_EN");
		// The first byte is the number of texts.
		int count = this.textReader.readByte() & 0xFF;

		for (int n = 0; n < count; n++)
		{
			// Each text has a three-byte header: the low byte of its table value, its id, then the
			// high byte. The text bytes follow, ending at byte 0.
			int offsetLo = this.textReader.readByte() & 0xFF;
			int index = this.textReader.readByte() & 0xFF;
			int offsetHi = this.textReader.readByte() & 0xFF;

			textTable[index] = offsetLo | (offsetHi << 8);

			String text = "";

			int c;

			do
			{
				// Reads straight from the reader's buffer, so pos ends just past the terminator
				// and the next header starts there.
				if ((c = this.textReader.data[this.textReader.pos++] & 0xFF) != 0)
				{
					// characters are stored inverted
					c = (char) (0xFF - (c & 0xFF));
					// Example: a stored byte 0xBE becomes 0xFF - 0xBE = 0x41, 'A'. Byte 0 ends the
					// text, so character 0xFF cannot be stored.
					text += (char) c;
				}
			}
			while (c != 0);

			texts[index] = text;

			// Only text 0xCB (203) gets the version expansion. Other texts keep any "<VER>" until
			// loadTextLines expands it.
			if (index == 0xCB)
			{
				String expanded = "";

				for (int i = 0;
						i < text.length(); i++)
				{
					char ch = text.charAt(i);

					if (ch == '<')
					{
						if (text.charAt(i + 1) == 'V' && text.charAt(i + 2) == 'E' && text.charAt(i + 3) == 'R' && text.charAt(i + 4) == '>')
						{
							expanded += version;

							// Moves i onto the closing '>'; the loop increment then steps past the
							// marker.
							i += 4;
						}
						else
						{
							expanded += ch;
						}
					}
					else
					{
						expanded += ch;
					}
				}

				texts[index] = expanded;
			}
		}
	}

	/**
	 * Returns the localized text string for the given key.
	 */
	public final String getString(int id)
	{
		// An id the language file did not list returns null.
		return this.texts[id];
	}

	/**
	 * Draws a string with the bitmap fonts. Font kinds up to 4 use the big font,
	 * kinds 12 and 20 the second small font sheet. Align 1 centers and 2 right-aligns
	 * inside areaWidth, align 3 spreads the characters over it.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int spacing, int fontKind, int align, int areaWidth)
	{
		// Defaults to the first small sheet; the checks below switch the sheet and tables by font
		// kind.
		Image font = this.smallFont1;
		byte[] advance = this.smallAdvance;
		short[] offsetY = this.smallOffsetY;
		int length;
		if ((length = text.length()) <= 0)
		{
			return;
		}
		if (fontKind > 4)
		{
			if (fontKind == 12 || fontKind == 20)
			{
				font = smallFont2;
			}
		}
		else
		{
			advance = bigAdvance;
			offsetY = bigOffsetY;
			if (fontKind == 0)
			{
				font = bigFont1;
			}
			else
			{
				font = bigFont2;
			}
		}
		// pen position in 20.12 fixed point
		int step = spacing << 12;
		// Callers pass areaWidth as the free width (area width minus text width). Example: screen
		// 176 and text 40 give areaWidth 136, so align 1 starts at x + 68 and the text spans 68 to
		// 108.
		if (align == 1)
		{
			x += areaWidth >> 1;
		}
		else if (align == 2)
		{
			x += areaWidth;
		}
		else if (align == 3 && length > 1 && (step += (areaWidth << 12) / (length - 1)) < 0)
		{
			step = 0;
		}
		int penX = x << 12;
		for (int i = 0; i < length; i++)
		{
			int ch = text.charAt(i) & 0xff;
			int drawX = penX >> 12;
			// Each glyph is drawn by clipping to its cell and drawing the whole sheet offset so
			// that cell lands at (drawX, y).
			g.setClip(drawX, y, bigGlyphsPerRow, fontKind <= 4 ? bigLineHeight : lineHeight);
			// Small-font glyphs all sit in column 0, so only the big font subtracts a column x.
			g.drawImage(font, drawX - (fontKind <= 4 ? bigGlyphX[ch] : 0), y - offsetY[ch], Graphics.LEFT | Graphics.TOP);
			penX += (advance[ch] << 12) + step;
		}
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking at spaces
	 * and at the "\N" marker.
	 */
	public final String[] wrapText(String text, int maxWidth, int fontKind, int style)
	{
		// Resets the shared cursor field as a side effect.
		cursor = 0;
		// Font kinds below 8 measure with the big advances and a spacing of -1; others use the
		// small advances and a spacing of 1.
		int spacing = 1;
		byte[] advance = this.smallAdvance;
		if (fontKind < 8)
		{
			advance = bigAdvance;
			spacing = -1;
		}
		int length = text.length();

		// first pass: count the lines
		int lineWidth = 0;
		int lastSpace = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		boolean breakLine = false;
		// Keeps a running line width, the last space and the width at that space. When a space,
		// the last character or a "\N" finds the line too wide after a space, i goes back to that
		// space and a line is counted. "\N" always ends a line, and the last character always
		// closes one.
		for (int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			byte charWidth = advance[ch & 0xff];
			if (ch == ' ')
			{
				if (lastSpace != -1 && lineWidth > maxWidth)
				{
					breakLine = true;
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					lastSpace = i;
					widthAtSpace = lineWidth;
				}
			}
			else if (i == length - 1)
			{
				if (lastSpace != -1 && lineWidth + charWidth > maxWidth)
				{
					breakLine = true;
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			}
			else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N')
			{
				if (lineWidth > maxWidth && lastSpace != -1)
				{
					breakLine = true;
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					breakLine = true;
					// Skips the 'N' so the marker adds no characters and the next line starts
					// after it.
					i++;
					lastSpace = -1;
				}
			}
			if (!breakLine && i != length - 1)
			{
				lineWidth += charWidth;
			}
			else
			{
				lineCount++;
				lineWidth = 0;
				breakLine = false;
			}
			lineWidth += spacing;
		}

		// second pass: collect the lines
		String[] lines = new String[lineCount];
		lineWidth = 0;
		int lineStart = 0;
		int nextStart = 0;
		lastSpace = -1;
		widthAtSpace = 0;
		int lineIndex = 0;
		String line = "";
		breakLine = false;
		for (int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			byte charWidth = advance[ch & 0xff];
			if (ch == ' ')
			{
				if (lastSpace != -1 && lineWidth > maxWidth)
				{
					breakLine = true;
					nextStart = lastSpace + 1;
					// line holds the characters from lineStart onward, so this cuts it back to the
					// last space. Example: lineStart 0 and lastSpace 3 keep the first three
					// characters.
					line = line.substring(0, lastSpace - lineStart);
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					lastSpace = i;
					widthAtSpace = lineWidth;
				}
			}
			else if (i == length - 1)
			{
				if (lastSpace != -1 && lineWidth + charWidth > maxWidth)
				{
					breakLine = true;
					nextStart = lastSpace + 1;
					line = line.substring(0, lastSpace - lineStart);
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			}
			else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N')
			{
				if (lineWidth > maxWidth && lastSpace != -1)
				{
					breakLine = true;
					nextStart = lastSpace + 1;
					line = line.substring(0, lastSpace - lineStart);
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					breakLine = true;
					// Example: for "ab\Ncd", the '\' at index 2 stores "ab" and the next line
					// starts at 4, i.e. "cd".
					nextStart = i + 2;
					i++;
					lastSpace = -1;
				}
			}
			if (!breakLine && i != length - 1)
			{
				line += ch;
				lineWidth += charWidth;
			}
			else
			{
				// Reached for the last character with no break, which must still be appended to
				// its line.
				if (!breakLine)
				{
					line += ch;
				}
				lines[lineIndex] = line;
				lineIndex++;
				lineWidth = 0;
				breakLine = false;
				lineStart = nextStart;
				line = "";
			}
			lineWidth += spacing;
		}
		return lines;
	}

	/**
	 * Wraps a stored text into lines. The text table holds the spacing in its
	 * high byte and the default font kind in its low byte (used when fontKind is -1).
	 */
	private String[] loadTextLines(int textId, int maxWidth, int fontKind)
	{
		// Example: a table value of 0x0110 gives spacing 1 and, when fontKind is -1, font kind
		// 0x10. The & 0xfc also clears the two lowest bits.
		int info = textTable[textId];
		if (fontKind == -1)
		{
			fontKind = info & 0xfc;
		}
		// Unlike wrapText's fixed ±1, the spacing comes from the stored text.
		int spacing = info >> 8;
		byte[] advance = this.smallAdvance;
		String source = texts[textId];
		if (fontKind < 8)
		{
			advance = bigAdvance;
		}
		String text = "";
		// Expands "<VER>" into version the same way loadText does for text 203, so wrapping
		// measures the final text.
		for (int i = 0; i < source.length(); i++)
		{
			char ch = source.charAt(i);
			if (ch == '<')
			{
				if (source.charAt(i + 1) == 'V' && source.charAt(i + 2) == 'E' && source.charAt(i + 3) == 'R' && source.charAt(i + 4) == '>')
				{
					text += version;
					i += 4;
				}
				else
				{
					text += ch;
				}
			}
			else
			{
				text += ch;
			}
		}
		int length = text.length();

		// first pass: count the lines
		int lineWidth = 0;
		int lastSpace = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		boolean breakLine = false;
		for (int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			byte charWidth = advance[ch & 0xff];
			if (ch == ' ')
			{
				if (lastSpace != -1 && lineWidth > maxWidth)
				{
					breakLine = true;
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					lastSpace = i;
					widthAtSpace = lineWidth;
				}
			}
			else if (i == length - 1)
			{
				if (lastSpace != -1 && lineWidth + charWidth > maxWidth)
				{
					breakLine = true;
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			}
			else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N')
			{
				if (lineWidth > maxWidth && lastSpace != -1)
				{
					breakLine = true;
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					breakLine = true;
					i++;
					lastSpace = -1;
				}
			}
			if (!breakLine && i != length - 1)
			{
				lineWidth += charWidth;
			}
			else
			{
				lineCount++;
				lineWidth = 0;
				breakLine = false;
			}
			lineWidth += spacing;
		}

		// second pass: collect the lines
		String[] lines = new String[lineCount];
		lineWidth = 0;
		int lineStart = 0;
		int nextStart = 0;
		lastSpace = -1;
		widthAtSpace = 0;
		int lineIndex = 0;
		String line = "";
		breakLine = false;
		for (int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			byte charWidth = advance[ch & 0xff];
			if (ch == ' ')
			{
				if (lastSpace != -1 && lineWidth > maxWidth)
				{
					breakLine = true;
					nextStart = lastSpace + 1;
					line = line.substring(0, lastSpace - lineStart);
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					lastSpace = i;
					widthAtSpace = lineWidth;
				}
			}
			else if (i == length - 1)
			{
				if (lastSpace != -1 && lineWidth + charWidth > maxWidth)
				{
					breakLine = true;
					nextStart = lastSpace + 1;
					line = line.substring(0, lastSpace - lineStart);
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			}
			else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N')
			{
				if (lineWidth > maxWidth && lastSpace != -1)
				{
					breakLine = true;
					nextStart = lastSpace + 1;
					line = line.substring(0, lastSpace - lineStart);
					i = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
				else
				{
					breakLine = true;
					nextStart = i + 2;
					i++;
					lastSpace = -1;
				}
			}
			if (!breakLine && i != length - 1)
			{
				line += ch;
				lineWidth += charWidth;
			}
			else
			{
				if (!breakLine)
				{
					line += ch;
				}
				lines[lineIndex] = line;
				lineIndex++;
				lineWidth = 0;
				breakLine = false;
				lineStart = nextStart;
				line = "";
			}
			lineWidth += spacing;
		}
		return lines;
	}

	/**
	 * Returns the width (in pixels) of the given string.
	 * big selects the big font.
	 */
	public final int measureText(String text, int spacing, boolean big)
	{
		// Example: "AB" with advances 6 and 7 and spacing 1 gives 1 + 13 = 14. An empty string
		// returns -spacing.
		int width = (text.length() - 1) * spacing;

		if (big)
		{
			for (int i = 0; i < text.length(); ++i)
				width += bigAdvance[(text.charAt(i)) & 0xff];
		}
		else
		{
			for (int j = 0; j < text.length(); ++j)
				width += smallAdvance[(text.charAt(j)) & 0xff];
		}

		return width;
	}

	/**
	 * Returns the part of the text that starts at the scroll position cutoff
	 * and fits into the width maxWidth (font kinds up to 4 use the big font).
	 */
	public final String clipText(String text, int cutoff, int spacing, int fontKind, int maxWidth)
	{
		// cutoff is a pixel position of 0 or less. Characters that start left of 0 are skipped,
		// and the rest are kept while the width still fits.
		byte[] advance = smallAdvance;
		String clipped = "";
		char ch;
		int charWidth = 0;

		if (text.length() <= 0)
		{
			return clipped;
		}

		if (fontKind > 4)
		{
			advance = this.smallAdvance;
		}
		else
		{
			advance = this.bigAdvance;
		}

		for (int i = 0; i < text.length(); ++i)
		{
			ch = text.charAt(i);
			charWidth = advance[(ch & 0xff)] + spacing;

			// Example: advances of 5 with spacing 1 and cutoff -12 skip the characters at -12 and
			// -6, and keep characters from the third on, which starts at 0.
			if (cutoff >= 0)
			{
				maxWidth -= charWidth;

				if (maxWidth < 0)
					return clipped;

				clipped += ch;
			}
			cutoff += charWidth;
		}

		return clipped;
	}

	/**
	 * Returns the position, 0 or more, of the first character clipText would keep for the same
	 * cutoff. drawListItems adds it to x so the visible part keeps its place. Example: width 6 per
	 * character and cutoff -10 go -10, -4, 2, so the result is 2. Empty text, or text that never
	 * reaches 0, gives 0.
	 */
	public final int measureClipOffset(String text, int cutoff, int spacing, int fontKind)
	{
		byte[] advance = smallAdvance;

		int charWidth = 0;

		if (text.length() <= 0)
		{
			return 0;
		}

		if (fontKind <= 4)
		{
			advance = this.bigAdvance;
		}

		int i = 0;
		while (i < text.length())
		{
			charWidth = advance[(text.charAt(i) & 0xff)] + spacing;

			if (cutoff < 0)
			{
				cutoff += charWidth;
			}
			else
			{
				return cutoff;
			}

			++i;
		}

		return 0;
	}

	/**
	 * Stops the active music clip.
	 */
	private void stopMusic()
	{
		if (musicIndex != -1)
		{
			// Clears musicIndex after stopping, so a second call does nothing.
			music[musicIndex].stop();

			musicIndex = -1;
		}
	}

	/**
	 * Plays or restarts the music clip at the given index.
	 */
	public final void playMusic(int index)
	{
		// The same index again leaves a playing clip alone. -1 always stops the music.
		if (index != musicIndex || index == -1)
		{
			stopMusic();

			if (mode == 1 && index != -1 && musicOn)
			{
				// Clips 0, 1 and 5 get a play count of -1; the others get 1.
				if (index == 0 || index == 1 || index == 5)
				{
					music[index].play(-1);
				}
				else
				{
					music[index].play(1);
				}
				// musicIndex is set only when something started, so stopMusic never touches an
				// unstarted clip.
				musicIndex = index;
			}
		}
	}

	/**
	 * A center caption replaces both side captions. For a side id of -1 the caption is "". The ids
	 * are kept so state 0x1f can restore them, and the bar is shown in every case.
	 */
	private void setSoftKeys(int leftTextId, int rightTextId, int centerId)
	{
		this.softLeftId = leftTextId;
		this.softRightId = rightTextId;
		this.centerId = centerId;

		if (centerId == -1)
		{
			centerText = "";

			if (leftTextId == -1)
			{
				softLeftText = "";
			}
			else
			{
				softLeftText = getString(leftTextId);
			}

			if (rightTextId == -1)
			{
				softRightText = "";
			}
			else
			{
				softRightText = getString(rightTextId);
			}
		}
		else
		{
			centerText = getString(centerId);

			softRightText = "";
			softLeftText = softRightText;
		}
		softKeysVisible = true;
	}

	/**
	 * Turns an action id into the first row holding it. An id not in menuIds selects row 0.
	 */
	private void selectIndex(int id)
	{
		for (int n = 0; n < menuIds.length; n++)
		{
			if (menuIds[n] == id)
			{
				menuSelection = n;

				return;
			}
		}
		menuSelection = 0;
	}

	private void drawMenuList(Graphics g, int menuCenterId)
	{
		int rowHeight = lineHeight + 3;

		// totalHeight is the height of all menu rows. room is the height left after reserving
		// eight rows and the top shift; it decides whether the list must scroll.
		int totalHeight = (menuItems.length * rowHeight) - 3;

		// Example: height 320 and lineHeight 10 give rowHeight 13, room 320 - 104 = 216, then
		// shift 160 and room 56.
		int room = height - (rowHeight << 3);

		int shift = height >> 1;

		if (height <= 160)
		{
			shift = height >> 2;
		}

		room -= shift;

		int top = 0;

		if (totalHeight > room)
		{
			// The >> applies to the whole difference. Continuing the example, two items give
			// totalHeight 23, which fits, so top is (320 - 160 - 23 - 13) >> 1 = 62.
			top = height - shift - (room / rowHeight) * rowHeight - rowHeight >> 1;
		}
		else
		{
			top = height - shift - totalHeight - rowHeight >> 1;
		}

		int listTop = top + shift;
		int rowY = listTop + (rowHeight >> 1);

		int end;
		int first;
		if (totalHeight > room)
		{
			// Scrolling reads the up and down flags while painting, so the view moves each frame
			// the flag is set.
			if (upPressed)
			{
				cursor--;
				if (cursor < 0)
					cursor = 0;
			}
			// From here on, room is the number of rows that fit. The cursor is clamped so the last
			// page is never underfilled.
			room /= rowHeight;
			if (downPressed)
			{
				cursor++;
				if (cursor >= menuItems.length - room)
					cursor = menuItems.length - room;
			}

			end = cursor + room;
			first = cursor;
		}
		else
		{
			first = 0;
			cursor = 0;
			end = menuItems.length;
		}

		// The '{' and '}' characters are drawn above and below the rows when rows are hidden on
		// that side.
		if (cursor > 0)
		{
			// Passing the free width with align 1 centers the string on screen.
			drawText(g, "{", 0, rowY - rowHeight, 1, 0x10, 1, width - measureText("{", 1, false));
		}
		for (; first < end; first++)
		{
			drawText(g, menuItems[first], 0, rowY, 1, 0x10, 1, width - measureText(menuItems[first], 1, false));
			rowY += rowHeight;
		}

		if (first != menuItems.length)
		{
			drawText(g, "}", 0, rowY + 3, 1, 0x10, 1, width - measureText("}", 1, false));
		}
	}

	private void drawNameEntry(Graphics g, int left, int areaHeight, int letters)
	{
		int letterY = (areaHeight - bigLineHeight) >> 1;

		// letter positions in 8.8 fixed point, spread between x = 40 and width - 40
		int x = 40 << 8;
		// Example: width 176 gives a step of 96 / 4 = 24, so the five letters sit at x 40, 64, 88,
		// 112 and 136.
		int letterStep = ((width - 80) << 8) / 4;

		for (int d = 0; d < 5; ++d)
		{
			char c = nameBuffer.charAt(d);
			int letterX = x >> 8;

			if (d == cursor)
			{
				drawText(g, "{", letterX - (measureText("{", 0, false) >> 1), letterY - 7, 0, 0x10, 0, 0);
				drawText(g, "}", letterX - (measureText("}", 0, false) >> 1), letterY + 12, 0, 0x10, 0, 0);

				// The letter at the cursor is hidden 3 of every 8 frames, which makes it blink.
				if ((tick & 7) < 3)
				{
					letterX = -1;
				}
			}
			if (letterX != -1)
			{
				// A space is shown as a short bar, black with a yellow inner line, so an empty
				// position stays visible.
				if (c == ' ')
				{
					g.setClip(0, 0, width, height);
					g.setColor(0);
					g.fillRect(letterX - 4, letterY + lineHeight - 2, 9, 3);
					g.setColor(0xFFFF00);
					g.fillRect(letterX - 4 + 1, letterY + lineHeight - 2 + 1, 7, 1);
				}
				else
				{
					String string = String.valueOf(c);
					drawText(g, string, letterX - (measureText(string, 0, true) >> 1), letterY, 0, 0, 0, 0);
				}
			}
			x += letterStep;
		}
	}

	/**
	 * Switches to a new state and loads its resources.
	 *
	 * @param newState state constant (see the branches for values)
	 */
	public final void changeState(int newState)
	{
		// ready stays false until loading ends, and the old screen's images are dropped first so
		// the collector can reclaim them before new images load.
		ready = false;
		state = newState;
		menuItems = null;
		background = null;

		iconSheet = null;

		arrowImage = null;
		game = null;
		clearKeys();

		Runtime r = Runtime.getRuntime();

		r.gc();

		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException e)
		{
		}

		r.gc();

		tick = 0;
		loadStep = 0;
		cursor = 0;
		menuScroll = 0;
		iconId = -1;

		// Every state starts with no captions; each branch sets its own.
		setSoftKeys(-1, -1, -1);

		if (pendingTransition)
		{
			pendingTransition = false;
			returnState = newState;
			// The requested state is not loaded yet. State 2 shows only center caption 8, and
			// update enters returnState after a few frames.
			state = 2;
			setSoftKeys(-1, -1, 8);
			ready = true;
			return;
		}

		if (state == 3)
		{
			background = loadImage("VL");
			// A missing VL image skips straight to state 43.
			if (background == null)
			{
				changeState(43);
			}
		}
		else if (state == 43)
		{
			background = loadImage("TS");
		}
		else if (state == 1)
		{
			background = loadImage("VIVIDLOGO");
			this.logoAnim = loadLogo("VIVIDLOGO", 0, 0, width, height, 4);

			this.logoAnim.image = this.background;

			LogoAnim logo = this.logoAnim;
			// Starts forward from the first frame with a non-zero duration and loads that duration
			// into frame.
			logo.forward = true;
			logo.frame = 0;

			if (logo.forward)
			{
				logo.index = 0;

				logo.curOffX = logo.offX[0];
				logo.curOffY = logo.offY[0];

				while (logo.durations[logo.index] == 0)
				{
					logo.index++;
					if (logo.index >= logo.count)
					{
						break;
					}
				}

				if (logo.index < logo.count)
				{
					logo.frame = logo.durations[logo.index];
				}
			}
			else
			{
				logo.index = logo.count - 1;
				logo.curOffX = logo.offX[logo.index];
				logo.curOffY = logo.offY[logo.index];

				while (logo.durations[logo.index] == 0)
				{
					logo.index--;
					if (logo.index < 0)
					{
						break;
					}
				}

				if (logo.index > 0)
				{
					logo.frame = logo.durations[logo.index];
				}
			}

			// Steps once with running false, then enables playback.
			logo.running = false;
			logo.step();
			logo.running = true;
		}
		else if (state == 5)
		{
			// Load step 0 sets slot 2 to 0, so the first entry after start-up always chooses mode
			// 1.
			if (super.saveSlots[2] == 0)
			{
				this.mode = 1;
				super.saveSlots[2] = mode;
			}
			else
			{
				mode = super.saveSlots[2];
			}
			menuItems = loadTextLines(0, width, 0x10);
			background = loadImage("M");

			setSoftKeys(1, 2, -1);
		}
		else if (state == 6)
		{
			background = loadImage("TS");

			playMusic(0);
		}
		else if (state == 32)
		{
			background = loadImage("M");
			String[] items = new String[10];

			for (int levelId = 0; levelId < 10; levelId++)
			{
				// Each level label is text 0x14, the level number, then a mark for each of the two
				// slots of that level. Each mark is 'm' or 'n', chosen by bit 0x10000.
				String t = getString(0x14) + " " + Integer.toString(levelId + 1) + " ";

				if ((super.saveSlots[0x16 + (levelId << 1)] & 0x10000) != 0)
				{
					t += "m";
				}
				else
				{
					t += "n";
				}
				if ((super.saveSlots[0x16 + (levelId << 1) + 1] & 0x10000) != 0)
				{
					t += "m";
				}
				else
				{
					t += "n";
				}
				items[levelId] = t;
			}
			// Preselects the last level reached. Slot 4 counts levels reached from 1.
			cursor = super.saveSlots[4] - 1;

			initList(0, height / 2, width, height / 2 - lineHeight - 4, items, 4, -1, 0, 4, 1, cursor, 0);

			int levelReached = super.saveSlots[4];

			int unlockedCount = 0;
			for (int i = 0; i < 20; i++)
			{
				if ((super.saveSlots[0x16 + i] & 0x10000) != 0)
				{
					unlockedCount++;
				}
			}

			// Example: level 4 reached and 6 of 20 slots with bit 0x10000 give 4 * 50 / 10 + 6 *
			// 50 / 20 = 20 + 15 = 35 percent.
			percent = levelReached * 50 / 10;

			percent += unlockedCount * 50 / 20;
			if (percent < 0)
			{
				percent = 0;
			}
			if (percent > 100)
			{
				percent = 100;
			}

			setSoftKeys(46, 17, -1);
		}
		else if (state == 7)
		{
			background = loadImage("M");

			byte idx = 0;
			int rowCount = 7;
			// A non-zero slot 3 adds an extra row with action 32, so rows and menuIds stay aligned
			// whether or not it is shown.
			if (super.saveSlots[3] != 0)
			{
				rowCount++;
			}

			String[] items = new String[rowCount];

			items[idx] = getString(3);
			menuIds[idx++] = 12;

			if (super.saveSlots[3] != 0)
			{
				items[idx] = getString(0x12);
				menuIds[idx++] = 32;
			}

			items[idx] = getString(0x13);
			menuIds[idx++] = 13;

			items[idx] = getString(65);
			menuIds[idx++] = 30;

			// The sound row reads text 13 followed by text 10, 12 or 11 for off, mode 1 and mode
			// 2.
			items[idx] = getString(13) + " " + getString(10);

			if (musicOn)
			{
				if (mode == 1)
				{
					items[idx] = getString(13) + " " + getString(12);
				}
				if (mode == 2)
				{
					items[idx] = getString(13) + " " + getString(11);
				}
			}
			menuIds[idx++] = 17;

			items[idx] = getString(4);
			menuIds[idx++] = 8;

			items[idx] = getString(6);
			menuIds[idx++] = 10;

			items[idx] = getString(7);
			menuIds[idx] = 11;

			selectIndex(menuSelection);
			initList(0, height / 3, width, height / 2, items, 4, -1, 0, 4, 1, menuSelection, 0);
			setSoftKeys(46, -1, -1);

			playMusic(0);
		}
		else if (state == 8)
		{
			background = loadImage("M");

			int textY = height >> 2;
			int fontKind = 0x10;
			// Screens 160 or less tall start the text at y 8 and use font kind 20.
			if (height <= 160)
			{
				textY = 8;
				fontKind = 20;
			}
			textPanel.init(getString(100), marginX, textY, width - (marginX << 1), height - textY - marginY - 4, fontKind, 1, 1, 0);

			setSoftKeys(-1, 17, -1);
		}
		else if (state == 0xa)
		{
			background = loadImage("M");
			int fontKind = 0x10;
			if (height <= 160)
			{
				fontKind = 20;
			}
			int textY = height >> 2;
			textPanel.init(getString(101), marginX, textY, width - (marginX << 1), height - textY - marginY - 4, fontKind, 1, 1, 0);

			setSoftKeys(-1, 17, -1);
		}
		else if (state == 0xc)
		{
			System.out.println("GAME: Game");
			menuSelection = 12;
			stopMusic();
			// Each way into play builds a fresh scene from the same 17 images. The differences are
			// whether it loads saved state or starts a chosen level.
			game = new CatwalkScene(this);

			game.setup(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"), loadImage("P"),
					loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"), loadImage("BAR"), loadImage("X"),
					loadImage("POSE"), loadImage("MG"), loadImage("ZS"), loadImage("CEL"), loadImage("SC"));

			iconSheet = loadImage("GAL");

			int offset = 0;
			// Example: height 128 moves the panel up by 128 / 8 - 2 = 14, so its top is 32 - 14 =
			// 18.
			if (height < 160)
			{
				offset = (height >> 3) - 2;
			}

			textPanel.init(getString(101), marginX, (height >> 2) - offset, width - (marginX << 1), height >> 1, 0x10, 1, 1, 0);
		}
		else if (state == 0x10)
		{
			System.out.println("GAME: Resume");
			menuSelection = 12;
			stopMusic();
			game = new CatwalkScene(this);

			game.setup(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"), loadImage("P"),
					loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"), loadImage("BAR"), loadImage("X"),
					loadImage("POSE"), loadImage("MG"), loadImage("ZS"), loadImage("CEL"), loadImage("SC"));

			game.loadState();

			iconSheet = loadImage("GAL");

			int offset = 0;
			if (height < 160)
			{
				offset = (height >> 3) - 2;
			}

			textPanel.init(getString(101), marginX, (height >> 2) - offset, width - (marginX << 1), height >> 1, 0x10, 1, 1, 0);

			// Changed to 12 after loading, so update and paint treat a resumed game as normal
			// play.
			state = 12;
		}
		else if (state == 0x21)
		{
			menuSelection = 12;

			System.out.println("GAME: SingleMode");
			stopMusic();

			game = new CatwalkScene(this);

			game.setup(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"), loadImage("P"),
					loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"), loadImage("BAR"), loadImage("X"),
					loadImage("POSE"), loadImage("MG"), loadImage("ZS"), loadImage("CEL"), loadImage("SC"));

			// Starts the level picked in the level list, whose rows count from 0.
			game.startLevel(listCursor + 1);

			iconSheet = loadImage("GAL");

			int offset = 0;
			if (height < 160)
			{
				offset = (height >> 3) - 2;
			}

			textPanel.init(getString(101), marginX, (height >> 2) - offset, width - (marginX << 1), height >> 1, 0x10, 1, 1, 0);

			state = 12;
		}
		else if (state == 0x13)
		{
			background = loadImage("M");
			cursor = 0;
			for (int i = 0; i < nameText.length(); i++)
			{
				nameBuffer.setCharAt(i, nameText.charAt(i));
			}

			menuItems = loadTextLines(0x36, width - (8 << 1), 0);
			setSoftKeys(46, -1, -1);
		}
		else if (state == 0xf)
		{
			background = loadImage("M");

			// addEntry returns the new rank, or -1 when the score did not place. saveStats then
			// stores the table.
			highlightIndex = addEntry(pendingScore, nameText, 0);

			saveStats();
			if (highlightIndex != -1)
			{
				// The table starts at the new rank and the first paint scrolls it back to keep
				// context above it. pendingScore is cleared so the score is not entered again.
				cursor = highlightIndex;
				scrollPending = true;
				pendingScore = 0;
			}
			else
			{
				scrollPending = false;
			}
			if (menuSelection == 0x1a)
			{
				setSoftKeys(-1, 62, -1);
			}
			else
			{
				setSoftKeys(-1, 17, -1);
			}
		}
		else if (state == 0x1e)
		{
			background = loadImage("M");
			iconSheet = loadImage("GAL");
			arrowImage = loadImage("AR");
			cursor = 0;

			menuSelection = 0x1e;

			setSoftKeys(-1, 17, -1);
		}
		ready = true;
	}

	public final void pauseGame()
	{
		// Only active play can pause. State 18 is the pause screen, and update's 0x12 branch
		// handles its keys.
		if (state == 0xc)
		{
			clearKeys();
			setSoftKeys(1, 2, -1);
			state = 18;
		}
	}

	/**
	 * Replaces only the first occurrence. Text without find comes back unchanged.
	 */
	public static String replace(String text, String find, String replacement)
	{
		System.out.println("s: " + text);
		System.out.println("find: " + find);
		System.out.println("replace: " + replacement);

		int id = text.indexOf(find);

		System.out.println("id: " + id);

		if (id != -1)
		{
			String result = text.substring(0, id);
			System.out.println("o1: " + result);

			result += replacement;

			int end = find.length() + id;

			if (end < text.length())
			{
				result += text.substring(end);
			}
			System.out.println("o2: " + result);

			return result;
		}
		return text;
	}

	private void shuffleIds()
	{
		int even, odd;
		int[] ids = new int[0x14];

		// Even slots count up from a random start through 0 to 3, and odd slots through 4 to 7.
		// Example: an even start of 2 fills slots 0, 2, 4, 6 and 8 with 2, 3, 0, 1, 2.
		even = nextInt(4);
		odd = nextInt(4);

		for (int i = 0; i < ids.length; i++)
		{
			if ((i & 1) == 0)
			{
				ids[i] = even;
				even = (even + 1) & 3;
			}
			else
			{
				ids[i] = odd + 4;
				odd = (odd + 1) & 3;
			}
		}
		// Makes 80 swaps. Each swap exchanges two of the slots 0 to 7, odd slots on even passes
		// and even slots on odd passes, so odd and even values never mix.
		for (int i = 0; i < 4; i++)
		{
			for (int n = 0; n < ids.length; n++)
			{
				int a = nextInt(4);
				int b = nextInt(4);

				if (a == b)
				{
					b = (b + 1) % 4;
				}
				int slotA = a << 1, slotB = b << 1;
				if ((n & 1) == 0)
				{
					slotA++;
					slotB++;
				}
				int temp = ids[slotA];
				ids[slotA] = ids[slotB];
				ids[slotB] = temp;
			}
		}
		for (int i = 0; i < ids.length; i++)
		{
			System.out.println("id: " + i + "  v: " + ids[i]);

			// The stored values are 0 to 7, so any 0x10000 flag already in slots 0x16 to 0x29 is
			// cleared.
			super.saveSlots[0x16 + i] = ids[i];
		}
	}

	/**
	 * Per-frame logic and input handling, dispatched on the current state.
	 */
	public final void update()
	{
		++tick;

		if (state == 3)
		{
			if (tick > 50)
				changeState(43);
		}
		else if (state == 43)
		{
			if (tick > 50)
				changeState(1);
		}
		else if (state == 1)
		{
			// Until logo frame 18 the animation just plays. After that, every third frame steps it
			// twice and runs one loading step.
			if (logoAnim.index < 18)
			{
				logoAnim.step();

				return;
			}
			if (tick > 2)
			{
				logoAnim.step();
				logoAnim.step();

				tick = 0;
				if (loadStep == 0)
				{
					nameBuffer = new StringBuffer("A");
					nameBuffer.setLength(0x10);
					nameText = "A";
					for (int i = 1; i < 5; i++)
					{
						nameText += " ";
					}
					// The first run only, marked by slot 0, shuffles the ids, seeds eight default
					// scores and clears name positions 1 to 4 in slots 0x11 to 0x14.
					if (super.saveSlots[0] == 0)
					{
						shuffleIds();

						addEntry(10000, "REX  ", 0);
						addEntry(9000, "JIMMY", 0);
						addEntry(8000, "BLAKE", 0);
						addEntry(7000, "LUKE ", 0);
						addEntry(6000, "MIKE ", 0);
						addEntry(5000, "KATE ", 0);
						addEntry(4000, "TERRY", 0);
						addEntry(3000, "ROCKY", 0);

						for (int i = 1; i < 5; i++)
						{
							nameBuffer.setCharAt(i, ' ');
							super.saveSlots[0x10 + i] = nameBuffer.charAt(i);
						}
						super.saveSlots[3] = 0;
						super.saveSlots[0] = 1;
					}
					super.saveSlots[2] = 0;
					saveStats();
				}
				else if (loadStep == 1)
				{
					loadFonts();
				}
				else if (loadStep == 2)
				{
					loadText(true);
				}
				else if (loadStep == 3)
				{
					menuIds = new int[0x10];
				}
				else if (loadStep == 4)
				{
					music = new SoundClip[6];
					music[0] = loadSound("MM");
					music[1] = loadSound("MGAME");
					music[2] = loadSound("MLOST");
					music[3] = loadSound("MCOMPLETE");
					music[4] = loadSound("START");
					music[5] = loadSound("MPOSE");

					musicIndex = -1;
				}
				else if (loadStep == 5)
				{
					statWins = loadStat("WT", 0);
					statGames = loadStat("WG", 0);
					statEu = loadStat("WEU", 0);
					statEd = loadStat("WED", 0);
					statPoints = loadStat("WPTS", 0);
				}
				else if (loadStep == 6)
				{
					ByteReader colors = openReader("C");

					barColor = colors.readInt();
					borderColor = colors.readInt();
					// The scene's fallback colours for a missing progress bar, health bar and the
					// balance overlay.
					progressBackColor = colors.readInt();
					progressFillColor = colors.readInt();
					healthFillColor = colors.readInt();
					healthEmptyColor = colors.readInt();
					overlayColor = colors.readInt();
					gradientTop = colors.readInt();
					gradientMid = colors.readInt();
					gradientBottom = colors.readInt();
					titleColor = colors.readInt();
					arrowColor = colors.readInt();
					fadeFrom = colors.readInt();
					fadeTo = colors.readInt();
					frameColor = colors.readInt();

					marginY = 0x10;
					marginX = 0x10;
				}
				else if (loadStep == 7)
				{
					collectSound = loadSound("COLLECT");
					hitSound = loadSound("HIT");
					healSound = loadSound("HEAL");
					bumpSound = loadSound("BUMP");
					extraSound = loadSound("EXTRA");
				}
				else if (loadStep == 12)
				{
					// Opening state 5 ends loading, since the state 1 branch no longer runs.
					changeState(5);
				}
				++loadStep;
			}
		}
		else if (state == 2)
		{
			// The transition screen lasts five frames before the stored state loads.
			if (tick > 4)
				changeState(returnState);
		}
		else if (state == 5)
		{
			if (softLeftPressed || firePressed || softRightPressed)
			{
				// The right soft key starts without music; the left key and fire start with it.
				if (softRightPressed)
				{
					musicOn = false;
				}
				else
				{
					musicOn = true;
				}

				pendingTransition = true;
				changeState(6);
			}
		}
		else if (state == 6)
		{
			if (tick > 50)
				changeState(7);
		}
		else if (state == 32)
		{
			updateList();

			int levelsReached = super.saveSlots[4];
			// Only levels already reached can be picked. The last reached level resumes the saved
			// game through state 16, and earlier ones start as single levels through state 33.
			if (listCursor < levelsReached)
			{
				softLeftText = getString(46);
				if (softLeftPressed || firePressed || fireKey2)
				{
					menuSelection = 32;
					pendingTransition = true;
					if (listCursor == levelsReached - 1)
					{
						changeState(16);
					}
					else
					{
						changeState(33);
					}
				}
			}
			else
			{
				softLeftText = "";
			}
			if (softRightPressed)
			{
				pendingTransition = true;
				menuSelection = 0x20;
				changeState(7);
				return;
			}
		}
		else if (state == 7)
		{
			updateList();
			if (softLeftPressed || firePressed || fireKey2)
			{
				clearKeys();

				// The selected row's action id chooses what happens.
				switch (menuIds[listCursor])
				{
					case 0xc:
						// With no saved game, a new game starts at once. Otherwise confirm screen
						// 0x1b asks before overwriting, using text 0x3f and captions 1 and 2.
						if (super.saveSlots[3] == 0)
						{

							pendingTransition = true;
							shuffleIds();
							saveStats();
							changeState(12);
						}
						else
						{
							menuItems = loadTextLines(0x3f, width, 0x10);
							state = 0x1b;
							setSoftKeys(1, 2, -1);
						}
						return;
					case 0xd:
						pendingTransition = true;
						changeState(15);
						return;
					case 0xa:
						pendingTransition = true;
						changeState(0xa);
						return;
					case 0xb:
						runOption();
						break;
					case 8:
						pendingTransition = true;
						changeState(8);
						return;
					case 0x11:
						String t = "";

						// Cycles the sound setting: off, then mode 1 with music playing, then mode
						// 2 with it stopped, then back to off.
						if (!musicOn)
						{
							musicOn = true;
							mode = 1;
							playMusic(0);
						}
						else if (mode == 1)
						{
							stopMusic();
							mode = 2;
						}
						else
						{
							musicOn = false;
							mode = 1;
							playMusic(0);
						}
						saveStats();

						t = getString(13) + " " + getString(10);

						if (musicOn)
						{
							if (mode == 1)
							{
								t = getString(13) + " " + getString(12);
							}
							if (mode == 2)
							{
								t = getString(13) + " " + getString(11);
							}
						}
						// update the label of the selected list item in place
						if (listCursor <= items.length)
						{
							items[listCursor] = t;

							// Recomputes width and x the same way initList does, so the new label
							// is centered or truncated like the others.
							itemWidths[listCursor] = measureText(t, listSpacing, listFontKind < 8);

							if (itemWidths[listCursor] >= listWidth)
							{
								t = clipText(t, 0, listSpacing, listFontKind, listWidth - ellipsisWidth) + "...";
							}

							if (listAlign == 1)
							{
								itemX[listCursor] = listX + (listWidth - measureText(t, listSpacing, listFontKind < 8) >> 1);
							}
							else if (listAlign == 2)
							{
								itemX[listCursor] = listX + listWidth - measureText(t, listSpacing, listFontKind < 8);
							}
							else
							{
								itemX[listCursor] = listX;
							}
						}
						return;
					case 0x1e:
						pendingTransition = true;
						changeState(0x1e);
						return;
					case 0x20:
						pendingTransition = true;
						changeState(32);
						return;
					default:
						break;
				}
				return;
			}
		}
		else if (state == 0x1b)
		{
			if (softRightPressed)
			{
				// Returns to the menu without reloading, since the list and its images are still
				// in place.
				clearKeys();
				state = 7;
				setSoftKeys(46, -1, -1);
			}
			if (softLeftPressed)
			{
				pendingTransition = true;
				// Confirming drops the saved game, reshuffles the ids and starts a fresh game.
				super.saveSlots[3] = 0;
				shuffleIds();

				saveStats();
				changeState(12);
				return;
			}
		}
		else if (state == 0x8)
		{
			textPanel.update();
			if (softRightPressed)
			{
				softRightPressed = false;
				pendingTransition = true;
				menuSelection = 8;
				changeState(7);
				return;
			}
		}
		else if (state == 0xa)
		{
			textPanel.update();
			if (softRightPressed)
			{
				softRightPressed = false;
				pendingTransition = true;
				menuSelection = 10;
				changeState(7);
				return;
			}
		}
		else if (state == 0xc)
		{
			int sceneState;
			// Scene states 0x66 and 103 are end screens that wait for fire. A score below the
			// eighth-ranked entry returns to the menu; otherwise name entry opens.
			if ((sceneState = game.getState()) == 0x66)
			{
				if (firePressed || fireKey2)
				{
					pendingTransition = true;

					stopMusic();
					pendingScore = game.getScore();
					// At 0x66 a single-level game keeps the saved game in slot 3; 103 always
					// clears it.
					if (!game.singleLevel)
					{
						super.saveSlots[3] = 0;
					}

					saveStats();
					if (rankOf(7, 0) > game.getScore())
					{
						changeState(7);
					}
					else
					{
						changeState(0x13);
					}
				}
				return;
			}
			if (sceneState == 103)
			{
				if (firePressed || fireKey2)
				{
					pendingTransition = true;
					pendingScore = game.getScore();
					super.saveSlots[3] = 0;

					saveStats();
					if (rankOf(7, 0) > game.getScore())
					{
						changeState(7);
					}
					else
					{
						changeState(0x13);
					}
				}
				return;
			}
			if (softRightPressed)
			{
				clearKeys();
				setSoftKeys(1, 2, -1);
				state = 18;
			}
			// When the scene returns false, the key flags are cleared so the same presses are not
			// handled again.
			if (!game.update(softLeftPressed, leftHeld, rightHeld, firePressed, leftHeld2, fireKey2, rightHeld2))
			{
				clearKeys();
				return;
			}
		}
		else if (state == 0x12)
		{
			if (game.state >= 0x6e)
			{
				textPanel.update();
			}
			// Leaving from pause saves the scene state first so it can be resumed later. The right
			// soft key resumes play.
			if (softLeftPressed)
			{
				clearKeys();
				setSoftKeys(-1, -1, -1);
				game.saveState();
				pendingTransition = true;
				changeState(7);
				return;
			}
			else if (softRightPressed)
			{
				clearKeys();
				setSoftKeys(-1, -1, -1);
				state = 12;
				return;
			}
		}
		else if (state == 0x13)
		{
			// Left and right move between the five letter positions, wrapping around. Up and down
			// change the letter at the cursor.
			int letters = 5;
			if (leftHeld)
			{
				leftHeld = false;

				--cursor;
				if (cursor < 0)
				{
					cursor = letters - 1;
				}
			}
			if (rightHeld)
			{
				rightHeld = false;

				++cursor;
				if (cursor >= letters)
				{
					cursor = 0;
				}
			}
			// Example: at position 2, 'Z' plus up becomes a space; at position 0 it wraps to 'A',
			// so the first letter can never be blank. The flags are cleared so one press makes one
			// step.
			char letter = nameBuffer.charAt(cursor);
			if (upPressed)
			{
				upPressed = false;
				if (letter == ' ')
				{
					letter = 'A';
				}
				else if (++letter > 'Z')
				{
					if (cursor == 0)
					{
						letter = 'A';
					}
					else
					{
						letter = ' ';
					}
				}
			}
			if (downPressed)
			{
				downPressed = false;
				if (letter == ' ')
				{
					letter = 'Z';
				}
				else if (--letter < 'A')
				{
					if (cursor == 0)
					{
						letter = 'Z';
					}
					else
					{
						letter = ' ';
					}
				}
			}
			nameBuffer.setCharAt(cursor, letter);

			if (softLeftPressed || firePressed || fireKey2)
			{
				clearKeys();

				nameText = "";
				// Rebuilds nameText from the five edited positions and opens the score table
				// without a transition screen.
				for (int i = 0; i < 5; i++)
				{
					nameText += nameBuffer.charAt(i);
				}
				changeState(15);
			}
		}
		else if (state == 0xf)
		{
			if (softRightPressed)
			{
				pendingTransition = true;
				menuSelection = 13;
				changeState(7);
				return;
			}
		}
		else if (state == 0x1e)
		{
			// The entry index is clamped to 0 to 19, without wrapping.
			if (leftHeld || leftHeld2)
			{
				clearKeys();

				--cursor;
				if (cursor < 0)
				{
					cursor = 0;
				}
			}
			if (rightHeld || rightHeld2)
			{
				clearKeys();
				++cursor;
				if (cursor >= 0x14)
				{
					cursor = 0x13;
				}
			}
			if (softRightPressed)
			{
				pendingTransition = true;
				changeState(7);
				return;
			}
		}
		else
		{
			if (state == 0x1f)
			{
				textPanel.update();
				// Checked in order right, left, fire. Only the first one pressed whose value is
				// not -1 is handled. The captions are restored from the stored ids before the
				// value goes to the scene.
				if (softRightPressed && pendingRightKey != -1)
				{
					clearKeys();
					setSoftKeys(softLeftId, softRightId, centerId);
					game.setState(pendingRightKey);
				}
				else
				{
					if (softLeftPressed && pendingLeftKey != -1)
					{
						clearKeys();
						setSoftKeys(softLeftId, softRightId, centerId);
						game.setState(pendingLeftKey);
					}
					else
					{
						if ((fireKey2 || firePressed) && pendingCenterKey != -1)
						{
							clearKeys();
							setSoftKeys(softLeftId, softRightId, centerId);
							game.setState(pendingCenterKey);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Fills a vertical gradient over the full screen width in 2-pixel bands.
	 */
	public final void drawGradient(Graphics g, int startY, int height, int topColor, int bottomColor, boolean flag)
	{
		// colour channels in 8.8 fixed point
		int red = (topColor & 0xff0000) >> 8;
		// Example: black to 0xFF0000 over 10 rows makes five bands. Red starts at 0 and steps by
		// 0xFF00 / 5 = 0x3300, so the bands are 0x00, 0x33, 0x66, 0x99 and 0xCC.
		int green = (topColor & 0xff00);
		int blue = (topColor & 0xff) << 8;

		int redEnd = (bottomColor & 0xff0000) >> 8;
		int greenEnd = (bottomColor & 0xff00);
		int blueEnd = (bottomColor & 0xff) << 8;

		int redStep = redEnd - red;
		int greenStep = greenEnd - green;
		int blueStep = blueEnd - blue;

		// height must be at least 2, because steps is used as a divisor.
		int steps = height >> 1;

		redStep /= steps;
		greenStep /= steps;
		blueStep /= steps;

		int endY = startY + height;

		for (; startY < endY; startY += 2)
		{
			g.setColor(red >> 8, green >> 8, blue >> 8);
			g.fillRect(0, startY, width, 2);

			red += redStep;
			green += greenStep;
			blue += blueStep;
		}

		// For an even height the loop stops exactly at endY, and one more 1-pixel row is filled
		// there with the next colour.
		if (endY == startY)
		{
			g.setColor(red >> 8, green >> 8, blue >> 8);
			g.fillRect(0, startY, width, 1);
		}
	}

	/**
	 * Draws the current state, then the soft-key bar.
	 */
	public final void paint(Graphics g)
	{
		int iconSpace = 0;

		g.setClip(0, 0, width, height);
		if (state == 3 || state == 43)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);


			g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
		}
		else if (state == 1)
		{
			g.setColor(0xffffff);

			g.fillRect(0, 0, width, height);

			LogoAnim li = this.logoAnim;
			int logoX = (width - li.logoW) >> 1;
			int logoY = (height - li.logoH) >> 1;
			DirectUtils.getDirectGraphics(g);
			int baseX = logoX + li.originX;
			int baseY = logoY + li.originY;
			// Each frame's data starts at its stored offset. The high bit of frameParts chooses
			// the compact byte format and the low 7 bits count its groups.
			li.data.pos = li.frameOffsets[li.index];
			int parts = li.frameParts[li.index];
			if ((parts & 0x80) != 0)
			{
				// compact frame: each sprite is 6 byte values
				int groups = parts & 0x7f;
				while (groups-- > 0)
				{
					short header = li.data.readShort();
					// The header's top six bits give the layer and the low ten bits the sprite
					// count. Example: 0x0C05 is layer 3 with 5 sprites.
					int layer = header >> 10 & 0x3f;
					int count = header & 0x3ff;
					if (li.layerVisible[layer])
					{
						while (count-- > 0)
						{
							int srcX = li.data.nextByte();
							int srcY = li.data.nextByte();
							int w = li.data.nextByte();
							int h = li.data.nextByte();
							int dstX = li.data.nextByte() + baseX;
							int dstY = li.data.nextByte() + baseY;
							g.setClip(dstX, dstY, w, h);
							g.drawImage(li.image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
					else
					{
						// A hidden layer's sprites are skipped by size: 6 bytes each here, 12 in
						// the full format.
						li.data.skip(count * 6);
					}
				}
			}
			else
			{
				// full frame: each sprite is 6 short values
				while (parts-- > 0)
				{
					short header = li.data.readShort();
					int layer = header >> 10 & 0x3f;
					int count = header & 0x3ff;
					if (li.layerVisible[layer])
					{
						while (count-- > 0)
						{
							short srcX = li.data.readShort();
							short srcY = li.data.readShort();
							short w = li.data.readShort();
							short h = li.data.readShort();
							int dstX = li.data.readShort() + baseX;
							int dstY = li.data.readShort() + baseY;
							g.setClip(dstX, dstY, w, h);
							g.drawImage(li.image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
					else
					{
						li.data.skip(count * 12);
					}
				}
			}
		}
		else if (state != 2)
		{
			// State 2 draws nothing here, so the transition screen shows only the soft-key bar.
			if (state == 5)
			{
				g.setClip(0, 0, width, height);

				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

				drawMenuList(g, 1);
			}
			else if (state == 6)
			{
				g.setClip(0, 0, width, height);

				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
			}
			else if (state == 7)
			{
				g.setClip(0, 0, width, height);
				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

				drawListItems(g);
			}
			else if (state == 0x20)
			{
				g.setClip(0, 0, width, height);
				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

				int titleY = height / 3;

				String text = getString(0x8d);

				drawText(g, text, 0, titleY, -1, 0, 1, width - measureText(text, -1, true));
				int barY = titleY + (bigLineHeight + 2);
				int barHeight = bigLineHeight + 8;

				g.setClip(0, 0, width, height);
				g.setColor(0);
				// Example: width 176 gives barX 156 >> 3 = 19 and barWidth 138, so 35 percent
				// fills 48 pixels.
				int barX = width - 20 >> 3;
				int barWidth = width - (barX << 1);
				g.fillRect(barX, barY, barWidth, barHeight);
				g.setColor(0x00FF00);
				g.fillRect(barX, barY, (barWidth * percent) / 100, barHeight);
				g.setColor(0xFFFFFF);
				g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);

				text = "%" + percent;

				barY += 4;

				drawText(g, text, 0, barY, -1, 0, 1, width - measureText(text, -1, true));
				drawListItems(g);
			}
			else if (state == 0x1b)
			{
				g.setClip(0, 0, width, height);
				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

				drawMenuList(g, 1);
			}
			else if (state == 8)
			{
				g.setClip(0, 0, width, height);
				// Screens 160 or less tall get a solid fill instead of the background image.
				if (height <= 160)
				{
					g.setColor(0xC96EBF);
					g.fillRect(0, 0, width, height);
				}
				else
				{
					g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
				}
				textPanel.paint(g);
			}
			else if (state == 0xa)
			{
				g.setClip(0, 0, width, height);
				if (height <= 160)
				{
					g.setColor(0xC96EBF);
					g.fillRect(0, 0, width, height);
				}
				else
				{
					g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
				}
				textPanel.paint(g);
			}
			else if (state == 0xc)
			{
				game.paint(g);
			}
			else if (state == 0x12)
			{
				game.paint(g);
				// From scene state 0x6e on, the pause screen also shows the text panel box.
				// Otherwise only the text 42 prompt is drawn in the middle.
				if (game.state >= 0x6e)
				{

					iconSpace = 0;

					if (iconId != -1 && iconSheet != null)
					{
						iconSpace = iconSheet.getHeight() / 5;
					}
					g.setClip(textPanel.textX - 2, textPanel.textY - iconSpace, textPanel.textW + 4, textPanel.textH + iconSpace);

					g.setClip(textPanel.textX - 2, textPanel.textY - iconSpace, textPanel.textW + 4, textPanel.textH + iconSpace);

					drawGradient(g, textPanel.textY - iconSpace, textPanel.textH + iconSpace, fadeFrom, fadeTo, true);

					g.setClip(0, 0, width, height);
					g.setColor(frameColor);
					g.drawRect(textPanel.textX - 2, textPanel.textY - iconSpace, textPanel.textW - 1 + 4, textPanel.textH - 1 + iconSpace);
					if (iconId != -1 && iconSheet != null)
					{
						if ((tick & 0xf) < 8)
						{
							int w = iconSheet.getWidth() / 4;
							int h = iconSheet.getHeight() / 5;
							int iconX = textPanel.textX + 4;

							int iconY = textPanel.textY + 3 - iconSpace;
							g.setClip(iconX, iconY, w, h);

							// Example: iconId 7 picks column 1, row 2 of the 4-by-5 sheet.
							g.drawImage(iconSheet, iconX - (iconId / 5) * w, iconY - (iconId % 5) * h, Graphics.LEFT | Graphics.TOP);
						}
					}
					textPanel.paint(g);
					String pressA = getString(42);

					// Centers the prompt between the bottom of the panel and the bottom margin.
					drawText(g, pressA, width - measureText(pressA, -1, true) >> 1, (height - marginY - bigLineHeight + textPanel.textY + textPanel.textH) >> 1, -1, 0, 0, 0);
				}
				else
				{
					String pressA = getString(42);

					drawText(g, pressA, width - measureText(pressA, -1, true) >> 1, height - bigLineHeight >> 1, -1, 0, 0, 0);
				}
			}
		}
		if (state == 0x13)
		{
			g.setClip(0, 0, width, height);

			g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

			drawNameEntry(g, 0, height, 5);
			// Lines are laid out upward: the last prompt line sits at height / 4 and each earlier
			// one a big line higher.
			for (int ar = menuItems.length - 1; ar >= 0; ar--)
			{
				drawText(g, menuItems[ar], 0,
						(height >> 2) - ((menuItems.length - ar) - 1) * bigLineHeight, -1, 0, 1,
						width - measureText(menuItems[ar], -1, true));
			}
		}
		else if (state == 0xf)
		{
			g.setClip(0, 0, width, height);
			if (height <= 160)
			{
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, width, height);
			}
			else
			{
				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
			}
			int scoreX = 0;

			int rowSpacing = 0;

			if (height <= 160)
			{
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, width, height);
			}
			int titleY = 100 * height / 320;

			int titleWidth = 0;
			rowSpacing = 5 + lineHeight;
			int bottomY = height - 40;

			String title = getString(0x13);

			titleWidth = measureText(title, -1, true);

			if (titleWidth < width)
			{
				drawText(g, title, 0, titleY, -1, 0, 1, width - titleWidth);
			}
			else
			{
				title = getString(52);
				drawText(g, title, 0, titleY, -1, 0, 1, width - measureText(title, -1, true));
				title = getString(0x13);
				drawText(g, title, 0, titleY + bigLineHeight, -1, 0, 1, width - measureText(title, -1, true));
				titleY += bigLineHeight;
			}
			int startY = titleY + bigLineHeight;
			g.setClip(0, 30, width, height);

			g.setColor(0);
			// Example: width 176 gives scoreX 22 and, after the +4 below, 26. Ranks end at scoreX
			// + 10, names start at scoreX + 12, and scores end at width - scoreX.
			scoreX = ((width - 132) >> 1);

			if (cursor > 0)
			{
				// Scrolling reads the up and down flags during paint and clears them, so one press
				// moves one row.
				if (upPressed)
				{
					upPressed = false;
					cursor--;
				}

				drawText(g, "{", 0, startY, 0, 0x14, 1, width - measureText("{", 0, false));
			}
			startY += rowSpacing;
			scoreX += 4;

			if (cursor > 0)
			{
				// scroll so that a new entry is shown near the bottom
				if (scrollPending)
				{
					scrollPending = false;
					// Example: startY 80, bottomY 168 and rowSpacing 14 leave room for 6 rows, so
					// a new rank 7 moves cursor to 1 and the rank shows near the bottom.
					int rowsToInsert = (bottomY - startY) / rowSpacing;
					cursor -= rowsToInsert;
					if (cursor < 0)
					{
						cursor = 0;
					}
				}
			}

			int rankIdx = 0;
			for (rankIdx = cursor; rankIdx < 8; rankIdx++)
			{
				String rank = Integer.toString(rankIdx + 1) + ".";

				drawText(g, rank, scoreX + 10 - measureText(rank, 1, false), startY, 1, 0x10, 0, 0);

				if (highlightIndex == rankIdx)
				{
					// The newly entered name is drawn 3 of every 8 frames with font kind 0x14.
					if ((tick & 7) < 3)
					{
						drawText(g, menuLabel(rankIdx, 0), scoreX + 12, startY, 1, 0x14, 0, 0);
					}
				}
				else
				{
					drawText(g, menuLabel(rankIdx, 0), scoreX + 12, startY, 1, 0x10, 0, 0);
				}
				String sScore = Integer.toString(rankOf(rankIdx, 0));

				drawText(g, sScore, width - scoreX - measureText(sScore, 1, false), startY, 1, 0x10, 0, 0);
				startY += rowSpacing;
				if (startY >= bottomY)
				{
					break;
				}
			}
			// After a break, rankIdx points at the next hidden rank; the "}" is drawn only if one
			// remains.
			rankIdx++;
			if (rankIdx < 8)
			{
				if (downPressed)
				{
					downPressed = false;
					cursor++;
				}

				drawText(g, "}", 0, startY, 0, 0x14, 1, width - measureText("}", 0, false));
			}
		}
		else if (state == 0x1e)
		{
			g.setClip(0, 0, width, height);
			if (height <= 130)
			{
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, width, height);
			}
			else
			{
				g.drawImage(background, (width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
			}
			int w = iconSheet.getWidth() / 4;
			int h = iconSheet.getHeight() / 5;
			int levelIconX = (width - w) >> 1;
			int levelIconY = 0;

			String title = getString(65);

			drawText(g, title, 0, height / 3, -1, 0, 1, width - measureText(title, -1, true));

			String entryName = getString(0x78 + cursor);

			int unlocked = 1;

			// Bit 0x10000 of the entry's slot marks it as unlocked. Locked entries show a filled
			// box with "?" in place of the icon.
			if ((super.saveSlots[0x16 + cursor] & 0x10000) == 0)
			{
				unlocked = 0;
			}

			levelIconY = ((height >> 1) + (lineHeight << 2));
			g.setClip(levelIconX, levelIconY, w, h);
			if (unlocked == 1)
			{
				g.drawImage(iconSheet, levelIconX - (cursor / 5) * w, levelIconY - (cursor % 5) * h, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.setColor(0xB860B8);

				g.fillRect(levelIconX, levelIconY, w, h);

				g.setColor(0xFFFFFF);

				g.drawRect(levelIconX, levelIconY, w - 1, h - 1);

				drawText(g, "?", 0, levelIconY + (h - lineHeight >> 1), 1, 0x10, 1, width - measureText("?", 1, false));
			}
			int textY = levelIconY - (lineHeight << 1) - ((lineHeight + 2) << 1);
			// On screens 130 or less wide, entry 19 shows texts 66 and 67 on two lines instead of
			// its name.
			if ((width <= 130) && (cursor == 19))
			{
				textY -= lineHeight + 2;

				drawText(g, getString(66), 0, textY, 1, 0x10, 1, width - measureText(getString(66), 1, false));
				textY += lineHeight + 2;
				drawText(g, getString(67), 0, textY, 1, 0x10, 1, width - measureText(getString(67), 1, false));
			}
			else
			{
				drawText(g, entryName, 0, textY, 1, 0x10, 1, width - measureText(entryName, 1, false));
			}
			textY += lineHeight + 2;

			String number =
					Integer.toString(cursor + 1) + "/" + Integer.toString(20);


			drawText(g, number, 0, textY, 1, 0x10, 1, width - measureText(number, 1, false));
			textY += lineHeight + 2;

			// Entries share a number in pairs: cursor 4 and 5 both show 3.
			String description = getString(20) + ": " + Integer.toString((cursor >> 1) + 1);

			drawText(g, description, 0, textY, 1, 0x10, 1, width - measureText(description, 1, false));

			// The AR image holds two arrows side by side. The left one is drawn at width / 4, and
			// the right one is shown by shifting the image left by half its width.
			int arrowSlot = arrowImage.getWidth() >> 1;
			int leftArrowX = width >> 2;

			if (cursor > 0)
			{
				g.setClip(leftArrowX, textY - lineHeight, arrowSlot, arrowImage.getHeight());

				g.drawImage(arrowImage, leftArrowX, textY - lineHeight, Graphics.LEFT | Graphics.TOP);
			}
			if (cursor < 19)
			{
				int rightArrowX = (width - leftArrowX) - arrowSlot;
				g.setClip(rightArrowX, textY - lineHeight, arrowSlot, arrowImage.getHeight());

				g.drawImage(arrowImage, rightArrowX - arrowSlot, textY - lineHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
		else if (state == 0x1f)
		{
			iconSpace = 0;
			if (iconId != -1 && iconSheet != null)
			{
				iconSpace = iconSheet.getHeight() / 5;
			}
			g.setClip(textPanel.textX - 2, textPanel.textY - iconSpace, textPanel.textW + 4, textPanel.textH + iconSpace);

			g.setClip(textPanel.textX - 2, textPanel.textY - iconSpace, textPanel.textW + 4, textPanel.textH + iconSpace);

			drawGradient(g, textPanel.textY - iconSpace, textPanel.textH + iconSpace, fadeFrom, fadeTo, true);

			g.setClip(0, 0, width, height);
			g.setColor(frameColor);
			g.drawRect(textPanel.textX - 2, textPanel.textY - iconSpace, textPanel.textW - 1 + 4, textPanel.textH - 1 + iconSpace);
			if (iconId != -1 && iconSheet != null)
			{
				if ((tick & 0xf) < 8)
				{
					int iconWidth = iconSheet.getWidth() / 4;
					int iconHeight = iconSheet.getHeight() / 5;
					int iconX = textPanel.textX + 4;
					int iconY = textPanel.textY + 3 - iconSpace;
					g.setClip(iconX, iconY, iconWidth, iconHeight);

					g.drawImage(iconSheet, iconX - (iconId / 5) * iconWidth, iconY - (iconId % 5) * iconHeight, Graphics.LEFT | Graphics.TOP);
				}
			}
			textPanel.paint(g);

			// Only center values 0x69 to 0x6b add the scene's footer under the message.
			if (pendingCenterKey == 0x69 || pendingCenterKey == 0x6a || pendingCenterKey == 0x6b)
			{
				game.drawFooter(g);
			}
		}
		if (softKeysVisible)
		{
			g.setClip(0, 0, width, height);
			// A center caption replaces the side captions and is centered on its own bar.
			if (centerText == "")
			{
				int barY = height - lineHeight - 3;
				if (softLeftText != "" || softRightText != "")
				{
					g.setClip(0, 0, width, height);
					g.setColor(barColor);

					g.fillRect(0, barY - 2, width, lineHeight + 4);
				}
				if (softLeftText != "")
				{
					drawText(g, softLeftText, 3, barY, 1, 0x14, 0, 0);
				}
				if (softRightText != "")
				{
					// Right-aligned 3 pixels in from the edge by passing the free width with align
					// 2.
					drawText(g, softRightText, -3, barY, 1, 0x14, 2, width - measureText(softRightText, 1, false));
					return;
				}
			}
			else
			{
				int barY = height - lineHeight - 3;
				g.setClip(0, 0, width, height);
				g.setColor(barColor);
				g.fillRect(0, barY - 2, width, lineHeight + 4);

				int tw = measureText(centerText, 1, false);

				drawText(g, centerText, width - tw >> 1, barY, 1, 0x14, 0, 0);
			}
		}
	}

	private void initList(int x, int y, int listW, int listH, String[] items, int selectedKind, int spacing, int fontKind, int padding, int align, int startIndex, int reserved)
	{
		// y, width, height, items and start row come from the arguments. x is 0, spacing -1, font
		// kind 0, selected font kind 4, padding 4 and align 1.
		this.listX = 0;
		this.listY = y;
		this.listWidth = listW;
		this.listHeight = listH;
		this.listSpacing = -1;
		this.listFontKind = 0;
		this.selectedY = 4;
		this.listPadding = 4;
		this.items = items;
		this.listAlign = 1;
		this.itemX = null;
		this.itemWidths = null;

		this.itemGap = this.bigLineHeight;

		this.itemStep = this.itemGap + this.listPadding;

		this.ellipsisWidth = measureText("...", this.listSpacing, this.listFontKind <= 4);
		this.scrollSpeed = this.scrollStart;
		this.scrollOffset = 0;
		this.cursorTimer = 0;
		this.listCursor = startIndex;

		this.visibleCount = 0;
		this.listOffset = 0;

		this.itemX = new int[this.items.length];
		this.itemWidths = new int[this.items.length];

		// Example: listH 104, itemGap 12 and itemStep 16 fit (104 - 24) / 16 = 5 rows. With 6
		// items only one row would be hidden, so all 6 are shown.
		this.visibleCount = (this.listHeight - (this.itemGap << 1));
		this.visibleCount = (this.visibleCount / this.itemStep);
		this.visibleCount = (this.visibleCount >= this.items.length) ? this.items.length : this.visibleCount;
		if (this.visibleCount + 1 == this.items.length)
		{
			this.visibleCount = this.items.length;
		}
		// Centers the shown rows vertically. With the 6 rows above, (104 - 96 + 4) >> 1 puts the
		// first row 6 pixels below listY.
		this.listBaseY = (this.listY + (this.listHeight - this.visibleCount * this.itemStep + this.listPadding >> 1));

		for (int n = 0; n < this.items.length; ++n)
		{
			String st = this.items[n];

			this.itemWidths[n] = measureText(st, this.listSpacing, true);
			// Long labels are centered by their truncated width, with "..." added, so they match
			// what drawListItems shows.
			if (this.itemWidths[n] >= this.listWidth)
			{
				st = clipText(st, 0, this.listSpacing, this.listFontKind, this.listWidth - this.ellipsisWidth) + "...";
			}
			if (this.listAlign == 1)
			{
				this.itemX[n] = this.listX + (this.listWidth - measureText(st, this.listSpacing, true) >> 1);
			}
			else if (this.listAlign == 2)
			{
				this.itemX[n] = this.listX + this.listWidth - measureText(st, this.listSpacing, true);
			}
			else
			{
				this.itemX[n] = this.listX;
			}
		}
		if (this.listCursor >= this.items.length)
		{
			this.listCursor = 0;
		}
		// A start row beyond the first page becomes the top row, but never so far down that the
		// last page is only partly filled.
		if (this.listCursor >= this.visibleCount)
		{
			this.listOffset = this.listCursor;

			if (this.listOffset + this.visibleCount >= this.items.length)
			{
				this.listOffset = (this.items.length - this.visibleCount);
			}
		}
	}

	private void updateList()
	{
		// Each press or repeat moves one row. listOffset follows the cursor, and both are clamped
		// to the list ends.
		if ((upPressed || upHeld))
		{
			upPressed = false;
			upHeld = false;
			listCursor -= 1;
			cursorTimer = 0;
			scrollOffset = 0;
			scrollSpeed = scrollStart;
			if (listCursor < listOffset)
			{
				listOffset -= 1;
			}
			if (listCursor < 0)
			{
				listOffset = (listCursor = 0);
			}
			if (listCursor < listOffset)
			{
				listCursor = listOffset;
			}
		}
		else if (downPressed || downHeld)
		{
			downPressed = false;
			downHeld = false;
			listCursor += 1;
			cursorTimer = 0;
			scrollOffset = 0;
			scrollSpeed = scrollStart;
			if (listCursor - listOffset >= visibleCount)
			{
				listOffset += 1;
			}
			if (listCursor >= items.length)
			{
				listCursor = items.length - 1;
				listOffset = (items.length - visibleCount);
			}
			if (listCursor >= listOffset + visibleCount)
			{
				listCursor = (listOffset + visibleCount - 1);
			}
		}
		// long selected items scroll back and forth after a delay
		if (itemWidths[listCursor] > listWidth)
		{
			// Example: an item 200 wide in a 176-wide list waits 12 frames, then moves 2 pixels
			// per frame from 0 to -24, reverses, waits again and moves back.
			if (cursorTimer++ > scrollDelay)
			{
				scrollOffset -= scrollSpeed;
				if (((scrollSpeed > 0) && (scrollOffset < -(itemWidths[listCursor] - listWidth))) || ((scrollSpeed < 0) && (scrollOffset > 0)))
				{
					scrollSpeed = -scrollSpeed;
					cursorTimer = 0;
				}
			}
		}
	}

	private void drawListItems(Graphics g)
	{
		int textX = 0;

		String textString = null;
		for (int vi = 0; vi < visibleCount; vi++)
		{
			int idx = listOffset + vi;
			int drawY = listBaseY + vi * itemStep;
			textX = 0;
			textString = items[idx];
			// Rows that are not selected, and the selected row before it starts scrolling, are cut
			// with "...". A scrolling row shows the window at scrollOffset instead.
			if (itemWidths[idx] > listWidth)
			{
				if (idx == listCursor)
				{
					textX = measureClipOffset(textString, scrollOffset, listSpacing, listFontKind);
					if ((cursorTimer <= scrollDelay) && (scrollOffset == 0))
					{
						textString = clipText(textString, 0, listSpacing, listFontKind, listWidth - ellipsisWidth) + "...";
					}
					else
					{
						textString = clipText(items[idx], scrollOffset, listSpacing, listFontKind, listWidth - ellipsisWidth);
					}
				}
				else
				{
					textString = clipText(textString, 0, listSpacing, listFontKind, listWidth - ellipsisWidth) + "...";
				}
			}
			if (idx == listCursor)
			{
				// The selected row is drawn only 4 of every 8 frames, which makes it blink.
				if ((((tick) & 7) > 3))
				{
					drawText(g, textString, itemX[idx] + textX, drawY, listSpacing, selectedY, 0, 0);
				}
			}
			else
			{
				drawText(g, textString, itemX[idx], drawY, listSpacing, listFontKind, 0, 0);
			}
		}
		if (listOffset > 0)
		{
			drawText(g, "{", listX + (listWidth - measureText("{", listSpacing, listFontKind <= 4) >> 1), listBaseY - itemGap, 0, listFontKind, 0, 0);
		}
		if (listOffset + visibleCount < items.length)
		{
			drawText(g, "}", listX + (listWidth - measureText("{", listSpacing, listFontKind <= 4) >> 1), listBaseY + visibleCount * itemStep - listPadding, 0, listFontKind, 0, 0);
		}
	}

	/**
	 * Shows a text message panel with an optional icon and soft-key captions.
	 * The key values are passed to the game when the matching key is pressed.
	 *
	 * @param message   the text to display
	 * @param leftKey   left soft-key caption, or ""
	 * @param rightKey  right soft-key caption, or ""
	 * @param leftKey3  value for the left soft key, or -1
	 * @param rightKey2 value for the right soft key, or -1
	 * @param centerKey value for the fire key, or -1
	 * @param iconNumber icon to show, or -1
	 */
	public final void showMessage(String message, String leftText, String rightText, int leftValue, int rightValue, int centerValue, int iconNumber)
	{
		// Without a loaded icon sheet, the icon is turned off.
		if (iconSheet == null)
		{
			iconNumber = -1;
		}
		// Both captions given as the literal "" hide the bar and leave only fire. Any caption
		// disables fire instead and clears the center caption.
		if (leftText == "" && rightText == "")
		{
			softKeysVisible = false;
			leftValue = -1;
			rightValue = -1;
		}
		else
		{
			softLeftText = leftText;
			softRightText = rightText;
			softKeysVisible = true;
			centerValue = -1;

			centerText = "";
		}
		iconId = iconNumber;
		System.out.println("messageIconId: " + iconId);
		textPanel.setText(message);
		tick = 0;
		pendingLeftKey = leftValue;
		pendingRightKey = rightValue;
		pendingCenterKey = centerValue;
		// Sets the state directly instead of through changeState, so game, iconSheet and the
		// current screen stay loaded. Update and paint in state 0x1f rely on them.
		state = 0x1f;
	}
}
