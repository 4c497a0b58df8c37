import org.junit.Test;
import java.util.Vector;

public class DialogTest {
    static int x() throws Exception { return Game.num("player.x"); }
    @Test
    public void probe() throws Exception {
        Game.newGame();
        Game.holdUntil(-5, "dialog 0", () -> Game.num("state") == 6);
        for (int i = 0; i < 3; i++) { Game.press(-22); System.out.println("PROBE st=" + Game.num("state") + " li=" + Game.num("eventManager.lineIndex") + " e0=" + Game.num("enemies[0].state")); }
        long t = System.currentTimeMillis();
        Game.waitFor("hit", () -> Game.num("player.hp") < 100);
        System.out.println("PROBE hit after " + (System.currentTimeMillis()-t) + "ms e0x=" + Game.num("enemies[0].x"));
        Game.set("player.x", 170);
        t = System.currentTimeMillis();
        Game.holdUntil(-5, "dialog 1", () -> Game.num("state") == 6);
        System.out.println("PROBE after " + (System.currentTimeMillis()-t) + "ms x=" + x() + " dlg=" + Game.num("dialogId") + " room=" + Game.num("roomX"));
        Game.press(-22);
        System.out.println("PROBE lineIndex=" + Game.num("eventManager.lineIndex") + " mode=" + Game.get("eventManager.mode"));
        Game.press(50);
        System.out.println("PROBE state=" + Game.num("state") + " counting=" + Game.is("countingHits") + " e3=" + Game.num("enemies[3].state")+ " e5=" + Game.num("enemies[5].state"));
        t = System.currentTimeMillis();
        Game.waitFor("dialog back", () -> Game.num("state") == 6);
        System.out.println("PROBE back after " + (System.currentTimeMillis()-t) + "ms dlg=" + Game.num("dialogId") + " hp=" + Game.num("player.hp") + " x=" + x());
        Game.press(-22);
        Game.press(51);
        System.out.println("PROBE state=" + Game.num("state") + " dlg=" + Game.num("dialogId") + " li=" + Game.num("eventManager.lineIndex"));
        for (int i = 0; i < 3; i++) { Game.press(-22); System.out.println("PROBE st=" + Game.num("state") + " li=" + Game.num("eventManager.lineIndex")); }
        System.out.println("PROBE slots=" + java.util.Arrays.toString((boolean[])Game.get("player.slots")) + " mark1=" + ((int[])Game.get("diary.marks"))[1] + " level=" + Game.num("GameScreen.level"));
    }
}
