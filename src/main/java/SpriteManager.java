/**
 * Keeps a fixed pool of 100 Entity objects whose live members occupy indices 0 to spriteCount - 1.
 * spawn claims the next free slot and fills it from the type's LevelData row. updateAll moves each
 * live entity by the movement mode in column 3 of that row, flies anchored entities to their
 * target and culls far off-screen ones, while checkHits and findTarget test live entities against
 * the player's box or an aiming cone. Flag 1 marks an entity alive; clearing it only marks it, and
 * updateAll later moves dead entries past spriteCount. Positions are 16.16 fixed point, while
 * player, camera and hit boxes use whole pixels.
 */
public final class SpriteManager {
   /**
    * Entities are reused between spawns; initPool, also reached through resetPool, replaces all
    * 100 and empties the pool.
    */
   private static Entity[] sprites = new Entity[100];
   private static int spriteCount;

   public static final void resetPool() {
      initPool();
   }

   public static final void initPool() {
      spriteCount = 0;

      for (int index = 0; index < 100; index++) {
         sprites[index] = new Entity();
      }
   }

   public static final void updateAll(int elapsed) {
      boolean hasReleased = false;

      for (int index = 0; index < spriteCount; index++) {
         // A dead entry inside the live range is skipped and compacted after the loop; one culled
         // at the end of this same pass does not set hasReleased, so it stays in range until a
         // later call.
         if ((sprites[index].flags & 1) == 0) {
            hasReleased = true;
         } else {
            Entity sprite = sprites[index];
            sprite.age += elapsed;
            if (sprite.enemyId != 0) {
               VineGame.updateEntityPosition(sprite);
            }

            if (sprite.hasFlag(4) && sprite.isHostile()) {
               // Pushed away from the player's centre while close to it
               int dx = VineGame.playerX + (VineGame.playerW >> 1) - (sprite.posX >> 16);
               int dy = VineGame.playerY + (VineGame.playerH >> 1) - (sprite.posY >> 16);
               int dist;
               if ((dist = Math.max(1, MathUtil.approxDistance(dx, dy))) < 150) {
                  int dirX = (dx << 8) / dist;
                  int dirY = (dy << 8) / dist;
                  sprite.posX -= dirX * 18 * elapsed;
                  sprite.posY -= dirY * 18 * elapsed;
               }
            } else {
               switch (LevelData.data[sprite.type][3]) {
                  case 1: {
                     // Wandering: a zero angle is replaced with a random one, and while timer is
                     // positive the entity waits.
                     if (sprite.angle == 0) {
                        sprite.angle = MathUtil.scaleRandom(1024);
                     }

                     if (sprite.timer > 0) {
                        sprite.timer -= elapsed;
                        if (sprite.timer > 0) {
                           break;
                        }

                        sprite.timer = 0;
                     }

                     int speed = LevelData.data[sprite.type][5];
                     if (sprite.hasFlag(16)) {
                        speed <<= 3;
                     }

                     int stepX = MathUtil.sin(sprite.angle) * speed * elapsed >> 8 << 4;
                     int stepY = MathUtil.cos(sprite.angle) * speed * elapsed >> 8 << 4;
                     // Here velX and velY hold the accumulated 16.16 offset from home; if it
                     // leaves the circle whose radius is column 6, moveBack receives the previous
                     // whole-pixel offset.
                     int prevX = sprite.velX >> 16;
                     int prevY = sprite.velY >> 16;
                     sprite.velX += stepX;
                     sprite.velY += stepY;
                     int radius = LevelData.data[sprite.type][6];
                     int radiusSq = radius * radius;
                     int offsetX = sprite.velX >> 16;
                     int offsetY = sprite.velY >> 16;
                     if (offsetX * offsetX + offsetY * offsetY > radiusSq) {
                        sprite.moveBack(prevX, prevY);
                     }

                     // Without an enemyId the entity sits at home plus the offset; with one, the
                     // offset is added to the position VineGame updated.
                     if (sprite.enemyId == 0) {
                        sprite.posX = sprite.homeX + sprite.velX;
                        sprite.posY = sprite.homeY + sprite.velY;
                     } else {
                        sprite.posX += sprite.velX;
                        sprite.posY += sprite.velY;
                     }
                     break;
                  }
                  case 2: {
                     // Homing: type 7 reacts within 110 pixels, turns at 10000 per ms and moves at
                     // speed 10; other types use 150, 18000 and 14.
                     int range = sprite.type == 7 ? 110 : 150;
                     int dx = VineGame.playerX + (VineGame.playerW >> 1) - (sprite.posX >> 16);
                     int dy = VineGame.playerY + (VineGame.playerH >> 1) - (sprite.posY >> 16);
                     int dist = Math.max(1, MathUtil.approxDistance(dx, dy));
                     int dirX = (dx << 8) / dist;
                     int dirY = (dy << 8) / dist;
                     if (dist < range) {
                        // Steer the heading towards the player
                        int turn;
                        // turn is the cross product of the heading and the direction to the
                        // player, so its sign picks the side to turn to; when its size is below
                        // 2000, the heading is left unchanged.
                        if (Math.abs(turn = -dirY * (MathUtil.sin(sprite.angle >> 16) >> 4) + dirX * (MathUtil.cos(sprite.angle >> 16) >> 4)) >= 2000) {
                           if (turn > 0) {
                              sprite.angle += (sprite.type == 7 ? 10000 : 18000) * elapsed;
                           } else {
                              sprite.angle -= (sprite.type == 7 ? 10000 : 18000) * elapsed;
                           }
                        }

                        int speed = sprite.type == 7 ? 10 : 14;
                        int stepX = MathUtil.sin(sprite.angle >> 16) * speed * elapsed >> 8 << 4;
                        int stepY = MathUtil.cos(sprite.angle >> 16) * speed * elapsed >> 8 << 4;
                        sprite.posX += stepX;
                        sprite.posY += stepY;
                     }

                     // angle is 16.16 fixed point over 1024 steps, and 67108864 is 1024 << 16, so
                     // these loops keep it within one full range.
                     while (sprite.angle < 0) {
                        sprite.angle += 67108864;
                     }

                     while (sprite.angle > 67108864) {
                        sprite.angle -= 67108864;
                     }
                     break;
                  }
                  case 3: {
                     sprite.timer += elapsed;
                     // Bobbing: squaring wave keeps the offset on one side of homeY, its size set
                     // by column 4; timer was randomized at spawn so entities are out of step.
                     int wave = MathUtil.cos(sprite.timer >> 2) >> 6;
                     int offset = wave * wave * LevelData.data[sprite.type][4] >> 12;
                     sprite.posY = sprite.homeY + (offset << 16);
                     break;
                  }
                  case 4: {
                     int dx = VineGame.playerX + (VineGame.playerW >> 1) - (sprite.posX >> 16);
                     int dy = VineGame.playerY + (VineGame.playerH >> 1) - (sprite.posY >> 16);
                     int dist;
                     // Fleeing within range: the result is truncated to whole pixels, so any
                     // fractional part of the position is dropped each frame.
                     if ((dist = MathUtil.approxDistance(dx, dy)) < sprite.range) {
                        int dirX = (dx << 8) / dist;
                        int dirY = (dy << 8) / dist;
                        int speed = LevelData.data[sprite.type][5];
                        sprite.posX = (sprite.posX >> 16) - (dirX * speed * elapsed >> 16) << 16;
                        sprite.posY = (sprite.posY >> 16) - (dirY * speed * elapsed >> 16) << 16;
                     }
                     break;
                  }
                  case 5: {
                     sprite.timer += elapsed;
                     int waveX = MathUtil.sin((sprite.timer >> 3) * LevelData.data[sprite.type][6] >> 8) >> 6;
                     int waveY = MathUtil.cos((sprite.timer >> 2) * LevelData.data[sprite.type][6] >> 8) >> 6;
                     int offsetA;
                     int offsetB;
                     // The low bits of angle, random at spawn, pick the path: bit 3 chooses the
                     // pair of wave products, and bits 0 and 1 choose which axis each offset goes
                     // to and whether it is mirrored.
                     switch (sprite.angle >> 2 & 2) {
                        case 0:
                           offsetA = waveX * waveX * LevelData.data[sprite.type][4] >> 12;
                           offsetB = waveY * waveY * LevelData.data[sprite.type][5] >> 12;
                           break;
                        default:
                           offsetA = waveX * waveY * LevelData.data[sprite.type][4] >> 12;
                           offsetB = waveX * waveX * LevelData.data[sprite.type][5] >> 12;
                           break;
                     }

                     switch (sprite.angle & 3) {
                        case 0:
                           sprite.posX = sprite.homeX + (offsetA << 16);
                           sprite.posY = sprite.homeY + (offsetB << 16);
                           break;
                        case 1:
                           sprite.posX = sprite.homeX + (offsetA << 16);
                           sprite.posY = sprite.homeY - (offsetB << 16);
                           break;
                        case 2:
                           sprite.posX = sprite.homeX + (offsetB << 16);
                           sprite.posY = sprite.homeY - (offsetA << 16);
                           break;
                        default:
                           sprite.posX = sprite.homeX + (offsetB << 16);
                           sprite.posY = sprite.homeY + (offsetA << 16);
                           break;
                     }
                     break;
                  }
                  case 6: {
                     int speed = LevelData.data[sprite.type][6];
                     // Straight travel along velX and velY; the age limit is read from row 5,
                     // column 4 for every type, and past it the entity returns home and respawn is
                     // called.
                     sprite.posX += sprite.velX * speed * elapsed;
                     sprite.posY += sprite.velY * speed * elapsed;
                     if (sprite.age > LevelData.data[5][4]) {
                        sprite.posX = sprite.homeX;
                        sprite.posY = sprite.homeY;
                        sprite.respawn();
                     }
                     break;
                  }
                  case 7:
                     // Rising: flag 16 is set once the player's centre is above the entity, and
                     // from then on it moves up 10000 per ms in 16.16, about 0.15 pixels.
                     if (sprite.hasFlag(16)) {
                        sprite.posY -= elapsed * 10000;
                     } else if (VineGame.playerY + (VineGame.playerH >> 1) < sprite.posY >> 16) {
                        sprite.setFlag(16, true);
                     }
                     break;
                  default:
                     break;
               }
            }

            // Both anchors at Integer.MIN_VALUE mean no flight. In power mode 3, a hostile entity
            // within Manhattan distance 150 of the player's centre is captured with flags 4 and 2
            // and loses its enemyId, so later updates take the push-away branch instead of its
            // movement mode.
            if (sprite.anchorX == Integer.MIN_VALUE && sprite.anchorY == Integer.MIN_VALUE) {
               if (VineGame.powerMode == 3
                  && sprite.isHostile()
                  && !sprite.hasFlag(4)
                  && MathUtil.manhattanDistance(sprite.posX >> 16, sprite.posY >> 16, VineGame.playerX + (VineGame.playerW >> 1), VineGame.playerY + (VineGame.playerH >> 1)) < 150) {
                  sprite.setFlag(4, true);
                  sprite.setFlag(2, true);
                  sprite.enemyId = 0;
               }
            } else {
               sprite.anchorTime += elapsed;
               // After 1000 ms the flight ends in VineGame.onKill with the anchor point.
               if (sprite.anchorTime > 1000) {
                  VineGame.onKill(sprite, sprite.anchorX, sprite.anchorY);
               } else {
                  // Eased flight from the start point to the target over 1000 ms
                  int deltaX = sprite.anchorX - sprite.originX;
                  int deltaY = sprite.anchorY - sprite.originY;
                  int remaining = 1000 - sprite.anchorTime;
                  // ease is roughly remaining to the fourth power over 2^18: at remaining 1000 it
                  // is 1953, then 3814, then 3814000, so the entity sits at the origin; at 500 it
                  // is 238000, about 94% of the way; at 0 it reaches the anchor. Origin and anchor
                  // are whole pixels, shifted to 16.16 at the end.
                  int ease = ((remaining * remaining >> 9) * remaining >> 9) * remaining;
                  sprite.posX = sprite.originX + deltaX - deltaX * ease / 3814000 << 16;
                  sprite.posY = sprite.originY + deltaY - deltaY * ease / 3814000 << 16;
               }
            }

            if (sprite.hasFlag(2)) {
               int screenX = (sprite.posX >> 16) - Layout.cameraX;
               int screenY = (sprite.posY >> 16) - Layout.cameraY;
               // Entities with flag 2 are released once they are more than 150 pixels outside the
               // view on any side.
               if (!MathUtil.rectsOverlap(-150, -150, Layout.viewWidth + 300, Layout.viewHeight + 300, screenX, screenY, 1, 1)) {
                  sprite.setFlag(1, false);
               }
            }
         }
      }

      if (hasReleased) {
         // Swaps each dead entry with the last live one and shrinks the count, then rechecks the
         // same slot because the swapped-in entity has not been tested; the order of live entities
         // changes.
         for (int slot = 0; slot < spriteCount; slot++) {
            if ((sprites[slot].flags & 1) == 0) {
               spriteCount--;
               Entity released = sprites[slot];
               sprites[slot] = sprites[spriteCount];
               sprites[spriteCount] = released;
               slot--;
            }
         }
      }
   }

   public static final Entity spawn(int type, int x, int y) {
      // Returns null when all 100 slots are live, so callers must check.
      if (spriteCount >= 100) {
         return null;
      } else {
         Entity sprite = sprites[spriteCount++];
         sprite.init();
         sprite.flags = 0;
         sprite.type = type;
         // x and y are whole pixels: position and home are stored as 16.16, origin as plain pixels
         // for anchored flights.
         sprite.posX = x << 16;
         sprite.posY = y << 16;
         sprite.homeX = x << 16;
         sprite.homeY = y << 16;
         sprite.originX = x;
         sprite.originY = y;
         sprite.radius = LevelData.data[type][0];
         sprite.range = LevelData.data[type][1];
         sprite.enemyId = 0;
         sprite.age = 0;
         sprite.setFlag(1, true);
         int movement = LevelData.data[sprite.type][3];
         if (type == 31) {
            sprite.setFlag(2, true);
         }

         // Per-mode setup: a random wait for wandering, a random 16.16 heading and culling for
         // homing, a random phase for bobbing, a random phase and path for mode 5, and respawn for
         // straight travel.
         switch (movement) {
            case 1:
               sprite.timer = MathUtil.scaleRandom(LevelData.data[sprite.type][4]);
               break;
            case 2:
               sprite.angle = MathUtil.scaleRandom(1024) << 16;
               sprite.setFlag(2, true);
               break;
            case 3:
               sprite.timer += MathUtil.scaleRandom(5000);
               break;
            case 5:
               sprite.timer = MathUtil.scaleRandom(5000);
               sprite.angle = MathUtil.scaleRandom(1024);
               break;
            case 6:
               sprite.respawn();
               break;
            default:
               break;
         }

         // This is the same entity claimed above, since spriteCount was already advanced.
         return sprites[spriteCount - 1];
      }
   }

   public static final void release(Entity sprite) {
      // Only marks the entity dead; its slot stays counted until the next updateAll compacts it.
      sprite.setFlag(1, false);
   }

   public static final int getCount() {
      return spriteCount;
   }

   /**
    * Returns the pool array itself; only the first getCount() entries are live.
    */
   public static final Entity[] getSprites() {
      return sprites;
   }

   public static final void checkHits(int x, int y, int width, int height) {
      // x, y, width and height are the player's box in pixels; only hostile or large entities are
      // tested.
      int centerX = x + (width >> 1);
      int centerY = y + (height >> 1);

      for (int index = 0; index < spriteCount; index++) {
         if (sprites[index].isHostile() || sprites[index].isLarge()) {
            int type;
            // Types 4, 8, 3 and 2 get flag 32 while within 64 pixels of the box centre on both
            // axes.
            if ((type = sprites[index].type) == 4 || type == 8 || type == 3 || type == 2) {
               int dx = (sprites[index].posX >> 16) - centerX;
               int dy = (sprites[index].posY >> 16) - centerY;
               sprites[index].setFlag(32, (dx < 0 ? -dx : dx) < 65 && (dy < 0 ? -dy : dy) < 65);
            }

            // Type 30 has a 26 × 15 body centred on its position; touching the body releases it
            // and spawns two type 10 pieces at its left and right edges, while touching the 12 ×
            // 12 boxes beyond its upper-left and lower-right sides calls onTouch.
            if (type == 30) {
               if (MathUtil.rectsOverlap(x, y, width, height, (sprites[index].posX >> 16) - 13, (sprites[index].posY >> 16) - 7, 26, 15)) {
                  for (int side = 0; side < 2; side++) {
                     Entity piece;
                     // Side 0 spawns 13 pixels left of centre, side 1 13 pixels right.
                     if ((piece = spawn(10, (sprites[index].posX >> 16) - ((side & 1) == 0 ? 1 : -1) * 13, (sprites[index].posY >> 16) - 7)) != null) {
                        piece.setFlag(2, true);
                        MathUtil.scaleRandom(1023);
                     }
                  }

                  sprites[index].setFlag(1, false);
               } else if (MathUtil.rectsOverlap(x, y, width, height, (sprites[index].posX >> 16) - 13 - 12, (sprites[index].posY >> 16) - 7 - 6, 12, 12)) {
                  VineGame.onTouch(sprites[index]);
               } else if (MathUtil.rectsOverlap(x, y, width, height, (sprites[index].posX >> 16) + 13, (sprites[index].posY >> 16) + 7 - 6, 12, 12)) {
                  VineGame.onTouch(sprites[index]);
               }
            } else {
               Entity sprite = sprites[index];
               // Square hit box: half size 5 by default, 20 for large entities, 30 for type 31,
               // otherwise column 7 scaled by 5/256 unless it is 0 or 255, so a value of 128 gives
               // 128 × 5 >> 8 = 2.
               int halfSize = 5;
               if (sprite.isLarge()) {
                  halfSize = 20;
               } else if (sprite.type == 31) {
                  halfSize = 30;
               } else {
                  int hitSize;
                  if ((hitSize = LevelData.data[sprite.type][7]) != 0 && hitSize != 255) {
                     halfSize = hitSize * 5 >> 8;
                  }
               }

               // The box is left in Entity's static hit fields, so after the loop they hold the
               // last tested entity's box.
               Entity.hitX = (sprite.posX >> 16) - halfSize;
               Entity.hitY = (sprite.posY >> 16) - halfSize;
               Entity.hitW = halfSize << 1;
               Entity.hitH = halfSize << 1;
               if (MathUtil.rectsOverlap(x, y, width, height, Entity.hitX, Entity.hitY, Entity.hitW, Entity.hitH)) {
                  VineGame.onTouch(sprites[index]);
               }
            }
         }
      }
   }

   public static final void releaseAreaSprites(int column, int slot) {
      for (int index = 0; index < spriteCount; index++) {
         Entity sprite;
         // Releases entities from the given column and slot, except those with flag 2.
         if ((sprite = sprites[index]).entitySlot == slot && sprite.column == column && !sprite.hasFlag(2)) {
            sprite.setFlag(1, false);
         }
      }
   }

   public static final void explodeAll() {
      for (int index = 0; index < spriteCount; index++) {
         if (sprites[index].isHostile()) {
            // Only the type changes to 10; the next updateAll reads movement from the new type's
            // row.
            sprites[index].type = 10;
            MathUtil.scaleRandom(1023);
         }
      }
   }

   /**
    * The offset to each candidate is normalized to length 256 and its dot product with dirX, dirY,
    * shifted down 8 bits, must exceed 255 - spread, so a larger spread widens the cone; with a
    * direction of length 256, spread 55 accepts dot products above 200.
    */
   public static final Entity findTarget(int x, int y, int dirX, int dirY, int spread, int maxDist) {
      Entity best = null;
      int bestDist = Integer.MAX_VALUE;

      for (int index = 0; index < spriteCount; index++) {
         Entity sprite;
         if ((sprite = sprites[index]).isHostile() && !sprite.hasFlag(8)) {
            int dx = (sprites[index].posX >> 16) - x;
            int dy = (sprites[index].posY >> 16) - y;
            int dist;
            // Nearest sprite within range whose direction lies inside the aiming cone
            if ((dist = MathUtil.approxDistance(dx, dy)) < bestDist && dist < maxDist && (dx << 8) / dist * dirX + (dy << 8) / dist * dirY >> 8 > 255 - spread) {
               best = sprite;
               bestDist = dist;
            }
         }
      }

      if (best != null) {
         // The winner is marked with flag 8 so later calls skip it.
         best.setFlag(8, true);
      }

      return best;
   }

   public static final void spawnRing(int x, int y) {
      // Two rings of ten type 10 pieces at radius 70 and 90; the angle steps by 102 per piece, and
      // the second ring starts a further 51, half a step, past where the first ended.
      int angle = 0;
      int radius = 50;

      for (int ring = 0; ring < 2; ring++) {
         radius += 20;
         if (ring == 1) {
            angle += 51;
         }

         for (int step = 0; step < 10; step++) {
            Entity piece;
            int offsetX = MathUtil.sin(angle) * radius >> 12;
            int offsetY;
            // In the second ring, positive y offsets are flipped, so all its pieces lie on the
            // negative-y side of the centre.
            if ((offsetY = MathUtil.cos(angle) * radius >> 12) > 0 && ring == 1) {
               offsetY = -offsetY;
            }

            if ((piece = spawn(10, x + offsetX, y + offsetY)) != null) {
               piece.setFlag(2, true);
               MathUtil.scaleRandom(1023);
            }

            angle += 102;
         }
      }
   }
}
