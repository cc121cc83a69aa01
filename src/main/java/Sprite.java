import javax.microedition.lcdui.Graphics;

/**
 * x and y are 10-bit fixed point: x is the anchor, offset pixels right of the left edge, and y
 * the bottom.
 */
public class Sprite
{
    public Bitmap[] frames;

    public int frame;

    public int x, y;

    public int vx, vy;

    public int status;

    public int offset;

    Sprite()
    {
    }

    public Sprite(Bitmap[] frames)
    {
        this.frames = frames;
        offset = frames[0].width >> 1;
    }

    public final void draw(Graphics graphics)
    {
        frames[frame].draw(graphics, left(), (y >> 10) - frames[frame].height);
    }

    public final int left()
    {
        return (x >> 10) - offset;
    }

    public final int right()
    {
        return left() + frames[frame].width;
    }

    public final int centerX()
    {
        return left() + (frames[frame].width >> 1);
    }
}
