import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet
{
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The names of the keys that move Jerry left and right, as the canvas gives them.
     */
    public static String[] keyNames;

    private static Player player;

    private GameCanvas canvas;

    protected final void startApp()
    {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp()
    {
        GameCanvas.pauseRequested = true;
    }

    protected final void destroyApp(boolean unconditional)
    {
        if (player != null) {
            player.close();
        }
    }

    /**
     * Stops the current track and plays /m<track>.mid; 1 menu and level play, 2 clock round, 3
     * round end, 4 life lost. Without sound the game goes on silent.
     */
    public static final void playMusic(int track, boolean loop)
    {
        try {
            if (player != null) {
                player.close();
            }
            InputStream stream = App.class.getResourceAsStream(new StringBuffer().append("/m").append(track).append(".mid").toString());
            player = Manager.createPlayer(stream, "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }
}
