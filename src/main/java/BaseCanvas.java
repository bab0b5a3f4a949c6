import javax.microedition.lcdui.Canvas;

/**
 * A full-screen canvas; width and height give its size to the actors' screen bounds.
 */
public abstract class BaseCanvas extends Canvas {
  static int width;
  static int height;

  protected BaseCanvas() {
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
  }
}
