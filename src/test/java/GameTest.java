/*
 * Starts the real game in a headless emulator once, stops its loop thread, and then drives each
 * test's fresh level by calling tick, paint and the key handlers directly. The helpers pick actors
 * out of entities by image name, cut the list down to the player and one actor placed next to it,
 * and step the game until a condition holds or a tick limit runs out. Each test then checks the
 * positions, states, health and static fields that tick and the key handlers leave behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the real GameMidlet once in the headless emulator, stops its loop, and drives a fresh
 * level per test with tick and the keys.
 */
public class GameTest {
  static GameScreen screen;
  static BattleActor player;

  @BeforeClass
  public static void startMidlet() throws Exception {
    // Loading the MIDlet through the system class loader lets the test read the same GameMidlet
    // and GameScreen statics that the emulator uses.
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
    // Waits up to 100 × 50 ms for startApp to set the instance.
    for (int i = 0; i < 100 && GameMidlet.instance == null; i++) {
      Thread.sleep(50);
    }
    // Ends the game's own loop, and the pause lets its thread leave its last sleep, so only the
    // tests call tick from then on.
    GameMidlet.instance.pauseApp();
    Thread.sleep(300);
  }

  @Before
  public void freshLevel() {
    // A new GameScreen resets every static field, so no test sees another's level.
    screen = new GameScreen();
    GameMidlet.instance.screen = screen;
    player = GameScreen.heroes[0];
  }

  static BattleActor find(String name) {
    for (int i = 0; i < GameScreen.entities.size(); i++) {
      Object o = GameScreen.entities.elementAt(i);
      // Actors are found by the image file they were made with; the first match wins.
      if (o instanceof BattleActor && ((BattleActor) o).spriteFile.equals("/" + name + ".png")) {
        return (BattleActor) o;
      }
    }
    return null;
  }

  // Leaves the player and the given actors, at the player's row, dx apart from it.
  static BattleActor keepAt(String name, int dx) {
    BattleActor actor = find(name);
    // setSize(1) keeps only the player; a name that matches nothing, such as null, leaves the
    // player alone.
    GameScreen.entities.setSize(1);
    if (actor != null) {
      actor.mapX = actor.anchorX = player.mapX + dx;
      actor.mapY = actor.anchorY = player.mapY;
      GameScreen.entities.addElement(actor);
    }
    return actor;
  }

  static void ticks(int n) {
    for (int i = 0; i < n; i++) {
      screen.tick();
    }
  }

  /**
   * The key is released at once, so a direction key never stays held.
   */
  static void press(int code) {
    screen.keyPressed(code);
    screen.keyReleased(code);
  }

  /**
   * Runs at least one tick and stops at state 0 or after max ticks; the callers then check the
   * state to tell the two apart.
   */
  static void tickUntilIdle(int max) {
    do {
      screen.tick();
    } while (player.state != 0 && --max > 0);
  }

  @Test
  public void startLoadsTableLevelAndScripts() {
    assertTrue(player == GameScreen.entities.elementAt(0));
    assertEquals(0, player.type);
    assertNotNull(player.portrait);
    // The level file puts the player and nine other actors on the floor.
    assertEquals(10, GameScreen.entities.size());
    String[] act2 = GameScreen.loadStringArray("/script/act2.ms");
    assertEquals(act2.length, find("sr").scriptLines.length);
    assertEquals(act2[2], find("sr").scriptLines[2]);
    assertEquals(GameScreen.loadStringArray("/script/act1.ms").length, find("mon").scriptLines.length);
    assertNull(GameScreen.loadStringArray("/script/act3.ms"));
  }

  @Test
  public void arrowsWalkOnTheFloorAndTheCameraFollows() {
    keepAt(null, 0);
    int right = screen.getKeyCode(Canvas.RIGHT);
    int x = player.mapX;
    screen.keyPressed(right);
    ticks(40);
    // Each of the 40 ticks moves one full step, so the player never reaches an edge here.
    assertEquals(x + 40 * player.stepDistance, player.mapX);
    assertEquals(1, player.state);
    assertEquals(2, player.animation);
    // The camera is not clamped at this spot, so it equals the centring value.
    assertEquals(BaseCanvas.width / 2 - player.mapX, GameScreen.cameraX);
    screen.keyReleased(right);
    ticks(1);
    assertEquals(0, player.state);
    assertEquals(0, player.animation);
    int down = screen.getKeyCode(Canvas.DOWN);
    screen.keyPressed(down);
    ticks(60);
    screen.keyReleased(down);
    // Holding down longer than needed leaves the player within one step of floorBottom, because
    // canMove refuses any step past it.
    assertTrue(player.mapY <= GameScreen.floorBottom && player.mapY > GameScreen.floorBottom - player.stepDistance);
  }

  @Test
  public void paintDrawsByLayerWithShadowsThatShrinkWithHeight() {
    keepAt("eldi", -6);
    ticks(1);
    Image img = Image.createImage(BaseCanvas.width, BaseCanvas.height);
    int x = player.getScreenX();
    int y = player.getScreenY();
    int[] px = new int[1];
    int[] hero = new int[1];
    player.image.getRGB(hero, 0, 1, 0, 0, 1, 1);
    screen.paint(img.getGraphics());
    img.getRGB(px, 0, 1, x, y - 2, 1, 1);
    assertEquals(hero[0], px[0]);
    img.getRGB(px, 0, 1, x - player.radius + 28, y - player.halfHeight / 2 + 1, 1, 1);
    // A pixel inside the player's shadow has the shadow colour while the player stands on the
    // floor, and not once the player is raised by 28.
    assertEquals(6513507, px[0] & 0xffffff);
    player.verticalOffset = -28;
    screen.paint(img.getGraphics());
    img.getRGB(px, 0, 1, x - player.radius + 28, y - player.halfHeight / 2 + 1, 1, 1);
    assertFalse(6513507 == (px[0] & 0xffffff));
  }

  @Test
  public void comboHitsAndKillsAMonster() {
    BattleActor mon = keepAt("mon", 20);
    int health = mon.health;
    press(screen.getKeyCode(Canvas.FIRE));
    assertEquals(7, player.state);
    // The first FIRE turns skillStep from 3 to 0.
    assertEquals(0, GameScreen.skillStep);
    tickUntilIdle(20);
    assertEquals(health - GameScreen.calcDamage(player, mon), mon.health);
    // One hit raises the power bar to 5.
    assertEquals(5, GameScreen.barPercent);
    assertTrue(GameScreen.selectedTarget == mon);
    mon.health = 1;
    press(screen.getKeyCode(Canvas.FIRE));
    assertEquals(1, GameScreen.skillStep);
    tickUntilIdle(20);
    assertTrue(mon.dead);
    // Gives the death fall up to 40 ticks to remove the monster.
    for (int i = 0; i < 40 && GameScreen.entities.contains(mon); i++) {
      screen.tick();
    }
    assertFalse(GameScreen.entities.contains(mon));
    assertTrue(GameScreen.effects.size() >= 5);
  }

  @Test
  public void eachSkillKeyPlaysItsMoveAndReturnsToIdle() {
    keepAt(null, 0);
    int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND};
    // The nth key must put the player into the nth state.
    int[] states = {8, 8, 10, 11, 15, 19};
    for (int k = 0; k < keys.length; k++) {
      press(keys[k]);
      assertEquals(states[k], player.state);
      tickUntilIdle(300);
      assertEquals(0, player.state);
      assertTrue(player.visible);
      assertEquals(0, player.verticalOffset);
    }
    // The jump keeps state 15 through its landing slide, so it can't end in the air.
    press(Canvas.KEY_NUM0);
    ticks(10);
    assertEquals(0, player.verticalOffset);
    assertEquals(15, player.state);
    tickUntilIdle(20);
    assertEquals(0, player.state);
    screen.keyPressed(Canvas.KEY_NUM7);
    assertEquals(9, player.state);
    // Holding 7 for 12 ticks charges past 10 ticks while the shot stays in phase 1; releasing it
    // moves to phase 2 and fires effects.
    ticks(12);
    assertTrue(GameScreen.shotChargeTicks >= 10);
    assertEquals(1, GameScreen.shotPhase);
    screen.keyReleased(Canvas.KEY_NUM7);
    ticks(4);
    assertEquals(2, GameScreen.shotPhase);
    assertTrue(GameScreen.effects.size() > 0);
    tickUntilIdle(300);
    assertEquals(0, player.state);
    // Without a full bar, 5 leaves the player idle.
    press(Canvas.KEY_NUM5);
    assertEquals(0, player.state);
    // Forcing a full bar lets a single tick put the effect on the player.
    GameScreen.barPercent = 100;
    GameScreen.powerReady = true;
    ticks(1);
    assertTrue(player.effectActive);
    screen.keyPressed(Canvas.KEY_NUM5);
    assertEquals(16, player.state);
    assertEquals(0, GameScreen.barPercent);
    assertFalse(player.effectActive);
    tickUntilIdle(300);
    assertEquals(0, player.state);
  }

  @Test
  public void monstersWalkUpStrikeAndTheBossRunsItsWholeScript() {
    BattleActor mon = keepAt("mon", 80);
    int health = player.health;
    // The monster 80 away walks up and strikes within 100 ticks; the hit leaves the player in
    // state 2.
    for (int i = 0; i < 100 && player.health == health; i++) {
      screen.tick();
    }
    assertTrue(mon.mapX < player.mapX + 80);
    assertEquals(health - GameScreen.calcDamage(mon, player), player.health);
    assertEquals(2, player.state);

    freshLevel();
    BattleActor sr = keepAt("sr", 60);
    boolean dashed = false;
    boolean hovered = false;
    boolean rock = false;
    boolean dart = false;
    // 400 ticks are enough for the boss script to dash (state 17), hover (state 20) and spawn both
    // a rock and a dart.
    for (int i = 0; i < 400; i++) {
      screen.tick();
      dashed |= sr.state == 17;
      hovered |= sr.state == 20;
      rock |= find("rock") != null;
      dart |= find("dart") != null;
    }
    assertTrue(dashed && hovered && rock && dart);
  }

  @Test
  public void thePlayersDeathEndsTheLevel() {
    BattleActor mon = keepAt("mon", 20);
    player.health = 1;
    for (int i = 0; i < 200 && !GameScreen.gameOver; i++) {
      screen.tick();
    }
    assertTrue(player.dead);
    assertTrue(GameScreen.gameOver);
    int x = mon.mapX;
    int frame = GameScreen.frameCounter;
    // Forcing a walk after game over shows that tick moves no one and leaves frameCounter as it
    // was.
    mon.state = 1;
    mon.delay = 5;
    ticks(5);
    assertEquals(x, mon.mapX);
    assertEquals(frame, GameScreen.frameCounter);
  }

  @Test
  public void rockStrikesOnceAndDartFliesUntilItsTimerEnds() {
    keepAt(null, 0);
    // Row 12 makes a rock; placed on the player, it hits once and is gone within 4 ticks.
    BattleActor rock = new BattleActor(12);
    rock.mapX = player.mapX;
    rock.mapY = player.mapY;
    GameScreen.addToEntities(rock);
    int health = player.health;
    ticks(4);
    assertEquals(health - GameScreen.calcDamage(rock, player), player.health);
    assertFalse(GameScreen.entities.contains(rock));

    BattleActor dart = new BattleActor(13);
    dart.mapX = player.mapX + 100;
    dart.mapY = player.mapY;
    // The dart moves moveSpeed a tick and is removed once its 5-tick timer ends.
    dart.attackOffsetX = dart.moveSpeed;
    dart.activeTimer = 5;
    GameScreen.addToEntities(dart);
    ticks(1);
    assertEquals(player.mapX + 100 + dart.moveSpeed, dart.mapX);
    ticks(5);
    assertFalse(GameScreen.entities.contains(dart));
  }

  @Test
  public void theAllyFollowsAndStrikesMonsters() {
    BattleActor ally = keepAt("njs", 150);
    ticks(10);
    assertTrue(ally.mapX < player.mapX + 150);

    freshLevel();
    ally = find("njs");
    BattleActor mon = keepAt("mon", 12);
    ally.mapX = player.mapX + 24;
    ally.mapY = player.mapY;
    // The ally is put back after keepAt cut the list, 12 pixels past the monster.
    GameScreen.entities.addElement(ally);
    int health = mon.health;
    for (int i = 0; i < 100 && mon.health == health; i++) {
      screen.tick();
    }
    assertEquals(health - GameScreen.calcDamage(ally, mon), mon.health);
  }

  @Test
  public void trapsBiteAndBreak() {
    BattleActor elshi = keepAt("elshi", 20);
    for (int i = 0; i < 30 && player.state != 2; i++) {
      screen.tick();
    }
    assertEquals(2, player.state);
    ticks(10);
    assertFalse(GameScreen.entities.contains(elshi));

    freshLevel();
    BattleActor trap = keepAt("trap", 20);
    int hits = 0;
    for (int i = 0; i < 300 && trap.health > 0; i++) {
      int health = trap.health;
      // FIRE is pressed every tick, but only presses made while the player is idle start a strike,
      // and the trap must take exactly three hits before its health reaches 0.
      press(screen.getKeyCode(Canvas.FIRE));
      screen.tick();
      if (trap.health < health) {
        hits++;
      }
    }
    assertEquals(3, hits);
    ticks(10);
    assertFalse(GameScreen.entities.contains(trap));
  }

  @Test
  public void npcsSpeakWhenTouchedAndWalkTheirWaypoints() {
    BattleActor npc3 = keepAt("npc3", 0);
    // Touching the player makes the NPC pick a line and put it on screen as the current text.
    ticks(2);
    assertNotNull(npc3.speechLine);
    assertEquals(npc3.speechLine, GameScreen.currentText.text);

    freshLevel();
    BattleActor npc2 = find("npc2");
    GameScreen.entities.setSize(1);
    GameScreen.entities.addElement(npc2);
    Image img = Image.createImage(BaseCanvas.width, BaseCanvas.height);
    for (int i = 0; i < 100 && npc2.waypointIndex == 0; i++) {
      // The waypoint walk is driven by paint here, not by tick, until the first waypoint is
      // reached.
      screen.paint(img.getGraphics());
    }
    assertEquals(1, npc2.waypointIndex);
    int[] first = (int[]) npc2.waypoints.elementAt(0);
    // The NPC stops within one step of the first waypoint's tile converted to map units.
    assertTrue(Math.abs(npc2.mapX - first[0] * GameScreen.tileWidth) <= npc2.stepDistance);
  }
}
