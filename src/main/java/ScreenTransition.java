/*
 * Draws one frame of a full-area wipe per call and returns whether the caller should keep calling.
 * Progress lives in the static step counter, which advances each frame and goes back to 0 when an
 * effect finishes. So only one transition can run at a time, and each must be driven to its end
 * before another starts. Types 0 to 4 and 7 are drawn inline as row bars, column bars, centred
 * bars, grid lines and an alpha fade. Types 5 and 6 hand off to runTileTransition, which grows
 * square tiles. Any other type draws nothing and returns running unchanged.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenTransition {
    private static int step = 0;

    public static boolean runTransition(Graphics g, boolean running, boolean reverse, int type, int x, int y, int w, int h, int color, int speed, int tileSize) {
        // the reverse flag passed in is not used; every transition runs forward
        reverse = false;
        switch (type) {
            case 5:
                running = runTileTransition(g, x, y, w, h, 0, tileSize, speed, color, false, true);
                break;
            case 6:
                running = runTileTransition(g, x, y, w, h, 1, tileSize, speed, color, false, true);
                break;
            default:
                switch (type) {
                    case 0:
                        running = true;
                        // Each of the h / tileSize rows grows down from its tile top by speed per
                        // call. With tileSize 16 and speed 4, the fifth call draws full 16-pixel
                        // rows, resets step and returns false. Pixels below the last whole row are
                        // not filled.
                        int totalRows = h / tileSize;
                        int rowHeight = reverse ? tileSize - step * speed : step * speed;
                        g.setClip(x, y, w, h);
                        for (int i = 0; i < totalRows; ++i) {
                            fillColorRect(g, x, y + i * tileSize, w, rowHeight, color);
                        }
                        if (step * speed < tileSize) {
                            ++step;
                        } else {
                            step = 0;
                            running = false;
                        }
                        break;
                    case 1:
                        running = true;
                        // Works like type 0 on w / tileSize columns, each growing rightward from
                        // its tile's left edge.
                        int totalColumns = w / tileSize;
                        int columnWidth = reverse ? tileSize - step * speed : step * speed;
                        g.setClip(x, y, w, h);
                        for (int i = 0; i < totalColumns; ++i) {
                            fillColorRect(g, x + i * tileSize, y, columnWidth, h, color);
                        }
                        if (step * speed < tileSize) {
                            ++step;
                        } else {
                            step = 0;
                            running = false;
                        }
                        break;
                    case 2:
                        running = true;
                        int totalRows2 = h / tileSize;
                        g.setClip(x, y, w, h);
                        if (reverse) {
                            int halfTile = tileSize / 2;
                            for (int i = 0; i < totalRows2; ++i) {
                                int currentRowHeight = tileSize - (step - i) * speed;
                                fillColorRect(g, x, y + halfTile + i * tileSize - currentRowHeight / 2, w, currentRowHeight, color);
                            }
                        } else {
                            // lastCenter is the centre of the bottom row relative to y. Row i
                            // counts upward from there and starts growing i calls after the bottom
                            // row. fillRect draws nothing while the height is still zero or
                            // negative.
                            int lastCenter = h - tileSize / 2;
                            for (int i = 0; i < totalRows2; ++i) {
                                int currentRowHeight2 = (step - i) * speed;
                                fillColorRect(g, x, y + lastCenter - i * tileSize - currentRowHeight2 / 2, w, currentRowHeight2, color);
                            }
                        }
                        // Ends once the top row is full. h 64, tileSize 16 and speed 8 give 4
                        // rows, so step 6 is the last frame, since (6 - 4) * 8 = 16.
                        if ((step - totalRows2) * speed < tileSize) {
                            ++step;
                        } else {
                            step = 0;
                            running = false;
                        }
                        break;
                    case 3:
                        running = true;
                        int totalColumns2 = w / tileSize;
                        g.setClip(x, y, w, h);
                        if (reverse) {
                            int halfTile = tileSize / 2;
                            for (int i = 0; i < totalColumns2; ++i) {
                                int currentColumnWidth = tileSize - (step - i) * speed;
                                fillColorRect(g, x + halfTile + i * tileSize - currentColumnWidth / 2, y, currentColumnWidth, h, color);
                            }
                        } else {
                            // Uses the same stagger as type 2 on columns, starting from the
                            // right-most column and moving left.
                            int lastCenter = w - tileSize / 2;
                            for (int i = 0; i < totalColumns2; ++i) {
                                int columnWidth2 = (step - i) * speed;
                                fillColorRect(g, x + lastCenter - i * tileSize - columnWidth2 / 2, y, columnWidth2, h, color);
                            }
                        }
                        if ((step - totalColumns2) * speed < tileSize) {
                            ++step;
                        } else {
                            step = 0;
                            running = false;
                        }
                        break;
                    case 4:
                        // grid lines centred on the tile borders grow wider each step
                        running = true;
                        int totalColumns3 = w / tileSize;
                        int totalRows3 = h / tileSize;
                        // Shifts the grid so the leftover space is split between both sides: w 100
                        // and tileSize 16 give 6 columns and offsetX 2.
                        int offsetX = -(totalColumns3 * tileSize - w) / 2;
                        int offsetY = -(totalRows3 * tileSize - h) / 2;
                        // The forward width rounds down to an even number so the line splits
                        // evenly around each border: step * speed of 5 gives 4.
                        int lineWidth = reverse ? tileSize - step * speed : step * speed / 2 << 1;
                        if (lineWidth % 2 == 1) ++lineWidth;
                        g.setClip(x, y, w, h);
                        // Draws one more line than there are whole tiles, so both outer borders
                        // are covered.
                        for (int i = 0; i < totalColumns3 + 1; ++i) {
                            fillColorRect(g, x + offsetX + i * tileSize - lineWidth / 2, y, lineWidth, h, color);
                        }
                        for (int i = 0; i < totalRows3 + 1; ++i) {
                            fillColorRect(g, x, y + offsetY + i * tileSize - lineWidth / 2, w, lineWidth, color);
                        }
                        // Only the column count decides when the grid effect ends.
                        if ((step - totalColumns3) * speed < tileSize) {
                            ++step;
                        } else {
                            step = 0;
                            running = false;
                        }
                        break;
                    case 7:
                        // fade: fill the area with the colour at an alpha that rises each step
                        running = true;
                        int clampedAlpha = 0;
                        int alpha = 0;
                        // Alpha rises by 255 / speed each call. Speed 10 gives 25 per step, so
                        // step 11 yields 275, which is clamped to 255 and ends the fade after
                        // twelve calls.
                        clampedAlpha = alpha = reverse ? (speed - step) * (255 / speed) : step * (255 / speed);
                        if (clampedAlpha < 0) {
                            clampedAlpha = alpha = 0;
                        }
                        if (clampedAlpha > 255) {
                            clampedAlpha = alpha = 255;
                        }
                        int argb = color | alpha << 24;
                        int fillWidth = w;
                        int fillHeight = h;
                        int fillX = x;
                        int fillY = y;
                        // A fully opaque colour is drawn with a plain fillRect. A partial alpha
                        // fills a w * h ARGB buffer that drawRGB draws with alpha processing.
                        // Alpha 0 draws nothing but still advances the step.
                        if ((argb & 0xFF000000) == -16777216) {
                            fillColorRect(g, fillX, fillY, fillWidth, fillHeight, argb);
                        } else if ((argb & 0xFF000000) != 0) {
                            int[] pixels = new int[w * h];
                            for (int i = 0; i < pixels.length; ++i) {
                                pixels[i] = argb;
                            }
                            g.drawRGB(pixels, 0, w, fillX, fillY, w, h, true);
                        }
                        if (alpha < 255) {
                            ++step;
                        } else {
                            step = 0;
                            running = false;
                        }
                        break;
                }
        }
        return running;
    }

    /**
     * Covers one more column and row than whole tiles fit, so tiles at the edges are covered and
     * the clip trims the overflow. Only running true does any work; otherwise the method returns
     * false at once.
     */
    private static boolean runTileTransition(Graphics g, int x, int y, int w, int h, int mode, int tileSize, int speed, int color, boolean easeInOut, boolean running) {
        if (running) {
            int colCount = w / tileSize + 1;
            int rowCount = h / tileSize + 1;
            // In mode 1, colCount counts tiles down the height and rowCount across the width,
            // because the fill below uses row for x and col for y. This turns the sweep from
            // columns into rows.
            if (mode == 1) {
                int swap = rowCount;
                rowCount = w / tileSize + 1;
                colCount = swap;                                        // 交换，纵向格子填充
            }

            g.setClip(x, y, w, h);
            // With easeInOut, each tile is drawn at tileSize - (step - col) * speed around its own
            // centre and shrinks by speed per call. Column col starts col calls late.
            if (easeInOut) {
                int halfTile = tileSize / 2;
                for (int col = 0; col < colCount; ++col) {
                    for (int row = 0; row < rowCount; ++row) {
                        int currentTile = tileSize - (step - col) * speed;
                        if (mode == 0) {
                            fillColorRect(g, x + halfTile + col * tileSize - currentTile / 2, y + halfTile + row * tileSize - currentTile / 2, currentTile, currentTile, color);
                            continue;
                        }
                        if (mode != 1) continue;
                        fillColorRect(g, x + halfTile + row * tileSize - currentTile / 2, y + halfTile + col * tileSize - currentTile / 2, currentTile, currentTile, color);
                    }
                }
            } else {
                // lastCenterX holds the centre x of the right-most tile, so tiles fill
                // from the bottom-right corner.
                int lastCenterX = w - tileSize / 2;
                int lastCenterY = h - tileSize / 2;
                for (int col = 0; col < colCount; ++col) {
                    // Every tile in a column shares one size, and column col starts col calls
                    // after the right-most one. So in mode 0 the fill sweeps right to left, and in
                    // mode 1 bottom to top.
                    int currentTile = (step - col) * speed;
                    for (int row = 0; row < rowCount; ++row) {
                        if (mode == 0) {
                            fillColorRect(g, x + lastCenterX - col * tileSize - currentTile / 2, y + lastCenterY - row * tileSize - currentTile / 2, currentTile, currentTile, color);
                            continue;
                        }
                        if (mode != 1) continue;
                        fillColorRect(g, x + lastCenterX - row * tileSize - currentTile / 2, y + lastCenterY - col * tileSize - currentTile / 2, currentTile, currentTile, color);
                    }
                }
            }
            // Both counts must be finished before the effect ends. In mode 0, w 240, h 320,
            // tileSize 40 and speed 10 give 7 columns and 9 rows, so the call at step 13 is the
            // last.
            if ((step - colCount) * speed >= tileSize && (step - rowCount) * speed >= tileSize) {
                step = 0;
                running = false;
            } else {
                ++step;
            }
        }
        return running;
    }

    /**
     * MIDP setColor uses only the low 24 bits, so an alpha byte in color is ignored here.
     */
    private static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
