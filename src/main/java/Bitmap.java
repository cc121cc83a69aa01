import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one frame of a sheet: the sheet plus where the frame sits in it.
 */
public final class Bitmap
{
    private Image image;

    private int sourceX, sourceY;

    public int width, height;

    public Bitmap(String name)
    {
        byte[] data = (byte[]) GameCanvas.resources.get(name);

        image = Image.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();
    }

    private Bitmap(Image image, int sourceX, int sourceY, int width, int height)
    {
        this.image = image;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.width = width;
        this.height = height;
    }

    /**
     * n frames side by side, each width / n.
     */
    public final Bitmap[] split(int n)
    {
        return splitCells(width / n, height);
    }

    /**
     * Cells of w × h, row by row.
     */
    public final Bitmap[] splitCells(int w, int h)
    {
        int columns = width / w;
        Bitmap[] cells = new Bitmap[columns * (height / h)];

        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Bitmap(image, sourceX + i % columns * w, sourceY + i / columns * h, w, h);
        }
        return cells;
    }

    /**
     * Clips to this frame at x, y and leaves the clip set.
     */
    public final void draw(Graphics graphics, int x, int y)
    {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws under the clip already set.
     */
    public final void drawDirect(Graphics graphics, int x, int y)
    {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
