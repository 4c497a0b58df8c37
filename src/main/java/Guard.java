/*
 * Models one guard as a phase-driven state machine that update() steps once per tick, given the
 * current 176x224 screen cell and the player's horizontal centre. Each phase picks an animation
 * through setAnimation and steps it with advanceFrame or its jittered variant; a true return moves
 * the guard on to the next phase. paint() draws the current frame as layers from one sprite sheet
 * (body, optional shield, weapon and weapon add-on, then an armor layer while armor remains) and
 * mirrors them when the guard faces right. takeDamage lowers armor and health, and the next
 * update() turns health at or below zero into the knockout phases. Position, facing and the frame
 * tables are inherited.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Guard extends PrisonerData {

    private static Image guardImage;          // спрайт‑лист охранников
    /**
     * Indexes the inherited animSequences and animDurations tables.
     */
    private int animation = 0;                // current animation state
    /**
     * advanceFrame wraps frameIndex back to 0 when it reaches this count.
     */
    private int frameCount = 1;               // количество кадров в текущем состоянии
    private int frameIndex = 0;               // текущий кадр
    /**
     * Compared against animDurations for the current frame to decide when to move to the next
     * frame.
     */
    private int tick = 0;                     // счётчик тиков внутри кадра
    /**
     * Phase -2 waits until the guard is on screen, and 14 then 15 play the knockout. Phase -1, or
     * any value without a case, leaves the guard frozen in its current animation.
     */
    public int phase = 1;                    // текущая фаза логики
    /**
     * Variant 1 plays sound 11 instead of 1 and uses add-on row 0; variant 2 picks weapon row 1
     * for frames whose weapon index is negative.
     */
    public int variant = 0;                  // guard variant (affects sound and weapon)
    /* ---------- спрайты ---------- */
    private Sprite bubble = new Sprite(0);
    /**
     * paint() draws this only in phases 15 and -1, at the position last set by placeLabel.
     */
    private Sprite label = new Sprite(9);
    /**
     * Reset to 0 when the animation changes or completes a cycle; phases 13, 20 and 22 play their
     * sound when it reads 2.
     */
    public int stateTimer = 0;               // тики с начала текущей анимации
    /**
     * takeDamage lowers it and update() starts the knockout when it reaches zero.
     */
    private int health = 0;                   // health left; at <= 0 the guard falls
    /**
     * Copied into health by reset() and changed only by the constructors.
     */
    private int initialHealth = 0;            // initial value of health
    /**
     * While it lasts, takeDamage takes 3/4 of each hit from it.
     */
    private int armor = 0;                    // absorbs 3/4 of the damage taken
    private int initialArmor = 0;             // initial value of armor
    /**
     * When set, paint() trims the body region and draws a shield region over it.
     */
    private boolean shielded = false;
    public boolean defeated = false;         // нокаутирован ли
    /**
     * Selects knockout animation 10 instead of 4.
     */
    public boolean alerted = false;
    public static final int[] damage = new int[]{5, 20, 40};
    public boolean active = false;           // обновляется ли вне экрана
    /**
     * Holds 0, 2 or 4 extra ticks that advanceFrameWithJitter adds to every frame of the current
     * animation.
     */
    private int jitter = 0;                   // случайная добавка к длительности кадра
    static Random random;
    public boolean inView = false;              // виден ли на текущем экране
    /**
     * Cleared at the start of every update() and set again only in phases 5, 12 and 13, and on
     * leaving phase 16 or 21, so it reflects only the latest tick.
     */
    public boolean attacking = false;

    /* ---------- конструктор с 4 параметрами ---------- */
    public Guard(int variant, boolean shielded, int initialHealth, int initialArmor) {
        // reset() reads initialHealth and initialArmor before they are set here, so health and
        // armor start at 0; callers restore them with reset() or the setters.
        this.reset();
        this.shielded = shielded;
        this.initialHealth = initialHealth;
        this.initialArmor = initialArmor;
        this.variant = variant;
        // The 14x49 box has the same width and height that update() and paint() use for their
        // on-screen test.
        setBounds(-10, -10, 14, 49);
    }

    /* ---------- конструктор с 5 параметрами ---------- */
    public Guard(int variant, boolean shielded, int initialHealth, int initialArmor, boolean active) {
        // Same as the four-argument constructor, plus active, which lets update() keep running the
        // guard while it is off screen.
        this.reset();
        this.shielded = shielded;
        this.initialHealth = initialHealth;
        this.initialArmor = initialArmor;
        this.variant = variant;
        setBounds(-10, -10, 14, 49);
        this.active = active;
    }

    /* ---------- сброс к начальному состоянию ---------- */
    public final void reset() {
        // Puts the guard back in the wait-for-screen phase -2, with health and armor taken from
        // the stored initial values.
        animation = 0;
        frameIndex = 0;
        tick = 0;
        armor = initialArmor;
        health = initialHealth;
        phase = -2;
        setAnimation(0);
        defeated = false;
    }

    /* ---------- смена анимационного состояния ---------- */
    private void setAnimation(int newState) {
        // Setting the same state again does not restart it, so phases can call setAnimation every
        // tick without the animation going back to frame 0.
        if (newState != animation) {
            animation = newState;
            frameCount = animSequences[animation].length;
            frameIndex = 0;
            stateTimer = 0;
            // nextInt()%3 lies in -2..2; after abs and doubling, jitter is 0, 2 or 4.
            jitter = Math.abs(random.nextInt() % 3) * 2;
        }
    }

    /* ---------- продвижение кадра анимации ---------- */
    private boolean advanceFrame() {
        // Counts one tick and returns true only on the tick that ends the last frame, then wraps
        // back to frame 0. For example, durations {2,3} return true on the fifth call. Any
        // exception, such as a frame index outside the table, switches to animation 1 instead.
        try {
            tick++;
            stateTimer++;
            if (tick < animDurations[animation][frameIndex]) {
                return false;
            }
            tick = 0;
            frameIndex++;
            if (frameIndex < frameCount) {
                return false;
            }
            frameIndex = 0;
            stateTimer = 0;
            return true;                       // анимация завершена
        } catch (Exception ex) {
            setAnimation(1);
            return false;
        }
    }

    /* ---------- продвижение с учётом jitter ---------- */
    private boolean advanceFrameWithJitter() {
        // Steps exactly like advanceFrame, but every frame lasts jitter ticks longer; a 3-tick
        // frame with jitter 4 lasts 7 ticks. There is no catch here, so an exception propagates to
        // update()'s catch.
        tick++;
        stateTimer++;
        if (tick >= animDurations[animation][frameIndex] + jitter) {
            tick = 0;
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
                stateTimer = 0;
                return true;                   // анимация завершена
            }
        }
        return false;
    }

    /* ---------- позиционирование спрайта bubble ---------- */
    public final void placeBubble(boolean leftSide) {
        // leftSide picks the upper anchor 39 px above getY(), and false picks the lower one 23 px
        // above it. The x is the box's left edge when facing left (2) and its right edge,
        // getX()+14, otherwise.
        if (leftSide) {
            if (getFacing() == 2) {   // смотрит влево
                bubble.setActive(true, getX(), getY() - 49 + 10);
            } else {          // смотрит вправо
                bubble.setActive(true, getX() + 14, getY() - 49 + 10);
            }
        } else if (getFacing() == 2) {
            bubble.setActive(true, getX(), getY() - 49 + 26);
        } else {
            bubble.setActive(true, getX() + 14, getY() - 49 + 26);
        }
    }

    /* ---------- позиционирование спрайта label ---------- */
    public final void placeLabel(boolean leftSide) {
        // Facing left places the label 33 or 19 px right of getX(); facing right places it 54 or
        // 34 px left of it. leftSide picks the first of each pair and a y 3 px above getY() rather
        // than 2.
        if (leftSide) {
            if (getFacing() == 2) {
                label.setActiveAt(true, getX() + 49 - 16, getY() - 3);
            } else {
                label.setActiveAt(true, getX() - 54, getY() - 3);
            }
        } else if (getFacing() == 2) {
            label.setActiveAt(true, getX() + 49 - 30, getY() - 2);
        } else {
            label.setActiveAt(true, getX() - 34, getY() - 2);
        }
    }

    /* ---------- damage split between armor and health ---------- */
    public final void takeDamage(int amount) {
        // Example: amount 10 gives armorPart 7 and healthPart 3; with armor 4, armor drops to 0 and
        // health loses 10-4=6.
        int armorPart = 3 * amount / 4;     // the part taken by armor
        int healthPart = amount - armorPart;   // the rest goes to health
        // Armor takes its share only when it can cover all of it; otherwise armor is emptied and
        // all the rest comes from health. Rounding goes in armor's disfavour: amount 5 gives
        // armorPart 3 and healthPart 2.
        if (armor >= armorPart) {
            armor -= armorPart;
            health -= healthPart;
        } else {
            int absorbed = armor;
            armor = 0;
            health -= amount - absorbed;
        }
    }

    /* ---------- геттеры / сеттеры ---------- */
    public final void setHealth(int value) {
        // The value is not clamped; 0 or less makes the next update() start the knockout, unless
        // phase is 17 or higher or the guard is already defeated.
        health = value;
    }

    public final int getHealth() {
        return health;
    }

    public final void setArmor(int value) {
        // Setting 0 also stops paint() from drawing the armor layer.
        armor = value;
    }

    public final int getArmor() {
        return armor;
    }

    /* ---------- главный метод обновления состояния ---------- */
    public final void update(int mapX, int mapY, int playerCenterX, boolean playerDead) {
        // playerCenterX is compared with the guard's centre, getX()+getWidth()/2, both to pick the
        // facing and to measure distance. playerDead decides whether an attack ends in idle.
        attacking = false;
        // The phase < 17 check means guards in phases 17 to 25 are never knocked out here, however
        // low health goes.
        if (health <= 0 && !defeated && phase < 17) {
            phase = 14;                        // нокаут
        }
        // The box spans 49 px up from getY(), so getY() is the guard's bottom edge. inView is
        // refreshed even when the guard is skipped just below.
        inView = Collision.intersects(mapX * 176, mapY * 224, 176, 224,
                getX(), getY() - 49, 14, 49);
        // Skipped guards keep their frame, tick and timers unchanged this tick.
        if (!active && !inView) {
            return;                            // не активен и не на экране – пропускаем
        }
        try {
            // конечный автомат поведения охранника
            switch (phase) {
                // Waits here until the guard enters the screen, then switches to phase 12 on that
                // same tick.
                case -2:
                    if (inView) {
                        setAnimation(0);
                        advanceFrame();
                        phase = 12;
                        return;
                    }
                    return;
                case 0:    // стоит на месте
                    setAnimation(0);
                    advanceFrame();
                    return;
                case 1:    // ходьба
                    // Walks 4 px per tick in the facing direction; nothing in this case ends the
                    // walk.
                    setAnimation(1);
                    if (getFacing() == 2) {
                        translate(-4, 0);
                    } else {
                        translate(4, 0);
                    }
                    advanceFrame();
                    return;
                case 4:    // поворот лицом к игроку
                    int turnDir;
                    // Faces 0 when the player is to the right and 2 otherwise. Once animation 3
                    // completes, the guard joins the 17 to 20 cycle at phase 20.
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        turnDir = 0;
                    } else {
                        turnDir = 2;
                    }
                    setFacing(turnDir);
                    setAnimation(3);
                    if (advanceFrame()) {
                        setAnimation(2);
                        phase = 20;
                    }
                    return;
                case 5:
                    // attacking stays true on every tick of animation 6.
                    attacking = true;
                    setAnimation(6);
                    if (advanceFrame()) {
                        // After an attack the guard returns to idle if the player is dead;
                        // otherwise it aims again in phase 12.
                        if (playerDead) {
                            setAnimation(0);
                            phase = 0;
                        } else {
                            setAnimation(3);
                            phase = 12;
                        }
                    }
                    return;
                case 12:
                    // Turns toward the player every tick, and once the jittered animation 3
                    // completes, moves to phase 13 with animation 2 already set.
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    attacking = true;
                    setAnimation(3);
                    if (advanceFrameWithJitter()) {
                        setAnimation(2);
                        phase = 13;
                    }
                    return;
                case 13:
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    attacking = true;
                    setAnimation(2);
                    // Animation 2 started when phase 12 ended, so stateTimer reads 2 on the third
                    // update in this phase and the sound plays once per pass.
                    if (stateTimer == 2) {
                        GameScreen.soundManager.seek(variant == 1 ? 11 : 1);
                    }
                    if (advanceFrameWithJitter()) {
                        setAnimation(6);
                        // More than 20 px from the player leads to the attack in phase 5; within
                        // 20 px the guard walks off in phase 16.
                        if (Math.abs(playerCenterX - (getX() + getWidth() / 2)) > 20) {
                            phase = 5;
                        } else {
                            phase = 16;
                            // He turns toward the screen centre, 88 px into the 176-px screen.
                            if (getX() % 176 > 88) {
                                setFacing(2);
                            } else {
                                setFacing(0);
                            }
                        }
                    }
                    return;
                case 14:   // нокаут (анимация падения)
                    // Any phase below 17 can be sent here by the health check at the top of
                    // update(), and defeated is set only once the fall animation completes.
                    setAnimation(alerted ? 10 : 4);
                    if (advanceFrame()) {
                        defeated = true;
                        setAnimation(5);
                        phase = 15;
                    }
                    return;
                case 15:   // нокаутирован
                    // Lasts a single tick: pose 5 is set and phase -1, which has no case, keeps it
                    // until reset().
                    setAnimation(5);
                    phase = -1;
                    return;
                case 16:
                    // Paces 2 px per tick inside the current screen cell. It turns 15 px from the
                    // cell's left edge, or when getX()+20 passes the right edge; with mapX 1 it
                    // turns below x 191 or above x 332.
                    setAnimation(1);
                    if (getFacing() == 2) {
                        translate(-2, 0);
                        if (getX() < 15 + 176 * mapX) {
                            setFacing(0);
                        }
                    } else {
                        translate(2, 0);
                        if (getX() + 20 > 176 * (mapX + 1)) {
                            setFacing(2);
                        }
                    }
                    // getX()+7 is the centre of the 14-px box; once the player is more than 30 px
                    // away, the guard returns to phase 12.
                    if (Math.abs(playerCenterX - (getX() + 7)) > 30) {
                        phase = 12;
                        attacking = true;
                    }
                    advanceFrame();
                    return;
                case 17:
                    // Phases 17, 18, 19 and 20 form a cycle through animations 8, 7, 9 and 2, each
                    // moving on when its animation completes. No case leaves this cycle, and the
                    // health check never knocks these phases out.
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(8);
                    if (advanceFrame()) {
                        phase = 18;
                        setAnimation(7);
                    }
                    return;
                case 18:
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(7);
                    if (advanceFrame()) {
                        phase = 19;
                        setAnimation(9);
                    }
                    return;
                case 19:
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(9);
                    if (advanceFrame()) {
                        phase = 20;
                        setAnimation(2);
                    }
                    return;
                case 20:
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(2);
                    // Same timing as phase 13: the sound plays on the third update after animation
                    // 2 starts.
                    if (stateTimer == 2) {
                        GameScreen.soundManager.seek(variant == 1 ? 11 : 1);
                    }
                    if (advanceFrame()) {
                        setAnimation(8);
                        phase = 17;
                    }
                    return;
                case 21:
                    // Like phase 16, but at 4 px per tick and bounded by the fixed map x values 15
                    // and 860 rather than the current cell.
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(1);
                    if (getFacing() == 2) {
                        translate(-4, 0);
                        if (getX() < 15) {
                            setFacing(0);
                        }
                    } else {
                        translate(4, 0);
                        if (getX() > 860) {
                            setFacing(2);
                        }
                    }
                    if (Math.abs(playerCenterX - (getX() + 7)) > 30) {
                        // Once the player is more than 30 px away, the guard leaves pacing for
                        // phase 22.
                        phase = 22;
                        attacking = true;
                    }
                    advanceFrame();
                    return;
                case 22:
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(2);
                    if (stateTimer == 2) {
                        // Plays sound 1 whatever the variant, unlike phases 13 and 20.
                        GameScreen.soundManager.seek(1);
                    }
                    if (advanceFrame()) {
                        // Within 20 px of the player the guard paces again in phase 21; otherwise
                        // it attacks with animation 6 in phase 25.
                        if (Math.abs(playerCenterX - (getX() + getWidth() / 2)) < 20) {
                            phase = 21;
                        } else {
                            phase = 25;
                            setAnimation(6);
                        }
                    }
                    return;
                case 23:
                    // Idle animation 0 plays through once before the guard turns toward the player
                    // in phase 24.
                    setAnimation(0);
                    if (advanceFrame()) {
                        phase = 24;
                    }
                    return;
                case 24:
                    // Turns toward the player, and once animation 3 completes, rejoins the 21 to
                    // 25 loop at phase 22.
                    if (getX() + getWidth() / 2 < playerCenterX) {
                        setFacing(0);
                    } else {
                        setFacing(2);
                    }
                    setAnimation(3);
                    if (advanceFrame()) {
                        setAnimation(2);
                        phase = 22;
                    }
                    return;
                case 25:
                    // The 21 to 25 loop ends only when the player is dead; otherwise the guard
                    // turns again in phase 24.
                    setAnimation(6);
                    if (advanceFrame()) {
                        if (!playerDead) {
                            phase = 24;
                            setAnimation(3);
                        } else {
                            phase = 0;
                            setAnimation(0);
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            // Any exception ends the tick, keeping whatever state changes were made before it.
            return;
        }
    }

    /* ---------- отрисовка ---------- */
    public final void paint(Graphics g, int mapX, int mapY) {
        // Uses the same cell and box test as update(), so while the guard is off this screen
        // nothing is drawn, not even the bubble.
        if (!Collision.intersects(mapX * 176, mapY * 224, 176, 224, getX(), getY() - 49, 14, 49)) {
            return;                            // не в кадре
        }
        // sc is the spriteFrames row for the current frame. That row also holds the armor index
        // and offsets (4 to 6), the weapon index (7), the shield index and offsets (8 to 10) and
        // the body anchor (11).
        int sc = animSequences[animation][frameIndex];   // индекс спрайта
        try {
            if (guardImage != null) {
                int topAdj = 0;     // vertical offset
                int widthAdj = 0;   // width reduction
                // A shield trims the body region. A standing guard loses the top 6 px and is drawn
                // 6 px lower, so its feet stay in place. A knocked-out guard (phase 15 or -1, or
                // phase 14 after 6 ticks) loses 6 px from the right edge instead.
                if (shielded) {
                    if (phase == 15 || phase == -1) {
                        widthAdj = 6;
                    } else if (phase == 14 && stateTimer > 6) {
                        widthAdj = 6;
                    } else {
                        topAdj = 6;
                    }
                }
                /* ---------- основной спрайт тела ---------- */
                if (getFacing() == 2) {   // лицом влево
                    g.drawRegion(guardImage, spriteFrames[sc][0], spriteFrames[sc][1] + topAdj,
                            spriteFrames[sc][2] - widthAdj, spriteFrames[sc][3] - topAdj,
                            0, getX() - spriteFrames[sc][11] - mapX * 176, getY() - mapY * 224 - spriteFrames[sc][3] + topAdj - 16,
                            0);
                } else {          // лицом вправо
                    // Transform 2 is the MIDP mirror, and the anchor offset is reflected across
                    // the 14-px box. A 30-px frame with offset 5 starts at getX()-5 when facing
                    // left and at getX()-11 when facing right.
                    g.drawRegion(guardImage, spriteFrames[sc][0], spriteFrames[sc][1] + topAdj,
                            spriteFrames[sc][2] - widthAdj, spriteFrames[sc][3] - topAdj,
                            2, getX() - (spriteFrames[sc][2] - spriteFrames[sc][11] - 14) - mapX * 176,
                            getY() - mapY * 224 - spriteFrames[sc][3] + topAdj - 16, 0);
                }
                /* ---------- щит ---------- */
                if (shielded) {
                    // The shield region comes from column 8 of the frame and is placed by columns
                    // 9 and 10, relative to the top of the 49-px box.
                    int sh = spriteFrames[sc][8];
                    if (getFacing() == 2) {
                        g.drawRegion(guardImage, shieldRegions[sh][0], shieldRegions[sh][1],
                                shieldRegions[sh][2], shieldRegions[sh][3], 0,
                                getX() - spriteFrames[sc][9] - mapX * 176, getY() - mapY * 224 - 49 + spriteFrames[sc][10] - 16,
                                0);
                    } else {
                        g.drawRegion(guardImage, shieldRegions[sh][0], shieldRegions[sh][1],
                                shieldRegions[sh][2], shieldRegions[sh][3], 2,
                                getX() - (shieldRegions[sh][2] - spriteFrames[sc][9] - 14) - mapX * 176,
                                getY() - mapY * 224 - 49 + spriteFrames[sc][10] - 16, 0);
                    }
                }
                /* ---------- оружие ---------- */
                if (spriteFrames[sc][7] != -2) {
                    // -2 means the frame shows no weapon. Any other negative index uses the
                    // guard's own weapon: row 1 for variant 2, row 0 otherwise.
                    int wp = spriteFrames[sc][7];
                    if (wp < 0) {
                        wp = variant == 2 ? 1 : 0;   // выбираем по варианту охранника
                    }
                    if (getFacing() == 2) {
                        g.drawRegion(guardImage, weaponRegions[wp][0], weaponRegions[wp][1],
                                weaponRegions[wp][2], weaponRegions[wp][3], 0,
                                getX() - weaponRegions[wp][5] - mapX * 176, getY() - mapY * 224 - 49 + weaponRegions[wp][6] - 16,
                                0);
                    } else {
                        g.drawRegion(guardImage, weaponRegions[wp][0], weaponRegions[wp][1],
                                weaponRegions[wp][2], weaponRegions[wp][3], 2,
                                getX() - (weaponRegions[wp][2] - weaponRegions[wp][5] - 14) - mapX * 176,
                                getY() - mapY * 224 - 49 + weaponRegions[wp][6] - 16, 0);
                    }
                    /* ---------- weapon add-on (if weaponRegions[wp][4] > 0) ---------- */
                    if (weaponRegions[wp][4] > 0) {
                        // A positive column 4 in the weapon row adds a piece from offsetTable, row
                        // 0 for variant 1 and row 1 otherwise.
                        int itemIdx = variant == 1 ? 0 : 1;
                        if (getFacing() == 2) {
                            g.drawRegion(guardImage, offsetTable[itemIdx][0],
                                    offsetTable[itemIdx][1], offsetTable[itemIdx][2],
                                    offsetTable[itemIdx][3], 0,
                                    getX() - offsetTable[itemIdx][4] - mapX * 176, getY() - mapY * 224 - 49 + offsetTable[itemIdx][5] - 16,
                                    0);
                        } else {
                            g.drawRegion(guardImage, offsetTable[itemIdx][0],
                                    offsetTable[itemIdx][1], offsetTable[itemIdx][2],
                                    offsetTable[itemIdx][3], 2,
                                    getX() - (offsetTable[itemIdx][2] - offsetTable[itemIdx][4] - 14) - mapX * 176,
                                    getY() - mapY * 224 - 49 + offsetTable[itemIdx][5] - 16, 0);
                        }
                    }
                }
                /* ---------- layer drawn while armor > 0 ---------- */
                if (armor > 0) {
                    // This layer needs armor above 0, so once takeDamage empties the armor, the
                    // layer is gone from the next paint.
                    int addIdx = spriteFrames[sc][4];
                    if (getFacing() == 2) {
                        g.drawRegion(guardImage, armorRegions[addIdx][0], armorRegions[addIdx][1],
                                armorRegions[addIdx][2], armorRegions[addIdx][3], 0,
                                getX() - spriteFrames[sc][5] - mapX * 176, getY() - mapY * 224 - 49 + spriteFrames[sc][6] - 16,
                                0);
                    } else {
                        g.drawRegion(guardImage, armorRegions[addIdx][0], armorRegions[addIdx][1],
                                armorRegions[addIdx][2], armorRegions[addIdx][3], 2,
                                getX() - (armorRegions[addIdx][2] - spriteFrames[sc][5] - 14) - mapX * 176,
                                getY() - mapY * 224 - 49 + spriteFrames[sc][6] - 16, 0);
                    }
                }
            }
            /* ---------- метка у нокаутированного охранника ---------- */
            if (phase == 15 || phase == -1) {
                // The label appears only after the knockout animation has finished.
                label.draw(g, mapX, mapY);
            }
        } catch (Exception ex) {
        }
        // The bubble is drawn after the catch, so it still appears when a drawRegion call above
        // throws.
        bubble.draw(g, mapX, mapY);          // всегда рисуем облачко
    }

    static {
        try {
            guardImage = Image.createImage("/security.png");
        } catch (Exception ex) {
            // If loading fails, a blank 1x1 sheet is used instead; every region call then throws,
            // paint() catches it, and only the bubble is drawn.
            guardImage = Image.createImage(1, 1);
        }

        // Must be set before any Guard is built, since the constructors call setAnimation through
        // reset().
        random = new Random();
    }
}
