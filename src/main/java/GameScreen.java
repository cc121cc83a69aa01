/*
 * Runs one play screen of a catching game: Jerry steps between three lanes at x 54, 97 and 140 px
 * to catch falling objects into a box, while Tom now and then throws an object from behind the
 * fridge. update advances the current state (play, dying, clock countdown, banner, round end or
 * tutorial) once per tick, and paint draws the layers for that state. setMode rebuilds the object
 * pool and resets per-round state; it runs from the constructor, after a lost life and after each
 * round. Sprite positions are mostly 10-bit fixed point (pixels << 10), while Tom, the banner and
 * the dial work in whole pixels. The public methods onEnemyCaught, collectBonus, killJerry,
 * startCatch and spawnEffect share the counters that drive spawning, the difficulty ramp and the
 * end of a round.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Owning canvas, which supplies the dialog box, pausing and the text layout.
     */
    private GameCanvas game;

    /**
     * Dispatch value for update and paint: 0 play, 1 dying, 10 clock countdown, 20 banner, 30
     * round end, 40 tutorial.
     */
    public static int state;
    /**
     * 0 normal level, 1 clock round, 2 tutorial, 3 clock round set up from the tutorial script
     * (world 3, no banner).
     */
    public static int mode;

    /**
     * Set to 0 only in the constructor, so it carries across levels and lost lives.
     */
    public static int score;

    /**
     * Round bonus not yet added to score; updateRoundEnd moves it over 200 per tick.
     */
    private int pendingBonus;

    /**
     * Starts at 3 and killJerry takes one. The HUD shows lives - 1 icons, and the game ends when
     * the death sequence finishes at 0.
     */
    private int lives;

    /**
     * Death sequence step from 0 to 26; 26 means game over with its banner showing.
     */
    private int dropPhase;

    /**
     * Truncated millisecond time at which the dialog finished opening, for the 4000 ms
     * auto-dismiss.
     */
    private int dialogStart;

    /**
     * Drawn at the left edge. Tom hides behind it and his walk targets are measured from its
     * width.
     */
    private Bitmap fridge;

    /**
     * Two layers of the catch box at the lower right: box2 is painted behind the objects and box1
     * in front, so objects seem to drop in.
     */
    private Bitmap box1;
    private Bitmap box2;

    /**
     * Shared by drawScene and the static drawBackground.
     */
    public static Bitmap backdrop;
    public static Bitmap horizon;

    /**
     * Floor-level y in fixed point, set in the constructor from Jerry's frame height.
     */
    public int groundY;

    /**
     * Catch height for Tom's thrown object, 12 px above groundY.
     */
    public int holeY;

    /**
     * Ten object kinds, each cut into 25×25 cells: 0..5 fall as normal objects, 6 is Tom's thrown
     * object and 7..9 are bonus kinds.
     */
    private Bitmap[][] objectFrames;

    /**
     * Object pool; a status of -1 marks a free slot. setMode sets its size.
     */
    private Enemy[] enemies;
    /**
     * One-shot sparkle played where a bonus was collected.
     */
    private Sprite pickup;

    /**
     * Objects in play, bonus objects included.
     */
    public int liveEnemies;
    /**
     * Cap on objects in play at once. It starts at the level's startMax and the ramp in
     * onEnemyCaught raises it.
     */
    private int maxEnemies;

    /**
     * Ticks until the next spawn may happen.
     */
    private int spawnCooldown;

    /**
     * Catches since the cap was last raised.
     */
    private int rampTimer;

    /**
     * Number of cap raises so far; each raise needs more catches than the one before.
     */
    private int rampLevel;

    /**
     * Milliseconds of freeze left. While it is nonzero, objects, the spawn cooldown and Jerry's
     * catch pose advance only on odd ticks.
     */
    public int freezeTime;

    /**
     * Normal catches this round; bonus objects are not counted.
     */
    private int caughtCount;

    /**
     * Catches left while stunned. During this time keys are ignored and no new objects spawn.
     */
    private int stunTime;

    /**
     * 0 for no bonus, otherwise the active bonus kind 7, 8 or 9, shown in the HUD.
     */
    private int bonusKind;

    /**
     * Normal spawns left before a bonus object is offered.
     */
    private int spawnsUntilBonus;

    /**
     * Level index 0..15 into the per-level tables. world indexes bonusTypes and arcStart for clock
     * rounds.
     */
    public static int level;
    private int world;

    /**
     * True in modes 1 and 3, where the HUD shows the dial and timer instead of the catch count.
     */
    public boolean clockRound;

    /**
     * Object kinds a normal level may spawn, one row per level. spawnEnemyCheck picks from the row
     * at random, and tutorial phase 6 uses row 15.
     */
    private static final int[][] enemyTypes =
    {
        {2},
        {2, 0},
        {2, 1, 0},
        {2, 1, 0},
        {2, 4, 0},
        {4, 5, 0},
        {4, 5, 3, 2},
        {4, 5, 3, 2, 1},
        {4, 5, 3, 0, 2, 1},
        {3, 1},
        {4, 5, 3},
        {4, 3, 0, 2},
        {4, 5, 3, 0, 2},
        {4, 5, 3, 0, 2, 1},
        {4, 5, 3, 0, 2, 1},
        {4, 5, 3, 0, 2, 1}
    };


    /**
     * One row per level. target is the catch count that ends the round (0 on row 15, which is
     * endless). slots is the pool size and startMax the first cap. The spawn cooldown is minDelay
     * + random(maxDelay - minDelay) ticks. rampStep scales the catches needed per cap raise, and
     * tomDelay sets Tom's wait (0 means no Tom).
     */
    private static final int[][] levelTable =
    {
        // target  slots  startMax  minDelay  maxDelay  rampStep  tomDelay
        {   8,     3,      1,         30,     55,     2, 0},
        {  15,     4,      1,         25,     50,     2, 0},
        {  20,     5,      2,         20,     45,     2, 0},
        {  25,     5,      1,         20,     45,     1, 300},
        {  25,     5,      2,         20,     45,     2, 0},
        {  25,     5,      3,         20,     45,     2, 300},
        {  25,     5,      3,         15,     45,     2, 0},
        {  25,     5,      3,         15,     45,     2, 300},
        {  25,     6,      3,         15,     40,     2, 0},
        {  20,     6,      2,         10,     30,     1, 200},
        {  30,     6,      3,         15,     35,     1, 400},
        {  30,     7,      4,         15,     30,     1, 250},
        {  35,     7,      4,         15,     25,     1, 0},
        {  35,     7,      4,         10,     25,     1, 350},
        {  40,     7,      4,         10,     20,     1, 250},
        {   0,     8,      2,         15,     35,     6, 400}
    };


    /**
     * Kinds released by dial hits in a clock round, one row per world index.
     */
    private static final int[][] bonusTypes =
    {
        {2, 1, 0},
        {4, 5, 3},
        {4, 5, 0, 2},
        {4, 5, 3, 2, 1},
        {4, 5, 3, 0, 2, 1}
    };


    /**
     * Half-width in degrees of both dial target arcs per world, narrowing from 35 to 15.
     */
    private static final int[] arcStart = {35, 30, 25, 20, 15};

    /**
     * Its x is always one of the three lane positions in fixed point; its y stays at 212 px.
     */
    public Sprite jerry;

    /**
     * Three-frame hop shown in place of Jerry during the death sequence.
     */
    public Sprite dieJerry;

    /**
     * Flies right during the death sequence. Its status counts floor bounces and freezes it at 2.
     */
    public Sprite dieJelly;

    /**
     * Two burst frames: they flash over Jerry in death phases 0 and 1, and alternate where Tom's
     * object bursts.
     */
    private Bitmap[] dieHitFrames;

    private Bitmap dieShadow;

    /**
     * dash replaces Jerry for one painted frame after a lane change; shadow is drawn on the floor
     * under each falling object.
     */
    public Bitmap dash;
    public Bitmap shadow;

    /**
     * Jerry's walk frames; frames 3 and 4 are the catch pose reached through startCatch.
     */
    private static final int[] pathSteps = {0, 1, 0, 2};

    /**
     * Values 0..3 index the walk cycle; 4 and 5 select the two catch-pose ticks.
     */
    private int pathIndex;

    /**
     * -1 when there is no streak, otherwise the x in whole pixels at which to draw dash once.
     */
    private int dashX;
    public Sprite nibbles;
    /**
     * Ticks left showing Nibbles' frame 0 after a spawn; frame 1 shows otherwise.
     */
    private int nibbleTimer;

    private Bitmap[] smoke;
    /**
     * Pool of eight puffs that share the smoke frames; a status of 0 marks a free slot.
     */
    private Sprite[] effects;

    private Bitmap life;
    private Bitmap clock;
    private Bitmap arrow;

    /**
     * Glyphs for digits 0..9 only, each charWidth by charHeight.
     */
    private Bitmap[] font;
    private int charWidth;
    private int charHeight;

    /**
     * HUD text beside the active bonus icon: points won, freeze seconds left, or stun catches
     * left.
     */
    private String message;

    /**
     * Ticks the points bonus (kind 8) stays on the HUD.
     */
    private int bonusTimer;

    /**
     * Tom's upper part, and two frames of his lower part (0 early in the throw, 1 otherwise).
     */
    private Bitmap tom1;
    private Bitmap[] tom2;

    /**
     * -1 waiting, 0 walking out, 1 aiming, 2 object in flight, 3 burst, 4 walking back.
     */
    private int tomPhase;

    /**
     * Wait ticks in phase -1, a negative flight-tick count in phase 2, and burst ticks in phase 3.
     */
    private int tomTimer;

    /**
     * Tom's top-left corner in whole pixels.
     */
    private int bodyX, bodyY;

    /**
     * A 0 or 1 px bob while Tom walks or holds his throw.
     */
    private int bodyBounce;
    private int tomFrame;

    /**
     * Target lane of the throw in fixed point, either 55296 (54 px) or 99328 (97 px).
     */
    private int laneX;
    private int fallX;    // horizontal offset, 10-bit fixed point
    /**
     * Vertical offset of the object from bodyY, in whole pixels rather than fixed point.
     */
    private int fallY;
    /**
     * 0 while the object falls, 13..1 counting down after a catch, -1 once that caught object has
     * burst, and -2 after it landed uncaught.
     */
    private int hitTimer;

    /**
     * Vertical speed in px per tick: 5 down while thrown, -5 after a catch.
     */
    private int stepY;
    private int stepX;    // horizontal speed, 10-bit fixed point

    /**
     * Banner images: blue before a clock round, red before a normal level, green at game over.
     */
    private Bitmap textBlue;
    private Bitmap textRed;
    private Bitmap textGreen;

    private Bitmap banner;

    /**
     * 0 opening, 1 sweep, 2 closing.
     */
    private int bannerPhase;

    /**
     * Its meaning depends on the phase: the opened width, the x of the sweep strip, or the
     * half-height still showing.
     */
    private int bannerX;

    /**
     * State entered after the banner closes. The value 100 requests screen 40 instead.
     */
    private int nextState;

    /**
     * [0] is the dial pointer, [1] the hit mark and [2] the miss mark, so arcState indexes it
     * directly.
     */
    private Bitmap[] meter1;

    /**
     * Hint arrows: [0] left of the dial, [1] right of it.
     */
    private Bitmap[] meter2;

    /**
     * Hub drawn at the dial centre.
     */
    private Bitmap meter3;

    /**
     * Top y of the 56 px dial: -56 hides it above the screen and 27 is its resting place.
     */
    private int sunY;

    /**
     * sunY in fixed point, so the banner can lower the dial by fractional steps.
     */
    private int sunYFixed;

    /**
     * Pointer angle 0..359, with 0 at the top, increasing clockwise on screen.
     */
    private int angle;

    /**
     * Pointer speed in degrees per tick, kept between 4 and 16.
     */
    private int spinSpeed;

    /**
     * Copied from arcStart[world] by resetRound.
     */
    private int arcHalf;

    /**
     * 0 for no mark, 1 for a hit mark, 2 for a miss mark; any value but 0 blocks further presses
     * until the next reset point.
     */
    private int arcState;

    /**
     * 1 after a right-arc press, so a following left-arc press completes a combo.
     */
    private int arcPhase;

    /**
     * True while the pointer is in the right-hand arc around angle 90.
     */
    private boolean inUpperArc;

    /**
     * True while the pointer is in the left-hand arc around angle 270.
     */
    private boolean inLowerArc;

    /**
     * Screen point of the last press, where the hit or miss mark is drawn.
     */
    private int armX;

    private int armY;

    /**
     * Clock round time in milliseconds; each tick takes 60.
     */
    private int timeLeft;

    /**
     * Tutorial script step, 0..8.
     */
    private int phase;

    /**
     * Per-phase countdown or slot index in the tutorial script.
     */
    private int phaseTimer;

    /**
     * Pixel height of the current dialog, used to centre tutorial text.
     */
    private int textHeight;

    /**
     * Wrapped lines of the current dialog. While it is non-null the tutorial script is paused.
     */
    private String[] messageLines;

    /**
     * 360 entries of sin × 1024, one per whole degree, rebuilt by each constructor.
     */
    private static short[] sinTable;

    /**
     * Order matters: the sine table and bitmaps must exist before groundY reads Jerry's frame
     * height, and before setMode touches jerry, the effects and the pools. Lives and score are set
     * only here.
     */
    public GameScreen(GameCanvas game, int startMode)
    {
        this.game = game;
        initSinTable();
        loadImages();

        // The shift binds after the subtraction, so this is (212 - h/2 + 2) px in fixed point: a
        // 30 px frame gives 199 px, i.e. 203776.
        groundY = 217088 - ((jerry.frames[0].height >> 1 << 10) - 2048);

        holeY = groundY - 12288;

        lives = 3;
        score = 0;
        setMode(startMode);
    }

    /**
     * The resource pack is opened before any Bitmap is built.
     */
    private final void loadImages()
    {
        GameCanvas.loadResources("/res_1.bin");

        box1 = new Bitmap("boxb1.png");
        box2 = new Bitmap("boxb2.png");
        dash = new Bitmap("dash.png");
        dieHitFrames = new Bitmap("die_hit.png").split(2);
        dieJelly = new Sprite(new Bitmap("die_jelly.png").split(3));
        dieJelly.offset = 0;
        dieJerry = new Sprite(new Bitmap("die_jerry.png").split(3));
        dieShadow = new Bitmap("die_shadow.png");
        font = new Bitmap("font.png").split(10);
        charWidth = font[0].width;
        charHeight = font[0].height;
        fridge = new Bitmap("fridge.png");
        jerry = new Sprite(new Bitmap("jerry.png").split(5));
        jerry.y = 217088;
        // Both sprites get an offset of three quarters of the frame width, e.g. 16 for a 21 px
        // frame (21 - 5).
        dieJerry.offset = jerry.offset = jerry.frames[0].width - (jerry.frames[0].width >> 2);

        life = new Bitmap("life.png");
        nibbles = new Sprite(new Bitmap("nibbles.png").split(2));
        // Half the frame width in fixed point; a 30 px frame gives 15 px, i.e. 15360.
        nibbles.x = nibbles.frames[0].width << 10 >> 1;
        // The shift binds after the additions, so this is (292 - fridge.height) px in fixed point.
        nibbles.y = 196 - fridge.height + 96 << 10;

        objectFrames = new Bitmap[10][];

        for (int i = 0; i < 10; i++) {
            // Loads obj0.png to obj9.png, in the kind order used by the spawn tables.
            objectFrames[i] = new Bitmap(new StringBuffer().append("obj").append(i).append(".png").toString()).splitCells(25, 25);
        }

        pickup = new Sprite(new Bitmap("pickup.png").split(4));
        shadow = new Bitmap("shadow.png");
        smoke = new Bitmap("smoke.png").split(3);
        arrow = new Bitmap("arrow.png");
        clock = new Bitmap("clock.png");
        meter1 = new Bitmap("meter1.png").split(3);
        meter2 = new Bitmap("meter2.png").split(2);
        meter3 = new Bitmap("meter3.png");
        tom1 = new Bitmap("tom1.png");
        tom2 = new Bitmap("tom2.png").split(2);
        textBlue = new Bitmap("txt_b.png");
        textGreen = new Bitmap("txt_g.png");
        textRed = new Bitmap("txt_r.png");
        effects = new Sprite[8];

        // Counts down over the pool; every slot gets its own Sprite over the shared smoke frames.
        int i = effects.length;
        while (i-- != 0)
            effects[i] = new Sprite(smoke);
    }

    /**
     * Sets up mode 0, 1, 2 or 3. It must run after level is set, because the pool size, maxEnemies
     * and Tom's timer all read levelTable[level]. Score, lives and level are left unchanged.
     */
    private final void setMode(int newMode)
    {
        mode = newMode;

        clockRound = newMode == 1 || newMode == 3;

        // The old pool is dropped and a collection requested before the new one is built. Modes
        // other than 0 get eight slots, which tutorial phase 6 relies on through enemies.length /
        // 2; normal levels use the slots column.
        enemies = null;
        System.gc();
        enemies = new Enemy[newMode != 0 ? 8 : levelTable[level][1]];

        int i = enemies.length;
        while (i-- != 0)
            enemies[i] = new Enemy(this);

        // Mode 3 keeps state 40 so the tutorial script keeps running.
        if (newMode != 3) {
            state = 0;
        }

        // Jerry restarts in the middle lane (97 px). pathSteps[0] is 0, so the walk cycle
        // restarts.
        jerry.x = 99328;
        jerry.frame = 0;
        pathIndex = pathSteps[jerry.frame];

        dashX = -1;
        nibbles.frame = 1;
        nibbleTimer = 0;

        // Clears all puffs and sends Tom back to waiting with a fresh delay.
        for (i = effects.length; i-- != 0; )
            effects[i].status = 0;
        resetTom();

        caughtCount = 0;
        spawnCooldown = 0;
        liveEnemies = 0;
        rampLevel = 0;
        rampTimer = 0;

        maxEnemies = levelTable[level][2];

        freezeTime = 0;
        stunTime = 0;

        pickup.status = 0;

        bonusKind = 0;

        // resetBonusCountdown reads liveEnemies, so it runs after that counter is cleared.
        resetBonusCountdown();

        // Mode 2 enters the tutorial directly. Mode 1 shows the blue banner and then state 10, and
        // mode 0 the red banner and then state 0. Mode 3 only resets the dial, with no banner or
        // music change.
        if (newMode == 2)
        {
            enterTutorial();
            App.playMusic(1, true);
        }
        else if (newMode == 3)
        {
            world = 3;
            resetRound(newMode);
        }
        else if (newMode == 1)
        {
            resetRound(newMode);
            App.playMusic(2, true);
        }
        else if (newMode == 0)
        {
            setBanner(textRed, 0);
            App.playMusic(1, true);
        }
    }

    /**
     * Only digits have glyphs; any other character still advances x by charWidth and leaves a gap.
     * Bit 1 of align right-aligns the text so it ends at x: "120" with charWidth 8 at x 168 starts
     * at 144.
     */
    private final void drawText(Graphics graphics, String text, int x, int y, int align)
    {
        char[] chars = text.toCharArray();

        if ((align & 1) != 0) {
            x -= chars.length * charWidth;
        }

        for (int i = 0; i < chars.length; i++) {
            char ch;

            if ((ch = chars[i]) >= '0' && ch <= '9') {
                font[ch - '0'].draw(graphics, x, y);
            }

            x += charWidth;
        }
    }

    /**
     * Runs once per tick. Puffs and the pickup sparkle advance in every state before the per-state
     * work. Key code 256 leaves the tutorial; in other states that key or a pause request pauses,
     * except during the round-end dialog.
     */
    public final void update(int dt)
    {
        if (state == 40)
        {
            if (GameCanvas.isKeyPressed(256)) {
                GameCanvas.pendingScreen = 40;
                return;
            }
        }
        else if (state != 30 && (GameCanvas.isKeyPressed(256) || GameCanvas.pauseRequested))
        {
            game.pause();
            return;
        }

        moveEffects();

        // The pickup sparkle plays its frames once and then switches itself off.
        if (pickup.status == 1 && ++pickup.frame == pickup.frames.length) {
            pickup.status = 0;
        }

        switch (state)
        {
            case 0:
                handleInput();

                // Tom only acts on levels whose tomDelay column is nonzero.
                if (levelTable[level][6] != 0)
                {
                    updateTom();
                }
                break;

            case 1:
                // Up to dropPhase 25 the death animation runs and a throw already under way
                // finishes. At 26 (game over) only the banner advances. Falling objects keep
                // dropping and bouncing in both cases.
                if (dropPhase <= 25) {
                    updateDrop();
                    if (tomPhase != -1) {
                        updateTom();
                    }
                }
                else {
                    updateBanner();
                }
                updateFall();
                break;

            case 10:
                updateCountdown();
                break;

            case 20:
                updateBanner();
                break;

            case 30:
                updateRoundEnd();
                updateFall();
                advanceFrame();
                break;

            case 40:
                updateTutorial();
                break;
        }
    }

    /**
     * Chooses layers per state to match update; every state starts with the scene and puts the HUD
     * above it.
     */
    public final void paint(Graphics graphics)
    {
        switch (state)
        {
            case 0:
                drawScene(graphics);
                drawHud(graphics);
                break;

            case 1:
                drawScene(graphics);
                drawDeath(graphics);
                // In the dying state drawScene leaves out the box, so it is painted here above the
                // death sprites.
                box2.draw(graphics, 176 - box1.width, 220 - box1.height - 3);
                box1.draw(graphics, 176 - box1.width, 220 - box1.height);
                drawHud(graphics);
                if (dropPhase == 26) {
                    drawBanner(graphics);
                }
                break;

            case 10:
                drawScene(graphics);
                drawHud(graphics);
                break;

            case 20:
                drawScene(graphics);
                drawHud(graphics);
                drawBanner(graphics);
                break;

            case 30:
                drawScene(graphics);
                drawHud(graphics);
                graphics.setClip(0, 0, 176, 220);
                drawMessage(graphics);
                break;

            case 40:
                drawScene(graphics);
                drawHud(graphics);
                drawTutorial(graphics);
                break;
        }
    }

    private final void drawHud(Graphics graphics)
    {
        if (clockRound)
        {
            drawClock(graphics);

            // Whole seconds, truncated: 39940 ms shows 39.
            String text = Integer.toString(timeLeft / 1000);
            int x = 168 - text.length() * charWidth; // right-align timer to x=168

            drawText(graphics, text, x, 5 + charHeight + life.height + 4, 0);

            // clock icon blinks during the last five seconds
            if (state != 30 && (timeLeft > 5000 || (GameCanvas.tick & 2) != 0)) {
                clock.draw(graphics, x - clock.width - 2, 5 + charHeight + life.height + 4 + (charHeight - clock.width >> 1));
            }
        }
        else
        {
            // remaining number of objects to catch
            if (levelTable[level][0] != 0)
            {
                int y = 5 + charHeight + 5 + life.height;
                // The count of objects still to catch, right-aligned at 168: a target of 15 with 6
                // caught shows 9.
                drawText(graphics, Integer.toString(levelTable[level][0] - caughtCount), 168, y, 1);
                arrow.draw(graphics, 168 - (arrow.width >> 1) - charWidth, y + charHeight + 1);
            }

            if (bonusKind != 0)
            {
                int x = fridge.width + 2;
                // The bonus icon steps through four entries of Enemy.frameSequence, one every four
                // ticks.
                int frame = Enemy.frameSequence[bonusKind][GameCanvas.tick >> 2 & 3];

                drawText(graphics, message, x + 25 + 2, 5, 0);
                // The 25 px icon is centred on the digit row at y 5, clamped to 0 when the digits
                // are shorter than the icon.
                objectFrames[bonusKind][frame].draw(graphics, x, Math.max(0, 5 + (charHeight - 25 >> 1)));

                // During stun (kind 9), string 29 flashes mid-screen on odd ticks. It is drawn
                // first in white one pixel lower right as a shadow; anchor 65 is HCENTER |
                // BASELINE.
                if (bonusKind == 9 && (GameCanvas.tick & 1) != 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setFont(App.titleFont);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(Text.strings[29], 89, 111, 65);
                    graphics.setColor(0xD82E39);
                    graphics.drawString(Text.strings[29], 88, 110, 65);
                }
            }
        }

        if (lives > 1)
        {
            // Lives in reserve, capped at four icons: 3 lives show 2.
            int shown = Math.min(4, lives - 1);
            int x = 168 - shown * life.width;  // right-aligned to x=168
            int y = 5 + charHeight + 2;

            for (int i = shown; i-- != 0; )
            {
                life.draw(graphics, x, y);
                x += life.width;
            }
        }

        // right-aligned score
        drawText(graphics, Integer.toString(score), 168, 5, 1);
    }

    /**
     * Being static, it needs no instance. It fills the sky colour, then draws the backdrop and
     * horizon bottom-aligned and pushed down by offset.
     */
    public static final void drawBackground(Graphics graphics, int offset) {
        graphics.setColor(10667958);
        graphics.fillRect(0, 0, 176, 220);
        backdrop.drawDirect(graphics, 88, offset + (220 - backdrop.height));

        horizon.drawDirect(graphics, 88 - horizon.width - 2, offset + (220 - horizon.height));
    }

    /**
     * Back to front: sky, backdrop, horizon, Tom (so the fridge covers him), fridge, floor, object
     * shadows, Nibbles, Jerry or his streak, the back of the box, puffs, falling objects, the
     * front of the box, the pickup sparkle, and last Tom's object in flight or its burst.
     */
    private final void drawScene(Graphics graphics) {
        graphics.setColor(10667958);
        graphics.fillRect(0, 0, 176, 220);

        // The backdrop sits 4 px higher than in drawBackground, and the horizon is raised by three
        // quarters of its height from the floor line at 196.
        backdrop.drawDirect(graphics, 88, 220 - backdrop.height - 4);
        int x = 88 - horizon.width - 2;

        horizon.drawDirect(graphics, x, 196 - (horizon.height >> 1) - (horizon.height >> 2));
        if (tomPhase != -1) drawTom(graphics);
        fridge.drawDirect(graphics, 0, 196 - fridge.height);
        graphics.setColor(9546187);
        // Floor band from y 197 down, under a one-pixel edge line at 196.
        graphics.fillRect(0, 197, 176, 23);
        graphics.setColor(7246006);
        graphics.fillRect(0, 196, 176, 1);

        // Shadows are drawn first. box2, then objects, then box1, so objects appear to drop into
        // the box. In state 1, Jerry, the box and effects are left to paint and drawDeath.
        for (int i = enemies.length; i-- != 0; ) {
            Sprite enemy;
            // Shadows stay on the floor at a fixed height and follow only the object's x.
            if ((enemy = enemies[i]).status != -1) shadow.drawDirect(graphics, (enemy.x >> 10) - (shadow.width >> 1), 212 - shadow.height - 1);
        }
        nibbles.draw(graphics);
        if (state != 1) {
            // dashX is cleared once drawn, so the streak replaces Jerry for exactly one painted
            // frame after a lane change.
            if (dashX != -1) {
                dash.draw(graphics, dashX, 212 - dash.height);
                dashX = -1;
            } else {
                jerry.draw(graphics);
            }
            box2.draw(graphics, 176 - box1.width, 220 - box1.height - 3);
            for (int i = effects.length; i-- != 0;) {
                if (effects[i].status != 0) effects[i].draw(graphics);
            }
        }
        for (int i = enemies.length; i-- != 0; ) {
            Sprite enemy;
            if ((enemy = enemies[i]).status != -1) enemy.draw(graphics);
        }
        if (state != 1) box1.draw(graphics, 176 - box1.width, 220 - box1.height);
        if (pickup.status == 1) pickup.draw(graphics);
        if (tomPhase == 2) {
            // Once thrown, Tom's object is drawn here, above the box and the falling objects.
            // Before the throw, drawTom draws it behind the fridge.
            objectFrames[6][GameCanvas.tick & 1].draw(graphics, bodyX + (fallX >> 10), bodyY + fallY - bodyBounce);
        } else if (tomPhase == 3 && tomTimer > 0) {
            dieHitFrames[GameCanvas.tick & 1].draw(graphics, bodyX + (fallX >> 10), bodyY + fallY);
        }
    }

    /**
     * One tick of normal play: move or steer Jerry, maybe spawn, run the bonus timers, move the
     * objects, then animate Jerry.
     */
    private final void handleInput() {
        // During stun the keys are ignored and steerJerry moves Jerry.
        if (stunTime == 0) {
            // Left is tested first, so it wins when both keys report pressed. Each call moves at
            // most one lane.
            if (GameCanvas.isKeyPressed(8)) {
                moveJerryLeft();
            } else if (GameCanvas.isKeyPressed(16)) {
                moveJerryRight();
            }
        } else {
            steerJerry();
        }
        spawnEnemyCheck();
        // The points bonus only stays on the HUD for bonusTimer ticks. Freeze spends 60 ms per
        // tick, so 7000 ms lasts 117 ticks, and message shows the whole seconds left.
        if (bonusKind == 8) {
            if (--bonusTimer == 0) bonusKind = 0;
        } else if (freezeTime > 0) {
            freezeTime -= 60;
            if (freezeTime <= 0) {
                freezeTime = 0;
                bonusKind = 0;
            }
            message = Integer.toString(freezeTime / 1000);
        }
        // While frozen, objects update only on odd ticks, i.e. at half speed.
        if (freezeTime == 0 || (GameCanvas.tick & 1) != 0) {
            for (int i = enemies.length; i-- != 0;) {
                if (enemies[i].status != -1) enemies[i].update();
            }
        }
        advanceFrame();
    }

    /**
     * Jerry stands only at x = 54, 97 or 140 px (55296, 99328, 143360 in 10-bit fixed point). This
     * moves him one lane left and does nothing at 54. dashX draws a streak for one frame in his place,
     * and a puff is left behind.
     */
    private final void moveJerryLeft() {
        // The streak ends at 97 + (width - offset) px: with width 20, offset 15 and a 40 px dash
        // it starts at 62. The puff starts at the old lane, shifted left by width - offset px, on
        // the floor, drifting up 1 px per tick.
        if (jerry.x == 99328) {
            jerry.x = 55296;
            dashX = 97 + (jerry.frames[0].width - jerry.offset) - dash.width;

            spawnEffect(99328 - (jerry.frames[0].width - jerry.offset << 10), 217088, 0, -1);
        } else if (jerry.x == 143360) {
            jerry.x = 99328;
            dashX = 140 + (jerry.frames[0].width - jerry.offset) - dash.width;

            spawnEffect(143360 - (jerry.frames[0].width - jerry.offset << 10), 217088, 0, -1);
        }
    }

    /**
     * Mirror of moveJerryLeft: one lane right, nothing at 140.
     */
    private final void moveJerryRight() {
        // Here the streak starts at the old lane minus offset (54 - 15 = 39 with offset 15) and
        // trails toward the new lane.
        if (jerry.x == 55296) {
            jerry.x = 99328;
            dashX = 54 - jerry.offset;

            spawnEffect(55296 - (jerry.frames[0].width - jerry.offset << 10), 217088, 0, -1);
        } else if (jerry.x == 99328) {
            jerry.x = 143360;
            dashX = 97 - jerry.offset;

            spawnEffect(99328 - (jerry.frames[0].width - jerry.offset << 10), 217088, 0, -1);
        }
    }

    /**
     * One clock-round tick; 40000 ms runs out after 667 ticks. A completed dial combo releases a
     * random kind from bonusTypes[world] into the highest free slot. If no slot is free, nothing
     * is released.
     */
    private final void updateCountdown() {
        if ((timeLeft -= 60) < 0) {
            timeLeft = 0;
            endRound();
        } else {
            for (int i = enemies.length; i-- != 0;) {
                if (enemies[i].status != -1) enemies[i].update();
            }
            if (updatePointer()) {
                int length = bonusTypes[world].length;
                int bonus = bonusTypes[world][GameCanvas.random(length)];

                for (int j = enemies.length; j-- != 0;) {
                    if (enemies[j].status == -1) {
                        spawnAt(j, bonus);
                        nibbleTimer = 10;
                        nibbles.frame = 0;
                        break;
                    }
                }
            }
            // Nibbles shows frame 0 for 10 ticks after each release.
            if (nibbleTimer > 0 && --nibbleTimer == 0) nibbles.frame = 1;
            steerJerry();
            advanceFrame();
        }
    }

    /**
     * Automatic steering for stun, clock rounds and the tutorial. It takes the object with the
     * smallest distanceToJerry below 10 (-1 is skipped) and moves Jerry one lane. Status 0 sends
     * him left, 2 right, and any other status toward the middle. A move is skipped while an
     * uncaught throw (hitTimer -2) sits in the lane being steered toward. With no object in range
     * he steps off such a lane.
     */
    private final void steerJerry() {
        int best = 10;
        int bestIndex = -1;
        int length = enemies.length;

        while (length-- != 0) {
            int steps;
            if ((steps = enemies[length].distanceToJerry()) != -1 && steps < best) {
                best = steps;
                bestIndex = length;
            }
        }

        if (bestIndex != -1) {
            Sprite enemy;
            if ((enemy = enemies[bestIndex]).status == 0) {
                if (hitTimer != -2 || laneX != 55296) {
                    moveJerryLeft();
                }
            } else if (enemy.status == 2) {
                if (hitTimer != -2 || laneX != 143360) {
                    moveJerryRight();
                }
            } else if (hitTimer != -2 || laneX != 99328) {
                if (jerry.x == 55296) {
                    moveJerryRight();
                } else if (jerry.x == 143360) {
                    moveJerryLeft();
                }
            }
        } else if (hitTimer == -2 && laneX == jerry.x) {
            if (jerry.x == 55296) {
                moveJerryRight();
            } else {
                moveJerryLeft();
            }
        } else if (liveEnemies == 0 && jerry.x == 143360 && hitTimer != -2 && laneX != 99328) {
            moveJerryLeft();
        }
    }

    /**
     * Each walking step holds four ticks, so a full 0, 1, 0, 2 cycle takes 16 ticks.
     */
    private final void advanceFrame() {
        if (pathIndex < pathSteps.length) {            // walking phase
            if ((GameCanvas.tick & 3) == 2) {          // animate every fourth tick
                jerry.frame = pathSteps[pathIndex];
                if (++pathIndex == pathSteps.length) pathIndex = 0;
            }
        } else if (freezeTime == 0 || (GameCanvas.tick & 1) != 0) {
            if (pathIndex == pathSteps.length + 1) jerry.frame = 4;
            else jerry.frame = 3;
            if (++pathIndex == pathSteps.length + 2) pathIndex = 0;
        }
    }

    /**
     * Death sequence. Phases 0..3 advance only on odd ticks via advanceDropPhase. Phases 0 and 1 flash.
     * In phase 2 dieJerry hops up at 6 px per tick against 1 px per tick² of gravity and leaves
     * two puffs on landing. Phase 3 adds one more puff. Phases 4..24 then advance every tick, 21
     * ticks in all.
     */
    private final void updateDrop() {
        if (dropPhase == 0 || dropPhase == 1) {
            advanceDropPhase();
        } else if (dropPhase == 2) {
            // vy starts at -6144 from killJerry, so the hop climbs 6 + 5 + 4 + 3 + 2 + 1 = 21 px
            // before falling back.
            dieJerry.y += dieJerry.vy;
            dieJerry.vy += 1024;

            if (dieJerry.y < 217088) {
                dieJerry.frame ^= 1;
            } else {
                // Landing on an even tick leaves dropPhase at 2. The next tick lands again, so the
                // two puffs appear on the first odd tick.
                if (advanceDropPhase()) {
                    spawnEffect(dieJerry.left() + (dieJerry.frames[0].width >> 2) << 10, 217088 + (smoke[0].height >> 1 << 10), 3, -1);
                    spawnEffect(dieJerry.left() << 10, 217088 + (smoke[0].height >> 1 << 10), -3, -1);
                }
                dieJerry.y = 217088;
                dieJerry.frame = 2;
            }
        } else if (dropPhase == 3 && advanceDropPhase()) {
            spawnEffect(dieJerry.left() << 10, 217088, 0, -1);
        }
        // From phase 2 the jelly flies. Each time it meets the floor it stays there for three
        // ticks (frames 1, 2, then 0), and then bounces with half its horizontal speed and half
        // its downward speed reversed. After two bounces, status 2 freezes it.
        if (dropPhase >= 2) {
            if (dieJelly.status < 2) {
                dieJelly.x += dieJelly.vx;
                dieJelly.vy += 1024;

                dieJelly.y += dieJelly.vy;
                if (dieJelly.y >= 217088) {
                    dieJelly.y = 217088;
                    if (dieJelly.frame == 0) {
                        dieJelly.frame = 1;
                    } else if (dieJelly.frame == 1) {
                        dieJelly.frame = 2;
                    } else {
                        dieJelly.frame = 0;
                        dieJelly.vx >>= 1;
                        dieJelly.vy = -(dieJelly.vy >> 1);
                        dieJelly.status++;
                    }
                }
            }
            // From phase 4 the counter runs every tick up to 25. Then a last life ends the game
            // with the green banner, which leads to screen 40; otherwise setMode(0) restarts the
            // level.
            if (dropPhase > 3 && dropPhase < 25 && ++dropPhase == 25) {
                if (lives == 0) {
                    dropPhase = 26;
                    setBanner(textGreen, 100);
                } else {
                    setMode(0);
                }
            }
        }
    }

    /**
     * Used while dying and at round end. Every live object falls under 1 px per tick² and bounces
     * off the line half a shadow above the floor at half speed: vy 8192 at impact leaves at -4096.
     */
    private final void updateFall() {
        for (int i = enemies.length; i-- != 0;) {
            Sprite enemy;
            if ((enemy = enemies[i]).status != -1) {
                enemy.vy += 1024;

                enemy.y += enemy.vy;
                if (enemy.y > 217088 - (shadow.height >> 1 << 10)) {
                    enemy.y = 217088 - (shadow.height >> 1 << 10);
                    enemy.vy >>= 1;
                    enemy.vy = -enemy.vy;
                }
            }
        }
    }

    /**
     * A bonus is offered after 6 + random(12) + liveEnemies more spawns; with 2 objects live and a
     * random value of 5, that is 13.
     */
    private final void resetBonusCountdown() {
        spawnsUntilBonus = 6 + GameCanvas.random(12) + liveEnemies;
    }

    /**
     * The cooldown counts down each tick, only on odd ticks while frozen. A spawn needs objects
     * still owed to the round (always on level 15), no stun, fewer than maxEnemies live and a
     * cooldown of zero. It uses the highest free slot.
     */
    private final void spawnEnemyCheck() {
        if (spawnCooldown > 0 && (freezeTime == 0 || (GameCanvas.tick & 1) != 0)) {
            spawnCooldown--;
        }
        if ((level == 15 || caughtCount + liveEnemies < levelTable[level][0]) && stunTime == 0 && liveEnemies < maxEnemies && spawnCooldown == 0) {
            int slot = -1;
            for (int i = enemies.length; i-- != 0;) {
                if (enemies[i].status == -1) {
                    slot = i;
                    break;
                }
            }
            if (slot != -1) {
                int type;
                // A bonus is offered only when no bonus effect is active; otherwise normal spawns
                // continue and the bonus waits. A normal kind comes from enemyTypes[level]. If any
                // live object not in status 4 blocks that kind, nothing spawns this tick and the
                // check repeats next tick, with the cooldown still zero.
                if (!(bonusKind == 0 && spawnsUntilBonus == 0)) {
                    int length = enemyTypes[level].length;
                    type = enemyTypes[level][GameCanvas.random(length)];
                    for (int i = enemies.length; i-- != 0;) {
                        if (enemies[i].status != -1 && enemies[i].status != 4 && enemies[i].blocksType(type)) {
                            return;
                        }
                    }
                } else {
                    // bonus object: which kinds are offered depends on how many enemies are on screen
                    int[] kinds;
                    // Kind 8 is always offered, 9 needs at least one object live, and 7 needs at
                    // least two.
                    if (liveEnemies > 1) {
                        kinds = new int[]{8, 7, 9};
                    } else if (liveEnemies > 0) {
                        kinds = new int[]{8, 9};
                    } else {
                        kinds = new int[]{8};
                    }
                    type = kinds[GameCanvas.random(kinds.length)];
                    // The countdown restarts here and is then decremented below, so the next bonus
                    // comes one spawn sooner than the value drawn.
                    resetBonusCountdown();
                }
                if (spawnsUntilBonus > 0) {
                    spawnsUntilBonus--;
                }
                spawnAt(slot, type);
                // Level 0 gives 30 + random(25) ticks. Nibbles then shows frame 0 for seven
                // eighths of that, e.g. 35 of 40 ticks.
                spawnCooldown = levelTable[level][3] + GameCanvas.random(levelTable[level][4] - levelTable[level][3]);
                nibbleTimer = spawnCooldown - (spawnCooldown >> 3);
            }
        }
        if (nibbleTimer > 0) {
            nibbleTimer--;
            nibbles.frame = 0;
        } else {
            nibbles.frame = 1;
        }
    }

    /**
     * Prepares the dial. It starts hidden at y -56 with the pointer at the top, turning 4 degrees
     * per tick, arcs sized by arcStart[world], and 40 seconds on the timer. Only mode 1 shows the
     * blue banner, which lowers the dial and then enters state 10.
     */
    private final void resetRound(int newMode) {
        sunY = -56;
        sunYFixed = sunY << 10;
        angle = 0;
        spinSpeed = 4;
        arcHalf = arcStart[world];
        arcState = 0;
        inLowerArc = false;
        inUpperArc = false;
        arcPhase = 0;
        timeLeft = 40000;
        if (newMode == 1) {
            setBanner(textBlue, 10);
        }
    }

    /**
     * A 56 px disc at x 60 with its centre at (88, sunY + 28), two target arcs and a pointer 25 px
     * out. fillArc counts degrees anticlockwise from three o'clock, while angle + 270 puts angle 0
     * at the top, turning clockwise. Angle 90 gives cos 0 = 1024, so dx is 25 and the pointer sits
     * on the right arc.
     */
    private final void drawClock(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        int dx = 25 * cos(angle + 270) >> 10;
        int dy = 25 * sin(angle + 270) >> 10;
        int centerY = sunY + 28;
        graphics.setColor(4880032);
        graphics.fillArc(60, sunY, 56, 56, 0, 360);
        graphics.setColor(16501272);
        graphics.fillArc(60, sunY, 56, 56, 180 - arcHalf, arcHalf << 1);
        graphics.fillArc(60, sunY, 56, 56, -arcHalf, arcHalf << 1);
        meter3.drawDirect(graphics, 88 - (meter3.width >> 1), sunY + 28 - (meter3.height >> 1));
        meter1[0].draw(graphics, 88 + dx - (meter1[0].width >> 1), centerY + dy - (meter1[0].height >> 1));
        // Marks and the hint arrow show only in the countdown and the tutorial. The arrow is left
        // of the dial for the second half of the turn and right of it for the first half.
        if (state == 10 || state == 40) {
            if (arcState != 0) {
                meter1[arcState].draw(graphics, armX - (meter1[1].width >> 1), armY - (meter1[1].height >> 1));
            }
            if (angle >= 180) {
                meter2[0].draw(graphics, 60 - meter2[0].width - 2, sunY + 28 - (meter2[0].height >> 1));
                return;
            }
            meter2[1].draw(graphics, 118, sunY + 28 - (meter2[1].height >> 1));
        }
    }

    /**
     * Moves the pointer one tick and returns true on a completed combo. A right-key press in the
     * right arc (inUpperArc) arms it. A left-key press in the left arc then completes it, adding 2
     * to the speed (up to 16). Any other press is a miss: it disarms and halves the speed, never
     * below 4. Only one press counts between reset points.
     */
    private final boolean updatePointer() {
        boolean hit = false;
        boolean leftPressed;
        boolean rightPressed;
        // The tutorial presses automatically whenever the pointer is inside an arc, so every pass
        // scores.
        if (state == 40) {
            leftPressed = inLowerArc;
            rightPressed = inUpperArc;
        } else {
            leftPressed = GameCanvas.isKeyPressed(8);
            rightPressed = GameCanvas.isKeyPressed(16);
        }
        if ((leftPressed || rightPressed) && arcState == 0) {
            if (inUpperArc && rightPressed) {
                arcState = 1;
                arcPhase = 1;
            } else if (inLowerArc && leftPressed) {
                arcState = 1;
                if (arcPhase == 1) {
                    arcPhase = 0;
                    hit = true;
                    spinSpeed += 2;
                    if (spinSpeed > 16) {
                        spinSpeed = 16;
                    }
                }
            } else {
                arcState = 2;
                arcPhase = 0;
                spinSpeed >>= 1;
                if (spinSpeed < 4) {
                    spinSpeed = 4;
                }
            }
            // The mark is placed where the pointer was at the moment of the press.
            armX = 88 + (25 * cos(angle + 270) >> 10);
            armY = sunY + 28 + (25 * sin(angle + 270) >> 10);
        }
        angle += spinSpeed;
        // The arc flags use the angle before it wraps: with arcHalf 35, the right arc covers
        // 55..124 and the left 235..304.
        inUpperArc = angle < 90 + arcHalf && angle >= 90 - arcHalf;
        inLowerArc = angle < 270 + arcHalf && angle >= 270 - arcHalf;
        if (angle > 359) {
            angle -= 360;
        }
        // Reset points lie between the arcs, arcHalf before 225 and before 45 (190 and 10 with
        // arcHalf 35). Crossing either one clears the mark so a new press counts. Crossing the
        // point before the right arc with no press since the last reset also slows the pointer by
        // 2, never below 4.
        if (angle >= 225 - arcHalf && angle - spinSpeed < 225 - arcHalf || angle >= 45 - arcHalf && angle - spinSpeed < 45 - arcHalf) {
            if (arcState != 0) {
                arcState = 0;
            } else if (angle >= 45 - arcHalf && angle - spinSpeed < 45 - arcHalf) {
                spinSpeed -= 2;
                if (spinSpeed < 4) {
                    spinSpeed = 4;
                }
            }
        }
        return hit;
    }

    /**
     * Phases 0 and 1 flash a hit frame over Jerry; later phases draw the hop with its shadow and
     * the jelly. Puffs are drawn here because drawScene skips them in state 1.
     */
    private final void drawDeath(Graphics graphics) {
        if (dropPhase == 0) {
            jerry.draw(graphics);
            dieHitFrames[0].draw(graphics, jerry.centerX(), (jerry.y >> 10) - jerry.frames[0].height);
        } else if (dropPhase == 1) {
            jerry.draw(graphics);
            dieHitFrames[1].draw(graphics, jerry.centerX(), (jerry.y >> 10) - jerry.frames[0].height);
        } else {
            dieShadow.draw(graphics, dieJerry.left() - (shadow.width >> 1) - 2, (jerry.y >> 10) - shadow.height);
            dieJerry.draw(graphics);
            dieJelly.draw(graphics);
        }
        for (int i = effects.length; i-- != 0;) {
            if (effects[i].status != 0) effects[i].draw(graphics);
        }
    }

    /**
     * Draws the lower body, then the object Tom holds before the throw, then tom1 over both with
     * the full clip. The two parts bob in opposite directions by bodyBounce; the upper part stays
     * still during the throw.
     */
    private final void drawTom(Graphics graphics) {
        tom2[tomFrame].draw(graphics, bodyX, bodyY + (tom1.height >> 2) + (tom1.height >> 3) - bodyBounce);
        if (tomPhase < 2) {
            objectFrames[6][GameCanvas.tick & 1].draw(graphics, bodyX + (fallX >> 10), bodyY + fallY - bodyBounce);
        }
        graphics.setClip(0, 0, 176, 220);
        tom1.drawDirect(graphics, bodyX, bodyY + (tomPhase != 2 ? bodyBounce : 0));
    }

    /**
     * Tom's throw cycle, using the phases listed at tomPhase. His body works in whole pixels, the
     * object's x offset fallX in fixed point and its y offset fallY in pixels.
     */
    private final void updateTom() {
        if (tomPhase == -1) {
            // tomTimer comes from resetTom as tomDelay + random(tomDelay). When it runs
            // out, a throw starts at lane 54 or 97, never 140, with Tom behind the fridge.
            if (--tomTimer <= 0) {
                // The object starts 30 px in from the right edge of the lower body and 40 px down.
                fallX = tom2[0].width - 25 - 5 << 10;
                fallY = 40 - bodyBounce;
                laneX = GameCanvas.random(2) == 0 ? 55296 : 99328;
                tomFrame = 1;
                // Tom starts with his right edge at the fridge's right edge and his top level with
                // the fridge top, clamped to y 0.
                bodyX = fridge.width - tom2[0].width;
                bodyY = Math.max(0, 196 - fridge.height);
                tomPhase = 0;
            }
        } else if (tomPhase == 0) {
            // He walks 2 px per tick to x fridge.width for the middle lane, or to 43 px less for
            // the left lane, bobbing as he goes.
            int fridgeRight = fridge.width;
            int target = 0;
            if (laneX == 55296) {
                target = fridgeRight - 43;
            } else if (laneX == 99328) {
                target = fridgeRight;
            }
            if (bodyX < target) {
                bodyBounce = (GameCanvas.tick & 2) >> 1;
                bodyX += 2;
                if (bodyX >= target) {
                    bodyX = target;
                    bodyBounce = 0;
                    tomPhase = 1;
                    tomTimer = 0;
                }
            }
        } else if (tomPhase == 1) {
            // wait until no enemy would arrive at the lane together with the thrown object
            int steps = 0;
            // steps counts the 5 px steps from the object's top to y 187: from y 100 it is 18.
            for (int y = bodyY + fallY; y < 187; y += 5) {
                steps++;
            }
            // Tom holds the throw, bobbing, while any object's stepsAtLane(laneX) is not -1 and
            // lies within 13 of steps.
            for (int i = enemies.length; i-- != 0;) {
                int stepsAt;
                if ((stepsAt = enemies[i].stepsAtLane(laneX)) != -1 && Math.abs(steps - stepsAt) < 14) {
                    bodyBounce = (GameCanvas.tick & 2) >> 1;
                    return;
                }
            }
            stepY = 5;
            hitTimer = 0;
            // The horizontal speed is set so the object reaches laneX - 12 px as it falls to y
            // 187. From x 30 and y 100 toward lane 54: (12 << 10) / 87 * 5 = 705, about 0.69 px
            // per tick over 17.4 ticks.
            stepX = ((laneX >> 10) - 12 - (bodyX + (fallX >> 10)) << 10) / (187 - (bodyY + fallY)) * stepY;
            tomTimer = 0;
            tomPhase = 2;
        } else if (tomPhase == 2) {
            tomTimer--;
            // tomTimer starts at 0 here, so tomFrame 0 shows for the first 8 falling ticks, then
            // 1.
            if (tomTimer < -8) {
                tomFrame = 1;
            } else {
                tomFrame = 0;
            }
            fallX += stepX;
            fallY += stepY;
            bodyBounce = 0;
            // After a catch, hitTimer counts down 13 ticks and then the object bursts in the air.
            if (hitTimer > 0 && --hitTimer == 0) {
                hitTimer = -1;
                startHit();
                return;
            }
            // Passing 187 means the object landed uncaught. hitTimer -2 marks this for the hit
            // phase and for steerJerry.
            if (bodyY + fallY > 187) {
                hitTimer = -2;
                startHit();
                return;
            }
            // A catch needs Jerry in the target lane and the object's bottom edge within 25 px
            // below holeY. The object is snapped to holeY and sent up and to the right at 5 px and
            // 3.4375 px per tick, which takes it out of the catch band on the next tick.
            if (laneX == jerry.x && bodyY + fallY + 25 >= holeY >> 10 && bodyY + fallY + 25 < (holeY >> 10) + 25) {
                fallY = (holeY >> 10) - 25 - bodyY;
                startCatch();
                hitTimer = 13;
                stepX = 3520;
                stepY = -5;
            }
        } else if (tomPhase == 3) {
            // The burst lasts 4 ticks. After an uncaught landing, Jerry dies without the flash if
            // he is in that lane during those ticks. Afterwards three puffs spread from the burst
            // centre and Tom walks back.
            if (tomTimer > 0) {
                if (--tomTimer == 0) {
                    fallX += dieHitFrames[0].width >> 1 << 10;
                    fallY += dieHitFrames[0].height + smoke[0].height >> 1;
                    int px = (bodyX << 10) + fallX;
                    int py = bodyY + fallY << 10;
                    spawnEffect(px, py, -3, -1);
                    spawnEffect(px, py, 0, -1);
                    spawnEffect(px, py, 3, -1);
                    hitTimer = 0;
                    tomPhase = 4;
                    return;
                }
                if (hitTimer == -2 && laneX == jerry.x) {
                    killJerry(false);
                }
            }
        } else if (tomPhase == 4) {
            // Tom walks back 2 px per tick to his start position, then waits with a fresh delay.
            int home = fridge.width - tom2[0].width;
            if (bodyX > home) {
                bodyBounce = (GameCanvas.tick & 2) >> 1;
                bodyX -= 2;
                if (bodyX <= home) {
                    bodyX = home;
                    resetTom();
                }
            }
        }
    }

    /**
     * Centres the burst on the 25 px object cell: a 15 px burst moves 5 px right and 5 px down.
     * fallX works in fixed point and fallY in pixels.
     */
    private final void startHit() {
        fallX += 25 - dieHitFrames[0].width >> 1 << 10;
        fallY += 25 - dieHitFrames[0].height >> 1;
        tomTimer = 4;
        tomPhase = 3;
    }

    /**
     * The wait is tomDelay + random(tomDelay) ticks: level 3 gives 300 + random(300).
     */
    private final void resetTom() {
        bodyBounce = 0;
        tomPhase = -1;
        // With tomDelay 0 the timer is left unchanged. updateTom is then reached only while a
        // throw is under way.
        if (levelTable[level][6] != 0) {
            tomTimer = levelTable[level][6] + GameCanvas.random(levelTable[level][6]);
        }
    }

    /**
     * Advances only on odd ticks and reports whether it did, so one-shot puffs fire once per phase
     * change.
     */
    private final boolean advanceDropPhase() {
        if ((GameCanvas.tick & 1) != 0) {
            dropPhase++;
            return true;
        }
        return false;
    }

    /**
     * The caller picks the slot. liveEnemies rises for every spawn, bonus kinds included, and
     * falls again in onEnemyCaught or collectBonus.
     */
    private final void spawnAt(int slot, int type) {
        enemies[slot].spawn(objectFrames[type], type);
        liveEnemies++;
    }

    /**
     * Bookkeeping for one normally caught object: shortens any stun by one, puffs at the box,
     * feeds the difficulty ramp and may end the round.
     */
    public final void onEnemyCaught() {
        liveEnemies--;
        if (stunTime > 0) {
            if (--stunTime == 0) {
                bonusKind = 0;
            }
            message = Integer.toString(stunTime);
        }
        spawnEffect(176 - (box1.width >> 2) << 10, 220 - (box1.height >> 1) - 1 << 10, 0, -1);
        // Each raise needs rampStep × (rampLevel + 1) catches: with step 2 the first raise comes
        // after 2 catches, the next after 4 more, then 6. The cap stops one below the pool size,
        // e.g. at 2 of 3 slots on level 0.
        if (++rampTimer >= levelTable[level][5] * (rampLevel + 1)) {
            rampTimer = 0;
            if (maxEnemies < enemies.length - 1) {
                rampLevel++;
                maxEnemies++;
            }
        }
        // The round ends only when the target is reached and nothing is left in play. Level 15
        // never ends here and never counts catches.
        if (level != 15 && ++caughtCount >= levelTable[level][0] && liveEnemies == 0) {
            endRound();
        }
    }

    /**
     * Starts Jerry's two-tick catch pose in advanceFrame.
     */
    public final void startCatch() {
        pathIndex = pathSteps.length;
    }

    /**
     * Kind 8 pays 250 per other live object. liveEnemies still counts the bonus itself at this
     * point, so 3 live gives 500. Kind 7 freezes objects for 7000 ms.
     */
    public final void collectBonus(int kind, int x, int y) {
        if (kind == 8) {
            int points = 250 * (liveEnemies - 1);
            message = Integer.toString(points);
            score += points;
            bonusTimer = 25;
        } else if (kind == 7) {
            freezeTime = 7000;
            message = Integer.toString(7);
        } else if (kind == 9) {
            // Stun lasts as many catches as there are other objects. Meanwhile steerJerry drives
            // Jerry.
            stunTime = liveEnemies - 1;
            message = Integer.toString(stunTime);
        }
        bonusKind = kind;
        pickup.frame = 0;
        pickup.status = 1;
        pickup.x = x;
        pickup.y = y;
        // Bonus objects leave through here, not onEnemyCaught, so they never count toward
        // caughtCount or the ramp.
        liveEnemies--;
    }

    /**
     * Ignored while already dying. struck starts with the two flash phases; false goes straight to
     * the hop. dieJerry starts one shadow height above Jerry, rising 6 px per tick. The jelly
     * leaves from Jerry's right edge 12 px up, moving about 1 px per tick right and 2 px per tick
     * up. Active bonuses end and a life is taken at once.
     */
    public final void killJerry(boolean struck) {
        if (state == 1) {
            return;
        }
        dieJerry.x = jerry.x;
        dieJerry.y = jerry.y - (shadow.height << 10);
        dieJerry.vy = -6144;
        dieJerry.frame = 0;
        dieJelly.x = jerry.right() - dieJelly.frames[0].width << 10;
        dieJelly.y = jerry.y - 12288;
        dieJelly.vx = 1056;
        dieJelly.vy = -2048;
        dieJelly.frame = 0;
        dieJelly.status = 0;
        dropPhase = struck ? 0 : 2;
        bonusKind = 0;
        stunTime = 0;
        freezeTime = 0;
        lives--;
        App.playMusic(4, false);
        state = 1;
    }

    /**
     * x and y are fixed point; vx and vy are whole pixels per tick. The highest free slot is used,
     * and when all eight are busy the puff is dropped.
     */
    public final void spawnEffect(int x, int y, int vx, int vy) {
        int i = effects.length;
        do {
            if (i-- == 0) {
                return;
            }
        } while (effects[i].status != 0);
        effects[i].x = x;
        effects[i].y = y;
        effects[i].vx = vx << 10;
        effects[i].vy = vy << 10;
        effects[i].status = 1;
        effects[i].frame = 0;
    }

    /**
     * Puffs move every tick and change frame on odd ticks, so three smoke frames last about six
     * ticks before the slot frees.
     */
    private final void moveEffects() {
        for (int i = effects.length; i-- != 0;) {
            Sprite effect;
            if ((effect = effects[i]).status != 0) {
                effect.x += effect.vx;

                effect.y += effect.vy;
                if ((GameCanvas.tick & 1) != 0 && ++effect.frame == effect.frames.length) effect.status = 0;
            }
        }
    }

    /**
     * While dying, the state stays 1 and the dying branch of paint shows the banner; otherwise
     * state 20 runs it.
     */
    private final void setBanner(Bitmap banner, int next) {
        this.banner = banner;
        nextState = next;
        bannerPhase = 0;
        bannerX = 0;
        if (state != 1) {
            state = 20;
        }
    }

    /**
     * Phase 0 opens the banner from the centre at 2 px per tick until bannerX reaches half its
     * width. Phase 1 sweeps a raised 10 px strip across at 3 px per tick. Phase 2 closes it toward
     * y 110 at 1 px per tick. Then keys are cleared and nextState takes over, or screen 40 is
     * requested for 100.
     */
    private final void updateBanner() {
        // Before a clock round the dial descends during phase 0, which lasts width/4 ticks. Each
        // tick moves it 83 px / (width/4): a 120 px banner gives 2833, about 2.77 px per tick,
        // going from -56 to 27 in 30 ticks.
        if (nextState == 10 && sunY < 27) {
            int quarter = banner.width >> 2;
            int step = (83 << 10) / quarter;
            sunYFixed += step;
            sunY = sunYFixed >> 10;
            if (sunY >= 27) {
                sunY = 27;
            }
        }
        if (bannerPhase == 0) {
            bannerX += 2;
            if (bannerX >= banner.width >> 1) {
                bannerX = (176 - banner.width >> 1) - 10;
                bannerPhase = 1;
            }
        } else if (bannerPhase == 1) {
            bannerX += 3;
            if (bannerX > 176 + banner.width >> 1) {
                bannerPhase = 2;
                bannerX = banner.height >> 1;
            }
        } else if (bannerPhase == 2) {
            if (bannerX > 0) {
                bannerX--;
                return;
            }
            GameCanvas.clearKeys();
            if (nextState == 100) {
                GameCanvas.pendingScreen = 40;
                return;
            }
            state = nextState;
        }
    }

    /**
     * In phase 0 the banner is drawn in each screen half, its left end growing out to the left of
     * the centre and its right end to the right. Phase 1 redraws the strip at bannerX 2 px higher.
     * Phase 2 draws the top and bottom halves closing on y 110.
     */
    private final void drawBanner(Graphics graphics) {
        int x = 176 - banner.width >> 1;
        int y = 220 - banner.height >> 1;
        if (bannerPhase == 0) {
            graphics.setClip(0, 0, 88, 220);
            banner.drawDirect(graphics, 88 - bannerX, y);
            graphics.setClip(88, 0, 88, 220);
            banner.drawDirect(graphics, 88 - banner.width + bannerX, y);
            return;
        }
        if (bannerPhase == 1) {
            graphics.setClip(0, 0, bannerX, 220);
            banner.drawDirect(graphics, x, y);
            graphics.setClip(bannerX, 0, 10, 220);
            banner.drawDirect(graphics, x, y - 2);
            graphics.setClip(bannerX + 10, 0, 176, 220);
            banner.drawDirect(graphics, x, y);
            return;
        }
        if (bannerPhase == 2) {
            graphics.setClip(0, 0, 176, 110);
            banner.drawDirect(graphics, x, 110 - bannerX - (banner.height & 1));
            graphics.setClip(0, 110, 176, 220);
            banner.drawDirect(graphics, x, 110 + bannerX - banner.height);
        }
    }

    /**
     * Clock rounds give no round bonus. Other levels queue (level + 1) × 1000, which updateRoundEnd
     * adds at 200 per tick: level index 2 gives 3000 over 15 ticks.
     */
    private final void endRound() {
        String text;
        // Clock rounds announce the world just played; at level 15 a second line from string 28 is
        // added.
        if (clockRound) {
            pendingBonus = 0;
            text = Text.format(27, new String[]{Integer.toString(world + 1)});
            if (level == 15) {
                text = new StringBuffer().append(text).append("\n").append(Text.strings[28]).toString();
            }
        } else {
            pendingBonus = (level + 1) * 1000;
            text = Text.format(26, new String[]{Integer.toString(level + 1)});
        }
        showMessage(text);
        dialogStart = 0;
        App.playMusic(3, false);
        state = 30;
    }

    /**
     * Runs in state 30 alongside updateFall. The dial rises away at 4 px per tick and Jerry steps
     * back to the middle lane; the rest depends on game.dialogState.
     */
    private final void updateRoundEnd() {
        if (sunY > -56) {
            sunY -= 4;
        }
        if (jerry.x == 55296) {
            moveJerryRight();
        } else if (jerry.x == 143360) {
            moveJerryLeft();
        }
        if (game.dialogState == 0) {
            // Once the dialog reports opened, the time is noted for the 4000 ms limit and keys are
            // cleared.
            if (game.updateDialog()) {
                dialogStart = (int) System.currentTimeMillis();
                GameCanvas.clearKeys();
            }
        } else if (game.dialogState == 2) {
            // count the round bonus into the score
            if (pendingBonus > 0) {
                pendingBonus -= 200;
                score += 200;
                // Any overshoot is taken back, so the total added equals the bonus exactly.
                if (pendingBonus < 0) {
                    score += pendingBonus;
                    pendingBonus = 0;
                }
            } else if (GameCanvas.anyKeyPressed() || (int) System.currentTimeMillis() - dialogStart > 4000) {
                if (pendingBonus > 0) {
                    score += pendingBonus;
                    pendingBonus = 0;
                }
                game.dismissDialog();
            }
        } else if (game.dialogState == 1) {
            game.updateDialog();
        } else if (game.dialogState == 3) {
            // world comes from level before it advances, and level advances only after a normal
            // round. Finishing index 2 gives level 3 and world 0, and since 3 % 3 == 0 a clock
            // round follows. After it, world becomes 1 and level 3 is played normally.
            world = level / 3;
            if (!clockRound) {
                level++;
            }
            // A new highest level becomes selectable and progress is saved.
            if (GameCanvas.maxLevel < level) {
                GameCanvas.selectedLevel = level;
                GameCanvas.maxLevel = level;
                GameCanvas.save("TJ2");
            }
            setMode(!clockRound && level % 3 == 0 ? 1 : 0);
        }
    }

    private final void drawMessage(Graphics graphics) {
        game.drawLines(graphics, messageLines, 93, 0, messageLines.length);
    }

    private final void enterTutorial() {
        phaseTimer = 15;
        phase = 0;
        state = 40;
    }

    /**
     * Scripted tutorial. While no message is open, the current phase runs one tick with objects
     * moving and Jerry steered automatically. showMessage pauses the script, and when the dialog
     * finishes closing, the lines are cleared and phase advances by one. Phases 0 to 2 teach
     * catching, 3 to 6 the dial, and 7 waits for the screen to empty before requesting screen 40.
     */
    private final void updateTutorial() {
        if (messageLines == null) {
            if (phase == 0) {
                if (--phaseTimer <= 0) {
                    showMessage(Text.format(9, App.keyNames));
                    phaseTimer = 1;
                }
            } else if (phase == 1) {
                // phaseTimer 1 from phase 0 spawns one kind-0 object in slot 0; once it is gone,
                // message 10 opens.
                if (phaseTimer == 1) {
                    spawnAt(0, 0);
                    nibbleTimer = 20;
                    phaseTimer = 0;
                } else if (liveEnemies == 0) {
                    showMessage(Text.strings[10]);
                    phaseTimer = 75;
                }
                steerJerry();
            } else if (phase == 2) {
                steerJerry();
                // Kind 2 goes into slot 0 at once and kind 1 into slot 1 after 75 ticks. Message
                // 11 waits until both are gone.
                if (phaseTimer == 75) {
                    spawnAt(0, 2);
                    nibbleTimer = 20;
                } else if (phaseTimer == 0) {
                    spawnAt(1, 1);
                    nibbleTimer = 20;
                } else if (phaseTimer < 0 && liveEnemies == 0) {
                    showMessage(Text.strings[11]);
                    phaseTimer = 0;
                    return;
                }
                phaseTimer--;
            } else if (phase == 3) {
                // Arriving with phaseTimer 0 switches to the mode 3 clock setup. The dial then
                // slides down 4 px per tick, and message 12 opens when it stops at 27.
                if (phaseTimer == 0) {
                    setMode(3);
                    phaseTimer = 1;
                    return;
                }
                if (sunY < 27) {
                    sunY += 4;
                    if (sunY >= 27) {
                        sunY = 27;
                        showMessage(Text.strings[12]);
                    }
                }
            } else if (phase == 4) {
                timeLeft -= 60;
                updatePointer();
                steerJerry();
                // The next hint opens just before the pointer would pass 180 degrees.
                if (angle + spinSpeed > 179) {
                    showMessage(Text.format(13, new String[]{App.keyNames[1]}));
                }
            } else if (phase == 5) {
                timeLeft -= 60;
                // Each combo releases kind 4 until the pointer is about to finish the turn.
                if (updatePointer()) {
                    spawnAt(0, 4);
                    nibbleTimer = 20;
                }
                steerJerry();
                if (angle + spinSpeed > 359) {
                    showMessage(Text.format(14, new String[]{App.keyNames[0]}));
                    phaseTimer = 1;
                }
            } else if (phase == 6) {
                timeLeft -= 60;
                steerJerry();
                if (updatePointer()) {
                    // Each combo fills slots 1, 2 and 3 in turn (phaseTimer is 1 from phase 5)
                    // until enemies.length / 2 = 4 is reached.
                    int type = enemyTypes[15][GameCanvas.random(enemyTypes[15].length)];
                    spawnAt(phaseTimer, type);
                    nibbleTimer = 20;
                    if (++phaseTimer >= enemies.length / 2) {
                        showMessage(Text.strings[15]);
                        arcState = 0;
                    }
                }
            } else if (phase == 7) {
                timeLeft -= 60;
                steerJerry();
                if (sunY > -56) {
                    sunY -= 4;
                }
                if (liveEnemies == 0) {
                    phase = 8;
                    GameCanvas.pendingScreen = 40;
                }
            }
            for (int i = enemies.length; i-- != 0;) {
                if (enemies[i].status != -1) enemies[i].update();
            }
            advanceFrame();
            if (nibbleTimer > 0) {
                nibbleTimer--;
                nibbles.frame = 0;
                return;
            }
            nibbles.frame = 1;
            return;
        }
        if (game.dialogState == 0) {
            if (game.updateDialog()) {
                dialogStart = (int) System.currentTimeMillis();
                GameCanvas.clearKeys();
            }
        } else if (game.dialogState == 2) {
            // Any key or the 4000 ms limit dismisses the dialog.
            if (GameCanvas.anyKeyPressed() || (int) System.currentTimeMillis() - dialogStart > 4000) {
                game.dismissDialog();
            }
        } else if (game.dialogState == 1 && game.updateDialog()) {
            messageLines = null;
            phase++;
        }
    }

    private final void drawTutorial(Graphics graphics) {
        if (messageLines != null) {
            graphics.setClip(0, 0, 176, 220);
            game.drawLines(graphics, messageLines, 220 - textHeight >> 1, 0, messageLines.length);
        }
    }

    /**
     * Wraps the text to 156 px and opens a dialog 166 px wide and 22 + 12 px per line tall, e.g.
     * 58 px for 3 lines.
     */
    private final void showMessage(String text) {
        messageLines = GameCanvas.wrapText(text, 156, App.textFont);
        textHeight = 22 + messageLines.length * 12;
        game.openDialog(166, textHeight);
    }

    // sine table scaled by 1024, one entry per degree, built by stepping a difference equation
    private final void initSinTable() {
        sinTable = new short[360];
        // 57 approximates steps per radian (180/π ≈ 57.3). value tracks 57 × 1024 × sin and
        // velocity 57 × 1024 × cos, and each step turns the pair by about one degree. The first
        // entries come out as 0, 17 and 35, close to 1024·sin of 0°, 1° and 2°.
        int velocity = 1024 * 57;
        int value = 0;
        for (int i = 0; i < 360; i++) {
            int sample = value / 57;
            sinTable[i] = (short) sample;
            velocity -= sample;
            value += velocity / 57;
        }
    }

    private final int sin(int degrees) {
        // Expects degrees of 0 or more; callers add 270 to angles in 0..359.
        return sinTable[degrees % 360];
    }

    private final int cos(int degrees) {
        // cos(x) is read as sin(x + 90).
        return sinTable[(degrees + 90) % 360];
    }

}
