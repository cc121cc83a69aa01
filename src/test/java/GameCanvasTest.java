/*
 * Plays the canvas tick by tick through the Phone helpers. It checks the menu, one-spot moves,
 * finishing a level with its bonus and saved progress, the clock round, pausing, the help
 * tutorial, and game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.Test;

public class GameCanvasTest
{
    @Test
    public void menuStepsLevelsUpToTheHighestReachedAndPlaysTheChosenOne() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        GameCanvas.maxLevel = 2;
        GameCanvas.selectedLevel = 0;
        // Down selects the level item; each fire steps selectedLevel, and after maxLevel 2 it
        // wraps to 0.
        Phone.press(canvas, Canvas.DOWN);
        int[] shown = new int[4];
        for (int i = 0; i < 4; i++) {
            Phone.press(canvas, Canvas.FIRE);
            shown[i] = GameCanvas.selectedLevel;
        }
        assertEquals("[1, 2, 0, 1]", java.util.Arrays.toString(shown));

        // Up returns to item 0, which starts the selected level 1 with score 0 and 3 lives.
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.score);
        assertEquals(20, GameScreen.state);
        assertEquals(3, Phone.field(Phone.screen(canvas), "lives"));
    }

    @Test
    public void onePressMovesJerryOneSpotAndNoFurther() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        GameScreen screen = Phone.play(canvas, 0);
        // 99328 is spot 97 in 10-bit fixed point (97 × 1024); 143360 is 140 and 55296 is 54.
        assertEquals(99328, screen.jerry.x);
        Phone.press(canvas, Canvas.RIGHT);
        Phone.steps(canvas, 3);
        assertEquals(143360, screen.jerry.x);
        Phone.press(canvas, Canvas.RIGHT);
        // At the rightmost spot a further right press changes nothing.
        assertEquals(143360, screen.jerry.x);
        Phone.press(canvas, Canvas.LEFT);
        Phone.press(canvas, Canvas.LEFT);
        assertEquals(55296, screen.jerry.x);
    }

    /**
     * Catches the level's whole target at once, as the box would, while its banner runs; lets the
     * dialog count the round bonus in and closes it with a key.
     */
    private static void finishLevel(GameCanvas canvas, GameScreen screen, int target)
    {
        for (int i = 0; i < target; i++) {
            screen.liveEnemies = 1;
            screen.onEnemyCaught();
        }
        assertEquals(30, GameScreen.state);
        // The bonus is 1000 per level counted from 1. The wait is 6 opening ticks plus one tick
        // per 200 points, so level 0 gives 1000 points in 11 ticks.
        int bonus = (GameScreen.level + 1) * 1000;
        Phone.steps(canvas, 6 + bonus / 200);
        assertEquals(2, canvas.dialogState);
        assertEquals(bonus, GameScreen.score);
        Phone.press(canvas, Canvas.FIRE);
    }

    @Test
    public void levelEndCountsTheBonusStartsTheNextLevelAndSavesProgress() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        try {
            // Deleted first, so the save starts from an empty store.
            RecordStore.deleteRecordStore("TJ2");
        } catch (RecordStoreNotFoundException e) {
        }
        GameCanvas.maxLevel = 0;
        finishLevel(canvas, Phone.play(canvas, 0), 8);
        Phone.stepUntilState(canvas, 20, 20);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.mode);

        GameCanvas.maxLevel = 0;
        // A fresh canvas reads maxLevel 1 back from store TJ2 and preselects it.
        Phone.canvas();
        assertEquals(1, GameCanvas.maxLevel);
        assertEquals(1, GameCanvas.selectedLevel);
    }

    @Test
    public void theThirdLevelLeadsIntoAClockRoundWhereTimedPressesMakeNibblesThrow() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        GameScreen screen = Phone.play(canvas, 2);
        finishLevel(canvas, screen, 20);
        Phone.stepUntilState(canvas, 10, 200);
        assertEquals(3, GameScreen.level);
        assertEquals(1, GameScreen.mode);

        // The hand turns 4 degrees a tick from 0: right at 76 (right zone 55 .. 125), left at
        // 260 (left zone 235 .. 305).
        Phone.steps(canvas, 19);
        Phone.press(canvas, Canvas.RIGHT);
        assertEquals(0, screen.liveEnemies);
        Phone.steps(canvas, 45);
        Phone.press(canvas, Canvas.LEFT);
        assertEquals(1, screen.liveEnemies);
        // 3000 is the round bonus finishLevel gives at level 2, (2 + 1) × 1000; the loop waits for
        // the thrown object to add its 100.
        for (int i = 0; i < 200 && GameScreen.score == 3000; i++) {
            canvas.step();
        }
        assertEquals(3000 + 100, GameScreen.score);

        // Allows up to 40 s of 60 ms ticks for the round to end.
        Phone.stepUntilState(canvas, 30, 40000 / 60);
        assertEquals(30, GameScreen.state);
        Phone.steps(canvas, 6);
        Phone.press(canvas, Canvas.FIRE);
        // After the clock round, play goes on at level 3 in mode 0.
        Phone.stepUntilState(canvas, 20, 20);
        assertEquals(3, GameScreen.level);
        assertEquals(0, GameScreen.mode);
    }

    @Test
    public void softKeyOrHidingPausesAndAKeyResumesWhereItWas() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        GameScreen screen = Phone.play(canvas, 0);
        Phone.steps(canvas, 10);
        Enemy enemy = Phone.enemies(canvas)[Phone.enemies(canvas).length - 1];
        assertEquals(0, enemy.status);

        // -6 is a soft key, which pauses; 20 steps are more than the 6 the box needs to open.
        Phone.press(canvas, -6);
        int y = enemy.y;
        Phone.steps(canvas, 20);
        assertEquals(2, canvas.dialogState);
        // The right press closes the box instead of moving Jerry, and the object stays still
        // through the 6 closing ticks.
        Phone.press(canvas, Canvas.RIGHT);
        Phone.steps(canvas, 6);
        assertEquals(y, enemy.y);
        assertEquals(99328, screen.jerry.x);
        Phone.steps(canvas, 1);
        // Only the step after closing updates the screen again.
        assertTrue(enemy.y != y);

        // hideNotify pauses like the soft key, and the object stays still from then on.
        canvas.hideNotify();
        Phone.steps(canvas, 2);
        y = enemy.y;
        Phone.steps(canvas, 10);
        assertEquals(y, enemy.y);
    }

    @Test
    public void helpPlaysTheTutorialToTheEndAndTheSoftKeyLeavesIt() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        // Item 2 starts the help screen, whose state stays 40 throughout.
        Phone.press(canvas, Canvas.FIRE);
        int messages = 0;
        for (int i = 0; i < 5000 && Phone.screen(canvas) != null; i++) {
            assertEquals(40, GameScreen.state);
            if (canvas.dialogState == 2) {
                messages++;
                Phone.press(canvas, Canvas.FIRE);
            } else {
                canvas.step();
            }
        }
        assertNull(Phone.screen(canvas));
        // The tutorial shows 7 messages, each closed with fire, then returns to the menu.
        assertEquals(7, messages);

        // menuItem is kept at 2, so fire starts the help again, and the soft key -7 leaves it at
        // the next step.
        Phone.press(canvas, Canvas.FIRE);
        Phone.steps(canvas, 30);
        assertNotNull(Phone.screen(canvas));
        Phone.press(canvas, -7);
        canvas.step();
        assertNull(Phone.screen(canvas));
    }

    @Test
    public void afterTheLastLifeTheGameOverBannerLeadsToTheMenu() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        Phone.play(canvas, 0);
        // Jerry stays at 97 and each first object lands at 54.
        int deaths = 0;
        int state = GameScreen.state;
        for (int i = 0; i < 5000 && Phone.screen(canvas) != null; i++) {
            canvas.step();
            if (GameScreen.state == 1 && state != 1) {
                deaths++;
            }
            state = GameScreen.state;
        }
        // Three deaths use up the three lives, and the game-over banner then returns to the menu,
        // leaving a nonzero state.
        assertEquals(3, deaths);
        assertNull(Phone.screen(canvas));
        assertFalse(GameScreen.state == 0);
    }
}
