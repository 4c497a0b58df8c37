/*
 * MIDlet entry point: builds the game canvas once and shows it. The first start also starts its
 * loop, while a resume after pauseApp only shows it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GM extends MIDlet {

    public static GM instance;
    public static Display display;
    private GameScreen canvas;
    boolean paused = false;

    public GM() {
        display = Display.getDisplay(this);
        instance = this;
        canvas = new GameScreen();
    }

    protected final void startApp() {
        if (!paused) {
            display.setCurrent(canvas);
            canvas.startLoop();
        } else {
            display.setCurrent(canvas);
            paused = false;
        }
    }

    protected final void pauseApp() {
        paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
