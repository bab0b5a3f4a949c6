/*
 * Drives one battle actor: an animated Sprite whose stats and asset paths come from the shared
 * static DataTable, so loadData has to run before the int constructor. Each tick, update
 * dispatches on type and state. Types 0 and 1 share a state machine whose attack states call
 * strikeNearby or strikePlayer, type 8 hits through strikeAll, and types 6 and 7 run updateTrap. A
 * touching attack box calls takeHit on the victim, which enters state 2; once hitTimer passes
 * stunLimit, startHitReaction moves it to a slide (3) or an arc (4), and an arc lands through
 * bounce (5) and stayDown (6) back to 0. advanceFrame applies end-of-animation transitions,
 * drawSelf draws shadow, trail, sprite and effect and also steps waypoint movement, and much state
 * is shared through GameScreen statics, with entity 0 treated as the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleActor extends Sprite {
  /**
   * Shared by every actor and replaced by each loadData call. The int constructor reads numbers
   * with getInt(index, column) and asset strings from cells[0], cells[1] and cells[2] at position
   * kind.
   */
  static DataTable dataTable;
  /**
   * Afterimage history: drawTrail appends {mapX, mapY, verticalOffset, frameId} on each draw while
   * trailActive or trailCount is set, and drops the oldest once four are held, so at most three
   * survive between draws.
   */
  Vector trail = new Vector();
  /**
   * Each element is an int[] of tile coordinates; updateWaypoint multiplies them by
   * GameScreen.tileWidth and tileHeight and walks the list in order, wrapping back to the first.
   */
  Vector waypoints = new Vector();
  int phase;
  int targetIndex = -1;
  // Identifies which hero type this actor uses
  int kind;
  /**
   * Lowered by strikePlayer by at least 1 per hit, by strikeNearby and strikeAll through
   * GameScreen.calcDamage, and by a flat 20 for type 6 in strikeNearby. strikeNearby clamps
   * enemies at 0, and strikePlayer clamps the player at 0.
   */
  int health;
  int maxHealth;
  int moveSpeed;
  int baseSpeed;
  /**
   * strikePlayer uses attackPower minus the player's defense, floored at 1: an attackPower of 8
   * against a defense of 10 still deals 1.
   */
  int attackPower;
  int defense;
  /**
   * A percent compared with GameScreen.randomRange(0, 100) in strikeNearby. The constructor sets
   * 20 for kinds below 3; other kinds keep the default 0 there.
   */
  int criticalChance;
  int delay;
  int range;
  int attackOffsetX;
  int attackOffsetY;
  /**
   * While positive, update switches a player with no key pressed into state 1 anyway.
   */
  int stunTimer;
  int pauseTimer;
  int spare;
  int lastTarget = -1;
  /**
   * Countdown used only by type 10: when it reaches 0 the actor turns to facing 2 at frame 0, and
   * advanceFrame then marks it for removal when that animation ends.
   */
  int activeTimer;
  String label;
  /**
   * Defaults kept when frame 0 has no hitbox. The constructor otherwise copies that hitbox's size,
   * and hitHeight places effects above the actor in strikeNearby.
   */
  int hitWidth = 16;
  int hitHeight = 16;
  /**
   * Chase point for type 8, refreshed to hero 0's position every fifth global frame and held in
   * between.
   */
  int targetX;
  int targetY;
  int prevX;
  int prevY;
  int wanderCounter;
  int wanderDelay;
  int homeX;
  int homeY;
  int chaseCounter;
  int dodgeCounter;
  int hopCounter;
  int animTick;
  int nextSpeechTick;
  int scoreValue;
  int dropChance;
  int jumpSpeed = 20;
  /**
   * Also sizes the ground shadow in drawSelf, and the eldi trap tests the player with a radius by
   * halfHeight box.
   */
  byte radius = 10;  // collision width
  byte halfHeight = 6;  // collision vertical extent
  byte xOffset;
  byte yOffset;
  /**
   * Chosen by chooseHitReaction inside takeHit and copied into state by startHitReaction;
   * advanceFrame sets it to -1 whenever state is 0.
   */
  byte hitReaction;
  /**
   * For types 0 and 1, 0 stands, 1 walks, 2 is hit stun, 3 a knockback slide, 4 an airborne arc, 5
   * the landing bounce, 6 lying down, and 7 and above are attacks or special moves; state 14 runs
   * the touch test. Type 8 uses 7, 17 and 21 as attacks.
   */
  byte state;
  /**
   * Step length for pushAway, pushWithRange and moveTowardTarget; slide and type 8 swap it for a
   * while and put it back.
   */
  byte stepDistance;
  byte defaultStep;
  /**
   * The meaning depends on the reader. Movement code treats 0 to 3 as directions, traps of type 6
   * and 7 use 0 as resting, 1 as active and 2 as destroyed, and type 8 sets only 0 or 1.
   */
  byte facing;
  byte reverseFacing;
  /**
   * Only facing 2 and 3 update it, to 0 and 1, in getMirroredFacing. Animation numbers are a base
   * plus this value.
   */
  byte facingIndex; // mirror of facing for animation index
  byte type;       // 0=player 1=monster
  /**
   * When not -1, each animation end that reaches the close of advanceFrame's wrap branch switches
   * type to this value and facing to reverseFacing. It is not reset afterwards.
   */
  byte queuedType = -1;
  /**
   * Copied from the table. Traps pass it to the player as pendingHitKind, and only a value of 1
   * makes the trap call takeHit.
   */
  byte hitKind;
  /**
   * Set by stayDown for dead non-players and by advanceFrame for destroyed traps and finished
   * types 9 and 10. This class neither clears it nor removes the actor.
   */
  boolean pendingRemove;
  boolean dying;
  boolean visible = true;
  boolean touchedPlayer;
  /**
   * Set by strikePlayer when the player's health reaches 0. stayDown reads it to end the game for
   * type 0 or to remove other actors.
   */
  boolean dead;
  /**
   * Afterimages are recorded while trailActive is set; trailCount keeps recording for that many
   * more draws after it clears, for example 6 after a dash ends.
   */
  boolean trailActive;
  int trailCount;
  String spritePath;
  String actionPath;
  /**
   * Built as "/" plus the first '|' field of actionPath plus ".png" or ".act"; the string
   * comparisons below select special cases by these names.
   */
  String spriteFile;
  String actionFile;
  String actCode;
  /**
   * Zeroed on the attacking actor by resetHitState whenever its hit lands on a type 1 actor.
   */
  int comboStepA;
  int comboStepB;
  int comboStepC;
  int stepCounter;
  int lastStep;
  /**
   * Lines of /script/act<actCode>.ms, loaded only for type 1. act1 is used when the code is "-" or
   * empty, or when the load gives null.
   */
  String[] scriptLines;
  /**
   * Type 6 trap charge: chargeWindow opens at 10 when the player is inside the trap's animation 1
   * boxes, and chargeTimer counts ticks while it is open; passing the window turns the trap
   * active.
   */
  int chargeWindow;
  int chargeTimer;
  int idleDuration = 20;
  /**
   * Chooses the dash variant in state 8: 0 uses animation 20 with a 50 burst at frame 2, and 1
   * uses animation 18 with a 30 burst at frame 3. advanceFrame resets it to 0.
   */
  byte subState;
  byte pendingHitKind;
  /**
   * setIdleState sets it from the attacker's state; this class does not read it.
   */
  byte nextStateMode = 0;
  byte lockTimer;
  byte cooldownTimer = 0;
  byte guardTimer;
  /**
   * The number of state-2 ticks hitTimer must exceed before startHitReaction runs: 3 normally, 1
   * for airborne reactions, and 0 or 1 for a hit from an attacker in state 7 at skillStep 0 or 1.
   */
  byte stunLimit = 0;
  /**
   * Counts up from 0 in state 2 and drives the flicker parity. On traps it counts down from 5
   * after a type 6 hit.
   */
  byte hitTimer = 0;
  /**
   * Either 2 or 3, set by takeHit from the attacker's facingIndex; states 3, 4 and 5 slide along
   * it.
   */
  byte slideDirection;
  /**
   * The per-tick slide length. Most states halve it each tick, so a burst fades out, e.g. 20, 10,
   * 5, 2, 1.
   */
  byte slideDistance;
  /**
   * takeHit resets it to 5; state 3 returns to 0 when slideTicks reaches it.
   */
  byte slideLimit = 5;
  byte slideTicks;
  /**
   * Details of the last hit received, written by takeHit. setIdleState writes -1 into the
   * attacker's own hitByType and hitByFrame, and traps read hitByType -1 as not hit.
   */
  int hitByType;
  int hitByState;
  int hitByFrame;
  /**
   * Arc state: arcStep is the per-tick vertical move, arcCount counts arc ticks and riseLimit says
   * how many of them rise. bounceCount does the same for the two rising ticks of bounce.
   */
  int arcStep;
  int riseLimit = 2;
  int arcCount;
  int bounceCount;
  // Vertical (jump) offset
  int verticalOffset;
  /**
   * Horizontal draw jitter of 0 or 2 pixels, alternated during hit stun, trap flicker and the
   * state 17 windup.
   */
  int flickerOffset;
  /**
   * Ticks spent in state 6 before stayDown acts.
   */
  int downLimit = 5;
  int downTicks;
  /**
   * Windup ticks for a type 1 state 17 charge. While it is positive, this actor's strikeNearby and
   * strikeAll land no hits.
   */
  int recoveryTimer;
  /**
   * Loaded only for the four sprite files checked in the constructor; null otherwise.
   */
  Image portrait;
  /**
   * A scratch slot shared by all actors: each strike or touch test overwrites it with the current
   * frame's attack box before testing.
   */
  static Point currentAttackBox;
  /**
   * The last line passed to say, with its tick count; type 8 only starts a new random line while
   * speechTicks is 0.
   */
  String speechLine;
  int speechTicks;
  // Effect drawn on top of the actor
  static Sprite effectSprite;
  // Is the effect playing
  boolean effectActive;
  /**
   * Selects which Sprite setEffect loads, 0 or 1.
   */
  int effectType;
  // The x offset of the effect
  int effectOffsetX;
  // The y offset of the effect
  int effectOffsetY;
  /**
   * Index into waypoints of the point currently being approached.
   */
  int waypointIndex;

  /**
   * Must run before any BattleActor(int) call, which reads dataTable without a null check.
   */
  public static void loadData(String path) {
    dataTable = new DataTable(path);
  }

  /**
   * Leaves every field at its default and loads no sprite; drawSelf draws nothing while image or
   * mirroredImage is null.
   */
  public BattleActor() {
  }

  /**
   * Builds an actor from row index of dataTable. Columns 0 to 5 and 8 to 10 give kind, type and
   * the stats, and kind then selects the asset strings. The file names come from actionPath, the
   * hitbox size is read after loadSprite, and the script for type 1 is loaded last.
   */
  public BattleActor(int index)
  {
    kind = dataTable.getInt(index, 0);
    type = (byte) dataTable.getInt(index, 1);
    health = dataTable.getInt(index, 2);
    moveSpeed = dataTable.getInt(index, 3);
    attackPower = dataTable.getInt(index, 4);
    defense = dataTable.getInt(index, 5);
    range = dataTable.getInt(index, 8);
    hitKind = (byte) dataTable.getInt(index, 9);
    stepDistance = (byte) dataTable.getInt(index, 10);
    // Kept so code that changes stepDistance for a while can put the table value back.
    defaultStep = stepDistance;
    spritePath = dataTable.cells[0][kind];
    actionPath = dataTable.cells[1][kind];
    actCode = dataTable.cells[2][kind];
    baseSpeed = moveSpeed;
    maxHealth = health;
    // Only the first '|' field is used for file names.
    String[] parsedTags = GameScreen.splitString(actionPath, 9999, '|');
    spriteFile = new StringBuffer().append("/").append(parsedTags[0]).append(".png").toString();
    actionFile = new StringBuffer().append("/").append(parsedTags[0]).append(".act").toString();
    if (spriteFile.equals("/njs.png") || spriteFile.equals("/nan.png") || spriteFile.equals("/sr.png") || spriteFile.equals("/role.png")) {
      portrait = GameScreen.loadImage(new StringBuffer().append("/").append(parsedTags[0]).append("img.png").toString());
    }
    loadSprite(spriteFile, actionFile, 0);
    // The branches are exclusive in order, so kinds below 3 skip the type 6/7 and npc checks even
    // when their type would match.
    if (kind < 3) {
      // strikeNearby rolls against the striking actor's criticalChance; a roll below it takes the
      // critical branch instead of the plain hit.
      criticalChance = 20;
    } else if (type == 6 || type == 7) {
      if (spriteFile.equals("/eldi.png")) {
        drawLayer = -1;
      }
    } else {
      if (spriteFile.equals("/npc3.png")) {
        // State 14 runs checkTouchedPlayer every tick.
        state = 14;
      }
      if (spriteFile.equals("/npc2.png")) {
        state = 14;
      }
    }
    // When frame 0 has a hitbox, its size replaces the 16 by 16 defaults.
    Point hitboxAt = getHitboxAt(0);
    if (hitboxAt != null) {
      hitWidth = hitboxAt.width;
      hitHeight = hitboxAt.height;
    }
    if (type == 1) {
      // A "-" or empty code means the actor has no script of its own.
      if (!actCode.equals("-") && actCode.length() > 0) {
        scriptLines = GameScreen.loadStringArray(new StringBuffer().append("/script/act").append(actCode).append(".ms").toString());
      }
      if (scriptLines == null) {
        scriptLines = GameScreen.loadStringArray("/script/act1.ms");
      }
    }
  }

  // Nudge entity by offset and don't check for collision
  public final void nudge(int direction, int distance) {
    // Only 0 and 1 move, shifting map and anchor positions together; any other direction does
    // nothing. Case 0's break and case 1's return end the same way.
    switch (direction) {
      case 0: // Up
        mapY -= distance;
        anchorY -= distance;
        break;
      case 1: // Down
        mapY += distance;
        anchorY += distance;
        return;
      default:
        return;
    }
  }

  // Moves in a direction, optionally checking for collision first
  private void moveIfClear(int direction, int distance, boolean check) {

    // GameScreen.canMove is given the mirrored code, so its numbering is opposite to this switch:
    // moving in direction 2 (mapX falls) asks about 3.
    if (check && !GameScreen.canMove(this, mirrorDirection(direction))) {
      return;
    }
    // Move the entity in the given direction by the given amount
    switch (direction) {
      case 0: // Up
        mapY -= distance;
        anchorY -= distance;
        return;
      case 1: // Down
        mapY += distance;
        anchorY += distance;
        return;
      case 2: // Left
        mapX -= distance;
        anchorX -= distance;
        return;
      case 3: // Right
        mapX += distance;
        anchorX += distance;
        return;
      default:
        return;
    }
  }

  /**
   * A checked move in moveIfClear's direction codes; a blocked move does nothing.
   */
  public final void knockBack(int direction, int distance) {
    moveIfClear(direction, distance, true);
  }

  /**
   * A checked one-step move; moveTowardTarget uses it for every kind except 0.
   */
  public final void pushAway(int direction) {
    knockBack(direction, stepDistance);
  }

  /**
   * A move limited to the screen size, from 0,0 to BaseCanvas.width and height, in clampMove's
   * direction codes.
   */
  public final void pushWithRange(int direction) {
    clampMove(direction, stepDistance, 0, 0, BaseCanvas.width, BaseCanvas.height);
  }

  // Moves within the given bounds
  private void clampMove(int direction, int distance, int minX, int minY, int maxX, int maxY) {
    switch (direction) {
      case 0:
        if (anchorY < maxY - distance) {
          anchorY += distance;
          mapY += distance;
        }
        return;
      case 1:
        if (anchorY > minY) {
          anchorY -= distance;
          mapY -= distance;
        }
        return;
      case 2:
        if (anchorX < maxX - distance) {
          anchorX += distance;
          mapX += distance;
        }
        return;
      case 3:
        if (anchorX > minX) {
          anchorX -= distance;
          mapX -= distance;
        }
        return;
      default:
    }
  }

  /**
   * Tests whether a step of distance stays inside the visible area, measured in map coordinates.
   * Direction 1 always gives false. Case 2 drops into case 1's return, which still returns case
   * 2's result. Case 3 needs mapX - distance > 0.
   */
  public final boolean canMove(int direction, int distance) {
    boolean result = false;
    switch (direction) {
      case 0:
        // Camera offsets enter as absolute values: with cameraY of -100 or 100 and a height of
        // 320, mapY plus distance must stay under 420.
        if (mapY + distance < GameScreen.absValue(GameScreen.cameraY) + BaseCanvas.height) {
          result = true;
        }
        return result;
      case 2:
        if (mapX + distance < GameScreen.absValue(GameScreen.cameraX) + BaseCanvas.width) {
          result = true;
        }
      case 1:
        return result;
      case 3:
        // Only map position 0 is tested here; the camera is not involved.
        if (mapX - distance > 0) {
          result = true;
        }
        return result;
    }
    return result;
  }

  /**
   * Converts map to screen by adding the camera offset; the hit tests below use the same sum.
   */
  public final int getScreenX() {
    return mapX + GameScreen.cameraX;
  }

  public final int getScreenY() {
    return mapY + GameScreen.cameraY;
  }

  /**
   * Swaps 0 with 1 and 2 with 3; other values pass through unchanged, narrowed to byte.
   */
  public static byte mirrorDirection(int direction) {
    switch (direction) {
      case 0:
        return 1;
      case 1:
        return 0;
      case 2:
        return 3;
      case 3:
        return 2;
      default:
        break;
    }
    return (byte) direction;
  }

  /**
   * Returns the opposite of facing and, as a side effect, syncs facingIndex: facing 2 gives 0 and
   * facing 3 gives 1, while facings 0 and 1 leave facingIndex as it was. update calls it first
   * each tick for that side effect.
   */
  public final byte getMirroredFacing() {
    switch (facing) {
      case 0:
        return 1;
      case 1:
        return 0;
      case 2:
        facingIndex = 0;
        return 3;
      case 3:
        facingIndex = 1;
        return 2;
    }

    return facing;
  }

  /**
   * Tests every frame of animation animIndex plus facingIndex for a box touching target's hitbox,
   * skipping frames whose four box values sum to 0. Mode 0 returns at the first touching frame;
   * any other mode scans all frames but gives the same answer.
   */
  private boolean hitsActor(int animIndex, BattleActor target, int mode) {
    if (animations == null) {
      return false;
    }
    getMirroredFacing();
    int idx = animIndex + facingIndex;
    // An index outside the animation table falls back to animation 0.
    if (idx < 0 || idx >= animations.length) {
      idx = 0;
    }
    // Actors more than 10 apart in mapY do not touch, whatever their boxes.
    if (Math.abs(mapY - target.mapY) > 10) {
      return false;
    }
    boolean result = false;
    int frameCount = animations[idx].frameIds.length;
    for (int f = 0; f < frameCount; f++) {
      int frameIdx = animations[idx].frameIds[f];
      if (frameData[frameIdx].box.x + frameData[frameIdx].box.y + frameData[frameIdx].box.width + frameData[frameIdx].box.height == 0) {
        continue;
      }
      int bx = frameData[frameIdx].box.x + mapX + GameScreen.cameraX;
      int by = frameData[frameIdx].box.y + mapY + GameScreen.cameraY;
      short bw = frameData[frameIdx].box.width;
      short bh = frameData[frameIdx].box.height;
      Point hb = target.getHitbox();
      // Only the target's box is raised by its verticalOffset; this actor's box stays at its
      // ground position.
      if (hb == null || !GameScreen.rectsTouch(hb.x + target.mapX + GameScreen.cameraX, hb.y + target.mapY + GameScreen.cameraY + target.verticalOffset, hb.width, hb.height, bx, by, bw, bh)) {
        continue;
      }
      if (mode == 0) {
        return true;
      }
      result = true;
    }
    return result;
  }


  /**
   * The result becomes this actor's state in startHitReaction: 4 is the airborne arc, 3 the short
   * slide, and 0 goes straight back to idle. hitByType holds the attacker's type (see takeHit).
   * Only attackers outside types 0, 1, 6, 7 and -1 roll the 10% chance.
   */
  private byte chooseHitReaction() {
    byte reaction = 0;
    // An actor whose last reaction was 4, 5 or 6 and has not yet returned to state 0 is launched
    // again.
    switch (hitReaction) {
      case 4:
      case 5:
      case 6:
        return 4;
      default:
        // Player attackers: state 7 causes a slide except at skillStep 2 and 3, states 8 to 10
        // launch, state 16 launches after frame 48, and any other state gives 0.
        if (hitByType == 0) {
          switch (hitByState) {
            case 7:
              if (GameScreen.skillStep != 2 && GameScreen.skillStep != 3) {
                reaction = 3;
              } else {
                reaction = 4;
              }
              break;
            case 8:
            case 9:
            case 10:
              reaction = 4;
              break;
            case 16:
              if (hitByFrame > 48) {
                reaction = 4;
              } else {
                reaction = 3;
              }
              break;
          }
        } else {
          // Type 1 attackers launch only from state 17; their other states give 0.
          if (hitByType == 1) {
            if (hitByState == 17) {
              reaction = 4;
            }
          } else {
            if (hitByType == 6 || hitByType == 7) {
              reaction = 4;
            } else {
              if (hitByType == -1) {
                reaction = 4;
              } else {
                if (GameScreen.randomRange(0, 100) < 10) {
                  reaction = 4;
                } else {
                  reaction = 3;
                }
              }
            }
          }
        }
        return reaction;
    }
  }

  private void startHitReaction() {
    // Restarts the new animation from its first frame.
    frame = 0;
    // State is copied from hitReaction, so a hitReaction of 0 ends the hit reaction at once.
    state = hitReaction;
    switch (state) {
      case 4:
        setFrame(facingIndex + 6);
        if (verticalOffset == 0) {
          verticalOffset = -10;
        }
        slideDistance = 6;
        arcStep = 20;
        arcCount = 0;
        // Worked arc for fly with these numbers: it rises 20, 10, 5, 2, 1 (from -10 to -48),
        // then falls 1, 2, 4, 8, 16, 32 and lands at the clamp to 0.
        riseLimit = 5;
        downLimit = 5;
        // Attacker state overrides: 16 rises higher (arcStep 25 over 8 rising ticks), and 9 throws
        // farther (slide 7, arcStep 32).
        if (hitByState == 16) {
          slideDistance = 6;
          arcStep = 25;
          riseLimit = 8;
        }
        if (hitByState == 9) {
          slideDistance = 7;
          arcStep = 32;
        }
        // For state 10 the arc depends on GameScreen.menuState; values other than 0 and 1 keep the
        // defaults above.
        if (hitByState == 10) {
          if (GameScreen.menuState == 0) {
            slideDistance = 8;
            arcStep = 28;
            riseLimit = 7;
            return;
          }
          if (GameScreen.menuState == 1) {
            slideDistance = 3;
            arcStep = 15;
            riseLimit = 7;
            return;
          }
        }
        break;
      default:
        // Every reaction except 4 poses the hit animation here; with reaction 0, the next update
        // shows the standing animation.
        setFrame(facingIndex + 4);
        slideDistance = 5;
        // The 10 from state 16 lasts only when state is not 3 or skillStep is outside 0 to 3,
        // because the switch below overrides it.
        if (hitByState == 16) {
          slideDistance = 10;
        }
        // In state 3 slideDistance halves each tick, e.g. 15, 7, 3, 1, 0 moves 26 in total.
        if (state == 3) {
          switch (GameScreen.skillStep) {
            case 0:
              slideDistance = 15;
              return;
            case 1:
              slideDistance = 6;
              return;
            case 2:
              slideDistance = 15;
              return;
            case 3:
              slideDistance = 15;
              return;
          }
        }
        break;
    }
  }

  public final void setFacing(int facingIn) {
    facing = (byte) facingIn;
  }

  /**
   * Shows the line for 20 ticks.
   */
  public final void say(String line) {
    say(line, 20);
  }

  /**
   * The box is as wide as the line, capped at 100. While speechTicks is nonzero, type 8 starts
   * no new line.
   */
  public final void say(String line, int ticks) {
    speechLine = line;
    speechTicks = ticks;
    // Text box width, capped at 100.
    int w = GameScreen.textWidth(line);
    if (w > 100) {
      w = 100;
    }
    new ScrollingText(line, w);
  }

  /**
   * This actor's attack against entity 0. It returns true when the attack box touches the player's
   * hitbox even if the player is already dead; damage, takeHit and the death arc apply only to a
   * living player.
   */
  private boolean strikePlayer() {
    currentAttackBox = getAttackBox();
    if (currentAttackBox != null) {
      BattleActor player = (BattleActor) GameScreen.entities.elementAt(0);
      Point playerHb = player.getHitbox();
      // The gap includes the player's verticalOffset, so a player 11 or more pixels up in the air
      // is out of reach.
      if (Math.abs(mapY - (player.mapY + player.verticalOffset)) > 10) {
        return false;
      }
      if (playerHb != null) {
        int myX = currentAttackBox.x + mapX + GameScreen.cameraX;
        int myY = currentAttackBox.y + mapY + GameScreen.cameraY + verticalOffset;
        short myW = currentAttackBox.width;
        short myH = currentAttackBox.height;
        int theirX = playerHb.x + player.mapX + GameScreen.cameraX;
        int theirY = playerHb.y + player.mapY + GameScreen.cameraY + player.verticalOffset;
        short theirW = playerHb.width;
        short theirH = playerHb.height;
        if (GameScreen.rectsTouch(theirX, theirY, theirW, theirH, myX, myY, myW, myH)) {
          if (hitKind == 1) {
            GameScreen.randomRange(10, 12);
          } else if (hitKind == 2) {
            GameScreen.randomRange(13, 15);
          } else if (hitKind == 3) {
            GameScreen.randomRange(7, 9);
          } else if (hitKind == 4) {
            GameScreen.randomRange(3, 6);
          }
          SkillEffect effect = new SkillEffect("/sji", 0);
          // The spark sits at the centre of the two rectangles, offset by the absolute camera
          // values.
          effect.posX = GameScreen.centerOfRects(theirX, theirY, theirW, theirH, myX, myY, myW, myH).x + Math.abs(GameScreen.cameraX);
          effect.posY = GameScreen.centerOfRects(theirX, theirY, theirW, theirH, myX, myY, myW, myH).y + Math.abs(GameScreen.cameraY);
          effect.tier = facing;
          effect.configure(0);
          effect.drawLayer = 1;
          GameScreen.addToEntities(effect);
          // A hit cancels the victim's afterimage trail at once.
          if (player.trailActive) {
            player.trailActive = false;
            player.trail.removeAllElements();
          }
          if (!player.dead) {
            int dmg = attackPower - player.defense;
            if (dmg <= 0) {
              dmg = 1;
            }
            player.health -= dmg;
            GameScreen.hitsTaken++;
            // setIdleState must come first: takeHit then receives this actor's facingIndex, type,
            // frame and state as the hit details.
            setIdleState();
            player.takeHit(facingIndex, type, frame, state);
            if (player.health <= 0) {
              player.dead = true;
              GameMidlet.instance.screen.bonusMax = 0;
              player.health = 0;
              // Death uses the same arc values as startHitReaction's state 4. stayDown later sees
              // dead and ends the level or removes the actor.
              player.state = 4;
              if (player.verticalOffset == 0) {
                player.verticalOffset = -10;
              }
              player.slideDistance = 6;
              player.arcStep = 20;
              player.arcCount = 0;
              player.riseLimit = 5;
              player.downLimit = 5;
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The player-side attack: it scans entities from index 1, skipping entity 0, for side 0 actors
   * of type 1 or 6, and applies a hit to each one its attack box touches, so one tick can hit
   * several enemies.
   */
  private void strikeNearby() {
    currentAttackBox = getAttackBox();
    if (currentAttackBox != null) {
      for (int i = 1; i < GameScreen.entities.size(); i++) {
        Sprite other = (Sprite) GameScreen.entities.elementAt(i);
        if (other.side == 0) {
          BattleActor enemy = (BattleActor) other;
          Point oh;
          // The depth gap must be at most 20, except in states 9, 10 and 16, which hit at any
          // depth. A positive recoveryTimer blocks every hit.
          if ((Math.abs(enemy.mapY - mapY) <= 20 || state == 9 || state == 16 || state == 10) && recoveryTimer <= 0 && (enemy.type == 1 || enemy.type == 6) && (oh = enemy.getHitbox()) != null) {
            int myX = currentAttackBox.x + mapX + GameScreen.cameraX;
            int myY = currentAttackBox.y + mapY + GameScreen.cameraY + verticalOffset;
            short myW = currentAttackBox.width;
            short myH = currentAttackBox.height;
            int theirX = oh.x + enemy.mapX + GameScreen.cameraX;
            int theirY = oh.y + enemy.mapY + GameScreen.cameraY + enemy.verticalOffset;
            short theirW = oh.width;
            short theirH = oh.height;
            if (GameScreen.rectsTouch(myX, myY, myW, myH, theirX, theirY, theirW, theirH)) {
              if (enemy.type == 1) {
                resetHitState();
                // Each connecting hit on a type 1 increments GameScreen.hitCount and, when
                // comboActive was false, starts it with comboTicks 1.
                GameScreen.hitCount++;
                GameScreen.bossFlag2 = 5;
                if (!GameScreen.comboActive) {
                  GameScreen.comboActive = true;
                  GameScreen.comboTicks = 1;
                }
                if (enemy.trailActive) {
                  enemy.trailActive = false;
                  enemy.trail.removeAllElements();
                }
                // A critical roll sets the flash flags and a stronger shake; an ordinary hit only
                // shakes lightly.
                if (GameScreen.randomRange(0, 100) < criticalChance) {
                  GameScreen.criticalFlashActive = true;
                  GameScreen.criticalFlashTicks = 5;
                  GameScreen.flashX = enemy.mapX + GameScreen.cameraX;
                  GameScreen.flashY = enemy.mapY + verticalOffset - hitHeight - 30 + GameScreen.cameraY;
                  GameScreen.beginShake(4, 5);
                  GameScreen.screenFlashActive = true;
                  GameScreen.screenFlashTicks = 2;
                } else {
                  if (GameScreen.battleMode == 1) {
                    GameScreen.randomRange(10, 12);
                  } else if (GameScreen.battleMode == 2) {
                    GameScreen.randomRange(13, 15);
                  } else if (GameScreen.battleMode == 3) {
                    GameScreen.randomRange(7, 9);
                  } else if (GameScreen.battleMode == 4) {
                    GameScreen.randomRange(3, 6);
                  }
                  GameScreen.beginShake(2, 2);
                }
                SkillEffect effect = new SkillEffect("/sji", 0);
                effect.posX = GameScreen.centerOfRects(myX, myY, myW, myH, theirX, theirY, theirW, theirH).x + Math.abs(GameScreen.cameraX);
                effect.posY = GameScreen.centerOfRects(myX, myY, myW, myH, theirX, theirY, theirW, theirH).y + Math.abs(GameScreen.cameraY);
                effect.tier = enemy.facing;
                effect.configure(3);
                effect.drawLayer = 1;
                GameScreen.addToEntities(effect);
                if (!enemy.dead) {
                  // Extra puffs mark a victim that was in state 7 or above, and one facing the
                  // same way as the attacker.
                  if (enemy.state >= 7) {
                    SkillEffect puff = new SkillEffect("/cz", 0);
                    puff.posX = mapX;
                    puff.posY = mapY + verticalOffset - hitHeight + GameScreen.randomRange(0, 10);
                    puff.state = 5;
                    puff.configure(1);
                    puff.drawLayer = 1;
                    GameScreen.addToEntities(puff);
                  }
                  if (enemy.facingIndex == facingIndex) {
                    SkillEffect puff = new SkillEffect("/cz", 0);
                    puff.posX = mapX;
                    puff.posY = mapY + verticalOffset - hitHeight + GameScreen.randomRange(0, 10);
                    puff.state = 5;
                    puff.configure(2);
                    puff.drawLayer = 1;
                    GameScreen.addToEntities(puff);
                  }
                  // This is the same order as strikePlayer; damage comes after takeHit and is
                  // clamped at 0.
                  setIdleState();
                  enemy.takeHit(facingIndex, type, frame, state);
                  GameScreen.selectedTarget = enemy;
                  int dmg = GameScreen.calcDamage(this, enemy);
                  enemy.health -= dmg;
                  if (enemy.health < 0) {
                    enemy.health = 0;
                  }
                  // Each hit outside state 16 adds 5 to the power bar, so 20 hits fill it from 0;
                  // reaching 100 sets powerReady.
                  if (state != 16) {
                    GameScreen.barPercent += 5;
                    if (GameScreen.barPercent >= 100) {
                      GameScreen.barPercent = 100;
                      GameScreen.powerReady = true;
                    }
                  }
                  // An extra puff high above marks a hit on an airborne victim.
                  if (enemy.verticalOffset < 0) {
                    SkillEffect puff = new SkillEffect("/cz", 0);
                    puff.posX = mapX;
                    puff.posY = mapY + verticalOffset - hitHeight - 50;
                    puff.state = 5;
                    puff.configure(0);
                    puff.drawLayer = 1;
                    GameScreen.addToEntities(puff);
                  }
                  if (enemy.health <= 0) {
                    GameMidlet.instance.screen.onEnemyKilled(enemy);
                  }
                }
              } else {
                if (enemy.type == 6) {
                  // Type 6 takes a flat 20. hitTimer 5 drives five ticks of flicker in
                  // updateTrap.
                  enemy.health -= 20;
                  setIdleState();
                  enemy.hitByType = type;
                  enemy.hitTimer = 5;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Trap logic for types 6 and 7, using facing as a mode: 0 resting, 1 active with an attack box,
   * 2 destroyed.
   */
  private void updateTrap() {
    if (type == 6 || type == 7) {
      if (facing == 2) {
        return;
      }
      // At 0 health the trap turns destroyed and sprays sparks once; the facing 2 test above stops
      // every later tick, and advanceFrame removes it when the animation ends.
      if (health <= 0) {
        facing = 2;
        frame = 0;
        spawnSparks(5);
        return;
      }
      // hitByType is set by strikeNearby, and -1 means not recently hit.
      if (hitByType != -1) {
        // Kind 5 traps become the selected target while flickering.
        if (kind == 5) {
          GameScreen.selectedTarget = this;
        }
        // Flicker follows hitTimer's parity, so counting down from 5 it draws 0, 2, 0, 2, 0 and
        // stops. A new trap starts with hitByType 0, so its first tick runs this block once,
        // leaves hitTimer at -1 and sets hitByType to -1.
        if (hitTimer % 2 == 0) {
          flickerOffset = 2;
        } else {
          flickerOffset = 0;
        }
        hitTimer--;
        if (hitTimer <= 0) {
          flickerOffset = 0;
          hitByType = -1;
        }
      }
      BattleActor player = (BattleActor) GameScreen.entities.elementAt(0);
      // The attack box is only taken while active, so resting and destroyed traps never hurt.
      currentAttackBox = null;
      if (facing == 1) {
        currentAttackBox = getAttackBox();
      }
      if (currentAttackBox != null) {
        int myX = currentAttackBox.x + mapX + GameScreen.cameraX;
        int myY = currentAttackBox.y + mapY + GameScreen.cameraY + verticalOffset;
        short myW = currentAttackBox.width;
        short myH = currentAttackBox.height;
        Point playerHit = player.getHitbox();
        if (playerHit != null) {
          int theirX = playerHit.x + player.mapX + GameScreen.cameraX;
          int theirY = playerHit.y + player.mapY + GameScreen.cameraY + player.verticalOffset;
          short theirW = playerHit.width;
          short theirH = playerHit.height;
          // The eldi trap tests the player's ground point with a radius by halfHeight box instead
          // of the hitbox.
          if (spriteFile.equals("/eldi.png")) {
            theirX = player.mapX + GameScreen.cameraX;
            theirY = player.mapY + GameScreen.cameraY;
            theirW = player.radius;
            theirH = player.halfHeight;
          }
          if (GameScreen.rectsTouch(theirX, theirY, theirW, theirH, myX, myY, myW, myH)) {
            player.pendingHitKind = hitKind;
            if (player.pendingHitKind == 1) {
              SkillEffect effect = new SkillEffect("/sji", 0);
              effect.posX = player.mapX + theirW;
              effect.posY = player.mapY - theirH / 2;
              effect.tier = facing;
              effect.configure(-1);
              GameScreen.addToEntities(effect);
              setIdleState();
              byte dirOut = 0;
              // dirOut is 1 when the trap is on the player's greater-x side, which takeHit turns
              // into slideDirection 3.
              if (mapX > player.mapX) {
                dirOut = 1;
              }
              player.takeHit(dirOut, type, frame, state);
            }
          }
        }
      }
      // A resting type 6 opens a 10-tick charge when the player is inside its animation 1 boxes;
      // type 7 is forced active every tick.
      if (type == 6) {
        if (hitsActor(1, player, 1) && chargeTimer == 0 && facing == 0) {
          chargeWindow = 10;
        }
      } else {
        facing = 1;
      }
      if (chargeWindow != 0) {
        chargeTimer++;
      }
      // Counting the tick that opens the window, chargeTimer reaches 11 on the eleventh tick,
      // which passes 10 and turns the trap active.
      if (chargeTimer > chargeWindow) {
        chargeTimer = 0;
        chargeWindow = 0;
        facing = 1;
        setFrame(facing);
        visible = true;
      }
    }
  }

  /**
   * Sets a latch: once touchedPlayer is true it is never tested again here. frame is reset on every
   * call, so state 14 stays on its first frame. The test is this actor's attack box against the
   * player's hitbox.
   */
  private void checkTouchedPlayer() {
    if (touchedPlayer) {
      return;
    }
    currentAttackBox = getAttackBox();
    frame = 0;
    if (currentAttackBox != null) {
      int myX = currentAttackBox.x + mapX + GameScreen.cameraX;
      int myY = currentAttackBox.y + mapY + GameScreen.cameraY + verticalOffset;
      short myW = currentAttackBox.width;
      short myH = currentAttackBox.height;
      BattleActor player = (BattleActor) GameScreen.entities.elementAt(0);
      Point playerHit = player.getHitbox();
      if (playerHit != null && GameScreen.rectsTouch(playerHit.x + player.mapX + GameScreen.cameraX, playerHit.y + player.mapY + GameScreen.cameraY + player.verticalOffset, playerHit.width, playerHit.height, myX, myY, myW, myH)) {
        touchedPlayer = true;
      }
    }
  }

  /**
   * Type 1 actors also get a sji burst. Each of the count particles starts one frame later than
   * the one before, delays 2 to 6 for a count of 5.
   */
  private void spawnSparks(int count) {
    if (type == 1) {
      SkillEffect effect = new SkillEffect("/sji", 0);
      effect.posX = mapX;
      effect.posY = mapY;
      effect.configure(16);
      effect.drawLayer = 1;
      GameScreen.addToEntities(effect);
    }
    SkillEffect[] sparks = new SkillEffect[count];
    for (int i = 0; i < sparks.length; i++) {
      sparks[i] = new SkillEffect("/lizi", 0);
      sparks[i].posX = mapX;
      sparks[i].posY = mapY;
      sparks[i].state = 2;
      sparks[i].delayFrames = i + 2;
      sparks[i].configure(0);
      GameScreen.addToEntities(sparks[i]);
    }
  }

  public final void update() {
    // Refreshes facingIndex from facing before any animation is chosen.
    getMirroredFacing();
    if (type == 0) {
      // Input changes only states 0 and 1: a key press or stunTimer switches to 1, and release
      // returns 1 to 0 except for kinds 1 and 2. States 2 and above are left alone.
      if (!GameScreen.isAnyKeyPressed() && stunTimer <= 0 || state >= 2) {
        if (state == 1 && kind != 1 && kind != 2) {
          GameScreen.autoMode2 = false;
          stepDistance = defaultStep;
          state = 0;
        }
      } else {
        state = 1;
      }
    }
    // Animation numbers are a base plus facingIndex, with a pair per state: 0 stand, 2 walk, 4
    // hit, 6 rise, 8 fall, 10 down, and 12 and up for attacks.
    if (type == 0 || type == 1) {
      switch (state) {
        case 0:
          setFrame(facingIndex + 0);
          break;
        case 1:
          setFrame(facingIndex + 2);
          // Each tick of state 1 saves the position.
          savedX = mapX;
          savedY = mapY;
          break;
        case 2:
          if (verticalOffset == 0) {
            setFrame(facingIndex + 4);
          }
          // Hits from state 16 cause no flicker.
          if (hitByState != 16) {
            if (hitTimer % 2 == 0) {
              flickerOffset = 2;
            } else {
              flickerOffset = 0;
            }
          }
          // With stunLimit 3, hitTimer reaches 4 on the fifth tick, and startHitReaction fires then
          // or as soon as the actor is airborne.
          if (hitTimer > stunLimit || verticalOffset != 0) {
            flickerOffset = 0;
            startHitReaction();
          }
          hitTimer++;
          break;
        case 3:

          setFrame(facingIndex + 4);
          // slideDirection is 2 or 3, set by takeHit.
          slide(slideDirection);
          if (slideDistance > 0) {
            slideDistance /= 2;
          }
          // With slideLimit 5, the slide lasts five ticks.
          slideTicks++;
          if (slideTicks >= slideLimit) {
            state = 0;
          }
          break;
        case 4:
          fly();
          slide(slideDirection);
          break;
        case 5:
          bounce();
          slide(slideDirection);
          break;
        case 6:
          setFrame(facingIndex + 10);
          stayDown();
          break;
        case 7:
          if (type == 0) {
            // Each skillStep uses its own animation pair, 12, 14, 16 or 18. Steps 0 to 2 slide on
            // frames 1 and 2, halving down to 1, and step 3 shakes and slides only on frame 1.
            setFrame(facingIndex + 12 + GameScreen.skillStep * 2);
            switch (GameScreen.skillStep) {
              case 0:
              case 1:
              case 2:
                if (frame >= 1 && frame <= 2) {
                  slide(facingIndex);
                  if (slideDistance > 1) {
                    slideDistance /= 2;
                  }
                }
                break;
              case 3:
                if (frame == 1) {
                  GameScreen.beginShake(5, 2);
                  slide(facingIndex);
                }
              default:
                break;
            }
            strikeNearby();
          } else {
            setFrame(facingIndex + 12);
            // For non-players, state 7 is a plain attack against the player.
            strikePlayer();
          }
          break;
        case 8:
          if (subState == 0) {
            // The dash distance comes from slideDistance, set at one frame and halved every tick,
            // e.g. 50, 25, 12, 6, 3, 1.
            setFrame(facingIndex + 20);
            if (frame == 2) {
              slideDistance = 50;
              trailActive = true;
              trail.removeAllElements();
            }
          } else if (subState == 1) {
            setFrame(facingIndex + 18);
            if (frame == 3) {
              slideDistance = 30;
            }
          }
          // The dash follows facing, and strikeNearby runs on every tick of it.
          slide(facing);
          if (slideDistance > 0) {
            slideDistance /= 2;
          }
          strikeNearby();
          break;
        case 9:
          // GameScreen.shotPhase walks through phases 1 to 3. Phase 2 fires a projectile every
          // other global frame until barrageTicks passes 20, then moves to phase 3.
          if (GameScreen.shotPhase < 2) {
            setFrame(facingIndex + 22);
          }
          int i = 0;
          if (GameScreen.shotPhase == 2) {
            GameScreen.beginShake(4, 3);
            setFrame(facingIndex + 36);
            // On every even global frame a shot starts 40 pixels to the side chosen by
            // facingIndex, with speed 25 in that direction and randomRange(-10, 10) of vertical
            // jitter.
            if (GameScreen.frameCounter % 2 == 0) {
              SkillEffect effect = new SkillEffect("/sk1", 0);
              if (facingIndex == 0) {
                effect.posX = mapX + 40;
                effect.speed = 25;
              } else {
                effect.posX = mapX - 40;
                effect.speed = -25;
              }
              effect.posY = mapY + GameScreen.randomRange(-10, 10);
              effect.tier = facingIndex;
              effect.configure(facingIndex);
              effect.lifetime = 2;
              effect.state = 9;
              effect.drawLayer = 0;
              GameScreen.addToEntities(effect);
            }
            GameScreen.barrageTicks++;
            if (GameScreen.barrageTicks > 20) {
              GameScreen.barrageTicks = 0;
              GameScreen.shotPhase = 3;
            }
          }
          if (GameScreen.shotPhase == 3) {
            GameScreen.beginShake(4, 3);
            setFrame(facingIndex + 38);
            // Phase 3 fires one faster shot, speed 35, on frame 3 of its animation.
            if (frame == 3) {
              SkillEffect effect = new SkillEffect("/sk1", 0);
              if (facingIndex == 0) {
                effect.posX = mapX + 40;
                effect.speed = 35;
              } else {
                effect.posX = mapX - 40;
                effect.speed = -35;
              }
              effect.posY = mapY;
              effect.tier = facingIndex;
              effect.state = 9;
              effect.lifetime = 2;
              effect.configure(2 + facingIndex);
              effect.drawLayer = 0;
              GameScreen.addToEntities(effect);
            }
          }
          // Only the player also hits in melee during state 9.
          if (type == 0) {
            strikeNearby();
          }
          break;
        case 10:
          setFrame(facingIndex + 26);
          // There are two bursts, 20 at frame 10 and 40 at frame 16, each halving down to 1; the
          // second also ends the trail.
          if (frame == 10) {
            slideDistance = 20;
          }
          if (frame == 16) {
            slideDistance = 40;
            trailActive = false;
          }
          slide(facingIndex);
          if (slideDistance > 1) {
            slideDistance /= 2;
          }
          strikeNearby();
          break;
        case 11:
          setFrame(facingIndex + 28);
          // The vanish itself happens in advanceFrame when this animation ends.
          if (frame == 3) {
            GameScreen.beginShake(2, 5);
          }
          slide(facingIndex);
          if (slideDistance > 1) {
            slideDistance /= 2;
          }
          strikeNearby();
          break;
        case 14:
          setFrame(facingIndex + 16);
          checkTouchedPlayer();
          break;
        case 15:
          setFrame(facingIndex + 42);
          // Direction is 3 for facingIndex 0 and 2 for 1. Frames 1 to 4 rise and slide, frame 4
          // resets the slide to 10, and from frame 5 the actor slides and falls until fall clamps
          // it at the ground.
          byte dirIndex = 2;
          if (facingIndex == 0) {
            dirIndex = 3;
          }
          if (frame >= 1 && frame < 5) {
            rise();
            slide(dirIndex);
            if (slideDistance > 1) {
              slideDistance /= 2;
            }
            if (frame == 4) {
              slideDistance = 10;
            }
          }
          if (frame >= 5) {
            slide(dirIndex);
            fall();
          }
          break;
        case 16:
          setFrame(facingIndex + 32);
          // Moves a steady 3 per tick until frame 45, then stops.
          if (frame < 45) {
            slideDistance = 3;
          } else {
            slideDistance = 0;
          }
          slide(facing);
          strikeNearby();
          break;
        case 17:
          setFrame(facingIndex + 12);
          // While the windup lasts, the frame is pulled back whenever it passes 1, and the actor
          // flickers on every other global frame. When it ends, the trail starts and the charge
          // length becomes half the horizontal gap to hero 0: a gap of 120 moves 60, 30, 15, 7, 3,
          // then 1 a tick. Half-gaps above 127 wrap when cast to byte, e.g. 150 becomes -106.
          if (recoveryTimer > 0) {
            recoveryTimer--;
            if (frame > 1) {
              frame--;
            }
            if (GameScreen.frameCounter % 2 == 0) {
              flickerOffset = 2;
            } else {
              flickerOffset = 0;
            }
            if (recoveryTimer == 0) {
              trailActive = true;
              trail.removeAllElements();
              slideDistance = (byte) (Math.abs(mapX - GameScreen.heroes[0].mapX) / 2);
            }
            break;
          }
          // Direction is 2 plus facingIndex, in moveIfFree's codes.
          moveIfFree(2 + facingIndex, slideDistance);
          if (slideDistance > 1) {
            slideDistance /= 2;
          }
          strikePlayer();
          break;
        case 19:
          setFrame(facingIndex + 30);
          if (frame == 4) {
            GameScreen.beginShake(2, 8);
          }
          strikeNearby();
          break;
        case 20:
          // Animations 6 to 11 cycle with the global frame count whatever the facing, while the
          // actor jumps to a random x near hero 0 at a raised verticalOffset around -80.
          setFrame(6 + GameScreen.frameCounter % 6);
          mapX = GameScreen.heroes[0].mapX + GameScreen.randomRange(-60, 60);
          mapY = GameScreen.heroes[0].mapY;
          verticalOffset = -80 + GameScreen.randomRange(-30, 30);
          break;
      }
    } else if (type == 8) {
      switch (state) {
        case 7:
          // Type 8 attacks use animation pairs 12, 14 and 16 indexed by facing rather than
          // facingIndex, and hit through strikeAll.
          setFrame(facing + 12);
          strikeAll();
          break;
        case 17:
          setFrame(facing + 14);
          strikeAll();
          break;
        case 21:
          setFrame(facing + 16);
          strikeAll();
          break;
        default:
          // On every fifth frame it faces hero 0 (facing 1 when it is on the hero's greater-x
          // side), or copies the hero's facingIndex while the hero is in state 7.
          if (GameScreen.frameCounter % 5 == 0) {
            if (mapX > GameScreen.heroes[0].mapX) {
              facing = 1;
            } else {
              facing = 0;
            }
            if (GameScreen.heroes[0].state == 7) {
              facing = GameScreen.heroes[0].facingIndex;
            }
          }
          setFrame(facing);
          // Speed tier is chosen from the Manhattan distance: 3 for 31 to 59, 6 for 61 to 99, 8
          // above 100. A distance of 30 or less, or exactly 60 or 100, takes none of these
          // branches. stepDistance is put back so pushAway's step change lasts one move.
          int distance = GameScreen.absValue(mapX - GameScreen.heroes[0].mapX) + GameScreen.absValue(mapY - GameScreen.heroes[0].mapY);
          byte savedStep = stepDistance;
          if (GameScreen.frameCounter % 5 == 0) {
            targetX = GameScreen.heroes[0].mapX;
            targetY = GameScreen.heroes[0].mapY;
          }
          if (distance > 30 && distance < 60) {
            stepDistance = 3;
            moveTowardTarget(targetX, targetY);
            stepDistance = savedStep;
            break;
          }
          if (distance > 60 && distance < 100) {
            stepDistance = 6;
            moveTowardTarget(targetX, targetY);
            stepDistance = savedStep;
            break;
          }
          if (distance > 100) {
            stepDistance = 8;
            moveTowardTarget(targetX, targetY);
            stepDistance = savedStep;
            break;
          }
          // Reached only when no chase branch ran. A random line is said when speechTicks is 0 and
          // the global frame count is a multiple of nextSpeechTick.
          if (speechTicks == 0) {
            if (nextSpeechTick == 0) {
              nextSpeechTick = GameScreen.randomRange(1, 200);
            }
            if (GameScreen.frameCounter % nextSpeechTick == 0) {
              nextSpeechTick = GameScreen.randomRange(1, 200);
              say(GameScreen.randomSpeechLine());
            }
          }
          // Attacks start only on every fifth frame, while some type 1 actor exists and
          // GameScreen.effects is empty: case 1 gives state 17, case 2 gives state 21, and
          // anything else gives state 7.
          if (GameScreen.frameCounter % 5 == 0 && GameScreen.countByType(1) > 0 && GameScreen.effects.size() == 0) {
            switch (GameScreen.randomRange(0, 3)) {
              case 1:
                state = 17;
                break;
              case 2:
                state = 21;
                break;
              default:
                state = 7;
                break;
            }
          }
          // The actor wanders one pixel per tick without a collision check, picking a new
          // direction from randomRange(0, 4) every tenth frame.
          if (GameScreen.frameCounter % 10 == 0) {
            facingIndex = (byte) GameScreen.randomRange(0, 4);
          }
          moveIfClear(facingIndex, 1, false);
          break;
      }
    } else if (type == 9) {
      // Type 9 hits the player and shakes the screen on frames with an attack box, and
      // advanceFrame marks it for removal when its animation ends.
      setFrame(facing);
      strikePlayer();
      if (getAttackBox() != null) {
        GameScreen.beginShake(4, 4);
      }
    } else if (type == 10) {
      setFrame(facing);
      // Type 10 drifts by attackOffsetX and attackOffsetY every tick.
      anchorX += attackOffsetX;
      mapX += attackOffsetX;
      anchorY += attackOffsetY;
      mapY += attackOffsetY;
      strikePlayer();
      if (getAttackBox() != null) {
        GameScreen.beginShake(4, 4);
      }
      if (activeTimer > 0) {
        activeTimer--;
        if (activeTimer <= 0) {
          facing = 2;
          frame = 0;
        }
      }
    } else {
      // updateTrap acts only for types 6 and 7; for any other type reaching this branch it does
      // nothing.
      setFrame(facing);
      updateTrap();
    }
    nextFrame();
  }

  /**
   * The hit pass for type 8. It works like strikeNearby but has no depth gap test, combo counter,
   * critical roll or screen shake, and it does not clamp health at 0. Type 6 targets pass the
   * filter but take nothing.
   */
  private void strikeAll() {
    Point hit = getAttackBox();
    if (hit != null) {
      for (int i = 1; i < GameScreen.entities.size(); i++) {
        Sprite other = (Sprite) GameScreen.entities.elementAt(i);
        if (other.side == 0) {
          BattleActor enemy = (BattleActor) other;
          Point oh;
          if (recoveryTimer <= 0 && (enemy.type == 1 || enemy.type == 6) && (oh = enemy.getHitbox()) != null) {
            int myX = hit.x + mapX + GameScreen.cameraX;
            int myY = hit.y + mapY + GameScreen.cameraY + verticalOffset;
            short myW = hit.width;
            short myH = hit.height;
            int theirX = oh.x + enemy.mapX + GameScreen.cameraX;
            int theirY = oh.y + enemy.mapY + GameScreen.cameraY + enemy.verticalOffset;
            short theirW = oh.width;
            short theirH = oh.height;
            if (GameScreen.rectsTouch(myX, myY, myW, myH, theirX, theirY, theirW, theirH)) {
              if (enemy.type == 1) {
                resetHitState();
                SkillEffect effect = new SkillEffect("/sji", 0);
                effect.posX = GameScreen.centerOfRects(myX, myY, myW, myH, theirX, theirY, theirW, theirH).x + Math.abs(GameScreen.cameraX);
                effect.posY = GameScreen.centerOfRects(myX, myY, myW, myH, theirX, theirY, theirW, theirH).y + Math.abs(GameScreen.cameraY);
                effect.tier = enemy.facing;
                effect.configure(3);
                effect.drawLayer = 1;
                GameScreen.addToEntities(effect);
                if (!enemy.dead) {
                  setIdleState();
                  enemy.takeHit(facingIndex, type, frame, state);
                  enemy.health -= GameScreen.calcDamage(this, enemy);
                  if (state != 16) {
                    GameScreen.barPercent += 5;
                    if (GameScreen.barPercent >= 100) {
                      GameScreen.barPercent = 100;
                      GameScreen.powerReady = true;
                    }
                  }
                  if (enemy.verticalOffset < 0) {
                    SkillEffect puff = new SkillEffect("/cz", 0);
                    puff.posX = mapX;
                    puff.posY = mapY + verticalOffset - hitHeight - 50;
                    puff.state = 5;
                    puff.configure(0);
                    puff.drawLayer = 1;
                    GameScreen.addToEntities(puff);
                  }
                  if (enemy.health <= 0) {
                    GameMidlet.instance.screen.onEnemyKilled(enemy);
                  }
                }
              }
            }
          }
        }
      }
    }

  }

  private void resetHitState() {
    comboStepA = 0;
    comboStepB = 0;
    comboStepC = 0;
  }

  /**
   * Horizontal only: 2 increases mapX and 3 decreases it. Both GameScreen.canMove and this class's
   * canMove must allow the step, and other directions do nothing.
   */
  private void moveIfFree(int direction, int distance) {
    if (GameScreen.canMove(this, direction) && canMove(direction, distance)) {
      switch (direction) {
        case 2:
          mapX += distance;
          anchorX += distance;
          return;
        case 3:
          mapX -= distance;
          anchorX -= distance;
          return;
        default:
          return;
      }
    }
  }

  /**
   * Called on the actor being hit. attackerFacing selects push direction 2 or 3, and the actor
   * then faces the mirror of that push. hitByState 16 keeps the previous hit timers.
   */
  public final void takeHit(byte attackerFacing, int attackerType, int attackerFrame, int attackerState) {
    if (attackerFacing == 0) {
      slideDirection = 2;
    } else {
      slideDirection = 3;
    }
    facing = mirrorDirection(slideDirection);
    hitByType = attackerType;
    hitByFrame = attackerFrame;
    hitByState = attackerState;
    hitReaction = chooseHitReaction();
    slideTicks = 0;
    slideLimit = 5;
    // State 16 calls strikeNearby every tick, so skipping this block lets repeated hits from it
    // keep the stun timers running instead of restarting them.
    if (hitByState != 16) {
      guardTimer = 0;
      cooldownTimer = 2;
      stunLimit = 3;
      hitTimer = 0;
      switch (hitReaction) {
        case 4:
        case 5:
        case 6:
          // Airborne reactions start sooner: with stunLimit 1, the reaction begins on the third
          // tick of state 2.
          stunLimit = 1;
          break;
      }
      // A hit from an attacker in state 7 at skillStep 0 or 1 sets stunLimit after the line above,
      // so it takes priority over the airborne value.
      switch (hitByState) {
        case 7:
          switch (GameScreen.skillStep) {
            case 0:
              stunLimit = 0;
              break;
            case 1:
              stunLimit = 1;
              break;
          }
      }
    }
    state = 2;
  }

  /**
   * Leaves state unchanged. It clears this actor's hit details and lock timer and picks
   * nextStateMode from the current state: 3 for state 7 at skillStep 3, 6 for state 17, unchanged
   * for 16, and 2 otherwise.
   */
  private void setIdleState() {
    hitByType = -1;
    hitByFrame = -1;
    lockTimer = 0;
    switch (state) {
      case 7:
        if (GameScreen.skillStep == 2) {
          break;
        } else if (GameScreen.skillStep == 3) {
          nextStateMode = 3;
          return;
        } else {
          nextStateMode = 2;
          return;
        }
      case 16:
        return;
      case 17:
        nextStateMode = 6;
        return;
    }
    nextStateMode = 2;
  }

  /**
   * Moves up by arcStep while arcCount is under riseLimit, halving arcStep down to 1; arcCount
   * counts every call.
   */
  private void rise() {
    if (arcCount < riseLimit) {
      verticalOffset -= arcStep;
      if (arcStep > 1) {
        arcStep /= 2;
      }
    }
    arcCount++;
  }

  /**
   * Moves down by arcStep, doubling it each call, and stops at the ground; advanceFrame changes
   * the state.
   */
  private void fall() {
    verticalOffset += arcStep;
    arcStep *= 2;
    if (verticalOffset >= 0) {
      verticalOffset = 0;
    }
  }

  /**
   * One tick of the hit arc: it rises with halving steps for riseLimit ticks, then falls with
   * doubling steps.
   */
  private void fly() {
    if (arcCount < riseLimit) {
      setFrame(facingIndex + 6);
      verticalOffset -= arcStep;
      if (arcStep > 1) {
        arcStep /= 2;
      }
    } else {
      setFrame(facingIndex + 8);
      verticalOffset += arcStep;
      arcStep *= 2;
    }
    arcCount++;
    // Landing sets up bounce: from arcStep 4 it rises 4 and 2, falls 1, 2 and 4, and
    // reaches state 6 on the fifth tick.
    if (verticalOffset >= 0) {
      verticalOffset = 0;
      bounceCount = 0;
      arcStep = 4;
      state = 5;
    }

  }

  private void bounce() {
    if (bounceCount < 2) {
      setFrame(facingIndex + 6);
      verticalOffset -= arcStep;
      if (arcStep > 1) {
        arcStep /= 2;
      }
    } else {
      setFrame(facingIndex + 8);
      verticalOffset += arcStep;
      arcStep *= 2;
    }
    if (verticalOffset >= 0) {
      verticalOffset = 0;
      state = 6;
    }
    bounceCount++;
  }

  /**
   * Waits downLimit ticks, then returns to idle. A dead player sets GameScreen.gameOver instead;
   * other dead actors are removed with sparks.
   */
  private void stayDown() {
    // With downLimit 5, stayDown acts on the fifth tick in state 6.
    downTicks++;
    if (downTicks >= downLimit) {
      downTicks = 0;

      if (dead) {
        if (type == 0) {
          GameScreen.gameOver = true;
          return;
        } else {
          pendingRemove = true;
          spawnSparks(5);
        }
        return;
      }
      state = 0;
    }
  }

  private void slide(byte direction) {

    // Kinds below 3 turn vertical directions into horizontal ones from facingIndex. stepDistance
    // is swapped for slideDistance so moveEntity moves by that amount, then restored. Kinds 1 and 2
    // do not move here.
    if (kind < 3) {
      if ((direction == 0 || direction == 1) && facingIndex == 0) {
        direction = 2;
      }
      if ((direction == 0 || direction == 1) && facingIndex == 1) {
        direction = 3;
      }
      byte savedStep = stepDistance;
      stepDistance = slideDistance;
      if (kind == 0 && GameScreen.canMove(this, direction)) {
        GameMidlet.instance.screen.moveEntity(this, direction, false);
      }
      stepDistance = savedStep;
    } else if (slideDistance > 0 && GameScreen.canMove(this, direction) && canMove(direction, slideDistance)) {
      switch (direction) {
        case 2:
          mapX += slideDistance;
          anchorX += slideDistance;
          return;
        case 3:
          mapX -= slideDistance;
          anchorX -= slideDistance;
          return;
        default:
          return;
      }
    }

  }

  /**
   * The transitions run only when frame has reached frameCount. The frame wraps to loopFrame,
   * clamped to the last frame, and end-of-animation changes are then applied by type and state.
   * The hitReaction reset at the end runs on every call made in state 0.
   */
  public final void advanceFrame() {
    if (frame >= frameCount) {
      if (loopFrame >= frameCount) {
        loopFrame = frameCount - 1;
      }
      frame = loopFrame;
      if (type == 0) {
        if (kind != 1 && kind != 2) {
          switch (state) {
            case 7:
              // Steps 0 to 2 hold the last frame while the skill repeats; step 3 keeps the loop
              // frame.
              if (GameScreen.skillStep == 0) {
                frame = frameCount - 1;
              } else if (GameScreen.skillStep == 1) {
                frame = frameCount - 1;
              } else if (GameScreen.skillStep == 2) {
                frame = frameCount - 1;
              }
              GameScreen.skillSubStep++;
              // The skill replays until skillSubStep reaches comboRepeats.
              if (GameScreen.skillSubStep >= GameScreen.comboRepeats) {
                GameScreen.skillSubStep = 0;
                state = 0;
              }
              break;
            case 8:
              GameScreen.autoMode2 = false;
              stepDistance = defaultStep;
              state = 0;
              subState = 0;
              trailActive = false;
              trailCount = 6;
              break;
            case 9:
              // Phase 3 ends the skill. The shot key is tested afterwards either way: a held key
              // with enough charge restarts phase 1 from frame 0, and a released key moves to
              // phase 2.
              if (GameScreen.shotPhase == 3) {
                state = 0;
              }
              if (GameScreen.shotHeld) {
                if (GameScreen.shotChargeTicks >= GameScreen.shotChargeNeeded) {
                  GameScreen.shotPhase = 1;
                  frame = 0;
                }
              } else {
                GameScreen.shotPhase = 2;
              }
              break;
            case 10:
              state = 0;
              break;
            case 11:
              // vanished lets the hide and the effect spawn happen only once.
              if (!GameScreen.vanished) {
                visible = false;
                GameScreen.vanished = true;
                SkillEffect effect = new SkillEffect("/sk2", 0);
                effect.posX = mapX;
                effect.posY = mapY;
                effect.tier = 0;
                effect.state = 8;
                effect.maxHits = 4;
                effect.configure(3);
                effect.lifetime = 8;
                effect.drawLayer = 0;
                GameScreen.addToEntities(effect);
              }
              break;
            case 15:
              if (verticalOffset == 0) {
                frame = frameCount - 1;
                if (slideDistance > 1) {
                  slideDistance /= 2;
                }
                if (slideDistance <= 1) {
                  state = 0;
                }
                trailActive = false;
                break;
              }
              // This return skips the hitReaction reset at the end of the method.
              frame = frameCount - 1;
              return;
            case 16:
              state = 0;
              break;
            case 19:
              GameScreen.bgFlag = true;
              state = 0;
              break;
          }
        }
      } else if (type == 1) {
        switch (state) {
          // At the end of a type 1 animation, state 20 launches into an arc (arcStep 50 over 10
          // rising ticks) unless GameScreen.vanished is set, and any state 7 or above then falls
          // back to 0.
          case 17:
            state = 0;
            trailActive = false;
            break;
          case 20:
            if (!GameScreen.vanished) {
              facingIndex = (byte) GameScreen.randomRange(0, 2);
              arcCount = 0;
              slideDistance = 6;
              arcStep = 50;
              riseLimit = 10;
              state = 4;
            }
            break;
        }
        if (state >= 7) {
          state = 0;
        }
      } else if (type == 6 || type == 7) {
        // A destroyed trap with more than one frame hides on its last frame and is marked for
        // removal.
        if (facing == 2 && frameCount > 1) {
          pendingRemove = true;
          visible = false;
          frame = frameCount - 1;
          return;
        }
        // The elshi trap rests after each cycle, and a cycle that ended active marks it for
        // removal.
        if (spriteFile.equals("/elshi.png")) {
          if (facing == 1) {
            pendingRemove = true;
          }
          facing = 0;
        }

        // A type 6 trap drops back to resting once the player is no longer in its animation 1
        // boxes.
        if (type == 6 && facing == 1 && !hitsActor(1, (BattleActor) GameScreen.entities.elementAt(0), 1)) {
          facing = 0;
        }
      } else if (type == 8) {
        state = 0;
      } else if (type == 9) {
        pendingRemove = true;
        return;
      } else if (type == 10) {
        state = 0;
        if (facing == 2) {
          pendingRemove = true;
          return;
        }
      } else {
        // Other types restart from frame 0.
        frame = 0;
      }
      if (queuedType != -1) {
        type = queuedType;
        facing = reverseFacing;
      }
    }
    if (state == 0) {
      hitReaction = -1;
    }
  }

  public final void drawSelf(Graphics g) {
    if (!visible) {
      return;
    }

    if (image == null || mirroredImage == null) {
      return;
    }
    int x = getScreenX();
    int y = getScreenY();
    // Type 2 gets no shadow. The shadow shrinks as verticalOffset goes negative: radius 10 at
    // offset -35 gives a width of 30 - 5 = 25, and a height of 6 - 5 = 1, raised to the minimum of
    // 5.
    if (type != 2) {
      g.setColor(6513507);
      int w = radius * 3 + verticalOffset / 7;
      if (w <= 3) {
        w = 3;
      }
      int h = halfHeight + verticalOffset / 7;
      if (h <= 5) {
        h = 5;
      }
      g.fillArc(x - radius, y - halfHeight / 2 - 2, w, h, 0, 360);
    }
    // The trail is drawn first so afterimages sit under the sprite. The sprite is shifted by
    // flicker and verticalOffset; the shadow is not.
    drawTrail(g, trailTag);
    drawSprite(g, x + flickerOffset, y + verticalOffset);
    // Waypoint movement happens here during drawing, so it advances only while the actor is
    // visible and has both images.
    updateWaypoint();
    drawEffect(g, x, y);
  }

  /**
   * Kind 0 records entries but draws none.
   */
  private void drawTrail(Graphics g, int frameId) {
    if (trailActive || trailCount > 0) {
      if (trailCount > 0) {
        trailCount--;
      }
      int[] added = {mapX, mapY, verticalOffset, frameId};
      trail.addElement(added);
      if (trail.size() > 0) {
        for (int k = 0; k < trail.size(); k++) {
          int[] entry = (int[]) trail.elementAt(k);
          int x = entry[0];
          int y = entry[1];
          int oy = entry[2];
          int entryFrameId = entry[3];
          if (kind != 0) {
            drawTrailFrame(g, x + GameScreen.cameraX, y + oy + GameScreen.cameraY, entryFrameId, image);
          }
        }
      }

      if (trail.size() >= 4) {
        trail.removeElementAt(0);
      }
    }
  }

  /**
   * effectKind must be 0 or 1. Any other value leaves effectSprite null, and the frame assignment
   * below throws NullPointerException. effectSprite is static, so the last call replaces it for
   * every actor, while effectActive is per actor.
   */
  public final void setEffect(int animation, int offsetX, int offsetY, int effectKind) {
    effectActive = true;
    effectType = effectKind;
    effectSprite = null;
    switch (effectType) {
      case 0:
        effectSprite = new Sprite("/seff.png", "/seff.act", 0);
        break;
      case 1:
        effectSprite = new Sprite("/sji.png", "/sji.act", 0);
        break;
    }

    effectSprite.frame = 0;
    effectSprite.setFrame(animation);
    effectOffsetX = offsetX;
    effectOffsetY = offsetY;
  }

  private void drawEffect(Graphics g, int x, int y) {
    // Drawn at the ground screen position plus the offsets, ignoring verticalOffset and flicker.
    if (effectActive && effectSprite != null) {
      effectSprite.drawSprite(g, x + effectOffsetX, y + effectOffsetY);
    }
  }

  private void updateWaypoint() {
    int[] point;
    // Reaching the current waypoint moves on to the next one, wrapping at the end of the list.
    if (waypoints.size() > 0 && moveTowardTarget((point = (int[]) waypoints.elementAt(waypointIndex))[0] * GameScreen.tileWidth, point[1] * GameScreen.tileHeight)) {
      waypointIndex++;
      if (waypointIndex >= waypoints.size()) {
        waypointIndex = 0;
      }
    }
  }

  // Returns true once the target point is reached
  private boolean moveTowardTarget(int x, int y) {
    // Each flag stays 1 when its axis still needed a move. Arrival is reported only when none did,
    // and the flags do not depend on whether the move succeeded. Below the target on X, any gap
    // moves; the other three sides need a gap larger than stepDistance. Kind 0 uses moveEntity's
    // direction codes; other kinds use pushAway with the opposite code of each pair.
    int pendingUp = 1;
    int pendingDown = 1;
    int pendingLeft = 1;
    int pendingRight = 1;
    // With stepDistance 4 and target x 102, mapX 100 still moves toward greater x, while at 104
    // neither x test passes (104 - 4 is not above 102), so x counts as reached. A y within 4 on
    // either side counts as reached at once.
    if (mapX < x) {
      if (kind == 0) {
        GameMidlet.instance.screen.moveEntity(this, 2, false);
      } else {
        pushAway(3);
      }
    } else {
      pendingRight = 0;
    }
    if (mapX - stepDistance > x) {
      if (kind == 0) {
        GameMidlet.instance.screen.moveEntity(this, 3, false);
      } else {
        pushAway(2);
      }
    } else {
      pendingLeft = 0;
    }
    if (mapY + stepDistance < y) {
      if (kind == 0) {
        GameMidlet.instance.screen.moveEntity(this, 0, false);
      } else {
        pushAway(1);
      }
    } else {
      pendingDown = 0;
    }
    if (mapY - stepDistance > y) {
      if (kind == 0) {
        GameMidlet.instance.screen.moveEntity(this, 1, false);
      } else {
        pushAway(0);
      }
    } else {
      pendingUp = 0;
    }
    if (pendingRight == 0 && pendingLeft == 0 && pendingDown == 0 && pendingUp == 0) {
      return true;
    }
    return false;
  }
}
