/*
 * Holds one door's position, image frame, open state and paired-door index. It draws the door with
 * a small indicator sprite only when the door overlaps the camera's screen cell. The door image is
 * loaded once and shared by all doors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Door {

    public static Image image;
    public static boolean imageLoaded = false;
    private int x;
    private int y;
    private int frame;
    private boolean open;
    private int pairedDoor;
    public Sprite indicator;

    private static void loadImage() {
        if (imageLoaded) {
            return;
        }
        try {
            image = Image.createImage("/doors.png");
            imageLoaded = true;
        } catch (Exception e) {
        }
    }

    public Door(int x, int y, int frame, boolean open, int pairedDoor, int cursorMode) {
        super();
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.pairedDoor = pairedDoor;
        this.open = open;
        // The indicator sits 12 px right of and 6 px above the door's corner.
        this.indicator = new Sprite(8, x + 12, y - 6);
        this.indicator.setState(cursorMode);
        loadImage();
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public static int getWidth() {
        return 32;
    }

    public static int getHeight() {
        return 64;
    }

    public final int getPairedDoor() {
        return pairedDoor;
    }

    public final boolean isOpen() {
        return open;
    }

    public final void setOpen(boolean open) {
        this.open = open;
    }

    public final boolean contains(int px, int py) {
        // Strict comparisons exclude points on the edges.
        if (px > getX() && px < getX() + getWidth() && py > getY() && py < getY() + getHeight()) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics g, int camX, int camY) {
        try {
            if (Collision.intersects(getX(), getY(), getWidth(), getHeight(), camX * 176, camY * 224, 176, 224)) {
                // each frame has an open and a closed image side by side
                int srcX = 2 * frame * getWidth();
                // For example, frame 1 closed is read from x 2 * 1 * 32 + 32 = 96.
                if (!open) {
                    srcX += getWidth();
                }
                g.drawRegion(image, srcX, 0, getWidth(), getHeight(), 0, getX() - camX * 176,
                        getY() - camY * 224 - 16, 0);
                // The indicator is drawn only when the door itself is in view.
                this.indicator.draw(g, camX, camY);
            }
        } catch (Exception e) {
        }
    }
}
