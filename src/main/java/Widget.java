/** Abstract base class for UI widgets. */
public abstract class Widget {
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean visible = true;

    /**
     * Position starts at (0, 0) by field default; only the size is set here.
     */
    public Widget(int width, int height) {
        this.width  = width;
        this.height = height;
    }


    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }


    /**
     * Shifts relative to the current position, so (10, 20) moved by (5, -3) becomes (15, 17).
     */
    public final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }
}
