/*
 * Runs a side-scrolling action game on a fixed 176x204 canvas as one integer state machine.
 * update() first calls handleInput() for the current state and then advances it, while render()
 * draws the same state and often moves it on: splash, loading bar, menu, gameplay, dialog, diary,
 * fade, cutscene, ending and shop. The constructor reads door, spawn, event and sprite tables from
 * bundled binary resources and the saved level from a record store. A loader thread then creates
 * the sound controller, diary and player and calls initStage(). setStage() configures every actor,
 * door and pickup for the current level, and nextStage() raises the level and calls it again. Door
 * warps and cutscene cuts go through state 9, which closes a fade, moves the player and room to
 * the warp fields, reopens the fade and switches to nextState.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameLoopCanvas {
	/**
	 * Guard positions in pixels, read as count-prefixed x/y pairs from /ohr. spawnCount also sizes
	 * the guards array, so guard i is placed at spawnPoints[i] by setStage and by the cutscenes.
	 */
	private int[][] spawnPoints;
	private int spawnCount;
	/**
	 * Second set of guard positions from /ohr, used only by level 7 for guards 6, 7 and 8.
	 */
	private int[][] altGuardSpawns;
	/**
	 * Player start x for levels 1 to 4, indexed by level minus 1. All four share startY.
	 */
	private int[] startX = new int[4];
	private int startY;
	/**
	 * gatePos, guardPos, stagePos, doctorPos and markerPos each hold one x/y pair. They are read
	 * in that order from /evn, after startY.
	 */
	private int[] gatePos = new int[2];
	private int[] guardPos = new int[2];
	private int[] stagePos = new int[2];
	private int[] doctorPos = new int[2];
	private int[] markerPos = new int[2];
	/**
	 * Twenty-one x thresholds from /evn. update() tests the player, guard 0 or guard 1 against
	 * pairs of them, for example triggerX[1] < x < triggerX[2], to fire dialogs, change lighting
	 * and step the boss sequence.
	 */
	private int[] triggerX = new int[21];
	/**
	 * Set once the second splash image has loaded. It switches the splash timer from the
	 * one-second image swap to the two-second exit.
	 */
	private boolean splashShown = false;
	/**
	 * Boosted flag as read from the record store. initStage applies it to the player only outside
	 * levels 1 and 4.
	 */
	private boolean savedBoosted = false;
	/**
	 * Last key code still waiting to be handled, with -16 meaning none. keyReleased restores -16,
	 * and most handlers also reset it after acting, so one press acts once.
	 */
	private int key = -16;
	private Player2 player;
	private Image weaponImage;
	private int roomX = 0;
	private int roomY = 0;
	/**
	 * Destination of the next state-9 fade: a pixel position plus room indices, which render()
	 * applies when the closing fade finishes.
	 */
	private int warpX;
	private int warpY;
	private int warpRoomX;
	private int warpRoomY;
	/**
	 * State that render() switches to once a state-9 warp completes.
	 */
	private int nextState;
	/**
	 * Time of the last splash draw. State -4 measures its one-second and two-second delays from
	 * it.
	 */
	private long splashTime;
	Random rand = new Random();
	/**
	 * Current screen state, shared by update(), render(), handleInput() and hideNotify(). It
	 * starts at -3 so the first splash is drawn before anything else runs.
	 */
	private int state = -3;
	/**
	 * Story step within the current level. setStage seeds it with 1 to 6, or with 100 on level 7,
	 * which matches none of the progress checks in update(). Events then move it through 4 and
	 * from 7 up to 12.
	 */
	private int progress = 0;
	/**
	 * Percentage drawn as the loading bar in state 0. The loader thread writes it while render()
	 * reads it.
	 */
	private int loadProgress = -1;
	private Image logoImage;
	private Image splashImage;
	/**
	 * Tells menu item 8 whether to resume play (state 2) or load the stage first (state 3).
	 */
	private boolean gameStarted = false;
	private int[][] enemySpawns;
	private int[][] altEnemySpawns;
	/**
	 * Number of prisoners, read from /ohr. initStage addresses prisoners 1 and 2 directly and
	 * setStage reaches index 19, so the table must be at least that long for those levels.
	 */
	int enemyCount;
	/**
	 * Prisoners. Index 0 is built with kind 1 and the rest with kind 0. Several indices have fixed
	 * story roles: 0 opens dialog 0, 3 and 5 are released by dialogs 1, 6 and 13, 10 ends level 3,
	 * and 11 to 18 arrive in cutscene 1.
	 */
	private Prisoner[] enemies;
	/**
	 * Single guard updated only on level 2. Levels 3, 4 and 5 park it at (-100, -100) with phase
	 * 15 and defeated set.
	 */
	private Guard guard;
	/**
	 * Gate placed at gatePos. It is updated every gameplay frame and hurts the player in phase 3.
	 */
	private Gate gate;
	private Stage stage;
	private Doctor doctor;
	/**
	 * Guards sized by spawnCount. Entries 0 to 3 are built with first argument 2 and their own
	 * values, and the rest with 1 and 40.
	 */
	private Guard[] guards;
	private Menu2 menu;
	private Shop shop;
	private int propCount;
	/**
	 * Scenery groups read from /all. Each group is drawn every gameplay frame in a fixed order,
	 * and darkProps only while Sprite.drawMode is 1.
	 */
	private Sprite[] props;
	private int darkPropCount;
	private Sprite[] darkProps;
	private int wallPropCount;
	private Sprite[] wallProps;
	private int floorPropCount;
	private Sprite[] floorProps;
	private int tilePropCount;
	private Sprite[] tileProps;
	private int hangingPropCount;
	private Sprite[] hangingProps;
	/**
	 * Pickup drawn on levels 4 and 7 at markerPos once dialog 14 has revealed it. Walking within
	 * 10 px of it gives back weapon slot 2.
	 */
	private Sprite marker = new Sprite(11);
	private boolean markerVisible = false;
	private int barrierCount;
	/**
	 * Obstacles with a 28x39 box that block horizontal movement in update().
	 */
	private Sprite[] barriers;
	private int cacheCount;
	/**
	 * Caches only act after being flipped, either by dialog 18 or by guard 1 walking over them in
	 * cutscene 2. Caches 0, 1 and 2 heal fully, grant slot 3 and reset energy to 150.
	 */
	private Sprite[] caches;
	private int medkitCount;
	/**
	 * Health pickups. Their variant selects the heal amount from Sprite.healAmounts, and all
	 * except 0 and 2 are used up until setStage re-enables them.
	 */
	private Sprite[] medkits;
	private int ammoCount;
	/**
	 * Each ammo pack gives up to 100 energy once and stays hidden until setStage shows it again.
	 */
	private Sprite[] ammoPacks;
	private int doorCount;
	/**
	 * Doors read from /dp, each with an optional paired door index used as the warp destination.
	 */
	private Door[] doors;
	/**
	 * Created and started by the loader thread. Other code calls seek() with values such as 3 on
	 * game start, 10 on pickups, and 12 or 13 on melee hits. The loader waits for its ready flag
	 * before showing the menu.
	 */
	public static VibrationController soundManager;
	/**
	 * Value of the SiteURL application property. Menu page 6 opens it only when it is not null.
	 */
	public static String siteUrl;
	public Menu dialogBox;
	/**
	 * Dialog item currently shown. When dialogBox.handleKey returns a result, this value chooses
	 * which follow-up update() runs.
	 */
	private int dialogId = -1;
	private Diary diary;
	private TileMap tileMap;
	public static int level = 0;
	/**
	 * Counts prisoner hurt-frame events while countingHits is on. The fourth one switches
	 * prisoners 3 and 5 to state 17 and re-arms dialog 1.
	 */
	private int hitCount = 0;
	private boolean countingHits = false;
	/**
	 * Frame delay for dialogs 1 and 6, which fire only once this exceeds 30. The start value of
	 * 1501 lets dialog 1 fire the moment the player enters its window.
	 */
	private int waitTicks = 1501;
	/**
	 * Selects the script (1 to 4) that states 11 and 10 prepare and play.
	 */
	private int cutscene = 0;
	private int cutsceneTicks = 0;
	private int cutsceneStep = 0;
	/**
	 * Sixteen one-shot flags for story dialogs and events. setStage presets the ones earlier
	 * levels have already passed; for example, level 3 marks 0 to 6 as shown.
	 */
	boolean[] shownEvents = new boolean[]{false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false};
	/**
	 * False while setStage runs and true afterwards. Render state 3 and input state 4 wait for it.
	 */
	boolean stageReady = false;
	/**
	 * Fade position from 0 to 100. render() adds 3 per drawn frame, and values above 100 mean no
	 * fade is running.
	 */
	private int fadeProgress = 0;
	/**
	 * When true, drawFade inverts the percent, so the black bands shrink away instead of closing
	 * in.
	 */
	private boolean fadeIn = true;
	/**
	 * True while a fade runs. Gameplay input and update in state 2 are skipped until render()
	 * clears it.
	 */
	private boolean fading = false;
	/**
	 * Reused every frame for the energy readout and emptied before each use.
	 */
	StringBuffer textBuffer = new StringBuffer();
	/**
	 * Width of one space in the bitmap font, used as the gap after the energy icon.
	 */
	final int spaceWidth = BitmapFont.measureText(" ");

	public GameScreen() {
		// Requests 22 frames per second from the loop. The fade steps and cutscene tick counts
		// below are counted in these frames.
		this.setFrameRate(22);
		this.setFullScreenMode(true);
		this.renderEnabled = true;

		// A missing logo is replaced by a 1x1 image so later draws have an image.
		try {
			this.logoImage = Image.createImage("/logo.png");
		} catch (Exception ex) {
			this.logoImage = Image.createImage(1, 1);
		}

		// The first splash is optional. If it fails to load, splashImage stays null and the white
		// splash screen is drawn empty.
		try {
			this.splashImage = Image.createImage("/rws");
		} catch (Exception ex) {
		}

		// The resource tables are read before the menu exists. loadSettings has to come after the
		// menu is built because it may call menu.show.
		this.loadRes();
		// May be null when the property is not set; menu page 6 checks for that.
		siteUrl = GM.instance.getAppProperty("SiteURL");
		this.menu = new Menu2(176, 204, true);
		this.shop = new Shop();
		this.tileMap = new TileMap(176, 204, 11, 14);
		Labels.init();
		this.loadSettings();
	}

	/**
	 * Reads four bundled binary tables through DataInputStream as big-endian ints. Each table has
	 * its own try block, so a short or missing resource stops only that table: fields already read
	 * keep their values, while later counts stay 0 and their arrays stay null or partly filled.
	 * Each stream is closed in a separate try, so a failed close cannot stop the next table.
	 */
	private void loadRes() {
		DataInputStream doorStream = new DataInputStream(this.getClass().getResourceAsStream("/dp"));

		try {
			this.doorCount = doorStream.readInt();
			this.doors = new Door[this.doorCount];

			for(int i = 0; i < this.doorCount; ++i) {
				// Door coordinates are stored in 16-px tiles and converted to pixels here. The
				// third int is the image frame, a fourth int equal to 1 becomes the boolean
				// argument, and the fifth is the index of the paired door (-1 for none).
				this.doors[i] = new Door(doorStream.readInt() * 16, doorStream.readInt() * 16, doorStream.readInt(), doorStream.readInt() == 1, doorStream.readInt(), 0);
			}
		} catch (Exception ex) {
		}

		try {
			doorStream.close();
		} catch (Exception ex) {
		}

		// /ohr holds four count-prefixed lists of pixel x/y pairs, in this order: guard spawns,
		// level-7 guard spawns, prisoner spawns and level-7 prisoner spawns.
		DataInputStream spawnStream = new DataInputStream(this.getClass().getResourceAsStream("/ohr"));

		try {
			this.spawnCount = spawnStream.readInt();
			this.spawnPoints = new int[this.spawnCount][2];

			for(int i = 0; i < this.spawnCount; ++i) {
				this.spawnPoints[i][0] = spawnStream.readInt();
				this.spawnPoints[i][1] = spawnStream.readInt();
			}

			int altGuardCount = spawnStream.readInt();
			this.altGuardSpawns = new int[altGuardCount][2];

			for(int i = 0; i < altGuardCount; ++i) {
				this.altGuardSpawns[i][0] = spawnStream.readInt();
				this.altGuardSpawns[i][1] = spawnStream.readInt();
			}

			this.enemyCount = spawnStream.readInt();
			this.enemySpawns = new int[this.enemyCount][2];

			for(int i = 0; i < this.enemyCount; ++i) {
				this.enemySpawns[i][0] = spawnStream.readInt();
				this.enemySpawns[i][1] = spawnStream.readInt();
			}

			int altCount = spawnStream.readInt();
			this.altEnemySpawns = new int[altCount][2];

			for(int i = 0; i < altCount; ++i) {
				this.altEnemySpawns[i][0] = spawnStream.readInt();
				this.altEnemySpawns[i][1] = spawnStream.readInt();
			}
		} catch (Exception ex) {
		}

		try {
			spawnStream.close();
		} catch (Exception ex) {
		}

		// /evn carries no counts. It is exactly 21 trigger x values, 4 start x values, startY, and
		// then five x/y pairs: 36 ints in all.
		DataInputStream eventStream = new DataInputStream(this.getClass().getResourceAsStream("/evn"));

		try {
			for(int i = 0; i < this.triggerX.length; ++i) {
				this.triggerX[i] = eventStream.readInt();
			}

			for(int i = 0; i < this.startX.length; ++i) {
				this.startX[i] = eventStream.readInt();
			}

			this.startY = eventStream.readInt();

			for(int i = 0; i < this.gatePos.length; ++i) {
				this.gatePos[i] = eventStream.readInt();
			}

			for(int i = 0; i < this.guardPos.length; ++i) {
				this.guardPos[i] = eventStream.readInt();
			}

			for(int i = 0; i < this.stagePos.length; ++i) {
				this.stagePos[i] = eventStream.readInt();
			}

			for(int i = 0; i < this.doctorPos.length; ++i) {
				this.doctorPos[i] = eventStream.readInt();
			}

			for(int i = 0; i < this.markerPos.length; ++i) {
				this.markerPos[i] = eventStream.readInt();
			}
		} catch (Exception ex) {
		}

		try {
			eventStream.close();
		} catch (Exception ex) {
		}

		// /all holds ten count-prefixed groups in this order. Some groups store 16-px tile
		// coordinates, multiplied here (tile (3, 2) becomes pixel (48, 32)), and the others store
		// pixels directly.
		DataInputStream spriteStream = new DataInputStream(this.getClass().getResourceAsStream("/all"));

		try {
			this.ammoCount = spriteStream.readInt();
			this.ammoPacks = new Sprite[this.ammoCount];

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i] = new Sprite(15, spriteStream.readInt(), spriteStream.readInt());
			}

			this.barrierCount = spriteStream.readInt();
			this.barriers = new Sprite[this.barrierCount];

			for(int i = 0; i < this.barrierCount; ++i) {
				this.barriers[i] = new Sprite(12, spriteStream.readInt(), spriteStream.readInt());
			}

			this.tilePropCount = spriteStream.readInt();
			this.tileProps = new Sprite[this.tilePropCount];

			for(int i = 0; i < this.tilePropCount; ++i) {
				this.tileProps[i] = new Sprite(4, spriteStream.readInt() * 16, spriteStream.readInt() * 16);
			}

			this.propCount = spriteStream.readInt();
			this.props = new Sprite[this.propCount];

			for(int i = 0; i < this.propCount; ++i) {
				this.props[i] = new Sprite(1, spriteStream.readInt() * 16, spriteStream.readInt() * 16);
			}

			this.darkPropCount = spriteStream.readInt();
			this.darkProps = new Sprite[this.darkPropCount];

			for(int i = 0; i < this.darkPropCount; ++i) {
				this.darkProps[i] = new Sprite(-1, spriteStream.readInt() * 16, spriteStream.readInt() * 16);
			}

			this.medkitCount = spriteStream.readInt();
			this.medkits = new Sprite[this.medkitCount];

			// All medkits except the last two get variant 0, and the last two get variant 1. The
			// group needs at least two entries; otherwise the second loop starts at a negative
			// index and the exception ends reading of the remaining groups.
			for(int i = 0; i < this.medkitCount - 2; ++i) {
				this.medkits[i] = new Sprite(spriteStream.readInt(), spriteStream.readInt(), (byte)0);
			}

			for(int i = this.medkitCount - 2; i < this.medkitCount; ++i) {
				this.medkits[i] = new Sprite(spriteStream.readInt(), spriteStream.readInt(), (byte)1);
			}

			this.floorPropCount = spriteStream.readInt();
			this.floorProps = new Sprite[this.floorPropCount];

			for(int i = 0; i < this.floorPropCount; ++i) {
				this.floorProps[i] = new Sprite(2, spriteStream.readInt(), spriteStream.readInt());
			}

			this.cacheCount = spriteStream.readInt();
			this.caches = new Sprite[this.cacheCount];

			for(int i = 0; i < this.cacheCount; ++i) {
				this.caches[i] = new Sprite(13, spriteStream.readInt(), spriteStream.readInt());
			}

			this.hangingPropCount = spriteStream.readInt();
			this.hangingProps = new Sprite[this.hangingPropCount];

			for(int i = 0; i < this.hangingPropCount; ++i) {
				// Hanging props are drawn 8 px below their tile row.
				this.hangingProps[i] = new Sprite(3, spriteStream.readInt() * 16, spriteStream.readInt() * 16 + 8);
			}

			this.wallPropCount = spriteStream.readInt();
			this.wallProps = new Sprite[this.wallPropCount];

			for(int i = 0; i < this.wallPropCount; ++i) {
				this.wallProps[i] = new Sprite(10, spriteStream.readInt() * 16, spriteStream.readInt() * 16);
			}
		} catch (Exception ex) {
		}

		try {
			spriteStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Fixed logical size used by all layout and room math, whatever the device reports. Rooms are
	 * 176 px wide and 224 px tall when a position is turned into room indices.
	 */
	public final int getWidth() {
		return 176;
	}

	public final int getHeight() {
		return 204;
	}

	/**
	 * The "zonegame" record stores byte 0 as the level and byte 1 as vibration (0 = on). Byte 2 is
	 * the player's boosted flag (0 = on). A two-byte record throws on data[2], which is caught and
	 * leaves it off. With no record the game starts at level 1.
	 */
	private void loadSettings() {
		byte[] data;
		if ((data = RecordStorage.readRecord("zonegame")) != null) {
			level = data[0];
			VibrationController.vibrationEnabled = data[1] == 0;

			try {
				this.savedBoosted = data[2] == 0;
			} catch (Exception ex) {
			}
		} else {
			level = 1;
			this.savedBoosted = false;
		}

		// When the saved level is 1 or 7, the menu opens on page 8 at startup.
		if (level == 1 || level == 7) {
			this.menu.show(8, false);
		}

	}

	/**
	 * Writes the same three-byte layout that loadSettings reads, with 0 meaning on. It reads
	 * player.boosted, so it can only run after the loader thread has created the player.
	 */
	private void saveSettings() {
		byte[] data = new byte[]{(byte)level, (byte)(VibrationController.vibrationEnabled ? 0 : 1), (byte)(this.player.boosted ? 0 : 1)};
		RecordStorage.writeRecord("zonegame", data);
	}

	public final void keyPressed(int keyCode) {
		this.key = keyCode;
		// The MIDP codes for the star and pound keys (42 and 35) are folded into -21 and -22, so
		// every handler only needs to test those two codes.
		if (this.key == 42) {
			this.key = -21;
		}

		if (this.key == 35) {
			this.key = -22;
		}

	}

	/**
	 * Any key release clears the pending key, so a held key acts only while it is pressed, unless
	 * a handler clears it earlier.
	 */
	public final void keyReleased(int keyCode) {
		this.key = -16;
	}

	/**
	 * Repeat events reload the pending key, which keeps held movement and scrolling going.
	 */
	public final void keyRepeated(int keyCode) {
		this.key = keyCode;
	}

	/**
	 * When the canvas is hidden during gameplay, the game drops to the menu screen (state 5), so
	 * play does not continue unseen.
	 */
	public final void hideNotify() {
		if (this.state == 2) {
			this.state = 5;
		}

	}

	/**
	 * Acts on the pending key for the current state: the menu (1), gameplay (2), stage wait (4),
	 * diary (7), post-ending (14) and shop (16). Dialog keys in state 6 go to dialogBox in
	 * update() instead. In gameplay, unhandled keys return without being cleared, so
	 * player.handleKey in update() still sees movement keys.
	 */
	private void handleInput() {
		if (this.key == -16) {
			return;
		}

		switch(this.state) {
		case 1:
			menuSwitch:
			switch(this.menu.state) {
			case 0:
				switch(this.key) {
				case -22:
				case -5:
				case 54:
					VibrationController.vibrate(150);
					this.menu.moveChoice(true);
					this.state = 5;
					this.renderEnabled = true;
					break;
				case -21:
				case -2:
				case 52:
					VibrationController.vibrate(150);
					this.menu.moveChoice(false);
					this.state = 5;
					this.renderEnabled = true;
					break;
				case -20:
				case 53:
					// Pick 0 starts a new game at level 1 and saves it at once; state 3 then calls
					// setStage(false). Picks 2 to 7 open the menu page with the same number. Pick
					// 8 resumes play or loads the stage, depending on gameStarted.
					switch(this.menu.pick()) {
					case 0:
						soundManager.seek(3);
						level = 1;
						this.saveSettings();
						this.state = 3;
						this.renderEnabled = true;
						this.menu.show(8, true);
						this.gameStarted = true;
						this.menu.confirm();
						this.key = -16;
						break;
					case 1:
						this.state = 17;
						this.renderEnabled = true;
						this.key = -16;
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						this.menu.state = this.menu.pick();
						this.menu.reset();
						this.state = 5;
						this.renderEnabled = true;
						break;
					case 8:
						soundManager.seek(3);
						if (!this.gameStarted) {
							this.gameStarted = true;
							this.state = 3;
						} else {
							this.state = 2;
						}

						this.renderEnabled = true;
						this.menu.confirm();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case 2:
				// Page 2 moves a cursor with keys 2 and 8. Confirming closes the menu; cursor 0
				// also restarts sound 3, and cursor 2 clears gameStarted so the next pick 8
				// reloads the stage. Any other key leaves through break menuSwitch and skips the
				// redraw.
				switch(this.key) {
				case -22:
					this.menu.state = 0;
					break;
				case -21:
				case -20:
				case 53:
					this.menu.close();
					if (this.menu.cursor == 0) {
						soundManager.seek(3);
					}

					if (this.menu.cursor == 2) {
						this.gameStarted = false;
					}

					this.key = -16;
					break;
				case -6:
				case 56:
					this.menu.moveCursor(true);
					break;
				case -1:
				case 50:
					this.menu.moveCursor(false);
					break;
				default:
					break menuSwitch;
				}

				this.state = 5;
				this.renderEnabled = true;
				break;
			case 3:
				if (this.key == -22 || this.key == -20 || this.key == 53) {
					this.menu.state = 0;
					this.state = 5;
					this.renderEnabled = true;
				}

				this.key = -16;
				break;
			// Pages 4 and 5 return to page 0 on -22, -20 or 5 and scroll with keys 2 and 8. A
			// redraw is requested only when scroll() reports that the view moved.
			case 4:
				if (this.key == -22 || this.key == -20 || this.key == 53) {
					this.menu.state = 0;
					this.state = 5;
					this.renderEnabled = true;
				}

				if ((this.key == -6 || this.key == 56) && this.menu.scroll(true)) {
					this.state = 5;
					this.renderEnabled = true;
				}

				if ((this.key == -1 || this.key == 50) && this.menu.scroll(false)) {
					this.state = 5;
					this.renderEnabled = true;
				}
				break;
			case 5:
				if (this.key == -22 || this.key == -20 || this.key == 53) {
					this.menu.state = 0;
					this.state = 5;
					this.renderEnabled = true;
				}

				if ((this.key == -6 || this.key == 56) && this.menu.scroll(true)) {
					this.state = 5;
					this.renderEnabled = true;
				}

				if ((this.key == -1 || this.key == 50) && this.menu.scroll(false)) {
					this.state = 5;
					this.renderEnabled = true;
				}

				this.key = -16;
				break;
			case 6:
				switch(this.key) {
				case -22:
				case -20:
				case 53:
					this.menu.state = 0;
					this.state = 5;
					this.renderEnabled = true;
					break;
				case -21:
					// The site link is opened only when the property was set, and a failed
					// platform request is ignored.
					if (siteUrl != null) {
						try {
							GM.instance.platformRequest(siteUrl);
						} catch (Exception ex) {
						}
					}
					break;
				default:
					break;
				}
				break;
			case 7:
				switch(this.key) {
				case -22:
				case -20:
				case 53:
					this.menu.state = 0;
					this.state = 5;
					this.renderEnabled = true;
					break;
				case -21:
					this.quit();
					break;
				default:
					break;
				}
				break;
			// Page 9 asks about sound: -21 turns it on, -22 turns it off, and other keys leave it
			// unchanged. Every key then moves to state -1, where update() starts the loader
			// thread.
			case 9:
				if (this.key == -21) {
					VibrationController.setSoundEnabled(true);
				}

				if (this.key == -22) {
					VibrationController.setSoundEnabled(false);
				}

				this.menu.state = 0;
				this.renderEnabled = true;
				this.state = -1;
				break;
			default:
				break;
			}

			// Menu keys act once per press, because the key is cleared whichever page handled it.
			this.key = -16;
			return;
		case 2:
			// Keys are ignored until a running fade finishes, and they stay pending in the
			// meantime.
			if (this.fading) {
				return;
			}

			switch(this.key) {
			// -22 pauses to the menu. -21 opens the diary: state 8 draws it, then state 7 takes
			// its keys.
			case -22:
				soundManager.seek(3);
				this.state = 5;
				break;
			case -21:
				this.state = 8;
				break;
			// Key 2 (or -1) uses a door, but only while the player is idle (action 0). The probe
			// point is 5 px right of the player's x and 10 px below the top of the 47-px body.
			case -1:
			case 50:
				if (this.player.action != 0) {
					return;
				}

				int door = -1;

				for(int i = 0; i < this.doorCount; ++i) {
					if (this.doors[i].contains(this.player.getX() + 5, this.player.getY() - 47 + 10)) {
						door = i;
						break;
					}
				}

				if (door >= 0) {
					// getPairedDoor is the index of the destination door, and -1 means the door
					// leads nowhere. The player is placed 10 px into the destination door and
					// 7 px below its bottom edge.
					if (this.doors[door].getPairedDoor() != -1 && this.doors[door].isOpen()) {
						// Example: a destination door at (400, 240) gives warpX 410, warpRoomX
						// 400/176 = 2 and warpRoomY 240/224 = 1. State 9 then fades out and moves
						// the player there before switching to nextState.
						this.warpX = this.doors[this.doors[door].getPairedDoor()].getX() + 10;
						this.warpY = this.doors[this.doors[door].getPairedDoor()].getY() + Door.getHeight() + 7;
						this.warpRoomX = this.doors[this.doors[door].getPairedDoor()].getX() / 176;
						this.warpRoomY = this.doors[this.doors[door].getPairedDoor()].getY() / 224;
						this.nextState = 2;
						this.state = 9;
						this.startFade(false);
						this.renderEnabled = true;
						this.doors[door].indicator.setState(0);
						// Story effects of particular doors on particular levels run after the
						// warp is queued. A changed nextState, as for door 18 on level 5, takes
						// effect when the fade ends.
						if (level == 4 && door == 10) {
							this.diary.setMark(0, 1);
							this.player.slotDone = false;
						}

						if (level == 4 && door == 15) {
							this.diary.setMark(2, 1);
							if (this.diary.isAllMarked()) {
								this.nextStage();
							}
						}

						if (level == 5 && door == 23 && !this.doors[20].isOpen()) {
							this.doors[20].setOpen(true);
							this.doors[21].setOpen(true);
							this.diary.setMark(1, 1);
						}

						if (level == 5 && door == 18 && this.diary.getMark(0) == 0) {
							this.diary.setMark(0, 1);
							this.nextState = 8;
						}

						if (door == 22) {
							this.doors[20].setOpen(true);
							this.doors[21].setOpen(true);
						}

						if (level == 7 && door == 12) {
							this.state = 9;
							this.nextState = 17;
							this.menu.show(8, false);
						}
					} else {
						// A closed or unpaired door can still trigger story actions. Doors 4 and 5
						// open when used, and diary mark 1 is set once both are open. Door 22
						// opens once slotDone is set, and door 28 ends the level.
						if ((door == 4 || door == 5) && !this.doors[door].isOpen()) {
							this.doors[door].setOpen(true);
							this.doors[door].indicator.setState(0);
							if (this.doors[4].isOpen() && this.doors[5].isOpen()) {
								this.diary.setMark(1, 1);
							}
						}

						if (door == 22 && this.player.slotDone) {
							this.doors[22].indicator.setState(0);
							this.doors[22].setOpen(true);
						}

						if (door == 28) {
							this.nextStage();
						}
					}
				}

				this.key = -16;
				return;
			// Key 0 prints the player position and the room indices to standard output.
			case 48:
				System.out.println("playerX = " + this.player.getX());
				System.out.println("playerY = " + this.player.getY());
				System.out.println("countX = " + this.roomX);
				System.out.println("countY = " + this.roomY);
				break;
			// Keys 7 and 9 are consumed without effect. Other keys stay pending for
			// player.handleKey in update().
			case 55:
				this.key = -16;
				return;
			case 57:
				this.key = -16;
				return;
			default:
				return;
			}

			this.key = -16;
			return;
		case 4:
			// State 4 consumes any key and continues to gameplay only once the stage is ready.
			if (this.stageReady) {
				this.state = 2;
			}

			this.key = -16;
			return;
		case 7:
			// -21 closes the diary and resumes play. Keys 2/-1 and 8/-6 scroll it and pass through
			// state 8, so the page is redrawn before control returns to state 7.
			if (this.key == -21) {
				this.state = 2;
				this.renderEnabled = true;
				this.key = -16;
				this.diary.close();
			}

			if (this.key == -1 || this.key == 50) {
				this.state = 8;
				this.diary.scroll(false);
				this.renderEnabled = true;
				this.key = -16;
			}

			if (this.key == -6 || this.key == 56) {
				this.state = 8;
				this.diary.scroll(true);
				this.renderEnabled = true;
				this.key = -16;
			}
			return;
		case 14:
			// After the ending screen, any key returns to the menu with level 1 saved, so the next
			// game starts from the beginning.
			this.menu.show(8, false);
			this.menu.confirm();
			level = 1;
			this.saveSettings();
			this.key = -16;
			this.renderEnabled = true;
			this.state = 5;
			soundManager.seek(3);
			return;
		case 16:
			// Shop modes 0 and 3 move a cursor and go through state 17 to redraw; mode 0 also
			// confirms with -21. Modes 1 and 2 only wait for -22, -20 or 5, which resets the shop
			// to mode 0 and returns to the menu.
			shopSwitch:
			switch(this.shop.getMode()) {
			case 0:
				switch(this.key) {
				case -22:
				case -20:
				case 53:
					this.state = 5;
					this.menu.confirm();
					break;
				case -21:
					this.shop.confirm();
					this.state = 17;
					break;
				case -6:
				case 56:
					this.shop.moveCursor(true);
					this.state = 17;
					break;
				case -1:
				case 50:
					this.shop.moveCursor(false);
					this.state = 17;
					break;
				default:
					break shopSwitch;
				}

				this.renderEnabled = true;
				break;
			case 1:
				if (this.key == -22 || this.key == 53 || this.key == -20) {
					this.state = 5;
					this.menu.confirm();
					this.shop.setMode(0);
					this.renderEnabled = true;
				}
				break;
			case 2:
				if (this.key == -22 || this.key == 53 || this.key == -20) {
					this.state = 5;
					this.menu.confirm();
					this.shop.setMode(0);
					this.renderEnabled = true;
				}
				break;
			case 3:
				switch(this.key) {
				case -22:
				case -20:
				case 53:
					this.state = 5;
					this.menu.confirm();
					break;
				case -6:
				case 56:
					this.shop.moveCursor(true);
					this.state = 17;
					break;
				case -1:
				case 50:
					this.shop.moveCursor(false);
					this.state = 17;
					break;
				default:
					break shopSwitch;
				}

				this.renderEnabled = true;
				break;
			default:
				break;
			}

			this.key = -16;
			return;
		default:
			return;
		}
	}

	/**
	 * Builds the actors once. It is called from the loader thread after the player and diary
	 * exist. Prisoners 1 and 2 get fixed spawns, states 19 and 20, and 1000 health; the ranged
	 * targeting and alarm code in update() skips those states. It needs at least three prisoners
	 * and four guard spawns.
	 */
	private void initStage() {
		this.dialogBox = new Menu();
		// The boost applies only outside levels 1 and 4, and only when the saved flag was set.
		this.player.boosted = level != 1 && level != 4 && this.savedBoosted;
		this.player.reset();
		this.enemies = new Prisoner[this.enemyCount];

		for(int i = 0; i < this.enemyCount; ++i) {
			this.enemies[i] = i != 0 ? new Prisoner(0) : new Prisoner(1);
		}

		this.enemies[1].setPosition(this.enemySpawns[1][0], this.enemySpawns[1][1]);
		this.enemies[1].setAnimation(12);
		this.enemies[1].setFacing(0);
		this.enemies[1].state = 19;
		this.enemies[1].health = 1000;
		this.enemies[2].setPosition(this.enemySpawns[2][0], this.enemySpawns[2][1]);
		this.enemies[2].setAnimation(13);
		this.enemies[2].setFacing(0);
		this.enemies[2].state = 20;
		this.enemies[2].health = 1000;
		this.gate = new Gate(this.gatePos[0], this.gatePos[1]);
		this.gate.phase = 0;
		this.guard = new Guard(1, false, 40, 0, true);
		this.guards = new Guard[this.spawnCount];

		for(int i = 4; i < this.spawnCount; ++i) {
			this.guards[i] = new Guard(1, false, 40, 0);
		}

		this.guards[0] = new Guard(2, true, 500, 500);
		this.guards[1] = new Guard(2, false, 200, 200);
		this.guards[2] = new Guard(2, false, 100, 100);
		this.guards[3] = new Guard(2, false, 100, 100);
	}

	/**
	 * Advances the level and rebuilds it with restart = true. Unlike a fresh start, levels 2, 5
	 * and 7 then leave the player and map as they are, level 4 moves the player but keeps the map,
	 * and level 3 reloads both. Levels 3 to 5 then queue the diary (state 8).
	 */
	private void nextStage() {
		level++;
		this.setStage(true);
	}

	/**
	 * Resets doors, pickups, one-shot events, actors and the player's kit for the current level.
	 * restart is false when called from state 3 (new or continued game) and true when called from
	 * nextStage. render() in state 3 waits for stageReady, which is set at the end.
	 */
	private void setStage(boolean restart) {
		this.stageReady = false;
		switch(level) {
		// Level 1 is a full reset. All events are re-armed except 3, only weapon slot 0 is kept,
		// every door is closed, every pickup returns, diary day 1 loads and the room is (0, 0).
		// waitTicks goes back above 30, so dialog 1 fires without delay.
		case 1:
			this.progress = 1;
			this.gate.phase = 0;
			this.guard.setPosition(-100, -100);
			this.guard.reset();
			this.guard.phase = 0;
			this.enemies[0].setPosition(this.enemySpawns[0][0], this.enemySpawns[0][1]);
			this.enemies[0].setAnimation(0);
			this.enemies[0].setFacing(2);
			this.enemies[0].state = 0;
			this.enemies[0].dead = false;
			this.enemies[0].health = 30;
			this.enemies[0].reset();
			this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
			this.enemies[3].setAnimation(0);
			this.enemies[3].setFacing(2);
			this.enemies[3].state = 16;
			this.enemies[3].dead = false;
			this.enemies[3].health = 1000;
			this.enemies[3].reset();
			this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
			this.enemies[5].setAnimation(0);
			this.enemies[5].setFacing(0);
			this.enemies[5].state = 16;
			this.enemies[5].health = 1000;
			this.enemies[5].dead = false;
			this.enemies[5].reset();
			this.enemies[4].setPosition(-100, -100);
			this.enemies[4].setAnimation(0);
			this.enemies[4].setFacing(2);
			this.enemies[4].state = 16;
			this.enemies[4].health = 100;
			this.enemies[4].dead = false;
			this.enemies[4].reset();
			this.player.setPosition(this.startX[0], this.startY);

			// Prisoners from index 6 on are parked off-screen at (-100, -100) until a later level
			// or cutscene places them.
			for(int i = 6; i < this.enemyCount; ++i) {
				this.enemies[i].setPosition(-100, -100);
				this.enemies[i].dead = false;
				this.enemies[i].health = 30;
				this.enemies[i].reset();
			}

			for(int i = 0; i < this.shownEvents.length; ++i) {
				this.shownEvents[i] = false;
			}

			this.shownEvents[3] = true;
			this.player.setAnim(3);
			this.player.slots[0] = true;
			this.player.slots[1] = false;
			this.player.slots[2] = false;
			this.player.slots[3] = false;
			this.player.reset();
			this.player.setSlot(0);
			this.player.dead = false;
			this.player.action = 0;
			this.player.slotDone = false;
			this.player.setFacing(0);
			this.player.resetInput();
			this.diary.loadDay(1);

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].setOpen(false);
			}

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].disabled = false;
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].hidden = false;
			}

			Sprite.drawMode = 0;
			this.tileMap.loadLevel(false);
			this.roomX = 0;
			this.roomY = 0;
			this.tileMap.setCamera(this.roomX, this.roomY);
			this.countingHits = false;
			this.hitCount = 0;
			this.waitTicks = 1501;
			break;
		case 2:
			// Events 0 to 3 count as shown on level 2. Event 3 is re-armed further down, which
			// brings the guard's dialog back.
			for(int i = 0; i < 4; ++i) {
				this.shownEvents[i] = true;
			}

			for(int i = 4; i < this.shownEvents.length; ++i) {
				this.shownEvents[i] = false;
			}

			this.gate.phase = 0;
			Sprite.drawMode = 0;
			if (!restart) {
				this.player.slots[1] = true;
				this.player.slots[2] = false;
				this.player.slots[3] = false;
				this.player.setSlot(1);
				this.player.reset();
				this.player.setAnim(3);
				this.player.setPosition(this.startX[1], this.startY);
				this.tileMap.loadLevel(false);
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
				this.tileMap.setCamera(this.roomX, this.roomY);
			}

			// Only a dead player gets reset() here. A living player arriving through nextStage is
			// not reset.
			if (this.player.dead) {
				this.player.reset();
			}

			this.player.dead = false;
			this.player.action = 0;
			this.player.slotDone = false;
			this.player.setFacing(2);
			this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
			this.enemies[3].setAnimation(0);
			this.enemies[3].setFacing(2);
			this.enemies[3].state = 16;
			this.enemies[3].dead = false;
			this.enemies[3].health = 1000;
			this.enemies[3].reset();
			this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
			this.enemies[5].setAnimation(0);
			this.enemies[5].setFacing(0);
			this.enemies[5].state = 16;
			this.enemies[5].health = 1000;
			this.enemies[5].dead = false;
			this.enemies[5].reset();
			this.progress = 2;

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].setOpen(false);
			}

			// On level 2 only doors 0 and 1 start open. Doors 4 and 5 stay closed, with indicator
			// state 2, until the player opens them from the door handler.
			this.doors[0].setOpen(true);
			this.doors[1].setOpen(true);
			this.doors[4].setOpen(false);
			this.doors[5].setOpen(false);
			this.doors[4].indicator.setState(2);
			this.doors[5].indicator.setState(2);

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].disabled = false;
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].hidden = false;
			}

			// The level-2 guard starts at guardPos with 40 health, in phase 0 and not defeated.
			this.guard.setPosition(this.guardPos[0], this.guardPos[1]);
			this.guard.reset();
			this.guard.phase = 0;
			this.guard.defeated = false;
			this.guard.setHealth(40);
			this.shownEvents[3] = false;
			this.diary.loadDay(2);
			break;
		// Level 3 sets Sprite.drawMode to 1, which also draws darkProps. On restart, the player is
		// placed at the level start and sent through a state-9 warp onto the same spot with
		// nextState 8, so the diary comes next.
		case 3:
			this.diary.loadDay(3);
			this.nextState = 2;
			this.gate.phase = 0;
			Sprite.drawMode = 1;
			if (!restart) {
				this.player.slots[1] = true;
				this.player.slots[2] = false;
				this.player.setSlot(1);
				this.player.reset();
				this.player.setAnim(3);
				this.player.setPosition(this.startX[2], this.startY);
				this.tileMap.loadLevel(false);
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
			} else {
				this.player.setPosition(this.startX[2], this.startY);
				this.tileMap.loadLevel(false);
				this.nextState = 8;
				this.state = 9;
				this.warpX = this.player.getX();
				this.warpY = this.player.getY();
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
				this.warpRoomX = this.roomX;
				this.warpRoomY = this.roomY;
			}

			this.tileMap.setCamera(this.roomX, this.roomY);
			if (this.player.dead) {
				this.player.reset();
			}

			this.player.dead = false;
			this.player.action = 0;
			this.player.slotDone = false;
			this.player.setFacing(0);
			this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
			this.enemies[3].setAnimation(0);
			this.enemies[3].setFacing(2);
			this.enemies[3].state = 16;
			this.enemies[3].health = 1000;
			this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
			this.enemies[5].setAnimation(0);
			this.enemies[5].setFacing(0);
			this.enemies[5].state = 16;
			this.enemies[5].health = 1000;
			this.enemies[6].setPosition(this.enemySpawns[6][0], this.enemySpawns[6][1]);
			this.enemies[6].setAnimation(0);
			this.enemies[6].setFacing(2);
			this.enemies[6].state = 16;
			this.enemies[6].dead = false;
			this.enemies[6].health = 30;
			this.enemies[6].reset();
			this.enemies[7].setPosition(this.enemySpawns[7][0], this.enemySpawns[7][1]);
			this.enemies[7].setAnimation(0);
			this.enemies[7].setFacing(2);
			this.enemies[7].state = 16;
			this.enemies[7].dead = false;
			this.enemies[7].health = 30;
			this.enemies[7].reset();
			this.enemies[8].setPosition(this.enemySpawns[8][0], this.enemySpawns[8][1]);
			this.enemies[8].setAnimation(0);
			this.enemies[8].setFacing(2);
			this.enemies[8].state = 16;
			this.enemies[8].dead = false;
			this.enemies[8].health = 30;
			this.enemies[8].reset();
			this.enemies[9].setPosition(this.enemySpawns[9][0], this.enemySpawns[9][1]);
			this.enemies[9].setAnimation(0);
			this.enemies[9].setFacing(2);
			this.enemies[9].state = 16;
			this.enemies[9].dead = false;
			this.enemies[9].health = 30;
			this.enemies[9].reset();
			this.enemies[10].setPosition(this.enemySpawns[10][0], this.enemySpawns[10][1]);
			this.enemies[10].dead = false;
			this.enemies[10].health = 30;
			this.enemies[10].flags[1] = true;
			this.enemies[10].setAnimation(0);
			this.enemies[10].setFacing(0);
			this.enemies[10].state = 0;
			this.enemies[10].reset();
			this.guard.setPosition(-100, -100);
			this.guard.phase = 15;
			this.guard.defeated = true;

			// Prisoners 12 to 16 are parked off-screen; cutscene 1 brings them in through doors 4
			// and 5.
			for(int i = 12; i < 17; ++i) {
				this.enemies[i].setPosition(-100, -100);
				this.enemies[i].reset();
			}

			this.enemies[11].setPosition(this.enemySpawns[11][0], this.enemySpawns[11][1]);
			this.enemies[11].setAnimation(0);
			this.enemies[11].setFacing(2);
			this.enemies[11].state = 16;
			this.enemies[11].dead = false;
			this.enemies[11].health = 30;
			this.enemies[11].reset();
			this.enemies[17].setPosition(this.enemySpawns[17][0], this.enemySpawns[17][1]);
			this.enemies[17].setKind(1);
			this.enemies[17].setAnimation(0);
			this.enemies[17].setFacing(2);
			this.enemies[17].state = 12;
			this.enemies[17].dead = false;
			this.enemies[17].health = 30;
			this.enemies[17].reset();
			this.enemies[18].setPosition(this.enemySpawns[18][0], this.enemySpawns[18][1]);
			this.enemies[18].setKind(1);
			this.enemies[18].setAnimation(0);
			this.enemies[18].setFacing(2);
			this.enemies[18].state = 12;
			this.enemies[18].dead = false;
			this.enemies[18].health = 30;
			this.enemies[18].reset();
			this.enemies[19].setPosition(this.enemySpawns[19][0], this.enemySpawns[19][1]);
			this.enemies[19].setKind(1);
			this.enemies[19].setAnimation(0);
			this.enemies[19].setFacing(2);
			this.enemies[19].state = 12;
			this.enemies[19].dead = false;
			this.enemies[19].health = 30;
			this.enemies[19].reset();

			for(int i = 0; i < 7; ++i) {
				this.shownEvents[i] = true;
			}

			for(int i = 7; i < this.shownEvents.length; ++i) {
				this.shownEvents[i] = false;
			}

			// Doors 1 to 8 end up open and all others closed, because door 0 is closed again right
			// after this loop.
			for(int i = 0; i < 9; ++i) {
				this.doors[i].setOpen(true);
			}

			this.doors[0].setOpen(false);

			for(int i = 9; i < this.doorCount; ++i) {
				this.doors[i].setOpen(false);
			}

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].disabled = false;
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].hidden = false;
			}

			this.progress = 3;
			break;
		// Level 4 opens every door except 16 and 17. It creates the Stage and the Doctor on first
		// use; later calls only reposition them, so the same objects survive restarts.
		case 4:
			for(int i = 0; i < 10; ++i) {
				this.shownEvents[i] = true;
			}

			for(int i = 10; i < this.shownEvents.length; ++i) {
				this.shownEvents[i] = false;
			}

			this.gate.phase = 0;
			Sprite.drawMode = 0;

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].setOpen(true);
			}

			for(int i = 16; i < 18; ++i) {
				this.doors[i].setOpen(false);
			}

			this.doors[10].indicator.setState(2);
			this.doors[16].indicator.setState(2);

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].disabled = false;
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].hidden = false;
			}

			this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
			this.enemies[3].setAnimation(0);
			this.enemies[3].setFacing(2);
			this.enemies[3].state = 16;
			this.enemies[3].health = 1000;
			this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
			this.enemies[5].setAnimation(0);
			this.enemies[5].setFacing(0);
			this.enemies[5].state = 16;
			this.enemies[5].health = 1000;
			this.diary.loadDay(9);
			if (!restart) {
				this.player.slots[1] = true;
				this.player.slots[2] = true;
				this.player.slots[3] = false;
				this.player.setSlot(2);
				this.player.reset();
				this.player.setAnim(3);
				this.player.setPosition(this.startX[3], this.startY);
				this.tileMap.loadLevel(false);
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
				this.tileMap.setCamera(this.roomX, this.roomY);
			} else {
				// When the level is reached through nextStage, the player is moved to the level
				// start and a closing fade starts with nextState 8, so the diary shows after the
				// cut.
				this.enemies[10].setPosition(-100, -100);
				this.player.setPosition(this.startX[3], this.startY);
				this.player.setFacing(2);
				this.nextState = 8;
				this.state = 9;
				this.warpX = this.player.getX();
				this.warpY = this.player.getY();
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
				this.warpRoomX = this.roomX;
				this.warpRoomY = this.roomY;
				this.tileMap.setCamera(this.roomX, this.roomY);
				this.startFade(false);
				this.renderEnabled = true;
			}

			// Guards 6 to 8 return to their spawn points with 40 health; guards 6 and 7 face
			// direction 2.
			this.guards[6].reset();
			this.guards[6].setHealth(40);
			this.guards[6].setPosition(this.spawnPoints[6][0], this.spawnPoints[6][1]);
			this.guards[6].setFacing(2);
			this.guards[7].reset();
			this.guards[7].setHealth(40);
			this.guards[7].setPosition(this.spawnPoints[7][0], this.spawnPoints[7][1]);
			this.guards[7].setFacing(2);
			this.guards[8].reset();
			this.guards[8].setHealth(40);
			this.guards[8].setPosition(this.spawnPoints[8][0], this.spawnPoints[8][1]);
			this.enemies[12].setPosition(this.enemySpawns[12][0], this.enemySpawns[12][1]);
			this.enemies[12].setAnimation(0);
			this.enemies[12].setFacing(0);
			this.enemies[12].state = 16;
			this.enemies[12].health = 100;
			this.enemies[12].flags[1] = true;
			this.enemies[12].reset();
			this.enemies[13].setPosition(this.enemySpawns[13][0], this.enemySpawns[13][1]);
			this.enemies[13].setFacing(0);
			this.enemies[13].state = 19;
			this.enemies[13].health = 1000;
			this.enemies[13].reset();
			this.enemies[14].setPosition(this.enemySpawns[14][0], this.enemySpawns[14][1]);
			this.enemies[14].setFacing(0);
			this.enemies[14].state = 19;
			this.enemies[14].health = 1000;
			this.enemies[14].reset();
			this.enemies[15].setPosition(this.enemySpawns[15][0], this.enemySpawns[15][1]);
			this.enemies[15].setAnimation(0);
			this.enemies[15].setFacing(0);
			this.enemies[15].state = 16;
			this.enemies[15].health = 100;
			this.enemies[15].flags[1] = true;
			this.enemies[15].reset();
			this.enemies[16].setPosition(this.enemySpawns[16][0], this.enemySpawns[16][1]);
			this.enemies[16].setAnimation(0);
			this.enemies[16].setFacing(0);
			this.enemies[16].state = 16;
			this.enemies[16].health = 100;
			this.enemies[16].flags[1] = true;
			this.enemies[16].reset();
			this.enemies[17].setPosition(this.enemySpawns[17][0], this.enemySpawns[17][1]);
			this.enemies[17].setKind(1);
			this.enemies[17].setAnimation(0);
			this.enemies[17].setFacing(2);
			this.enemies[17].state = 12;
			this.enemies[17].dead = false;
			this.enemies[17].health = 30;
			this.enemies[17].reset();
			this.enemies[18].setPosition(this.enemySpawns[18][0], this.enemySpawns[18][1]);
			this.enemies[18].setKind(1);
			this.enemies[18].setAnimation(0);
			this.enemies[18].setFacing(2);
			this.enemies[18].state = 12;
			this.enemies[18].dead = false;
			this.enemies[18].health = 30;
			this.enemies[18].flags[1] = true;
			this.enemies[18].reset();
			this.enemies[19].setPosition(this.enemySpawns[19][0], this.enemySpawns[19][1]);
			this.enemies[19].setKind(1);
			this.enemies[19].setAnimation(0);
			this.enemies[19].setFacing(2);
			this.enemies[19].state = 12;
			this.enemies[19].dead = false;
			this.enemies[19].health = 30;
			this.enemies[19].flags[1] = true;
			this.enemies[19].reset();
			// The marker is placed but hidden; dialog 14 reveals it.
			this.marker.setPos(this.markerPos[0], this.markerPos[1]);
			this.markerVisible = false;
			if (this.stage == null) {
				this.stage = new Stage();
			}

			this.stage.placeAt(this.stagePos[0], this.stagePos[1]);
			if (this.doctor == null) {
				this.doctor = new Doctor();
			}

			this.doctor.reset(this.doctorPos[0], this.doctorPos[1]);
			this.guard.setPosition(-100, -100);
			this.guard.phase = 15;
			this.guard.defeated = true;
			if (this.player.dead) {
				this.player.reset();
			}

			this.player.dead = false;
			this.player.action = 0;
			this.player.setFacing(2);
			this.player.slotDone = true;
			this.progress = 5;
			break;
		// Level 5 sets up the boss sequence. Guard 0 starts alerted with 2000 health and 2000
		// armor, guards 2 and 3 are active, guard 1 starts in phase 18, and guards 17 to 19 wait
		// off-screen for the cutscenes.
		case 5:
			for(int i = 0; i < 13; ++i) {
				this.shownEvents[i] = true;
			}

			for(int i = 13; i < this.shownEvents.length; ++i) {
				this.shownEvents[i] = false;
			}

			this.gate.phase = 0;
			Sprite.drawMode = 0;

			for(int i = 0; i < 20; ++i) {
				this.doors[i].setOpen(true);
			}

			for(int i = 20; i < this.doorCount; ++i) {
				this.doors[i].setOpen(false);
			}

			this.doors[16].indicator.setState(2);

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].disabled = false;
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].hidden = false;
			}

			this.guards[0].reset();
			this.guards[0].setHealth(2000);
			this.guards[0].setArmor(2000);
			this.guards[0].setFacing(2);
			this.guards[0].setPosition(this.spawnPoints[0][0], this.spawnPoints[0][1]);
			this.guards[0].alerted = true;
			this.guards[0].active = true;
			this.guards[2].reset();
			this.guards[2].setHealth(400);
			this.guards[2].setArmor(400);
			this.guards[2].setFacing(2);
			this.guards[2].setPosition(this.spawnPoints[2][0], this.spawnPoints[2][1]);
			this.guards[2].active = true;
			this.guards[3].reset();
			this.guards[3].setHealth(400);
			this.guards[3].setArmor(400);
			this.guards[3].setFacing(2);
			this.guards[3].setPosition(this.spawnPoints[3][0], this.spawnPoints[3][1]);
			this.guards[3].active = true;
			this.guards[1].reset();
			this.guards[1].setHealth(200);
			this.guards[1].setArmor(100);
			this.guards[1].setFacing(2);
			this.guards[1].setPosition(this.spawnPoints[1][0], this.spawnPoints[1][1]);
			this.guards[1].phase = 18;
			this.guards[4].reset();
			this.guards[4].setHealth(100);
			this.guards[4].setArmor(120);
			this.guards[4].setPosition(this.spawnPoints[4][0], this.spawnPoints[4][1]);
			this.guards[4].setFacing(2);
			this.guards[9].reset();
			this.guards[9].setHealth(100);
			this.guards[9].setPosition(this.spawnPoints[9][0], this.spawnPoints[9][1]);
			this.guards[9].setFacing(2);
			this.guards[10].reset();
			this.guards[10].setHealth(100);
			this.guards[10].setPosition(this.spawnPoints[10][0], this.spawnPoints[10][1]);
			this.guards[10].setFacing(2);
			this.guards[11].reset();
			this.guards[11].setHealth(100);
			this.guards[11].setPosition(this.spawnPoints[11][0], this.spawnPoints[11][1]);
			this.guards[11].setFacing(2);
			this.guards[12].reset();
			this.guards[12].setHealth(100);
			this.guards[12].setPosition(this.spawnPoints[12][0], this.spawnPoints[12][1]);
			this.guards[12].setFacing(2);
			this.guards[13].reset();
			this.guards[13].setHealth(100);
			this.guards[13].setPosition(this.spawnPoints[13][0], this.spawnPoints[13][1]);
			this.guards[13].setFacing(2);
			this.guards[14].reset();
			this.guards[14].setHealth(100);
			this.guards[14].setPosition(this.spawnPoints[14][0], this.spawnPoints[14][1]);
			this.guards[14].setFacing(2);
			this.guards[15].reset();
			this.guards[15].setHealth(100);
			this.guards[15].setPosition(this.spawnPoints[15][0], this.spawnPoints[15][1]);
			this.guards[15].setFacing(2);
			this.guards[16].reset();
			this.guards[16].setHealth(100);
			this.guards[16].setPosition(this.spawnPoints[16][0], this.spawnPoints[16][1]);
			this.guards[16].setFacing(2);
			this.guards[17].reset();
			this.guards[17].setPosition(-100, -100);
			this.guards[18].reset();
			this.guards[18].setPosition(-100, -100);
			this.guards[19].reset();
			this.guards[19].setPosition(-100, -100);
			this.enemies[3].setPosition(this.enemySpawns[3][0], this.enemySpawns[3][1]);
			this.enemies[3].setAnimation(0);
			this.enemies[3].setFacing(2);
			this.enemies[3].state = 16;
			this.enemies[3].health = 1000;
			this.enemies[5].setPosition(this.enemySpawns[5][0], this.enemySpawns[5][1]);
			this.enemies[5].setAnimation(0);
			this.enemies[5].setFacing(0);
			this.enemies[5].state = 16;
			this.enemies[5].health = 1000;
			this.diary.loadDay(10);

			// All caches are closed again: none flipped and none used.
			for(int i = 0; i < this.cacheCount; ++i) {
				this.caches[i].flipped = false;
				this.caches[i].done = false;
			}

			if (!restart) {
				this.player.slots[1] = true;
				this.player.slots[2] = true;
				this.player.slots[3] = false;
				this.player.setFacing(0);
				this.player.setSlot(2);
				this.player.reset();
				this.player.setAnim(3);
				// A fresh start puts the player just outside door 16, with the same +10 and
				// height+7 offsets that a door warp uses.
				this.player.setPosition(this.doors[16].getX() + 10, this.doors[16].getY() + Door.getHeight() + 7);
				this.tileMap.loadLevel(false);
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
				this.tileMap.setCamera(this.roomX, this.roomY);
			} else {
				// Through nextStage, the diary opens straight away (state 8) and the player is not
				// moved.
				this.state = 8;
			}

			if (this.player.dead) {
				this.player.reset();
			}

			this.player.dead = false;
			this.player.action = 0;
			this.player.setFacing(2);
			this.player.slotDone = false;
			this.progress = 6;
			this.enemies[13].setPosition(this.enemySpawns[13][0], this.enemySpawns[13][1]);
			this.enemies[13].setFacing(0);
			this.enemies[13].state = 19;
			this.enemies[13].health = 1000;
			this.enemies[13].reset();
			this.enemies[14].setPosition(this.enemySpawns[14][0], this.enemySpawns[14][1]);
			this.enemies[14].setFacing(0);
			this.enemies[14].state = 19;
			this.enemies[14].health = 1000;
			this.enemies[14].reset();
			this.markerVisible = false;
			this.guard.setPosition(-100, -100);
			this.guard.phase = 15;
			this.guard.defeated = true;
			break;
		// Level 6 is the ending. level returns to 1, a final image is loaded if present, and a
		// fade leads to state 15.
		case 6:
			level = 1;
			this.warpX = -100;
			this.warpY = -100;

			try {
				this.splashImage = Image.createImage("/f");
			} catch (Exception ex) {
			}

			soundManager.seek(2);
			this.startFade(false);
			this.state = 9;
			this.nextState = 15;
			this.renderEnabled = true;
			break;
		// Level 7 marks every event shown except 11 and opens every door except 7 to 10. It reuses
		// prisoners 12 and 15 to 19 and guards 6 to 8 at the alternate spawn tables.
		case 7:
			for(int i = 0; i < this.shownEvents.length; ++i) {
				this.shownEvents[i] = true;
			}

			this.shownEvents[11] = false;
			Sprite.drawMode = 1;

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].setOpen(true);
			}

			this.doors[7].setOpen(false);
			this.doors[8].setOpen(false);
			this.doors[9].setOpen(false);
			this.doors[10].setOpen(false);
			this.doors[10].indicator.setState(0);
			this.doors[12].indicator.setState(2);

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].disabled = false;
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].hidden = false;
			}

			this.diary.loadDay(12);
			if (!restart) {
				this.player.slots[1] = false;
				this.player.slots[2] = false;
				this.player.slots[3] = false;
				this.player.setSlot(0);
				this.player.reset();
				this.player.setAnim(3);
				// On a fresh start the player stands outside door 7, using the door-warp offsets.
				this.warpX = this.doors[7].getX() + 10;
				this.warpY = this.doors[7].getY() + Door.getHeight() + 7;
				this.player.setPosition(this.warpX, this.warpY);
				this.tileMap.loadLevel(false);
				this.roomX = this.player.getX() / 176;
				this.roomY = this.player.getY() / 224;
				this.tileMap.setCamera(this.roomX, this.roomY);
			}

			this.guards[6].reset();
			this.guards[6].setHealth(140);
			this.guards[6].setPosition(this.altGuardSpawns[0][0], this.altGuardSpawns[0][1]);
			this.guards[6].setFacing(2);
			this.guards[7].reset();
			this.guards[7].setHealth(140);
			this.guards[7].setArmor(110);
			this.guards[7].setPosition(this.altGuardSpawns[1][0], this.altGuardSpawns[1][1]);
			this.guards[7].setFacing(2);
			this.guards[8].reset();
			this.guards[8].setHealth(200);
			this.guards[8].setArmor(300);
			this.guards[8].variant = 2;
			this.guards[8].setPosition(this.altGuardSpawns[2][0], this.altGuardSpawns[2][1]);
			this.enemies[12].setPosition(this.altEnemySpawns[0][0], this.altEnemySpawns[0][1]);
			this.enemies[12].setAnimation(0);
			this.enemies[12].setFacing(0);
			this.enemies[12].state = 16;
			this.enemies[12].health = 100;
			this.enemies[12].flags[1] = true;
			this.enemies[12].reset();
			this.enemies[15].setPosition(this.altEnemySpawns[1][0], this.altEnemySpawns[1][1]);
			this.enemies[15].setAnimation(0);
			this.enemies[15].setFacing(0);
			this.enemies[15].state = 16;
			this.enemies[15].health = 100;
			this.enemies[15].flags[1] = true;
			this.enemies[15].reset();
			this.enemies[16].setPosition(this.altEnemySpawns[2][0], this.altEnemySpawns[2][1]);
			this.enemies[16].setAnimation(0);
			this.enemies[16].setFacing(0);
			this.enemies[16].state = 16;
			this.enemies[16].health = 100;
			this.enemies[16].flags[1] = true;
			this.enemies[16].reset();
			this.enemies[17].setPosition(this.altEnemySpawns[3][0], this.altEnemySpawns[3][1]);
			this.enemies[17].setKind(1);
			this.enemies[17].setAnimation(0);
			this.enemies[17].setFacing(2);
			this.enemies[17].state = 12;
			this.enemies[17].dead = false;
			this.enemies[17].health = 30;
			this.enemies[17].reset();
			this.enemies[18].setPosition(this.altEnemySpawns[4][0], this.altEnemySpawns[4][1]);
			this.enemies[18].setKind(1);
			this.enemies[18].setAnimation(0);
			this.enemies[18].setFacing(2);
			this.enemies[18].state = 12;
			this.enemies[18].dead = false;
			this.enemies[18].health = 30;
			this.enemies[18].flags[1] = false;
			this.enemies[18].reset();
			this.enemies[19].setPosition(this.altEnemySpawns[5][0], this.altEnemySpawns[5][1]);
			this.enemies[19].setKind(1);
			this.enemies[19].setAnimation(0);
			this.enemies[19].setFacing(2);
			this.enemies[19].state = 12;
			this.enemies[19].dead = false;
			this.enemies[19].health = 30;
			this.enemies[19].flags[1] = false;
			this.enemies[19].reset();
			this.guard.setPosition(-100, -100);
			if (this.player.dead) {
				this.player.reset();
			}

			this.player.dead = false;
			this.player.action = 0;
			this.player.setFacing(0);
			this.player.slotDone = false;
			this.progress = 100;
			this.marker.setPos(this.markerPos[0], this.markerPos[1]);
			this.markerVisible = false;
			if (this.stage == null) {
				this.stage = new Stage();
			}

			this.stage.placeAt(this.stagePos[0], this.stagePos[1]);
			break;
		default:
			break;
		}

		this.stageReady = true;
	}

	/**
	 * Runs one frame of logic: input first, then the work of the current state. Gameplay (state 2)
	 * runs in a fixed order: prisoners, guards, gate, stage and doctor, player input and attacks,
	 * collision and pickups, room scrolling, then story triggers. Changes made earlier in a frame
	 * are therefore seen by the checks that come after them.
	 */
	public final void update() {
		this.handleInput();
		switch(this.state) {
		case -4:
			// One second after the first splash is drawn, the second image is loaded and state -3
			// redraws it. Two seconds after that redraw, the screen goes black (state -2) and then
			// on to the menu.
			if (System.currentTimeMillis() - this.splashTime > 1000L && !this.splashShown) {
				try {
					this.splashImage = Image.createImage("/fmk");
					this.splashShown = true;
					this.state = -3;
				} catch (Exception ex) {
				}
			} else if (System.currentTimeMillis() - this.splashTime > 2000L && this.splashShown) {
				this.state = -2;
			}

			return;
		case -3:
			// Each update in state -3 restarts the timer, so the delays count from the frame
			// render() actually drew; render() then moves to state -4.
			this.renderEnabled = true;
			this.splashTime = System.currentTimeMillis();
			return;
		case -2:
			this.renderEnabled = true;
			return;
		case -1:
			// resources are loaded in the background while the progress bar is drawn
			Thread loader = new Thread() {
				// Collects garbage and sleeps 30 ms between loading steps, which gives render()
				// time to show each new bar length.
				private void gcAndPause() {
					try {
						System.gc();
						sleep(30L);
					} catch (Exception ex) {
					}

				}

				public final void run() {
					GameScreen.this.loadProgress = 0;

					try {
						GameScreen.this.weaponImage = Image.createImage("/weapon.png");
					} catch (Exception ex) {
					}

					GameScreen.this.loadProgress = 30;
					gcAndPause();
					GameScreen.soundManager = new VibrationController();
					GameScreen.soundManager.start();
					GameScreen.this.loadProgress = 40;
					gcAndPause();
					GameScreen.this.loadProgress = 60;
					gcAndPause();
					GameScreen.this.diary = new Diary();
					GameScreen.this.loadProgress = 70;
					gcAndPause();
					GameScreen.this.player = new Player2();
					GameScreen.this.loadProgress = 80;
					gcAndPause();
					// initStage needs both the player and the diary, so it runs last.
					GameScreen.this.initStage();
					GameScreen.this.loadProgress = 100;

					// Waits 30 ms at a time until the sound controller reports ready, then shows
					// the menu (state 5).
					do {
						gcAndPause();
					} while(!GameScreen.soundManager.ready);

					GameScreen.this.state = 5;
					GameScreen.this.menu.confirm();
					GameScreen.this.loadProgress = 0;
				}
			};
			loader.start();
			// State 0 draws the loading bar while the thread runs. The thread itself moves to
			// state 5 when it is done, so this branch starts it only once.
			this.state = 0;
			return;
		case 0:
			this.renderEnabled = true;
			return;
		case 2:
			// Gameplay is frozen while a fade runs.
			if (this.fading) {
				return;
			}

			for(int i = 0; i < this.enemyCount; ++i) {
				// Prisoners receive the player's probe point (x+5, y-47), the same offsets the
				// door check and the targeting use.
				this.enemies[i].update(this.roomX, this.roomY, this.player.getX() + 5, this.player.getY() - 47, this.player.dead, this.player.guarding);
				if (!this.player.dead && this.enemies[i].inView) {
					switch(this.enemies[i].state) {
					case 6:
						// On the frame a prisoner's attack animation reaches its hit frame, the
						// player loses Prisoner.damage[2], but only when the gap is over 20 px. A
						// guarding player is hit only when nextInt() % 3 == 1, about one time in
						// six, since negative remainders also occur.
						if (this.enemies[i].animTime == Prisoner.attackFrames[this.enemies[i].getKind()] && Math.abs(this.player.getX() - this.enemies[i].getX()) > 20 && (!this.player.guarding || this.rand.nextInt() % 3 == 1)) {
							this.player.takeDamage(Prisoner.damage[2], true);
							this.player.clearStartTime();
						}
						break;
					case 13:
						// At a prisoner's hurt frame the player takes 5, unless the player is
						// guarding against an unflipped prisoner. While countingHits is on, the
						// fourth such frame also zeroes waitTicks, so dialog 1 returns once the
						// counter climbs past 30 again, about 31 frames later.
						if (this.enemies[i].animTime == Prisoner.hurtFrames[this.enemies[i].getKind()]) {
							if (this.countingHits) {
								++this.hitCount;
								if (this.hitCount == 4) {
									this.enemies[3].state = 17;
									this.enemies[5].state = 17;
									this.countingHits = false;
									this.shownEvents[1] = false;
									this.waitTicks = 0;
								}
							}

							if (!this.player.guarding || this.enemies[i].flipped) {
								this.player.takeDamage(5, false);
							}
						}
						break;
					default:
						break;
					}
				}

				// Prisoner 10 reaching state -1 ends level 3. nextStage raises level at once, so
				// this fires only one time.
				if (i == 10 && this.enemies[i].state == -1 && level == 3) {
					this.nextStage();
				}
			}

			for(int i = 0; i < this.spawnCount; ++i) {
				this.guards[i].update(this.roomX, this.roomY, this.player.getX(), this.player.dead);
				// Guards hit at stateTimer 2 of phase 13 wherever they are, or of phase 20 or 22
				// while on screen. The damage is Guard.damage[1] for variant 1 and Guard.damage[2]
				// otherwise, and it lands only past 20 px.
				if ((this.guards[i].phase == 13 || this.guards[i].phase == 22 && this.guards[i].inView || this.guards[i].phase == 20 && this.guards[i].inView) && this.guards[i].stateTimer == 2) {
					// The break here ends the whole guard loop, so guards after index i are not
					// updated on a frame when a block succeeds. Guard 0 uses the % 2 == 1 test, so
					// a block holds only about one time in four. The other guards use % 3 != 1, so
					// the block holds about five times in six.
					if (this.player.guarding && (i != 0 ? this.rand.nextInt() % 3 != 1 : this.rand.nextInt() % 2 == 1)) {
						break;
					}

					if (Math.abs(this.player.getX() - this.guards[i].getX()) > 20) {
						this.player.takeDamage(this.guards[i].variant == 1 ? Guard.damage[1] : Guard.damage[2], true);
						this.player.clearStartTime();
					}
				}

				// On level 5, guard 1 running out of health opens dialog 18 once; event flag 13
				// prevents a repeat.
				if (i == 1 && !this.shownEvents[13] && this.guards[i].getHealth() <= 0 && level == 5) {
					this.shownEvents[13] = true;
					this.dialogBox.selectItem(18);
					this.state = 6;
					this.dialogId = 18;
				}

				// Level 5 ends when guard 0 reaches phase 15. Diary day 11 loads with its first
				// mark, doors 26 to 28 open, and drawMode 1 brings the dark props back.
				if (i == 0 && this.guards[i].phase == 15 && level == 5) {
					this.diary.loadDay(11);
					this.diary.setMark(0, 1);
					this.state = 8;
					this.renderEnabled = true;
					this.doors[26].setOpen(true);
					this.doors[27].setOpen(true);
					this.doors[28].setOpen(true);
					this.doors[28].indicator.setState(2);
					Sprite.drawMode = 1;
				}
			}

			// The single guard is updated only on level 2, while the gate is updated on every
			// level.
			if (level == 2) {
				this.guard.update(this.roomX, this.roomY, this.player.getX(), this.player.dead);
			}

			this.gate.update(this.roomX, this.roomY, this.player.getX() + 5, this.player.dead);
			if (level == 4 || level == 7) {
				this.stage.update(this.roomX, this.roomY, this.player.getX() + 5, this.player.getY() - 47, this.player.dead, this.player.guarding);
				// The stage mode decides the damage. In mode 3 an attack hit deals 40 but is
				// skipped when nextInt() % 4 == 0, about one time in four. Mode 7 deals 200 on the
				// same hit frame, and mode 4 deals 200 at the hurt frame.
				switch(this.stage.mode) {
				case 3:
				case 7:
					if (this.stage.prisoner.state == 6 && this.stage.prisoner.animTime == Prisoner.attackFrames[this.stage.prisoner.getKind()] && Math.abs(this.player.getX() - this.stage.prisoner.getX()) > 20) {
						if (this.stage.mode == 3) {
							if (this.rand.nextInt() % 4 == 0) {
								break;
							}

							this.player.takeDamage(40, true);
						} else {
							this.player.takeDamage(200, true);
						}

						this.player.clearStartTime();
					}
					break;
				case 4:
					if (this.stage.prisoner.state == 13 && this.stage.prisoner.animTime == Prisoner.hurtFrames[this.stage.prisoner.getKind()]) {
						this.player.takeDamage(200, false);
					}
					break;
				case 5:
					// Mode 5 completes the stage at animation time 7. On level 4 it sets diary
					// mark 1 and may end the level; on level 7 it sets mark 2. With subState 4,
					// dialog 20 follows, and when it finishes cutscene 4 starts.
					if (this.stage.prisoner.animTime == 7) {
						if (level != 7) {
							this.diary.setMark(1, 1);
							if (this.diary.isAllMarked()) {
								this.nextStage();
							}
						} else {
							this.diary.setMark(2, 1);
						}

						if (this.stage.subState == 4) {
							this.dialogBox.selectItem(20);
							this.dialogId = 20;
							this.state = 6;
						}
					}
					break;
				default:
					break;
				}

				if (level == 4) {
					this.doctor.update(this.roomX, this.roomY, this.player.getX() + 5, this.player.dead);
					// The doctor's phase-3 hit lands at elapsed 4, and only when the player's
					// centre is at or left of the doctor's x. Phase 4 at elapsed 1 sets slotDone;
					// if mark 3 is still 0, it sets it to -1 and checks whether the level is
					// complete.
					if (this.doctor.phase == 3 && this.player.getX() + this.player.getWidth() / 2 <= this.doctor.getX() && this.doctor.elapsed == 4) {
						this.player.takeDamage(40, true);
					}

					if (this.doctor.phase == 4 && this.doctor.elapsed == 1) {
						this.player.slotDone = true;
						if (Math.abs(this.diary.getMark(3)) == 0) {
							this.diary.setMark(3, -1);
							if (this.diary.isAllMarked()) {
								this.nextStage();
							}
						}
					}
				}
			}

			// Holding weapon slot 2 or 3 alarms every visible, living prisoner that is in state 0,
			// 16 or 17, switching it to state 12.
			if (this.player.getSlot() == 2 || this.player.getSlot() == 3) {
				for(int i = 0; i < this.enemyCount; ++i) {
					if (this.enemies[i].inView && !this.enemies[i].dead && (this.enemies[i].state == 0 || this.enemies[i].state == 16 || this.enemies[i].state == 17) && this.enemies[i].state != 19 && this.enemies[i].state != 20) {
						this.enemies[i].state = 12;
					}
				}
			}

			// The player consumes the pending key here; a true result means the key was used.
			if (this.player.handleKey(this.key)) {
				this.key = -16;
			}

			if (this.player.action == -1) {
				// While the player's action is -1, the level restarts through state 3 four seconds
				// after player.getStartTime().
				if (System.currentTimeMillis() - this.player.getStartTime() > 4000L) {
					this.state = 3;
					this.stageReady = false;
				}
			} else {
				switch(this.player.action) {
				case 6:
				case 16:
					// Actions 6 and 16 set a visible gate to phase 1 at animation tick 1. At tick
					// 2 they hit the nearest target in the facing direction, whatever its
					// distance.
					if (this.player.animTick == 1 && this.gate.visible) {
						this.gate.phase = 1;
					}

					if (this.player.animTick == 2) {
						// pick the nearest target in front of the player
						int target = -1;
						int distance = -1;
						int targetType = -1;

						// Facing 2 looks left: a target qualifies when x+5 minus its centre (its
						// x+6) is positive. Example: a player at 200 gives 205, and prisoners at
						// 150 and 180 give 49 and 19, so the one at 180 wins. Every candidate must
						// also be within 50 px vertically of the player's top.
						for(int i = 0; i < this.enemyCount; ++i) {
							if (this.enemies[i].state != 19 && this.enemies[i].state != 20 && this.enemies[i].state != 14 && !this.enemies[i].dead && this.enemies[i].inView && Math.abs(this.player.getY() - 47 - this.enemies[i].getY()) < 50) {
								if (this.player.getFacing() == 2) {
									int dx;
									if ((dx = this.player.getX() + 5 - (this.enemies[i].getX() + 6)) > 0 && (distance < 0 || distance > dx)) {
										distance = dx;
										target = i;
										targetType = 0;
									}
								} else {
									int dx;
									if ((dx = this.player.getX() + 5 - (this.enemies[i].getX() + 6)) < 0 && (distance < 0 || distance > Math.abs(dx))) {
										distance = Math.abs(dx);
										target = i;
										targetType = 0;
									}
								}
							}
						}

						// The stage and the doctor compete by distance but leave target untouched,
						// because their damage cases below need no index.
						if ((level == 4 || level == 7) && !this.stage.ended && this.stage.visible && Math.abs(this.player.getY() - 47 - this.stage.getY()) < 50) {
							if (this.player.getFacing() == 2) {
								int dx;
								if ((dx = this.player.getX() + 5 - (this.stage.getX() + 6)) > 0 && (distance < 0 || distance > dx)) {
									distance = dx;
									targetType = 1;
								}
							} else {
								int dx;
								if ((dx = this.player.getX() + 5 - (this.stage.getX() + 6)) < 0 && (distance < 0 || distance > Math.abs(dx))) {
									distance = Math.abs(dx);
									targetType = 1;
								}
							}
						}

						if (level == 4 && !this.doctor.dead && this.doctor.visible && Math.abs(this.player.getY() - 47 - this.doctor.getY()) < 50) {
							if (this.player.getFacing() == 2) {
								int dx;
								if ((dx = this.player.getX() + 5 - (this.doctor.getX() + 6)) > 0 && (distance < 0 || distance > dx)) {
									distance = dx;
									targetType = 2;
								}
							} else {
								int dx;
								if ((dx = this.player.getX() + 5 - (this.doctor.getX() + 6)) < 0 && (distance < 0 || distance > Math.abs(dx))) {
									distance = Math.abs(dx);
									targetType = 2;
								}
							}
						}

						for(int i = 0; i < this.spawnCount; ++i) {
							// Guards 0 and 1 cannot be targeted in phases 17 and 18. Guard 1 also
							// cannot be targeted in later phases while the player is guarding.
							// Defeated, off-screen and phase-14 guards are skipped.
							if (!this.guards[i].defeated && this.guards[i].inView && this.guards[i].phase != 14 && (!this.player.guarding || this.guards[i].phase < 17 || i != 1) && (this.guards[i].phase < 17 || this.guards[i].phase >= 19 || i != 1 && i != 0)) {
								if (this.player.getFacing() == 2) {
									int dx;
									if ((dx = this.player.getX() + 5 - (this.guards[i].getX() + 6)) > 0 && (distance < 0 || distance > dx)) {
										distance = dx;
										target = i;
										targetType = 3;
									}
								} else {
									int dx;
									if ((dx = this.player.getX() + 5 - (this.guards[i].getX() + 6)) < 0 && (distance < 0 || distance > Math.abs(dx))) {
										distance = Math.abs(dx);
										target = i;
										targetType = 3;
									}
								}
							}
						}

						switch(targetType) {
						case 0:
							if (target > -1) {
								// A shot deals 40 with slot 2 and 100 with any other slot.
								// updateHead(true) is called once health reaches zero or less, and
								// updateBody(true) is called on every hit.
								this.enemies[target].health -= this.player.getSlot() == 2 ? 40 : 100;
								if (this.enemies[target].health <= 0) {
									this.enemies[target].updateHead(true);
								}

								this.enemies[target].alternate = true;
								this.enemies[target].updateBody(true);
							}
							break;
						case 1:
							this.stage.health -= this.player.getSlot() == 2 ? 40 : 100;
							if (this.stage.health <= 0) {
								this.stage.prisoner.updateHead(true);
							}

							this.stage.prisoner.alternate = true;
							this.stage.showBubble((byte)0);
							break;
						case 2:
							this.doctor.health -= this.player.getSlot() == 2 ? 40 : 100;
							this.doctor.updateBubble(true);
							break;
						case 3:
							// A guard in phase 18 is hit only when nextInt() % 3 == 1, about one
							// shot in six.
							if (target > -1 && (this.guards[target].phase != 18 || this.rand.nextInt() % 3 == 1)) {
								this.guards[target].takeDamage(this.player.getSlot() == 2 ? 40 : 100);
								if (this.guards[target].getHealth() <= 0) {
									this.guards[target].placeLabel(true);
								}

								this.guards[target].placeBubble(true);
							}
							break;
						default:
							break;
						}
					}
					break;
				case 9:
					// Action 9 is resolved at animation tick 3 and deals 10 damage; action 11
					// below deals 5. Without slot 2 or 3, the gate opens only if the 10-px strip
					// in front of the player touches its 17x48 box. With either slot it opens from
					// anywhere on screen.
					if (this.player.animTick == 3) {
						if (this.gate.visible) {
							if (!this.player.slots[2] && !this.player.slots[3]) {
								if (this.player.getFacing() == 2 ? Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.gate.getX(), this.gate.getY(), 17, 48) : Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY() - 47, 10, 47, this.gate.getX(), this.gate.getY(), 17, 48)) {
									this.gate.phase = 1;
								}
							} else {
								this.gate.phase = 1;
							}
						}

						// Every swing alerts all visible living prisoners except those in states
						// 14, 19 and 20.
						for(int i = 0; i < this.enemyCount; ++i) {
							if (this.enemies[i].inView && !this.enemies[i].dead && this.enemies[i].state != 19 && this.enemies[i].state != 20 && this.enemies[i].state != 14) {
								this.enemies[i].state = 12;
							}
						}

						// Bringing the level-2 guard to zero health sets phase 14, completes diary
						// mark 0, sets slotDone and opens doors 2, 6, 7 and 8. Each labelled break
						// leaves early when the strip misses or the guard survives.
						guardHit:
						if (!this.guard.defeated && this.guard.inView && this.guard.phase != 14) {
							if (this.player.getFacing() == 2) {
								if (!Collision.intersects(this.player.getX() - 10, this.player.getY(), 10, 47, this.guard.getX(), this.guard.getY(), 14, 49)) {
									break guardHit;
								}

								this.guard.takeDamage(10);
								this.guard.placeBubble(false);
								if (this.guard.getHealth() > 0) {
									break guardHit;
								}
							} else {
								if (!Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY(), 10, 47, this.guard.getX(), this.guard.getY(), 14, 49)) {
									break guardHit;
								}

								this.guard.takeDamage(10);
								this.guard.placeBubble(false);
								if (this.guard.getHealth() > 0) {
									break guardHit;
								}
							}

							this.guard.phase = 14;
							this.diary.setMark(0, 1);
							this.guard.placeLabel(false);
							this.player.slotDone = true;
							this.doors[2].setOpen(true);
							this.doors[6].setOpen(true);
							this.doors[7].setOpen(true);
							this.doors[8].setOpen(true);
						}

						// On levels 4 and 7, an overlap with the stage prisoner takes the hit, and
						// no other prisoner is checked. Otherwise the first overlapping prisoner
						// takes the hit and the loop stops, so one swing damages one prisoner.
						boolean stageHit = (level == 4 || level == 7) && !this.stage.ended && this.stage.visible && this.stage.mode != 5 && Collision.intersects(this.player.getFacing() == 2 ? this.player.getX() - 10 : this.player.getX() + 11, this.player.getY() - 47, 10, 47, this.stage.getX(), this.stage.getY(), Prisoner.widths[this.stage.prisoner.getKind()], Prisoner.heights[this.stage.prisoner.getKind()]);
						if (!stageHit) {
							for(int i = 0; i < this.enemyCount; ++i) {
								if (!this.enemies[i].dead && this.enemies[i].inView && this.enemies[i].state != 14) {
									if (this.player.getFacing() == 2) {
										if (Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(), Prisoner.widths[this.enemies[i].getKind()], Prisoner.heights[this.enemies[i].getKind()])) {
											this.enemies[i].health -= 10;
											this.enemies[i].alternate = false;
											this.enemies[i].updateBody(false);
											if (this.enemies[i].health <= 0) {
												this.enemies[i].updateHead(false);
											}

											soundManager.seek(12);
											// Killing prisoner 10 fills diary marks 0 and 1, plus
											// mark 2; on diary day 8 it sets mark 2 to -1 and mark
											// 3 to 1 instead. It then grants weapon slot 2 and
											// sets progress 4.
											if (i == 10 && this.enemies[i].health <= 0) {
												this.diary.setMark(0, 1);
												this.diary.setMark(1, 1);
												if (this.diary.getDay() == 8) {
													this.diary.setMark(2, -1);
													this.diary.setMark(3, 1);
												} else {
													this.diary.setMark(2, 1);
												}

												this.player.slotDone = true;
												this.player.slots[2] = true;
												this.player.setSlot(2);
												this.player.setAnim(0);
												this.progress = 4;
											}
											break;
										}
									} else if (Collision.intersects(this.player.getX() + 11, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(), Prisoner.widths[this.enemies[i].getKind()], Prisoner.heights[this.enemies[i].getKind()])) {
										this.enemies[i].health -= 10;
										this.enemies[i].alternate = false;
										this.enemies[i].updateBody(false);
										if (this.enemies[i].health <= 0) {
											this.enemies[i].updateHead(false);
										}

										soundManager.seek(12);
										if (i == 10 && this.enemies[i].health <= 0) {
											this.diary.setMark(0, 1);
											this.diary.setMark(1, 1);
											if (this.diary.getDay() == 8) {
												this.diary.setMark(2, -1);
												this.diary.setMark(3, 1);
											} else {
												this.diary.setMark(2, 1);
											}

											this.player.slotDone = true;
											this.player.slots[2] = true;
											this.player.setSlot(2);
											this.player.setAnim(0);
											this.progress = 4;
										}
										break;
									}
								}
							}
						} else {
							this.stage.health -= 10;
							this.stage.prisoner.alternate = false;
							this.stage.showBubble((byte)1);
							if (this.stage.health <= 0) {
								this.stage.prisoner.updateHead(false);
							}

							soundManager.seek(12);
						}
					}
					break;
				case 11:
					// This swing mirrors action 9 with 5 damage and sound 13. It skips updateBody
					// and updateHead on prisoners, placeBubble and placeLabel on the guard, and
					// the stage prisoner check.
					if (this.player.animTick == 3) {
						if (this.gate.visible) {
							if (!this.player.slots[2] && !this.player.slots[3]) {
								if (this.player.getFacing() == 2 ? Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.gate.getX(), this.gate.getY(), 17, 48) : Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY() - 47, 10, 47, this.gate.getX(), this.gate.getY(), 17, 48)) {
									this.gate.phase = 1;
								}
							} else {
								this.gate.phase = 1;
							}
						}

						guardHit:
						if (!this.guard.defeated && this.guard.inView && this.guard.phase != 14) {
							if (this.player.getFacing() == 2) {
								if (!Collision.intersects(this.player.getX() - 10, this.player.getY(), 10, 47, this.guard.getX(), this.guard.getY(), 14, 49)) {
									break guardHit;
								}

								this.guard.takeDamage(5);
								if (this.guard.getHealth() > 0) {
									break guardHit;
								}
							} else {
								if (!Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY(), 10, 47, this.guard.getX(), this.guard.getY(), 14, 49)) {
									break guardHit;
								}

								this.guard.takeDamage(5);
								if (this.guard.getHealth() > 0) {
									break guardHit;
								}
							}

							this.diary.setMark(0, 1);
							this.guard.phase = 14;
							this.player.slotDone = true;
							this.doors[2].setOpen(true);
							this.doors[6].setOpen(true);
							this.doors[7].setOpen(true);
							this.doors[8].setOpen(true);
						}

						for(int i = 0; i < this.enemyCount; ++i) {
							if (this.enemies[i].inView && !this.enemies[i].dead && this.enemies[i].state != 14 && this.enemies[i].state != 19 && this.enemies[i].state != 20) {
								this.enemies[i].state = 12;
							}
						}

						for(int i = 0; i < this.enemyCount; ++i) {
							if (!this.enemies[i].dead && this.enemies[i].inView && this.enemies[i].state != 14) {
								if (this.player.getFacing() == 2) {
									if (Collision.intersects(this.player.getX() - 10, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(), Prisoner.widths[this.enemies[i].getKind()], Prisoner.heights[this.enemies[i].getKind()])) {
										this.enemies[i].health -= 5;
										this.enemies[i].alternate = false;
										soundManager.seek(13);
										if (i == 10 && this.enemies[i].health <= 0) {
											this.diary.setMark(0, 1);
											this.diary.setMark(1, 1);
											if (this.diary.getDay() == 8) {
												this.diary.setMark(2, -1);
												this.diary.setMark(3, 1);
											} else {
												this.diary.setMark(2, 1);
											}

											this.player.slotDone = true;
											this.player.slots[2] = true;
											this.player.setSlot(2);
											this.player.setAnim(0);
											this.progress = 4;
										}
										break;
									}
								} else if (Collision.intersects(this.player.getX() + 11, this.player.getY() - 47, 10, 47, this.enemies[i].getX(), this.enemies[i].getY(), Prisoner.widths[this.enemies[i].getKind()], Prisoner.heights[this.enemies[i].getKind()])) {
									this.enemies[i].health -= 5;
									this.enemies[i].alternate = false;
									soundManager.seek(13);
									if (i == 10 && this.enemies[i].health <= 0) {
										this.diary.setMark(0, 1);
										this.diary.setMark(1, 1);
										if (this.diary.getDay() == 8) {
											this.diary.setMark(2, -1);
											this.diary.setMark(3, 1);
										} else {
											this.diary.setMark(2, 1);
										}

										this.player.slotDone = true;
										this.player.slots[2] = true;
										this.player.setSlot(2);
										this.player.setAnim(0);
										this.progress = 4;
									}
									break;
								}
							}
						}
					}
					break;
				default:
					break;
				}
			}

			// A visible gate deals 120 damage on elapsed frame 5 of phase 3.
			if (this.gate.visible && this.gate.phase == 3 && this.gate.elapsed == 5) {
				this.player.takeDamage(120, true);
				this.player.clearStartTime();
			}

			// checkCollision returns 0 for free movement, 1 when blocked on the right and 2 when
			// blocked on the left. Any other value leaves the previous flags as they were.
			switch(this.tileMap.checkCollision(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight())) {
			case 0:
				this.player.canMoveLeft = true;
				this.player.canMoveRight = true;
				break;
			case 1:
				this.player.canMoveLeft = true;
				this.player.canMoveRight = false;
				break;
			case 2:
				this.player.canMoveLeft = false;
				this.player.canMoveRight = true;
				break;
			default:
				break;
			}

			// Barrier probes are 4-px strips beside the player, and touching one overrides the
			// tile-map flags set above. If both sides touch, the left-side check runs last and
			// wins.
			for(int i = 0; i < this.barrierCount; ++i) {
				if (this.barriers[i].inView) {
					if (Collision.intersects(this.player.getX() + this.player.getWidth(), this.player.getY() - 47, 4, this.player.getHeight(), this.barriers[i].getPosX(), this.barriers[i].getPosY(), 28, 39)) {
						this.player.canMoveLeft = true;
						this.player.canMoveRight = false;
					}

					if (Collision.intersects(this.player.getX() - 4, this.player.getY() - 47, 4, this.player.getHeight(), this.barriers[i].getPosX(), this.barriers[i].getPosY(), 28, 39)) {
						this.player.canMoveLeft = false;
						this.player.canMoveRight = true;
					}
				}
			}

			for(int i = 0; i < this.cacheCount; ++i) {
				// Caches, medkits and ammo build their pickup box from the player's own y and
				// height, so only horizontal overlap matters.
				if (this.caches[i].inView && this.caches[i].flipped && !this.caches[i].done && Collision.intersects(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight(), this.caches[i].getPosX(), this.player.getY(), 15, this.player.getHeight())) {
					if (i == 0) {
						this.player.setHp(this.player.getMaxHp());
					} else if (i == 1) {
						this.player.slots[3] = true;
						this.player.setSlot(3);
					} else if (i == 2) {
						this.player.resetEnergy(150);
					} else {
						// Caches with index 3 or higher are skipped and never marked done.
						continue;
					}

					this.caches[i].done = true;
					soundManager.seek(10);
				}
			}

			for(int i = 0; i < this.medkitCount; ++i) {
				// A medkit is used only when health is missing, and the heal is capped. Example:
				// hp 90 of 100 with a 30-point kit gives 120, so hp is set to 100.
				if (this.medkits[i].inView && !this.medkits[i].disabled && Collision.intersects(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight(), this.medkits[i].getPosX(), this.player.getY(), Sprite.frameWidths[0], this.player.getHeight()) && this.player.getHp() < this.player.getMaxHp()) {
					// medkits 0 and 2 can be used again
					if ("02".indexOf(Integer.toString(i)) == -1) {
						this.medkits[i].disabled = true;
					}

					soundManager.seek(10);
					if (this.player.getHp() + Sprite.healAmounts[this.medkits[i].variant] < this.player.getMaxHp()) {
						this.player.setHp(this.player.getHp() + Sprite.healAmounts[this.medkits[i].variant]);
					} else {
						this.player.setHp(this.player.getMaxHp());
					}
				}
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				// Ammo is taken only when energy is below base energy. It adds 100, capped at base
				// energy: with base 150, an energy of 30 becomes 130 and 80 becomes 150.
				if (this.ammoPacks[i].inView && !this.ammoPacks[i].hidden && Collision.intersects(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight(), this.ammoPacks[i].getPosX(), this.player.getY(), 13, this.player.getHeight()) && this.player.getEnergy() < this.player.getBaseEnergy()) {
					this.ammoPacks[i].hidden = true;
					soundManager.seek(10);
					if (this.player.getEnergy() + 100 < this.player.getBaseEnergy()) {
						this.player.setEnergy(this.player.getEnergy() + 100);
					} else {
						this.player.setEnergy(this.player.getBaseEnergy());
					}
				}
			}

			// Right-edge room change: with roomX 0, x+11 in 177 to 181 (x from 166 to 170) moves
			// to roomX 1 and sets x to 183. This happens only while the map extends past the
			// current room.
			if (this.player.getX() + 11 > this.roomX * 176 + this.getWidth() && this.player.getX() + 11 <= 5 + this.roomX * 176 + this.getWidth() && this.getWidth() * (this.roomX + 1) < this.tileMap.getPixelWidth()) {
				++this.roomX;
				this.player.setX(7 + this.roomX * 176);
				this.tileMap.setCamera(this.roomX, this.roomY);
			}

			// Room scrolling to the left, which mirrors the right-hand case. Example with roomX 1:
			// x in 176..180 switches to roomX 0 and puts the player at x = (0+1)*176 - 12 = 164.
			// That position sits outside the right-edge window, so the two checks cannot bounce
			// the player back and forth.
			if (this.player.getX() < 5 + this.roomX * 176 && this.player.getX() >= this.roomX * 176 && this.roomX > 0) {
				--this.roomX;
				this.player.setX((this.roomX + 1) * 176 - 11 - 1);
				this.tileMap.setCamera(this.roomX, this.roomY);
			}

			if (level == 2) {
				// Later assignments override earlier ones, so the guard's phase works out as
				// follows. If the player faces 2, it is 12; otherwise a signed gap (player x minus
				// guard x) under 20 gives 0, over 40 gives 1, and 20 to 40 keeps the current
				// phase. The first test (gap under 5) is always overridden.
				if (this.shownEvents[3] && this.guard.inView && this.roomY == 1 && !this.guard.defeated && !this.player.dead && this.guard.phase != 14 && this.guard.phase != 16) {
					if (!this.guard.attacking) {
						if (this.player.getX() - this.guard.getX() < 5) {
							this.guard.phase = 12;
						}

						this.guard.setFacing(this.player.getX() < this.guard.getX() ? 2 : 0);
						if (this.player.getX() - this.guard.getX() > 40) {
							this.guard.phase = 1;
						}

						if (this.player.getX() - this.guard.getX() < 20) {
							this.guard.phase = 0;
						}

						if (this.player.getFacing() == 2) {
							this.guard.phase = 12;
						}
					} else if (this.guard.phase == 13) {
						this.guard.setFacing(this.player.getX() < this.guard.getX() ? 2 : 0);
						if (this.guard.stateTimer == 2 && Math.abs(this.player.getX() - this.guard.getX()) > 20) {
							this.player.takeDamage(Guard.damage[1], true);
							this.player.clearStartTime();
						}
					}
				}

				if (this.guard.phase == 15) {
					this.state = 8;
				}
			}

			// Each story trigger fires a dialog once: it sets its shownEvents flag, selects a
			// dialog item, stores dialogId and switches to state 6, where update() routes the
			// answer.
			if (this.player.getX() > this.triggerX[0] && !this.shownEvents[0] && this.roomY == 0 && !this.enemies[0].dead) {
				this.shownEvents[0] = true;
				this.dialogBox.selectItem(0);
				this.state = 6;
				this.dialogId = 0;
			}

			// Dialog 1 waits until waitTicks exceeds 30. The counter also grows while the player
			// is outside the window and the dialog is unshown.
			if (this.player.getX() > this.triggerX[1] && this.player.getX() < this.triggerX[2] && !this.shownEvents[1] && this.roomY == 0) {
				if (this.waitTicks > 30) {
					this.shownEvents[1] = true;
					this.dialogBox.selectItem(1);
					this.state = 6;
					this.dialogId = 1;
				} else {
					++this.waitTicks;
				}
			} else if (!this.shownEvents[1]) {
				++this.waitTicks;
			}

			if (this.player.getX() > this.triggerX[1] && this.player.getX() < this.triggerX[2] && this.shownEvents[1] && !this.shownEvents[7] && this.roomY == 0 && this.progress == 3) {
				if (this.waitTicks > 30) {
					this.shownEvents[7] = true;
					this.dialogBox.selectItem(6);
					this.state = 6;
					this.dialogId = 6;
				} else {
					++this.waitTicks;
				}
			}

			// Event 10 is re-armed every frame while progress is 4 and the gate is hidden, so
			// dialog 13 can come up again.
			if (this.progress == 4 && !this.gate.visible) {
				this.shownEvents[10] = false;
			}

			if (this.player.getX() > this.triggerX[1] && this.player.getX() < this.triggerX[2] && this.shownEvents[1] && this.shownEvents[7] && !this.shownEvents[10] && this.roomY == 0 && (this.progress == 5 || this.progress == 4)) {
				this.shownEvents[10] = true;
				if (this.progress == 5) {
					this.dialogBox.selectItem(12);
					this.state = 6;
					this.dialogId = 12;
				} else {
					this.dialogBox.selectItem(13);
					this.state = 6;
					this.dialogId = 13;
				}
			}

			if (this.player.getX() > this.triggerX[3] && this.player.getX() < this.triggerX[4] && !this.shownEvents[9] && this.roomY == 0 && this.progress == 3) {
				this.shownEvents[9] = true;
				this.dialogBox.selectItem(9);
				this.state = 6;
				this.dialogId = 9;
			}

			// Cutscene 1 starts when doors 4 and 5 are both open, slotDone is set, and the player
			// is between triggerX[5] and triggerX[6] on room row 0.
			if (this.player.getX() > this.triggerX[5] && this.player.getX() < this.triggerX[6] && !this.shownEvents[6] && this.roomY == 0 && this.player.slotDone && this.doors[4].isOpen() && this.doors[5].isOpen()) {
				this.shownEvents[6] = true;
				this.player.slotDone = false;
				this.cutscene = 1;
				this.state = 11;
			}

			if (this.player.getX() > this.triggerX[7] && this.player.getX() < this.triggerX[8] && !this.shownEvents[3] && !this.guard.defeated) {
				this.shownEvents[3] = true;
				this.dialogBox.selectItem(3);
				this.state = 6;
				this.dialogId = 3;
			}

			// Dialog 4 waits until the fade has reached 100, so it does not open in the middle of
			// a door warp into the room.
			if (!this.shownEvents[4] && this.player.getX() > this.doors[1].getX() && this.player.getX() < this.doors[1].getX() + Door.getWidth() && this.roomY == 1 && !this.guard.defeated && this.fadeProgress >= 100) {
				this.shownEvents[4] = true;
				this.dialogBox.selectItem(4);
				this.state = 6;
				this.dialogId = 4;
			}

			if (!this.shownEvents[5] && this.player.getX() > this.triggerX[9] && this.player.getX() < this.triggerX[10] && this.roomY == 1 && !this.guard.defeated) {
				this.shownEvents[5] = true;
				this.dialogBox.selectItem(5);
				this.state = 6;
				this.dialogId = 5;
			}

			if (level == 5) {
				// On level 5 the dark props are switched off once the player enters triggerX[11]
				// to triggerX[12] on room row 4.
				if (this.player.getX() >= this.triggerX[11] && this.player.getX() <= this.triggerX[12] && Sprite.drawMode == 1 && this.roomY == 4) {
					Sprite.drawMode = 0;
				}

				// Entering room row 5 past x 176 opens dialog 19 and starts the boss sequence at
				// progress 7.
				if (!this.shownEvents[15] && this.player.getX() >= 176 && this.roomY == 5) {
					this.shownEvents[15] = true;
					this.dialogBox.selectItem(19);
					this.dialogId = 19;
					this.state = 6;
					this.progress = 7;
				}

				// The boss sequence takes one step per progress value. At 7, guard 2 is parked
				// once it walks (phase 1), and guard 0 passing both triggerX[13] and [14] starts
				// phase 22 with 2000/2000 (progress 8). Armor down to 500 sends it on, and passing
				// [15] and [16] gives phase 20 (9). Armor 0 gives 10000 health (10). Passing [17]
				// and [18] gives phase 21, opens doors 26 and 27 and sets 1000/1000 (11). Health 0
				// gives phase 14 and a one-second vibration (12).
				if (this.progress == 7) {
					if (this.guards[2].phase == 1) {
						this.guards[2].setPosition(-100, -100);
					}

					if (this.guards[0].phase == 1 && this.guards[0].getX() >= this.triggerX[13] && this.guards[0].getX() >= this.triggerX[14]) {
						this.guards[0].phase = 22;
						this.progress = 8;
						this.guards[0].setHealth(2000);
						this.guards[0].setArmor(2000);
					}
				}

				if (this.progress == 8) {
					if (this.guards[0].getArmor() <= 500) {
						this.guards[0].phase = 1;
						this.guards[0].setFacing(0);
					}

					if (this.guards[0].phase == 1 && this.guards[0].getX() >= this.triggerX[15] && this.guards[0].getX() >= this.triggerX[16]) {
						this.guards[0].phase = 20;
						this.progress = 9;
					}
				}

				if (this.progress == 9 && this.guards[0].getArmor() <= 0) {
					this.guards[0].phase = 1;
					this.guards[0].setFacing(0);
					this.guards[0].setHealth(10000);
					this.progress = 10;
				}

				if (this.progress == 10 && this.guards[0].phase == 1 && this.guards[0].getX() >= this.triggerX[17] && this.guards[0].getX() >= this.triggerX[18]) {
					this.guards[0].phase = 21;
					this.progress = 11;
					this.doors[26].setOpen(true);
					this.doors[27].setOpen(true);
					this.guards[0].setHealth(1000);
					this.guards[0].setArmor(1000);
				}

				if (this.progress == 11 && this.guards[0].getHealth() <= 0) {
					this.guards[0].phase = 14;
					this.progress = 12;
					VibrationController.vibrate(1000);
				}
			}

			if (level == 4 || level == 7) {
				// The x test holds for every x except exactly doors[11].x+10, so dialog 14 fires
				// on room row 2 while the stage is neither ready nor ended.
				if (!this.shownEvents[11] && (this.player.getX() > this.doors[11].getX() + 10 || this.player.getX() < this.doors[11].getX() + 10) && this.roomY == 2 && !this.stage.ready && !this.stage.ended) {
					this.shownEvents[11] = true;
					this.dialogBox.selectItem(14);
					this.state = 6;
					this.dialogId = 14;
				}

				// Stepping onto the marker, with x within markerPos[0] to markerPos[0]+10 on row
				// 2, hides it and gives back slot 2, which dialog 14 took away.
				if (this.markerVisible && this.player.getX() >= this.markerPos[0] && this.player.getX() <= this.markerPos[0] + 10 && this.roomY == 2) {
					this.markerVisible = false;
					this.player.slots[2] = true;
					this.player.setSlot(2);
				}

				// Dialog 16 fires between triggerX[19] and triggerX[20] on row 2 while the doctor
				// is alive.
				if (!this.shownEvents[12] && this.player.getX() > this.triggerX[19] && this.player.getX() <= this.triggerX[20] && this.roomY == 2 && !this.doctor.dead) {
					this.shownEvents[12] = true;
					this.dialogBox.selectItem(16);
					this.state = 6;
					this.dialogId = 16;
				}
			}

			// The first prisoner counts as handled once it is in state 15 and dead. The
			// level only advances when every diary mark for the day is set. Because this check
			// runs every frame, setMark must be safe to repeat.
			if (this.enemies[0].state == 15 && this.enemies[0].dead) {
				this.diary.setMark(0, 1);
				if (this.diary.isAllMarked()) {
					this.diary.loadDay(2);
					this.nextStage();
					this.state = 8;
				}
			}

			return;
		case 3:
			// State 3 runs setStage(false); render() then sees stageReady and switches to
			// gameplay.
			this.setStage(false);
			return;
		case 6:
			// dialogBox.handleKey returns a result code. Codes 1 to 5 only redraw, 6 runs the
			// follow-up for dialogId, and 7, 8 and 9 pick one of three branches per dialog.
			// Dialogs chain by setting a new dialogId, selecting its item and staying in state 6.
			switch(this.dialogBox.handleKey(this.key)) {
			case 1:
			case 2:
			case 3:
				this.renderEnabled = true;
				break;
			case 4:
			case 5:
				this.renderEnabled = true;
				break;
			case 6:
				this.renderEnabled = true;
				this.state = 2;
				// After dialog 0, prisoner 0 switches to state 12. After dialog 2, weapon slot 1
				// is granted, and diary mark 1 may finish the level. Dialog 3 warps the player
				// through door 0's pair and places the guard 20 px left of door 1's exit.
				if (this.dialogId == 0) {
					this.enemies[0].state = 12;
				} else if (this.dialogId == 2) {
					this.player.setSlot(1);
					this.player.slots[1] = true;
					this.diary.setMark(1, 1);
					if (this.diary.isAllMarked()) {
						this.nextStage();
						this.state = 8;
					}
				} else if (this.dialogId == 7) {
					this.dialogId = 6;
					this.dialogBox.selectItem(6);
					this.renderEnabled = true;
					this.state = 6;
				} else if (this.dialogId == 8) {
					this.renderEnabled = true;
					this.diary.loadDay(4);
					this.doors[0].setOpen(true);
					this.state = 8;
				} else if (this.dialogId == 10) {
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 11) {
					this.renderEnabled = true;
					this.diary.loadDay(8);
					this.state = 8;
				} else if (this.dialogId == 12) {
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 3) {
					this.warpX = this.doors[this.doors[0].getPairedDoor()].getX() + 10;
					this.warpY = this.doors[this.doors[0].getPairedDoor()].getY() + Door.getHeight() + 7;
					this.warpRoomX = this.doors[this.doors[0].getPairedDoor()].getX() / 176;
					this.warpRoomY = this.doors[this.doors[0].getPairedDoor()].getY() / 224;
					this.nextState = 2;
					this.state = 9;
					this.startFade(false);
					this.renderEnabled = true;
					this.guard.setPosition(this.doors[1].getX() - 20, this.doors[1].getY() + Door.getHeight() + 7);
					this.player.setFacing(0);
				} else if (this.dialogId == 5) {
					this.guard.phase = 12;
				} else if (this.dialogId == 15) {
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 17) {
					// Dialog 17 opens doors 16 and 17, sets slotDone and raises the maximum health
					// to 150.
					this.player.slotDone = true;
					this.doors[16].setOpen(true);
					this.doors[17].setOpen(true);
					this.player.setMaxHp(150, true);
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 20) {
					this.cutscene = 4;
					this.state = 11;
					this.player.action = 0;
					this.player.setAnim(0);
					this.renderEnabled = true;
				}
				break;
			case 7:
				// For dialog 1, branch 7 releases prisoners 3 and 5 without hit counting. For
				// dialog 14 it takes slot 2 away, reveals the marker, chains dialog 15 and
				// triggers the stage prisoner. For dialog 18 it drops guard 1's health to 0 and
				// opens doors 20, 21, 24 and 25.
				if (this.dialogId == 1) {
					this.enemies[3].state = 12;
					this.enemies[5].state = 12;
					this.countingHits = false;
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 6) {
					if (!this.enemies[3].dead) {
						this.enemies[3].state = 12;
					}

					if (!this.enemies[5].dead) {
						this.enemies[5].state = 12;
					}

					this.gate.phase = 1;
					this.renderEnabled = true;
					this.diary.loadDay(4);
					this.diary.setMark(1, -1);
					this.state = 2;
				} else if (this.dialogId == 9) {
					this.enemies[10].state = 12;
					this.renderEnabled = true;
					this.state = 2;
					this.progress = 4;
				} else if (this.dialogId == 13) {
					if (!this.enemies[3].dead) {
						this.enemies[3].state = 12;
					}

					if (!this.enemies[5].dead) {
						this.enemies[5].state = 12;
					}

					this.gate.phase = 1;
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 14) {
					this.player.slots[2] = false;
					this.player.setSlot(1);
					this.markerVisible = true;
					this.dialogId = 15;
					this.dialogBox.selectItem(15);
					this.renderEnabled = true;
					this.state = 6;
					this.stage.triggerPrisoner();
					this.stage.subState = 4;
					this.stage.setSpriteSet(3);
				} else if (this.dialogId == 16) {
					this.player.action = 6;
					this.state = 2;
					this.renderEnabled = true;
					this.diary.setMark(3, -1);
					if (this.diary.isAllMarked()) {
						this.nextStage();
					}
				} else if (this.dialogId == 18) {
					this.player.action = 6;
					this.player.setFacing(0);
					this.guards[1].phase = 0;
					this.guards[1].setHealth(0);
					this.diary.setMark(1, 1);
					this.doors[20].setOpen(true);
					this.doors[21].setOpen(true);
					this.doors[24].setOpen(true);
					this.doors[25].setOpen(true);
					this.caches[0].flipped = true;
					this.caches[1].flipped = true;
					this.state = 2;
					this.renderEnabled = true;
					this.diary.setMark(1, -1);
				} else if (this.dialogId == 19) {
					this.player.guarding = true;
					this.player.action = 6;
					this.player.setFacing(0);
					this.guards[0].phase = 1;
					this.guards[0].setFacing(0);
					this.guards[2].phase = 12;
					this.guards[3].phase = 12;
					this.state = 2;
					this.renderEnabled = true;
				}
				break;
			case 8:
				// For dialog 1, branch 8 releases the same pair with countingHits on, so four hurt
				// frames bring dialog 1 back.
				if (this.dialogId == 1) {
					this.enemies[3].state = 12;
					this.enemies[5].state = 12;
					this.countingHits = true;
					this.hitCount = 0;
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 6) {
					this.dialogId = 7;
					this.dialogBox.selectItem(7);
					this.renderEnabled = true;
					this.state = 6;
				} else if (this.dialogId == 9) {
					this.enemies[10].frameIndex = 0;
					this.enemies[10].state = 21;
					this.dialogId = 10;
					this.dialogBox.selectItem(10);
					this.renderEnabled = true;
					this.state = 6;
					this.progress = 4;
				} else if (this.dialogId == 13) {
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 14) {
					this.renderEnabled = true;
					this.stage.beginTimedState(4, 3);
					this.state = 2;
				} else if (this.dialogId == 16) {
					this.doctor.phase = 3;
					this.state = 2;
					this.renderEnabled = true;
				} else if (this.dialogId == 18) {
					// For dialog 18, branch 8 leads to cutscene 2, and branch 9 leads to cutscene
					// 3 after giving guard 1 1000 health.
					this.cutscene = 2;
					this.renderEnabled = true;
					this.state = 11;
				} else if (this.dialogId == 19) {
					this.player.setFacing(0);
					this.guards[0].phase = 1;
					this.guards[0].setFacing(0);
					this.guards[2].phase = 1;
					this.guards[2].setFacing(0);
					this.guards[3].phase = 12;
					this.state = 2;
					this.renderEnabled = true;
				}
				break;
			case 9:
				if (this.dialogId == 1) {
					this.dialogId = 2;
					this.dialogBox.selectItem(2);
					this.renderEnabled = true;
					this.state = 6;
				} else if (this.dialogId == 6) {
					this.dialogId = 8;
					this.dialogBox.selectItem(8);
					this.renderEnabled = true;
					this.state = 6;
					this.doors[0].setOpen(true);
					this.doors[1].setOpen(true);
					this.doors[9].setOpen(true);
					this.enemies[10].flags[1] = true;
				} else if (this.dialogId == 9) {
					this.dialogId = 11;
					this.dialogBox.selectItem(11);
					this.renderEnabled = true;
					this.state = 6;
					this.progress = 4;
				} else if (this.dialogId == 13) {
					if (!this.enemies[3].dead) {
						this.enemies[3].state = 12;
					}

					if (!this.enemies[5].dead) {
						this.enemies[5].state = 12;
					}

					this.gate.phase = 1;
					this.renderEnabled = true;
					this.state = 2;
				} else if (this.dialogId == 16) {
					this.dialogId = 17;
					this.dialogBox.selectItem(17);
					this.renderEnabled = true;
					this.state = 6;
					this.diary.setMark(3, 1);
					if (this.diary.isAllMarked()) {
						this.nextStage();
					}
				} else if (this.dialogId == 18) {
					this.player.slotDone = true;
					this.guards[1].phase = 0;
					this.guards[1].setHealth(1000);
					this.guards[1].setFacing(2);
					this.guards[1].phase = 1;
					this.diary.setMark(1, 1);
					this.doors[22].indicator.setState(2);
					this.doors[23].setOpen(true);
					this.caches[0].flipped = true;
					this.caches[1].flipped = true;
					this.state = 2;
					this.renderEnabled = true;
					this.cutscene = 3;
					this.renderEnabled = true;
					this.state = 11;
				} else if (this.dialogId == 19) {
					this.player.setFacing(0);
					this.guards[0].phase = 1;
					this.guards[0].setFacing(0);
					this.guards[2].phase = 12;
					this.guards[3].phase = 12;
					this.state = 2;
					this.renderEnabled = true;
				}
				break;
			default:
				break;
			}

			// Dialog keys act once: the pending key is cleared after every frame in state 6.
			this.key = -16;
			return;
		case 10:
			// State 10 plays the script chosen by cutscene and counts frames in cutsceneTicks.
			// Each script ends by queuing a state-9 fade back to gameplay or, for cutscene 1, by
			// calling nextStage.
			++this.cutsceneTicks;
			if (this.cutscene == 4) {
				// Cutscene 4 runs the stage with a dead dummy player until its subState reaches
				// -1. It then fades back to play at the player's current position.
				this.stage.update(this.roomX, this.roomY, 1, 1, true, false);
				if (this.stage.subState == -1) {
					this.warpRoomX = this.roomX;
					this.warpRoomY = this.roomY;
					this.warpX = this.player.getX();
					this.warpY = this.player.getY();
					this.startFade(false);
					this.state = 9;
					this.nextState = 2;
				}
				return;
			}

			if (this.cutscene == 3) {
				// Guard 1 only starts moving once the fade-in has completed.
				if (this.fadeProgress >= 100) {
					this.guards[1].update(this.roomX, this.roomY, this.player.getX(), false);
				}

				// Guard 1 crosses a room edge inside a window from 10 px to 2 px before the
				// boundary. Example: with the guard in room 1 (x 176..351) the window is
				// x 342..350, and the guard is then moved to 362. The camera follows by one room.
				if (this.cutsceneStep == 1 && this.guards[1].getX() >= (this.guards[1].getX() / 176 + 1) * 176 - 10) {
					this.cutsceneStep = 3;
					this.warpX = this.player.getX();
					this.warpY = this.player.getY();
					this.doors[20].setOpen(true);
					this.doors[21].setOpen(true);
					this.guards[1].setX(this.doors[21].getX() + 10);
					this.guards[1].setFacing(0);
					this.warpRoomX = this.guards[1].getX() / 176;
					this.warpRoomY = this.roomY;
					this.tileMap.setCamera(this.warpRoomX, this.warpRoomY);
					this.startFade(false);
					this.state = 9;
					this.nextState = 10;
				}

				if (this.cutsceneStep == 3) {
					if (this.guards[1].getX() >= (this.guards[1].getX() / 176 + 1) * 176 - 10 && this.guards[1].getX() <= (this.guards[1].getX() / 176 + 1) * 176 - 2) {
						this.guards[1].setX((this.guards[1].getX() / 176 + 1) * 176 + 10);
						++this.roomX;
						this.tileMap.setCamera(this.roomX, this.roomY);
					}

					// Reaching triggerX[11] ends step 3: guard 1 stops (phase 0) and cutsceneTicks
					// restarts for step 4.
					if (this.guards[1].getX() >= this.triggerX[11]) {
						this.guards[1].phase = 0;
						this.cutsceneTicks = 0;
						this.cutsceneStep = 4;
					}
				}

				// Step 4: at tick 5 the lighting changes and doors 24 and 25 open. Guard 1 walking
				// past door 24 is sent back to spawn 5 with 200/200, and guard 17 appears at tick
				// 10. After tick 100, guards 18 and 19 appear and the scene fades back to the
				// player.
				if (this.cutsceneStep == 4) {
					soundManager.seek(4);
					if (this.cutsceneTicks == 5) {
						Sprite.drawMode = 1;
						this.guards[1].phase = 1;
						this.doors[24].setOpen(true);
						this.doors[25].setOpen(true);
					}

					if (this.guards[1].getX() >= this.doors[24].getX() + 5) {
						this.guards[1].setX(this.spawnPoints[5][0]);
						this.guards[1].setHealth(200);
						this.guards[1].setArmor(200);
						this.guards[1].reset();
					}

					if (this.cutsceneTicks == 10) {
						this.guards[17].reset();
						this.guards[17].setHealth(300);
						this.guards[17].setArmor(300);
						this.guards[17].setPosition(this.spawnPoints[17][0], this.spawnPoints[17][1]);
						this.guards[17].setFacing(2);
					}

					if (this.cutsceneTicks > 100) {
						this.guards[1].setX(this.spawnPoints[5][0]);
						this.guards[1].setHealth(200);
						this.guards[1].setArmor(200);
						this.guards[1].reset();
						this.guards[18].reset();
						this.guards[18].setHealth(200);
						this.guards[18].setArmor(200);
						this.guards[18].setPosition(this.spawnPoints[18][0], this.spawnPoints[18][1]);
						this.guards[18].setFacing(0);
						this.guards[19].reset();
						this.guards[19].setHealth(200);
						this.guards[19].setArmor(200);
						this.guards[19].setPosition(this.spawnPoints[19][0], this.spawnPoints[19][1]);
						this.guards[19].setFacing(0);
						this.warpRoomX = this.player.getX() / 176;
						this.warpRoomY = this.roomY;
						this.warpX = this.player.getX();
						this.warpY = this.player.getY();
						this.tileMap.setCamera(this.warpRoomX, this.warpRoomY);
						this.startFade(false);
						this.state = 9;
						this.nextState = 2;
						this.renderEnabled = true;
						return;
					}
				}
				return;
			}

			if (this.cutscene == 2) {
				if (this.fadeProgress >= 100) {
					this.guards[1].update(this.roomX, this.roomY, this.player.getX(), false);
				}

				// Cutscene 2: guard 1 walks left. Within the band one to two door widths right of
				// door 22, doors 22 and 23 open. Once the guard passes door 22's right edge, it
				// reappears beyond door 23 and the view fades to it (step 2).
				if (this.guards[1].getX() <= this.doors[22].getX() + 2 * Door.getWidth() && this.guards[1].getX() >= this.doors[22].getX() + Door.getWidth()) {
					this.doors[22].setOpen(true);
					this.doors[23].setOpen(true);
				}

				if (this.guards[1].getX() <= this.doors[22].getX() + Door.getWidth()) {
					this.guards[1].setX(this.doors[23].getX() + Door.getWidth());
					this.guards[1].setFacing(0);
					this.warpRoomX = this.guards[1].getX() / 176;
					this.warpRoomY = this.player.getY() / 224;
					this.warpX = this.doors[23].getX() + 10;
					this.warpY = this.player.getY();
					this.tileMap.setCamera(this.warpRoomX, this.warpRoomY);
					this.startFade(false);
					this.state = 9;
					this.nextState = 10;
					this.cutsceneStep = 2;
				}

				for(int i = 0; i < this.cacheCount; ++i) {
					// Guard 1 flips any unflipped cache it walks over, which makes it usable.
					if (this.caches[i].inView && !this.caches[i].flipped && !this.caches[i].done && Collision.intersects(this.guards[1].getX(), this.guards[1].getY(), this.guards[1].getWidth(), this.guards[1].getHeight(), this.caches[i].getPosX(), this.guards[1].getY(), 15, this.guards[1].getHeight())) {
						this.caches[i].flipped = true;
						soundManager.seek(10);
					}
				}

				if (this.cutsceneStep == 2) {
					System.out.println("zav open seyf");
					int opened = 0;

					// Counts the flipped caches; step 2 continues only when exactly three are
					// flipped.
					for(int i = 0; i < this.cacheCount; ++i) {
						if (this.caches[i].flipped) {
							++opened;
						}
					}

					System.out.println("1");
					// Cutscene step 2 continues only after all three caches are flipped. Guard 1
					// turns around when it faces 0 and, once it is back at door 23, leads on to
					// door 21.
					if (opened == 3 && this.guards[1].getFacing() == 0) {
						this.guards[1].setFacing(2);
					}

					System.out.println("2");
					if (opened == 3 && this.guards[1].getX() <= this.doors[23].getX() + Door.getWidth()) {
						this.cutsceneStep = 3;
						this.warpX = this.player.getX();
						this.warpY = this.player.getY();
						this.doors[20].setOpen(true);
						this.doors[21].setOpen(true);
						this.warpRoomX = this.doors[21].getX() / 176;
						this.warpRoomY = this.roomY;
						this.guards[1].setX(this.doors[21].getX() + 10);
						this.guards[1].setFacing(0);
						this.tileMap.setCamera(this.warpRoomX, this.warpRoomY);
						this.startFade(false);
						this.state = 9;
						this.nextState = 10;
					}

					System.out.println("3");
				}

				if (this.cutsceneStep == 3) {
					System.out.println("4");
					if (this.guards[1].getX() >= (this.guards[1].getX() / 176 + 1) * 176 - 10 && this.guards[1].getX() <= (this.guards[1].getX() / 176 + 1) * 176 - 2) {
						this.guards[1].setX((this.guards[1].getX() / 176 + 1) * 176 + 10);
						++this.roomX;
						this.tileMap.setCamera(this.roomX, this.roomY);
					}

					System.out.println("5");
					if (this.guards[1].getX() >= this.triggerX[11]) {
						this.guards[1].phase = 0;
						this.cutsceneTicks = 0;
						this.cutsceneStep = 4;
					}

					System.out.println("6");
				}

				if (this.cutsceneStep == 4) {
					soundManager.seek(4);
					if (this.cutsceneTicks == 5) {
						Sprite.drawMode = 1;
						this.guards[1].phase = 1;
						this.doors[24].setOpen(true);
						this.doors[25].setOpen(true);
					}

					if (this.guards[1].getX() >= this.doors[24].getX() + 5) {
						this.guards[1].setX(this.spawnPoints[5][0]);
						this.guards[1].setHealth(200);
						this.guards[1].setArmor(200);
						this.guards[1].reset();
					}

					if (this.cutsceneTicks == 10) {
						this.guards[17].reset();
						this.guards[17].setHealth(300);
						this.guards[17].setArmor(300);
						this.guards[17].setPosition(this.spawnPoints[17][0], this.spawnPoints[17][1]);
						this.guards[17].setFacing(2);
					}

					if (this.cutsceneTicks > 100) {
						this.guards[1].setX(this.spawnPoints[5][0]);
						this.guards[1].setHealth(200);
						this.guards[1].setArmor(200);
						this.guards[1].reset();
						this.guards[18].reset();
						this.guards[18].setHealth(200);
						this.guards[18].setArmor(200);
						this.guards[18].setPosition(this.spawnPoints[18][0], this.spawnPoints[18][1]);
						this.guards[18].setFacing(0);
						this.guards[19].reset();
						this.guards[19].setHealth(200);
						this.guards[19].setArmor(200);
						this.guards[19].setPosition(this.spawnPoints[19][0], this.spawnPoints[19][1]);
						this.guards[19].setFacing(0);
						this.warpRoomX = this.player.getX() / 176;
						this.warpRoomY = this.roomY;
						this.warpX = this.player.getX();
						this.warpY = this.player.getY();
						this.tileMap.setCamera(this.warpRoomX, this.warpRoomY);
						this.startFade(false);
						this.state = 9;
						this.nextState = 2;
						this.renderEnabled = true;
						return;
					}
				}
				return;
			}

			// Cutscene 1 brings prisoners 11 to 18 out of doors 4 and 5 in turn between ticks 100
			// and 200. Each appears 10 px inside its door and 22 px below the door's top, in state
			// 22 with 1000 health. At tick 250 the camera is restored and the game moves to the
			// next level.
			if (this.cutscene == 1) {
				soundManager.seek(4);
				if (this.cutsceneTicks == 100) {
					this.enemies[11].setPosition(this.doors[4].getX() + 10, this.doors[4].getY() + 22);
					this.enemies[11].setFacing(0);
					this.enemies[11].state = 22;
					this.enemies[11].health = 1000;
				}

				if (this.cutsceneTicks == 110) {
					this.enemies[12].setPosition(this.doors[5].getX() + 10, this.doors[5].getY() + 22);
					this.enemies[12].setFacing(0);
					this.enemies[12].state = 22;
					this.enemies[12].setKind(1);
					this.enemies[12].health = 1000;
				}

				if (this.cutsceneTicks == 120) {
					this.enemies[13].setPosition(this.doors[4].getX() + 10, this.doors[4].getY() + 22);
					this.enemies[13].setFacing(0);
					this.enemies[13].state = 22;
					this.enemies[13].health = 1000;
				}

				if (this.cutsceneTicks == 150) {
					this.enemies[14].setPosition(this.doors[5].getX() + 10, this.doors[5].getY() + 22);
					this.enemies[14].setFacing(0);
					this.enemies[14].state = 22;
					this.enemies[14].health = 1000;
				}

				if (this.cutsceneTicks == 170) {
					this.enemies[15].setPosition(this.doors[4].getX() + 10, this.doors[4].getY() + 22);
					this.enemies[15].setKind(1);
					this.enemies[15].setFacing(0);
					this.enemies[15].state = 22;
					this.enemies[15].health = 1000;
				}

				if (this.cutsceneTicks == 180) {
					this.enemies[16].setPosition(this.doors[5].getX() + 10, this.doors[5].getY() + 22);
					this.enemies[16].setKind(1);
					this.enemies[16].setFacing(0);
					this.enemies[16].state = 22;
					this.enemies[16].health = 1000;
				}

				if (this.cutsceneTicks == 190) {
					this.enemies[17].setPosition(this.doors[4].getX() + 10, this.doors[4].getY() + 22);
					this.enemies[17].setKind(1);
					this.enemies[17].setFacing(0);
					this.enemies[17].state = 22;
					this.enemies[17].health = 1000;
				}

				if (this.cutsceneTicks == 200) {
					this.enemies[18].setPosition(this.doors[5].getX() + 10, this.doors[5].getY() + 22);
					this.enemies[18].setFacing(0);
					this.enemies[18].state = 22;
					this.enemies[18].health = 1000;
				}

				// During cutscene 1 the prisoners are updated with player position (-1, -1) and
				// playerDead = true, so they do not react to the player.
				for(int i = 11; i < this.enemyCount; ++i) {
					this.enemies[i].update(this.roomX, this.roomY, -1, -1, true, false);
				}

				if (this.cutsceneTicks == 250) {
					this.player.setAnim(3);
					this.tileMap.setCamera(this.warpRoomX, this.warpRoomY);
					this.cutsceneTicks = 0;
					this.startFade(false);
					this.renderEnabled = true;
					this.nextStage();
					return;
				}
			}
			return;
		case 11:
			// State 11 prepares the script chosen by cutscene and hands over to state 10, either
			// directly or after a fade.
			this.cutsceneTicks = 0;
			if (this.cutscene == 1) {
				this.player.slotDone = false;
				// Cutscene 1 moves the camera to door 4's room and fades there; warpX and warpY
				// keep the player where it is.
				this.roomX = this.doors[4].getX() / 176;
				this.roomY = 0;
				this.warpRoomX = this.roomX;
				this.warpRoomY = 0;
				this.warpX = this.player.getX();
				this.warpY = this.player.getY();
				this.tileMap.setCamera(this.roomX, this.roomY);
				this.startFade(false);
				this.renderEnabled = true;
				this.state = 9;
				Sprite.drawMode = 1;
				this.nextState = 10;
				return;
			}

			if (this.cutscene == 2) {
				// Cutscenes 2 and 3 differ only in guard 1's starting direction. Passing the
				// no-key code -16 to handleKey brings the player to a stop.
				this.guards[1].setFacing(2);
				this.guards[1].phase = 1;
				this.guards[1].setHealth(1000);
				this.player.action = 0;
				this.player.handleKey(-16);
				this.state = 10;
				this.renderEnabled = true;
				this.cutsceneStep = 1;
				return;
			}

			if (this.cutscene == 3) {
				this.guards[1].setFacing(0);
				this.guards[1].phase = 1;
				this.guards[1].setHealth(1000);
				this.player.action = 0;
				this.player.handleKey(-16);
				this.state = 10;
				this.renderEnabled = true;
				this.cutsceneStep = 1;
				return;
			}

			if (this.cutscene == 4) {
				this.stage.subState = 3;
				this.state = 10;
				this.renderEnabled = true;
				return;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Public entry point that stores the level, the vibration flag and the boosted flag.
	 */
	public final void save() {
		this.saveSettings();
	}

	/**
	 * Exit from the menu: stores the level reached, then ends the loop, which closes the MIDlet.
	 */
	private void quit() {
		this.save();
		this.stop();
	}

	// starts a fade; the fade itself is drawn by drawFade()
	private void startFade(boolean fadeIn) {
		this.fadeIn = fadeIn;
		this.fadeProgress = 0;
		this.fading = true;
	}

	/**
	 * Draws black bands closing in from all four edges for a percent from 0 to 100. Example at 50:
	 * the side strips are 176*50/2/100 = 44 px wide. The top and bottom bands are 204*50/2/100 =
	 * 51, times 204*100/176 = 115, divided by 100, giving 58 px.
	 */
	private void drawFade(Graphics g, int percent, boolean reverse) {
		if (reverse) {
			percent = 100 - percent;
		}

		// The horizontal bands are scaled once more by the screen's height-to-width ratio, so the
		// top and bottom bands meet (from percent 88) before the sides do (at percent 100).
		int sideWidth = this.getWidth() * percent / 2 / 100;
		int bandHeight = this.getHeight() * percent / 2 / 100 * (this.getHeight() * 100 / this.getWidth()) / 100;
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), bandHeight);
		g.fillRect(0, this.getHeight() - bandHeight, this.getWidth(), bandHeight);
		g.fillRect(0, 0, sideWidth, this.getHeight());
		g.fillRect(this.getWidth() - sideWidth, 0, sideWidth, this.getHeight());
	}

	/**
	 * Draws the current state and, for several states, advances it: -3 to -4, -2 to 5, 5 to 1, 8
	 * to 7, 9 to nextState, 15 to 14 and 17 to 16, plus 3 to 2 once stageReady is set. It reads
	 * fields that update() changes, such as state, the room indices and fadeProgress.
	 */
	public final void render(Graphics g) {
		switch(this.state) {
		case -3:
			g.setColor(16777215);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			// The splash is centred on (88, 102), the middle of the 176x204 screen. Once the
			// second image has been shown it is dropped to free memory.
			if (this.splashImage != null || this.splashShown) {
				g.drawImage(this.splashImage, 88 - this.splashImage.getWidth() / 2, 102 - this.splashImage.getHeight() / 2, 0);
			}

			if (this.splashShown) {
				this.splashImage = null;
			}

			System.gc();
			this.state = -4;
			return;
		case -2:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.state = 5;
			return;
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (this.logoImage != null) {
				// A logo taller than 100 px is drawn from the top-left corner; smaller logos are
				// centred.
				g.drawImage(this.logoImage, this.logoImage.getHeight() > 100 ? 0 : 88 - this.logoImage.getWidth() / 2, this.logoImage.getHeight() > 100 ? 0 : 102 - this.logoImage.getHeight() / 2, 0);
			}

			g.setColor(65280);
			// The loading bar runs along the bottom 20 px. Example: loadProgress 70 gives
			// 70*176/100 = 123 px.
			g.fillRect(0, 184, this.loadProgress * 176 / 100, 20);
			return;
		case 2: {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			// Scene layers, in order: tiles, doors, props, dark props (drawMode 1), medkits, ammo,
			// wall, floor, tile and hanging props, caches and barriers. Actors and the player are
			// drawn after the HUD, so they appear on top of it.
			this.tileMap.render(g);

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.propCount; ++i) {
				this.props[i].draw(g, this.roomX, this.roomY);
			}

			if (Sprite.drawMode == 1) {
				for(int i = 0; i < this.darkPropCount; ++i) {
					this.darkProps[i].draw(g, this.roomX, this.roomY);
				}
			}

			for(int i = 0; i < this.medkitCount; ++i) {
				this.medkits[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.ammoCount; ++i) {
				this.ammoPacks[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.wallPropCount; ++i) {
				this.wallProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.floorPropCount; ++i) {
				this.floorProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.tilePropCount; ++i) {
				this.tileProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.hangingPropCount; ++i) {
				this.hangingProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.cacheCount; ++i) {
				this.caches[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.barrierCount; ++i) {
				this.barriers[i].draw(g, this.roomX, this.roomY);
			}

			g.setColor(0);
			g.fillRect(0, 0, 176, 17);
			// The health tube's black frame is maxHp/2+6 px tall, below the 17-px top bar.
			// Example: maxHp 100 gives 56, and hp 60 gives a 30-px red bar whose top is at
			// 17+56-3-30 = 40.
			int barHeight = this.player.getMaxHp() / 2 + 6;
			g.fillRect(0, 17, 11, barHeight - 2);
			g.fillRect(1, barHeight + 17 - 2, 9, 1);
			g.fillRect(2, barHeight + 17 - 1, 7, 1);
			g.setColor(16777215);
			g.drawLine(1, 19, 1, 17 + barHeight - 3);
			g.drawLine(9, 19, 9, 17 + barHeight - 3);
			g.drawLine(2, 18, 8, 18);
			g.drawLine(2, 17 + barHeight - 2, 8, 17 + barHeight - 2);
			int hpHeight;
			if ((hpHeight = this.player.getHp() / 2) > 0) {
				g.setColor(16711680);
				g.fillRect(3, 17 + barHeight - 3 - hpHeight, 5, hpHeight);
			}

			int shownSlots = 0;

			// Owned weapon slots are drawn as 15x15 icons taken from weaponImage at column
			// slot*15. They are packed right to left from x 158 in 16-px steps, and the selected
			// slot gets a red 17-px frame.
			for(int slot = 0; slot < 4; ++slot) {
				if (this.player.slots[slot]) {
					g.drawRegion(this.weaponImage, slot * 15, 0, 15, 15, 0, 176 - (shownSlots + 1) * 16 - 2, 1, 0);
					++shownSlots;
					if (this.player.getSlot() == slot) {
						g.setColor(16711680);
						g.drawRect(173 - shownSlots * 16, 0, 17, 17);
					}
				}
			}

			if (this.player.slotDone) {
				// When slotDone is set, a 9-px icon (source x 75) is drawn left of the weapon
				// icons.
				g.drawRegion(this.weaponImage, 75, 0, 9, 15, 0, 173 - (shownSlots + 1) * 16, 2, 0);
			}

			// Energy shows an icon from source x 60 at the top left, then the value after a space,
			// zero-padded to three digits: 7 is shown as 007 and 42 as 042.
			g.drawRegion(this.weaponImage, 60, 0, 15, 15, 0, 2, 2, 0);
			this.textBuffer.delete(0, this.textBuffer.length());
			this.textBuffer.append(" ");
			if (this.player.getEnergy() < 100) {
				this.textBuffer.append(this.player.getEnergy() >= 10 ? "0" : "00");
			}

			this.textBuffer.append(this.player.getEnergy());
			BitmapFont.drawText(g, this.textBuffer.toString(), 17 + this.spaceWidth, 8 - BitmapFont.lineHeight() / 2 + 1);

			for(int i = 0; i < this.enemyCount; ++i) {
				this.enemies[i].draw(g, this.roomX, this.roomY);
			}

			this.guard.paint(g, this.roomX, this.roomY);

			for(int i = 0; i < this.spawnCount; ++i) {
				this.guards[i].paint(g, this.roomX, this.roomY);
			}

			this.gate.render(g, this.roomX, this.roomY);
			if (level == 4 || level == 7) {
				this.stage.render(g, this.roomX, this.roomY);
				if (this.markerVisible) {
					this.marker.draw(g, this.roomX, this.roomY);
				}

				if (level != 7) {
					this.doctor.render(g, this.roomX, this.roomY);
				}
			}

			this.player.render(g, this.roomX, this.roomY);
			// The fade advances 3 per drawn frame, so a full fade draws 34 frames (0, 3, up to
			// 99). Passing 100 clears fading, which lets gameplay run again.
			if (this.fadeProgress >= 0 && this.fadeProgress <= 100) {
				this.drawFade(g, this.fadeProgress, this.fadeIn);
				this.fadeProgress += 3;
				if (this.fadeProgress > 100) {
					this.fading = false;
					return;
				}
			}
			return;
		}
		case 3:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(16777215);
			// State 3 shows a loading text and sleeps 40 ms per frame until setStage has set
			// stageReady.
			if (this.stageReady) {
				this.state = 2;
				return;
			}

			BitmapFont.drawText(g, "Загрузка: ...", this.getWidth() / 2 - 20, this.getHeight() / 2);

			try {
				Thread.sleep(40L);
			} catch (Exception ex) {
			}
			return;
		case 5:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (this.logoImage != null && this.menu.state == 0) {
				g.drawImage(this.logoImage, this.logoImage.getHeight() > 100 ? 0 : 88 - this.logoImage.getWidth() / 2, this.logoImage.getHeight() > 100 ? 0 : 102 - this.logoImage.getHeight() / 2, 0);
			}

			// When the menu transition has finished, input moves to state 1 and rendering stops
			// until a handler asks for it again.
			if (this.menu.transition == 0) {
				this.state = 1;
				this.renderEnabled = false;
			}

			this.menu.render(g);
			return;
		// Dialog screen: the scene and the health tube, without medkits, ammo, weapon or energy
		// readout, or a fade step, then the dialog box. Clearing renderEnabled means it is drawn
		// once per request.
		case 6: {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.tileMap.render(g);

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.propCount; ++i) {
				this.props[i].draw(g, this.roomX, this.roomY);
			}

			if (Sprite.drawMode == 1) {
				for(int i = 0; i < this.darkPropCount; ++i) {
					this.darkProps[i].draw(g, this.roomX, this.roomY);
				}
			}

			for(int i = 0; i < this.wallPropCount; ++i) {
				this.wallProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.floorPropCount; ++i) {
				this.floorProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.tilePropCount; ++i) {
				this.tileProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.hangingPropCount; ++i) {
				this.hangingProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.cacheCount; ++i) {
				this.caches[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.barrierCount; ++i) {
				this.barriers[i].draw(g, this.roomX, this.roomY);
			}

			g.setColor(0);
			g.fillRect(0, 0, 176, 17);
			int barHeight = this.player.getMaxHp() / 2 + 6;
			g.fillRect(0, 17, 11, barHeight - 2);
			g.fillRect(1, barHeight + 17 - 2, 9, 1);
			g.fillRect(2, barHeight + 17 - 1, 7, 1);
			g.setColor(16777215);
			g.drawLine(1, 19, 1, 17 + barHeight - 3);
			g.drawLine(9, 19, 9, 17 + barHeight - 3);
			g.drawLine(2, 18, 8, 18);
			g.drawLine(2, 17 + barHeight - 2, 8, 17 + barHeight - 2);
			int hpHeight;
			if ((hpHeight = this.player.getHp() / 2) > 0) {
				g.setColor(16711680);
				g.fillRect(3, 17 + barHeight - 3 - hpHeight, 5, hpHeight);
			}

			for(int i = 0; i < this.enemyCount; ++i) {
				this.enemies[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.spawnCount; ++i) {
				this.guards[i].paint(g, this.roomX, this.roomY);
			}

			this.guard.paint(g, this.roomX, this.roomY);
			this.gate.render(g, this.roomX, this.roomY);
			if (level == 4 || level == 7) {
				this.stage.render(g, this.roomX, this.roomY);
				if (this.markerVisible) {
					this.marker.draw(g, this.roomX, this.roomY);
				}

				if (level != 7) {
					this.doctor.render(g, this.roomX, this.roomY);
				}
			}

			this.player.render(g, this.roomX, this.roomY);
			this.dialogBox.render(g);
			this.renderEnabled = false;
			return;
		}
		// Diary screen: the scene, one fade step and the diary are drawn once (medkits and ammo
		// are left out), then state 7 waits for diary keys.
		case 8: {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.tileMap.render(g);

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.propCount; ++i) {
				this.props[i].draw(g, this.roomX, this.roomY);
			}

			if (Sprite.drawMode == 1) {
				for(int i = 0; i < this.darkPropCount; ++i) {
					this.darkProps[i].draw(g, this.roomX, this.roomY);
				}
			}

			for(int i = 0; i < this.wallPropCount; ++i) {
				this.wallProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.floorPropCount; ++i) {
				this.floorProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.tilePropCount; ++i) {
				this.tileProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.hangingPropCount; ++i) {
				this.hangingProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.cacheCount; ++i) {
				this.caches[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.barrierCount; ++i) {
				this.barriers[i].draw(g, this.roomX, this.roomY);
			}

			g.setColor(0);
			g.fillRect(0, 0, 176, 17);
			int barHeight = this.player.getMaxHp() / 2 + 6;
			g.fillRect(0, 17, 11, barHeight - 2);
			g.fillRect(1, barHeight + 17 - 2, 9, 1);
			g.fillRect(2, barHeight + 17 - 1, 7, 1);
			g.setColor(16777215);
			g.drawLine(1, 19, 1, 17 + barHeight - 3);
			g.drawLine(9, 19, 9, 17 + barHeight - 3);
			g.drawLine(2, 18, 8, 18);
			g.drawLine(2, 17 + barHeight - 2, 8, 17 + barHeight - 2);
			int hpHeight;
			if ((hpHeight = this.player.getHp() / 2) > 0) {
				g.setColor(16711680);
				g.fillRect(3, 17 + barHeight - 3 - hpHeight, 5, hpHeight);
			}

			for(int i = 0; i < this.enemyCount; ++i) {
				this.enemies[i].draw(g, this.roomX, this.roomY);
			}

			this.guard.paint(g, this.roomX, this.roomY);

			for(int i = 0; i < this.spawnCount; ++i) {
				this.guards[i].paint(g, this.roomX, this.roomY);
			}

			this.gate.render(g, this.roomX, this.roomY);
			if (level == 4 || level == 7) {
				this.stage.render(g, this.roomX, this.roomY);
				if (this.markerVisible) {
					this.marker.draw(g, this.roomX, this.roomY);
				}

				if (level != 7) {
					this.doctor.render(g, this.roomX, this.roomY);
				}
			}

			this.player.render(g, this.roomX, this.roomY);
			if (this.fadeProgress >= 0 && this.fadeProgress <= 100) {
				this.drawFade(g, this.fadeProgress, this.fadeIn);
				this.fadeProgress += 3;
				if (this.fadeProgress > 100) {
					this.fading = false;
				}
			}

			this.diary.render(g);
			this.state = 7;
			this.renderEnabled = false;
			return;
		}
		case 9:
			// Warp: only the fade bands are drawn over the last frame. When the closing fade
			// passes 100, the player and room jump to the warp fields, the camera follows, a
			// reopening fade starts and state becomes nextState.
			if (this.fadeProgress >= 0 && this.fadeProgress <= 100) {
				this.drawFade(g, this.fadeProgress, this.fadeIn);
				this.fadeProgress += 3;
				if (this.fadeProgress > 100) {
					this.player.setX(this.warpX);
					this.player.setY(this.warpY);
					this.roomX = this.warpRoomX;
					this.roomY = this.warpRoomY;
					this.tileMap.setCamera(this.roomX, this.roomY);
					this.startFade(true);
					this.state = this.nextState;
				}
			}
			return;
		// Cutscene view: like gameplay but without medkits, ammo, weapon icons or energy. The
		// stage is drawn whenever it exists, and the guards are drawn over the player.
		case 10: {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.tileMap.render(g);

			for(int i = 0; i < this.doorCount; ++i) {
				this.doors[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.propCount; ++i) {
				this.props[i].draw(g, this.roomX, this.roomY);
			}

			if (Sprite.drawMode == 1) {
				for(int i = 0; i < this.darkPropCount; ++i) {
					this.darkProps[i].draw(g, this.roomX, this.roomY);
				}
			}

			for(int i = 0; i < this.wallPropCount; ++i) {
				this.wallProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.floorPropCount; ++i) {
				this.floorProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.tilePropCount; ++i) {
				this.tileProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.hangingPropCount; ++i) {
				this.hangingProps[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.cacheCount; ++i) {
				this.caches[i].draw(g, this.roomX, this.roomY);
			}

			for(int i = 0; i < this.barrierCount; ++i) {
				this.barriers[i].draw(g, this.roomX, this.roomY);
			}

			g.setColor(0);
			g.fillRect(0, 0, 176, 17);
			int barHeight = this.player.getMaxHp() / 2 + 6;
			g.fillRect(0, 17, 11, barHeight - 2);
			g.fillRect(1, barHeight + 17 - 2, 9, 1);
			g.fillRect(2, barHeight + 17 - 1, 7, 1);
			g.setColor(16777215);
			g.drawLine(1, 19, 1, 17 + barHeight - 3);
			g.drawLine(9, 19, 9, 17 + barHeight - 3);
			g.drawLine(2, 18, 8, 18);
			g.drawLine(2, 17 + barHeight - 2, 8, 17 + barHeight - 2);
			int hpHeight;
			if ((hpHeight = this.player.getHp() / 2) > 0) {
				g.setColor(16711680);
				g.fillRect(3, 17 + barHeight - 3 - hpHeight, 5, hpHeight);
			}

			for(int i = 0; i < this.enemyCount; ++i) {
				this.enemies[i].draw(g, this.roomX, this.roomY);
			}

			this.guard.paint(g, this.roomX, this.roomY);
			if (this.stage != null) {
				this.stage.render(g, this.roomX, this.roomY);
			}

			this.gate.render(g, this.roomX, this.roomY);
			this.player.render(g, this.roomX, this.roomY);

			for(int i = 0; i < this.spawnCount; ++i) {
				this.guards[i].paint(g, this.roomX, this.roomY);
			}

			if (this.fadeProgress >= 0 && this.fadeProgress <= 100) {
				this.drawFade(g, this.fadeProgress, this.fadeIn);
				this.fadeProgress += 3;
				if (this.fadeProgress > 100) {
					this.fading = false;
					return;
				}
			}
			return;
		}
		case 12:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.renderEnabled = false;
			return;
		// Ending: the final image, or a centred text, is shown under the fade. Once the fade
		// reaches 100 the image is released and state 14 waits for a key; keys pressed during the
		// fade are discarded.
		case 15:
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			if (this.splashImage != null) {
				g.drawImage(this.splashImage, 0, 0, 0);
			} else {
				String message = "Игра пройдена";
				BitmapFont.drawText(g, message, this.getWidth() / 2 - BitmapFont.measureText(message) / 2, this.getHeight() / 2);
			}

			if (this.fadeProgress >= 0 && this.fadeProgress <= 100) {
				this.drawFade(g, this.fadeProgress, this.fadeIn);
				this.fadeProgress += 3;
				if (this.fadeProgress > 100) {
					this.fading = false;
				}
			}

			this.key = -16;
			if (this.fadeProgress >= 100) {
				this.state = 14;
				this.splashImage = null;

				try {
					Thread.sleep(10L);
				} catch (Exception ex) {
				}
			}
			return;
		// Shop screen: drawn once, then state 16 takes the shop keys.
		case 17:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			this.shop.render(g);
			this.renderEnabled = false;
			this.state = 16;
			return;
		default:
			return;
		}
	}
}
