import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's default device set up as Headless does, and a GameCanvas stepped tick by tick
 * instead of by its thread.
 */
final class Phone
{
    static final int[] LANES = {55296, 99328, 143360};

    private static Common device;

    static Common emulator(String... args) throws Exception
    {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List<String> params = new ArrayList<>();
        params.add("--rms");
        params.add("memory");
        for (String arg : args) {
            params.add(arg);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return emulator;
    }

    /** A canvas as App makes it, past its first tick: the menu. */
    static GameCanvas canvas() throws Exception
    {
        if (device == null) {
            device = emulator();
        }
        GameCanvas canvas = new GameCanvas(new App());
        canvas.step();
        return canvas;
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, int value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }

    /** Nibbles throws type into the first free slot, as GameScreen.spawnAt does. */
    static Enemy throwInto(GameCanvas canvas, int type) throws Exception
    {
        for (Enemy enemy : enemies(canvas)) {
            if (enemy.status == -1) {
                enemy.spawn(new Bitmap("obj" + type + ".png").splitCells(25, 25), type);
                screen(canvas).liveEnemies++;
                return enemy;
            }
        }
        return null;
    }

    /** The game screen the canvas runs, null while the menu shows. */
    static GameScreen screen(GameCanvas canvas) throws Exception
    {
        return (GameScreen) field(canvas, "screen");
    }

    static Enemy[] enemies(GameCanvas canvas) throws Exception
    {
        return (Enemy[]) field(screen(canvas), "enemies");
    }

    /** Presses a game action (Canvas.LEFT ...) or, below 0, that key code, then ticks. */
    static void press(GameCanvas canvas, int key)
    {
        canvas.keyPressed(key < 0 ? key : canvas.getKeyCode(key));
        canvas.step();
    }

    static void steps(GameCanvas canvas, int ticks)
    {
        while (ticks-- > 0) {
            canvas.step();
        }
    }

    /** Ticks until the game screen reaches state, at most limit ticks. */
    static void stepUntilState(GameCanvas canvas, int state, int limit)
    {
        while (GameScreen.state != state && limit-- > 0) {
            canvas.step();
        }
    }

    /** Ticks until Tom's throw reaches phase (GameScreen.tomPhase), at most 1000 ticks. */
    static void stepUntilPhase(GameCanvas canvas, int phase) throws Exception
    {
        for (int i = 0; i < 1000 && (int) field(screen(canvas), "tomPhase") != phase; i++) {
            canvas.step();
        }
    }

    /** The menu's Play from the given level, up to the first tick of play. */
    static GameScreen play(GameCanvas canvas, int level) throws Exception
    {
        GameCanvas.selectedLevel = level;
        press(canvas, Canvas.FIRE);
        GameScreen screen = screen(canvas);
        stepUntilState(canvas, 0, 200);
        return screen;
    }

    /** One tick as a player: one press toward the spot of the object due there first. */
    static void steer(GameCanvas canvas) throws Exception
    {
        Enemy next = null;
        for (Enemy enemy : enemies(canvas)) {
            if (enemy.distanceToJerry() != -1 && (next == null || enemy.distanceToJerry() < next.distanceToJerry())) {
                next = enemy;
            }
        }
        moveToward(canvas, next == null ? screen(canvas).jerry.x : LANES[next.status]);
    }

    /** One tick, with one press toward the spot at x. */
    static void moveToward(GameCanvas canvas, int x) throws Exception
    {
        int jerry = screen(canvas).jerry.x;
        if (jerry != x) {
            canvas.keyPressed(canvas.getKeyCode(jerry > x ? Canvas.LEFT : Canvas.RIGHT));
        }
        canvas.step();
    }
}
