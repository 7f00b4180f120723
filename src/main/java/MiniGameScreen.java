/*
 * Runs five small keypad mini-games on one object, chosen by the mode passed to start: a timed
 * number column (5), steering a panel over a bouncing target and firing (3), a remembered path on
 * a grid (4), catching swinging sprites at side strips (1), and catching falling objects over a
 * shuffled 3x3 key grid (2). start must run first, since it fills the state the chosen mode uses.
 * The host then calls update once per tick and paint to draw; both read key flags, size and random
 * numbers from the shared GameScreen. phase goes from 0 to 1 (win) or 3 (loss) and, when
 * phaseTimer runs out, to 2 or 4. In mode 3 paint counts down the fire flash, so its hit test
 * depends on paint running between updates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniGameScreen
{
    /**
     * Shared GameScreen that supplies screen size, digit and direction key flags, random numbers,
     * strings, text drawing, and the game object used for sounds and stars; mode 4 also clears
     * some of its key flags.
     */
    private GameScreen canvas;
    
    /**
     * Selects the game: 1 lane catching, 2 falling objects, 3 panel steering, 4 path memory, 5
     * number column; only start sets it.
     */
    private int mode;

    /**
     * update never leaves phases 2 and 4, and in them it changes no game state.
     */
    int phase;         // 0 = gra, 1 = wygrana, 2 = po wygranej, 3 = przegrana, 4 = po przegranej
    /**
     * A countdown from timerMax in modes 1, 2 and 3, whose ratio sizes the time bar; a tick
     * counter for the prompt blink in mode 5; in mode 4 a counter restarted at -1 before each
     * blink sequence.
     */
    private int timer;
    private int timerMax;
    /**
     * Star countdown: while positive, update calls updateStars and paint draws stars; in mode 5,
     * reaching 0 also advances the counter frame once, after which -1 marks it idle.
     */
    private byte delay;
    /**
     * Ticks left in phase 1 or 3; update decrements it and moves on once it is negative, so a
     * value of 30 lasts 31 more calls.
     */
    private byte phaseTimer;

    
    // ZASOBY 
    
    private Image spriteSheet;
    private Image background;
    /**
     * Vertical strip of eleven glyphs, digits 0 to 9 and then a slash at index 10, read one glyph
     * height at a time by drawDigit; when null, digits are drawn as canvas text.
     */
    private Image digitFont;
    /**
     * Holds two frames stacked vertically in mode 1, picked by iconDown; in mode 3 a height of 104
     * selects the larger target box.
     */
    private Image actorImage;
    private Image barIcon;          // ilustracja na pasku
    /**
     * Strip of seven equal-width frames; modes 1 and 3 draw frame 3 next to the actor, and a
     * height of 191 selects the first pair of offset tables and larger nudges.
     */
    private Image sideImage;
    
    // LICZBY
    
    private int hudHeight;
    /**
     * Comes from the font height divided by 11 or from bigLineHeight; HUD heights and the minimum
     * cell height are built on it.
     */
    private int digitHeight;  // wysokosc i szerokosc pojedynczej cyfry
    private int digitWidth;
    
    // KOLORY
    
    private int panelColor;  // dolny pasek z interfejsem
    
    private int fillColor;   // pasek postepu
    
    private int outlineColor;
    private int frameColor;
    
    // NUM
    
    private Image counterImage;
    
    /**
     * Number of cells in mode 5: on easy 6 above 160 pixels of height, else 5; on hard 9 or 7.
     */
    private byte cellCount;
    /**
     * Correct entries needed to win mode 5: one fewer than cellCount on easy, three or two fewer
     * on hard.
     */
    private byte targetCount;
    private int[] cellValues;    // wartosci komorek
    private int[] cellHeights;   // wysokosci
    /**
     * 0 untouched, 3 active and unanswered, 4 active and answered, 1 finished with a hit, 2
     * finished with a miss; paint picks colours from these.
     */
    private byte[] cellStates;    // stany
    /**
     * Index of the cell whose bar is filling; it matters only once cell 0 has left state 0.
     */
    private byte activeCell;     // aktualna komorka
    /**
     * Ticks spent on the active cell, which is also the filled bar height in pixels; the cell ends
     * when this exceeds its height.
     */
    private int holdTicks;
    private byte solvedCount;    // liczba rozwiazanych
    
    /**
     * Bar width, 20 pixels on a 240-pixel-wide screen and scaled linearly, e.g. 20 * 176 / 240 =
     * 14 at 176 wide.
     */
    private int barWidth;

    private int barLeft;
    
    /**
     * Which of the three side-by-side frames of counterImage is shown; it starts random and
     * advances once after each correct entry's star delay.
     */
    private int frameIndex;  // klatka animacji
    
    private int warnColor;      // odcien zoltego przy liczbie
    private int dangerColor;    // czerwony
    private int safeColor;
    private int borderColor;    // granica listwy
    private int tickColor;

    
    // ASTRO    

    private Image panelImage;  // obraz panelu
    
    /**
     * Panel position in quarter pixels, like every mode 3 coordinate, so paint shifts right by 2
     * to get pixels and speeds can be fractions of a pixel.
     */
    private int panelX;
    private int panelY;
    /**
     * Grows by accel per tick while a direction key is held; on an axis with no key it moves one
     * unit toward zero each tick.
     */
    private int velX;         // predkosci zmiany polozenia panelu
    private int velY;
    private int panelW;
    private int panelH;      // szerokosc i wysokosc w powiekszeniu 4-krotnym
    
    /**
     * Top-left corner of the bouncing target in quarter pixels; dirX and dirY are its step per
     * tick.
     */
    private int targetX;
    private int targetY;
    /**
     * Non-zero at start; after a bounce its sign points away from the wall hit on that axis and
     * its size is rolled again.
     */
    private int dirX;
    private int dirY;
    private int targetW;
    private int targetH;    
    /**
     * Both exclude the HUD, which hudHeight also holds in quarter pixels in this mode.
     */
    private int areaW;
    private int areaH;  // szerokosc i wysokosc obszaru gry
    
    /**
     * Drops 1 per tick, or 2 once energyDecay is used up; a hit adds 75 and a miss takes 38; below
     * zero the game is lost.
     */
    private int energy;
    private int maxEnergy;
    /**
     * Grace ticks before the double drain starts; every hit resets it to 300.
     */
    private int energyDecay;
    /**
     * 0 while steering; firing sets 4, paint counts it down while drawing a flash, and update runs
     * the hit test while it equals 1.
     */
    private byte stage;
    /**
     * From 0 to 10; firing needs 10 and empties it, and it refills one step on every other
     * steering tick, so the next shot is ready about 20 ticks later.
     */
    private byte meterLevel;         // wypelnienie
    private int hitBarColor;
    private int missBarBorder;
    private int hitBarBorder;
    
    // LABI
        
    private Image cursorImage;        // symbol wskaznika aktualnego kroku
    /**
     * Six frames across; a height above 63 means four rows of frames, which also makes paint read
     * cursorImage as four rows.
     */
    private Image targetCellImage;  // miejsce docelowe
    
    private byte gameState;
    // 0 = wyswietlanie trasy
    // 1 = miganie
    // 2 = rysowanie
    
    private byte gridCols;
    private byte gridRows;
    /**
     * Offsets that centre the grid horizontally and within the area above the HUD.
     */
    private int gridX;
    private int gridY;
    private byte cursorCol;
    private byte cursorRow;
    private byte cellW; // szerokosc i wysokosc pojedynczej komorki labiryntu
    private byte cellH;
    
    private byte maxSteps;   // max liczba powtorzen trasy
    /**
     * Starts at 1 and goes up on each wrong move; when a blink ends with it above maxSteps, the
     * game is lost.
     */
    private byte stepCount;   // aktualna liczba powtorzen
    
    /**
     * Planned length 9 or 13; start shortens it if the generator gets stuck in a top corner.
     */
    private byte pathLength;
    /**
     * Count of path cells shown or walked so far; while walking, pathIndex - 1 is the current cell
     * and pathIndex the expected next one.
     */
    private byte pathIndex;
    /**
     * Cells paint marks; filled one cell at a time while the path is shown, and rebuilt from a
     * prefix of the path while walking and blinking.
     */
    private boolean[][] visited;
    private byte[] pathCols;
    private byte[] pathRows;  // komorki trasy
    
    
    // LANE MASTER
    
    private int hits;     // zliczenie zlapanych
    /**
     * 15 or 25, from getDifficultyValue.
     */
    private int hitGoal;
    /**
     * Keys on the six catch strips: indexes 0 to 2 are the left strips, top to bottom, with keys
     * 1, 4 and 7; indexes 3 to 5 are the right strips with keys 3, 6 and 9.
     */
    private byte[] laneOrder;
    /**
     * Index into laneOrder of the last strip key taken; valid while flashTicks is positive, with %
     * 3 giving its row.
     */
    private int activeLane;  
    /**
     * Set to 15 by a strip key and counted down; while positive the strip is outlined, sprites at
     * it can be caught, and no other strip key is read.
     */
    private int flashTicks;
    
    /**
     * Horizontal positions of the three sprites in quarter pixels; (width + 1) * 4 parks a sprite
     * just off screen.
     */
    private int[] laneX;
    /**
     * Vertical positions in whole pixels; not updated while a sprite is near a side strip.
     */
    private int[] laneY;
    /**
     * Signed step per tick in quarter pixels; its size grows by one, up to 7, each time the angle
     * reaches a multiple of 180.
     */
    private int[] laneSpeed;

    /**
     * Angle in degrees, advanced by 4 per tick, so from a launch value of 0 or 180 it reaches the
     * next multiple of 180 every 45 ticks.
     */
    private int[] laneAngle;
    /**
     * Swing size in tenths of midField: 2 to 7 at launch, depending on width, then raised by 1 to
     * 3 at each multiple of 180, up to 10.
     */
    private byte[] laneSpeedLevel;

    /**
     * Most recently launched sprite: new launches move the opposite way, and none happens while it
     * is in the middle half of the screen.
     */
    private byte lastLane;

    private int spriteW;
    private int spriteH;         // w pikselach
    /**
     * Size of one actor frame, which is half of actorImage's height.
     */
    private int iconW;
    private int iconH;
        
    /**
     * Actor frame for paint, 1 meaning the lower half; only a 74-pixel-high actorImage sets it,
     * and a sprite near the centre clears it.
     */
    private byte iconDown;
    /**
     * A catch sets 16; paint lowers the actor while (hitFlash & 7) > 3, which is at values 15 to
     * 12 and 7 to 4.
     */
    private byte hitFlash;  // ile tikow zostalo do konca migania
    private int blinkColor;
    private int flashColor;
    
    
    // KNOCKOUT

    private int matched;
    private int matchTarget;    
    /**
     * Random order of 0 to 8: key k + 1 acts on grid cell tileOrder[k], whose column is
     * tileOrder[k] % 3 and row tileOrder[k] / 3.
     */
    private byte[] tileOrder;
    /**
     * Index k of the key handled this tick, or -1; paint draws an inner outline on that tile.
     */
    private byte selectedTile;
    
    /**
     * Fixed per slot for the whole game: start marks exactly half the slots, whose objects are
     * drawn with frame 0 and cost a point when caught.
     */
    private boolean[] moleUp;
    /**
     * Number of falling-object slots, 8; the key grid always has nine tiles.
     */
    private byte tileCount;
    
    /**
     * One frame of the five-frame spriteSheet.
     */
    private int moleW;
    private int moleH;
    /**
     * Pixel x of each slot's object; -1000 marks a free slot.
     */
    private int[] moleX;
    /**
     * Vertical position in quarter pixels.
     */
    private int[] moleY;
    /**
     * Fall speed in quarter pixels per tick.
     */
    private int[] moleSpeed;
    /**
     * Ticks until the next spawn attempt; once it is negative, one free slot is filled and it is
     * rolled again.
     */
    private int spawnTimer;
    
    /**
     * Tile size; paint makes the last column and row wider and taller to use the remainder left by
     * the division.
     */
    private int tileH;
    private int tileW;
    private int tileColor;
    private int tileSelColor;

    
    /**
     * True only when the GameScreen flag for digit key k is set; the non-short-circuit operators
     * test every term, and any k outside 0 to 9 gives false.
     */
    private boolean isKeyPressed(int k)
    {
        if(
            (canvas.key0 & (k == 0)) |
            (canvas.key1 & (k == 1)) |
            (canvas.key2 & (k == 2)) |
            (canvas.key3 & (k == 3)) |        
            (canvas.key4 & (k == 4)) |
            (canvas.key5 & (k == 5)) |
            (canvas.key6 & (k == 6)) |        
            (canvas.key7 & (k == 7)) |
            (canvas.key8 & (k == 8)) |
            (canvas.key9 & (k == 9))
          )
            return true;
            
        return false;
    }
    
    
    /**
     * Sets layout from the current canvas size for modes 2 to 5; update calls it every tick, and
     * start calls it after hudHeight and the cell size are set, since modes 3 and 4 depend on
     * them.
     */
    private void computeGeometry()
    {
        if(mode == 5)
            barWidth = 20 * canvas.width / 240;
        
        // GEOMETRIA ASTRO
        
        if(mode == 3)
        {
            // In quarter pixels: the screen times 4, less hudHeight, which is already times 4
            // here; e.g. 240x320 with hudHeight 164 gives 960 by 1116.
            areaH = (canvas.height << 2) - hudHeight;
            areaW = (canvas.width << 2);
        }
        
        // GEOMETRIA LABI
        
        if(mode == 4)
        {
            // This local hides the mode 3 areaH field; here it is the pixel height above the HUD.
            int areaH = canvas.height - hudHeight;
            // Only whole 48-pixel cells fit, e.g. 240 wide gives 5 columns and nothing left over,
            // 176 wide gives 3 columns and 32 spare pixels.
            gridCols = (byte) (canvas.width / cellW);
            gridRows = (byte) (areaH / cellH);

            // Half the spare space goes on each side, e.g. 16 pixels at 176 wide.
            gridX = (canvas.width - gridCols * cellW) >> 1;
            gridY = (areaH - gridRows * cellH) >> 1;
        }
        
        // GEOMETRIA KNOCKOUT
        
        if(mode == 2)
        {
            // The 2 pixels taken from the height match the 2-pixel top offset that the key test in
            // update gives the top row of tiles.
            tileW = canvas.width / 3;
            tileH = (canvas.height - hudHeight - 2) / 3;
        }
    }
    
    /**
     * Stores the shared canvas and sets colours; all game state waits for start.
     */
    MiniGameScreen(GameScreen canvas)
    {
        this.canvas = canvas;
        
        panelColor = (0x00BB0D7C);

        fillColor = (0x00DEFF00);
        outlineColor = (0x00F4FFAA);
        frameColor = (0x0095AA00);
        
        // kolory - NUM
        
        warnColor = fillColor;
        dangerColor = (0x00FF0000);
        safeColor = panelColor;
        borderColor = frameColor;
        tickColor = (0x0000FF42);
        
        // kolory - ASTRO
        
        hitBarColor = (0x00FF5050);
        missBarBorder = (0x00910000);
        hitBarBorder = (0x00FFBBBB);
        
        // kolory - HIVE

        blinkColor = (0x00DD0000);
        flashColor = (0x0000FF42);
        
        // kolory - KNOCKOUT

        tileColor = panelColor;
        tileSelColor = fillColor;
    }
    
    
    /**
     * Catch goal for modes 1 and 2: 15 for difficulty 1, 25 for difficulty 2, -1 for any other
     * mode or level.
     */
    public static int getDifficultyValue(int mode, int difficulty)
    {
        if(mode == 1)
        {
            if(difficulty == 1)  // LATWY
                return 15;
            if(difficulty == 2)
                return 25;
        }
        if(mode == 2)
        {
            if(difficulty == 1)
                return 15;
            if(difficulty == 2)
                return 25;
        }
        
        return -1; 
    }
    
    
    /**
     * Resets phase, stores the images and fills the state for the chosen mode; each branch reads
     * sizes from the images that mode draws, and every path returns true.
     */
    public final boolean start(
                                int mode, int difficulty,
                                Image spriteSheet,
                                Image barIconImage, Image background,
                                Image digitFont,
                                Image actorImage, Image counterImage, Image panelImage,
                                Image targetCellImage, Image cursorImage, Image sideImage
                              )
    {
        this.mode = mode;
        this.phase = 0;
        
        this.spriteSheet = spriteSheet;
        this.barIcon = barIconImage;
        this.background = background;
        this.digitFont = digitFont;
        this.actorImage = actorImage;
        this.sideImage = sideImage;
        
        this.counterImage = counterImage;
        this.panelImage = panelImage;
        
        this.targetCellImage = targetCellImage;
        this.cursorImage = cursorImage;

        // -1 means no star delay is running.
        this.delay = -1;
        
        // inicjalizacja liczb
            
        if(this.digitFont == null)
        {
            // Without a font, the digit width is the width of "0" and the height the big line
            // height.
            this.digitWidth = canvas.measureText("0", 0, true);
            this.digitHeight = canvas.bigLineHeight;
        }else
        {
            this.digitWidth = this.digitFont.getWidth();
            // The strip holds 11 glyphs stacked, so one glyph is an eleventh of its height.
            this.digitHeight = this.digitFont.getHeight() / 11;
        }
        

        if(this.mode == 5)
        {
            if(difficulty == 1) // LATWY
            {
                if(canvas.height > 160)
                    this.cellCount = 6;
                else
                    this.cellCount = 5;
                
                this.targetCount = (byte) (this.cellCount - 1);
            }else if(difficulty == 2)
            {
                if(canvas.height > 160)
                {
                    this.cellCount = 9;
                    this.targetCount = (byte) (this.cellCount - 3);
                }else
                {
                    this.cellCount = 7;
                    this.targetCount = (byte) (this.cellCount - 2);
                }
            }
            
            // Cell 0 waits for its key before any bar fills, so the hold count starts at zero.
            this.holdTicks = 0;
            

            this.cellValues = new int[this.cellCount];
            this.cellHeights = new int[this.cellCount];
            this.cellStates = new byte[this.cellCount];
            
            
            // The HUD is one digit row plus 2 pixels; the cells get the screen height less twice
            // this, with paint leaving half a HUD height above them and below them.
            this.hudHeight = this.digitHeight + 2;
            computeGeometry();

            this.barLeft = 10;
            
            int left = canvas.height - (hudHeight << 1);

            // 1. Obliczenie wysokosci komorek
           
            int spare = left;
            // Reserve the 2-pixel gap between neighbouring cells that paint leaves when it
            // advances y by a height plus 2.
            spare -= (this.cellCount - 1) << 1;  // odejmowanie minimalnych przerw miedzy komorkami
            
            System.out.println("left: " + String.valueOf(spare));
            
            // Every cell is at least one digit tall so its value fits beside it.
            int minH = this.digitHeight;
            
            for(byte i = 0; i < this.cellCount; i++)
            {
                // A cell's height is also the number of ticks allowed for it, because the bar
                // grows one pixel per tick.
                this.cellHeights[i] = minH;
            }
            
            spare -= this.cellCount * minH;
            
            System.out.println("left bez minH: " + String.valueOf(spare));

            
            // Each cell but the last takes a random extra below half of the space still spare, and
            // the last takes what remains, so the heights add up to the space; e.g. spare 146
            // gives the first cell up to 72 extra, and if it takes 40, the next may take up to 52.
            for(byte i = 0; i < this.cellCount - 1; i++)
            {
                this.cellHeights[i] += canvas.nextInt(spare >> 1);  // nie zostawia wszystkiego
                
                spare -= this.cellHeights[i] - minH;
                
                if(spare <= 0)
                    break;
            }
            
            if(spare > 0)
            {
                this.cellHeights[this.cellCount - 1] += spare;
            }
            
            // 2. Randomizacja kolejnosci komorek
            
            for(byte k = 0; k < 10; k++)
            {
                // Ten random swaps mix the heights so the large remainder is not always last; a
                // swap may pick the same index twice.
                int c1 = canvas.nextInt(this.cellCount);
                int c2 = canvas.nextInt(this.cellCount);
                    
                int temp = this.cellHeights[c1];
                this.cellHeights[c1] = this.cellHeights[c2];
                this.cellHeights[c2] = temp;
            }
             
            // 3. Wylosowanie wartosci
            
            for(byte i = 0; i < this.cellCount; i++)
            {
                // Each value, 0 to 9, is the digit key needed for that cell; neighbours may
                // repeat.
                this.cellValues[i] = canvas.nextInt(10);  // mozliwe, ze dwie z rzedu te same
                this.cellStates[i] = 0;
            }
            
            
            this.timer = 0;
            
            this.solvedCount = 0;
            
            // Random start frame for the counter animation.
            this.frameIndex = canvas.nextInt(3);
            
            return true;
        }
        
        
        if(this.mode == 3)
        {
            // Poziom trudnosci
            
            if(difficulty == 1) // LATWY
            {
                // timer is the number of steering ticks to survive; the time bar shows timer /
                // timerMax.
                this.timer = 1000;
                this.timerMax = 1000;
            }else if(difficulty == 2)
            {
                this.timer = 1500;
                this.timerMax = 1500;
            }


            // Gabaryty celu
            
            if(this.actorImage.getHeight() == 104)
            {
                // Target box in quarter pixels: 45 by 42 pixels for the 104-pixel actor, otherwise
                // 33 by 30.
                this.targetW = 180;
                this.targetH = 168;
            }else
            {
                this.targetW = 132;
                this.targetH = 120;
            }
            
            
            // Geometria
            
            if(this.barIcon == null)
                this.hudHeight = ((this.digitHeight << 1) + 1) << 2;
            else
                this.hudHeight = (this.barIcon.getHeight() + 1) << 2;
            
            // hudHeight above is in quarter pixels, e.g. a 20-pixel digit with no icon gives 41 *
            // 4 = 164, a 41-pixel HUD; computeGeometry subtracts it from the area in the same
            // unit.
            computeGeometry();  // z mnozeniem przez 4
            
            if(this.panelImage == null)
            {
                // Default panel of 40 by 32 pixels; with an image, 2 extra pixel rows are added
                // under it, where paint draws the shot meter.
                this.panelW = 160;
                this.panelH = 128;
            }else
            {
                this.panelW = this.panelImage.getWidth() << 2;
                this.panelH = (this.panelImage.getHeight() + 2) << 2;
            }
            
            // Panel and target both start centred in the play area.
            this.panelX = (this.areaW - this.panelW) >> 1;
            this.panelY = (this.areaH - this.panelH) >> 1;
            
            this.targetX = (this.areaW - this.targetW) >> 1;
            this.targetY = (this.areaH - this.targetH) >> 1;
            
           
            // Losowanie kierunku lotu - predkosci na osiach X i Y
            
            do
			{
				// The start step per axis scales with screen width, -10..10, -7..7 or -4..4 before
				// doubling, and is rolled again until non-zero, so the target moves on both axes.
				if (canvas.width > 220)
					this.dirX = canvas.nextInt(21) - 10;
				else if (canvas.width > 170)
					this.dirX = canvas.nextInt(15) - 7;
				else
					this.dirX = canvas.nextInt(9) - 4;
                
			}
			while (this.dirX == 0);
            
            do
			{
				if (canvas.width > 220)
					this.dirY = canvas.nextInt(21) - 10;
				else if (canvas.width > 170)
					this.dirY = canvas.nextInt(15) - 7;
				else
					this.dirY = canvas.nextInt(9) - 4;
			}
			while (this.dirY == 0);
            
            // After doubling, e.g. on a screen over 220 wide, a step is 2 to 20 quarter pixels, up
            // to 5 pixels per tick.
            this.dirX <<= 1; 
            this.dirY <<= 1;
            
            this.velX = 0;
            this.velY = 0;
            
            // With no hits, energy falls 1 per tick for 301 ticks to 499, then 2 per tick, and
            // goes negative on tick 551, before even the 1000-tick easy timer ends, so shots are
            // needed to win.
            this.energy = 800;
            this.maxEnergy = 800;
            this.energyDecay = 300;
            
            
            this.stage = 0;
            // A full meter lets the first shot fire at once.
            this.meterLevel = 10;
            
            return true;
        }
        
        if(this.mode == 4)
        {
            // LICZBA POWTORZEN I DLUGOSC TRASY
            
            if(difficulty == 1) // LATWY
            {
                // Easy allows more attempts on a shorter path than hard.
                this.maxSteps = 5;
                this.pathLength = 9;
            }else if(difficulty == 2)
            {
                this.maxSteps = 3;
                this.pathLength = 13; 
            }
            
            
            // GEOMETRIA
            
            this.cellW = 48;
            this.cellH = 48;
            this.hudHeight = this.digitHeight + 2;
            
            
            // INICJALIZACJA W RAZIE GDYBY REINICJALIZOWANO GRE
            
            this.pathIndex = 0;
            this.stepCount = 1;
            
            this.cursorCol = -1;  // ukrycie
            this.cursorRow = -1;
            
            // Must follow the setting of cellW, cellH and hudHeight, since the grid size depends
            // on them.
            computeGeometry();

            
            this.visited = new boolean[this.gridCols][this.gridRows];
            this.pathCols = new byte[this.pathLength];
            this.pathRows = new byte[this.pathLength];
            
            // used marks cells already on the generated path so it never crosses itself; visited
            // is kept apart for drawing.
            boolean[][] used = new boolean[this.gridCols][this.gridRows];
            
            
            // GENERUJ TRASE
            
            byte col = (byte) canvas.nextInt(this.gridCols);
            byte row = (byte) (this.gridRows - 1);
            
            boolean foundCuldesac = false;  // wykrycie slepej uliczki   
            
            used[col][row] = true;
            pathCols[0] = col;
            pathRows[0] = row;
            
            // Counts upward attempts in a row; from 2 on, only sideways steps are tried, so the
            // path climbs at most two cells at a time.
            byte consecutiveVerticalSteps = 0;
            
            for(byte i = 0; i < this.pathLength - 1; i++)
            {
                byte dx, dy;
                boolean invalidStep;

                do 
                {
                    invalidStep = false;
                    dx = 0; dy = 0;
                    
                    
                    // DECYZJA: Poziomo czy Pionowo?
         
                    if(consecutiveVerticalSteps < 2)
                    { 
                        // Upward with a 60 percent chance while fewer than two vertical steps are
                        // counted.
                        if(canvas.nextInt(10) < 6) // 60% szansy na krok pionowy
                            dy = -1;
                    }
                    
                    // krok poziomy: w lewo czy w prawo
                    
                    if(dy == 0)
                    {
                        // Otherwise a random step left or right.
                        dx = (byte) (canvas.nextInt(2) == 0 ? -1: 1);
                    }else
                    {
                        consecutiveVerticalSteps++;
                    }
    
                    // WALIDACJA
                
                    if (col + dx < 0 || col + dx > this.gridCols - 1) // Sciana boczna
                    {
                        invalidStep = true;
                    }else if (row + dy < 0) // Sufit
                    {
                        invalidStep = true;
                        // At the top row a count of 3 fails the under-2 test, forcing sideways
                        // tries; the next accepted step clears it.
                        consecutiveVerticalSteps = 3;
                    }else if (used[col + dx][row + dy]) // Kolizja z wlasna trasa
                    {
                        invalidStep = true;
                    }
                    
                    // Any accepted sideways step, or the first accepted step after the ceiling,
                    // restarts the vertical count.
                    if (!invalidStep && consecutiveVerticalSteps > 2) 
                    {
                        consecutiveVerticalSteps = 0;
                    }
                    
                    if(!invalidStep && dx != 0) 
                    {
                        consecutiveVerticalSteps = 0;
                    }
                    
                    // ROZWIAZANIE PROBLEMU SLEPEJ ULICZKI W GORNYCH ROGACH
                        
                    if((col == 0 && row == 0 && used[1][0]) ||
                       (col == this.gridCols - 1 && row == 0 && used[this.gridCols - 2][0]))
                    {
                        // In a top corner whose one sideways neighbour is already on the path, no
                        // move is possible; the retry loop ends and the path stops at the current
                        // cell.
                        invalidStep = false;
                        foundCuldesac = true;
                    }
                    
                }
                while (invalidStep);  
                
                if (foundCuldesac)
                {
                    // The length becomes the cells placed so far: a stop when i is 6 keeps the 7
                    // cells 0 to 6.
                    this.pathLength = (byte) (i + 1);
                    break;
                }
                
                col += dx;
                row += dy;
                used[col][row] = true;
                
                pathCols[i + 1] = col;
                pathRows[i + 1] = row;
            }
            
            // Start by showing the path.
            this.gameState = 0;
            
            return true;
        }
        
        if(this.mode == 1) 
        {
            // Sprite box in pixels, used by the hit test and the clip in paint.
            this.spriteW = 24;
            this.spriteH = 42;
            
            this.iconW = this.actorImage.getWidth();
            // actorImage holds two frames stacked, so one frame is half its height.
            this.iconH = this.actorImage.getHeight() >> 1;
            
            
            // wysokosc hudu
            
            this.hudHeight = this.digitHeight + 3;
            
            
            // inicjalizacja atrybutow
            
            this.timer = 2000;
            // timer counts down from 2000 ticks, and the time bar shows timer / timerMax.
            this.timerMax = 2000;

            
            // Win needs hits to reach this goal.
            this.hitGoal = MiniGameScreen.getDifficultyValue(this.mode, difficulty);
            this.hits = 0;
            
            
            // update tests the keys in this order and takes the first one pressed.
            this.laneOrder = new byte[6];
            this.laneOrder[0] = 1;
            this.laneOrder[1] = 4;
            this.laneOrder[2] = 7;
            this.laneOrder[3] = 3;
            this.laneOrder[4] = 6;
            this.laneOrder[5] = 9;

            
            this.laneX = new int[3];
            this.laneY = new int[3];
            
            this.laneSpeed = new int[3];
            
            this.laneAngle = new int[3];
            this.laneSpeedLevel = new byte[3];
            
            for(byte i = 0; i < 3; i++)
            {
                // Parked past the right edge, each sprite counts as off screen, so update launches
                // them one at a time.
                this.laneX[i] = ((this.canvas.width + 1) << 2);   // ukrycie
            }

            
            this.laneAngle[0] = 301;
            this.lastLane = 0;
            this.flashTicks = 0;
            
            this.iconDown = 0;
            this.hitFlash = 0;
        }else if(this.mode == 2)
        {
            // Five frames side by side; this mode draws frame 0 for marked objects and frame 1 for
            // the rest.
            this.moleW = this.spriteSheet.getWidth() / 5;
            this.moleH = this.spriteSheet.getHeight();
            
            this.hudHeight = this.digitHeight + 2;
            this.timer = 1500;
            this.timerMax = 1500;

            this.matchTarget = MiniGameScreen.getDifficultyValue(this.mode, difficulty);
            this.spawnTimer = 0;
            this.tileCount = 8;
            this.matched = 0;
            // -1 means no tile is highlighted.
            this.selectedTile = -1;
            
            // losowanie pozycji kafelkow
            
            this.tileOrder = new byte[9];
            // A 3x3 grid always has nine tiles, while tileCount sets the object slots.
            this.moleUp = new boolean[this.tileCount];
            
            this.moleX = new int[this.tileCount];
            this.moleY = new int[this.tileCount];
            this.moleSpeed = new int[this.tileCount];
            
            boolean[] used = new boolean[9];
            
            for(byte i = 0; i < 9; i++)
            {
                used[i] = false;   
            }
            
            // losowanie
            
            for(byte i = 0; i < 9; i++)
            {                
                // Each draw is repeated until it hits a cell not used yet, giving a random order
                // of the nine cells.
                do
                {
                    this.tileOrder[i] = (byte) canvas.nextInt(9);
                }
                while(used[this.tileOrder[i]]);
                
                used[this.tileOrder[i]] = true;
            }
            
            // wyczyszczenie
            
            for(byte i = 0; i < this.tileCount; i++)
            {
                // -1000 marks a free slot; update spawns only into such slots.
                this.moleX[i] = -1000;
                this.moleUp[i] = false;
            }
            
            // polowa obiektow losowo oznaczona
            
            for(byte k = 0; k < this.tileCount >> 1; k++)
            {
                // Exactly half the slots, 4 of 8, are marked; each pick is repeated until it lands
                // on an unmarked slot.
                int free;
                
                do
                {
                    free = canvas.nextInt(this.tileCount);
                }
                while(this.moleUp[free]);
                
                this.moleUp[free] = true;
            }
            
            
        }
        
        return true;
    }
    
    
    /**
     * Advances one tick. Phases 1 and 3 only count down; the game code for each mode runs only in
     * phase 0.
     */
    public final boolean update()
    {
        // Recomputing layout first keeps it in step with the current canvas size.
        computeGeometry();
        
        // DELAY PO WYNIKU
        
        if(this.phase == 1)
        {
            // Once phaseTimer is negative the win becomes final.
            this.phaseTimer--;
            
            if(this.phaseTimer < 0)
                this.phase = 2;
            
            return false;
        }
        
        if(this.phase == 3)
        {
            this.phaseTimer--;
            
            if(this.phaseTimer < 0)
                this.phase = 4;
            
            return false;
        }
        
        // NUMBERS
        
        if(this.mode == 5)
        {
            if(this.phase == 0)
            {
                // Used only for the prompt blink in drawHud.
                this.timer++;
                
                boolean exec = false;

                // After a correct entry, 20 ticks run the stars; on the tick delay is 0 the
                // counter image moves one frame and delay drops to -1, so this happens once.
                if(this.delay > 0)
                {
                    this.delay--;
                    this.canvas.game.updateStars();
                }else     
                if(this.delay == 0)
                {
                    this.frameIndex = (this.frameIndex + 1) % 3;
                    this.delay--;
                }
                
                // Cell 0 is a start gate: no bar moves until its digit is pressed, and that press
                // already counts as solved.
                if(this.cellStates[0] == 0)  // pierwsza komorka czeka na wcisniecie
                {
                    if(isKeyPressed(this.cellValues[0]))
                    {
                        this.cellStates[0] = 4;
                        this.activeCell = 0;
                        this.solvedCount++;
                        
                        this.delay = 20;
                        this.canvas.game.playSound(0);
                    }
                }else
                {
                    // Keys are read only while the active cell is unanswered (state 3); after a
                    // hit, the cell just waits for its bar.
                    if(this.cellStates[this.activeCell] != 4)
                    {
                        // Becomes 1 for the right key and -1 as soon as any other digit key is
                        // down, so pressing the right key and a wrong one together counts as a
                        // miss.
                        byte validKey = 0;

                        // dowolny bledny klawisz przekresla trafienie
                        for(byte k = 0; k < 10; k++)
                        {
                            if(isKeyPressed(k))
                            {
                                if(k == this.cellValues[this.activeCell])
                                {
                                    validKey = 1;
                                }else
                                {
                                    validKey = -1;
                                    break;
                                }
                            }
                        }
                        
                        if(validKey == 1)
                        {
                            this.cellStates[this.activeCell] = 4;   
                            this.solvedCount++;
                            
                            this.delay = 20;
                            exec = true;
                            this.canvas.game.playSound(0);
                        }else if(validKey == -1)
                        {
                            // Setting holdTicks past the cell height makes the check below end the
                            // cell on this same tick as a miss (state 2).
                            this.holdTicks = this.cellHeights[this.activeCell] + 1;  // wymusza przejscie do nastepnej komorki
                            exec = true;
                            this.canvas.game.playSound(1);
                        }

                        
                    }

                    int beforeHold = this.timer;
                    
                    this.holdTicks++;
   
                    // A cell ends after its height + 1 ticks, e.g. 31 ticks for a 30-pixel cell; a
                    // hit finishes as state 1, no hit as state 2.
                    if(this.holdTicks > this.cellHeights[this.activeCell])
                    {
                        if(this.cellStates[this.activeCell] == 4)
                            this.cellStates[this.activeCell] = 1;
                        else  // stan 3
                            this.cellStates[this.activeCell] = 2;
                        
                        this.holdTicks = 0;
                        this.activeCell++;
                        
                        // After the last cell, solvedCount against targetCount decides, e.g. 6
                        // cells needing 5: four hits lose.
                        if(this.activeCell == this.cellCount)
                        {
                            if(this.solvedCount >= this.targetCount)
                            {
                                this.phase = 1;
                                this.phaseTimer = 30;

                            }else
                            {
                                this.phase = 3;
                                this.phaseTimer = 30;
                            }
                            
                        }else
                        {
                            // The next cell becomes active and unanswered.
                            this.cellStates[this.activeCell] = 3;
                        }
                    }
                }
                
                // A tick that registered a key returns false.
                if(exec)
                    return false;
            }
        }
        
        // ASTRO DODGE
        
        if(this.mode == 3)
        {
            if(this.phase == 0)
            {
                if(this.stage == 0)
                {
                    this.energy--;
                    this.timer--;
                    
                    // Post-decrement: the extra drain starts on the first tick that energyDecay
                    // was already negative, the 302nd tick after a reset.
                    if((this.energyDecay--) < 0)
                    {
                        this.energy--;
                    }

                    // Running out the timer wins; it is tested before energy, so both on one tick
                    // count as a win.
                    if(this.timer < 0)
                    {
                        this.phase = 1;
                        this.phaseTimer = 15;
                        return false;
                    }
                    
                    if(this.energy < 0)  // przegrana
                    {
                        this.phase = 3;
                        this.phaseTimer = 30;
                        return false;
                    }

                    // ZMIANA WSKAZNIKA
                    
                    if(this.meterLevel < 10)
                        if((this.timer & 1) == 0)
                            this.meterLevel++;


                    // RUCH CELU
                    
                    boolean bounced = false;
                    
                    // The current signs are kept so an axis that hit no wall keeps its direction
                    // when speeds are rolled again.
                    int directionX = this.dirX > 0? 1: (-1);
                    int directionY = this.dirY > 0? 1: (-1);
                    
                    this.targetX += this.dirX;
                    this.targetY += this.dirY;

                    //  BOUNCE

                    {
                        // Each wall clamps the target inside the area and sets the sign on that
                        // axis away from the wall.
                        if(this.targetX < 0)
                        {
                            directionX = 1;  // odwracanie wektora
                            bounced = true;
                            this.targetX = 0;
                        }
                        
                        if(this.targetX + this.targetW > this.areaW)
                        {
                            directionX = -1;
                            bounced = true;
                            
                            this.targetX = this.areaW - this.targetW;
                        }
                        
                        if(this.targetY < 0)
                        {
                            directionY = 1;
                            bounced = true;
                            this.targetY = 0;
                        }
                        
                        if(this.targetY + this.targetH > this.areaH)
                        {
                            directionY = -1;  
                            bounced = true;
                            
                            this.targetY = this.areaH - this.targetH;
                        }
                        
                        // Any bounce rolls both speeds again, in quarter pixels: 4 to 22 over 220
                        // pixels wide, 4 to 16 over 170, else 3 to 9.
                        if(bounced)
                        {
                            if(canvas.width > 220)
                            {
                                this.dirX = (canvas.nextInt(10) + 2) * directionX << 1;
                                this.dirY = (canvas.nextInt(10) + 2) * directionY << 1;
                            }else if(canvas.width > 170)
                            {
                                this.dirX = (canvas.nextInt(7) + 2) * directionX << 1;
                                this.dirY = (canvas.nextInt(7) + 2) * directionY << 1;
                            }else
                            {
                                this.dirX = (canvas.nextInt(7) + 3) * directionX;
                                this.dirY = (canvas.nextInt(7) + 3) * directionY;
                            }
                        }
                    }

                    // RUCH PANELU

                    {
                        // The panel moves by its velocity and stops dead at any edge.
                        this.panelX += this.velX;
                        this.panelY += this.velY;
                        
                        if(this.panelX < 0)
                        {
                            this.panelX = 0;
                            this.velX = 0;
                        }
                        
                        if(this.panelX + this.panelW > this.areaW)
                        {
                            this.panelX = this.areaW - this.panelW;
                            this.velX = 0;
                        }
                        
                        if(this.panelY < 0)
                        {
                            this.panelY = 0;
                            this.velY = 0;
                        }
                        
                        if(this.panelY + this.panelH > this.areaH)
                        {
                            this.panelY = this.areaH - this.panelH;
                            this.velY = 0;
                        }

                        // przyspieszenie panelu
                        
                        boolean movedX = false;
                        boolean movedY = false;

                        int accel;
                        
                        // accel is 2 above 175 pixels wide, else 1.
                        if(canvas.width > 175)
                            accel = 2;
                        else
                            accel = 1;
                        
                        
                        // Digit keys act as a direction pad: corners 1, 3, 7 and 9 push on both
                        // axes, e.g. 1 moves up and left, 9 down and right.
                        if((canvas.keyLeft | canvas.key4) | (canvas.key1 | canvas.key7))
                        {
                            this.velX -= accel;
                            movedX = true;
                        }

                        
                        if((canvas.keyRight | canvas.key6) | (canvas.key3 | canvas.key9))
                        {
                            this.velX += accel;
                            movedX = true;
                        }

                        if((canvas.keyUp | canvas.key2) | (canvas.key1 | canvas.key3))
                        {
                            this.velY -= accel;
                            movedY = true;
                        }
            
                        if((canvas.keyDown | canvas.key7) | (canvas.key8 | canvas.key9))
                        {
                            this.velY += accel;
                            movedY = true; 
                        }
                        
                        // hamowanie panelu
                        
                        if(this.velX != 0)
                            if(!movedX)
                                if(this.velX > 0)
                                    this.velX--;
                                else
                                    this.velX++;
                        
                        // As for X above, a velocity with no key on its axis moves one unit toward
                        // zero per tick, e.g. 6 stops after 6 ticks.
                        if(this.velY != 0)
                            if(!movedY)
                                if(this.velY > 0)
                                    this.velY--;
                                else
                                    this.velY++;

                        
                        // AKTYWACJA STRZALU
                        
                        if((canvas.key5 | canvas.keyFire))
                            if(this.meterLevel == 10)
                            {
                                // paint counts 4 down to 0, and while it sits at 1 the stage 1
                                // branch runs the hit test, once if update and paint alternate;
                                // steering, timer and energy pause meanwhile.
                                this.stage = 4;  // odliczany w paint()
                                this.meterLevel = 0;
                            }
                    }

                }else
                if(this.stage == 1)
                {
                    // sprawdzenie czy cel jest w panelu
                    
                    int targetXa, targetXb, targetYa, targetYb;
                    int panelXa, panelXb, panelYa, panelYb; 
                    
                    // The test points are the target's corners moved 10 percent inward, the far
                    // one 4 more quarter pixels; e.g. a width of 132 gives x offsets 13 and 114.
                    targetXa = this.targetX + this.targetW / 10;
                    targetXb = this.targetX + this.targetW * 9/10 - 4;
                    
                    targetYa = this.targetY + this.targetH / 10;                
                    targetYb = this.targetY + this.targetH * 9/10 - 4;
                    
                    // Both limits are the panel's far edge less 4; a hit needs both points inside,
                    // so the inner part of the target must lie within the panel.
                    panelXa = this.panelX + this.panelW - 4;
                    panelXb = this.panelX + this.panelW - 4; 
                    
                    panelYa = this.panelY + this.panelH - 4; 
                    panelYb = this.panelY + this.panelH - 4;
                    
                    if(
                       (targetXa >= this.panelX && targetXa <= panelXa && targetYa >= this.panelY && targetYa <= panelYa) &
                       (targetXb >= this.panelX && targetXb <= panelXb && targetYb >= this.panelY && targetYb <= panelYb)
                      )
                    {
                        // A hit adds 75 energy, up to maxEnergy, and restarts the 300-tick grace;
                        // a miss costs 38.
                        this.energy += 75;  // zasilenie
                        this.energyDecay = 300;
                        
                        canvas.game.playSound(0);
                        
                        if(this.energy > maxEnergy)
                            this.energy = maxEnergy;

                    }else
                    {
                        this.energy -= 38;
                        canvas.game.playSound(1);
                    }
                }
            }
        }
        
        // LABIRYNT
        
        if(this.mode == 4)
        {
            if(this.phase == 0)
            {
                // Drives the pace of the reveal and the blink schedule.
                this.timer++;
                
                if(gameState == 2)
                {
                    // pathIndex reaches pathLength here only through the correct-move branch
                    // below.
                    if(pathIndex == pathLength)  // zwyciestwo
                    {
                        this.phase = 1;
                        this.phaseTimer = 40;
                        
                        this.canvas.game.playSound(0);
                        
                        return false;
                    }
                    
                    byte dx = 0;
                    byte dy = 0;
                    boolean moved = false;
                       
                    // 1. Odczyt wejscia
                    if (canvas.keyLeft | canvas.key4)
                    {
                        dx = -1;
                        // Clearing the flag stops the same press being read again on the next
                        // tick.
                        canvas.key4 = canvas.keyLeft = false;
                        
                        moved = true;
                    }

                    if (canvas.keyRight | canvas.key6)
                    {
                        dx = 1; 
                        canvas.key6 = canvas.keyRight = false;
                        
                        moved = true;
                    }

                    if (canvas.keyUp | canvas.key2)   { dy = -1; canvas.key2 = canvas.keyUp = false;
                        
                        moved = true;
                    }
                    
                    // Only moves within the side walls and not above the top row are judged;
                    // others are ignored. No key moves down.
                    if (moved && (pathCols[pathIndex - 1] + dx >= 0 && pathCols[pathIndex - 1] + dx <= this.gridCols - 1) && (pathRows[pathIndex - 1] + dy >= 0))
                    {
                        // 2. Poprawny ruch
                        if (pathCols[pathIndex - 1] + dx == pathCols[pathIndex] && pathRows[pathIndex - 1] + dy == pathRows[pathIndex])
                        {
                            pathIndex++;
                        }
                        
                        // 3. Bledny ruch
                        else
                        {
                            // A sideways step back onto the previous path cell is ignored and
                            // counts as no error.
                            boolean validInput = true;

                            // cofniecie na poprzednia komorke nie jest bledem
                            if (pathIndex > 1 && dy == 0)
                            {
                                if (pathCols[pathIndex - 1] + dx == pathCols[pathIndex - 2])
                                    validInput = false; 
                            }

                            // ZATWIERDZENIE RUCHU BLEDNEGO
                            if (validInput)
                            {
                                // The wrong cell becomes the cursor shown during the blink, and
                                // timer -1 restarts the blink at 0 on the next tick.
                                cursorCol = (byte) (pathCols[pathIndex - 1] + dx); 
                                cursorRow = (byte) (pathRows[pathIndex - 1] + dy);
                                
                                stepCount++;

                                timer = -1; 
                                gameState = 1;
                                canvas.game.playSound(1);
                                
                            }
                        }
                    }
                    
                    // Resetowanie mapy
                    for(byte l = 0; l < this.gridCols; l++)
                    {      
                        for(byte k = 0; k < this.gridRows; k++)
                            visited[l][k] = false;
                    }
                    
                    // visited is rebuilt from path cells 0 to pathIndex - 1, so only walked cells
                    // are drawn.
                    for(byte k = 0; k < pathIndex; k++)
                    {      
                        visited[pathCols[k]][pathRows[k]] = true;
                    }
                }else if(gameState == 0)  // wyswietlanie
                {
                    // One more path cell is revealed every 13 ticks, and one more interval passes
                    // after the last before blinking starts.
                    if(this.timer % 13 == 0)
                    {
                        if(pathIndex == pathLength)
                        {
                            this.gameState = 1;
                            
                            // -1 so the blink schedule starts at 0 on the next tick.
                            this.timer = -1;
                            
                            return true;
                        }
                        
                        // odkladanie komorek
                        
                        visited[pathCols[pathIndex]][pathRows[pathIndex]] = true;
                        pathIndex++;

                    }

                }else if(gameState == 1)  // miganie
                {
                    // Every 8 ticks the marks are rebuilt: on multiples of 16 the walked prefix
                    // and any cursor cell are shown, otherwise all are hidden; from 0 this shows
                    // at 0, 16, 32 and 48 and clears at 8, 24 and 40.
                    if((this.timer & 7) == 0)  // co 8 tikow
                    {
                        byte k;

                        if((this.timer & 15) == 0)  // co 16 tikow
                            k = pathIndex;
                        else
                            k = 0;
                            
                        for(byte l = 0; l < this.gridCols; l++)
                        {      
                            for(byte m = 0; m < this.gridRows; m++)
                                visited[l][m] = false;
                        }
                        
                        for(byte l = 0; l < k; l++)
                        {      
                            visited[pathCols[l]][pathRows[l]] = true;
                        }

                        if(k != 0 & cursorCol >= 0)
                            visited[cursorCol][cursorRow] = true;
                            
                    }
                    
                    // At tick 55 the blink ends; the game is lost once wrong moves have pushed
                    // stepCount past maxSteps, e.g. with maxSteps 3 the third wrong move loses.
                    if(this.timer == 55)  // powrot do rysowania
                    {
                        if(this.stepCount > this.maxSteps)  // przegrana
                        {
                            this.phase = 3;
                            this.phaseTimer = 30;
                            return false;
                            
                        }else
                        {
                            // Otherwise the walk restarts from the first cell, whether the blink
                            // followed the reveal or an error.
                            pathIndex = 1;
                            gameState = 2;
                            
                            for(byte l = 0; l < this.gridCols; l++)
                            {      
                                for(byte m = 0; m < this.gridRows; m++)
                                    visited[l][m] = false;
                            }
                            
                            visited[pathCols[0]][pathRows[0]] = true;
                            
                            cursorCol = -1;
                            cursorRow = -1;
                        }
                    }

                }
            }
            

        }
        
        // LANE MASTER

        if(this.mode == 1)
        {
            if(this.phase == 0)
            {
                this.timer--;

                // Stars run while delay counts from 20 to 0, which then leaves it at -1.
                if(delay >= 0)
                {
                    delay--;
                    this.canvas.game.updateStars();
                }
                                
                
                // warunek wygranej
                
                if(this.hits >= this.hitGoal)
                {
                    // The goal is tested before the timer, so reaching it on the last tick still
                    // wins; the flashes are cleared for the result screen.
                    this.phase = 1;
                    
                    this.hitFlash = 0;
                    this.flashTicks = 0;
                    this.phaseTimer = 25;
                    return false;
                }else if(timer < 0)
                {
                    this.phase = 3;
                    
                    this.hitFlash = 0;
                    this.flashTicks = 0;
                    this.phaseTimer = 25;
                    
                    return false;
                }

                
                // NACISNIECIE KLAWISZA
                
                if(this.flashTicks == 0)
                {
                    // A strip key opens a 15-tick catch window for that strip; other strip keys
                    // are ignored until it closes.
                    for(byte i = 0; i < 6; i++)
                    {
                        if(isKeyPressed(this.laneOrder[i]))
                        {
                            this.flashTicks = 15;
                            this.activeLane = i;

                            break;
                        }
                    }
                }else
                    this.flashTicks--;

                // Only a 74-pixel-high actorImage switches to its lower frame; the sprite loop
                // puts it back to the upper frame while a sprite is near the centre.
                if(this.actorImage.getHeight() == 74)
                    iconDown = 1;
                else
                    iconDown = 0;
                
                // fieldH is the area above the HUD; midField centres a sprite in it and is also
                // the largest swing radius.
                int fieldH = canvas.height - hudHeight;
                
                
                int midField = (fieldH - this.spriteH) >> 1;
                
                int roll = canvas.nextInt(1000);
                roll /= 10;
                
                int coin = 0;
                
                while(coin < roll)
                {
                    roll = canvas.nextInt(1000);
                    roll /= 10;
                    
                    coin++;
                }
                
                for(byte k = 0; k < 3; k++)
                {
                    // A sprite whose pixel x is between -spriteW and the screen width is in play;
                    // at each multiple of 180 degrees it speeds up by one, to at most 7, and
                    // swings 1 to 3 tenths wider, to at most 10.
                    if(laneX[k] >> 2 <= this.canvas.width && laneX[k] >> 2 >= -spriteW)  
                    {
                        if(laneAngle[k] % 180 == 0)
                        {
                            int dir = laneSpeed[k] < 0? -1: 1;
                            
                            if(laneSpeed[k]*dir < 7)
                                laneSpeed[k] += dir;
                                
                            laneSpeedLevel[k] += canvas.nextInt(3) + 1;
                            
                            if(laneSpeedLevel[k] > 10)
                                laneSpeedLevel[k] = 10;
                        }

                    }else
                    {   
                        // ukryty obiekt jest wysylany na nowo
                        
                        if(laneX[this.lastLane] >= (this.canvas.width) &&
                           laneX[this.lastLane] + (spriteW << 2) <= (this.canvas.width << 1) + this.canvas.width)
                        {
                            
                        }else
                        {
                            // An off-screen sprite is relaunched from the centre unless the last
                            // launched one is still in the middle half: laneX >= width means pixel
                            // x >= width / 4, and the second test keeps its right edge within
                            // three quarters of the width.
                            this.laneX[k] = (this.canvas.width - spriteW) >> 1 << 2; 

                            // kierunek przeciwny do ostatnio wyslanego
                            if(this.canvas.width > 220)
                            {
                                // Speed gets the sign opposite to the last launch, so launches
                                // alternate directions: 2 to 6 above 220 pixels wide, 2 to 5 above
                                // 170, else 1 to 3, with starting swings of 2-4, 3-6 or 4-7
                                // tenths.
                                this.laneSpeed[k] = (canvas.nextInt(5) + 2) * (laneSpeed[lastLane] > 0? -1: 1);
                                this.laneSpeedLevel[k] = (byte) (canvas.nextInt(3) + 2);
                            }else if(this.canvas.width > 170)
                            {
                                this.laneSpeed[k] = (canvas.nextInt(4) + 2) * (laneSpeed[lastLane] > 0? -1: 1);
                                this.laneSpeedLevel[k] = (byte) (canvas.nextInt(4) + 3);
                            }else
                            {
                                this.laneSpeed[k] = (canvas.nextInt(3) + 1) * (laneSpeed[lastLane] > 0? -1: 1);
                                this.laneSpeedLevel[k] = (byte) (canvas.nextInt(4) + 4);
                            }
                            
                            // Start angle is 0 or 180 with equal chance.
                            this.laneAngle[k] = (canvas.nextInt(100) < 50? 0: 1) * 180;
                            
                            this.lastLane = k;

                        }
                    }

                        // Every sprite moves each tick; one parked with speed 0 stays put.
                        this.laneX[k] += this.laneSpeed[k];
                        
                    // wahadlo z promieniem zaleznym od midField
                    
                        int radius = midField * this.laneSpeedLevel[k] / 10;

                        // radius above is midField scaled by laneSpeedLevel tenths, e.g. midField
                        // 100 at level 6 gives 60 pixels.
                        int leftX = this.laneX[k] >> 2;
                        int rightX = (this.laneX[k] >> 2) + spriteW - 1;
                        int barrierW = this.canvas.width / 50;
                        
                        // Between the strips, y follows midField + sin(angle) * radius / 255; near
                        // a strip y is held, so the sprite reaches the strip at the height it had.
                        if((leftX > barrierW + 2) & (rightX < this.canvas.width - barrierW - 2))
                            this.laneY[k] = midField + (GameScreen.sin(this.laneAngle[k]) * radius) / 255;
                        else if(this.flashTicks > 0)
                        {
                            // The active strip's band matches the strip paint draws: top at fieldH
                            // / 30 plus a third of the field per row, height 8/30 of the field;
                            // e.g. fieldH 300 at row 1 gives y from 110 to 189.
                            int bandY = fieldH / 30 + fieldH / 3 * (activeLane % 3);
                            int bandH = (fieldH << 3) / 30 - 1;
                            
                            int topY = this.laneY[k];
                            int bottomY = this.laneY[k] + spriteH - 1;
                            
                            if(
                                (topY >= bandY && topY <= (bandY + bandH)) |
                                (bottomY >= bandY && bottomY <= (bandY + bandH))
                              )
                            {
                                // The sprite must overlap the band and have its edge within 3
                                // pixels of the strip: left edge at barrierW to barrierW + 2, or
                                // right edge at width - barrierW - 2 to width - barrierW. At most
                                // 7 quarter pixels per tick moves x by at most 2 pixels, so a
                                // passing sprite cannot skip that window.
                                boolean ok = false;
                                
                                if(activeLane < 3)
                                {
                                    for(byte p = 0; p < 3; p++)
                                    {
                                        if(leftX == barrierW + p)
                                        {
                                            ok = true;
                                            break;
                                        }
                                    }
                                }else if(activeLane >= 3)
                                {
                                    int g = this.canvas.width - barrierW - 2;
                                    
                                    for(byte p = 0; p < 3; p++)
                                    {
                                        if(rightX == g + p)
                                        {
                                            ok = true;
                                            break;
                                        }
                                    }
                                    
                                }
                                
                                if(ok)
                                {
                                    // A catch parks the sprite off screen with speed 0, restarts
                                    // the stars and sets hitFlash for the actor's bounce.
                                    hits++;
                                    this.laneX[k] = (this.canvas.width + 1) << 2;
                                    this.laneSpeed[k] = 0;
                                    this.hitFlash = 16;
                                    
                                    delay = 20;
                                    
                                    canvas.game.playSound(0);
                                }
                            }
                        }
                        
                    // zmiana kata
                       
                    this.laneAngle[k] += 4;
                    
                    // == and > bind before & and &&: a sprite between 3/8 and 5/8 of the width, by
                    // its quarter-pixel x, puts the actor back to its upper frame.
                    if((this.iconDown == 1) & this.laneX[k] > this.canvas.width + (this.canvas.width >> 1) &&
                       this.laneX[k] + (spriteW << 2) < (this.canvas.width << 1) + (this.canvas.width >> 1))
                    {
                        this.iconDown = 0;
                    }
                }

                if(hitFlash > 0)
                    hitFlash--;
            }
        }    
        
        // KNOCKOUT
        
        if(this.mode == 2)
        {
            if(this.phase == 0)
            {
                // Both timers fall each tick; reaching matchTarget is tested before the time runs
                // out.
                this.timer--;
                this.spawnTimer--;
                
                if(this.matched >= this.matchTarget)
                {
                    this.phase = 1;
                    
                    this.selectedTile = -1;
                    this.phaseTimer = 25;
                    
                    return false;
                }
                
                if(this.timer < 0)
                {
                    this.phase = 3;
                    
                    this.phaseTimer = 25;
                    
                    return false;
                }
                
                // spawn
                
                if(this.spawnTimer < 0)
                {
                    // Spawns come every 19 to 28 ticks on screens over 170 high, otherwise every
                    // 10 to 19, since the timer is set to 18 or 9 plus up to 9 and fires once
                    // negative.
                    boolean allTaken = true;
                    
                    int l;
                    
                    // szukanie wolnego miejsca
                    for(l = 0; l < this.tileCount; l++)
                    {
                        // The loop stops at the first free slot, leaving l on it; with none free
                        // nothing spawns, but the timer is still rolled again.
                        allTaken &= (this.moleX[l] != -1000);
                        
                        if(allTaken == false)
                            break;
                    }
                    
                    if(!allTaken)
                    {
                        // losowanie kolumny
                        
                        int r = canvas.nextInt(5);
                        
                        // r from 0 to 4 picks five x positions: even r centres the object in
                        // column r / 2, odd r centres it on the line between columns r / 2 and r /
                        // 2 + 1; e.g. width 240 and moleW 30 give 24 for r 0 and 64 for r 1.
                        if((r & 1) == 0)
                            this.moleX[l] = ((((this.canvas.width / 3) - this.moleW) >> 1) + ((this.canvas.width / 3) * (r >> 1))) - 1;
                        else
                            this.moleX[l] = ((((r >> 1) + 1) * (this.canvas.width / 3)) - (this.moleW >> 1)) - 1;

                        // losowanie predkosci
                        
                        if(canvas.height > 230)
                        {
                            // Fall speed in quarter pixels per tick: 5 to 14 on screens over 230
                            // high, 3 to 11 over 190, else 3 to 9.
                            this.moleSpeed[l] = canvas.nextInt(10) + 5;
                        }else if(canvas.height > 190)
                        {
                            this.moleSpeed[l] = canvas.nextInt(9) + 3;
                        }else
                            this.moleSpeed[l] = canvas.nextInt(7) + 3;

                        // The object starts fully above the screen, one object height up in
                        // quarter pixels.
                        this.moleY[l] = -(this.moleH << 2);
                    }
                    
                    // losowanie czasu
                    
                    if(canvas.height > 170)
                        this.spawnTimer = 18 + canvas.nextInt(10);
                    else
                        this.spawnTimer = 9 + canvas.nextInt(10);  
                }
                
                // Cleared every tick, so the highlight shows only on ticks that handle a key.
                this.selectedTile = -1;
                boolean hitKey = false;
                
                for(byte k = 0; k < 9; k++)
                {
                    // Only the first pressed key from 1 to 9 is handled each tick; key k + 1 acts
                    // on grid cell tileOrder[k].
                    if(isKeyPressed(k + 1))
                    {
                        boolean[] sel = new boolean[this.tileCount];
                        
                        for(byte p = 0; p < this.tileCount; p++)
                            sel[p] = false;
                        
                        // Tile bounds are in pixels for x and, after the shift below, in quarter
                        // pixels for y to match moleY; the top row starts 2 pixels down and the
                        // bottom row reaches one pixel above the HUD.
                        int startX = (this.tileOrder[k] % 3) * this.tileW;
                        int endX = startX + this.tileW;
                        
                        int startY = (this.tileOrder[k] / 3) * this.tileH;
                        int endY = startY + this.tileH;
                        
                        if(startY == 0)
                        {
                            startY += 2;
                        }else if(this.tileOrder[k] / 3 == 2)
                        {
                            endY += canvas.height - hudHeight - (this.tileH * 3) - 1;
                        }

                        startY = startY << 2;
                        endY = endY << 2;
                        

                        for(byte s = 0; s < this.tileCount; s++)
                        {
                            if(this.moleX[s] != -1000)
                            {
                                int topY, bottomY, rightX;
                                
                                // The vertical test points sit 40 quarter pixels (10 pixels) in
                                // from the object's top and bottom; the object is caught if any of
                                // its four test corners lies in the tile.
                                topY = this.moleY[s] + 40;
                                bottomY = this.moleY[s] + ((this.moleH - 1) << 2) - 40;
                                rightX = this.moleX[s] + this.moleW - 1;
                                
                                if(
                                    ((this.moleX[s] >= startX & this.moleX[s] <= endX) & (topY >= startY & topY <= endY)) |  // lewy gorny rog
                                    
                                    ((rightX >= startX & rightX <= endX) & (topY >= startY & topY <= endY)) |
                                    
                                    ((this.moleX[s] >= startX & this.moleX[s] <= endX) & (bottomY >= startY & bottomY <= endY)) |  // lewy dolny rog

                                    ((rightX >= startX & rightX <= endX) & (bottomY >= startY & bottomY <= endY)) 
                                    )
                                {
                                    // A marked object in the tile costs one match and flags the
                                    // press, so unmarked objects caught with it score nothing.
                                    if(this.moleUp[s])
                                    {
                                        this.matched--;
                                        if(this.matched < 0)
                                            this.matched = 0;
                                        hitKey = true;
                                        // Moving it below the screen frees its slot in the loop at
                                        // the end of this tick.
                                        this.moleY[s] = ((this.canvas.height + 1) << 2);
                                    }else
                                    {
                                        sel[s] = true;
                                    }
                                }
                            }
                        }

                        this.selectedTile = k;
                        
                        {
                            boolean hitSome = false;
                            
                            for(byte s = 0; s < this.tileCount; s++)
                            {
                                if(sel[s])
                                {
                                    this.moleY[s] = (this.canvas.height + 1) << 2;
                                    
                                    if(hitKey == false)
                                    {
                                        this.matched++;
                                        hitSome = true;
                                    }
                                }
                            }
                            
                            // The miss sound is played rather than the hit sound when both kinds
                            // were caught.
                            if(hitKey)
                                this.canvas.game.playSound(1);
                            else if(hitSome)
                                this.canvas.game.playSound(0);
                        }

                        break;
                    }
                }
                
                for(byte k = 0; k < this.tileCount; k++)
                {
                    // An object below the screen frees its slot before the fall step.
                    if(this.moleY[k] > (this.canvas.height) << 2)
                        this.moleX[k] = -1000;
                    
                    this.moleY[k] += this.moleSpeed[k];
                }
            }
        }
        
        return true;
    }
   

    /**
     * Draws one glyph: 0 to 9, or 10 for a slash; the slash is nudged 2 pixels right and the 1 by
     * 4. The font path leaves its clip set, so callers reset it.
     */
    private void drawDigit(Graphics g, int digit, int x, int y)
    {
        if(digit == 10)  // znak "/"
            x += 2;
        else if(digit == 1)
            x += 4;

        if(this.digitFont == null)
        {
            String t;
            
            if(digit == 10)
            {
                t = "/";
                // The text slash gives back one pixel of its nudge.
                x--;
            }else
            {
                t = String.valueOf(digit);
            }
            
            canvas.drawText(
                            g,
                            t, x, y,
                            -1, 0, 0, 0
                           );
        }else
        {
            // The clip shows one glyph cell; shifting the strip up by digit * digitHeight brings
            // that glyph into it, e.g. digit 3 with 20-pixel glyphs draws the strip 60 pixels
            // higher.
            g.setClip(x, y, this.digitWidth, this.digitHeight);
            g.drawImage(
                        this.digitFont,
                        x, y - this.digitHeight * digit,
                        Graphics.LEFT | Graphics.TOP
                        );
        }
    }

    /**
     * Draws the bottom HUD for the current mode; in mode 3 it changes hudHeight for a moment and
     * restores it before returning.
     */
    private void drawHud(Graphics g)
    {
        if(mode == 5)
        {
            int ohudst = canvas.height - hudHeight;         

            g.setColor(this.panelColor); 
            g.fillRect(0, ohudst, canvas.width, hudHeight); 
                

            if(this.cellStates[0] == 0)
            {
                int color;
                
                // The prompt swaps between colour codes 8 and 20 every 4 ticks, so it blinks until
                // cell 0 is answered.
                if(this.timer % 8 < 4)
                    color = 8;
                else
                    color = 20;
                
                canvas.drawText(
                                g,
                                canvas.getString(43) + " " + String.valueOf(this.cellValues[0]),
                                0, ohudst + ((hudHeight - canvas.lineHeight) >> 1),
                                1, color,
                                1,
                                canvas.width - canvas.measureText(canvas.getString(43) + " " + String.valueOf(this.cellValues[0]), 1, false)
                                );
            }else
            {
                // Three digit cells are centred: solved count, slash, target; both stay single
                // digits, since cellCount is at most 9.
                int x = (canvas.width - (this.digitWidth * 3)) >> 1;
                
                int digitY = ohudst + 1;
                
                this.drawDigit(g, this.solvedCount, x, digitY);

                x += this.digitWidth;
                
                this.drawDigit(g, 10, x, digitY);

                x += this.digitWidth;
                
                this.drawDigit(g, this.targetCount, x, digitY);
            }
            
        }
        
        if(mode == 3)
        {
            // hudHeight is in quarter pixels in this mode, so >> 2 gives the pixel HUD height.
            int ohudst = canvas.height - (hudHeight >> 2);

            g.setColor(this.panelColor); 
            g.fillRect(0, ohudst, canvas.width, hudHeight >> 2); 
            
            
            int fillW;
            
            // pasek czasu na samej gorze
            
            int y = ohudst + 1;
            
            // Taking 4 (one pixel) off makes each bar (pixel HUD - 1) / 2 high, e.g. 164 gives
            // 20-pixel bars; the value is restored at the end.
            hudHeight -= 4;
            
            // The bar shrinks with the timer, e.g. 240 * 500 / 1000 = 120 pixels.
            int w = canvas.width * timer / timerMax;
            int h = hudHeight >> 3;

            g.setColor(this.fillColor);
            g.fillRect(0, y, w, h);
            
            h -= 1;
            w -= 1;
            
            // The outline is drawn in frameColor, then again in outlineColor under a clip that
            // cuts off its right and bottom edges, so only the top and left change colour.
            g.setColor(this.frameColor);
            g.drawRect(0, y, w, h);  // ramka
            g.setClip(0, y, w, h);

            g.setColor(this.outlineColor);
            g.drawRect(0, y, w, h);                
            g.setClip(0, 0, canvas.width, canvas.height);
            
            h += 1;
            

            // pasek energii
       
            fillW = canvas.width * energy / maxEnergy;

            y += h;
            
            // The energy bar flashes a second red for 8 of every 16 ticks once it is under a third
            // of the width.
            if((fillW < canvas.width / 3) & (timer & 15) < 8)
            {
                g.setColor(0x00EE0000);
            }else
                g.setColor(this.hitBarColor);
            
            g.fillRect(0, y, fillW, h);
            // kontur
            
            h -= 1;
            fillW -= 1;
            
            g.setColor(missBarBorder);
            g.drawRect(0, y, fillW, h);
            g.setClip(0, y, fillW, h);

            g.setColor(hitBarBorder);
            g.drawRect(0, y, fillW, h);                
          
            // h + 1 is the bar height again, so y returns to the top of the time bar for the icon.
            y -= (h+1);
            
            
            // ikona
            
            if(this.barIcon != null)
            { 
                g.setClip(1, y, this.barIcon.getWidth(), this.barIcon.getHeight());
                g.drawImage(this.barIcon, 1, y, Graphics.LEFT | Graphics.TOP);
            }
            
            hudHeight += 4;
            
        }
        
        if(mode == 4)
        {
            g.setColor(this.panelColor); 
            g.fillRect(0, canvas.height - hudHeight, canvas.width, hudHeight); 
            
            // 3 liczby na dole
            
            int digitY = (canvas.height - hudHeight - this.gridY) + (((hudHeight + this.gridY) - this.digitHeight) >> 1);  // wysrodkowanie pomiedzy rama labiryntu a dolem ekranu
            // digitY above centres the digits between the grid's bottom edge, at height -
            // hudHeight - gridY, and the screen bottom; the first digit is capped at maxSteps
            // because stepCount ends one past it on a loss.
            int x = (canvas.width - (this.digitWidth * 3)) >> 1;
            
            this.drawDigit(g, (this.stepCount < this.maxSteps? this.stepCount: this.maxSteps), x, digitY);

            x += this.digitWidth;
            
            this.drawDigit(g, 10, x, digitY);

            x += this.digitWidth;
            
            this.drawDigit(g, this.maxSteps, x, digitY);
        }
        
        int y = 0;
        
        // Modes 1 and 2 share a full-width time bar with the same two-colour outline; in mode 1 it
        // starts one pixel lower and is one pixel shorter.
        if(mode == 1 | mode == 2)
        {
            y = canvas.height - hudHeight;
            
            g.setColor(this.panelColor);
            g.fillRect(0, y, canvas.width, hudHeight);
            
            
            // PASEK CZASU
            
            if(mode == 1)
                y++;
            
            // wskaznik postepu
            
            int fillW = canvas.width * timer / timerMax;
                
            int fillH = hudHeight;

            if(mode == 1)
                fillH--;
            
            
            g.setColor(fillColor);
            g.fillRect(0, y, fillW, fillH);
                
                
            fillH--;
            fillW--;
                
            g.setColor(frameColor);
            g.drawRect(0, y, fillW, fillH);
            g.setClip(0, y, fillW, fillH);

            g.setColor(outlineColor);
            g.drawRect(0, y, fillW, fillH);                
            
                
            // ikona
            
            if(barIcon != null)
            {
                // The clip shows the top half of barIcon, centred vertically in the HUD.
                g.setClip(1, y + ((hudHeight - 1 - (this.barIcon.getHeight() >> 1)) >> 1), this.barIcon.getWidth(), this.barIcon.getHeight() >> 1);
                g.drawImage(this.barIcon, 1, y + ((hudHeight - 1 - (this.barIcon.getHeight() >> 1)) >> 1), Graphics.LEFT | Graphics.TOP);
            }
        }
        
        if(mode == 1)
        {
            // X / X
                
            int cols = 3;
            
            // A tens digit is added when a count passes 9, e.g. 12 of 15 gives five cells, 1, 2,
            // slash, 1, 5, centred as a group.
            if(this.hits > 9)
                cols++;
    
            if(this.hitGoal > 9)
                cols++;
                
            int x = (canvas.width - (this.digitWidth * cols)) >> 1;
            
            y++;
                
            if(this.hits > 9)
            {
                this.drawDigit(g, this.hits / 10, x, y);
                    
                x += this.digitWidth;
            }
                
            this.drawDigit(g, hits % 10, x, y);
            x += this.digitWidth;
                
            this.drawDigit(g, 10, x, y);
            x += this.digitWidth;
                
            if(this.hitGoal > 9)
            {
                this.drawDigit(g, hitGoal / 10, x, y);
                x += this.digitWidth;
            }
            
            this.drawDigit(g, this.hitGoal % 10, x, y);
        }
        
        if(mode == 2)
        {
            // X / X
                
            int cols = 3;
            
            // Same layout as mode 1, using matched and matchTarget.
            if(this.matched > 9)
                cols++;
    
            if(this.matchTarget > 9)
                cols++;
                
            int x = (canvas.width - (this.digitWidth * cols)) >> 1;
            
            y++;
                
            if(this.matched > 9)
            {
                this.drawDigit(g, this.matched / 10, x, y);
                x += this.digitWidth;
            }
                
            this.drawDigit(g, this.matched % 10, x, y);
            x += this.digitWidth;
                
            this.drawDigit(g, 10, x, y);
            x += this.digitWidth;
                
            if(this.matchTarget > 9)
            {
                this.drawDigit(g, this.matchTarget / 10, x, y);
                x += this.digitWidth;
            }
            
            this.drawDigit(g, this.matchTarget % 10, x, y);
        }
    }
    
    /**
     * Resets the clip to the whole screen, draws the background except in mode 4, then the mode's
     * scene and its HUD; in mode 3 it also counts down stage.
     */
    public final void paint(Graphics g)
    {
        // DOMYSLNIE
        
        g.setClip(0, 0, canvas.width, canvas.height);
        
        if(this.mode != 4)
            g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
    
        if(mode == 5)
        {
            // Stars show while a correct-entry delay runs.
            if(this.delay > 0)
            {
                canvas.game.drawStars(g);
                g.setClip(0, 0, canvas.width, canvas.height);
            }

            // Digits sit 2 pixels right of the bars.
            int scoreX = barLeft + barWidth + 2;
            int y = hudHeight >> 1;
            int digitY;

            // Cells are drawn from the last index at the top down to cell 0 at the bottom, so play
            // moves up the column.
            for(int i = this.cellCount - 1; i >= 0; i--)
            {
                digitY = y + (this.cellHeights[i] >> 1) - ((this.digitHeight >> 1)); // wysokosc liczby
                
                // STANY 3 i 4
                
                if(this.cellStates[i] == 3 | this.cellStates[i] == 4)
                {
                    int tickLen;
                    
                    // The marker slides in over the first digitHeight / 4 ticks of a cell, stays
                    // at scoreX + 6, and slides out over its last digitHeight / 4 ticks; e.g.
                    // digitHeight 20 reaches full length at tick 5.
                    if(this.holdTicks < this.digitHeight >> 2)
                    {
                        tickLen = -this.digitWidth + (scoreX + this.digitWidth) * this.holdTicks / (this.digitHeight >> 2);
                    }else if(this.holdTicks > this.cellHeights[i] - (this.digitHeight >> 2))
                    {
                        tickLen = (-1*this.digitWidth) + (scoreX + this.digitWidth) * (cellHeights[i] - this.holdTicks) / (this.digitHeight >> 2);
                    }else
                    {
                        tickLen = scoreX + 6;
                    }
                    
                    int tickY = digitY + ((this.digitHeight - 10) >> 1);
                    
                    g.setColor(tickColor);
                    // Two offset pairs of outlines with a red centre line form the marker,
                    // starting left of the screen edge.
                    g.drawRect(-4, tickY, tickLen + this.digitWidth + 3, 4);
                    g.drawRect(-7, tickY + 5, tickLen + this.digitWidth + 3, 4);
                    
                    g.setColor(0);
                    tickY += 1;
                    g.drawRect(-3, tickY, tickLen + this.digitWidth + 1, 2);
                    g.drawRect(-6, tickY + 5, tickLen + this.digitWidth + 1, 2);


                    // linia srodkowa
                    
                    g.setColor(0x00FF0000);
                    tickY += 1;
                    g.fillRect(-2, tickY, tickLen + this.digitWidth, 1);
                    g.fillRect(-5, tickY + 5, tickLen + this.digitWidth, 1);

                    // tlo paska
                    
                    g.setColor(this.safeColor);
                    // The bar fills from the bottom by holdTicks pixels: the top part keeps the
                    // idle colour, the filled part is red while unanswered and the fill colour
                    // once answered.
                    g.fillRect(barLeft, y, this.barWidth, this.cellHeights[i] - this.holdTicks);
                    
                    // pasek postepu komorki
                    
                    if(this.cellStates[i] == 3)
                        g.setColor(dangerColor);
                    else
                        g.setColor(warnColor);
                    
                    g.fillRect(barLeft, y + this.cellHeights[i] - this.holdTicks, this.barWidth, this.holdTicks);

                }else
                {
                    // Idle cells use the panel colour, finished hits the fill colour and finished
                    // misses red.
                    if(this.cellStates[i] == 0)
                    {
                        g.setColor(this.safeColor);
                        
                    }else if(this.cellStates[i] == 1)
                    {
                        g.setColor(this.warnColor);
                        
                    }else if(this.cellStates[i] == 2)
                    {
                        g.setColor(this.dangerColor);
                    }
                    
                    // POJEDYNCZY PASEK
                    
                    g.fillRect(barLeft, y, this.barWidth, this.cellHeights[i]);
                }

                // obrys paska
                
                g.setColor(this.borderColor);
                g.drawRect(barLeft, y, this.barWidth - 1, this.cellHeights[i] - 1);
                
                // wypisanie liczby

                drawDigit(g, this.cellValues[i], scoreX, digitY);
                
                // drawDigit may leave its clip set, so it is reset before the next cell.
                g.setClip(0, 0, canvas.width, canvas.height);

                y += this.cellHeights[i] + 2;
            }
            
            
            // animowany obrazek obok komorek

            if(counterImage != null)
            {
                // The counter animation shows one of three frames, centred in the space right of
                // the digits; 320-wide screens and screens under 140 get fixed nudges.
                int x = scoreX + this.digitWidth + 6;

                x += ((canvas.width - x - (this.counterImage.getWidth() / 3)) >> 1);
                int counterY = (canvas.height - hudHeight - counterImage.getHeight()) >> 1;
                
                if(canvas.width < 140)
                {
                    x -= 8;

                }else if(canvas.width == 320)
                {
                    x -= 40;
                    counterY += 20;
                }

                g.setClip(x, counterY, this.counterImage.getWidth() / 3, this.counterImage.getHeight());
                
                g.drawImage(
                            this.counterImage,
                            x - this.frameIndex * this.counterImage.getWidth() / 3, 
                            counterY,
                            Graphics.LEFT | Graphics.TOP
                            );

                g.setClip(0, 0, canvas.width, canvas.height);
            }

            drawHud(g);
        }
        
        if(mode == 3)
        {
            // The clip leaves out the HUD, converted to pixels.
            g.setClip(0, 0, canvas.width, canvas.height - (hudHeight >> 2));
            
            
                
            // While stage is positive, paint counts it down and fills the screen grey: the first
            // two frames draw 0x78 in each channel, the next two 0xF0.
            if(this.stage > 0)
            {
                this.stage--;

                int s = ((stage >> 1) + 1);
                
                g.setColor( (0x000000F0 / s) + (((0x000000F0 / s) << 8) + ((0x000000F0 / s) << 16)) ); 
                
                g.fillRect(0, 0, this.canvas.width, this.canvas.height);
            }else
            {
                int diffX, actorDX, diffY, actorDY;
                int width, height;
                int clipExtra;
                
                // The actor is clipped to the target box plus clipExtra rows, and frame 3 of the
                // side image is placed from it by entry 3 of the CatwalkScene tables.
                if(this.sideImage.getHeight() == 191)
                {
                    diffX = 0;
                    diffY = 0;
                    
                    actorDX = 11;
                    actorDY = 1;
                    
                    width  = CatwalkScene.xOffsets[3];
                    height = CatwalkScene.yOffsets[3];
                    clipExtra = 9;
                    
                }else
                {
                    diffX = 0;
                    diffY = 0;
                    
                    actorDX = 7;
                    actorDY = 0;
                    
                    width  = CatwalkScene.xOffsetsWide[3];
                    height = CatwalkScene.yOffsetsWide[3];
                    clipExtra = 7;
                    
                }

                g.setClip(this.targetX >> 2, this.targetY >> 2, this.targetW >> 2, (this.targetH >> 2) + clipExtra);

                g.drawImage(this.actorImage, (this.targetX >> 2) - actorDX, (this.targetY >> 2) - actorDY, Graphics.LEFT | Graphics.TOP);

                g.setClip((this.targetX >> 2) - width - actorDX, (this.targetY >> 2) - actorDY - height, this.sideImage.getWidth() / 7, this.sideImage.getHeight());
                g.drawImage(this.sideImage, (this.targetX >> 2) -  actorDX - width - 3 * this.sideImage.getWidth() / 7, (this.targetY >> 2) - actorDY - height, Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, canvas.width, canvas.height - (hudHeight >> 2));
            
                if(this.panelImage == null)
                {
                    g.setColor(0);
                    g.drawRect(this.panelX >> 2, this.panelY >> 2, (this.panelW >> 2) - 1, (this.panelH >> 2) - 3);
                }else
                {
                    g.drawImage(this.panelImage, this.panelX >> 2, this.panelY >> 2, Graphics.LEFT | Graphics.TOP);
                }

                if(this.meterLevel == 10)
                {
                    g.setColor(0x0000FF00);
                }else
                    g.setColor(0x00FF0000);
                
                // The meter runs along the panel's bottom 2 pixel rows, (panelW - 4) * meterLevel
                // / 10 quarter pixels long, green when full and red while refilling; + binds
                // before >>, so y is the panel's pixel bottom less 2.
                g.fillRect(this.panelX >> 2, (this.panelY + this.panelH >> 2) - 2, ((this.panelW - 4) * this.meterLevel / 10) >> 2, 2);

            }

            g.setClip(0, 0, canvas.width, canvas.height);

            drawHud(g);
        }
        
        if(mode == 4)
        {
            // Mode 4 has no background image: the panel colour fills the screen, then the grid is
            // drawn white with black cells where column and row have the same parity.
            g.setColor(this.panelColor); 
            g.fillRect(0, 0, canvas.width, canvas.height); 
            
            drawHud(g);

            g.setClip(0, 0, canvas.width, canvas.height);
            
            g.setColor(0x00FFFFFF);
            g.fillRect(this.gridX, this.gridY, this.cellW * this.gridCols, this.cellH * this.gridRows);
            
            int rows, row;
            
            // A targetCellImage over 63 pixels tall means four rows of frames; the cursor and
            // target then draw from the fourth row, otherwise from the single row.
            if(this.targetCellImage.getHeight() > 63)
            {
                rows = 4;
                row = 1;
            }else
            {
                rows = 1;
                row = 0;
            }
            
            for(byte i = 0; i < this.gridCols; i++)
            {
                for(byte k = 0; k < this.gridRows; k++)
                {
                    int cellX = this.gridX + i * this.cellW;
                    int cellY = this.gridY + k * this.cellH;
                    
                    if(((i & 1) ^ (k & 1)) == 0)  // szachownica
                    {
                        g.setColor(0x00000000);
                        g.fillRect(cellX, cellY, this.cellW, this.cellH);
                    }
                    
                    // Marked cells use spriteSheet frame 3 while the path is shown or blinks after
                    // the reveal, and frame 4 while walking or blinking after an error; the cursor
                    // cell and the reached final cell get their own images.
                    if(visited[i][k])
                    {
                        byte thumbnail;

                        if(gameState == 0)
                        {
                            thumbnail = 3;
                        }else if(gameState == 1 && cursorCol < 0)  
                        {
                            thumbnail = 3;
                        }else
                            thumbnail = 4;
                        
                        if(i == this.cursorCol & k == this.cursorRow)
                        {
                            int dx = cellX + ((this.cellW - (this.cursorImage.getWidth() / 3)) >> 1);
                            int dy = cellY + ((this.cellH - (this.cursorImage.getHeight() / rows)) >> 1);
                            
                            g.setClip(dx, dy, this.cursorImage.getWidth() / 3, this.cursorImage.getHeight() / rows);

                            g.drawImage(this.cursorImage, dx, dy - row * 3 * this.cursorImage.getHeight() / rows, Graphics.LEFT | Graphics.TOP);
                            
                        }else if(gameState == 2 && i == pathCols[pathLength - 1] && k == pathRows[pathLength - 1])
                        {
                            // Once walked to, the final path cell shows frame 1 of the six-frame
                            // target image.
                            int dx = cellX + ((this.cellW - (this.targetCellImage.getWidth() / 6)) >> 1);
                            int dy = cellY + ((this.cellH - (this.targetCellImage.getHeight() / rows)) >> 1);
                            
                            g.setClip(dx, dy, this.targetCellImage.getWidth() / 6, this.targetCellImage.getHeight() / rows);
                            
                            g.drawImage(this.targetCellImage, dx - this.targetCellImage.getWidth() / 6, dy - row * 3 * this.targetCellImage.getHeight() / rows, Graphics.LEFT | Graphics.TOP);
                        }else
                        {
                            int dx = cellX + ((this.cellW - (this.spriteSheet.getWidth() / 5)) >> 1);
                            int dy = cellY + ((this.cellH - (this.spriteSheet.getHeight())) >> 1);

                            g.setClip(dx, dy, this.spriteSheet.getWidth() / 5, this.spriteSheet.getHeight());
                            g.drawImage(this.spriteSheet, dx - (this.spriteSheet.getWidth() / 5) * thumbnail, dy, Graphics.LEFT | Graphics.TOP);
                        }

                        g.setClip(0, 0, canvas.width, canvas.height);
                    }
                }
            }
            
            // komunikat po blednym ruchu
            
            if(gameState == 1 && cursorCol >= 0 && stepCount <= maxSteps)
            {
                // Shown in an error blink while attempts remain: maxSteps + 1 - stepCount, e.g. 2
                // after the first error with maxSteps 3, next to string 150, under hint string
                // 151, which is wrapped to at most two lines if wider than the screen.
                String str = String.valueOf(maxSteps + 1 - stepCount) + " " + canvas.getString(150);
                
                int y = ((canvas.height - hudHeight) >> 1) - canvas.bigLineHeight - 3;
                
                String hint = canvas.getString(151);
                
                // sprawdzenie czy tekst nie przekracza szerokosci ekranu
                
                if(canvas.measureText(hint, -1, true) >= canvas.width)
                {
                    String[] text = canvas.wrapText(hint, canvas.width, 0, 0);
                    
                    canvas.drawText(g, text[0], 0, y, -1, 0, 1, canvas.width - canvas.measureText(text[0], -1, true));
                    
                    if(text.length >= 2)
                        canvas.drawText(g, text[1], 0, y + canvas.bigLineHeight + 3, -1, 0, 1, canvas.width - canvas.measureText(text[1], -1, true));

                    canvas.drawText(g, str, 0, y + (canvas.bigLineHeight << 1) + 6, -1, 0, 1, canvas.width - canvas.measureText(str, -1, true));

                }else
                {
                    canvas.drawText(g, canvas.getString(151), 0, y, -1, 0, 1, canvas.width - canvas.measureText(canvas.getString(151), -1, true));
                    
                    canvas.drawText(g, str, 0, y + (canvas.bigLineHeight << 1) + 6, -1, 0, 1, canvas.width - canvas.measureText(str, -1, true));
                }
            }
        }

        if(mode == 1)
        {
            if(delay > 0)
            {
                canvas.game.drawStars(g);
                g.setClip(0, 0, canvas.width, canvas.height);
            }

            int diffX;
            int width;
            int height;
            
            // As in mode 3, a 191-pixel side image picks the first offset tables, here with an
            // 11-pixel actor offset.
            if(this.sideImage.getHeight() == 191)
            {
                diffX = 11;
                
                width  = CatwalkScene.xOffsets[3];
                height = CatwalkScene.yOffsets[3];
                
            }else
            {
                diffX = 7;
                
                width  = CatwalkScene.xOffsetsWide[3];
                height = CatwalkScene.yOffsetsWide[3];
                
            }
            
            // The actor is centred horizontally after allowing for diffX, and vertically in the
            // field above the HUD.
            int x = (canvas.width - (this.iconW - diffX)) >> 1;
            x -= diffX;
            
            int y = canvas.height - hudHeight - this.iconH;
            y = y >> 1;
                
            int sligth;
                
            // Lowers the actor for four paints out of each eight after a catch.
            if((this.hitFlash & 7) > 3)  // podskok po trafieniu
            {
                if(sideImage.getHeight() == 191)
                    sligth = 4;
                else
                    sligth = 2;
            }else
                sligth = 0;
            
            g.setClip(x, y + sligth, this.iconW, this.iconH);
            // iconDown picks the lower frame by shifting the image up by half its height.
            g.drawImage(this.actorImage, x, y + sligth - (this.iconDown * (this.actorImage.getHeight() >> 1)), Graphics.LEFT | Graphics.TOP);

            
            g.setClip(x - width, y - height, this.sideImage.getWidth() / 7, this.sideImage.getHeight());
            g.drawImage(this.sideImage, x - width - 3 * sideImage.getWidth() / 7, y - height, Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, canvas.width, canvas.height);
            
            g.setColor(this.blinkColor);
            
            // listwy z numerami klawiszy
            
            int laneStep = (canvas.height - hudHeight) / 3;

            // laneStep above is a third of the field; each strip is 8/10 of it and starts a tenth
            // down, close to the band update tests for catches.
            int laneW = ((laneStep << 3) / 10);

            int stripW = canvas.width / 50;

            for(byte i = 0; i < 3; i++)
            {
                int laneY = laneStep / 10 + laneStep * i;

                g.fillRect(stripW, laneY, 2, laneW);
                
                int digitY = laneY + ((laneW - this.digitHeight) >> 1);
                
                drawDigit(g, this.laneOrder[i], stripW + 3, digitY);
                
                g.setClip(0, 0, canvas.width, canvas.height);
            }
            
            for(byte i = 3; i < 6; i++)
            {
                int laneY = laneStep / 10 + laneStep * (i - 3);

                int xOrigin = canvas.width - stripW - 2;
                g.fillRect(xOrigin, laneY, 2, laneW);
                
                int digitY = laneY + ((laneW - this.digitHeight) >> 1);
                // Digits for the right strips sit to their left.
                drawDigit(g, this.laneOrder[i], xOrigin - 2 - this.digitWidth, digitY);
                
                g.setClip(0, 0, canvas.width, canvas.height);
            }

            // wskaznik wcisnietej listwy
            
            if(this.flashTicks > 0)
            {
                g.setColor(flashColor);
                
                if(this.activeLane < 3)
                {
                    // The open strip is outlined while its catch window runs.
                    g.drawRect(canvas.width / 50 - 1, laneStep / 10 + laneStep * this.activeLane - 1, 3, (laneStep << 3) / 10 + 1);
                }else
                    g.drawRect(canvas.width - canvas.width / 50 - 3, laneStep / 10 + laneStep * (activeLane - 3) - 1, 3, (laneStep << 3) / 10 + 1);

            }
            
            // rysowanie latajacych obiektow
            
            for(int i = 0; i < 3; i++)
            {
                // Each sprite is clipped to its 24 by 42 box and drawn from a fixed offset into
                // spriteSheet, two frames plus 16 pixels in.
                g.setClip(this.laneX[i] >> 2, this.laneY[i], this.spriteW, this.spriteH);
                g.drawImage(this.spriteSheet, (this.laneX[i] >> 2) - ((this.spriteSheet.getWidth() / 5)<< 1) - 16, this.laneY[i] - 2, Graphics.LEFT | Graphics.TOP);
            }
            
            g.setClip(0, 0, canvas.width, canvas.height);
            
            drawHud(g);
        }
        
        if(mode == 2)
        {

            g.setColor(this.tileColor);

            // Tile i is drawn at grid cell tileOrder[i] with label i + 1 in its bottom-right
            // corner, so the labels appear in shuffled places; the last column and row take the
            // rounding remainder, e.g. width 176 gives 58-pixel tiles and 1 extra pixel.
            for(byte i = 0; i < 9; i++)
            {
                g.setClip(0, 0, canvas.width, canvas.height - hudHeight);
                
                int x = (tileOrder[i] % 3) * this.tileW;
                int y = (tileOrder[i] / 3) * this.tileH;

                int offsetW, offsetH;
                
                if(tileOrder[i] % 3 == 2)
                {
					offsetW = (this.canvas.width - (this.tileW * 3) - 1);
                }else
					offsetW = 0;
				
				if(tileOrder[i] / 3 == 2)
				{
					offsetH = (canvas.height - hudHeight - (this.tileH * 3) - 1);
				}else
					offsetH = 0;

                g.drawRect(x, y, this.tileW + offsetW, this.tileH + offsetH);
                
                if(i == selectedTile)
                {
                    g.setColor(this.tileSelColor);
                    
                    g.drawRect(x + 1, y + 1, this.tileW + offsetW - 2, this.tileH + offsetH - 2);
                    
                    g.setColor(this.tileColor);
                }
                
                drawDigit(
                          g,
                          i + 1,
                          (this.tileOrder[i] % 3 + 1) * this.tileW + offsetW - this.digitWidth - 1, (this.tileOrder[i] / 3 + 1) * this.tileH - this.digitHeight - 1 + offsetH
                         );

            }
            
            // rysowanie spadajacych obiektow
            
            for(byte i = 0; i < this.tileCount; i++)
            {
                // Marked objects draw frame 0 and others frame 1 of spriteSheet; y is converted
                // from quarter pixels.
                if(this.moleX[i] != -1000)
                {
                    int w;
                    
                    if(this.moleUp[i])
                        w = 0;
                    else
                        w = this.moleW;
                    
                    g.setClip(this.moleX[i], this.moleY[i] >> 2, this.moleW, this.moleH);
                    g.drawImage(this.spriteSheet, this.moleX[i] - w, this.moleY[i] >> 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            
            g.setClip(0, 0, canvas.width, canvas.height);
            
            drawHud(g);
        }
    }
}
