/*
 * Launches the MIDlet in an emulator through Phone and waits for the canvas loop to tick. It then
 * checks the screen size, that the selected menu item is drawn in red, and that choosing Exit
 * stops the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class AppTest
{
    @Test
    public void startShowsTheMenuAndExitEndsTheMidlet() throws Exception
    {
        Phone.emulator("--appclassloader", "system", "App").initMIDlet(true);
        long start = System.currentTimeMillis();
        // Waits up to 5 s for three ticks, so the menu request set by the constructor has been
        // handled.
        while (GameCanvas.tick < 3 && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(20);
        }
        GameCanvas canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        assertEquals(0, GameCanvas.pendingScreen);
        // The selected item, Play, stands in red under the menu's background.
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] row = new int[176 * 24];
        // Rows 60 .. 83 hold item 0, which paintMenu draws at y 60 in 0xD82E39 while it is
        // selected.
        image.getRGB(row, 0, 176, 0, 60, 176, 24);
        int red = 0;
        for (int pixel : row) {
            if ((pixel & 0xFFFFFF) == 0xD82E39) {
                red++;
            }
        }
        assertTrue(red > 20);

        // Exit is one up from Play; the loop stops.
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        // A press only becomes a key at the next step, so the sleeps let the loop act on each
        // press.
        Thread.sleep(200);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Thread.sleep(300);
        int tick = GameCanvas.tick;
        Thread.sleep(300);
        // Each tick takes at least 60 ms, so a running loop would add up to five ticks in 300 ms.
        assertEquals(tick, GameCanvas.tick);
    }
}
