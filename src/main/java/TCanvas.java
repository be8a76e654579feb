/*
 * drives a layered tile-matching game on a full-screen canvas: run() shows a fading splash, then
 * loops over input, music and timed animations while paint() draws the splash, a delegated screen
 * or the board, as the state byte selects. Tiles live in grid[layer][row][col] as their type plus
 * one, with bit 0x100 marking a highlighted tile, and positions travel between methods packed as
 * layer << 16 | row << 8 | col. startGame calls resetGame, which calls loadLevel to deal a seeded
 * layout and then computePairs to list the free matching pairs; the board changes made by
 * selectTile, undoMove and revealAllPairs lead to that list being rebuilt. Key callbacks only
 * record keys and flags, and the loop thread turns them into actions through handleInput. Most
 * methods return at once when a static checkValue differs from its ChecksumTable entry
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * the platform's key, paint and visibility callbacks talk to the run() thread only through fields
 * such as heldKey, pauseRequested, trackPending and state, which the loop polls on each pass
 */
public final class TCanvas extends FullCanvas implements Runnable {

    /**
     * the canvas size is fixed at 176 by 208 rather than queried, so the centre works out to 88,
     * 104 by halving with a right shift
     */
    public TCanvas(MrMahjong2 rootMidlet) {
        state = SPLASH;
        canvasWidth = 176;
        canvasHeight = 208;
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        midlet = rootMidlet;

        try {
            // the logo is only used by the splash in paint; a failed load leaves backgroundImage
            // null
            backgroundImage = Image.createImage("/logo.png");
        } catch (Exception e) {
        }

        try {
            // Integer.parseInt throws on a missing (null) or non-numeric property, so either
            // failure sets both codes to the fallback values together
            key1Code = Integer.parseInt(midlet.getAppProperty("Key1"));
            key2Code = Integer.parseInt(midlet.getAppProperty("Key2"));
        } catch (Exception e) {
            key1Code = -6;
            key2Code = -7;
        }
    }

    /**
     * plays the splash fade, builds the game structures, enters the first screen and then loops
     * until state becomes EXITED, after which it asks the midlet to be destroyed
     */
    public final void run() {
        if(checkValue9 != ChecksumTable.values[9]) {
            return;
        }
        try {
            // the grey level climbs 0, 15, ... 255 in 18 frames of 60 ms each, about 1.1 s; 255 is
            // 17 times 15, so both fades land exactly on their end values and the loop conditions
            // stop them there
            for (fadeLevel = 0; fadeLevel <= 255; fadeLevel += 15) {
                repaint();
                Thread.sleep(60L);
            }

            Thread.sleep(1000L);
            for (fadeLevel = 255; fadeLevel >= 0; fadeLevel -= 15) {
                repaint();
                Thread.sleep(60L);
            }
        } catch (Exception e) {
        }
        System.gc();
        rand = new Random();
        // these are allocated only after the splash, and the grid holds 5 layers of 15 rows by 19
        // columns
        pairs = new Vector();
        moveHistory = new Stack();
        tilesLeft = new byte[42];
        grid = new int[5][15][19];
        // loadLayout has to run before any level loads, because loadLevel reads layoutRects and
        // the tileOffsetX and tileOffsetY values it sets
        loadLayout();

        screen = new GameScreen(this);
        screen.enterScreen((byte) 17);

        while (state != EXITED) {
            try {
                // state 5 is what hideNotify stores while the canvas is hidden, and during it the
                // whole pass is skipped
                if (state != 5) {
                    handleInput();
                    // music queued through queueTrack or showNotify is started here on the loop
                    // thread, and the name is cleared so it plays once
                    if (trackPending) {
                        trackPending = false;
                        screen.playTrack(pendingTrack, screen.loopMusic);
                        pendingTrack = "";
                    }
                    
                    // only one branch of this chain runs per pass, in this priority: show the
                    // result, end the opening pause, open the pause screen, rebuild the pair list,
                    // blink a hint, step the board vanish animation, step the status bar animation
                    if (state == INGAME && screen.fadeDone) {
                        // resultPending is raised by computePairs when the board is cleared or no
                        // pair is left
                        if (resultPending) {
                            resultPending = false;
                            screen.showTitle = false;
                            screen.pendingAction = 23;
                            screen.enterScreen((byte) 15);
                        } else if (paused && System.currentTimeMillis() - lastTickTime > 2500L) {
                            statusBarShown = false;
                            paused = false;
                            resumeClock();
                        } else if (pauseRequested) {
                            pauseRequested = false;
                            screen.startFade();
                            screen.stopMusic();
                            screen.enterScreen((byte) 13);
                        } else if (pairsOutdated) {
                            computePairs();
                            pairsOutdated = false;
                        } else if (hintShowing && System.currentTimeMillis() - lastTickTime > 300L) {
                            // showHint sets flashPhase to 0, and each 300 ms tick raises it and
                            // calls flashHint: phases 1, 3 and 5 light the pair and phases 2, 4
                            // and 6 clear it, so at the seventh tick (about 2.1 s) the hint ends
                            // with both tiles unlit
                            if (flashPhase++ > 5) {
                                hintShowing = false;
                            } else {
                                flashHint();
                            }
                            lastTickTime = System.currentTimeMillis();
                        } else if (animState != 0 && System.currentTimeMillis() - lastTickTime > 60L) {
                            // animState runs 1, 2, 3 at 60 ms per step and drives the vanish frame
                            // in drawTile; on the tick after 3 both matched cells are emptied and
                            // the status bar animation starts at 1
                            animSteps++;
                            if (animState++ > 2) {
                                animState = 0;
                                animStateB = 1;
                                // animSource and animTarget carry the tile type in their top byte,
                                // but the masks keep only layer, row and column
                                grid[(animSource & 0xff0000) >> 16][(animSource & 0xff00) >> 8][animSource & 0xff] = 0;
                                grid[(animTarget & 0xff0000) >> 16][(animTarget & 0xff00) >> 8][animTarget & 0xff] = 0;
                            }
                            lastTickTime = System.currentTimeMillis();
                        } else if (animStateB != 0 && System.currentTimeMillis() - lastTickTime > 60L) {
                            animSteps++;
                            // animStateB also runs 1 to 3; animSteps climbs 1 to 6 over both
                            // phases, lifting the floating score one pixel per tick, and is reset
                            // here before the pair list is marked for rebuild
                            if (animStateB++ > 2) {
                                animStateB = 0;
                                animSteps = 0;
                                pairsOutdated = true;
                            }
                            lastTickTime = System.currentTimeMillis();
                        }
                    }
                    // paint sets painted again once it has run
                    painted = false;
                    repaint();
                    // serviceRepaints blocks until the queued paint is done, so each pass draws
                    // one frame before the 10 ms sleep
                    serviceRepaints();
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
            }
        }
        midlet.notifyDestroyed();
    }

    private final void loadLayout() {
        // parses /bar.txt as text records "x,y;" where each ',' closes the x value and each ';'
        // closes the y value and moves to the next record
        if(checkValue13 != ChecksumTable.values[13]) {
            return;
        }
        DataInputStream dataInputStream = null;

        try {
            layoutRects = new int[8][2];
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bar.txt"));

            StringBuffer stringBuffer = new StringBuffer();

            // eight "x,y;" pairs followed by the tile offsets
            for (int i = 0; i < 9; ) {
            	byte readByte = dataInputStream.readByte();

                // for example "12,34;" stores 12 and 34 as layoutRects[i][0] and [1]; the ninth
                // record replaces tileOffsetX and tileOffsetY, whose defaults are 2 and 4
                if (readByte == ';') {
                    if (i < 8) {
                        layoutRects[i][1] = Integer.parseInt(stringBuffer.toString());
                    } else {
                        tileOffsetY = (byte) Integer.parseInt(stringBuffer.toString());
                    }

                    stringBuffer.delete(0, stringBuffer.length());
                    i++;
                    // one byte after each semicolon is dropped unread, and any other CR or LF is
                    // also ignored by the branch below
                    dataInputStream.skipBytes(1);
                } else if (readByte == ',') {
                    if (i < 8) {
                        layoutRects[i][0] = Integer.parseInt(stringBuffer.toString());
                    } else {
                        tileOffsetX = (byte) Integer.parseInt(stringBuffer.toString());
                    }

                    stringBuffer.delete(0, stringBuffer.length());
                } else if (readByte != '\r' && readByte != '\n') {
                    stringBuffer.append((char) readByte);
                }
            }
        } catch (Exception e) {
        } finally {
            // any read or parse failure ends parsing early, so records not reached keep their zero
            // values
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void paint(Graphics graphics) {
        // the branch taken depends on state, which both threads may change, and painted is set at
        // the end for the loop thread
        if(checkValue12 != ChecksumTable.values[12]) {
            return;
        }
        if (state == INGAME) {
            // until the screen's fade finishes, only the fade is drawn; after it come the board,
            // the screen's pulse overlay and, while paused, the message box
            if (screen.fadeDone) {
                drawBoard(graphics);
                screen.drawPulse(graphics);
                if (paused) {
                    drawMessageBox(graphics);
                }
            } else {
                screen.drawFadeIn(graphics);
            }
        } else if (state == 3) {
            screen.paint(graphics);
        } else if (state == SPLASH) {
            // the splash fills the screen with grey at fadeLevel, so the logo appears against a
            // background going from black to white and back
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        painted = true;
    }

    public final void keyPressed(int keyCode) {
        // records the key for handleInput to act on later, except for the keys handled at once
        // here
        if(checkValue12 != ChecksumTable.values[12]) {
            return;
        }
        // while paused, a key press only dismisses the message box and restarts the clock, and the
        // key itself is dropped
        if (paused) {
            statusBarShown = false;
            paused = false;
            resumeClock();
            return;
        }

        // screen 24 advances on press, while screen 14 advances on release in keyReleased
        if (state == 3 && screen.screenId == 24) {
            screen.stopMusic();
            screen.nextScreen();
            return;
        }
        // keyDownTime starts the 600 ms long-press timer in handleInput, and gameAction is reset
        // so a soft key never carries a stale direction
        keyDownTime = System.currentTimeMillis();
        heldKey = keyCode;
        gameAction = 0;

        // key1Code and key2Code are matched by their code alone, so getGameAction is not asked
        // about them
        if (keyCode == key1Code || keyCode == key2Code) {
            return;
        }

	    try {
	    	// getGameAction throws IllegalArgumentException for codes the platform does not
	    	// recognise, and that leaves gameAction at 0
	    	gameAction = getGameAction(keyCode);
	    } catch (Exception e) {
	    }
    }

    public final void keyReleased(int keyCode) {
        // clears every repeat and long-press field, so auto-repeat and the select lock both end
        // when the key goes up
        if(checkValue13 != ChecksumTable.values[13]) {
            return;
        }
        gameAction = 0;
        pendingKey = 0;
        heldKey = 0;
        keyLastTime = 0L;
        keyDownTime = 0L;
        keyLongPressed = false;
        selectPressed = false;
        if (state == 3 && screen.screenId == 14) {
            screen.stopMusic();
            screen.nextScreen();
            return;
        }

        // the number 0 key shows the status bar in handleInput while held, and releasing it hides
        // the bar again
        if (state == INGAME && !paused && keyCode == KEY_NUM0) {
            statusBarShown = false;
        }
    }

    public final void hideNotify() {
        // saves the running state and switches to 5, remembers the playing track so showNotify can
        // restart it, and freezes the clock only if it was running
        if(checkValue13 != ChecksumTable.values[13]) {
            return;
        }
        if (state != 5) {
            previousState = state;
            state = 5;
            pendingTrack = screen.currentTrack;
            screen.stopMusic();
            // clockStoppedAt is 0 exactly while the clock runs, since resumeClock zeroes it and
            // stopClock sets it
            clockRunning = clockStoppedAt == 0L;
            if (clockRunning)
                stopClock();
        }
    }

    public final void showNotify() {
        // restores the state saved by hideNotify, asks the loop to restart the remembered track,
        // and restarts the clock only if hideNotify stopped it
        if(checkValue8 != ChecksumTable.values[8]) {
            return;
        }
        if (state == 5) {
            trackPending = true;
            state = previousState;
            if (clockRunning)
                resumeClock();
        }
    }

    private final void handleInput() {
        // turns the key recorded by keyPressed into at most one action per call; keys that should
        // not repeat zero heldKey, so the tail leaves pendingKey at 0 and no auto-repeat follows
        if(checkValue8 != ChecksumTable.values[8]) {
            return;
        }
        // a key still marked pending 600 ms after its press becomes a long press and is replayed
        // as if pressed again
        if (pendingKey != 0 && System.currentTimeMillis() - keyDownTime > 600L) {
            keyLongPressed = true;
            heldKey = pendingKey;
        }

        // during a long press a replay fires at most every 150 ms
        if (heldKey == 0 || keyLongPressed && System.currentTimeMillis() - keyLastTime < 150L) {
            return;
        }

        // Key1, the FIRE action and the number 5 key all take this branch, and what they do
        // depends on the state and on which key it was
        if (heldKey == key1Code || gameAction == FIRE || heldKey == KEY_NUM5) {
            if (state == 3) {
                // on screen 18, Key1 pushes action 15 and closes the screen instead of selecting
                // the current item
                if (screen.screenId == 18 && heldKey == key1Code) {
                    screen.pushAction((byte) 15);
                    screen.closeScreen();
                } else {
                    screen.selectItem();
                }
                pendingKey = 0;
                heldKey = 0;
            } else if (state == INGAME && heldKey == key1Code) {
                pendingKey = 0;
                heldKey = 0;
                showHint();
            } else if (state == INGAME && gameAction == FIRE || heldKey == KEY_NUM5) {
                pendingKey = 0;
                heldKey = 0;
                // selectPressed stays set until keyReleased, so holding the key selects only once,
                // and drawBoard uses it to pick the pressed cursor frame
                if (!selectPressed) {
                    selectPressed = true;
                    selectTile();
                }
            }
        } else if (heldKey == key2Code) {
            if (state == 3) {
                screen.cancelItem();
            } else if (!pauseRequested) {
                stopClock();
                trackPending = false;
                pauseRequested = true;
            }
            pendingKey = 0;
            heldKey = 0;
        } else if (heldKey == KEY_NUM2 || gameAction == UP) {
            if (state == 3) {
                screen.moveUp();
            } else {
                moveCursor(0);
            }
        } else if (heldKey == KEY_NUM8 || gameAction == DOWN) {
            if (state == 3) {
                screen.moveDown();
            } else {
                moveCursor(1);
            }
        } else if (heldKey == KEY_NUM4 || gameAction == LEFT) {
            if (state == 3) {
                screen.moveLeft();
            } else {
                moveCursor(2);
            }
        } else if (heldKey == KEY_NUM6 || gameAction == RIGHT) {
            if (state == 3) {
                screen.moveRight();
            } else {
                moveCursor(3);
            }
        } else if (state == INGAME) {
            // star undoes the last match, pound solves the whole board only when the screen
            // reports unlockedAll, and 0 shows the status bar
            if (heldKey == KEY_STAR) {
                pendingKey = 0;
                heldKey = 0;
                undoMove();
            } else if (heldKey == KEY_POUND) {
                pendingKey = 0;
                heldKey = 0;
                if (screen.unlockedAll) {
                    revealAllPairs();
                }
            } else if (heldKey == KEY_NUM0) {
                pendingKey = 0;
                heldKey = 0;
                statusBarShown = true;
            }
        }
        // keyLastTime starts the 150 ms repeat gap, and pendingKey keeps the key only when the
        // branch above left heldKey set
        keyLastTime = System.currentTimeMillis();
        pendingKey = heldKey;
        heldKey = 0;
    }

    public final void queueTrack(String track, boolean loop) {
        // only records the request; run() starts the track on its next pass, so this can be called
        // from any thread
        if(checkValue9 != ChecksumTable.values[9]) {
            return;
        }
        pendingTrack = track;
        screen.loopMusic = loop;
        trackPending = true;
    }

    private void resetGame() {
        // clears all per-game fields and deals the level for the screen's current stage and
        // sub-stage, then replays a saved game's moves when resumeSaved is set
        if(checkValue9 != ChecksumTable.values[9]) {
            return;
        }
        // the old images are dropped and collected before loadLevel loads the new set, so both
        // sets are never held together
        backgroundImage = null;
        tileImage = null;
        faceImage = null;
        vanishImage = null;
        barImage = null;
        digitImage = null;
        cursorImage = null;
        System.gc();
        lastMoveTime = 0L;
        tileB = 0;
        lastMatchB = 0;
        elapsedMillis = 0L;
        won = false;
        pairsOutdated = false;
        hintShowing = false;
        selectPressed = false;
        // the game starts paused: the message box shows and the clock stays frozen until a key
        // press or the 2.5 s timeout in run()
        paused = true;
        hintUsed = 0;
        totalScore = 0;
        tileA = 0;
        firstSelected = 0;
        lastMatchA = 0;
        animSteps = 0;
        animStateB = 0;
        animState = 0;
        clockStoppedAt = 0L;
        statusBarShown = true;
        savedScore = 0;
        score = 0;
        secondSelected = 0;
        matchedCount = 0;
        startTime = 0L;
        // the level index is stage * 5 + subStage, e.g. stage 2, sub-stage 3 gives 13, and seeding
        // rand with that level's value makes loadLevel deal the same layout every time
        int i = screen.stage * 5 + screen.subStage;
        moveHistory.removeAllElements();
        rand.setSeed(levelSeeds[i]);
        loadLevel(i);
        startTime = System.currentTimeMillis();
        stopClock();

        if (screen.resumeSaved) {
            // loadGame refills moveHistory, whose packed positions are then emptied from the
            // freshly dealt board and counted as matched, two entries for each pair
            screen.loadGame();
            stopClock();
            int moveCount = moveHistory.size();

            for (int k = 0; k < moveCount; k++) {
                int position = ((Integer) moveHistory.elementAt(k)).intValue();

                grid[(position & 0xff0000) >> 16][(position & 0xff00) >> 8][position & 0xff] = 0;
                matchedCount++;
            }

        }
        // a start time below zero or in the future resets to 0 with the clock marked running
        computePairs();
        if (startTime < 0L || startTime > System.currentTimeMillis()) {
            startTime = 0L;
            clockStoppedAt = 0L;
        }
    }

    public final void startGame() {
        // queueTrack stores the track before resetGame, and state becomes INGAME last, after the
        // board and the fade are ready
        if(checkValue12 != ChecksumTable.values[12]) {
            return;
        }
        screen.unsavedGame = true;
        queueTrack("/ig", true);
        resetGame();
        screen.startFade();
        System.gc();
        lastTickTime = System.currentTimeMillis();
        state = INGAME;
    }

    public final void continueGame() {
        // returns to play after the pause screen, unless the board is already won (screen 21) or
        // has no pair left (screen 22), where the clock and music stay stopped
        if(checkValue11 != ChecksumTable.values[11]) {
            return;
        }
        screen.startFade();
        if (matchedCount == tileTotal) {
            screen.enterScreen((byte) 21);
            return;
        } else if (availablePairs == 0) {
            screen.enterScreen((byte) 22);
            return;
        } else {
            screen.unsavedGame = true;
            queueTrack("/ig", true);
            resumeClock();
            state = INGAME;
        }
    }

    public final void restartGame() {
        // resetGame runs and then startGame, which deals the level and starts it as a new game
        if(checkValue12 != ChecksumTable.values[12]) {
            return;
        }
        resetGame();
        startGame();
    }

    private final boolean loadLevel(int level) {
        // loads the images, clears the board, reads the level's slot list, deals tile types onto
        // the slots, works out the board's pixel placement and picks the time limit; returns false
        // only when the slot count is not 44, 88 or 144
        if(checkValue13 != ChecksumTable.values[13]) {
            return false;
        }
        // the bounds start inverted, at the grid's last row and column and the canvas size, so the
        // first tile sets them and later tiles only widen them
        minRow = 14;
        minCol = 18;
        maxCol = 0;
        maxRow = 0;
        int boundLeft = canvasWidth;
        int boundTop = canvasHeight;
        int boundBottom = 0;
        int boundRight = 0;

        try {
            tileImage = Image.createImage("/st0.png");
            // a failed load leaves the image null
            faceImage = Image.createImage((screen.stage % 2 == 0) ? "/st1.png" : "/st2.png");
            vanishImage = Image.createImage("/st3.png");
            barImage = Image.createImage("/bar.png");
            digitImage = Image.createImage("/num.png");
            cursorImage = Image.createImage("/cur.png");
            backgroundImage = Image.createImage("/bg" + screen.subStage + ".png");
        } catch (Exception ex) {
        }

        // tileImage holds two cells side by side, plain and highlighted; the column step is half
        // of what is left of the width after the layer offset, so a 16 pixel tile with offset 2
        // steps 7 pixels per column and two columns make one tile width
        tileWidth = tileImage.getWidth() >> 1;
        tileHeight = tileImage.getHeight();
        tileOffsetXLeft = tileWidth - tileOffsetX >> 1;
        tileOffsetYTop = tileHeight - tileOffsetY >> 1;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 15; j++) {
                for (int k = 0; k < 19; k++) {
                    grid[i][j][k] = 0;
                }

            }

        }

        for (int i = 0; i < 42; i++) {
            tilesLeft[i] = 0;
        }

        byte tileData[] = new byte[3];

        try {
        	// the stream is read in 3-byte records until read returns -1
        	InputStream inputStream = getClass().getResourceAsStream("/" + level + ".lvl");

            slotCount = 0;

            // each record is a layer, row, column triple marking one tile slot
            while (inputStream.read(tileData) != -1) {
            	// slots are marked 1 before any type is dealt onto them
            	grid[tileData[0]][tileData[1]][tileData[2]] = 1;
                slotCount++;
            }
            inputStream.close();

            for (int i = 0; i < 42; i++) {
                // with 144 slots, types 0 to 33 get four tiles and 34 to 41 one each: 136 + 8 =
                // 144
                switch (slotCount) {
                    case 144:
                        if (i < 34) {
                            tilesLeft[i] = 4;
                        } else {
                            tilesLeft[i] = 1;
                        }
                        break;

                    // with 44 slots, types 0 to 17 get two tiles and 34 to 41 one each: 36 + 8 =
                    // 44
                    case 44:
                        if (i < 9) {
                            tilesLeft[i] = 2;
                        } else if (i > 8 && i < 18) {
                            tilesLeft[i] = 2;
                        } else if (i > 33) {
                            tilesLeft[i] = 1;
                        }
                        break;

                    // with 88 slots, types 0 to 8 and 18 to 26 get four tiles and 34 to 41 two
                    // each: 36 + 36 + 16 = 88
                    case 88:
                        if (i < 9) {
                            tilesLeft[i] = 4;
                        } else if (i > 17 && i < 27) {
                            tilesLeft[i] = 4;
                        } else if (i > 33) {
                            tilesLeft[i] = 2;
                        }
                        break;

                    default:
                        // any other slot count returns at once, leaving the marked slots at 1 with
                        // no type dealt
                        return false;
                }
            }
            
            tileTotal = 0;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 15; j++) {
                    for (int k = 0; k < 19; k++) {
                        if (grid[i][j][k] == 1) {
                            byte tileType;
                            do {
                                // types are drawn at random until one still has tiles left; each
                                // table above sums to the slot count, so a type is always
                                // available while slots remain
                                tileType = (byte) (Math.abs(rand.nextInt()) % 42);
                            } while(tilesLeft[tileType] == 0);
                            tilesLeft[tileType]--;
                            // the stored value is the type plus one, so 0 can stay the empty-cell
                            // marker
                            grid[i][j][k] = tileType + 1;
                            // the first slot in scan order (lowest layer, then row, then column)
                            // becomes the starting cursor
                            if (tileTotal == 0) {
                                selectedRow = j;
                                selectedCol = k;
                                selectedLayer = i;
                            }
                            tileTotal++;
                            minRow = Math.min(minRow, j);
                            maxRow = Math.max(maxRow, j);
                            minCol = Math.min(minCol, k);
                            maxCol = Math.max(maxCol, k);
                            // each layer shifts a tile right by tileOffsetX and up by tileOffsetY,
                            // the same formula drawTile uses, so these bounds enclose every tile
                            // as drawn
                            boundLeft = Math.min(boundLeft, k * tileOffsetXLeft + i * tileOffsetX);
                            boundRight = Math.max(boundRight, (k * tileOffsetXLeft + i * tileOffsetX) + tileWidth);
                            boundTop = Math.min(boundTop, j * tileOffsetYTop - i * tileOffsetY);
                            boundBottom = Math.max(boundBottom, (j * tileOffsetYTop - i * tileOffsetY) + tileHeight);
                        } else {
                            grid[i][j][k] = 0;
                        }

                    }

                }

            }

        } catch (Exception ex) {
        }

        int barHeight = barImage.getHeight();
        int boardW = boundRight - boundLeft;
        int boardH = boundBottom - Math.abs(boundTop);
        // the board is centred across the screen and, height allowing, in the space below the
        // status bar
        boardX = canvasWidth - boardW >> 1;
        boardY = barHeight + (canvasHeight - barHeight - boardH >> 1);
        // when the board does not fit below the bar it is centred on the whole screen and the bar
        // is drawn over it only while statusBarShown is set
        if (boardY <= barHeight) {
            compactLayout = true;
            boardY = canvasHeight - boardH >> 1;
        }
        timeBarWidth = layoutRects[7][0] - layoutRects[6][0];

        // the limits are in milliseconds: 10 minutes for 144 slots, 6 for 88 and 3 for 44
        switch (slotCount) {
            case 144:
                timeLimit = 600000;
                break;

            case 88:
                timeLimit = 360000;
                break;

            case 44:
                timeLimit = 180000;
                break;
        }
        return true;
    }

    private final void drawTile(Graphics graphics, int layer, int row, int col) {
        // draws one tile at its layered pixel position, using a vanish frame while the match
        // animation runs on a highlighted tile
        if(checkValue13 != ChecksumTable.values[13]) {
            return;
        }
        // bit 0x100 marks a highlighted tile and the rest of the value is the type plus one, so
        // iconIndex runs 0 to 41
        boolean selected = (grid[layer][row][col] & 0x100) != 0;
        int iconIndex = (grid[layer][row][col] & ~0x100) - 1;
        int drawX = boardX + col * tileOffsetXLeft + layer * tileOffsetX;
        int drawY = (boardY + row * tileOffsetYTop) - layer * tileOffsetY;
        // animState values 1, 2 and 3 show vanish frames 0, 1 and 2, one tile width apart in
        // vanishImage
        if (animState != 0 && selected) {
            graphics.setClip(drawX, drawY, tileWidth, tileHeight);
            graphics.drawImage(vanishImage, drawX - (animState - 1) * tileWidth, drawY, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(drawX, drawY, tileWidth, tileHeight);
            // a highlighted tile uses the second, right-hand cell of tileImage
            graphics.drawImage(tileImage, selected ? drawX - tileWidth : drawX, drawY, Graphics.LEFT | Graphics.TOP);
            // the face is left off when the same cell one layer up holds the value 1
            if (layer + 1 < 5 && (grid[layer + 1][row][col] & ~0x100) - 1 == 0) {
                return;
            }
            // faceImage has 14 faces per row; iconIndex 20 sits at column 6 of row 1
            int shiftX = iconIndex % 14 * tileWidth;
            int shiftY = (iconIndex / 14) * tileHeight;
            graphics.drawImage(faceImage, drawX - shiftX, drawY - shiftY, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void drawBoard(Graphics graphics) {
        // draws the tiled background, the board, the cursor and floating score, then the status
        // bar with counts, time bar and last-match preview, and finally restores the full-screen
        // clip
        if(checkValue8 != ChecksumTable.values[8]) {
            return;
        }
        int bgWidth = backgroundImage.getWidth();
        int bgHeight = backgroundImage.getHeight();
        int y = compactLayout ? 0 : barImage.getHeight();
        for (; y < canvasHeight; y += bgHeight) {
            for (int x = 0; x < canvasWidth; x += bgWidth) {
                // the clip is narrowed at the right and bottom edges so a background tile
                // overhanging the screen is cut off
                graphics.setClip(x, y, x + bgWidth > canvasWidth ? canvasWidth - x : bgWidth, y + bgHeight > canvasHeight ? canvasHeight - y : bgHeight);
                graphics.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
            }

        }

        // tiles are drawn along diagonals so nearer tiles overlap farther ones
        for (int layer = 0; layer < 5; layer++) {
            // the first sweep starts each diagonal at column 18 and walks up and left, and the
            // second starts each one at row 14, so between them each cell of the layer is visited
            // once
            for (int startRow = 0; startRow < 15; startRow++) {
                int row = startRow;
                for (int col = 18; col >= 0 && row >= 0; row--) {
                    if (grid[layer][row][col] != 0) {
                        drawTile(graphics, layer, row, col);
                    }
                    col--;
                }
            }

            for (int startCol = 17; startCol >= 0; startCol--) {
                int col = startCol;
                for (int row = 14; row >= 0 && col >= 0; row--) {
                    if (grid[layer][row][col] != 0) {
                        drawTile(graphics, layer, row, col);
                    }
                    col--;
                }
            }

        }

        // cursorImage holds three frames: 0 for an empty or blocked cell, 1 for a free tile, 2
        // while select is held
        int frameW = cursorImage.getWidth() / 3;
        int cursorX = boardX + selectedCol * tileOffsetXLeft + selectedLayer * tileOffsetX;
        // the cursor sits at the row below the selected tile, shifted for its layer like the tile
        // itself
        int cursorY = boardY + (selectedRow + 1) * tileOffsetYTop - selectedLayer * tileOffsetY;
        int frame = 0;
        if (selectPressed) {
            frame = 2;
        } else if (grid[selectedLayer][selectedRow][selectedCol] != 0 && isTileFree(selectedLayer, selectedRow, selectedCol)) {
            frame = 1;
        }
        graphics.setClip(cursorX, cursorY, frameW, cursorImage.getHeight());
        graphics.drawImage(cursorImage, cursorX - frame * frameW, cursorY, Graphics.LEFT | Graphics.TOP);
        // the points just earned float upward one pixel per animation tick; hinted matches start
        // animSteps at -10, which the six ticks raise only to -4, so their number never shows
        if (animSteps > 0) {
            int digits = 0;
            int remaining = pointsGained;
            cursorY -= animSteps;
            // the loop counts the digits of pointsGained, e.g. 39 gives 2; 0 would give none
            for (; remaining >= 1; remaining /= 10) {
                digits++;
            }

            drawNumber(graphics, cursorX, cursorY, pointsGained, digits);
            if (comboMultiplier > 1) {
                // digit cell 11 is drawn after the points and then the multiplier's own digit
                // cell, so only a one-digit multiplier displays correctly
                int digitW = digitImage.getWidth() / 12;
                int digitH = digitImage.getHeight();
                int xoff = cursorX + digitW * digits;
                graphics.setClip(xoff, cursorY, digitW, digitH);
                graphics.drawImage(digitImage, xoff - digitW * 11, cursorY, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(xoff + digitW, cursorY, digitW, digitH);
                graphics.drawImage(digitImage, (xoff + digitW) - comboMultiplier * digitW, cursorY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // while paused, elapsed time is measured up to the moment the clock stopped, so the
        // display stays frozen
        elapsedMillis = (paused ? clockStoppedAt : System.currentTimeMillis()) - startTime;
        if (!compactLayout || statusBarShown) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(layoutRects[6][0], layoutRects[6][1], timeBarWidth, layoutRects[7][1] - layoutRects[6][1]);
            // the black bar is overdrawn with the time still left, e.g. at half of a 600000 ms
            // limit a 60 pixel bar keeps 30 coloured pixels; at or past the limit it stays fully
            // black
            if (elapsedMillis < timeLimit) {
                int timeBarLen = (int) (elapsedMillis * timeBarWidth / timeLimit);
                graphics.setColor(236, 163, 62);
                graphics.fillRect(layoutRects[6][0], layoutRects[6][1], timeBarWidth - timeBarLen, layoutRects[7][1] - layoutRects[6][1]);
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.drawImage(barImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            drawNumber(graphics, layoutRects[0][0], layoutRects[0][1], tileTotal - matchedCount, 3);
            drawNumber(graphics, layoutRects[1][0], layoutRects[1][1], availablePairs, 2);
            drawNumber(graphics, layoutRects[2][0], layoutRects[2][1], score, 5);
            int timeX = layoutRects[3][0];
            int timeY = layoutRects[3][1];
            // minutes take two digits at the time origin, then digit cell 10 is drawn on even
            // seconds only so it blinks, then two digits of seconds
            int digitW = drawNumber(graphics, timeX, timeY, (int) (elapsedMillis / 60000L), 2);
            int secs = (int) ((elapsedMillis % 60000L) / 1000L);
            if (secs % 2 == 0) {
                graphics.setClip(timeX + digitW * 2, timeY, digitW, digitImage.getHeight());
                graphics.drawImage(digitImage, timeX + digitW * 2 - digitW * 10, timeY, Graphics.LEFT | Graphics.TOP);
            }
            drawNumber(graphics, timeX + digitW * 3, timeY, secs, 2);

            if (animState != 0 || animStateB != 0) {
                // while the status bar animation runs, both preview slots show vanish frames in
                // reverse order, 2, 1, 0, as animStateB goes 1 to 3
                if (animStateB != 0) {
                    int aX = layoutRects[4][0];
                    int aY = layoutRects[4][1];
                    graphics.setClip(aX, aY, tileWidth, tileHeight);
                    graphics.drawImage(vanishImage, aX - (3 - animStateB) * tileWidth, aY, Graphics.LEFT | Graphics.TOP);
                    int bX = layoutRects[5][0];
                    int bY = layoutRects[5][1];
                    graphics.setClip(bX, bY, tileWidth, tileHeight);
                    graphics.drawImage(vanishImage, bX - (3 - animStateB) * tileWidth, bY, Graphics.LEFT | Graphics.TOP);
                }
            } else if (tileA != 0 && tileB != 0) {
                int aX = layoutRects[4][0];
                int aY = layoutRects[4][1];
                graphics.setClip(aX, aY, tileWidth, tileHeight);
                graphics.drawImage(tileImage, aX, aY, Graphics.LEFT | Graphics.TOP);
                int shiftX = (tileA - 1) % 14 * tileWidth;
                int shiftY = (tileA - 1) / 14 * tileHeight;
                graphics.drawImage(faceImage, aX - shiftX, aY - shiftY, Graphics.LEFT | Graphics.TOP);
                int bX = layoutRects[5][0];
                int bY = layoutRects[5][1];
                graphics.setClip(bX, bY, tileWidth, tileHeight);
                graphics.drawImage(tileImage, bX, bY, Graphics.LEFT | Graphics.TOP);
                shiftX = (tileB - 1) % 14 * tileWidth;
                shiftY = (tileB - 1) / 14 * tileHeight;
                graphics.drawImage(faceImage, bX - shiftX, bY - shiftY, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private final int drawNumber(Graphics graphics, int originX, int originY, int value, int digits) {
        // digitImage holds 12 cells side by side; digits are drawn right to left by shifting the
        // sheet so the wanted cell lands in a one-cell clip, and the cell width is returned for
        // placing further digits
        if(checkValue13 != ChecksumTable.values[13]) {
            return 0;
        }
        int divisor = 10; int unit = 1; int digitW = digitImage.getWidth() / 12;
        int digitH = digitImage.getHeight(); int x = originX + digitW * (digits - 1); int idx = 0;
        while (idx < digits) {
            graphics.setClip(x, originY, digitW, digitH);
            // for value 123 in 5 digits the passes draw 3, 2, 1, 0, 0, giving 00123; digits beyond
            // the count are dropped
            graphics.drawImage(digitImage, x - (value % divisor) / unit * digitW, originY, Graphics.LEFT | Graphics.TOP);
            x -= digitW; unit = divisor; divisor *= 10; ++idx;
        }
        return digitW;
    }

    private final void drawMessageBox(Graphics graphics) {
        // the message combines the stage's title text and the level's text, plus one more line in
        // the compact layout, in a box a quarter of the way down the screen
        if(checkValue9 != ChecksumTable.values[9]) {
            return;
        }
        String text = screen.texts[43 + screen.stage] + "\n" + screen.texts[53 + screen.stage * 5 + screen.subStage];
        if (compactLayout) {
            text = text + "\n" + screen.texts[111];
        }

        int textLen = screen.textWidth(text) + 2;
        // the box is two font lines tall, or four in the compact layout, to hold the extra line
        int fontH = compactLayout ? screen.fontHeight << 2 : screen.fontHeight << 1;
        int x = centerX - (textLen >> 1);
        int y = centerY >> 1;
        // the lighter top and left edges and the darker bottom and right edges give the box a
        // raised look
        graphics.setColor(0xAD346E);
        graphics.fillRect(x, y, textLen, fontH);
        graphics.setColor(0xCD7DA3);
        graphics.drawLine(x, y, x, y + fontH);
        graphics.drawLine(x, y, x + textLen, y);
        graphics.setColor(0x723361);
        graphics.drawLine(x, y + fontH, x + textLen, y + fontH);
        graphics.drawLine(x + textLen, y, x + textLen, y + fontH);
        screen.drawText(graphics, x + 2, y, text, canvasHeight);
    }

    private void stopClock() {
        if(checkValue11 != ChecksumTable.values[11]) {
            return;
        }
        // the stored moment is what drawBoard measures to while paused and what resumeClock
        // measures from
        clockStoppedAt = System.currentTimeMillis();
    }

    private void resumeClock() {
        if(checkValue13 != ChecksumTable.values[13]) {
            return;
        }
        // moving startTime forward by the stopped span keeps elapsed time unchanged, e.g. a 10 s
        // stop adds 10000 ms to startTime
        startTime += System.currentTimeMillis() - clockStoppedAt;
        clockStoppedAt = 0L;
    }

    private final boolean isTileFree(int layer, int row, int col) {
        // a tile is free when it exists, has an open left or right side and has nothing above it
        if(checkValue9 != ChecksumTable.values[9]) {
            return false;
        }
        if ((grid[layer][row][col] & ~0x100) == 0) {
            return false;
        }

        // a free tile has an open left or right side
        if (col > 1 && col < 17) {
            // side neighbours sit two columns away, on the same row or one row up or down, since a
            // tile covers two columns; tiles in columns 0, 1, 17 and 18 skip this test and always
            // count as open at the side
            boolean leftFree = !(row > 0 && grid[layer][row - 1][col - 2] != 0
                    || grid[layer][row][col - 2] != 0
                    || row < 14 && grid[layer][row + 1][col - 2] != 0);
            boolean rightFree = !(row > 0 && grid[layer][row - 1][col + 2] != 0
                    || grid[layer][row][col + 2] != 0
                    || row < 14 && grid[layer][row + 1][col + 2] != 0);
            if (!leftFree && !rightFree) {
                return false;
            }
        }
        // and nothing lying on top of it
        for (int i = layer; i < 4; i++) {
            // every higher layer is searched over the 3 by 3 cells around the tile, so any overlap
            // from above blocks it; a tile on the top layer is never covered
            for (int j = row - 1; j <= row + 1; j++) {
                for (int k = col - 1; k <= col + 1; k++) {
                    if (j >= 0 && k >= 0 && j < 15 && k < 19 && grid[i + 1][j][k] != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static boolean canMatch(int a, int b) {
        // ignoring the highlight bit, values 35 to 38 match each other, values 39 and above match
        // each other, and any other value matches only itself
        if(checkValue12 != ChecksumTable.values[12]) {
            return false;
        }
        a &= ~0x100;
        b &= ~0x100;
        if (a >= 35 && a < 39 && b >= 35 && b < 39) {
            return true;
        }
        if (a >= 39 && b >= 39) {
            return true;
        }
        return a == b;
    }

    private static int groupBase(int tile) {
        // returns the first value of the tile's group, so two tiles share a group when results are
        // equal: 1 to 9, 10 to 18, 19 to 27, 28 to 31, 32 to 34, 35 to 38 and 39 up
        if(checkValue11 != ChecksumTable.values[11]) {
            return 0;
        }
        tile &= ~0x100;
        if (tile < 10) {
            return 1;
        }
        if (tile < 19) {
            return 10;
        }
        if (tile < 28) {
            return 19;
        }
        if (tile < 32) {
            return 28;
        }
        if (tile < 35) {
            return 32;
        }
        return tile >= 39 ? 39 : 35;
    }

    private final void computePairs() {
        // rebuilds the list of free matching pairs, resets hint cycling to the first pair, and
        // flags a win or a dead end for the loop to show
        if(checkValue12 != ChecksumTable.values[12]) {
            return;
        }
        availablePairs = 0;
        pairIndex = 0;
        pairs.removeAllElements();
        // every free tile is paired with every other free tile it matches, so each pair is found
        // twice, once from each end, and addPair keeps one copy
        for (int i = 4; i >= 0; i--) {
            for (int j = 0; j < 15; j++) {
                for (int k = 0; k < 19; k++) {
                    if (grid[i][j][k] != 0 && isTileFree(i, j, k)) {
                        findPairsFrom(i, j, k);
                    }
                }
            }
        }

        // a cleared board takes precedence over an empty pair list, since a cleared board has no
        // pairs either
        if (matchedCount == tileTotal) {
            won = true;
            resultPending = true;
            queueTrack("/cl", false);
        } else if (availablePairs == 0) {
            resultPending = true;
            won = false;
            queueTrack("/nm", false);
        }
    }

    private final void addPair(int first, int second) {
        // pairs is a flat list holding two packed positions per pair; an unordered duplicate is
        // skipped, so availablePairs equals the list size divided by two
        if(checkValue12 != ChecksumTable.values[12]) {
            return;
        }
        int size = pairs.size();
        for (int n = 0; n < size; n += 2) {
            int a = ((Integer) pairs.elementAt(n)).intValue();
            int b = ((Integer) pairs.elementAt(n + 1)).intValue();
            if (a == first && b == second || a == second && b == first) {
                return;
            }
        }
        pairs.addElement(new Integer(first));
        pairs.addElement(new Integer(second));
        availablePairs++;
    }

    private final void findPairsFrom(int layer, int row, int col) {
        // adds a pair for every other free tile that matches the tile at the given cell, starting
        // from the top layer
        if(checkValue10 != ChecksumTable.values[10]) {
            return;
        }
        // positions are packed as layer << 16 | row << 8 | col
        int position = (layer & 0xff) << 16 | (row & 0xff) << 8 | col & 0xff;
        for (int i = 4; i >= 0; i--) {
            for (int j = 0; j < 15; j++) {
                for (int k = 0; k < 19; k++) {
                    if (grid[i][j][k] != 0 && (i != layer || j != row || k != col) && isTileFree(i, j, k) && canMatch(grid[i][j][k], grid[layer][row][col])) {
                        int otherPosition = (i & 0xff) << 16 | (j & 0xff) << 8 | k & 0xff;
                        addPair(position, otherPosition);
                    }
                }
            }
        }
    }

    private final void selectTile() {
        // toggles the highlight of the free tile under the cursor; the second highlighted tile
        // either forms a match with the first or clears both
        if(checkValue11 != ChecksumTable.values[11]) {
            return;
        }
        // a hint showing on the board is cleared first, so its highlight is not taken as a
        // selection
        if (hintShowing) {
            grid[(hintTileA & 0xff0000) >> 16][(hintTileA & 0xff00) >> 8][hintTileA & 0xff] &= ~0x100;
            grid[(hintTileB & 0xff0000) >> 16][(hintTileB & 0xff00) >> 8][hintTileB & 0xff] &= ~0x100;
            hintShowing = false;
        }

        // no selection is accepted while either match animation runs
        if (animState != 0 || animStateB != 0) {
            return;
        }

        if (isTileFree(selectedLayer, selectedRow, selectedCol)) {
            // selecting a highlighted tile again clears it and forgets both selections
            if ((grid[selectedLayer][selectedRow][selectedCol] & 0x100) != 0) {
                grid[selectedLayer][selectedRow][selectedCol] &= ~0x100;
                secondSelected = 0;
                firstSelected = 0;
            } else {
                grid[selectedLayer][selectedRow][selectedCol] |= 0x100;

                // the tile type is kept in the top byte above the packed position
                if (firstSelected == 0) {
                    // for example a tile value 12 at layer 1, row 3, column 6 packs to 0x0C010306;
                    // as the value is at least 1 the packed number is never 0, which is what lets
                    // 0 mean no selection
                    firstSelected = (grid[selectedLayer][selectedRow][selectedCol] & ~0x100 & 0xff) << 24 | (selectedLayer & 0xff) << 16 | (selectedRow & 0xff) << 8 | selectedCol & 0xff;
                } else {
                    secondSelected = (grid[selectedLayer][selectedRow][selectedCol] & ~0x100 & 0xff) << 24 | (selectedLayer & 0xff) << 16 | (selectedRow & 0xff) << 8 | selectedCol & 0xff;
                }
                
                if (firstSelected != 0 && secondSelected != 0) {
                    // values stay at or below 42, so the top bit is clear and the signed shift
                    // returns the value unchanged
                    if (canMatch((firstSelected & 0xff000000) >> 24, (secondSelected & 0xff000000) >> 24)) {
                        tileA = grid[(firstSelected & 0xff0000) >> 16][(firstSelected & 0xff00) >> 8][firstSelected & 0xff] & ~0x100;
                        tileB = grid[(secondSelected & 0xff0000) >> 16][(secondSelected & 0xff00) >> 8][secondSelected & 0xff] & ~0x100;
                        moveHistory.push(new Integer(firstSelected));
                        moveHistory.push(new Integer(secondSelected));
                        matchedCount += 2;

                        if (hintUsed == 0) {
                            // a match made without a hint moves startTime 5 s later, giving back 5
                            // s of elapsed time, capped at the present so elapsed time never drops
                            // below zero
                            startTime = (startTime + 5000L < System.currentTimeMillis()) ? startTime + 5000L : System.currentTimeMillis();
                            scoreMatch();
                        }

                        animSource = firstSelected;
                        animTarget = secondSelected;
                        lastMatchA = firstSelected;
                        lastMatchB = secondSelected;
                        secondSelected = 0;
                        firstSelected = 0;
                        lastTickTime = System.currentTimeMillis();
                        animState = 1;

                        // hinted matches earn no time or points, and lastMatchHinted makes the
                        // next scored match skip its combo check
                        if (hintUsed == 0) {
                            animSteps = 1;
                        } else {
                            animSteps = -10;
                            lastMatchHinted = true;
                            hintUsed = 0;
                        }
                    } else {
                    	// tiles that do not match are both unhighlighted and the selection starts
                    	// over
                    	grid[(firstSelected & 0xff0000) >> 16][(firstSelected & 0xff00) >> 8][firstSelected & 0xff] &= ~0x100;
                        grid[(secondSelected & 0xff0000) >> 16][(secondSelected & 0xff00) >> 8][secondSelected & 0xff] &= ~0x100;
                        secondSelected = 0;
                        firstSelected = 0;
                    }
                }
            }
        }
    }

    private void showHint() {
        // picks the next pair from the list, clears any current selection and shows the pair
        // blinking; it does nothing while the list is stale or a match animation runs
        if(checkValue10 != ChecksumTable.values[10]) {
            return;
        }
        if (pairsOutdated || animState != 0 || animStateB != 0) {
            return;
        }

        if (availablePairs > 0) {
            // hintUsed marks the next match as hinted, which blocks its time bonus and points in
            // selectTile
            hintUsed = 1;
            if (firstSelected != 0) {
                grid[(firstSelected & 0xff0000) >> 16][(firstSelected & 0xff00) >> 8][firstSelected & 0xff] &= ~0x100;
                firstSelected = 0;
            }
            if (secondSelected != 0) {
                grid[(secondSelected & 0xff0000) >> 16][(secondSelected & 0xff00) >> 8][secondSelected & 0xff] &= ~0x100;
                secondSelected = 0;
            }
            if (hintShowing) {
                grid[(hintTileA & 0xff0000) >> 16][(hintTileA & 0xff00) >> 8][hintTileA & 0xff] &= ~0x100;
                grid[(hintTileB & 0xff0000) >> 16][(hintTileB & 0xff00) >> 8][hintTileB & 0xff] &= ~0x100;
                hintShowing = false;
            }
            hintTileA = ((Integer) pairs.elementAt(pairIndex)).intValue();
            hintTileB = ((Integer) pairs.elementAt(pairIndex + 1)).intValue();
            // with three pairs, size 6, successive hints take entries 0, 2, 4 and then wrap to 0
            pairIndex += 2;
            if (pairIndex > pairs.size() - 2) {
                pairIndex = 0;
            }

            hintShowing = true;
            flashPhase = 0;
            lastTickTime = System.currentTimeMillis();
        }
    }

    private final void flashHint() {
        // odd phases set the highlight bit on both hinted tiles and even phases clear it
        if(checkValue8 != ChecksumTable.values[8]) {
            return;
        }
        if (flashPhase % 2 != 0) {
            grid[(hintTileA & 0xff0000) >> 16][(hintTileA & 0xff00) >> 8][hintTileA & 0xff] |= 0x100;
            grid[(hintTileB & 0xff0000) >> 16][(hintTileB & 0xff00) >> 8][hintTileB & 0xff] |= 0x100;
        } else {
            grid[(hintTileA & 0xff0000) >> 16][(hintTileA & 0xff00) >> 8][hintTileA & 0xff] &= ~0x100;
            grid[(hintTileB & 0xff0000) >> 16][(hintTileB & 0xff00) >> 8][hintTileB & 0xff] &= ~0x100;
        }
    }

    private void undoMove() {
        // puts back only the last matched pair, with its score and 5 s of elapsed time, and shows
        // it blinking as a hint
        if(checkValue11 != ChecksumTable.values[11]) {
            return;
        }
        // lastMatchA is zeroed below, so a second undo in a row is refused until another match is
        // made
        if (matchedCount < 2 || lastMatchA == 0) {
            return;
        }

        if (hintShowing) {
            grid[(hintTileA & 0xff0000) >> 16][(hintTileA & 0xff00) >> 8][hintTileA & 0xff] &= ~0x100;
            grid[(hintTileB & 0xff0000) >> 16][(hintTileB & 0xff00) >> 8][hintTileB & 0xff] &= ~0x100;
            hintShowing = false;
        }

        // the tiles return highlighted so the hint blink that follows starts on them, and
        // pairsOutdated makes the loop rebuild the pair list
        grid[(lastMatchA & 0xff0000) >> 16][(lastMatchA & 0xff00) >> 8][lastMatchA & 0xff] = tileA | 0x100;
        grid[(lastMatchB & 0xff0000) >> 16][(lastMatchB & 0xff00) >> 8][lastMatchB & 0xff] = tileB | 0x100;
        moveHistory.pop();
        moveHistory.pop();
        matchedCount -= 2;

        // savedScore was taken just before the last scored match, so this drops that match's
        // points and multiplier
        score = savedScore;
        hintTileA = lastMatchA;
        hintTileB = lastMatchB;
        lastMatchA = lastMatchB = tileA = tileB = 0;
        // elapsed time grows by 5 s
        startTime -= 5000L;
        hintShowing = true;
        pairsOutdated = true;
        flashPhase = 0;

        lastTickTime = System.currentTimeMillis();
    }

    private final void scoreMatch() {
        // adds points for the pair in tileA, with a multiplier based on the previous match;
        // savedScore keeps the score from before for undoMove
        if (checkValue9 != ChecksumTable.values[9]) {
            return;
        }
        savedScore = score;
        comboMultiplier = 1;
        long time = System.currentTimeMillis();

        // matchedCount already includes this pair, so 4 or more means an earlier pair exists;
        // lastMatchA still holds that earlier pair here, its type in the top byte
        if (!lastMatchHinted && matchedCount >= 4) {
            int i = (lastMatchA & 0xff000000) >> 24;

            // the same kind as the previous pair gives 5, the same group gives 3, and a match
            // within 8 s of the last scored one gives 2
            if (canMatch(i, tileA)) {
                comboMultiplier = 5;
            } else if (groupBase(i) == groupBase(tileA)) {
                comboMultiplier = 3;
            } else if (time - lastMoveTime <= 8000L) {
                comboMultiplier = 2;
            }
        }

        // values 1 to 9 score 1 to 9, 10 to 18 score 11 to 19, 19 to 27 score 21 to 29, 28 to 31
        // score 80, 32 to 34 score 100 and the rest 50; e.g. value 12 scores 13, or 39 with a
        // multiplier of 3
        if (tileA < 10) {
            pointsGained = tileA;
        } else if (tileA < 19) {
            pointsGained = 11 + (tileA - 10);
        } else if (tileA < 28) {
            pointsGained = 21 + (tileA - 19);
        } else if (tileA < 32) {
            pointsGained = 80;
        } else if (tileA < 35) {
            pointsGained = 100;
        } else if (tileA < 39) {
            pointsGained = 50;
        } else {
            pointsGained = 50;
        }

        score += pointsGained * comboMultiplier;
        lastMoveTime = System.currentTimeMillis();
        lastMatchHinted = false;
    }

    private final boolean moveCursor(int dir) {
        // moves the cursor one step, wrapping within the rows and columns the dealt tiles use,
        // then looks for a free tile at or next to the new cell from the top layer down
        if(checkValue9 != ChecksumTable.values[9]) {
            return false;
        }
        switch (dir) {
            case 0:
                selectedRow--;
                if (selectedRow < minRow) {
                    selectedRow = maxRow;
                }
                break;

            case 1:
                selectedRow++;
                if (selectedRow > maxRow) {
                    selectedRow = minRow;
                }
                break;

            case 2:
                selectedCol--;
                if (selectedCol < minCol) {
                    selectedCol = maxCol;
                }
                break;

            case 3:
                selectedCol++;
                if (selectedCol > maxCol) {
                    selectedCol = minCol;
                }
                break;
        }
        int savedCol = selectedCol;
        int savedRow = selectedRow;
        int savedLayer = selectedLayer;

        // the first free tile found wins: the cell itself, then left, right, above and below on
        // the same layer, before trying the layer beneath
        for (selectedLayer = 5; selectedLayer-- > 0; ) {
            if (isTileFree(selectedLayer, selectedRow, selectedCol)) {
                return true;
            }
            if (selectedCol > minCol && isTileFree(selectedLayer, selectedRow, selectedCol - 1)) {
                return true;
            }
            if (selectedCol < maxCol && isTileFree(selectedLayer, selectedRow, selectedCol + 1)) {
                return true;
            }
            if (selectedRow > minRow && isTileFree(selectedLayer, selectedRow - 1, selectedCol)) {
                return true;
            }
            if (selectedRow < maxRow && isTileFree(selectedLayer, selectedRow + 1, selectedCol)) {
                return true;
            }
        }

        // when no free tile is near, the cursor returns to where it was and the move is dropped
        selectedCol = savedCol;
        selectedRow = savedRow;
        selectedLayer = savedLayer;
        return false;
    }

    private void revealAllPairs() {
        // matches the first listed pair over and over, scoring each and repainting between steps,
        // until computePairs finds none left
        if(checkValue8 != ChecksumTable.values[8]) {
            return;
        }

        if (firstSelected != 0) {
            grid[(firstSelected & 0xff0000) >> 16][(firstSelected & 0xff00) >> 8][firstSelected & 0xff] &= ~0x100;
            firstSelected = 0;
        }

        if (secondSelected != 0) {
            grid[(secondSelected & 0xff0000) >> 16][(secondSelected & 0xff00) >> 8][secondSelected & 0xff] &= ~0x100;
            secondSelected = 0;
        }

        // computePairs inside the loop both rebuilds the list and sets resultPending once the
        // board is cleared or stuck, which ends the loop
        while (availablePairs > 0) {
            int first = ((Integer) pairs.elementAt(0)).intValue();
            int second = ((Integer) pairs.elementAt(1)).intValue();
            grid[(first & 0xff0000) >> 16][(first & 0xff00) >> 8][first & 0xff] |= 0x100;
            grid[(second & 0xff0000) >> 16][(second & 0xff00) >> 8][second & 0xff] |= 0x100;
            repaint();
            serviceRepaints();
            moveHistory.push(new Integer(first));
            moveHistory.push(new Integer(second));
            matchedCount += 2;

            tileA = grid[(first & 0xff0000) >> 16][(first & 0xff00) >> 8][first & 0xff] & ~0x100;
            tileB = grid[(second & 0xff0000) >> 16][(second & 0xff00) >> 8][second & 0xff] & ~0x100;
            // each solved pair gets the same 5 s time bonus as a normal match
            startTime = (startTime + 5000L < System.currentTimeMillis()) ? startTime + 5000L : System.currentTimeMillis();

            scoreMatch();

            // cells are emptied right away, with no vanish animation, so the next computePairs
            // sees the new board
            grid[(first & 0xff0000) >> 16][(first & 0xff00) >> 8][first & 0xff] = 0;
            grid[(second & 0xff0000) >> 16][(second & 0xff00) >> 8][second & 0xff] = 0;
            computePairs();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * replaced by the ninth record of /bar.txt; each layer shifts a tile by these many pixels, up
     * and right
     */
    private byte tileOffsetY = 4;
    private byte tileOffsetX = 2;
    public MrMahjong2 midlet;
    public GameScreen screen;
    private Random rand;
    private static final byte SPLASH = 2;
    private static final byte INGAME = 4;
    private static final byte EXITED = 1;
    /**
     * volatile because the loop thread and the platform's callback thread both read and write it
     */
    public volatile byte state;
    /**
     * holds the state to restore in showNotify
     */
    public byte previousState;
    private boolean clockRunning; // the clock was running when the canvas was hidden
    /**
     * the key to replay on a long press; 0 means nothing repeats
     */
    private int pendingKey;
    private int gameAction;
    private int key1Code;
    private int key2Code;
    /**
     * the key waiting for handleInput; 0 means none
     */
    private int heldKey;
    /**
     * grey level of the splash background, 0 to 255
     */
    private short fadeLevel;
    public boolean pauseRequested;
    private boolean trackPending;
    private boolean painted;
    private Image backgroundImage;
    public int canvasWidth;
    public int canvasHeight;
    public int centerX;
    public int centerY;
    /**
     * track name that run() plays when trackPending is set
     */
    private String pendingTrack;
    /**
     * 0 while the clock runs, otherwise the moment it was stopped
     */
    public long clockStoppedAt;
    /**
     * one seed for each of the 50 level indices, stage * 5 + subStage
     */
    public static final char levelSeeds[] = {
        1000, 2238, 3475, 4713, 5960, 7185, 8422, 9659, 10913, 12228,
        13370, 14607, 15853, 17135, 18319, 19555, 20792, 22030, 23267, 24503,
        25740, 26987, 28214, 29451, 30688, 31925, 33162, 34400, 35636, 36873,
        38110, 39348, 40584, 41821, 43063, 44295, 45583, 46769, 48010, 49243,
        50510, 51717, 52964, 54192, 55428, 56670, 57912, 59139, 60376, 61628
    };  
    /**
     * [layer][row][col]; 0 is empty, otherwise type plus one with bit 0x100 for highlight
     */
    private int grid[][][];
    /**
     * tiles of each of the 42 types still to deal, used only inside loadLevel
     */
    private byte tilesLeft[];
    /**
     * flat list of packed positions, two entries per pair, rebuilt by computePairs
     */
    private Vector pairs;
    /**
     * packed positions of matched tiles, two per pair, in order of matching
     */
    public Stack moveHistory;
    /**
     * list index of the pair the next hint shows; always even
     */
    private int pairIndex;
    private int hintTileA;
    private int hintTileB;
    /**
     * blink counter for hints, from 0 up to 7
     */
    private byte flashPhase;
    /**
     * 1 when a hint was asked since the last match, which makes that match unscored
     */
    public byte hintUsed;
    private boolean hintShowing;
    private boolean selectPressed;
    private boolean pairsOutdated;
    private boolean lastMatchHinted;
    /**
     * number of tiles dealt onto the board
     */
    private int tileTotal;
    private int matchedCount;
    /**
     * count of distinct free matching pairs, half the size of pairs
     */
    private int availablePairs;
    public int slotCount;
    public int score;
    /**
     * score before the last scored match, restored by undoMove
     */
    public int savedScore;
    public int totalScore;
    private int comboMultiplier;
    private int pointsGained;
    private int selectedLayer;
    private int selectedRow;
    private int selectedCol;
    /**
     * packed first selection with its tile value in the top byte; 0 means none
     */
    private int firstSelected;
    private int secondSelected;
    /**
     * packed positions of the last matched pair with values in the top byte; 0 after an undo
     */
    public int lastMatchA;
    public int lastMatchB;
    /**
     * values of the last matched pair without the highlight bit, used for scoring, preview and
     * undo
     */
    public int tileA;
    public int tileB;
    /**
     * board vanish phase, 1 to 3 while running, 0 when idle; animStateB is the status bar phase
     * that follows
     */
    private byte animState;
    private byte animStateB;
    /**
     * tick count rising the floating score; negative for hinted matches so nothing floats
     */
    private byte animSteps;
    private int animSource;
    private int animTarget;
    /**
     * row and column range covered by dealt tiles, used to wrap cursor moves
     */
    private int minRow;
    private int maxRow;
    private int minCol;
    private int maxCol;
    public long elapsedMillis;
    private int timeBarWidth;
    private int timeLimit;
    private long lastTickTime;
    /**
     * moment play started, shifted by pauses, bonuses and undo so that now minus startTime is
     * elapsed play time
     */
    public long startTime;
    private long keyDownTime;
    private long keyLastTime;
    public boolean won;
    private boolean paused;
    private boolean statusBarShown;
    /**
     * set when the board does not fit below the status bar, which then overlays the board only on
     * request
     */
    private boolean compactLayout;
    private int boardX;
    private int boardY;
    public long lastMoveTime; 
    public int tileWidth;
    public int tileOffsetXLeft;
    public int tileHeight;
    public int tileOffsetYTop;
    /**
     * eight x, y pairs from /bar.txt: counters at 0 to 3, preview slots at 4 and 5, time bar
     * corners at 6 and 7
     */
    private int layoutRects[][];
    private Image tileImage;
    private Image faceImage;
    private Image vanishImage;
    private Image barImage;
    private Image digitImage;
    private Image cursorImage;
    public boolean resultPending;
    // integrity values compared against ChecksumTable at the start of each method
    public static int checkValue8 = 0x49cc;
    public static int checkValue9 = 0xa136;
    public static int checkValue10 = 0x7b90;
    public static int checkValue11 = 0x65ea;
    public static int checkValue12 = 0x631e;
    public static int checkValue13 = 0x11ba;
    /**
     * set once a key is held past 600 ms, which switches handleInput to the 150 ms repeat gap
     */
    public boolean keyLongPressed;
}
