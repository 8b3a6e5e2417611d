/*
 * Runs one map scene of the game: loadScene builds the map layers, roles, treasure boxes,
 * collision rectangles and scripted event areas from the scene loader and text resources, while
 * the fade screen (state 1) shows its loadPercent. Each frame, tick updates and then paintScene
 * draws. In state 2, subState picks whether the player walks (1) or a dialogue, panel, battle,
 * message or menu covers the map, and keyPressed and pointerPressed dispatch on the same values.
 * Key handlers fill the pressedKeys bitmask that tick reads for walking, and tick also eases the
 * camera and finds the roles, boxes and event areas in front of or under the leader. A touched
 * auto event goes through startEvent; runEventStep then runs the current step's script rows
 * through runScriptCommand every fourth frame, and advanceEventStep moves the step on either at
 * once or when a dialogue, walk, blink, rest or panel finishes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

	/**
	 * Top-level mode read by tick, paintScene and the input handlers: 1 paints the loading fade, 2
	 * updates and paints the map with subState choosing the overlay, and 3 scrolls the ending
	 * story and credits. endBattle and the return-to-cover paths set 0, which neither the state-2
	 * block of tick nor any branch of paintScene handles.
	 */
	public byte state;
	/**
	 * Overlay inside state 2, as the code uses it: 1 walking, 2 dialogue bubble, 3 shop or craft
	 * panel, 4 battle, 5 one-line message box, 6 credits screen, 7 service menu, 8 SMS panel. 0 is
	 * set while the scene is released. The map is painted only for 1, 2 and 5.
	 */
	public byte subState;

	/**
	 * Cleared by beginFadeIn. paintScene leaves the fade only once this is true and fadeProgress
	 * has reached 100. keyPressed and walking input are ignored while it is false.
	 */
	boolean ready = false;
	/**
	 * True from startEvent until endEvent. While it is set, direction keys are ignored, no role,
	 * box or event area is looked up, and triggerEvent and startEvent refuse a second event.
	 */
	boolean eventRunning;
	/**
	 * Raised for the whole of loadScene and by the scene-change script command. keyPressed returns
	 * at once and walking input is skipped while it is set.
	 */
	public boolean busy;
	/**
	 * Set by beginBattleIntro and cleared when the intro countdown ends, so keys and walking are
	 * blocked during the flashing frames.
	 */
	public boolean suspended;
	/**
	 * When a fade ends with this set, paintScene opens a CreditsScreen instead of returning to
	 * walking, then clears the flag.
	 */
	public static boolean keySetupPending;

	/**
	 * Progress milestones written by loadScene (0, 10, 60, 70, 80, 90, 100). fadeProgress chases
	 * this value by 10 per painted fade frame, so the bar never runs ahead of the load.
	 */
	private byte loadPercent;
	private byte fadeProgress;
	private Image fadeBackImage, fadeFrontImage;
	private Image loadingImage;
	private long freeMemoryAtStart;
	private long freeMemory;
	private String sceneName;
	public SpriteLayer effectLayer;
	private SpriteLayer frontLayer;
	public SpriteLayer spriteLayer;
	private SpriteLayer backLayer;

	/**
	 * Map size in pixels from the loader. Camera clamping, cloud placement and back-cache sizing
	 * all use it.
	 */
	public short mapWidth;
	public short mapHeight;
	/**
	 * Centres a map smaller than the screen by half of the spare pixels on each axis; for example,
	 * a 160-wide map on a 176-wide screen gives 8. It is applied as a translate before the map
	 * layers are drawn and undone before the overlays.
	 */
	private byte offsetX, offsetY;
	/**
	 * Top-left of the view in map pixels, kept within 0 to map size minus screen size, or at 0
	 * when the map is smaller than the screen.
	 */
	public short cameraX, cameraY;
	/**
	 * Used instead of backLayer when useBackLayerCache is set. It holds the back map layers and a
	 * pre-rendered window that paintScene moves only when the camera leaves it.
	 */
	private SpriteBuffer backCache;
	/**
	 * Event areas of the current scene. loadScene fills only row 0, but every lookup walks all
	 * rows.
	 */
	private SceneEvent[][] sceneEvents;
	/**
	 * activeEvent is the auto event area the player stood in last, and triggeredEvent is the one
	 * found this frame. Comparing the two lets an auto event start on entering a new area rather
	 * than on every frame spent inside it.
	 */
	private SceneEvent activeEvent, triggeredEvent;
	/**
	 * Set on each walking frame to the first other role in front of the player; touchingRole
	 * mirrors whether one was found.
	 */
	Role touchedRole; boolean touchingRole = false;
	ChatBubble dialogMenu;
	/**
	 * Same lookup for unopened treasure boxes, with touchingBox mirroring the result.
	 */
	TreasureBox touchedBox; boolean touchingBox = false;
	/**
	 * Set together with pendingEvent when the player's front rectangle overlaps a manual
	 * (non-auto) event area, and cleared when none does.
	 */
	boolean touchingEvent;
	SceneEvent pendingEvent;
	GameMenu craftPanel;
	public BattleScreen battle;
	CreditsScreen creditsScreen;
	/**
	 * Index into messageLines drawn in subState 5. The message command sets a single line at index
	 * 0.
	 */
	public byte textIndex;
	public String[] messageLines;

	private Image fpsIcon;
	private Image cloudImage;
	private int cloudX,cloudY;
	/**
	 * Entry position chosen by the scene-change command and matched against a role's pos list in
	 * buildRoles. loadScene resets it to -1 once the scene is built, and a load with it still at
	 * -1 counts as a reload.
	 */
	private static byte roleSlot;
	private boolean shaking;
	private byte shakeOffset;
	private Image storyBack;
	private String storyText;
	private String[] storyLines;
	/**
	 * Story and credits move scrollSpeed*2 pixels every second frame. A key in state 3 raises it
	 * from 1 to 5.
	 */
	private byte scrollSpeed = 1;
	private int storyX,storyY;
	private boolean storyEnded;
	private int creditsY;
	private static boolean creditsDone;
	/**
	 * pressedKeys holds bit (1 << action) for each held movement key, and releasedKeys collects
	 * release bits. Both key handlers call consumePressedKeys at once, so a release clears its bit
	 * before tick can read it.
	 */
	protected int pressedKeys;
	protected int releasedKeys;
	
	private boolean resting;
	private byte restFrames;
	
	public BgMusic bgMusic;
	public String lastSceneName;
	/**
	 * True when loadScene builds the same scene name as last time while roleSlot is still -1. The
	 * event list and the party's placement are then kept from the earlier load.
	 */
	private boolean reloaded;
	
	/**
	 * Time the fade ended. The scene name is drawn for the first 1500 ms after it.
	 */
	public long transitionStartTime;
	/**
	 * Set by the consecutive-run command. They change how advanceEventStep treats adjust 1 and
	 * adjust of 2 or more.
	 */
	private short consecutiveCount;
	private short consecutiveLeft;
	/**
	 * conditionResult records the outcome of the last test in this step (0 none, 1 passed, 2
	 * failed). advanceEventStep folds it into conditionPassing, which the inherit-condition
	 * command reads in a later step.
	 */
	private boolean conditionPassing;
	private byte conditionResult;
	
	/**
	 * Set by the forced-battle command. endBattle then raises every party member's stat 3 to at
	 * least 1.
	 */
	public boolean forcedBattle;
	
	/**
	 * When true on the runMode 1 scene, nameLabels are drawn at nameAnchors, each anchor being the
	 * bottom-centre of its label in map pixels.
	 */
	public boolean showNames=false;
	public String[] nameLabels;
	public short[][] nameAnchors;
	ServiceShopScreen smsPanel;
	public Image bottomBanner;
	String[] menuItems;
	private int menuCursor;
	boolean smsSent;

	private boolean messageShown = false;
	private boolean introDone = false;
	
	public static boolean hintEnabled = true;
	/**
	 * Battle intro countdown. introFrames starts at 5 and drops every second frame, each drop also
	 * toggling the white flash, so the intro lasts about 10 frames. battleParams then becomes the
	 * preset enemy list, or null for a random battle.
	 */
	private boolean battleIntro;
	private byte introFrames;
	private byte[] battleParams;
	
	private Runtime runtime = Runtime.getRuntime();
	
	private boolean moved;
	
	private boolean flashing;
	/**
	 * While highlightActive is set, highlightedRole blinks by toggling visibility every second
	 * frame for highlightFrames steps; it is then removed from the sprite layer and the script
	 * advances.
	 */
	private boolean highlightActive;
	private byte highlightFrames;
	private Role highlightedRole;
	
	/**
	 * chosenOption is the text picked in the dialogue bubble, and battleResult is the battle
	 * outcome: the win, lose and flee tests compare it with 2, 0 and 1. startEvent resets both
	 * (null and -1).
	 */
	public String chosenOption;
	public byte battleResult;
	private boolean eventActive;
	/**
	 * Script position of the running event. runEventStep executes the rows whose first column
	 * equals eventStep, and lastStep stops the same step from running twice while it waits to be
	 * advanced.
	 */
	private short eventStep;
	private short lastStep = -1;
	private SceneEvent runningEvent;
	/**
	 * endingType picks the end<N>Story block in story.txt. endingVariant decides what a key does
	 * once the credits finish: 1 returns to the cover and 2 resumes walking.
	 */
	byte endingType;
	byte endingVariant;
	/**
	 * Debug drag rectangle in map pixels, computed as the screen point plus the camera.
	 */
	private int pointerStartX,pointerStartY,pointerX,pointerY;
	boolean messageVisible;
	private String messageText;
	/**
	 * Frames the toast message stays up. paintScene decrements it once per painted frame.
	 */
	short messageFrames;
	private int messageY;
	/**
	 * textScrollX is the left shift of an over-wide message line. textScrollDelay counts pause
	 * frames, and at 10 the line is ready to scroll.
	 */
	private short textScrollX;
	private short textScrollDelay = 10;
	/**
	 * Top hint strip. hintHeight grows to one font height, hintScrolling moves the text
	 * hintScrollX to the left, and hintLoops counts full passes; after two passes hintPending
	 * drops and the strip shrinks away.
	 */
	private boolean hintScrolling = false;
	private short hintHeight = 0;
	private boolean hintPending = false;
	private short hintScrollX = 0;
	private byte hintLoops = 0;
	
	/**
	 * Builds the scene named by sceneName while the fade screen shows loadPercent. The old scene
	 * is released first and the loader reads the map. Tile images are loaded before buildLayers.
	 * Roles, boxes and objects go onto the sprite layer, map layers are split into back and front,
	 * and collision and event areas are read. Only then is the camera placed and the music
	 * started. An exception is printed and the rest of the load is skipped.
	 */
	public final void loadScene() {
		try {
			busy = true;

			releaseScene();

			// Music is stopped only if the new scene uses a different file, so the same track
			// keeps playing across the load. The object is kept, so playSceneMusic at the end sees
			// a different fileName and loads the new track.
			if(this.bgMusic!=null)if(!this.bgMusic.fileName.equals(GameData.bgMusic)) {
				this.bgMusic.stop();
				this.bgMusic.close();
			}

			short frameWidth = 0, frameHeight = 0;

			cameraX = 0;
			cameraY = 0;

			freeMemoryAtStart = Runtime.getRuntime().freeMemory();
			freeMemory = Runtime.getRuntime().freeMemory();
			
			final SceneLoader loader2 = new SceneLoader();
			loader2.load(this.sceneName);
			this.reloaded = false;
			// A reload is the same scene name as last time while roleSlot is still -1, meaning no
			// scene-change command chose an entry point.
			if(this.lastSceneName!=null) if(this.lastSceneName.equals(this.sceneName))if(roleSlot<0)this.reloaded = true;
			this.lastSceneName = this.sceneName;
			loadPercent = 0;
			
			System.gc();
			freeMemory = Runtime.getRuntime().freeMemory();
			loadPercent = 10;
			
			this.mapWidth = loader2.width;
			this.mapHeight = loader2.height;
			
			// Example: on a 176x208 screen, a 120x300 map gets offsetX 28 and offsetY 0.
			this.offsetX = 0;
			if(this.mapWidth<GameData.screenWidth) {
				this.offsetX = (byte) ((GameData.screenWidth - this.mapWidth) >>1);
			}
			this.offsetY = 0;
			if(this.mapHeight<GameData.screenHeight) {
				this.offsetY = (byte) ((GameData.screenHeight - this.mapHeight) >>1);
			}
			
			// Cache window size: the whole map when cacheFullScene is set, otherwise the screen
			// plus 32 pixels, trimmed to the map below. A 176x208 screen on a large map gives
			// 208x240.
			if(GameMIDlet.self.cacheFullScene) {
				frameWidth = this.mapWidth;
				frameHeight = this.mapHeight;
			}else {
				frameWidth = (short) (GameData.screenWidth + 32);
				frameHeight = (short) (GameData.screenHeight + 32);
			}
			
			// Tile images must exist before buildLayers; the tile-set array is dropped once the
			// layers are built.
			for (int i = 0; (loader2.tileSets != null) && (i < loader2.tileSets.length); i++) {
				loader2.tileSets[i].image = TextUtil.loadImage("/map/" + loader2.tileSets[i].fileName);
			}
			freeMemory = Runtime.getRuntime().freeMemory();
			loadPercent = 60;
			
			loader2.buildLayers();
			
			freeMemory = Runtime.getRuntime().freeMemory();
			this.spriteLayer = null;
			this.spriteLayer = new SpriteLayer();
			this.frontLayer = null;
			this.frontLayer = new SpriteLayer();
			this.backLayer = null;
			this.effectLayer = null;
			this.effectLayer = new SpriteLayer();
			freeMemory = Runtime.getRuntime().freeMemory();
			loadPercent = 70;
			
			// With the cache option, the back layers go into backCache.sprites and backLayer stays
			// null; without it, they go into backLayer. paintScene checks the same option to
			// choose which one to draw.
			this.backCache = null;
			if(GameMIDlet.self.useBackLayerCache) {
				if (frameWidth > this.mapWidth) {
					frameWidth = this.mapWidth;
				}
				if (frameHeight > this.mapHeight) {
					frameHeight = this.mapHeight;
				}
				this.backCache = new SpriteBuffer(frameWidth, frameHeight);
				
			}else {
				this.backLayer = new SpriteLayer();
			}
			
			MapLayer[] mapLayers = loader2.layers;
			loader2.tileSets = null;

			freeMemory = Runtime.getRuntime().freeMemory();
			loadPercent = 80;
			// layerTypes drives the split. Each 1 takes the next map layer in order, and a 2 marks
			// every later layer as drawn in front of the sprites. For example, {1, 1, 2, 1} puts
			// map layers 0 and 1 behind the sprites and layer 2 in front. 1-flags beyond the
			// number of map layers are ignored.
			final byte[] layerFlags = loader2.layerTypes;

			byte bck = 0;
			boolean inFrontLayers = false;

			// Party and NPC roles, then treasure boxes, then loader objects all share spriteLayer.
			// tick tells them apart by zOrder: 1 for roles and 2 for boxes.
			final Role[] role = this.buildRoles();
			for (int i = 0; (role != null) && (i < role.length); i++) {
				this.spriteLayer.addSprite(role[i]);
			}

			final TreasureBox[] box = buildTreasureBoxes();
			for (int i = 0; (box != null) && (i < box.length); i++) {
				this.spriteLayer.addSprite(box[i]);
			}
			for (int i = 0; (loader2.objects != null) && (i < loader2.objects.length); i++) {
				this.spriteLayer.addSprite(loader2.objects[i]);
			}
			
			for (int i = 0; (layerFlags != null) && (i < layerFlags.length); i++) {
				if (layerFlags[i] == 1) {
					if (bck < mapLayers.length) {
						if (!inFrontLayers) {
							if(GameMIDlet.self.useBackLayerCache) {
								// grow the cache's layer array by one slot
								if (this.backCache.sprites == null) {
									this.backCache.sprites = new Sprite[1];
								} else {
									Sprite[] grown = new Sprite[this.backCache.sprites.length + 1];
									System.arraycopy(this.backCache.sprites, 0, grown, 0, this.backCache.sprites.length);
									this.backCache.sprites = null;
									this.backCache.sprites = grown;
								}
								this.backCache.sprites[this.backCache.sprites.length - 1] = mapLayers[bck];
							}else {
								this.backLayer.addSprite(mapLayers[bck]);
							}
						} else {
							this.frontLayer.addSprite(mapLayers[bck]);
						}
						bck++;
					}
				} else if (layerFlags[i] == 2) {
					inFrontLayers = true;
				}
			}

			freeMemory = Runtime.getRuntime().freeMemory();
			loadPercent = 90;
			// Block areas become collision rectangles; entries with zero or negative width or
			// height are skipped.
			CollisionMap.clear();
			Rect[][] eventArea = loader2.blockAreas;
			for (int i = 0; (eventArea != null) && (i < eventArea.length); i++) {
				for (int j = 0; (eventArea[i] != null) && (j < eventArea[i].length); j++) {
					if ((eventArea[i][j].width > 0) && (eventArea[i][j].height > 0)) {
						final Rect r = new Rect(
								eventArea[i][j].x,
								eventArea[i][j].y,
								eventArea[i][j].width,
								eventArea[i][j].height);
						CollisionMap.add(r);
					}
				}
			}
			
			// Events are parsed only on a fresh load, so a reload keeps the existing event objects
			// and their enabled flags.
			if (!this.reloaded) {
				this.sceneEvents = null;
				// scene<N>event.txt holds a scene<N> block containing a phase<P> block for the
				// current phase and a phaseAll block. Events from both are kept, phase events
				// first, and each block numbers its events event1 to event<eventAmount>.
				final String text = TextUtil.readText(
						"/txt/scene" + GameData.runMode + "event.txt");
				final String sceneText = TextUtil.getBlock(
						text,
						"scene" + GameData.runMode + ":",
						"scene" + GameData.runMode + "End");
				String txt = TextUtil.getBlock(
						sceneText,
						"phase" + GameData.currentPhase + ":",
						"phase" + GameData.currentPhase + "End");
				String allTxt = TextUtil.getBlock(sceneText, "phaseAll:", "phaseAllEnd");
				if ((txt != null) || (allTxt != null)) {
					final byte num = TextUtil.getByte(txt, "eventAmount");
					final byte allNum = TextUtil.getByte(allTxt, "eventAmount");
					final Vector v = new Vector();
					for (int i = 0; i < num; i++) {
						String eventTxt = TextUtil.getBlock(txt, "event" + (i + 1) + ":", "event" + (i+1) + "End");
						final short id = TextUtil.getShort(eventTxt, "id");
						final String name = TextUtil.getString(eventTxt, "name");
						final short[] area = TextUtil.getShortArray(eventTxt, "area");
						final boolean auto = TextUtil.getInt(eventTxt, "auto") == 1;
						final boolean loop = TextUtil.getInt(eventTxt, "loop") == 1;
						final boolean enable = TextUtil.getInt(eventTxt, "enable") == 1;
						final String[][] s = TextUtil.parseStringRows(
								eventTxt, "script:", "scriptEnd", "=");
						// An event without an area line is dropped; area holds x, y, width and
						// height.
						if (area != null) {
							SceneEvent evt = new SceneEvent();
							evt.id = id;
							evt.name = name;
							evt.x = area[0];
							evt.y = area[1];
							evt.width = area[2];
							evt.height = area[3];
							evt.auto = auto;
							evt.loop = loop;
							evt.enabled = enable;
							evt.script = s;
							v.addElement(evt);
						}
					}
					for (int i = 0; i < allNum; i++) {
						String eventAllTxt = TextUtil.getBlock(
								allTxt,
								"event" + (i + 1) + ":",
								"event" + (i + 1) + "End");
						final short id = TextUtil.getShort(eventAllTxt, "id");
						final String name = TextUtil.getString(eventAllTxt, "name");
						final short[] area = TextUtil.getShortArray(eventAllTxt, "area");
						final boolean auto = TextUtil.getInt(eventAllTxt, "auto") == 1;
						final boolean loop = TextUtil.getInt(eventAllTxt, "loop") == 1;
						final boolean enable = TextUtil.getInt(eventAllTxt, "enable") == 1;
						final String[][] s = TextUtil.parseStringRows(
								eventAllTxt, "script:", "scriptEnd", "=");
						if (area != null) {
							SceneEvent evt = new SceneEvent();
							evt.id = id;
							evt.name = name;
							evt.x = area[0];
							evt.y = area[1];
							evt.width = area[2];
							evt.height = area[3];
							evt.auto = auto;
							evt.loop = loop;
							evt.enabled = enable;
							evt.script = s;
							v.addElement(evt);
						}
					}
					// sceneEvents was cleared above, so the combined list becomes row 0.
					if (v.size() > 0) {
						final SceneEvent[] e = new SceneEvent[v.size()];
						v.copyInto(e);
						if (this.sceneEvents == null) {
							this.sceneEvents = new SceneEvent[1][];
							this.sceneEvents[0] = e;
						} else {
							SceneEvent[] evt2D = new SceneEvent[this.sceneEvents[this.sceneEvents.length-1].length+v.size()];
							System.arraycopy(this.sceneEvents[this.sceneEvents.length-1], 0, evt2D, 0, this.sceneEvents[this.sceneEvents.length-1].length);
							System.arraycopy(e, 0, evt2D, this.sceneEvents[this.sceneEvents.length-1].length, e.length);
							this.sceneEvents[this.sceneEvents.length-1] = evt2D;
						}
					}
				}
			}
			// Wandering starts only after the roles are on the sprite layer, because
			// startNpcWandering scans that layer.
			this.startNpcWandering();
			// The runMode 1 scene gets a drifting cloud at a random point. Dividing a non-negative
			// random int by MAX_VALUE / mapWidth gives roughly 0 to mapWidth; for example, with
			// mapWidth 640 the divisor is 3355443.
			if(GameData.runMode==1) {
				this.cloudImage = TextUtil.loadImage("/pic/yun.ps");
				final Random r = new Random();
				r.setSeed(System.currentTimeMillis());
				int w = Integer.MAX_VALUE / this.mapWidth;
				this.cloudX = (short) (Math.abs(r.nextInt()) / w);
				int h = Integer.MAX_VALUE / this.mapHeight;
				this.cloudY = (short)(Math.abs(r.nextInt())/h);
			}
			
			freeMemory = Runtime.getRuntime().freeMemory();
			freeMemory = Runtime.getRuntime().freeMemory();

			this.fpsIcon = TextUtil.loadImage("/sys/blue_number_s.ps");

			// The camera starts centred on the leader and clamped to the map. On a 176-wide screen
			// and a 400-wide map, a leader at x 380 gives 292, which is clamped to 224. A map
			// narrower than the screen gives 0.
			if (GameData.party[0] != null) {
				cameraX = (short) (GameData.party[0].x - (GameData.screenWidth/2));
				cameraY = (short) (GameData.party[0].y - (GameData.screenHeight / 2));
			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > (mapWidth - GameData.screenWidth)) {
				cameraX = (short) (mapWidth - GameData.screenWidth);
				if (cameraX < 0) {
					cameraX = 0;
				}
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > (mapHeight - GameData.screenHeight)) {
				cameraY = (short) (mapHeight - GameData.screenHeight);
				if (cameraY < 0) {
					cameraY = 0;
				}
			}

			System.gc();
			// The running-event flags are cleared unless unloadBeforeBattle is on and this is a
			// reload. Only in that case does an event keep its script state across the rebuilt
			// scene.
			if (!GameMIDlet.self.unloadBeforeBattle) {
				eventActive = false;
				eventRunning = false;
			}
			if (!this.reloaded) {
				eventActive = false;
				eventRunning = false;
			}
			busy = false;
			pressedKeys = 0;
			releasedKeys = 0;
			// Reset so that the next load counts as a reload unless a scene-change command sets a
			// slot first.
			roleSlot = -1;
			System.gc();
			if (GameMIDlet.self.moreSleep) {
				try {
					Thread.sleep(500);
				} catch (final InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			loadPercent = 100;
			playSceneMusic();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets game data, names the leader from firstRoleName and fades into the default scene.
	 */
	public final void startNewGame() {
		System.gc();
		if (GameMIDlet.self.moreSleep) {
			try {
				Thread.sleep(200);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		GameData.roleNames[0] = GameData.firstRoleName;
		GameData.initNewGame();

		this.changeScene(GameData.defaultScene);
	}

	/**
	 * Restores saved data, including runMode, and re-enters that scene. startFromCheckpoint below
	 * does the same from the checkpoint.
	 */
	public final void startLoadedGame() {
		GameData.loadSavedGame();
		this.changeScene(GameData.runMode);
	}	
	
	public final void startFromCheckpoint() {
		GameData.loadCheckpoint();
		this.changeScene(GameData.runMode);
	}
	
	/**
	 * runMode and sceneName are updated and the fade begun only when loadSceneData accepts the id.
	 * Otherwise state is left unchanged, which the scene-change script command checks.
	 */
	private void changeScene(final int sceneId) {
		if (GameData.loadSceneData(sceneId)) {
			GameData.runMode = (byte) sceneId;
			this.sceneName = GameData.sceneFile;
			this.beginFadeIn();
		}
	}
	
	/**
	 * Random-encounter entry with no preset enemies; the scrolling hint is also reset.
	 */
	public final void startBattle() {
		beginBattleIntro(null);
		resetHint();
	}

	/**
	 * Hides the touch buttons, blocks input and stops the music, then lets tick count down
	 * introFrames. The battle itself is created when the count reaches 0.
	 */
	private void beginBattleIntro(final byte[] params) {
		TouchButtons.setButtonMode(0);
		this.suspended = true;
		this.stopMusic();
		this.battleParams = params;
		this.introFrames = 5;
		this.battleIntro = true;
	}
	
	/**
	 * Tears down the battle: clears per-unit animation data, cancels the damage timer and drops
	 * the battle object. Without unloadBeforeBattle it returns straight to walking (state 2,
	 * subState 1); with it, state is left at 0.
	 */
	public final void endBattle() {
		hintEnabled = true;
		if ( this.forcedBattle ) {
			this.forcedBattle = false;
			for (int i = 0; i < GameData.party.length;i ++ ) {
				// Stat 3 is raised to 1 when it is at or below 0, so a forced loss leaves nobody
				// at zero.
				if ( GameData.party[i].stats[3] <= 0 ) {
					GameData.party[i].stats[3] = 1;
				}
			}
		}
		state = 0;
		stopMusic();
		BattleScreen b = battle;
		b.battleReady = false;
		AnimationCache.animations = null;
		for (int j = 0; b.units!= null && j < b.units.length; j++ ) {
			b.units[j].animator = null;
			b.units[j].description = null;
			b.units[j].animDelay = 0;
			b.units[j].spawnPos = null;
			b.units[j].animStep = 0;
			b.units[j].chosenItem = 0;
		}
		if (b.damageTimer != null) {
			b.damageTimer.cancel();
			b.damageTimer = null;
		}
		
		System.gc();
		this.battle = null;
		System.gc();
		try {
			Thread.sleep(400);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
				
		if (!GameMIDlet.self.unloadBeforeBattle) {
			state = 2;
			subState = 1;
		}
		// Button mode 0 followed by 1 is the same pair used wherever walking resumes.
		TouchButtons.setButtonMode(0);
		TouchButtons.setButtonMode(1);
	}

	/**
	 * Readies a full-screen panel. With unloadBeforeBattle the scene is released and subState set
	 * to 0. An auto-controlled leader drops its pending move, and the heap is then collected.
	 */
	public final void prepareOverlay() {
		resetHint();
		if(GameMIDlet.self.unloadBeforeBattle) {
			GameCanvas.instance.gameScene.subState = 0;
			GameCanvas.instance.gameScene.releaseScene();
		}
		if ( GameData.party[0].autoControl ) {
			GameData.party[0].moveRequested = false;
		}
		System.gc();
		try {
			Thread.sleep(200);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes and drops the dialogue bubble and forgets the touched role and the current menu
	 * input.
	 */
	public final void closeDialog() {
		if (dialogMenu != null) {
			dialogMenu.close();
			dialogMenu = null;
		}
		touchedRole = null;
		MenuInput.current = null;
		touchingRole = false;
		System.gc();
		try {
			Thread.sleep(20);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays GameData.bgMusic when music is on and a name is set. If the same file is already
	 * loaded, nothing changes and the track continues without restarting; a different file
	 * replaces it at volume 100 with looping flagged in GameData.
	 */
	public final void playSceneMusic() {
		if (GameMIDlet.self.playMusic && (GameData.bgMusic != null) && !GameData.bgMusic.equals("")) {
			if (this.bgMusic != null) {
				if (!this.bgMusic.fileName.equals(GameData.bgMusic)) {
					this.bgMusic.stop();
					this.bgMusic.close();
					this.bgMusic.load(GameData.bgMusic);
					GameData.currentMusic = GameData.bgMusic;
					GameData.musicLoops = true;
					this.bgMusic.setVolume(100);
					this.bgMusic.play();
				}
			} else {
				this.bgMusic = new BgMusic();
				this.bgMusic.load(GameData.bgMusic);
				GameData.currentMusic = GameData.bgMusic;
				GameData.musicLoops = true;
				this.bgMusic.setVolume(100);
				this.bgMusic.play();
			}
		}
	}
	
	/**
	 * Stops, closes and drops the player, so the next playSceneMusic creates a fresh one.
	 */
	public final void stopMusic() {
		if (this.bgMusic != null) {
			this.bgMusic.stop();
			this.bgMusic.close();
			this.bgMusic = null;
		}
	}
	
	/**
	 * A second call during a fade only clears ready; the FadeTransition is created once per fade.
	 */
	public final void beginFadeIn() {
		this.ready = false;
		if (this.state != 1) {
			this.state = 1;
			new FadeTransition(this);
			this.shakeOffset = 0;
		}
	}
	
	/**
	 * Wandering NPCs (role zOrder 1, layer 2) stop pathing before the layers are dropped. The
	 * leader's cooldown, stun and knockback state is reset, and the animation cache, collision
	 * map, spawn timer, back cache, battle and cloud are released, followed by a gc and a 500 ms
	 * pause.
	 */
	private void releaseScene() {
		
		for (int i = 0; this.spriteLayer!=null && (this.spriteLayer.sprites != null)&&(i < this.spriteLayer.sprites.length); i++) {
			if (this.spriteLayer.sprites[i].zOrder == 1 ) {
				if ( ((Role)this.spriteLayer.sprites[i]).layer == 2) {
				((Role)this.spriteLayer.sprites[i]).stopPathing();
				}
			}
		}
		
		if ((GameData.party != null)&&(GameData.party[0]!=null))  {GameData.party[0].cooldown = -1;
		  GameData.party[0].stunned = false;
         GameData.party[0].knockbackPending = false;
        }

		AnimationLoader.cache = null;
		spriteLayer = null;
		frontLayer = null;
		effectLayer = null;
		CollisionMap.clear();
		
		if (SpawnScheduler.timer != null) {
			SpawnScheduler.timer.cancel();
			SpawnScheduler.timer = null;
		}
		if (this.backCache != null) {
			this.backCache.image = null;
			this.backCache.sprites = null;
			this.backCache = null;
		}
		this.battle = null;
		this.cloudImage = null;
		dialogMenu = null;
		this.pressedKeys = 0;
		this.releasedKeys = 0;
		System.gc();

		try {
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Per-frame update, then paint. In state 2 it applies walking input, eases the camera, finds
	 * touched roles, boxes and event areas, moves touch-targeted and knocked-back roles, runs the
	 * script every 4th frame and the battle intro every 2nd frame. The highlight blink runs in any
	 * state.
	 */
	public final void tick(final Graphics g) {
		 
		if (this.state == 2) {
			if (this.subState == 1) {
				int keys;
				// Keys are consumed only when walking is allowed; otherwise they stay in
				// pressedKeys.
				if (!(this.busy || !this.ready || this.eventRunning
						|| this.suspended || GameData.party[0].autoControl)) {
					keys = this.consumePressedKeys();
					if ((this.subState == 1) && (GameData.party[0] != null)) {
						if (GameData.party[0].autoControl) {
							GameData.party[0].nextFrame();
						} else {
							// Bits 2, 5, 1 and 6 of the action mask turn the leader to directions
							// 2, 3, 1 and 0. The first set bit wins, so two held keys never move
							// the leader diagonally.
							if ((keys & 4) != 0) {
								GameData.party[0].setDirection(2);
								GameData.party[0].hasTarget=true;
								GameData.party[0].updateMovement();
							} else if ((keys & 32) != 0) {
								GameData.party[0].setDirection(3);
								GameData.party[0].hasTarget=true;
								GameData.party[0].updateMovement();
							} else if ((keys & 2) != 0) {
								GameData.party[0].setDirection(1);
								GameData.party[0].hasTarget=true;
								GameData.party[0].updateMovement();
							} else if ((keys & 64) != 0) {
								GameData.party[0].setDirection(0);
								GameData.party[0].hasTarget=true;
								GameData.party[0].updateMovement();
							}
							// With no direction held, the leader stops and the whole party goes
							// back to frame 0, unless a script, knockback or auto control is
							// moving them.
							if(((keys & 4) == 0) && ((keys & 32) == 0) && ((keys & 2) == 0) && ((keys & 64) == 0)){
								GameData.party[0].hasTarget = false;
								if(!this.eventRunning && !GameData.party[0].knockbackPending && !GameData.party[0].autoControl)
									for(int i = 0; i < GameData.party.length; i++){
										GameData.party[i].setFrame(0);
									}
							}
						}
					}
				}
				
				{
					// The target is the leader centred and clamped as in loadScene, and the camera
					// closes in on it. For example, from 100 toward 110 it goes to 106, then 110.
					short tx = 0, ty = 0;
					tx = (short) (GameData.party[0].x - (GameData.screenWidth/2));
					ty = (short) (GameData.party[0].y - (GameData.screenHeight/2));
					if (tx < 0) {
						tx = 0;
					} else if (tx > (this.mapWidth - GameData.screenWidth)) {
						
						tx = (short)(this.mapWidth - GameData.screenWidth);
						if (tx < 0) {
							tx = 0;
						}
					}
					if (ty < 0) {
						ty = 0;
					} else if (ty > (this.mapHeight- GameData.screenHeight)) {
						
						ty = (short)(this.mapHeight- GameData.screenHeight);
						if (ty < 0) {
							ty = 0;
						}
					}
					// camera follows the player 6 pixels per frame
					if (this.cameraX < tx && this.cameraX < (this.mapWidth - GameData.screenWidth)) {
						this.cameraX += 6;
						if (this.cameraX > tx) {
							this.cameraX = tx;
						}
					} else if (this.cameraX > tx && this.cameraX > 0) {
						this.cameraX -= 6;
						if (this.cameraX < tx) {
							this.cameraX = tx;
						}
					}
					if (this.cameraY < ty && this.cameraY < (this.mapHeight- GameData.screenHeight)) {
						this.cameraY += 6;
						if (this.cameraY > ty) {
							this.cameraY = ty;
						}
					} else if (this.cameraY > ty && this.cameraY > 0) {
						this.cameraY -= 6;
						if (this.cameraY < ty) {
							this.cameraY = ty;
						}
					}
					
				}
				// All sprite and map layers share the camera offset; backCache gets its own offset
				// in paintScene.
				if (this.spriteLayer != null) {
					this.spriteLayer.setOffset(this.cameraX, this.cameraY);
				}
				if (this.backLayer != null) {
					this.backLayer.setOffset(this.cameraX, this.cameraY);
				}
				if (this.frontLayer != null) {
					this.frontLayer.setOffset(this.cameraX, this.cameraY);
				}
				if (this.effectLayer != null) {
					this.effectLayer.setOffset(this.cameraX, this.cameraY);
				}
				
				// Lookups run only while no event is active, so a script's own movement cannot set
				// off other areas.
				if ( !this.eventActive ) {
					if (!this.eventRunning) {
						if ((this.subState == 1) && (GameData.party[0] != null) && !GameData.party[0].autoControl) {
							touchedRole = null;
							Role found = null;
							if (GameData.party[0] != null && this.spriteLayer != null) {
								final Role player = GameData.party[0];
								// The first other role (zOrder 1) whose stage meets the player's
								// front rectangle becomes the one to talk to.
								for (int i = 0; this.spriteLayer.sprites != null && i < this.spriteLayer.sprites.length; i++) {
									if (player != this.spriteLayer.sprites[i] && this.spriteLayer.sprites[i].zOrder == 1
											&& TextUtil.intersects(player.getFrontRect(), this.spriteLayer.sprites[i].getStage())) {
										found = (Role) this.spriteLayer.sprites[i];
										break;
									}
								}
							}
							touchedRole = found;
							if (touchedRole != null) {
								this.touchingRole = true;
							} else {
								this.touchingRole = false;
							}
						}
					}
					if (!this.eventRunning) {
						if ((this.subState == 1) && (GameData.party[0] != null) && !GameData.party[0].autoControl) {
							TreasureBox found = null;
							if (GameData.party[0] != null && this.spriteLayer != null) {
								final Role player = GameData.party[0];
								for (int i = 0; this.spriteLayer.sprites != null && i < this.spriteLayer.sprites.length; i++) {
									// Only unopened boxes (opened 0) count; opened boxes are
									// passed over.
									if (player != this.spriteLayer.sprites[i] && this.spriteLayer.sprites[i].zOrder == 2
											&& TextUtil.intersects(player.getFrontRect(), this.spriteLayer.sprites[i].getStage())
											&& ((TreasureBox) this.spriteLayer.sprites[i]).opened == 0) {
										found = (TreasureBox) this.spriteLayer.sprites[i];
										break;
									}
								}
							}
							touchedBox = found;
							if (touchedBox != null) {
								this.touchingBox = true;
							} else {
								this.touchingBox = false;
							}
						}
					}
					if (!this.eventRunning) {
						if ((this.subState == 1) && (GameData.party[0] != null) && !GameData.party[0].autoControl) {
							// Auto events use the player's whole stage rectangle, while manual
							// events below use the front rectangle, so auto areas fire by stepping
							// in and manual ones by facing them. Disabled events and events
							// already marked done are skipped.
							Rect protagonist_a = GameData.party[0].getStage();

							SceneEvent found = null;
							search:
							if (!this.eventRunning) {
								for (int i = 0; i < (this.sceneEvents != null ? this.sceneEvents.length : 0); i++) {
									for (int j = 0; j < (this.sceneEvents[i] != null ? this.sceneEvents[i].length : 0); j++) {
										short areaX = this.sceneEvents[i][j].x;
										short areaY = this.sceneEvents[i][j].y;
										short areaW = this.sceneEvents[i][j].width;
										short areaH = this.sceneEvents[i][j].height;
										if (TextUtil.rectsOverlap(
												protagonist_a.x,
												protagonist_a.y,
												protagonist_a.width,
												protagonist_a.height,
												areaX,areaY,areaW,areaH)
												&& this.sceneEvents[i][j].enabled
												&& this.sceneEvents[i][j].auto
												&& !GameData.isEventDone(this.sceneEvents[i][j].id)) {
											found = this.sceneEvents[i][j];
											break search;
										}
									}
								}
							}
							this.triggeredEvent = found;

							// An auto event fires only when the area found differs from
							// activeEvent, so standing inside it does not repeat it. After a
							// teleport (moved), the area landed on is adopted without firing, and
							// moved clears only once the player stands outside every auto area.
							if (this.triggeredEvent != null) {
								if (this.moved) {
									this.activeEvent = this.triggeredEvent;
								}
									if (this.activeEvent == null) {
										this.activeEvent = this.triggeredEvent;
										if (this.activeEvent.auto
												&& this.activeEvent.enabled) {
											triggerEvent(this.activeEvent);
										}
									} else {
										if (this.activeEvent != this.triggeredEvent) {
											this.activeEvent = null;
											this.activeEvent = this.triggeredEvent;
											if (this.activeEvent.auto
													&& this.activeEvent.enabled) {
												triggerEvent(this.activeEvent);
											}
										}
									}
							} else {
								this.activeEvent = null;
								if (this.moved) {
									this.moved = false;
								}
							}
						}
					}
					if (!this.eventRunning) {
						if ((this.subState == 1)
								&& (GameData.party[0] != null) && !GameData.party[0].autoControl) {
							Rect protagonist_b = GameData.party[0].getFrontRect();

							if (!this.eventRunning) {
								boolean hasPending = false;
								for (int i = 0; i < (this.sceneEvents != null ? this.sceneEvents.length : 0); i++) {
									for (int j = 0; j < (this.sceneEvents[i] != null ? this.sceneEvents[i].length : 0); j++) {
										short areaX = this.sceneEvents[i][j].x;
										short areaY = this.sceneEvents[i][j].y;
										short areaW = this.sceneEvents[i][j].width;
										short areaH = this.sceneEvents[i][j].height;

										if (TextUtil.rectsOverlap(
												protagonist_b.x,
												protagonist_b.y,
												protagonist_b.width,
												protagonist_b.height,
												areaX, areaY, areaW, areaH)
												&& this.sceneEvents[i][j].enabled
												&& !this.sceneEvents[i][j].auto
												&& !GameData.isEventDone(this.sceneEvents[i][j].id)
												) {
											this.touchingEvent = true;
											this.pendingEvent = this.sceneEvents[i][j];
											hasPending = true;
											break;
										}
									}
								}
								if(!hasPending) {
									this.touchingEvent = false;
									this.pendingEvent = null;
								}
							}
						}
					}
				}

				// Touch-driven walking: the leader steps toward targetX and targetY, horizontal
				// axis first, until it is within speed pixels on both axes. With speed 3, a gap of
				// 2 pixels counts as arrived on that axis. Once there, only the animation frame
				// advances, every moveInterval frames.
				Role protagonist_c = GameData.party[0];

				if (protagonist_c.moveRequested) {
					if ((protagonist_c.targetX - protagonist_c.x) < -protagonist_c.speed) {
						protagonist_c.setDirection(2);
						protagonist_c.hasTarget=true;
						protagonist_c.updateMovement();
					} else if ((protagonist_c.targetX - protagonist_c.x) > protagonist_c.speed) {
						protagonist_c.setDirection(3);
						protagonist_c.hasTarget=true;
						protagonist_c.updateMovement();
					} else if ((protagonist_c.targetY - protagonist_c.y) < -protagonist_c.speed) {
						protagonist_c.setDirection(1);
						protagonist_c.hasTarget=true;
						protagonist_c.updateMovement();
					} else if ((protagonist_c.targetY - protagonist_c.y) > protagonist_c.speed) {
						protagonist_c.setDirection(0);
						protagonist_c.hasTarget=true;
						protagonist_c.updateMovement();
					} else if (GameCanvas.instance.frameIndex % protagonist_c.moveInterval == 0){
						protagonist_c.nextFrame();
					}
				}else if (protagonist_c.autoControl && GameCanvas.instance.frameIndex % protagonist_c.moveInterval == 0){
					protagonist_c.nextFrame();
				}
				Role stunned;
				
				
				// Knocked-back or script-walked roles (stunned) head for knockX and knockY the
				// same way. On arrival they stop, speed is capped at 3, a knockPower of 0 to 3
				// becomes the final facing, and advanceEventStep(5) lets a waiting walk command
				// move on.
				for (int i = 0; this.spriteLayer != null && this.spriteLayer.sprites != null && i < this.spriteLayer.sprites.length; i++) {
					if(this.spriteLayer.sprites[i].zOrder != 1 || ! ((Role)this.spriteLayer.sprites[i]).stunned)
						continue;
					stunned = (Role) this.spriteLayer.sprites[i];
					if(!stunned.stunned)
						continue;
					if (stunned.knockX - stunned.x < -stunned.speed) {
						stunned.setDirection(2);
						stunned.hasTarget=true;
					} else if (stunned.knockX - stunned.x > stunned.speed) {
						stunned.setDirection(3);
						stunned.hasTarget=true;
					} else if (stunned.knockY - stunned.y < -stunned.speed) {
						stunned.setDirection(1);
						stunned.hasTarget=true;
					} else if (stunned.knockY - stunned.y > stunned.speed) {
						stunned.setDirection(0);
						stunned.hasTarget=true;
					} else {
						stunned.hasTarget=false;
						stunned.setFrame(0);
						stunned.stunned = false;
						stunned.knockbackPending=false;
						if(stunned.speed > 3)
							stunned.speed = 3;
						
						if(stunned.knockPower >= 0 && stunned.knockPower <= 3){
							stunned.setDirection(stunned.knockPower);
							System.out.println(stunned.priority + "人物转向" + stunned.knockPower);
						}
						
						GameCanvas.instance.gameScene.advanceEventStep(5);
					}
					stunned.updateMovement();
				}
				
				this.updateScriptedActions();
				
				this.updateWanderers();
			}
			
			// Script commands run only every 4th frame, so each step lasts at least that long.
			if ((GameCanvas.instance.frameIndex % 4) == 0) {
				this.runEventStep();
			}
			if ((GameCanvas.instance.frameIndex % 3) == 0) {
			}
			if ((GameCanvas.instance.frameIndex % 2) == 0) {
				if (this.battleIntro) {
					this.flashing = !this.flashing;
					this.introFrames--;
					// When the flash count runs out, the battle is built from the party. Without
					// preset enemy types or scene enemies there is nothing to fight, so the battle
					// is dropped and the walking buttons return.
					if(this.introFrames <= 0) {
						this.battleIntro = false;
						this.flashing = false;
						this.battle = null;
						if(GameMIDlet.self.unloadBeforeBattle) {
							this.subState = 0;
							this.releaseScene();
						}
						if ( GameData.party[0].autoControl ) {
							GameData.party[0].moveRequested = false;
						}
						System.gc();
						try {
							Thread.sleep(200);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						battle = new BattleScreen();
						battle.presetEnemyTypes = battleParams;

						battle.units = GameData.getBattleMembers();
						if (battleParams!=null) {
							battle.scriptedBattle = true;
						}
						GameCanvas.instance.gameScene.battle.menuSelection = 0;
						if(battle.presetEnemyTypes!=null || GameData.sceneEnemies!=null) {
							this.subState = 4;
							new BattleIntro(battle);
							GameCanvas.instance.gameScene.stopMusic();
						}else {
							this.battle = null;
							System.gc();
							try {
								Thread.sleep(200);
							} catch (final InterruptedException e) {
								e.printStackTrace();
							}
							TouchButtons.setButtonMode(1);
						}
						this.suspended = false;
					}
				}
			}
			
			// The shake offset is 4 on every 4th frame and 0 otherwise; it is passed to every map
			// layer's draw.
			if (this.shaking) {
				if ((GameCanvas.instance.frameIndex % 4) == 0) {
					this.shakeOffset = 4;
				}else {
					this.shakeOffset = 0;
				}
			}else {
				this.shakeOffset = 0;
			}
		}
		// Runs every second frame. highlightFrames of 10 gives nine visibility toggles, after
		// which the role is hidden, removed and the script step advanced.
		if(this.highlightActive) {
			if ((GameCanvas.instance.frameIndex % 2) == 0) {
				this.highlightFrames--;
				if(this.highlightFrames>0 ) {
					this.highlightedRole.visible = !this.highlightedRole.visible;
				}else {
					this.highlightedRole.visible = false;
					if (this.spriteLayer != null) {
						this.spriteLayer.removeSprite(highlightedRole);
					}
					this.highlightedRole = null;
					this.highlightActive = false;
					advanceEventStep(0);
				}
			}
		}
		
		paintScene(g);
		 
	}
	
	/**
	 * Draws according to state. It also drives the fade progress, the scrolling of the message,
	 * hint, cloud, story and credits, and the rest countdown, so these advance once per painted
	 * frame. An exception is printed and the rest of the frame is skipped.
	 */
	private void paintScene(final Graphics g) {
		try {
			if (this.state == 1) {
				g.setColor(0);
				g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				// On the listed phone models the fade is a text and a progress line instead of
				// images; the red line covers loadWidth*fadeProgress/100 of it.
				if(GameMIDlet.self.phonemodel.equals("E398") 
						|| GameMIDlet.self.phonemodel.equals("L6")
						|| GameMIDlet.self.phonemodel.equals("L7")
						|| GameMIDlet.self.phonemodel.equals("K1") 
						|| GameMIDlet.self.phonemodel.equals("N6230i")) {
					final short loadWidth = (short)(GameData.screenWidth - 40);
					g.setColor(0xffffff);
					g.drawString("读取中", (GameData.screenWidth>>1), GameData.screenHeight-20-5, Graphics.HCENTER|Graphics.BOTTOM);
					g.setColor(0xffff00);
					g.drawLine((GameData.screenWidth-loadWidth)>>1, (GameData.screenHeight-20), (GameData.screenWidth+loadWidth)>>1, (GameData.screenHeight-20));
					g.setColor(0xff0000);
					g.drawLine((GameData.screenWidth-loadWidth)>>1, (GameData.screenHeight-20), ((GameData.screenWidth-loadWidth)>>1)+loadWidth*fadeProgress/100, (GameData.screenHeight-20));
				}else {
					if (this.fadeBackImage != null) {
						g.drawImage(this.fadeBackImage, GameData.screenWidth / 2, GameData.screenHeight / 2,
								Graphics.HCENTER | Graphics.VCENTER);
					}
					// The front image is revealed left to right, with its clip width set to
					// fadeProgress percent; at 60 that is 72 pixels of a 120-wide image.
					if (this.fadeFrontImage != null) {
						g.setClip((GameData.screenWidth / 2)-(this.fadeFrontImage.getWidth() / 2), (GameData.screenHeight / 2)-(this.fadeFrontImage.getHeight() / 2),
								this.fadeFrontImage.getWidth() * this.fadeProgress / 100,
								this.fadeFrontImage.getHeight());
						g.drawImage(this.fadeFrontImage, GameData.screenWidth / 2, GameData.screenHeight / 2,
								Graphics.HCENTER | Graphics.VCENTER);
						g.setClip(0, 0, GameData.screenWidth,GameData.screenHeight);
					}
				}
				
				
				if(loadingImage!=null)
				g.drawImage(loadingImage, GameData.screenWidth-2, GameData.screenHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
				// Progress climbs by 10 per frame but never past what loadScene has reached.
				if (this.fadeProgress < this.loadPercent) {
					this.fadeProgress+=10;
					if(this.fadeProgress>this.loadPercent)
						this.fadeProgress=this.loadPercent;
				}
				// The fade ends only when loading is ready and the bar is full. All fade images
				// are then dropped and state 2 begins.
				if (this.ready && this.fadeProgress >= 100) {
					this.loadPercent = 0;
					this.fadeProgress = 0;
					this.fadeFrontImage = null;
					this.fadeBackImage = null;
					this.loadingImage=null;
					this.state = 2;
					if(keySetupPending) {
						this.creditsScreen = new CreditsScreen();
						CreditsScreen.init();
						keySetupPending = false;
					}
					else {
						this.transitionStartTime = System.currentTimeMillis();
						this.subState = 1;
						TouchButtons.setButtonMode(1);
					}
				}
				return;
			} else if (state == 2) {
				byte frames = (byte) 0;
				frames = GameCanvas.instance.frameIndex;
				
				boolean paused = false;

				if (!paused) {
					g.setColor(0);
					g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					g.setClip(0,0,GameData.screenWidth, GameData.screenHeight);
					g.translate(this.offsetX, this.offsetY);
					// The map and sprites are drawn only under the walking, dialogue and message
					// overlays; the other subStates cover the screen.
					if (this.subState == 1 || this.subState == 2 || this.subState == 5) {

						if(GameMIDlet.self.useBackLayerCache) {
							final GameScene scene = this;
							if (scene.backCache != null) {
								// First draw: the cache window is placed around the camera and
								// biased toward the leader's facing, so more is cached ahead.
								// Direction 0 keeps its top at cameraY so it extends down, 1
								// extends up, 2 extends left and 3 right, and it is centred on the
								// other axis. For example, a 208-wide cache on a 176 screen starts
								// 16 left of cameraX.
								if (scene.backCache.image == null) {
									short layerX = 0, layerY = 0;
									if (GameData.party[0] != null) {
										switch (((Role)GameData.party[0]).direction) {
											case 0:
												layerX = (short) (scene.cameraX - ((scene.backCache.width - GameData.screenWidth) / 2));
												layerY = (short) (scene.cameraY);
													break;
												case 1:
													layerX = (short) (scene.cameraX - ((scene.backCache.width - GameData.screenWidth) / 2));
													layerY = (short) (scene.cameraY - (scene.backCache.height - GameData.screenHeight));
													break;
												case 2:
													layerX = (short) (scene.cameraX - (scene.backCache.width - GameData.screenWidth));
													layerY = (short) (scene.cameraY - ((scene.backCache.height - GameData.screenHeight) / 2 ));
													break;
												case 3:
													layerX = (short) (scene.cameraX);
													layerY = (short) (scene.cameraY - ((scene.backCache.height - GameData.screenHeight) / 2 ));
													break;
											}
									}
									// The window is then clamped to 0, to the camera position and
									// to the map's far edge.
									if (layerX < 0) {
										layerX = 0;
									}
									if (layerY < 0) {
										layerY = 0;
									}
									if (layerY > scene.cameraY) {
										layerY = scene.cameraY;
									}
									if (layerX > scene.cameraX) {
										layerX = scene.cameraX;
									}
									if ((layerX + scene.backCache.width) > scene.mapWidth) {
										layerX = (short) (scene.mapWidth - scene.backCache.width);
									}
									if ((layerY + scene.backCache.height) > scene.mapHeight) {
										layerY = (short) (scene.mapHeight - scene.backCache.height);
									}
									scene.backCache.setOffset(layerX, layerY);
									scene.backCache.redraw();
								} else {
									// Later frames recompute the window only when the view has
									// left it on some side. The far-side tests are skipped on an
									// axis where the cache is no larger than the screen.
									if (scene.cameraX < scene.backCache.getOffsetX()
											|| ((scene.backCache.width > GameData.screenWidth)
													&& (scene.cameraX + GameData.screenWidth) > (scene.backCache.getOffsetX() + scene.backCache.width))
													|| scene.cameraY < scene.backCache.getOffsetY()
													|| ((scene.backCache.height > GameData.screenHeight)
															&& (scene.cameraY + GameData.screenHeight) > (scene.backCache.getOffsetY() + scene.backCache.height))
															) {
										short layerX = 0, layerY = 0;
										if (GameData.party[0] != null) {
											switch (((Role)GameData.party[0]).direction) {
												case 0:
													layerX = (short) (scene.cameraX - ((scene.backCache.width - GameData.screenWidth) / 2));
													layerY = (short) (scene.cameraY);
													break;
												case 1:
													layerX = (short) (scene.cameraX - ((scene.backCache.width - GameData.screenWidth) / 2));
													layerY = (short) (scene.cameraY - (scene.backCache.height - GameData.screenHeight));
													break;
												case 2:
													layerX = (short) (scene.cameraX - (scene.backCache.width - GameData.screenWidth));
													layerY = (short) (scene.cameraY - ((scene.backCache.height - GameData.screenHeight) / 2));
													break;
												case 3:
													layerX = (short) (scene.cameraX);
													layerY = (short) (scene.cameraY - ((scene.backCache.height - GameData.screenHeight) / 2));
													break;
											}
										}
										if (layerX < 0) {
											layerX = 0;
										}
										if (layerY < 0) {
											layerY = 0;
										}
										if (layerY > scene.cameraY) {
											layerY = scene.cameraY;
										}
										if (layerX > scene.cameraX) {
											layerX = scene.cameraX;
										}
										if ((layerX + scene.backCache.width) > scene.mapWidth) {
											layerX = (short) (scene.mapWidth - scene.backCache.width);
										}
										if ((layerY + scene.backCache.height) > scene.mapHeight) {
											layerY = (short) (scene.mapHeight - scene.backCache.height);
										}
										// A recomputed window equal to the current one needs no
										// redraw, which is the costly part.
										if (layerX != scene.backCache.getOffsetX()
												|| layerY != scene.backCache.getOffsetY()) {
											scene.backCache.setOffset(layerX, layerY);
											scene.backCache.redraw();
										}
									}
								}
							}
							if (this.backCache != null) {
								this.backCache.scrollX = this.cameraX;
								this.backCache.scrollY = this.cameraY;
							}
							if (this.backCache != null) {
								this.backCache.draw(g, 0,this.shakeOffset);
							}
						}else {
							if (this.backLayer != null) {
								this.backLayer.draw(g, 0, this.shakeOffset);
							}
						}
						if (this.spriteLayer != null) {
							this.spriteLayer.sortSprites();
						}
						if (this.spriteLayer != null) {
							this.spriteLayer.draw(g, 0, this.shakeOffset);
						}
						if (this.frontLayer != null) {
							this.frontLayer.draw(g, 0, this.shakeOffset);
						}
						// The cloud is drawn in map coordinates and drifts 1 pixel left every
						// second frame. Once fully off the left edge, it reappears at the map's
						// right edge at a new random height.
						if(this.cloudImage!=null) {
							g.translate(-this.cameraX, -this.cameraY);
							g.drawImage(this.cloudImage, this.cloudX, this.cloudY,Graphics.TOP|Graphics.LEFT);
							g.translate(this.cameraX, this.cameraY);
							if ((GameCanvas.instance.frameIndex % 2) == 0) {
								this.cloudX--;
								if(this.cloudX<=-this.cloudImage.getWidth()) {
									this.cloudX = this.mapWidth;
									final Random r = new Random();
									r.setSeed(System.currentTimeMillis());
									int h = Integer.MAX_VALUE / this.mapHeight;
									this.cloudY = (short)(Math.abs(r.nextInt())/h);
								}
							}
						}
						
						if (effectLayer != null) {
							effectLayer.draw(g, 0, shakeOffset);
						}
						
						if ((GameData.runMode == 1)&&(showNames) ) {
							for (int i = 0; i < nameLabels.length; i++) {
								byte sw = (byte) TextUtil.font.stringWidth(nameLabels[i]);
								byte sh = (byte) TextUtil.fontHeight;
								g.setColor(0xffffff);g.fillRect(this.nameAnchors[i][0] - this.cameraX - sw/2, this.nameAnchors[i][1] - this.cameraY - sh, sw, sh);
								g.setColor(0xff00ff);g.drawString(nameLabels[i], this.nameAnchors[i][0] - this.cameraX, this.nameAnchors[i][1] - this.cameraY, Graphics.HCENTER | Graphics.BOTTOM);
							}
						}
					}
					// The overlays below are in screen coordinates.
					g.translate(-this.offsetX, -this.offsetY);
					if (this.subState == 2) {
						if (dialogMenu != null && dialogMenu.active) {
							dialogMenu.paint(g);
						}
					}
					else if (this.subState == 5) {
						TextUtil.drawMessageBox(g, 0, 0);
						if(messageLines != null && this.textIndex < messageLines.length && this.textIndex >=0) {
							g.setColor(0);
							if(TextUtil.font.stringWidth(messageLines[this.textIndex])>= GameData.screenWidth-2) {
								// long text scrolls left after a short pause
								final String line = messageLines[this.textIndex];
								final int lineY = TextUtil.fontHeight + 1;
								final int visibleWidth = GameData.screenWidth - 2;
								g.drawString(line, 1 + this.textScrollX, lineY, Graphics.BOTTOM | Graphics.LEFT);
								if (1 + this.textScrollX + TextUtil.font.stringWidth(line) > visibleWidth + 1) {
									if (this.textScrollDelay < 10) {
										this.textScrollDelay++;
									} else {
										this.textScrollX--;
										if (1 + this.textScrollX + TextUtil.font.stringWidth(line) <= visibleWidth + 1) {
											this.textScrollDelay = 0;
										}
									}
								} else if (this.textScrollDelay < 10) {
									this.textScrollDelay++;
								} else if (this.textScrollX < 0) {
									this.textScrollX = 0;
									this.textScrollDelay = 0;
								}
							}else {
								g.drawString(messageLines[this.textIndex], (GameData.screenWidth / 2), 1, (Graphics.HCENTER | Graphics.TOP));
							}
						}
						
					}
					else if (this.subState == 3) {
						if ((craftPanel != null) && craftPanel.active) {
							craftPanel.paint(g);
						}
					} 
					else if (this.subState == 4) {
						if (battle != null) {
							battle.paint(g);
						}
					} 
					else if (this.subState == 6) {
						if (creditsScreen != null) {
							creditsScreen.paint(g);
						}
					} 
					else if (this.subState == 7) {
						g.setColor(0x1980a6);
						g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
						g.setColor(0x19803f);
						g.fillRect(0, 0, GameData.screenWidth, TextUtil.fontHeight+2);
						g.setColor(0xd6c2c2);
						g.drawLine(0, TextUtil.fontHeight+2, GameData.screenWidth, TextUtil.fontHeight+2);
						g.setColor(0x5e8494);
						g.drawLine(0, TextUtil.fontHeight+3, GameData.screenWidth, TextUtil.fontHeight+3);
						g.drawLine(0, TextUtil.fontHeight+4, GameData.screenWidth, TextUtil.fontHeight+4);
						g.setColor(0xffff00);
						g.drawString("超级体验",GameData.screenWidth>>1, 1, Graphics.HCENTER|Graphics.TOP);
						// The menu block is centred vertically below the title bar, with rows
						// fontHeight tall and 10 pixels apart. With 3 items, fontHeight 12 and a
						// 208-high screen: (208-36-20-3)/2+17 = 91.
						final int top = ((GameData.screenHeight-(menuItems.length*TextUtil.fontHeight)-((menuItems.length-1)*10)-3)/2)+TextUtil.fontHeight+5;
						for (int i = 0; i < menuItems.length; i++) {
							if (i == menuCursor) {
								TextUtil.drawOutlinedString(g, menuItems[i],GameData.screenWidth>>1,top+((TextUtil.fontHeight+10)*i),0, 0xffffff, Graphics.HCENTER|Graphics.TOP);
							} else {
								g.setColor(0);
								g.drawString(menuItems[i],GameData.screenWidth>>1,top+((TextUtil.fontHeight+10)*i),Graphics.HCENTER|Graphics.TOP);
							}
						}
						
					} 
					else if (this.subState == 8) {
						if (smsPanel != null) {
							smsPanel.paint(g);
						}
					}


					// For 1500 ms after the fade the scene name is shown; the first frame after
					// that arms the scrolling hint once.
					if(this.subState == 1 &&
							System.currentTimeMillis()- this.transitionStartTime<1500) {
						if (GameData.sceneNames != null && GameData.sceneNames[GameData.runMode-1]!=null && !GameData.sceneNames[GameData.runMode-1].equals(""))
							TextUtil.drawOutlinedString(g, GameData.sceneNames[GameData.runMode-1], GameData.screenWidth/2,GameData.screenHeight/2-12, 0, 0xffffff, Graphics.HCENTER|Graphics.TOP);
						this.messageShown = true;
					}else if(this.messageShown) {
						this.introDone = true;
						this.hintPending = true;
						this.messageShown = false;
					}
					// The hint strip shows only on the runMode 1 scene, after the name has gone
					// and outside dialogue; elsewhere it is reset. It grows 1 pixel per frame to a
					// font height, then the text scrolls in from the right edge at 3 pixels per
					// frame. After two full passes, the strip shrinks away.
					if(hintEnabled) {
						if(GameData.runMode==1 && this.introDone
								&&this.subState!=2) {
							String msg = "友情提示：按7键可以查看大地图上的地理名称！";
							final Graphics gg = g;
							short maxHeight = 0;
							final GameScene scene = this;
							if ((scene).hintPending) {
								maxHeight = (short) TextUtil.fontHeight;
								if (maxHeight > (scene).hintHeight) {
									(scene).hintHeight++;
									if (maxHeight <= (scene).hintHeight) {
										(scene).hintScrolling = true;
									}
								}
							} else {
								(scene).hintScrolling = false;
								if ((scene).hintHeight > 0) {
									(scene).hintHeight--;
								}
							}
							gg.setColor(0);
							if ((scene).hintHeight > 0) {
								gg.fillRect(0, 0, GameData.screenWidth, (scene).hintHeight);
							}
							if ((scene).hintScrolling) {
								(scene).hintScrollX -= 3;
								gg.setColor((0xffff00));
								gg.drawString(msg,GameData.screenWidth + (scene).hintScrollX, 0, Graphics.TOP | Graphics.LEFT);
								if ((scene).hintScrollX < -(TextUtil.font
										.stringWidth(msg) + GameData.screenWidth)) {
									(scene).hintScrollX = 0;
									(scene).hintLoops++;
									if ((scene).hintLoops >= 2) {
										(scene).hintPending = false;
									}
								}
							}
						}else {
							resetHint();
						}
					}
					// Toast message: a framed box centred horizontally at messageY, or at 40 when
					// messageY is 0 or less, shown for messageFrames painted frames.
					if (this.messageVisible && this.messageFrames > 0) {
						if (this.messageText != null && !this.messageText.equals("")) {
							final int sw = TextUtil.font.stringWidth(this.messageText);
							g.setColor(0x1980a6);
							g.fillRoundRect(GameData.screenWidth/2-sw/2-2, (this.messageY>0?this.messageY:40)-4, sw+4, TextUtil.fontHeight+8, 4, 4);
							g.setColor(0xff0000);
							g.drawRoundRect(GameData.screenWidth/2-sw/2-2, (this.messageY>0?this.messageY:40)-4, sw+4, TextUtil.fontHeight+8, 4, 4);
							TextUtil.drawOutlinedString(g, this.messageText, GameData.screenWidth/2-sw/2, this.messageY>0?this.messageY:40, 0, 0xffffff, Graphics.TOP | Graphics.LEFT);
						}
						this.messageFrames--;
					}
					if (this.subState != 2) {
						TouchButtons.drawButtons(g);
					}
					
					// On the listed models the banner sits at the bottom-left; on others it sits
					// at the bottom-right.
					if( (this.subState == 1 || this.subState == 5)
							&& this.bottomBanner != null) {
						if(GameMIDlet.self.phonemodel.equals("E2") 
								|| GameMIDlet.self.phonemodel.equals("E398")
								|| GameMIDlet.self.phonemodel.equals("L6")
								|| GameMIDlet.self.phonemodel.equals("L7")
								|| GameMIDlet.self.phonemodel.equals("K1") 
								|| GameMIDlet.self.phonemodel.equals("V8")) {
							g.drawImage(this.bottomBanner, 0, GameData.screenHeight-this.bottomBanner.getHeight(), Graphics.LEFT|Graphics.TOP);
						}else {
							g.drawImage(this.bottomBanner, GameData.screenWidth, GameData.screenHeight-this.bottomBanner.getHeight(), Graphics.RIGHT|Graphics.TOP);
						}
					}
					// With showEnding set in state 2, paintStory lays the story and credits over
					// the scene.
					if(GameData.showEnding) {
						paintStory(g);
					}
					
					// The rest command waits 20 painted frames before its step advances.
					if(this.resting) {
						this.restFrames--;
						if(this.restFrames<=0) {
							this.resting = false;
							this.advanceEventStep(0);
						}
					}
					

					if(this.flashing) {
						g.setColor(0xffffff);
						g.setClip(0, 0, GameData.screenWidth,GameData.screenHeight);
						g.fillRect(0,0,GameData.screenWidth,GameData.screenHeight);
					}
					if (GameMIDlet.self.showFPS && (this.fpsIcon != null) ) {
						TextUtil.drawNumber(g, (int) GameCanvas.instance.fps, 5, 5, this.fpsIcon, 7, 7, 20);
						// The second number is free heap in kilobytes.
						TextUtil.drawNumber(g, (int) this.runtime.freeMemory()>>10, 5, 15, this.fpsIcon, 7, 7, 20);
					}
					
					if(GameMIDlet.self.debug) {
						g.drawString("phase:", 0, 25, 20);
						if(fpsIcon!=null) {
							TextUtil.drawNumber(g, GameData.currentPhase, TextUtil.font.stringWidth("phase:")+2, 25, this.fpsIcon, 7, 7, 20);
						}
					}
					
					paintDebug(g);
				}
			} else if (state == 3) {
				g.setColor(0);
				g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				// State 3: the story scrolls up until its last line is 10 pixels above the top.
				// The credits then scroll until 18 font lines below their top are above
				// mid-screen, at which point creditsDone lets a key leave. Both move scrollSpeed*2
				// pixels every second frame.
				if(this.storyEnded || this.storyLines == null) {
					drawCredits(g, GameData.screenWidth/2, creditsY);
					if ((GameCanvas.instance.frameIndex % 2) == 0) {
						if(this.creditsY + TextUtil.fontHeight*18>GameData.screenHeight/2) {
							this.creditsY -= this.scrollSpeed<<1;
						}else {
							creditsDone = true;
						}
					}
				}else {
					if(this.storyBack != null) {
						g.drawImage(this.storyBack, GameData.screenWidth/2, GameData.screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
					}
					for (int i = 0; this.storyLines != null && i < this.storyLines.length; i++) {
						TextUtil.drawOutlinedString(g, this.storyLines[i], this.storyX, this.storyY + (i * TextUtil.fontHeight), 0, 0xffffff, Graphics.BOTTOM | Graphics.LEFT);
					}
					if ((GameCanvas.instance.frameIndex % 2) == 0) {
						if(this.storyY+ TextUtil.fontHeight*this.storyLines.length>-10) {
							this.storyY -= this.scrollSpeed << 1;
						}else {
							this.storyEnded = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Wandering NPCs with an active path are steered toward their target every 5th frame.
	 */
	private void updateWanderers() {
		for (int i = 0; this.spriteLayer != null && this.spriteLayer.sprites != null && i < this.spriteLayer.sprites.length; i++) {
			if (this.spriteLayer.sprites[i].zOrder == 1 && ((Role)this.spriteLayer.sprites[i]).layer == 2) {
				if ( ((Role)this.spriteLayer.sprites[i]).pathActive ) {
					if ((GameCanvas.instance.frameIndex % 5) == 0) {
						((Role)this.spriteLayer.sprites[i]).steerToTarget();
					}
				}
			}
		}
	}
	
	/**
	 * Roles playing a scripted action advance or finish it on each frame.
	 */
	private void updateScriptedActions() {
		for (int i = 0; this.spriteLayer != null && this.spriteLayer.sprites != null && i < this.spriteLayer.sprites.length; i++) {
			if (this.spriteLayer.sprites[i].zOrder == 1 && ((Role)this.spriteLayer.sprites[i]).actionPlaying) {
				((Role)this.spriteLayer.sprites[i]).advanceOrFinish();
			}
		}
	}
	
	private void triggerEvent(final SceneEvent ld) {
		if (this.eventRunning || battle != null) {
			return;
		}
		if (ld.auto) {
			this.startEvent(ld);
		}
	}
	
	/**
	 * Debug overlay, all in map coordinates: collision rectangles; event areas, blue if done and
	 * white otherwise; stage boxes of sprites and party; the leader's next step and stage; and the
	 * pointer drag rectangle labelled with x, y, width and height.
	 */
	private void paintDebug(Graphics g) {
		if(GameMIDlet.self.debug) {
			g.translate(-this.cameraX, -this.cameraY);
			CollisionMap.paint(g);
			g.translate(this.cameraX, this.cameraY);

			g.translate(-this.cameraX, -this.cameraY);
			for (int j = 0; this.sceneEvents!=null && j < this.sceneEvents.length; j++) {
				for (int k = 0; this.sceneEvents[j]!=null && k < this.sceneEvents[j].length; k++) {
					if(TextUtil.containsShort(GameData.doneEvents, this.sceneEvents[j][k].id)) {
						g.setColor(0xee);
					}else {
						g.setColor(0xffffff);
					}
					g.drawRect(this.sceneEvents[j][k].x, this.sceneEvents[j][k].y, this.sceneEvents[j][k].width, this.sceneEvents[j][k].height);
					g.drawString(String.valueOf(this.sceneEvents[j][k].name), this.sceneEvents[j][k].x, this.sceneEvents[j][k].y, 20);
				}
			}
			g.translate(this.cameraX, this.cameraY);
			
			g.translate(-this.cameraX, -this.cameraY);
			for (int j = 0; this.spriteLayer!=null&&this.spriteLayer.sprites != null && j < this.spriteLayer.sprites.length; j++) {
				if (this.spriteLayer.sprites[j].zOrder == 5) {
					Rect c = this.spriteLayer.sprites[j].getStage();
					g.setColor(0xff00);g.drawRect(c.x,c.y,c.width,c.height);
				}
			}
			g.translate(this.cameraX, this.cameraY);
			
			g.translate(-this.cameraX, -this.cameraY);
			for (int j = 0; this.spriteLayer!=null&&this.spriteLayer.sprites != null && j < this.spriteLayer.sprites.length; j++) {
				Rect c;
				if ((c = this.spriteLayer.sprites[j].getStage()) != null) {
					g.setColor(0xff00);g.drawRect(c.x,c.y,c.width,c.height);
				}
			}
			for (int j = 0; GameData.party != null && j < GameData.party.length; j++) {
				Rect c = GameData.party[j].getStage();
				g.setColor(0xff00);g.drawRect(c.x,c.y,c.width,c.height);
			}
			g.translate(this.cameraX, this.cameraY);
			

			g.translate(-this.cameraX, -this.cameraY);
			for (int j = 0; this.spriteLayer!=null&&this.spriteLayer.sprites != null && j < this.spriteLayer.sprites.length; j++) {
				if (this.spriteLayer.sprites[j].zOrder == 2) {
					Rect c = this.spriteLayer.sprites[j].getStage();
					g.setColor(0xff00);g.drawRect(c.x,c.y,c.width,c.height);
				}
			}
			g.translate(this.cameraX, this.cameraY);
			g.translate(-this.cameraX, -this.cameraY);
			Rect hitBox = null;
			if ((hitBox = GameData.party[0].nextRect) != null) {
				g.setColor(0xff00);g.drawRect(hitBox.x, hitBox.y, hitBox.width, hitBox.height);
			}
			g.translate(this.cameraX, this.cameraY);
			
			g.translate(-this.cameraX, -this.cameraY);
			if ((hitBox = GameData.party[0].getStage()) != null) {
				g.setColor(0xff0000);g.drawRect(hitBox.x,hitBox.y,hitBox.width,hitBox.height);
			}
			g.translate(this.cameraX, this.cameraY);

		}
		
		if(GameMIDlet.self.debug) {
			g.setColor(0xffffff);
			final int x11 = pointerStartX<pointerX?pointerStartX:pointerX;
			final int y11 = pointerStartY<pointerY?pointerStartY:pointerY;
			final int x12 = pointerX>pointerStartX?pointerX:pointerStartX;
			final int y12 = pointerY>pointerStartY?pointerY:pointerStartY;
			g.translate(-this.cameraX, -this.cameraY);
			g.drawRect(x11, y11, x12-x11, y12-y11);
			g.setColor(0);
			g.drawString("("+(x11)+","+(y11)+","+(x12-x11)+","+(y12-y11)+")", x11+1, y12+1, 20);
			g.setColor(0xffffff);
			g.drawString("("+(x11)+","+(y11)+","+(x12-x11)+","+(y12-y11)+")", x11, y12, 20);
			
			g.translate(this.cameraX, this.cameraY);
		}
	}

	/**
	 * Ignored while loading, not ready or in the battle intro. During an in-scene ending, keys are
	 * swallowed until the credits finish; the next key then clears the game and returns to the
	 * cover.
	 */
	protected final void keyPressed(final int code) {
		if (this.busy || !this.ready || this.suspended) {
			return;
		}
		if(GameData.showEnding) {
			if(!creditsDone)
				return;
			else {
				GameData.showEnding = false;
				creditsDone = false;
				GameCanvas.state = 0;
				GameCanvas.instance.gameScene.state = 0;
				GameData.clearAll();
				GameMIDlet.self.showCover();
			}
		}
		int gameKey;
		// Only the four movement actions (1, 6, 2, 5) are tracked in pressedKeys, and their
		// release bit is cleared so the new press is kept.
		if ((gameKey = KeyCodes.toAction(code)) != 0) {
			if (gameKey == 1 || gameKey == 6
					|| gameKey == 2 || gameKey == 5) {
				final int pad = 1 << gameKey;
				this.pressedKeys |= pad;
				this.releasedKeys &= ~pad;
				this.consumePressedKeys();
			}
		}
		if (this.state == 2) {
			if (this.subState == 3) {
				KeyInputHandler.handleKey( code);
				return;
			} else if (this.subState == 4) {
				BattleKeyHandler.handleKeyAction(code);
				return;
			} else if (this.subState == 6) {
				if(this.creditsScreen!=null)
					this.creditsScreen.keyPressed(code);
				return;
			} else if (this.subState == 7) {
				// Action 8 or confirm: the SMS entry builds the service panel from smsItem.ps and
				// switches to subState 8. For any entry the music stops and the cursor resets.
				if (gameKey == 8
						|| gameKey == KeyCodes.CONFIRM) {
					if(this.menuItems[menuCursor].equals("短信服务")) {
						prepareOverlay();
						GameCanvas.instance.gameScene.smsPanel = new ServiceShopScreen();
						ServiceShopScreen panel = GameCanvas.instance.gameScene.smsPanel;
						String smsItemText = TextUtil.readText("/sys/smsItem.ps");
						panel.rows = TextUtil.parseStringRows(smsItemText, "menu:", "end", "=");
						panel.descriptions = TextUtil.parseStrings(smsItemText, "note:", "end", "=");
						panel.itemNames = TextUtil.parseStrings(smsItemText, "buyInfo:", "end", "=");
						panel.labels = TextUtil.parseStrings(smsItemText, "buyOK:", "end", "=");
						panel.counts = TextUtil.parseShorts(smsItemText, "buyCount:", "end", "=");
						GameData.loadErnieLists(smsItemText);
						panel.init();
						GameCanvas.instance.gameScene.subState = 8;
					}
					if (GameMIDlet.self.playMusic) {
						GameCanvas.instance.gameScene.stopMusic();
					}
					menuCursor = 0;
					TouchButtons.setButtonMode(0);
					TouchButtons.setButtonMode(2);
					TouchButtons.setButtonMode(1);

				}else if (gameKey == 1) {
					// Up and down wrap the cursor; for example, up from 0 goes to the last item.
					this.menuCursor--;
					if (this.menuCursor<0) {
						this.menuCursor=this.menuItems.length-1;
					}
				}else if (gameKey == 6) {
					this.menuCursor++;
					if (this.menuCursor>this.menuItems.length-1) {
						this.menuCursor=0;
					}
				}else if (gameKey == KeyCodes.CANCEL) {
					GameCanvas.instance.gameScene.subState = 1;
					TouchButtons.setButtonMode(0);
					TouchButtons.setButtonMode(1);
				}
				return;
			}else if (this.subState == 8) {
				smsPanel.handleKey(code);
				return;
			} else {
				MenuInput.keyPressed(code);
				return;
			}
		}
		// In state 3, a key before the credits end raises the scroll speed to 5. After they end,
		// variant 1 returns to the cover and variant 2 resumes walking in this scene.
		if (this.state == 3) {
			if(!creditsDone) {
				scrollSpeed = 5;
			}else {
				if(this.endingVariant == 1) {
					GameCanvas.state = 0;
					this.storyBack = null;
									state = 0;
									GameData.clearAll();
									GameMIDlet.self.showCover();
				}else if(this.endingVariant  == 2) {
					GameCanvas.state = 4;
									state = 2;
									this.subState = 1;
									this.storyBack = null;
									this.storyLines = null;
				}
			}
			return;
		}
	}
	
	/**
	 * Records the release bit of any mapped action and strips it from pressedKeys at once.
	 */
	protected final void keyReleased(final int i) {		
		int gameKey;
		if ((gameKey = KeyCodes.toAction(i)) != 0) {
			final int pad = 1 << gameKey;
			this.releasedKeys |= pad;
			this.consumePressedKeys();
		}
	}
	
	/**
	 * Returns the mask as it was, then removes the released bits and clears releasedKeys. Example:
	 * pressedKeys 36 with releasedKeys 4 returns 36 and leaves 32.
	 */
	private int consumePressedKeys() {
		int k = this.pressedKeys;
		this.pressedKeys &= ~this.releasedKeys;
		this.releasedKeys = 0;
		return (k);
	}
	
	/**
	 * Reads scene<N>role.txt: the scene block, then the current phase block or, failing that,
	 * phaseAll. roles: lists the role ids, each described in its own role<id> block. Returns null
	 * when a block is missing or no role is built.
	 */
	private Role[] buildRoles() {
		final byte sceneId = GameData.runMode;
		String txt = TextUtil.readText(
				"/txt/scene" + sceneId + "role.txt");
		String allRoleText = TextUtil.getBlock(txt, "scene" + sceneId + ":", "scene" + sceneId + "End");
		if (allRoleText == null) {
			return null;
		}
		String phaseRoleText = TextUtil.getBlock(allRoleText,
				"phase" + GameData.currentPhase + ":",
				"phase" + GameData.currentPhase + "End");
		if (phaseRoleText == null) {
			phaseRoleText = TextUtil.getBlock(allRoleText,
					"phaseAll:",
					"phaseAllEnd");
			if (phaseRoleText == null) {
				return null;
			}
		}
		final byte[] roleList = TextUtil.parseBytes(
				phaseRoleText, "roles:", "rolesEnd", "=");
		final Vector v = new Vector();
		for (int i = 0; i < roleList.length; i++) {
				String roleText = TextUtil.getBlock(
						phaseRoleText,
						"role" + roleList[i] + ":",
						"role" + roleList[i] + "End");
				
				if (roleText != null) {
					final byte type = TextUtil.getByte(roleText, "spriteType");
					final byte[] rolePosList = TextUtil.getByteArray(roleText, "pos");
					final short[] x = TextUtil.getShortArray(roleText, "x");
					final short[] y = TextUtil.getShortArray(roleText, "y");
					final byte defaultPos = TextUtil.getByte(roleText, "defaultPos");
					final byte roleId = roleList[i];
					final byte[] dir = TextUtil.getByteArray(roleText, "dir");
					final byte walk = TextUtil.getByte(roleText, "walk");
					// spriteType 1 is the party entry. On a fresh load the leader is placed from a
					// matching old-save record, otherwise by roleSlot, and then the whole party is
					// added. On a reload the party is added where it stands.
					if (type == 1) {
						if(!this.reloaded) {
							GameData.party[0].mapWidth = this.mapWidth;
							GameData.party[0].mapHeight = this.mapHeight;
							GameData.party[0].isPlayer = true;
							GameData.party[0].initHitBox(true);
							GameData.party[0].speed = 3;
							RoleRecord rec;
							if( (rec = GameData.findSavedRole(GameData.party[0].priority))!=null && GameData.isOldSave) {
								GameData.party[0].setPosition(rec.x, rec.y);
								GameData.party[0].initAnimation(rec.direction);
								GameData.isOldSave = false;
							}else {
								// pos lists entry slots parallel to x, y and dir. A slot equal to
								// roleSlot picks that index; otherwise the 1-based defaultPos
								// does. With pos {1, 3}, roleSlot 3 picks index 1, and roleSlot 2
								// falls back to defaultPos.
								if(rolePosList != null) {
									if(roleSlot>0) {
										boolean posExists = false;
										for (int j = 0; j < rolePosList.length; j++) {
											if (rolePosList[j] == roleSlot) {
												GameData.party[0].setPosition(x[j], y[j]);
												GameData.party[0].initAnimation(dir[j]);
												posExists = true;
												break;
											}
										}
										if(!posExists) {
											GameData.party[0].setPosition(x[defaultPos-1], y[defaultPos-1]);
											GameData.party[0].initAnimation(dir[defaultPos-1]);
										}
									}else {
										GameData.party[0].setPosition(x[defaultPos-1], y[defaultPos-1]);
										GameData.party[0].initAnimation(dir[defaultPos-1]);
									}
								}else {
									GameData.party[0].setPosition(x[0], y[0]);
									GameData.party[0].initAnimation(dir[0]);
								}
							}
							GameData.party[0].buildTrail();
							GameData.refreshPartyPositions();
							
							for (int j = 0; j < GameData.party.length; j++) {
								v.addElement(GameData.party[j]);
							}
							
							// runMode 1 uses the small body at speed 1 with followers hidden.
							// Other scenes restore the leader's full body at speed 3 if a
							// different body is loaded, and show the followers again.
							if(GameData.runMode==1) {
								final Animation animation = AnimationLoader.load(GameData.roleSmallBodies[0], GameData.roleSmallBodies[1]);
								((AnimatedSprite)GameData.party[0]).setFrameSet(animation);
								((AnimatedSprite)GameData.party[0]).initHitBox(true);
								((AnimatedSprite)GameData.party[0]).speed = 1;
								for (int j = 0; j < GameData.party.length; j++) {
									if(j!=0)
										((Sprite)GameData.party[j]).visible = false;
								}
							}else {
								final byte leaderId = GameData.party[0].priority;
								if(!((AnimatedSprite)GameData.party[0]).getFrameSet().name.equals(GameData.roleBodies[leaderId-1][0])) {
									final Animation oldAnimation = AnimationLoader.load(GameData.roleBodies[leaderId - 1][0], GameData.roleBodies[leaderId - 1][1]);
									((AnimatedSprite)GameData.party[0]).setFrameSet(oldAnimation);
									((AnimatedSprite)GameData.party[0]).initHitBox(true);
									((AnimatedSprite)GameData.party[0]).speed = 3;
								}
								for (int j = 0; j < GameData.party.length; j++) {
									if(j!=0)
										((Sprite)GameData.party[j]).visible = true;
								}
							}
							
						}else {
							for (int j = 0; j < GameData.party.length; j++) {
								v.addElement(GameData.party[j]);
							}
						}
					} else {
						// NPCs already in the team or cleared by a script are not created.
						if (!TextUtil.contains(GameData.teamIds, roleId)
								&&!TextUtil.contains(GameData.clearedRoles, roleId)) {
							Role obj = null;
							Animation animation;
							// Body names ending in .png or .ps are a plain sprite sheet with frame
							// counts in columns 1 and 2. The hit box is set from the sheet size
							// when column 1 exceeds 2, and there is none otherwise. Other names
							// load an animation.
							if (GameData.roleBodies[roleId - 1][0].toLowerCase().endsWith(".png")
									|| GameData.roleBodies[roleId - 1][0].toLowerCase().endsWith(".ps")) {
								obj = new Role(TextUtil.loadImage(GameData.roleBodies[roleId - 1][0]), Integer.parseInt(GameData.roleBodies[roleId - 1][1]), Integer.parseInt(GameData.roleBodies[roleId - 1][2]));
								if(( Integer.parseInt(GameData.roleBodies[roleId - 1][1]) - 2 )>0)
									((Role)obj).setHitBox(-((Role)obj).sheet.getWidth()/2,-((Role)obj).sheet.getHeight()/2, ((Role)obj).sheet.getWidth(), ((Role)obj).sheet.getHeight()/2);
								else
									((Role)obj).hitBox = null;
							} else{
								animation = AnimationLoader.load(GameData.roleBodies[roleId - 1][0], GameData.roleBodies[roleId - 1][1]);
								obj = new AnimatedSprite();
								((AnimatedSprite)obj).setFrameSet(animation);
								((AnimatedSprite)obj).initHitBox(true);
							}
							((Role)obj).priority = roleId;
							((Role)obj).zOrder = 1;
							((Role)obj).layer = type;
							((Role)obj).label = GameData.roleNames[roleId - 1];
							((Role)obj).setPosition(x[0], y[0]);
							((Role)obj).mapWidth = this.mapWidth;
							((Role)obj).mapHeight = this.mapHeight;
							((Role)obj).isPlayer = false;
							((Role)obj).moveInterval = 1;
							((Role)obj).initAnimation(dir[0]);
							((Role)obj).speed = 1;
							((Role)obj).blocking = false;
							// walk 1 lets the NPC path around; startNpcWandering only starts roles
							// whose layer (the spriteType) is 2.
							if(walk == 1) {
								((Role)obj).pathable = true;
							}else {
								((Role)obj).pathable = false;
							}
							v.addElement((Role)obj);
						}
					}
				}
		}
		Role[] role = null;
		if (v.size() > 0) {
			role = new Role[v.size()];
			v.copyInto(role);
		}
		return role;
	}
	
	/**
	 * Starts pathing for every NPC with layer 2 that is not in the team, with a random start delay
	 * and period. Each Random is seeded from the clock, so the 50 ms pause keeps consecutive roles
	 * from sharing a seed.
	 */
	public final void startNpcWandering() {
		for (int i = 0; this.spriteLayer != null && this.spriteLayer.sprites != null && i < this.spriteLayer.sprites.length; i++) {
			if (this.spriteLayer.sprites[i].zOrder == 1
					&& ((Role)this.spriteLayer.sprites[i]).layer == 2
					&& !TextUtil.contains(GameData.teamIds, ((Role)this.spriteLayer.sprites[i]).priority)){
				Random r = new Random();
				r.setSeed(System.currentTimeMillis());
				// random start delay of about 0-1000 and period of about 15000-20000
				((Role)this.spriteLayer.sprites[i]).pathDelay = Math.abs(r.nextInt())/2147483;
				((Role)this.spriteLayer.sprites[i]).pathPeriod = Math.abs(r.nextInt())/429496 + 15000;
				((Role)this.spriteLayer.sprites[i]).startPathing();
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads treasurebox.txt the same way as buildRoles (scene block, then phase or phaseAll), with
	 * boxes box1 to box<amount>. Visible boxes share one loaded image per type, 0 or 1, and hidden
	 * boxes get none. A box already in openedBoxes is marked opened and gets no contents.
	 */
	private static TreasureBox[] buildTreasureBoxes() {
		final String txt = TextUtil.readText("/txt/treasurebox.txt");
		final byte sceneId = GameData.runMode;
		String allBoxText = TextUtil.getBlock(txt, "scene" + sceneId + ":", "scene" + sceneId + "End");
		if (allBoxText == null) {
			return null;
		}
		String phaseBoxText = TextUtil.getBlock(allBoxText,
				"phase" + GameData.currentPhase + ":",
				"phase" + GameData.currentPhase + "End");
		if (phaseBoxText == null) {
			phaseBoxText = TextUtil.getBlock(allBoxText,
					"phaseAll:",
					"phaseAllEnd");
			if (phaseBoxText == null) {
				return null;
			}
		}
		final byte amount = TextUtil.getByte(phaseBoxText, "amount");
		final Vector v = new Vector();
		Image bigImage = null;
		Image smallImage = null;
		for (int i = 1; i <= amount; i++) {
			final String boxText = TextUtil.getBlock(
					phaseBoxText,
					"box" + i + ":",
					"box" + i + "End");
			final short id = TextUtil.getShort(boxText, "id");
			final byte type = TextUtil.getByte(boxText, "type");
			final short[] position = TextUtil.getShortArray(boxText, "position");
			final boolean display = TextUtil.getInt(boxText, "visible") == 1;
			TextUtil.getByte(boxText, "dir");
			final short treasureMoney = TextUtil.getShort(boxText, "money");
			final short[] treasureGoods = TextUtil.getShortArray(boxText, "items");
			final short[] treasureEquipment = TextUtil.getShortArray(boxText, "equips");
			TreasureBox tb = null;
			if(display) {
				if (type==0) {
					if (bigImage == null) {
						bigImage = TextUtil.loadImage("/pic/xiangzi.ps");
					}
					tb = new TreasureBox(bigImage, 24, 20);
				}else if (type==1) {
					if (smallImage == null) {
						smallImage = TextUtil.loadImage("/pic/box2.ps");
					}
					tb = new TreasureBox(smallImage, 24, 20);
				}
			}else {
				tb = new TreasureBox(24, 20);
			}
			tb.type = 	type;
			tb.visible = 	display;
			
			tb.id = id;
			if (TextUtil.containsShort(GameData.openedBoxes, id)) {
				tb.opened = 1;
			} else {
				tb.opened = 0;
				tb.money = treasureMoney;
				tb.items = treasureGoods;
				tb.equips = treasureEquipment;
			}
			tb.updateFrame();
			tb.setPosition(position[0], position[1]);
			tb.zOrder = 2;
			v.addElement(tb);
		}
		TreasureBox[] box = null;
		if (v.size() > 0) {
			box = new TreasureBox[v.size()];
			v.copyInto(box);
		}
		return box;
	}
	
	/**
	 * Records the id in clearedRoles so buildRoles skips it on later loads. The last sprite with
	 * that id blinks before removal; with no such sprite, the step advances at once.
	 */
	private void blinkOutRole(final int id) {
		
		GameData.clearedRoles=TextUtil.appendByte(GameData.clearedRoles,id);
		Role role = null;
		for (int l = 0; this.spriteLayer != null && this.spriteLayer.sprites != null && l < this.spriteLayer.sprites.length; l++) {
			if (this.spriteLayer.sprites[l].priority == id ) {
				role = (Role)this.spriteLayer.sprites[l];
			}
		}
		if (role!=null) {
			this.highlightedRole = role;
			this.highlightFrames = 10;
			this.highlightActive = true;
		}else {
			this.advanceEventStep(0);
		}
	}
	
	/**
	 * Ignored while an event runs or a battle exists. Otherwise it resets the script position, the
	 * stored choice and battle result, the condition state and the consecutive counters, stills
	 * the party and hides the walking buttons.
	 */
	public final void startEvent( final SceneEvent ld) {
		if (!this.eventRunning && battle == null) {
			this.eventRunning = true;
			TouchButtons.setButtonMode(0);
			this.runningEvent = ld;
			this.eventStep = 0;
			this.lastStep = -1;
			
			this.chosenOption =null;
			this.battleResult = -1;
			for ( int i = 0; i < GameData.party.length; i++ ) {
				GameData.party[i].setFrame(0);
			}
			
			this.conditionPassing = true;
			this.conditionResult = 0;
			
			this.consecutiveCount= 0;
			this.consecutiveLeft = 0;

			this.eventActive = true;
		}
	}
	
	
	/**
	 * Ends the running event and gives the walking buttons back; tick resumes area lookups on the
	 * next frame.
	 */
	private void endEvent() {
		this.eventActive = false;
		this.runningEvent = null;
		this.eventRunning = false;
		TouchButtons.setButtonMode(1);
	}
	
	/**
	 * Each script row is [step, command, args...]. Every row whose step equals eventStep runs
	 * once, guarded by lastStep, and several rows may share a step; a step with no row is skipped.
	 * The event ends when eventStep passes the step number of the last row, so rows must be in
	 * ascending order. A non-looping event with a positive id is then marked done.
	 */
	private void runEventStep() {
		if (this.eventActive) {
			boolean found = false;
			
			for (int i = 0; this.runningEvent!=null&&this.runningEvent.script!=null && i < this.runningEvent.script.length; i++) {
				if (Integer.parseInt(this.runningEvent.script[i][0]) == this.eventStep) {
					found = true;
					if(this.eventStep>this.lastStep) {
						this.lastStep = this.eventStep;
						// Each newly run step uses up one of the consecutive count before its
						// command runs.
						if(this.consecutiveCount>0) {
							this.consecutiveCount--;
						}
						this.runScriptCommand(this.runningEvent.script[i],1);
					}
				}
			}
			if (found == false) {
				this.advanceEventStep(0);
			}
			if(this.runningEvent!=null) {
				if(this.eventStep>Integer.parseInt(this.runningEvent.script[this.runningEvent.script.length-1][0])) {
					if(!this.runningEvent.loop && this.runningEvent.id>0)
						GameData.markEventDone(this.runningEvent.id);
					this.endEvent();
				}
			}
		}
	}
	
	/**
	 * args[i] is the command and args[i+1] onward its arguments. A command either advances the
	 * step itself (adjust 0), advances with adjust 1 so that it moves on at once only during a
	 * consecutive run, or returns and leaves the step to a panel, dialogue or battle. Test
	 * commands record conditionResult and, on success, call this method again past their own
	 * arguments, so the rest of the row runs as a command.
	 */
	private void runScriptCommand(final String[] args, int i) {
		System.out.println("执行事件:" + args[i]);
	// Dialogue arguments are the portrait flag followed by the lines.
	if (args[i].equals("对话") ) {
			this.openDialogue(args, i+1);
			this.advanceEventStep(1);
		} else if (args[i].equals("战斗") ) {
			this.startBattleScript(args, i + 1);
		} else if (args[i].equals("清除BOSS") || args[i].equals("清除敌人")){
			// With two or more arguments, matching roles are removed at once; with one, the role
			// blinks out first.
			if(i + 2 <= args.length-1){
				byte roleId = Byte.parseByte(args[i + 1]);
				for (int f = 0; this.spriteLayer.sprites != null && f < this.spriteLayer.sprites.length; f++) {
					if (this.spriteLayer.sprites[f].zOrder == 1
							&& ((Role)this.spriteLayer.sprites[f]).priority == roleId ) {
						this.spriteLayer.removeSprite(this.spriteLayer.sprites[f]);
					}
				}
				this.advanceEventStep(0);
			}else{
				this.blinkOutRole(Integer.parseInt(args[i + 1]));
			}
		}  else if (args[i].equals("复活角色")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			GameData.clearedRoles = TextUtil.removeById(GameData.clearedRoles, roleId);
			this.advanceEventStep(0);
		}else if (args[i].equals("更新阶段")) {
			GameData.currentPhase = Byte.parseByte(args[i + 1]);
			this.advanceEventStep(0);
		}else if (args[i].equals("去除事件")) {
			final int targetEventId = Integer.parseInt(args[i + 1]);
			GameData.markEventDone(targetEventId);
			this.advanceEventStep(0);
		}else if (args[i].equals("获取道具")) {
			final int v = Integer.parseInt(args[i + 1]);
			GameData.addItem(v,1);
			this.advanceEventStep(0);
		}else if (args[i].equals("获取装备")) {
			final int v = Integer.parseInt(args[i + 1]);
			GameData.addBagItem(v,-1);
			this.advanceEventStep(0);
		}else if (args[i].equals("获取技能")) {
			
			if(i + 2 <= args.length-1){
				final int roleId = Integer.parseInt(args[i + 1]);
				final byte slot = Byte.parseByte(args[i + 2]);
				for (int f = 0; this.spriteLayer.sprites != null && f < this.spriteLayer.sprites.length; f++) {
					if (this.spriteLayer.sprites[f].zOrder == 1
							&& ((Role)this.spriteLayer.sprites[f]).priority == roleId) {
						GameData.addSkill(((Role)this.spriteLayer.sprites[f]), slot);
					}
				}
			}else if(i + 1 <= args.length-1){
				GameData.addSkill(GameData.party[0],Integer.parseInt(args[i + 1]));
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("提示信息")) {
			this.messageLines = new String[]{args[i+1]};
			this.textIndex=0;
			this.subState = 5;
		}else if (args[i].equals("处理失败")) {
			GameData.handleDefeat();
			this.advanceEventStep(0);
		}else if (args[i].equals("换场景2")
				||args[i].equals("换场景")) {
		
			busy = true;
			
			// The second argument is the entry slot and the first the scene id. A successful
			// change leaves the step for the new scene's load.
			roleSlot = Byte.parseByte(args[i + 2]);
			changeScene(Byte.parseByte(args[i + 1]));
			// A scene that cannot be prepared starts no fade; walking and the script go on.
			if (this.state != 1) {
				busy = false;
				this.advanceEventStep(0);
			}
			
		}else if (args[i].equals("瞬移")) {
			// Followers are stacked above the leader by the leader's speed; a leader at y 200 with
			// speed 3 puts the next at 197 and the one after at 194. All face direction 0, and
			// held keys are cleared so the party does not walk on.
			final short x = Short.parseShort(args[i + 1]);
			final short y = Short.parseShort(args[i + 2]);
			moved = true;
			for (int l = 0; GameData.party != null && l < GameData.party.length; l++) {
				GameData.party[l].x = x;
				if (l == 0 ) {
					GameData.party[l].y = y;
				}else {
					GameData.party[l].y = (short) (GameData.party[l-1].y - GameData.party[0].speed);
				}
				GameData.party[l].setDirection(0);
				GameData.party[0].buildTrail();
			}
			GameCanvas.instance.heldKeys = 0;
			GameCanvas.instance.pendingKeys = 0;
			this.advanceEventStep(0);
		}else if (args[i].equals("转向")) {
			GameData.party[0].setDirection(Integer.parseInt(args[i + 1]));
			this.advanceEventStep(0);
		}else if (args[i].equals("NPC转向")) {
			final byte roleId = Byte.parseByte(args[i + 1]);
			final byte direction = Byte.parseByte(args[i + 2]);
			for (int l = 0; this.spriteLayer.sprites != null && l < this.spriteLayer.sprites.length; l++) {
				if (this.spriteLayer.sprites[l].zOrder == 1
						&& ((Role)this.spriteLayer.sprites[l]).priority == roleId ) {
					((Role)this.spriteLayer.sprites[l]).setDirection(direction);
				}
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("走动")) {
			// Directions below 4 walk the given distance. 4 and above pass their extra arguments
			// to setKnockback as they are. Speed is 1 on the runMode 1 scene and 3 elsewhere.
			final int direction = Integer.parseInt(args[i + 1]);
			Role role;
			if ((role = findRoleById(1)) != null) {
				if(direction<4) {
					moveRole(role, direction, GameData.runMode==1?1:3, Integer.parseInt(args[i + 2]), 0, 0);
				}else {
					moveRole(role, direction, GameData.runMode==1?1:3, Integer.parseInt(args[i + 2]), Integer.parseInt(args[i + 3]), Integer.parseInt(args[i + 4]));
				}
			}
			this.advanceEventStep(1);
		}else if (args[i].equals("人物走动")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			final int direction = Integer.parseInt(args[i + 2]);
			Role role;
			if ((role = findRoleById(roleId)) != null) {
				if(direction<4) {
					moveRole(role, direction, 3, Integer.parseInt(args[i + 3]), 0, 0);
				}else {
					moveRole(role, direction, 3, Integer.parseInt(args[i + 3]), Integer.parseInt(args[i + 4]), Integer.parseInt(args[i + 5]));
				}
			}else {
				// With the role missing, adjust 2 counts down consecutiveLeft instead of waiting
				// for a walk that will not happen.
				this.advanceEventStep(2);
				return;
			}
			this.advanceEventStep(1);
			
		}else if (args[i].equals("战斗胜利")
				|| args[i].equals("胜利动作")) {
			// The win, lose and flee tests compare battleResult with 2, 0 and 1 and run the rest
			// of the row on a match.
			if (this.battleResult == 2) {
				if (this.conditionResult==0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+1);
			}else {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("战斗失败")
				|| args[i].equals("失败动作")) {
			if (this.battleResult == 0) {
				if (this.conditionResult==0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i + 1);
			}else {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("战斗逃跑")
				|| args[i].equals("逃跑动作")) {
			if (this.battleResult == 1) {
				if (this.conditionResult==0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+1);
			}else {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("对话中选择")) {
			if (this.dialogMenu == null) {
				this.dialogMenu = new ChatBubble();
				dialogMenu.layoutBubble();
			}
			// All remaining arguments become choices; the text picked is later compared by the
			// chosen-option test.
			this.dialogMenu.choices = new String[args.length - (i + 1)];
			for (int l = i+1; l < args.length; l++) {
				this.dialogMenu.choices[l - (i + 1)] = args[l];
			}
			this.dialogMenu.mode = ChatBubble.CHOICE_MODE;
			this.subState = 2;
			this.dialogMenu.active = true;
			return;
		}else if (args[i].equals("选择了")) {
			// Compares chosenOption with the first argument and runs the rest of the row on a
			// match.
			if (this.chosenOption != null
					&& this.chosenOption.equals(
							args[i+1])) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+2);
			}else {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("加入任务")) {
			GameData.currentTask = Byte.parseByte(args[i + 1]);
			this.advanceEventStep(0);
		}else if(args[i].equals("已发生事件")){
			final int targetEventId = Integer.parseInt(args[i + 1]);
			if(!TextUtil.containsShort(GameData.doneEvents, targetEventId)) {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}else{
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand( args, i+2);
			}
		}else if(args[i].equals("未发生事件")){
			final int targetEventId = Integer.parseInt(args[i + 1]);
			if(TextUtil.containsShort(GameData.doneEvents, targetEventId)) {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}else{
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand( args, i+2);
			}
		}else if(args[i].equals("未发送")){
			final int targetEventId = Integer.parseInt(args[i + 1]);
			// The sent and not-sent tests look the id up in extraList.
			if(TextUtil.containsShort(GameData.extraList, targetEventId)) {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}else{
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand( args, i+2);
			}
		}else if(args[i].equals("已发送")){
			final int targetEventId = Integer.parseInt(args[i + 1]);
			if(!TextUtil.containsShort(GameData.extraList, targetEventId)) {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}else{
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand( args, i+2);
			}
		}else if (args[i].equals("发送")){
			// Opens the SMS panel in its state 7 for this event id and returns without advancing.
			final short eventId = Short.parseShort(args[i+1]);
			System.out.println("eventId="+eventId);
			GameCanvas.instance.gameScene.smsPanel = new ServiceShopScreen();
			GameCanvas.instance.gameScene.smsPanel.state = 7;
			ServiceShopScreen.eventId = eventId;
			GameCanvas.instance.gameScene.subState = 8;
			TouchButtons.setButtonMode(0);
			TouchButtons.setButtonMode(1);
			TouchButtons.setButtonMode(2);
			
			this.smsSent = true;
			GameCanvas.instance.gameScene.stopMusic();
			
			return;
		}else if (args[i].equals("有道具")) {
			if(GameData.countItem(Integer.parseInt(args[i + 1]))>0) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+2);
			}else{
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("无道具")) {
			if(GameData.countItem(Integer.parseInt(args[i + 1]))<=0) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+2);
			}else{
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("有技能")) {
			final int partyIndex = Integer.parseInt(args[i + 1]);
			final int skillId = Integer.parseInt(args[i + 2]);
			
			// The skill test reads party[partyIndex], so the index must lie within the party.
			boolean hasSkill = TextUtil.contains(GameData.party[partyIndex].skillIds,skillId);
			
			if (!hasSkill) {
				this.conditionResult = 2;
				this.advanceEventStep(0);
				return;
			}else{
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+3);
			}
			return;
		}else if (args[i].equals("无技能")) {
			final int skillId = Integer.parseInt(args[i + 1]);
			
			boolean hasSkill = GameData.leaderHasSkill( skillId);
			
			if (!hasSkill) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+2);
			}else{
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else if (args[i].equals("扣除道具")) {
			GameData.removeItem(Integer.parseInt(args[i + 1]), Integer.parseInt(args[i + 2]));
			this.advanceEventStep(0);
		}else if (args[i].equals("结束任务")
				|| args[i].equals("结束脚本")) {
			this.endEvent();
		}else if (args[i].equals("游戏结局")
				|| args[i].equals("游戏结局2")) {
			if (this.bgMusic!=null) {
				this.bgMusic.stop();
			}
			this.endingType = Byte.parseByte(args[i + 1]);
			if(args[i].equals("游戏结局2")) {
				this.endingVariant = 2;
				endEvent();
				GameData.markEventDone(Integer.parseInt(args[i + 2]));
			}else {
				this.endingVariant = 1;
			}
			this.state = 3;
			loadStory();
			return;
		}else if (args[i].equals("游戏结局1")) {
			if (this.bgMusic != null) {
				this.bgMusic.stop();
			}
			this.endingType = Byte.parseByte(args[i + 1]);
			GameData.showEnding = true;
			loadStory();
			this.advanceEventStep(0);
			return;
		}
		else if (args[i].equals("场景抖动")) {
				this.shaking = true;
			this.advanceEventStep(0);
		}else if (args[i].equals("场景抖动停")) {
			this.shaking = false;
			this.advanceEventStep(0);
		}else if (args[i].equals("加入队伍")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			boolean existingRole = false;
			// An on-map role with that id joins with its saved data and stops wandering; roles 4,
			// 35 and 48 also get their stats refreshed and stat 33 copied into 3 and 34 into 5.
			// Otherwise a new role is created, added to the party and the sprite layer, and given
			// the same stat copy.
			for (int j = 0; j < GameCanvas.instance.gameScene.spriteLayer.sprites.length; j++) {
				if (GameCanvas.instance.gameScene.spriteLayer.sprites[j].priority == roleId
						&& GameCanvas.instance.gameScene.spriteLayer.sprites[j].zOrder == 1) {
					existingRole = true;
					final Role nr = (Role)GameCanvas.instance.gameScene.spriteLayer.sprites[j];
					GameData.loadRoleData(nr);
					GameData.addToParty(nr);
					nr.stopPathing();
					if(nr.priority==4||nr.priority== 35|| nr.priority==48) {
						GameData.refreshRoleStats(nr);
						nr.stats[3]=nr.stats[33];
						nr.stats[5]=nr.stats[34];
					}
					break;
				}
			}
			if (!existingRole) {
				final Role nr = GameData.createRole(roleId);
				GameData.addToParty(nr);
				GameCanvas.instance.gameScene.spriteLayer.addSprite(nr);
				GameData.refreshRoleStats(nr);
				nr.stats[3]=nr.stats[33];
				nr.stats[5]=nr.stats[34];
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("离开队伍")) {
			// startNpcWandering is run again so NPCs no longer in the team resume pathing.
			final int roleId = Integer.parseInt(args[i + 1]);
			GameData.removeFromParty(roleId);
			
			GameCanvas.instance.gameScene.startNpcWandering();
			this.advanceEventStep(0);
		}else if (args[i].equals("买道具")) {
			this.openShop("买道具", Integer.parseInt(args[i+1]));
			return;
		}else if (args[i].equals("卖道具")) {
			this.openShop("卖道具", 0);
			return;
		}else if (args[i].equals("买装备")) {
			this.openShop("买装备", Integer.parseInt(args[i+1]));
			return;
		}else if (args[i].equals("买特殊装备")) {
			this.openShop("买特殊装备", Integer.parseInt(args[i+1]));
			return;
		}else if (args[i].equals("卖装备")) {
			this.openShop("卖装备", 0);
			return;
		}else if (args[i].equals("合成装备")
				|| args[i].equals("合成道具")) {
			// Crafting: table selects compoundEquip_<table>.txt or compoundItem_<table>.txt for
			// recipes, and row selects the list of recipe ids in compound.txt under
			// <table>compoundEquip<row> or <table>compoundItem<row>.
			final int table = Integer.parseInt(args[i + 1]);
			final int row = Integer.parseInt(args[i + 2]);
			System.gc();
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			craftPanel = new GameMenu();
			GameData.loadItemData();
			Equipment.loadData();
			if(args[i].equals("合成装备")) {
				craftPanel.title = "合成装备";
				craftPanel.craftType = 1;
			}else {
				craftPanel.title = "合成道具";
				craftPanel.craftType = 2;
			}
			craftPanel.menuState = 12;
			craftPanel.visibleRows = 10;
			final int activeTable = table;
			final int activeRow = row;

			if (craftPanel.craftType == 1) {
				String inText = TextUtil.readText(
						"/txt/compoundEquip_"
						+activeTable+".txt");
				craftPanel.recipes = TextUtil.parseShortRows(inText, "compoundEquip:", "end", "=");
				inText = null;inText = TextUtil.readText("/txt/compound.txt");
				craftPanel.recipeIds = TextUtil.parseShorts(inText, activeTable+"compoundEquip"+activeRow+":", "end", "=");
			}else {
				if (craftPanel.craftType == 2) {
					String inText = TextUtil.readText("/txt/compoundItem_"+activeTable+".txt");
					craftPanel.recipes = TextUtil.parseShortRows(inText, "compoundItem:", "end", "=");
					inText = null;inText = TextUtil.readText("/txt/compound.txt");
					craftPanel.recipeIds = TextUtil.parseShorts(inText, activeTable+"compoundItem"+activeRow+":", "end", "=");
				}
			}
			craftPanel.init();
			craftPanel.active = true;
			prepareOverlay();
			subState = 3;
			return;
		}else if (args[i].equals("交换")) {
			final int table = Integer.parseInt(args[i + 1]);
			final int row = Integer.parseInt(args[i + 2]);
			System.gc();
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			craftPanel = new GameMenu();
			craftPanel.menuState = 14;
			craftPanel.visibleRows = 12;
			final int activeTable = table;
			final int activeRow = row;

			String inText = TextUtil.readText("/txt/changeItem.txt");
			craftPanel.exchangeTable = TextUtil.parseShortRows(inText, "changeItem:", "end", "=");
			// Exchange tables are 1-based, so table 1 is row 0 of changeItem; row is stored as the
			// exchange cost.
			craftPanel.exchangeItems = craftPanel.exchangeTable[activeTable-1];
			inText = null;
			craftPanel.init();
			craftPanel.exchangeCost = activeRow;
			craftPanel.active = true;
			prepareOverlay();
			subState = 3;
			return;
		}else if (args[i].equals("改变属性")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			final int attr = Integer.parseInt(args[i + 2]);
			final int v2 = Integer.parseInt(args[i + 3]);
			// Adds the value to one stat of the first on-map role with that id, skipping
			// out-of-range stat indexes, and saves that role's state.
			for (int l = 0; this.spriteLayer.sprites != null && l < this.spriteLayer.sprites.length; l++) {
				if (this.spriteLayer.sprites[l].zOrder == 1
						&& ((Role)this.spriteLayer.sprites[l]).priority == roleId
						&& attr < ((Role)this.spriteLayer.sprites[l]).stats.length) {
					((Role)this.spriteLayer.sprites[l]).stats[attr] += v2;
					GameData.saveRoleStates(new Role[]{((Role)this.spriteLayer.sprites[l])});
					break;
				}
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("移除NPC")) {
			final byte roleId = Byte.parseByte(args[i + 1]);
			for (int l = 0; this.spriteLayer.sprites != null && l < this.spriteLayer.sprites.length; l++) {
				if (this.spriteLayer.sprites[l].zOrder == 1
						&& ((Role)this.spriteLayer.sprites[l]).priority == roleId ) {
					this.spriteLayer.removeSprite(this.spriteLayer.sprites[l]);
				}
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("改复活点")) {
			GameData.liveBackScene = Short.parseShort(args[i + 1]);
			GameData.liveBackPos = Byte.parseByte(args[i + 2]);
			this.advanceEventStep(0);
		}else if (args[i].equals("道具数量")) {
			final short id = Short.parseShort(args[i + 1]);
			final String rule = args[i + 2];
			final int vr = Integer.parseInt(args[i + 3]);
			if (rule.equals("大于")) {
				if (GameData.countItem(id)>vr) {
					if (this.conditionResult == 0) {
						this.conditionResult = 1;
					}
					this.runScriptCommand( args, i+4);
					return;
				}else {
					this.conditionResult = 2;
				}
			}else if (rule.equals("小于")) {
				if (GameData.countItem(id)<vr) {
					if (this.conditionResult == 0) {
						this.conditionResult = 1;
					}
					this.runScriptCommand( args, i+4);
					return;
				}else {
					this.conditionResult = 2;
				}
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("判断属性")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			final int attrId = Integer.parseInt(args[i + 2]);
			final String rule = args[i + 3];
			final int vr = Integer.parseInt(args[i + 4]);
			
			boolean found = false;
			
			if (rule.equals("大于")) {
				// Stat tests read saved records, not live roles. A role with no record leaves
				// conditionResult unchanged and the step advances.
				for(int k=0; GameData.savedRoles!=null&&k<GameData.savedRoles.length; k++){
					if(GameData.savedRoles[k].roleId == roleId){
						if (GameData.savedRoles[k].stats[attrId]>vr) {
							if (this.conditionResult == 0) {
								this.conditionResult = 1;
							}
							this.runScriptCommand( args, i+5);
							found = true;
							break;
						}else {
							this.conditionResult = 2;
						}
					}
				}
				if(!found) {
					this.advanceEventStep(0);
				}
			}else if (rule.equals("小于")) {
				for(int k=0; GameData.savedRoles!=null&&k<GameData.savedRoles.length; k++){
					if(GameData.savedRoles[k].roleId == roleId){
						if (GameData.savedRoles[k].stats[attrId]<vr) {
							if (this.conditionResult == 0) {
								this.conditionResult = 1;
							}
							this.runScriptCommand( args, i+5);
							found = true;
							break;
						}else {
							this.conditionResult = 2;
						}
					}
				}
				if(!found) {
					this.advanceEventStep(0);
				}
			}else{
				this.advanceEventStep(0);
			}
		}else if (args[i].equals("播放动作")) {
			final int targetId = Integer.parseInt(args[i + 1]);
			final int action = Integer.parseInt(args[i + 2]);
			int loops = 0;
			// The loop count is optional and defaults to 0; the step is not advanced here.
			if(i + 3<args.length)
				loops = Integer.parseInt(args[i + 3]);
			for (int l = 0; this.spriteLayer.sprites != null && l < this.spriteLayer.sprites.length; l++) {
				if (this.spriteLayer.sprites[l].zOrder == 1
						&& ((Role)this.spriteLayer.sprites[l]).priority == targetId) {
					((AnimatedSprite)this.spriteLayer.sprites[l]).setFrame(0);
					((AnimatedSprite)this.spriteLayer.sprites[l]).setAnimationIndex(action);
					((AnimatedSprite)this.spriteLayer.sprites[l]).loopsLeft = loops;
					((AnimatedSprite)this.spriteLayer.sprites[l]).actionPlaying = true;
					return;
				}
			}
			return;
		}else if (args[i].equals("休息")) {
			// Heals the whole party by copying stats 33 and 34 into 3 and 5, saves, and lets
			// paintScene advance after 20 frames.
			for ( int j = 0; j < GameData.party.length; j++) {
				GameData.party[j].stats[3] = GameData.party[j].stats[33];
				GameData.party[j].stats[5] = GameData.party[j].stats[34];
			}
			GameData.saveRoleStates(GameData.party);
			this.restFrames = 20;
			this.resting = true;
			
			return;
		}else if (args[i].equals("载入人物")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			final int x = Integer.parseInt(args[i + 2]);
			final int y = Integer.parseInt(args[i + 3]);
			final int direction = Integer.parseInt(args[i + 4]);
			boolean existingRole = false;
			// An on-map role with that id is moved; otherwise a new one is created and added. In
			// both cases it gets its saved data, the given facing and no wandering.
			for (int j = 0; j < GameCanvas.instance.gameScene.spriteLayer.sprites.length; j++) {
				
				if (GameCanvas.instance.gameScene.spriteLayer.sprites[j].priority == roleId
						&& GameCanvas.instance.gameScene.spriteLayer.sprites[j].zOrder == 1) {
					existingRole = true;
					GameData.loadRoleData(((Role)GameCanvas.instance.gameScene.spriteLayer.sprites[j]));
					((Role)GameCanvas.instance.gameScene.spriteLayer.sprites[j]).x = (short) x;
					((Role)GameCanvas.instance.gameScene.spriteLayer.sprites[j]).y = (short) y;
					((Role)GameCanvas.instance.gameScene.spriteLayer.sprites[j]).initAnimation(direction);
					((Role)GameCanvas.instance.gameScene.spriteLayer.sprites[j]).stopPathing();
					break;
				}
			}
			if (!existingRole) {
				final Role nr = GameData.createRole(roleId);
					GameData.loadRoleData(nr);
					nr.x = (short) x;
					nr.y = (short) y;
					nr.initAnimation(direction);
					nr.stopPathing();
				GameCanvas.instance.gameScene.spriteLayer.addSprite(nr);
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("自动储存")) {
			GameData.autoSave();
			this.advanceEventStep(0);
		}else if (args[i].equals("有装备")) {
			if(GameData.hasEquipment(Integer.parseInt(args[i + 1]),Integer.parseInt(args[i + 2]))) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+3);
				return;
			}else{
				this.conditionResult = 2;
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("无装备")) {
			if(!GameData.hasEquipment(Integer.parseInt(args[i + 1]),Integer.parseInt(args[i + 2]))) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand(args,i+3);
				return;
			}else{
				this.conditionResult = 2;
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("必败战斗")) {
			// Same as the battle command, but endBattle will leave everyone with stat 3 of at
			// least 1.
			this.forcedBattle = true;
			this.startBattleScript(args,i+1);
		}else if (args[i].equals("金钱数量")) {
			final String rule = args[i + 1];
			final int vr = Integer.parseInt(args[i + 2]);
			if (rule.equals("大于")) {
				if (GameData.money>vr) {
					if (this.conditionResult == 0) {
						this.conditionResult = 1;
					}
					this.runScriptCommand( args, i+3);
					return;
				}else {
					this.conditionResult = 2;
				}
			}else if (rule.equals("小于")) {
				if (GameData.money<vr) {
					if (this.conditionResult == 0) {
						this.conditionResult = 1;
					}
					this.runScriptCommand( args, i+3);
					return;
				}else {
					this.conditionResult = 2;
				}
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("平移")) {
			// Moves a role instantly by the distance: 0 adds to y, 1 subtracts from y, 2 subtracts
			// from x and 3 adds to x.
			byte dir = Byte.parseByte(args[i + 2]);
			final byte roleId = Byte.parseByte(args[i + 1]);
			Sprite role = null;
			for (int l = 0; this.spriteLayer.sprites != null && l < this.spriteLayer.sprites.length; l++) {
				if (this.spriteLayer.sprites[l].zOrder == 1
						&& ((Role)this.spriteLayer.sprites[l]).priority == roleId) {
					role = ((Role)this.spriteLayer.sprites[l]);
					break;
				}
			}
			if (role!=null) {
				switch(dir) {
				case 0:
					role.y += Integer.parseInt(args[i + 3]);
					break;
				case 1:
					role.y -= Integer.parseInt(args[i + 3]);
					break;
				case 2:
					role.x -= Integer.parseInt(args[i + 3]);
					break;
				case 3:
					role.x += Integer.parseInt(args[i + 3]);
					break;
				}
				
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("连续执行")) {
			this.advanceEventStep(0);
			this.consecutiveCount = Short.parseShort(args[i + 1]);
			this.consecutiveLeft = this.consecutiveCount;
		}else if (args[i].equals("变速走动")) {
			final int roleId = Integer.parseInt(args[i + 1]);
			final int speedModifier = Integer.parseInt(args[i + 2]);
			final int direction = Integer.parseInt(args[i + 3]);
			Role role;
			if ((role = findRoleById(roleId)) != null) {
				if(direction<4) {
					moveRole(role, direction, speedModifier, Integer.parseInt(args[i + 4]), 0, 0);
				}else {
					moveRole(role, direction, speedModifier, Integer.parseInt(args[i + 4]), Integer.parseInt(args[i + 5]), Integer.parseInt(args[i + 6]));
				}
			}
			this.advanceEventStep(1);
		}else if (args[i].equals("改变金钱")) {
			final int v = Integer.parseInt(args[i + 1]);
			// Money is floored at 0 after the change.
			GameData.money += v;
			if(GameData.money<0) {
				GameData.money = 0;
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("继承条件")) {
			// Runs the rest of the row only if the last test folded by advanceEventStep passed.
			if (this.conditionPassing) {
				this.runScriptCommand( args, i+1);
				return;
			}else {
				this.advanceEventStep(0);
			}
		}else if (args[i].equals("播放背景音乐")) {
			if ( GameMIDlet.self.playMusic && this.bgMusic != null) {
				this.bgMusic.play();
			}
			this.advanceEventStep(0);
		}else if (args[i].equals("停止背景音乐")) {
			if ( GameMIDlet.self.playMusic && this.bgMusic != null) {
				this.bgMusic.stop();
			}
			this.advanceEventStep(0);
		}else if(args[i].equals("有同伴")) {
			// Looks for an on-map role with that id, whether or not it is in the party.
			boolean existingRole = false;
			final int id = Integer.parseInt(args[i +1]);
			for (int j = 0; j < GameCanvas.instance.gameScene.spriteLayer.sprites.length; j++) {
				if (GameCanvas.instance.gameScene.spriteLayer.sprites[j].priority == id
						&& GameCanvas.instance.gameScene.spriteLayer.sprites[j].zOrder == 1) {
					existingRole = true;
					break;
				}
			}
			if (existingRole == true) {
				if (this.conditionResult == 0) {
					this.conditionResult = 1;
				}
				this.runScriptCommand( args, i+2);
			}else {
				this.conditionResult = 2;
				this.advanceEventStep(0);
			}
			return;
		}else {
			this.advanceEventStep(0);
		}
	}
	
	/**
	 * args[c] of 1 shows the portrait, and the remaining arguments are the lines, with & replaced
	 * by the leader's name. The event owner stops wandering. When its layer is 2 or less, it
	 * remembers its facing and turns toward the player along the longer axis; dy -30 and dx 10
	 * give direction 1.
	 */
	private void openDialogue(final String[] args, final int c) {
		if (this.dialogMenu == null) {
			this.dialogMenu = new ChatBubble();
		}
		final int n = Integer.parseInt(args[c]);
		if(n==1) {
			this.dialogMenu.showPortrait = true;
		}else {
			this.dialogMenu.showPortrait = false;
		}
		final Vector v = new Vector();
		String[] messages = null;
		for (int i = c+1; i < args.length; i++) {
			if(args[i].indexOf("&")!=-1) {
				args[i] = TextUtil.replace(args[i], "&", GameData.roleNames[0]);
			}
			v.addElement(args[i]);
		}
		if (v.size() > 0) {
			messages = new String[v.size()];
			v.copyInto(messages);
		}
		this.dialogMenu.speaker = this.runningEvent.owner;
		this.dialogMenu.messages = messages;
		this.dialogMenu.messageIndex = 0;
		
		if (this.runningEvent!=null&&this.runningEvent.owner != null) {
			this.runningEvent.owner.stopPathing();
			if (this.runningEvent.owner.layer <= 2) {
			this.runningEvent.owner.savedDirection = this.runningEvent.owner.direction;
			final int dy = GameData.party[0].y - this.runningEvent.owner.y;
			final int dx = GameData.party[0].x - this.runningEvent.owner.x;
			// the speaker turns to face the player
			if (Math.abs(dy) > Math.abs(dx)) {
				if (dy < 0) {
					this.runningEvent.owner.setDirection(1);
				} else {
					this.runningEvent.owner.setDirection(0);
				}
			} else {
				if (dx < 0) {
					this.runningEvent.owner.setDirection(2);
				} else {
					this.runningEvent.owner.setDirection(3);
				}
			}
			}
		}
		this.dialogMenu.loadMessage();
		this.dialogMenu.active = true;
		this.subState = 2;
	}
	
	/**
	 * The remaining arguments become preset enemy type bytes.
	 */
	private void startBattleScript(final String[] args, final int c) {
		final byte[] vr = new byte[args.length - c];
		for (int i = 0; i < vr.length; i++) {
			vr[i] = Byte.parseByte(args[i + c]);
		}
		beginBattleIntro(vr);
	}
	
	/**
	 * Releases the scene when unloadBeforeBattle is set, then builds the shop panel for the party:
	 * buying items is shopMode 1, buying equipment 3 and selling items 2, with category as shopId.
	 */
	private void openShop(final String type,
			final int category) {
		if(GameMIDlet.self.unloadBeforeBattle) {
			this.subState = 0;
			this.releaseScene();
		}
		if ( GameData.party[0].autoControl ) {
			GameData.party[0].moveRequested = false;
		}
		System.gc();
		try {
			Thread.sleep(100);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		craftPanel = new GameMenu();
		GameCanvas.instance.gameScene.craftPanel.playerList = GameData.getBattleMembers();
		craftPanel.menuState = 11;
		craftPanel.shopId = (byte) category;
		if (type.equals("买道具")) {
			craftPanel.shopMode = 1;
			craftPanel.title = "买道具";
			GameData.loadItemData();
			craftPanel.loadShop();
		}else if (type.equals("买装备")) {
			craftPanel.shopMode = 3;
			craftPanel.title = "买装备";
			craftPanel.loadShop();
		}else if (type.equals("卖道具")) {
			craftPanel.shopMode = 2;
			craftPanel.title = "卖道具";
			GameData.loadItemData();
			craftPanel.loadShop();
		}
		craftPanel.init();
		craftPanel.active = true;
		this.prepareOverlay();
		subState = 3;
		
	}
	
	/**
	 * Reads end<type>Story and the optional end<type>Back image from story.txt and wraps the text
	 * to the screen width minus 10.
	 */
	public final void loadStory() {
		final String text = TextUtil.readText("/txt/story.txt");
		this.storyText = TextUtil.getBlock(text, "end"+this.endingType+"Story:", "end"+this.endingType+"StoryEnd");
		final String tempName = TextUtil.getString(text, "end"+this.endingType+"Back");
		if(tempName!=null) {
			this.storyBack = TextUtil.loadImage(tempName);
		}
		this.storyLines = TextUtil.wrapText(this.storyText, GameData.screenWidth - 10);
		this.storyText = null;
		this.storyX = 5;
		// The story starts just below the view and the credits at its bottom edge; neither has ended,
		// and both scroll at the normal speed until a key speeds them up.
		this.storyEnded = false;
		this.scrollSpeed = 1;
		creditsDone = false;
		this.storyY = GameData.screenHeight+5;
		this.creditsY = GameData.screenHeight;
	}
	
	/**
	 * Lines are placed at multiples of fontHeight below y, the last at 21; the creditsDone checks
	 * measure 18 or 20 of those lines.
	 */
	private static void drawCredits(final Graphics g, final int x, final int y) {
		g.setColor(0xffa443);
		g.drawString("开发人员", x, y, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffff00);
		g.drawString("策划", x, y+(TextUtil.fontHeight<<1), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("mira", x, y+(TextUtil.fontHeight*3), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffff00);
		g.drawString("美术", x, y+(TextUtil.fontHeight*5), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("tanwen", x, y+(TextUtil.fontHeight*6), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffff00);
		g.drawString("程序", x, y+(TextUtil.fontHeight<<3), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("corwin", x, y+(TextUtil.fontHeight*9), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffff00);
		g.drawString("测试", x, y+(TextUtil.fontHeight*11), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("阿宽", x, y+(TextUtil.fontHeight*12), Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xffff00);
		g.drawString("星河软件", x, y+(TextUtil.fontHeight*19), Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("开发工作室", x, y+(TextUtil.fontHeight*20), Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("2008.8", x, y+(TextUtil.fontHeight*21), Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Touch maps buttons to keys per subState, with type 1 as confirm and type 2 as cancel. In
	 * battle, cancel steps back through the command menus or to the previous party member. In
	 * debug mode the press also starts the drag rectangle in map coordinates.
	 */
	public final void pointerPressed(final int localX, final int localY) {
		if (this.state == 2) {
			if (this.subState == 3) {
				if (GameCanvas.instance.gameScene.state == 2
						&& GameCanvas.instance.gameScene.subState==3) {
					final ClickArea ta;
					if ((ta = TouchButtons.findButtonAt(localX, localY)) != null) {
						if (ta.type == 1) {
							KeyInputHandler.handleKey(KeyCodes.CONFIRM);
						} else if (ta.type == 2) {
							KeyInputHandler.handleKey(KeyCodes.CANCEL);
						}
					}
				}
			} else if (this.subState == 4) {
				if (GameCanvas.instance.gameScene.subState == 4
						&& GameCanvas.instance.gameScene.battle.phase == 1) {
					final ClickArea ta;
					if ((ta = TouchButtons.findButtonAt(localX, localY)) != null) {
						if (ta.type == 2) {
							if (GameCanvas.instance.gameScene.battle.battleState==1) {
								if (GameCanvas.instance.gameScene.battle.subState==0) {
									if (GameCanvas.instance.gameScene.battle.currentOrderIndex>0) {
										GameCanvas.instance.gameScene.battle.currentOrderIndex--;
										GameCanvas.instance.gameScene.battle.activeUnit = GameCanvas.instance.gameScene.battle.unitOrder[GameCanvas.instance.gameScene.battle.currentOrderIndex];
										GameCanvas.instance.gameScene.battle.menuSelection = 0;
										if (GameCanvas.instance.gameScene.battle.currentOrderIndex==0) {
											TouchButtons.setButtonMode(0);
											TouchButtons.setButtonMode(1);
										}
									}else {
										TouchButtons.setButtonMode(0);
										TouchButtons.setButtonMode(1);
									}
								}else if (GameCanvas.instance.gameScene.battle.subState==1) {
									GameCanvas.instance.gameScene.battle.subState = 0;
									if (GameCanvas.instance.gameScene.battle.currentOrderIndex==0) {
										TouchButtons.setButtonMode(0);
										TouchButtons.setButtonMode(1);
									}
								}else if (GameCanvas.instance.gameScene.battle.subState==2) {
									GameCanvas.instance.gameScene.battle.subState = 0;
									GameCanvas.instance.gameScene.battle.selectedSkill = 0;
									if (GameCanvas.instance.gameScene.battle.currentOrderIndex==0) {
										TouchButtons.setButtonMode(0);
										TouchButtons.setButtonMode(1);
									}
								}else if (GameCanvas.instance.gameScene.battle.subState==3) {
									GameCanvas.instance.gameScene.battle.subState = 2;
								}else if (GameCanvas.instance.gameScene.battle.subState==4) {
									GameCanvas.instance.gameScene.battle.subState = 0;
									if (GameCanvas.instance.gameScene.battle.currentOrderIndex==0) {
										TouchButtons.setButtonMode(0);
										TouchButtons.setButtonMode(1);
									}
								}else if (GameCanvas.instance.gameScene.battle.subState==5) {
									GameCanvas.instance.gameScene.battle.subState = 4;
								}
							}
						} else if (ta.type == 1) {
							BattleKeyHandler.handleKeyAction(KeyCodes.CONFIRM);
						}
					}
				}
			} else if (this.subState == 6) {
				final Rect r = new Rect(0, GameData.screenHeight-TextUtil.fontHeight, TextUtil.font.stringWidth("自定义"), TextUtil.fontHeight);
				final Rect r2 = new Rect(GameData.screenWidth-TextUtil.font.stringWidth("默认"), GameData.screenHeight-TextUtil.fontHeight, TextUtil.font.stringWidth("默认"), TextUtil.fontHeight);
				final Rect r3 = new Rect(0, GameData.screenHeight-TextUtil.fontHeight, TextUtil.font.stringWidth("修改"), TextUtil.fontHeight);
				// On the credits screen's first page, the bottom-left and bottom-right word areas
				// act as key codes 42 and 35, the star and pound keys.
				if(CreditsScreen.page==0) {
					if(CreditsScreen.customKeys == null) {
						if(TextUtil.intersects(r,new Rect(localX,localY,0,0))) {
							this.creditsScreen.keyPressed(42);
						}
						else if(TextUtil.intersects(r2, new Rect(localX,localY,0,0))) {
							this.creditsScreen.keyPressed(35);
						}
					}else {
						if(TextUtil.intersects(r3,new Rect(localX,localY,0,0))) {
							this.creditsScreen.keyPressed(42);
						}
						else if(TextUtil.intersects(r2, new Rect(localX,localY,0,0))) {
							this.creditsScreen.keyPressed(35);
						}
					}
				}
			} else if (this.subState == 7) {
				final ClickArea ta;
				if ((ta = TouchButtons.findButtonAt(localX, localY)) != null) {
					if (ta.type == 1) {
						this.keyPressed(KeyCodes.CONFIRM);
					} else if (ta.type == 2) {
						this.keyPressed(KeyCodes.CANCEL);
					}
				}
			} else if (subState == 8) {
				if(smsPanel!=null) {
					smsPanel.handleTouch( localX,  localY);
				}
			} else {
				MenuInput.pointerPressed( localX,  localY);
			}
		}
		if(GameMIDlet.self.debug) {
			pointerStartX = localX+cameraX;
			pointerStartY = localY+cameraY;
			pointerX = pointerStartX;
			pointerY = pointerStartY;
			System.out.println("("+pointerStartX+","+pointerStartY+")");
		}
	}
	
	/**
	 * Updates the debug drag corner in map coordinates and logs the normalised rectangle when
	 * debugging.
	 */
	public final void pointerDragged(final int localX, final int localY) {
		pointerX = localX+cameraX;
		pointerY = localY+cameraY;
		final int x11 = pointerStartX<pointerX?pointerStartX:pointerX;
		final int y11 = pointerStartY<pointerY?pointerStartY:pointerY;
		final int x12 = pointerX>pointerStartX?pointerX:pointerStartX;
		final int y12 = pointerY>pointerStartY?pointerY:pointerStartY;
		if(GameMIDlet.self.debug) {
			System.out.println("("+x11+","+y11+","+(x12-x11)+","+(y12-y11)+")");
		}
	}
	
	/**
	 * On the listed models the toast lasts only 4 frames, whatever duration is asked. A y of 0 or
	 * less is drawn at 40.
	 */
	public final void showMessage(final String msg,
			final short duration, final int y) {
		this.messageText = msg;
		this.messageFrames = duration;
		if(GameMIDlet.self.phonemodel.equals("E398") 
				|| GameMIDlet.self.phonemodel.equals("L6")
				|| GameMIDlet.self.phonemodel.equals("L7")
				|| GameMIDlet.self.phonemodel.equals("K1")) {
			this.messageFrames = 4;
		}
		this.messageVisible = true;
		this.messageY = y;
	}
	
	/**
	 * adjust 0 always advances and counts down consecutiveLeft. adjust 1 advances only during a
	 * consecutive run. 2 or more counts down consecutiveLeft and advances when it reaches 0, so
	 * with none left it advances at once. The step's test outcome then becomes conditionPassing
	 * and is cleared.
	 */
	public final void advanceEventStep(final int adjust) {
		if (adjust == 0) {
			this.eventStep++;
			if(this.consecutiveLeft>0) {
				this.consecutiveLeft--;
			}
		} else if (adjust == 1) {
			if(this.consecutiveCount>0) {
				this.eventStep++;
			}
		} else if (adjust >= 2) {
			if(this.consecutiveLeft>0) {
				this.consecutiveLeft--;
			}
			if(this.consecutiveLeft == 0) {
				this.eventStep++;
			}
		}
		if(this.conditionResult == 1)
			this.conditionPassing = true;
		else if(this.conditionResult == 2)
			this.conditionPassing = false;
		this.conditionResult = 0;
	}
	
	/**
	 * A speedModifier of 0 or less keeps the role's current speed.
	 */
	private static void moveRole(final Role role, final int direction, final int speedModifier, final int distance, final int toX, final int toY) {
		if (role != null) {
			if (speedModifier > 0) {
				role.speed = (byte) speedModifier;
			}
			// Directions 0 to 3 move by distance from the current position. Any other value passes
			// its arguments straight to setKnockback.
			switch (direction) {
			case 0:
				role.setKnockback(role.x, role.y + distance, direction);
				return;
			case 1:
				role.setKnockback(role.x, role.y - distance, direction);
				return;
			case 2:
				role.setKnockback(role.x - distance, role.y, direction);
				return;
			case 3:
				role.setKnockback(role.x + distance, role.y, direction);
				return;
			default:
				role.setKnockback(distance, toX, toY);
				break;
			}
		}
	}
	
	/**
	 * Returns the first on-map role (zOrder 1) with that id, or null.
	 */
	private Role findRoleById(final int id) {
		Role role = null;
		for (int m = 0; this.spriteLayer.sprites != null && m < this.spriteLayer.sprites.length; m++) {
			if (this.spriteLayer.sprites[m].zOrder == 1
					&& ((Role)this.spriteLayer.sprites[m]).priority == id) {
				role = (Role) this.spriteLayer.sprites[m];
				break;
			}
		}
		return role;
	}
	
	/**
	 * Puts the hint strip back to hidden, with no passes counted.
	 */
	private void resetHint() {
		this.hintScrolling = false;
		this.hintHeight = 0;
		this.hintPending = false;
		this.hintScrollX = 0;
		this.hintLoops = 0;
	}
	
	/**
	 * Overlay version of the state-3 ending. The story scrolls 3 pixels every second frame, 9 on
	 * one model, until its last line is 10 pixels above the top. Then a black screen shows the
	 * credits scrolling 3 pixels, 8 on another model, until 20 lines are above mid-screen.
	 */
	private void paintStory(final Graphics g) {
		if(!storyEnded && storyLines != null)
		{
			if(storyBack != null)
				g.drawImage(storyBack, GameData.screenWidth/2, GameData.screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
			for (int i = 0; storyLines != null && i < storyLines.length; i++) {
				TextUtil.drawOutlinedString(g, storyLines[i], this.storyX, this.storyY + (i * TextUtil.fontHeight), 0, 0xffffff, Graphics.BOTTOM | Graphics.LEFT);
			}
			if ((GameCanvas.instance.frameIndex % 2) == 0) {
				if(this.storyY+ TextUtil.fontHeight*storyLines.length<=-10) {
					this.storyEnded = true;
					return;
				}
				this.storyY -= 3;
				if(GameMIDlet.self.phonemodel.equals("N73")) {
					this.storyY -= 6;
					return;
				}
			}
		}
		else
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, GameData.screenWidth,GameData.screenHeight);
			GameScene.drawCredits(g, GameData.screenWidth/2, this.creditsY);
			if ((GameCanvas.instance.frameIndex % 2) == 0) {
				if(this.creditsY + TextUtil.fontHeight*20>GameData.screenHeight/2) {
					this.creditsY -= 3;
					if(GameMIDlet.self.phonemodel.equals("D608")) {
						this.creditsY-=5;
						return;
					}
				}else {
					creditsDone = true;
				}
			}
		}
	}

	/**
	 * Static setters let the fade object hand its images to this scene.
	 */
	static Image setFadeBackImage(GameScene scene, Image image) {
		scene.fadeBackImage = image;
		return image;
	}

	static Image setFadeFrontImage(GameScene scene, Image image) {
		scene.fadeFrontImage = image;
		return image;
	}

	static Image setLoadingImage(GameScene scene, Image image) {
		scene.loadingImage = image;
		return image;
	}
}
