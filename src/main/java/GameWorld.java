/*
 * Holds the whole live level as static state and drives it: loadLevel turns the map's objects and
 * wall vertices into pooled Unit sprites linked into a 32 by 32 grid of 64-unit cells, and
 * buildAnimTable turns keyframe commands into tracks. Awake units sit on a circular ring that
 * planMoves, stepMovers and commitChanges walk each turn, with beginTurn setting the mode and
 * clearing the guard that lets planMoves run once. Timed effects, moving blocks of door edges (the
 * projectiles), interpolated movers and script agents live in fixed pools, each allocated by
 * scanning for a free slot. writeWorld and readWorld serialize this state in one strict field
 * order to record stores, alongside separate player and config records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class GameWorld {

  /**
   * Filled by traceLine with the units met along a line, in cell order, each cell's
   * distance-scored entries reordered nearest first; hitCount is the number of valid entries and
   * firstHit the first one, or null when none were found.
   */
  public static final Unit[]        hitList            = new Unit[32];
  public static int           hitCount;
  public static Unit          firstHit;
  /**
   * Set by traceLine when it stops at a category-0 unit: the last point before that unit's cell on
   * the side the trace came from.
   */
  public static int           pathX;
  public static int           pathY;

  /**
   * Keyframe tracks built by buildAnimTable; only the first trackCount entries hold data for the
   * current level.
   */
  public static Interpolator[]      tracks           = new Interpolator[8];
  private static int          trackCount;
  /**
   * Keyframe data in planes of 64 entries, indexed by plane offset plus frame number: offset 0
   * holds the duration, 64, 128 and 192 the three low bytes of the command argument, and 256 an
   * angle.
   */
  public static short[]       trackFrames          = new short[448];
  private static int          trackFrameCount;

  /**
   * Every Unit of the level: slot 0 is the cell blocker, slot 1 the player, then map objects, then
   * eight temporary sprites from spriteBase, then vertex sprites from vertexSpriteStart to
   * vertexSpriteEnd. spriteCount is the number in use.
   */
  public static Unit[]        spritePool         = new Unit[275];
  public static int           spriteCount;
  /**
   * Head of each cell's unit list, indexed by cellY * 32 + cellX; the head is the most recently
   * linked unit and the list continues downward through prevLink, with nextLink pointing back up.
   */
  public static Unit[]        spriteGrid         = new Unit[1024];
  /**
   * Plans handed out in load order to category-2 units; planCount counts those in use, and
   * reaching 80 stops loadLevel with error 37.
   */
  private static PackedState[]      planPool          = new PackedState[80];
  private static int          planCount;
  /**
   * Packed start position for placePlayer: bits 0-4 cell x, bits 5-9 cell y, bits 10-17 direction;
   * 0 means use the map's start tile.
   */
  public static int           selectedTile;
  /**
   * When set, planMoves does nothing and stepMovers clears dirtyMap without moving anyone.
   */
  public static boolean       worldReady;
  /**
   * idleHead and awakeHead each point into a circular doubly linked ring threaded through
   * plan.ringNext and plan.ringPrev; the 0x40000 unit flag marks membership of the awake ring.
   */
  public static Unit          idleHead;
  private static Unit         awakeHead;
  /**
   * Units waiting to act, chained through plan.queueNext; planMoves resets it to null before
   * updating units, and resolveTurn and commitChanges start an action for its first entry.
   */
  public static Unit          actionQueue;
  public static int           trackHoldUntil;
  public static int           turnStartTime;
  public static boolean       trackFlag;

  /**
   * vertexSpriteStart..vertexSpriteEnd is the inclusive range of vertex sprites, spriteBase the
   * first of the eight temporary slots, and tempSpriteSlot the next temporary slot to use, which
   * is saved with the world.
   */
  public static int           vertexSpriteStart;
  public static int           vertexSpriteEnd;
  public static int           spriteBase;
  private static int          tempSpriteSlot;
  public static boolean       runLoop;
  public static boolean       tracking;
  public static boolean       pendingRedraw;
  public static final char[]  nameBuf            = new char[4];
  /**
   * Turn phase: 0 between turns, 1 when every awake unit moves, 2 when only leader types move
   * (chosen in beginTurn).
   */
  public static int           mode;
  /**
   * Guard that lets planMoves run once per turn; beginTurn clears it.
   */
  private static boolean      updating;
  /**
   * True while units are still stepping; stepMovers keeps it true as long as something moved on
   * its last call.
   */
  public static boolean       dirtyMap;
  public static boolean       pendingLoad;
  public static boolean       newGame;
  /**
   * Output of computeDirection: [0] and [1] hold the two direction codes chosen for the last pair
   * of points.
   */
  public static final int[]   commandBuf         = new int[2];
  /**
   * Sixteen effect slots; bit 1 of flags marks a slot in use, and slot i always draws through
   * MapRenderer.bucketHeads[i].
   */
  private static final FrameInfo[] effects            = new FrameInfo[16];
  public static int           effectCount;
  public static int           movingEffectCount;
  /**
   * Packed level change read by applyPendingSelect; 0 means nothing is pending.
   */
  public static int           pendingSelect;
  private static int          savedLevel;
  /**
   * 1 makes loadWorld read the first-slot world record; setDoorLocked only redraws when it is 0.
   */
  public static int           saveSlot;
  /**
   * Eight level-specific counters, saved and restored with the world; levelEvent uses the first
   * four on level 8.
   */
  public static final int[]   counters           = new int[8];
  /**
   * Text tables read at class load and again by reloadTexts; showLevelSummary indexes them by
   * MapRenderer.levelIndex minus one.
   */
  public static StringBuffer[]      levelNames              = DataReader.readStringArray(10);
  public static StringBuffer[]      exitLabels              = DataReader.readStringArray(22);
  public static StringBuffer[]      levelTitles              = DataReader.readStringArray(23);
  public static int           startTime;
  /**
   * Track that runTrack plays; isTrackPlaying needs it non-null together with trackReady.
   */
  public static Interpolator  activeTrack;
  public static int           trackStartTime;
  public static int           trackFrame;
  public static boolean       trackReady;
  /**
   * Ten moving blocks of door edges; flags bit 1 marks in use, bit 2 that the turn waits for it,
   * bit 4 that a non-forced cancel leaves it running.
   */
  private static final Projectile[] projectiles        = new Projectile[10];
  public static int           projectileCount;
  public static int           waitingProjectiles;
  /**
   * Sixteen timed object moves; index holds the object index plus one, so 0 marks a free slot.
   */
  private static final ActorState[] movers           = new ActorState[16];
  private static int          moverCount;
  /**
   * Twenty script contexts; the paused field marks a slot as taken, so allocAgent looks for one
   * with paused false.
   */
  public static final ScriptContext[] agents           = new ScriptContext[20];
  public static int           agentCount;
  public static final boolean[] pathVisited          = new boolean[64];
  public static final short[]   pathParent       = new short[64];
  public static final short[]   pathQueue      = new short[64];

  public static boolean       dirtyFlag;
  public static boolean       scriptWaiting;
  public static boolean       finished;
  public static boolean       dialogBlocked;
  /**
   * Distance scratch for traceLine, one entry per distance-scored hit in the current cell.
   */
  private static final int[]  lineBuf            = new int[32];

  /**
   * Re-reads the three text tables using the same ids as the static field initializers.
   */
  public static final void reloadTexts() {
    levelNames = DataReader.readStringArray(10);
    exitLabels = DataReader
        .readStringArray(22);
    levelTitles = DataReader
        .readStringArray(23);
  }

  /**
   * Fills every pool with fresh objects and resets the rings and effect counters; it must run
   * before loadLevel, which only clears and reuses the pooled objects. It always returns true.
   */
  public static final boolean initPools() {
    for (int i = 0; i < GameWorld.tracks.length; i++) {
      GameWorld.tracks[i] = new Interpolator();
    }
    for (int i = 0; i < GameWorld.spritePool.length; i++) {
      GameWorld.spritePool[i] = new Unit();
    }
    for (int i = 0; i < GameWorld.planPool.length; i++) {
      GameWorld.planPool[i] = new PackedState();
    }
    for (int i = 0; i < GameWorld.effects.length; i++) {
      GameWorld.effects[i] = new FrameInfo();
    }
    for (int i = 0; i < GameWorld.projectiles.length; i++) {
      GameWorld.projectiles[i] = new Projectile();
    }
    for (int i = 0; i < GameWorld.movers.length; i++) {
      GameWorld.movers[i] = new ActorState();
    }
    for (int i = 0; i < GameWorld.agents.length; i++) {
      GameWorld.agents[i] = new ScriptContext();
    }
    GameWorld.awakeHead = null;
    GameWorld.actionQueue = null;
    GameWorld.idleHead = null;
    GameWorld.nameBuf[0] = '\0';
    GameWorld.worldReady = false;
    GameWorld.effectCount = 0;
    GameWorld.movingEffectCount = 0;
    GameWorld.tracking = false;
    // Marks all twenty agents free, since allocAgent treats paused as taken.
    for (int i = 0; i < 20; i++) {
      GameWorld.agents[i].paused = false;
    }
    return true;
  }

  public static final void unlinkFromGrid(final Unit unit) {
    // Slot 0 is the shared cell blocker, which markCell and removeFromCell place and remove
    // without these links, so unlinking it here is refused with error 4.
    if (unit == GameWorld.spritePool[0]) {
      App
          .showErrorCode(4);
      return;
    }
    // The head has no unit above it, so removing it moves the grid head down to prevLink;
    // otherwise the unit above is pointed past this one.
    if (unit == GameWorld.spriteGrid[unit.tileIndex]) {
      GameWorld.spriteGrid[unit.tileIndex] = unit.prevLink;
    } else if (unit.nextLink != null) {
      unit.nextLink.prevLink = unit.prevLink;
    }
    if (unit.prevLink != null) {
      unit.prevLink.nextLink = unit.nextLink;
    }
    // Clearing both links and flag 0x100000 lets linkToGrid accept the unit again; tileIndex is
    // kept, which toggleDoor relies on to relink a vertex sprite in its old cell.
    unit.prevLink = null;
    unit.nextLink = null;
    unit.flags &= ~0x100000;
  }

  public static final void linkToGrid(final Unit unit, final int cellX, final int cellY) {
    // The blocker is never linked this way; markCell appends it instead.
    if (unit == GameWorld.spritePool[0]) {
      App.showErrorCode(3);
      return;
    }
    // A unit that is still linked, or already heads this cell, is refused with error 26, so a unit
    // can never sit in two lists or twice in one.
    if (unit.prevLink != null || unit.nextLink != null
        || unit == GameWorld.spriteGrid[cellY * 32 + cellX]) {
      App.showErrorCode(26);
      return;
    }
    final short cell = (short) (cellY * 32 + cellX);
    final Unit head = GameWorld.spriteGrid[cell];
    // The new unit becomes the head: it points down at the old head through prevLink and the old
    // head points back up through nextLink. Example: linking A then B into cell 5 gives
    // spriteGrid[5] = B, B.prevLink = A and A.nextLink = B.
    unit.prevLink = head;
    if (head != null) {
      head.nextLink = unit;
    }
    unit.nextLink = null;
    unit.tileIndex = cell;
    GameWorld.spriteGrid[cell] = unit;
    // 0x100000 records grid membership; releaseSprite and spawnTempSprite test it before
    // unlinking.
    unit.flags |= 0x100000;
  }

  // Removes the cell blocker (sprite slot 0) from the given cell.
  private static final void removeFromCell(final int cellX, final int cellY) {
    // The blocker always sits at the tail, so when it heads the list the cell is simply emptied;
    // otherwise the unit just above it has its prevLink cut. Tile bit 1 is cleared either way, and
    // when no blocker is found error 52 is shown and nothing changes.
    final short cell = (short) (cellY * 32 + cellX);
    Unit unit = GameWorld.spriteGrid[cell];
    final Unit blocker = GameWorld.spritePool[0];
    if (unit == blocker) {
      GameWorld.spriteGrid[cell] = null;
      MapRenderer.tileMap[cell] &= ~1;
      return;
    }
    Unit previous = null;
    for (; unit != null; unit = unit.prevLink) {
      if (unit == blocker) {
        if (previous != null) {
          previous.prevLink = null;
        }
        MapRenderer.tileMap[cell] &= ~1;
        return;
      }
      previous = unit;
    }
    App.showErrorCode(52);
  }

  // Appends the cell blocker (sprite slot 0) to the end of the given cell's list.
  private static final void markCell(final int cellX, final int cellY) {
    // Any category-0 unit already in the cell refuses the mark with error 27, which keeps at most
    // one blocker per cell; otherwise the walk ends at the current tail.
    final short cell = (short) (cellY * 32 + cellX);
    Unit unit = GameWorld.spriteGrid[cell];
    Unit last = null;
    final Unit blocker = GameWorld.spritePool[0];
    for (; unit != null; unit = unit.prevLink) {
      if (unit.unitType.category == 0) {
        App.showErrorCode(27);
        return;
      }
      last = unit;
    }
    if (last == null) {
      GameWorld.spriteGrid[cell] = blocker;
    } else {
      last.prevLink = blocker;
    }
    // The blocker is reached only by walking prevLink, so its own links are cleared; tile bit 1
    // mirrors its presence and is what loadLevel reads to decide where blockers belong.
    blocker.prevLink = null;
    blocker.nextLink = null;
    blocker.tileIndex = cell;
    MapRenderer.tileMap[cell] |= 1;
  }

  /**
   * Scans the whole list of the cell and reports whether any unit has category 0.
   */
  private static final boolean cellHasBlocker(final int cellX, final int cellY) {
    for (Unit unit = GameWorld.spriteGrid[(short) (cellY * 32 + cellX)]; unit != null; unit = unit.prevLink) {
      if (unit.unitType.category == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * A unit with a map object (low 16 bits nonzero) that is not a vertex sprite (0x2000000) gets
   * its object flagged 0x10000, then is unlinked if linked; loadLevel does not link objects
   * carrying 0x10000.
   */
  public static final void releaseSprite(final Unit unit) {
    if ((unit.flags & 0xffff) != 0 && (unit.flags & 0x2000000) == 0) {
      MapRenderer.objectFlags[unit.getObjectIndex()] |= 0x10000;
    }
    if (0 != (unit.flags & 0x100000)) {
      unlinkFromGrid(unit);
    }
  }

  // Walks a horizontal or vertical line cell by cell, collecting the sprites
  // matching the type mask, sorted by distance within each cell.
  public static final void traceLine(int startX, int startY, int endX, int endY, final Unit unit, final int mask) {
    // A diagonal request returns at once with no hits.
    if (startX != endX && startY != endY) {
      GameWorld.firstHit = null;
      GameWorld.hitCount = 0;
      return;
    }
    // All four coordinates are clamped to 0..2047 so every cell index computed below stays inside
    // the 32 by 32 grid.
    if (endX < 0) {
      endX = 0;
    } else if (endX > 2047) {
      endX = 2047;
    }
    if (endY < 0) {
      endY = 0;
    } else if (endY > 2047) {
      endY = 2047;
    }
    if (startX < 0) {
      startX = 0;
    } else if (startX > 2047) {
      startX = 2047;
    }
    if (startY < 0) {
      startY = 0;
    } else if (startY > 2047) {
      startY = 2047;
    }
    // The clamped start is kept in fromX and fromY because startX and startY advance one cell per
    // pass; fromX..toX is the span used by the side and direction tests.
    final int fromX = startX;
    final int fromY = startY;
    final int toX = endX;
    final int toY = endY;
    final int[] distances = GameWorld.lineBuf;
    GameWorld.hitCount = 0;
    // Each pass handles the cell holding (startX, startY) and then steps 64 units toward the end,
    // clamping onto it, until a pass has run on the end point itself.
    while (true) {
      Unit hit;
      if ((hit = GameWorld.spriteGrid[(startX >> 6) + 32 * (startY >> 6)]) != null) {
        boolean blocked = false;
        // First scan, stopping at the blocker: the player in slot 1, a masked unit of category 12
        // or 13 (bits 0x3000), or a masked map object with any side bit in 0xf000000 makes the
        // whole cell blocked, so every hit in it gets a distance.
        for (Unit scan = hit; scan != null
            && scan != GameWorld.spritePool[0]; scan = scan.prevLink) {
          if (scan == GameWorld.spritePool[1]) {
            blocked = true;
            break;
          }
          final int typeBit = 1 << scan.unitType.category;
          if (0 != (typeBit & mask)) {
            if (0 != (typeBit & 0x3000)) {
              blocked = true;
              break;
            }
            if (0 == (scan.flags & 0x2000000)) {
              final int objectIndex = scan.getObjectIndex();
              if (0 != (MapRenderer.objectFlags[objectIndex] & 0xf000000)) {
                blocked = true;
                break;
              }
            }
          }
        }

        // cellStart marks where this cell's hits begin in hitList, so the sort below reorders only
        // them and never hits from earlier cells.
        final int cellStart = GameWorld.hitCount;
        int count = 0;
        for (; hit != null; hit = hit.prevLink) {
          // Second scan takes every unit other than the tracer whose category bit is in the mask;
          // units with a map object and no vertex marker can still be dropped by the side and
          // direction tests.
          if (hit != unit && 0 != (mask & 1 << hit.unitType.category)) {
            if (0 != (hit.flags & 0xffff) && 0 == (hit.flags & 0x2000000)) {
              final int objectIndex = hit.getObjectIndex();
              final int ox = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
              final int oy = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
              if (0 != (MapRenderer.objectFlags[objectIndex] & 0xf000000)) {
                // Side-flagged objects are skipped on a horizontal line when they carry 0x3000000
                // or lie wholly to one side of the x span, and on a vertical line likewise with
                // 0xc000000 and the y span. Example: fromX 100, toX 400, object x 500 is right of
                // both ends and skipped.
                if (fromX != toX && (0 != (MapRenderer.objectFlags[objectIndex] & 0x3000000)
                    || fromX < ox && toX < ox || fromX > ox && toX > ox)
                    || fromY != toY && (0 != (MapRenderer.objectFlags[objectIndex] & 0xc000000)
                    || fromY < oy && toY < oy || fromY > oy && toY > oy)) {
                  continue;
                }
              } else {
                // Other objects are skipped when their point lies behind the start relative to the
                // line's direction; the point is the plan destination if there is a plan, the
                // centre of the object's cell for category 7 kind 4, or else the object position.
                final int lineDx = endX - fromX;
                final int lineDy = endY - fromY;
                int x;
                int y;
                if (null != hit.plan) {
                  x = hit.plan.destX;
                  y = hit.plan.destY;
                } else if (hit.unitType.category == 7
                    && hit.unitType.kind == 4) {
                  // Example: ox 200 gives (200 >> 6 << 6) + 32 = 192 + 32 = 224, the centre of
                  // cell 3.
                  x = 32 + (ox >> 6 << 6);
                  y = 32 + (oy >> 6 << 6);
                } else {
                  x = ox;
                  y = oy;
                }
                final int dx = x - fromX;
                final int dy = y - fromY;
                if (dx < 0 && lineDx >= 0 || dx >= 0 && lineDx < 0 || dy < 0
                    && lineDy >= 0 || dy >= 0 && lineDy < 0) {
                  continue;
                }
              }
            }
            // A distance is recorded only in a blocked cell or for a category-0 unit; other hits
            // are listed in scan order.
            if (blocked || hit.unitType.category == 0) {
              if (hit.unitType.category == 0) {
                // A category-0 unit ends the trace: pathX and pathY become the last point before
                // its cell on the approach side, and start jumps to the end so this is the final
                // pass. Example moving right with startX 300: cell 4 begins at 256, so pathX is
                // 255; moving left it is 256 + 64 + 1 = 321.
                GameWorld.pathX = startX;
                GameWorld.pathY = startY;
                if (fromX > toX) {
                  GameWorld.pathX >>= 6;
                  GameWorld.pathX = (GameWorld.pathX << 6) + 64 + 1;
                } else if (fromX < toX) {
                  GameWorld.pathX >>= 6;
                  GameWorld.pathX = (GameWorld.pathX << 6) - 1;
                }
                if (fromY > toY) {
                  GameWorld.pathY >>= 6;
                  GameWorld.pathY = (GameWorld.pathY << 6) + 64 + 1;
                } else if (fromY < toY) {
                  GameWorld.pathY >>= 6;
                  GameWorld.pathY = (GameWorld.pathY << 6) - 1;
                }
                // Squared distance from the trace start to that stop point, used as the sort key.
                final int dxSquared = (GameWorld.pathX - fromX)
                    * (GameWorld.pathX - fromX);
                final int dySquared = (GameWorld.pathY - fromY)
                    * (GameWorld.pathY - fromY);
                distances[count++] = dxSquared + dySquared;
                startX = endX;
                startY = endY;
              } else {
                distances[count++] = hit.distanceFrom(fromX, fromY);
              }
            }
            // On screen state 20 category 7 kind 4 units are left out of hitList; on every other
            // screen all matched units are added.
            if (MainCanvas.screenState != 20
                || MainCanvas.screenState == 20
                && (hit.unitType.category != 7 || hit.unitType.kind != 4)) {
              GameWorld.hitList[GameWorld.hitCount++] = hit;
            }
          }
        }

        // Bubble sort of the first count keys, swapping the matching hitList entries from
        // cellStart in step, so the scored hits of this cell come out in ascending distance.
        if (count > 0) {
          for (int pass = 0; pass < count - 1; pass++) {
            for (int i = 0; i < count - 1 - pass; i++) {
              if (distances[i + 1] < distances[i]) {
                final int swap = distances[i];
                distances[i] = distances[i + 1];
                distances[i + 1] = swap;
                final Unit swapUnit = GameWorld.hitList[cellStart + i];
                GameWorld.hitList[cellStart + i] = GameWorld.hitList[cellStart + i + 1];
                GameWorld.hitList[cellStart + i + 1] = swapUnit;
              }
            }
          }
        }
      }
      // After the end cell has been processed the trace stops; firstHit is the first listed hit,
      // from the earliest cell along the line that had one.
      if (startX == endX && startY == endY) {
        if (GameWorld.hitCount > 0) {
          GameWorld.firstHit = GameWorld.hitList[0];
          return;
        }
        GameWorld.firstHit = null;
        return;
      }

      // Each axis moves by at most one cell and never past the end; only one axis ever changes
      // because the line is axis-aligned.
      if (startX < endX) {
        startX += 64;
        if (startX > endX) {
          startX = endX;
        }
      } else if (startX > endX) {
        startX -= 64;
        if (startX < endX) {
          startX = endX;
        }
      }
      if (startY < endY) {
        startY += 64;
        if (startY > endY) {
          startY = endY;
        }
      } else if (startY > endY) {
        startY -= 64;
        if (startY < endY) {
          startY = endY;
        }
      }
    }
  }

  /**
   * Rebuilds all sprites for the map currently held by MapRenderer: clears the pool, creates the
   * blocker and player, then one sprite per typed map object, eight temporary slots and one per
   * typed vertex, links them into the grid, marks blocked cells and builds the keyframe tracks. A
   * full sprite or plan pool stops it with an error code.
   */
  public static final void loadLevel() {
    // Example: levelNumber 9 gives level 8, which below forces battle level 8 whatever the player
    // level is.
    final int level = MainCanvas.levelNumber - 1;
    final int playerLevel = GameSession.playerLevel - 1;
    for (int i = 0; i < 275; i++) {
      GameWorld.spritePool[i].clear();
    }

    for (int i = 0; i < GameWorld.counters.length; i++) {
      GameWorld.counters[i] = 0;
    }

    // Play time is measured from here; writeWorld saves elapsedTime - startTime and readWorld
    // shifts startTime back by that amount.
    GameWorld.startTime = App.elapsedTime;
    GameWorld.dirtyFlag = false;
    GameWorld.planCount = 0;
    GameWorld.moverCount = 0;
    // Index 0 marks a mover free and paused false marks an agent free, so these loops release
    // everything left from the previous level.
    for (int i = 0; i < 16; i++) {
      GameWorld.movers[i].index = 0;
    }

    GameWorld.agentCount = 0;
    for (int i = 0; i < 20; i++) {
      GameWorld.agents[i].paused = false;
    }

    // Battle level is the player level minus one, capped at 8. Example: player level 12 gives 11,
    // which is over 8, so 8 is used.
    if (playerLevel > 8 || level == 8) {
      BattleState.setBattleLevel(8);
    } else {
      BattleState.setBattleLevel(playerLevel);
    }
    // Slot order is fixed: 0 the blocker, 1 the player; findUnitAt returns slot 1 by index and
    // markCell appends slot 0 by index.
    GameWorld.spriteCount = 0;
    final Unit blocker = GameWorld.spritePool[GameWorld.spriteCount++];
    blocker.unitType = ResourceTable.findEntry(0, 0);
    blocker.setNameKey(blocker.unitType.titleKey);
    final Unit player = GameWorld.spritePool[GameWorld.spriteCount++];
    player.unitType = ResourceTable.findEntry(1, 0);
    player.setNameKey(player.unitType.titleKey);
    // 0x20000 is the player's only flag; its low 16 bits are zero, so it has no map object.
    player.flags = 0x20000;
    final LabelRecord defaultType = ResourceTable.findEntry(12, 0);
    final LabelRecord specialType = ResourceTable.findEntry(13, 0);
    short slot = 0;
    for (int objectIndex = 0; objectIndex < MapRenderer.objectTotal; objectIndex++) {
      // Objects flagged 0x200000, set by markRegion or restored by readWorld, get no sprite on
      // this load; the flag is cleared so a later load makes one again.
      if ((MapRenderer.objectFlags[objectIndex] & 0x200000) != 0) {
        MapRenderer.objectFlags[objectIndex] &= ~0x200000;
      } else {
        // The type code is the low byte, plus 257 when 0x400000 is set, which puts it in the same
        // code range as vertices (257 plus texture). Example: low byte 12 with 0x400000 gives 269.
        int code = MapRenderer.objectFlags[objectIndex] & 0xff;
        if ((MapRenderer.objectFlags[objectIndex] & 0x400000) != 0) {
          code += 257;
        }
        int x = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
        int y = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
        // Objects with exactly one side bit among 0xf000000 (not the pairs 0xc000000 or 0x3000000)
        // are shifted before their cell is taken: by 64 for 0x4000000 and 0x2000000, by 32 for the
        // other two.
        if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0xc000000
            && (MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0x3000000
            && (MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0) {
          if ((MapRenderer.objectFlags[objectIndex] & 0x4000000) != 0) {
            x -= 64;
          } else if ((MapRenderer.objectFlags[objectIndex] & 0x2000000) != 0) {
            y -= 64;
          } else if ((MapRenderer.objectFlags[objectIndex] & 0x1000000) != 0) {
            y += 32;
          } else if ((MapRenderer.objectFlags[objectIndex] & 0x8000000) != 0) {
            x += 32;
          }
        }
        final LabelRecord type = ResourceTable.findEntryByCode(code);
        if (type != null) {
          // Reaching 275 sprites stops the load with error 35.
          if (GameWorld.spriteCount == 275) {
            App.showErrorCode(35);
            return;
          }
          slot = (short) GameWorld.spriteCount;
          final Unit sprite = GameWorld.spritePool[GameWorld.spriteCount++];
          // Low 16 bits hold object index plus one; objectLinkOffset stores the reverse link from
          // object to sprite slot, which setSwitch, finishMovers and updateMovers follow.
          sprite.flags = objectIndex + 1 & 0xffff;
          sprite.unitType = type;
          // Category-2 units take a plan and start on the idle ring: 0x40000 is set first so
          // deactivate does not return early and moves the unit onto idleHead's ring.
          if (sprite.unitType.category == 2) {
            if (GameWorld.planCount == 80) {
              App.showErrorCode(37);
              return;
            }
            sprite.plan = GameWorld.planPool[GameWorld.planCount++];
            sprite.plan.reset();
            sprite.flags |= 0x40000;
            deactivate(sprite);
          }
          sprite.initFromType();
          MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] = slot;
          // Objects already flagged 0x10000 get a sprite but stay off the grid.
          if ((MapRenderer.objectFlags[objectIndex] & 0x10000) == 0) {
            linkToGrid(sprite, x >> 6, y >> 6);
          }
        } else if ((MapRenderer.objectFlags[objectIndex] & 0x800000) != 0) {
          if (GameWorld.spriteCount == 275) {
            App.showErrorCode(35);
            return;
          }
          slot = (short) GameWorld.spriteCount;
          final Unit sprite = GameWorld.spritePool[GameWorld.spriteCount++];
          sprite.flags = objectIndex + 1 & 0xffff;
          if (code == 182 || code == 168) {
            sprite.unitType = specialType;
          } else {
            sprite.unitType = defaultType;
          }
          sprite.setNameKey(sprite.unitType.titleKey);
          MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] = slot;
          if ((MapRenderer.objectFlags[objectIndex] & 0x10000) == 0) {
            linkToGrid(sprite, x >> 6, y >> 6);
          }
        }
      }
    }

    // The eight slots after spriteBase are reserved for spawnTempSprite; each gets an object index
    // after MapRenderer.spriteBaseIndex, and MapRenderer.objectBucketHeads[i] is flagged 0x10000
    // for each.
    GameWorld.spriteBase = GameWorld.spriteCount;
    for (int i = 0; i < 8; i++) {
      if (GameWorld.spriteCount == 275) {
        App.showErrorCode(35);
        return;
      }
      final Unit sprite = GameWorld.spritePool[GameWorld.spriteCount++];
      sprite.flags = MapRenderer.spriteBaseIndex + i + 1 & 0xffff;
      MapRenderer.objectFlags[MapRenderer.objectBucketHeads[i]] |= 0x10000;
    }

    // Vertex sprites fill a contiguous range, which toggleDoor and setDoorLocked search by vertex
    // index.
    GameWorld.vertexSpriteStart = GameWorld.spriteCount;
    for (int vertex = 0; vertex < MapRenderer.vertexCount; vertex++) {
      LabelRecord type;
      // Vertices with flag 2 get no sprite; others get one only when a type exists for code 257
      // plus their texture value.
      if ((MapRenderer.vertexFlags[vertex] & 2) == 0
          && (type = ResourceTable.findEntryByCode(
              257 + MapRenderer.vertexData[MapRenderer.vertexTexOffset + vertex])) != null) {
        if (GameWorld.spriteCount == 275) {
          App.showErrorCode(35);
          return;
        }
        final Unit sprite = GameWorld.spritePool[GameWorld.spriteCount++];
        sprite.unitType = type;
        // 0x2000000 marks a vertex sprite, whose low 16 bits hold the vertex index plus one
        // instead of an object index.
        sprite.flags = vertex + 1 & 0xffff | 0x2000000;
        sprite.initFromType();
        // Midpoint of the vertex's two end points, nudged one unit by its facing flag so a
        // midpoint on a cell border falls in the cell on the chosen side. Example: x 128 with
        // 0x800 becomes 127, cell 1 rather than cell 2.
        int x = MapRenderer.vertexData[MapRenderer.vertexX0Offset + vertex] + (MapRenderer.vertexData[MapRenderer.vertexX1Offset
            + vertex] - MapRenderer.vertexData[MapRenderer.vertexX0Offset + vertex]) / 2;
        int y = MapRenderer.vertexData[MapRenderer.vertexY0Offset + vertex] + (MapRenderer.vertexData[MapRenderer.vertexY1Offset
            + vertex] - MapRenderer.vertexData[MapRenderer.vertexY0Offset + vertex]) / 2;
        if ((MapRenderer.vertexFlags[vertex] & 0x100) != 0) {
          y--;
        } else if ((MapRenderer.vertexFlags[vertex] & 0x400) != 0) {
          x++;
        } else if ((MapRenderer.vertexFlags[vertex] & 0x200) != 0) {
          y++;
        } else if ((MapRenderer.vertexFlags[vertex] & 0x800) != 0) {
          x--;
        }
        linkToGrid(sprite, x >> 6, y >> 6);
      }
    }

    // Inclusive end; when no vertex sprite was made it is one less than vertexSpriteStart, which
    // leaves the search loops empty.
    GameWorld.vertexSpriteEnd = GameWorld.spriteCount - 1;
    // Every cell whose tile bit 1 is set gets the blocker unless a vertex sprite already occupies
    // it.
    for (int cell = 0; cell < 1024; cell++) {
      if ((MapRenderer.tileMap[cell] & 1) != 0) {
        boolean noVertexSprite = true;
        for (Unit unit = GameWorld.spriteGrid[cell]; unit != null;) {
          if (0 != (unit.flags & 0x2000000)) {
            noVertexSprite = false;
            break;
          }
          unit = unit.prevLink;
        }
        if (noVertexSprite) {
          markCell(cell % 32, cell / 32);
        }
      }
    }

    buildAnimTable();
  }

  /**
   * Scans every script in MapRenderer.lookupTable for op 54 keyframe commands and builds one
   * Interpolator per script that has any; commands are triples of op, argument and condition in
   * spriteTable, and a script's start and length come from bits 10-19 and 20-26 of its entry, each
   * times 3.
   */
  private static final void buildAnimTable() {
    GameWorld.activeTrack = null;
    GameWorld.trackReady = false;
    GameWorld.trackCount = 0;
    GameWorld.trackFrameCount = 0;
    for (int i = 0; i < MapRenderer.lookupCount; i++) {
      final int entry = MapRenderer.lookupTable[i];
      // Example: an entry with 5 in bits 20-26 and 40 in bits 10-19 covers spriteTable[120..134],
      // five commands.
      final int length = ((entry & 0x7f00000) >> 20) * 3;
      final int start = ((entry & 0xffc00) >> 10) * 3;
      // The first pass only counts, so a level without keyframes returns before any track is
      // touched.
      int found = 0;
      for (int offset = 0; offset < length; offset += 3) {
        if (MapRenderer.spriteTable[start + offset] != 54) {
          continue;
        }
        GameWorld.trackFrameCount++;
        found++;
      }

      if (found != 0) {
        GameWorld.trackCount++;
      }
    }

    if (GameWorld.trackCount == 0) {
      return;
    }
    // Counts restart because the second pass assigns track numbers and frame slots in the same
    // order.
    GameWorld.trackCount = 0;
    GameWorld.trackFrameCount = 0;
    for (int i = 0; i < MapRenderer.lookupCount; i++) {
      final int entry = MapRenderer.lookupTable[i];
      final int length = ((entry & 0x7f00000) >> 20) * 3;
      final int start = ((entry & 0xffc00) >> 10) * 3;
      int frameCount = 0;
      // Frame duration defaults to 1000 and is replaced by each op 53 argument for the keyframes
      // that follow it within the same script.
      int duration = 1000;
      final Interpolator interpolator = GameWorld.tracks[GameWorld.trackCount];
      for (int offset = 0; offset < length; offset += 3) {
        final int index = start + offset;
        if (MapRenderer.spriteTable[index + 0] == 54) {
          // The first keyframe of a script records where its frames start in trackFrames.
          if (frameCount == 0) {
            interpolator.baseIndex = GameWorld.trackFrameCount;
          }
          // Each keyframe fills one column across the planes: duration, the argument's bytes 0, 1
          // and 2, and an angle looked up from byte 3.
          GameWorld.trackFrames[0 + GameWorld.trackFrameCount] = (short) duration;
          GameWorld.trackFrames[64
              + GameWorld.trackFrameCount] = (short) (MapRenderer.spriteTable[index
                  + 1] & 0xff);
          GameWorld.trackFrames[128
              + GameWorld.trackFrameCount] = (short) (MapRenderer.spriteTable[index
                  + 1] >> 8 & 0xff);
          GameWorld.trackFrames[192
              + GameWorld.trackFrameCount] = (short) (MapRenderer.spriteTable[index
                  + 1] >> 16 & 0xff);
          GameWorld.trackFrames[256
              + GameWorld.trackFrameCount] = (short) StringUtil.angleAt(MapRenderer.spriteTable[index
                  + 1] >> 24 & 0xff);
          // The argument is replaced by the track number in the low byte and the frame number
          // above it, so the command now refers to its frame; the decoded values live only in
          // trackFrames, so a second run over the same table would decode these new values.
          MapRenderer.spriteTable[index
              + 1] = GameWorld.trackCount | frameCount << 8;
          GameWorld.trackFrameCount++;
          frameCount++;
        } else if (MapRenderer.spriteTable[index] == 53) {
          duration = MapRenderer.spriteTable[index + 1];
        }
      }

      // A script without keyframes leaves trackCount unchanged, so the same Interpolator is reused
      // for the next script.
      if (frameCount != 0) {
        interpolator.frameCount = frameCount;
        interpolator.prepareFrames();
        GameWorld.trackCount++;
      }
    }
  }

  /**
   * Drops every per-level reference and empties the grid and the used part of the sprite pool;
   * active effects are released, so their objects get 0x10000 and reversed door effects clear
   * their vertex mark.
   */
  public static final void clearLevel() {
    GameWorld.effectCount = 0;
    GameWorld.movingEffectCount = 0;
    GameWorld.projectileCount = 0;
    GameWorld.waitingProjectiles = 0;
    GameSession.pendingTarget = null;
    BattleState.actor = null;
    BattleState.lastTarget = null;
    MessageOverlay.currentTarget = null;
    for (int i = 0; i < 16; i++) {
      if (0 != (GameWorld.effects[i].flags & 1)) {
        releaseEffect(GameWorld.effects[i]);
      }
    }

    GameWorld.idleHead = null;
    GameWorld.awakeHead = null;
    GameWorld.actionQueue = null;
    GameWorld.nameBuf[0] = '\0';
    // All 1024 grid heads are nulled at once rather than unlinking each unit.
    for (int j = 0; j < 1024; j++) {
      GameWorld.spriteGrid[j] = null;
    }

    for (int k = 0; k < GameWorld.spriteCount; k++) {
      GameWorld.spritePool[k].clear();
    }

    GameWorld.trackFrameCount = 0;
    GameWorld.trackCount = 0;
  }

  /**
   * Destroys the units in the cell holding (x, y): all of them when all is true, otherwise only
   * category 8; returns whether any was destroyed.
   */
  public static final boolean removeSpritesAt(int x, int y, final boolean all) {
    boolean removed = false;
    for (Unit unit = spriteAt(x, y); unit != null;) {
      // next is read before destroy so the walk continues even if destroy changes this unit's
      // links.
      final Unit next = unit.prevLink;
      if (all || unit.unitType.category == 8) {
        unit.destroy();
        removed = true;
      }
      unit = next;
    }

    return removed;
  }

  /**
   * pendingSelect packs a level change: low 8 bits the zero-based target level, bits 8-30 the
   * start tile for placePlayer, bit 31 ask before leaving. Example: 0x80000000 | (0x2A5 << 8) | 3
   * targets level 4 at tile 0x2A5.
   */
  public static final void applyPendingSelect() {
    if (GameWorld.pendingSelect == 0) {
      return;
    }
    GameSession.selectionStep = 0;
    GameSession.selectedUnit = null;
    GameWorld.selectedTile = (GameWorld.pendingSelect & 0x7fffffff) >> 8;
    final short targetLevel = (short) (GameWorld.pendingSelect & 0xff);
    final short level = (short) (MainCanvas.levelNumber - 1);
    boolean prompt = false;
    // The prompt happens at most once per level: setting the level's bit in levelsLeft makes a
    // later exit with bit 31 load directly.
    if ((GameWorld.pendingSelect & 0x80000000) != 0
        && 0 == (GameSession.levelsLeft & 1 << level)) {
      GameSession.levelsLeft |= 1 << level;
      prompt = true;
    }
    if (prompt) {
      // The save request carries the one-based target in nextLevel; otherwise the target level
      // loads at once.
      MenuBuilder.nextLevel = (short) (1 + targetLevel);
      MainCanvas.requestSave(51,
          StringResources.getString6());
    } else {
      MainCanvas.loadLevel(1 + targetLevel, false);
    }
    // Cleared on both paths so the change is applied once.
    GameWorld.pendingSelect = 0;
  }

  /**
   * After a world restore, puts planned units back on their map object positions, except on a
   * level already in levelsLeft that was not entered as a new game, where some units may respawn
   * at their saved destination instead.
   */
  private static final void syncMovers() {
    final int level = MainCanvas.levelNumber - 1;

    if (!GameWorld.newGame && 0 != (GameSession.levelsLeft & 1 << level)) {
      GameSession.countKills();
      int respawned = 0;
      // remaining starts as total minus killCounts[0] and grows with each respawn; the method
      // returns once it reaches half of total or after 8 respawns, leaving later units' plans as
      // restored. Example: total 20 and killCounts[0] 15 give remaining 5, so at most 5 respawn
      // before 10 is reached.
      final int total = GameSession.killCounts[1];
      int remaining = total - GameSession.killCounts[0];
      for (int i = 0; i < GameWorld.spriteCount; i++) {
        final Unit unit = GameWorld.spritePool[i];
        if (unit.plan != null) {
          if (remaining >= total / 2) {
            return;
          }
          if (respawned >= 8) {
            return;
          }
          final int objectIndex = unit.getObjectIndex();
          // Only units with a bit of 0x1010000 set and neither 0x80 nor 0x10 in stateFlags may
          // respawn; a random value over 100, or kind 8 or 2, sends them back to their object
          // position instead.
          if (0 != (unit.flags & 0x1010000)
              && 0 == (unit.plan.stateFlags & 0x90)
              && remaining < total / 2) {
            if (App.nextShort() > 100) {
              unit.plan.destX = unit.plan.stats.posX = MapRenderer.objectData[MapRenderer.objectXOffset
                  + objectIndex];
              unit.plan.destY = unit.plan.stats.posY = MapRenderer.objectData[MapRenderer.objectYOffset
                  + objectIndex];
            } else if (unit.unitType.kind == 8
                || unit.unitType.kind == 2) {
              unit.plan.destX = unit.plan.stats.posX = MapRenderer.objectData[MapRenderer.objectXOffset
                  + objectIndex];
              unit.plan.destY = unit.plan.stats.posY = MapRenderer.objectData[MapRenderer.objectYOffset
                  + objectIndex];
            } else if (findUnitAt(unit.plan.destX, unit.plan.destY,
                64943) == null) {
              unit.respawnAt(unit.plan.destX, unit.plan.destY, 32);
              unit.flags &= ~0x800000;
              remaining++;
              respawned++;
            } else {
              unit.plan.destX = unit.plan.stats.posX = MapRenderer.objectData[MapRenderer.objectXOffset
                  + objectIndex];
              unit.plan.destY = unit.plan.stats.posY = MapRenderer.objectData[MapRenderer.objectYOffset
                  + objectIndex];
            }
          } else {
            unit.plan.destX = unit.plan.stats.posX = MapRenderer.objectData[MapRenderer.objectXOffset
                + objectIndex];
            unit.plan.destY = unit.plan.stats.posY = MapRenderer.objectData[MapRenderer.objectYOffset
                + objectIndex];
          }
        }
      }

    } else {
      for (int i = 0; i < GameWorld.spriteCount; i++) {
        final Unit unit = GameWorld.spritePool[i];
        if (unit.plan != null) {
          final int objectIndex = unit.getObjectIndex();
          unit.plan.destX = unit.plan.stats.posX = MapRenderer.objectData[MapRenderer.objectXOffset
              + objectIndex];
          unit.plan.destY = unit.plan.stats.posY = MapRenderer.objectData[MapRenderer.objectYOffset
              + objectIndex];
        }
      }

    }
  }

  /**
   * Returns the head of the cell list for world point (x, y), or null outside the grid. Example:
   * (130, 70) is cell (2, 1), index 34.
   */
  public static final Unit spriteAt(final int x, final int y) {
    final int cellX = x >> 6;
    final int cellY = y >> 6;
    if (cellX < 0 || cellX >= 32 || cellY < 0 || cellY >= 32) {
      return null;
    } else {
      return GameWorld.spriteGrid[cellY * 32 + cellX];
    }
  }

  /**
   * Returns the first unit at (x, y), head first, whose category bit is set in mask. The player is
   * found through the cursor cell rather than the grid: with bit 2 in the mask and (x, y) in the
   * cursor's cell, slot 1 wins before the grid is searched.
   */
  public static final Unit findUnitAt(final int x, final int y, final int mask) {
    if ((mask & 2) != 0 && x >> 6 == MainCanvas.cursorX >> 6
        && y >> 6 == MainCanvas.cursorY >> 6) {
      return GameWorld.spritePool[1];
    }
    for (Unit unit = spriteAt(x, y); unit != null; unit = unit.prevLink) {
      if ((mask & 1 << unit.unitType.category) != 0) {
        return unit;
      }
    }

    return null;
  }

  /**
   * Wakes a unit and lets it run its pending cell trigger.
   */
  public static final void activate(final Unit unit) {
    activateUnit(unit, true, false);
  }

  /**
   * Moves a planned unit from the idle ring to the tail of the awake ring; nearOnly skips units
   * farther from the cursor than BattleState.thresholds[3].
   */
  public static final void activateUnit(final Unit unit, final boolean triggerCell, final boolean nearOnly) {
    final PackedState plan = unit.plan;
    if (nearOnly
        && unit.distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) > BattleState.thresholds[3]) {
      return;
    }
    // 0x800000 is set even when the move below is skipped because the session is locked or the
    // unit is already awake.
    unit.flags |= 0x800000;
    if (GameSession.locked) {
      return;
    }

    // Kind 2 units wake only when flagged 0x400000, and then take their type's title.
    if (unit.unitType.kind == 2) {
      if (0 == (unit.flags & 0x400000)) {
        return;
      }
      unit.setNameKey(unit.unitType.titleKey);
    }

    // 0x40000 means the unit is already on the awake ring.
    if ((unit.flags & 0x40000) != 0) {
      return;
    }
    // Leaving the idle ring: a single-member ring empties idleHead, and removing the head passes
    // idleHead to the next unit.
    if (plan.ringNext != null) {
      if (unit == GameWorld.idleHead && plan.ringNext == GameWorld.idleHead) {
        GameWorld.idleHead = null;
      } else {
        if (unit == GameWorld.idleHead) {
          GameWorld.idleHead = plan.ringNext;
        }
        plan.ringNext.plan.ringPrev = plan.ringPrev;
        plan.ringPrev.plan.ringNext = plan.ringNext;
      }
    }

    // Inserting before awakeHead places the unit at the tail, so ring walks visit it last.
    // Example: ring A, B with head A; waking C gives A, B, C with A.ringPrev = C.
    if (GameWorld.awakeHead == null) {
      plan.ringNext = unit;
      plan.ringPrev = unit;
      GameWorld.awakeHead = unit;
    } else {
      plan.ringPrev = GameWorld.awakeHead.plan.ringPrev;
      plan.ringNext = GameWorld.awakeHead;
      GameWorld.awakeHead.plan.ringPrev.plan.ringNext = unit;
      GameWorld.awakeHead.plan.ringPrev = unit;
    }
    unit.flags |= 0x40000;
    // The stats position is synced to the plan destination on wake.
    plan.stats.posX = plan.destX;
    plan.stats.posY = plan.destY;

    // stateFlags bit 2 asks for one run of the destination cell's script with event 61440; it is
    // cleared so it fires once.
    if (triggerCell && 0 != (plan.stateFlags & 2)) {
      checkCell(plan.destX >> 6, plan.destY >> 6, 61440);
      plan.stateFlags &= ~2;
    }
  }

  /**
   * Mirror of activateUnit: unlinks from the awake ring, appends to the tail of the idle ring and
   * clears 0x40000; units without 0x40000 are left where they are.
   */
  public static final void deactivate(final Unit unit) {
    final PackedState plan = unit.plan;
    if ((unit.flags & 0x40000) == 0) {
      return;
    }
    if (plan.ringNext != null) {
      // A single-member awake ring empties awakeHead, and removing the head advances it so ring
      // walks keep a valid start.
      if (unit == GameWorld.awakeHead && plan.ringNext == GameWorld.awakeHead) {
        GameWorld.awakeHead = null;
      } else {
        if (unit == GameWorld.awakeHead) {
          GameWorld.awakeHead = plan.ringNext;
        }
        plan.ringNext.plan.ringPrev = plan.ringPrev;
        plan.ringPrev.plan.ringNext = plan.ringNext;
      }
    }

    if (GameWorld.idleHead == null) {
      plan.ringNext = unit;
      plan.ringPrev = unit;
      GameWorld.idleHead = unit;
    } else {
      plan.ringPrev = GameWorld.idleHead.plan.ringPrev;
      plan.ringNext = GameWorld.idleHead;
      GameWorld.idleHead.plan.ringPrev.plan.ringNext = unit;
      GameWorld.idleHead.plan.ringPrev = unit;
    }

    unit.flags &= ~0x40000;
  }

  /**
   * Lets every eligible awake unit choose its move through update(), then keeps retrying queued
   * units that cannot reach their goal and kind 1 units whose line to the goal is obstructed until
   * a round changes no destination. A unit counts as moved when its plan destination differs from
   * its object's stored position.
   */
  private static final void planMoves() {
    if (GameWorld.worldReady) {
      return;
    }
    if (GameWorld.updating) {
      return;
    }
    // Set before any update so a call reached from inside the updates returns at once; beginTurn
    // clears it.
    GameWorld.updating = true;
    GameWorld.actionQueue = null;
    if (GameWorld.awakeHead != null) {
      boolean moved = false;
      Unit unit = GameWorld.awakeHead;
      Unit next;
      do {
        // next is read before update because update can take the unit off the ring; the loop also
        // stops if the ring becomes empty.
        next = unit.plan.ringNext;
        // Held units are skipped; mode 1 updates everyone, mode 2 only leader types, mode 0
        // nobody.
        if (0 == unit.plan.heldTurns
            && (GameWorld.mode == 1 || GameWorld.mode == 2
                && unit.isLeaderType())) {
          unit.update();
          final int objectIndex = unit.getObjectIndex();

          if (unit.plan.destX != MapRenderer.objectData[MapRenderer.objectXOffset
              + objectIndex]
              || unit.plan.destY != MapRenderer.objectData[MapRenderer.objectYOffset
                  + objectIndex]) {
            moved = true;
          }

        }
        unit = next;
      } while (next != GameWorld.awakeHead && GameWorld.awakeHead != null);
      while (moved) {
        moved = false;
        Unit nextQueued = null;
        for (Unit queued = GameWorld.actionQueue; queued != null; queued = nextQueued) {
          nextQueued = queued.plan.queueNext;
          // Queued units that cannot reach their goal leave the queue and choose again; nextQueued
          // is read first because unlinking changes queueNext.
          if (!queued.canReachGoal()) {
            queued.unlinkFromQueue();
            queued.update();
            final int objectIndex = queued.getObjectIndex();

            if (queued.plan.destX != MapRenderer.objectData[MapRenderer.objectXOffset
                + objectIndex]
                || queued.plan.destY != MapRenderer.objectData[MapRenderer.objectYOffset
                    + objectIndex]) {
              moved = true;
            }

          }
        }

        unit = GameWorld.awakeHead;
        Unit nextActive;
        do {
          nextActive = unit.plan.ringNext;
          if (0 == (unit.plan.stateFlags & 0x800) && 0 == unit.plan.heldTurns
              && (GameWorld.mode == 1 || GameWorld.mode == 2
                  && unit.isLeaderType())
              && unit.unitType.kind == 1) {
            // Action 1 with actionFlags bit 1 is checked by tracing from the destination to the
            // goal cell centre; a first hit other than category 1 cancels the plan, clears the
            // object's frame bits 0xf00 and makes the unit choose again.
            if (unit.plan.action == 1 && 0 != (unit.plan.actionFlags & 1)) {
              traceLine(unit.plan.destX, unit.plan.destY,
                  32 + (unit.plan.goalTileX << 6),
                  32 + (unit.plan.goalTileY << 6), unit,
                  64943);
              if (GameWorld.firstHit != null
                  && GameWorld.firstHit.unitType.category != 1) {
                final int objectIndex = unit.getObjectIndex();
                MapRenderer.objectFlags[objectIndex] &= ~0xf00;
                unit.plan.clear();
                unit.update();

                if (unit.plan.destX != MapRenderer.objectData[MapRenderer.objectXOffset
                    + objectIndex]
                    || unit.plan.destY != MapRenderer.objectData[MapRenderer.objectYOffset
                        + objectIndex]) {
                  moved = true;
                }

              }
            }
          }
          unit = nextActive;
        } while (nextActive != GameWorld.awakeHead && GameWorld.awakeHead != null);
      }
    }
  }

  /**
   * Advances each awake unit one step toward its target. dirtyMap stays true while any unit moved,
   * so callers keep calling until all have arrived; the screen is marked dirty only when a moved
   * unit's destination cell is visible.
   */
  public static final void stepMovers() {
    boolean moved = false;
    boolean visible = false;
    if (!GameWorld.dirtyMap) {
      return;
    }
    if (GameWorld.worldReady) {
      GameWorld.dirtyMap = false;
      return;
    }
    if (GameWorld.awakeHead != null) {
      Unit unit = GameWorld.awakeHead;
      do {
        if (unit.stepTowardTarget()) {
          moved = true;
          if (!visible
              && MapRenderer.isTileVisible(unit.plan.destX >> 6,
                  unit.plan.destY >> 6)) {
            visible = true;
          }
        }
        // The stats position follows the plan destination for every awake unit, moving or not.
        unit.plan.stats.posX = unit.plan.destX;
        unit.plan.stats.posY = unit.plan.destY;
      } while ((unit = unit.plan.ringNext) != GameWorld.awakeHead);

    }
    if (moved && visible) {
      MainCanvas.markDirty();
    }
    GameWorld.dirtyMap = moved;
  }

  /**
   * Puts the cursor, which stands for the player, at the centre of the chosen start cell facing
   * the chosen direction, and starts the turn clock.
   */
  public static final void placePlayer() {
    final int direction;
    final int cellY;
    final int cellX;
    if (GameWorld.selectedTile == 0) {
      cellX = MapRenderer.startTile % 32;
      cellY = MapRenderer.startTile / 32;
      direction = MapRenderer.startDirection;
    } else {
      // Example: selectedTile 5 | 7 << 5 | 1 << 10 gives cell (5, 7) and direction 1, so below the
      // cursor lands at (352, 480) with angle 0. selectedTile is zeroed so the next placement uses
      // the map start unless set again.
      cellX = GameWorld.selectedTile & 0x1f;
      cellY = GameWorld.selectedTile >> 5 & 0x1f;
      direction = GameWorld.selectedTile >> 10 & 0xff;
      GameWorld.selectedTile = 0;
    }
    // Directions 0 to 3 map to angles 128, 0, 64 and 192; any other value keeps 64.
    int angle = 64;
    switch (direction) {
    case 0:
      angle = 128;
      break;

    case 1:
      angle = 0;
      break;

    case 2:
      angle = 64;
      break;

    case 3:
      angle = 192;
      break;

    default:
      break;
    }
    MainCanvas.cursorX = cellX * 64 + 32;
    MainCanvas.cursorY = cellY * 64 + 32;
    MainCanvas.cursorSize = 36;
    MainCanvas.viewAngle = angle;
    MainCanvas.facing = angle;
    GameSession.currentStats.posX = MainCanvas.cursorX;
    GameSession.currentStats.posY = MainCanvas.cursorY;
    GameSession.syncLeader();
    GameWorld.turnStartTime = App.frameTime;
    // Unless entering as a new game, which loadPlayer sets, the view snaps to the cursor and the
    // cell's script runs with event 1039, allowed to pause, before the message queue is processed.
    if (!GameWorld.newGame) {
      MainCanvas.viewX = MainCanvas.cursorX;
      MainCanvas.viewY = MainCanvas.cursorY;
      runCellScript(MainCanvas.cursorX >> 6, MainCanvas.cursorY >> 6, 1039, true);
      MainCanvas.updateDirection();
      MainCanvas.processMessageQueue(true);
    }
    BattleState.resetState();
    MainCanvas.markDirty();
  }

  /**
   * Writes two direction codes for the step from one point to another into commandBuf. x
   * differences win over y, (-1, -1) selects 240 and 15, and equal points leave both 0. Example:
   * (0, 0) to (5, 0) gives 32 and 8.
   */
  public static final void computeDirection(final int fromX, final int fromY, final int toX, final int toY) {
    int shiftedBit = 0;
    int directionBit = 0;
    if (fromX == -1 && fromY == -1) {
      shiftedBit = 240;
      directionBit = 15;
    } else if (fromX < toX) {
      shiftedBit = 32;
      directionBit = 8;
    } else if (fromX > toX) {
      shiftedBit = 128;
      directionBit = 2;
    } else if (fromY > toY) {
      shiftedBit = 16;
      directionBit = 4;
    } else if (fromY < toY) {
      shiftedBit = 64;
      directionBit = 1;
    }
    GameWorld.commandBuf[0] = shiftedBit;
    GameWorld.commandBuf[1] = directionBit;
  }

  /**
   * Marks everything inside cells [x, x + width) by [y, y + height): vertices by the cell of their
   * midpoint and objects by their position get 0x200000, and tiles with bit 4 get 0x10. writeWorld
   * saves exactly these marks. Example: x 2, width 3 covers columns 2, 3 and 4.
   */
  public static final void markRegion(final int x, final int y, final int width, final int height) {
    final int vertexCount = MapRenderer.vertexCount;
    for (int vertex = 0; vertex < vertexCount; vertex++) {
      // Shift binds looser than plus, so this is (x0 + (x1 - x0 >> 1)) >> 6, the cell of the
      // midpoint.
      final int cellX = MapRenderer.vertexData[MapRenderer.vertexX0Offset
          + vertex] + (MapRenderer.vertexData[MapRenderer.vertexX1Offset
          + vertex] - MapRenderer.vertexData[MapRenderer.vertexX0Offset
          + vertex] >> 1) >> 6;
      final int cellY = MapRenderer.vertexData[MapRenderer.vertexY0Offset
          + vertex] + (MapRenderer.vertexData[MapRenderer.vertexY1Offset
          + vertex] - MapRenderer.vertexData[MapRenderer.vertexY0Offset
          + vertex] >> 1) >> 6;
      if (cellX >= x && cellX < x + width && cellY >= y && cellY < y + height) {
        MapRenderer.vertexFlags[vertex] |= 0x200000;
      }
    }

    final int objectCount = MapRenderer.objectTotal;
    for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
      final int cellX = MapRenderer.objectData[MapRenderer.objectXOffset
          + objectIndex] >> 6;
      final int cellY = MapRenderer.objectData[MapRenderer.objectYOffset
          + objectIndex] >> 6;
      if (cellX >= x && cellX < x + width && cellY >= y && cellY < y + height) {
        MapRenderer.objectFlags[objectIndex] |= 0x200000;
      }
    }

    for (int cellY = y; cellY < y + height; cellY++) {
      for (int cellX = x; cellX < x + width; cellX++) {
        byte tile;
        if (((tile = MapRenderer.tileMap[cellY * 32 + cellX]) & 4) != 0) {
          MapRenderer.tileMap[cellY * 32
              + cellX] = (byte) (tile | 0x10);
        }
      }

    }

  }

  /**
   * Opens (action 15) or closes (action 16) a door vertex by toggling 0x400000, moves its vertex
   * sprite off or back onto the grid, and with animate runs or reverses a slide effect. Returns
   * false when the vertex is locked (0x80) or already in the requested state.
   */
  public static final boolean toggleDoor(final int action, final int vertex, final boolean animate) {
    FrameInfo effect = null;
    if ((MapRenderer.vertexFlags[vertex] & 0x80) != 0) {
      return false;
    }
    if (action == 15 && (MapRenderer.vertexFlags[vertex] & 0x400000) != 0) {
      return false;
    }
    if (action == 16 && (MapRenderer.vertexFlags[vertex] & 0x400000) == 0) {
      return false;
    }
    MapRenderer.vertexFlags[vertex] ^= 0x400000;
    // With 0x400000 now set the vertex sprite leaves the grid; with it cleared the sprite is
    // relinked at the tileIndex kept from before.
    for (int i = GameWorld.vertexSpriteStart; i <= GameWorld.vertexSpriteEnd; i++) {
      final Unit unit = GameWorld.spritePool[i];
      if ((unit.flags & 0xffff) - 1 != vertex) {
        continue;
      }
      if ((MapRenderer.vertexFlags[vertex] & 0x400000) != 0) {
        unlinkFromGrid(unit);
      } else {
        linkToGrid(unit, unit.tileIndex % 32, unit.tileIndex / 32);
      }
      break;
    }

    // releaseEffect clears 0x100000 only for effects carrying 0x20, which the closing path sets.
    if (action == 15) {
      MapRenderer.vertexFlags[vertex] |= 0x100000;
    }
    if (!animate) {
      return true;
    }
    // An effect already running on this vertex is reversed in place: start and end triples swap
    // and it gets 250 ms from now.
    for (int i = 0; i < 16; i++) {
      if (0 != (GameWorld.effects[i].flags & 1)
          && GameWorld.effects[i].vertexIndex == vertex) {
        effect = GameWorld.effects[i];
        break;
      }
    }

    if (effect != null) {
      for (int i = 0; i < 3; i++) {
        final short swap = effect.values[0 + i];
        effect.values[0 + i] = effect.values[3
            + i];
        effect.values[3 + i] = swap;
      }

      effect.endTime = App.frameTime + 250;
      effect.flags |= 4;
      if (action == 15) {
        effect.flags |= 0x10;
      } else {
        effect.flags |= 0x20;
      }
    } else {
      // New slide effect drawn with the vertex's texture code, flags 2 (moving) plus 0x14; bit 4
      // keeps updateEffects from recomputing the object's cell on each step.
      effect = allocEffectSlot(MapRenderer.vertexData[MapRenderer.vertexTexOffset + vertex], 0, 2);
      effect.vertexIndex = vertex;
      // The object's side bits are cleared, then 0x1000000 or 0x8000000 is set from the vertex's
      // 0x20 or 0x40 flag.
      MapRenderer.objectFlags[effect.objectIndex] |= 0x500000;
      MapRenderer.objectFlags[effect.objectIndex] &= 0xf0ffffff;
      if (0 != (MapRenderer.vertexFlags[vertex] & 0x20)) {
        MapRenderer.objectFlags[effect.objectIndex] |= 0x1000000;
      } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x40)) {
        MapRenderer.objectFlags[effect.objectIndex] |= 0x8000000;
      }
      effect.flags |= 0x14;
      // Start point is the vertex midpoint at height 32, and the end starts equal to it.
      effect.values[0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX0Offset
          + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
              + vertex] >> 1);
      effect.values[1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY0Offset
          + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
              + vertex] >> 1);
      effect.values[2] = 32;
      for (int i = 0; i < 3; i++) {
        effect.values[3 + i] = effect.values[0
            + i];

      }

      // With farBound over 64 the end slides 64 along x (0x20) or y (0x40); otherwise it rises to
      // height 96. Example: midpoint (320, 200) with 0x20 ends at (384, 200, 32).
      if (MapRenderer.farBound > 64) {
        if (0 != (MapRenderer.vertexFlags[vertex] & 0x20)) {
          final short values[] = effect.values;
          values[3] = (short) (values[3] + 64);
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x40)) {
          final short values[] = effect.values;
          values[4] = (short) (values[4] + 64);
        }
      } else {
        effect.values[5] = 96;
      }
      effect.endTime = App.frameTime + 400;
      // Closing swaps start and end so the same motion plays backward, and 0x20 marks it reversed.
      if (action == 16) {
        for (int i = 0; i < 3; i++) {
          final short swap = effect.values[0 + i];
          effect.values[0 + i] = effect.values[3
              + i];
          effect.values[3 + i] = swap;
        }

        effect.flags |= 0x20;
      }
      MapRenderer.objectData[MapRenderer.objectXOffset + effect.objectIndex] = effect.values[0];
      MapRenderer.objectData[MapRenderer.objectYOffset + effect.objectIndex] = effect.values[1];
      MapRenderer.objectData[MapRenderer.objectZOffset + effect.objectIndex] = effect.values[2];
    }
    // A reversed effect's object is moved to its end cell at once; otherwise its cell is
    // recomputed from the start position just written.
    if ((effect.flags & 0x20) != 0) {
      MapRenderer.moveObjectToCell(effect.objectIndex, effect.values[3], effect.values[4]);
    } else {
      MapRenderer.updateObjectCell(effect.objectIndex);
    }
    return true;
  }

  /**
   * Starts a turn: counts down held turns, chooses mode 1 or 2, re-enables planMoves and, on an
   * all-move turn, runs the script of cell (2, 0).
   */
  public static final void beginTurn() {
    for (int i = 0; i < GameWorld.spriteCount; i++) {
      final Unit unit = GameWorld.spritePool[i];
      if (null != unit.plan && unit.plan.heldTurns > 0) {
        unit.plan.heldTurns--;
        unit.plan.animTime = App.frameTime;
      }
    }

    boolean allMove = false;
    // While effectState[4] is positive only every second turn moves everyone, counted in
    // effectState[16]; otherwise every turn does. Example: the counter going from 3 to 4 is even,
    // so mode 1.
    if (GameSession.effectState[4] > 0) {
      GameSession.effectState[16]++;
      if (GameSession.effectState[16] % 2 == 0) {
        allMove = true;
      }
    } else {
      allMove = true;
    }
    GameSession.tick();

    if (allMove) {
      GameWorld.mode = 1;
    } else {
      GameWorld.mode = 2;
    }
    GameWorld.updating = false;
    GameWorld.turnStartTime = App.frameTime;
    if (allMove) {
      final int directionFlag = MainCanvas.directionToFlag(0xf0000000);
      // The event combines commandBuf[1] from computeDirection with 0xf000 and the flag from
      // directionToFlag.
      checkCell(2, 0, GameWorld.commandBuf[1]
          | 0xf000 | directionFlag);
      MainCanvas.drawMapCursor();
    }
  }

  /**
   * Releases each in-use effect whose flags share a bit with mask; the counts are rebuilt on the
   * next updateEffects.
   */
  public static final void clearEffects(final int mask) {
    for (int i = 0; i < 16; i++) {
      final FrameInfo effect = GameWorld.effects[i];
      if (((effect.flags & 1) != 0) && ((effect.flags & mask) != 0)) {
        releaseEffect(effect);
      }
    }

  }

  /**
   * Takes the first free of the 16 effect slots and prepares its fixed draw object; all slots busy
   * gives error 34 and null.
   */
  private static final FrameInfo allocEffectSlot(int code, int frame, int flags) {
    int slot;
    for (slot = 0; slot < 16 && (GameWorld.effects[slot].flags & 1) != 0; slot++) {
    }
    if (slot == 16) {
      App.showErrorCode(34);
      return null;
    }
    final FrameInfo effect = GameWorld.effects[slot];
    int i;
    for (i = 0; i < 6; i++) {
      effect.values[i] = 0;
    }

    effect.endTime = App.frameTime;
    effect.vertexIndex = -1;
    // Slot i always draws through MapRenderer.bucketHeads[i]; the object is reset to layer 0 and
    // scale 64.
    effect.objectIndex = MapRenderer.bucketHeads[slot];
    MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = 0;
    MapRenderer.objectData[MapRenderer.objectScaleOffset + effect.objectIndex] = 64;
    effect.flags = (byte) (flags | 1);
    // Assigning the object flags outright drops every earlier bit, including the 0x10000 set by
    // releaseEffect, and leaves only code and frame.
    MapRenderer.objectFlags[effect.objectIndex] = code | frame << 8;
    // Both counts are raised for immediate use; updateEffects recounts them from scratch.
    if (0 != (effect.flags & 2)) {
      GameWorld.movingEffectCount++;
    }
    GameWorld.effectCount++;
    return effect;
  }

  /**
   * Shows a stationary effect at (x, y, z): start and end are the same point, and the lifetime is
   * 0 ms for most codes, 100 ms for 192, 198 and 246, and 400 ms for 234 and 243.
   */
  public static final FrameInfo spawnEffect(int code, int x, int y, int z) {
    FrameInfo effect = allocEffectSlot(code, 0, 64);
    effect.endTime = App.frameTime;
    MapRenderer.objectData[MapRenderer.objectXOffset + effect.objectIndex] = effect.values[0] = effect.values[3] = (short) x;
    MapRenderer.objectData[MapRenderer.objectYOffset + effect.objectIndex] = effect.values[1] = effect.values[4] = (short) y;
    MapRenderer.objectData[MapRenderer.objectZOffset + effect.objectIndex] = effect.values[2] = effect.values[5] = (short) z;

    // Per-code settings change the layer, scale and height of the drawn object; code 234 also
    // picks the mirror bit 0x20000 at random.
    switch (code) {
    case 192:
    case 198:
    case 246:
      MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = 5;
      effect.endTime += 100;
      break;

    case 234:
      MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = 4;
      MapRenderer.objectData[MapRenderer.objectScaleOffset + effect.objectIndex] = 48;
      MapRenderer.objectData[MapRenderer.objectZOffset + effect.objectIndex] = 32;
      if ((App.nextInt() & 1) != 0) {
        MapRenderer.objectFlags[effect.objectIndex] |= 0x20000;
      } else {
        MapRenderer.objectFlags[effect.objectIndex] &= 0xfffdffff;
      }
      effect.endTime += 400;
      break;

    case 243:
      MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = 5;
      MapRenderer.objectData[MapRenderer.objectScaleOffset + effect.objectIndex] = 32;
      MapRenderer.objectData[MapRenderer.objectZOffset + effect.objectIndex] = 48;
      effect.endTime += 400;
      break;

    default:
      break;
    }
    MapRenderer.updateObjectCell(effect.objectIndex);
    return effect;
  }

  /**
   * Frees the slot and flags its object 0x10000; a reversed door effect (0x20) also clears its
   * vertex's 0x100000 and redraws the map cursor.
   */
  private static final void releaseEffect(FrameInfo effect) {
    MapRenderer.objectFlags[effect.objectIndex] |= 0x10000;

    effect.flags &= ~1;
    if ((effect.flags & 0x20) != 0) {
      MapRenderer.vertexFlags[effect.vertexIndex] &= 0xffefffff;
      MainCanvas.drawMapCursor();
      return;
    }
    if ((effect.flags & 0x20) != 0) {
      MainCanvas.drawMapCursor();
    }
  }

  /**
   * Ages and moves effects each frame: counts are rebuilt, expired effects released, and moving
   * ones (flag 2) step each axis toward the end by MainCanvas.moveStep, clamped so they stop
   * exactly on it.
   */
  public static final void updateEffects() {
    boolean changed = false;
    if (0 == GameWorld.effectCount) {
      return;
    }
    GameWorld.effectCount = 0;
    GameWorld.movingEffectCount = 0;
    for (int i = 0; i < 16; i++) {
      FrameInfo effect;
      if (((effect = GameWorld.effects[i]).flags & 1) == 0) {
        continue;
      }
      GameWorld.effectCount++;
      if (App.frameTime >= effect.endTime) {
        // Flag 8 lets an effect expire without forcing a redraw.
        if ((effect.flags & 8) == 0) {
          changed = true;
        }
        releaseEffect(effect);
        continue;
      }
      if ((effect.flags & 2) != 0) {
        GameWorld.movingEffectCount++;
        final int objectIndex = effect.objectIndex;
        // Example: x 100, end 130, moveStep 8 goes 108, 116, 124, then 132 clamped to 130.
        if (MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] < effect.values[3]) {
          MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] += MainCanvas.moveStep;
          if (MapRenderer.objectData[MapRenderer.objectXOffset
              + objectIndex] > effect.values[3]) {
            MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = effect.values[3];
          }
        } else if (MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] > effect.values[3]) {
          MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] -= MainCanvas.moveStep;
          if (MapRenderer.objectData[MapRenderer.objectXOffset
              + objectIndex] < effect.values[3]) {
            MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = effect.values[3];
          }
        }
        if (MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] < effect.values[4]) {
          MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] += MainCanvas.moveStep;
          if (MapRenderer.objectData[MapRenderer.objectYOffset
              + objectIndex] > effect.values[4]) {
            MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = effect.values[4];
          }
        } else if (MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] > effect.values[4]) {
          MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] -= MainCanvas.moveStep;
          if (MapRenderer.objectData[MapRenderer.objectYOffset
              + objectIndex] < effect.values[4]) {
            MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = effect.values[4];
          }
        }
        if (MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] < effect.values[5]) {
          MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] += MainCanvas.moveStep;
          if (MapRenderer.objectData[MapRenderer.objectZOffset
              + objectIndex] > effect.values[5]) {
            MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = effect.values[5];
          }
        } else if (MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] > effect.values[5]) {
          MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] -= MainCanvas.moveStep;
          if (MapRenderer.objectData[MapRenderer.objectZOffset
              + objectIndex] < effect.values[5]) {
            MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = effect.values[5];
          }
        }
        changed = true;
        // On arrival endTime becomes 0, so the effect is released on the next call.
        if (MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] == effect.values[5]
            && MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] == effect.values[4]
            && MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] == effect.values[3]) {
          effect.endTime = 0;
        }
        // Bit 4, set on door slides, skips the per-step cell update.
        if ((effect.flags & 4) == 0) {
          MapRenderer.updateObjectCell(objectIndex);
        }
      }
    }

    if (changed) {
      MainCanvas.markDirty();
    }
  }

  /**
   * Writes the level state in a fixed order that readWorld reads back field for field: version,
   * counters, elapsed time, sprites, vertex marks, object marks, tile marks, script states,
   * door-edge cells, movers, agents, session fields and renderer settings. A change to order or to
   * which items get a bit must be made in both.
   */
  private static final void writeWorld(final DataOutputStream out,
      final boolean forced) {
    try {
      MainCanvas.drawLoading();
      // levelVersion lets readWorld reject a save from a different map.
      out.writeInt(MapRenderer.levelVersion);
      for (int i = 0; i < 8; i++) {
        out.writeInt(GameWorld.counters[i]);

      }
      out.writeInt(App.elapsedTime - GameWorld.startTime);
      writeSprites(out, forced);
      MainCanvas.drawLoading();
      // door states, packed eight per byte
      int bits = 0;
      // Eight marks per byte, low bit first: a byte is written when the ninth item arrives and the
      // partial last byte after the loop. Vertices with 0x4000 take no bit. Example: 10 counted
      // vertices give 2 bytes.
      int bitCount = 0;
      final int vertexCount = MapRenderer.vertexCount;
      for (int vertex = 0; vertex < vertexCount; vertex++) {
        if ((MapRenderer.vertexFlags[vertex] & 0x4000) != 0) {
          continue;
        }
        if (bitCount == 8) {
          out.writeByte((byte) bits);
          bitCount = 0;
          bits = 0;
        }
        if ((MapRenderer.vertexFlags[vertex] & 0x200000) != 0) {
          bits |= 1 << bitCount;
        }
        bitCount++;
      }

      if (bitCount != 0) {
        out.writeByte((byte) bits);
      }
      // object states, packed eight per byte
      bits = 0;
      bitCount = 0;
      final int objectCount = MapRenderer.objectTotal;
      for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
        // Only objects with a side bit in 0xf000000 take a bit, the same selection readWorld
        // makes.
        if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0) {
          if (bitCount == 8) {
            out.writeByte((byte) bits);
            bitCount = 0;
            bits = 0;
          }
          if ((MapRenderer.objectFlags[objectIndex] & 0x200000) != 0) {
            bits |= 1 << bitCount;
          }
          bitCount++;
        }
      }

      if (bitCount != 0) {
        out.writeByte((byte) bits);
      }
      // 128 bytes, one bit per cell for tile bit 0x10.
      for (int cell = 0; cell < 1024; cell += 8) {
        int tileBits = 0;
        for (int k = 0; k < 8; k++) {
          if (0 != (MapRenderer.tileMap[cell + k] & 0x10)) {
            tileBits |= 1 << k;
          }
        }

        out.writeByte(tileBits);
      }

      final int scriptCount = MapRenderer.lookupCount;
      for (int i = 0; i < scriptCount; i++) {
        final int entry = MapRenderer.lookupTable[i];
        final int length = ((entry & 0x7f00000) >> 20) * 3;
        final int start = ((entry & 0xffc00) >> 10) * 3;
        // Each script gets one header byte: bits 27-30 of its entry, plus 0x80 when any command
        // other than op 47 or 58 has a zero condition; in that case one bit per such command
        // follows, set where the condition is 0.
        boolean anySpent = false;
        for (int offset = 0; offset < length; offset += 3) {
          final int op = MapRenderer.spriteTable[start + offset];
          final int cond = MapRenderer.spriteTable[start + offset + 2];
          if (op != 47 && op != 58 && cond == 0) {
            anySpent = true;
            break;
          }
        }

        int header = (entry & 0x78000000) >> 27;
        if (anySpent) {
          header |= 0x80;
        }
        out.writeByte((byte) header);
        if (anySpent) {
          int count = 0;
          int spentBits = 0;
          for (int offset = 0; offset < length; offset += 3) {
            final int op = MapRenderer.spriteTable[start + offset];
            final int cond = MapRenderer.spriteTable[start + offset + 2];
            if (op != 47 && op != 58) {
              if (cond == 0) {
                spentBits |= 1 << count;
              }
              if (++count == 8) {
                out.writeByte((byte) spentBits);
                spentBits = 0;
                count = 0;
              }
            }
          }

          if (count != 0) {
            out.writeByte((byte) spentBits);
          }
        }
      }

      MainCanvas.drawLoading();
      writeCells(out);
      // Only movers in use are written, which is why readWorld loads them into the first
      // moverCount slots.
      out.writeByte(GameWorld.moverCount);
      for (int i = 0; i < 16; i++) {
        final ActorState mover;
        if ((mover = GameWorld.movers[i]).index != 0) {
          mover.save(out);
        }
      }

      // The count is written, but all 20 agents follow, each writing its own state.
      out.writeByte(GameWorld.agentCount);
      for (int i = 0; i < 20; i++) {
        GameWorld.agents[i].writeState(out);
      }

      out.writeInt(GameWorld.tempSpriteSlot);
      out.writeInt(GameSession.frameCounter);
      out.writeInt(GameSession.levelExperience);
      out.writeByte((byte) GameSession.queueSize);
      for (int k = 0; k < 8; k++) {
        out
            .writeShort(GameSession.commandQueue[k]);
      }

      out.writeByte(MapRenderer.nearBound);
      out.writeByte(MapRenderer.farBound);
      out.writeByte(MapRenderer.fogMode);
      out.writeBoolean(MapRenderer.paletteLoaded);
      out.writeBoolean(MapRenderer.paletteInverted);
      MainCanvas.drawLoading();
    } catch (final IOException e) {
      App.reportError(e, 49);
    }
  }

  /**
   * Reads the saved world for the current level: the first slot keeps one world record, the second
   * one per level named SDBWORLD plus the zero-based level. Levels over 9 and a missing or
   * unreadable record leave the freshly loaded level as built.
   */
  public static final void loadWorld() {
    final int level;
    if ((level = MainCanvas.levelNumber) > 9) {
      return;
    }
    DataInputStream in = null;
    try {
      if (GameWorld.saveSlot == 1) {
        in = StringUtil.readRecord("SDFWORLD");
      } else {
        in = StringUtil.readRecord(new StringBuffer().append("SDBWORLD").append(level - 1).toString());
      }
    } catch (final Exception e) {
      return;
    }
    readWorld(in);
  }

  /**
   * Restores what writeWorld saved, in the same order, onto a level already built by loadLevel. A
   * version mismatch returns with nothing restored, and a nonzero mismatched version also clears
   * selectedTile so placePlayer uses the map start.
   */
  private static final void readWorld(final DataInputStream in) {
    try {
      int version;
      if ((version = in.readInt()) != MapRenderer.levelVersion) {
        if (version != 0) {
          GameWorld.selectedTile = 0;
        }
        return;
      }
      for (int i = 0; i < 8; i++) {
        GameWorld.counters[i] = in.readInt();

      }

      // startTime is set back by the saved elapsed time so play time continues from the save.
      // Example: saved 60000 with elapsedTime now 5000 gives startTime -55000.
      App.elapsedTime = App.elapsedMillis();
      GameWorld.startTime = App.elapsedTime - in.readInt();
      // Cells framed by door edges are emptied before sprites are restored; readCells marks the
      // saved blocker cells again.
      buildCellMarks();
      readSprites(in);

      {
        byte bits = 0;
        // Starting at 8 forces a byte read before the first counted item, matching the writer's
        // flush every eight.
        int bitCount = 8;
        final int vertexCount = MapRenderer.vertexCount;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
          if ((MapRenderer.vertexFlags[vertex] & 0x4000) != 0) {
            continue;
          }
          if (bitCount == 8) {
            bits = in.readByte();
            bitCount = 0;
          }
          if ((bits & 1 << bitCount) != 0) {
            MapRenderer.vertexFlags[vertex] |= 0x200000;
          }
          bitCount++;
        }

      }
      {
        byte bits = 0;
        int bitCount = 8;
        final int objectCount = MapRenderer.objectTotal;
        for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
          if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0) {
            if (bitCount == 8) {
              bits = in.readByte();
              bitCount = 0;
            }
            if ((bits & 1 << bitCount) != 0) {
              MapRenderer.objectFlags[objectIndex] |= 0x200000;
            }
            bitCount++;
          }
        }

      }
      for (int cell = 0; cell < 1024; cell += 8) {
        final byte tileBits = in.readByte();
        for (int k = 0; k < 8; k++) {
          if (0 != (tileBits & 1 << k)) {
            MapRenderer.tileMap[cell + k] |= 0x10;

          }
        }
      }

      final int scriptCount = MapRenderer.lookupCount;
      for (int i = 0; i < scriptCount; i++) {
        byte header;
        final int state = (header = in.readByte()) & 0xf;
        // Restores the 4-bit state into bits 27-30 of the entry, keeping its other bits.
        MapRenderer.lookupTable[i] = MapRenderer.lookupTable[i] & 0x87ffffff | state << 27;
        final int start = 3 * ((MapRenderer.lookupTable[i] & 0xffc00) >> 10);
        final int length = 3 * ((MapRenderer.lookupTable[i] & 0x7f00000) >> 20);
        // Each set bit zeroes the condition of the matching command, counted in the same op 47/58
        // skipping order the writer used.
        if ((header & 0x80) != 0) {
          byte spentBits = 0;
          int count = 8;
          for (int offset = 0; offset < length; offset += 3) {
            int op;
            if ((op = MapRenderer.spriteTable[start + offset]) != 47 && op != 58) {
              if (count == 8) {
                count = 0;
                spentBits = in.readByte();
              }
              if ((spentBits & 1 << count) != 0) {
                MapRenderer.spriteTable[start + offset + 2] = 0;
              }
              count++;
            }
          }

        }
      }

      readCells(in);
      // The first moverCount slots are loaded and the rest marked free.
      GameWorld.moverCount = in.readByte();
      for (int i = 0; i < 16; i++) {
        final ActorState mover = GameWorld.movers[i];
        if (i < GameWorld.moverCount) {
          mover.load(in);
        } else {
          mover.index = 0;
        }
      }

      GameWorld.agentCount = in.readByte();
      for (int i = 0; i < 20; i++) {
        final ScriptContext agent = GameWorld.agents[i];
        agent.readState(in);
        // An agent with depth above 0 was suspended and stays taken; the others are left free.
        if (agent.depth > 0) {
          agent.paused = true;
        } else {
          agent.paused = false;
        }
      }
      // Movers are applied at once so objects take their current interpolated place, or their end
      // place when the time has passed.
      updateMovers();
      GameWorld.tempSpriteSlot = in.readInt();

      GameSession.frameCounter = in.readInt();
      GameSession.levelExperience = in.readInt();
      GameSession.queueSize = in.readByte();
      for (int i = 0; i < 8; i++) {
        GameSession.commandQueue[i] = in.readShort();

      }

      MapRenderer.nearBound = (short) in.readUnsignedByte();
      MapRenderer.farBound = (short) in.readUnsignedByte();
      MapRenderer.fogMode = in.readByte();
      MapRenderer.paletteLoaded = in.readBoolean();
      MapRenderer.paletteInverted = in.readBoolean();

      // The bar display and battle timer restart from zero after a load.
      MessageOverlay.barLastValue = 0;

      MessageOverlay.barDisplayValue = 0;

      MessageOverlay.barChangeTime = 0;

      BattleState.battleTimer = 0;

      // Runs last so planned units are placed after all other restored state is in.
      syncMovers();
    } catch (final IOException e) {
      App.reportError(e, 33);
    }
  }

  /**
   * Writes settings to SDCONFIG: tag 107, vibration and hints flags, death count, tile size, three
   * hint masks, ten position pairs and the slot choice; loadConfig reads the same order.
   */
  public static final void saveConfig() {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(
          bytes);

      out.writeInt(107);
      out.writeBoolean(MainCanvas.vibration);
      out.writeBoolean(GameSession.hintsEnabled);

      out.writeInt(GameSession.deathCount);

      out.writeInt(MainCanvas.tileSize);

      out.writeInt(GameSession.shownHintMask);
      out.writeInt(GameSession.shownMoveHints);
      out.writeInt(GameSession.shownBuildHints);
      for (int i = 0; i < 10; i++) {
        out.writeInt(MenuBuilder.savedPositions[i * 2]);
        out
            .writeInt(MenuBuilder.savedPositions[i * 2 + 1]);
      }

      out.writeBoolean(MainCanvas.secondSlot);

      final byte data[] = bytes.toByteArray();
      out.close();
      System.gc();
      StringUtil.writeRecord("SDCONFIG", data);
    } catch (final Exception e) {
      App.reportError(e, 43);
    }
  }

  /**
   * Reads SDCONFIG when present; a tag other than 107 deletes all save records, and the tile size
   * is clamped to 2..64 before use.
   */
  public static final void loadConfig() {
    try {
      if (!hasConfig()) {
        return;
      }
      final DataInputStream in = StringUtil
          .readRecord("SDCONFIG");
      int value = in.readInt();
      if (value != 107) {
        deleteSaveFiles();
        return;
      }
      MainCanvas.vibration = in.readBoolean();
      GameSession.hintsEnabled = in.readBoolean();
      GameSession.deathCount = in.readInt();

      value = in.readInt();

      if (value < 2) {
        value = 2;
      } else if (value > 64) {
        value = 64;
      }

      MainCanvas.setTileSize(value);
      GameSession.shownHintMask = in.readInt();
      GameSession.shownMoveHints = in.readInt();
      GameSession.shownBuildHints = in.readInt();
      for (int i = 0; i < 10; i++) {
        MenuBuilder.savedPositions[i
            * 2] = in.readInt();
        MenuBuilder.savedPositions[i * 2
            + 1] = in.readInt();
      }

      MainCanvas.secondSlot = in.readBoolean();
    } catch (final Exception e) {
      App.reportError(e, 28);
    }
  }

  /**
   * Saves config, then the player record when flags bit 0x1 is set and the world record when 0x2
   * is set; bit 0x20 selects the second slot (SDBPLAYER and per-level SDBWORLD records) over the
   * first (SDFPLAYER, SDFWORLD). When any store is missing, all save stores are reset first,
   * ignoring failures.
   */
  public static final void saveGame(final int level, final int startLevel, final int x, final int y, final int facing,
      final int viewX, final int viewY, final int flags) {
    final boolean secondSlot;
    MainCanvas.secondSlot = secondSlot = (flags & 0x20) != 0;
    MainCanvas.prepareSave();
    MainCanvas.drawLoading();
    saveConfig();
    if (!hasAllSaves()) {
      try {
        resetSaveStores();
      } catch (final Exception e) {
      }
    }
    try {
      if (0 != (flags & 1)) {
        MainCanvas.drawLoading();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(
            bytes);
        // If writeStart fails nothing further is saved.
        if (!writeStart(out, startLevel, x, y, facing, viewX, viewY)) {
          out.close();
          bytes.close();
          return;
        }
        final byte data[] = bytes.toByteArray();
        out.close();
        bytes.close();
        System.gc();
        if (secondSlot) {
          StringUtil.writeRecord("SDBPLAYER", data);
        } else {
          StringUtil.writeRecord("SDFPLAYER", data);
        }
      }
      if (0 != (flags & 2)) {
        MainCanvas.drawLoading();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(
            bytes);
        // secondSlot is passed as forced, which writeSprites hands to each unit's syncMask.
        writeWorld(out, secondSlot);
        final byte data[] = bytes.toByteArray();
        out.close();
        bytes.close();
        System.gc();
        if (secondSlot) {
          StringUtil.writeRecord(new StringBuffer().append("SDBWORLD").append(level - 1).toString(),
              data);
        } else {
          StringUtil.writeRecord("SDFWORLD", data);
        }
      }
      System.gc();
      MainCanvas.releaseMemory();
    } catch (final Exception e) {
      App.reportError(e, 48);
    }
  }

  /**
   * Writes both second-slot records at the current level and cursor position, using the cursor as
   * the view point; the world is written with forced false.
   */
  public static final void saveCheckpoint() {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final DataOutputStream out = new DataOutputStream(
          bytes);
      if (!writeStart(out, MainCanvas.levelNumber,
          MainCanvas.cursorX, MainCanvas.cursorY, MainCanvas.facing,
          MainCanvas.cursorX, MainCanvas.cursorY)) {
        return;
      }
      byte data[] = bytes.toByteArray();
      out.close();
      bytes.close();
      System.gc();
      StringUtil.writeRecord("SDBPLAYER", data);
      final ByteArrayOutputStream worldBytes = new ByteArrayOutputStream();
      final DataOutputStream worldOut = new DataOutputStream(
          worldBytes);
      writeWorld(worldOut, false);
      data = worldBytes.toByteArray();
      worldOut.close();
      worldBytes.close();
      System.gc();
      StringUtil.writeRecord(new StringBuffer().append("SDBWORLD").append(
          MainCanvas.levelNumber - 1).toString(), data);
    } catch (final Exception e) {
      App.reportError(e, 47);
    }
  }

  /**
   * Player record: level as a short, then cursor x and y, facing and view x and y as ints, then
   * GameSession's data. Returns false when either part fails; readPlayer reads the same order.
   */
  private static final boolean writeStart(final DataOutputStream out,
      final int level, final int x, final int y, final int facing, final int viewX, final int viewY) {
    try {
      out.writeShort(level);

      out.writeInt(x);

      out.writeInt(y);

      out.writeInt(facing);

      out.writeInt(viewX);

      out.writeInt(viewY);

      if (GameSession.save(out)) {
        return true;
      }
      return false;
    } catch (final IOException e) {
      App.reportError(e, 46);
    }
    return false;
  }

  /**
   * Facing is restored into both viewAngle and facing.
   */
  private static final boolean readPlayer(final DataInputStream in) {
    try {
      GameWorld.savedLevel = in.readShort();

      MainCanvas.cursorX = in.readInt();

      MainCanvas.cursorY = in.readInt();

      MainCanvas.viewAngle = MainCanvas.facing = in.readInt();

      MainCanvas.viewX = in.readInt();

      MainCanvas.viewY = in.readInt();
      if (GameSession.load(in)) {
        return true;
      }
      return false;
    } catch (final IOException e) {
      App.reportError(e, 31);
    }
    return false;
  }

  /**
   * Reads the player record for slot 1 or 2, then loads its level with the player placed at the
   * saved cell; a read exception is reported and the level load still goes ahead.
   */
  public static final boolean loadPlayer(final int slot) {
    try {
      if (slot == 1) {
        final DataInputStream in = StringUtil
            .readRecord("SDFPLAYER");
        if (!readPlayer(in)) {
          return false;
        }
      } else if (slot == 2) {
        final DataInputStream in = StringUtil
            .readRecord("SDBPLAYER");
        if (!readPlayer(in)) {
          return false;
        }
      }
    } catch (final Exception e) {
      App.reportError(e, 32);
    }
    GameWorld.saveSlot = slot;
    GameSession.nextLevelExperience = GameSession.thresholdFor(GameSession.playerLevel);
    // Packs the saved cell and facing into selectedTile for placePlayer, in the layout it unpacks.
    // Example: cursor (352, 480) with direction 1 gives 5 | 7 << 5 | 1 << 10. A zero coordinate
    // leaves selectedTile unchanged.
    if (MainCanvas.cursorX != 0 && MainCanvas.cursorY != 0) {
      final int direction = StringUtil.angleToDirection(MainCanvas.facing & 0xff);
      GameWorld.selectedTile = MainCanvas.cursorX >> 6 & 0x1f | (MainCanvas.cursorY >> 6 & 0x1f) << 5
          | direction << 10;
    }
    MainCanvas.loadLevel(GameWorld.savedLevel, false);
    GameWorld.pendingLoad = false;
    // placePlayer and syncMovers both test newGame.
    GameWorld.newGame = true;
    return true;
  }

  /**
   * True only when SDCONFIG exists and starts with tag 107; any read error counts as absent.
   */
  private static final boolean hasConfig() {
    boolean found = false;
    if (StringUtil.hasStore("SDCONFIG")) {
      try {
        final DataInputStream in = StringUtil.readRecord("SDCONFIG");
        if (in.readInt() == 107) {
          found = true;
        }
        in.close();
      } catch (final Exception e) {
        found = false;
      }
    }
    return found;
  }

  /**
   * Resets the first-slot world, both player stores and SDBWORLD0 to SDBWORLD7 except SDBWORLD3.
   */
  public static final void resetSaveStores() throws Exception {
    StringUtil.resetStore("SDFWORLD");
    StringUtil.resetStore("SDFPLAYER");
    StringUtil.resetStore("SDBPLAYER");
    for (int j = 1; j != 9; j++) {
      if (j != 4) {
        StringUtil.resetStore(new StringBuffer().append("SDBWORLD").append(j - 1).toString());
      }
    }
  }

  /**
   * Exact string match through compareTo.
   */
  private static final boolean containsName(final String names[], final String name) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].compareTo(name) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the config is valid and every store resetSaveStores handles exists; any exception
   * gives false.
   */
  public static final boolean hasAllSaves() {
    if (!hasConfig()) {
      return false;
    }
    try {
      String names[] = RecordStore.listRecordStores();
      if (containsName(names, "SDFWORLD") && containsName(names, "SDFPLAYER")
          && containsName(names, "SDBPLAYER")) {
        for (int i = 1; i != 9; i++) {
          if (i != 4
              && !containsName(names,
                  new StringBuffer().append("SDBWORLD").append(i - 1).toString())) {
            return false;
          }
        }

        return true;
      }
    } catch (final Exception e) {
      return false;
    }
    return false;
  }

  /**
   * Deletes config, both player stores, the first-slot world and SDBWORLD0 to SDBWORLD8 except
   * SDBWORLD3, drawing the loading screen between steps.
   */
  public static final void deleteSaveFiles() {
    MainCanvas.showMessage("");
    StringUtil.deleteStore("SDCONFIG");
    MainCanvas.drawLoading();
    StringUtil.deleteStore("SDFWORLD");
    MainCanvas.drawLoading();
    StringUtil.deleteStore("SDFPLAYER");
    MainCanvas.drawLoading();
    StringUtil.deleteStore("SDBPLAYER");
    MainCanvas.drawLoading();
    for (int i = 1; i <= 9; i++) {
      if (i != 4) {
        StringUtil.deleteStore(new StringBuffer().append("SDBWORLD").append(i - 1).toString());
        MainCanvas.drawLoading();
      }
    }

  }

  /**
   * True when no projectile is holding up the turn.
   */
  public static final boolean projectilesIdle() {
    if (GameWorld.waitingProjectiles == 0) {
      return true;
    }
    return false;
  }

  /**
   * Settles pending motion in two stages; false means a projectile is still waiting or a queued
   * action was just started.
   */
  public static final boolean tryCommit(final boolean force) {
    if (!cancelProjectiles(force)) {
      return false;
    }
    if (!commitChanges(force)) {
      return false;
    }
    return true;
  }

  /**
   * During a turn (mode not 0) it runs planMoves, snaps every awake unit to its target, steps
   * once, and starts the first queued action when the map has settled, returning false for that.
   * Between turns only units with stateFlags 0x2000 are snapped.
   */
  private static final boolean commitChanges(final boolean force) {
    boolean result = force;
    if (GameWorld.mode != 0) {
      planMoves();
      if (!force) {
        result = true;
      }
      if (result && GameWorld.awakeHead != null) {
        Unit unit = GameWorld.awakeHead;
        do {
          unit.snapToTarget();
        } while ((unit = unit.plan.ringNext) != GameWorld.awakeHead);
        MainCanvas.drawMapCursor();
        MainCanvas.markDirty();
      }
      stepMovers();
      if (GameWorld.actionQueue != null && !GameWorld.dirtyMap) {
        // The first queued unit acts on its actionTarget; the false result tells the caller the
        // turn is not committed yet.
        BattleState.startAction(GameWorld.actionQueue, GameWorld.actionQueue.plan.actionTarget, 0, 0);
        return false;
      }
      return result;
    }
    boolean snapped = false;
    if (!force) {
      result = true;
    }
    Unit unit = GameWorld.awakeHead;
    if (result && unit != null) {
      Unit next;
      do {
        next = unit.plan.ringNext;
        if (0 != (unit.plan.stateFlags & 0x2000)) {
          unit.snapToTarget();
          snapped = true;
        }
        unit = next;
      } while (next != GameWorld.awakeHead);
    }
    if (snapped) {
      MainCanvas.drawMapCursor();
      MainCanvas.markDirty();
    }
    return result;
  }

  /**
   * Completes every active mover at once: objects jump to their end position, height and scale,
   * linked units follow in plan and grid, the mover is freed, and each distinct behavior of movers
   * without flag 1 is stepped once after all are done.
   */
  private static final void finishMovers() {
    if (GameWorld.moverCount == 0) {
      return;
    }
    ScriptContext[] behaviors = new ScriptContext[16];

    int behaviorCount = 0;
    for (int i = 0; i < 16; i++) {
      final ActorState mover;
      if ((mover = GameWorld.movers[i]).index != 0) {
        final int objectIndex = mover.index - 1;

        MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) mover.endX;

        MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) mover.endY;

        MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = (short) mover.endZ;

        MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex] = (short) mover.endScale;

        MapRenderer.updateObjectCell(objectIndex);
        // Only objects linked to a sprite (link not -1) and not flagged 0x10000 move a unit, which
        // is relinked only when its cell changed.
        if ((-1 != MapRenderer.objectData[MapRenderer.objectLinkOffset
            + objectIndex])
            && (0 == (MapRenderer.objectFlags[objectIndex] & 0x10000))) {
          final Unit unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset
              + objectIndex]];
          if (null != unit.plan) {
            unit.plan.destX = unit.plan.stats.posX = mover.endX;
            unit.plan.destY = unit.plan.stats.posY = mover.endY;
          }
          final int cellX = MapRenderer.objectData[MapRenderer.objectXOffset
              + objectIndex] >> 6;
          final int cellY = MapRenderer.objectData[MapRenderer.objectYOffset
              + objectIndex] >> 6;
          final int oldCellX = unit.tileIndex % 32;
          final int oldCellY = unit.tileIndex / 32;

          if ((cellX != oldCellX) || (cellY != oldCellY)) {
            unlinkFromGrid(unit);
            linkToGrid(unit,
                MapRenderer.objectData[MapRenderer.objectXOffset
                    + objectIndex] >> 6,
                MapRenderer.objectData[MapRenderer.objectYOffset
                    + objectIndex] >> 6);
          }
        }
        if ((mover.flags & 1) == 0) {
          // The linear search keeps the behavior list free of duplicates so each is stepped once.
          // Example: three movers sharing one behavior give one entry.
          int k = 0;
          while (k < behaviorCount && behaviors[k] != mover.behavior) {
            k++;
          }

          if (k == behaviorCount) {
            behaviors[behaviorCount++] = mover.behavior;
          }
        }

        releaseMover(mover);
      }
    }

    for (int i = 0; i < behaviorCount; i++) {
      behaviors[i].step();
    }

  }

  public static final void endTurn() {
    GameWorld.mode = 0;
    BattleState.resetState();
  }

  /**
   * Called while a turn resolves: plans and steps units, and once none moved starts the first
   * queued action if any, otherwise ends the turn and shows the current title.
   */
  public static final void resolveTurn() {
    planMoves();
    stepMovers();
    if (!GameWorld.dirtyMap) {
      MainCanvas.drawMapCursor();

      if (GameWorld.actionQueue != null) {
        BattleState.startAction(GameWorld.actionQueue, GameWorld.actionQueue.plan.actionTarget, 0, 0);

        return;
      }
      endTurn();
      MainCanvas.showCurrentTitle();
    }
  }

  /**
   * Sets or clears lock flag 0x80 and swaps texture 19 and 18, retyping the vertex sprite as (5,
   * 1) when locked or (5, 2) when unlocked. Without force the swap only happens from the opposite
   * texture.
   */
  public static final void setDoorLocked(final int vertex, final boolean locked, final boolean force) {
    if (locked) {
      MapRenderer.vertexFlags[vertex] |= 0x80;
    } else {
      MapRenderer.vertexFlags[vertex] &= ~0x80;
    }
    if (locked && (force || MapRenderer.vertexData[MapRenderer.vertexTexOffset + vertex] == 19)) {
      MapRenderer.vertexData[MapRenderer.vertexTexOffset + vertex] = 18;
      for (int i = GameWorld.vertexSpriteStart; i <= GameWorld.vertexSpriteEnd; i++) {
        final Unit unit = GameWorld.spritePool[i];
        if ((unit.flags & 0xffff) - 1 == vertex) {
          unit.unitType = ResourceTable.findEntry(5, 1);
          unit.setNameKey(unit.unitType.titleKey);
          break;
        }
      }

    } else if (!locked && (force || MapRenderer.vertexData[MapRenderer.vertexTexOffset + vertex] == 18)) {
      MapRenderer.vertexData[MapRenderer.vertexTexOffset + vertex] = 19;
      for (int i = GameWorld.vertexSpriteStart; i <= GameWorld.vertexSpriteEnd; i++) {
        final Unit unit = GameWorld.spritePool[i];
        if ((unit.flags & 0xffff) - 1 == vertex) {
          unit.unitType = ResourceTable.findEntry(5, 2);
          unit.setNameKey(unit.unitType.titleKey);
          break;
        }
      }

    }
    final int x = (MapRenderer.vertexData[MapRenderer.vertexX0Offset
        + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
        + vertex]) / 2;
    final int y = (MapRenderer.vertexData[MapRenderer.vertexY0Offset
        + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
        + vertex]) / 2;
    // Redraws only when saveSlot is 0 and the midpoint's cell is visible.
    if (GameWorld.saveSlot == 0
        && MapRenderer.isTileVisible(x >> 6, y >> 6)) {
      MainCanvas.markDirty();
    }
  }

  /**
   * Sets a switch object's low-byte code to its on or off value (205/204 or 174/173) and gives the
   * sprite in its link slot the matching (14, 1 or 2, variant) type.
   */
  public static final void setSwitch(final Unit unit, final boolean on) {
    final int objectIndex = unit.getObjectIndex();
    final int offCode;
    final int onCode;
    final int variant;
    if ((MapRenderer.objectFlags[objectIndex] & 0xff) == 204
        || (MapRenderer.objectFlags[objectIndex] & 0xff) == 205) {
      offCode = 204;
      onCode = 205;
      variant = 1;
    } else {
      offCode = 173;
      onCode = 174;
      variant = 0;
    }
    final Unit sprite = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset
        + objectIndex]];
    if (on) {
      MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xff | onCode;
      sprite.unitType = ResourceTable.findEntry(14, 1, variant);
      sprite.setNameKey(sprite.unitType.titleKey);
    } else {
      MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xff | offCode;
      sprite.unitType = ResourceTable.findEntry(14, 2, variant);
      sprite.setNameKey(sprite.unitType.titleKey);
    }
    if (MapRenderer.isTileVisible(
        MapRenderer.objectData[MapRenderer.objectXOffset
            + objectIndex] >> 6,
        MapRenderer.objectData[MapRenderer.objectYOffset
            + objectIndex] >> 6)) {
      MainCanvas.markDirty();
    }
  }

  /**
   * Plays the active keyframe track in a tight loop: projectiles and movers are finished, the
   * listener's timeout is checked against a time 1073741824 past now, and the current frame is
   * applied. Nothing in the loop body itself clears runLoop; it ends only when code reached from
   * these calls does.
   */
  public static final void runTrack() {
    GameWorld.runLoop = true;
    while (GameWorld.runLoop) {
      cancelProjectiles(true);
      finishMovers();
      GameWorld.activeTrack.listener.checkTimeout(
          App.elapsedTime + 1073741824);

      GameWorld.activeTrack.setFrame(GameWorld.trackFrame);
    }
    // Screen state 20 skips the final world render.
    if (MainCanvas.screenState != 20) {
      MainCanvas.renderWorld();
    }
  }

  // Places one of the eight temporary sprites that follow spriteBase.
  public static final void spawnTempSprite(final int x, final int y, final int category, final int kind, final int code,
      final int variant, final int amount) {
    // Category 6 kind 4 adds amount to an existing unit of that kind at the same point instead of
    // using a slot.
    if (category == 6 && kind == 4) {
      for (Unit unit = findUnitAt(x, y, 64); unit != null; unit = unit.prevLink) {
        if (unit.unitType.category == 6 && unit.unitType.kind == 4) {
          unit.commandBits += amount;
          return;
        }
      }

    }
    // Slots are used round robin modulo 8, skipping a slot that holds category 6 kind 8 so that
    // one is not taken next. Example: slot 7 is used and slot 0 holds kind 8, so the next is slot
    // 1.
    final int slot = GameWorld.spriteBase + GameWorld.tempSpriteSlot;
    final Unit sprite = GameWorld.spritePool[GameWorld.spriteBase
        + GameWorld.tempSpriteSlot];
    sprite.unitType = ResourceTable.findEntry(category, kind, variant);
    sprite.setNameKey(sprite.unitType.titleKey);
    GameWorld.tempSpriteSlot = (GameWorld.tempSpriteSlot + 1) % 8;
    final Unit next = GameWorld.spritePool[GameWorld.spriteBase
        + GameWorld.tempSpriteSlot];
    if (null != next.unitType && next.unitType.category == 6
        && next.unitType.kind == 8) {
      GameWorld.tempSpriteSlot = (GameWorld.tempSpriteSlot + 1) % 8;
    }
    if (0 != (sprite.flags & 0x100000)) {
      unlinkFromGrid(sprite);
    }
    sprite.flags |= 0x800000;
    final int objectIndex = sprite.getObjectIndex();
    // Clearing 0x10fff drops 0x10000 and the low code and frame bits before the new code is set.
    MapRenderer.objectFlags[objectIndex] &= ~0x10fff;
    MapRenderer.objectFlags[objectIndex] |= code;
    MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) x;
    MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) y;
    MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = 32;
    MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] = (short) slot;
    sprite.commandBits = amount;
    MapRenderer.updateObjectCell(objectIndex);
    linkToGrid(sprite, x >> 6, y >> 6);
  }

  /**
   * Per-frame step of all movers: finished ones jump to their end and are freed as in
   * finishMovers, the rest are interpolated linearly; linked units follow the object in the grid,
   * and behaviors of finished movers are stepped once at the end.
   */
  public static final void updateMovers() {
    boolean redraw = false;
    if (GameWorld.moverCount == 0) {
      return;
    }
    boolean relinked = false;
    ScriptContext[] behaviors = new ScriptContext[16];

    int behaviorCount = 0;
    final int playerCellX = MainCanvas.cursorX >> 6;
    final int playerCellY = MainCanvas.cursorY >> 6;
    for (int i = 0; i < 16; i++) {
      final ActorState mover;
      if ((mover = GameWorld.movers[i]).index == 0) {
        continue;
      }
      final int objectIndex = mover.index - 1;
      int elapsed;
      // elapsed is measured from startTick in App.elapsedTime; at or past duration the mover
      // finishes.
      if ((elapsed = App.elapsedTime - mover.startTick) >= mover.duration) {
        MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) mover.endX;
        MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) mover.endY;
        MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = (short) mover.endZ;
        MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex] = (short) mover.endScale;
        MapRenderer.updateObjectCell(objectIndex);
        if ((-1 != MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex])
            && (0 == (MapRenderer.objectFlags[objectIndex] & 0x10000))) {
          final Unit unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset
              + objectIndex]];
          if (null != unit.plan) {
            unit.plan.destX = unit.plan.stats.posX = mover.endX;
            unit.plan.destY = unit.plan.stats.posY = mover.endY;

            // animTime restarts when the unit arrives.
            unit.plan.animTime = App.frameTime;
          }
          final int cellX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6;
          final int cellY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6;
          final int oldCellX = unit.tileIndex % 32;
          final int oldCellY = unit.tileIndex / 32;
          if ((cellX != oldCellX) || (cellY != oldCellY)) {
            unlinkFromGrid(unit);
            linkToGrid(unit, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6,
                MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
            relinked = true;
          }
          if (!MainCanvas.skipRedraw
              && (playerCellX == cellX && playerCellY == cellY || MapRenderer.isTileVisible(cellX, cellY))) {
            redraw = true;
          }
        }

        if ((mover.flags & 1) == 0) {
          int k = 0;
          while (k < behaviorCount && behaviors[k] != mover.behavior) {
            k++;
          }

          if (k == behaviorCount) {
            behaviors[behaviorCount++] = mover.behavior;
          }
        }
        releaseMover(mover);
        continue;
      }
      // fixed-point progress of the move, 8.8 scaled
      final int progress = (elapsed << 16) / (mover.duration << 8);
      // progress runs 0..255, elapsed * 256 / duration, and each value is start + progress * delta
      // / 256. Example: duration 1000 and elapsed 250 give 64; start 0 and end 128 give 32.
      MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) (mover.startX
          + (progress * (mover.endX - mover.startX << 8) >> 16));
      MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) (mover.startY
          + (progress * (mover.endY - mover.startY << 8) >> 16));
      MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = (short) (mover.startZ
          + (progress * (mover.endZ - mover.startZ << 8) >> 16));
      // Scale passes through a byte cast, so it wraps into -128..127.
      MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex] = (short) (byte) (mover.startScale
          + (progress * (mover.endScale - mover.startScale << 8) >> 16));
      MapRenderer.updateObjectCell(objectIndex);
      if ((-1 != MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex])
          && (0 == (MapRenderer.objectFlags[objectIndex] & 0x10000))) {
        final Unit unit = GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset
            + objectIndex]];
        final int cellX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6;
        final int cellY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6;
        final int oldCellX = unit.tileIndex % 32;
        final int oldCellY = unit.tileIndex / 32;
        final int frame = (MapRenderer.objectFlags[objectIndex] & 0xf00) >> 8;
        // Planned units in frame 0 or 1 are held at frame 0 and alternate the mirror bit 0x20000
        // on bit 13 of progress * distance. Example: distance 128 flips at progress 64, 128 and
        // 192.
        if (null != unit.plan
            && (frame == 0 || frame
                == 1)) {
          final int flip = progress * mover.distance >> 13 & 1;
          MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xf00 | 0;
          if (flip == 0) {
            MapRenderer.objectFlags[objectIndex] &= 0xfffdffff;
          } else {
            MapRenderer.objectFlags[objectIndex] |= 0x20000;
          }
        }

        // On a cell change the unit is relinked and its plan snaps to the new cell centre.
        if ((cellX != oldCellX) || (cellY != oldCellY)) {
          unlinkFromGrid(unit);
          linkToGrid(unit, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6,
              MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
          relinked = true;

          if (null != unit.plan) {
            unit.plan.destX = unit.plan.stats.posX
                = 32 + (cellX << 6);
            unit.plan.destY = unit.plan.stats.posY
                = 32 + (cellY << 6);
          }
        }

        if (!MainCanvas.skipRedraw && (((playerCellX == cellX) && (playerCellY == cellY)
            || MapRenderer.isTileVisible(cellX, cellY)))) {
          redraw = true;
        }
      }
    }

    for (int i = 0; i < behaviorCount; i++) {
      behaviors[i].step();
    }

    if (relinked) {
      MainCanvas.drawMapCursor();

    }
    if (redraw) {
      MainCanvas.markDirty();
    }
  }

  /**
   * Finds the first category 15 unit whose commandBits low byte equals trigger and sets or clears
   * its 0x100 bit; later matches are left alone.
   */
  public static final void setTriggerActive(final int trigger, final boolean active) {
    for (int i = 0; i < GameWorld.spriteCount; i++) {
      final Unit unit = GameWorld.spritePool[i];
      if ((unit.unitType != null) && (unit.unitType.category == 15)) {
        if (trigger == (unit.commandBits & 0xff)) {
          if (active) {
            unit.commandBits |= 0x100;

            return;
          }
          unit.commandBits &= ~0x100;
          return;
        }
      }
    }

  }

  /**
   * Level 8 only. counters[0] counts spawns (max 3), [2] spawns left before a rest, [3] rest turns
   * left; event 0 resets them, event 1 may spawn a unit and event 2 kills eligible units.
   */
  public static final void levelEvent(final int event, final int chance) {
    switch (MainCanvas.levelNumber) {
    case 8:
      if (event == 0) {
        GameWorld.counters[0] = 0;
        GameWorld.counters[1] = 1;
        GameWorld.counters[2] = 5 + App.nextInt() % 5;
        GameWorld.counters[3] = 0;
        return;
      }
      if (event == 2) {
        for (int i = 0; i < GameWorld.spriteCount; i++) {
          final Unit unit = GameWorld.spritePool[i];
          if ((unit.unitType != null)
              && (unit.unitType.category == 2)
              && (0 != (unit.plan.stateFlags & 0x80))
              && (0 == (unit.flags & 0x1010000))) {
            unit.kill(false);
          }
        }

        break;
      }
      if (event == 1) {
        // During a rest each event 1 counts down; the last step resets the spawns before the next
        // rest to 3 plus nextInt() % 5.
        if (GameWorld.counters[3] > 0) {
          GameWorld.counters[3]--;
          if (GameWorld.counters[3] == 0) {
            GameWorld.counters[2] = 3 + App.nextInt() % 5;
          }
          return;
        }
        // Random gate: skips when nextInt() % 100 exceeds chance.
        if (App.nextInt() % 100 > chance) {
          return;
        }
        if (GameWorld.counters[0] >= 3) {
          return;
        }
        Unit unit;
        // Up to four candidates come from the idle ring: object flagged 0x10000, stateFlags 0x80
        // set and 0x4000 clear.
        if ((unit = GameWorld.idleHead) != null) {
          int candidateCount = 0;
          final Unit candidates[] = new Unit[4];
          Unit next;
          int objectIndex;
          do {
            next = unit.plan.ringNext;
            objectIndex = unit.getObjectIndex();
            if ((0 != (MapRenderer.objectFlags[objectIndex] & 0x10000))
                && (0 == (unit.plan.stateFlags & 0x4000))
                && (0 != (unit.plan.stateFlags & 0x80))) {
              if (candidateCount == 4) {
                break;
              }
              candidates[candidateCount++] = unit;
            }
            unit = next;
          } while (next != GameWorld.idleHead);
          if (candidateCount == 0) {
            return;
          }
          GameWorld.counters[2]--;
          if (GameWorld.counters[2] == 0) {
            GameWorld.counters[3] = 8 + App.nextInt() % 5;
          }
          // Two fixed spawn cells, (1, 22) and (13, 24); one free of mask 64943 units is chosen,
          // at random when both are free, and nothing happens when neither is.
          final byte spawnCells[] = { 1, 22, 13, 24};
          final boolean free[] = { false, false};
          for (int i = 0; i < 2; i++) {
            if (findUnitAt(32 + (spawnCells[i * 2] << 6),
                32 + (spawnCells[i * 2 + 1] << 6), 64943) == null) {
              free[i] = true;
            }
          }

          final int spawn;
          if (free[0] && free[1]) {
            spawn = App.nextInt() & 1;
          } else if (free[0]) {
            spawn = 0;
          } else {
            if (!free[1]) {
              return;
            }
            spawn = 1;
          }

          final Unit chosen = candidates[App.nextInt() % candidateCount];
          // The chosen unit respawns at the cell centre and joins the awake ring without a cell
          // trigger. Example: cell (13, 24) gives (864, 1568).
          chosen.respawnAt(32 + (spawnCells[spawn * 2] << 6),
              32 + (spawnCells[spawn * 2 + 1] << 6),
              32);
          activateUnit(chosen, false, false);
          GameWorld.counters[0]++;
          spawnEffect(192, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex],
              MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex],
              MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex]);
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * Starts moving the block of four door edges around (fromX, fromY) toward (toX, toY) over
   * duration. The slot is the first free one, or else the busy one with the smallest frameTime -
   * startTime - duration below 100000; a reused busy slot is first snapped to its end.
   */
  public static final void startProjectile(final int fromX, final int fromY, final int toX, final int toY, final int duration,
      final boolean noWait) {
    int slot = -1;
    long best = 100000L;
    for (int i = 0; i < 10; i++) {
      final Projectile projectile = GameWorld.projectiles[i];
      if ((projectile.flags & 1) == 0) {
        slot = i;
        break;
      }
      final int overrun;
      if ((overrun = App.frameTime - projectile.startTime - projectile.duration) < best) {
        best = overrun;
        slot = i;
      }
    }

    if (slot < 0) {
      App
          .showErrorCode(38);
      return;
    }
    final Projectile projectile;
    if (((projectile = GameWorld.projectiles[slot]).flags & 1) != 0) {
      moveProjectile(projectile, projectile.endX, projectile.endY);
    } else {
      GameWorld.projectileCount++;
    }
    projectile.flags = 1;
    if (noWait) {
      projectile.flags |= 4;
    }
    projectile.cellX = fromX >> 6;
    projectile.cellY = fromY >> 6;
    projectile.startTime = App.frameTime;
    projectile.duration = duration;
    projectile.startX = fromX;
    projectile.startY = fromY;
    projectile.endX = toX;
    projectile.endY = toY;
    final boolean startVisible = MapRenderer.isTileVisible(
        projectile.cellX, projectile.cellY);
    final boolean endVisible = MapRenderer.isTileVisible(toX >> 6, toY >> 6);
    // Unless noWait, a projectile visible at its start or end cell counts as waiting, which keeps
    // projectilesIdle false.
    if ((projectile.flags & 4) == 0 && (startVisible || endVisible)) {
      projectile.flags |= 2;
      GameWorld.waitingProjectiles++;
    }
    int edgesFound = 0;
    // Finds the four door edges framing the start point, one per facing flag; each is stored by
    // its doorList position with both ends as offsets from the start, in segment slots 0 to 3 and
    // 4 to 7. Anything but four matches shows error 1 and returns.
    for (byte edge = 0; edge < MapRenderer.doorCount; edge++) {
      final int vertex = MapRenderer.doorList[0 + edge];
      final int midX = MapRenderer.vertexData[MapRenderer.vertexX0Offset
          + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
              + vertex] >> 1;
      final int midY = MapRenderer.vertexData[MapRenderer.vertexY0Offset
          + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
              + vertex] >> 1;
      if (0 != (MapRenderer.vertexFlags[vertex] & 2)) {
        // Bit 0x10 is cleared on each door vertex with flag 2 before matching.
        MapRenderer.vertexFlags[vertex] &= 0xffffffef;
        if (0 != (MapRenderer.vertexFlags[vertex] & 0x100)
            && midX == fromX && midY >= fromY && midY <= fromY + 32) {
          projectile.segmentIndex[2] = edge;
          projectile.segmentOffsets[2][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX0Offset
              + vertex] - fromX);
          projectile.segmentOffsets[2][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY0Offset
              + vertex] - fromY);
          projectile.segmentOffsets[6][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX1Offset
              + vertex] - fromX);
          projectile.segmentOffsets[6][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY1Offset
              + vertex] - fromY);
          edgesFound++;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x200)
            && midX == fromX && midY >= fromY - 32 && midY <= fromY) {
          projectile.segmentIndex[3] = edge;
          projectile.segmentOffsets[3][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX0Offset
              + vertex] - fromX);
          projectile.segmentOffsets[3][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY0Offset
              + vertex] - fromY);
          projectile.segmentOffsets[7][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX1Offset
              + vertex] - fromX);
          projectile.segmentOffsets[7][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY1Offset
              + vertex] - fromY);
          edgesFound++;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x400)
            && midX >= fromX - 32 && midX <= fromX && midY == fromY) {
          projectile.segmentIndex[1] = edge;
          projectile.segmentOffsets[1][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX0Offset
              + vertex] - fromX);
          projectile.segmentOffsets[1][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY0Offset
              + vertex] - fromY);
          projectile.segmentOffsets[5][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX1Offset
              + vertex] - fromX);
          projectile.segmentOffsets[5][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY1Offset
              + vertex] - fromY);
          edgesFound++;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x800)
            && midX <= fromX + 32 && midX >= fromX && midY == fromY) {
          projectile.segmentIndex[0] = edge;
          projectile.segmentOffsets[0][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX0Offset
              + vertex] - fromX);
          projectile.segmentOffsets[0][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY0Offset
              + vertex] - fromY);
          projectile.segmentOffsets[4][0] = (short) (MapRenderer.vertexData[MapRenderer.vertexX1Offset
              + vertex] - fromX);
          projectile.segmentOffsets[4][1] = (short) (MapRenderer.vertexData[MapRenderer.vertexY1Offset
              + vertex] - fromY);
          edgesFound++;
        }
      }
    }

    if (edgesFound != 4) {
      App
          .showErrorCode(1);
      return;
    }
    // Any other vertex with 0x10 whose midpoint lies on one of the four edge positions loses that
    // bit too.
    for (int vertex = 0; vertex < MapRenderer.vertexCount; vertex++) {
      if ((MapRenderer.vertexFlags[vertex] & 0x10) != 0) {
        final int midX = MapRenderer.vertexData[MapRenderer.vertexX0Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
                + vertex] >> 1;
        final int midY = MapRenderer.vertexData[MapRenderer.vertexY0Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
                + vertex] >> 1;
        if (midX == fromX && midY >= fromY && midY <= fromY + 32 || midX == fromX && midY >= fromY - 32
            && midY <= fromY || midX >= fromX - 32 && midX <= fromX && midY == fromY || midX <= fromX + 32
            && midX >= fromX && midY == fromY) {
          MapRenderer.vertexFlags[vertex] &= 0xffffffef;
        }
      }
    }

  }

  /**
   * Per-frame move of projectiles along a straight line with the same 0..255 progress as
   * updateMovers; finished ones snap to their end and are freed. Stores and returns how many still
   * move and recounts the waiting ones.
   */
  public static final int updateProjectiles() {
    if (0 == GameWorld.projectileCount) {
      return 0;
    }
    int moving = 0;
    GameWorld.waitingProjectiles = 0;
    for (int i = 0; i < 10; i++) {
      final Projectile projectile;
      if (((projectile = GameWorld.projectiles[i]).flags & 1) == 0) {
        continue;
      }
      int elapsed;
      if ((elapsed = App.frameTime - projectile.startTime) >= projectile.duration) {
        projectile.flags &= ~1;
        moveProjectile(projectile, projectile.endX, projectile.endY);
        continue;
      }
      if ((projectile.flags & 2) != 0) {
        GameWorld.waitingProjectiles++;
      }
      final int progress = (elapsed << 16) / (projectile.duration << 8);
      moveProjectile(projectile, projectile.startX
          + (progress * (projectile.endX - projectile.startX << 8) >> 16), projectile.startY
          + (progress * (projectile.endY - projectile.startY << 8) >> 16));
      moving++;
    }

    GameWorld.projectileCount = moving;
    MainCanvas.markDirty();
    return moving;
  }

  /**
   * Places the four edges of a projectile around (x, y). On entering a new cell the blocker moves
   * with it: it leaves the old cell, every unit in the new cell except slots 0 and 1 is killed
   * with a message, the new cell is marked, the edges move to its centre, and GameSession.pushBack
   * is called for the end cell.
   */
  private static final void moveProjectile(final Projectile projectile, final int x, final int y) {
    final int cellX = x >> 6;
    final int cellY = y >> 6;
    if (cellX != projectile.cellX || cellY != projectile.cellY) {
      final int oldCell = projectile.cellY * 32 + projectile.cellX;
      final int newCell = cellY * 32 + cellX;
      // If the old cell has no blocker, error 42 is shown and nothing moves.
      if (!cellHasBlocker(projectile.cellX, projectile.cellY)) {
        App
            .showErrorCode(42);
        return;
      }
      removeFromCell(projectile.cellX, projectile.cellY);
      MapRenderer.tileMap[oldCell] &= ~1;
      Unit unit = GameWorld.spriteGrid[newCell];
      Unit next;
      for (; unit != null; unit = next) {
        // next is read before kill, which may unlink the unit.
        next = unit.prevLink;
        if (unit == GameWorld.spritePool[0]
            || unit == GameWorld.spritePool[1]) {
          continue;
        }
        TextFormatter.setPattern(StringResources.getString98());
        TextFormatter.addArg(unit.describeTarget());
        TextFormatter.format(MessageOverlay.nextMessageBuffer());
        MessageOverlay.commitMessage();
        if (unit.unitType.category == 2) {
          // Category 2 units get stateFlags bit 4, and every unit gets 0x10000, before kill.
          unit.plan.stateFlags |= 4;
        }
        unit.flags |= 0x10000;
        unit.kill(true);
      }

      // A blocker already in the new cell stops the move here with error 42, before the cell is
      // marked.
      if (cellHasBlocker(cellX, cellY)) {
        App
            .showErrorCode(42);
        return;
      }
      markCell(cellX, cellY);
      MapRenderer.tileMap[newCell] |= 1;
      MapRenderer.moveDoor(projectile.segmentIndex[2], cellX * 64 + 32,
          cellY * 64 + 32);
      MapRenderer.moveDoor(projectile.segmentIndex[3], cellX * 64 + 32,
          cellY * 64 + 32);
      MapRenderer.moveDoor(projectile.segmentIndex[1], cellX * 64 + 32,
          cellY * 64 + 32);
      MapRenderer.moveDoor(projectile.segmentIndex[0], cellX * 64 + 32,
          cellY * 64 + 32);
      GameSession.pushBack(projectile.endX >> 6, projectile.endY >> 6,
          projectile.endX - projectile.startX,
          projectile.endY - projectile.startY);
    }
    // Every call rewrites both ends of all four edges from the stored offsets, so the block moves
    // smoothly between cell changes.
    for (int i = 0; i < 4; i++) {
      final int vertex = MapRenderer.doorList[0 + projectile.segmentIndex[i]];
      MapRenderer.vertexData[MapRenderer.vertexX0Offset
          + vertex] = (short) (x + projectile.segmentOffsets[i][0]);
      MapRenderer.vertexData[MapRenderer.vertexY0Offset
          + vertex] = (short) (y + projectile.segmentOffsets[i][1]);
      MapRenderer.vertexData[MapRenderer.vertexX1Offset
          + vertex] = (short) (x + projectile.segmentOffsets[4 + i][0]);
      MapRenderer.vertexData[MapRenderer.vertexY1Offset
          + vertex] = (short) (y + projectile.segmentOffsets[4 + i][1]);
    }

    projectile.cellX = cellX;
    projectile.cellY = cellY;
  }

  public static final boolean stopProjectiles() {
    return cancelProjectiles(false);
  }

  /**
   * Without force it returns false while any projectile is waiting; otherwise active projectiles
   * snap to their ends, except that without force noWait ones (flag 4) keep running and stay
   * counted.
   */
  private static final boolean cancelProjectiles(final boolean force) {
    if (!force && !projectilesIdle()) {
      return false;
    }
    GameWorld.projectileCount = 0;
    GameWorld.waitingProjectiles = 0;
    for (int i = 0; i < 10; i++) {
      Projectile projectile;
      if (((projectile = GameWorld.projectiles[i]).flags & 1) == 0) {
        continue;
      }
      if ((projectile.flags & 4) != 0 && !force) {
        GameWorld.projectileCount++;
        continue;
      }
      projectile.flags &= ~1;
      moveProjectile(projectile, projectile.endX, projectile.endY);
    }

    return true;
  }

  /**
   * Claims the first free mover for the object; all 16 busy gives error 36 and null.
   */
  public static final ActorState allocMover(
      final ScriptContext behavior, final int objectIndex) {
    int i;
    for (i = 0; i < 16; i++) {
      final ActorState mover;
      if ((mover = GameWorld.movers[i]).index == 0) {
        mover.index = objectIndex + 1;
        mover.behavior = behavior;
        GameWorld.moverCount++;
        return mover;
      }
    }

    if (i == 16) {
      App.showErrorCode(36);
    }
    return null;
  }

  private static final void releaseMover(final ActorState mover) {
    mover.index = 0;
    GameWorld.moverCount--;
  }

  /**
   * Polls each taken agent with the frame time and frees it unless it is still suspended, meaning
   * result 2 with depth above 0.
   */
  public static final void updateAgents() {
    if (GameWorld.agentCount == 0) {
      return;
    }
    for (int i = 0; i < 20; i++) {
      final ScriptContext agent;
      if ((agent = GameWorld.agents[i]).paused) {
        agent.checkTimeout(App.frameTime);

        if (agent.result != 2 || agent.depth == 0) {
          releaseAgent(agent);
        }
      }
    }
  }

  /**
   * Takes the first free agent, resets it and marks it taken; all 20 busy gives error 40 and null.
   */
  public static final ScriptContext allocAgent() {
    for (int i = 0; i < 20; i++) {
      final ScriptContext agent;
      if (!(agent = GameWorld.agents[i]).paused) {
        agent.reset();
        agent.paused = true;
        GameWorld.agentCount++;
        return agent;
      }
    }
    App
        .showErrorCode(40);
    return null;
  }

  private static final void releaseAgent(final ScriptContext agent) {
    agent.paused = false;
    GameWorld.agentCount--;
  }

  public static final boolean isTrackPlaying() {
    if (GameWorld.trackReady && GameWorld.activeTrack != null) {
      return true;
    }
    return false;
  }

  /**
   * Builds a header and a body in the two alternating text buffers and shows both, then shows a
   * fixed set of hints and table hints with false, between saveHints and restoreHints.
   */
  public static final void showLevelSummary() {
    GameSession.saveHints();
    final StringBuffer header = MainCanvas.textBuffers[MainCanvas.textIndex];
    // Advancing the index modulo 2 gives the header and body separate buffers.
    MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
    header.setLength(0);
    TextFormatter.setPattern(
        StringResources.getString218());
    TextFormatter.addArg(
        GameWorld.levelTitles[MapRenderer.levelIndex
            - 1]);
    TextFormatter.addArg(
        GameWorld.levelNames[MapRenderer.levelIndex
            - 1]);
    TextFormatter.addIntArg(12345);
    TextFormatter.format(header);
    MainCanvas.showTextBuffer(header, 0);
    final StringBuffer body = MainCanvas.textBuffers[MainCanvas.textIndex];
    MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
    body.setLength(0);
    TextFormatter.setPattern(StringResources.getString148());
    TextFormatter.addIntArg(0);
    TextFormatter.format(body);
    TextFormatter.setPattern(StringResources.getString152());
    TextFormatter.addIntArg(0);
    TextFormatter.format(body);
    TextFormatter.setPattern(StringResources.getString115());
    TextFormatter.addIntArg(0);
    TextFormatter.format(body);
    TextFormatter.setPattern(StringResources.getString177());
    TextFormatter.addIntArg(0);
    TextFormatter.format(body);
    TextFormatter.setPattern(StringResources.getSummaryPattern());
    TextFormatter.addIntArg(0);
    TextFormatter.format(body);
    body.append(
        StringResources.getString141());
    MainCanvas.showTextBuffer(body, 0);
    GameSession.showHint(0, false);
    GameSession.showHint(3, false);
    GameSession.showHint(19, false);
    GameSession.showHint(4, false);
    GameSession.showHint(11, false);
    GameSession.showHint(18, false);
    GameSession.showHint(13, false);
    GameSession.showHint(14, false);
    GameSession.showHint(20, false);
    GameSession.showHint(9, false);
    GameSession.showHint(8, false);
    GameSession.showHint(5, false);
    GameSession.showHint(10, false);
    for (int i = 0; i < 13; i++) {
      GameSession.showTableHint(i, false, 0);
    }

    for (int j = 1; j < 9; j++) {
      GameSession.showTableHint(j, false, 1);
    }

    for (int k = 1; k < 11; k++) {
      GameSession.showTableHint(k, false, 2);
    }

    for (int l = 0; l < 4; l++) {
      GameSession.showTableHint(l, false, 3);
    }

    GameSession.restoreHints();
  }

  public static boolean skipAnim = false;

  public static int dialogIndex = 0;

  /**
   * Steps through dialog: below MapRenderer.spriteCount commands run on a temporary agent until
   * one returns nonzero; after that come three description pages from records 21 to 23 of (7, 7),
   * one fixed text, and finally track 7 plays on each call without advancing.
   */
  public static final void advanceDialog() {
    if (dialogIndex >= MapRenderer.spriteCount) {
      if (dialogIndex - MapRenderer.spriteCount < 3) {
        final StringBuffer text = MainCanvas.textBuffers[MainCanvas.textIndex];
        MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
        text.setLength(0);
        final LabelRecord record = ResourceTable.findEntry(7, 7,
            21 + dialogIndex
                - MapRenderer.spriteCount);
        text.setLength(0);
        text.append(record.getDescription());
        MainCanvas.showDialog(null, text, 1, 0);
      } else if (dialogIndex - MapRenderer.spriteCount < 4) {
        MainCanvas.showDialog(null,
            StringResources.getStringBuffer7(), 3, 0);
      } else {
        SoundPlayer.playTrack(7, 0);

        return;
      }
      dialogIndex++;
      return;
    }
    // Example: commands 4 and 5 returning 0 and command 6 returning 1 run all three and leave
    // dialogIndex at 7.
    final ScriptContext agent = allocAgent();
    int result;
    do {
      result = agent.executeCommand(dialogIndex);
      dialogIndex++;
    } while (dialogIndex < MapRenderer.spriteCount && result == 0);

    releaseAgent(agent);
  }

  /**
   * Runs the cell's script without letting it pause.
   */
  public static final int checkCell(final int cellX, final int cellY, final int event) {
    return runCellScript(cellX, cellY, event, false);
  }

  /**
   * Only cells with tile bit 8 have a script; the agent is kept when activateCell returns 2 and
   * freed otherwise, and updateAgents polls a kept one later.
   */
  public static final int runCellScript(final int cellX, final int cellY, final int event,
      final boolean pauseable) {
    if (cellX < 0 || cellX >= 32 || cellY < 0 || cellY >= 32) {
      return 0;
    }
    if ((MapRenderer.tileMap[cellY * 32 + cellX] & 8) == 0) {
      return 0;
    } else {
      ScriptContext agent;
      int result;
      // The result of activateCell is returned to the caller unchanged.
      if ((result = (agent = allocAgent()).activateCell(cellX, cellY, event, pauseable)) != 2) {
        releaseAgent(agent);
      }
      return result;
    }
  }

  /**
   * Restores where each door-edge block stood: one x, y byte pair is read the first time a framed
   * cell is met, in the same edge order writeCells used, and each edge is shifted by the cell
   * difference and moved to the target centre.
   */
  private static final void readCells(final DataInputStream in) {
    try {
      short targets[] = new short[1024];
      for (int i = 0; i < targets.length; i++) {
        targets[i] = -1;
      }
      // Projectiles are snapped to their ends first so edge positions describe settled blocks.
      cancelProjectiles(true);
      for (byte edge = 0; edge < MapRenderer.doorCount; edge++) {
        final int vertex = MapRenderer.doorList[0 + edge];
        int x = MapRenderer.vertexData[MapRenderer.vertexX0Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
                + vertex] >> 1;
        int y = MapRenderer.vertexData[MapRenderer.vertexY0Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
                + vertex] >> 1;
        // The facing flag leads from the edge midpoint back to the centre of the cell it frames,
        // 32 units away.
        if (0 != (MapRenderer.vertexFlags[vertex] & 0x100)) {
          y -= 32;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x200)) {
          y += 32;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x400)) {
          x += 32;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x800)) {
          x -= 32;
        }
        final int cellX = x >> 6;
        final int cellY = y >> 6;
        final int cell = cellX + cellY * 32;
        if (targets[cell] == -1) {
          targets[cell] = (short) (in.readByte() + in.readByte() * 32);

        }
        final int targetX = targets[cell] % 32;
        final int targetY = targets[cell] / 32;
        // Example: an edge framing cell (3, 4) with saved target (5, 4) moves 128 units in x.
        final int dx = targetX - cellX << 6;
        final int dy = targetY - cellY << 6;
        MapRenderer.vertexData[MapRenderer.vertexX0Offset + vertex] += dx;
        MapRenderer.vertexData[MapRenderer.vertexX1Offset + vertex] += dx;
        MapRenderer.vertexData[MapRenderer.vertexY0Offset + vertex] += dy;
        MapRenderer.vertexData[MapRenderer.vertexY1Offset + vertex] += dy;
        MapRenderer.moveDoor(edge, 32 + (targetX << 6), 32 + (targetY << 6));
        // A block that moved leaves its old cell, so that cell's blocker is removed.
        if ((targetX != cellX || targetY != cellY) && cellHasBlocker(cellX, cellY)) {
          removeFromCell(cellX, cellY);
        }
      }

      // Every cell framed by all four edges (sides 15) then gets a blocker if it has none; one to
      // three edges shows error 30.
      for (int cell = 0; cell < 1024; cell++) {
        final int centerX = cell % 32 * 64 + 32;
        final int centerY = cell / 32 * 64 + 32;
        int found = 0;
        int sides = 0;
        for (int edge = 0; edge < MapRenderer.doorCount; edge++) {
          final int vertex = MapRenderer.doorList[0 + edge];
          final int midX = MapRenderer.vertexData[MapRenderer.vertexX0Offset
              + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
                  + vertex] >> 1;
          final int midY = MapRenderer.vertexData[MapRenderer.vertexY0Offset
              + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
                  + vertex] >> 1;
          if (0 != (MapRenderer.vertexFlags[vertex] & 0x100) && midX == centerX && midY >= centerY && midY <= centerY + 32) {
            sides |= 4;
            found++;
          } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x200) && midX == centerX && midY >= centerY - 32 && midY <= centerY) {
            sides |= 8;
            found++;
          } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x400) && midX >= centerX - 32 && midX <= centerX && midY == centerY) {
            sides |= 2;
            found++;
          } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x800) && midX <= centerX + 32 && midX >= centerX && midY == centerY) {
            sides |= 1;
            found++;
          }
        }

        if (found != 0 && found != 4) {
          App
              .showErrorCode(30);
        }
        if (sides == 15 && !cellHasBlocker(cell % 32, cell / 32)) {
          markCell(cell % 32, cell / 32);
        }
      }

      return;
    } catch (final IOException e) {
      App.reportError(e, 22);
    }
  }

  /**
   * For each door edge in order, writes the cell it frames as an x then a y byte, once per cell;
   * readCells depends on this order.
   */
  private static final void writeCells(
      final DataOutputStream out) {
    try {
      boolean written[] = new boolean[1024];
      cancelProjectiles(true);
      for (int i = 0; i < written.length; i++) {
        written[i] = false;
      }

      for (int edge = 0; edge < MapRenderer.doorCount; edge++) {
        final int vertex = MapRenderer.doorList[0 + edge];
        int x = MapRenderer.vertexData[MapRenderer.vertexX1Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexX0Offset
                + vertex] >> 1;
        int y = MapRenderer.vertexData[MapRenderer.vertexY1Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexY0Offset
                + vertex] >> 1;
        if (0 != (MapRenderer.vertexFlags[vertex] & 0x100)) {
          y -= 32;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x200)) {
          y += 32;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x400)) {
          x += 32;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x800)) {
          x -= 32;
        }
        final int cellX = x >> 6;
        final int cellY = y >> 6;
        if (!written[cellY * 32 + cellX]) {
          written[cellY * 32 + cellX] = true;
          out.writeByte((byte) cellX);
          out.writeByte((byte) cellY);
        }
      }

    } catch (final IOException e) {
      App.reportError(e, 45);
    }
  }

  /**
   * Empties the grid list and tile bit 1 of every cell framed by four door edges, removing
   * blockers placed by loadLevel before readCells places them from the save; one to three edges
   * shows error 55.
   */
  private static final void buildCellMarks() {
    for (int cell = 0; cell < 1024; cell++) {
      final int centerX = cell % 32 * 64 + 32;
      final int centerY = cell / 32 * 64 + 32;
      int found = 0;
      int sides = 0;
      for (int edge = 0; edge < MapRenderer.doorCount; edge++) {
        final int vertex = MapRenderer.doorList[0 + edge];
        final int midX = MapRenderer.vertexData[MapRenderer.vertexX0Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexX1Offset
                + vertex] >> 1;
        final int midY = MapRenderer.vertexData[MapRenderer.vertexY0Offset
            + vertex] + MapRenderer.vertexData[MapRenderer.vertexY1Offset
                + vertex] >> 1;
        if (0 != (MapRenderer.vertexFlags[vertex] & 0x100) && midX == centerX && midY >= centerY && midY <= centerY + 32) {
          sides |= 4;
          found++;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x200) && midX == centerX && midY >= centerY - 32 && midY <= centerY) {
          sides |= 8;
          found++;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x400) && midX >= centerX - 32 && midX <= centerX && midY == centerY) {
          sides |= 2;
          found++;
        } else if (0 != (MapRenderer.vertexFlags[vertex] & 0x800) && midX <= centerX + 32 && midX >= centerX && midY == centerY) {
          sides |= 1;
          found++;
        }
      }

      if (found != 0 && found != 4) {
        App
            .showErrorCode(55);
      }
      if (sides == 15) {
        GameWorld.spriteGrid[cell] = null;
        MapRenderer.tileMap[cell] &= ~1;
      }
    }

  }

  /**
   * A count, then per sprite a short whose low 8 bits are the pool slot, followed by that unit's
   * state read under the mask.
   */
  private static final void readSprites(final DataInputStream in) {
    try {
      final short count = in.readShort();
      for (int i = 0; i < count; i++) {
        final short mask = in.readShort();
        final Unit unit = GameWorld.spritePool[mask & 0xff];
        unit.readState(in, mask);
      }

    } catch (final IOException e) {
      App.reportError(e, 19);
    }
  }

  /**
   * Units whose syncMask is -1 are left out; masks are gathered first so the count can precede
   * them.
   */
  private static final void writeSprites(
      final DataOutputStream out, final boolean forced) {
    try {
      short masks[] = new short[275];
      short count = 0;
      for (int i = 0; i < GameWorld.spriteCount; i++) {
        final Unit unit = GameWorld.spritePool[i];
        final int mask;
        if ((mask = unit.syncMask(forced)) != -1) {
          masks[count++] = (short) mask;
        }
      }

      out.writeShort(count);
      for (int i = 0; i < count; i++) {
        final short mask = masks[i];
        final Unit unit = GameWorld.spritePool[mask & 0xff];
        out.writeShort(mask);
        unit.writeState(out, mask);
      }

    } catch (final IOException e) {
      App.reportError(e, 44);
    }
  }

  /**
   * Acts only on a point in the cursor's row or column, not the cursor cell, and only along the
   * current move direction. Example: moveX -1 with dx 64 returns at once.
   */
  public static final void handleTouch(final int action, final int x, final int y,
      final int argb) {
    final int dx = x - MainCanvas.cursorX;
    final int dy = y - MainCanvas.cursorY;
    if (dx != 0 && dy != 0 || dx == 0 && dy == 0) {
      return;
    }
    if (MainCanvas.moveX < 0 && dx >= 0 || MainCanvas.moveX > 0 && dx <= 0
        || MainCanvas.moveY < 0 && dy >= 0 || MainCanvas.moveY > 0
        && dy <= 0) {
      return;
    }
    // Distance is tileDistance of the squared offset; action 0 stops movement and flashes, 1
    // tints, anything else shows error 50.
    final int distance = BattleState.tileDistance(dx * dx + dy * dy);
    switch (action) {
    case 0:
      GameSession.moveEnabled = false;
      BattleState.flash(distance, argb, 30);
      return;

    case 1:
      BattleState.setTint(argb);
      return;

    default:
      App
          .showErrorCode(50);
      return;
    }
  }

  /**
   * True when a queued unit sharing a row or column with the cell has the cell strictly between
   * itself and the player on that axis; weapons 21, 37, 36 and 19 are ignored. Example: player
   * (10, 5), unit (4, 5), cell (7, 5) lies between 4 and 10, so true.
   */
  public static final boolean isPathBlocked(final int cellX, final int cellY) {
    final int playerCellX = MainCanvas.cursorX >> 6;
    final int playerCellY = MainCanvas.cursorY >> 6;
    if (cellX != playerCellX && cellY != playerCellY) {
      return false;
    }
    for (Unit unit = GameWorld.actionQueue; unit != null; unit = unit.plan.queueNext) {
      final int attack = unit.plan.stats.weapon;
      if ((attack != 21)
          && (attack != 37)
          && (attack != 36)
          && (attack != 19)) {
        final int unitCellX = unit.plan.destX >> 6;
        final int unitCellY = unit.plan.destY >> 6;
        if (unitCellX == cellX || unitCellY == cellY) {
          if (unitCellX != playerCellX) {
            int low = 0;
            int high = 0;
            if (unitCellX < playerCellX) {
              low = unitCellX;
              high = playerCellX;
            } else if (unitCellX > playerCellX) {
              low = playerCellX;
              high = unitCellX;
            }
            if (cellX > low && cellX < high) {
              return true;
            }
          }
          if (unitCellY != playerCellY) {
            int low = 0;
            int high = 0;
            if (unitCellY < playerCellY) {
              low = unitCellY;
              high = playerCellY;
            } else if (unitCellY > playerCellY) {
              low = playerCellY;
              high = unitCellY;
            }
            if (cellY > low && cellY < high) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }
}
