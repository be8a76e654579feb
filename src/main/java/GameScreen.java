/*
 * Drives the menus, text pages, dialogs and name entry shown over the game canvas, and keeps
 * options, best scores, level progress and a running game in a record store. Screens are numbered
 * codes: selectItem and cancelItem push codes onto a four-entry stack and start a closing
 * animation. When that animation ends, the draw routine calls nextScreen, which pops the next code
 * into enterScreen or, once the stack is empty, hands control back to the canvas according to
 * pendingAction. paint runs every frame: it counts fadeTimer down to enable input and draws
 * through a bitmap font whose widths also drive layout and word wrapping. Every method body runs
 * only when a static guard value equals its entry in ChecksumTable.checksums, and otherwise does
 * nothing or returns 0, false or null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
	private TCanvas canvas;
	private AnimationThread animator;
	public boolean showTitle;
	private final short[] fadeCurve = { 0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256 }; // fade curve, scaled by 256
	/**
	 * Each method compares one of these values with the matching ChecksumTable.checksums entry
	 * before doing anything; slots 1 and 2 hold the same value.
	 */
	public static int guardSlot0 = 17328, guardSlot1 = 41456, guardSlot2 = 41456, guardSlot3 = 52384, guardSlot4 = 37236, guardSlot5 = 20866, guardSlot6 = 47171, guardSlot7 = 31632;
	// game stage / substage
	public byte stage, subStage;
	/**
	 * viewingRecords makes the stage and level lists browse stored records instead of starting a
	 * game; lastLevelCleared is set by saveGame when stage 9, level 4 was won.
	 */
	private boolean viewingRecords, newRecord, lastLevelCleared;
	// best two records of the selected level
	private String[] recordNames;
	private String nameLabel;
	// cursor of the name entry screen
	private int charCol, charRow, charIndex;
	public boolean unlockedAll, resumeSaved;
	private int[] recordScores;
	private String playerName = "      ";
	// unlocked levels per stage
	private byte[][] levelProgress = new byte[10][5];
	public byte hasSave; // 1 => a saved game exists
	private byte language = 1; // 1 => German
	private byte volume = 2, textOffset;
	private byte musicOn, sfxOn;
	private Player musicPlayer = null;
	public String currentTrack = "";
	/**
	 * fadeDone false makes paint draw only the side-band wipe until drawFadeIn finishes it.
	 */
	public boolean loopMusic, fadeDone = true;
	private boolean fadingOut, inputReady, pulseDown;
	private byte fadeTimer;
	// screens to show next
	private byte[] actionStack = new byte[4];
	private byte actionTop = -1;
	/**
	 * pulseLevel is the green channel of the pulsing arrow and moves between about 100 and 199.
	 */
	private short pulseLevel = 100;
	private long lastPulseTime;
	/**
	 * pendingAction decides what nextScreen asks of the canvas once the stack is empty: 11 starts,
	 * 23 continues and 24 restarts a game.
	 */
	public int pendingAction, textScroll;
	public int fadeProgress, fadeStep;
	/**
	 * bottomY is the top of the hint bar at the foot of the screen; centerY is the middle of the
	 * area above it.
	 */
	private int centerX, centerY, bottomY;
	private int menuX, menuY, menuWidth;
	private int visibleRows;
	public byte screenId;
	/**
	 * scrollTop is the first list row shown; selectedIndex always stays within scrollTop and
	 * scrollTop + visibleRows - 1.
	 */
	private int selectedIndex, scrollTop, itemCount; // index of selected item
	private int barPos;
	private byte[] itemCodes; // codes for items displayed on screen
	public boolean closing, exitRequested, showProgress, scrolledToEnd, scrolling, isTextPage, unsavedGame;
	private boolean barReverse;
	private Image fontImage, flagsImage, titleImage, symbolImage;
	public String[] texts;
	private String rightHint, leftHint;
	private char[] fontChars; // sprite-based font used in dialogs
	/**
	 * Entry i is the cumulative right edge of character i in font.png, so a width is the
	 * difference from the previous entry.
	 */
	private short[] fontWidths; // right edge of each character in the font image
	public byte fontHeight;
	private String[] itemLabels;

	/**
	 * The font must load first, because every layout value here depends on fontHeight. For
	 * example, a 320 px high canvas and a 14 px font give bottomY 308, centerY 156 and visibleRows
	 * 308 / 18 = 17.
	 */
	public GameScreen(final TCanvas gameCanvas) {
		canvas = gameCanvas;
		loadFont("/font.dsc");
		centerX = gameCanvas.canvasWidth >> 1;
		bottomY = gameCanvas.canvasHeight - fontHeight + 2;
		centerY = (bottomY >> 1) + 2;
		visibleRows = bottomY / (fontHeight + 4);
		musicOn = 1;
		sfxOn = 0;
		levelProgress[0][0] = 1;
	}

	/**
	 * Builds the first screen sequence. Codes are popped in reverse order, so after 10, 14, 1, 9
	 * are pushed, screen 9 is taken off first and screen 10 last.
	 */
	public final void startUp() {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			hasSave = 0;
			boolean firstRun = initSaveStore();
			if (firstRun) {
				pushAction((byte) 10);
				pushAction((byte) 14);
				pushAction((byte) 1);
				pushAction((byte) 9);
			} else {
				// load music, sound, volume & language options
				byte[] data = readRecord(1);
				// Record 1 holds music, sound, volume and language in that order, as written by
				// saveSettings.
				musicOn = data[0];
				sfxOn = data[1];
				volume = data[2];
				language = data[3];
				loadGame();
				pushAction((byte) 10);
				pushAction((byte) 14);
				// On a later start, screen 1 is queued only when music was left on.
				if (musicOn != 1)
					return;
				pushAction((byte) 1);
			}
		}
	}

	// create RMS records if this is the first run
	// record 1: music, sound, volume, language
	// record 2: player name, 50 slots of two names and scores, level progress, saved game
	private boolean initSaveStore() {
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			RecordStore gameRec = null;
			boolean newRun = false;
			try {
				// -1 stays when opening fails, so any store not holding exactly two records is
				// rebuilt from scratch below.
				int recordCount = -1;
				try {
					gameRec = RecordStore.openRecordStore("MrMahjong2", true);
					recordCount = gameRec.getNumRecords();
				} catch (final Exception e) {
				}
				if (recordCount != 2) {
					newRun = true;
					// A store with a different, nonzero record count is deleted and reopened
					// empty, so the record ids come out as 1 and 2 again.
					if (recordCount != 0) {
						if (gameRec != null) gameRec.closeRecordStore();
						RecordStore.deleteRecordStore("MrMahjong2");
						gameRec = RecordStore.openRecordStore("MrMahjong2", true);
					}
					final byte[] options = new byte[4];
					options[0] = musicOn;
					options[1] = sfxOn;
					options[2] = volume;
					options[3] = language;
					int offset = 0;
					gameRec.addRecord(options, 0, 4);
					System.gc();
					// Layout of record 2: a 6-byte name, then 50 level slots of 20 bytes each
					// (name, score, name, score) up to offset 1005, then 50 progress bytes from
					// 1006. After them come save flag, hint flag, stage and level, eight ints, and
					// a move count followed by moves from offset 1096. The 1672 bytes leave room
					// for 144 moves.
					final byte[] highScores = new byte[1672];
					offset += writeString(highScores, offset, playerName);
					for (int i = 0; i < 50; i++) {
						// Each slot starts with two default entries, scored 200 and 100.
						offset += writeString(highScores, offset, "FDG   ");
						offset += writeInt(highScores, offset, 200);
						offset += writeString(highScores, offset, "FDG   ");
						offset += writeInt(highScores, offset, 100);
					}
					for (int i = 0; i < levelProgress.length; i++) {
						System.arraycopy(levelProgress[i], 0, highScores, offset, levelProgress[i].length);
						offset += levelProgress[i].length;
					}
					gameRec.addRecord(highScores, 0, highScores.length);
					System.gc();
				}
				gameRec.closeRecordStore();
			} catch (final Exception e) {
			}
			// true only when the store had to be created, which tells startUp to run the
			// first-start screens.
			return newRun;
		}
		return false;
	}

	// quick read from RMS
	private static byte[] readRecord(final int recordId) {
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			// On failure the store is deleted and null is returned; initSaveStore then recreates
			// both records on the next start.
			byte[] data = null;
			try {
				final RecordStore gameRec = RecordStore.openRecordStore("MrMahjong2", false);
				data = gameRec.getRecord(recordId);
				gameRec.closeRecordStore();
			} catch (final Exception e) {
				try {
					RecordStore.deleteRecordStore("MrMahjong2");
				} catch (final Exception e1) {
				}
				return data;
			}
			return data;
		}
		return null;
	}

	// quick save to RMS
	private static void writeRecord(final int recordId, final byte[] data) {
		// setRecord replaces the whole record, so callers pass the complete byte layout; on
		// failure the store is deleted as in readRecord.
		if (guardSlot6 == ChecksumTable.checksums[6]) {
			try {
				final RecordStore gameRec = RecordStore.openRecordStore("MrMahjong2", false);
				gameRec.setRecord(recordId, data, 0, data.length);
				gameRec.closeRecordStore();
			} catch (final Exception e) {
				try {
					RecordStore.deleteRecordStore("MrMahjong2");
				} catch (final Exception e1) {
				}
			}
		}
	}

	// save user preferences immediately to RMS
	public final void saveSettings() {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			// Same four-byte order that startUp reads back.
			final byte[] data = new byte[4];
			data[0] = musicOn;
			data[1] = sfxOn;
			data[2] = volume;
			data[3] = language;
			writeRecord(1, data);
			System.gc();
		}
	}

	// stores the player name, records, level progress and the running game
	public final void saveGame() {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			// Starts from the stored record so that the level slots not touched below keep their
			// current contents.
			final byte[] writeArray = readRecord(2); // load existing records
			int offset = writeString(writeArray, 0, playerName);
			// A trimmed name equal to this constant sets unlockedAll, which lets every stage and
			// level be chosen.
			unlockedAll = playerName.trim().compareTo("MRMAO") == 0;
			if (canvas.won) {
				resumeSaved = false;
				// Offset of the two records of the level just won. For example, stage 2, level 3
				// gives (2 * 5 + 3) * 20 + 6 = 266, with the second name at 276 and its score at
				// 282.
				offset = (stage * 5 + subStage) * 20 + 6;
				recordNames = new String[2];
				recordScores = new int[2];
				recordNames[0] = readString(writeArray, offset, 6);
				recordScores[0] = readInt(writeArray, offset + 6);
				recordNames[1] = readString(writeArray, offset + 10, 6);
				recordScores[1] = readInt(writeArray, offset + 16);
				final int elapsed = (int) (canvas.elapsedMillis / 1000);
				// time bonus for fast level clearing
				canvas.totalScore = canvas.score;
				// The bonus depends on the board size: 44, 88 or 144 slots allow 290, 580 or 960
				// seconds, and each second left is worth 2 points. For example, 200 seconds on a
				// 44-slot board adds (290 - 200) * 2 = 180.
				switch (canvas.slotCount) {
				case 44:
					if (elapsed < 290)
						canvas.totalScore += (290 - elapsed) * 2;
					break;
				case 88:
					if (elapsed < 580)
						canvas.totalScore += (580 - elapsed) * 2;
					break;
				case 144:
					if (elapsed < 960)
						canvas.totalScore += (960 - elapsed) * 2;
					break;
				}
				newRecord = false;
				// A new total is placed above the first record it beats; on an equal score it goes
				// above only when the stored name differs, so the same player repeating a score is
				// not listed twice.
				for (int i = 0; i < 2; i++)
					if ((canvas.totalScore > recordScores[i]) || ((canvas.totalScore == recordScores[i]) && (playerName.trim().compareTo(recordNames[i]) != 0))) {
						newRecord = true;
						writeString(writeArray, offset + i * 10, playerName);
						writeInt(writeArray, offset + 6 + i * 10, canvas.totalScore);
						// shift the older records down
						while (++i < 2) {
							// Inserting at index 0 moves the old first record into slot 1, and the
							// old second record drops out.
							writeString(writeArray, offset + i * 10, recordNames[i - 1]);
							writeInt(writeArray, offset + 6 + i * 10, recordScores[i - 1]);
						}
						break;
					}
				lastLevelCleared = (stage == 9) && (subStage == 4);
				// Advances to the next level and wraps to the next stage; after stage 9, level 4
				// both stay, so only that level is marked again.
				if (subStage < 4)
					subStage++;
				else if (stage < 9) {
					subStage = 0;
					stage++;
				}
				// unlock the next level
				levelProgress[stage][subStage] = 1;
				// A won board leaves no moves to restore, so the history is cleared before it is
				// written.
				canvas.moveHistory.removeAllElements();
			}
			// save level progress
			offset = 1006;
			// Progress always starts at 1006, right after the 50 record slots, whether or not a
			// game was won.
			for (int i = 0; i < levelProgress.length; i++) {
				System.arraycopy(levelProgress[i], 0, writeArray, offset, levelProgress[i].length);
				offset += levelProgress[i].length;
			}
			hasSave = 1;
			writeArray[offset++] = hasSave;
			writeArray[offset++] = canvas.hintUsed;
			writeArray[offset++] = stage;
			writeArray[offset++] = subStage;
			// save game state
			long sysTime = System.currentTimeMillis();
			// sysTime - (start + (sysTime - stoppedAt)) comes to clockStoppedAt - startTime, the
			// play time at the moment the clock stopped. For example, a start at 1000 and a stop
			// at 61000 store 60000. A won game stores zeros here and in the next fields.
			offset += writeInt(writeArray, offset, canvas.won ? 0 : (int) (sysTime - (canvas.startTime + (sysTime - canvas.clockStoppedAt))));
			offset += writeInt(writeArray, offset, canvas.won ? 0 : (int) (sysTime - (canvas.lastMoveTime + (sysTime - canvas.clockStoppedAt))));
			offset += writeInt(writeArray, offset, canvas.won ? 0 : canvas.tileA);
			offset += writeInt(writeArray, offset, canvas.won ? 0 : canvas.tileB);
			offset += writeInt(writeArray, offset, canvas.won ? 0 : canvas.lastMatchA);
			offset += writeInt(writeArray, offset, canvas.won ? 0 : canvas.lastMatchB);
			offset += writeInt(writeArray, offset, canvas.won ? 0 : canvas.score);
			offset += writeInt(writeArray, offset, canvas.won ? 0 : canvas.savedScore);
			// Moves are written after their count, one int each, in history order.
			int moveCount = canvas.moveHistory.size();
			offset += writeInt(writeArray, offset, moveCount);
			for (int i = 0; i < moveCount; i++)
				offset += writeInt(writeArray, offset, ((Integer) canvas.moveHistory.elementAt(i)).intValue());
			writeRecord(2, writeArray);
			System.gc();
			unsavedGame = false;
		}
	}

	// restores the saved game
	public final void loadGame() {
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			// Reads the same layout that saveGame writes, field by field at the same offsets.
			final byte[] readArray = readRecord(2);
			int offset;
			playerName = readString(readArray, 0, 6);
			unlockedAll = playerName.trim().compareTo("MRMAO") == 0;
			offset = 1006;
			for (int i = 0; i < levelProgress.length; i++) {
				System.arraycopy(readArray, offset, levelProgress[i], 0, levelProgress[i].length);
				offset += levelProgress[i].length;
			}
			hasSave = readArray[offset++];
			canvas.hintUsed = readArray[offset++];
			stage = readArray[offset++];
			subStage = readArray[offset++];
			long sysTime = System.currentTimeMillis();
			// Rebuilds the start time from the stored elapsed time, so the game clock goes on from
			// where it stopped instead of counting the time spent away.
			canvas.startTime = sysTime - readInt(readArray, offset);
			offset += 4; 
			canvas.lastMoveTime = sysTime - readInt(readArray, offset);
			offset += 4;
			canvas.tileA = readInt(readArray, offset);
			offset += 4; 
			canvas.tileB = readInt(readArray, offset);
			offset += 4;
			canvas.lastMatchA = readInt(readArray, offset);
			offset += 4; 
			canvas.lastMatchB = readInt(readArray, offset);
			offset += 4; 
			canvas.score = readInt(readArray, offset);
			offset += 4; 
			canvas.savedScore = readInt(readArray, offset);
			offset += 4; 
			int moveCount = readInt(readArray, offset);
			offset += 4;
			// Pushing in stored order rebuilds the history with the oldest move at the bottom.
			for (int i = 0; i < moveCount; i++) {
				canvas.moveHistory.push(new Integer(readInt(readArray, offset)));
				offset += 4;
			}
			System.gc();
		}
	}

	// reads the two records of a level and sorts them by score, best first
	private final void sortRecordGroup(final int level) {
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			final byte[] readArray = readRecord(2);
			recordNames = new String[2];
			recordScores = new int[2];
			// The level index counts levels across all stages (stage * 5 + level), and each level
			// takes 20 bytes after the 6-byte name.
			recordNames[0] = readString(readArray, 6 + level * 5 * 4, 6);
			recordScores[0] = readInt(readArray, 6 + level * 5 * 4 + 6);
			recordNames[1] = readString(readArray, 6 + level * 5 * 4 + 10, 6);
			recordScores[1] = readInt(readArray, 6 + level * 5 * 4 + 16);
			// With two entries this makes one comparison: scores 100 and 200 are swapped, so the
			// 200 entry is shown first.
			for (int i = 0; i < 2; i++)
				for (int j = 1; j > i; j--)
					if (recordScores[i] < recordScores[j]) {
						final String t = recordNames[j];
						final int s = recordScores[j];
						recordNames[j] = recordNames[i];
						recordScores[j] = recordScores[i];
						recordNames[i] = t;
						recordScores[i] = s;
					}
		}
	}

	public final void playTrack(final String track, final boolean loop) {
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			if ((musicOn == 1) && (track != null)) {
				// Compares object identity with currentTrack; on a match it returns without
				// restarting the track.
				if (track == currentTrack)
					return;
				stopMusic();
				try {
					final String fileName = track + ".mid";
					musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
					musicPlayer.realize();
					// A loop count of -1 repeats the track until it is stopped.
					musicPlayer.setLoopCount(loop ? -1 : 1);
					try {
						final VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
						if (vc != null) {
							// volume runs from 1 to 5, giving levels 20 to 100 on the
							// VolumeControl scale of 0 to 100.
							vc.setLevel(volume * 20);
						}
					} catch (final Exception e) {
					}
					// Any failure while creating or starting the player leaves currentTrack and
					// loopMusic unchanged.
					musicPlayer.prefetch();
					musicPlayer.start();
					currentTrack = track;
					loopMusic = loop;
				} catch (final Exception e) {
				}
			}
		}
	}

	public final void stopMusic() {
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			if (musicPlayer != null) {
				try {
					// Stops, frees and closes the player; the field is cleared even if one of
					// these calls throws.
					musicPlayer.stop();
					musicPlayer.deallocate();
					musicPlayer.close();
				} catch (final Exception e) {
				}
				musicPlayer = null;
			}
			// Clearing currentTrack lets a later playTrack call start any track again.
			currentTrack = "";
		}
	}

	// these are used on back-track!
	public final void pushAction(final byte actionCode) {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			// At most four codes fit; a push onto a full stack is dropped.
			if (actionTop < 3)
				actionStack[++actionTop] = actionCode;
		}
	}

	private final byte popAction() {
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			byte nextScreen = 0;
			if (actionTop >= 0) {
				// Returns the code pushed last, or 0 when empty, which nextScreen reads as nothing
				// left to show.
				nextScreen = actionStack[actionTop--];
			}
			return nextScreen;
		}
		return 0;
	}

	// when loading screen (from external source like menu or canvas)
	public final void enterScreen(final byte screenCode) {
		// Resets list, scroll and hint state, then sets the layout of the screen code. Most
		// screens finish by arming an 18-frame opening animation with input locked; the early
		// returns skip that.
		if (guardSlot4 == ChecksumTable.checksums[4]) {
			canvas.state = 3;
			screenId = screenCode;
			scrolling = false;
			isTextPage = false;
			closing = false;
			barReverse = false;
			showTitle = true;
			textScroll = 0;
			menuWidth = 0;
			scrollTop = 0;
			selectedIndex = 0;
			barPos = 0;
			leftHint = rightHint = null;
			// centerY and visibleRows are reset because this method changes menu layout fields and
			// the values must match bottomY again.
			centerY = (bottomY >> 1) + 2;
			visibleRows = bottomY / (fontHeight + 4);
			itemLabels = null;
			// Codes below 9 show a single text in itemLabels[0]. Codes 1, 7 and 8 are centred
			// dialogs with two hints, and the others are scrolling pages.
			if (screenId < 9) {
				// text pages
				menuX = 2;
				textScroll = 0;
				menuY = 0;
				itemLabels = new String[1];
				rightHint = texts[16];
				if (screenId == 1) {
					menuX = 0;
					menuY = centerY - fontHeight;
					itemLabels[0] = texts[27];
					leftHint = texts[8];
					rightHint = texts[9];
				} else if (screenId == 7) {
					menuX = 0;
					menuY = centerY - fontHeight;
					itemLabels[0] = texts[34];
					leftHint = texts[8];
					rightHint = texts[9];
				} else if (screenId == 8) {
					menuX = 0;
					menuY = centerY - fontHeight;
					itemLabels[0] = texts[35];
					leftHint = texts[8];
					rightHint = texts[9];
				} else if (screenId == 4) {
					itemLabels[0] = texts[28];
					isTextPage = true;
				} else if (screenId == 2) {
					// st1.png supplies the symbols that drawText draws for the '¹' escape on this
					// page; cancelItem releases it again.
					try {
						symbolImage = Image.createImage("/st1.png");
					} catch (final Exception e) {
					}
					itemLabels[0] = texts[30];
					isTextPage = true;
				} else if (screenId == 5) {
					itemLabels[0] = texts[31];
					isTextPage = true;
				} else if (screenId == 6) {
					itemLabels[0] = texts[32];
					isTextPage = true;
				} else if (screenId == 3) {
					itemLabels[0] = texts[33];
					isTextPage = true;
				}
			} else {
				// Screens 14 and 24 show a single bottom caption, queue their own track and accept
				// input at once, without the opening animation.
				if (screenId == 14) {
					menuWidth = (textWidth(texts[36]) >> 1) + 3;
					menuX = centerX - menuWidth;
					canvas.queueTrack("/ti", false);
					fadingOut = true;
					inputReady = true;
					return;
				} else if (screenId == 24) {
					menuWidth = (textWidth(texts[36]) >> 1) + 3;
					menuX = centerX - menuWidth;
					canvas.queueTrack("/su", false);
					fadingOut = true;
					inputReady = true;
					try {
						titleImage = Image.createImage("/win.png");
					} catch (final Exception e) {
					}
					return;
				} else if (screenId == 15) { // loading
					menuWidth = (textWidth(texts[38]) >> 1) + 3;
					menuX = centerX - menuWidth;
					showProgress = true;
					fadingOut = true;
					inputReady = true;
					// Screens 15, 16 and 17 each start an AnimationThread with its own mode (2, 1
					// and 0) while the progress bar runs.
					this.animator = new AnimationThread(this, (byte) 2);
					this.animator.start();
					return;
				} else if (screenId == 16) {
					showProgress = true;
					fadingOut = true;
					inputReady = true;
					this.animator = new AnimationThread(this, (byte) 1);
					this.animator.start();
					return;
				} else if (screenId == 17) {
					showProgress = true;
					fadingOut = true;
					inputReady = true;
					this.animator = new AnimationThread(this, (byte) 0);
					this.animator.start();
					return;
				} else	if (screenId == 18) { // prepare name screen!
					leftHint = texts[7];
					rightHint = texts[42];
					charRow = 0;
					charCol = 0; // 'A'
					// Puts the cursor on the last typed letter. "AB    " has its first space at 2,
					// so charIndex becomes 1 and the next letter goes to 2. An all-blank name
					// gives -1, and a name with no space gives 5.
					charIndex = playerName.indexOf(' ');
					if (charIndex > 5)
						charIndex = 5;
					else if (charIndex == -1)
						charIndex = playerName.length() - 1;
					else
						charIndex--;
				} else if (screenId == 21) {
					leftHint = texts[7];
				} else if (screenId == 22) {
					leftHint = texts[8];
					rightHint = texts[9];
				} else if (screenId == 23) {
					leftHint = texts[8];
					rightHint = texts[9];
				} else {
					// Each menu screen lists text indexes: a label is texts[code], and selectItem
					// acts on the same codes.
					if (screenId == 10) {
						itemCodes = new byte[] { 11, 41, 12, 26, 14, 15 };
					} else if (screenId == 13) {
						itemCodes = new byte[] { 23, 24, 39, 12, 26, 25, 15 };
					} else if (screenId == 11) {
						itemCodes = new byte[] { 10, 21, 40, 22 };
						rightHint = texts[16];
					} else if (screenId == 12) {
						itemCodes = new byte[] { 13, 17, 18, 19 };
						rightHint = texts[16];
					} else if (screenId == 9) { // language
						try {
							flagsImage = Image.createImage("/flags.png");
						} catch (final Exception e) {
						}
						itemCodes = new byte[] { 1, 0, 2, 3, 4, 5, 6 };
					} else if (screenId == 19) { // select stage
						// Stage and level lists have no codes; drawList takes their labels
						// straight from texts by position.
						itemCodes = null;
						itemCount = 10;
						rightHint = texts[16];
						menuWidth = maxStageNameWidth();
					} else if (screenId == 20) { // select level
						itemCodes = null;
						itemCount = 5;
						rightHint = texts[16];
						menuWidth = maxLevelNameWidth();
						// In record mode the list is pushed down by three font rows and 4 px,
						// leaving room for the record box that drawList draws above it.
						if (viewingRecords) {
							sortRecordGroup(stage * 5);
							menuWidth = Math.max(menuWidth, (fontHeight < 16 ? 56 : 70));
							menuX = centerX - menuWidth;
							menuY = (bottomY - 4 - 3 * fontHeight - itemCount * (fontHeight + 4)) >> 1;
							menuY += 3 * fontHeight + 4;
							fadeTimer = 18;
							fadingOut = true;
							inputReady = false;
							return;
						}
					}
					// Lists get a minimum half-width of 56, 70 or 80 px depending on font height,
					// so short labels still give a usable box.
					int minWidth = 56;
					if ((fontHeight >= 16) && (fontHeight < 21))
						minWidth = 70;
					else if (fontHeight >= 21)
						minWidth = 80;
					if (itemCodes != null) {
						itemCount = itemCodes.length;
						itemLabels = new String[itemCount];
						for (int i = 0; i < itemCount; i++)
							itemLabels[i] = texts[itemCodes[i]];
						menuWidth = maxTextWidth(itemLabels);
					}
					menuWidth = Math.max(menuWidth, minWidth);
					menuX = centerX - menuWidth;
					// Centres the shown rows vertically. For example, 6 items of height 16 px
					// (fontHeight 12 + 4) with centerY 100 give menuY = 100 - 48 = 52.
					menuY = centerY - ((itemCount >= visibleRows ? visibleRows : itemCount) * (fontHeight + 4) >> 1);
					leftHint = texts[7];
				}
			}
			fadeTimer = 18;
			fadingOut = true;
			inputReady = false;
		}
	}

	public final void nextScreen() {
		// Called by the draw routines once a closing animation ends. It frees per-screen data,
		// then shows the next stacked screen or acts on exitRequested and pendingAction.
		if (guardSlot2 == ChecksumTable.checksums[2]) {
			itemCodes = null;
			itemLabels = null;
			rightHint = null;
			leftHint = null;
			// The win image is freed only when leaving screen 24; other screens keep titleImage
			// for the title background.
			if (screenId == 24)
				titleImage = null;
			System.gc();
			byte nextScreen = 0;
			// A nonzero popped code means another screen is waiting, so the canvas is not told
			// anything yet.
			if ((nextScreen = popAction()) > 0) {
				enterScreen(nextScreen);
				return;
			}
			screenId = 0;
			flagsImage = titleImage = null;
			System.gc();
			if (exitRequested)
				canvas.state = 1;
			else if (pendingAction == 11)
				canvas.startGame();
			else if (pendingAction == 23)
				canvas.continueGame();
			else if (pendingAction == 24) {
				resumeSaved = false;
				canvas.restartGame();
			}
		}
	}

	public final void selectItem() {
		// Acts on the selected entry of the current screen. Most branches push the current screen
		// and then the target, so the target opens now and backing out of it returns here. The
		// branches that reach the end start the closing animation.
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			// Ignored until the opening animation has finished, so presses during a transition do
			// nothing.
			if (!inputReady)
				return;
			if (screenId == 1) {
				musicOn = 1;
				saveSettings();
			} else if (screenId == 9) {
				// Choosing another language queues screen 16; choosing the current one just
				// closes.
				if (language != itemCodes[selectedIndex]) {
					language = itemCodes[selectedIndex];
					pushAction((byte) 16);
				}
			} else if (screenId == 7) {
				// Confirming screen 7 drops every queued screen and sets exitRequested, which
				// nextScreen passes on to the canvas. Screen 15 is queued first only if the game
				// has unsaved changes.
				actionTop = -1; // clear action stack
				if (unsavedGame)
					pushAction((byte) 15);
				exitRequested = true;
			} else if (screenId == 8) {
				// Screen 10 is pushed before 15, so with unsaved changes screen 15 appears first
				// and screen 10 follows.
				actionTop = -1; // clear action stack
				pushAction((byte) 10);
				if (unsavedGame) 
					pushAction((byte) 15);
			} else if (screenId != 14) {
				byte itemCode = 0;
				if (itemCodes != null)
					itemCode = itemCodes[selectedIndex];
				if (itemCode == 15) {
					pushAction(screenId);
					pushAction((byte) 7);
				} else if (itemCode == 25) {
					pushAction(screenId);
					pushAction((byte) 8);
				} else if (itemCode == 11) { // new game
					pendingAction = itemCode;
					resumeSaved = false;
					viewingRecords = false;
					// With a saved game, screen 23 asks about it first; without one the stage list
					// follows, preceded by name entry when the name is blank.
					if (hasSave == 1) {
						pushAction(screenId);
						pushAction((byte) 23);
					} else {
						pushAction(screenId);
						pushAction((byte) 19);
						if (playerName.trim().length() == 0)
							pushAction((byte) 18);
					}
				} else if ((itemCode == 23) || (itemCode == 24)) {
					pendingAction = itemCode;
				} else if (itemCode == 12) {
					pushAction(screenId);
					pushAction((byte) 11);
				} else if (itemCode == 26) {
					pushAction(screenId);
					pushAction((byte) 12);
				} else if (itemCode == 10) { // music
					// Toggles take effect in place and return before the closing animation, so the
					// options list stays open.
					musicOn = (byte) (musicOn == 1 ? 0 : 1);
					return;
				} else if (itemCode == 20) { // sound
					sfxOn = (byte) (sfxOn == 1 ? 0 : 1);
					return;
				} else if (itemCode == 22) { // language
					pushAction(screenId);
					pushAction((byte) 9);
				} else if (itemCode == 14) {
					pushAction(screenId);
					pushAction((byte) 4);
				} else if (itemCode == 13) {
					pushAction(screenId);
					pushAction((byte) 2);
				} else if (itemCode == 17) {
					pushAction(screenId);
					pushAction((byte) 5);
				} else if (itemCode == 18) {
					pushAction(screenId);
					pushAction((byte) 6);
				} else if (itemCode == 19) {
					pushAction(screenId);
					pushAction((byte) 3);
				} else if (itemCode == 39) {
					pushAction(screenId);
					pushAction((byte) 15);
				} else if (itemCode == 40) {
					pushAction(screenId);
					pushAction((byte) 18);
				} else if (itemCode == 41) {
					viewingRecords = true;
					pushAction(screenId);
					pushAction((byte) 19);
				} else if (screenId == 19) { // choose stage
					// A stage opens when browsing records, when everything is unlocked, or when
					// its first level is unlocked; otherwise the press is ignored.
					if (viewingRecords || unlockedAll || (levelProgress[selectedIndex][0] != 0)) {
						stage = (byte) selectedIndex;
						pushAction(screenId);
						pushAction((byte) 20);
					} else { // stage locked
						return;
					}
				} else if (screenId == 20) { // choose level
					// Starting a level clears the stack so that nextScreen goes straight to the
					// canvas with pendingAction 11.
					if (!viewingRecords && (unlockedAll || (levelProgress[stage][selectedIndex] != 0))) {
						subStage = (byte) selectedIndex;
						actionTop = -1;
						pendingAction = 11;
						nextScreen();
					} else { // level locked or only viewing records
						return;
					}
				} else if (screenId == 21) {
					// After the final level, the saved-game flag is dropped and screen 24 is
					// queued before screen 10; otherwise the next level is started.
					if (lastLevelCleared) { // last level cleared
						hasSave = 0;
						actionTop = -1;
						pushAction((byte) 10);
						pushAction((byte) 24);
					} else
						pendingAction = 11;
					nextScreen();
				} else if (screenId == 22) {
					pendingAction = 24;
					nextScreen();
				} else if (screenId == 23) {
					resumeSaved = true;
					actionTop = -1;
					pendingAction = 11;
					nextScreen();
				} else if (screenId == 18) {
					// Moves to the next position, but stays on 5, so a seventh letter overwrites
					// the sixth.
					if (charIndex < 5)
						charIndex++;
					final char[] newName = playerName.toCharArray();
					// Letters are laid out ten per row, so row 2, column 5 gives 25, which is 'Z'.
					newName[charIndex] = (char) ('A' + (charRow * 10 + charCol));
					playerName = new String(newName);
					return;
				} else
					return;
			}
			closing = true;
			fadeTimer = 18;
			inputReady = false;
			fadingOut = false;
		}
	}

	public final void cancelItem() {
		// Handles the back key per screen; the branches that reach the end clear pendingAction and
		// exitRequested and start the closing animation.
		if (guardSlot6 == ChecksumTable.checksums[6]) {
			if (!inputReady)
				return;
			if (screenId == 1) {
				musicOn = 0;
				saveSettings();
			} else if (screenId == 11) {
				saveSettings();
				stopMusic();
			} else if ((screenId == 9) || (screenId == 10) || (screenId == 13) || (screenId == 21)) {
				return; // do nothing
			} else if (screenId == 18) { // delete last character
				// Blanks the last typed letter and moves back; with charIndex -1 the name is
				// already empty and nothing changes.
				if (charIndex >= 0) {
					final char[] newName = playerName.toCharArray();
					newName[charIndex] = ' ';
					playerName = new String(newName);
					charIndex--;
				}
				return;
			} else if (screenId == 22) {
				actionTop = -1;
				pushAction((byte) 10);
			} else if (screenId == 23) {
				// Declining to resume a saved game goes to the stage list, with screen 10 queued
				// after it.
				resumeSaved = false;
				actionTop = -1;
				pushAction((byte) 10);
				pushAction((byte) 19);
			} else if (screenId == 2) {
				symbolImage = null;
				System.gc();
			}
			pendingAction = 0;
			closing = true;
			fadeTimer = 18;
			exitRequested = false;
			inputReady = false;
			fadingOut = false;
		}
	}

	public final void moveUp() {
		// On the name grid it moves the cursor row with wrap-around; rows 0 and 1 hold ten letters
		// and row 2 only six, so the column is clamped to 5 there.
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			if (screenId == 18) {
				charRow--;
				if (charRow < 0)
					charRow = 2;
				if ((charRow == 2) && (charCol > 5))
					charCol = 5;
			} else if (isTextPage) {
				if (textScroll > 0) {
					textScroll--;
				}
			} else {
				// Wraps from the first item to the last, then moves scrollTop so the selection is
				// visible. For example, 6 items with 4 visible rows: from 0 the selection goes to
				// 5 and scrollTop becomes 2.
				selectedIndex = (selectedIndex > 0 ? selectedIndex : itemCount) - 1;
				if (selectedIndex < scrollTop)
					scrollTop = selectedIndex;
				else if (selectedIndex >= scrollTop + visibleRows)
					scrollTop = selectedIndex - visibleRows + 1;
				// On the options list, moving onto or off the volume row starts or stops the
				// sample through confirmItem; on the record level list, the records of the newly
				// selected level are loaded.
				if (screenId == 11) // check actual item
					confirmItem();
				else if ((screenId == 20) && viewingRecords) {
					sortRecordGroup(selectedIndex + stage * 5);
				}
			}
		}
	}

	public final void moveDown() {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			if (screenId == 18) {
				charRow++;
				if (charRow > 2)
					charRow = 0;
				if ((charRow == 2) && (charCol > 5))
					charCol = 5;
			} else if (isTextPage) {
				// Text pages scroll one line at a time until drawText reports that the last line
				// is shown.
				if (!scrolledToEnd) {
					textScroll++;
				}
			} else {
				// Wraps from the last item back to the first, adjusting scrollTop the same way as
				// moveUp.
				selectedIndex = (selectedIndex < (itemCount - 1)) ? selectedIndex + 1 : 0;
				if (selectedIndex < scrollTop)
					scrollTop = selectedIndex;
				else if (selectedIndex >= scrollTop + visibleRows)
					scrollTop = selectedIndex - visibleRows + 1;
				if (screenId == 11) // check actual item
					confirmItem();
				else if ((screenId == 20) && viewingRecords) {
					sortRecordGroup(selectedIndex + stage * 5);
				}
			}
		}
	}

	public final void moveLeft() {
		if (guardSlot4 == ChecksumTable.checksums[4]) {
			if (screenId == 18) {
				// Wraps to the last column of the current row: 5 on the third row, 9 on the
				// others.
				charCol--;
				if (charCol < 0)
					charCol = (charRow == 2) ? 5 : 9;
			} else if (itemCodes != null) {
				if (itemCodes[selectedIndex] == 21) {
					// Left and right only act on the volume item (code 21), keeping volume between
					// 1 and 5 and replaying the sample after each change.
					if (volume > 1) {
						volume--;
						confirmItem();
					}
				}
			}
		}
	}

	public final void moveRight() {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			if (screenId == 18) {
				charCol++;
				// Goes back to column 0 after column 9, or after column 5 on the six-letter row.
				if ((charCol > 9) || ((charRow == 2) && (charCol > 5)))
					charCol = 0;
			} else if (itemCodes != null) {
				if (itemCodes[selectedIndex] == 21) {
					if (volume < 5) {
						volume++;
						confirmItem();
					}
				}
			}
		}
	}

	public final void closeScreen() {
		if (guardSlot6 == ChecksumTable.checksums[6]) {
			// Starts the same closing animation as selectItem without pushing anything, so
			// nextScreen then takes whatever is already stacked.
			closing = true;
			fadeTimer = 18;
			inputReady = false;
			fadingOut = false;
		}
	}

	// on the options screen, plays a sample while the volume item is selected
	private final void confirmItem() {
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			if (screenId == 11) {
				if ((itemCodes != null) && (itemCodes[selectedIndex] == 21)) {
					canvas.queueTrack("/ig", false);
					// Resets currentTrack to empty after queueing the sample, as stopMusic does.
					currentTrack = "";
				} else {
					stopMusic();
				}
			}
		}
	}

	public final void paint(final Graphics g) {
		// Drawn once per frame. The wipe of drawFadeIn takes over until it is done. After that,
		// the frame counter unlocks input when it reaches zero, and the title, the screen's own
		// content, the loading caption and the bouncing progress bar are drawn on top.
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			if (!fadeDone) {
				drawFadeIn(g);
				return;
			}
			// fadeTimer starts at 18 in enterScreen and the close methods, so input opens after 18
			// frames plus one, and the box scaling in scaleByFade follows the same counter.
			if (!inputReady) {
				if (fadeTimer > 0)
					fadeTimer--;
				else {
					fadeTimer = 0;
					inputReady = true;
				}
			}
			if (showTitle) {
				// title background
				if (titleImage == null)
					try {
						// Loaded only when missing; nextScreen clears it when the stack runs
						// empty.
						titleImage = Image.createImage("/title.png");
					} catch (final Exception e) {
					}
				g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
				g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				if ((screenId == 17) || (screenId == 16)) {
					String text = "LOADING...";
					int textWidth = (textWidth(text) >> 1) + 3;
					int textX = centerX - textWidth;
					drawBox(g, centerY - (fontHeight >> 1) - 2, textWidth, fontHeight, false, false);
					drawText(g, textX + 3, centerY - (fontHeight >> 1) - 2 + textOffset, text, centerY + (fontHeight << 1));
				}
			}
			// Each screen group has its own draw routine, and those routines also call nextScreen
			// when a closing animation ends.
			if (screenId < 9) {
				// text pages
				if (itemLabels != null)
					if (itemLabels[0] != null) {
						drawInfoPanel(g);
					}
			} else if ((screenId == 14) || (screenId == 24)) {
				drawBox(g, canvas.canvasHeight - fontHeight - 4, menuWidth, fontHeight, false, false);
				drawText(g, menuX + 3, canvas.canvasHeight - fontHeight - 4 + textOffset, texts[36], bottomY);
			} else if ((screenId == 9) || (screenId == 10) || (screenId == 11) || (screenId == 12) || (screenId == 13) || (screenId == 19) || (screenId == 20)) {
				drawList(g);
			} else if (screenId == 18) {
				drawNameEntry(g);
			} else if ((screenId == 21) || (screenId == 22) || (screenId == 23)) {
				drawInfoPanel(g);
			}
			if (screenId == 15) { // loading
				drawBox(g, centerY - (fontHeight >> 1) - 2, menuWidth, fontHeight, false, false);
				drawText(g, menuX + 3, centerY - (fontHeight >> 1) - 2 + textOffset, texts[38], bottomY);
			}
			if (showProgress) {
				// The marker bounces inside a track half the canvas wide. For example, on a 240 px
				// canvas the track starts at x = 60 and the 5 px marker turns back at barPos 115
				// and at 0.
				if (!barReverse) {
					if (barPos >= (canvas.canvasWidth - (canvas.canvasWidth >> 1) - 5))
						barReverse = true;
				} else if (barPos < 1)
					barReverse = false;
				// draw progress indicator
				g.setColor(0x723361);
				g.fillRect(canvas.canvasWidth >> 2, canvas.centerY + 5, canvas.canvasWidth - (canvas.canvasWidth >> 1), 8);
				g.setColor(0xCD7DA3);
				g.fillRect((canvas.canvasWidth >> 2) + barPos, canvas.centerY + 5, 5, 8);
				barPos += barReverse ? -1 : 1;
			}
		}
	}

	// loads the string table: a count, then each string as a length and its characters
	private final void loadTexts(final String fileName) {
		// Reads the string table of one language, then changes some entries in place: device and
		// version are added to entry 28, nameLabel is taken from entry 40, and the long texts are
		// wrapped to the canvas width.
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			DataInputStream in = null;
			texts = null;
			try {
				int stringCount, textLength;
				char c;
				in = new DataInputStream(getClass().getResourceAsStream(fileName));
				// Format: a short string count, then for each string a short length and that many
				// chars stored as shorts.
				stringCount = in.readShort();
				texts = new String[stringCount];
				for (int i = 0; i < stringCount; i++) {
					texts[i] = "";
					textLength = in.readShort();
					for (int j = 0; j < textLength; j++) {
						c = (char) in.readShort();
						texts[i] += c;
					}
				}
			} catch (final Exception e) {
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (final Exception e) {
					}
			}
			// The values of the Device and MIDlet-Version application properties are put right
			// after the first colon of entry 28.
			int index = texts[28].indexOf(":");
			if (index > 0)
				texts[28] = texts[28].substring(0, index + 1) + " " + canvas.midlet.getAppProperty("Device") + " " + canvas.midlet.getAppProperty("MIDlet-Version") + texts[28].substring(index + 1);
			// Drops the first character of entry 40 to get the label shown before the player name.
			nameLabel = texts[40].substring(1);
			// Most pages wrap 10 px inside the canvas width; entry 30 wraps at 4 px because its
			// page starts at x = 2.
			texts[27] = wrapText(texts[27], canvas.canvasWidth - 10).toString();
			texts[28] = wrapText(texts[28], canvas.canvasWidth - 10).toString();
			texts[30] = wrapText(texts[30], canvas.canvasWidth - 4).toString();
			texts[31] = wrapText(texts[31], canvas.canvasWidth - 10).toString();
			texts[32] = wrapText(texts[32], canvas.canvasWidth - 10).toString();
			texts[33] = wrapText(texts[33], canvas.canvasWidth - 10).toString();
			texts[34] = wrapText(texts[34], canvas.canvasWidth - 10).toString();
			texts[35] = wrapText(texts[35], canvas.canvasWidth - 10).toString();
			texts[110] = wrapText(texts[110], canvas.canvasWidth - 10).toString();
			texts[111] = wrapText(texts[111], canvas.canvasWidth - 10).toString();
		}
	}

	public final void loadLanguage() {
		if (guardSlot4 == ChecksumTable.checksums[4]) {
			// Code 0 and codes 2 to 6 each load their own file; any other code, the default 1
			// included, loads txt.de.
			if (language == 0)
				loadTexts("/txt.en");
			else if (language == 2)
				loadTexts("/txt.fr");
			else if (language == 3)
				loadTexts("/txt.it");
			else if (language == 4)
				loadTexts("/txt.es");
			else if (language == 5)
				loadTexts("/txt.pt");
			else if (language == 6)
				loadTexts("/txt.cz");
			else
				loadTexts("/txt.de");
		}
	}

	// loads the bitmap font and its character table
	private final void loadFont(final String fileName) {
		if (guardSlot2 == ChecksumTable.checksums[2]) {
			DataInputStream in = null;
			try {
				fontImage = Image.createImage("/font.png");
				in = new DataInputStream(getClass().getResourceAsStream(fileName));
				// Format: an unsigned byte count, a byte height, then the cumulative right edges
				// and then the characters, both as shorts in the same order.
				final int charactersLength = in.readUnsignedByte();
				fontHeight = in.readByte();
				fontChars = new char[charactersLength];
				fontWidths = new short[charactersLength];
				// A 16 px font is drawn 1 px lower inside boxes through textOffset.
				textOffset = (byte) ((fontHeight == 16) ? 1 : 0);
				for (int i = 0; i < charactersLength; i++)
					fontWidths[i] = in.readShort();
				for (int i = 0; i < charactersLength; i++)
					fontChars[i] = (char) in.readShort();
			} catch (final Exception e) {
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (final Exception e) {
					}
			}
		}
	}

	// return half the max width of the items in a menu, plus a margin
	private final int maxTextWidth(final String[] arr) {
		// The result is a half-width, matching how drawBox and menuX take widths about centerX.
		// For example, a widest label of 60 px gives 40.
		if (guardSlot7 == ChecksumTable.checksums[7]) {
			int maxWidth = 0;
			for (int i = 0; i < arr.length; i++)
				maxWidth = Math.max(maxWidth, textWidth(arr[i]));
			return (maxWidth >> 1) + 10;
		}
		return 0;
	}

	// same for the stage names
	private final int maxStageNameWidth() {
		if (guardSlot2 == ChecksumTable.checksums[2]) {
			int maxWidth = 0;
			for (int i = 0; i < 10; i++)
				maxWidth = Math.max(maxWidth, textWidth(texts[i + 43]));
			return (maxWidth >> 1) + 10;
		}
		return 0;
	}
	
	// same for the level names of the current stage
	private final int maxLevelNameWidth() {
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			int maxWidth = 0;
			// Level names start at texts[53], five per stage, so stage 2 starts at texts[63].
			for (int i = 0; i < 10; i++)
				maxWidth = Math.max(maxWidth, textWidth(texts[i + stage * 5 + 53]));
			return (maxWidth >> 1) + 10;
		}
		return 0;
	}

	// big-endian int
	private static int writeInt(final byte[] arr, final int offset, final int value) {
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			// Writes the most significant byte first and returns the 4 bytes used, so callers can
			// add it to their offset. For example, 300 is written as 00 00 01 2C.
			int temp = 24;
			for (int i = 0; i < 4; i++) {
				arr[offset + i] = (byte) ((value >>> temp) & 0xFF);
				temp -= 8;
			}
			return 4;
		}
		return 0;
	}

	// big-endian int
	private static int readInt(final byte[] arr, final int offset) {
		if (guardSlot2 == ChecksumTable.checksums[2]) {
			int value = 0, temp = 24;
			for (int i = 0; i < 4; i++) {
				// Shifting the byte puts its sign-extended bits above the byte; the 0xFF mask
				// keeps only its own 8 bits, so a byte of 0x80 adds 0x80 and not a negative value.
				value |= ((0xFF << temp) & (arr[offset + i] << temp));
				temp -= 8;
			}
			return value;
		}
		return 0;
	}

	// one byte per character
	private static int writeString(final byte[] arr, int offset, final String str) {
		if (guardSlot2 == ChecksumTable.checksums[2]) {
			// Writes the low byte of each char and returns the length, so names keep their
			// trailing spaces and take exactly 6 bytes.
			final int length = str.length();
			for (int i = 0; i < length; i++)
				arr[offset++] = (byte) str.charAt(i);
			return length;
		}
		return 0;
	}

	// zero bytes are skipped
	private static String readString(final byte[] arr, int offset, int length) {
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			String value = "";
			// Reads exactly length bytes, so the result can be shorter than length but never
			// longer.
			for (; length-- > 0; offset++)
				if (arr[offset] != '\0')
					value += (char) arr[offset];
			return value;
		}
		return null;
	}

	// draws text in the bitmap font; § centres a line, ¹ and two digits draw a symbol
	public final int drawText(final Graphics g, final int xin, final int yin, final String text, final int lowerY) {
		// Walks the text character by character. '\n' moves down one font row and stops before
		// lowerY, and '§' centres the rest of the line. '¹' with two digits draws a cell of
		// symbolImage, and '²' moves down by a symbol row. Other characters go through drawChar.
		// In scrolling mode the first textScroll lines are skipped.
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			final int length = text.length(); 
			int x = xin, y = yin, j, xa = xin;
			char currentChar;
			// scrolledToEnd is set again only if the loop reaches the end of the text without
			// hitting lowerY, which tells moveDown and the scroll arrow that nothing more is
			// hidden.
			if (scrolling)
				scrolledToEnd = false;
			for (int i = 0, textSkip = 0; i < length; i++) {
				if ((currentChar = text.charAt(i)) == '\n') {
					if (scrolling) {
						// Each newline passed while fewer than textScroll lines are skipped drops
						// one line; characters before that are not drawn either.
						if (textSkip++ < textScroll)
							continue;
					}
					x = xin;
					// stop at the lower limit
					if ((y += fontHeight) >= lowerY - fontHeight) {
						// Stops once the next line would no longer fit above lowerY - fontHeight.
						return x;
					}
				} else if ((!scrolling) || (textSkip >= textScroll)) {
					if (currentChar == '§') { // centred line
						// Centres by the width up to the next newline, but never starts left of
						// xin.
						x = centerX - (measureUntil(text, i + 1, '\n') >> 1);
						if (--x < xin)
							x = xin;
						xa = x;
					} else if (currentChar == '¹') { // symbol from the symbol image
						// The symbol sheet is 14 cells wide and 3 rows high. For example, "¹17"
						// picks cell 17: column 3 of row 1.
						j = (text.charAt(i + 1) - '0') * 10 + (text.charAt(i + 2) - '0');
						int symbolWidth = symbolImage.getWidth() / 14;
						g.setClip(x, y, symbolWidth, symbolImage.getHeight() / 3);
						g.drawImage(symbolImage, x - j % 14 * symbolWidth, y - j / 14 * (symbolImage.getHeight() / 3), Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
						// Skips the two index digits just read.
						i += 2;
						x += symbolWidth;						
					} else if (currentChar == '²') {
						// Moves y down by the height of a symbol row minus the height of a text
						// line.
						y += symbolImage.getHeight() / 3 - fontHeight;
					} else
						x += drawChar(g, x, y, currentChar);
				}
			}
			if (scrolling)
				scrolledToEnd = true;
			return xa;
		}
		return 0;
	}

	private final int drawChar(final Graphics g, int x, int y, final char c) {
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			// A space needs no glyph and advances 4 px.
			if (c == ' ')
				return 4;
			for (int index = 0; index < fontChars.length; index++)
				if (fontChars[index] == c) {
					// For example, with edges 5 and 11, the second character is 6 px wide and is
					// cut from x = 5 of the font image.
					int charWidth = fontWidths[index] - (index > 0 ? fontWidths[index - 1] : 0), currentX = fontWidths[index] - charWidth;
					// With a null Graphics this only measures; wrapText and the width helpers call
					// it that way.
					if (g != null) {
						g.setClip(x, y, charWidth, fontHeight);
						g.drawImage(fontImage, x - currentX, y, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
					}
					// Adds 1 px of spacing after each glyph; a character not in the font advances
					// 0.
					return charWidth + 1;
				}
			return 0;
		}
		return 0;
	}

	// inserts line breaks so that no line is wider than maxTextWidth
	private final StringBuffer wrapText(final String textString, final int maxTextWidth) {
		// Scans the text adding glyph widths. It remembers the last space and the point just after
		// the last '.', ',', '-' or ':' as break candidates, and the width count starts again at
		// every '§' or newline.
		if (guardSlot7 == ChecksumTable.checksums[7]) {
			final StringBuffer text = new StringBuffer(textString);
			int length = text.length(), lineWidth = 0, autoCut = -1, softCut = -1, i;
			boolean centredLine = false;
			char c;
			for (i = 0; i < length; i++) {
				if ((c = text.charAt(i)) == '§') {
					lineWidth = 0;
					autoCut = softCut = -1;
					centredLine = true;
				} else if (c == '\n') {
					lineWidth = 0;
					autoCut = softCut = -1;
					centredLine = false;
				} else {
					lineWidth += drawChar(null, 0, 0, c);
					if (c == ' ')
						autoCut = i;
					else if ((c == '.') || (c == ',') || (c == '-') || (c == ':'))
						softCut = i + 1;
				}
				if (lineWidth >= maxTextWidth) {
					// The preferred break turns the last space into a newline and restarts the
					// scan just after it. A centred line gets a new '§' so the continuation is
					// centred too.
					if (autoCut >= 0) {
						text.setCharAt(autoCut, '\n');
						i = autoCut;
						if (centredLine) {
							text.insert(i + 1, '§');
							length++;
						}
					} else if (softCut >= 0) {
						// Second choice is a newline after the punctuation, unless one is already
						// there.
						if (text.charAt(softCut) != '\n') {
							text.insert(softCut, '\n');
							i = softCut + 1;
							if (centredLine) {
								text.insert(i++, '§');
								length++;
							}
							length++;
						}
					} else {
						// With no break candidate the line is cut before the current character;
						// the insert moves that character to the next line.
						text.insert(i++, '\n');
						if (centredLine) {
							text.insert(i++, '§');
							length++;
						}
						length++;
					}
					// The width count starts again after any break.
					centredLine = false;
					lineWidth = 0;
					autoCut = softCut = -1;
				}
			}
			return text;
		}
		return null;
	}

	private final int measureUntil(final String text, final int from, final char to) {
		// Sums glyph widths from index from up to, but not including, the first to character. A
		// '¹' escape counts one symbol cell when the symbol image is loaded, and its two digits
		// are skipped.
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			// width of the text from 'from' up to the character 'to'
			int width = 0, length = text.length();
			char c;
			for (int i = from; i < length; i++) {
				if ((c = text.charAt(i)) == to)
					break;
				// special symbol support
				else if (c == '¹') {
					if (symbolImage != null)
						width += symbolImage.getWidth() / 14;
					i += 2;
				} else if ((c != '§') || (c != '\n'))
					width += drawChar(null, 0, 0, c);
			}
			return width;
		}
		return 0;
	}

	public final int textWidth(final String text) {
		// Sums drawChar widths of every character of the text, with no escapes handled.
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			int width = 0, length = text.length();
			char c;
			for (int i = 0; i < length; i++) {
				if (((c = text.charAt(i)) != '§') || (c != '\n'))
					width += drawChar(null, 0, 0, c);
			}
			return width;
		}
		return 0;
	}

	// scales a value along the fade curve
	private int scaleByFade(final int value) {
		// Maps fadeTimer through the 0-256 curve. While opening, the index 18 - fadeTimer rises as
		// the timer runs down; while closing it falls. For example, at fadeTimer 10 while opening,
		// index 8 gives 23, and 80 becomes 23 * 80 >> 8 = 7.
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			if (fadingOut)
				return (fadeCurve[18 - fadeTimer] * value) >> 8;
			else
				return (fadeCurve[fadeTimer] * value) >> 8;
		}
		return 0;
	}

	private static void drawArrow(final Graphics g, final int x, final int y, final int width, final int direction) {
		if (guardSlot7 == ChecksumTable.checksums[7]) {
			// Draws a filled triangle as a row of shrinking lines inside a width-sized square at
			// (x, y). For example, width 12 gives center 6 and lines from 11 px down to 1 px wide;
			// the up arrow draws them from y = 8 to y = 3.
			final int center = width / 2;
			final int rowCount = width / 2 + 1;
			// Drawing in local coordinates needs the translation, and it is undone at the end so
			// later drawing is not shifted.
			g.translate(x, y);
			switch (direction) {
			case 0: { // up arrow
				int lineY = width / 2 + rowCount / 2 - 1;
				for (int half = rowCount - 1; half > 0; half--) {
					g.drawLine(center - half + 1, lineY, center + half - 1, lineY);
					lineY--;
				}
				break;
			}
			case 1: { // down arrow
				int lineY = width / 2 - rowCount / 2 - 1;
				for (int half = rowCount - 1; half > 0; half--) {
					g.drawLine(center - half + 1, lineY, center + half - 1, lineY);
					lineY++;
				}
				break;
			}
			case 2: { // left arrow
				int lineX = width / 2 + rowCount / 2 - 1;
				for (int half = rowCount - 1; half > 0; half--) {
					g.drawLine(lineX, center - half + 1, lineX, center + half - 1);
					lineX--;
				}
				break;
			}
			case 3: { // right arrow
				int lineX = width / 2 - rowCount / 2 - 1;
				for (int half = rowCount - 1; half > 0; half--) {
					g.drawLine(lineX, center - half + 1, lineX, center + half - 1);
					lineX++;
				}
				break;
			}
			default:
				break;
			}
			g.translate(-x, -y);
		}
	}

	public final void drawPulse(final Graphics g) {
		if (guardSlot0 == ChecksumTable.checksums[0]) {
			g.setColor(0, pulseLevel, 0);
			drawArrow(g, canvas.canvasWidth - 12, canvas.canvasHeight - 9, 12, 1);
			// The level moves one step only when more than 10 ms have passed since the last step,
			// so speed does not depend on the frame rate; it turns downward above 198 and upward
			// below 100.
			if ((System.currentTimeMillis() - lastPulseTime) > 10) {
				if (pulseDown && (pulseLevel < 100))
					pulseDown = false;
				else if (!pulseDown && (pulseLevel > 198))
					pulseDown = true;
				pulseLevel = (short) (((!pulseDown ? pulseLevel + 1 : pulseLevel - 1)) % 200);
				lastPulseTime = System.currentTimeMillis();
			}
		}
	}

	public final void startFade() {
		// The wipe grows by fadeStep / 256 of the width per frame, so 16 takes 17 frames to cover
		// the screen.
		if (guardSlot5 == ChecksumTable.checksums[5]) {
			fadeDone = false;
			fadeProgress = 0;
			fadeStep = 16;
		}
	}

	public final void drawFadeIn(final Graphics g) {
		if (guardSlot5  == ChecksumTable.checksums[5]) {
			g.setColor(0, 0, 0);
			g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
			// Band width grows linearly with fadeProgress; at 256 it covers the whole canvas
			// width.
			final int sideWidth = (fadeProgress * canvas.canvasWidth) >> 8;
			// The loop adds 8 twice per pass, so bands from the left and from the right alternate
			// every 8 px: left at 0, 16, 32 and right at 8, 24, 40.
			for (int fadeY = 0; fadeY < canvas.canvasHeight; fadeY += 8) {
				g.fillRect(0, fadeY, sideWidth, 8);
				fadeY += 8;
				g.fillRect(canvas.canvasWidth - sideWidth, fadeY, sideWidth, 8);
			}
			// The last frame is drawn at full width before fadeDone is set.
			if (fadeProgress > 255)
				fadeDone = true;
			else
				fadeProgress += fadeStep;
		}
	}

	private final void drawBox(final Graphics g, final int y, final int halfWidth, final int height, final boolean fade, final boolean selected) {
		// With fade set, height, y and half-width are all scaled by scaleByFade, so the box grows
		// out of the top centre while opening and shrinks into it while closing; a box under 1 px
		// high is not drawn.
		if (guardSlot4 == ChecksumTable.checksums[4]) {
			int boxHeight = 0, boxWidth, boxY = 0, boxX;
			if ((boxHeight = fade ? scaleByFade(height) : height) < 1)
				return;
			boxY = (fade ? scaleByFade(y) : y);
			boxWidth = fade ? scaleByFade(halfWidth) : halfWidth;
			boxX = centerX - boxWidth;
			// The box spans centerX - half to centerX + half - 1, one pixel under twice the
			// half-width.
			boxWidth = (boxWidth << 1) - 1;
			// Light top and left edges with dark bottom and right edges; a selected box uses the
			// lighter fill and a dark top and left edge.
			g.setColor(selected ? 0xCD7DA3 : 0xAD346E);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(selected ? 0x723361 : 0xCD7DA3);
			g.drawLine(boxX, boxY, boxX, boxY + boxHeight);
			g.drawLine(boxX, boxY, boxX + boxWidth, boxY);
			g.setColor(0x723361);
			g.drawLine(boxX, boxY + boxHeight, boxX + boxWidth, boxY + boxHeight);
			g.drawLine(boxX + boxWidth, boxY, boxX + boxWidth, boxY + boxHeight);
		}
	}

	private final void drawMarker(final Graphics g, final int x, final int y, final int value) {
		if (guardSlot7 == ChecksumTable.checksums[7]) {
			// The square is three quarters of the font height, red when the option is on.
			final int cubeSize = fontHeight - (fontHeight >> 2);
			g.setColor(value == 0 ? 0x723361 : 0xFF0000);
			g.fillRect(x + 6, y + 3, cubeSize, cubeSize - 2);
		}
	}

	private final void drawHints(final Graphics g) {
		if (guardSlot1 == ChecksumTable.checksums[1]) {
			// draw list hints
			g.setColor(0xAD346E);
			// The bar is fontHeight - 2 high from bottomY; the left hint sits at x = 2 and the
			// right hint ends 2 px from the right edge.
			g.fillRect(0, bottomY, canvas.canvasWidth, fontHeight - 2);
			if (leftHint != null)
				drawText(g, 2, bottomY - 2 + 1, leftHint, bottomY);
			if (rightHint != null)
				drawText(g, canvas.canvasWidth - textWidth(rightHint) - 2, bottomY - 2 + 1, rightHint, bottomY);
		}
	}

	private final void drawList(final Graphics g) {
		if (guardSlot7 == ChecksumTable.checksums[7]) {
			// Draws the visible rows, then the hints, scroll arrows and, on the record level list,
			// the two stored records. Labels are drawn only after the opening animation and before
			// closing, so while boxes scale only empty boxes show.
			int i = scrollTop, y = menuY;
			for (; i < itemCount; i++) {
				if ((i - scrollTop) >= visibleRows)
					break;
				drawBox(g, y, menuWidth, fontHeight, true, i == selectedIndex);
				if (!closing && inputReady) {
					if (screenId == 9) { // language with flags
						// The flag strip holds one flag every 11 px; row i is cut through a 17x12
						// clip, centred on the row height.
						final int flagOffset = (fontHeight - 12 >> 1) + ((fontHeight <= 15) ? 1 : 0);
						g.setClip(menuX + 2, y + flagOffset, 17, 12);
						g.drawImage(flagsImage, menuX + 2, y - i * 11 + flagOffset, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
						drawText(g, menuX + flagsImage.getWidth() + 8, y + textOffset, itemLabels[i], bottomY);
					} else {
						if (screenId == 11) {
							if (itemCodes[i] == 10) { // music
								drawMarker(g, menuX, y, musicOn);
							} else if (itemCodes[i] == 20) { // sound
								drawMarker(g, menuX, y, sfxOn);
							} else if (itemCodes[i] == 21) { // volume levels
								// Five bars of growing height show the volume; bars up to volume
								// are red, with side arrows only where a further step is possible.
								int j = (fontHeight - 2) / 5;
								for (int volumeBar = 1; volumeBar < 6; volumeBar++) {
									g.setColor(volumeBar > volume ? 0x723361 : 0xFF0000);
									g.fillRect(menuX + 2 + (volumeBar << 2), y + fontHeight - volumeBar * j - 1, 3, volumeBar * j);
								}
								// arrows for levels
								if (i == selectedIndex) {
									g.setColor(0xCD7DA3);
									if (volume > 1)
										drawArrow(g, centerX - menuWidth - fontHeight + 1, y, fontHeight, 2);
									if (volume < 5)
										drawArrow(g, menuX + (menuWidth << 1), y, fontHeight, 3);
								}
							}
						}
						// Locked stages and levels show texts[108] instead of their names, except
						// when browsing records.
						if (screenId == 19)
							if (!viewingRecords && levelProgress[i][0] == 0) 
								drawText(g, menuX + 3, y + textOffset, texts[108], bottomY);
							else
								drawText(g, menuX + 3, y + textOffset, texts[i + 43], bottomY);
						else if (screenId == 20)
							if (!viewingRecords && levelProgress[stage][i] == 0) 
								drawText(g, menuX + 3, y + textOffset, texts[108], bottomY);
							else
								drawText(g, menuX + 3, y + textOffset, texts[i + stage * 5 + 53], bottomY);
						else
							drawText(g, menuX + 3, y + textOffset, itemLabels[i], bottomY);
					}
				}
				y += fontHeight + 4;
			}
			// Once a closing animation has finished, this routine moves on through nextScreen
			// instead of drawing hints.
			if (inputReady) {
				if (!closing) {
					drawHints(g);
					// The up arrow is lit when rows are hidden above; the down arrow is lit when
					// the loop stopped before the last item.
					if (itemCount > visibleRows) {
						g.setColor(scrollTop > 0 ? 0xCD7DA3 : 0x723361);
						drawArrow(g, centerX - fontHeight, bottomY - 1, fontHeight, 0);
						g.setColor(i < itemCount ? 0xCD7DA3 : 0x723361);
						drawArrow(g, centerX - (fontHeight >> 1) + 2, bottomY, fontHeight, 1);
					}
					if (viewingRecords && (screenId == 20)) {
						// records of the selected level
						final int x = 0, y2 = menuY - (2 * fontHeight) - 4;
						// The two records are drawn above the list with names on the left and
						// scores right-aligned, split by a line.
						g.setColor(0xAD346E);
						drawBox(g, y2, centerX, 2 * fontHeight, false, false);
						for (i = 0; i < 2; i++) {
							drawText(g, x + 4, y2 + i * fontHeight, recordNames[i], bottomY);
							final String scoreString = Integer.toString(recordScores[i]);
							drawText(g, canvas.canvasWidth - 4 - textWidth(scoreString), y2 + i * fontHeight, scoreString, bottomY);
							if (i > 0) {
								final int lineY = y2 + i * fontHeight;
								g.setColor(0x723361);
								g.drawLine(x + 1, lineY, canvas.canvasWidth - 1, lineY);
							}
						}
					}
				} else
					nextScreen();
			}
		}
	}

	private final void drawInfoPanel(final Graphics g) {
		if (guardSlot2 == ChecksumTable.checksums[2]) {
			// A panel covering the whole area above the hint bar. Text pages draw itemLabels[0] in
			// scrolling mode; screens 21, 22 and 23 add their own lines, and scroll arrows follow
			// the page state.
			drawBox(g, 0, centerX, bottomY - 1, true, false);
			if (inputReady) {
				if (!closing) {
					if (itemLabels != null) {
						// Scrolling is turned on only for this call, so other drawText calls draw
						// their whole text.
						scrolling = true;
						drawText(g, menuX, menuY, itemLabels[0], bottomY);
						scrolling = false;
					}
					drawHints(g);
					if (screenId == 21) { // level results
						final int x = 0, y2 = (canvas.canvasHeight - fontHeight * 7) >> 1;
						drawText(g, x, y2, texts[103], bottomY);
						int lineY = y2 + (fontHeight << 1);
						drawText(g, x + 10, lineY, texts[104], bottomY);
						final String scoreString = Integer.toString(canvas.score);
						int valueWidth = textWidth(scoreString) + 10;
						drawText(g, canvas.canvasWidth - valueWidth, lineY, scoreString, bottomY);
						lineY += fontHeight;
						drawText(g, x + 10, lineY, texts[105], bottomY);
						// Minutes and zero-padded seconds: 125000 ms becomes "2:05".
						String timeString = Integer.toString((int) (canvas.elapsedMillis / (60 * 1000))) + ":";
						final int seconds = (int) (canvas.elapsedMillis % (60 * 1000) / 1000);
						if (seconds < 10)
							timeString += "0";
						timeString += Integer.toString(seconds);
						valueWidth = textWidth(timeString) + 10;
						drawText(g, canvas.canvasWidth - valueWidth, lineY, timeString, bottomY);
						lineY += fontHeight;
						g.setColor(0x723361);
						g.drawLine(x + 10, lineY + 3, canvas.canvasWidth - 10, lineY + 3);
						drawText(g, x + 10, lineY + 4, texts[106], bottomY);
						final String totalString = Integer.toString(canvas.totalScore);
						valueWidth = textWidth(totalString) + 10;
						drawText(g, canvas.canvasWidth - valueWidth, lineY + 4, totalString, bottomY);
						if (newRecord)
							drawText(g, x + 3, lineY + (fontHeight << 1), texts[107], bottomY);
					} else if (screenId == 22) {
						final int y2 = (canvas.canvasHeight - fontHeight * 3) >> 1;
						drawText(g, 0, y2, texts[109], bottomY);
						drawText(g, 3, y2 + (fontHeight << 1), texts[110], bottomY);
					} else if (screenId == 23) {
						// Shows the saved game's stage and level names, then the question built
						// from texts[23].
						final int y2 = (canvas.canvasHeight - (fontHeight << 2)) >> 1;
						drawText(g, 0, y2, texts[43 + stage] + "\n" + texts[53 + stage * 5 + subStage], bottomY);
						drawText(g, 3, y2 + fontHeight * 3, texts[23] + "?", bottomY);
					}
					if (isTextPage) {
						g.setColor((textScroll > 0) ? 0xCD7DA3 : 0x723361);
						drawArrow(g, centerX - fontHeight, bottomY - 1, fontHeight, 0);
						g.setColor(!scrolledToEnd ? 0xCD7DA3 : 0x723361);
						drawArrow(g, centerX - (fontHeight >> 1) + 2, bottomY, fontHeight, 1);
					}
				} else
					nextScreen();
			}
		}
	}

	private final void drawNameEntry(final Graphics g) {
		if (guardSlot3 == ChecksumTable.checksums[3]) {
			// Draws a name line and a grid of the 26 letters below it, ten to a row, with a filled
			// cursor at charCol, charRow.
			int i = canvas.canvasHeight - 5 * fontHeight >> 1, j, k, textX;
			// draw name and letters
			g.setColor(0xAD346E);
			drawBox(g, i - (fontHeight >> 1), centerX, 6 * fontHeight, true, false);
			if (inputReady) {
				if (!closing) {
					drawHints(g);
					// Every cell has the width of 'Q' plus 2 px, and each letter is centred in its
					// cell by its own width.
					int textWidth = drawChar(null, 0, 0, 'Q') + 2; // width of a letter cell
					textX = canvas.canvasWidth - 10 * textWidth >> 1;
					drawText(g, textX - 7, i, nameLabel + ": " + playerName, bottomY);
					i += fontHeight << 1;
					j = textX;
					k = i;
					// draw cursor
					g.setColor(0x723361);
					g.drawLine(0, i - 4, canvas.canvasWidth, i - 4);
					g.fillRect(textX + charCol * textWidth, i + charRow * fontHeight + 2, textWidth, fontHeight - 2);
					// Each tenth letter starts a new row, so the rows hold 10, 10 and 6 letters,
					// which is why the cursor moves limit the third row to column 5.
					for (i = 0; i < 26; i++) {
						if ((i > 0) && (i % 10 == 0)) {
							j = textX;
							k += fontHeight;
						}
						char letter = (char) ('A' + i);
						int charWidth = drawChar(null, 0, 0, letter);
						drawChar(g, j + (textWidth - charWidth >> 1), k, letter);
						j += textWidth;
					}
				} else
					nextScreen();
			}
		}
	}
}
