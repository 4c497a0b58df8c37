import org.junit.Test;

public class RulesTest {
    @Test
    public void probe() throws Exception {
        Game.newGame();
        for (String a : new String[]{"medkits","ammoPacks","barriers","guards"}) {
            Object[] arr = (Object[]) Game.get(a);
            StringBuilder sb = new StringBuilder("PROBE " + a + " n=" + arr.length + ":");
            for (int i = 0; i < arr.length; i++) {
                Object o = arr[i];
                try { sb.append(" (" + Game.get(o, "posX") + "," + Game.get(o, "posY") + ")"); } catch (Exception e) { sb.append(" (" + Game.get(o,"x") + "," + Game.get(o,"y") + ")"); }
            }
            System.out.println(sb);
        }
        System.out.println("PROBE counts m=" + Game.num("medkitCount") + " a=" + Game.num("ammoCount") + " b=" + Game.num("barrierCount") + " spawn=" + Game.num("spawnCount"));
        System.out.println("PROBE player w=" + Game.num("player.width") + " h=" + Game.num("player.height") + " base=" + Game.call("player","getBaseEnergy") + " max=" + Game.call("player","getMaxHp"));
        Object g0 = Game.get("guards[0]");
        System.out.println("PROBE guard0 hp=" + Game.get(g0,"posX") + " carry=" + Game.get(g0,"carry") + " phase=" + Game.get(g0,"phase"));
    }
}
