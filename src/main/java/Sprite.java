import javax.microedition.lcdui.Graphics;

/**
 * An animated widget cut from one image: frames are laid out left to right, then top to bottom.
 */
public class Sprite extends Widget {
    public ImageCache image;

    /** Frame numbers in play order; by default every frame of the image in order. */
    public int[] frameSequence;

    /** Index into frameSequence. */
    public int currentFrame;

    public int drawTransform;

    /**
     * draw doesn't use these. Frames are drawn with their top-left at posX, posY.
     */
    public int referenceX;
    public int referenceY;

    /** Collision box relative to the position; the whole frame by default. */
    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;

    public Sprite(ImageCache image, int frameWidth, int frameHeight) {
        super(frameWidth, frameHeight);
        this.image = image;
        setFrames(null);
        setBounds(0, 0, frameWidth, frameHeight);
    }

    /** Null restores the default sequence. Starts again at the first entry. */
    public final void setFrames(int[] sequence) {
        if (sequence == null) {
            // Only whole frames count: a 90 by 66 image of 30 by 33 frames gives 6, numbered row
            // by row.
            sequence = new int[(image.width / width) * (image.height / height)];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
        }
        frameSequence = sequence;
        currentFrame = 0;
    }

    public final void setFrame(int index) {
        // Not range checked. A bad index fails only when draw reads frameSequence.
        currentFrame = index;
    }

    public final int getFrame() {
        return currentFrame;
    }

    public final void nextFrame() {
        // Wraps to the first entry. An empty sequence would divide by zero here.
        currentFrame = (currentFrame + 1) % frameSequence.length;
    }

    /** 0 none, 2 mirror, 3 rotate 180: the drawRegion constants. */
    public void setTransform(int transform) {
        drawTransform = transform;
    }

    public final void setAnchor(int x, int y) {
        referenceX = x;
        referenceY = y;
    }

    public final void setBounds(int x, int y, int w, int h) {
        hitX = x;
        hitY = y;
        hitW = w;
        hitH = h;
    }

    /** Collision boxes overlap, edges that only touch excluded; only when both are visible. */
    public final boolean collidesWith(Sprite s, boolean pixelLevel) {
        // pixelLevel is never read. Only the boxes are compared.
        if (!s.visible || !visible) return false;
        int left = posX + hitX;
        int top = posY + hitY;
        int otherLeft = s.posX + s.hitX;
        int otherTop = s.posY + s.hitY;
        // Boxes at x 0 and 10, the first 10 wide, share an edge and don't collide.
        return otherLeft < left + hitW && otherTop < top + hitH && otherLeft + s.hitW > left && otherTop + s.hitH > top;
    }

    public final void draw(Graphics g) {
        if (!visible) return;
        int frame = frameSequence[currentFrame];
        // With 3 columns of 30 by 33, frame 4 is cut from 30, 33.
        int columns = image.width / width;
        image.drawRegion(g, (frame % columns) * width, (frame / columns) * height, width, height, drawTransform, posX, posY, Graphics.TOP | Graphics.LEFT);
    }
}
