/**
 * One object that Nibbles throws. It hops to Jerry's three spots in turn, then into the box.
 * status: -1 free; 0, 1, 2 heading for that lane; 3 heading for the box; 4 missed and falling.
 */
public final class Enemy extends Sprite
{
    /**
     * Frames shown per type, one every fourth tick.
     */
    public static final int[][] frameSequence =
    {
        {0, 1, 2, 3},
        {0, 1, 2, 3},
        {0, 1, 2, 3},
        {0, 1, 2, 3},
        {0, 1, 2, 3},
        {0, 1, 2, 3},
        {0, 1, 0, 1},
        {0, 1, 2, 1},
        {0, 1, 2, 1},
        {0, 1, 2, 1}
    };

    /**
     * Ticks a hop lasts, per type. Type 2, the only one of level 0, is the slowest.
     */
    private static final int[] hop = {25, 23, 28, 17, 21, 19, 25, 25, 25, 25};

    // Jerry's spots, 54, 97 and 140 px, and the box, 160 px; 10-bit fixed point.
    private static final int[] landingX = {55296, 99328, 143360, 163840};

    private GameScreen screen;

    private int type;

    private int ticksLeft;

    public Enemy(GameScreen screen)
    {
        this.screen = screen;
        status = -1;
    }

    public final void spawn(Bitmap[] frames, int type)
    {
        this.frames = frames;
        this.type = type;
        offset = frames[0].width >> 1;
        frame = frameSequence[type][GameCanvas.tick >> 2 & 3];
        x = screen.nibbles.x;
        y = screen.nibbles.y - (screen.nibbles.frames[0].height >> 1 << 10);
        startHop(0);
    }

    /**
     * Aims the next hop so that after hop[type] ticks of x += vx, vy += 1024, y += vy it ends on
     * the lane's x with the bottom at holeY, or on the floor inside the box.
     */
    private final void startHop(int lane)
    {
        int targetY = lane == 3 ? 217088 : screen.holeY;

        status = lane;
        ticksLeft = hop[type];
        vx = (landingX[lane] - x) / ticksLeft;
        vy = (targetY - y) / ticksLeft - (ticksLeft + 1) * 512;
    }

    public final void update()
    {
        frame = frameSequence[type][GameCanvas.tick >> 2 & 3];
        x += vx;
        vy += 1024;
        y += vy;

        if (status == 4) {
            // a miss falls to the floor, as updateFall, and is gone
            if (y >= 217088 - (screen.shadow.height >> 1 << 10)) {
                status = -1;
                screen.liveEnemies--;
            }
            return;
        }
        if (--ticksLeft > 0) {
            return;
        }
        x = landingX[status];
        if (status == 3) {
            GameScreen.score += 100;
            status = -1;
            screen.onEnemyCaught();
            return;
        }
        y = screen.holeY;
        if (screen.jerry.x == x) {
            screen.startCatch();
            if (type >= 7) {
                status = -1;
                screen.collectBonus(type, x, y);
            } else {
                startHop(status + 1);
            }
        } else if (type >= 7 || screen.clockRound) {
            status = 4;
        } else {
            screen.killJerry(true);
        }
    }

    /**
     * Ticks left to the lane of the current hop, or -1 when it heads for no lane.
     */
    public final int distanceToJerry()
    {
        return status >= 0 && status <= 2 ? ticksLeft : -1;
    }

    /**
     * Ticks until it reaches the lane at x (fixed point), or -1 once past it.
     */
    public final int stepsAtLane(int x)
    {
        int lane = 0;

        while (lane < 2 && landingX[lane] != x) {
            lane++;
        }
        if (distanceToJerry() == -1 || lane < status) {
            return -1;
        }
        return ticksLeft + (lane - status) * hop[type];
    }

    /**
     * True when an object of newType, spawned now, would land on one lane too close in time to a
     * landing of this one on another: lanes i and j need 4 × |i - j| ticks between them.
     */
    public final boolean blocksType(int newType)
    {
        for (int j = 0; j < 3; j++) {
            int steps = stepsAtLane(landingX[j]);

            for (int i = 0; steps != -1 && i < 3; i++) {
                if (Math.abs((i + 1) * hop[newType] - steps) < 4 * Math.abs(i - j)) {
                    return true;
                }
            }
        }
        return false;
    }
}
