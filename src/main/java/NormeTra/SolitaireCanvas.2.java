/*
 * Holds the whole solitaire game state in static fields and moves it forward through short
 * countdown animations. It also loads sprites, the splash image and localized strings, picks
 * context hints, and finds foundation piles and free cells. Each stepXxx method is called with
 * splashStep already set to a start value, and each call consumes one step. Most of them act only
 * on particular step values, redraw the board into backBuffer through paintFrame, and overlay a
 * sprite. Card piles, move history, score and cursor positions are shared by every method here, so
 * the order of these steps decides what the next repaint shows.
 */
package NormeTra;

import SellaNia.cMIDlet;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable{
    /**
     * Indexed by currentLang to build the strings file name, so its order must match the order of
     * LOCK_LABELS and of cMIDlet.language values.
     */
    public static final String languageNames[]={"ENGLISH","FRENCH","GERMAN","ITALIAN","SPANISH"};
    public static final String[] LOCK_LABELS={"LOCKED","BLOQU\u00c9","GESPERRT","BLOCCATO","BLOQUEADO"};
    public static int currentLang=0;
    public static boolean recordPending=false;
    public static int menuIndex=0;
    public static boolean firstStart=true;
    public static boolean soundOn=true;
    /**
     * The value 2 means no mode is waiting; stepReset restores currentMode and splashStep from
     * here and savedState only when it differs from 2.
     */
    public static int pendingMode=2;
    public static int savedState;
    public static String versionString;
    public static boolean needsRepaint;
    public static boolean[] optionFlags=new boolean[4];
    public static int[] rankTable;
    public static int frameCounter=0;
    public static int boardTheme;
    public static int fontHeight;
    public static boolean paused;
    public static int keyState=0;
    public static int[] paletteColors={171520,10354688,10387712,14238};
    public static boolean interrupted;
    public static boolean replayMode;
    public static boolean menuVisible;
    public static boolean gameOver;
    public static boolean gameWon;
    public static boolean autoPlay;
    public static boolean undoPending;
    public static boolean scoreShown;
    public static boolean dealPending;
    public static boolean helpShown;
    public static boolean dragging;
    public static boolean timerRunning;
    public static int timeLeft;
    public static SpriteSheet smallFont;
    public static SpriteSheet extraSheet;
    public static SpriteSheet handSheet;
    public static SpriteSheet sleepSheet;
    public static SpriteSheet croupierSheet;
    public static SpriteSheet particleSheet;
    public static SpriteSheet selectSheet;
    public static SpriteSheet spareSheet;
    public static SpriteSheet backgroundSheet;
    public static SpriteSheet menuSheet;
    public static SpriteSheet cardSheet;
    public static SpriteSheet zoomSheet;
    public static SpritePlayer sleepSprite;
    public static SpritePlayer croupierSprite;
    public static SpritePlayer handSprite;
    public static SpritePlayer selectSprite;
    public static SpritePlayer particleSprite;
    public static SpritePlayer cardSprite;
    public static String[] strings;
    public static int gameType;
    public static Image splashImage;
    public static Graphics backBuffer;
    public static Graphics screenGraphics;
    public static int pointLevel;
    /**
     * Points per removed card, chosen by pointLevel and scaled by 10 to the power boardTheme; for
     * example pointLevel 0 with boardTheme 2 gives 3*100=300 per card.
     */
    public static int[] pointValues={3,4,5,6,8,10,13,16,20};
    public static int currentMode;
    public static cMIDlet midlet;
    /**
     * Each entry records, for one move, the first pile in [0], the second pile in [1] and the
     * number of cards moved in [2]; stepRegion writes it and stepFill and stepSelect read it back.
     */
    public static int[][] moveHistory;
    public static int historyIndex;
    public static int[] pileHeights;
    public static int[][] freeCells;
    public static int[][] stockCards;
    public static int[][][] tableau;
    public static int tableauCount;
    public static int[][][] foundationCards;
    public static int[] removedCards;
    public static int[] movingCards;
    public static int selectedCount;
    public static int[] selectedPiles;
    public static int stockTop;
    public static int stockSize;
    public static int removedCount;
    public static int[] faceDownCounts;
    public static int elapsed;
    public static int animLength;
    public static int splashStep;
    public static int actionStart;
    public static int boardDirty;
    public static int scoreDirty;
    public static int readyFlag;
    public static int hintStage;
    public static int heldCount;
    public static int animPile;
    public static int placeLoc;
    public static int selectedX;
    public static int selectedY;
    public static int selectedRow;
    public static int wasteX;
    public static int originPile;
    public static int wasteTurned;
    public static int score;
    /**
     * Starts at -1, becomes 0 once loadGameSprites finishes and 1 after releaseGameSprites.
     */
    public static int spriteState=-1;
    public static int stockAvailable;
    public static int cardWidth;
    public static int foundationGap;
    public static int wasteGap;
    public static int tableauY;
    public static int foundationX;
    public static int stockX;
    public static int topRowY;
    public static int wasteOffset;
    /**
     * Result of the last checkBlocked probe in stepRect; it selects the short or the long branch
     * for the rest of that animation.
     */
    static boolean moveBlocked=false;
    public static int selectedPile;
    static int hintIndex=0;
    static int hintTimer=0;
    /**
     * Created on first use in drawHint with one counter per hint text index, 0 to 9.
     */
    static int[] hintCounts=null;
    public static Image cachedImage=null;
    public static int[] startX;
    public static int[] startY;
    public static int[] cardX;
    public static int[] cardY;
    public static int targetX;
    public static int targetY;
    public static int[] stepX;
    public static int[] stepY;

    /**
     * Counts splashStep down from animLength. The first call only places the hand sprite at the
     * stock and clears readyFlag. At step 1 the stock top moves down one slot and that card gets
     * flag bit 2, which also marks the stock as available. Every later call repaints and draws the
     * hand, and readyFlag is set again at step 0.
     */
    public static final void stepLine() {
        if (splashStep==animLength) {
            handSprite.itemHint=-1;
            handSprite.hintCounter=0;
            handSprite.setPosition(stockX,topRowY);
            handSprite.setSequence(3+boardTheme*2);
            readyFlag=0;
            actionStart=72;
        } else {
            if (splashStep==1) {
                stockTop--;
                stockCards[stockTop][0]|=2;
                stockAvailable=1;
                actionStart=72;
            }
            paintFrame();
            backBuffer.setClip(0,0,240,320);
            handSprite.render(backBuffer);
            if (splashStep==0) {
                readyFlag=1;
            }
        }
        splashStep--;
    }

    /**
     * On its first call it also calls applyAction(72) and drops splashStep by two extra, so this
     * animation is two frames shorter than animLength. At step 0 the waste is marked as turned,
     * its x is placed wasteOffset right of the stock, revertAction(72) pairs with the earlier
     * apply, stockTop moves up one and stock availability is recomputed.
     */
    public static final void stepRgb() {
        if (splashStep==animLength) {
            handSprite.itemHint=-1;
            handSprite.hintCounter=0;
            handSprite.setPosition(stockX,topRowY);
            handSprite.setSequence(4+boardTheme*2);
            readyFlag=0;
            applyAction(72);
            splashStep-=2;
            actionStart=72;
        }

        // Tested after the start block on purpose: if animLength is 2, the extra decrement brings
        // splashStep to 0 and the animation finishes in the same call.
        if (splashStep==0) {
            readyFlag=1;
            wasteTurned=1;
            wasteX=stockX+wasteOffset;
            undoPending=false;
            revertAction(72);
            stockTop++;
            updateAutoMove();
            actionStart=72;
            paintFrame();
        } else {
            paintFrame();
            backBuffer.setClip(0,0,240,320);
            handSprite.render(backBuffer);
        }
        splashStep--;
    }

    /**
     * Plays the card-to-foundation animation from step 7 down to 1. Alternating applyAction and
     * revertAction calls on animPile and placeLoc run on successive frames, and the particle
     * sprite is moved from the selected card to the foundation column.
     */
    public static final void stepRect() {
        if (splashStep==7) {
            // The source is applied and the target reverted around checkBlocked, then the same
            // four calls are undone in reverse order, so the probe leaves both piles as they were.
            applyAction(animPile);
            revertAction(placeLoc);
            moveBlocked=checkBlocked(false);
            applyAction(placeLoc);
            revertAction(animPile);

            if (moveBlocked) {
                // Blocked moves jump to step 2, and the else branch below handles step 2 in this
                // very call, so only two frames remain: apply the source, then revert the target.
                splashStep=2;
            }
        }

        if (!moveBlocked) {
            switch(splashStep) {
                case 1: {
                    particleSprite.itemHint=-1;
                    particleSprite.setSequence(0);
                    // Foundation addresses carry the pile index in the upper bits, so placeLoc 40
                    // gives index 40>>4=2 and an x of foundationX+2*(cardWidth+foundationGap).
                    particleSprite.setPosition(foundationX+(placeLoc>>4)*(cardWidth+foundationGap),topRowY+10);
                    break;
                }
                case 2: {
                    revertAction(placeLoc);
                    actionStart=placeLoc;
                    break;
                }
                case 3: {
                    applyAction(placeLoc);
                    actionStart=placeLoc;
                    break;
                }
                case 4: {
                    particleSprite.setPosition(foundationX+(placeLoc>>4)*(cardWidth+foundationGap),topRowY+10);
                    revertAction(placeLoc);
                    actionStart=placeLoc;
                    break;
                }
                // Step 7 starts the particle burst at the selected card and plays sound 4, then
                // falls into case 5 so the source is also applied in the same frame.
                case 7: {
                    particleSprite.itemHint=-1;
                    particleSprite.setSequence(1);
                    markSelected(animPile);
                    particleSprite.setPosition(selectedX,selectedY);
                    playSound(4);
                }
                // falls through
                case 5: {
                    applyAction(animPile);
                    actionStart=animPile;
                    break;
                }
                case 6: {
                    revertAction(animPile);
                    actionStart=animPile;
                    break;
                }
                default:
                    break;
            }
        } else {
            switch(splashStep) {
                case 1: {
                    revertAction(placeLoc);
                    actionStart=placeLoc;
                    break;
                }
                case 2: {
                    applyAction(animPile);
                    actionStart=animPile;
                    break;
                }
                default:
                    break;
            }
        }

        // Below step 9 the flag is cleared before the repaint; it is set again right after the
        // sprites are drawn.
        if (splashStep < 9) readyFlag=0;

        paintFrame();
        backBuffer.setClip(0,0,240,320);
        handSprite.render(backBuffer);

        if (!moveBlocked) {
            particleSprite.render(backBuffer);
        }
        readyFlag=1;
        splashStep--;
    }

    /**
     * Removes the selected cards. Step 10 records and lifts them, steps 9 to 3 fly them toward
     * (200,11), steps 2 and 1 only count down, and step 0 stores them among the removed cards and
     * adds their points.
     */
    public static final void stepRegion() {
        if (splashStep==10) {
            targetX=200;
            targetY=11;

            // A replayed move is not recorded again. A live move stores only two pile numbers, so
            // cards after the first are assumed to come from selectedPiles[1].
            if (!replayMode)
            {
                moveHistory[historyIndex][0]=selectedPiles[0];
                moveHistory[historyIndex][1]=selectedPiles[1];
                moveHistory[historyIndex][2]=selectedCount;

                saveState();
            }
            for (int i=0;i<selectedCount;i++) {
                takeCard(i);
                paintFrame();
                selectedPiles[i]=-1;
            }

            // cards fly from their piles to the target in 7 steps
            for (int i=0;i<selectedCount;i++) {
                cardX[i]=startX[i];
                cardY[i]=startY[i];
                // Integer division by 7 matches the seven moving frames, steps 9 down to 3. From
                // startX 60 the step is (200-60)/7=20, and 60+7*20 lands exactly on 200; a
                // distance that is not a multiple of 7 stops up to 6 pixels short.
                stepX[i]=(targetX-startX[i])/7;
                stepY[i]=(targetY-startY[i])/7;
            }
            paintFrame();
        } else if (splashStep>2) {
            for (int i=0;i<selectedCount;i++) {
                cardX[i]+=stepX[i];
                cardY[i]+=stepY[i];
            }
            paintFrame();
            for (int i=0;i<selectedCount;i++) {
                drawCard(backBuffer,movingCards[i]-1,cardX[i],cardY[i],false);
            }
        }
        else if (splashStep==0) {
            for (int i=0;i<selectedCount;i++) {
                // The removed cards are appended in selection order, which lets stepFill take the
                // last count entries back off the end.
                removedCards[removedCount++]=movingCards[i];
                score+=pointValues[pointLevel]*intPower(10,boardTheme);
            }
            playSound(4);
            actionStart=80;
            scoreDirty=1;
            paintFrame();
        }
        splashStep--;
    }

    /**
     * Undoes the last removal recorded in moveHistory[historyIndex] by running the stepRegion
     * flight backwards. Cards leave (200,11) and end on their original piles, and the points are
     * subtracted again.
     */
    public static final void stepFill() {
        if (splashStep==10) {
            targetX=200;
            targetY=11;

            for (int i=0;i<moveHistory[historyIndex][2];i++) {
                int pile=moveHistory[historyIndex][i==0?0:1];
                if (pile<tableauCount) {
                    // Tableau piles are laid out diagonally. For pile 2 with 3 cards, x is
                    // 106+30-45=91 and y is tableauY+32+48.
                    startX[i]=106+pile*15-pileHeights[pile]*15;
                    startY[i]=tableauY+pile*16+pileHeights[pile]*16;
                } else {
                    // Location 72 is drawn one card width plus wasteGap right of stockX; every
                    // other non-tableau location uses stockX itself.
                    startX[i]=stockX+(pile!=72?0:cardWidth+wasteGap);
                    startY[i]=topRowY;
                }
            }

            // cards fly back from the target to their piles in 7 steps
            for (int i=0;i<moveHistory[historyIndex][2];i++) {
                // The last count entries of removedCards are the cards of the newest move, so the
                // count is taken back off removedCount only after they are copied.
                movingCards[i]=removedCards[removedCount+i-moveHistory[historyIndex][2]];
                cardX[i]=targetX;
                cardY[i]=targetY;
                // The step is computed as in stepRegion but subtracted each frame, so after seven
                // frames a card is back at its start, less the same rounding remainder.
                stepX[i]=(targetX-startX[i])/7;
                stepY[i]=(targetY-startY[i])/7;
            }
            removedCount-=moveHistory[historyIndex][2];

            actionStart=80;
            paintFrame();
        } else if (splashStep>2) {
            for (int i=0;i<moveHistory[historyIndex][2];i++) {
                cardX[i]-=stepX[i];
                cardY[i]-=stepY[i];
            }
            paintFrame();
            for (int i=0;i<moveHistory[historyIndex][2];i++) {
                drawCard(backBuffer,movingCards[i]-1,cardX[i],cardY[i],false);
            }
        }
        else if (splashStep==0) {
            for (int i=0;i<moveHistory[historyIndex][2];i++) {
                // As when the move was recorded, the first card returns to pile [0] and every
                // other card to pile [1].
                restoreCard(moveHistory[historyIndex][i==0?0:1],i);
                paintFrame();
                score-=pointValues[pointLevel]*intPower(10,boardTheme);
            }
            scoreDirty=1;
            paintFrame();
            undoPending=false;
        }
        splashStep--;
    }

    /**
     * Five-step flash of the selected card, run from 4 down to 0. Step 4 picks the top row of the
     * selected pile, step 3 clears that card's flag word to 0, and step 1 sets it back to 1. Steps
     * 2 and 0 just repaint.
     */
    public static final void stepSelect() {
        switch(splashStep) {
            case 0:
                {
                    paintFrame();
                    break;
                }
            case 1:
                {
                    if (!undoPending) {
                        tableau[selectedPile][selectedRow][0]=1;
                    } else {
                        undoPending=false;
                        tableau[selectedPile][selectedRow][0]=1;
                        // Only a pending undo whose two recorded piles are the same one, and not
                        // location 72, calls undo() at the end of the flash.
                        if (moveHistory[historyIndex][1]==moveHistory[historyIndex][0] && moveHistory[historyIndex][0]!=72) {
                            undo();
                        }
                    }

                    // actionStart names the selected pile only during this paint and is reset to
                    // -1 right after.
                    actionStart=selectedPile;
                    paintFrame();
                    actionStart=-1;
                    break;
                }
            case 2:
                {
                    paintFrame();
                    break;
                }
            case 3:
                {
                    tableau[selectedPile][selectedRow][0]=0;
                    actionStart=selectedPile;
                    paintFrame();
                    actionStart=-1;
                    break;
                }
            case 4:
                {
                    selectedRow=pileHeights[selectedPile]-1;
                    break;
                }
            default:
                break;
        }
        splashStep--;
    }

    /**
     * If a mode was parked in pendingMode, it is restored together with its saved step, and
     * pendingMode goes back to the value 2. Otherwise a new deal starts: timer and step are reset,
     * both dirty flags are raised, reshuffle(2) runs and the cursor is put on animPile.
     */
    public static final void stepReset() {
        if (pendingMode != 2) {
            currentMode=pendingMode;
            splashStep=savedState;
            pendingMode=2;
            needsRepaint=true;
        } else {
            elapsed=0;
            splashStep=-1;
            boardDirty=1;
            scoreDirty=1;
            reshuffle(2);
            needsRepaint=true;
            readyFlag=1;
            placeLoc=animPile;
            selectPile(animPile);
            paintFrame();
            actionStart=-1;
        }
    }

    public static final void drawProgressBar(Graphics graphics,int step,int steps,int y) {
        graphics.setColor(16777215);
        int width=240;
        int greenFrom=119;
        int greenTo=245;
        // The bar grows in equal slices of width/(steps+1). With steps 4 and step 1 it is
        // 240/5*2=96 pixels; the clamp only matters if step is not less than steps.
        int filled=width/(steps+1)*(step+1);
        if (filled>width) {
            filled=width;
        }
        for (int x=0;x<=filled;x++) {
            // Green rises from 119 at the left edge toward 245 across the full width, independent
            // of how much is filled; at x=120 it is 119+126*120/240=182. The loop includes filled,
            // so it draws filled+1 one-pixel columns.
            graphics.setColor(255,greenFrom+(greenTo-greenFrom)*x/width,0);
            graphics.drawLine(x,y,x,y+7);
        }
    }

    private static final void drawPanel(int x,int y,int width,int height) {
        drawPanelStyled(x,y,width,height,false);
    }

    private static final void drawPanelStyled(int x,int y,int width,int height,boolean translucent) {
        if (translucent) {
            fillTranslucent(x,y,width,height);
        } else {
            // vertical gradient
            for (int row=0;row<height;row++) {
                // Each channel is interpolated by row/height, from (50,4,71) at the top toward
                // (110,74,156) at the bottom; at half height it is (80,39,113).
                backBuffer.setColor(50+row*60/height,4+row*70/height,71+row*85/height);
                backBuffer.drawLine(x,y+row,x+width,y+row);
            }
        }
        backBuffer.setColor(156,189,231);
        backBuffer.drawRect(x,y,width,height);
    }

    /**
     * Fills the rectangle with one colour at alpha 192 by blitting a single 10-row ARGB buffer
     * down the area. The buffer is sized width*10, so any width is accepted.
     */
    private static final void fillTranslucent(int x,int y,int width,int height) {
        int bandHeight=10;
        int size=width*bandHeight;
        int[] pixels=new int[size];
        int color=packArgb(192,110,74,156);
        for (int i=0;i<size;i++) {
            pixels[i]=color;
        }
        int offset;
        // For height 25 bands are drawn at offsets 0 and 10, the loop stops at 20, and the last 5
        // rows are drawn from y+20. For a height under 10 only that final partial draw runs, and
        // for height 0 it draws 0 rows.
        for (offset=0;offset<height-bandHeight;offset+=bandHeight) {
            backBuffer.drawRGB(pixels,0,width,x,y+offset,width,bandHeight,true);
        }
        int rest=height-offset;
        backBuffer.drawRGB(pixels,0,width,x,y+height-rest,width,rest,true);
    }

    private static final int packArgb(int alpha,int red,int green,int blue) {
        // Each component is expected in 0..255; a larger value would spill into the next channel.
        return alpha<<24|red<<16|green<<8|blue;
    }

    /**
     * Dropping these references lets System.gc reclaim the in-game images before other screens
     * load theirs. spriteState 1 records that they are gone, and loadGameSprites must run again
     * before drawing with them.
     */
    public static final void releaseGameSprites() {
        handSprite=null;
        handSheet=null;
        backgroundSheet=null;
        croupierSprite=null;
        croupierSheet=null;
        sleepSprite=null;
        sleepSheet=null;
        menuSheet=null;
        zoomSheet=null;
        particleSprite=null;
        particleSheet=null;
        cardSheet=null;
        cardSprite=null;
        spriteState=1;
        System.gc();
    }

    public static final void releaseMenuImages() {
        cachedImage=null;
        selectSprite=null;
        selectSheet=null;
        splashImage=null;
        System.gc();
    }

    public static final void loadGameSprites() {
        // Replays load no croupier or sleep sprites, so code that draws them must check replayMode
        // or null first.
        if (!replayMode) {
            croupierSheet=new SpriteSheet();
            croupierSheet.load("/NormeTra/croupier0.bsprite",true,false);
            croupierSheet.buildFrames();
            croupierSprite=new SpritePlayer(croupierSheet);
            croupierSprite.setPosition(0,320);
            sleepSheet=new SpriteSheet();
            sleepSheet.load("/NormeTra/zzz.bsprite",true,false);
            sleepSprite=new SpritePlayer(sleepSheet);
            sleepSprite.itemHint=-1;
            // A loopMode of -1 is given only to the sleep sprite, whose sequence 0 is started here
            // and placed at (30,235).
            sleepSprite.loopMode=-1;
            sleepSprite.setSequence(0);
            sleepSprite.setPosition(30,235);
        }
        handSheet=new SpriteSheet();
        handSheet.load("/NormeTra/hand.bsprite",true,false);
        handSheet.buildFrames();
        handSprite=new SpritePlayer(handSheet);
        backgroundSheet=new SpriteSheet();
        backgroundSheet.load("/NormeTra/backgrounds.bsprite",true,false);
        backgroundSheet.buildFrames();
        menuSheet=new SpriteSheet();
        menuSheet.load("/NormeTra/ingame_menu.bsprite",true,false);
        zoomSheet=new SpriteSheet();
        zoomSheet.load("/NormeTra/zoomin.bsprite",true,false);
        particleSheet=new SpriteSheet();
        particleSheet.load("/NormeTra/particles.bsprite",true,false);
        particleSheet.buildFrames();
        particleSprite=new SpritePlayer(particleSheet);
        cardSheet=new SpriteSheet();
        cardSheet.load("/NormeTra/cardset.bsprite",true,false);
        cardSheet.buildFrameRange(0,0,-1);
        cardSprite=new SpritePlayer(cardSheet);
        spriteState=0;
    }

    public static final void drawSplash() {
        // Loaded lazily; if loading throws, splashImage stays null, nothing is drawn and the next
        // call tries again.
        if (splashImage==null) {
            try {
                splashImage=Image.createImage("/NormeTra/splash.png");
            } catch (Exception e) {}
        }
        if (splashImage!=null) {
            screenGraphics.setClip(0,0,240,320);
            screenGraphics.drawImage(splashImage,0,0,0);
        }
    }

    // picks the hint text for the current cursor position, -1 for none
    static final void updateHint() {
        if (gameType!=12 && gameType!=10) {
            if (hintStage==3) {
                hintIndex=0;
            }
            if (heldCount<1 && checkBlocked(false)) {
                hintIndex=1;
                return;
            }
            if (placeLoc<tableauCount && pileHeights[placeLoc]>1 && heldCount==0) {
                int top=pileHeights[placeLoc]-1;
                int below=pileHeights[placeLoc]-2;
                if ((tableau[placeLoc][top][0]&2)!=0) {
                    // Hint 2 needs the top card to be one rank below the card beneath it with a
                    // different 0x10 bit; a top card without flag bit 2 gives hint 6 instead.
                    if ((tableau[placeLoc][top][1]&0xf)==(tableau[placeLoc][below][1]&0xf)-1
                            && (tableau[placeLoc][top][1]&0x10)!=(tableau[placeLoc][below][1]&0x10)) {
                        hintIndex=2;
                        return;
                    }
                } else if (heldCount<1) {
                    hintIndex=6;
                    return;
                }
            }
            // Hints 3 and 7 share the same test on held cards and differ only in whether the held
            // cards came from the pile they started from.
            if (placeLoc<tableauCount && gameType!=12 && gameType!=10 && animPile>=0 && animPile<tableauCount && animPile==originPile && pileHeights[placeLoc]>0 && heldCount>0) {
                int top=pileHeights[placeLoc]-1;
                if ((movingCards[0]&0xf)==(tableau[placeLoc][top][1]&0xf)-1 && (movingCards[0]&0x10)!=(tableau[placeLoc][top][1]&0x10)) {
                    hintIndex=3;
                    return;
                }
            }
            if (placeLoc<tableauCount && heldCount<1 && faceDownCounts[placeLoc]>0) {
                hintIndex=4;
                return;
            }
            if ((placeLoc<tableauCount || placeLoc==72 && wasteTurned==0) && heldCount<1) {
                hintIndex=5;
                return;
            }
            if (placeLoc==72 && wasteTurned!=0) {
                hintIndex=6;
                return;
            }
            if (placeLoc<tableauCount && gameType!=12 && gameType!=10 && animPile>=0 && animPile<tableauCount && animPile!=originPile && pileHeights[placeLoc]>0 && heldCount>0) {
                int top=pileHeights[placeLoc]-1;
                if ((movingCards[0]&0xf)==(tableau[placeLoc][top][1]&0xf)-1 && (movingCards[0]&0x10)!=(tableau[placeLoc][top][1]&0x10)) {
                    hintIndex=7;
                    return;
                }
            }
        } else if (gameType==12) {
            if (placeLoc==72 && wasteTurned!=0) {
                hintIndex=6;
                return;
            }
            if ((placeLoc<tableauCount || placeLoc==72 && wasteTurned==0) && selectedCount!=0) {
                int first=selectedPiles[0];
                int firstRank;
                if (first<tableauCount) {
                    int top=pileHeights[first]-1;
                    firstRank=tableau[first][top][1]&0xf;
                } else {
                    firstRank=stockCards[stockTop][1]&0xf;
                }
                int cursorRank;
                if (placeLoc<tableauCount) {
                    int top=pileHeights[placeLoc]-1;
                    cursorRank=tableau[placeLoc][top][1]&0xf;
                } else {
                    cursorRank=stockCards[stockTop][1]&0xf;
                }
                // a pair adding up to 13 can be removed
                if (cursorRank+firstRank==13) {
                    hintIndex=5;
                    return;
                }
            }
            if ((placeLoc<tableauCount || placeLoc==73) && selectedCount!=0) {
                hintIndex=9;
                return;
            }
        } else if (gameType==10) {
            if (placeLoc==72 && wasteTurned!=0) {
                hintIndex=6;
                return;
            }
            if (placeLoc<tableauCount) {
                int top=pileHeights[placeLoc]-1;
                // Hint 8 fires when the stock top is one rank above or below the cursor pile's top
                // card, and only if stockTop is above 0 and that pile is not empty.
                if (stockTop>0 && top>=0 && ((stockCards[stockTop][1]&0xf)==(tableau[placeLoc][top][1]&0xf)-1
                        || (stockCards[stockTop][1]&0xf)==(tableau[placeLoc][top][1]&0xf)+1)) {
                    hintIndex=8;
                    return;
                }
            }
        }
        hintIndex=-1;
    }

    static final void drawHint(Graphics graphics) {
        if (hintIndex==-1) {
            return;
        }
        if (hintCounts==null) {
            hintCounts=new int[10];
        }
        // A hint is counted only when hintTimer equals 16, not on every frame, so after six
        // counted showings it is no longer drawn.
        if (hintTimer==16) {
            hintCounts[hintIndex]++;
        }
        // each hint is shown only a few times
        if (hintCounts[hintIndex]>5) {
            return;
        }
        graphics.setClip(0,0,240,320);
        graphics.setColor(16777199);
        graphics.fillRect(75,278,164,30);
        graphics.setColor(0);
        graphics.drawRect(75,278,163,29);
        smallFont.setPalette(0);
        // Hint texts are strings 131 to 140, one per hintIndex value.
        smallFont.drawString(graphics,strings[131+hintIndex].toUpperCase(),157,293,3);
    }

    /**
     * Failures while loading the font are caught and ignored, so smallFont can stay null. The
     * strings file is chosen by the language index, for example /NormeTra/str_ENGLISH.bin
     * for 0, and screen 21 is shown last.
     */
    public static final void init(SolitaireApp app) {
        midlet=SolitaireApp.instance;
        firstStart=false;
        versionString=midlet.getAppProperty("MIDlet-Version");
        try {
            smallFont=new SpriteSheet("/NormeTra/font_small.bsprite");
            smallFont.setCharSpacing(2);
            loadFontSettings();
        } catch (Exception e) {}
        currentLang=cMIDlet.language;
        strings=loadStrings(new StringBuffer().append("/NormeTra/str_").append(languageNames[currentLang]).append(".bin")
                .toString());
        setScreen(21);
    }

    /**
     * The file starts with a 2-byte count, followed by that many records, each a 2-byte length and
     * then that many bytes. Each byte becomes one char. If anything throws, the method returns
     * what it has: null, or an array with later entries unset.
     */
    public static final String[] loadStrings(String path) {
        String[] lines=null;
        int appendVersion=0;
        try {
            InputStream in=path.getClass().getResourceAsStream(path);
            byte[] header=new byte[2];
            in.read(header);
            int count=readUnsignedShort(header);
            lines=new String[count];
            for (int i=0;i<count;i++) {
                byte[] lengthBytes=new byte[2];
                in.read(lengthBytes);
                int length=readUnsignedShortAt(lengthBytes,0);
                byte[] text=new byte[length];
                in.read(text);
                StringBuffer buffer=new StringBuffer();
                buffer.setLength(length);
                // '|' becomes a line break, '^' a marker char, '~' a tab followed by the version
                for (int j=0;j<length;j++) {
                    // The values 124, 94 and 126 are the ASCII codes of '|', '^' and '~'; they
                    // become newline, char 1 and tab. A '~' also makes the current string end with
                    // the MIDlet-Version property.
                    if (text[j]==124) {
                        text[j]=10;
                    } else if (text[j]==94) {
                        text[j]=1;
                    } else if (text[j]==126) {
                        appendVersion=1;
                        text[j]=9;
                    }
                    buffer.setCharAt(j,(char)text[j]);
                }
                lines[i]=buffer.toString();
                if (appendVersion!=0) {
                    lines[i]=new StringBuffer().append(lines[i]).append(midlet.getAppProperty("MIDlet-Version"))
                            .toString();
                    appendVersion=0;
                }
            }
            in.close();
        } catch (Exception e) {}
        return lines;
    }

    public static final void loadSelectSprites() {
        try {
            selectSheet=new SpriteSheet();
            selectSheet.load("/NormeTra/selectgame.bsprite",true,false);
            selectSprite=new SpritePlayer(selectSheet);
            selectSprite.setPosition(93,25);
        } catch (Exception e) {
            System.gc();
            splashStep++;
        }
    }

    /**
     * Decrements stockAvailable. Once it drops below 1, it scans all 24 stock slots for a card
     * with flag bit 2 and sets it back to 1 if one is found. It is forced to 0 whenever stockTop
     * has reached stockSize.
     */
    public static final void updateAutoMove() {
        if (--stockAvailable<1) {
            for (int i=23;i>=0;i--) {
                if ((stockCards[i][0]&2)==2) {
                    stockAvailable=1;
                    break;
                }
            }
        }
        if (stockTop==stockSize) {
            stockAvailable=0;
        }
    }

    // foundation piles are addressed as (index<<4)+8
    public static final int findPrevPile(int cntIn)
    {
        int counter=cntIn-1;

        while(counter>=0 && ((foundationCards[counter][0][0]&0x1)==0)) {
            counter--;
        }
        int result=-1;

        if (counter>-1) {
            result=(counter<<4)+8;
        }
        return result;
    }

    /**
     * Same test as findPrevPile, but it scans upward from cntIn itself, so cntIn 0 returns
     * foundation 0 if it is set; -1 means none up to index 3.
     */
    public static final int findNextPile(int cntIn)
    {
        int counter=cntIn;

        while(counter<4 && ((foundationCards[counter][0][0]&0x1)==0)) {
            counter++;
        }
        int result=-1;

        if (counter<4) {
            result=(counter<<4)+8;
        }
        return result;
    }

    /**
     * Free cells are addressed as index+74. Scanning downward from cntIn-1 for a set cell returns,
     * for example, 75 for cell 1. When none is set it falls back to the highest set foundation, or
     * -1.
     */
    public static final int findFreeCell(int cntIn)
    {
        int counter=cntIn-1;

        while(counter>=0 && ((freeCells[counter][0]&0x1)==0)) {
            counter--;
        }
        int result;

        if (counter>-1) {
            result=counter+74;
        } else {
            result=findPrevPile(4);
        }

        return result;
    }

    /**
     * Unlike findFreeCell, it looks for a free cell whose bit 0 is clear. The default 56 is the
     * same address that foundation 3 gets from findPrevPile.
     */
    public static final int findEmptyColumn(int cntIn)
    {
        int counter=cntIn-1;

        while(counter>=0 && ((freeCells[counter][0]&0x1)!=0)) {
            counter--;
        }
        int result=56;

        if (counter>-1) {
            result=counter+74;
        }

        return result;
    }
}
