/*
 * Builds a level from text resources and runs it: a loop thread calls tick, repaints and sleeps 70
 * ms for as long as running stays true. tick moves the player in the held direction, runs the
 * monster scripts, updates each sprite, drops the finished ones, counts down the flash, shake,
 * combo and text timers and then places the camera. The key handlers only set a held direction or
 * put the player into a move state, so movement itself always happens inside tick. paint draws the
 * floor, the sprites layer by layer with the shake offset, and the status bars and texts over
 * them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The playfield: a new one loads the table and a fresh level; tick runs one step of the game and
 * paint draws it. The state is static because the actors read it directly.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
  // Element 0 is the player.
  static Vector entities;
  // The SkillEffects among entities.
  static Vector effects;
  /**
   * Holds the same actor as element 0 of entities; the constructor copies it there after the level
   * is read.
   */
  static BattleActor[] heroes;
  /**
   * Added to map positions to get screen positions, as SkillEffect.drawSelf does.
   */
  static int cameraX;
  static int cameraY;
  static int frameCounter;
  /**
   * The tests treat waypoint coordinates as tiles of this width when they check map positions.
   */
  static int tileWidth = 16;
  static int tileHeight = 16;
  static BattleActor selectedTarget;
  // The power bar, 0 to 100; powerReady is set when it is full.
  static int barPercent;
  static boolean powerReady;
  // The combo counter and its window.
  static int hitCount;
  static boolean comboActive;
  static int comboTicks;
  // The critical flash.
  static boolean criticalFlashActive;
  static int criticalFlashTicks;
  static int flashX;
  static int flashY;
  static boolean screenFlashActive;
  static int screenFlashTicks;
  // Set when the player has died; the level is over.
  static boolean gameOver;
  /**
   * FIRE moves it round 0, 1, 2, 3 and back to 0.
   */
  static int skillStep;
  static int skillSubStep;
  static int comboRepeats = 1;
  static int shotPhase;
  static boolean shotHeld;
  static int shotChargeTicks;
  static int shotChargeNeeded = 10;
  static int barrageTicks;
  static boolean vanished;
  static int battleMode;
  static int menuState;
  static boolean autoMode2;
  static boolean bgFlag;
  static int bossFlag2;
  static int hitsTaken;
  static int levelWidth;
  static int floorTop;
  static int floorBottom;
  static int shakeAmplitude;
  static int shakeTicks;
  /**
   * Goes up on each press and down on each release, but never below zero.
   */
  static int keysHeld;
  /**
   * -1 while no direction key is held; otherwise it uses the step coding of canMove.
   */
  static int heldDirection;
  static ScrollingText currentText;
  static String[] speechLines;
  static Random random = new Random();
  int bonusMax;
  /**
   * The loop in run ends once this is false; GameMidlet sets it.
   */
  boolean running;

  /**
   * BattleActor.loadData runs first because each BattleActor built below is made from a row
   * number. All the statics are reset here, so a new GameScreen also starts a fresh level.
   */
  public GameScreen() {
    BattleActor.loadData("/data.txt");
    speechLines = loadStringArray("/speech.txt");
    entities = new Vector();
    effects = new Vector();
    heroes = new BattleActor[1];
    cameraX = 0;
    cameraY = 0;
    frameCounter = 0;
    selectedTarget = null;
    barPercent = 0;
    powerReady = false;
    hitCount = 0;
    comboActive = false;
    criticalFlashActive = false;
    screenFlashActive = false;
    gameOver = false;
    // The first FIRE steps it on to 0.
    skillStep = 3;
    skillSubStep = 0;
    shotHeld = false;
    vanished = false;
    shakeTicks = 0;
    keysHeld = 0;
    heldDirection = -1;
    currentText = null;
    // The first line holds "width floorTop floorBottom"; every later line holds "row x y" and then
    // x y pairs of waypoints, so "3 100 120 5 6" puts an actor made from row 3 at (100, 120) with
    // one waypoint at (5, 6).
    String[] level = loadStringArray("/level.txt");
    String[] bounds = splitString(level[0], 3, ' ');
    levelWidth = Integer.parseInt(bounds[0]);
    floorTop = Integer.parseInt(bounds[1]);
    floorBottom = Integer.parseInt(bounds[2]);
    for (int i = 1; i < level.length; i++) {
      String[] f = splitString(level[i], 99, ' ');
      BattleActor actor = new BattleActor(Integer.parseInt(f[0]));
      actor.mapX = actor.anchorX = Integer.parseInt(f[1]);
      actor.mapY = actor.anchorY = Integer.parseInt(f[2]);
      // Only whole pairs are read, so an odd trailing number is dropped.
      for (int k = 3; k + 1 < f.length; k += 2) {
        actor.waypoints.addElement(new int[] {Integer.parseInt(f[k]), Integer.parseInt(f[k + 1])});
      }
      entities.addElement(actor);
    }
    // The first actor line of the level becomes the player.
    heroes[0] = (BattleActor) entities.elementAt(0);
  }

  public void run() {
    while (running) {
      tick();
      repaint();
      serviceRepaints();
      try {
        // An interrupt ends the thread rather than going on without the pause.
        Thread.sleep(70);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  // The lines of a UTF-8 resource without the blank ones, or null when it is missing.
  static String[] loadStringArray(String path) {
    // A missing resource gives null, and so does a read error further on; callers that index the
    // result need the file to exist.
    InputStream in = GameScreen.class.getResourceAsStream(path);
    if (in == null) {
      return null;
    }
    String text;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      in.close();
      // The bytes are decoded only once all of them are in, so a multi-byte character that spans
      // two reads is kept whole.
      text = new String(out.toByteArray(), "UTF-8");
    } catch (IOException e) {
      return null;
    }
    // trim also removes a trailing carriage return, so files with CRLF line ends give the same
    // lines.
    String[] raw = splitString(text, Integer.MAX_VALUE, '\n');
    Vector lines = new Vector();
    for (int i = 0; i < raw.length; i++) {
      if (raw[i].trim().length() > 0) {
        lines.addElement(raw[i].trim());
      }
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  // At most max fields; the last one keeps the rest of s.
  static String[] splitString(String s, int max, char sep) {
    Vector parts = new Vector();
    int start = 0;
    int at;
    // The count is checked first, so once max - 1 fields are cut no further separator is searched
    // for.
    while (parts.size() < max - 1 && (at = s.indexOf(sep, start)) >= 0) {
      parts.addElement(s.substring(start, at));
      start = at + 1;
    }
    parts.addElement(s.substring(start));
    String[] out = new String[parts.size()];
    parts.copyInto(out);
    return out;
  }

  static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (IOException e) {
      return null;
    }
  }

  static int textWidth(String s) {
    return Font.getDefaultFont().stringWidth(s);
  }

  static int absValue(int i) {
    return i < 0 ? -i : i;
  }

  /**
   * Gives a value from a up to b - 1; b must be greater than a, or nextInt throws.
   */
  static int randomRange(int a, int b) {
    return a + random.nextInt(b - a);
  }

  /**
   * The comparisons are strict, so boxes that only share an edge do not touch: with x1 = 0, w1 =
   * 10 and x2 = 10, the test 10 < 10 fails.
   */
  static boolean rectsTouch(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  /**
   * Gives the centre of the overlap of the two boxes: for (0, 0, 10, 10) and (6, 4, 10, 10) the
   * overlap runs from 6 to 10 and from 4 to 10, so the point is (8, 7), with no size.
   */
  static Point centerOfRects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    int left = Math.max(x1, x2);
    int top = Math.max(y1, y2);
    return new Point((left + Math.min(x1 + w1, x2 + w2)) / 2, (top + Math.min(y1 + h1, y2 + h2)) / 2, 0, 0);
  }

  static int calcDamage(BattleActor attacker, BattleActor target) {
    int dmg = attacker.attackPower - target.defense;
    // A hit always does at least 1: attack 5 against defence 8 gives 1, not -3.
    return dmg <= 0 ? 1 : dmg;
  }

  static int countByType(int t) {
    int n = 0;
    for (int i = 0; i < entities.size(); i++) {
      Sprite s = (Sprite) entities.elementAt(i);
      // Only side 0 sprites are cast, and actors that are dead but not yet removed are still
      // counted.
      if (s.side == 0 && ((BattleActor) s).type == t) {
        n++;
      }
    }
    return n;
  }

  static String randomSpeechLine() {
    return speechLines[randomRange(0, speechLines.length)];
  }

  /**
   * Adding through here keeps effects a subset of entities; tick removes a finished sprite from
   * both lists.
   */
  static void addToEntities(Sprite sprite) {
    entities.addElement(sprite);
    if (sprite instanceof SkillEffect) {
      effects.addElement(sprite);
    }
  }

  // Step coding: 0 down, 1 up, 2 right, 3 left. The map position must stay on the floor.
  static boolean canMove(BattleActor actor, int dir) {
    // The position after one full step is tested against inclusive bounds, so the step is refused
    // rather than shortened. With levelWidth 320, mapX 318 and a step of 4, moving right gives 322
    // and is refused, leaving the actor up to one step short of the edge.
    int x = actor.mapX;
    int y = actor.mapY;
    switch (dir) {
      case 0:
        y += actor.stepDistance;
        break;
      case 1:
        y -= actor.stepDistance;
        break;
      case 2:
        x += actor.stepDistance;
        break;
      case 3:
        x -= actor.stepDistance;
        break;
    }
    return x >= 0 && x <= levelWidth && y >= floorTop && y <= floorBottom;
  }

  static void beginShake(int amplitude, int ticks) {
    shakeAmplitude = amplitude;
    shakeTicks = ticks;
  }

  static boolean isAnyKeyPressed() {
    return keysHeld > 0;
  }

  /**
   * The map position and the anchor move by the same amount, so their difference is kept; a false
   * check skips the floor bounds entirely.
   */
  void moveEntity(BattleActor actor, int dir, boolean check) {
    if (check && !canMove(actor, dir)) {
      return;
    }
    int d = actor.stepDistance;
    switch (dir) {
      case 0:
        actor.mapY += d;
        actor.anchorY += d;
        break;
      case 1:
        actor.mapY -= d;
        actor.anchorY -= d;
        break;
      case 2:
        actor.mapX += d;
        actor.anchorX += d;
        break;
      case 3:
        actor.mapX -= d;
        actor.anchorX -= d;
        break;
    }
  }

  // The death arc of a dead player in BattleActor.strikePlayer; stayDown then removes it.
  void onEnemyKilled(BattleActor enemy) {
    enemy.dead = true;
    enemy.state = 4;
    // An enemy already in the air keeps its height instead of being set back to -10.
    if (enemy.verticalOffset == 0) {
      enemy.verticalOffset = -10;
    }
    enemy.slideDistance = 6;
    enemy.arcStep = 20;
    enemy.arcCount = 0;
    enemy.riseLimit = 5;
    enemy.downLimit = 5;
  }

  void tick() {
    // Once the player has died nothing advances any more, frameCounter included.
    if (gameOver) {
      return;
    }
    frameCounter++;
    BattleActor player = heroes[0];
    // Walking only happens in states 0 and 1, so a held direction is ignored during a move and
    // picks up again once the move ends.
    if (heldDirection >= 0 && player.state <= 1) {
      player.setFacing(heldDirection);
      moveEntity(player, heldDirection, true);
    }
    if (shotHeld) {
      shotChargeTicks++;
    }
    // Scripts run before the updates, so a state that a script sets is acted on in the same tick.
    runScripts(player);
    for (int i = 0; i < entities.size(); i++) {
      ((Sprite) entities.elementAt(i)).update();
    }
    // Going backwards keeps removals from skipping the next element.
    for (int i = entities.size() - 1; i >= 0; i--) {
      Sprite s = (Sprite) entities.elementAt(i);
      // Actors leave once they are marked, effects once their lifetime has run out.
      if (s.side == 0 ? ((BattleActor) s).pendingRemove : ((SkillEffect) s).lifetime <= 0) {
        entities.removeElementAt(i);
        // For an actor this call finds nothing in effects and changes nothing.
        effects.removeElement(s);
      }
    }
    for (int i = 0; i < entities.size(); i++) {
      Sprite s = (Sprite) entities.elementAt(i);
      if (s.side == 0) {
        BattleActor a = (BattleActor) s;
        if (a.speechTicks > 0) {
          a.speechTicks--;
        }
        // Only type 0 actors that touch the player speak, and only while they hold no line yet.
        if (a.type == 0 && a.touchedPlayer && a.speechLine == null) {
          a.say(randomSpeechLine());
        }
      }
    }
    // The count goes down first, so a flash set to last n ticks turns off on the nth tick.
    if (criticalFlashTicks > 0 && --criticalFlashTicks == 0) {
      criticalFlashActive = false;
    }
    if (screenFlashTicks > 0 && --screenFlashTicks == 0) {
      screenFlashActive = false;
    }
    if (shakeTicks > 0) {
      shakeTicks--;
    }
    // The combo ends on the 31st tick after comboTicks was last reset, and hitCount starts again
    // from 0.
    if (comboActive && ++comboTicks > 30) {
      comboActive = false;
      hitCount = 0;
    }
    if (currentText != null && !currentText.step()) {
      currentText = null;
    }
    // Puts the effect back on whenever it is missing while the bar is full.
    if (powerReady && !player.effectActive) {
      player.setEffect(0, 0, -player.hitHeight, 0);
    }
    // The vanish move ends only once every effect is gone, not only the cloud it made.
    if (player.state == 11 && vanished && effects.size() == 0) {
      player.visible = true;
      player.state = 0;
      vanished = false;
    }
    // Centres the player, then clamps into width - levelWidth .. 0. With width 240 and levelWidth
    // 640, mapX 600 gives -480, which is clamped to -400, and mapX 50 gives 70, which is clamped
    // to 0. The upper clamp runs last, so a level narrower than the screen stays pinned at 0.
    cameraX = width / 2 - player.mapX;
    if (cameraX < width - levelWidth) {
      cameraX = width - levelWidth;
    }
    if (cameraX > 0) {
      cameraX = 0;
    }
  }

  /**
   * Each live monster at rest runs its script, a line "state ticks [row]" a step. Starting a line
   * turns it toward the player; state 1 walks until the ticks end or the player is in range.
   */
  private void runScripts(BattleActor player) {
    // Starts at 1 so the player never runs a script.
    for (int i = 1; i < entities.size(); i++) {
      Sprite s = (Sprite) entities.elementAt(i);
      if (s.side != 0) {
        continue;
      }
      BattleActor m = (BattleActor) s;
      if (m.type != 1 || m.dead || m.state > 1 || m.scriptLines == null) {
        continue;
      }
      // While delay lasts the actor keeps its state; a state 1 walker that comes within range
      // clears delay, so its next line starts on the next tick.
      if (m.delay > 0) {
        m.delay--;
        if (m.state == 1) {
          if (absValue(m.mapX - player.mapX) <= m.range) {
            m.state = 0;
            m.delay = 0;
          } else {
            m.pushAway(m.mapX < player.mapX ? 3 : 2);
            // It moves vertically only when it is more than a step off the player's row, which
            // keeps it from stepping back and forth across the row.
            if (absValue(m.mapY - player.mapY) > m.stepDistance) {
              m.pushAway(m.mapY < player.mapY ? 1 : 0);
            }
          }
        }
        continue;
      }
      // Limited to three fields, so everything after the ticks is the row of the actor to spawn.
      String[] f = splitString(m.scriptLines[m.stepCounter], 3, ' ');
      // After the last line the script starts again from the first, so it loops for as long as the
      // monster lives.
      m.stepCounter = (m.stepCounter + 1) % m.scriptLines.length;
      m.setFacing(m.mapX > player.mapX ? 3 : 2);
      m.getMirroredFacing();
      m.state = (byte) Integer.parseInt(f[0]);
      m.delay = Integer.parseInt(f[1]);
      m.frame = 0;
      // In state 17 the line's ticks are also copied into recoveryTimer.
      if (m.state == 17) {
        m.recoveryTimer = m.delay;
      }
      // The spawn starts where the monster stands and faces the same way; for type 10 it moves by
      // moveSpeed toward that facing, for example +moveSpeed when facingIndex is 0, for as many
      // ticks as the line gives.
      if (f.length > 2) {
        BattleActor spawn = new BattleActor(Integer.parseInt(f[2]));
        spawn.mapX = spawn.anchorX = m.mapX;
        spawn.mapY = spawn.anchorY = m.mapY;
        spawn.facing = m.facingIndex;
        if (spawn.type == 10) {
          spawn.attackOffsetX = m.facingIndex == 0 ? spawn.moveSpeed : -spawn.moveSpeed;
          spawn.activeTimer = m.delay;
        }
        addToEntities(spawn);
      }
    }
  }

  // Step coding; the digits are read before the game actions, so 5 is never FIRE.
  private int directionOf(int keyCode) {
    switch (keyCode) {
      case KEY_NUM2:
        return 1;
      case KEY_NUM4:
        return 3;
      case KEY_NUM6:
        return 2;
      case KEY_NUM8:
        return 0;
    }
    // The other digits, star and pound are turned away here so that a game action mapped to them
    // can never make them walk; keyPressed uses them as skill keys.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
      return -1;
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return 1;
      case LEFT:
        return 3;
      case RIGHT:
        return 2;
      case DOWN:
        return 0;
    }
    return -1;
  }

  protected void keyPressed(int keyCode) {
    // Every press is counted, direction keys and ignored keys included.
    keysHeld++;
    BattleActor player = heroes[0];
    int dir = directionOf(keyCode);
    if (dir >= 0) {
      // Only remembers the direction; tick does the walking and the facing.
      heldDirection = dir;
      return;
    }
    // A skill starts only from idle or walking, so pressing a key during a move is ignored.
    if (player.dead || player.state > 1) {
      return;
    }
    int state;
    switch (keyCode) {
      case KEY_NUM1:
      case KEY_NUM3:
        state = 8;
        // Key 1 gives subState 0 and key 3 gives 1.
        player.subState = (byte) (keyCode == KEY_NUM1 ? 0 : 1);
        break;
      case KEY_NUM7:
        state = 9;
        // Holding 7 charges the shot: tick counts shotChargeTicks while shotHeld stays true, and
        // keyReleased clears it.
        shotPhase = 1;
        shotChargeTicks = 0;
        barrageTicks = 0;
        shotHeld = true;
        break;
      case KEY_NUM9:
        state = 10;
        player.trailActive = true;
        player.trail.removeAllElements();
        break;
      case KEY_STAR:
        state = 11;
        vanished = false;
        break;
      case KEY_NUM0:
        state = 15;
        player.trailActive = true;
        player.trail.removeAllElements();
        // Sets up the jump arc and clears the trail before it starts.
        player.arcStep = 16;
        player.arcCount = 0;
        player.riseLimit = 4;
        break;
      case KEY_POUND:
        state = 19;
        break;
      case KEY_NUM5:
        // Without a full bar, 5 changes nothing; with one, the bar and the effect are spent at
        // once.
        if (!powerReady) {
          return;
        }
        state = 16;
        barPercent = 0;
        powerReady = false;
        player.effectActive = false;
        break;
      default:
        // Any key that is neither a skill key nor FIRE is ignored.
        if (getGameAction(keyCode) != FIRE) {
          return;
        }
        state = 7;
        // The first FIRE turns the starting 3 into 0, so combos begin at step 0.
        skillStep = (skillStep + 1) % 4;
        skillSubStep = 0;
    }
    // Each move starts from its first frame with a slide distance of 8.
    player.state = (byte) state;
    player.frame = 0;
    player.slideDistance = 8;
  }

  protected void keyReleased(int keyCode) {
    if (keysHeld > 0) {
      keysHeld--;
    }
    // Releasing an earlier direction key after pressing a newer one keeps the newer direction
    // held.
    if (directionOf(keyCode) == heldDirection) {
      heldDirection = -1;
    }
    if (keyCode == KEY_NUM7) {
      shotHeld = false;
    }
  }

  protected void paint(Graphics g) {
    g.setColor(0x5080c0);
    g.fillRect(0, 0, width, height);
    g.setColor(0x806040);
    // The floor band runs from 16 above floorTop to 8 below floorBottom and does not scroll with
    // cameraX.
    g.fillRect(0, floorTop - 16 + cameraY, width, floorBottom - floorTop + 24);
    // The offset flips sign every frame while shakeTicks lasts, and it shifts only the sprites,
    // not the bars and texts drawn after them.
    int shake = shakeTicks == 0 ? 0 : frameCounter % 2 == 0 ? shakeAmplitude : -shakeAmplitude;
    g.translate(shake, 0);
    // Sprites are drawn in layer order -1, 0, 1 and in list order inside each layer; a sprite on
    // any other layer is not drawn at all.
    for (int layer = -1; layer <= 1; layer++) {
      for (int i = 0; i < entities.size(); i++) {
        Sprite s = (Sprite) entities.elementAt(i);
        if (s.drawLayer == layer) {
          s.drawSelf(g);
        }
      }
    }
    g.translate(-shake, 0);
    // The white flash covers the sprites, but the bars and texts drawn after it stay visible.
    if (screenFlashActive) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, width, height);
    }
    BattleActor player = heroes[0];
    if (player.portrait != null) {
      g.drawImage(player.portrait, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
    drawBar(g, 30, 4, player.health, player.maxHealth, 0xe02020);
    drawBar(g, 30, 12, barPercent, 100, 0xf0d000);
    if (selectedTarget != null) {
      if (selectedTarget.portrait != null) {
        g.drawImage(selectedTarget.portrait, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
      }
      drawBar(g, width - 80, 4, selectedTarget.health, selectedTarget.maxHealth, 0xe02020);
    }
    g.setColor(0xffff00);
    // The counter is shown only from the second hit of a combo.
    if (comboActive && hitCount > 1) {
      g.drawString(new StringBuffer().append(hitCount).append(" HITS").toString(), width - 4, 24, Graphics.TOP | Graphics.RIGHT);
    }
    if (criticalFlashActive) {
      g.drawString("CRITICAL", flashX, flashY, Graphics.TOP | Graphics.HCENTER);
    }
    if (currentText != null) {
      currentText.draw(g, (width - currentText.width) / 2, height - 20);
    }
    if (gameOver) {
      g.setColor(0xffffff);
      g.drawString("GAME OVER", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
    g.setColor(0x202020);
    g.fillRect(x, y, 50, 6);
    g.setColor(color);
    // The fill is scaled to 50 pixels and truncated, so 30 of 120 gives 12 pixels; max must not be
    // 0.
    g.fillRect(x, y, 50 * value / max, 6);
  }
}
