/*
 * Keeps the scene's sprites in a doubly linked list ordered by depth, creates them from a table of
 * frame, script, position, depth and flag values, and moves, hit-tests and draws them each frame.
 * updateAll walks the list from firstSprite, unlinks sprites marked for removal, and calls update
 * on the rest. update eases velocity toward a target, moves in 8.8 fixed point and runs the
 * sprite's script through GameFlow. It then projects the sprite to the screen with parallax from
 * GameFlow.cameraX and records the nearest target near the pointer. drawAll paints in list order,
 * and handleTouch tests from lastSprite backwards, so the sprite drawn last is tested first.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
  public int screenX;
  public int screenY;
  /**
   * World coordinates in 8.8 fixed point: 256 units per pixel.
   */
  public int worldX;
  public int worldY;
  public int depth;
  /**
   * Parallax factor out of 256, derived from depth in resetState.
   */
  public int perspective;
  public int velocityX;
  public int velocityY;
  /**
   * velocityX and velocityY step toward these in update, by 128 and 256 per frame.
   */
  public int targetVelocityX;
  public int targetVelocityY;
  public short scrollX;
  public short scrollY;
  /**
   * Hit box edges in pixels, relative to screenX + scrollX and screenY + scrollY; the alt box is
   * tested only when this one misses.
   */
  public short hitLeft;
  public short hitRight;
  public short hitTop;
  public short hitBottom;
  public short altHitLeft;
  public short altHitRight;
  public short altHitTop;
  public short altHitBottom;
  /**
   * Bits read here: 1 mirror, 8 touchable, 16 already hit, 32 drawn as a number and kept at the
   * list end, 64 has the alt box, 128 no movement or bounds check, 256 follows parentSprite, 512
   * respawn instead of removal, 1024 aim and combo target, 2048 disabled and blocks touches.
   */
  protected short flags;
  public byte state;
  public byte phase;
  public short srcX;
  public short srcY;
  public short width;
  public short height;
  public byte imageIndex;
  public int frameIndex;
  public boolean active;
  public boolean enabled;
  public boolean markedForRemoval;
  public boolean onScreen;
  public boolean paused;
  public byte animFrame;
  public byte animId;
  public byte animTimer;
  public byte animCounter;
  /**
   * Animation state copied here before a hit animation replaces it.
   */
  public byte savedAnimId;
  public byte savedAnimTimer;
  public byte savedAnimCounter;
  public byte effectFrame;
  public byte hitAnimId;
  public byte altHitAnimId;
  public Sprite prevSprite;
  public Sprite nextSprite;
  public Sprite parentSprite;
  private int spawnIndex;
  public static Sprite closestSprite;
  public static int closestDistSq;
  public static int closestDx;
  public static int closestDy;
  /**
   * Combo timing for handleTouch: hits on targets less than 2000 ms apart extend clickCombo.
   */
  private static long lastClickTime;
  private static short clickCombo;
  public static int spriteCount;
  public static Sprite firstSprite;
  public static Sprite lastSprite;
  /**
   * Small pull toward the nearest target, computed at the end of updateAll.
   */
  public static int aimOffsetX;
  public static int aimOffsetY;
  private static int hitTestX;
  private static int hitTestY;
  private static int clipHeight;
  private static int clipTop;
  private static int drawX;
  private static int drawY;
  private static int srcOffsetX;
  private static int srcOffsetY;

   /**
    * One row per spawn index: frame index, animation id, x, y, depth, flags; respawnFromTable
    * reads the row back by spawnIndex.
    */
   private static final int[][] spriteTable={{361,-1,0,0,163840,128},{362,-1,0,61,180224,128},{363,-1,0,74,180224,128},
           {364,-1,267,84,200704,128},{365,-1,0,84,200704,128},{366,-1,0,70,200704,128},{367,-1,494,44,200704,128},
           {368,-1,313,20,200704,128},{369,-1,320,45,200704,128},{370,-1,383,45,200704,128},{371,-1,446,45,200704,128},
           {372,-1,0,100,229376,128},{373,-1,0,69,229376,128},{374,-1,0,0,229376,128},{375,-1,48,0,229376,128},
           {376,-1,100,45,229376,128},{377,-1,175,41,229376,128},{378,-1,334,23,229376,128},{379,-1,413,79,229376,128},
           {380,-1,256,100,229376,128},{381,-1,640,100,229376,128},{382,-1,413,125,229376,128},{383,-1,550,101,229376,128},
           {384,-1,612,0,229376,128},{385,-1,868,0,229376,128},{386,-1,640,94,229376,128},{387,-1,773,77,229376,128},
           {388,-1,693,74,229376,128},{389,-1,0,163,262144,128},{390,-1,114,146,262144,128},{391,-1,160,177,262144,128},
           {392,-1,279,142,262144,128},{393,-1,951,164,262144,128},{394,-1,952,135,262144,128},{395,64,962,139,262144,136},

           {-1,3,-40,60,262143,1544},{-1,7,-40,40,229377,1544},{-1,11,-40,20,200705,1544},
           {-1,77,-40,20,180225,1544},{-1,3,1063,60,262143,1545},{-1,7,936,40,229377,1545},
           {-1,11,824,20,200705,1545},{-1,77,724,20,180225,1545},

           {-1,13,405,155,262272,8},{-1,15,35,57,229376,200},
           {-1,21,396,80,229376,200},{-1,26,279,40,229376,136},{-1,28,320,60,229376,136},
           {-1,30,271,65,229376,136},{-1,32,337,94,229376,136},{-1,34,616,87,229376,72},
           {-1,37,56,50,229376,200},{-1,39,97,131,229376,128},{-1,40,141,95,229378,136},
           {-1,42,343,63,229376,136},{-1,45,522,152,229376,136},{-1,47,451,148,229376,72},
           {-1,50,128,55,229376,136},{-1,56,472,80,200704,136},{-1,57,309,52,229376,136},
           {-1,58,422,107,200704,1032},{-1,60,744,75,229376,136},{-1,62,691,136,229376,136},
           {-1,66,804,20,200704,1544},{-1,80,368,108,229376,1545},{-1,80,218,97,229376,1544},
           {-1,84,148,-40,229378,0}};
  
  public Sprite(int frameIdx, int animParam, int x0, int y0, int dep, int flagBits, int spawnIndex) {
    this.spawnIndex = spawnIndex;
    if((flagBits & 32) == 0) {
      // Unless flag 32 is set, x shifts left by depth >> 9 pixels; depth 229376 gives 448, so x0 0
      // becomes -448 << 8.
      this.worldX = (x0 - (dep >> 9)) << 8;
    }
    else {
      this.worldX = x0 << 8;
    }
    this.worldY = y0 << 8;
    this.depth = dep;
    this.loadFrameData(frameIdx);
    // Masking with 255 then casting keeps -1 as byte -1, which update treats as no script.
    this.animId = (byte)(animParam&255);
    this.flags = (short)(flagBits&65535);
    this.resetState();
    // resetState sets enabled to true, so the 2048 check must come after it.
    if((flagBits & 2048) != 0) {
      this.enabled = false;
    }
  }

  private void resetState() {
    // (depth - 45056) / 848: depth 262144 gives 256, depth 229376 gives 217, depth 163840 gives
    // 140.
    this.perspective = (this.depth - 45056)/848;
    this.scrollX = 0;
    this.scrollY = 0;
    this.markedForRemoval = false;
    this.animFrame = 0;
    this.animTimer = 0;
    this.animCounter = 0;
    this.enabled = true;
    this.active = true;
    this.effectFrame = 0;
    this.paused = false;
    this.state = 0;
    this.phase = 0;
    this.targetVelocityY = 0;
    this.targetVelocityX = 0;
    this.velocityX = 0;
    this.velocityY = 0;
  }

  private void respawnFromTable() {
    // Restores the table position with the depth shift always applied, whatever flag 32 says.
    this.worldX = (spriteTable[this.spawnIndex][2] - (spriteTable[this.spawnIndex][4] >> 9)) << 8;
    this.worldY = spriteTable[this.spawnIndex][3] << 8;
    this.depth = spriteTable[this.spawnIndex][4];
    this.loadFrameData(spriteTable[this.spawnIndex][0]);
    this.animId = (byte)(spriteTable[this.spawnIndex][1]&255);
    this.flags = (short)(spriteTable[this.spawnIndex][5]&65535);
    this.resetState();
  }
  
  public static void resetStatics() {
    Sprite.clickCombo = 0;
    Sprite.lastClickTime = 0;
    Sprite.spriteCount = 0;
    Sprite.firstSprite = null;
    Sprite.lastSprite = null;
    Sprite.aimOffsetX = 0;
    Sprite.aimOffsetY = 0;
  }

  public void setTargetVelocityX(int vx) {
    // With flag 1 set the sign is flipped, so the same call moves a mirrored sprite the other way.
    if((this.flags & 1) == 1) {
      this.targetVelocityX = -vx;
    }
    else {
      this.targetVelocityX = vx;
    }
  }
  
  public void setVelocityX(int vx) {
    if((this.flags & 1) == 1) {
      this.velocityX = -vx;
    }
    else {
      this.velocityX = vx;
    }
  }

  public void setVelocityY(int vy) {
    this.velocityY = vy;
  }

  /**
   * Each frame is five shorts in Assets.frameData: image index, source x, source y, width, height;
   * -1 falls back to frame 0.
   */
  public void loadFrameData(int frame) {
    if(frame == -1) {
      frame = 0;
    }
    this.frameIndex = frame;
    int idx = frame*5;
    this.imageIndex = (byte)(Assets.frameData[idx++]&255);
    this.srcX = Assets.frameData[idx++];
    this.srcY = Assets.frameData[idx++];
    this.width = Assets.frameData[idx++];
    this.height = Assets.frameData[idx++];
  }

  public void update() {
    if((this.flags & 128) == 0) {
      if((this.flags & 256) == 0) {
        // Eases speed toward the target without overshoot: velocityX 0 heading for 300 goes 128,
        // 256, 300.
        if(this.velocityX > this.targetVelocityX) {
          this.velocityX -= 128;
          if(this.velocityX < this.targetVelocityX) {
            this.velocityX = this.targetVelocityX;
          }
        }
        else if(this.velocityX < this.targetVelocityX) {
          this.velocityX += 128;
          if(this.velocityX > this.targetVelocityX) {
            this.velocityX = this.targetVelocityX;
          }
        }
        if(this.velocityY > this.targetVelocityY) {
          this.velocityY -= 256;
          if(this.velocityY < this.targetVelocityY) {
            this.velocityY = this.targetVelocityY;
          }
        }
        else if(this.velocityY < this.targetVelocityY) {
          this.velocityY += 256;
          if(this.velocityY > this.targetVelocityY) {
            this.velocityY = this.targetVelocityY;
          }
        }
        this.worldX += this.velocityX;
        this.worldY += this.velocityY;
      }
      else {
        // Flag 256 copies the parent's position and depth instead of moving; parentSprite must be
        // set.
        this.worldX = this.parentSprite.worldX;
        this.worldY = this.parentSprite.worldY;
        this.depth = this.parentSprite.depth;
      }
      // 49152 is 192 << 8: the sprite is out once worldY minus its height passes 192 pixels while
      // moving down, or worldY plus its height drops below 0 while moving up.
      if((this.worldY-(this.height << 8) > 49152 && this.velocityY > 0) || (this.worldY + (this.height << 8) < 0 && this.velocityY < 0)) {
        this.handleOutOfBounds();
      }
      else if(this.velocityX < 0 && this.worldX + 12800 < -(this.depth >> 1)) {
        this.handleOutOfBounds();
      }
      else if(this.velocityX > 0 && this.worldX - 12800 > this.depth >> 1) {
        this.handleOutOfBounds();
      }
    }
    if(this.animId != -1) {
      GameFlow.runScript(this);
    }
    // When state is 1 and GameFlow.scriptFlags has bit 64, the script switches to animation 85
    // from its start.
    if(this.state == 1 && (GameFlow.scriptFlags & 64) != 0) {
      this.animTimer = 0;
      this.animId = 85;
      this.state = 0;
    }
    // screenX subtracts perspective * cameraX >> 16, so at perspective 256 the sprite shifts by
    // cameraX >> 8 pixels; 88 is half the 176-pixel width.
    this.screenX = (this.worldX >> 8) - ((this.perspective*GameFlow.cameraX) >> 16) + 88 - this.scrollX;
    this.screenY = (this.worldY >> 8) - this.scrollY;
    if(this.screenX <= 176 && this.screenY - this.height <= 192 && this.screenX + this.width >= 0 && this.screenY + this.height >= 0) {
      this.onScreen = true;
      if((this.flags & 1024) != 0 &&  this.enabled) {
        // Only sprites whose hit box centre lies on the side the pointer moves toward (pvx, pvy)
        // count, and a centre exactly on the pointer's axis never counts. The nearest by squared
        // distance wins.
        Sprite.hitTestX = (this.screenX + this.scrollX + ((this.hitLeft + this.hitRight) >> 1)) - GameFlow.px;
        if((GameFlow.pvx <= 0 && Sprite.hitTestX < 0) || (GameFlow.pvx >= 0 && Sprite.hitTestX > 0)) {
          Sprite.hitTestY = (this.screenY + this.scrollY + ((this.hitBottom + this.hitTop) >> 1)) - GameFlow.py;
          if((GameFlow.pvy <= 0 && Sprite.hitTestY < 0) || (GameFlow.pvy >= 0 && Sprite.hitTestY > 0)) {
            if((Sprite.hitTestX*Sprite.hitTestX + Sprite.hitTestY*Sprite.hitTestY) < Sprite.closestDistSq) {
              Sprite.closestSprite = this;
              Sprite.closestDistSq = Sprite.hitTestX*Sprite.hitTestX + Sprite.hitTestY*Sprite.hitTestY;
              Sprite.closestDx = Sprite.hitTestX;
              Sprite.closestDy = Sprite.hitTestY;
            }
          }
        }
      }
    }
    else {
      this.onScreen = false;
    }
  }

  public void handleOutOfBounds() {
    if((this.flags & 512) == 0) {
      this.markedForRemoval = true;
    }
    else {
      this.respawnFromTable();
    }
  }

  public void draw(Graphics graphics) {
    // Paused sprites skip even ticks, so they blink.
    if(!this.active || (this.paused && (GameCanvas.totalTicks & 1) == 0)) {
      return;
    }
    if(this.enabled && this.onScreen) {
      if((this.flags & 32) != 0) {
        // Flag 32 sprites draw effectFrame as a number instead of an image region.
        GameFlow.drawNumber(graphics, this.effectFrame, 410, this.screenX, this.screenY, true);
      }
      else {
        Sprite.clipHeight = this.height;
        Sprite.drawX = this.screenX - this.srcX;
        Sprite.drawY = this.screenY - this.srcY;
        Sprite.srcOffsetX = this.srcX;
        Sprite.srcOffsetY = this.srcY;
        Sprite.clipTop = this.screenY;
        // Clips to the visible band from y 0 to 192: screenY -10 with height 30 gives clip top 0
        // and height 20, and screenY 180 with height 30 gives height 12.
        if(Sprite.clipTop < 0) {
          Sprite.clipHeight -= -this.screenY;
          Sprite.clipTop = 0;
          Sprite.srcOffsetY -= -this.screenY;
        }
        if(Sprite.clipTop > 192 - Sprite.clipHeight) {
          Sprite.clipHeight = 192 - Sprite.clipTop;
        }
        // drawX + srcOffsetX equals screenX, so the clip starts at the sprite's left edge.
        graphics.setClip(Sprite.drawX + Sprite.srcOffsetX, Sprite.clipTop, this.width, Sprite.clipHeight);
        // Transform 0 draws as is, 2 mirrors horizontally
        if((this.flags & 1) == 0) {
          graphics.drawRegion(Assets.images[this.imageIndex], this.srcX, this.srcY, this.width, this.height, 0, this.screenX, this.screenY, Graphics.TOP | Graphics.LEFT);
        }
        else {
          graphics.drawRegion(Assets.images[this.imageIndex], this.srcX, this.srcY, this.width, this.height, 2, this.screenX, this.screenY, Graphics.TOP | Graphics.LEFT);
        }
        // Hitbox debug overlay, permanently disabled
        if((this.flags & 8) != 0 & false) {
          graphics.setClip(0, 0, 176, 208);
          if(GameFlow.px >= this.screenX + this.scrollX + this.hitLeft && GameFlow.px <= this.screenX + this.scrollX + this.hitRight && GameFlow.py >= this.screenY + this.scrollY + this.hitTop && GameFlow.py <= this.screenY + this.scrollY + this.hitBottom) {
            graphics.setColor(0x00FF00);
          }
          else {
            graphics.setColor(0xFF0000);
          }
          graphics.drawRect(this.screenX + this.scrollX + this.hitLeft, this.screenY + this.scrollY + this.hitTop, -this.hitLeft + this.hitRight, -this.hitTop + this.hitBottom);
          if(GameFlow.px >= this.screenX + this.scrollX + this.altHitLeft && GameFlow.px <= this.screenX + this.scrollX + this.altHitRight && GameFlow.py >= this.screenY + this.scrollY + this.altHitTop && GameFlow.py <= this.screenY + this.scrollY + this.altHitBottom) {
            graphics.setColor(0xFF00FF);
          }
          else {
            graphics.setColor(0x0000FF);
          }
          graphics.drawRect(this.screenX + this.scrollX + this.altHitLeft, this.screenY + this.scrollY + this.altHitTop, -this.altHitLeft + this.altHitRight, -this.altHitTop + this.altHitBottom);
          graphics.setColor(0x000000);
        }
      }
    }
  }

  public static boolean handleTouch(int x, int y) {
    // The list must hold at least one sprite, as the loop reads cur before testing it.
    Sprite cur = Sprite.lastSprite;
    do {
      // Flag 2048 sprites are tested even off screen, and one whose box holds the point ends the
      // search with false. Touchable sprites already hit (flag 16) are skipped.
      if(((cur.flags & 2048) != 0) || (cur.flags & 8) != 0 && (cur.flags & 16) == 0 && cur.onScreen) {
        if(x >= cur.screenX + cur.scrollX + cur.hitLeft && x <= cur.screenX + cur.scrollX + cur.hitRight && y >= cur.screenY + cur.scrollY + cur.hitTop && y <= cur.screenY + cur.scrollY + cur.hitBottom) {
          if((cur.flags & 2048) != 0) {
            return false;
          }
          // A box hit with hitAnimId -1 falls through to the sprites behind.
          if(cur.hitAnimId != -1) {
            cur.savedAnimId = cur.animId;
            cur.savedAnimTimer = cur.animTimer;
            cur.savedAnimCounter = cur.animCounter;
            cur.animId = cur.hitAnimId;
            cur.animTimer = 0;
            cur.flags|=16;
            if((cur.flags & 1024) != 0) {
              // The first target hit sets the combo to 1, and each next hit within 2000 ms adds 1.
              // From the third hit the time grows by combo - 1, so hits 3 and 4 add 2 and 3. A
              // late hit resets the combo to 0, and the next hit starts over at 1.
              if(Sprite.clickCombo == 0) {
                Sprite.clickCombo++;
                Sprite.lastClickTime = System.currentTimeMillis();
              }
              else if(Sprite.lastClickTime + 2000L > System.currentTimeMillis()) {
                Sprite.lastClickTime = System.currentTimeMillis();
                Sprite.clickCombo++;
                if(Sprite.clickCombo > 2) {
                  GameFlow.time += Sprite.clickCombo - 1;
                  GameFlow.timeBonusTimer = 12;
                  GameFlow.timeBonus = Sprite.clickCombo - 1;
                }
              }
              else {
                Sprite.clickCombo = 0;
              }
            }
            else {
              // A touchable sprite without flag 1024 breaks the combo.
              Sprite.clickCombo = 0;
            }
            return true;
          }
        }
        else if(((cur.flags & 2048) != 0) || (cur.flags & 64) != 0) {
          if(x >= cur.screenX + cur.scrollX + cur.altHitLeft && x <= cur.screenX + cur.scrollX + cur.altHitRight && y >= cur.screenY + cur.scrollY + cur.altHitTop && y <= cur.screenY + cur.scrollY + cur.altHitBottom) {
            if((cur.flags & 2048) != 0) {
              return false;
            }
            if(cur.altHitAnimId != -1) {
              cur.savedAnimId = cur.animId;
              cur.savedAnimTimer = cur.animTimer;
              cur.savedAnimCounter = cur.animCounter;
              cur.animId = cur.altHitAnimId;
              cur.animTimer = 0;
              cur.flags|=16;
              return true;
            }
          }
        }
      }
      cur = cur.prevSprite;
    }
    while(cur != null);
    // A touch that hits nothing also breaks the combo.
    Sprite.clickCombo = 0;
    return false;
  }

  /**
   * Uses the table row but the caller's position and depth; the depth shift still applies unless
   * flag 32 is set.
   */
  public static Sprite spawn(int index, short x, short y, int depth) {
    return Sprite.addToList(new Sprite(spriteTable[index][0], spriteTable[index][1], x, y, depth, spriteTable[index][5],index));
  }

  public static Sprite spawnDefault(int index) {
    return Sprite.addToList(new Sprite(spriteTable[index][0], spriteTable[index][1], spriteTable[index][2], spriteTable[index][3], spriteTable[index][4], spriteTable[index][5],index));
  }

  public static Sprite addToList(Sprite sprite) {
    // Keeps the list in ascending depth; a new sprite goes after others of equal depth, and flag
    // 32 sprites go at the end. Depths 100 and 200 with 150 inserted give 100, 150, 200.
    if(Sprite.firstSprite == null) {
      Sprite.firstSprite = sprite;
      Sprite.lastSprite = sprite;
    }
    else {
      Sprite scan = Sprite.firstSprite;
      Sprite prev = scan;
      if((sprite.flags & 32) != 0) {
        for(;scan != null; scan = scan.nextSprite) {
          prev = scan;
        }
      }
      else {
        for(;scan != null && scan.depth <= sprite.depth; scan = scan.nextSprite) {
          prev = scan;
        }
      }
      // If scan is still firstSprite, the new sprite has the smallest depth and becomes the head.
      if(scan != Sprite.firstSprite) {
        prev.nextSprite = sprite;
        if(scan != null) {
          scan.prevSprite = sprite;
        }
        else {
          Sprite.lastSprite = sprite;
        }
      }
      else {
        scan.prevSprite = sprite;
        Sprite.firstSprite = sprite;
      }
      sprite.nextSprite = scan;
      if(Sprite.firstSprite != sprite) {
        sprite.prevSprite = prev;
      }
    }
    Sprite.spriteCount++;
    return sprite;
  }

  public static void clearList() {
    // Unlinks every node; lastSprite and spriteCount stay as they are until resetStatics.
    for(Sprite sprite = Sprite.firstSprite; sprite != null; sprite = Sprite.firstSprite) {
      Sprite.firstSprite = sprite.nextSprite;
      sprite.prevSprite = null;
      sprite.nextSprite = null;
    }
    Sprite.closestSprite = null;
  }

  public static void drawAll(Graphics graphics, int x, int y) {
    // Offsets all drawing by (x, y) and undoes it afterwards.
    graphics.translate(x, y);
    for(Sprite sprite = Sprite.firstSprite; sprite != null; sprite = sprite.nextSprite) {
      sprite.draw(graphics);
    }
    graphics.translate(-x, -y);
  }

  public static void updateAll() {
    // Reset each frame so update can collect the nearest target afresh.
    Sprite.closestSprite = null;
    Sprite.closestDistSq = Integer.MAX_VALUE;
    Sprite.aimOffsetX = 0;
    Sprite.aimOffsetY = 0;
    Sprite sprite = Sprite.firstSprite;
    Sprite prev = null;
    // Expects a non-empty list. Removed sprites are unlinked before they would update, and prev
    // stays on the last kept sprite so the links bridge the gap.
    do
    {
      if(sprite.markedForRemoval) {
        if(prev == null) {
          Sprite.firstSprite = sprite.nextSprite;
        }
        else {
          prev.nextSprite = sprite.nextSprite;
        }
        if(sprite.nextSprite != null) {
          sprite.nextSprite.prevSprite = prev;
        }
        else {
          Sprite.lastSprite = prev;
        }
        Sprite.spriteCount--;
        sprite = sprite.nextSprite;
      }
      else {
        sprite.update();
        prev = sprite;
        sprite = sprite.nextSprite;
      }
    }
    while(sprite != null);
    // The aim pull applies only when the nearest target is under 64 pixels away on both axes, and
    // each axis only when the matching GameFlow flag is clear.
    if(Sprite.closestSprite != null && Sprite.closestDx > -64 && Sprite.closestDx < 64 && Sprite.closestDy > -64 && Sprite.closestDy < 64) {
      if(Sprite.closestDx > 0 && !GameFlow.lfIsOn) {
        Sprite.aimOffsetX = 64 - Sprite.closestDx;
      }
      else if(!GameFlow.rtIsOn) {
        Sprite.aimOffsetX = -64 - Sprite.closestDx;
      }
      if(Sprite.closestDy > 0 && !GameFlow.ftIsOn) {
        Sprite.aimOffsetY = 64 - Sprite.closestDy;
      }
      else if(!GameFlow.bkIsOn) {
        Sprite.aimOffsetY = -64 - Sprite.closestDy;
      }
      // Shifting by 5 divides by 32, rounding down: closestDx 20 gives (64 - 20) >> 5 = 1, and -20
      // gives (-64 + 20) >> 5 = -2.
      Sprite.aimOffsetX >>= 5;
      Sprite.aimOffsetY >>= 5;
      // The offset is clamped so it never passes the target on either axis.
      if(Sprite.closestDx > 0 && Sprite.aimOffsetX > Sprite.closestDx) {
        Sprite.aimOffsetX = Sprite.closestDx;
      }
      if(Sprite.closestDx < 0 && Sprite.aimOffsetX < Sprite.closestDx) {
        Sprite.aimOffsetX = Sprite.closestDx;
      }
      if(Sprite.closestDy > 0 && Sprite.aimOffsetY > Sprite.closestDy) {
        Sprite.aimOffsetY = Sprite.closestDy;
      }
      if(Sprite.closestDy < 0 && Sprite.aimOffsetY < Sprite.closestDy) {
        Sprite.aimOffsetY = Sprite.closestDy;
      }
    }
  }
}
