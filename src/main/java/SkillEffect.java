import javax.microedition.lcdui.Graphics;

/**
 * A short animation at a map position: hit sparks, shots, the vanish cloud. It waits delayFrames
 * ticks, then plays its animation lifetime times and is dropped by GameScreen.
 */
public final class SkillEffect extends Sprite {
  int posX;
  int posY;
  int speed;
  int delayFrames;
  int lifetime = 1;
  int tier;
  int state;
  int maxHits;

  public SkillEffect(String name, int anim) {
    super(new StringBuffer().append(name).append(".png").toString(), new StringBuffer().append(name).append(".act").toString(), anim);
    side = 1;
  }

  public void configure(int a) {
    frame = 0;
    setFrame(a);
  }

  public void update() {
    if (delayFrames > 0) {
      delayFrames--;
      return;
    }
    posX += speed;
    nextFrame();
  }

  public void advanceFrame() {
    if (frame >= frameCount) {
      frame = loopFrame;
      lifetime--;
    }
  }

  public void drawSelf(Graphics g) {
    if (delayFrames > 0) {
      return;
    }
    drawSprite(g, posX + GameScreen.cameraX, posY + GameScreen.cameraY);
  }
}
