import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu: one item at a time, changed with left and right, and the screens the items open.
 * GameScreen drives it in input state 1 and draws it in state 5; the captions come from Labels.
 * States: 0 the list; 2 settings; 3 a one-page text; 4 and 5 scrolling texts; 6 the site link; 7
 * the exit question; 9 the sound question. Items: 0 new game, 1 shop, 2..7 the screens of the same
 * number, 8 continue.
 */
public final class Menu2 {
	/**
	 * This must equal the length of Labels.items; choice indexes both it and shown.
	 */
	private static final int ITEM_COUNT = 9;
	private static final int SETTING_COUNT = 3;
	// The drawing-in: each frame left puts the panels this many px lower.
	private static final int TRANSITION_FRAMES = 6;
	private static final int TRANSITION_STEP = 6;
	// Menu's colours: the frame of the boxes, the box behind a choice, the scroll arrows.
	static final int FRAME_COLOR = 12240929;
	static final int CHOICE_COLOR = 12632256;
	static final int ARROW_COLOR = 16777215;
	// The text box is as tall as Menu's, so it holds 100/12 = 8 rows.
	static final int BOX_HEIGHT = 100;

	public int state;
	public int transition = 0;
	public int cursor = 0;
	private final int width;
	private final int height;
	private int choice = 0;
	/**
	 * All items start shown; moveChoice skips the hidden ones.
	 */
	private final boolean[] shown = new boolean[ITEM_COUNT];
	private int scrollOffset = 0;
	// Wrapped rows of each state's text, made on first use (Labels is filled after construction).
	private final Vector[] rows = new Vector[10];

	/**
	 * With askSound the menu opens on the sound question, whose answer makes GameScreen load the
	 * game; otherwise on the list.
	 */
	public Menu2(int width, int height, boolean askSound) {
		this.width = width;
		this.height = height;
		this.state = askSound ? 9 : 0;
		for (int i = 0; i < ITEM_COUNT; ++i) {
			this.shown[i] = true;
		}
	}

	public final int pick() {
		return this.choice;
	}

	/**
	 * Moves to the next shown item to the right or left, wrapping round the ends.
	 */
	public final void moveChoice(boolean right) {
		int i = this.choice;
		// As a do-while it moves at least once; if every other item is hidden it comes back to
		// choice and stays. Adding ITEM_COUNT keeps the left step non-negative: 0 goes to (0 + 8)
		// % 9 = 8.
		do {
			i = right ? (i + 1) % ITEM_COUNT : (i + ITEM_COUNT - 1) % ITEM_COUNT;
		} while (!this.shown[i] && i != this.choice);
		this.choice = i;
	}

	/**
	 * Hiding the selected item moves the selection on to the next shown one.
	 */
	public final void show(int item, boolean isShown) {
		this.shown[item] = isShown;
		if (!isShown && this.choice == item) {
			// If this was the only shown item, moveChoice comes back to it and the choice stays on
			// a hidden item.
			this.moveChoice(true);
		}
	}

	/**
	 * Starts the drawing-in; render counts it down.
	 */
	public final void confirm() {
		this.transition = TRANSITION_FRAMES;
	}

	/**
	 * A newly chosen screen starts at its top: no scroll, the settings cursor on the first entry.
	 */
	public final void reset() {
		this.scrollOffset = 0;
		this.cursor = 0;
	}

	/**
	 * Scrolls the scrolling text of the current state (4 or 5) by a row; false when there is
	 * nothing more that way.
	 */
	public final boolean scroll(boolean down) {
		if (down) {
			// Example with 8 rows a page: the 10-row about text scrolls to offset 2, and the 9-row
			// story to offset 1.
			if (this.scrollOffset + rowsPerPage() < textRows(this.state).size()) {
				++this.scrollOffset;
				return true;
			}
		} else if (this.scrollOffset > 0) {
			--this.scrollOffset;
			return true;
		}
		return false;
	}

	public final void moveCursor(boolean down) {
		this.cursor = down ? (this.cursor + 1) % SETTING_COUNT : (this.cursor + SETTING_COUNT - 1) % SETTING_COUNT;
	}

	/**
	 * Applies the setting under the cursor and goes back to the list. Entry 2 changes nothing here:
	 * GameScreen reads the cursor and makes "continue" set the level up anew.
	 */
	public final void close() {
		switch (this.cursor) {
		case 0:
			VibrationController.toggleSound();
			break;
		case 1:
			VibrationController.vibrationEnabled = !VibrationController.vibrationEnabled;
			break;
		}
		// Every close returns to the list, whichever entry was applied.
		this.state = 0;
	}

	/**
	 * Draws the current state, then counts the drawing-in down by a frame.
	 */
	public final void render(Graphics g) {
		// dy is taken before the count goes down, so the first frame after confirm is drawn the
		// full 36 px low.
		int dy = this.transition * TRANSITION_STEP;
		switch (this.state) {
		case 0:
			drawList(g, dy);
			break;
		case 2:
			drawSettings(g, dy);
			break;
		default:
			drawText(g, dy);
			break;
		}
		if (this.transition > 0) {
			--this.transition;
		}
	}

	// The selected item's caption in a bar at the bottom, with arrows towards the soft keys that
	// move left and right.
	private void drawList(Graphics g, int dy) {
		int y = softKeyY() + dy;
		drawBox(g, 1, y, this.width - 2, 15);
		String caption = Labels.items[this.choice];
		BitmapFont.drawText(g, caption, this.width / 2 - BitmapFont.measureText(caption) / 2, y + 3);
		// This is the middle row of the 15-px bar. Each arrow is a triangle 4 px wide and 7 tall,
		// pointing at the screen's edge.
		int mid = y + 7;
		g.setColor(ARROW_COLOR);
		g.drawLine(6, mid, 6, mid);
		g.drawLine(7, mid - 1, 7, mid + 1);
		g.drawLine(8, mid - 2, 8, mid + 2);
		g.drawLine(9, mid - 3, 9, mid + 3);
		g.drawLine(this.width - 7, mid, this.width - 7, mid);
		g.drawLine(this.width - 8, mid - 1, this.width - 8, mid + 1);
		g.drawLine(this.width - 9, mid - 2, this.width - 9, mid + 2);
		g.drawLine(this.width - 10, mid - 3, this.width - 10, mid + 3);
	}

	// The three entries, two rows apart; the sound and vibration entries show on or off.
	private void drawSettings(Graphics g, int dy) {
		int top = drawPanel(g, Labels.items[2], dy);
		// Entries are two 12-px rows apart, which is 24 px.
		int step = 2 * (BitmapFont.lineHeight() + 1);
		for (int i = 0; i < SETTING_COUNT; ++i) {
			String entry = Labels.settings[i];
			if (i == 0) {
				entry = entry + ": " + (VibrationController.isSoundEnabled() ? Labels.on : Labels.off);
			} else if (i == 1) {
				entry = entry + ": " + (VibrationController.vibrationEnabled ? Labels.on : Labels.off);
			}
			int y = top + 5 + i * step;
			if (i == this.cursor) {
				g.setColor(CHOICE_COLOR);
				g.drawRect(4, y - 3, this.width - 9, BitmapFont.lineHeight() + 4);
			}
			BitmapFont.drawText(g, entry, 7, y);
		}
		drawSoftKeys(g, Labels.select, Labels.close, softKeyY() + dy, this.width);
	}

	// States 3 to 7 and 9: a title, the state's text from its scroll offset, and its soft keys.
	private void drawText(Graphics g, int dy) {
		// State 9 has no item, since Labels.items ends at 8, so its title comes from soundTitle.
		String title = this.state == 9 ? Labels.soundTitle : Labels.items[this.state];
		int top = drawPanel(g, title, dy);
		Vector text = textRows(this.state);
		// Only the scrolling texts use the scroll offset; the others always show their top.
		int offset = this.state == 4 || this.state == 5 ? this.scrollOffset : 0;
		int rowHeight = BitmapFont.lineHeight() + 1;
		for (int i = offset; i < offset + rowsPerPage() && i < text.size(); ++i) {
			BitmapFont.drawText(g, (String) text.elementAt(i), 7, top + 5 + (i - offset) * rowHeight);
		}

		g.setColor(ARROW_COLOR);
		// Arrows only where scrolling that way is possible, as in Menu.
		if (offset > 0) {
			g.drawLine(this.width - 8, top + 2, this.width - 6, top + 2);
			g.drawLine(this.width - 9, top + 3, this.width - 5, top + 3);
			g.drawLine(this.width - 10, top + 4, this.width - 4, top + 4);
		}
		if (offset + rowsPerPage() < text.size()) {
			int bottom = top + BOX_HEIGHT;
			g.drawLine(this.width - 10, bottom - 4, this.width - 4, bottom - 4);
			g.drawLine(this.width - 9, bottom - 3, this.width - 5, bottom - 3);
			g.drawLine(this.width - 8, bottom - 2, this.width - 6, bottom - 2);
		}

		String left = null;
		String right = null;
		switch (this.state) {
		case 3:
		case 4:
		case 5:
			right = Labels.close;
			break;
		case 6:
			// The left soft key opens the site only when the manifest names one.
			if (GameScreen.siteUrl != null) {
				left = Labels.open;
			}
			right = Labels.close;
			break;
		case 7:
		case 9:
			left = Labels.yes;
			right = Labels.no;
			break;
		}
		drawSoftKeys(g, left, right, softKeyY() + dy, this.width);
	}

	// The title bar and the empty text box above the soft-key bar; returns the box's top.
	private int drawPanel(Graphics g, String title, int dy) {
		// On the 204-px screen the box runs 100 px from y 72 to 172, under a title bar starting at
		// 57.
		int top = softKeyY() - BOX_HEIGHT + dy;
		drawBox(g, 1, top - 15, this.width - 2, 15);
		BitmapFont.drawText(g, title, this.width / 2 - BitmapFont.measureText(title) / 2, top - 12);
		drawBox(g, 1, top, this.width - 2, BOX_HEIGHT);
		return top;
	}

	private int softKeyY() {
		return this.height - 32;
	}

	private static int rowsPerPage() {
		// 100 / 12 gives 8 rows.
		return BOX_HEIGHT / (BitmapFont.lineHeight() + 1);
	}

	private Vector textRows(int forState) {
		if (this.rows[forState] == null) {
			this.rows[forState] = Menu.wrapText(screenText(forState));
		}
		return this.rows[forState];
	}

	private static String screenText(int forState) {
		switch (forState) {
		case 3:
			return Labels.help;
		case 4:
			return Labels.story;
		case 5:
			return Labels.about;
		case 6:
			return Labels.site;
		case 7:
			return Labels.exitQuestion;
		case 9:
			return Labels.soundQuestion;
		default:
			return "";
		}
	}

	/**
	 * A black box with the menu's frame colour.
	 */
	static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(FRAME_COLOR);
		// drawRect covers w + 1 by h + 1 pixels, so the frame's right and bottom lines sit on x +
		// w and y + h, just outside the filled area.
		g.drawRect(x, y, w, h);
	}

	/**
	 * The soft-key bar at y, split in the middle, as Menu draws it: the left caption 5 px from the
	 * left edge, the right one ending 5 px from the right edge. A null caption is left out.
	 */
	static void drawSoftKeys(Graphics g, String left, String right, int y, int width) {
		drawBox(g, 1, y, width - 2, 15);
		// On the 176-px screen the split falls at x 88, which limits how wide each caption can be.
		g.drawLine(width / 2, y, width / 2, y + 15);
		if (left != null) {
			BitmapFont.drawText(g, left, 5, y + 3);
		}
		if (right != null) {
			BitmapFont.drawText(g, right, width - BitmapFont.measureText(right) - 5, y + 3);
		}
	}
}
