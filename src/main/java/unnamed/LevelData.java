/*
 * Loads a level's path geometry and map data from two streams, then drives wave spawning and
 * answers movement queries against that geometry. Each path entry has a type code and a left and a
 * right PointTrack: findTarget uses the tracks' link kinds to pick a point to head for between
 * entries, and findStop uses the tracks' points to clamp a position to an entry's bounds. update
 * reads and advances waveIndex, which findStop also checks on stage 7, and it works through each
 * wave's layers before moving to the next wave or requesting the next stage. The constructor
 * swallows read errors, so fields past a failed read keep their defaults.
 */
package unnamed;

import app.Game;

import java.io.DataInputStream;

public final class LevelData
{
  /**
   * Used only by findStop, whose outer edge clamp reads its layerWidth.
   */
  public TileLayer        stage;
  /**
   * Sizes types, leftLines and rightLines, so every entry id passed to findTarget or findStop must
   * be below it.
   */
  private int            entryCount;
  /**
   * Per-entry type code: findStop handles 1 and 0, 3, 4, 5 and returns null for others, while
   * findTarget tests for 1 and 2.
   */
  public byte[]          types;
  public PointTrack[]    leftLines;
  public PointTrack[]    rightLines;
  public MapHeader[]           waves;
  /**
   * Read as a signed byte; update treats waveCount - 1 as the last wave's index.
   */
  private byte           waveCount;
  /**
   * Current wave, starting at 0 and advanced only by update, which also requires it to equal both
   * the player's zone and lastZone.
   */
  public byte           waveIndex;
  public short           startX;
  public short           startY;
  public short           startSegment;
  private Mark[]             marks;
  /**
   * Keeps the clear jingle from starting twice; update clears it again when it requests the next
   * stage or menu.
   */
  private boolean        clearSoundPlayed;

  /**
   * The path stream holds a count byte, then per entry a type byte and two PointTracks. The map
   * stream holds the start x, y and segment, the marks and then the waves, in that order.
   */
  public LevelData(TileLayer stage, DataInputStream pathStream, DataInputStream mapStream) {
    // A failed read or a negative count byte (array creation throws) is caught and printed,
    // leaving the later fields null or zero.
    try {
      this.stage = stage;
      this.entryCount = pathStream.readByte();
      this.types = new byte[this.entryCount];
      this.leftLines = new PointTrack[this.entryCount];
      this.rightLines = new PointTrack[this.entryCount];
      // Each entry is read as type byte, left track, then right track, so PointTrack must consume
      // exactly its own bytes for the next entry to line up.
      for (int i = 0; i < this.entryCount; i++) {
        this.types[i] = pathStream.readByte();
        this.leftLines[i] = new PointTrack(pathStream);
        this.rightLines[i] = new PointTrack(pathStream);
      }
      this.startX = mapStream.readShort();
      this.startY = mapStream.readShort();
      // Only one byte is stored for the start segment, widened to short with sign.
      this.startSegment = mapStream.readByte();
      byte count = mapStream.readByte();
      this.marks = new Mark[count];
      for (int i = 0; i < count; i++) {
        this.marks[i] = new Mark();
        this.marks[i].id = mapStream.readByte();
        this.marks[i].health = mapStream.readByte();
        this.marks[i].values[0] = mapStream.readByte();
        this.marks[i].values[1] = mapStream.readByte();
        this.marks[i].values[2] = mapStream.readByte();
        this.marks[i].values[3] = mapStream.readByte();
        this.marks[i].values[4] = mapStream.readByte();
      }
      this.waveCount = mapStream.readByte();
      this.waves = new MapHeader[this.waveCount];
      for (int i = 0; i < this.waveCount; i++) {
        this.waves[i] = new MapHeader(mapStream);
      }
      this.waveIndex = 0;
      this.clearSoundPlayed = false;
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns a point to head for when moving from entry curId towards entry targetId, with side set
   * from the link's shape, or null when no link leads from curId either to targetId or to the
   * neighbouring entry towards it. Stages 8 and 5 return fixed points for some id pairs before any
   * search.
   */
  public final Point findTarget(int curId, int targetId) {
    if (Game.stageId == 8 && curId == 1) {
      if (targetId == 0) {
        Point p = new Point(438, 115);
        p.side = 0;
        return p;
      } else if (targetId == 2) {
        Point p = new Point(506, 166);
        p.side = 0;
        return p;
      }
    }
    if (Game.stageId == 5 && targetId > curId) {
      if (curId == 16) {
        Point p = new Point(1040, 169);
        p.side = 2;
        return p;
      } else if (curId == 18) {
        Point p = new Point(1110, 137);
        p.side = 2;
        return p;
      } else if (curId == 19) {
        Point p = new Point(1215, 121);
        p.side = 1;
        return p;
      } else if (curId == 20) {
        Point p = new Point(1175, 105);
        p.side = 1;
        return p;
      } else if (curId == 21) {
        Point p = new Point(1130, 89);
        p.side = 2;
        return p;
      }
    }
    if (Game.stageId == 5 && (targetId == 16 || targetId == 18 || targetId == 19) && curId == 22) {
      return new Point(1000, 56);
    }
    PointTrack track = null;
    byte linkIndex = 0;
    int far =0;
    // The right-line scan runs after the left one, so a match on the right wins and, within one
    // track, the last matching index wins; far is 1 for a left link and -1 for a right one.
    for (byte i = 0; i < this.leftLines[curId].count-1; i++) {
      if (this.leftLines[curId].kinds[i] == targetId) {
        track = this.leftLines[curId];
        linkIndex = i;
        far = 1;
      }
    }
    for (byte i = 0; i < this.rightLines[curId].count-1; i++) {
      if (this.rightLines[curId].kinds[i] == targetId) {
        track = this.rightLines[curId];
        linkIndex = i;
        far = -1;
      }
    }
    // Only one step is tried: curId 5 and targetId 9 look for a link to 6, and targetId 2 looks
    // for 4. Equal ids fall into the else branch and look for curId + 1.
    if (track == null) {
      // no direct link: look for the neighbouring entry towards the target
      int lookId = curId;
      if (curId - targetId > 0) {
        lookId--;
      } else {
        lookId++;
      }

      for (byte i = 0; i < this.leftLines[curId].count-1; i++) {
        if (this.leftLines[curId].kinds[i] == lookId) {
          track = this.leftLines[curId];
          linkIndex = i;
          far = 1;
        }
      }
      for (byte i = 0; i < this.rightLines[curId].count-1; i++) {
        if (this.rightLines[curId].kinds[i] == lookId) {
          track = this.rightLines[curId];
          linkIndex = i;
          far = -1;
        }
      }
    }
    if (track == null) {
      return null;
    }
    // On a type 1 entry, unless the target is type 2, the link's start point is used. The first
    // link forces far to -1 and the link at xs.length - 2 forces it to 1.
    if (this.types[curId] == 1 && this.types[targetId] != 2) {
      if (linkIndex == 0) {
        far = -1;
      } else if (linkIndex == track.xs.length - 2) {
        far = 1;
      }
      Point marks = new Point(track.xs[linkIndex], track.ys[linkIndex]);
      // A negative length moves the point 25 away according to far, a non-zero offset moves it 5
      // against the offset's sign, and a flat link moves x by 5 along far and, when the linked
      // entry is type 2, y by 5 against far.
      if (track.lengths[linkIndex] < 0) {
        if (far == 1) {
          marks.posX -= 25;
          marks.side = 2;
        } else {
          marks.posX += 25;
          marks.side = 1;
        }
      } else if (track.offsets[linkIndex] > 0) {
        marks.posX -= 5;
        marks.side = 2;
      } else if (track.offsets[linkIndex] < 0) {
        marks.posX += 5;
        marks.side = 1;
      } else {
        if (far == 1) {
          marks.posX += 5;
        } else {
          marks.posX -= 5;
        }

        if (this.types[track.kinds[linkIndex]] == 2) {
          if (far == 1) {
            marks.posY -= 5;
          } else {
            marks.posY += 5;
          }
        }
      }
      return marks;
    } else {
      // Shift binds looser than minus, so each axis adds half the segment length: xs 100 and 140,
      // ys 50 and 60 with far 1 give (120, 54). The arithmetic shift rounds down, so a -41 step
      // adds -21.
      Point marks = new Point(track.xs[linkIndex] + (track.xs[linkIndex + 1] - track.xs[linkIndex] >> 1), track.ys[linkIndex] + (track.ys[linkIndex + 1] - track.ys[linkIndex] >> 1) - far);
      if (track.lengths[linkIndex] < 0) {
        if (far == 1) {
          marks.posX -= 25;
          marks.side = 2;
        } else {
          marks.posX += 25;
          marks.side = 1;
        }
      } else if (track.offsets[linkIndex] > 0) {
        marks.posX -= 5;
        marks.side = 2;
      } else if (track.offsets[linkIndex] < 0) {
        marks.posX += 5;
        marks.side = 1;
      } else {
        if (far == 1) {
          marks.posX += 5;
        } else {
          marks.posX -= 5;
        }

        if (this.types[track.kinds[linkIndex]] == 2) {
          if (far == 1) {
            marks.posY -= 5;
          } else {
            marks.posY += 5;
          }
        }
      }
      return marks;
    }
  }

  /**
   * Does nothing while two actors stand, while the player's zone or lastZone differs from
   * waveIndex, or while the stage 2 helicopter flies on wave 3; otherwise it works on the current
   * wave's current layer, or on the finished wave.
   */
  public final void update() {
    try {
      if (Game.actorCount == 2 || this.waveIndex != Game.player.zone || this.waveIndex != Game.player.lastZone || (Game.stageId == 2 && this.waveIndex == 3 && Game.heliFlying)) {
        return;
      }
      if (this.waves[this.waveIndex].currentLayer < this.waves[this.waveIndex].layerCount) {
        byte layer = this.waves[this.waveIndex].currentLayer;
        // These stage-specific animation states are set only while the layer still has enemies
        // left to spawn.
        if (Game.stageId == 1 && this.waveIndex == 3 && this.waves[waveIndex].nextPart < this.waves[waveIndex].partCounts[layer]) {
          if (layer == 0) {
            Game.animations[0].setState((byte) 1);
          }
          if (layer == 1) {
            Game.animations[1].setState((byte) 1);
          }
        }
        if (Game.stageId == 4 && this.waveIndex == 2 && this.waves[waveIndex].nextPart < this.waves[waveIndex].partCounts[layer]) {
          if (layer == 2) {
            Game.animations[2].setState((byte) 5);
          }
        }
        if (Game.stageId == 5 && this.waveIndex == 4 && this.waves[waveIndex].nextPart < this.waves[waveIndex].partCounts[layer]) {
          Game.animations[0].setState((byte) 1);
        }
        // Spawns every remaining enemy of the layer in one call, unless the train runs or two
        // enemies stand first. In that case it resumes from nextPart on a later call.
        while (!Game.trainRunning && Game.actorCount< 2 && this.waves[waveIndex].nextPart < this.waves[waveIndex].partCounts[layer]) {
          byte part = this.waves[waveIndex].nextPart;
          int spawnX;
          // -1 spawns left of the camera, -2 right of the visible area
          if ((spawnX = this.waves[waveIndex].offsetsX[layer][part]) == -1) {
            spawnX = Game.cameraX - 20;
          } else if (spawnX == -2) {
            spawnX = Game.cameraX + Game.toLogicalWidth(128) + 20;
          }
          Game.spawnActor(spawnX, this.waves[waveIndex].offsetsY[layer][part], this.waves[waveIndex].segments[layer][part], this.waves[waveIndex].kinds[layer][part], this.waves[waveIndex].heldItems[layer][part]);
          this.waves[waveIndex].nextPart++;
        }
        // A layer is finished once all its enemies are spawned and none is left standing. The item
        // table is then wiped and the next layer begins on the next call.
        if (this.waves[waveIndex].nextPart == this.waves[waveIndex].partCounts[layer] && Game.actorCount == 0) {
          for (int i = 0; i < Game.itemCount; i++) {
            Game.items[i] = null;
          }
          Game.itemCount = 0;
          Game.player.target = null;
          this.waves[waveIndex].currentLayer++;
          this.waves[waveIndex].nextPart = 0;
          // From here the spawn loop stops while trainRunning stays true.
          if (Game.stageId == 5 && this.waveIndex == 5 && this.waves[waveIndex].currentLayer == 1) {
            Game.trainRunning = true;
          }
        }
      } else {
        // Reached once every layer of the wave is done. The last wave, and every wave on stage 7,
        // takes this branch and returns without advancing waveIndex.
        if (this.waveIndex >= this.waveCount-1 || Game.stageId == 7) {
          if (Game.stageId == 7) {
            if (this.waveIndex == 1) {
              Game.animations[6].setState((byte) 3);
            }
            if (this.waveIndex == 3) {
              Game.animations[8].setState((byte) 3);
            }
            // A pendingLevel and pendingMenu of -1 mean no transition is queued yet, so each of
            // these checks requests only one transition.
            if (this.waveIndex == 4 && Game.actorCount == 0 && (Game.pendingLevel == -1) && (Game.pendingMenu == -1)) {
              if (Game.selectedSkill == 1) {
                Game.pendingMenu = 112;
                Game.maxSkillIndex = 2;
                Game.gameSaved = false;
                Game.requestTransition();
              } else {
                Game.pendingLevel = (byte)(Game.stageId + 1);
                Game.requestTransition();
              }
            }
          }
          // Stage 2 starts the jingle directly here and marks clearSoundPlayed.
          if (Game.stageId == 2 && Game.player.posX > Game.heliPadX && Game.heliY != Game.heliMinY && !Game.heliShaking) {
            Game.heliShaking = true;
            clearSoundPlayed = true;
            Game.playMusic("/sfx/clear.mid", 1);
          }
          // The jingle starts once; later calls only wait for MusicPlayer to report nothing
          // playing before requesting the menu or the next stage.
          if ((Game.stageId == 1 || Game.stageId == 3 || Game.stageId == 5 || Game.stageId == 8 || Game.stageId == 9 || Game.stageId == 11) && Game.pendingLevel == -1 && Game.pendingMenu == -1) {
            if (Game.stageId == 3) {
              Game.doorOpen = false;
            }
            if (!clearSoundPlayed) {
              clearSoundPlayed = true;
              Game.playMusic("/sfx/clear.mid", 1);
              if (Game.stageId == 8 || Game.stageId == 11) {
                Game.playMusic(null, 0);
              }
            }
            // move on once the clear jingle has finished
            if (MusicPlayer.getPlayingId() == null) {
              // Stage 5 on skill 0 opens menu 112 and raises maxSkillIndex to at least 1 without
              // lowering it.
              if (Game.stageId == 5 && Game.selectedSkill == 0) {
                Game.pendingMenu = 112;
                if (Game.maxSkillIndex < 1) {
                  Game.maxSkillIndex = 1;
                }
                Game.gameSaved = false;
                Game.requestTransition();
                clearSoundPlayed = false;
              } else {
                Game.pendingLevel = (byte) (Game.stageId + 1);
                Game.requestTransition();
                clearSoundPlayed = false;
              }
            }
          }
          // Stage 12 runs these steps on every call that reaches this point, since no flag guards
          // them.
          if (Game.stageId == 12) {
            Game.playMusic("/sfx/endgame.mid", -1);
            Game.screen = new MessageView((byte)Game.levelIds[10]);
            Game.currentLevelId = Game.levelIds[10];
            Game.currentDifficulty = Game.levelDifficulty[10];
          }
          return;
        }
        // Stage 4 wave 0 sets riverJump instead of showing the marker, and stage 4 wave 2 returns
        // before the increment, so waveIndex stays 2 there.
        if (!(Game.stageId == 4 && this.waveIndex == 0)) {
          Game.showMarker(this.waves[this.waveIndex].type);
        }
        if (Game.stageId == 4 && this.waveIndex == 0) {
          Game.riverJump = true;
        }

        if (Game.stageId == 4 && this.waveIndex == 2) {
          Game.animations[2].setState((byte) 3);
        }
        if (Game.stageId == 4 && this.waveIndex == 2) {
          return;
        }
        this.waveIndex++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Linear search that returns the first mark with a matching id, or null when none matches.
   */
  public final Mark getMark(int id) {
    for (int i = 0; i < this.marks.length; i++) {
      if (this.marks[i].id == id) {
        return this.marks[i];
      }
    }
    return null;
  }

  /**
   * Returns a corrected point when (x, y) lies outside the allowed area of entry indexId, or null
   * when the position may stand. Any exception, for instance from a track with fewer than two
   * points, also yields null.
   */
  public final Point findStop(int x, int y, int indexId) {
    try {
      // On stage 7 waves 1 and 3, x may not go left of 16 past the first left point of entry 5 or
      // 19. Only that check is made, and it corrects to y 125.
      if (Game.stageId == 7) {
        if (this.waveIndex == 1) {
          int minX = leftLines[5].xs[0] + 16;
          if (x < minX) {
            return new Point(minX, 125);
          } else {
            return null;
          }
        } else if (this.waveIndex == 3) {
          int minX = leftLines[19].xs[0] + 16;
          if (x < minX) {
            return new Point(minX, 125);
          } else {
            return null;
          }
        }
      }
      // With a logical width of 640, x 630 fails 645 > 640 and is moved to 623, and x 10 is moved
      // to 17.
      if (x < 15) {
        return new Point(17, y);
      } else if (x + 15 > Game.toLogicalWidth(this.stage.layerWidth)) {
        return new Point(Game.toLogicalWidth(this.stage.layerWidth) - 17, y);
      }
      PointTrack leftPoint = this.leftLines[indexId];
      PointTrack rightPoint = this.rightLines[indexId];

      // Type 1 only bounds x between the first and last left-line points, 2 inside each. A kind of
      // -100 at that end sets side 3.
      if (this.types[indexId] == 1) {
        if (x < leftPoint.xs[0]) {
          Point p = new Point(leftPoint.xs[0] + 2, y);
          if (leftPoint.kinds[0] == -100) {
            p.side = 3;
          }
          return p;
        } else {
          int max = leftPoint.count - 2;
          if (x > leftPoint.xs[max]) {
            Point p = new Point(leftPoint.xs[max] - 2, y);
            if (leftPoint.kinds[max] == -100) {
              p.side = 3;
            }
            return p;
          } else {
            return null;
          }
        }
      } else if (this.types[indexId] == 0 || this.types[indexId] == 3 || this.types[indexId] == 4 || this.types[indexId] == 5) {
        int leftId = 0;
        int rightId = 0;
        // Picks the segment holding x: with xs {0, 50, 100} and x 60, leftId ends as 1. An x past
        // the last point keeps count - 2.
        for (int i = 1; i < leftPoint.count; i++) {
          leftId = i - 1;
          if (x <= leftPoint.xs[i]) {
            break;
          }
        }
        for (int i = 1; i < rightPoint.count; i++) {
          rightId = i - 1;
          if (x <= rightPoint.xs[i]) {
            break;
          }
        }
        // Takes the larger y of the left segment's ends and the smaller of the right segment's, so
        // a y between them skips both line tests.
        int minLeftY = Math.max(leftPoint.ys[leftId], leftPoint.ys[leftId + 1]);
        int maxRightY = Math.min(rightPoint.ys[rightId], rightPoint.ys[rightId + 1]);
        // A vertical right segment with x left of it pushes the point 2 right of the wall and 2
        // up, and a vertical left segment mirrors this.
        if (x < rightPoint.xs[rightId] && rightPoint.xs[rightId] == rightPoint.xs[rightId + 1]) {
          return new Point(rightPoint.xs[rightId] + 2, y - 2);
        } else if (x > leftPoint.xs[leftId + 1] && leftPoint.xs[leftId + 1] == leftPoint.xs[leftId]) {
          return new Point(leftPoint.xs[leftId + 1] -2 , y + 2);
        } else if (y < minLeftY) {
          if (leftPoint.xs[leftId + 1] != leftPoint.xs[leftId] && leftPoint.ys[leftId + 1] != leftPoint.ys[leftId]) {
            // Interpolates the left line's y at x. For segment (0,100) to (100,50) and x 40,
            // linePoint is 80. With y 70, pX is 60 on the line at that height, and since x is
            // below it pX becomes 70, so the result is (70, 80).
            int linePoint = leftPoint.ys[leftId] + (x - leftPoint.xs[leftId]) * (leftPoint.ys[leftId + 1] - leftPoint.ys[leftId]) / (leftPoint.xs[leftId + 1] - leftPoint.xs[leftId]);
            if (y < linePoint) {
              int pX = leftPoint.xs[leftId] + (y - leftPoint.ys[leftId]) * (leftPoint.xs[leftId + 1] - leftPoint.xs[leftId]) / (leftPoint.ys[leftId + 1] - leftPoint.ys[leftId]);
              if (x > pX) {
                pX -= 10;
              } else {
                pX += 10;
              }
              return new Point(pX, linePoint);
            }
            return null;
          } else {
            // A vertical segment pushes x 5 inside it and a horizontal one sets y 5 below the
            // segment.
            if (leftPoint.xs[leftId + 1] == leftPoint.xs[leftId]) {
              return new Point(leftPoint.xs[leftId + 1] - 5, y);
            } else {
              return new Point(x, leftPoint.ys[leftId] + 5);
            }
          }
        } else if (y > maxRightY) {
          // Mirrors the left-line case for the right line, with a y above the interpolated line
          // counting as outside.
          if (rightPoint.xs[rightId + 1] != rightPoint.xs[rightId] && rightPoint.ys[rightId + 1] != rightPoint.ys[rightId]) {
            int linePoint = rightPoint.ys[rightId] + (x - rightPoint.xs[rightId]) * (rightPoint.ys[rightId + 1] - rightPoint.ys[rightId]) / (rightPoint.xs[rightId + 1] - rightPoint.xs[rightId]);
            if (y > linePoint) {
              int pX = rightPoint.xs[rightId] + (y - rightPoint.ys[rightId]) * (rightPoint.xs[rightId + 1] - rightPoint.xs[rightId]) / (rightPoint.ys[rightId + 1] - rightPoint.ys[rightId]);
              if (x > pX) {
                pX -= 10;
              } else {
                pX += 10;
              }
              return new Point(pX, linePoint);
            }
            return null;
          } else {
            // A vertical right segment pushes x 5 right of it and a horizontal one sets y 5 above
            // the segment.
            if (rightPoint.xs[rightId + 1] == rightPoint.xs[rightId]) {
              return new Point(rightPoint.xs[rightId + 1] + 5, y);
            } else {
              return new Point(x, rightPoint.ys[rightId] - 5);
            }
          }
        } else {
          return null;
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
