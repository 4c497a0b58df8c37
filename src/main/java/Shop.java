import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The shop, opened from menu item 1 and at the end of level 7 (GameScreen states 17 and 16).
 * Modes: 0 the offers with a cursor, where the left soft key buys the one under it; 1 the offer is
 * paid; 2 it is not paid; 3 the offers, to browse only. A purchase goes through Billing, the
 * operator's billing service; a paid one unlocks nothing, it only shows mode 1.
 */
public final class Shop {
	// Laid out like Menu2 on the 176x204 screen: the title bar, the 100-px box, the soft-key bar.
	private static final int WIDTH = 176;
	/**
	 * This is Menu2's softKeyY for a 204-px screen: 204 - 32 = 172, which puts the box top at y
	 * 72.
	 */
	private static final int SOFT_KEY_Y = 172;
	private static final int BOX_Y = SOFT_KEY_Y - Menu2.BOX_HEIGHT;

	private int mode = 0;
	/**
	 * The cursor is kept across mode changes.
	 */
	private int cursor = 0;

	public final int getMode() {
		return this.mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Moves the cursor over the offers, wrapping round the ends.
	 */
	public final void moveCursor(boolean down) {
		int count = Labels.offers.length;
		this.cursor = down ? (this.cursor + 1) % count : (this.cursor + count - 1) % count;
	}

	/**
	 * Buys the offer under the cursor: mode 1 when the billing answers paid, mode 2 when not.
	 */
	public final void confirm() {
		this.mode = Billing.buy(this.cursor) ? 1 : 2;
	}

	public final void render(Graphics g) {
		Menu2.drawBox(g, 1, BOX_Y - 15, WIDTH - 2, 15);
		String title = Labels.items[1];
		BitmapFont.drawText(g, title, WIDTH / 2 - BitmapFont.measureText(title) / 2, BOX_Y - 12);
		Menu2.drawBox(g, 1, BOX_Y, WIDTH - 2, Menu2.BOX_HEIGHT);
		int rowHeight = BitmapFont.lineHeight() + 1;

		switch (this.mode) {
		case 0:
		case 3:
			BitmapFont.drawText(g, Labels.shopHeading, 7, BOX_Y + 5);
			// The offers start two rows down, two rows apart, like Menu2's settings.
			for (int i = 0; i < Labels.offers.length; ++i) {
				// With 12-px rows the offers draw at y 101, 125 and 149, above the box's end at
				// 172.
				int y = BOX_Y + 5 + (2 + 2 * i) * rowHeight;
				if (i == this.cursor) {
					g.setColor(Menu2.CHOICE_COLOR);
					g.drawRect(4, y - 3, WIDTH - 9, BitmapFont.lineHeight() + 4);
				}
				BitmapFont.drawText(g, Labels.offers[i], 7, y);
			}
			// Mode 3 still draws the cursor box but gives no buy key.
			Menu2.drawSoftKeys(g, this.mode == 0 ? Labels.buy : null, Labels.close, SOFT_KEY_Y, WIDTH);
			break;
		case 1:
		case 2:
			// The text is wrapped anew on each render, where Menu2 caches its texts instead.
			Vector text = Menu.wrapText(this.mode == 1 ? Labels.paid : Labels.notPaid);
			for (int i = 0; i < text.size(); ++i) {
				BitmapFont.drawText(g, (String) text.elementAt(i), 7, BOX_Y + 5 + i * rowHeight);
			}
			Menu2.drawSoftKeys(g, null, Labels.close, SOFT_KEY_Y, WIDTH);
			break;
		}
	}
}
