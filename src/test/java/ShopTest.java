/*
 * Moves through menu item 1's shop by key presses from the main menu, which Game.toMenu reaches
 * once for the class, and separately checks Shop.confirm against Billing's answer. Shop modes as
 * these tests read them: 0 lists the offers, 2 answers not paid, 1 answers paid. No method order
 * is fixed, so each test opens its own shop or builds its own Shop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop of menu item 1 (job 16), and its rule: it sells only what the billing answers paid. */
public class ShopTest {

    @BeforeClass
    public static void toMenu() throws Exception {
        Game.toMenu();
    }

    @Test
    public void shopListsOffersAndBuyingThroughTheStandInShowsNotPaid() throws Exception {
        openShop();
        int offers = ((String[]) Game.get("Labels.offers")).length;
        assertTrue(offers > 1);
        assertEquals(0, Game.num("shop.cursor"));
        // Key -6 moves the cursor one offer on.
        Game.press(-6);
        assertEquals(1, Game.num("shop.cursor"));
        // From 1, two presses of -1 go to 0 and then wrap round to the last offer.
        Game.press(-1);
        Game.press(-1);
        assertEquals(offers - 1, Game.num("shop.cursor"));
        Game.press(-22);
        Game.waitFor("the menu after closing the shop", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);

        openShop();
        // Key -21 buys; Billing answers not paid by default, so the shop shows mode 2.
        Game.press(-21);
        Game.waitFor("the shop's answer", () -> Game.num("state") == 16);
        assertEquals(2, Game.call("shop", "getMode"));
        Game.press(-20);
        Game.waitFor("the menu after the answer", () -> Game.num("state") == 1 && Game.num("menu.state") == 0);
        assertEquals(0, Game.call("shop", "getMode"));
    }

    @Test
    public void shopRefusesUnpaidAndSellsOnlyWhenTheBillingAnswersPaid() throws Exception {
        // A fresh Shop, apart from the one on screen, so the mode changes below leave the menu's
        // shop alone.
        Object shop = Game.type("Shop").getConstructor().newInstance();
        Game.callOn(shop, "confirm");
        assertEquals(2, Game.callOn(shop, "getMode"));
        try {
            Game.call("Billing", "answerPaidForTests", true);
            // Mode goes back to 0 so that this confirm is a new purchase, now answered paid.
            Game.callOn(shop, "setMode", 0);
            Game.callOn(shop, "confirm");
            assertEquals(1, Game.callOn(shop, "getMode"));
        } finally {
            // Billing is set back to not paid, so later purchases again answer not paid.
            Game.call("Billing", "answerPaidForTests", false);
        }
    }

    /** From the main list: right to item 1, fire, and wait for the list of offers. */
    private static void openShop() throws Exception {
        // Game.pick gives the selected menu item; each press of -5 moves one item right.
        while (Game.pick() != 1) {
            Game.press(-5);
        }
        Game.press(-20);
        Game.waitFor("the shop", () -> Game.num("state") == 16);
        assertEquals(0, Game.call("shop", "getMode"));
    }
}
