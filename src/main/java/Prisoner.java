/*
 * Drives one prisoner as a tick-based state machine. update first tests whether the actor overlaps
 * the 176 by 224 screen cell at (screenX, screenY). It then runs the branch for state, which picks
 * an animation, moves the actor and may switch state. draw renders the current frame from one of
 * two shared images, plus the attached body and head parts. advanceFrame steps the frame counters
 * that both methods read, and kind selects the table row and the image.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Prisoner extends Actor
{
    public boolean inView = false;
    public boolean ready = true;
    public boolean wandering = false;
    public int waitTicks = 12;
    public int wanderTicks = 0;
    private static Image image;
    private static Image image2;
    // true only when the second prisoner image could be loaded
    private static boolean imageLoaded;
    private int animIndex = 0;
    private int frameCount = 1;
    int frameIndex = 0;
    private int tickCount = 0;
    public int animTime = 0;
    public int state = 1;
    public boolean flipped = false;
    /**
     * One generator is shared by all prisoners.
     */
    static Random random;
    private int kind;
    public boolean[] flags = {
        true, false, false
    };
    /**
     * Set when state 4 starts wind-up animation 6 and cleared when state 5 starts animation 7, so
     * each of them is chosen once per visit rather than every tick.
     */
    private boolean busy = false;
    public int health = 30;
    private Sprite bodyPart = new Sprite(0);
    private Sprite headPart = new Sprite(9);
    public boolean dead = false;
    /**
     * Set to 1 by state 4 and to 0 by state 5; states 0 and 16 use it to pick idle animation 1 or
     * 0.
     */
    private int subState = 0;
    public static final int[] damage;
    public boolean alternate = false;

    static
    {
        // Both sheets load once for all prisoners. If the first load fails, image stays null; draw
        // then skips the sheet for kind 0 but still draws the parts.
        imageLoaded = false;
        random = new Random();
        damage = new int[] {
            5, 20, 40, 100
        };
        try
        {
            image = Image.createImage("/prisoner.png");
        }
        catch(Exception exception)
        {
            System.out.println("Exception durion creating prisoner Image: " + exception.toString());
        }
        try
        {
            image2 = Image.createImage("/prisoner2.png");
            imageLoaded = true;
        }
        catch(Exception exception)
        {
            imageLoaded = false;
            System.out.println("Exception durion creating prisoner Image: " + exception.toString());
        }
    }

    public Prisoner(int spawnMode)
    {
        // without the second image every prisoner falls back to kind 0
        if(imageLoaded)
            kind = spawnMode;
        else
            kind = 0;
        // The start position (-100, -100) lies outside screen cell (0, 0), so update and draw
        // ignore the prisoner there until it is moved.
        setBounds(-100, -100, widths[getKind()], heights[getKind()]);
        reset();
    }

    public final void setKind(int kind)
    {
        if(imageLoaded)
            this.kind = kind;
        else
            this.kind = 0;
    }

    public final int getKind()
    {
        return kind;
    }

    public final void reset()
    {
        // State, health and facing are left as they are.
        animIndex = 0;
        frameIndex = 0;
        tickCount = 0;
        dead = false;
    }

    public final void setAnimation(int anim)
    {
        // Calling this every tick with the same index changes nothing, so a running animation is
        // not restarted. Only a new index reloads frameCount and rewinds frameIndex and animTime.
        if(anim != animIndex)
        {
            animIndex = anim;
            frameCount = animations[kind][animIndex].length;
            frameIndex = 0;
            animTime = 0;
        }
    }

    // returns true when the current animation has wrapped around
    private boolean advanceFrame()
    {
        // tickCount counts ticks within the current frame; animTime counts ticks since the
        // animation began. Example: with durations {1, 1, 10}, the frame advances on the 1st and
        // 2nd calls. The 12th call wraps the animation and returns true, resetting both counters.
        tickCount++;
        animTime++;
        if(tickCount >= frameDurations[kind][animIndex][frameIndex])
        {
            tickCount = 0;
            frameIndex++;
            if(frameIndex >= frameCount)
            {
                frameIndex = 0;
                animTime = 0;
                return true;
            }
        }
        return false;
    }

    public final void updateBody(boolean flipped)
    {
        // The body part sits at the left edge when facing 2, otherwise widths[0] to the right. The
        // flipped argument raises it from 26 to 10 pixels below the top.
        if(flipped)
        {
            if(getFacing() == 2)
            {
                bodyPart.setActive(true, getX(), getY() + 10);
            } else
            {
                bodyPart.setActive(true, getX() + widths[0], getY() + 10);
            }
        } else
        if(getFacing() == 2)
        {
            bodyPart.setActive(true, getX(), getY() + 26);
        } else
        {
            bodyPart.setActive(true, getX() + widths[0], getY() + 26);
        }
    }

    public final void updateHead(boolean flipped)
    {
        // The head part goes just below the actor, at heights[0] minus 3 or 2. Its horizontal
        // offset from headOffsets[0] depends on facing and on the flipped argument.
        if(flipped)
        {
            if(getFacing() == 2)
            {
                headPart.setActiveAt(true, (getX() + headOffsets[0]) - 16, getY() + heights[0] - 3);
            } else
            {
                headPart.setActiveAt(true, getX() - (headOffsets[0] + 5), getY() + heights[0] - 3);
            }
        } else
        {
            if(getFacing() == 2)
            {
                headPart.setActiveAt(true, getX() - (headOffsets[0] - 9), getY() + heights[0] - 2);
            } else
            {
                headPart.setActiveAt(true, (getX() + headOffsets[0]) - 26, getY() + heights[0] - 2);
            }
        }
    }

    public final boolean update(int screenX, int screenY, int playerX, int playerY, boolean playerDead, boolean playerGuarding)
    {
        // inView is cleared first, so an off-screen prisoner reports false. Cell (1, 0) covers x
        // 176 to 351 and y 0 to 223.
        inView = false;
        if(!Collision.intersects(screenX * 176, screenY * 224, 176, 224, getX(), getY(), widths[kind], heights[kind]))
            return false;
        // Death starts only once, because dead blocks repeats; states 19 and 20 are exempt from
        // it.
        if(health <= 0 && !dead && state != 20 && state != 19)
        {
            state = 14;
            dead = true;
        }
        inView = true;
        // ready and wandering drop on any tick spent outside states 16 and 17, so the next entry
        // into either state restarts its counter.
        if(state != 16)
            ready = false;
        if(state != 17)
            wandering = false;
        try
        {
            switch(state)
            {
            case 0:
                // Facing 0 means the player's x is right of the actor's centre; otherwise facing
                // is 2.
                setFacing(getX() + getWidth() / 2 < playerX ? 0 : 2);
                setAnimation(subState == 1 ? 1 : 0);
                advanceFrame();
                return true;

            case 1:
                // This patrol is bounded by cell 0: it turns right below x 15 and left once x + 20
                // passes 176.
                setAnimation(3);
                if(getFacing() == 2)
                {
                    translate(-1, 0);
                    if(getX() < 15)
                        setFacing(0);
                } else
                {
                    translate(1, 0);
                    if(getX() + 20 > 176)
                        setFacing(2);
                }
                advanceFrame();
                return true;

            case 4:
                setFacing(getX() + getWidth() / 2 < playerX ? 0 : 2);
                // A dead player sends the prisoner to wandering, and this tick returns false.
                if(playerDead)
                {
                    state = 17;
                    return false;
                }
                if(!busy)
                {
                    setAnimation(6);
                    subState = 1;
                    busy = true;
                }
                // Once the wind-up ends, the attack of state 6 begins.
                if(advanceFrame())
                {
                    setAnimation(8);
                    state = 6;
                }
                return true;

            case 5:
                setFacing(getX() + getWidth() / 2 < playerX ? 0 : 2);
                if(busy)
                {
                    setAnimation(7);
                    subState = 0;
                    busy = false;
                }
                // After recovering, the prisoner approaches again in state 12, or wanders in state
                // 17 if the player is dead.
                if(advanceFrame())
                {
                    if(!playerDead)
                    {
                        setAnimation(6);
                        state = 12;
                        return true;
                    }
                    setAnimation(0);
                    state = 17;
                }
                return true;

            case 6:
                setFacing(getX() + getWidth() / 2 < playerX ? 0 : 2);
                // Plays the hit sound once per swing, on the tick whose animTime equals
                // attackFrames[kind].
                if(animTime == attackFrames[kind])
                    GameScreen.soundManager.seek(11);
                setAnimation(8);
                if(advanceFrame())
                {
                    // If the player is more than 20 pixels away, the prisoner recovers in state 5.
                    // Otherwise nextInt() % 2, which is -1, 0 or 1, picks state 13 unflipped only
                    // on 1, and state 18 otherwise.
                    if(Math.abs(playerX - (getX() + getWidth() / 2)) > 20)
                    {
                        state = 5;
                        return true;
                    }
                    if(random.nextInt() % 2 == 1)
                    {
                        flipped = false;
                        state = 13;
                        return true;
                    }
                    state = 18;
                }
                return true;

            case 10:
                setAnimation(2);
                if(advanceFrame())
                    state = 0;
                return true;

            case 12:
                // With flags[1] set, walking is replaced by the wind-up of state 4, and this tick
                // returns false.
                if(flags[1])
                {
                    state = 4;
                    break;
                }
                setAnimation(3);
                if(getFacing() == 2)
                {
                    translate(-1, 0);
                    // The walk bounds follow the current cell; with screenX 1 the prisoner turns
                    // right below x 191.
                    if(getX() < 15 + 176 * screenX)
                        setFacing(0);
                    // The prisoner turns back once it is more than 16 to 24 pixels past the
                    // player, because nextInt() % 3 ranges from -2 to 2.
                    if(playerX - getX() - widths[kind] / 2 > 20 + random.nextInt() % 3 * 2)
                        setFacing(0);
                    // Stops to act when the player is 18 to 20 pixels to the left of the prisoner
                    // and within vertical reach. When the player is not guarding, animation 2 is
                    // always used instead of 9.
                    if(getX() - (playerX - 6) >= 18 && getX() - (playerX - 6) <= 20 && playerY - 47 - getY() < 20)
                    {
                        if(playerGuarding)
                            flipped = new Random().nextInt() % 2 == 1;
                        else
                            flipped = false;
                        state = 13;
                    }
                } else
                {
                    translate(1, 0);
                    if(getX() + 20 > 176 * (screenX + 1))
                        setFacing(2);
                    // To the right the margin is 18 to 22 pixels, because nextInt() % 2 ranges
                    // from -1 to 1.
                    if(getX() + widths[kind] / 2 - playerX > 20 + random.nextInt() % 2 * 2)
                        setFacing(2);
                    // This mirrors the leftward test: the player's x minus 6 must lie 18 to 20
                    // pixels right of the actor.
                    if(playerX - 6 - getX() >= 18 && playerX - 6 - getX() <= 20 && playerY - 47 - getY() < 20)
                    {
                        if(playerGuarding)
                            flipped = new Random().nextInt() % 2 == 1;
                        else
                            flipped = false;
                        state = 13;
                    }
                }
                advanceFrame();
                return true;

            case 13:
                setAnimation(flipped ? 9 : 2);
                // When the action animation finishes, walking resumes in state 12.
                if(advanceFrame())
                    state = 12;
                return true;

            case 14:
                // alternate picks the second pair of dying and dead animations, 10 and 11 instead
                // of 4 and 5.
                setAnimation(alternate ? 10 : 4);
                if(advanceFrame())
                {
                    dead = true;
                    setAnimation(alternate ? 11 : 5);
                    state = 15;
                }
                return true;

            case 15:
                setAnimation(alternate ? 11 : 5);
                // State -1 falls to the default branch, so no further frames advance and the last
                // frame is held.
                state = -1;
                return true;

            case 16:
                setFacing(getX() + getWidth() / 2 < playerX ? 0 : 2);
                // On the first tick of a wait, waitTicks restarts from 0.
                if(!ready)
                {
                    ready = true;
                    waitTicks = 0;
                }
                setAnimation(subState == 1 ? 1 : 0);
                advanceFrame();
                waitTicks++;
                // The wait ends after 10 to 30 ticks; the limit is drawn again each tick.
                if(waitTicks > 20 + random.nextInt() % 3 * 5)
                    state = 17;
                return true;

            case 17:
                if(!wandering)
                {
                    wandering = true;
                    wanderTicks = 0;
                }
                setAnimation(3);
                if(getFacing() == 2)
                {
                    translate(-1, 0);
                    if(getX() < 15 + 176 * screenX)
                        setFacing(0);
                } else
                {
                    translate(1, 0);
                    if(getX() + 20 > 176 * (screenX + 1))
                        setFacing(2);
                }
                advanceFrame();
                wanderTicks++;
                // Wandering lasts 50 to 90 ticks before the prisoner waits again in state 16.
                if(wanderTicks > 70 + random.nextInt() % 3 * 10)
                    state = 16;
                return true;

            case 18:
                setAnimation(3);
                if(getFacing() == 2)
                {
                    translate(-1, 0);
                    if(getX() < 15 + 176 * screenX)
                        setFacing(0);
                } else
                {
                    translate(1, 0);
                    if(getX() + 20 > 176 * (screenX + 1))
                        setFacing(2);
                }
                // The prisoner backs off until it is more than 28 to 32 pixels from the player,
                // then winds up a new attack in state 4.
                if(Math.abs(playerX - (getX() + getWidth() / 2)) > 30 + random.nextInt() % 2 * 2)
                    state = 4;
                advanceFrame();
                return true;

            case 19:
                // States 19 and 20 only loop their animations; the death check and the body part
                // skip them.
                setAnimation(12);
                advanceFrame();
                return true;

            case 20:
                setAnimation(13);
                advanceFrame();
                return true;

            case 21:
                // This counts on from whatever wanderTicks already holds; after 20 ticks the
                // prisoner approaches in state 12.
                wanderTicks++;
                if(wanderTicks >= 20)
                    state = 12;
                return true;

            case 22:
                setAnimation(3);
                // Moves two pixels a tick in the facing direction, with no bounds check.
                translate(getFacing() == 2 ? -2 : 2, 0);
                advanceFrame();
                return true;

            default:
                return true;
            }
            // This is reached only through the break in state 12.
            return false;
        }
        catch(Exception exception)
        {
            // A failure in any branch is printed together with the state, and the tick still
            // counts as in view.
            System.out.println("Exception durion updating prisoner: " + exception.toString());
            System.out.println("Action: " + state);
            return true;
        }
    }

    public final void draw(Graphics graphics, int screenX, int screenY)
    {
        // This is the same visibility test as update, so off-screen prisoners are not drawn.
        if(!Collision.intersects(screenX * 176, screenY * 224, 176, 224, getX(), getY(), widths[kind], heights[kind]))
            return;
        byte frame = -2;
        try
        {
            frame = animations[kind][animIndex][frameIndex];
            Image sheet = kind == 0 ? image : image2;
            // Standing frames are placed vertically by column 5 of the frame row; dying and dead
            // frames are aligned to the bottom instead.
            if(state != 15 && state != 14 && state != -1)
            {
                if(sheet != null)
                {
                    int transform;
                    int offsetX;
                    // Transform 0 draws the region unchanged; 2 is the MIDP horizontal mirror, so
                    // the offset is measured from the region's other side. Example: a region 20
                    // wide with column 4 at 3 and a bounds width of 15 gives offsetX 20 - 3 - 15 =
                    // 2. Anchor 0 means top-left.
                    if(getFacing() == 2)
                    {
                        transform = 0;
                        offsetX = frames[kind][frame][4];
                    } else
                    {
                        transform = 2;
                        offsetX = frames[kind][frame][2] - frames[kind][frame][4] - widths[kind];
                    }
                    graphics.drawRegion(sheet, frames[kind][frame][0], frames[kind][frame][1], frames[kind][frame][2], frames[kind][frame][3], transform,
                            getX() - offsetX - screenX * 176, getY() - screenY * 224 + frames[kind][frame][5] - 16, 0);
                }
            } else
            {
                // dying or dead: frame is aligned to the bottom of the bounds
                if(sheet != null)
                {
                    int transform;
                    int offsetX;
                    if(getFacing() == 2)
                    {
                        transform = 0;
                        offsetX = frames[kind][frame][4];
                    } else
                    {
                        transform = 2;
                        offsetX = frames[kind][frame][2] - frames[kind][frame][4] - widths[kind];
                    }
                    // Example: a bounds height of 49 and a region height of 10 place the region's
                    // top 39 pixels below y, before the shared 16-pixel lift.
                    graphics.drawRegion(sheet, frames[kind][frame][0], frames[kind][frame][1], frames[kind][frame][2], frames[kind][frame][3], transform,
                            getX() - offsetX - screenX * 176, getY() - screenY * 224 - frames[kind][frame][3] + heights[kind] - 16, 0);
                }
                // The head part appears only after the dying animation has ended.
                if(state != 14)
                    headPart.draw(graphics, screenX, screenY);
            }
            // The body part is drawn in every state except 19 and 20.
            if(state != 19 && state != 20)
                bodyPart.draw(graphics, screenX, screenY);
        }
        catch(Exception exception)
        {
            System.out.println("exception durion drawing prisoner: " + exception.toString());
            // frame is still -2 if the table lookup itself failed.
            System.out.println(frame);
        }
    }
}
