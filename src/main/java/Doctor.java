/*
 * Animates and draws a figure built from parts of one shared image, driven by a phase state
 * machine that update advances once per call. Each animation is a list of frames and each frame a
 * list of part indices into FRAME_RECTS, with FRAME_DURATIONS giving the ticks per frame.
 * advanceFrame steps through these and reports when the animation wraps. Phase 1 plays into the
 * looping phase 3, which returns through phase 2 to idle phase 0 when the caller allows, and zero
 * health forces phase 4 followed by the resting phase 5. update must be called before render,
 * because update sets visible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Doctor extends Sprite2 {

    /**
     * Set by callers as well as by update. Only phases 1 to 4 advance the animation.
     */
    public int phase = 0;
    private int animation = 0;
    private int frameCount = 1;
    private int frame = 0;
    private int tick = 0;
    /**
     * Ticks since the current animation started, reset on each wrap; phase 3 uses it to time a
     * sound.
     */
    public int elapsed = 0;

    // source x, source y, width, height, offset x, offset y
    private static final int[][] FRAME_RECTS = {
        {0, 0, 15, 48, 0, 0},
        {15, 0, 21, 48, -6, 0},
        {36, 0, 13, 48, 1, 0},
        {49, 0, 21, 48, -4, 0},
        {70, 0, 25, 41, 0, 7},
        {0, 48, 41, 27, 0, 21},
        {41, 48, 49, 10, 0, 38},
        {73, 58, 22, 8, -21, 7},
        {55, 58, 6, 18, 14, 10},
        {41, 58, 14, 16, -13, -1},
        {61, 58, 8, 15, 14, 11},
        {69, 68, 3, 1, -23, 5}
    };

    /**
     * Indexed by animation, then frame, then part. For example, animation 3 frame 1 draws parts 2,
     * 9, 10 and 11 together.
     */
    private static final int[][][] ANIM_SEQUENCES = {
        {{0}},
        {{0}, {1}, {2, 7, 8}},
        {{2, 7, 8}, {1}, {0}},
        {{2, 7, 8}, {2, 9, 10, 11}, {2, 7, 8}},
        {{3}, {4}, {5}},
        {{6}}
    };

    /**
     * Has the same shape as ANIM_SEQUENCES by animation and frame. For example, animation 1 lasts
     * 2 + 3 + 2 = 7 ticks.
     */
    private static final int[][] FRAME_DURATIONS = {
        {10},
        {2, 3, 2},
        {2, 3, 2},
        {2, 3, 10},
        {4, 4, 4},
        {10}
    };

    /**
     * Positioned by updateBubble and drawn after the body whenever the figure is visible.
     */
    private Sprite effect = new Sprite(0);
    public boolean visible = false;
    private static Image image;
    /**
     * Shared by every instance. A failed load leaves it false, so the next constructor tries
     * again.
     */
    private static boolean imageLoaded = false;
    public boolean dead = false;
    public int health = 40;

    public Doctor() {
        super();
        loadImage();
    }

    private static void loadImage() {
        if (imageLoaded) {
            return;
        }
        try {
            image = Image.createImage("/doc.png");
            imageLoaded = true;
        } catch (Exception e) {
        }
    }

    public final void reset(int x, int y) {
        setBounds(x, y, 1, 1);
        setFacing(2);
        dead = false;
        health = 40;
        phase = 0;
        setAnimation(0);
    }

    private void setAnimation(int anim) {
        // Only a real change restarts the animation, so the phase code can call this every tick
        // without losing progress.
        if (anim != animation) {
            animation = anim;
            frameCount = ANIM_SEQUENCES[animation].length;
            frame = 0;
            tick = 0;
            elapsed = 0;
        }
    }

    /**
     * The bubble is placed 15 px further right unless the doctor faces 2, and 16 px lower
     * when the flag is false.
     */
    public final void updateBubble(boolean visible) {
        if (visible) {
            if (getFacing() == 2) {
                effect.setActive(true, getX(), getY() + 10);
            } else {
                effect.setActive(true, getX() + 15, getY() + 10);
            }
        } else if (getFacing() == 2) {
            effect.setActive(true, getX(), getY() + 26);
        } else {
            effect.setActive(true, getX() + 15, getY() + 26);
        }
    }

    private boolean advanceFrame() {
        tick++;
        elapsed++;
        // Returns true only on the tick that wraps past the last frame. For example, animation 4
        // with durations {4, 4, 4} wraps on its 12th call.
        if (tick >= FRAME_DURATIONS[animation][frame]) {
            tick = 0;
            if (++frame >= frameCount) {
                frame = 0;
                elapsed = 0;
                return true;
            }
        }
        return false;
    }

    public final void update(int camX, int camY, int playerX, boolean canHide) {
        // The figure counts as visible only while its box, sized from the first Prisoner entry,
        // overlaps the camera's 176 by 224 screen cell. Off screen, its phase and frame do not
        // change.
        if (!Collision.intersects(camX * 176, camY * 224, 176, 224, getX(), getY(), Prisoner.widths[0], Prisoner.heights[0])) {
            visible = false;
            return;
        }
        visible = true;
        if (!dead) {
            // He faces by player position, using facing 2 when the player is left of x+7; the
            // facing is frozen once he is dead.
            setFacing(playerX < getX() + 7 ? 2 : 0);
        }
        // Zero health starts the death sequence once; phases 4 and 5 are never entered again from
        // here.
        if (health <= 0 && phase != 4 && phase != 5) {
            phase = 4;
            dead = true;
        }
        switch (phase) {
            // Phases 0 and 5 land here and hold their current frame.
            default: {
                break;
            }
            case 1: {
                setAnimation(1);
                if (advanceFrame()) {
                    phase = 3;
                    setAnimation(3);
                    break;
                }
                break;
            }
            case 2: {
                setAnimation(2);
                if (advanceFrame()) {
                    phase = 0;
                    setAnimation(0);
                    break;
                }
                break;
            }
            case 3: {
                setAnimation(3);
                // Checked before advancing, so the sound fires on the fourth update of each
                // 15-tick cycle.
                if (elapsed == 3) {
                    GameScreen.soundManager.seek(11);
                }
                // If the cycle wraps while canHide is false, the loop just starts over.
                if (advanceFrame() && canHide) {
                    phase = 2;
                    setAnimation(2);
                    break;
                }
                break;
            }
            case 4: {
                setAnimation(4);
                // Once the three frames of animation 4 finish, the single-frame animation 5 takes
                // over and is never advanced.
                if (advanceFrame()) {
                    setAnimation(5);
                    phase = 5;
                    break;
                }
                break;
            }
        }
    }

    public final void render(Graphics g, int camX, int camY) {
        if (!visible) {
            return;
        }
        // Phases 0 and 3 draw every part unmirrored; other phases draw only the first part,
        // mirrored unless the facing is 2.
        if (phase == 0 || phase == 3) {
            // Screen position is the part's offset from the figure, minus the camera cell origin,
            // raised by 16 px.
            for (int i = 0; i < ANIM_SEQUENCES[animation][frame].length; ++i) {
                try {
                    g.drawRegion(image, FRAME_RECTS[ANIM_SEQUENCES[animation][frame][i]][0], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][i]][1], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][i]][2], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][i]][3], 0, getX() + FRAME_RECTS[ANIM_SEQUENCES[animation][frame][i]][4] - camX * 176, getY() - camY * 224 + FRAME_RECTS[ANIM_SEQUENCES[animation][frame][i]][5] - 16, 0);
                } catch (Exception e) {
                }
            }
        } else {
            // Drawing failures, such as an image that never loaded, are swallowed.
            try {
                // Transform 2 is the MIDP mirror transform. When mirrored, a part's x offset is
                // reflected across the first Prisoner width, so part 3 (offset -4, width 21) lands
                // at x - 17 + that width.
                if (getFacing() == 2) {
                    g.drawRegion(image, FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][0], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][1], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][2], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][3], 0, getX() + FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][4] - camX * 176, getY() - camY * 224 + FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][5] - 16, 0);
                } else {
                    // mirrored when facing the other way
                    g.drawRegion(image, FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][0], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][1], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][2], FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][3], 2, getX() - (FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][4] + FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][2] - Prisoner.widths[0]) - camX * 176, getY() - camY * 224 + FRAME_RECTS[ANIM_SEQUENCES[animation][frame][0]][5] - 16, 0);
                }
            } catch (Exception e) {
            }
        }
        // The bubble is drawn in every phase while visible.
        this.effect.draw(g, camX, camY);
    }
}
