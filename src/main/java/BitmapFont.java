/*
 * Renders text from one font image: each character is looked up in CHAR_ORDER, and its position
 * there selects a source rectangle in glyphs. measureText adds up the glyph widths. drawText blits
 * each glyph with drawRegion and moves right by the same width, so the two agree on a string's
 * width as long as every draw succeeds. Every glyph is cut at the fixed height from lineHeight(),
 * and characters not listed in CHAR_ORDER are skipped without moving the pen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private static Image fontImage;

    static {
        try {
            fontImage = Image.createImage("/font.png");
        } catch (Exception ex) {
            // If the image cannot be loaded, a blank 1x1 image is used instead; every glyph
            // rectangle then lies outside it, so each drawRegion call in drawText throws and is
            // caught there.
            fontImage = Image.createImage(1, 1);
        }
    }

    /**
     * Position i in this string selects glyphs[i], and indexOf uses the first match. The final two
     * characters, space and newline, pair with the final two rows of glyphs.
     */
    private static final String CHAR_ORDER = "\u0410\u0411\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u0420\u0421\u043d\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u044d\u044e0123456789\":,.';()+-@\u0446\u0447\u041f\u0440\u043e\u043c\u043f\u043b\u0445\u0439\u0449\u041e\u0434\u0435\u0412\u0431[\u0448\u044a\u041d\u0432\u0430\u044f\u0433\u0441\u043a\u0437]\u0438\u0442\u044b\u044c?\u0443\u0436\u042f\u0444! \n";

    /**
     * Each row is {x, y, width} in the font image, and the rows sit 11 px apart to match
     * lineHeight(). The space row advances 4 px, and the newline row has width 0, so a newline
     * neither draws anything nor starts a new line.
     */
    private static final int[][] glyphs = {
        {0, 0, 8}, {8, 0, 6}, {14, 0, 5}, {19, 0, 8}, {27, 0, 6}, {33, 0, 10}, {43, 0, 6}, 
        {49, 0, 7}, {56, 0, 7}, {63, 0, 6}, {69, 0, 7}, {76, 0, 7}, {83, 0, 6}, {89, 0, 6}, {95, 0, 6}, 
        {0, 11, 7}, {7, 11, 7}, {14, 11, 8}, {22, 11, 8}, {30, 11, 7}, {37, 11, 6}, {43, 11, 7}, 
        {50, 11, 8}, {58, 11, 7}, {65, 11, 8}, {73, 11, 6}, {79, 11, 6}, {85, 11, 7}, {92, 11, 5}, {97, 11, 6}, 
        {1, 22, 6}, {7, 22, 4}, {11, 22, 5}, {16, 22, 5}, {21, 22, 5}, {26, 22, 5}, {31, 22, 5}, 
        {36, 22, 6}, {42, 22, 6}, {48, 22, 6}, {52, 22, 6}, {60, 22, 2}, {62, 22, 2}, {64, 22, 2}, 
        {66, 22, 2}, {68, 22, 2}, {70, 22, 3}, {73, 22, 3}, {76, 22, 4}, {80, 22, 4}, {84, 22, 9}, {92, 22, 6}, {98, 22, 5}, 
        {0, 33, 8}, {8, 33, 5}, {13, 33, 6}, {19, 33, 8}, {27, 33, 5}, {32, 33, 6}, {38, 33, 6}, 
        {44, 33, 6}, {50, 33, 7}, {57, 33, 8}, {65, 33, 7}, {72, 33, 6}, {78, 33, 5}, {83, 33, 5}, 
        {88, 33, 3}, {91, 33, 6}, {97, 33, 5}, 
        {0, 44, 7}, {7, 44, 5}, {12, 44, 5}, {17, 44, 5}, {22, 44, 5}, {27, 44, 5}, 
        {32, 44, 5}, {37, 44, 4}, {41, 44, 3}, {44, 44, 6}, {50, 44, 6}, {56, 44, 8}, {64, 44, 4}, 
        {68, 44, 5}, {73, 44, 6}, {79, 44, 8}, {87, 44, 6}, {93, 44, 8}, {101, 44, 2}, 
        {0, 0, 4}, {0, 0, 0}
    };

    public static int measureText(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            try {
                char c = text.charAt(i);
                // '#' adds no width; it is also absent from CHAR_ORDER, so drawText skips it in
                // the same way.
                if (c == '#') continue;
                
                int idx = CHAR_ORDER.indexOf(c);
                if (idx != -1) {
                    total += glyphs[idx][2];
                }
            } catch (Exception e) {}
        }
        return total;
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        // offset is the pen position relative to x; for example, a 6-px glyph followed by a space
        // puts the next glyph at x+10.
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            try {
                char c = text.charAt(i);
                int idx = CHAR_ORDER.indexOf(c);
                if (idx != -1) {
                    try {
                        // The space row points at the image origin, so a space only advances the
                        // pen and is never drawn.
                        if (c != ' ') {
                            g.drawRegion(fontImage, glyphs[idx][0], glyphs[idx][1], 
                                         glyphs[idx][2], lineHeight(), 0, x + offset, y, 0);
                        }
                        // The pen advances after the draw, so a glyph whose draw throws leaves no
                        // gap.
                        offset += glyphs[idx][2];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {}
        }
    }

    public static int lineHeight() {
        return 11;
    }
}
