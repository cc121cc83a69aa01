/*
 * Runs the game on one full-screen canvas driven by its own thread: run calls step and then
 * repaints, at most once every 60 ms, and step drives the menu, the pause dialog or the current
 * GameScreen. Key presses arrive on the UI thread in pressed, and each step moves them into keys,
 * so isKeyPressed and anyKeyPressed report what was pressed since the previous tick. Static fields
 * hold state that other classes read or set, such as tick, pendingScreen, level progress and the
 * loaded resources. The dialog fields animate a box that opens and closes over six ticks, through
 * openDialog, updateDialog, dismissDialog and drawLines.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Counts steps since launch; Enemy uses tick >> 2 & 3 to pick a frame, so its animation
     * changes every fourth tick.
     */
    public static int tick;

    /**
     * The screen the loop switches to before the next tick; 40 is the menu, 0 none.
     */
    public static int pendingScreen;

    /**
     * Raised by App.pauseApp and hideNotify and cleared by pause; step itself does not read it.
     */
    public static boolean pauseRequested;

    /**
     * Highest level unlocked: read from the first byte of record 1 of store TJ2 at construction,
     * and written back by save.
     */
    public static int maxLevel;
    public static int selectedLevel;

    /**
     * Maps a file name to its bytes; loadResources fills it and the Bitmap constructor looks
     * images up in it.
     */
    static Hashtable resources = new Hashtable();

    private static Random random = new Random();

    // Key bits: pressed since the last tick, and those the current tick sees.
    private static int pressed;
    /**
     * keyPressed writes pressed, and step copies it here and clears it, so a press between ticks
     * is seen for exactly one tick.
     */
    private static int keys;

    /**
     * 0 opening, 2 open, 1 closing, 3 closed.
     */
    public int dialogState = 3;

    /**
     * Full size of the box, reached when dialogStep is 6.
     */
    private int dialogWidth;
    private int dialogHeight;

    // How far open the dialog is, 0 .. 6 ticks.
    private int dialogStep;

    /**
     * Kept so the menu's exit item can end the MIDlet.
     */
    private App app;

    // null while the menu shows.
    private GameScreen screen;

    /**
     * While true, step animates the dialog instead of updating the screen.
     */
    private boolean paused;

    /**
     * 0 starts a GameScreen with argument 0 at selectedLevel, 1 steps selectedLevel, 2 starts a
     * GameScreen with argument 2, and 3 exits.
     */
    private int menuItem;

    /**
     * Cleared on exit, so run leaves its loop after the current tick.
     */
    private boolean running = true;

    public GameCanvas(App app)
    {
        this.app = app;
        // Index 0 holds the name of the LEFT key and index 1 that of RIGHT.
        App.keyNames = new String[]{getKeyName(getKeyCode(LEFT)), getKeyName(getKeyCode(RIGHT))};

        try {
            // Opened with false, so the store is not created; on a first run the call throws and
            // the catch leaves maxLevel as it was.
            RecordStore store = RecordStore.openRecordStore("TJ2", false);
            maxLevel = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // The menu starts on the highest level reached.
        selectedLevel = maxLevel;

        // Must run before the Bitmap constructors below, which look their bytes up in resources.
        loadResources("/res_1.bin");
        GameScreen.backdrop = new Bitmap("backdrop.png");
        GameScreen.horizon = new Bitmap("horizon.png");
        // Makes the first step drop any screen and start the menu music.
        pendingScreen = 40;
    }

    public final void run()
    {
        while (running) {
            long start = System.currentTimeMillis();

            step();
            repaint();
            // Blocks until paint has finished, so painting never overlaps the next step.
            serviceRepaints();

            // Sleeps whatever is left of 60 ms: a tick that took 45 ms sleeps 15, and one that
            // took more than 60 ms does not sleep.
            long rest = 60 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One 60 ms tick.
     */
    final void step()
    {
        // Takes the presses gathered since the last tick and starts gathering afresh.
        keys = pressed;
        pressed = 0;
        tick++;

        // Only the value 40 is handled here; it drops the screen and restarts track 1 on a loop.
        if (pendingScreen == 40) {
            pendingScreen = 0;
            screen = null;
            App.playMusic(1, true);
        }

        if (screen == null) {
            updateMenu();
        } else if (paused) {
            // While the box is open any key starts closing it; while it opens or closes it steps,
            // and the pause ends once it is fully closed.
            if (dialogState == 2) {
                if (anyKeyPressed()) {
                    dismissDialog();
                }
            } else if (updateDialog() && dialogState == 3) {
                paused = false;
            }
        } else {
            // 60 matches the tick length that run keeps.
            screen.update(60);
        }
    }

    protected final void paint(Graphics graphics)
    {
        // Assumes a 176 × 220 screen; Bitmap.draw leaves its clip set, so the full clip is
        // restored first.
        graphics.setClip(0, 0, 176, 220);

        if (screen == null) {
            paintMenu(graphics);
        } else {
            screen.paint(graphics);

            if (paused) {
                // Set again because the screen's drawing may leave a smaller clip.
                graphics.setClip(0, 0, 176, 220);
                // Centres the box vertically: with height 34, y = (220 - 34) >> 1 = 93.
                drawLines(graphics, new String[]{Text.strings[4]}, 220 - dialogHeight >> 1, 0, 1);
            }
        }
    }

    private final void updateMenu()
    {
        // Bit 8 moves up the list with wrap: (0 + 3) % 4 = 3, so up from the top item reaches the
        // last.
        if (isKeyPressed(8)) {
            menuItem = (menuItem + 3) % 4;
        } else if (isKeyPressed(16)) {
            menuItem = (menuItem + 1) % 4;
        } else if (isKeyPressed(32)) {
            if (menuItem == 0) {
                GameScreen.level = selectedLevel;
                screen = new GameScreen(this, 0);
            } else if (menuItem == 1) {
                // Cycles 0 .. maxLevel: with maxLevel 2, each fire gives 0, 1, 2, 0.
                selectedLevel = selectedLevel < maxLevel ? selectedLevel + 1 : 0;
            } else if (menuItem == 2) {
                screen = new GameScreen(this, 2);
            } else {
                // Stops the loop, closes the music player, then tells the platform the MIDlet has
                // ended.
                running = false;
                app.destroyApp(true);
                app.notifyDestroyed();
            }
        }
    }

    private final void paintMenu(Graphics graphics)
    {
        GameScreen.drawBackground(graphics, 0);

        for (int i = 0; i < 4; i++) {
            // Item 1 is string 1 formatted with the 1-based level as argument 0.
            String item = i == 1 ? Text.format(1, new String[]{Integer.toString(selectedLevel + 1)}) : Text.strings[i];

            graphics.setFont(i == menuItem ? App.titleFont : App.textFont);
            // The selected item is drawn in red in the larger bold font, and the others in white.
            graphics.setColor(i == menuItem ? 0xD82E39 : 0xFFFFFF);
            graphics.drawString(item, 88, 60 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Left, up, 4 and 2 set bit 8; right, down, 6 and 8 bit 16; fire and 5 bit 32; the soft keys
     * bit 256.
     */
    protected final void keyPressed(int keyCode)
    {
        int action = 0;

        // -6 and -7 are taken as the soft keys and set only bit 256.
        if (keyCode == -6 || keyCode == -7) {
            pressed |= 256;
            return;
        }
        try {
            // getGameAction throws for a code with no game action; action then stays 0 and only
            // the number-key tests apply.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // A code that matches more than one test sets only the first bit.
        if (action == LEFT || action == UP || keyCode == KEY_NUM4 || keyCode == KEY_NUM2) {
            pressed |= 8;
        } else if (action == RIGHT || action == DOWN || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
            pressed |= 16;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            pressed |= 32;
        }
    }

    protected final void hideNotify()
    {
        pauseRequested = true;
    }

    public static final boolean isKeyPressed(int bit)
    {
        return (keys & bit) != 0;
    }

    public static final boolean anyKeyPressed()
    {
        return keys != 0;
    }

    /**
     * Drops both the presses the current tick sees and those gathered since, so none of them acts
     * again.
     */
    public static final void clearKeys()
    {
        keys = 0;
        pressed = 0;
    }

    /**
     * 0 .. n - 1.
     */
    public static final int random(int n)
    {
        return random.nextInt(n);
    }

    /**
     * Stops updating the game and shows it under the "paused" dialog until a key is pressed.
     */
    public final void pause()
    {
        // Clears the request so it is acted on once, then opens a 166 × 34 box; from the next step
        // the dialog runs instead of the screen.
        pauseRequested = false;
        paused = true;
        openDialog(166, 34);
    }

    /**
     * Writes maxLevel into the record store name.
     */
    public static final void save(String name)
    {
        try {
            // true creates the store if it is missing.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = {(byte) maxLevel};

            // A new store gets its first record, which RMS numbers 1; later saves overwrite record
            // 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a pack from the jar: an int count, then for each file its UTF name, an int length and
     * the bytes.
     */
    public static final void loadResources(String path)
    {
        try {
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(path));

            // Reads count entries; any exception, such as a missing path, which gives a null
            // stream, or a short file, ends loading and keeps the entries already read.
            for (int count = in.readInt(); count-- != 0; ) {
                String name = in.readUTF();
                byte[] data = new byte[in.readInt()];

                in.readFully(data);
                // A repeated name replaces the earlier bytes.
                resources.put(name, data);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Lines no wider than width, broken at spaces and at "\n".
     */
    public static final String[] wrapText(String text, int width, Font font)
    {
        Vector lines = new Vector();
        int start = 0;

        // The <= test adds a final empty line for text that ends in "\n", and one empty line for
        // empty text: "a\n" gives "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            String line = "";
            int from = 0;

            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                if (space == -1) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(from, space);
                String joined = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();

                // A line is broken only when it already holds a word, so a single word wider than
                // width still gets a line to itself.
                if (line.length() != 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                from = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void openDialog(int width, int height)
    {
        dialogWidth = width;
        dialogHeight = height;
        // drawLines scales the box by dialogStep / 6, so it grows from nothing.
        dialogStep = 0;
        dialogState = 0;
    }

    /**
     * One step of opening or closing; true on the step that ends it.
     */
    public final boolean updateDialog()
    {
        // Opening counts dialogStep up and reports true when it reaches 6, and closing counts it
        // down to 0; in states 2 and 3 nothing changes.
        if (dialogState == 0 && ++dialogStep == 6) {
            dialogState = 2;
            return true;
        }
        if (dialogState == 1 && --dialogStep == 0) {
            dialogState = 3;
            return true;
        }
        return false;
    }

    public final void dismissDialog()
    {
        // Closing counts dialogStep down from where it stands, which is 6 when the box was fully
        // open.
        dialogState = 1;
    }

    /**
     * The box as far open as it is, centred on x 88 with its top at y; while open, lines first ..
     * first + count - 1 in textFont, 12 px a line under an 11 px margin.
     */
    public final void drawLines(Graphics graphics, String[] lines, int y, int first, int count)
    {
        // At step 3 of 6, the 166 × 34 pause box is 83 × 17.
        int width = dialogWidth * dialogStep / 6;
        int height = dialogHeight * dialogStep / 6;

        graphics.setColor(0x203060);
        graphics.fillRect(88 - (width >> 1), y, width, height);
        graphics.setColor(0xFFFFFF);
        // The outline is one pixel smaller than the fill, so it stays within the same area.
        graphics.drawRect(88 - (width >> 1), y, width - 1, height - 1);

        // Text appears only once the box is fully open.
        if (dialogState == 2) {
            graphics.setFont(App.textFont);
            for (int i = 0; i < count; i++) {
                graphics.drawString(lines[first + i], 88, y + 11 + i * 12, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
