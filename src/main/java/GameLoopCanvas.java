/*
 * Runs a fixed-rate game loop on its own thread. startLoop sets running and starts run. Each pass
 * of run calls update, then render and flushGraphics when renderEnabled is set, then sleeps for
 * whatever is left of the frame delay. After stop clears running, the loop exits, onStop runs and
 * notifyDestroyed is called. Subclasses override the three empty hooks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameLoopCanvas extends GameCanvas implements Runnable {
    public boolean running;
    public boolean renderEnabled = true;
    private int frameDelay;

    public GameLoopCanvas() {
        super(false);
        this.running = false;
        // The default of 100 ms gives ten frames a second.
        this.frameDelay = 100;
    }

    public final void setFrameRate(int fps) {
        // This is integer division, so 30 fps gives a delay of 33 ms.
        this.frameDelay = 1000 / fps;
    }

    public final void startLoop() {
        this.running = true;
        new Thread(this).start();
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        Graphics g = this.getGraphics();
        while (this.running) {
            long start = System.currentTimeMillis();
            update();
            if (renderEnabled) {
                render(g);
                flushGraphics();
            }
            int elapsed = (int) (System.currentTimeMillis() - start);
            // A frame that overruns the delay is not made up; the next frame starts at once.
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (InterruptedException e) {
                    // interrupted, ignore
                }
            }
        }
        onStop();
        GM.instance.notifyDestroyed();
    }

    public void onStop() {
    }

    public void update() {
    }

    public void render(Graphics g) {
    }
}
