/*
 * Checks thrown objects in level play, driven through the Phone helpers: scoring into the box,
 * what a miss costs, the bonus types, the lane timing of stepsAtLane and blocksType, and the
 * throws timed by tomTimer and tomPhase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void aLevelPlayedUnderTheObjectsScoresOneHundredAnObjectUpToItsTarget() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        Phone.play(canvas, 0);
        int boxed = 0;
        for (int i = 0; i < 5000 && GameScreen.state == 0; i++) {
            int score = GameScreen.score;
            Phone.steer(canvas);
            // Enemy.update adds 100 when a hop into the box ends, so each rise of exactly 100 over
            // one steer counts one object boxed.
            if (GameScreen.score - score == 100) {
                boxed++;
            }
        }
        // State 30 follows once the level's target is reached, and level 0 needs 8.
        assertEquals(30, GameScreen.state);
        assertEquals(8, boxed);
    }

    /** Plays level, then takes every object off the field. */
    private static GameCanvas clearedLevel(int level) throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        Phone.play(canvas, level);
        clearField(canvas);
        return canvas;
    }

    private static void clearField(GameCanvas canvas) throws Exception
    {
        for (Enemy enemy : Phone.enemies(canvas)) {
            // -1 is the free status; liveEnemies is then zeroed to match.
            enemy.status = -1;
        }
        Phone.screen(canvas).liveEnemies = 0;
    }

    /** Updates a thrown object until its current hop ends. */
    private static void land(Enemy enemy)
    {
        // distanceToJerry gives the ticks left in a hop to a lane, so exactly that many updates
        // are run; for a hop into the box it is -1, and nothing is updated.
        for (int ticks = enemy.distanceToJerry(); ticks-- > 0; ) {
            enemy.update();
        }
    }

    @Test
    public void aMissCostsALifeAndTheLevelAgainButAMissedBonusCostsNothing() throws Exception
    {
        GameCanvas canvas = clearedLevel(0);
        GameScreen screen = Phone.screen(canvas);
        Enemy bonus = Phone.throwInto(canvas, 8);
        // Type 8 is a bonus (type >= 7), and Jerry stands at 97 while it lands at 54, so it turns
        // to status 4 and falls instead of costing a life.
        land(bonus);
        assertEquals(4, bonus.status);
        // A falling miss ends once its bottom reaches the floor, and liveEnemies drops with it.
        for (int i = 0; i < 40 && bonus.status != -1; i++) {
            bonus.update();
        }
        assertEquals(0, screen.liveEnemies);
        assertEquals(0, GameScreen.state);

        screen.clockRound = true;
        // In a clock round a missed ordinary object also just falls, so the state stays 0.
        land(Phone.throwInto(canvas, 2));
        assertEquals(0, GameScreen.state);
        screen.clockRound = false;

        // Outside a clock round a miss calls killJerry: state becomes 1 and one of three lives is
        // gone.
        land(Phone.throwInto(canvas, 2));
        assertEquals(1, GameScreen.state);
        assertEquals(2, Phone.field(screen, "lives"));
        // After the death the same level 0 starts again with an empty field.
        Phone.stepUntilState(canvas, 0, 500);
        assertEquals(0, GameScreen.level);
        assertEquals(0, screen.liveEnemies);
    }

    @Test
    public void bonusObjectsScoreForTheOthersFreezeAndSteer() throws Exception
    {
        GameCanvas canvas = clearedLevel(2);
        GameScreen screen = Phone.screen(canvas);
        for (int i = 0; i < 3; i++) {
            Phone.throwInto(canvas, 2);
        }
        Enemy bonus = Phone.throwInto(canvas, 8);
        // With Jerry on 54 the bonus is caught at its first landing, so it is collected and freed
        // instead of hopping on, and the three ordinary objects stay in play.
        screen.jerry.x = Phone.LANES[0];
        land(bonus);
        assertEquals(-1, bonus.status);
        assertEquals(750, GameScreen.score);
        assertEquals(3, screen.liveEnemies);

        // Freeze: objects move on every other tick for 7 s.
        clearField(canvas);
        Enemy other = Phone.throwInto(canvas, 2);
        land(Phone.throwInto(canvas, 7));
        assertEquals(7000, screen.freezeTime);
        int due = other.distanceToJerry();
        // During the freeze 10 steps advance the other object by only 5 ticks.
        Phone.steps(canvas, 10);
        assertEquals(due - 5, other.distanceToJerry());
        int ticks = 10;
        while (screen.freezeTime > 0) {
            Phone.steer(canvas);
            ticks++;
        }
        // 117 ticks of 60 ms is the first count to pass 7000 ms: 116 × 60 = 6960 and 117 × 60 =
        // 7020.
        assertEquals(117, ticks);

        // Stun: the autopilot, not the keys, catches the object left in the air.
        clearField(canvas);
        Enemy last = Phone.throwInto(canvas, 2);
        screen.jerry.x = Phone.LANES[2];
        screen.liveEnemies++;
        // The stun bonus is applied directly; plain steps with no keys must then bring the object
        // home for 100 points.
        screen.collectBonus(9, 0, 0);
        int score = GameScreen.score;
        for (int i = 0; i < 200 && last.status != -1; i++) {
            canvas.step();
        }
        assertEquals(0, GameScreen.state);
        assertEquals(score + 100, GameScreen.score);
    }

    @Test
    public void stepsAtLaneCountsTheHopsStillToComeAndBlocksTypeRefusesAClash() throws Exception
    {
        GameCanvas canvas = clearedLevel(0);
        GameScreen screen = Phone.screen(canvas);
        Enemy slow = Phone.throwInto(canvas, 2);
        int hop = slow.distanceToJerry();
        // Hops of one type have equal length, so lane 0 is one hop away and lane 2 three.
        assertEquals(hop, slow.stepsAtLane(Phone.LANES[0]));
        assertEquals(3 * hop, slow.stepsAtLane(Phone.LANES[2]));
        // The same type thrown now lands on each spot with it.
        assertFalse(slow.blocksType(2));

        screen.jerry.x = Phone.LANES[0];
        land(slow);
        // Once lane 0 is behind it, stepsAtLane gives -1 for that lane, and lane 1 is a whole hop
        // of 28 ticks away.
        assertEquals(-1, slow.stepsAtLane(Phone.LANES[0]));
        assertEquals(hop, slow.stepsAtLane(Phone.LANES[1]));
        // 28 - 14 updates leave 14 ticks to lane 1.
        for (int i = 0; i < hop - 14; i++) {
            slow.update();
        }
        // Type 3 thrown now would reach spot 54 3 ticks after this one reaches 97; 4 are needed.
        assertTrue(slow.blocksType(3));
        // With 13 ticks left to lane 1, type 3's 17-tick hop gives |17 - 13| = 4, which is not
        // below 4 × |0 - 1|, and no other pair of lanes is close.
        slow.update();
        assertFalse(slow.blocksType(3));
        // A new Enemy starts free, with status -1, so it heads for no lane.
        assertEquals(-1, new Enemy(screen).distanceToJerry());
    }

    /** Starts Tom's next throw at spot 54, with nothing else thrown. */
    private static void tomThrowsAt54(GameCanvas canvas, GameScreen screen) throws Exception
    {
        Phone.set(screen, "tomTimer", 1);
        Phone.stepUntilPhase(canvas, 0);
        Phone.set(screen, "laneX", Phone.LANES[0]);
    }

    @Test
    public void tomWaitsForHisSpotToClearAndHisThrowBurstsWhenCaughtAndHitsWhenNot() throws Exception
    {
        GameCanvas canvas = clearedLevel(3);
        GameScreen screen = Phone.screen(canvas);
        Phone.set(screen, "maxEnemies", 0);
        tomThrowsAt54(canvas, screen);
        Phone.stepUntilPhase(canvas, 1);
        Enemy due = Phone.throwInto(canvas, 2);
        int held = 0;
        while ((int) Phone.field(screen, "tomPhase") == 1) {
            Phone.steer(canvas);
            held++;
        }
        assertTrue(held > 14);
        assertTrue(Math.abs(20 - due.stepsAtLane(Phone.LANES[0])) >= 14);

        // Jerry waits at 54 for Tom's object, then follows the other one.
        while ((int) Phone.field(screen, "tomPhase") == 2) {
            Phone.moveToward(canvas, Phone.LANES[0]);
        }
        assertEquals(-1, Phone.field(screen, "hitTimer"));
        while (due.status != -1) {
            Phone.steer(canvas);
        }
        assertEquals(0, GameScreen.state);

        Phone.stepUntilPhase(canvas, -1);
        tomThrowsAt54(canvas, screen);
        while ((int) Phone.field(screen, "tomPhase") != 3) {
            canvas.step();
        }
        assertEquals(-2, Phone.field(screen, "hitTimer"));
        // Moving Jerry onto spot 54 while hitTimer is -2 costs a life at the next step.
        Phone.press(canvas, javax.microedition.lcdui.Canvas.LEFT);
        Phone.steps(canvas, 1);
        assertEquals(1, GameScreen.state);
        assertEquals(2, Phone.field(screen, "lives"));

        // Jerry steps in as Tom's object lands and catches a stun bonus there: the autopilot,
        // with nothing else near, takes him out of the flashing spot.
        Phone.stepUntilState(canvas, 0, 500);
        clearField(canvas);
        Phone.set(screen, "maxEnemies", 0);
        tomThrowsAt54(canvas, screen);
        Phone.stepUntilPhase(canvas, 2);
        while ((int) Phone.field(screen, "bodyY") + (int) Phone.field(screen, "fallY") + 5 <= 187) {
            Phone.moveToward(canvas, Phone.LANES[1]);
        }
        Enemy far = Phone.throwInto(canvas, 2);
        Phone.press(canvas, javax.microedition.lcdui.Canvas.LEFT);
        assertEquals(-2, Phone.field(screen, "hitTimer"));
        screen.liveEnemies++;
        screen.collectBonus(9, 0, 0);
        Phone.steps(canvas, 4);
        assertEquals(0, GameScreen.state);
        assertEquals(Phone.LANES[1], screen.jerry.x);
        assertTrue(far.distanceToJerry() > 10);
    }
}
