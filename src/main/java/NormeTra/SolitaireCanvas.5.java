/*
 * Draws parts of a solitaire board and turns key presses into game and menu actions, keeping all
 * state in static fields that every method shares. The drawing methods share one pattern: each
 * sets a clip on backBuffer, repaints that rectangle with drawBackground, then lays cards on it
 * with drawCardFace. Each card record stores a flag word in entry 0 and a one-based face value in
 * entry 1, so the value is always passed minus one. drawCursor paints straight onto screenGraphics
 * instead, with a 240x320 full-screen clip. handleKeys reads one queued key and branches on
 * currentScreen. It changes menuId, menuItem, optionFlags and the seed fields, and moves between
 * screens through setScreen. backBuffer, screenGraphics, the card arrays and the widgets must all
 * be assigned before any of these methods run.
 */
package NormeTra;

import SellaNia.cMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas that implements Runnable; every member shown is static, so the board state is
 * shared by every caller rather than held per instance.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {
   public static final String[] LOCK_LABELS;
   public static int pendingPile;
   public static boolean screenChanged;
   public static int nextScreen;
   public static boolean quitRequested;
   public static int exitCode;
   public static boolean menuVisible;
   public static int prevScreen;
   public static boolean newDeal;
   /**
    * Four entries, indexed by screenState - 9 on screen 30, so they line up with screenState
    * values 9 to 12.
    */
   public static boolean[] bottomRowLocked;
   public static int dealSeed;
   public static int fixedSeed;
   public static boolean seedPending;
   public static boolean resetPending;
   public static boolean compactLayout;
   public static boolean showHint;
   public static boolean pauseFlag;
   public static boolean helpVisible;
   public static boolean moveLocked;
   public static boolean redrawTop;
   public static boolean redrawNeighbors;
   public static boolean dealPending;
   public static int returnIndex;
   public static FrameSet cmdSelect;
   public static FrameSet frameCommand;
   public static FrameSet cmdHome;
   public static FrameSet cmdFree;
   public static FrameSet cmdMenu;
   public static FrameSet cmdCursor;
   public static FrameSet cmdAction;
   public static SpritePlayer gameOverWidget;
   public static SpritePlayer cardWidget;
   public static SpritePlayer focusWidget;
   public static SpritePlayer dialogScreen;
   public static SpritePlayer boardWidget;
   public static String[] labels;
   public static int screenState;
   public static Graphics screenGraphics;
   public static Graphics backBuffer;
   public static int boardOffsetX;
   public static int boardOffsetY;
   /**
    * Counted and searched when a new deal picks dealSeed; only true entries count as choices.
    */
   public static boolean[] unlocked;
   /**
    * Only the first entry, 10, is read here: it scales unlockCost(10, dealSeed) to get the points
    * a game needs when option bit 8 is set.
    */
   public static int[] scoreBases;
   /**
    * Each row is the inclusive {first, last} menuItem for one menuId. For example, menu 3 runs
    * from 15 to 19, and the navigation keys wrap between those two ends.
    */
   public static int[][] menuRanges;
   /**
    * Eight {dx, dy} pairs read in turn by drawCursor; only entries 2 to 4 lift the pointer one
    * pixel, which gives a short bob in each cycle.
    */
   public static int[][] moveOffsets;
   public static int currentScreen;
   public static cMIDlet midlet;
   public static int menuItem;
   public static int[] foundationCounts;
   public static int[] columnCount;
   public static int[][] freeCells;
   /**
    * Waste and stock cards, indexed by position: entry 0 holds flag bits (bit 1 and bit 4 are
    * tested), entry 1 the one-based face value.
    */
   public static int[][] cardFaceData;
   /**
    * Indexed [column][row]; each card is {flags, one-based value}. Bit 1 of the flags marks an
    * occupied slot and bit 2 selects full-face drawing in drawColumn.
    */
   public static int[][][] tableauCards;
   public static int columnTotal;
   public static int[][][] foundationCards;
   public static int[] cardMarks;
   public static int[] pileCounts;
   public static int cardCount;
   public static int[] dragCards;
   public static int wasteIndex;
   public static int dragPile;
   public static int[] columnDepth;
   public static int[] columnRuns;
   public static Random random;
   public static int blinkTick;
   public static int stepIndex;
   public static int animPhase;
   public static int dealMode;
   public static int autoMoveFlag;
   public static int lastPile;
   public static int dirtyFlag;
   public static int animPhase2;
   public static boolean gameOver;
   public static int keyMode;
   public static int deckMode;
   public static int selectFlag;
   public static int cursor;
   public static int targetIndex;
   public static int cursorX2;
   public static int cursorY3;
   public static int animFrame2;
   public static int animDelay;
   public static int deckColumn;
   public static int wasteVisible;
   public static int points;
   public static int moveCounter;
   public static int columnStep;
   public static int refreshFlag;
   public static int menuDirty;
   /**
    * Bit set tested across this code: 1, 2 (idle hint), 4 (move counter clamp), 8 (scored mode),
    * 0x10 (sound) and 0x40.
    */
   public static int optionFlags;
   public static int menuId;
   public static int sliderValue;
   public static int homeIndex;
   public static boolean confirmQuit;
   public static boolean confirmReset;
   public static int wasteDrawCount;
   public static int cardWidth;
   public static int cardHeight2;
   public static int columnGap;
   public static int cardGap;
   public static int cardGap2;
   public static int tableauX;
   public static int columnBaseY;
   public static int columnBaseX;
   public static int freeCellY;
   public static int marginX;
   public static int marginY;

   /**
    * Repaints the waste area, two card widths wide, and then the stock pile at the margin corner.
    */
   public static final void drawWaste() {
      backBuffer.setClip(marginX, marginY, cardWidth * 2 + cardGap2, cardHeight2 + 2);
      drawBackground(backBuffer);
      int drawn = 0;
      // wasteVisible is overwritten with wasteDrawCount on every call, so the fan always shows
      // that many cards.
      wasteVisible = wasteDrawCount;
      int count = wasteVisible;
      int end = wasteIndex + wasteVisible;
      int offset = 0;
      int index = end;

      // the visible waste cards are drawn from the last one down, fanned 8 pixels apart
      while(true) {
         // Example: wasteIndex 5 and wasteDrawCount 3 give end 8, so indexes 7, 6 and 5 are drawn
         // at offsets 0, 8 and 16. The loop stops at 4 because 4 < 8 - 3, and index 5 lands on
         // top.
         --index;
         if (index < end - count) {
            break;
         }

         drawCardFace(backBuffer, cardFaceData[index][1] - 1, marginX + (cardWidth + cardGap2) + offset++ * 8, marginY, (cardFaceData[index][0] & 4) != 0);
      }

      // The stock is drawn only if it holds cards, the first card record has bit 1 set, and
      // dealMode is not 1. Otherwise an X may be drawn over the empty slot.
      if (wasteIndex != 0 && (cardFaceData[0][0] & 1) != 0 && dealMode != 1) {
         // Extra layers step one pixel per eight cards, using (wasteIndex - 1) >> 3. Example:
         // wasteIndex 20 gives 19 >> 3 = 2, so layers sit at +0, +1 and +2, three deep.
         if (wasteIndex >= 16) {
            drawCardFace(backBuffer, 13, marginX + (wasteIndex - 1 >> 3) - 2, marginY + (wasteIndex - 1 >> 3) - 2, false);
         }

         if (wasteIndex >= 8) {
            drawCardFace(backBuffer, 13, marginX + (wasteIndex - 1 >> 3) - 1, marginY + (wasteIndex - 1 >> 3) - 1, false);
         }

         // In screenState 12 the top stock card is drawn face up; in every other state face index
         // 13 is drawn.
         if (screenState == 12) {
            drawCardFace(backBuffer, cardFaceData[wasteIndex - 1][1] - 1, marginX + (wasteIndex - 1 >> 3), marginY + (wasteIndex - 1 >> 3), (cardFaceData[wasteIndex - 1][0] & 4) != 0);
         } else {
            drawCardFace(backBuffer, 13, marginX + (wasteIndex - 1 >> 3), marginY + (wasteIndex - 1 >> 3), false);
         }
      } else if (screenState != 9 && (screenState != 12 || columnStep >= 2)) {
         // Two diagonal lines in colour 0 cross the empty slot. They are skipped in screenState 9,
         // and in screenState 12 until columnStep reaches 2.
         backBuffer.setColor(0);
         backBuffer.drawLine(marginX + 1, marginY + 2, marginX + cardWidth - 2, marginY + cardHeight2 - 3);
         backBuffer.drawLine(marginX + cardWidth - 2, marginY + 2, marginX + 1, marginY + cardHeight2 - 3);
      }

   }

   /**
    * Draws the pile at the fixed point (200, 11) as up to two face-13 layers, one at 16 or more
    * cards and one at 24 or more, plus cardMarks[dragPile - 1] on top. An empty pile leaves only
    * the background.
    */
   public static final void drawDragPile() {
      backBuffer.setClip(200, 11, cardWidth + 2, cardHeight2 + 2);
      drawBackground(backBuffer);
      if (dragPile >= 24) {
         drawCardFace(backBuffer, 13, 200, 11, false);
      }

      if (dragPile >= 16) {
         drawCardFace(backBuffer, 13, 201, 12, false);
      }

      if (dragPile > 0) {
         drawCardFace(backBuffer, cardMarks[dragPile - 1] - 1, 202, 13, false);
      }

      // Resetting lastPile to -1 leaves no pile recorded as last drawn. The menu-resume path in
      // handleKeys resets it in the same way.
      lastPile = -1;
   }

   /**
    * Free cell slots are spaced cardWidth + cardGap apart from marginX; a slot whose flag lacks
    * bit 1 is left as bare background.
    */
   public static final void drawFreeCell(int index) {
      backBuffer.setClip(marginX + index * (cardWidth + cardGap), freeCellY, cardWidth, cardHeight2);
      drawBackground(backBuffer);
      if ((freeCells[index][0] & 1) != 0) {
         drawCardFace(backBuffer, freeCells[index][1] - 1, marginX + index * (cardWidth + cardGap), freeCellY, false);
      }

   }

   /**
    * Draws the pointer, or the held cards, each frame on screenGraphics, and also counts idle
    * frames in animPhase.
    */
   public static final void drawCursor() {
      if (homeIndex == 0 && currentScreen == 11) {
         return;
      }

      // Nothing is drawn unless animPhase2 is 1.
      if (animPhase2 == 1) {
         if (stepIndex > 0) {
            animFrame2 = 0;
            animDelay = 0;
         } else {
            // blinkTick >> 2 & 7 moves to the next offset every 4 ticks over a 32-tick cycle.
            // Example: blinkTick 9 gives 2, so the pointer draws one pixel higher.
            animFrame2 = moveOffsets[blinkTick >> 2 & 7][0];
            animDelay = moveOffsets[blinkTick >> 2 & 7][1];
         }

         // After 15 idle frames, with option bit 2 on, no key waiting and the full layout, onIdle
         // runs on each further frame.
         if (animPhase >= 15 && (optionFlags & 2) != 0 && !hasKeys() && !compactLayout) {
            onIdle();
         }

         if (deckMode == 0) {
            if (currentScreen == 3) {
               animPhase = 0;
            }

            // After 600 idle frames with no card held, keyMode becomes 3 and focusWidget replaces
            // the pointer, drawn inside a 60x64 clip around the cursor.
            if (animPhase >= 600 && !hasKeys()) {
               setKeyMode(3);
               screenGraphics.setClip(cursorX2 - 20, cursorY3 - 20, 60, 64);
               focusWidget.spriteId = -1;
               focusWidget.animId = -1;
               focusWidget.setSequence(0);
               focusWidget.setPosition(cursorX2, cursorY3);
               focusWidget.render(screenGraphics);
            } else {
               screenGraphics.setClip(0, 0, 240, 320);
               frameCommand.draw(screenGraphics, 0, 0, cursorX2 + animFrame2, cursorY3 + animDelay, 0, 0, 0);
            }
         } else {
            screenGraphics.setClip(0, 0, 240, 320);
            // While cards are held (deckMode non-zero), pileCounts[0] is drawn over pileCounts[1],
            // which sits 2 pixels lower when deckMode is above 1. Frame 4 of frameCommand is then
            // drawn at the top card's bottom-right corner.
            if (deckMode > 1) {
               drawCardFace(screenGraphics, pileCounts[1] - 1, cursorX2 + animFrame2 - 10, cursorY3 + animDelay - 4 + 2, false);
            }

            drawCardFace(screenGraphics, pileCounts[0] - 1, cursorX2 + animFrame2 - 10, cursorY3 + animDelay - 4, false);
            frameCommand.draw(screenGraphics, 4, cursorX2 + animFrame2 - 10 + cardWidth, cursorY3 + animDelay - 4 + cardHeight2, 0, 0, 0);
         }

         // animPhase grows only on screen 2, and handleKeys sets it back to 0 on each key there,
         // so it counts frames since the last key.
         if (currentScreen == 2) {
            ++animPhase;
         }
      }

   }

   /**
    * Lays one column out diagonally. Card (index, row) sits at x = 106 + 15*index - 15*row and y =
    * columnBaseY + 16*index + 16*row. Example: index 2, row 3 gives x 91 and y columnBaseY + 80.
    */
   public static final void drawTableau(int index) {
      int baseX = 106 + index * 15;
      int baseY = columnBaseY + index * 16;
      // redrawTop is a one-shot flag: only the top card is repainted, and the flag is cleared so
      // the next call draws normally.
      if (redrawTop) {
         int top = columnCount[index] - 1;
         int x = baseX - top * 15;
         int y = baseY + top * 16;
         int width = cardWidth;
         int height = cardHeight2;
         backBuffer.setClip(x, y, width, height);
         drawCardFace(backBuffer, tableauCards[index][top][1] - 1, x, y, (tableauCards[index][top][0] & 4) != 0);
         redrawTop = false;
         return;
      }

      // Also one-shot: clears the slot just above the top card, one row past it. It then redraws
      // the cards that can overlap that slot: column index-1 at rows top and top+1, and this
      // column at row top.
      if (redrawNeighbors) {
         int top = columnCount[index] - 1;
         int x = baseX - (top + 1) * 15;
         int y = baseY + (top + 1) * 16;
         int width = cardWidth;
         int height = cardHeight2;
         backBuffer.setClip(x, y, width, height);
         drawBackground(backBuffer);
         --index;
         baseX -= 15;
         baseY -= 16;
         // The guards skip neighbours that are off the board (index < 0) or too short to have that
         // row, and a negative top means this column is empty.
         if (index >= 0 && top >= 0 && columnCount[index] - 1 >= top) {
            drawCardFace(backBuffer, tableauCards[index][top][1] - 1, baseX - top * 15, baseY + top * 16, (tableauCards[index][top][0] & 4) != 0);
         }

         ++index;
         baseX += 15;
         baseY += 16;
         if (top >= 0) {
            drawCardFace(backBuffer, tableauCards[index][top][1] - 1, baseX - top * 15, baseY + top * 16, (tableauCards[index][top][0] & 4) != 0);
         }

         --index;
         baseX -= 15;
         baseY -= 16;
         ++top;
         if (index >= 0 && columnCount[index] - 1 >= top) {
            drawCardFace(backBuffer, tableauCards[index][top][1] - 1, baseX - top * 15, baseY + top * 16, (tableauCards[index][top][0] & 4) != 0);
         }

         redrawNeighbors = false;
         return;
      }

      // The full redraw uses a whole-screen clip and does not clear first. Rows are drawn from
      // bottom to top so each later card overlaps the one before.
      backBuffer.setClip(0, 0, 240, 320);

      for(int row = 0; row < columnCount[index]; ++row) {
         drawCardFace(backBuffer, tableauCards[index][row][1] - 1, baseX - row * 15, baseY + row * 16, (tableauCards[index][row][0] & 4) != 0);
      }

   }

   /**
    * Draws one vertical column inside a clip 150 pixels high, or 120 in the compact layout. A long
    * face-up run can be folded into a striped marker.
    */
   public static final void drawColumn(int column) {
      int height = compactLayout ? 120 : 150;
      int spare = 1;
      backBuffer.setClip(tableauX + column * (cardWidth + cardGap), columnBaseY, cardWidth, height);
      drawBackground(backBuffer);
      // If row 0 lacks bit 1, the column counts as empty and only background remains.
      if ((tableauCards[column][0][0] & 1) == 0) {
         return;
      }

      int y = columnBaseY;
      int offset = 0;

      for(int row = 0; row < columnCount[column]; ++row) {
         // Cards without bit 2 are drawn with face index 13, each 2 pixels below the last. Cards
         // with bit 2 step 12 pixels through offset.
         if ((tableauCards[column][row][0] & 2) == 0) {
            drawCardFace(backBuffer, 13, tableauX + column * (cardWidth + cardGap), columnBaseY + row * 2, false);
            y += 2;
         } else {
            // For the target column, the fold length is widened to the whole column when the run
            // is exactly depth + 1. In the full layout the same happens when (runs - 2) >> 1 is
            // below depth + 1.
            if (targetIndex == column && columnRuns[column] == columnDepth[column] + 1) {
               columnRuns[column] = columnCount[column];
            } else if (!compactLayout && targetIndex == column && columnRuns[column] - 2 >> 1 < columnDepth[column] + 1) {
               columnRuns[column] = columnCount[column];
            }

            // cards of a collapsed run are hidden; a marker line stands in for them
            if (columnDepth[column] > 0 && columnRuns[column] > 2 && targetIndex != column && row < columnCount[column] - 1 && row >= columnCount[column] - 1 - columnDepth[column] && columnRuns[column] > 2
                  || targetIndex == column && row < columnCount[column] - columnRuns[column] + 1 + columnDepth[column] && row >= columnCount[column] - columnRuns[column] + 1 && columnRuns[column] > 2) {
               // The marker takes the place of one hidden card and uses 4 pixels: black, white,
               // red, white. Example for a non-target column with count 10, depth 3 and runs 5:
               // rows 5 to 7 are hidden, row 8 becomes the marker and row 9 is drawn.
               if (targetIndex != column && row == columnCount[column] - 2 || targetIndex == column && row == columnCount[column] - columnRuns[column] + 1) {
                  backBuffer.setColor(0, 0, 0);
                  backBuffer.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset);
                  backBuffer.setColor(255, 0, 0);
                  backBuffer.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset + 2, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset + 2);
                  backBuffer.setColor(255, 255, 255);
                  backBuffer.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset + 1, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset + 1);
                  backBuffer.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset + 3, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset + 3);
                  offset += 4;
               }
            } else {
               drawCardFace(backBuffer, tableauCards[column][row][1] - 1, tableauX + column * (cardWidth + cardGap), y + offset, false);
               offset += 12;
            }
         }
      }

      if (compactLayout) {
         gameOver = true;
      }

   }

   /**
    * Scans the pile from its top entry down and draws only the first card with bit 1 set. An empty
    * or all-clear pile shows just background.
    */
   public static final void drawFoundation(int pile) {
      backBuffer.setClip(columnBaseX + pile * (cardWidth + columnGap), freeCellY, cardWidth, cardHeight2);
      drawBackground(backBuffer);

      for(int row = foundationCounts[pile] - 1; row > -1; --row) {
         if ((foundationCards[pile][row][0] & 1) != 0) {
            drawCardFace(backBuffer, foundationCards[pile][row][1] - 1, columnBaseX + pile * (cardWidth + columnGap), freeCellY, false);
            break;
         }
      }

   }

   /**
    * Handles at most one queued key per call, so a caller must call it again to drain further
    * keys.
    */
   public static final void handleKeys() {
      if (hasKeys()) {
         // nextScreen is set to 1 whenever a key arrives, before the screen is checked.
         nextScreen = 1;
         int key = nextKey();
         // in the compact layout the arrow keys act as the matching number keys
         if (compactLayout) {
            if (key == -1) {
               key = 50;
            } else if (key == -2) {
               key = 56;
            } else if (key == -3) {
               key = 52;
            } else if (key == -4) {
               key = 54;
            }
         }

         // On screens 6, 7, 8 and 33, key -7 picks a menu and item first: menu 5 item 29 in the
         // compact layout, otherwise menu 2 item 13. It also raises quitRequested, and the
         // per-screen switch below still runs.
         if (key == -7 && (currentScreen == 6 || currentScreen == 7 || currentScreen == 8 || currentScreen == 33)) {
            if (compactLayout) {
               menuId = 5;
               menuItem = 29;
            } else {
               menuId = 2;
               menuItem = 13;
            }

            quitRequested = true;
         }

         switch (currentScreen) {
            case 2:
               animPhase = 0;
               // Game screen; key codes 48 to 57 are the digits '0' to '9', so '2', '4', '6' and
               // '8' share a case with the arrows.
               if (keyMode != 2) {
                  setKeyMode(2);
               }

               switch (key) {
                  case -7:
                     // With nothing held, -7 opens menu 2 at item 13 on screen 11, with title 5 in
                     // scored mode (bit 8) and 9 otherwise. With cards held, it raises
                     // quitRequested and calls selectCard instead.
                     if (deckMode == 0) {
                        if ((optionFlags & 8) != 0) {
                           setTitle(5);
                        } else {
                           setTitle(9);
                        }

                        menuItem = 13;
                        menuId = 2;
                        setScreen(11);
                        break;
                     }

                     menuItem = 13;
                     menuId = 2;
                     quitRequested = true;
                     selectCard();
                     break;
                  case -5:
                  case 23:
                  case 53:
                     selectCard();
                     break;
                  case -4:
                  case 54:
                     runCommand(2);
                     break;
                  case -3:
                  case 52:
                     runCommand(1);
                     break;
                  case -2:
                  case 56:
                     // Cursor values past the last column mean a non-column target, handled by
                     // runCommand(3).
                     if (cursor >= columnTotal) {
                        runCommand(3);
                        break;
                     }

                     // Column actions are blocked in screenStates 12 and 10. On the deck column,
                     // the key calls flipStock(true). On another column, with nothing held and a
                     // top card with bit 2, it calls startMove with selectFlag 1.
                     if (screenState != 12 && screenState != 10 && cursor >= 0 && cursor < columnTotal) {
                        targetIndex = cursor;
                        if (cursor == deckColumn) {
                           flipStock(true);
                        } else if (deckMode == 0 && (tableauCards[targetIndex][columnCount[targetIndex] - 1][0] & 2) != 0) {
                           selectFlag = 1;
                           startMove();
                        }
                     }
                     break;
                  case -1:
                  case 50:
                     if (deckMode == 0) {
                        runCommand(8);
                        break;
                     }

                     if (deckMode == 1) {
                        runCommand(7);
                        break;
                     }

                     if (screenState != 12 && screenState != 10 && cursor >= 0 && cursor < columnTotal && cursor == deckColumn) {
                        flipStock(false);
                     }
                     break;
                  case 35:
                     if (deckMode == 0) {
                        onHashKey();
                     }
                     break;
                  case 48:
                     // The '0' key takes effect in screenStates 12 and 10, or in state 9 when
                     // tryAutoMove(true) fails. Because of short-circuiting, tryAutoMove is only
                     // tried in states other than 12 and 10.
                     if (deckMode == 0 && (screenState == 12 || screenState == 10 || !tryAutoMove(true) && screenState == 9)) {
                        if ((optionFlags & 4) != 0 && moveCounter < 0) {
                           moveCounter = 0;
                        }

                        // In screenState 12, the first dragged card goes back through returnCard
                        // before runCommand(6).
                        if (screenState == 12 && cardCount != 0) {
                           returnCard(dragCards[0]);
                        }

                        autoMoveFlag = 1;
                        runCommand(6);
                     }
                     break;
                  case 49:
                     runCommand(8);
                     break;
                  case 51:
                     runCommand(7);
                     break;
                  case 55:
                     runCommand(4);
                     break;
                  case 57:
                     runCommand(5);
                     break;
                  default:
                     break;
               }
               break;
            case 11:
               // Menu screen; menuId picks the list and menuItem the highlighted entry within
               // menuRanges.
               switch (key) {
                  case -7:
                     // In menu 2, Session.resume(true) runs and control then falls through to the
                     // resume steps below, as it does for menu 5.
                     if (menuId == 2) {
                        Session.resume(true);
                     } else if (confirmQuit) {
                        confirmQuit = false;
                        menuItem = 13;
                        menuId = 2;
                        refreshFlag = 1;
                        return;
                     }

                     // Back from menu 3 sets title 1; back from menus 4 and up returns to menu 0
                     // at item 7; menu 1 only refreshes; menu 0 does nothing.
                     if (menuId != 2 && menuId != 5) {
                        if (menuId != 0) {
                           if (menuId != 1) {
                              if (menuId == 3) {
                                 setTitle(1);
                                 if (homeIndex == 1) {}
                              } else {
                                 menuItem = 7;
                                 menuId = 0;
                              }
                           }

                           refreshFlag = 1;
                           menuDirty = 1;
                        }
                        break;
                     }

                     // Return-to-game steps: restart the blink cycle, mark the board dirty, set
                     // keyMode 2 and reselect the cursor column before refreshBoard.
                     blinkTick = 0;
                     stepIndex = -1;
                     dirtyFlag = 1;
                     setKeyMode(2);
                     targetIndex = cursor;
                     selectColumn(cursor);
                     refreshBoard();
                     lastPile = -1;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (menuId == 2) {
                        // prevScreen and stepIndex are saved first and written back after
                        // selectColumn and refreshBoard. Whatever those calls set for either field
                        // is replaced, and the game returns to the screen it came from.
                        int savedScreen = prevScreen;
                        int savedStep = stepIndex;
                        blinkTick = 0;
                        stepIndex = -1;
                        dirtyFlag = 1;
                        setKeyMode(2);
                        targetIndex = cursor;
                        selectColumn(cursor);
                        refreshBoard();
                        lastPile = -1;
                        currentScreen = savedScreen;
                        stepIndex = savedStep;
                        break;
                     }

                     switch (menuItem) {
                        case 0:
                           continueGame();
                           break;
                        case 1:
                           stopSound();
                           prepareDeal();
                           System.gc();
                           // A new game opens menu 1 at item 9 and marks seedPending so that item
                           // 9 can draw a seed again.
                           initGame();
                           optionFlags &= ~8;
                           dealPending = false;
                           menuId = 1;
                           menuItem = 9;
                           dialogScreen.spriteId = -1;
                           dialogScreen.playMode = 2;
                           dialogScreen.setSequence(0);
                           seedPending = true;
                           // A fixedSeed of zero means random. The unlocked entries are counted, a
                           // number below that count is drawn, and the walk moves forward one
                           // index per unlocked entry until the number reaches 0. A draw of 0
                           // gives choice 0. A non-zero fixedSeed is used directly as fixedSeed -
                           // 1.
                           if (fixedSeed == 0) {
                              int available = 0;
                              for (int i = 0; i < unlocked.length; i++) {
                                 if (unlocked[i]) {
                                    available++;
                                 }
                              }

                              random = new Random(System.currentTimeMillis());
                              int remaining = Math.abs(random.nextInt()) % available;
                              random = null;
                              int choice;
                              for (choice = 0; choice < unlocked.length && remaining > 0; choice++) {
                                 if (unlocked[choice]) {
                                    remaining--;
                                 }
                              }

                              dealSeed = choice;
                           } else {
                              dealSeed = fixedSeed - 1;
                           }

                           menuDirty = 1;
                           break;
                        case 7:
                           menuId = 9;
                           menuDirty = 1;
                           setScreen(15);
                           break;
                        case 8:
                           midlet.destroyApp(false);
                           break;
                        case 9:
                           // Menu 1 items 9 to 12 use the same values as screenState. Only item 9
                           // reaches this case, and it stores 9.
                           screenState = menuItem;
                           if (!compactLayout) {
                              if (seedPending) {
                                 int available = 0;
                                 for (int i = 0; i < unlocked.length; i++) {
                                    if (unlocked[i]) {
                                       available++;
                                    }
                                 }

                                 if (fixedSeed == 0) {
                                    random = new Random(System.currentTimeMillis());
                                    dealSeed = Math.abs(random.nextInt()) % available;
                                 } else {
                                    dealSeed = fixedSeed - 1;
                                 }
                              }

                              // Without scored mode the deal always starts. With bit 8 set, points
                              // must be at least 10 * unlockCost(10, dealSeed), since
                              // scoreBases[0] is 10. Nothing happens in the compact layout.
                              if ((optionFlags & 8) == 0 || (optionFlags & 8) != 0 && points >= scoreBases[0] * unlockCost(10, dealSeed)) {
                                 dealPending = false;
                                 newDeal = true;
                                 setScreen(61);
                              }
                           }
                           break;
                        case 13:
                        case 29:
                           {
                              int savedScreen = prevScreen;
                              int savedStep = stepIndex;
                              blinkTick = 0;
                              stepIndex = -1;
                              dirtyFlag = 1;
                              setKeyMode(2);
                              targetIndex = cursor;
                              selectColumn(cursor);
                              refreshBoard();
                              lastPile = -1;
                              currentScreen = savedScreen;
                              stepIndex = savedStep;
                              break;
                           }
                        case 14:
                           midlet.destroyApp(true);
                           break;
                        case 15:
                           // Sound toggle: turning it off stops sound at once, and turning it on
                           // plays sound 0 only when homeIndex is 1.
                           if ((optionFlags & 0x10) != 0) {
                              stopSound();
                              optionFlags &= ~0x10;
                           } else {
                              optionFlags |= 0x10;
                              if (homeIndex == 1) {
                                 playSound(0);
                              }
                           }

                           menuDirty = 1;
                           break;
                        case 16:
                           if ((optionFlags & 2) != 0) {
                              optionFlags &= ~2;
                           } else {
                              optionFlags |= 2;
                           }

                           menuDirty = 1;
                           break;
                        case 17:
                           if ((optionFlags & 1) != 0) {
                              optionFlags &= ~1;
                           } else {
                              optionFlags |= 1;
                           }

                           menuDirty = 1;
                           break;
                        case 18:
                           if ((optionFlags & 0x40) != 0) {
                              optionFlags &= ~0x40;
                           } else {
                              optionFlags |= 0x40;
                           }

                           menuDirty = 1;
                           break;
                        case 19:
                        // These items queue a -7 key, so the next call runs the back handling
                        // above.
                        case 23:
                           clearKeys();
                           pushKey(-7);
                           break;
                        default:
                           break;
                     }
                     break;
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                     // menu 1 is browsed sideways, the other menus up and down
                     if ((key != 56 && key != -2 || menuId == 1) && (key != 54 && key != -4 || menuId != 1)) {
                        break;
                     }

                     // Moving past the last item wraps to the first. Example: in menu 3, forward
                     // from 19 gives 15.
                     if (menuItem == menuRanges[menuId][1]) {
                        menuItem = menuRanges[menuId][0];
                     } else {
                        menuItem++;
                     }

                     menuDirty = 1;
                     if (menuId == 1) {
                        // In menu 1, dialogScreen restarts sequence 0 for forward moves and
                        // sequence 1 for backward moves.
                        dialogScreen.spriteId = -1;
                        dialogScreen.setSequence(0);
                        dialogScreen.playMode = 0;
                     }
                     break;
                  case -3:
                  case -1:
                  case 50:
                  case 52:
                     if ((key != 50 && key != -1 || menuId == 1) && (key != 52 && key != -3 || menuId != 1)) {
                        break;
                     }

                     // Moving before the first item wraps to the last. Example: in menu 0, back
                     // from 0 gives 8.
                     if (menuItem == menuRanges[menuId][0]) {
                        menuItem = menuRanges[menuId][1];
                     } else {
                        menuItem--;
                     }

                     menuDirty = 1;
                     if (menuId == 1) {
                        dialogScreen.spriteId = -1;
                        dialogScreen.setSequence(1);
                        dialogScreen.playMode = 0;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 15:
               switch (key) {
                  // Screen 15 is a 0 to 5 slider; -7, -5 or '5' closes it and returns to menu 0 at
                  // item 7, the item that opens this screen.
                  case -7:
                  case -5:
                  case 53:
                     menuItem = 7;
                     menuId = 0;
                     menuVisible = true;
                     setScreen(11);
                     break;
                  case -4:
                  case 54:
                     if (sliderValue < 5) {
                        sliderValue++;
                     }

                     menuDirty = 1;
                     refreshFlag = 1;
                     break;
                  case -3:
                  case 52:
                     if (sliderValue > 0) {
                        sliderValue--;
                     }

                     menuDirty = 1;
                     refreshFlag = 1;
                     break;
                  default:
                     break;
               }
               break;
            case 22:
            case 24:
            case 27:
               // Keys are dropped on these screens, before anything else changes.
               return;
            case 30:
               // screenState must be 9 to 12 to index bottomRowLocked. Any key except -10 starts
               // stepIndex at 5 when that entry is locked and stepIndex is idle (below 0).
               if (bottomRowLocked[screenState - 9] && stepIndex < 0 && key != -10) {
                  stepIndex = 5;
               }
               break;
            case 33:
               dirtyFlag = 1;
               // Screen 33 decides what follows a finished step: state 10 checks completion, state
               // 12 checks for a win and then a loss, and coming from screen 31 an auto move is
               // tried before returning to play.
               if (screenState == 10) {
                  if (!checkFinished()) {
                     targetIndex = returnIndex;
                     selectColumn(returnIndex);
                     break;
                  }

                  setScreen(35);
                  break;
               }

               if (screenState == 12) {
                  if (checkWon()) {
                     clearKeys();
                     setScreen(43);
                     break;
                  }

                  if (checkLost()) {
                     setScreen(35);
                  }
                  break;
               }

               if (prevScreen == 31) {
                  if (!tryAutoMove(true)) {
                     setScreen(2);
                  }
                  break;
               }

               setScreen(2);
               break;
            case 35:
               switch (key) {
                  default:
                     // Any key leaves screen 35: scored mode resets straight into screen 12,
                     // otherwise confirmReset is cleared and screen 45 shows.
                     if ((optionFlags & 8) != 0) {
                        setScreen(12);
                        resetGame();
                        break;
                     }

                     confirmReset = false;
                     setScreen(45);
                     break;
               }
               break;
            case 61:
               switch (key) {
                  // On screen 61, -7 quits the application and -6 goes to screen 30.
                  case -7:
                     midlet.destroyApp(false);
                     break;
                  case -6:
                     setScreen(30);
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }
   }

   static {
      // The same "locked" word in five languages.
      LOCK_LABELS = new String[]{"LOCKED", "BLOQU\u00c9", "GESPERRT", "BLOCCATO", "BLOQUEADO"};
      pendingPile = 0;
      screenChanged = false;
      nextScreen = 0;
      quitRequested = false;
      exitCode = 0;
      // The starting values below put the game on screen 2 as the previous screen, with 100 points
      // and homeIndex -1, which is neither of the 0 and 1 cases tested above.
      menuVisible = true;
      prevScreen = 2;
      bottomRowLocked = new boolean[4];
      scoreBases = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
      menuRanges = new int[][]{{0, 8}, {9, 12}, {13, 14}, {15, 19}, {20, 23}, {29, 30}, {31, 35}, {36, 40}, {41, 45}};
      // All offsets are 0 except entries 2 to 4, which drawCursor uses to lift the pointer.
      moveOffsets = new int[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
      points = 100;
      homeIndex = -1;
   }
}
