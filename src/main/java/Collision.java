/**
 * Axis-aligned rectangle tests shared by the visibility checks (is a box in the 176x224 room) and
 * the hit checks.
 */
public final class Collision {

    /**
     * True when the two boxes share some area; boxes that only touch along an edge do not
     * intersect.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // These are strict tests. A box at x 0, 10 wide, and one at x 10 fail x2 < x1 + w1, so
        // they do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
