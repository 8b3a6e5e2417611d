/*
 * Map characters are drawn as cells cut from one image sheet, with the cell chosen through a
 * per-direction frame table. Each updateMovement call moves the role one speed step in its facing
 * direction, after testing the collision map and other sprites, and tries a 3-pixel sidestep when
 * the way is blocked. steerToTarget points the role at a SpawnScheduler's position before
 * stepping, and the party leader pushes each step into a trail of past positions. The leader's
 * steps also count down a random encounter timer that may call startBattle. The stat getters add
 * stats entries, four gear slots and skill bonuses, and buyFly and land swap the leader's body,
 * speed and layer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Role extends Sprite {
	/**
	 * Facing: 0 moves y up by speed (down the screen), 1 moves y down, 2 moves x left and 3 moves
	 * x right. It also selects the frameTable row.
	 */
	public byte direction;

	public byte savedDirection;

	/**
	 * Pixels per movement step, also used as the tolerance in steerToTarget and the spacing of
	 * trail entries. resetState sets it to 3.
	 */
	public byte speed;

	private short anchorX;

	private short anchorY;

	/**
	 * Map bounds checked by updateMovement and used as the scheduler area in startPathing.
	 */
	protected short mapWidth;

	protected short mapHeight;

	/**
	 * startPathing only acts while this is true and pathActive is false.
	 */
	protected boolean pathable;

	protected boolean pathActive;

	/**
	 * -1 keeps the SpawnScheduler's own delay and period; startPathing copies other values.
	 */
	protected long pathDelay;

	protected long pathPeriod;

	public boolean isPlayer;

	/**
	 * updateMovement does nothing while this is false; steerToTarget sets and clears it.
	 */
	public boolean hasTarget;

	public String label;

	/**
	 * Offsets and size relative to the sprite's x,y anchor; when null, getStage falls back to a
	 * fixed 14 by 14 box.
	 */
	public Rect hitBox;

	private boolean blocked;

	/**
	 * The strip the next step would enter, speed pixels thick on the facing side of the stage box.
	 * It is null when a map edge stops the step.
	 */
	public Rect nextRect;

	/**
	 * A flying role skips every collision test in updateMovement.
	 */
	public boolean flying;

	public byte layer;

	/**
	 * These four totals are recomputed from equipment on each call to the matching getter.
	 */
	private int bonusMagic = 0;
	private int bonusSpeed = 0;
	private int bonusCritical = 0;
	private int bonusLuck = 0;
	short pendingCombat = 0;
	short pendingProtection = 0;
	short pendingSurvival = 0;
	short pendingElement = 0;
	short agilityBonus = 0;
	short luckBonus = 0;
	short dodgeBonus = 0;
	short criticalBonus = 0;

	public int stats2;

	public int stats3;

	public byte level = 0;
	public byte defenseBuffTurns = 0;
	public byte counterCharges = 0;
	public int counter = 0;
	public int defenseBuff = 0;
	public byte state;

	public boolean selected;

	public int[] stats;

	public byte[] skillIds;

	public short[] equipIds;

	public byte[] buffs;

	public Skill[] inventory;

	public byte[] equipSlots;

	public Ability ability;

	/**
	 * Entries of type 3 add a series bonus in getAttack (1), getDefense (2), getMaxHp (3) and
	 * getMaxMp (4). Every entry is dereferenced, so none may be null.
	 */
	public Skill[] equipment;

	/**
	 * Only indexes 0 to 3 are read, so the array needs at least four slots.
	 */
	public Equipment[] gears;

	public String title;
	public Image icon;
	private SpawnScheduler mover;

	public Image sheet;

	/**
	 * Index into frameTable[direction]; updateCell turns the cell it names into col and row.
	 */
	private byte frame;

	private short cellHeight;

	private short cellWidth;

	private byte columns;

	private byte rows;

	private byte col;

	private byte row;

	/**
	 * Row per direction, cell indexes per frame; initAnimation fills it and it is null until then.
	 */
	private byte[][] frameTable;

	/**
	 * Rows of {x, y, direction}, newest first. Only the party leader shifts it while walking.
	 */
	public short[][] trail;

	public String description;

	public short rank;

	public byte[] spawnPos;

	public byte chosenItem;

	public byte animStep;

	public byte animDelay;

	public Animator animator;

	public boolean knockbackPending;

	public boolean autoControl;

	public boolean moveRequested;

	public boolean blocking;

	public boolean stunned;

	public boolean actionPlaying;

	public byte moveInterval;

	/**
	 * Encounter countdown in steps; -1 means disarmed.
	 */
	int cooldown;

	{
		cooldown = -1;
	}

	/**
	 * Counts down once per qualifying leader step; when it reaches 0, penalty, which lengthens the
	 * encounter countdown, is cleared.
	 */
	public short buffTimer;

	public short penalty;

	short knockX;

	short knockY;

	byte knockPower;

	short targetX;

	short targetY;

	public Role() {
	}

	/**
	 * Example: a 96x128 sheet with 32x32 tiles gives 3 columns and 4 rows. The sprite size becomes
	 * one cell and drawing starts at cell 0.
	 */
	public Role(Image image, int tileWidth, int tileHeight) {
		sheet = image;
		cellWidth = (short) tileWidth;
		cellHeight = (short) tileHeight;
		columns = (byte) (image.getWidth() / tileWidth);
		rows = (byte) (image.getHeight() / tileHeight);
		col = (byte) (0 % columns);
		row = (byte) (0 / columns);
		frame = 0;
		super.width = cellWidth;
		super.height = cellHeight;
		resetState();
	}

	public Role(int width, int height) {
		cellWidth = 0;
		cellHeight = 0;
	}

	/**
	 * The -1 values matter: startPathing only overrides the scheduler's timing when these differ
	 * from -1.
	 */
	protected final void resetState() {
		speed = 3;
		direction = 0;
		anchorX = 0;
		anchorY = 0;
		pathPeriod = -1L;
		pathDelay = -1L;
		moveInterval = 3;
		pathActive = false;
	}

	/**
	 * Allocates a new Rect on every call, so earlier references to hitBox keep the old box.
	 */
	public final void setHitBox(int dx, int dy, int dw, int dh) {
		hitBox = new Rect();
		hitBox.x = (short) dx;
		hitBox.y = (short) dy;
		hitBox.width = (short) dw;
		hitBox.height = (short) dh;
	}

	public void setFrame(int i) {
		frame = (byte) i;
		updateCell();
	}

	/**
	 * A direction past the sheet's last row falls back to row 0's frame count.
	 */
	private int getFrameCount() {
		if (direction <= rows - 1)
			return frameTable[direction].length;
		return frameTable[0].length;
	}

	/**
	 * Loops the walk cycle but skips frame 0 when wrapping. With 4 frames the sequence is
	 * 0,1,2,3,1,2,3; with 1 frame it stays at 0.
	 */
	public void nextFrame() {
		byte old = frame;
		frame++;
		if (frame >= getFrameCount())
			if (frame >= 2) {
				frame = 1;
			} else {
				frame = 0;
			}
		if (old != frame) {
			updateCell();
		}
	}

	/**
	 * Unlike nextFrame this stops on the last frame; advanceOrFinish relies on that to detect the
	 * end.
	 */
	public void advanceFrame() {
		byte old = frame;
		if (frame < getFrameCount() - 1) {
			frame++;
		}
		if (old != frame)
			updateCell();
	}

	/**
	 * Without a frame table, frame is used directly as the cell. Example with 3 columns: cell 7
	 * gives col 1, row 2. A direction past the last row leaves the cell unchanged.
	 */
	private void updateCell() {
		if (direction <= rows - 1) {
			byte b1;
			if (frameTable == null || frameTable[direction] == null)
				b1 = frame;
			else {
				b1 = frameTable[direction][frame];
			}
			byte b2 = (byte) (b1 % columns);
			byte b3 = (byte) (b1 / columns);
			col = b2;
			row = b3;
		}
	}

	/**
	 * Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so x,y is the bottom centre of the drawn
	 * cell (the feet).
	 */
	public void draw(Graphics g) {
		if (super.visible) {
			short drawX = super.x;
			short drawY = super.y;
			g.drawRegion(sheet, col * super.width, row * super.height,
					super.width, super.height, 0, drawX, drawY, 33);
		}
	}

	/**
	 * Collision box in map coordinates. Example without hitBox at x=100, y=200: (93, 186, 14, 14),
	 * a square standing on the feet.
	 */
	public final Rect getStage() {
		Rect rect = null;
		if (hitBox != null) {
			rect = new Rect(super.x + hitBox.x, super.y
					+ hitBox.y, hitBox.width, hitBox.height);
		} else {
			rect = new Rect(super.x - 14 / 2, super.y - 14, 14,
					14);
		}
		return rect;
	}

	/**
	 * A zero-size point: the feet when facing 0, the top of hitBox for 1, and the mid-height of
	 * its left or right edge for 2 or 3. Directions 1 to 3 need a hitBox, and any other direction
	 * returns null.
	 */
	public final Rect getAttachPoint() {
		Rect attach = null;
		switch (direction) {
		case 0:
			attach = new Rect(super.x, super.y, 0, 0);
			return attach;
		case 1:
			attach = new Rect(super.x, super.y + hitBox.y, 0, 0);
			return attach;
		case 2:
			attach = new Rect(super.x + hitBox.x, super.y
					+ hitBox.y + hitBox.height / 2, 0, 0);
			return attach;
		case 3:
			attach = new Rect(super.x + hitBox.x + hitBox.width,
					super.y + hitBox.y + hitBox.height / 2, 0, 0);
			return attach;
		}
		return null;
	}

	// the flag does not change the box
	public void initHitBox(boolean isFly) {
		// Uses the whole sheet, not one cell. Example: a 32x48 sheet gives offsets (-16, -24) and
		// size 32x24, the half above the feet.
		setHitBox(-sheet.getWidth()
				/ 2, -sheet.getHeight() / 2,
				sheet.getWidth(), sheet.getHeight() / 2);
	}

	/**
	 * A box the same size as the stage, placed directly on the facing side.
	 */
	public final Rect getFrontRect() {
		Rect fRect = null;
		Rect sRect = getStage();
		switch (direction) {
		case 0:
			fRect = new Rect(sRect.x, sRect.y
					+ sRect.height, sRect.width, sRect.height);
			break;
		case 1:
			fRect = new Rect(sRect.x, sRect.y
					- sRect.height, sRect.width, sRect.height);
			break;
		case 2:
			fRect = new Rect(sRect.x - sRect.width,
					sRect.y, sRect.width, sRect.height);
			break;
		case 3:
			fRect = new Rect(sRect.x + sRect.width,
					sRect.y, sRect.width, sRect.height);
			break;
		}
		return fRect;
	}

	/**
	 * Each call makes at most one step, sideways or forward, and on the leader's forward steps it
	 * also runs the encounter countdown.
	 */
	public final void updateMovement() {
		if (hasTarget) {
			Rect stage = getStage();
			nextRect = null;

			switch (direction) {
			// Each case first tests the map edge in that direction. While an event runs, edges are
			// ignored so scripted moves can leave the map.
			case 0:
				if (!(super.y < mapHeight - speed)
						&& !GameCanvas.instance.gameScene.eventRunning)
					break;
				nextRect = new Rect(stage.x, stage.y
						+ stage.height, stage.width, speed);
				break;

			case 1:
				if (!(super.y > 0 + stage.height)
						&& !GameCanvas.instance.gameScene.eventRunning)
					break;
				nextRect = new Rect(stage.x, stage.y - speed, stage.width, speed);
				break;

			case 2:
				if (!(super.x - super.width / 2 > 0)
						&& !GameCanvas.instance.gameScene.eventRunning)
					break;
				nextRect = new Rect(stage.x - speed, stage.y, speed,
						stage.height);
				break;

			case 3:
				if (!(super.x < mapWidth - super.width / 2)
						&& !GameCanvas.instance.gameScene.eventRunning)
					break;
				nextRect = new Rect(stage.x + stage.width, stage.y, speed,
						stage.height);
				break;
			}
			// Stopped by an edge: the player keeps stepping its walk animation every
			// moveInterval-th frame, while others stand on frame 0.
			if (nextRect == null) {
				if (isPlayer) {
					if (GameCanvas.instance.frameIndex % moveInterval == 0)
						nextFrame();
				} else {
					setFrame(0);
				}
				return;
			}

			boolean shouldFly = false;
			if (!flying) {
				// A knockback walk is blocked too: it ends where it cannot pass (below).
				blocked = hasTarget && isBlocked(hitBox != null ? nextRect : null);
				if (blocked) {
					// Sidestep: horizontal moves try the strip 3 px lower (y+3) and then 3 px
					// higher, and vertical moves try 3 px right and then left. The first free one
					// gives a unit vector. Example: facing right, speed 3, wall ahead but free
					// below gives move(0, 3).
					Point avoidDir = null;
					if (direction == 2 || direction == 3) {
						Rect range;
						Rect leftTest = new Rect(
								(range = nextRect).x,
								range.y + 3,
								range.width, range.height);
						Rect rightTest = new Rect(
								(range = nextRect).x,
								range.y - 3,
								range.width, range.height);
						if (!isBlocked(leftTest)) {
							avoidDir = new Point(0, 1);
						} else if (!isBlocked(rightTest)) {
							avoidDir = new Point(0, -1);
						}
					} else if (direction == 1 || direction == 0) {
						Rect range;
						Rect rightTest = new Rect(
								(range = nextRect).x + 3,
								range.y,
								range.width, range.height);
						Rect leftTest = new Rect(
								(range = nextRect).x - 3,
								range.y,
								range.width, range.height);
						if (!isBlocked(rightTest)) {
							avoidDir = new Point(1, 0);
						} else if (!isBlocked(leftTest)) {
							avoidDir = new Point(-1, 0);
						}
					}
					if (avoidDir != null) {
						// The sidestep must keep the anchor inside the map unless an event runs.
						// If not, it falls through to the blocked animation below.
						if (((super.y + speed * avoidDir.y) > 0 + stage.height
								&& (super.y + speed * avoidDir.y) < mapHeight
								&& (super.x + speed * avoidDir.x) > 0 + super.width
										/ 2 && (super.x + speed
								* avoidDir.x) < mapWidth - super.width / 2)
								|| GameCanvas.instance.gameScene.eventRunning) {
							if (speed * avoidDir.x != 0
									|| speed * avoidDir.y != 0) {
								// The trail takes the position from before the move, so entry 0
								// always lags the leader by one step.
								if (this == GameData.party[0])
									shiftTrail();
							}
							move(speed * avoidDir.x, speed
									* avoidDir.y);
							if (GameCanvas.instance.frameIndex % moveInterval == 0){
								nextFrame();
							}
							return;
						}
					} else if (stunned) {
						stunned = false;
						knockbackPending = false;
						GameCanvas.instance.gameScene.advanceEventStep(6);
						setFrame(0);
						return;
					}
					if (isPlayer) {
						if (GameCanvas.instance.frameIndex % moveInterval == 0)
							nextFrame();
					} else {
						setFrame(0);
					}
					return;
				} else {
					shouldFly = true;
				}
			} else {
				shouldFly = true;
			}
			if (shouldFly) {
				if (this == GameData.party[0])
					shiftTrail();
				switch (direction) {
				case 0:
					move(0, speed);
					break;
				case 1:
					move(0, -speed);
					break;
				case 2:
					move(-speed, 0);
					break;
				case 3:
					move(speed, 0);
					break;
				}
				if (GameCanvas.instance.frameIndex % moveInterval == 0)
					nextFrame();
				// Countdown runs only for the leader, only with enemies in the scene, and not
				// during events or requested moves.
				if (this == GameData.party[0] && GameData.sceneEnemyCount > 0 && !GameCanvas.instance.gameScene.eventRunning
						&& !moveRequested) {
					if (buffTimer > 0) {
						buffTimer--;
					}
					if (buffTimer <= 0) {
						penalty = 0;
					}
					// -1 means no countdown is armed. The first qualifying step arms it, later
					// steps count it down, and the step that finds it at 0 disarms it and may call
					// startBattle.
					if (cooldown == -1) {
						// random countdown of about 100 to 150 steps plus the penalty
						Random r = new Random();
						r.setSeed(System.currentTimeMillis());
						cooldown = 100 + Math.abs(r.nextInt()) / 42949672
								+ penalty;
					} else if (cooldown > 0) {
						cooldown--;
					} else {
						cooldown = -1;
						// When the countdown expires outside scene state 2 or during knockback, no
						// battle starts and the next step re-arms a new countdown.
						if (GameCanvas.instance.gameScene.state == 2
								&& !GameCanvas.instance.gameScene.eventRunning && !knockbackPending
								&& !stunned)
							GameCanvas.instance.gameScene.startBattle();
					}
				}
			}
		}
	}

	/**
	 * Tests run in order: collision map, then sprites with zOrder 2, then 3, then zOrder 5 sprites
	 * of kind 0 (each cast to CutSprite), and finally other roles. The first hit returns true.
	 */
	private boolean isBlocked(Rect rect) {
		if (CollisionMap.collides(rect))
			return true;
		Rect targetRect;
		for (int i = 0; GameCanvas.instance.gameScene.spriteLayer != null
				&& GameCanvas.instance.gameScene.spriteLayer.sprites != null
				&& i < GameCanvas.instance.gameScene.spriteLayer.sprites.length; i++)
			if (GameCanvas.instance.gameScene.spriteLayer.sprites[i].zOrder == 2
					&& TextUtil.intersects(targetRect = GameCanvas.instance.gameScene.spriteLayer.sprites[i]
							.getStage(), rect))
				return true;
		for (int i = 0; GameCanvas.instance.gameScene.spriteLayer != null
				&& GameCanvas.instance.gameScene.spriteLayer.sprites != null
				&& i < GameCanvas.instance.gameScene.spriteLayer.sprites.length; i++)
			if (GameCanvas.instance.gameScene.spriteLayer.sprites[i].zOrder == 3
					&& TextUtil.intersects(targetRect = GameCanvas.instance.gameScene.spriteLayer.sprites[i]
							.getStage(), rect))
				return true;
		for (int i = 0; GameCanvas.instance.gameScene.spriteLayer != null
				&& GameCanvas.instance.gameScene.spriteLayer.sprites != null
				&& i < GameCanvas.instance.gameScene.spriteLayer.sprites.length; i++) {
			if (GameCanvas.instance.gameScene.spriteLayer.sprites[i].zOrder == 5
					&& ((CutSprite) GameCanvas.instance.gameScene.spriteLayer.sprites[i]).kind == 0
					&& TextUtil.intersects(targetRect = GameCanvas.instance.gameScene.spriteLayer.sprites[i]
							.getStage(), rect))
				return true;
		}

		// Role-to-role blocking applies to zOrder 1 sprites other than this one and is skipped
		// when both roles are party members.
		if (GameMIDlet.self.collisionBetweenRoles) {
			int i = 0;
			for (; GameCanvas.instance.gameScene.spriteLayer != null
					&& GameCanvas.instance.gameScene.spriteLayer.sprites != null
					&& i < GameCanvas.instance.gameScene.spriteLayer.sprites.length; i++)
				if (GameCanvas.instance.gameScene.spriteLayer.sprites[i] != this
						&& GameCanvas.instance.gameScene.spriteLayer.sprites[i].zOrder == 1)
					if (!GameData.isInParty(this)
							|| !GameData
									.isInParty(GameCanvas.instance.gameScene.spriteLayer.sprites[i]))
						if (TextUtil.intersects(
								GameCanvas.instance.gameScene.spriteLayer.sprites[i]
										.getStage(), rect))
							return true;
		}
		return false;
	}

	/**
	 * Any running scheduler is stopped and replaced. The new one covers the whole map and starts
	 * at the role's current anchor.
	 */
	public final void startPathing() {
		if (pathable && !pathActive) {
			Rect bounds = new Rect(0, 0,
					mapWidth, mapHeight);
			Point start = new Point(super.x, super.y);
			if (mover != null) {
				mover.stop();
				mover = null;
			}
			mover = new SpawnScheduler(bounds, start);
			mover.targetActor = this;
			if (pathDelay != -1L)
				mover.delay = pathDelay;
			if (pathPeriod != -1L)
				mover.period = pathPeriod;
			mover.start();
		}
	}

	public final void stopPathing() {
		pathActive = false;
		if (mover != null) {
			mover.stop();
		}
		mover = null;
	}

	/**
	 * Steers only while the role's box overlaps the camera view. The x axis wins over y. Example:
	 * target 10 px right and 20 px down with speed 3 gives direction 3. Within speed on both axes
	 * hasTarget is cleared, so updateMovement does nothing.
	 */
	public final void steerToTarget() {
		Point target;
		if (mover != null
				&& super.x + super.width / 2 > GameCanvas.instance.gameScene.cameraX
				&& super.y - super.height > GameCanvas.instance.gameScene.cameraY
				&& super.x - super.width / 2 < GameCanvas.instance.gameScene.cameraX
						+ GameCanvas.instance.getWidth()
				&& super.y < GameCanvas.instance.gameScene.cameraY
						+ GameCanvas.instance.getHeight()) {
			target = mover.position;
			if (target.x - super.x < -speed) {
				setDirection(2);
				hasTarget = true;
			} else if (target.x - super.x > speed) {
				setDirection(3);
				hasTarget = true;
			} else if (target.y - super.y < -speed) {
				setDirection(1);
				hasTarget = true;
			} else if (target.y - super.y > speed) {
				setDirection(0);
				hasTarget = true;
			} else {
				hasTarget = false;
			}
			updateMovement();
		}
	}

	/**
	 * The cell is recomputed only on a real change, which keeps the current frame on repeated
	 * calls.
	 */
	public void setDirection(int i) {
		if (direction != i) {
			direction = (byte) i;
			updateCell();
		}
		direction = (byte) i;
	}

	/**
	 * Each sheet row becomes one direction. Example with 3 columns: direction 2 plays cells 6, 7
	 * and 8. dir is clamped to the last row.
	 */
	public void initAnimation(int dir) {
		if (dir > rows - 1)
			dir = rows - 1;
		direction = (byte) dir;
		frameTable = new byte[rows][];
		for (int r = 0; r < rows; r++) {
			frameTable[r] = new byte[columns];
			for (int c = 0; c < columns; c++) {
				frameTable[r][c] = (byte) (r * columns + c);
			}
		}
		updateCell();
	}

	/**
	 * Length is (party size - 1) * battleTurnCount + 1 as set by computeBattleRows(speed).
	 * Example: 3 members and 5 turns give 11 entries, laid out behind the leader opposite its
	 * facing, speed apart.
	 */
	public final void buildTrail() {
		trail = null;
		GameData.computeBattleRows(speed);
		trail = new short[(GameData.party.length - 1) * GameData.battleTurnCount + 1][3];
		trail[0][0] = super.x;
		trail[0][1] = super.y;
		trail[0][2] = direction;
		for (int i = 1; i < trail.length; i++) {
			trail[i][0] = trail[i - 1][0];
			trail[i][1] = trail[i - 1][1];
			trail[i][2] = trail[i - 1][2];
			switch (direction) {
			default:
				break;
			case 0:
				trail[i][1] = (short) (trail[i - 1][1] - speed);
				break;
			case 1:
				trail[i][1] = (short) (trail[i - 1][1] + speed);
				break;
			case 2:
				trail[i][0] = (short) (trail[i - 1][0] + speed);
				break;
			case 3:
				trail[i][0] = (short) (trail[i - 1][0] - speed);
				break;
			}
		}

	}

	/**
	 * Keeps entry 0 and relays the rest behind it along the facing axis. The other coordinate is
	 * taken from the current position. trail must already exist.
	 */
	public final void rebuildTrail() {
		GameData.computeBattleRows(speed);
		short temp[][] = new short[(GameData.party.length - 1)
				* GameData.battleTurnCount + 1][3];
		temp[0][0] = trail[0][0];
		temp[0][1] = trail[0][1];
		temp[0][2] = trail[0][2];
		for (int i = 1; i < temp.length; i++) {
			temp[i][0] = super.x;
			temp[i][1] = super.y;
			temp[i][2] = direction;
			switch (direction) {
			default:
				break;
			case 0:
				temp[i][1] = (short) (temp[i - 1][1] - speed);
				break;

			case 1:
				temp[i][1] = (short) (temp[i - 1][1] + speed);
				break;
			case 2:
				temp[i][0] = (short) (temp[i - 1][0] + speed);
				break;

			case 3:
				temp[i][0] = (short) (temp[i - 1][0] - speed);
				break;
			}
		}
		trail = null;
		trail = temp;
	}

	/**
	 * Drops the oldest entry and stores the current position as entry 0, then lets GameData update
	 * the party from the new trail.
	 */
	private void shiftTrail() {
		if (trail != null) {
			for (int i = trail.length - 1; i > 0; i--) {
				trail[i][0] = trail[i - 1][0];
				trail[i][1] = trail[i - 1][1];
				trail[i][2] = trail[i - 1][2];
			}
			trail[0][0] = super.x;
			trail[0][1] = super.y;
			trail[0][2] = direction;
			GameData.refreshPartyPositions();
		}
	}

	// Protection series total (stats[28])
	public final int getProtection() {
		int protection = 0;
		protection += stats[20];
		protection += stats[24];
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				protection += gears[i].getProtection();
		}
		return protection;
	}

	// Survival series total (stats[29])
	public final int getSurvival() {
		int survival = 0;
		survival += stats[21];
		survival += stats[25];
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				survival += gears[i].getSurvival();
		}
		return survival;
	}

	// Element series total (stats[30])
	public final int getElement() {
		int element = 0;
		element += stats[22];
		element += stats[26];
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				element += gears[i].getElement();
		}
		return element;
	}

	// Attack (stats[31])
	public final int getAttack() {
		int magic = 0;
		magic += stats[7];
		magic += stats[19];
		magic += stats[23];
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				magic += gears[i].getAttack();
		}
		bonusMagic = 0;
		if (equipment != null) {
			for (int i = 0; i < equipment.length; i++) {
				// Bonus per matching skill is damages[id-1][0] + damages[id-1][1] * level.
				// Example: 10 + 4 * 3 = 22.
				if (equipment[i].type == 3 && equipment[i].series == 1) {
					int t = Skill.damages[equipment[i].skillId - 1][0]
							+ Skill.damages[equipment[i].skillId - 1][1]
							* equipment[i].level;
					bonusMagic += t;
				}
			}
		}
		magic += bonusMagic;
		return magic;
	}

	// Defence (stats[32])
	public final int getDefense() {
		int mSpeed = 0;
		mSpeed += stats[8];

		// The same two protection entries also raise defense.
		mSpeed += stats[20];
		mSpeed += stats[24];

		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				mSpeed += gears[i].getDefense();
		}
		bonusSpeed = 0;
		if (equipment != null) {
			for (int i = 0; i < equipment.length; i++) {
				if (equipment[i].type == 3 && equipment[i].series == 2) {
					int s = Skill.damages[equipment[i].skillId - 1][0]
							+ Skill.damages[equipment[i].skillId - 1][1]
							* equipment[i].level;
					bonusSpeed += s;
				}
			}
		}
		mSpeed += bonusSpeed;

		return mSpeed;
	}

	/**
	 * Agility and evasion take no equipment bonus, only stats and gear.
	 */
	public final int getAgility() {
		int mAgility = 0;
		mAgility += stats[9];
		mAgility += stats[15];
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				mAgility += gears[i].agility;
		}
		return mAgility;
	}

	public final int getEvasion() {
		int mCritical = 0;
		mCritical += stats[10];
		mCritical += stats[16];
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				mCritical += gears[i].evasion;
		}
		return mCritical;
	}

	// Maximum hp (stats[33]): base hp plus 5 per survival point
	public final int getMaxHp() {
		int mHp = 0;
		mHp += stats[4];
		// Example: stats[4]=100, stats[21]=2, stats[25]=1 give 100 + 10 + 5 = 115 before gear and
		// bonuses.
		mHp += stats[21] * 5;
		mHp += stats[25] * 5;
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				mHp += gears[i].getHp();
		}
		bonusCritical = 0;
		if (equipment != null) {
			for (int i = 0; i < equipment.length; i++) {
				if (equipment[i].type == 3 && equipment[i].series == 3) {
					int c = Skill.damages[equipment[i].skillId - 1][0]
							+ Skill.damages[equipment[i].skillId - 1][1]
							* equipment[i].level;
					bonusCritical += c;
				}
			}
		}
		mHp += bonusCritical;
		return mHp;
	}

	// Maximum mp (stats[34]): base mp plus 5 per element point
	public final int getMaxMp() {
		int mDodge = 0;
		mDodge += stats[6];
		mDodge += stats[22] * 5;
		mDodge += stats[26] * 5;
		for (int i = 0; i < 4; i++) {
			if (gears[i] != null)
				mDodge += gears[i].getMp();
		}
		bonusLuck = 0;
		if (equipment != null) {
			for (int i = 0; i < equipment.length; i++) {
				if (equipment[i].type == 3 && equipment[i].series == 4) {
					int c = Skill.damages[equipment[i].skillId - 1][0]
							+ Skill.damages[equipment[i].skillId - 1][1]
							* equipment[i].level;
					bonusLuck += c;
				}
			}
		}
		mDodge += bonusLuck;
		return mDodge;
	}

	/**
	 * Setting stunned walks the role to x,y on the next movement steps; a way blocked with no
	 * sidestep ends the walk there.
	 */
	public final void setKnockback(int x, int y, int power) {
		knockX = (short) x;
		knockY = (short) y;
		knockPower = (byte) power;
		knockbackPending = true;
		stunned = true;
	}

	/**
	 * Targets the map edge along the facing axis, leaving room for the cell: cellHeight from the
	 * top and half a cellWidth from the sides. It uses the scene's map size, not mapWidth and
	 * mapHeight.
	 */
	public final void moveToEdge() {
		switch (direction) {
		case 0:
			setTarget(super.x,
					GameCanvas.instance.gameScene.mapHeight);
			break;
		case 1:
			setTarget(super.x, 0 + cellHeight);
			break;
		case 2:
			setTarget(0 + cellWidth / 2, super.y);
			break;
		case 3:
			setTarget(GameCanvas.instance.gameScene.mapWidth - cellWidth / 2,
					super.y);
			break;
		}
	}

	/**
	 * moveRequested also pauses the encounter countdown in updateMovement.
	 */
	private void setTarget(int x, int y) {
		targetX = (short) x;
		targetY = (short) y;
		moveRequested = true;
	}

	/**
	 * Works only with the background loaded and the scene ready and not suspended. Outside debug
	 * mode it also needs runMode 1 and gameOver set, and flying stays false there, so collisions
	 * still apply.
	 */
	public final void buyFly() {
		if (GameData.bgLoaded && !GameCanvas.instance.gameScene.suspended
				&& GameCanvas.instance.gameScene.ready) {
			if (!GameMIDlet.self.debug) {
				System.out.println("GameData.bBuyFly=" + GameData.gameOver);
				if (GameData.runMode != 1 || !GameData.gameOver)
					return;
			}
			if (GameMIDlet.self.debug)
				flying = true;
			else
				flying = false;
			autoControl = true;
			((AnimatedSprite) GameData.party[0]).facingMode = 1;
			// States are saved before the leader's body and speed change. The leader must be an
			// AnimatedSprite.
			GameData.saveRoleStates(GameData.party);
			Animation a = null;
			if (GameData.runMode == 1) {
				a = AnimationLoader.load(GameData.roleSmallFlyBodies[0],
						GameData.roleSmallFlyBodies[1]);
				GameData.party[0].speed = 2;
			} else {
				a = AnimationLoader.load(GameData.roleFlyBodies[0],
						GameData.roleFlyBodies[1]);
				GameData.party[0].speed = 5;
			}
			((AnimatedSprite) GameData.party[0]).setFrame(0);
			((AnimatedSprite) GameData.party[0]).setFrameSet(a);
			((AnimatedSprite) GameData.party[0]).initHitBox(true);
			// Followers are hidden, and the leader moves from spriteLayer into effectLayer.
			for (int i = 0; i < GameData.party.length; i++)
				if (i != 0)
					((Sprite) GameData.party[i]).visible = false;
			if (GameCanvas.instance.gameScene.spriteLayer != null)
				GameCanvas.instance.gameScene.spriteLayer.removeSprite(GameData.party[0]);
			if (GameCanvas.instance.gameScene.effectLayer != null)
				GameCanvas.instance.gameScene.effectLayer.addSprite(GameData.party[0]);
			TouchButtons.setButtonMode(0);
			// Collects garbage and blocks the calling thread for 300 ms after the swap.
			System.gc();
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Landing is refused while the current stage box is blocked, so the leader always comes down
	 * on free ground.
	 */
	public final void land() {
		if (!GameCanvas.instance.gameScene.suspended
				&& GameCanvas.instance.gameScene.ready) {
			if (isBlocked(getStage()))
				return;
			flying = false;
			autoControl = false;
			moveRequested = false;
			Animation a = null;
			if (GameData.runMode == 1) {
				a = AnimationLoader.load(GameData.roleSmallBodies[0],
						GameData.roleSmallBodies[1]);
				GameData.party[0].speed = 1;
			} else {
				// The walking body is picked by the inherited priority, so priority must be at
				// least 1. Followers are put on the leader and shown only outside runMode 1.
				a = AnimationLoader.load(GameData.roleBodies[priority - 1][0],
						GameData.roleBodies[priority - 1][1]);
				GameData.party[0].speed = 3;
				for (int i = 0; i < GameData.party.length; i++)
					if (i != 0) {
						GameData.party[i].setPosition(
								((Sprite) GameData.party[0]).x,
								((Sprite) GameData.party[0]).y);
						((Sprite) GameData.party[i]).visible = true;
					}
			}
			((AnimatedSprite) GameData.party[0]).setFrame(0);
			((AnimatedSprite) GameData.party[0]).setFrameSet(a);
			((AnimatedSprite) GameData.party[0]).initHitBox(true);
			if (GameCanvas.instance.gameScene.effectLayer != null)
				GameCanvas.instance.gameScene.effectLayer.removeSprite(GameData.party[0]);
			if (GameCanvas.instance.gameScene.spriteLayer != null)
				GameCanvas.instance.gameScene.spriteLayer.addSprite(GameData.party[0]);
			TouchButtons.setButtonMode(0);
			TouchButtons.setButtonMode(1);
			System.gc();
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays the animation forward once; each call made while on the last frame advances the event
	 * by step 2.
	 */
	public void advanceOrFinish() {
		if (frame < getFrameCount() - 1) {
			advanceFrame();
		} else {
			GameCanvas.instance.gameScene.advanceEventStep(2);
		}
	}
}
