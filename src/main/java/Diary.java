/*
 * Loads one day's text resource, word-wraps it into screen rows and draws a scrollable page of
 * those rows, each paragraph with its own mark. loadDay fills lines and paragraphCount through
 * wrapText and sizes marks to match. setMark and getMark work by paragraph index, and render maps
 * rows back to paragraphs by counting rows that start with '#'. render must run before scroll
 * gives a page-aware answer, because render is what sets rowsPerPage.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Diary {

    /**
     * Stays false until a load succeeds; while it is false, render draws nothing.
     */
    private boolean loaded = false;
    private Vector lines;
    private int paragraphCount;
    /**
     * One entry per paragraph: 0 draws plain text, -1 adds a red strike in the indent and 1 adds a
     * green tick. With any other value, that paragraph's first row is not drawn at all.
     */
    private int[] marks;
    private int day = 0;
    /**
     * Index of the first row shown. Only close resets it, so loading another day keeps the old
     * offset.
     */
    private int scrollOffset = 0;
    /**
     * Set by render from the font height, so it stays 0 until the first render.
     */
    int rowsPerPage = 0;

    public final void loadDay(int day) {
        // Any exception leaves loaded and day as they were.
        try {
            String text = ResourceReader.readResource("/z" + day, 2);
            lines = wrapText(text);
            marks = new int[paragraphCount];
            this.day = day;
            for (int i = 0; i < paragraphCount; ++i) {
                marks[i] = 0;
            }
            loaded = true;
        } catch (Exception e) {
        }
    }

    public final int getDay() {
        return day;
    }

    public final void setMark(int index, int value) {
        // Out-of-range indices are ignored.
        if (index >= paragraphCount || index <= -1) {
            return;
        }
        marks[index] = value;
    }

    public final boolean isAllMarked() {
        // Counts the nonzero marks. With no paragraphs, including before any load, 0 equals 0 and
        // the result is true.
        int marked = 0;
        for (int i = 0; i < paragraphCount; ++i) {
            if (marks[i] != 0) {
                ++marked;
            }
        }
        if (marked == paragraphCount) {
            return true;
        }
        return false;
    }

    public final int getMark(int index) {
        // An out-of-range index, or marks not yet allocated, reads as 0 through the caught
        // exception.
        try {
            return marks[index];
        } catch (Exception e) {
            return 0;
        }
    }

    // Splits the text into display rows; the first row of each paragraph starts with '#'
    private Vector wrapText(String text) {
        Vector result = new Vector();
        int paragraphs = 0;
        int pos = 0;

        while (pos < text.length()) {
            // Text without a final newline ends its last paragraph at the end of the text. A
            // trailing newline adds no paragraph, but two newlines in a row add one that holds
            // only '#'.
            int newlinePos = text.indexOf("\n", pos);
            if (newlinePos == -1) {
                newlinePos = text.length();
            }
            String paragraph = "#" + text.substring(pos, newlinePos);
            ++paragraphs;
            pos = newlinePos + 1;

            String current = "";
            int lastSpace = 0;
            // Greedy word wrap: each word is measured against the 158 px limit without its
            // trailing space, then added with that space when more words follow. For example,
            // '#Hello world' fits and becomes one row.
            while (lastSpace < paragraph.length()) {
                int nextSpace = paragraph.indexOf(" ", lastSpace);
                if (nextSpace == -1) {
                    nextSpace = paragraph.length();
                }
                String test = current + paragraph.substring(lastSpace, nextSpace);
                if (BitmapFont.measureText(test) > 158) {
                    // If even the first word is too wide, the empty current row is pushed first,
                    // so an empty row comes before the paragraph's '#' row.
                    result.addElement(current);
                    if (nextSpace < paragraph.length()) {
                        current = paragraph.substring(lastSpace, nextSpace + 1);
                    } else {
                        current = paragraph.substring(lastSpace);
                    }
                } else if (nextSpace < paragraph.length()) {
                    current = current + paragraph.substring(lastSpace, nextSpace + 1);
                } else {
                    current = current + paragraph.substring(lastSpace);
                }
                lastSpace = nextSpace + 1;
            }
            result.addElement(current);
        }
        paragraphCount = paragraphs;
        return result;
    }

    public final void close() {
        scrollOffset = 0;
    }

    public final boolean scroll(boolean forward) {
        if (forward) {
            // Moves only while rows remain below the page. With rowsPerPage still 0, the offset
            // can climb to the row count.
            if (scrollOffset + rowsPerPage < lines.size()) {
                ++scrollOffset;
                return true;
            }
        } else if (scrollOffset > 0) {
            --scrollOffset;
            return true;
        }
        return false;
    }

    private static void drawCaptions(Graphics g, String left, String right) {
        if (left != null) {
            BitmapFont.drawText(g, left, 5, 155);
        }
        if (right != null) {
            // Right-aligned so the text ends 5 px from the 176 px screen edge.
            BitmapFont.drawText(g, right, 176 - BitmapFont.measureText(right) - 5, 155);
        }
    }

    public final void render(Graphics g) {
        int markIdx = 0;
        if (!loaded) {
            g.setColor(0);
            return;
        }
        g.setColor(0);
        g.fillRect(2, 52, 172, 100);
        g.setColor(150);
        g.drawRect(2, 52, 172, 100);
        String title = "\u0414\u043d\u0435\u0432\u043d\u0438\u043a";
        BitmapFont.drawText(g, title, 88 - BitmapFont.measureText(title) / 2, 55);
        g.setColor(150);
        g.drawLine(2, 67, 172, 67);
        // For example, a font height of 9 gives 85 / 10 = 8 rows per page.
        rowsPerPage = 85 / (BitmapFont.lineHeight() + 1);

        // Counts the paragraph starts above the page, so that markIdx indexes the paragraph of the
        // first '#' row on screen.
        if (scrollOffset > 0) {
            for (int i = 0; i < scrollOffset; ++i) {
                String line = lines.elementAt(i).toString();
                if (line.startsWith("#")) {
                    ++markIdx;
                }
            }
        }

        for (int row = scrollOffset; row < rowsPerPage + scrollOffset && row < lines.size(); ++row) {
            String line = lines.elementAt(row).toString();
            if (line.startsWith("#")) {
                // A paragraph's first row swaps its '#' for a four-space indent, and the mark is
                // drawn in that indent. Each row's text y is 67 + (row - scrollOffset) *
                // (lineHeight + 1) + 3.
                switch (marks[markIdx]) {
                    case -1:
                        line = "    " + line.substring(1, line.length());
                        // 16711680 is 0xFF0000, red. The two lines at row offsets 7 and 8 cross
                        // the indent from x 7 to 16.
                        g.setColor(16711680);
                        g.drawLine(7, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 7, 16, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 7);
                        g.drawLine(7, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 8, 16, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 8);
                        BitmapFont.drawText(g, line, 5, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 3);
                        break;
                    case 0:
                        line = "    " + line.substring(1, line.length());
                        BitmapFont.drawText(g, line, 5, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 3);
                        break;
                    case 1:
                        line = "    " + line.substring(1, line.length());
                        BitmapFont.drawText(g, line, 5, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 3);
                        // 65280 is 0x00FF00, green. Four lines form a tick two pixels thick in the
                        // indent.
                        g.setColor(65280);
                        g.drawLine(8, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 5, 11, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 11);
                        g.drawLine(7, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 5, 11, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 12);
                        g.drawLine(11, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 11, 15, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 3);
                        g.drawLine(11, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 12, 16, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 3);
                        break;
                }
                // Advances for every paragraph start, even when the mark value has no case in the
                // switch.
                ++markIdx;
            } else {
                BitmapFont.drawText(g, line, 5, 67 + (row - scrollOffset) * (BitmapFont.lineHeight() + 1) + 3);
            }
        }
        g.setColor(150);
        g.setColor(0);
        g.fillRect(2, 152, 172, 15);
        g.setColor(150);
        g.drawRect(2, 152, 172, 15);
        g.drawLine(88, 152, 88, 167);
        // Only the left caption is drawn; the right half of the bar stays empty.
        drawCaptions(g, Labels.leftSoftKey, null);
        g.setColor(16777215);
        // An up arrow shows when rows lie above the page and a down arrow when rows lie below,
        // using the same tests as scroll.
        if (scrollOffset > 0) {
            g.drawLine(168, 69, 170, 69);
            g.drawLine(167, 70, 171, 70);
            g.drawLine(166, 71, 172, 71);
        }
        if (scrollOffset + rowsPerPage < lines.size()) {
            g.drawLine(166, 148, 172, 148);
            g.drawLine(167, 149, 171, 149);
            g.drawLine(168, 150, 170, 150);
        }
    }
}
