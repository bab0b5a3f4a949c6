import javax.microedition.lcdui.Graphics;

/**
 * A speech line. Making one puts it on screen in place of the last; text wider than the box
 * scrolls through it.
 */
public final class ScrollingText {
  String text;
  int width;
  int offset;

  public ScrollingText(String text, int width) {
    this.text = text;
    this.width = width;
    GameScreen.currentText = this;
  }

  // One step a tick; false once the line has run through and held for a moment.
  boolean step() {
    offset += 2;
    return offset < GameScreen.textWidth(text) - width + 60;
  }

  void draw(Graphics g, int x, int y) {
    int h = g.getFont().getHeight();
    g.setColor(0xffffff);
    g.fillRect(x - 2, y - 2, width + 4, h + 4);
    g.setClip(x, y, width, h);
    int scroll = Math.max(0, Math.min(offset, GameScreen.textWidth(text) - width));
    g.setColor(0);
    g.drawString(text, x - scroll, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, BaseCanvas.width, BaseCanvas.height);
  }
}
