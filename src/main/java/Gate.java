import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The gate's keeper: a 17x48 box (y at the top) that stands at its place from /evn. GameScreen
 * sets phase to 1 to start a fight and deals the player 120 on the tick elapsed reaches 5 in
 * phase 3.
 */
public final class Gate extends Sprite2 {

    /**
     * 0 is idle, 1 faces the player and waits, 2 winds up and 3 is the blow. Any other value runs
     * as idle through the switch's default.
     */
    public int phase = 0;
    public boolean visible = false;
    /**
     * Ticks since the current animation began, like Doctor's elapsed; it is 5 on exactly one tick
     * of each pass of animation 3, the tick the blow lands.
     */
    public int elapsed = 0;
    /**
     * This indexes ANIM_SEQUENCES and FRAME_DURATIONS. It starts at 0 with stepCount 1 to match
     * animation 0, which has one step.
     */
    private int animation = 0;
    private int stepCount = 1;
    private int step = 0;
    private int tick = 0;

    /**
     * How far the player's centre may be from the gate's centre for the blow to reach: half the
     * box plus the 22 px of the fist (region 4).
     */
    private static final int REACH = 30;

    // source x, source y, width, height, offset x, offset y; drawn facing left
    private static final int[][] FRAME_RECTS = {
        {0, 0, 17, 48, 0, 0},
        {17, 0, 17, 48, 0, 0},
        {34, 0, 19, 48, 0, 0},
        {53, 0, 17, 48, 0, 0},
        {53, 48, 22, 6, -22, 14}
    };

    /**
     * Each animation is a list of steps, and each step lists FRAME_RECTS indices drawn together as
     * one pose: 0 idle, 1 guard up, 2 wind-up, 3 the blow with the fist out.
     */
    private static final int[][][] ANIM_SEQUENCES = {
        {{0}},
        {{0}, {1}},
        {{1}, {2}},
        {{2}, {3, 4}, {1}}
    };

    /**
     * Ticks per step, shaped like ANIM_SEQUENCES. Animation 3 shows the fist on ticks 3 to 6 of
     * its 10, so elapsed 5 falls inside it.
     */
    private static final int[][] FRAME_DURATIONS = {
        {10},
        {2, 3},
        {3, 4},
        {3, 4, 3}
    };

    /**
     * One image is shared by every Gate and loaded once. A failed load leaves imageLoaded false,
     * so the next Gate constructed tries again.
     */
    private static Image image;
    private static boolean imageLoaded = false;

    public Gate(int x, int y) {
        super();
        setBounds(x, y, 17, 48);
        // Facing 2 is the sheet's own direction; render mirrors any other facing.
        setFacing(2);
        loadImage();
    }

    private static void loadImage() {
        if (imageLoaded) {
            return;
        }
        try {
            image = Image.createImage("/gate.png");
            imageLoaded = true;
        } catch (Exception e) {
        }
    }

    /**
     * The animation resets only when it changes, so calling this every update does not restart it.
     */
    private void setAnimation(int anim) {
        if (anim != animation) {
            animation = anim;
            stepCount = ANIM_SEQUENCES[animation].length;
            step = 0;
            tick = 0;
            // elapsed restarts with the animation, so the tick-5 blow in phase 3 counts from the
            // start of animation 3.
            elapsed = 0;
        }
    }

    /**
     * Returns true once, on the tick the last step ends and the sequence wraps; elapsed counts
     * ticks since the sequence began.
     */
    private boolean advanceFrame() {
        // Example for animation 3 (3, 4, 3 ticks): calls 1 to 3 show step 0, and calls 4 to 7 show
        // step 1 with the fist. Calls 8 to 10 show step 2, and call 10 wraps and returns true.
        tick++;
        elapsed++;
        if (tick >= FRAME_DURATIONS[animation][step]) {
            tick = 0;
            if (++step >= stepCount) {
                step = 0;
                elapsed = 0;
                return true;
            }
        }
        return false;
    }

    public final void update(int roomX, int roomY, int playerX, boolean playerDead) {
        // When off the current room it is marked invisible and nothing else updates.
        if (!Collision.intersects(roomX * 176, roomY * 224, 176, 224, getX(), getY(), getWidth(), getHeight())) {
            visible = false;
            return;
        }
        visible = true;
        // A dead player is never attacked: any fight drops back to idle.
        if (playerDead && phase != 0) {
            phase = 0;
        }
        // getWidth() / 2 is 8 for the 17-px box, so near spans from 30 px left to 30 px right of x
        // + 8.
        boolean near = Math.abs(playerX - (getX() + getWidth() / 2)) <= REACH;
        // The flow is 1 to 2 to 3 to 0; 1 waits until the player is in reach, and 2 and 3 go back
        // to 1 if the player leaves it before the blow lands.
        switch (phase) {
            default: {
                setAnimation(0);
                advanceFrame();
                break;
            }
            case 1: {
                // It faces by player position, using facing 2 when the player is left of its
                // centre; the facing is kept through the wind-up and the blow.
                setFacing(playerX < getX() + getWidth() / 2 ? 2 : 0);
                setAnimation(1);
                // Reaching the player does not cut the guard-up short: phase 2 starts only when a
                // 5-tick pass ends with the player in reach.
                if (advanceFrame() && near) {
                    phase = 2;
                    setAnimation(2);
                }
                break;
            }
            case 2: {
                if (!near) {
                    phase = 1;
                    setAnimation(1);
                    break;
                }
                setAnimation(2);
                if (advanceFrame()) {
                    phase = 3;
                    setAnimation(3);
                }
                break;
            }
            case 3: {
                // From elapsed 5 on the blow has landed, so leaving reach no longer cancels it and
                // the animation plays to its end.
                if (!near && elapsed < 5) {
                    phase = 1;
                    setAnimation(1);
                    break;
                }
                setAnimation(3);
                if (advanceFrame()) {
                    // After one blow the gate stays idle until GameScreen sets phase 1 again.
                    phase = 0;
                    setAnimation(0);
                }
                break;
            }
        }
    }

    public final void render(Graphics g, int roomX, int roomY) {
        if (!visible) {
            return;
        }
        // step is always inside the current animation's steps, because setAnimation and
        // advanceFrame reset it to 0.
        int[] parts = ANIM_SEQUENCES[animation][step];
        for (int i = 0; i < parts.length; ++i) {
            int[] r = FRAME_RECTS[parts[i]];
            // An exception from one part only skips that part; the other parts still draw.
            try {
                // Mirroring keeps each part's distance from the box. The fist (offset -22, 22
                // wide) is drawn at x - 22 when facing 2, and at x - (-22 + 22 - 17) = x + 17
                // otherwise, just past the box's right edge.
                if (getFacing() == 2) {
                    g.drawRegion(image, r[0], r[1], r[2], r[3], 0, getX() + r[4] - roomX * 176, getY() - roomY * 224 + r[5] - 16, 0);
                } else {
                    // mirrored (transform 2) about the box when facing right
                    g.drawRegion(image, r[0], r[1], r[2], r[3], 2, getX() - (r[4] + r[2] - getWidth()) - roomX * 176, getY() - roomY * 224 + r[5] - 16, 0);
                }
            } catch (Exception e) {
            }
        }
    }
}
