/**
 * Holds a position, a size and a facing code for a game object, with setters, getters and a
 * relative move. The position starts at (-100, -100), and width and height change only through
 * setBounds.
 */
public class Sprite2 {
   private int width;
   private int height;
   private int x = -100;
   private int y = -100;
   /**
    * Facing 2 is one direction and any other value the other, as toggleFacing and Stage's drawing
    * read it.
    */
   private int facing = 0;

   public final void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }

   public final void setFacing(int s) {
      this.facing = s;
   }

   /**
    * Flips between facing values 0 and 2; any other value becomes 2.
    */
   public final void toggleFacing() {
      this.facing = this.facing == 2 ? 0 : 2;
   }

   public final int getFacing() {
      return this.facing;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public final void setX(int x) {
      this.x = x;
   }

   public final void setY(int y) {
      this.y = y;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
