import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames by its .act file. A frame line is "f sx sy w h dx dy bx by bw bh ax ay
 * aw ah m": its region, the draw offset from the feet, the body box, the attack box and 1 when it
 * is drawn mirrored. An animation line is "a loop id id ...".
 */
public class Sprite {
  int mapX;
  int mapY;
  int anchorX;
  int anchorY;
  int savedX;
  int savedY;
  // -1 under the actors, 0 with them, 1 over them.
  int drawLayer;
  // 0 for BattleActor, 1 for SkillEffect.
  int side;
  Image image;
  Image mirroredImage;
  Animation[] animations;
  Frame[] frameData;
  int animation;
  int frame;
  int frameCount;
  int loopFrame;
  int trailTag;

  static final class Animation {
    int loop;
    int[] frameIds;
  }

  static final class Frame {
    int sx;
    int sy;
    int w;
    int h;
    int dx;
    int dy;
    Point body;
    Point box;
    boolean mirror;
  }

  public Sprite() {
  }

  public Sprite(String png, String act, int anim) {
    loadSprite(png, act, anim);
  }

  public final void loadSprite(String png, String act, int anim) {
    image = GameScreen.loadImage(png);
    if (image != null) {
      mirroredImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    }
    String[] lines = GameScreen.loadStringArray(act);
    Vector frames = new Vector();
    Vector anims = new Vector();
    for (int i = 0; i < lines.length; i++) {
      String[] f = GameScreen.splitString(lines[i], 99, ' ');
      int[] v = new int[f.length - 1];
      for (int k = 0; k < v.length; k++) {
        v[k] = Integer.parseInt(f[k + 1]);
      }
      if (f[0].equals("f")) {
        Frame fr = new Frame();
        fr.sx = v[0];
        fr.sy = v[1];
        fr.w = v[2];
        fr.h = v[3];
        fr.dx = v[4];
        fr.dy = v[5];
        fr.body = new Point(v[6], v[7], v[8], v[9]);
        fr.box = new Point(v[10], v[11], v[12], v[13]);
        fr.mirror = v[14] == 1;
        frames.addElement(fr);
      } else {
        Animation a = new Animation();
        a.loop = v[0];
        a.frameIds = new int[v.length - 1];
        System.arraycopy(v, 1, a.frameIds, 0, a.frameIds.length);
        anims.addElement(a);
      }
    }
    frameData = new Frame[frames.size()];
    frames.copyInto(frameData);
    animations = new Animation[anims.size()];
    anims.copyInto(animations);
    setFrame(anim);
  }

  public final void setFrame(int a) {
    if (a < 0 || a >= animations.length) {
      a = 0;
    }
    animation = a;
    frameCount = animations[a].frameIds.length;
    loopFrame = animations[a].loop;
  }

  // The id of the frame shown now; frame is clamped into the animation.
  private int frameId() {
    int f = frame;
    if (f >= frameCount) {
      f = frameCount - 1;
    }
    if (f < 0) {
      f = 0;
    }
    return animations[animation].frameIds[f];
  }

  public final void nextFrame() {
    frame++;
    advanceFrame();
    trailTag = frameId();
  }

  public void advanceFrame() {
    if (frame >= frameCount) {
      frame = loopFrame;
    }
  }

  public void update() {
  }

  public void drawSelf(Graphics g) {
  }

  private static Point boxOrNull(Point p) {
    if (p.x == 0 && p.y == 0 && p.width == 0 && p.height == 0) {
      return null;
    }
    return p;
  }

  public final Point getHitbox() {
    return boxOrNull(frameData[frameId()].body);
  }

  public final Point getAttackBox() {
    return boxOrNull(frameData[frameId()].box);
  }

  public final Point getHitboxAt(int i) {
    return boxOrNull(frameData[i].body);
  }

  public final void drawSprite(Graphics g, int x, int y) {
    drawTrailFrame(g, x, y, frameId(), image);
  }

  public final void drawTrailFrame(Graphics g, int x, int y, int id, Image img) {
    Frame f = frameData[id];
    int sx = f.sx;
    if (f.mirror) {
      img = mirroredImage;
      sx = img.getWidth() - f.sx - f.w;
    }
    g.drawRegion(img, sx, f.sy, f.w, f.h, 0, x + f.dx, y + f.dy, Graphics.TOP | Graphics.LEFT);
  }
}
