import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. renderFrame draws one frame: the scrolling tile map, the effects and sprites,
// the HUD and the dialog, menu and ending overlays.
public final class GameCanvas
  extends Canvas
  implements InfoListener, Runnable
{
   public static int screenWidth = 640;
   public static int screenHeight = 360;
   public static boolean paused = false;
   static String[] stringTable = null;
   private static int currentZone = 0;
   private static int scrollOffset = 0;
   private static int currentMap = 0;
   private int dialogPage;
   private String[] dialogLines = null;
   private int dialogId = 0;
   private static int currentScreen = -1;
   public static int frameCount2 = 0;
   static boolean dialogShown = false;
   static boolean fireReleased = false;
   static boolean flagReady = false;
   static boolean pending = false;
   static int spriteCount;
   private static int effectCount;
   private static Image[] animFrames = new Image[100];
   static Actor player = null;
   static Actor[] sprites = new Actor[100];
   private Effect[] effects = new Effect[100];
   static boolean enabled = false;
   private static Image borderTile = null;
   private static Animation arrowPointer = null;
   private static Image leftButton2 = null;
   private static Image cornerIcon = null;
   private Image backgroundImage = null;
   private Image bannerImage = null;
   private Image bottomBarImage = null;
   private static int dialogState = -1;
   private int introTicks = 0;
   private int buttonX = 460;
   private int buttonY = 250;
   /**
    * These are computed once at class load from the initial 640 x 360: 205, 510 and 260. They do
    * not follow later changes to the screen size.
    */
   static int upperIconY = screenHeight - 155;
   static int menuIconX = screenWidth - 130;
   static int hintY = screenHeight - 100;
   private Image dialogPortrait = null;
   private int arrowSide;
   private boolean blinkArrows;
   private static int stepCount = 0;
   static boolean altMode = false;
   private int cameraOffsetX;
   private int cameraOffsetY;
   private static Image mapImage = null;
   private int layerCount;
   private Image bgTileA;
   private Image bgTileB;
   private Graphics mapGraphics;
   private Graphics scrollGraphics;
   private int mapCols;
   private int mapRows;
   private int tileWidth;
   private int tileHeight;
   /**
    * Indexed [layer][col][row]; holds the tile number, and a negative value means empty.
    */
   private byte[][][] layer1;
   /**
    * Same indexing as layer1; holds the mirror transform for each cell.
    */
   private byte[][][] layer2;
   private int tileSize;
   private boolean loading;
   private int viewCols;
   private int viewRows;
   private int lastTileX;
   private int lastTileY;
   private int[] optionSpacing;
   private boolean hudHidden;
   private static EndingScene endingScene = null;
   public static int endingTimer = 0;
   private static CityScreen cityScreen = null;
   static Image[] panelImages = null;
   private static Image headImage = null;
   static Image rightHeadImage = null;
   static Image frameImage = null;
   private static Image sideImage = null;
   static Image[] bIcons = null;
   static Image[] listImages = null;
   static Image[] iconImages = null;
   private boolean blackoutMode;
   private static boolean introActive = false;
   private int highlightIdA;
   private int highlightIdB;
   private boolean isSelectionMode;
   private int activeSlot;
   static boolean recording = false;
   private static String[] helpLines = null;
   private static String[] endingText = null;
   private static String[] creditText = null;
   private static boolean savedFlag = false;
   private boolean deathSoundDone;
   static int savedLives = 0;
   private Image cgImage;
   private int[] iconIds;
   private int itemIndex;
   private String[][] dialogOptions;
   private String[] headerLines;
   /**
    * Indexed by currentMap - 60.
    */
   public static final String[] mapNames = {"", "", "", "", "", "", "", "", "\u65e0\u971c\u57ce\u7ed3\u754c",
            "\u5357\u5317\u4e4b\u6781", "\u5927\u5730\u56fe"};
   private static int lastPathIndex = -1;

   private void renderFrame(Graphics g) {
      try {
         // Clears to black first, because the buffer may not cover the whole screen near the map
         // edges.
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         Gfx.resetClip(g);
         if(this.loading) {
            // redraw the whole visible part of the map into the buffer
            for(int layer = 0; layer < this.layerCount; ++layer) {
               Image tiles = mapImage;
               // The camera offset is negative as the view moves right, so this is the first tile
               // column in view. The extra column and row in endCol and endRow cover the part
               // tiles at the edges.
               int startCol = -this.cameraOffsetX / this.tileSize;
               int startRow = -this.cameraOffsetY / this.tileSize;
               int endCol = startCol + this.viewCols + 1;
               int endRow = startRow + this.viewRows + 1;
               int tilesPerRow = mapImage.getWidth() / this.tileSize;

               for(int row = startRow; row < endRow; ++row) {
                  int drawY = (row - startRow) * this.tileSize;
                  if(row >= 0 && row < this.mapRows) {
                     for(int col = startCol; col < endCol; ++col) {
                        if(col >= 0 && col < this.mapCols) {
                           int drawX = (col - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][col][row];
                           byte transform = this.layer2[layer][col][row];
                           // A negative byte is an empty cell and nothing is drawn. Because the
                           // index is a byte, only tiles 0 to 127 are reachable.
                           if(tile >= 0) {
                              // The clip is one tile cell and the whole atlas is drawn offset, so
                              // only the chosen tile lands in the cell.
                              this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                              // Tiles are numbered row by row in the atlas. With a 128 px wide
                              // atlas and tileSize 16, tilesPerRow is 8, so tile 11 is at srcX 48,
                              // srcY 16.
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 // The vertical offset is measured from the atlas's bottom edge,
                                 // so this transform mirrors the atlas vertically. With a 64 px
                                 // high atlas, srcY 16 and tileSize 16, the tile sits at y 32 in
                                 // the transformed image. Transform 2 mirrors horizontally and 3
                                 // mirrors both ways; any other value draws unflipped.
                                 Gfx.drawTransformed(this.mapGraphics, tiles, (byte)1, drawX - srcX, drawY - (tiles.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 Gfx.drawTransformed(this.mapGraphics, tiles, (byte)2, drawX - (tiles.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 Gfx.drawTransformed(this.mapGraphics, tiles, (byte)3, drawX - (tiles.getWidth() - srcX - this.tileSize), drawY - (tiles.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(tiles, drawX - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               // Records the tile column and row the buffer starts at; the incremental path
               // compares the camera against these.
               this.lastTileX = startCol;
               this.lastTileY = startRow;
            }

            // Later frames use the one-tile shift; set loading again to force a full redraw.
            this.loading = false;
         } else {
            // shift the buffer by one tile and draw only the newly exposed column or row
            int startCol = -this.cameraOffsetX / this.tileSize;
            int startRow = -this.cameraOffsetY / this.tileSize;
            int colCount = this.viewCols + 1;
            int rowCount = this.viewRows + 1;
            // Index of the far row and column that become visible. With startCol 2 and viewCols
            // 15, lastCol is 17.
            int lastRow = startRow + rowCount - 1;
            int lastCol = startCol + colCount - 1;
            int tilesPerRow = mapImage.getWidth() / this.tileSize;
            // Widens the clip to the whole buffer so the shifted copies are not cut by the last
            // per-tile clip.
            this.mapGraphics.setClip(0, 0, this.bgTileA.getWidth(), this.bgTileA.getHeight());
            // Only one branch runs per frame and each shifts by exactly one tile. If both axes
            // changed, lastTileY is left alone and the vertical shift happens on a later frame. A
            // camera jump of more than one tile needs loading set so the whole buffer is redrawn.
            if(this.lastTileX < startCol) {
               // An image cannot be drawn into its own Graphics, so the buffer is shifted through
               // the scratch image bgTileB one tile-high strip at a time. This moves the contents
               // left by tileWidth.
               for(int strip = this.viewRows; strip >= 0; --strip) {
                  int stripY = strip * this.tileWidth;
                  // Clears the scratch strip first. The shifted copy leaves its last tileWidth
                  // columns uncovered, and they must not keep the previous strip; empty tiles in
                  // the new column then show this fill.
                  this.scrollGraphics.fillRect(0, 0, this.bgTileB.getWidth(), this.bgTileB.getHeight());
                  this.scrollGraphics.drawImage(this.bgTileA, -this.tileWidth, -stripY, 0);
                  this.mapGraphics.drawImage(this.bgTileB, 0, stripY, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(lastCol >= 0 && lastCol < this.mapCols) {
                     for(int row = startRow; row < startRow + rowCount; ++row) {
                        if(row >= 0 && row < this.mapRows) {
                           int drawY = (row - startRow) * this.tileSize;
                           int drawX = (lastCol - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][lastCol][row];
                           byte transform = this.layer2[layer][lastCol][row];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)1, drawX - srcX, drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)2, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)3, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, drawX - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileX = startCol;
            } else if(this.lastTileX > startCol) {
               for(int strip = this.viewRows; strip >= 0; --strip) {
                  this.scrollGraphics.drawImage(this.bgTileA, 0, -(strip * this.tileSize), 0);
                  this.mapGraphics.drawImage(this.bgTileB, this.tileWidth, strip * this.tileSize, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(startCol >= 0 && startCol < this.mapCols) {
                     for(int row = startRow; row < startRow + rowCount; ++row) {
                        if(row >= 0 && row < this.mapRows) {
                           int drawY = (row - startRow) * this.tileSize;
                           byte tile = this.layer1[layer][startCol][row];
                           byte transform = this.layer2[layer][startCol][row];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(0, drawY, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)1, 0 - srcX, drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)2, 0 - (mapImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)3, 0 - (mapImage.getWidth() - srcX - this.tileSize), drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, 0 - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileX = startCol;
            } else if(this.lastTileY < startRow) {
               // Moving the contents up reads strip n and writes it to n-1, so strips go in
               // ascending order; each source row is copied before it is overwritten.
               for(int strip = 1; strip <= this.viewRows; ++strip) {
                  this.scrollGraphics.fillRect(0, 0, this.bgTileB.getWidth(), this.bgTileB.getHeight());
                  this.scrollGraphics.drawImage(this.bgTileA, 0, -strip * this.tileHeight, 0);
                  this.mapGraphics.drawImage(this.bgTileB, 0, (strip - 1) * this.tileHeight, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(lastRow >= 0 && lastRow < this.mapRows) {
                     for(int col = startCol; col < startCol + colCount; ++col) {
                        if(col >= 0 && col < this.mapCols) {
                           int drawY = (lastRow - startRow) * this.tileSize;
                           int drawX = (col - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][col][lastRow];
                           byte transform = this.layer2[layer][col][lastRow];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)1, drawX - srcX, drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)2, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)3, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, drawX - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileY = startRow;
            } else if(this.lastTileY > startRow) {
               // Moving the contents down writes strip n to n+1, so strips go in descending order
               // for the same reason.
               for(int strip = this.viewRows; strip >= 0; --strip) {
                  this.scrollGraphics.fillRect(0, 0, this.bgTileB.getWidth(), this.bgTileB.getHeight());
                  this.scrollGraphics.drawImage(this.bgTileA, 0, -(strip * this.tileSize), 0);
                  this.mapGraphics.drawImage(this.bgTileB, 0, (strip + 1) * this.tileSize, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(startRow >= 0 && startRow < this.mapRows) {
                     for(int col = startCol; col < startCol + colCount; ++col) {
                        if(col >= 0 && col < this.mapCols) {
                           int drawX = (col - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][col][startRow];
                           byte transform = this.layer2[layer][col][startRow];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(drawX, 0, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)1, drawX - srcX, 0 - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)2, drawX - (mapImage.getWidth() - srcX - this.tileSize), 0 - srcY);
                              } else if(transform == 3) {
                                 Gfx.drawTransformed(this.mapGraphics, mapImage, (byte)3, drawX - (mapImage.getWidth() - srcX - this.tileSize), 0 - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, drawX - srcX, 0 - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileY = startRow;
            }
         }

         // Screen position of the tile buffer: the camera offset plus the whole tiles skipped,
         // leaving only the part-tile remainder. With tileSize 16 and cameraOffsetX -37, -(-37)/16
         // is 2, so bufferX is -37 + 32 = -5 and the buffer is drawn 5 px left of the screen edge.
         int bufferX = this.cameraOffsetX + -this.cameraOffsetX / this.tileSize * this.tileSize;
         int bufferY = this.cameraOffsetY + -this.cameraOffsetY / this.tileSize * this.tileSize;
         g.drawImage(this.bgTileA, bufferX, bufferY, 0);
         // Map 70 gets a banner overlay that scrolls with the camera; effects on this map are
         // never culled.
         if(currentMap == 70) {
            g.drawImage(this.bannerImage, this.cameraOffsetX, this.cameraOffsetY, 0);
         }

         Gfx.resetClip(g);

         for(int k = 0; k < effectCount; ++k) {
            if(this.effects[k] != null) {
               Effect effect = this.effects[k];
               // on map 70 every effect is drawn, elsewhere only those inside the view
               boolean inView = !(currentMap != 70 && (effect.x + effect.size / 2 <= -this.cameraOffsetX || effect.y + effect.size / 2 <= -this.cameraOffsetY || effect.x - effect.size / 2 >= -this.cameraOffsetX + screenWidth || effect.y - effect.size / 2 >= -this.cameraOffsetY + screenHeight));
               if(inView && this.effects[k].active) {
                  Effect shown = this.effects[k];
                  if(shown.active) {
                     shown.animation.draw(g, shown.x + this.cameraOffsetX, shown.y + this.cameraOffsetY);
                  }
               }
            }
         }

         if(currentScreen != 120) {
            int visibleCount = 0;
            // Only the first spriteCount slots are considered, and it must not exceed the 100-slot
            // sprites array.
            int[] order = new int[spriteCount];
            int[] depth = new int[spriteCount];

            for(int k = 0; k < depth.length; ++k) {
               if(this.isInView(sprites[k])) {
                  depth[visibleCount] = sprites[k].posY;
                  order[visibleCount] = k;
                  ++visibleCount;
               }
            }

            // sort the visible sprites by their y position so lower ones are drawn on top
            for(int k = 0; k < visibleCount; ++k) {
               for(int m = k + 1; m < visibleCount; ++m) {
                  if(depth[k] > depth[m]) {
                     int swapDepth = depth[k];
                     depth[k] = depth[m];
                     depth[m] = swapDepth;
                     int swapIndex = order[k];
                     order[k] = order[m];
                     order[m] = swapIndex;
                  }
               }
            }

            for(int k = 0; k < visibleCount; ++k) {
               // While recording, types 63, 101, 65 and 56 are hidden; type 65 with animIndex 1 is
               // hidden at all times.
               if(sprites[order[k]] != null && sprites[order[k]].visible && (!recording || sprites[order[k]].npcType != 63) && (!recording || sprites[order[k]].npcType != 101) && (!recording || sprites[order[k]].npcType != 65) && (!recording || sprites[order[k]].npcType != 56) && (sprites[order[k]].npcType != 65 || sprites[order[k]].animIndex != 1)) {
                  // Slot 0 and type 101 are drawn here only outside altMode. In altMode the pass
                  // after this loop draws them after every other sprite, so they end up on top.
                  if(order[k] != 0 && sprites[order[k]].npcType != 101) {
                     if(sprites[order[k]].npcType != 88) {
                        sprites[order[k]].draw(g, this.cameraOffsetX, this.cameraOffsetY);
                     } else if(!recording) {
                        sprites[order[k]].draw(g, this.cameraOffsetX, this.cameraOffsetY);
                     }
                  } else if(!altMode) {
                     sprites[order[k]].draw(g, this.cameraOffsetX, this.cameraOffsetY);
                  }

                  // The name banner text comes from player.cooldown, not from this sprite's type.
                  // Every qualifying sprite redraws the same banner in the same spot. Values 70 to
                  // 78 and 40 to 45 map into their own tables from index 0; any other value must
                  // be a valid npcNames index, or the frame ends in the catch.
                  if(sprites[order[k]].npcType != 63 && sprites[order[k]].npcType != 64 && sprites[order[k]].npcType != 56 && sprites[order[k]].npcType != 1 && sprites[order[k]].npcType != 3 && sprites[order[k]].npcType != 4 && sprites[order[k]].npcType != 2 && sprites[order[k]].npcType != 65 && sprites[order[k]].npcType != 127 && sprites[order[k]].npcType != 68 && (sprites[order[k]].npcType > 0 && sprites[order[k]].npcType <= 63 || sprites[order[k]].npcType >= 70 && sprites[order[k]].npcType <= 78) && sprites[order[k]].showTag && !recording && player.cooldown != 0 && currentScreen != 30 && currentScreen != 31) {
                     // Subtraction binds tighter than the shift, so this is (640 - 90) / 2 = 275,
                     // which centres the 90 px box.
                     drawBox(g, panelImages, screenWidth - 90 >> 1, 0, 90, 26);
                     g.setColor(0);
                     if(player.cooldown >= 70 && player.cooldown <= 78) {
                        g.drawString(NameTable.extraNames[player.cooldown - 70], screenWidth >> 1, 3, 17);
                     } else if(player.cooldown >= 40 && player.cooldown <= 45) {
                        g.drawString(NameTable.groupNames[player.cooldown - 40], screenWidth >> 1, 3, 17);
                     } else {
                        g.drawString(NameTable.npcNames[player.cooldown], screenWidth >> 1, 3, 17);
                     }
                  }

                  if(!recording && sprites[order[k]].npcType == 1 && player.showTag) {
                     sprites[order[k]].drawMarker(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].hitOffset);
                  }

                  if(sprites[order[k]].attacking || sprites[order[k]].talking) {
                     sprites[order[k]].drawMarker(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].hitOffset);
                  }
               }
            }

            if(altMode) {
               for(int k = 0; k < visibleCount; ++k) {
                  if(order[k] == 0 || sprites[order[k]].npcType == 101) {
                     sprites[order[k]].draw(g, this.cameraOffsetX, this.cameraOffsetY);
                     if(order[k] == 0 && this.isSelectionMode && this.activeSlot == sprites[order[k]].npcType) {
                        sprites[order[k]].drawMarker(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].hitOffset);
                     }
                  }
               }
            }

            // Paints black over the map, effects and sprites drawn so far, then redraws only the
            // sprites matching a highlight id. An id of zero or less turns that highlight off, and
            // a sprite matching both ids is drawn twice.
            if(this.blackoutMode) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);

               for(int k = 0; k < visibleCount; ++k) {
                  if(sprites[order[k]] != null && sprites[order[k]].visible) {
                     if(this.highlightIdA > 0 && sprites[order[k]].npcType == this.highlightIdA) {
                        sprites[order[k]].draw(g, this.cameraOffsetX, this.cameraOffsetY);
                     }

                     if(this.highlightIdB > 0 && sprites[order[k]].npcType == this.highlightIdB) {
                        sprites[order[k]].draw(g, this.cameraOffsetX, this.cameraOffsetY);
                     }

                     if(sprites[order[k]].attacking) {
                        sprites[order[k]].drawMarker(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].hitOffset);
                     }
                  }
               }
            }
         }

         // One corner image is mirrored into all four screen corners, so it is expected to be half
         // the screen width.
         if(currentMap == 21 || currentMap == 22 || currentMap == 23 || currentMap == 24 || currentMap == 25 || currentMap == 26 || currentMap == 45 || currentMap == 6) {
            g.drawImage(this.bottomBarImage, 0, 0, 0);
            Gfx.drawTransformed(g, this.bottomBarImage, (byte)2, screenWidth / 2, 0);
            Gfx.drawTransformed(g, this.bottomBarImage, (byte)3, screenWidth / 2, screenHeight - this.bottomBarImage.getHeight());
            Gfx.drawTransformed(g, this.bottomBarImage, (byte)1, 0, screenHeight - this.bottomBarImage.getHeight());
         }

         // frameCount2 % 20 > 3 shows the arrow for 16 of every 20 frames and hides it for the
         // other 4.
         if(!recording && currentScreen != 120 && this.blinkArrows && frameCount2 % 20 > 3) {
            if(this.arrowSide == 0) {
               arrowPointer.draw(g, screenWidth / 2, 80);
            }

            if(this.arrowSide == 1) {
               arrowPointer.draw(g, screenWidth / 2, screenHeight - 80);
            }

            if(this.arrowSide == 2) {
               arrowPointer.draw(g, 20, screenHeight / 2);
            }

            if(this.arrowSide == 3) {
               arrowPointer.draw(g, screenWidth - 20, screenHeight / 2);
            }
         }

         Gfx.resetClip(g);
         if(!recording && !this.hudHidden && lastPathIndex == -1 && currentMap != 6 && currentScreen != 14 && currentScreen != 20 && currentScreen != 12 && currentScreen != 21 && savedLives >= 13 && currentScreen != 120 && currentScreen != 22) {
            g.drawImage(iconImages[13], 0, 60, 0);
            g.drawImage(iconImages[2], 1, 72, 0);
         }

         if(!recording && !this.hudHidden && lastPathIndex == -1 && currentScreen != 12 && currentScreen != 21 && currentScreen != 13 && currentScreen != 14 && currentScreen != 20 && currentScreen != 120 && currentScreen != 22) {
            int iconX = screenWidth - 68;
            g.drawImage(iconImages[0], iconX, 10, 0);
            g.drawImage(iconImages[1], iconX + 24, 23, 0);
            g.drawImage(iconImages[0], iconX, 60, 0);
            g.drawImage(iconImages[6], iconX + 23, 73, 0);
            g.drawImage(iconImages[0], iconX, 110, 0);
            g.drawImage(iconImages[5], iconX + 23, 123, 0);
            if(savedFlag) {
               g.drawImage(iconImages[13], 0, 110, 0);
               g.drawImage(iconImages[4], 1, 124, 0);
            }

            g.drawImage(iconImages[7], menuIconX, hintY, 0);
            g.drawImage(iconImages[8], menuIconX + 10, hintY + 22, 0);
         }

         if(!recording && !this.hudHidden && currentScreen != 12 && currentScreen != 20 && currentScreen != 14 && currentScreen != 21 && currentScreen != 22) {
            drawHud(g);
         }

         if(!recording) {
            if(currentMap != 70) {
               if(currentMap < 60) {
                  // Map ids 60 to 69 use mapNames[0..9]; 70 is excluded above. An id of 71 or more
                  // would index past mapNames and end the frame in the catch.
                  Gfx.drawOutlinedString(g, mapTitles[currentMap], screenWidth / 2, 1, 0, 16777215, 17);
               } else {
                  Gfx.drawOutlinedString(g, mapNames[currentMap - 60], screenWidth / 2, 1, 0, 16777215, 17);
               }
            }
         }

         if(currentScreen == 14) {
            Gfx.resetClip(g);
            // The box is centred on an estimated 20 px per line: 4 lines give y = 180 - 40 = 140.
            this.drawHelpBox(g, (screenWidth - 240) / 2 + 20, screenHeight / 2 - 20 * helpLines.length / 2, 200, helpLines.length * Gfx.fontHeight + 8);
         }

         if(currentScreen == 20) {
            Gfx.resetClip(g);
            int boxX = (screenWidth - 240) / 2 + 20;
            int boxY = screenHeight / 2 - 32;
            int textHeight = endingText.length * Gfx.fontHeight + 8;
            drawBox(g, panelImages, boxX, boxY, 200, textHeight + Gfx.fontHeight);
            g.setColor(0);

            for(int line = 0; line < endingText.length; ++line) {
               g.drawString(endingText[line], screenWidth / 2, boxY + 4 + line * Gfx.fontHeight, 17);
            }

            g.drawImage(leftButton2, 0, screenHeight, 36);
            g.drawImage(cornerIcon, screenWidth, screenHeight, 40);
         }

         if(currentScreen == 12) {
            cityScreen.paint(g);
            drawHud(g);
         }

         if(currentScreen == 21) {
            // Centres a 176 x 208 panel: left 232, top 76 at 640 x 360.
            int left = (screenWidth - 176) / 2;
            int top = (screenHeight - 208) / 2;
            g.drawImage(bIcons[1], left - 11 - 124, top - 28 - 35, 0);
            g.drawImage(bIcons[2], left + 33, top - 50, 0);
            g.drawImage(bIcons[0], left, top, 0);
            Gfx.drawTransformed(g, bIcons[0], (byte)2, left + 88, top);
            drawButton(g, this.buttonX, this.buttonY + 60);
            g.setColor(0);

            for(int line = 0; line < creditText.length; ++line) {
               g.drawString(creditText[line], left + 6, top + 3 + line * 20, 0);
            }
         }

         // Screen 30 paints the ending scene only while endingTimer is 0; screen 31 paints nothing
         // here.
         if(currentScreen == 30 || currentScreen == 31) {
            if(currentScreen == 31) {
               if(endingTimer == 0) {
               }
            } else if(endingTimer == 0) {
               endingScene.paint(g);
            }
         }

         if(currentScreen == 15) {
            InfoPanel.drawPanel(g);
         }

         if(currentScreen == 13) {
            int left = (screenWidth - 176) / 2;
            int top = (screenHeight - 208) / 2;
            g.drawImage(bIcons[1], left - 11 - 124, top - 28 - 35, 0);
            g.drawImage(bIcons[2], left + 33, top - 50, 0);
            g.drawImage(bIcons[0], left, top, 0);
            Gfx.drawTransformed(g, bIcons[0], (byte)2, left + 88, top);
            // In dialogState 50 the OK button and the list are hidden; in state 0 a pointer marks
            // the current row.
            if(dialogState != 50) {
               int okX = this.buttonX;
               int okY = this.buttonY;
               g.drawImage(iconImages[12], okX, okY, 0);
               g.drawImage(iconImages[8], okX + 11, okY + 3, 0);
            }

            drawButton(g, this.buttonX, this.buttonY + 60);
            // At most 5 rows show at once. scrollOffset is the first visible item and currentZone
            // is the row within that window, so the selected item is currentZone + scrollOffset.
            int rows = this.menuItems.length > 5 ? 5 : this.menuItems.length;

            if(dialogState != 50) {
               for(int row = 0; row < rows; ++row) {
                  g.drawImage(listImages[7], screenWidth / 2, top + 23 + row * 30, 17);
               }

               g.drawImage(listImages[6], screenWidth / 2, top + 23 + currentZone * 30, 17);

               for(int row = 0; row < rows; ++row) {
                  if(row + scrollOffset < this.menuItems.length) {
                     g.setColor(5455360);
                     g.drawString(this.menuItems[row + scrollOffset], left + 32 + 56, top + 23 + row * 30 + 5, 17);
                  }
               }

               drawScrollBar(g, currentZone + scrollOffset, this.menuItems.length, left + 32 + 112 + 23, top + 23, 4, 150);
            }

            if(dialogState == 0) {
               g.drawImage(listImages[8], left + 125, top + 33 + currentZone * 30, 0);
            }
         }

         if(currentScreen == 17) {
            int optionCount = this.dialogOptions.length;
            int selected = this.itemIndex;
            String[] header = this.headerLines;
            String[][] options = this.dialogOptions;
            // Shift binds looser than multiplication, so each option gets a 50 px slot. For 3
            // options and 2 header lines: 150 + 60 = 210, and textTop = 180 - 105 + 5 = 80.
            int optionsHeight = 25 * options.length << 1;
            int headerHeight = 10;
            if(header != null) {
               headerHeight = header.length * 25 + 10;
            }

            int boxHeight = optionsHeight + headerHeight;
            int textTop = screenHeight / 2 - boxHeight / 2 + 5;
            drawColoredBox(g, panelImages, screenWidth / 2 - 88, screenHeight / 2 - boxHeight / 2, 176, boxHeight, 14668671);
            if(header != null) {
               g.setColor(0);

               for(int line = 0; line < header.length; ++line) {
                  g.drawString(header[line], screenWidth / 2, textTop + line * Gfx.fontHeight, 17);
               }

               g.drawLine(screenWidth / 2 - 88 + 10, textTop + header.length * Gfx.fontHeight + 3, screenWidth / 2 + 88 - 10, textTop + header.length * Gfx.fontHeight + 3);

               // The selected option is drawn shaded here. The loop below draws the others plain
               // and skips the selected one, so nothing is drawn twice.
               for(int line = 0; line < options[selected].length; ++line) {
                  Gfx.drawShadedString(g, options[selected][line], screenWidth / 2, textTop + selected * 50 + line * Gfx.fontHeight + header.length * 25, 6368602, 6736367, 17);
               }

               for(int option = 0; option < optionCount; ++option) {
                  if(selected != option) {
                     g.setColor(7361600);

                     for(int line = 0; line < options[option].length; ++line) {
                        g.drawString(options[option][line], screenWidth / 2, textTop + (option << 1) * 25 + Gfx.fontHeight * line + header.length * 25, 17);
                     }
                  }
               }
            } else {
               // Without a header, options are pushed down by half a line so they sit inside the
               // box.
               for(int line = 0; line < options[selected].length; ++line) {
                  Gfx.drawShadedString(g, options[selected][line], screenWidth / 2, textTop + selected * 50 + line * Gfx.fontHeight + Gfx.fontHeight / 2, 6368602, 6736367, 17);
               }

               for(int option = 0; option < optionCount; ++option) {
                  if(selected != option) {
                     g.setColor(7361600);

                     for(int line = 0; line < options[option].length; ++line) {
                        g.drawString(options[option][line], screenWidth / 2, textTop + (option << 1) * 25 + Gfx.fontHeight * line + Gfx.fontHeight / 2, 17);
                     }
                  }
               }
            }
         }

         if(currentScreen == 22) {
            int left = (screenWidth - 176) / 2;
            int top = (screenHeight - 208) / 2;
            g.drawImage(bIcons[1], left - 11 - 120, top - 28 - 35, 0);
            g.drawImage(bIcons[2], left + 33, top - 50, 0);
            g.drawImage(bIcons[0], left, top, 0);
            Gfx.drawTransformed(g, bIcons[0], (byte)2, left + 88, top);
            drawButton(g, this.buttonX, this.buttonY + 60);
            g.setColor(16711680);
            g.drawString("免费上传", left + 6, top + 183, 0);
            g.setColor(16711680);
            g.drawString("你获得的积分为:", left + 6, top + 3, 0);
            // Concatenating with "" turns the int counter into a String.
            g.drawString("" + PlayerData.counter, left + 6, top + 3 + 22, 0);
            g.setColor(0);

            for(int line = 0; line < creditText.length; ++line) {
               g.drawString(creditText[line], left + 6, top + 3 + 50 + line * 20, 0);
            }
         }

         if(EquipMenu.isShowingDialog) {
            EquipMenu.paintDialog(g);
         }

         if(this.deathSoundDone) {
            this.drawIcon(g, this.iconIds[0]);
         }

         this.drawPopups(g);
         if(recording) {
            Gfx.resetClip(g);

            // 640 / 16 gives 40 border tiles; integer division drops any remainder under 16 px at
            // the right edge.
            for(int k = 0; k < screenWidth / 16; ++k) {
               g.drawImage(borderTile, k * 16, 0, 0);
            }

            for(int k = 0; k < screenWidth / 16; ++k) {
               Gfx.drawTransformed(g, borderTile, (byte)3, k * 16, screenHeight - 32);
            }
         }

         if(currentScreen == 16) {
            this.drawSubMenu(g);
         }

         if(currentScreen == 10) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int textY = screenHeight - 50;
            int left = (screenWidth - 240) / 2;
            if(this.dialogId == 1) {
               if(rightHeadImage != null) {
                  // dialogId 1 puts the head and portrait on the right; every other id puts them
                  // on the left. Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT.
                  g.drawImage(rightHeadImage, screenWidth + 20 - left, screenHeight - 53, 40);
               }

               g.drawImage(frameImage, left - 105, screenHeight - 90, 0);
               g.drawImage(sideImage, left + 1, screenHeight - 50 - 1 - 37, 0);
               if(this.dialogPortrait != null) {
                  g.drawImage(this.dialogPortrait, left + 42, screenHeight - 50 - 1 - 37 + 7, 17);
               }
            } else {
               if(headImage != null) {
                  g.drawImage(headImage, left + 0, screenHeight - 53, 36);
               }

               g.drawImage(frameImage, left - 105, screenHeight - 90, 0);
               g.drawImage(sideImage, screenWidth - 84 - left, screenHeight - 50 - 1 - 37, 0);
               if(this.dialogPortrait != null) {
                  g.drawImage(this.dialogPortrait, screenWidth - 84 - left + 41, screenHeight - 50 - 1 - 37 + 7, 17);
               }
            }

            // Half the width left over after fitting whole characters, less one. With charWidth
            // 12: 640 / 12 = 53, 52 * 12 = 624, margin 8.
            int margin = (screenWidth - (screenWidth / Gfx.charWidth - 1) * Gfx.charWidth) / 2;
            // A page shows the line at dialogPage and the one after it; the last line is shown
            // alone. optionSpacing needs at least two entries, and a dialogPage past the end draws
            // no text.
            if(this.dialogPage < this.dialogLines.length - 1) {
               drawDialogLine(g, this.dialogLines[this.dialogPage], left + margin, textY + 4 - 8, 1584902, 16711680, this.optionSpacing[0]);
               drawDialogLine(g, this.dialogLines[this.dialogPage + 1], left + margin, textY + 4 - 8 + Gfx.fontHeight, 1584902, 16711680, this.optionSpacing[1]);
            } else if(this.dialogPage == this.dialogLines.length - 1) {
               drawDialogLine(g, this.dialogLines[this.dialogPage], left + margin, textY + 4 - 8, 1584902, 16711680, this.optionSpacing[0]);
            }

            paused = false;
         }

         if(introActive) {
            Gfx.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.cgImage, 0, 0, 0);
            ++this.introTicks;
            // introTicks counts rendered frames, so the skip text appears from the 11th frame. The
            // intro covers everything drawn before it; only screen 120 is drawn after it.
            if(this.introTicks > 10) {
               Gfx.drawOutlinedString(g, "按右软键跳过", screenWidth - 5, screenHeight - 5, 14125633, 16777215, 40);
               paused = false;
            }
         }

         if(currentScreen == 120) {
            this.drawEndScreen(g);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
