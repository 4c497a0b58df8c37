/*
 * Shows paged dialogue text with a portrait icon and soft-key labels, read from an encoded
 * resource into per-item vectors. The constructor decodes and parses every item once, selectItem
 * picks an item and loads its first line, and handleKey moves between lines or scrolls and returns
 * a code telling the caller what happened. Each line carries a mode character that sets the side
 * labels, the keys accepted and whether the text holds three numbered choices. render draws the
 * wrapped text from scrollOffset and stores visibleCount, which scroll uses as its limit, so
 * scrolling is only bounded correctly after a render.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	/**
	 * Mode character '1' to '5' of the current line; it picks the side labels in drawSideLabels
	 * and the key handling in handleKey.
	 */
	private char mode;
	private char iconKey;
	/**
	 * render looks iconKey up here: positions 0 to 4 are the top row of the icon sheet and 5 to 9
	 * the bottom row.
	 */
	private String iconOrder = "htpszybdmc";
	private int lineIndex;
	private int itemIndex;
	/**
	 * Wrapped lines of the current line's text, rebuilt whenever the line changes.
	 */
	private Vector lines;
	public static Image icons;
	private int lineCount;
	/**
	 * One vector per item: element 0 is the line count as an Integer, then a mode Character, an
	 * icon Character and a text String for each line, so line j sits at indices 3j+1 to 3j+3.
	 */
	private Vector[] items;
	/**
	 * First wrapped line shown; scroll keeps it within 0 to lines.size() - visibleCount, and
	 * resetScroll sets it to 0 on each line change in handleKey.
	 */
	private int scrollOffset = 0;
	/**
	 * Rows that fit in the 100-pixel text box, computed by render; it stays 0 until the first
	 * render.
	 */
	int visibleCount = 0;

	static {
		// Loaded once for all menus; a load failure leaves icons null.
		try {
			icons = Image.createImage("/icons.png");
		} catch (Exception e) {
		}
	}

	public Menu() {
		String data = null;

		try {
			// Mode 2 makes ResourceReader XOR each byte with its repeating key before the text is
			// parsed.
			data = ResourceReader.readResource("/d1", 2);
		} catch (Exception e) {
		}

		this.items = parseItems(data);
	}

	/**
	 * An index past the array skips the count, and the later lookups throw into the empty catch,
	 * so mode, icon and lines keep the previous item's values.
	 */
	public final void selectItem(int i) {
		try {
			this.itemIndex = i;
			if (this.itemIndex < this.items.length) {
				this.lineCount = (Integer) this.items[this.itemIndex].elementAt(0);
			}

			this.lineIndex = 0;
			this.mode = (Character) this.items[this.itemIndex].elementAt(1);
			this.iconKey = (Character) this.items[this.itemIndex].elementAt(2);
			String s = (String) this.items[this.itemIndex].elementAt(3);
			if (this.mode != '5') {
				this.lines = wrapText(s);
			} else {
				// Mode-5 text begins with one extra stored character ahead of the choice lines,
				// which is dropped before wrapping.
				this.lines = wrapText(s.substring(1, s.length()));
			}
		} catch (Exception e) {
		}

	}

	private boolean nextLine() {
		String s;
		if (this.lineIndex + 1 < this.lineCount) {
			++this.lineIndex;
			this.mode = (Character) this.items[this.itemIndex].elementAt(this.lineIndex * 3 + 1);
			this.iconKey = (Character) this.items[this.itemIndex].elementAt(this.lineIndex * 3 + 2);
			s = (String) this.items[this.itemIndex].elementAt(this.lineIndex * 3 + 3);
			if (this.mode != '5') {
				this.lines = wrapText(s);
			} else {
				this.lines = wrapText(s.substring(1, s.length()));
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing on the first line, so going back never leaves the item.
	 */
	private void prevLine() {
		String s;
		if (this.lineIndex > 0) {
			--this.lineIndex;
			this.mode = (Character) this.items[this.itemIndex].elementAt(this.lineIndex * 3 + 1);
			this.iconKey = (Character) this.items[this.itemIndex].elementAt(this.lineIndex * 3 + 2);
			s = (String) this.items[this.itemIndex].elementAt(this.lineIndex * 3 + 3);
			if (this.mode != '5') {
				this.lines = wrapText(s);
			} else {
				this.lines = wrapText(s.substring(1, s.length()));
			}
		}
	}

	private static void drawSideLabels(Graphics g, char mode) {
		String left = null;
		String right = null;
		switch (mode) {
		case '1':
			right = Labels.next;
			break;
		case '2':
			left = Labels.back;
			right = Labels.next;
			break;
		case '3':
			left = Labels.back;
			right = Labels.close;
			break;
		case '4':
			right = Labels.close;
			break;
		case '5':
			left = Labels.back;
		}

		if (left != null) {
			BitmapFont.drawText(g, left, 5, 175);
		}

		if (right != null) {
			// The right label is right-aligned 5 pixels from the 176-pixel edge, so a 30-pixel
			// label starts at x 141.
			BitmapFont.drawText(g, right, 176 - BitmapFont.measureText(right) - 5, 175);
		}

	}

	/**
	 * The first line holds the item count, and the substring drops the character just before its
	 * newline, as the line-count read below also does. Each item starts at a '#', whose first line
	 * holds a comma and the line count, followed by one record per dialogue line: icon char, mode
	 * char, one skipped char, then text. A parse exception stops the loop, leaving later entries
	 * null.
	 */
	private static Vector[] parseItems(String s) {
		int headerEnd = s.indexOf("\n");
		int itemCount = Integer.valueOf(s.substring(0, headerEnd - 1));
		Vector[] items = new Vector[itemCount];
		int pos = 0;

		try {
			for (int i = 0; i < itemCount; ++i) {
				items[i] = new Vector<>();
				int start = s.indexOf("#", pos);

				int end;
				if ((end = s.indexOf("#", start + pos + 1)) == -1) {
					end = s.length();
				}

				String block = s.substring(start, end);
				pos = start + 1;
				int comma = block.indexOf(',');
				int nl;
				int lineCount = Integer.valueOf(block.substring(comma + 1, (nl = block.indexOf("\n")) - 1));
				int cursor = nl + 1;
				items[i].addElement(new Integer(lineCount));

				for (int line = 0; line < lineCount; ++line) {
					char mode = block.charAt(cursor + 1);
					char icon = block.charAt(cursor);
					items[i].addElement(new Character(mode));
					items[i].addElement(new Character(icon));
					int eol;
					// A mode-5 record keeps the character at cursor+3 plus the next three lines,
					// each with its leading newline, so wrapping yields an empty line and then
					// three choice lines.
					if (mode == '5') {
						StringBuffer sb;
						(sb = new StringBuffer()).append(block.charAt(cursor + 3));

						for (int piece = 0; piece < 3; ++piece) {
							int pieceStart = block.indexOf("\n", cursor);
							int next;
							if ((next = block.indexOf("\n", pieceStart + 1)) == -1) {
								next = block.length();
							}

							sb.append(block.substring(pieceStart, next));
							cursor = next;
						}

						items[i].addElement(sb.toString());
						++cursor;
					} else {
						if ((eol = block.indexOf("\n", cursor)) == -1) {
							eol = block.length();
						}

						items[i].addElement(block.substring(cursor + 3, eol));
						cursor = eol + 1;
					}
				}
			}
		} catch (Exception e) {
		}

		return items;
	}

	/**
	 * Splits on newlines into paragraphs and fills each output line word by word while its width
	 * stays at most 158 pixels; a word that would exceed that starts a new line. Each paragraph
	 * adds at least one line, so an empty paragraph gives an empty line, and an empty string gives
	 * an empty vector.
	 */
	static Vector wrapText(String s) {
		Vector result = new Vector<>();
		int pos = 0;

		while (pos < s.length()) {
			int start = pos;
			int end;
			if ((end = s.indexOf("\n", pos)) == -1) {
				end = s.length();
			}

			String paragraph = s.substring(start, end);
			pos = end + 1;
			String line = "";
			int word = 0;

			while (word < paragraph.length()) {
				int w;
				if ((w = paragraph.indexOf(" ", word)) == -1) {
					w = paragraph.length();
				}

				String candidate = line
						+ (w < paragraph.length() ? paragraph.substring(word, w + 1) : paragraph.substring(word));
				// The width test leaves out the word's trailing space, so a kept line may end in a
				// space past 158 pixels.
				if (BitmapFont.measureText(line + paragraph.substring(word, w)) > 158) {
					result.addElement(line);
					line = w < paragraph.length() ? paragraph.substring(word, w + 1) : paragraph.substring(word);
				} else {
					line = candidate;
				}

				word = w + 1;
			}

			result.addElement(line);
		}

		return result;
	}

	/**
	 * Return codes: 0 nothing, 4 next line loaded, 5 redraw after back or scroll, 6 no further
	 * line in modes 1 and 2 and always in modes 3 and 4, 1 to 3 a choice with another line loaded,
	 * 7 to 9 the same choice on the last line. Scroll keys are checked after the mode switch and
	 * override its code with 5.
	 */
	public final int handleKey(int keyCode) {
		int ret = 0;

		// The mode is read once before the key, so a line change inside a case cannot send this
		// key to the new line's handling.
		switch (this.mode) {
		case '1':
			switch (keyCode) {
			case -22:
				ret = this.nextLine() ? 6 : 4;
				this.resetScroll();
			}
			break;
		case '2':
			switch (keyCode) {
			case -22:
				ret = this.nextLine() ? 6 : 4;
				this.resetScroll();
				break;
			case -21:
				this.resetScroll();
				ret = 5;
				this.prevLine();
			}
			break;
		case '3':
			switch (keyCode) {
			case -22:
				ret = 6;
				this.resetScroll();
				break;
			case -21:
				ret = 5;
				this.prevLine();
				this.resetScroll();
			}
			break;
		case '4':
			switch (keyCode) {
			case -22:
				ret = 6;
				this.resetScroll();
			}
			break;
		case '5':
			switch (keyCode) {
			// 49 to 51 are the character codes of '1' to '3', matching the choice lines that
			// render marks with a box.
			case 49:
				ret = this.nextLine() ? 7 : 1;
				this.resetScroll();
				break;
			case 50:
				ret = this.nextLine() ? 8 : 2;
				this.resetScroll();
				break;
			case 51:
				ret = this.nextLine() ? 9 : 3;
				this.resetScroll();
				break;
			case -21:
				ret = 5;
				this.prevLine();
				this.resetScroll();
			}
			break;
		}

		switch (keyCode) {
		case -6:
			this.scroll(true);
			ret = 5;
			break;
		case -1:
			this.scroll(false);
			ret = 5;
		}

		return ret;
	}

	private void resetScroll() {
		this.scrollOffset = 0;
	}

	/**
	 * With 12 lines and visibleCount 9 the offset ranges from 0 to 3. Returns whether the offset
	 * moved; handleKey ignores it.
	 */
	private boolean scroll(boolean down) {
		if (down) {
			if (this.scrollOffset + this.visibleCount < this.lines.size()) {
				++this.scrollOffset;
				return true;
			}
		} else if (this.scrollOffset > 0) {
			--this.scrollOffset;
			return true;
		}

		return false;
	}

	public final void render(Graphics g) {
		int col = 0;
		// iconKey 'b' is index 7, giving row 1, column 2 and source (72, 50). Anchor 17 is
		// TOP|HCENTER, so index 0 is centred on x 0 and the others on x 140.
		int idx = col = this.iconOrder.indexOf(this.iconKey);
		int row = 0;
		if (idx > 4) {
			row = 1;
			col = idx - 5;
		}

		if (idx == 0) {
			g.drawRegion(icons, col * 36, row * 50, 36, 50, 0, 0, 17, 0);
		} else {
			g.drawRegion(icons, col * 36, row * 50, 36, 50, 0, 140, 17, 0);
		}

		g.setColor(0);
		g.fillRect(1, 72, 174, 100);
		g.setColor(Menu2.FRAME_COLOR);
		g.drawRect(1, 72, 174, 100);
		// A line height of 10 gives 9 rows.
		this.visibleCount = 100 / (BitmapFont.lineHeight() + 1);

		for (int i = this.scrollOffset; i < this.visibleCount + this.scrollOffset
				&& i < this.lines.size(); ++i) {
			String text;
			// A line starting with '#' loses the '#' and is centred on x 88, half the 176-pixel
			// width.
			if ((text = this.lines.elementAt(i).toString()).startsWith("#")) {
				String cap = text.substring(1, text.length());
				BitmapFont.drawText(g, cap, 88 - (BitmapFont.measureText(cap) >> 1), 72
						+ (i - this.scrollOffset) * (BitmapFont.lineHeight() + 1) + 5);
			} else {
				if (text.startsWith("1") || text.startsWith("2") || text.startsWith("3")) {
					g.setColor(Menu2.CHOICE_COLOR);
					g.drawRect(4, 76 + (i - this.scrollOffset) * (BitmapFont.lineHeight() + 1), 10, 10);
				}

				BitmapFont.drawText(g, text, 7, 77 + (i - this.scrollOffset) * (BitmapFont.lineHeight() + 1));
			}
		}

		g.setColor(0);
		g.fillRect(1, 172, 174, 15);
		g.setColor(Menu2.FRAME_COLOR);
		g.drawRect(1, 172, 174, 15);
		g.drawLine(88, 172, 88, 187);
		drawSideLabels(g, this.mode);
		g.setColor(Menu2.ARROW_COLOR);
		// The arrows show that lines exist above or below, using the same bound as scroll.
		if (this.scrollOffset > 0) {
			g.drawLine(168, 74, 170, 74);
			g.drawLine(167, 75, 171, 75);
			g.drawLine(166, 76, 172, 76);
		}

		if (this.scrollOffset + this.visibleCount < this.lines.size()) {
			g.drawLine(166, 168, 172, 168);
			g.drawLine(167, 169, 171, 169);
			g.drawLine(168, 170, 170, 170);
		}

	}
}
