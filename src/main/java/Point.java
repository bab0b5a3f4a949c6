/**
 * A box or a spot: x and y, and a size where it is a box.
 */
public final class Point {
  int x;
  int y;
  short width;
  short height;

  public Point(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = (short) width;
    this.height = (short) height;
  }
}
