/*
 * Runs one walking level: a sprite walks up a perspective track, and the player keeps it centred
 * with the left and right keys while items rise from the bottom of the screen to be collected or
 * avoided, and health, distance, combo and effect timers are tracked. setup stores the images,
 * works out the whole layout from image and screen sizes, then calls setState(100) to build the
 * level. After that the owner calls update once per frame for logic and paint for drawing, and
 * both branch on the shared state code. Some codes start a balance gauge, a marker round or an
 * item round handled here, or a MiniGameScreen game; each ends by showing a message through
 * GameScreen that carries code 106 or 107, the two codes setState handles by going back to
 * walking. Run progress is written to and read from game.saveSlots by saveState and loadState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CatwalkScene {

    private Image backImage;
    private Image stripImage;
    private Image hazardImage;
    private Image laneImage;
    private Image targetImage;
    private Image pestImage;
    private Image fontImage;
    private Image sparkImage;
    private Image starImage;
    private Image barImage;
    private Image healthImage;
    private Image comboImage;
    private Image spareImageA;
    private Image hitImage;
    private Image timerIcon;
    private Image spareImageB;
    private Image bonusImage;

    /**
     * Ten parallel slots for rising items: position, the sprite row picked by size, and a type
     * from 1 to 9, where 0 marks a free slot that spawnTarget may reuse.
     */
    private int[] targetX;
    private int[] targetY;
    private int[] targetOffsetY;
    private int[] targetType;
    /**
     * Items are square cells: setup makes cellWidth a sixth of the item sheet width and sets
     * cellHeight equal to it.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Frame countdowns for the speed-up and slow-down effects; updateTargets counts them down and
     * restores baseSpeed when one reaches zero.
     */
    private int fastTimer;
    private int slowTimer;
    private int spawnTimer;
    /**
     * activeEffects is the number of effect icons in the column; each slot field is that effect's
     * row in the column, set from countEffects when the effect starts and moved up by
     * releaseEffectSlot.
     */
    private int activeEffects;
    private int stunSlot;
    private int fastSlot;
    private int slowSlot;
    /**
     * Four decorative stars that updateStars moves to random places; starKind picks which part of
     * the star image drawStars shows.
     */
    private int[] starX;
    private int[] starY;
    private int[] starKind;
    private int starTimer;
    /**
     * Frames left with left and right swapped, set to 200 when a type-9 item is picked up.
     */
    private int stunTimer;
    /**
     * Five pairs of side lane tiles. The even index is the left tile and the odd index the right
     * one; both share y and sprite row. laneBaseY holds the y at which each row switches to the
     * next tile row.
     */
    private int[] laneX;
    private int[] laneY;
    private int[] laneFrame;
    private int[] laneBaseY;
    private int laneWidth;
    private int laneFrameH;
    /**
     * Scroll speed used for distance, lanes and rising items; baseSpeed is the value it goes back
     * to after the edges or animation phase 100 lower it.
     */
    private int speed;
    private int laneCount;
    private int laneTick;
    private int centerX;
    private int baseY;
    private int laneStart;
    private int laneStep;
    /**
     * Frames spent on the results screen, used to hold back the bonus badge for the first 20.
     */
    private int endTimer;
    /**
     * Screen x of the player strip when centred. offsetX is added to it and is kept within plus or
     * minus (centerOffset - edgeMargin).
     */
    private int centerOffset;
    private int trackY;
    private int frameOffset;
    private int flipFrame;
    private int blinkPeriod;
    /**
     * Walk-cycle position: 0 to 11 in the seven-frame strip, 0 to 5 in the four-frame one, and 100
     * for a halted pose. animCounter is the delay before the next step.
     */
    private int animPhase;
    private int animCounter;
    private int stepSize;
    private int frameWidth;
    private int frameHeight;
    private int hazardWidth;
    private int hazardHeight;
    private int drift;
    private int swayBase;
    /**
     * Percent from 0 to 100; when it drops to 0 or below, update ends the run with state 102.
     */
    private int health;
    private int offsetX;
    /**
     * Frames of blinking after a round ends. While it is positive, items of type 7, 8 and 9 cannot
     * be hit and touching an edge has no effect; paint counts it down.
     */
    private int hitFlash;
    private int comboFlash;
    /**
     * Half-width of the band around the centre in which the combo grows; reset works it out from
     * frame width and level.
     */
    private int centerTolerance;
    private int multiplierTimer;
    private int multiplier;
    /**
     * comboCount goes up by one each time comboGap runs out while the player is centred, and goes
     * back to 0 when it runs out off centre. lastComboDist stops two changes at the same distance.
     */
    private int comboCount;
    private int lastComboDist;
    /**
     * Set once comboCount passes 35; the results screen then adds 1000 through addScore and shows
     * the bonus line and badge.
     */
    private boolean bonusReached;
    private int comboStep;
    private int comboSegments;
    private int markerY;
    private int comboGap;
    private int swayVel;
    private int swayTimer;
    private int sparkHeight;
    private int horizonY;
    /**
     * messageTimer is how many frames a praise or warning string stays up, messageKind is its
     * string id, and messageCooldown is how many scheduleMessage calls must pass before another
     * can start.
     */
    private int messageTimer;
    private int messageKind;
    private int messageCooldown;
    private int levelScore;
    private int totalScore;
    /**
     * Level length in distance units, and the two distances at which reset schedules a round;
     * state 100 fires them in order through thresholdStage.
     */
    private int levelLength;
    private int firstEventAt;
    private int secondEventAt;
    private int distance;
    private int baseSpeed;
    /**
     * Public scene state code. setState, update and paint branch on the codes they know, and
     * setState stores any other code as given.
     */
    public int state;
    private int level;
    private int hitCount;
    private int missCount;
    private int bestCombo;
    /**
     * started stays false until a confirm key is pressed on the level prompt; showFooter turns the
     * bottom key-hint bar on and off.
     */
    private boolean started;
    private boolean showFooter;
    /**
     * Half the gap between 320 and the screen height. It is added to y values so a layout planned
     * for a 320-pixel screen stays anchored to the bottom.
     */
    private int screenOffset;
    /**
     * Extra sideways gap added to the perspective offset of lane tiles and items: half of what a
     * 110-pixel road leaves beside one tile, or a 130-pixel road for 52-wide tiles.
     */
    private int laneInset;
    /**
     * Distance from the side limit at which the player touches the edge; setup sets it for each
     * layout.
     */
    private int edgeMargin;
    /**
     * True when the strip holds four frames instead of seven. This shortens the walk cycle and
     * keeps the hazard sprite on its first row.
     */
    private boolean narrowLayout;

    // Animation offsets for X/Y based on frame width.
    private int[] yOffsetsActive;
    private int[] xOffsetsActive;
    /**
     * One entry per strip frame, giving where the hazard sprite sits relative to the player strip;
     * setup copies the table that fits the strip size into the active arrays.
     */
    public static final int[] xOffsets = {17, 16, 15, 14, 13, 12, 11};
    public static final int[] yOffsets = {-42, -43, -44, -45, -44, -43, -42};
    public static final int[] xOffsetsWide = {11, 11, 10, 9, 8, 7, 7};
    public static final int[] yOffsetsWide = {-29, -30, -31, -31, -31, -30, -29};
    private static int[] xOffsetsNarrow = {7, 6, 5, 5, 4, 4, 3};
    private static int[] yOffsetsNarrow = {-17, -18, -19, -19, -18, -18, -17};
    /**
     * Digit characters in the order their glyphs are stacked down the font image.
     */
    private static final int[] charCodes = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Indexed by character code. setup fills in only the digit entries, each with the y of that
     * glyph in the font image.
     */
    private short[] glyphOffsets = new short[256];
    private short glyphHeight;

    // Mini-game state (balance gauge, marker chase, countdowns)
    private int cursorX;
    /**
     * Direction of the gauge cursor, +1 or -1. It is flipped at either end of the gauge or by a
     * key pressed against it.
     */
    private int cursorDir;
    private int gaugeHeight;
    private int gaugeMargin;
    /**
     * requiredHits is the progress the marker round must beat. timeLeft counts frames down in
     * every timed round, and timeTotal keeps the marker round's starting value to scale its bar.
     */
    private int requiredHits;
    private int timeLeft;
    private int timeTotal;
    private int progress;
    /**
     * Balance rounds entered so far in this run. While it is below 3, checkEdges shows a message
     * carrying code 105 instead of calling setState(105) itself.
     */
    private int balanceCount;
    /**
     * Runs mini-games 1 to 5 for states 113 to 117, using this class's images.
     */
    private MiniGameScreen hud;
    public boolean singleLevel;
    /**
     * 0 before the first event, 1 after it and 2 after the second. It also decides which save slot
     * a won reward is written to.
     */
    private int thresholdStage;
    private int introTimer;
    private GameScreen game;

    /**
     * Only stores the game and builds the mini-game screen; setup must run before update or paint,
     * because all arrays and sizes are created there.
     */
    public CatwalkScene(GameScreen game) {
        this.game = game;
        hud = new MiniGameScreen(game);
    }

    /**
     * Stores the images, resets run totals to level 1, score 0 and health 100, and works out every
     * size and position from the images and the screen. The back, lane, strip, hazard, target and
     * pest images are measured without a null check. The optional spark, font, star, bar, health,
     * combo, hit, timer and bonus images are checked for null before use. It ends by building the
     * first level through setState(100).
     */
    public final void setup(Image back, Image laneTiles, Image strip, Image hazard, Image target, Image pest, Image font,
            Image spark, Image star, Image bar, Image healthBar, Image combo, Image spareA, Image hit,
            Image timerImage, Image spareB, Image bonus) {
        spareImageA = spareA;
        comboImage = combo;
        backImage = back;
        stripImage = strip;
        hazardImage = hazard;
        laneImage = laneTiles;
        targetImage = target;
        pestImage = pest;
        fontImage = font;
        sparkImage = spark;
        starImage = star;
        barImage = bar;
        healthImage = healthBar;
        hitImage = hit;
        timerIcon = timerImage;
        spareImageB = spareB;
        bonusImage = bonus;
        balanceCount = 0;
        edgeMargin = 0;
        thresholdStage = 0;
        singleLevel = false;
        starX = new int[4];
        starY = new int[4];
        starKind = new int[4];
        starTimer = 0;
        level = 1;
        totalScore = 0;
        health = 100;
        started = false;
        showFooter = true;

        targetX = new int[10];
        targetY = new int[10];
        targetOffsetY = new int[10];
        targetType = new int[10];
        // The item sheet has six columns; drawTargets maps item types to columns.
        cellWidth = targetImage.getWidth() / 6;
        cellHeight = cellWidth;
        fastTimer = 0;
        slowTimer = 0;
        // The first item appears after spawnTimer + 2 calls of updateTargets, because the
        // spawnTimer-- < 0 test fires only once the value has dropped below zero.
        spawnTimer = game.nextInt(50);
        for (int i = 0; i < targetType.length; i++) {
            targetType[i] = 0;
            targetOffsetY[i] = 0;
        }
        if (sparkImage != null) {
            // The spark image stacks four frames vertically; drawSparks picks one at random.
            sparkHeight = sparkImage.getHeight() >> 2;
        }
        laneCount = 5;
        laneWidth = laneImage.getWidth();
        // The lane sheet stacks five tile rows; laneFrame holds the y offset of the row each tile
        // shows.
        laneFrameH = laneImage.getHeight() / laneCount;
        laneX = new int[10];
        laneY = new int[10];
        laneFrame = new int[10];
        laneBaseY = new int[10];
        // Minus binds tighter than shift: a 240-pixel-high screen gives (320 - 240) >> 1 = 40, and
        // a 320 screen gives 0.
        screenOffset = 320 - game.height >> 1;

        horizonY = 100;
        int vanishY = 60;

        // A 40-wide tile gives (110 - 40) >> 1 = 35; a 52-wide tile uses 130 instead and gets (130
        // - 52) >> 1 = 39.
        laneInset = 110 - laneWidth >> 1;
        if (laneWidth == 52) {
            laneInset = 130 - laneWidth >> 1;
        }
        // Short screens move the vanishing line and the horizon lower, so the track and lanes fit.
        if (game.height < 260) {
            vanishY = 80;
            horizonY = 110;
        }

        // By default the strip holds seven frames side by side and the hazard image two rows for
        // its blink.
        frameWidth = stripImage.getWidth() / 7;
        frameHeight = stripImage.getHeight();
        hazardWidth = hazardImage.getWidth();
        hazardHeight = hazardImage.getHeight() / 2;

        narrowLayout = false;
        xOffsetsActive = new int[xOffsets.length];
        yOffsetsActive = new int[yOffsets.length];
        int i;
        for (i = 0; i < xOffsets.length; i++) {
            xOffsetsActive[i] = xOffsets[i];
            yOffsetsActive[i] = yOffsets[i];
        }
        // Each known strip height picks its own offset table. In the four-frame version, frames 0
        // to 3 take x entries 0, 2, 4 and 6 of the seven-frame table. The y table is left as it
        // is, so those frames use its first four entries.
        if (frameHeight == 134) {
            for (i = 0; i < xOffsetsWide.length; i++) {
                xOffsetsActive[i] = xOffsetsWide[i];
                yOffsetsActive[i] = yOffsetsWide[i];
            }
            if (frameWidth != 56) {
                narrowLayout = true;
                frameWidth = stripImage.getWidth() >> 2;
                hazardHeight = hazardImage.getHeight();
                xOffsetsActive[0] = xOffsetsWide[0];
                xOffsetsActive[1] = xOffsetsWide[2];
                xOffsetsActive[2] = xOffsetsWide[4];
                xOffsetsActive[3] = xOffsetsWide[6];
            }
            edgeMargin = frameWidth >> 2;
        } else if (frameHeight == 77) {
            for (i = 0; i < xOffsetsNarrow.length; i++) {
                xOffsetsActive[i] = xOffsetsNarrow[i];
                yOffsetsActive[i] = yOffsetsNarrow[i];
            }
            hazardHeight = hazardImage.getHeight();
            if (frameWidth != 32) {
                narrowLayout = true;
                frameWidth = stripImage.getWidth() >> 2;
                hazardHeight = hazardImage.getHeight();
                xOffsetsActive[0] = xOffsetsNarrow[0];
                xOffsetsActive[1] = xOffsetsNarrow[2];
                xOffsetsActive[2] = xOffsetsNarrow[4];
                xOffsetsActive[3] = xOffsetsNarrow[6];
            }
            vanishY = 90;
            edgeMargin = frameWidth >> 1;
            if (game.height < 160) {
                vanishY = 110;
                edgeMargin = frameWidth >> 1;
                horizonY = 130;
                if (game.height == 142) {
                    horizonY = 110;
                }
                if (game.height < 120) {
                    edgeMargin = frameWidth;
                }
            }
            if (game.width > 176) {
                edgeMargin = frameWidth;
            }
        }
        // Example: a 240-wide screen and a 56-wide frame give centerOffset (240 - 56) >> 1 = 92,
        // so offsetX can range over plus or minus (92 - edgeMargin).
        centerOffset = game.width - frameWidth >> 1;
        // Top y of the player strip: the strip's height plus vanishY above the screen bottom,
        // moved by screenOffset.
        trackY = game.height - frameHeight - vanishY + screenOffset;
        centerX = (game.width >> 1) + 2;
        baseY = game.height + screenOffset;
        laneStart = ((game.width >> 1) - (laneWidth >> 2)) / laneCount;
        // With horizonY 100, laneStep is 100 / 5 = 20, then 20 + 10 = 30 pixels between lane rows.
        laneStep = horizonY / laneCount;
        laneStep = laneStep + (laneStep >> 1);
        int depth = 0;
        // Builds the pairs from the bottom up. Pair 0 starts at the bottom showing row laneCount -
        // 1, and each later pair sits laneStep higher. laneBaseY is filled in reverse, so index 4
        // is baseY and index 0 is baseY - 4 * laneStep. The starting x values lie outside the
        // screen until updateLanes recomputes them around centerX.
        for (int lane = 0; lane < laneX.length; lane += 2) {
            laneY[lane] = baseY + (laneStep - 1) - depth;
            laneY[lane + 1] = laneY[lane];
            laneBaseY[laneCount - 1 - (lane >> 1)] = baseY - depth;
            int offset = computeOffset((game.height - laneY[lane]) + screenOffset);
            laneX[lane] = -offset - laneWidth;
            laneX[lane + 1] = game.width + offset;
            laneFrame[lane] = laneFrameH * (laneCount - 1 - (lane >> 1));
            laneFrame[lane + 1] = laneFrame[lane];
            depth += laneStep;
        }

        // Without a font image, numbers fall back to game text at the large line height. With one,
        // the image is cut into 11 rows, and the digits take the first ten.
        glyphHeight = game.bigLineHeight;
        if (fontImage != null) {
            glyphHeight = (short) (fontImage.getHeight() / 11);
            int glyphY = 0;
            for (int c = 0; c < charCodes.length; c++) {
                glyphOffsets[charCodes[c]] = (short) glyphY;
                glyphY += glyphHeight;
            }
        }

        // The last step builds the level through state 100.
        setState(100);
    }

    /**
     * Applies the side effects of a new state code. The round codes also set game.state to 12 and
     * put the round's intro text into game.textPanel. tier is 2 above level 5 and sets round
     * lengths and difficulty values.
     */
    public final void setState(int newState) {
        int tier = 1;
        if (level > 5) {
            tier = 2;
        }
        // 106 and 107 go back to walking after a round. Both start 100 frames of hitFlash blinking
        // and recentre the player, and 107 also costs 16 health and plays sound 3.
        if (newState == 106) {
            game.state = 12;
            state = 100;
            hitFlash = 100;
            offsetX = 0;
        } else if (newState == 107) {
            game.state = 12;
            state = 100;
            health -= 16;
            playSound(3);
            hitFlash = 100;
            offsetX = 0;
        } else if (newState == 101) {
            game.playMusic(3);
            state = newState;
            started = false;
            showFooter = true;
            endTimer = 0;
            if (bonusReached) {
                addScore(1000);
            }
        } else if (newState == 100) {
            reset();
            game.playMusic(1);
            state = newState;
            introTimer = 32;
        } else if (newState == 102) {
            game.playMusic(2);
            showFooter = true;
            state = newState;
            if (!singleLevel) {
                game.saveSlots[3] = 0;
                game.saveStats();
            }
        } else if (newState == 103) {
            started = true;
            showFooter = true;
            state = newState;
            game.saveSlots[3] = 0;
            game.saveStats();
        } else if (newState == 104) {
            game.state = 12;
            state = 100;
        } else if (newState == 105) {
            balanceCount++;
            game.state = 12;
            state = 105;
            int gaugeWidth = hazardWidth < 25 ? hazardWidth << 1 : hazardWidth;
            cursorX = gaugeWidth >> 1;
            gaugeHeight = hazardHeight >> 2;
            gaugeHeight = gaugeHeight >> 1;
            if (game.nextInt(100) < 50) {
                cursorDir = 1;
            } else {
                cursorDir = -1;
            }
            gaugeMargin = gaugeWidth >> 2;
            progress = 100;
            timeLeft = 40;
            comboCount = 0;
            lastComboDist = distance;
            comboGap = comboStep;
            speed = baseSpeed;
            stunTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 113) {
            hud.start(1, tier, hitImage, timerIcon, backImage, fontImage, hazardImage, spareImageA, spareImageB, targetImage, pestImage, stripImage);
            state = newState;
            game.state = 12;
            String s = game.getString(163) + "\\N\\N";
            s += game.getString(173);
            tier = level > 5 ? 2 : 1;
            s = GameScreen.replace(s, "<V>", Integer.toString(MiniGameScreen.getDifficultyValue(1, tier)));
            game.textPanel.setText(s);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 114) {
            hud.start(2, tier, hitImage, timerIcon, backImage, fontImage, hazardImage, spareImageA, spareImageB, targetImage, pestImage, stripImage);
            state = newState;
            game.state = 12;
            String s = game.getString(164) + "\\N\\N";
            s += game.getString(174);
            tier = level > 5 ? 2 : 1;
            s = GameScreen.replace(s, "<V>", Integer.toString(MiniGameScreen.getDifficultyValue(2, tier)));
            game.textPanel.setText(s);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 115) {
            hud.start(3, tier, hitImage, timerIcon, backImage, fontImage, hazardImage, spareImageA, spareImageB, targetImage, pestImage, stripImage);
            state = newState;
            game.state = 12;
            String s = game.getString(165) + "\\N\\N";
            s += game.getString(175);
            game.textPanel.setText(s);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 116) {
            hud.start(4, tier, hitImage, timerIcon, backImage, fontImage, hazardImage, spareImageA, spareImageB, targetImage, pestImage, stripImage);
            state = newState;
            game.state = 12;
            String s = game.getString(166) + "\\N\\N";
            s += game.getString(176);
            game.textPanel.setText(s);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 117) {
            hud.start(5, tier, hitImage, timerIcon, backImage, fontImage, hazardImage, spareImageA, spareImageB, targetImage, pestImage, stripImage);
            state = newState;
            game.state = 12;
            String s = game.getString(167) + "\\N\\N";
            s += game.getString(177);
            game.textPanel.setText(s);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 110) {
            System.out.println("catwalk->setState(): 110");
            game.state = 12;
            state = 110;
            if (tier == 1) {
                timeLeft = 500;
            } else {
                timeLeft = 1200;
            }
            progress = 0;
            for (int i = 0; i < targetType.length; i++) {
                targetType[i] = 0;
            }
            String s = game.getString(160) + "\\N\\N";
            s += game.getString(170);
            game.textPanel.setText(s);
            stunTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 112) {
            System.out.println("catwalk->setState(): 112");
            game.state = 12;
            state = 112;
            if (tier == 1) {
                timeLeft = 500;
            } else {
                timeLeft = 1200;
            }
            progress = 0;
            for (int i = 0; i < targetType.length; i++) {
                targetType[i] = 0;
            }
            String s = game.getString(162) + "\\N\\N";
            s += game.getString(172);
            game.textPanel.setText(s);
            stunTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 111) {
            System.out.println("catwalk->setState(): 111");
            game.state = 12;
            state = 111;
            if (tier == 1) {
                timeTotal = 500;
            } else {
                timeTotal = 1000;
            }
            timeLeft = timeTotal;
            progress = 0;
            gaugeMargin = 5;
            drift = 0;
            messageTimer = 0;
            cursorX = game.width >> 1;
            if (tier == 1) {
                requiredHits = timeLeft * 60 / 100;
            } else {
                requiredHits = timeLeft * 75 / 100;
            }
            for (int i = 0; i < targetType.length; i++) {
                targetType[i] = 0;
            }
            String s = game.getString(161) + "\\N\\N";
            s += game.getString(171);
            game.textPanel.setText(s);
            stunTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else {
            state = newState;
        }
        System.out.println(">>>catwalk->setState(): " + newState);
    }

    public final int getState() {
        return state;
    }

    /**
     * Resets the values for one level from the current level number. It leaves health and
     * totalScore alone, so both carry over between levels, and it sets state to 100 without going
     * through setState.
     */
    private void reset() {
        baseSpeed = 3;
        speed = baseSpeed;
        laneTick = 0;
        activeEffects = 0;
        stunSlot = 0;
        fastSlot = 0;
        slowSlot = 0;
        fastTimer = 0;
        slowTimer = 0;
        bonusReached = false;
        markerY = game.height;
        for (int i = 0; i < targetType.length; i++) {
            targetType[i] = 0;
            targetOffsetY[i] = 0;
        }
        offsetX = 0;
        stepSize = 2;
        animCounter = 0;
        animPhase = 3;
        // The walk starts on frame 3, the middle of seven, or on frame 1 in the four-frame strip.
        frameOffset = frameWidth * (narrowLayout ? 1 : 3);
        flipFrame = 0;
        // Level 1 gives levelLength 120, firstEventAt 12 to 59 and secondEventAt 66 to 107. In
        // general the first event falls before half the length and the second at 55 percent or
        // later, so they come in order.
        levelLength = 80 + level * 40;
        firstEventAt = game.nextInt(levelLength * 40 / 100) + levelLength * 10 / 100;
        secondEventAt = game.nextInt(levelLength * 35 / 100) + levelLength * 55 / 100;
        distance = 0;
        thresholdStage = 0;
        // A 56-wide frame gives 28 / 10 = 2, times 10 = 20 pixels at level 1, and shrinks to 2 * 1
        // = 2 at level 10.
        centerTolerance = (frameWidth >> 1) / 10 * (10 - level + 1);
        swayTimer = 0;
        levelScore = 0;
        stunTimer = 0;
        blinkPeriod = 16;
        comboFlash = 0;
        hitFlash = 0;
        multiplier = 1;
        multiplierTimer = 0;
        comboSegments = 50;
        // Distance units between combo checks: 120 / 50 = 2 at level 1 and 480 / 50 = 9 at level
        // 10.
        comboStep = levelLength / comboSegments;
        comboGap = comboStep;
        comboCount = 0;
        lastComboDist = 0;
        messageKind = 0;
        messageTimer = 0;
        // The first praise or warning waits until scheduleMessage has been called 100 times.
        messageCooldown = 100;
        hitCount = 0;
        missCount = 0;
        bestCombo = 0;
        // Grows with the level and scales the random drift that follows a key press.
        swayBase = level - 1;
        state = 100;
    }

    /**
     * Advances the scene by one frame.
     *
     * @param action confirm key
     * @param left left key
     * @param right right key
     * @param actionAlt alternative confirm key
     * @param leftAlt alternative left key
     * @param actionSoft soft confirm key
     * @param rightAlt alternative right key
     *
     * @return false when the frame produced a state change that needs the caller's attention
     */
    public final boolean update(boolean action, boolean left, boolean right, boolean actionAlt, boolean leftAlt,
            boolean actionSoft, boolean rightAlt) {
        // Game over and the final screen do no logic here.
        if (state == 103) {
            return true;
        }
        if (state == 102) {
            return true;
        } else if (state == 105) {
            // Balance gauge: the hazard keeps blinking the same way as while walking.
            if (game.tick % blinkPeriod == 0) {
                flipFrame = game.nextInt(2);
                blinkPeriod = flipFrame == 1 ? 4 : 16;
                if (narrowLayout || hazardWidth < 25) {
                    flipFrame = 0;
                }
            }
            // For the first 40 frames only the countdown runs. After that the cursor moves one
            // pixel per frame and bounces off 0 and gaugeWidth - 4.
            if (timeLeft <= 0) {
                int gaugeWidth = hazardWidth < 25 ? hazardWidth << 1 : hazardWidth;
                cursorX += cursorDir;
                if (cursorX > gaugeWidth - 4) {
                    cursorX = gaugeWidth - 4;
                    cursorDir = -cursorDir;
                } else if (cursorX < 0) {
                    cursorX = 0;
                    cursorDir = -cursorDir;
                }
                // A key acts only when it points against the current direction, flipping it with a
                // beep; holding the key in the direction of travel does nothing.
                if ((left || leftAlt) && cursorDir > 0) {
                    game.playBeep();
                    cursorDir = -cursorDir;
                } else if ((right || rightAlt) && cursorDir < 0) {
                    game.playBeep();
                    cursorDir = -cursorDir;
                }
                // Each frame inside the band takes one from progress. Leaving the band shows the
                // failure message with code 107, and after 100 frames in the band progress reaches
                // 0 and the success message with code 106 is shown.
                if (cursorX > gaugeMargin && cursorX < gaugeWidth - gaugeMargin) {
                    progress--;
                } else {
                    game.showMessage(game.getString(204), "", "", -1, -1, 107, -1);
                    scheduleMessage(false);
                }
                if (progress <= 0) {
                    String message = game.getString(193);
                    game.showMessage(message, "", "", -1, -1, 106, -1);
                    offsetX = 0;
                    scheduleMessage(true);
                }
            } else {
                timeLeft--;
            }
            return true;
        } else if (state >= 113) {
            boolean flag = hud.update();
            if (hud.phase == 2) {
                String message = game.getString(193);
                int slot;
                // The reward slot is 2 * (level - 1), plus 1 for the second event. For example,
                // level 3's second event is slot 5, read from saveSlots[27] and named by string
                // 125. Bit 0x10000 marks the reward as won, so it is saved and listed only once;
                // otherwise -1 goes to showMessage.
                if (thresholdStage == 1) {
                    slot = level - 1 << 1;
                } else {
                    slot = (level - 1 << 1) + 1;
                }
                int saved;
                if (((saved = game.saveSlots[slot + 22]) & 0x10000) == 0) {
                    game.saveSlots[slot + 22] = saved | 0x10000;
                    saveState();
                    message += "\\N\\N";
                    message += game.getString(212) + "\\N";
                    message += game.getString(slot + 120) + "\\N";
                    message += game.getString(194 + game.nextInt(3));
                } else {
                    slot = -1;
                }
                game.showMessage(message, "", "", -1, -1, 106, slot);
                scheduleMessage(true);
            }
            if (hud.phase == 4) {
                game.showMessage(game.getString(204), "", "", -1, -1, 107, -1);
                scheduleMessage(false);
            }
            return flag;
        } else if (state == 101) {
            updateStars();
            endTimer++;

            if (!action && !actionSoft && !actionAlt) {
                return true;
            } else {
                // In a campaign the level number goes up, and passing level 10 ends the run with
                // 103. Single-level play hands control back through game.changeState(32) instead.
                if (!singleLevel) {
                    level++;

                    if (level > 10) {
                        setState(103);
                    } else {
                        setState(100);
                    }
                } else {
                    game.pendingTransition = true;
                    game.changeState(32);
                }
                return false;
            }
        }
        // During the 32-frame curtain no game logic runs, and the stars move only in its first
        // half.
        if (introTimer > 0) {
            introTimer--;
            if (introTimer > 16) {
                updateStars();
            }
            return true;
        }
        // Until a confirm key is pressed the level waits on its prompt; that press only starts the
        // level and returns false.
        if (!started) {
            if (actionAlt || actionSoft || action) {
                started = true;
                showFooter = false;
                return false;
            } else {
                return true;
            }
        }

        // Only normal walking fires round events: the first when distance reaches firstEventAt,
        // the second at secondEventAt.
        if (state == 100) {
            if (thresholdStage == 0) {
                if (distance >= firstEventAt) {
                    thresholdStage = 1;
                    game.playBeep();
                    // Save slots from 22 on hold two entries per level: level 1 uses 22 and 23,
                    // level 2 uses 24 and 25, and so on.
                    int kind = 22 + (level - 1 << 1);
                    // Only the low byte of the save slot names the event kind; kind + 110 turns it
                    // into one of the mini-game states handled by setState, e.g. kind 3 gives
                    // state 113.
                    kind = game.saveSlots[kind] & 0xff;

                    // The kind also picks the intro strings at 160 + kind and 170 + kind, the same
                    // ids setState shows for that round.
                    String message = game.getString(kind + 160) + "\\N\\N";
                    message += game.getString(kind + 170) + "\\N\\N";
                    message += game.getString(192);
                    game.playBeep();
                    kind += 110;
                    if (kind == 113) {
                        int i = 1;
                        if (level > 5) {
                            i = 2;
                        }
                        message = GameScreen.replace(message, "<V>", Integer.toString(MiniGameScreen.getDifficultyValue(1, i)));
                    }
                    if (kind == 114) {
                        int i = 1;
                        if (level > 5) {
                            i = 2;
                        }
                        message = GameScreen.replace(message, "<V>", Integer.toString(MiniGameScreen.getDifficultyValue(2, i)));
                    }
                    // The message carries the round's state code and 104, the code setState
                    // handles by going back to walking with no reset, plus the reward slot, or -1
                    // if bit 0x10000 shows the reward was already won.
                    int slot = level - 1 << 1;
                    if ((game.saveSlots[22 + slot] & 0x10000) != 0) {
                        slot = -1;
                    }
                    game.showMessage(message, game.getString(1), game.getString(2), kind, 104, 0, slot);
                    return false;
                }
            } else if (thresholdStage == 1) {
                // The second event does the same with the odd save entry of the level.
                if (distance >= secondEventAt) {
                    thresholdStage = 2;
                    int kind = 22 + (level - 1 << 1) + 1;
                    kind = game.saveSlots[kind] & 0xff;
                    String message = game.getString(kind + 160) + "\\N\\N";
                    message += game.getString(kind + 170) + "\\N\\N";
                    message += game.getString(192);
                    game.playBeep();
                    kind += 110;
                    if (kind == 113) {
                        int i = 1;
                        if (level > 5) {
                            i = 2;
                        }
                        message = GameScreen.replace(message, "<V>", Integer.toString(MiniGameScreen.getDifficultyValue(1, i)));
                    }
                    if (kind == 114) {
                        int i = 1;
                        if (level > 5) {
                            i = 2;
                        }
                        message = GameScreen.replace(message, "<V>", Integer.toString(MiniGameScreen.getDifficultyValue(2, i)));
                    }
                    int slot = (level - 1 << 1) + 1;
                    if ((game.saveSlots[22 + slot] & 0x10000) != 0) {
                        slot = -1;
                    }
                    game.showMessage(message, game.getString(1), game.getString(2), kind, 104, 0, slot);
                    return false;
                }
            }
        }
        // Reaching levelLength opens the results screen, but the rest of this frame's logic still
        // runs.
        if (distance >= levelLength) {
            setState(101);
        }
        if (health <= 0) {
            setState(102);
            return false;
        }
        // While stunned the left and right controls are swapped
        if (stunTimer > 0) {
            stunTimer--;
            if (stunTimer == 0) {
                releaseEffectSlot();
            }
            if ((left || leftAlt)) {
                leftAlt = false;
                left = false;
                rightAlt = true;
                right = true;
            } else if ((right || rightAlt)) {
                rightAlt = false;
                right = false;
                leftAlt = true;
                left = true;
            }
        }
        // In the marker round, left and right move the bar 3 pixels instead of moving the player;
        // swapped controls from a stun apply to the bar too.
        if (state == 111) {
            if ((left || leftAlt)) {
                cursorX -= 3;
                if (cursorX < 0) {
                    cursorX = 0;
                }
            } else if ((right || rightAlt)) {
                cursorX += 3;
                // With a 32-wide frame the bar is twice as wide, so its right limit is two frame
                // widths from the edge.
                if (frameWidth == 32) {
                    if (cursorX > game.width - (frameWidth << 1)) {
                        cursorX = (game.width - (frameWidth << 1)) - 1;
                    }
                } else if (cursorX > game.width - frameWidth) {
                    cursorX = game.width - frameWidth;
                }
            }
            // At time-out the round is won only if progress has beaten requiredHits, for example
            // 301 of 500 frames at tier 1.
            timeLeft--;
            if (timeLeft <= 0) {
                if (progress > requiredHits) {
                    String message = game.getString(193);
                    int slot;
                    if (thresholdStage == 1) {
                        slot = level - 1 << 1;
                    } else {
                        slot = (level - 1 << 1) + 1;
                    }
                    int saved;
                    if (((saved = game.saveSlots[slot + 22]) & 0x10000) == 0) {
                        game.saveSlots[slot + 22] = saved | 0x10000;
                        saveState();
                        message += "\\N\\N";
                        message += game.getString(212) + "\\N";
                        message += game.getString(slot + 120) + "\\N";
                        message += game.getString(194 + game.nextInt(3));
                    } else {
                        slot = -1;
                    }
                    game.showMessage(message, "", "", -1, -1, 106, slot);
                    scheduleMessage(true);
                    return false;
                }
                game.showMessage(game.getString(204), "", "", -1, -1, 107, -1);
                scheduleMessage(false);
                return false;
            }
            // The bar counts as on target while its left edge is within a third of the zone width
            // of the player's x. For a 32-wide frame the gap is measured half a frame further
            // right and the zone doubles, allowing 64 / 3 = 21 pixels.
            int gap = cursorX - (centerOffset + offsetX);
            int zoneWidth = frameWidth;
            if (frameWidth == 32) {
                gap += zoneWidth >> 1;
                zoneWidth = frameWidth << 1;
            }
            if (gap < 0) {
                gap = -gap;
            }
            if (gap < zoneWidth / 3) {
                progress++;
            }
        }

        // Each held key moves the player 2 pixels and sets a random even drift in the same
        // direction. After release, the drift keeps sliding the player: at level 5, swayBase 4
        // gives up to 6 frames of 2 pixels each.
        if (state != 111 && (left || leftAlt)) {
            offsetX -= stepSize;
            drift = -(game.nextInt(swayBase) << 1);
        } else if (state != 111 && (right || rightAlt)) {
            offsetX += stepSize;
            drift = game.nextInt(swayBase) << 1;
        } else if (animPhase != 100) {
            if (drift > 0) {
                drift--;
                offsetX += swayBase >> 1;
            }
            if (drift < 0) {
                drift++;
                offsetX -= swayBase >> 1;
            }
            if (messageTimer > 0) {
                offsetX += stepSize;
            }
            // When swayTimer runs out, a new random duration below centerOffset and a speed of
            // plus or minus 1 (stepSize >> 1) are chosen, the sign set by the duration being even
            // or odd. The marker round halves the duration and doubles the speed.
            if ((swayTimer--) <= 0) {
                swayTimer = game.nextInt(centerOffset);
                swayVel = stepSize >> 1;
                if (swayTimer % 2 == 0) {
                    swayVel = -swayVel;
                }
                if (state == 111) {
                    swayTimer >>= 1;
                    swayVel <<= 1;
                }
            } else {
                offsetX += swayVel;
            }
            // In the marker round the edges bounce the player back instead of doing harm.
            if (state == 111 && (offsetX >= centerOffset - edgeMargin || offsetX <= -(centerOffset - edgeMargin))) {
                swayVel = -swayVel;
                offsetX += swayVel;
                swayTimer = 0;
            }
        }
        // Phase 100 holds until the player is back inside the edge limits, then walking restarts
        // at baseSpeed.
        if (animPhase == 100 && offsetX > -(centerOffset - edgeMargin) && offsetX < centerOffset - edgeMargin) {
            animPhase = 0;
            speed = baseSpeed;
        }
        // Distance, combo spacing and markerY move only on every 16th tick; at level 1 and speed
        // 3, covering 120 takes 40 steps, or 640 ticks.
        if (state == 100 && (game.tick & 0xf) < 1) {
            distance += speed;
            comboGap -= speed;
            markerY -= speed;
        }
        // Outside the marker round, edges can do harm and the combo is judged every frame.
        if (state != 111) {
            checkEdges(true);
            if (messageTimer > 0) {
                messageTimer--;
            }
            // Centred means |offsetX| is at most centerTolerance. The combo grows only once
            // comboGap has run out and the distance has moved since the last change, and never at
            // level 10. Count 2 scores 10, 3 scores 20, 4 scores 30 and 5 or more score 40, each
            // times the multiplier.
            if (offsetX >= 0 && offsetX <= centerTolerance || offsetX <= 0 && offsetX >= -centerTolerance) {
                if (comboGap <= 0 && distance != lastComboDist && level != 10) {
                    comboCount++;
                    lastComboDist = distance;
                    comboGap = comboStep;
                    comboFlash = 20;
                    if (comboCount == 2) {
                        addScore(10);
                    } else if (comboCount == 3) {
                        addScore(20);
                    } else if (comboCount == 4) {
                        addScore(30);
                    } else if (comboCount > 4) {
                        addScore(40);
                    }
                    if (comboCount > bestCombo) {
                        bestCombo = comboCount;
                    }
                    if (comboCount > 35) {
                        bonusReached = true;
                    }
                }
                scheduleMessage(true);
            } else {
                // Being off centre when the spacing runs out drops the combo back to 0 and waits
                // another comboStep.
                if (comboGap <= 0 && distance != lastComboDist) {
                    comboCount = 0;
                    lastComboDist = distance;
                    comboGap = comboStep;
                }
                scheduleMessage(false);
            }
        } else {
            checkEdges(false);
        }
        updateStars();
        // The test fires one call after the counter reaches 0, so counters 0, 1 and 2 move the
        // cycle on every 2, 3 and 4 calls.
        if (animCounter-- < 0) {
            if (!narrowLayout) {
                // Seven-frame strip: phases 0 to 11 show frames 0 up to 6 and back down to 1, a
                // back-and-forth loop.
                switch (animPhase) {
                    case 0:
                        frameOffset = 0;
                        break;
                    case 1:
                        frameOffset = frameWidth;
                        break;
                    case 2:
                        frameOffset = frameWidth << 1;
                        break;
                    case 3:
                        frameOffset = frameWidth * 3;
                        break;
                    case 4:
                        frameOffset = frameWidth << 2;
                        break;
                    case 5:
                        frameOffset = frameWidth * 5;
                        break;
                    case 6:
                        frameOffset = frameWidth * 6;
                        break;
                    case 7:
                        frameOffset = frameWidth * 5;
                        break;
                    case 8:
                        frameOffset = frameWidth << 2;
                        break;
                    case 9:
                        frameOffset = frameWidth * 3;
                        break;
                    case 10:
                        frameOffset = frameWidth << 1;
                        break;
                    case 11:
                        frameOffset = frameWidth;
                        break;
                    // Phase 100 holds frame 3 and stops scrolling, and the return skips the blink,
                    // lane and item updates for this frame.
                    case 100:
                        frameOffset = frameWidth * 3;
                        speed = 0;
                        return true;
                    default:
                        break;
                }
                animPhase++;
                animPhase = animPhase > 11 ? 0 : animPhase;
            } else {
                // Four-frame strip: phases 0 to 5 show frames 0, 1, 2, 3, 2, 1.
                switch (animPhase) {
                    case 0:
                        frameOffset = 0;
                        break;
                    case 1:
                        frameOffset = frameWidth;
                        break;
                    case 2:
                        frameOffset = frameWidth << 1;
                        break;
                    case 3:
                        frameOffset = frameWidth * 3;
                        break;
                    case 4:
                        frameOffset = frameWidth << 1;
                        break;
                    case 5:
                        frameOffset = frameWidth;
                        break;
                    case 100:
                        frameOffset = frameWidth;
                        speed = 0;
                        return true;
                    default:
                        break;
                }
                animPhase++;
                animPhase = animPhase > 5 ? 0 : animPhase;
            }
            // Faster scrolling advances the walk animation more often
            if (speed > 3) {
                animCounter = 0;
            } else if (speed < 3) {
                animCounter = 2;
            } else {
                animCounter = 1;
            }
        }
        // Hazard blink: on ticks that are a multiple of blinkPeriod, a random row is chosen. Row 1
        // makes the next period 4 and row 0 makes it 16, so row 1 shows only briefly. The narrow
        // layouts stay on row 0.
        if (game.tick % blinkPeriod == 0) {
            flipFrame = game.nextInt(2);
            blinkPeriod = flipFrame == 1 ? 4 : 16;
            if (narrowLayout || hazardWidth < 25) {
                flipFrame = 0;
            }
        }
        // Lanes and items move after the player, so collisions are tested against this frame's
        // position.
        updateLanes();
        updateTargets();
        return true;
    }

    /**
     * Draws the background, then the results, mini-game or walking view for the current state;
     * when game.state is 18 only the background is drawn. hitFlash, comboFlash and multiplierTimer
     * are counted down here, so they run at the paint rate.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, game.width, game.height);
        graphics.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (game.state == 18) {
            return;
        }
        // Margins scale with width: at 240 wide, 15 percent, or 36 pixels on each side.
        int marginPercent = 15 * game.width / 240;
        int leftMargin = game.width * marginPercent / 100;
        int rightMargin = game.width * marginPercent / 100;
        if (state == 101) {
            // Example: more than 160 high and 240 wide gives 8 percent, a 19-pixel border. The
            // panel is inset by the border at the sides and by twice the border at the top and
            // bottom.
            int borderPercent;
            if (game.height <= 130) {
                borderPercent = 2;
            } else if (game.height <= 160) {
                borderPercent = 4 * game.width / 240;
            } else {
                borderPercent = 8 * game.width / 240;
            }
            int border = borderPercent * game.width / 100;
            graphics.setClip(0, 0, game.width, game.height);
            graphics.setClip(border, border << 1, game.width - (border << 1) - 1, game.height - (border << 2) - 1);
            game.drawGradient(graphics, border << 1, game.height - (border << 2) - 1, game.gradientTop,
                    game.gradientBottom, true);
            graphics.setColor(game.borderColor);
            graphics.setClip(0, 0, game.width, game.height);
            graphics.drawRect(border, border << 1, game.width - (border << 1) - 1, game.height - (border << 2) - 1);
            int titleY = game.height * 10 / 35;
            if (bonusReached) {
                titleY -= 6;
            }
            String levelText = game.getString(20) + " " + Integer.toString(level);
            String title = levelText + " " + game.getString(38);
            int titleX;
            // If the one-line title would start left of the border, it is split into the level
            // text above and string 38 below.
            if ((titleX = game.width - game.measureText(title, -1, true) >> 1) < border) {
                int levelX = game.width - game.measureText(levelText, -1, true) >> 1;
                game.drawText(graphics, levelText, levelX, titleY - game.bigLineHeight, -1, 0, 0, 0);
                int doneX = game.width - game.measureText(game.getString(38), -1, true) >> 1;
                game.drawText(graphics, game.getString(38), doneX, titleY, -1, 0, 0, 0);
            } else {
                game.drawText(graphics, title, titleX, titleY, -1, 0, 0, 0);
            }
            // Stat rows are 12 pixels apart, with labels at the left margin and values
            // right-aligned to the right margin.
            int rowY = titleY + game.height / 10 + 12;
            int labelX = leftMargin;
            game.drawText(graphics, game.getString(22), labelX, rowY, 1, 16, 0, 0);
            game.drawText(graphics, Integer.toString(hitCount),
                    game.width - game.measureText(Integer.toString(hitCount), 1, false) - rightMargin, rowY, 1, 16, 0, 0);
            rowY += 12;
            game.drawText(graphics, game.getString(23), labelX, rowY, 1, 16, 0, 0);
            game.drawText(graphics, Integer.toString(missCount),
                    game.width - game.measureText(Integer.toString(missCount), 1, false) - rightMargin, rowY, 1, 16, 0, 0);
            rowY += 12;
            game.drawText(graphics, game.getString(24), labelX, rowY, 1, 16, 0, 0);
            game.drawText(graphics, Integer.toString(health) + "%",
                    game.width - game.measureText(Integer.toString(health) + "%", 1, false) - rightMargin,
                    rowY, 1, 16, 0, 0);
            rowY += 12;
            game.drawText(graphics, game.getString(25), labelX, rowY, 1, 16, 0, 0);
            int shownCombo;
            // The best combo is shown minus one and floored at 0, matching the in-game counter,
            // which shows comboCount - 1.
            if ((shownCombo = bestCombo - 1) < 0) {
                shownCombo = 0;
            }
            game.drawText(graphics, Integer.toString(shownCombo),
                    game.width - game.measureText(Integer.toString(shownCombo), 1, false) - rightMargin, rowY, 1, 16, 0,
                    0);
            if (bonusReached) {
                rowY += 12;
                game.drawText(graphics, game.getString(213), labelX, rowY, 1, 16, 0, 0);
                game.drawText(graphics, Integer.toString(1000),
                        game.width - game.measureText(Integer.toString(1000), 1, false) - rightMargin, rowY, 1, 16, 0, 0);
            }
            rowY += 12;
            game.drawText(graphics, game.getString(26), labelX, rowY, 1, 16, 0, 0);
            game.drawText(graphics, Integer.toString(levelScore),
                    game.width - game.measureText(Integer.toString(levelScore), 1, false) - rightMargin, rowY, 1, 16, 0,
                    0);
            int totalX = border + (border >> 1);
            rowY += 24;
            game.drawText(graphics, game.getString(27), totalX, rowY, -1, 0, 0, 0);
            game.drawText(graphics, Integer.toString(totalScore),
                    game.width - game.measureText(Integer.toString(totalScore), -1, true) - totalX, rowY, -1, 0, 0, 0);
            drawStars(graphics);
            // The bonus badge appears after 20 frames on the results screen, below the totals on
            // tall screens and in the top-right corner otherwise.
            if (bonusImage != null && bonusReached && endTimer > 20) {
                graphics.setClip(0, 0, game.width, game.height);
                if (game.height > 220) {
                    graphics.drawImage(bonusImage, game.width - (border << 1) - 1 - bonusImage.getWidth(),
                            rowY + 12 + 6, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(bonusImage, game.width - bonusImage.getWidth() - 2, 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            if (showFooter && game.height >= 160) {
                drawFooter(graphics);
            }
            return;
        }
        // After the mini-game view, four shrinking lines, from 7 down to 4 pixels long, form a
        // small downward triangle in the bottom-right corner.
        if (state >= 113) {
            hud.paint(graphics);
            int size = 7;
            int arrowX = game.width - 7 - 4;
            int arrowY = game.height - 7 - 1;
            graphics.setClip(0, 0, game.width, game.height);
            graphics.setColor(game.arrowColor);
            while (size > 3) {
                graphics.drawLine(arrowX + 7 - size, arrowY, arrowX + size, arrowY);
                size--;
                arrowY++;
            }
            return;
        }
        drawStars(graphics);
        // The marker bar is drawn as a rounded bar at foot level, and its colour shows whether it
        // is on target, using the same test as update.
        if (state == 111 && timeLeft > 0) {
            graphics.setClip(0, 0, game.width, game.height);
            int gap = cursorX - (centerOffset + offsetX);
            int zoneWidth = frameWidth;
            if (frameWidth == 32) {
                gap += zoneWidth >> 1;
                zoneWidth <<= 1;
            }
            if (gap < 0) {
                gap = -gap;
            }
            if (gap < zoneWidth / 3) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(16711680);
            }
            int footY = this.trackY + frameHeight;
            if (frameWidth == 32) {
                int zoneY = footY - (frameWidth >> 1);
                graphics.fillRoundRect(cursorX, zoneY, zoneWidth, frameWidth >> 1, 60, 60);
            } else {
                int zoneY = footY - (frameWidth >> 2);
                graphics.fillRoundRect(cursorX, zoneY, frameWidth, frameWidth >> 2, 60, 60);
            }
        }
        // Each lane tile is clipped to one laneFrameH row, and the sheet is shifted up by
        // laneFrame to show that row.
        for (int lane = 0; lane < laneX.length; lane++) {
            graphics.setClip(laneX[lane], laneY[lane], laneWidth, laneFrameH);
            graphics.drawImage(laneImage, laneX[lane], laneY[lane] - laneFrame[lane], Graphics.LEFT | Graphics.TOP);
        }
        drawTargets(graphics);
        // The player blinks while invulnerable after a hit
        boolean visible = true;
        if (hitFlash > 0) {
            hitFlash--;
            if ((game.tick & 7) > 4) {
                visible = false;
            }
        }
        if (visible) {
            // The current pose index picks the hazard offset entry, so the hazard moves with the
            // walk; it is drawn first so the strip drawn after it lies on top.
            int frame = frameOffset / frameWidth;
            int playerX = centerOffset + offsetX;
            int playerY = this.trackY;
            int hazardX = playerX + xOffsetsActive[frame];
            int hazardY = playerY + yOffsetsActive[frame];
            graphics.setClip(hazardX, hazardY, hazardWidth, hazardHeight);
            graphics.drawImage(hazardImage, hazardX, hazardY - flipFrame * hazardHeight, Graphics.LEFT | Graphics.TOP);
            int stripX = centerOffset + offsetX;
            int stripY = this.trackY;
            graphics.setClip(stripX, stripY, frameWidth, frameHeight);
            graphics.drawImage(stripImage, stripX - frameOffset, stripY, Graphics.LEFT | Graphics.TOP);
        }
        // The praise or warning string blinks near the bottom over random sparks; pad centres it
        // in a 32-pixel band, for example 8 for a 16-pixel line.
        if (messageTimer > 0) {
            int textWidth = game.measureText(game.getString(messageKind), -1, true);
            int pad = 32 - game.bigLineHeight >> 1;
            int textX = game.width - textWidth >> 1;
            if ((game.tick & 7) > 3) {
                game.drawText(graphics, game.getString(messageKind), textX, game.height - 32 + pad, -1, 0, 0, 0);
            }
            drawSparks(graphics, textX - 32, game.height - pad, textWidth + 64, pad);
        }
        // The marker progress bar fills barWidth * progress / timeTotal and outlines the target at
        // barWidth * requiredHits / timeTotal. For example 56 wide with 300 of 500 gives 33
        // pixels, and the fill colour changes once progress beats the target.
        if (state == 111) {
            graphics.setClip(0, 0, game.width, game.height);
            int barY = this.trackY + frameHeight - (frameWidth >> 2) + ((frameWidth >> 2) + 4);
            int barWidth = frameWidth;
            if (frameWidth == 32) {
                barY -= 3;
                barWidth = frameWidth << 1;
            }
            graphics.setColor(0);
            graphics.fillRect(cursorX, barY, barWidth, 6);
            if (progress > requiredHits) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(cursorX, barY, barWidth * progress / timeTotal, 6);
            graphics.setColor(16777215);
            graphics.drawRect(cursorX, barY, barWidth, 6);
            graphics.drawRect(cursorX, barY, barWidth * requiredHits / timeTotal, 6);
        }
        // Percent of the level covered, for example 60 of 120 gives 50. With a bar image, its top
        // half is tiled as the empty track and its bottom half, clipped to that percent of the
        // width, as the fill.
        int percent = distance * 100 / levelLength;
        int barX = 0;
        if (barImage != null) {
            int barHeight = barImage.getHeight() >> 1;
            for (; barX < game.width; barX += barImage.getWidth()) {
                graphics.setClip(barX, 2, barImage.getWidth(), barHeight);
                graphics.drawImage(barImage, barX, 2, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 2, game.width * percent / 100, barHeight);
                graphics.drawImage(barImage, barX, 2 - barHeight, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            graphics.setClip(0, 2, game.width, 10);
            graphics.setColor(game.progressBackColor);
            graphics.fillRect(0, 2, game.width, 10);
            graphics.setColor(game.progressFillColor);
            graphics.fillRect(0, 2, game.width * percent / 100, 10);
        }
        int healthY = 32;
        int healthWidth;
        int healthHeight;
        // The health image holds a full bar in its left half and an empty one in its right half.
        // The empty half covers the top healthHeight - healthHeight * health / 100 rows: height 40
        // at 75 health gives 10 rows.
        if (healthImage != null) {
            if (game.height <= 176) {
                healthY = 20;
            }
            healthWidth = healthImage.getWidth() >> 1;
            healthHeight = healthImage.getHeight();
            graphics.setClip(8, healthY, healthWidth, healthHeight + 1);
            graphics.drawImage(healthImage, 8, healthY, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(8, healthY, healthWidth, healthHeight - healthHeight * health / 100);
            graphics.drawImage(healthImage, 8 - healthWidth, healthY, Graphics.LEFT | Graphics.TOP);
        } else {
            healthWidth = 12 * game.width / 240;
            healthHeight = 120 * game.height / 320;
            graphics.setClip(8, 32, healthWidth, healthHeight);
            graphics.setColor(game.healthFillColor);
            graphics.fillRect(8, 32, healthWidth, healthHeight);
            graphics.setColor(game.healthEmptyColor);
            graphics.fillRect(8, 32, healthWidth, healthHeight - healthHeight * health / 100);
        }
        int comboY = healthY + healthHeight + 4;
        int healthLabelX;
        // The health label is right-aligned with the bar but never starts left of x 1.
        if ((healthLabelX = 8 + (healthWidth - game.measureText(game.getString(205), -1, true))) < 1) {
            healthLabelX = 1;
        }
        game.drawText(graphics, game.getString(205), healthLabelX, healthY - game.bigLineHeight - 1, -1, 0, 0, 0);
        int iconY = 15;
        // Score, combo and multiplier are shown except in the item and marker rounds, which show a
        // countdown instead.
        if (state != 111 && state != 110 && state != 112) {
            drawNumber(graphics, Integer.toString(totalScore), game.width - numberWidth(totalScore) - 5, 15);
            // The combo shows comboCount - 1 under its label, and flashes for 20 frames after each
            // count.
            if (comboCount > 1) {
                int style = 0;
                if (comboFlash > 0) {
                    comboFlash--;
                    if ((game.tick & 7) > 3) {
                        style = 4;
                    }
                }
                int labelWidth = game.measureText(game.getString(28), -1, true);
                game.drawText(graphics, game.getString(28), 5, comboY, -1, style, 0, 0);
                game.drawText(graphics, Integer.toString(comboCount - 1),
                        5 + (labelWidth - game.measureText(Integer.toString(comboCount - 1), -1, true) >> 1),
                        game.bigLineHeight + 2 + comboY, -1, style, 0, 0);
                drawSparks(graphics, 0, comboY + 15, labelWidth + 20, 32);
            }
            iconY = 15 + glyphHeight + 2;
            // The multiplier lasts while this countdown runs from 160 and drops back to 1 at 0.
            // The icon row is (multiplier >> 1) - 1, so 2, 4 and 6 use rows 0, 1 and 2. It blinks
            // while above 100 and shows steadily after that.
            if (multiplierTimer > 0) {
                multiplierTimer--;
                int style = 4;
                if (multiplierTimer > 100 && (game.tick & 7) > 3) {
                    style = 0;
                }
                if (comboImage == null) {
                    game.drawText(graphics, "X" + Integer.toString(multiplier),
                            game.width - 5 - game.measureText("X" + Integer.toString(multiplier), -1, true),
                            iconY, -1, style, 0, 0);
                } else if (style == 4) {
                    int imageX = game.width - 5 - comboImage.getWidth();
                    int rowHeight = comboImage.getHeight() / 3;
                    graphics.setClip(imageX, iconY, comboImage.getWidth(), rowHeight);
                    graphics.drawImage(comboImage, imageX, iconY - ((multiplier >> 1) - 1) * rowHeight, Graphics.LEFT | Graphics.TOP);
                }
                if (multiplierTimer == 0) {
                    multiplier = 1;
                }
            }
        } else {
            // The countdown shows timeLeft / 20, so 500 frames show as 25, and it blinks on the
            // tick cycle.
            int timeX = game.width - numberWidth(timeLeft / 20) - 5;
            if (timerIcon != null) {
                graphics.setClip(timeX - timerIcon.getWidth(), 15, timerIcon.getWidth(), timerIcon.getHeight() / 2);
                graphics.drawImage(timerIcon, timeX - timerIcon.getWidth(), 15, Graphics.LEFT | Graphics.TOP);
            }
            if ((game.tick & 0xf) < 7) {
                drawNumber(graphics, Integer.toString(timeLeft / 20), timeX, 15);
            }
        }
        byte lineHeight = game.bigLineHeight;
        int effectX = game.width - cellWidth - 5;
        int effectY = iconY + lineHeight;
        int overlap = 6;
        int rowOffset = this.cellHeight;
        // Sheets with a single row have no lower rows, so the icons do not blink and do not
        // overlap.
        if (pestImage.getHeight() == this.cellHeight) {
            rowOffset = 0;
            overlap = 0;
        }
        // Icons match the items that cause them: stun uses pest column 2 (item 9), fast uses pest
        // column 1 (item 8), and slow uses item column 2 (item 6). The icon in slot 0 switches
        // between rows 1 and 2.
        if (stunTimer > 0) {
            int slotY = effectY + stunSlot * (this.cellHeight - overlap);
            int frameY = rowOffset;
            if (stunSlot == 0 && (game.tick & 7) > 3) {
                frameY += rowOffset;
            }
            graphics.setClip(effectX, slotY, cellWidth, this.cellHeight);
            graphics.drawImage(pestImage, effectX - (cellWidth << 1), slotY - frameY, Graphics.LEFT | Graphics.TOP);
        }
        if (fastTimer > 0) {
            int slotY = effectY + fastSlot * (this.cellHeight - overlap);
            int frameY = rowOffset;
            if (fastSlot == 0 && (game.tick & 7) > 3) {
                frameY += rowOffset;
            }
            graphics.setClip(effectX, slotY, cellWidth, this.cellHeight);
            graphics.drawImage(pestImage, effectX - cellWidth, slotY - frameY, Graphics.LEFT | Graphics.TOP);
        }
        if (slowTimer > 0) {
            int slotY = effectY + slowSlot * (this.cellHeight - overlap);
            int frameY = rowOffset;
            if (slowSlot == 0 && (game.tick & 7) > 3) {
                frameY += rowOffset;
            }
            graphics.setClip(effectX, slotY, cellWidth, this.cellHeight);
            graphics.drawImage(targetImage, effectX - (cellWidth << 1), slotY - frameY, Graphics.LEFT | Graphics.TOP);
        }
        if (!started) {
            int style = 0;
            if ((game.tick & 7) > 3) {
                style = 4;
            }
            int promptX = game.width - game.measureText(game.getString(40), -1, true) >> 1;
            int quarter;
            // The prompt sits at a quarter of the free height plus half that again, about three
            // eighths of the way down, with the level number one line above.
            int promptY = (quarter = game.height - game.bigLineHeight >> 2) + (quarter >> 1);
            game.drawText(graphics, game.getString(40), promptX, promptY, -1, style, 0, 0);
            int levelX = game.width - game.measureText(game.getString(20) + " " + Integer.toString(level), -1, true) >> 1;
            game.drawText(graphics, game.getString(20) + " " + Integer.toString(level),
                    levelX, promptY - game.bigLineHeight, -1, 0, 0, 0);
            // Levels 4 to 9 show a hint: string 45 up to level 6 and string 50 after that.
            if (level >= 4 && level <= 9) {
                int hintId = 45;
                if (level > 6) {
                    hintId = 50;
                }
                int sideMargin = game.width * 5 / 100;
                int hintRight = game.width - (sideMargin << 1);
                int hintY = game.height - (game.lineHeight << 2);
                if (game.height < 160) {
                    hintY = game.height;
                }
                int hintX = hintRight - game.measureText(game.getString(hintId), 1, false);
                game.drawText(graphics, game.getString(hintId), hintX, hintY + 2, 1, 20, 0, 0);
            }
        }
        if (showFooter && game.height >= 160) {
            drawFooter(graphics);
        }
        // Balance overlay: every second row is darkened, then the hazard, the gauge and the strip
        // are drawn on top. The gauge stays on screen once the cursor moves and blinks before
        // that.
        if (state == 105) {
            graphics.setClip(0, 0, game.width, game.height);
            graphics.setColor(game.overlayColor);
            for (int lineY = 0; lineY < game.height; lineY += 2) {
                graphics.fillRect(0, lineY, game.width, 1);
            }
            int frame = frameOffset / frameWidth;
            int playerX = centerOffset + offsetX;
            int playerY = this.trackY;
            int hazardX = playerX + xOffsetsActive[frame];
            int hazardY = playerY + yOffsetsActive[frame];
            graphics.setClip(hazardX, hazardY, hazardWidth, hazardHeight);
            graphics.drawImage(hazardImage, hazardX, hazardY - flipFrame * hazardHeight, Graphics.LEFT | Graphics.TOP);
            if (timeLeft <= 0 || (game.tick & 0xf) < 7) {
                // Narrow hazards double the gauge width and shift it left by half the hazard
                // width, so it stays centred over the hazard. The inner band spans the gauge minus
                // gaugeMargin on each side, and the cursor is 4 pixels wide, centred on cursorX.
                int gaugeWidth = hazardWidth;
                if (hazardWidth < 25) {
                    gaugeWidth = hazardWidth << 1;
                    hazardX -= hazardWidth >> 1;
                }
                graphics.setClip(0, 0, game.width, game.height);
                graphics.setColor(16711680);
                graphics.fillRect(hazardX, hazardY - gaugeHeight, gaugeWidth, gaugeHeight);
                graphics.setColor(65280);
                graphics.fillRect(hazardX + gaugeMargin, hazardY - gaugeHeight, gaugeWidth - (gaugeMargin << 1),
                        gaugeHeight);
                graphics.setColor(21760);
                graphics.drawRect(hazardX, hazardY - gaugeHeight, gaugeWidth - 1, gaugeHeight - 1);
                graphics.setColor(16629762);
                graphics.fillRect(hazardX + cursorX - 2, hazardY - gaugeHeight - 2, 4, gaugeHeight + 4);
                graphics.setColor(13421772);
                graphics.drawRect(hazardX + cursorX - 2, hazardY - gaugeHeight - 2, 3, gaugeHeight + 4 - 1);
            }
            int stripX = centerOffset + offsetX;
            int stripY = this.trackY;
            graphics.setClip(stripX, stripY, frameWidth, frameHeight);
            graphics.drawImage(stripImage, stripX - frameOffset, stripY, Graphics.LEFT | Graphics.TOP);
            int size = 7;
            int arrowX = game.width - 7 - 4;
            int arrowY = game.height - 7 - 1;
            graphics.setClip(0, 0, game.width, game.height);
            graphics.setColor(game.arrowColor);
            while (size > 3) {
                graphics.drawLine(arrowX + 7 - size, arrowY, arrowX + size, arrowY);
                size--;
                arrowY++;
            }
        } else if (state == 102) {
            if (showFooter) {
                drawFooter(graphics);
            }
            graphics.setClip(0, 0, game.width, game.height);
            int style = 0;
            if ((game.tick & 7) > 3) {
                style = 4;
            }
            int textX = game.width - game.measureText(game.getString(29), -1, true) >> 1;
            int textY = game.height - game.bigLineHeight >> 1;
            game.drawText(graphics, game.getString(29), textX, textY, -1, style, 0, 0);
        } else if (state == 103) {
            if (showFooter) {
                drawFooter(graphics);
            }
            graphics.setClip(0, 0, game.width, game.height);
            int style = 0;
            if ((game.tick & 7) > 3) {
                style = 4;
            }
            int textX = game.width - game.measureText(game.getString(41), -1, true) >> 1;
            int textY = game.height - game.bigLineHeight >> 1;
            game.drawText(graphics, game.getString(41), textX, textY, -1, style, 0, 0);
        } else {
            int size = 7;
            int arrowX = game.width - 7 - 4;
            int arrowY = game.height - 7 - 1;
            graphics.setClip(0, 0, game.width, game.height);
            graphics.setColor(game.arrowColor);
            while (size > 3) {
                graphics.drawLine(arrowX + 7 - size, arrowY, arrowX + size, arrowY);
                size--;
                arrowY++;
            }
        }
        // Opening curtain at the start of a level
        if (introTimer > 0) {
            int width = game.width;
            int height = game.height;
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            int stripe = height >> 4;
            int step = (width << 7) / 20;
            // With a 240-wide screen, width << 7 is 30720 and each stripe adds 1536. At introTimer
            // 32, open starts at -30720, so the whole screen stays closed. At 16 it starts at 0,
            // and each lower stripe opens 6 more pixels on each side, giving a slanted edge. Near
            // 0 the gap reaches almost width / 2.
            int open = -(width << 7) + 2 * (width << 7) * (32 - introTimer) / 32;
            for (int rowY = 0; rowY < height + stripe; rowY += stripe) {
                int gap;
                if ((gap = open >> 8) < 0) {
                    gap = 0;
                }
                graphics.fillRect(0, rowY, width / 2 - gap, stripe);
                graphics.fillRect(width / 2 + gap, rowY, width / 2 - gap, stripe);
                open += step;
            }
            if (introTimer > 16) {
                drawStars(graphics);
            }
        }
    }

    /**
     * Draws a full-width bar at the bottom with string 44 centred in it.
     */
    public final void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, game.width, game.height);
        graphics.setColor(game.barColor);
        int textX = game.width - game.measureText(game.getString(44), 1, false) >> 1;
        int textY = game.height - game.lineHeight - 3;
        if (state == 101) {
            textY = game.height - (game.lineHeight + 3);
        }
        graphics.fillRect(0, textY - 2, game.width, game.lineHeight + 4);
        game.drawText(graphics, game.getString(44), textX, textY, 1, 20, 0, 0);
    }

    // Moves the effect icons up one slot when an effect ends
    private void releaseEffectSlot() {
        // Runs when stun, fast or slow ends. Every slot above 0 moves up one row and activeEffects
        // drops by one, so the remaining icons close the gap.
        if (activeEffects == 0) {
            return;
        }
        stunSlot = stunSlot > 0 ? stunSlot - 1 : stunSlot;
        fastSlot = fastSlot > 0 ? fastSlot - 1 : fastSlot;
        slowSlot = slowSlot > 0 ? slowSlot - 1 : slowSlot;
        activeEffects--;
    }

    /**
     * Recounts from the three timers. Callers use the count taken before the new effect starts as
     * its slot: with a stun running, a slow item gets slot 1.
     */
    private void countEffects() {
        activeEffects = 0;
        if (stunTimer > 0) {
            activeEffects++;
        }
        if (fastTimer > 0) {
            activeEffects++;
        }
        if (slowTimer > 0) {
            activeEffects++;
        }
    }

    /**
     * Draws digits from the font image with a one-pixel overlap between glyphs, and moves the
     * start right by narrow pixels for each '1', so the right end stays close to where numberWidth
     * placed it. y is fixed at 15 in every drawing call here.
     */
    private void drawNumber(Graphics graphics, String text, int x, int y) {
        int drawn = 0;
        int shift = 0;
        int narrow = 6;
        if (fontImage == null) {
            game.drawText(graphics, text, x, 15, -1, 0, 0, 0);
            return;
        }
        // For a 12-wide font, narrow is 5, so '1' is 7 wide; "10" starts 5 pixels right, '1'
        // advances 6 and '0' follows.
        if (fontImage.getWidth() == 9) {
            narrow = 2;
        } else if (fontImage.getWidth() == 12) {
            narrow = 5;
        }
        // The glyph for '1' is narrower than the others
        int oneWidth = fontImage.getWidth() - narrow;
        for (int c = 0; c < text.length(); c++) {
            shift += text.charAt(c) == '1' ? narrow : 0;
        }
        int startX = x + shift;
        for (int c = 0; c < text.length(); c++) {
            int charX = startX + drawn;
            graphics.setClip(charX, 15, text.charAt(c) == '1' ? oneWidth : fontImage.getWidth(), glyphHeight);
            graphics.drawImage(fontImage, charX, 15 - glyphOffsets[text.charAt(c)], Graphics.LEFT | Graphics.TOP);
            drawn += (text.charAt(c) == '1' ? oneWidth : fontImage.getWidth()) - 1;
        }
    }

    /**
     * Each digit after the first adds width - 1, the overlap drawNumber uses; a 12-wide font makes
     * three digits 33 wide. Values of 100000 or more give 0, and negative values count as one
     * digit.
     */
    private int numberWidth(int value) {
        if (fontImage == null) {
            return game.measureText(Integer.toString(value), -1, true);
        }
        if (value < 10) {
            return fontImage.getWidth();
        }
        if (value < 100) {
            return fontImage.getWidth() - 1 << 1;
        }
        if (value < 1000) {
            return (fontImage.getWidth() - 1) * 3;
        }
        if (value < 10000) {
            return fontImage.getWidth() - 1 << 2;
        }
        if (value < 100000) {
            return (fontImage.getWidth() - 1) * 5;
        }
        return 0;
    }

    /**
     * Keeps offsetX within the edge limits. When active is true and hitFlash is 0, touching an
     * edge sets speed to 2 and shows the hazard's second row. On every 15th tick, state 100 starts
     * balance and other states lose 2 health. The marker round passes false, so there the clamp is
     * all that happens.
     */
    private void checkEdges(boolean active) {
        if (offsetX <= -(centerOffset - edgeMargin)) {
            offsetX = -(centerOffset - edgeMargin);
            if (hitFlash > 0 || !active) {
                return;
            }
            speed = 2;
            showHazardFlash();
            if (game.tick % 15 == 0) {
                // While fewer than 3 balance rounds have been entered, a message carrying code 105
                // is shown; from the third on, setState(105) is called directly. setState
                // increments balanceCount.
                if (state == 100) {
                    if (balanceCount < 3) {
                        String s = game.getString(190) + "\\N\\N";
                        s += game.getString(191);
                        game.showMessage(s, "", "", -1, -1, 105, -1);
                        return;
                    }
                    setState(105);
                    return;
                }
                health -= 2;
                playSound(3);
                return;
            }
        } else if (offsetX >= centerOffset - edgeMargin) {
            offsetX = centerOffset - edgeMargin;
            if (hitFlash > 0 || !active) {
                return;
            }
            speed = 2;
            showHazardFlash();
            if (game.tick % 15 == 0) {
                if (state == 100) {
                    if (balanceCount < 3) {
                        String s = game.getString(190) + "\\N\\N";
                        s += game.getString(191);
                        game.showMessage(s, "", "", -1, -1, 105, -1);
                        return;
                    }
                    setState(105);
                    return;
                }
                health -= 2;
                playSound(3);
            }
        }
    }

    /**
     * Every sixth call (starTimer 4 and a below-zero test) moves all four stars. Even ones go
     * within 2 * (width / 8) of the right edge, odd ones within width / 8 of the left, and y falls
     * in the second quarter of the screen.
     */
    public final void updateStars() {
        if (starTimer-- < 0) {
            int band = game.height >> 2;
            int range = game.width >> 3;
            for (int i = 0; i < starKind.length; i++) {
                if (i % 2 == 0) {
                    starX[i] = game.width - (game.nextInt(range) << 1);
                } else {
                    starX[i] = game.nextInt(range);
                }
                starY[i] = band + game.nextInt(band);
                starKind[i] = game.nextInt(3);
            }
            starTimer = 4;
        }
    }

    private void spawnTarget() {
        if (state == 111) {
            return;
        }
        int free = -1;
        int used = 0;
        // Takes the highest free slot and counts the used ones.
        for (int i = 0; i < targetType.length; i++) {
            if (targetType[i] == 0) {
                free = i;
            } else {
                used++;
            }
        }
        if (free == -1) {
            return;
        }
        // x falls between width / 2 - cellWidth and width / 2 + cellWidth.
        targetX[free] = (game.width >> 1) - cellWidth + game.nextInt(cellWidth << 1);
        targetY[free] = game.height;
        // Item rounds allow at most two items at once. With two or more present, the method
        // returns before resetting spawnTimer, so the next updateTargets call tries again. Round
        // items start a quarter screen below the bottom.
        if (state == 110 || state == 112) {
            if (used > 1) {
                return;
            }
            targetY[free] += game.height >> 2;
        }
        targetOffsetY[free] = cellHeight << 1;
        // Walking draws 1 to 8 + level, and values above 9 are drawn again from 7 to 9. At level 4
        // that is 1 to 12, so three of twelve results become 7 to 9. Round 110 draws only 7 to 9
        // and round 112 draws 0 to 6.
        if (state == 110) {
            targetType[free] = 7 + game.nextInt(3);
        } else if (state == 112) {
            targetType[free] = game.nextInt(7);
        } else {
            targetType[free] = 1 + game.nextInt(9 + (level - 1));
            if (targetType[free] > 9) {
                targetType[free] = 7 + game.nextInt(3);
            }
        }
        // Effect items may not appear twice or while their effect is active
        if (targetType[free] == 9) {
            for (int i = 0; i < targetType.length; i++) {
                if (free != i && (targetType[i] == 9 || stunTimer > 0)) {
                    targetType[free] = 1 + game.nextInt(8);
                }
            }
        }
        if (targetType[free] == 8) {
            for (int i = 0; i < targetType.length; i++) {
                if (free != i && (targetType[i] == 8 || fastTimer > 0)) {
                    targetType[free] = 1 + game.nextInt(7);
                }
            }
        }
        if (targetType[free] == 6) {
            for (int i = 0; i < targetType.length; i++) {
                if (free != i && (targetType[i] == 6 || slowTimer > 0)) {
                    targetType[free] = 1 + game.nextInt(6);
                }
            }
        }
        // The next spawn comes after 60 to 184 frames while walking or 60 to 84 in item rounds,
        // plus the two-call lag of the test.
        spawnTimer = 60 + game.nextInt(125);
        if (state == 110 || state == 112) {
            spawnTimer = 60 + game.nextInt(25);
        }
    }

    /**
     * Runs the item-round clock, tests each item against the player, moves and resizes the items,
     * counts down speed effects and spawns new items, in that order.
     */
    private void updateTargets() {
        if (state == 110 || state == 112) {
            timeLeft--;
            if (timeLeft <= 0) {
                // At time-out the round counts as won when progress is 0; in these rounds failure
                // is reported earlier, by a hit in 110 or an item escaping in 112.
                if (progress == 0) {
                    String message = game.getString(193);
                    int slot;
                    if (thresholdStage == 1) {
                        slot = level - 1 << 1;
                    } else {
                        slot = (level - 1 << 1) + 1;
                    }
                    int saved;
                    if (((saved = game.saveSlots[slot + 22]) & 0x10000) == 0) {
                        game.saveSlots[slot + 22] = saved | 0x10000;
                        saveState();
                        message += "\\N\\N";
                        message += game.getString(212) + "\\N";
                        message += game.getString(slot + 120) + "\\N";
                        message += game.getString(194 + game.nextInt(3));
                    } else {
                        slot = -1;
                    }
                    game.showMessage(message, "", "", -1, -1, 106, slot);
                    scheduleMessage(true);
                    return;
                }
                game.showMessage(game.getString(204), "", "", -1, -1, 107, -1);
                scheduleMessage(false);
                return;
            }
        }
        // The player's hit box spans the middle half of the strip; for a 56-wide frame that is x +
        // 14 to x + 42. Its y is a line half a cell above the feet.
        int playerLeft = centerOffset + offsetX + (frameWidth >> 2);
        int playerFeet = trackY + frameHeight - (cellHeight >> 1);
        int playerRight = playerLeft + (frameWidth >> 1);
        int inset = cellWidth >> 2;
        int halfCell = cellWidth >> 1;
        for (int t = 0; t < targetType.length; t++) {
            if (targetType[t] != 0) {
                boolean hit = false;
                int drawX;
                // x is worked out the same way as in drawTargets, so hits match what is drawn:
                // items outside the centre column are pushed outward by half the perspective
                // offset.
                if (targetX[t] > centerX - halfCell && targetX[t] < centerX + halfCell) {
                    drawX = targetX[t];
                } else {
                    int startX = targetX[t];
                    int spread = computeOffset(game.height - targetY[t] + screenOffset) + laneInset >> 1;
                    drawX = startX + (startX > centerX ? spread : -spread);
                }
                // An item hits when its upper half crosses the foot line and either of its inner
                // edges, a quarter cell in from each side, lies strictly inside the box.
                if (targetY[t] < playerFeet && targetY[t] + (cellHeight >> 1) > playerFeet) {
                    if (drawX + inset > playerLeft && drawX + inset < playerRight) {
                        hit = true;
                    } else if (drawX + cellWidth - inset > playerLeft && drawX + cellWidth - inset < playerRight) {
                        hit = true;
                    }
                    if (hitFlash > 0 && (targetType[t] == 8 || targetType[t] == 9 || targetType[t] == 7)) {
                        hit = false;
                    }
                    if (hit) {
                        // Type 1 gives 5 health, or 5 points once full. Type 2 gives 100 points,
                        // and types 3, 4 and 5 set the multiplier to 2, 4 or 6 for 160 frames.
                        // Type 6 slows, 7 costs 5 health, 8 speeds up and 9 swaps controls. Types
                        // 1 to 6 count as hits and types 7 to 9 as misses.
                        switch (targetType[t]) {
                            case 1:
                                hitCount++;
                                health += 5;
                                playSound(2);
                                if (health > 100) {
                                    addScore(5);
                                    health = 100;
                                }
                                playSound(0);
                                scheduleMessage(true);
                                break;
                            case 2:
                                hitCount++;
                                addScore(100);
                                playSound(0);
                                scheduleMessage(true);
                                break;
                            case 3:
                                hitCount++;
                                multiplier = 2;
                                multiplierTimer = 160;
                                playSound(0);
                                scheduleMessage(true);
                                break;
                            case 4:
                                hitCount++;
                                multiplier = 4;
                                multiplierTimer = 160;
                                playSound(0);
                                scheduleMessage(true);
                                break;
                            case 5:
                                hitCount++;
                                multiplier = 6;
                                multiplierTimer = 160;
                                playSound(0);
                                scheduleMessage(true);
                                break;
                            // Counting before setting the timer gives the new icon the next free
                            // slot; slowing also cancels the speed-up, and type 8 does the
                            // reverse.
                            case 6:
                                countEffects();
                                slowSlot = activeEffects;
                                baseSpeed = 2;
                                speed = baseSpeed;
                                slowTimer = 100;
                                fastTimer = 0;
                                hitCount++;
                                playSound(0);
                                scheduleMessage(true);
                                break;
                            case 7:
                                missCount++;
                                health -= 5;
                                playSound(1);
                                showHazardFlash();
                                scheduleMessage(false);
                                break;
                            case 8:
                                countEffects();
                                fastSlot = activeEffects;
                                baseSpeed = 4;
                                speed = baseSpeed;
                                fastTimer = 100;
                                slowTimer = 0;
                                missCount++;
                                playSound(1);
                                showHazardFlash();
                                scheduleMessage(false);
                                break;
                            case 9:
                                countEffects();
                                stunSlot = activeEffects;
                                missCount++;
                                stunTimer = 200;
                                playSound(1);
                                showHazardFlash();
                                scheduleMessage(false);
                                break;
                            default:
                                break;
                        }
                        // In round 110, any pickup fails the round.
                        if (state == 110) {
                            game.showMessage(game.getString(204), "", "", -1, -1, 107, -1);
                        }
                        // Only one pickup is handled per call, and the return also skips the
                        // effect countdowns and spawning for this frame.
                        targetType[t] = 0;
                        return;
                    }
                }
                // Items rise toward topY at the scroll speed.
                targetY[t] -= speed;
                // Example: a 320-high screen with laneStep 30 gives topY 200 and zone 50. y above
                // 270 uses row 3, above 245 row 2, above 220 row 1 and otherwise row 0, and the
                // item is removed above 200.
                int topY = game.height < 120 ? laneBaseY[0] - 12 : laneBaseY[0];
                int zone = (game.height - topY >> 2) + (game.height >> 4);
                // Items grow as they come closer to the bottom of the screen
                if (targetY[t] > game.height - zone) {
                    targetOffsetY[t] = cellHeight * 3;
                } else if (targetY[t] > game.height - zone * 3 / 2) {
                    targetOffsetY[t] = cellHeight << 1;
                } else if (targetY[t] > game.height - (zone << 1)) {
                    targetOffsetY[t] = cellHeight;
                } else {
                    targetOffsetY[t] = 0;
                }
                if (targetImage.getHeight() == cellHeight) {
                    targetOffsetY[t] = 0;
                }
                // In round 112, an item that reaches the top without being collected fails the
                // round.
                if (targetY[t] < topY) {
                    targetType[t] = 0;
                    if (state == 112) {
                        game.showMessage(game.getString(204), "", "", -1, -1, 107, -1);
                        return;
                    }
                }
            }
        }
        // Fast counts down before slow and only one of them moves per frame; each pickup clears
        // the other timer. When one ends, baseSpeed goes back to 3, or to the other effect's speed
        // if that one is still running.
        if (fastTimer > 0) {
            fastTimer--;
            if (fastTimer == 0) {
                baseSpeed = slowTimer > 0 ? 2 : 3;
                speed = baseSpeed;
                releaseEffectSlot();
            }
        } else if (slowTimer > 0) {
            slowTimer--;
            if (slowTimer == 0) {
                baseSpeed = fastTimer > 0 ? 4 : 3;
                speed = baseSpeed;
                releaseEffectSlot();
            }
        }
        if (spawnTimer-- < 0) {
            spawnTarget();
        }
    }

    /**
     * Type to column: 1 uses item column 1, 2 column 0, 3 column 3, 4 column 4, 5 column 5 and 6
     * column 2; types 7, 8 and 9 use pest columns 0, 1 and 2. targetOffsetY picks the size row,
     * and free slots draw nothing.
     */
    private void drawTargets(Graphics graphics) {
        int halfCell = cellWidth >> 1;
        for (int t = 0; t < targetType.length; t++) {
            int drawX;
            if (targetX[t] > centerX - halfCell && targetX[t] < centerX + halfCell) {
                drawX = targetX[t];
            } else {
                int startX = targetX[t];
                int spread = computeOffset(game.height - targetY[t] + screenOffset) + laneInset >> 1;
                drawX = startX + (startX > centerX ? spread : -spread);
            }
            // In round 110, an item still below the screen is shown as the first fifth of
            // hitImage, blinking at the bottom edge at the item's x.
            if (state == 110 && targetY[t] > game.height) {
                if (hitImage != null && (game.tick & 7) > 3) {
                    graphics.setClip(drawX, game.height - hitImage.getHeight(), hitImage.getWidth() / 5,
                            hitImage.getHeight());
                    graphics.drawImage(hitImage, drawX, game.height - hitImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            } else {
                switch (targetType[t]) {
                    case 1:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(targetImage, drawX - cellWidth, targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 2:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(targetImage, drawX, targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 3:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(targetImage, drawX - 3 * cellWidth, targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 4:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(targetImage, drawX - (cellWidth << 2), targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 5:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(targetImage, drawX - cellWidth * 5, targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 6:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(targetImage, drawX - (cellWidth << 1), targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 7:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(pestImage, drawX, targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 8:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(pestImage, drawX - cellWidth, targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    case 9:
                        graphics.setClip(drawX, targetY[t], cellWidth, cellHeight);
                        graphics.drawImage(pestImage, drawX - (cellWidth << 1), targetY[t] - targetOffsetY[t], Graphics.LEFT | Graphics.TOP);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Kind 0 draws the top square of the star image at full size. Kinds 1 and 2 draw the left or
     * right half-size square from the part below it.
     */
    public final void drawStars(Graphics graphics) {
        if (this.starImage == null) {
            return;
        }
        for (int i = 0; i < starKind.length; i++) {
            switch (starKind[i]) {
                case 0:
                    graphics.setClip(starX[i], starY[i], this.starImage.getWidth(), this.starImage.getWidth());
                    graphics.drawImage(this.starImage, starX[i], starY[i], Graphics.LEFT | Graphics.TOP);
                    break;
                case 1:
                    graphics.setClip(starX[i], starY[i], this.starImage.getWidth() >> 1,
                            this.starImage.getWidth() >> 1);
                    graphics.drawImage(this.starImage, starX[i], starY[i] - this.starImage.getWidth(), Graphics.LEFT | Graphics.TOP);
                    break;
                case 2:
                    graphics.setClip(starX[i], starY[i], this.starImage.getWidth() >> 1,
                            this.starImage.getWidth() >> 1);
                    graphics.drawImage(this.starImage, starX[i] - (this.starImage.getWidth() >> 1),
                            starY[i] - this.starImage.getWidth(), Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scatters 1 + width / sparkWidth sparks at random in the box, each showing a random one of
     * the four spark frames; 100 wide with 16-wide sparks gives 7.
     */
    private void drawSparks(Graphics graphics, int x, int y, int width, int height) {
        if (sparkImage == null) {
            return;
        }
        int count = 1 + width / sparkImage.getWidth();
        for (int n = 0; n < count; n++) {
            int sparkX = x + game.nextInt(width - sparkImage.getWidth());
            int sparkY = y + game.nextInt(height) - sparkHeight;
            graphics.setClip(sparkX, sparkY, sparkImage.getWidth(), sparkHeight);
            graphics.drawImage(sparkImage, sparkX, sparkY - game.nextInt(4) * sparkHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int getScore() {
        return totalScore;
    }

    /**
     * Points are multiplied by the current multiplier for both the level score and the total
     * score.
     */
    private void addScore(int points) {
        levelScore += points * multiplier;
        totalScore += points * multiplier;
    }

    /**
     * Forces the hazard's second row, except in the narrow layouts, and sets the blink period to
     * 21, so the next random pick waits for a tick that is a multiple of 21.
     */
    private void showHazardFlash() {
        flipFrame = 1;
        if (narrowLayout || hazardWidth < 25) {
            flipFrame = 0;
        }
        blinkPeriod = 21;
    }

    /**
     * Runs on every second call. Each pair moves up by speed and has its x recomputed from
     * perspective. Once a pair passes the laneBaseY of its row it shows the next row up the sheet,
     * and after row 0 it jumps back to baseY + laneStep with the last row. A pair on row 4
     * switches at baseY, on row 3 at baseY - laneStep, and so on.
     */
    private void updateLanes() {
        laneTick++;
        if (laneTick < 2) {
            return;
        }
        laneTick = 0;
        for (int lane = 0; lane < laneX.length; lane += 2) {
            int inset = -laneInset;
            int row = laneFrame[lane] / laneFrameH;
            laneY[lane] -= speed;
            laneY[lane + 1] = laneY[lane];
            // inset is -laneInset, so subtracting it widens the offset by laneInset on each side
            // of centerX.
            int offset = computeOffset(game.height - laneY[lane] + screenOffset) - inset;
            laneX[lane] = centerX - offset - laneWidth;
            laneX[lane + 1] = centerX + offset;
            if (laneY[lane] <= laneBaseY[row]) {
                laneFrame[lane] -= laneFrameH;
                laneFrame[lane + 1] = laneFrame[lane];
                if (laneFrame[lane] < 0) {
                    laneY[lane] = baseY + laneStep;
                    laneY[lane + 1] = laneY[lane];
                    int resetOffset = computeOffset(game.height - laneY[lane] + screenOffset) - inset;
                    laneX[lane] = centerX - resetOffset - laneWidth;
                    laneX[lane + 1] = centerX + resetOffset;
                    laneFrame[lane] = laneFrameH * (laneCount - 1);
                    laneFrame[lane + 1] = laneFrame[lane];
                }
            }
        }
    }

    // Horizontal perspective offset for a given distance from the bottom of the screen
    private int computeOffset(int depth) {
        // Callers pass height - y + screenOffset, the distance of a y from the bottom of the
        // 320-pixel layout.
        if (depth == 0) {
            return 0;
        }
        int rise = horizonY - depth;
        int center = this.centerX;
        int shifted;
        // Returns twice the perspective shift; sin(54) is a fixed-point sine scaled by 256,
        // and adding then subtracting center leaves only the term derived from rise. A depth of
        // exactly 0 short-circuits to 0.
        return (shifted = (rise * GameScreen.sin(54) >> 8) + center) - center << 1;
    }

    /**
     * Plays only when game.mode is 2 and game.musicOn is true. Codes 0 to 4 pick the collect, hit,
     * heal, bump and extra sounds, and any other code is ignored.
     */
    public final void playSound(int sound) {
        if (game.mode == 2 && game.musicOn) {
            switch (sound) {
                case 0:
                    game.collectSound.play();
                    return;
                case 1:
                    game.hitSound.play();
                    return;
                case 2:
                    game.healSound.play();
                    return;
                case 3:
                    game.bumpSound.play();
                    return;
                case 4:
                    game.extraSound.play();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Outside single-level play, sets slot 3 to 1 to mark a saved run and stores the run's
     * counters and both event distances in slots 4 to 14.
     */
    public final void saveState() {
        if (!singleLevel) {
            game.saveSlots[3] = 1;
            game.saveSlots[4] = level;
            game.saveSlots[5] = health;
            game.saveSlots[6] = distance;
            game.saveSlots[7] = totalScore;
            game.saveSlots[8] = levelScore;
            game.saveSlots[9] = comboCount;
            game.saveSlots[10] = hitCount;
            game.saveSlots[11] = missCount;
            game.saveSlots[12] = bestCombo;
            game.saveSlots[13] = firstEventAt;
            game.saveSlots[14] = secondEventAt;
            game.saveStats();
        }
    }

    /**
     * The level is read before reset because reset builds the level length and tolerances from it.
     * The saved values then overwrite reset's, including its random event distances, and
     * thresholdStage is worked out again from the saved distance.
     */
    public final void loadState() {
        level = game.saveSlots[4];
        reset();
        health = game.saveSlots[5];
        distance = game.saveSlots[6];
        totalScore = game.saveSlots[7];
        levelScore = game.saveSlots[8];
        comboCount = game.saveSlots[9];
        hitCount = game.saveSlots[10];
        missCount = game.saveSlots[11];
        bestCombo = game.saveSlots[12];
        firstEventAt = game.saveSlots[13];
        secondEventAt = game.saveSlots[14];
        singleLevel = false;
        if (thresholdStage == 0 && distance >= firstEventAt) {
            thresholdStage = 1;
        }
        if (thresholdStage == 1 && distance >= secondEventAt) {
            thresholdStage = 2;
        }
    }

    /**
     * Sets up single-level play, where game over keeps the save flag and the results screen hands
     * back to the game instead of moving on.
     */
    public final void startLevel(int level) {
        singleLevel = true;
        this.level = level;
        reset();
    }

    /**
     * Every call uses up one step of the cooldown. A new string starts only when none is showing
     * and the cooldown has run out. Good calls pick string 30 to 32 and bad calls 33 to 35, each
     * shown for 100 frames, followed by a cooldown of 100 to 199 calls.
     */
    private void scheduleMessage(boolean good) {
        messageCooldown--;
        if (messageTimer <= 0 && messageCooldown <= 0) {
            if (good) {
                messageKind = 30 + game.nextInt(3);
                messageTimer = 100;
                messageCooldown = 100 + game.nextInt(100);
                return;
            }
            messageKind = 33 + game.nextInt(3);
            messageTimer = 100;
            messageCooldown = 100 + game.nextInt(100);
        }
    }
}
