/*
 * Represents a map or battle character drawn either from a single image (renderMode 0) or from an
 * AnimationPlayer (renderMode 1), and drives its walking, scripted moves, wandering AI, encounter
 * triggering and stat totals. Per-tick callers run updateMovement or updateQueued for scripted
 * moves, updateWaiting or updateAi for autonomous units, and draw for rendering. stepMove is the
 * shared step: it tests collision, moves by speed, records the leader's trail and counts down to
 * random encounters. Finished scripted moves and repeated animations call scene.script.advance(2).
 * The stat getters combine statBonuses, skills, fire gates, task, artifact and equipment bonuses
 * and an active Blessing, and return 0 until statsReady is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads and writes the inherited x, y, direction, renderMode, image, animPlayer, width, height and
 * baseY fields; direction codes are 0 down, 1 up, 2 left and 3 right, matching the coordinate
 * changes in stepMove.
 */
public final class BattleUnit extends Actor {
	/**
	 * Each non-null entry adds getStatBonus(slot) to the matching stat getters.
	 */
	BattleUI[] fireGates; // fire gates
	/**
	 * Values above 0 add that artifact's stats to every total; 0 and -1 add nothing.
	 */
	byte equipId = -1; // artifact id, looked up through Artifacts.indexOf
	boolean gridHop; // hide toggle
	/**
	 * Decides how stepMove reacts to a blocked step: 1 sidesteps, 2 stops and idles, 3 turns to
	 * another random direction; 3 also skips the scene, layer and entity checks in collidesWith.
	 */
	byte aiMode; // ai mode
	/**
	 * Box {x, y, w, h} relative to the foot point, used only in renderMode 0.
	 */
	private short[] attackBox; // hit box
	byte pendingState = -1; // pending state
	/**
	 * Pixels per step; also the depth of the probe strips in stepMove and the spacing of trail
	 * entries.
	 */
	byte speed = 5; // movement speed
	boolean paused; // paused
	static byte statCount = 36; // stats count
	/**
	 * Read by the stat getters at fixed slots: attack 7 and 11, defense 8 and 12, speed 4 and 13,
	 * dodge 6 and 14, crit 9 and 15, life 10 and 16, anger 31 and 32, repair 35.
	 */
	int[] statBonuses; // stat values
	static byte maxAttributeId = 14; // max attribute id
	int[] statBase; // base stat values
	// Attribute display names.
	static final String[] attrNames = // attr names
			{"\u751f\u547d", "\u771f\u6c14", "\u653b\u51fb", "\u9632\u5fa1", "\u901f\u5ea6", // 生命,真气,攻击,防御,速度
					"\u56de\u907f", "\u66b4\u51fb", "\u4fee\u4e3a", "\u6280\u80fd\u70b9", "\u6012\u6c14"}; // 回避,暴击,修为,技能点,怒气
	boolean defeated; // dead
	/**
	 * Read at index 2 by the attack getters, 3 by defense, 4 by crit and getBaseSpeed, 5 by life
	 * and 6 by anger.
	 */
	short[] equipBonus; // equip bonus
	short[] buffBonus; // buff bonus
	/**
	 * Indexed the same way as equipBonus.
	 */
	short[] skillBonus; // skill bonus
	short[] turnCounters; // turns left: [sealStatus] skills sealed, [1] buffs

	/**
	 * Sequence ids that follow the directional sequences 0-3 (walking, used by stepMove) and 4-7
	 * (idle, used by idleAnimate).
	 */
	static byte walkAnim = 8; // walk anim
	static byte runAnim = 9; // run anim
	static byte hitAnim = 10; // hit anim
	static byte deadAnim = 11; // dead anim
	static byte castAnim = 12; // cast anim

	AnimationPlayer[] basePlayers; // base player
	AnimationPlayer[] overlayPlayers; // overlay player
	short spawnX; // spawn x
	short spawnY; // spawn y
	byte[] targetCodes; // chosen targets: 10 + monster index, or hero index
	byte commandCursor = 1; // command menu cursor at the last pick

	short itemCursor; // item list cursor at the last pick
	short skillCursor; // attack list cursor at the last pick
	short rage; // rage
	Skill chosenSkill; // skill
	Inventory chosenItem; // item

	byte fromPose; // from sub-action index
	byte chosenCommand; // to sub-action index
	boolean animPlaying; // animation playing
	long hitTimer; // hit timer
	int experience; // experience
	int gold; // gold
	int skillPoints; // skill points

	byte attackFlags; // attack init flags
	boolean syncAttack;
	AnimationPlayer[] hitBoxPlayers;
	boolean engaged; // engaged
	boolean battleMode; // battle mode
	AnimationPlayer target; // target
	String name; // name
	AnimationPlayer linkedUnit; // linked unit
	static byte idleMode = 0; // idle mode
	static byte moveMode = 3; // move mode
	static byte attackMode = 4; // attack mode
	/**
	 * Draw position given to linkedUnit; draw and getAttackRect use it instead of x and y whenever
	 * linkedUnit is set.
	 */
	short offsetX; // offset X
	short offsetY; // offset Y
	MonsterData statSheet;
	/**
	 * Extra offset that only affects drawing; collision boxes ignore it, apart from the
	 * static-image overlap test in draw.
	 */
	short drawX; // draw X
	short drawY; // draw Y
	/**
	 * Until true, every *Total getter returns 0 without reading statBonuses.
	 */
	boolean statsReady; // stats ready
	Skill[] skills; // skills
	Effect[] wornEquipment; // wornEquipment
	boolean isDead; // is dead
	/**
	 * When true, stepMove skips collidesWith and only refuses steps that would leave the scene.
	 */
	boolean locked; // is locked
	boolean selected; // selected
	/**
	 * Stops updateWaiting from idling a unit that is neither AI-driven nor moving.
	 */
	boolean autoPath; // auto-path
	byte[] sideFlags = {1, 0};
	/**
	 * Together with turnFlag, turns on the timed wander in updateWaiting and updateAi.
	 */
	boolean aiEnabled; // ai enabled
	/**
	 * {x, y, w, h}; collidesWith treats leaving it as a collision, and updateAi only chases while
	 * the leader's box overlaps it.
	 */
	short[] patrolBounds; // patrol bounds
	/**
	 * Set by randomizeMode and cleared by resetWait; the timed wander runs only while it is set.
	 */
	private boolean turnFlag; // turn flag
	boolean repeating; // set while a repeated animation is playing
	boolean stunned; // stunned
	/**
	 * Recent {x, y, direction} entries of the party leader, newest first, sized (party size - 1) *
	 * Actions.trailSpacing + 1.
	 */
	short[][] trail; // grid path
	/**
	 * {x, y, w, h} from updateBounds; width and height copy its last two values.
	 */
	private short[] bounds; // bounds
	AnimationPlayer owner; // owner ref
	/**
	 * Half-alpha copy of image, built the first time draw needs it and reused after that.
	 */
	private Image cachedGhost;
	Image iconImage; // icon
	Image shadowImage; // shadow
	/**
	 * Scripted move target set by startMove or queueMove; a targetDirection outside 0-3 leaves the
	 * facing unchanged on arrival.
	 */
	private short targetX; // target X
	private short targetY; // target Y
	private byte targetDirection; // target direction
	boolean isMoving; // is moving.
	/**
	 * When false, a scripted move keeps the current facing instead of turning along each axis;
	 * updateMovement sets it back to true on arrival.
	 */
	boolean notifyOnStep = true; // notify on step
	/**
	 * True closes the x gap before the y gap in updateMovement; false does y first.
	 */
	boolean useAxisFirst = true; // x-axis first
	/**
	 * -1 means not armed; a freshly armed value lies in 100..149.
	 */
	private int encounterCountdown = -1; // countdown to the next encounter check

	boolean isRetreating;
	/**
	 * Rounds still to play in updateRepeat; 1 or less ends after the current round.
	 */
	int repeatCount; // repeat count

	/**
	 * Sequence restored after a repeated animation has played its last round.
	 */
	byte restAnim;
	/**
	 * 0 means not started; updateWaiting and updateAi stamp the current time the first time they
	 * need it.
	 */
	private long idleStartTime; // idle start
	/**
	 * Milliseconds of walking before updateWaiting pauses the unit; in updateAi, the time between
	 * direction changes.
	 */
	private long idleTimeout = 3000L; // idle timeout
	/**
	 * Milliseconds of pause in updateWaiting before a new direction is picked.
	 */
	private long waitInterval = 500L; // wait interval
	private long waitStart; // wait start
	// Directions still open for a random pick; reset to {0,1,2,3} after each pick.
	private byte[] randomDirs = {0, 1, 2, 3};
	byte aiState; // ai state
	static byte AI_IDLE = 0;
	private static byte AI_CHASE = 1;
	private static byte AI_ENGAGED = 2;
	static byte AI_WANDER = 3;
	private static byte AI_RESET = 4;
	static byte sealStatus = 0; // turnCounters slot of the "skill sealed" counter
	boolean fireGateOpen; // fire gate page unlocked
	boolean inParty; // member of the party
	byte[] waitFrames; // {0, delay} of a scripted sequence
	/**
	 * Leader position saved while chasing; null when idle.
	 */
	private short[] lastTargetPos; // last target pos
	short[] prevPos; // previous position
	short[] nextPos; // destination position

	public BattleUnit() {
	}

	/**
	 * Static-image unit. Its attack box is an image-wide strip 8 px tall, centered on x and ending
	 * at the foot point; a 32 px image gives {-16, -8, 32, 8}.
	 */
	public BattleUnit(Image image, String label) {
		this.renderMode = 0;
		this.image = image;
		this.name = label;
		this.attackBox = new short[4];
		this.attackBox[0] = (short) (-(this.image.getWidth() >> 1));
		this.attackBox[1] = -8;
		this.attackBox[2] = (short) this.image.getWidth();
		this.attackBox[3] = 8;
		this.updateBounds();
	}

	/**
	 * Animated unit; bounds and baseY come from the player's boxes.
	 */
	public BattleUnit(AnimationPlayer anim) {
		this.renderMode = 1;
		this.animPlayer = anim;
		this.updateBounds();
	}

	/**
	 * Refreshes bounds, width, height and baseY from the image, the linked unit or the animation
	 * player. With a linked unit, baseY keeps its old value. With a player, baseY takes the fourth
	 * value of the first box from collectBoxes(0, 2), or the height when that returns null.
	 */
	public final void updateBounds() {
		if (this.renderMode == 0) {
			// 静态图：bounds 使用相对坐标 (0,0,w,h)
			this.bounds = new short[4];
			this.bounds[0] = 0;
			this.bounds[1] = 0;
			this.bounds[2] = (short) this.image.getWidth();
			this.bounds[3] = (short) this.image.getHeight();
			if (this.bounds != null) {
				this.width = this.bounds[2];
				this.height = this.bounds[3];
			}
			// baseY 是脚踩位置 = 图片底部
			this.baseY = this.height;
			return;
		}
		if (this.renderMode == 1) {
			if (this.linkedUnit != null) {
				this.bounds = this.linkedUnit.getBounds();
				if (this.bounds != null) {
					this.width = this.bounds[2];
					this.height = this.bounds[3];
					return;
				}
			} else if (this.animPlayer != null) {
				this.bounds = this.animPlayer.getBounds();
				if (this.bounds != null) {
					this.width = this.bounds[2];
					this.height = this.bounds[3];
				}
				short[] hurtBoxes = this.animPlayer.collectBoxes(0, 2);
				if (hurtBoxes != null) {
					this.baseY = hurtBoxes[3];
				} else {
					this.baseY = this.height;
				}
			}
		}
	}

	/**
	 * Only recomputes the bounds.
	 */
	public final void resetStats() {
		this.updateBounds();
	}

	/**
	 * Skips inactive units. When graphicsLevel is 0, occlusion is on and the leader is not in
	 * battle, both modes first paint extra passes clipped to each collision layer 2 rect the unit
	 * overlaps, then draw the unit normally on top.
	 */
	public final void draw(Graphics graphics) {
		if (!this.active) {
			return;
		}
		if (this.renderMode == 0) {
			if (this.image != null) {
				short[] hitBoxes;
				// Redraw the parts hidden behind occluding map regions.
				if (DebugFlags.graphicsLevel == 0 && DebugFlags.occlusion && !Actions.party[0].inBattle
						&& (hitBoxes = GameMain.instance.scene.collision.getLayerRects(2)) != null) {
					// Turns bounds into a box that rises from the foot point: bounds (0, 0, 32,
					// 48) become (0, -48, 32, 48).
					short[] localBox = new short[]{this.bounds[0],
							(short) (-(this.bounds[1] + this.bounds[3])),
							this.bounds[2], this.bounds[3]};
					for (int idx = 0; idx < hitBoxes.length - 3; idx += 4) {
						if (!ArrayUtil.intersects(hitBoxes[idx], hitBoxes[idx + 1], hitBoxes[idx + 2],
								hitBoxes[idx + 3],
								this.x + this.drawX + localBox[0],
								this.y + this.drawY + localBox[1], localBox[2],
								localBox[3])) {
							continue;
						}
						// The clip is saved and restored around each rect so later drawing is not
						// confined to it.
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						graphics.setClip(hitBoxes[idx], hitBoxes[idx + 1],
								hitBoxes[idx + 2], hitBoxes[idx + 3]);
						if (DebugFlags.alphaBlend) {
							// Built once. The loop below halves each pixel's alpha and keeps the
							// color bits, so alpha 255 becomes 127 and 0 stays 0.
							if (this.cachedGhost == null) {
								int[] pixels = new int[this.image.getWidth()
										* this.image.getHeight()];
								this.image.getRGB(pixels, 0, this.image.getWidth(), 0,
										0, this.image.getWidth(),
										this.image.getHeight());
								// Halve the alpha of every pixel.
								for (int p = 0; p < pixels.length; ++p) {
									int alpha = pixels[p] >> 24 & 255;
									int rgb = pixels[p] & 16777215;
									pixels[p] = (alpha * 50 / 100 << 24) + rgb;
								}
								this.cachedGhost = Image.createRGBImage(pixels,
										this.image.getWidth(), this.image.getHeight(),
										true);
							}
							// Transform 1 flips the image vertically and anchor 17 (top,
							// horizontal center) hangs it from the foot point, so a mirrored copy
							// appears below the unit inside the clip rect.
							graphics.drawRegion(this.cachedGhost, 0, 0,
									this.cachedGhost.getWidth(),
									this.cachedGhost.getHeight(), 1, this.x + this.drawX,
									this.y + this.drawY, 17);
						} else {
							graphics.drawRegion(this.image, 0, 0,
									this.image.getWidth(), this.image.getHeight(), 1,
									this.x + this.drawX, this.y + this.drawY, 17);
						}
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
				}
				// Anchor 33 (bottom, horizontal center) puts the bottom center of the image on the
				// foot point.
				graphics.drawImage(this.image, this.x + this.drawX, this.y + this.drawY,
						33);
				return;
			}
		} else if (this.renderMode == 1) {
			if (this.linkedUnit != null) {
				// The linked unit is moved to offsetX/offsetY plus the draw offset before every
				// draw.
				this.linkedUnit.x = (short) (this.offsetX + this.drawX);
				this.linkedUnit.y = (short) (this.offsetY + this.drawY);
				if (this.linkedUnit.mirrored) {
					this.linkedUnit.drawWithDefaults(graphics, true);
				} else {
					this.linkedUnit.draw(graphics);
				}
				return;
			}
			if (this.animPlayer != null) {
				// Positioning the player first lets the overlap test below use its x and y.
				this.animPlayer.setPosition(this.x + this.drawX, this.y + this.drawY);
				short[] hitBoxes;
				if (DebugFlags.graphicsLevel == 0 && DebugFlags.occlusion && Actions.party != null
						&& Actions.party.length > 0
						&& !Actions.party[0].inBattle
						&& (hitBoxes = GameMain.instance.scene.collision.getLayerRects(2)) != null) {
					short[] localBox = new short[]{this.bounds[0],
							(short) (-(this.bounds[1] + this.bounds[3])),
							this.bounds[2], this.bounds[3]};
					for (int idx = 0; idx < hitBoxes.length - 3; idx += 4) {
						if (!ArrayUtil.intersects(hitBoxes[idx], hitBoxes[idx + 1], hitBoxes[idx + 2],
								hitBoxes[idx + 3],
								this.animPlayer.x + localBox[0],
								this.animPlayer.y + localBox[1], localBox[2], localBox[3])) {
							continue;
						}
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						graphics.setClip(hitBoxes[idx], hitBoxes[idx + 1],
								hitBoxes[idx + 2], hitBoxes[idx + 3]);
						if (DebugFlags.alphaBlend) {
							// The tinted frames are built once; tintMode 1 selects them for this
							// pass only and is set back to 0 afterwards.
							if (this.animPlayer.animation.tintedFrames == null) {
								this.animPlayer.animation.buildTint(60, 1);
							}
							this.animPlayer.animation.tintMode = 1;
						}
						this.animPlayer.drawWithOptions(graphics, false, true);
						this.animPlayer.animation.tintMode = 0;
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
				}
				// The normal draw runs last so it covers the clipped passes.
				this.animPlayer.draw(graphics);
			}
		}
	}

	/**
	 * Outlines collision boxes in red; for an animated unit without a linked unit it also draws
	 * the patrol bounds in blue.
	 */
	public final void drawDebug(Graphics graphics) {
		graphics.setColor(16711680);
		if (this.renderMode == 1) {
			if (this.linkedUnit != null) {
				this.linkedUnit.drawBoxes(graphics);
				return;
			}
			if (this.animPlayer != null) {
				this.animPlayer.drawBoxes(graphics);
				if (this.patrolBounds != null) {
					graphics.setColor(255);
					graphics.drawRect(this.patrolBounds[0], this.patrolBounds[1], this.patrolBounds[2],
							this.patrolBounds[3]);
					return;
				}
			}
		} else if (this.renderMode == 0) {
			for (int idx = 0; this.attackBox != null
					&& idx < this.attackBox.length; idx += 4) {
				graphics.drawRect(this.x + this.attackBox[idx],
						this.y + this.attackBox[idx + 1], this.attackBox[idx + 2],
						this.attackBox[idx + 3]);
			}
		}
	}

	/**
	 * Advances the animation one frame with nextFrame(true); static images are left as they are.
	 */
	public final void setAnimating(boolean animating) {
		if (this.renderMode == 1 && this.animPlayer != null) {
			this.animPlayer.nextFrame(true);
		}
	}

	public final void playAnim(int frame) {
		if (this.renderMode == 1 && this.animPlayer != null) {
			this.animPlayer.setFrame(frame);
		}
	}

	/**
	 * Returns the unit's box in scene coordinates as flat {x, y, w, h} quadruples, or null when
	 * nothing can be measured or an exception is thrown. A static 32 px image at (100, 200) gives
	 * {84, 192, 32, 8}. Animated units first move the player to x, y (or the linked unit to
	 * offsetX, offsetY), so the boxes come out at that position.
	 */
	public final short[] getAttackRect(int dir) {
		try {
			if (this.renderMode == 0) {
				if (this.image != null) {
					return new short[]{(short) (this.x + this.attackBox[0]),
							(short) (this.y + this.attackBox[1]),
							this.attackBox[2], this.attackBox[3]};
				}
				return null;
			}
			if (this.renderMode != 1)
				return null;
			if (this.linkedUnit != null) {
				this.linkedUnit.x = this.offsetX;
				this.linkedUnit.y = this.offsetY;
				return this.linkedUnit.collectBoxes(0, dir);
			}
			if (this.animPlayer == null)
				return null;
			this.animPlayer.x = this.x;
			this.animPlayer.y = this.y;
			return this.animPlayer.collectBoxes(0, dir);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Only animated units turn; the direction doubles as the player's sequence index.
	 */
	public final void setDirection(int dir) {
		if (this.renderMode == 1) {
			this.direction = (byte) dir;
			if (this.animPlayer != null) {
				this.animPlayer.setSequence(dir);
			}
		}
	}

	/**
	 * One tick of a scripted move started by startMove. While an axis gap is larger than speed, it
	 * turns that way (when notifyOnStep is set) and calls stepMove. It stops once both gaps are at
	 * most speed, so the unit can halt short of the target: x 100, target 112 and speed 5 go 105,
	 * 110, then stop 2 px short.
	 */
	public final void updateMovement() {
		if (this.isMoving) {
			if (this.useAxisFirst) {
				if (this.x - this.speed > this.targetX) {
					if (this.notifyOnStep) {
						this.setDirection(2);
					}
					this.stepMove();
					return;
				}
				if (this.x + this.speed < this.targetX) {
					if (this.notifyOnStep) {
						this.setDirection(3);
					}
					this.stepMove();
					return;
				}
				if (this.y - this.speed > this.targetY) {
					if (this.notifyOnStep) {
						this.setDirection(1);
					}
					this.stepMove();
					return;
				}
				if (this.y + this.speed < this.targetY) {
					if (this.notifyOnStep) {
						this.setDirection(0);
					}
					this.stepMove();
					return;
				}
				// Movement complete.
				this.playAnim(0);
				this.isMoving = false;
				if (this.targetDirection >= 0 && this.targetDirection <= 3) {
					this.setDirection(this.targetDirection);
				}
				this.notifyOnStep = true;
				// Advances the scene script with code 2, the same call used when retreats and
				// repeated animations end.
				GameMain.instance.scene.script.advance(2);
				return;
			}
			if (this.y - this.speed > this.targetY) {
				if (this.notifyOnStep) {
					this.setDirection(1);
				}
				this.stepMove();
				return;
			}
			if (this.y + this.speed < this.targetY) {
				if (this.notifyOnStep) {
					this.setDirection(0);
				}
				this.stepMove();
				return;
			}
			if (this.x - this.speed > this.targetX) {
				if (this.notifyOnStep) {
					this.setDirection(2);
				}
				this.stepMove();
				return;
			}
			if (this.x + this.speed < this.targetX) {
				if (this.notifyOnStep) {
					this.setDirection(3);
				}
				this.stepMove();
				return;
			}
			// Movement complete.
			this.playAnim(0);
			this.isMoving = false;
			if (this.targetDirection >= 0 && this.targetDirection <= 3) {
				this.setDirection(this.targetDirection);
			}
			this.notifyOnStep = true;
			GameMain.instance.scene.script.advance(2);
		}
	}

	/**
	 * One walking step in the facing direction for an animated unit. Outside locked mode and
	 * scripted moves, it first tests the area it would enter with collidesWith and reacts
	 * according to aiMode. After moving, the party leader records its trail and counts down to a
	 * random encounter check.
	 */
	public final void stepMove() {
		if (this.renderMode == 1 && this.animPlayer != null) {
			this.animPlayer.x = this.x;
			this.animPlayer.y = this.y;
			boolean moveFlag = true;
			// Boxes at the current x, y in scene coordinates; the probes below edit this array in
			// place.
			short[] rect = this.animPlayer.collectBoxes(0, 1);
			if (!this.locked) {
				boolean hit;
				// Scripted moves (isMoving) skip the collision test entirely.
				if (!this.isMoving) {
					// Already overlapping something: only a strip speed px deep beyond the leading
					// edge is tested, so the unit can walk out of the overlap. Facing up with box
					// y 40, h 10 and speed 5, the strip is y 35, h 5.
					if (this.collidesWith(rect, null)) {
						if (rect != null) {
							for (int k = 0; k < rect.length; k += 4) {
								if (this.direction == 1) {
									rect[k + 1] -= this.speed;
									rect[k + 3] = (short) this.speed;
								} else if (this.direction == 0) {
									rect[k + 1] = (short) (rect[k + 1] + rect[k + 3]);
									rect[k + 3] = (short) this.speed;
								} else if (this.direction == 2) {
									rect[k] -= this.speed;
									rect[k + 2] = (short) this.speed;
								} else if (this.direction == 3) {
									rect[k] += rect[k + 2];
									rect[k + 2] = (short) this.speed;
								}
							}
						}
						hit = this.collidesWith(rect, null);
					} else {
						// Otherwise the whole box is stretched by speed toward the facing side;
						// facing down, y 40 and h 10 become y 40 and h 15.
						if (rect != null) {
							for (int k = 0; k < rect.length; k += 4) {
								if (this.direction == 1) {
									rect[k + 1] -= this.speed;
									rect[k + 3] += this.speed;
								} else if (this.direction == 0) {
									rect[k + 3] += this.speed;
								} else if (this.direction == 2) {
									rect[k] -= this.speed;
									rect[k + 2] += this.speed;
								} else if (this.direction == 3) {
									rect[k + 2] += this.speed;
								}
							}
						}
						hit = this.collidesWith(rect, null);
					}
				} else {
					hit = false;
				}
				if (hit) {
					// aiMode 1 tries a 3 px shift at right angles to the facing, positive side
					// first, and walks one step that way if the shifted box is free.
					if (this.aiMode == 1) {
						// Look for a sideways step around the obstacle.
						short[] step;
						if (rect != null) {
							if (this.direction != 2 && this.direction != 3) {
								if (this.direction == 1 || this.direction == 0) {
									short[] shifted = new short[]{(short) (rect[0] + 3), rect[1], rect[2], rect[3]};
									short[] shiftedBack = new short[]{(short) (rect[0] - 3), rect[1], rect[2], rect[3]};
									if (!this.collidesWith(shifted, null)) {
										step = new short[]{1, 0};
									} else if (!this.collidesWith(shiftedBack, null)) {
										step = new short[]{-1, 0};
									} else {
										step = null;
									}
								} else {
									step = null;
								}
							} else {
								short[] shifted = new short[]{rect[0], (short) (rect[1] + 3), rect[2], rect[3]};
								short[] shiftedBack = new short[]{rect[0], (short) (rect[1] - 3), rect[2], rect[3]};
								if (!this.collidesWith(shifted, null)) {
									step = new short[]{0, 1};
								} else if (!this.collidesWith(shiftedBack, null)) {
									step = new short[]{0, -1};
								} else {
									step = null;
								}
							}
						} else {
							step = null;
						}
						if (step != null) {
							// The side step is taken only if it keeps the unit inside the scene
							// (half the width at the sides, the box height at the top) or a script
							// is running; otherwise control falls through to the forward step
							// below.
							if (this.y + this.speed * step[1] > 0 + rect[3]
									&& this.y + this.speed * step[1] < GameMain.instance.scene.height
									&& this.x + this.speed * step[0] > 0 + this.width / 2
									&& this.x + this.speed * step[0] < GameMain.instance.scene.width
											- this.width / 2
									|| GameMain.instance.scene.script.running) {
								if ((this.speed * step[0] != 0 || this.speed * step[1] != 0)
										&& this == Actions.party[0]) {
									this.shiftTrail();
								}
								this.x += this.speed * step[0];
								this.y += this.speed * step[1];
								if (GameMain.instance.tick % Actions.frameInterval == 0) {
									this.setAnimating(true);
								}
								return;
							}
						} else {
							moveFlag = false;
							if (this.isMoving) {
								this.isMoving = false;
								GameMain.instance.scene.script.advance(6);
								return;
							}
						}
					} else if (this.aiMode == 2) {
						moveFlag = false;
						this.idleAnimate();
						if (this.randomDirs != null) {
							this.randomDirs = ArrayUtil.remove(this.randomDirs,
									this.direction);
						}
					} else if (this.aiMode == 3) {
						moveFlag = false;
						if (this.randomDirs != null) {
							this.randomDirs = ArrayUtil.remove(this.randomDirs,
									this.direction);
							int pick = Math.abs(GameMain.random.nextInt())
									% this.randomDirs.length;
							this.setDirection(this.randomDirs[pick]);
						}
						this.randomDirs = new byte[]{0, 1, 2, 3};
					}
				} else {
					moveFlag = true;
				}
			} else {
				// Locked units probe the same strip ahead and refuse the step only when it would
				// leave the scene; scripted moves may still leave it.
				if (rect != null) {
					for (int k = 0; k < rect.length; k += 4) {
						if (this.direction == 1) {
							rect[k + 1] -= this.speed;
							rect[k + 3] = (short) this.speed;
						} else if (this.direction == 0) {
							rect[k + 1] = (short) (rect[k + 1] + rect[k + 3]);
							rect[k + 3] = (short) this.speed;
						} else if (this.direction == 2) {
							rect[k] -= this.speed;
							rect[k + 2] = (short) this.speed;
						} else if (this.direction == 3) {
							rect[k] += rect[k + 2];
							rect[k + 2] = (short) this.speed;
						}
					}
				}
				short[] rectB = rect;
				boolean outOfBounds = false;
				if (rect != null) {
					for (int k = 0; k < rectB.length; k += 4) {
						if (rectB[k] < 0
								|| rectB[k] + rectB[k + 2] > GameMain.instance.scene.width
								|| rectB[k + 1] < 0
								|| rectB[k + 1]
										+ rectB[k + 3] > GameMain.instance.scene.height) {
							outOfBounds = true;
							break;
						}
					}
				}
				if (outOfBounds && !this.isMoving) {
					moveFlag = false;
				} else {
					moveFlag = true;
				}
			}
			if (moveFlag) {
				if (this.direction == 1) {
					this.y -= this.speed;
				} else if (this.direction == 0) {
					this.y += this.speed;
				} else if (this.direction == 2) {
					this.x -= this.speed;
				} else if (this.direction == 3) {
					this.x += this.speed;
				}
				if (this == Actions.party[0]) {
					this.shiftTrail();
				}
			}
			// Frames advance only on ticks divisible by Actions.frameInterval. aiMode 2 also snaps
			// back to the walking sequence (current sequence mod 4) and does not step frames while
			// a repeated animation plays.
			if (this.aiMode == 1) {
				if (GameMain.instance.tick % Actions.frameInterval == 0) {
					this.setAnimating(true);
				}
			} else if (this.aiMode == 2) {
				if (moveFlag) {
					this.animPlayer.setSequence(this.animPlayer.getSequence() % 4);
					if (GameMain.instance.tick % Actions.frameInterval == 0) {
						if (!this.repeating) {
							this.setAnimating(true);
						}
					}
				}
			} else if (this.aiMode == 3) {
				if (GameMain.instance.tick % Actions.frameInterval == 0) {
					this.setAnimating(true);
				}
			}
			// Random encounters count only for the leader, and only outside pauses, menus,
			// scripts, transitions and encounter animations; during those the countdown stays
			// frozen.
			if (this == Actions.party[0]) {
				if (DebugFlags.paused || !GameMain.instance.scene.encountersOn || DebugFlags.menuOpen
						|| Encounter.animating || GameMain.instance.scene.script.running
						|| GameMain.instance.transitioning) {
					return;
				}
				// The first eligible step arms the countdown with 100 to 149 and does not count
				// down.
				if (this.encounterCountdown == -1) {
					this.encounterCountdown = Math.abs(GameMain.random.nextInt()) % 50 + 100;
					return;
				}
				// Each step takes 1, or 3 on the listed models. From 100 that is 100 steps, or 34
				// steps at 3 each, before the next step runs the check.
				if (this.encounterCountdown > 0) {
					// These models count down three steps at a time.
					if (!DebugFlags.model.equals("N7610") && !DebugFlags.model.equals("X800")
							&& !DebugFlags.model.equals("D608") && !DebugFlags.model.equals("E398")
							&& !DebugFlags.model.equals("L6") && !DebugFlags.model.equals("L7")
							&& !DebugFlags.model.equals("K1") && !DebugFlags.model.equals("N6230i")
							&& !DebugFlags.model.equals("N5500")) {
						this.encounterCountdown--;
						return;
					}
					this.encounterCountdown -= 3;
					return;
				}
				// The countdown is spent, so it is reset to -1; the zone check runs only on map
				// type 2, outside scripts and scripted moves.
				this.encounterCountdown = -1;
				if (GameMain.instance.scene.mapType != 2 || GameMain.instance.scene.script.running
						|| this.isMoving) {
					return;
				}
				boolean found = false;
				// The first non-null zone that overlaps the leader's box becomes zoneIndex and
				// starts the battle.
				for (byte k = 0; GameMain.instance.scene.encounterZones != null
						&& k < GameMain.instance.scene.encounterZones.length; ++k) {
					if (GameMain.instance.scene.encounterZones[k] == null || !ArrayUtil.intersects(
							GameMain.instance.scene.encounterZones[k],
							Actions.party[0].getAttackRect(1))) {
						continue;
					}
					GameMain.instance.scene.zoneIndex = k;
					found = true;
					break;
				}
				if (found) {
					GameMain.instance.scene.startBattle();
				}
			}
		}
	}

	/**
	 * Sets up a scripted move for updateMovement; spd replaces speed and is still in place after
	 * the move.
	 */
	public final void startMove(int tx, int ty, int dir, byte spd) {
		this.targetX = (short) tx;
		this.targetY = (short) ty;
		this.targetDirection = (byte) dir;
		this.isMoving = true;
		this.speed = spd;
	}

	/**
	 * Targets dist pixels ahead in the current facing and keeps that facing on arrival; facings
	 * other than 0-3 start nothing.
	 */
	public final void startStep(int dist, byte spd) {
		if (this.direction == 1) {
			this.startMove(this.x, this.y - dist, this.direction, spd);
			return;
		}
		if (this.direction == 0) {
			this.startMove(this.x, this.y + dist, this.direction, spd);
			return;
		}
		if (this.direction == 2) {
			this.startMove(this.x - dist, this.y, this.direction, spd);
			return;
		}
		if (this.direction == 3) {
			this.startMove(this.x + dist, this.y, this.direction, spd);
		}
	}

	/**
	 * Backs away dist pixels while keeping the facing: facing up at y 50 with dist 20 targets y
	 * 70. updateQueued then drives the move.
	 */
	public final void startReverse(int dist, byte spd) {
		if (this.direction == 1) {
			this.queueMove(this.x, this.y + dist, this.direction, spd);
			return;
		}
		if (this.direction == 0) {
			this.queueMove(this.x, this.y - dist, this.direction, spd);
			return;
		}
		if (this.direction == 2) {
			this.queueMove(this.x + dist, this.y, this.direction, spd);
			return;
		}
		if (this.direction == 3) {
			this.queueMove(this.x - dist, this.y, this.direction, spd);
		}
	}

	/**
	 * Like startMove, but raises isRetreating, so updateQueued runs the move instead of
	 * updateMovement.
	 */
	private void queueMove(int tx, int ty, int dir, byte spd) {
		this.targetX = (short) tx;
		this.targetY = (short) ty;
		this.targetDirection = (byte) dir;
		this.isRetreating = true;
		this.speed = spd;
	}

	/**
	 * Steps against the facing until the target is reached or passed, so it can overshoot: y 50
	 * toward 70 at speed 6 runs 56, 62, 68, 74. It then shows frame 0 and advances the script with
	 * code 2.
	 */
	public final void updateQueued() {
		if (this.isRetreating) {
			if (this.direction == 1 && this.y < this.targetY) {
				this.applyStep();
				return;
			}
			if (this.direction == 0 && this.y > this.targetY) {
				this.applyStep();
				return;
			}
			if (this.direction == 2 && this.x < this.targetX) {
				this.applyStep();
				return;
			}
			if (this.direction == 3 && this.x > this.targetX) {
				this.applyStep();
				return;
			}
			// Retreat complete.
			this.playAnim(0);
			this.isRetreating = false;
			GameMain.instance.scene.script.advance(2);
		}
	}

	/**
	 * Moves one step backwards with no collision test; static-image units do not move.
	 */
	private void applyStep() {
		if (this.renderMode == 1) {
			if (this.direction == 1) {
				this.y += this.speed;
			} else if (this.direction == 0) {
				this.y -= this.speed;
			} else if (this.direction == 2) {
				this.x += this.speed;
			} else if (this.direction == 3) {
				this.x -= this.speed;
			}
			if (this.aiMode == 1 || this.aiMode == 2) {
				if (GameMain.instance.tick % Actions.frameInterval == 0) {
					this.setAnimating(true);
				}
			}
		}
	}

	/**
	 * Adds statBonuses[7] and [11], the skills' flat values for slot 2, the fire gate bonuses and
	 * Task.getCompletedBonus(2). Scales that by the summed skill percentages, then adds the
	 * artifact, worn equipment and an active Blessing. Flat 50, task 10 and +20% give 60 * 120 /
	 * 100 = 72; an artifact with attack 5 makes 77.
	 */
	public final int getAttackTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[7];
		total += this.statBonuses[11];
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(2, 0);
				}
			}
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(2);
			}
		}
		int withItems = total + Task
				.getCompletedBonus(2);
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(2, 1);
				}
			}
		}
		// Integer division truncates: 61 * 115 / 100 gives 70.
		int result = withItems * (pct + 100) / 100;
		if (this.equipId > 0) {
			// The slot from Artifacts.indexOf is used directly as the index into
			// Artifacts.entries.
			short artIndex = Artifacts.indexOf(this.equipId);
			result += Artifacts.entries[artIndex].attack;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				result += this.wornEquipment[k].attackBonus();
			}
		}
		// The blessing counts only while Blessing.remaining is positive and the array has this
		// slot.
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 2 < Blessing.bonus.length) {
			result += Blessing.bonus[2];
		}
		return result;
	}

	/**
	 * Adds equip and skill bonus slot 2 and the fire gate bonuses to getAttackTotal; * 100 / 100
	 * leaves the value as it is.
	 */
	public final int getAttackWithBonus() {
		int attack;
		int result = (attack = this.getAttackTotal() * 100
				/ 100);
		if (this.equipBonus != null) {
			result += this.equipBonus[2];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[2];
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				result += this.fireGates[k].getStatBonus(2);
			}
		}
		return result;
	}

	/**
	 * Repair has no skill or percent part: statBonuses[35] plus fire gate slot 9 plus the
	 * artifact's repair.
	 */
	public final int getRepairTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int total = 0 + this.statBonuses[35];
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(9);
			}
		}
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			total += Artifacts.entries[artIndex].repair;
		}
		return total;
	}

	/**
	 * Same pipeline as getAttackTotal, using statBonuses[8] and [12] and stat slot 3.
	 */
	public final int getDefenseTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[8];
		total += this.statBonuses[12];
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(3, 0);
				}
			}
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(3);
			}
		}
		int withItems = total + Task
				.getCompletedBonus(3);
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(3, 1);
				}
			}
		}
		int result = withItems * (pct + 100) / 100;
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			result += Artifacts.entries[artIndex].defense;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				result += this.wornEquipment[k].defenseBonus();
			}
		}
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 3 < Blessing.bonus.length) {
			result += Blessing.bonus[3];
		}
		return result;
	}

	/**
	 * Defense total plus equip and skill bonus slot 3 and fire gate slot 3.
	 */
	public final int getDefenseWithBonus() {
		int defense;
		int result = (defense = this.getDefenseTotal() * 100
				/ 100);
		if (this.equipBonus != null) {
			result += this.equipBonus[3];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[3];
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				result += this.fireGates[k].getStatBonus(3);
			}
		}
		return result;
	}

	/**
	 * Unlike attack, the task bonus is added after the percent scaling, so it is not multiplied:
	 * flat 40, +25% and task 10 give 40 * 125 / 100 + 10 = 60. Skills and fire gates use slot 0.
	 */
	public final int getSpeedTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[4];
		total += this.statBonuses[13];
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(0, 0);
				}
			}
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(0);
			}
		}
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(0, 1);
				}
			}
		}
		int withPct = total * (pct + 100) / 100;
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			withPct += Artifacts.entries[artIndex].speed;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				withPct += this.wornEquipment[k].speedBonus();
			}
		}
		int result = withPct + Task
				.getCompletedBonus(0);
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 0 < Blessing.bonus.length) {
			result += Blessing.bonus[0];
		}
		return result;
	}

	/**
	 * Dodge uses statBonuses[6] and [14] and slot 1, with the task bonus added after scaling as
	 * for speed.
	 */
	public final int getDodgeTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[6];
		total += this.statBonuses[14];
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(1);
			}
		}
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(1, 0);
				}
			}
		}
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(1, 1);
				}
			}
		}
		int withPct = total * (pct + 100) / 100;
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			withPct += Artifacts.entries[artIndex].dodge;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				withPct += this.wornEquipment[k].dodgeBonus();
			}
		}
		int result = withPct + Task
				.getCompletedBonus(1);
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 1 < Blessing.bonus.length) {
			result += Blessing.bonus[1];
		}
		return result;
	}

	/**
	 * Crit uses statBonuses[9] and [15] and slot 4, and has no task bonus.
	 */
	public final int getCritTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[9];
		total += this.statBonuses[15];
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(4);
			}
		}
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(4, 0);
				}
			}
		}
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(4, 1);
				}
			}
		}
		int withPct = total * (pct + 100) / 100;
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			withPct += Artifacts.entries[artIndex].crit;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				withPct += this.wornEquipment[k].critBonus();
			}
		}
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 4 < Blessing.bonus.length) {
			withPct += Blessing.bonus[4];
		}
		return withPct;
	}

	/**
	 * Crit total plus equip and skill bonus slot 4 and fire gate slot 4.
	 */
	public final int getCritWithBonus() {
		int crit;
		int result = (crit = this.getCritTotal() * 100
				/ 100);
		if (this.equipBonus != null) {
			result += this.equipBonus[4];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[4];
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				result += this.fireGates[k].getStatBonus(4);
			}
		}
		return result;
	}

	/**
	 * Life uses statBonuses[10] and [16] and slot 5, with the task bonus added before scaling.
	 */
	public final int getLifeTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[10];
		total += this.statBonuses[16];
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(5);
			}
		}
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(5, 0);
				}
			}
		}
		int withItems = total + Task
				.getCompletedBonus(5);
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(5, 1);
				}
			}
		}
		int result = withItems * (pct + 100) / 100;
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			result += Artifacts.entries[artIndex].life;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				result += this.wornEquipment[k].lifeBonus();
			}
		}
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 5 < Blessing.bonus.length) {
			result += Blessing.bonus[5];
		}
		return result;
	}

	/**
	 * Life total plus equip and skill bonus slot 5 and fire gate slot 5.
	 */
	public final int getLifeWithBonus() {
		int life;
		int result = (life = this.getLifeTotal() * 100
				/ 100);
		if (this.equipBonus != null) {
			result += this.equipBonus[5];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[5];
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				result += this.fireGates[k].getStatBonus(5);
			}
		}
		return result;
	}

	/**
	 * Anger uses statBonuses[31] and [32] and slot 6, with the task bonus added before scaling.
	 */
	public final int getAngerTotal() {
		if (!this.statsReady) {
			return 0;
		}
		int base;
		int total = base = 0 + this.statBonuses[31];
		total += this.statBonuses[32];
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					total += this.skills[k].getRequirementValues(6, 0);
				}
			}
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				total += this.fireGates[k].getStatBonus(6);
			}
		}
		int withItems = total + Task
				.getCompletedBonus(6);
		int pct = 0;
		if (this.skills != null) {
			for (byte k = 0; k < this.skills.length; ++k) {
				if (this.skills[k] != null) {
					pct += this.skills[k].getRequirementValues(6, 1);
				}
			}
		}
		int result = withItems * (pct + 100) / 100;
		if (this.equipId > 0) {
			short artIndex = Artifacts.indexOf(this.equipId);
			result += Artifacts.entries[artIndex].anger;
		}
		for (byte k = 0; this.wornEquipment != null
				&& k < this.wornEquipment.length; ++k) {
			if (this.wornEquipment[k] != null) {
				result += this.wornEquipment[k].angerBonus();
			}
		}
		if (Blessing.remaining > 0 && Blessing.bonus != null
				&& 6 < Blessing.bonus.length) {
			result += Blessing.bonus[6];
		}
		return result;
	}

	/**
	 * Anger total plus equip and skill bonus slot 6 and fire gate slot 6.
	 */
	public final int getAngerWithBonus() {
		int angerBase;
		int result = (angerBase = this.getAngerTotal() * 100
				/ 100);
		if (this.equipBonus != null) {
			result += this.equipBonus[6];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[6];
		}
		for (byte k = 0; this.fireGates != null
				&& k < this.fireGates.length; ++k) {
			if (this.fireGates[k] != null) {
				result += this.fireGates[k].getStatBonus(6);
			}
		}
		return result;
	}

	/**
	 * A null rect never collides. Otherwise it returns true when any quadruple leaves the scene or
	 * the patrol bounds, the collision layer blocks the rect, or entities.collides reports a hit;
	 * aiMode 3 units check only the patrol bounds. The ignore list passed to entities always holds
	 * this unit. For aiMode 1 it also holds every wandering kind-1 unit, every kind-12 actor and
	 * the whole party.
	 */
	public final boolean collidesWith(short[] rect, Actor[] skip) {
		Actor[] list = ActorList.append(null, this);
		if (rect == null) {
			return false;
		}
		for (int k = 0; k < rect.length; k += 4) {
			if (this.aiMode != 3
					&& (rect[k] < 0
							|| rect[k] + rect[k + 2] > GameMain.instance.scene.width
							|| rect[k + 1] < 0
							|| rect[k + 1] + rect[k + 3] > GameMain.instance.scene.height)) {
				return true;
			}
			if (this.patrolBounds != null
					&& (rect[k] < this.patrolBounds[0]
							|| rect[k] + rect[k + 2] > this.patrolBounds[0] + this.patrolBounds[2]
							|| rect[k + 1] < this.patrolBounds[1]
							|| rect[k + 1] + rect[k + 3] > this.patrolBounds[1] + this.patrolBounds[3])) {
				return true;
			}
		}
		if (this.aiMode != 3
				&& GameMain.instance.scene.collision.blocks(rect)) {
			return true;
		}
		if (this.aiMode != 3
				&& GameMain.instance.scene.entities != null) {
			if (this.aiMode == 1) {
				// Ignore wandering units, kind-12 actors and the party.
				for (short idx = 0; GameMain.instance.scene.entities.actors != null
						&& idx < GameMain.instance.scene.entities.actors.length; ++idx) {
					if (GameMain.instance.scene.entities.actors[idx] != null) {
						if (GameMain.instance.scene.entities.actors[idx].kind == 1) {
							byte otherMode;
							if ((otherMode = ((BattleUnit) GameMain.instance.scene.entities.actors[idx]).aiMode) == 3) {
								list = ActorList.append(list,
										GameMain.instance.scene.entities.actors[idx]);
							}
						} else if (GameMain.instance.scene.entities.actors[idx].kind == 12) {
							list = ActorList.append(list,
									GameMain.instance.scene.entities.actors[idx]);
						}
					}
				}
				for (byte k = 0; Actions.party != null
						&& k < Actions.party.length; ++k) {
					list = ActorList.append(list, Actions.party[k]);
				}
			}
			if (GameMain.instance.scene.entities.collides(rect, list, 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the unit into battle. It locks Encounter input and this unit, calls Encounter.begin,
	 * detaches the unit from the scene entities, disables every wandering kind-1 unit and starts
	 * the leader's sequence 8 from frame 0. endAttack undoes most of this.
	 */
	public final void beginAttack(int tx, int ty, int dir) {
		Encounter.animating = true;
		this.inBattle = true;
		Encounter.inputLocked = true;
		this.locked = true;
		this.selected = false;
		Encounter.begin(tx, ty, dir);
		if (this.inBattle) {
			if (GameMain.instance.scene.entities != null) {
				GameMain.instance.scene.entities.detach(this);
			}
			for (short idx = 0; GameMain.instance.scene.entities != null
					&& GameMain.instance.scene.entities.actors != null
					&& idx < GameMain.instance.scene.entities.actors.length; ++idx) {
				byte otherMode;
				if (GameMain.instance.scene.entities.actors[idx] != null
						&& GameMain.instance.scene.entities.actors[idx].kind == 1
						&& (otherMode = ((BattleUnit) GameMain.instance.scene.entities.actors[idx]).aiMode) == 3) {
					GameMain.instance.scene.entities.actors[idx].enabled = false;
				}
			}
			Actions.party[0].animPlayer.setSequence(8);
			Actions.party[0].animPlayer.setFrame(0);
			Encounter.aggro = true;
		}
	}

	/**
	 * Ends the attack phase. Does nothing if this unit is not in the party.
	 */
	public final void endAttack(int tx, int ty, int dir) {
		short slot;
		if ((slot = Actions.indexOf(this.unitId)) < 0) {
			return;
		}
		Encounter.animating = false;
		this.locked = false;
		this.selected = false;
		Encounter.begin(tx, ty, dir);
		// The restore runs only while inBattle is set, so a second call does not attach the unit
		// again.
		if (this.inBattle) {
			this.inBattle = false;
			Encounter.inputLocked = false;
			if (GameMain.instance.scene.entities != null) {
				GameMain.instance.scene.entities.attach(this);
			}
			for (short idx = 0; GameMain.instance.scene.entities != null
					&& GameMain.instance.scene.entities.actors != null
					&& idx < GameMain.instance.scene.entities.actors.length; ++idx) {
				byte otherMode;
				if (GameMain.instance.scene.entities.actors[idx] != null
						&& GameMain.instance.scene.entities.actors[idx].kind == 1
						&& (otherMode = ((BattleUnit) GameMain.instance.scene.entities.actors[idx]).aiMode) == 3) {
					GameMain.instance.scene.entities.actors[idx].enabled = true;
				}
			}
		}
	}

	/**
	 * Builds a straight trail behind the unit: entry 0 is the current spot, and each next entry is
	 * speed further back against the facing, with 4-7 treated like 0-3. With 3 party members,
	 * trailSpacing 4 and speed 5 facing right at x 100, it holds 9 entries at x 100, 95, ..., 60.
	 */
	public final void initTrail() {
		this.trail = null;
		// setStep runs before trailSpacing is read to size the trail.
		Actions.setStep(this.speed);
		this.trail = new short[(Actions.party.length - 1)
				* Actions.trailSpacing + 1][3];
		this.trail[0][0] = this.x;
		this.trail[0][1] = this.y;
		this.trail[0][2] = (short) this.direction;
		for (byte k = 1; k < this.trail.length; ++k) {
			this.trail[k][0] = this.trail[k - 1][0];
			this.trail[k][1] = this.trail[k - 1][1];
			this.trail[k][2] = this.trail[k - 1][2];
			if (this.direction == 1 || this.direction == 5) {
				this.trail[k][1] = (short) (this.trail[k - 1][1] + this.speed);
			} else if (this.direction == 0 || this.direction == 4) {
				this.trail[k][1] = (short) (this.trail[k - 1][1] - this.speed);
			} else if (this.direction == 2 || this.direction == 6) {
				this.trail[k][0] = (short) (this.trail[k - 1][0] + this.speed);
			} else if (this.direction == 3 || this.direction == 7) {
				this.trail[k][0] = (short) (this.trail[k - 1][0] - this.speed);
			}
		}
	}

	/**
	 * Resizes the trail for the current party size and keeps the old head entry. Each later entry
	 * starts from the current x, y and facing, then is offset speed further back from the entry
	 * before it along the facing axis. Requires trail to be non-null.
	 */
	public final void rebuildTrail() {
		Actions.setStep(this.speed);
		short[][] newTrail;
		(newTrail = new short[(Actions.party.length
				- 1)
				* Actions.trailSpacing + 1][3])[0][0] = this.trail[0][0];
		newTrail[0][1] = this.trail[0][1];
		newTrail[0][2] = this.trail[0][2];
		for (byte k = 1; k < newTrail.length; ++k) {
			newTrail[k][0] = this.x;
			newTrail[k][1] = this.y;
			newTrail[k][2] = (short) this.direction;
			if (this.direction == 1 || this.direction == 5) {
				newTrail[k][1] = (short) (newTrail[k - 1][1] + this.speed);
			} else if (this.direction == 0 || this.direction == 4) {
				newTrail[k][1] = (short) (newTrail[k - 1][1] - this.speed);
			} else if (this.direction == 2 || this.direction == 6) {
				newTrail[k][0] = (short) (newTrail[k - 1][0] + this.speed);
			} else if (this.direction == 3 || this.direction == 7) {
				newTrail[k][0] = (short) (newTrail[k - 1][0] - this.speed);
			}
		}
		this.trail = null;
		this.trail = newTrail;
	}

	/**
	 * Pushes the current position in as the newest entry, drops the oldest, then calls
	 * Actions.updateFollowers; every call here is made for the party leader after it moves.
	 */
	private void shiftTrail() {
		if (this.trail != null) {
			for (int idx = this.trail.length - 1; idx > 0; --idx) {
				this.trail[idx][0] = this.trail[idx - 1][0];
				this.trail[idx][1] = this.trail[idx - 1][1];
				this.trail[idx][2] = this.trail[idx - 1][2];
			}
			this.trail[0][0] = this.x;
			this.trail[0][1] = this.y;
			this.trail[0][2] = (short) this.direction;
			Actions.updateFollowers();
		}
	}

	/**
	 * Returns the box one box-length ahead of the unit in its facing, or null; box (10, 20, 16, 8)
	 * facing up gives (10, 12, 16, 8).
	 */
	public final short[] getStepRect() {
		short[] rect = null;
		short[] attackRect;
		if ((attackRect = this.getAttackRect(1)) != null) {
			if (this.direction == 1 || this.direction == 5) {
				(rect = new short[4])[0] = attackRect[0];
				rect[1] = (short) (attackRect[1] - attackRect[3]);
				rect[2] = attackRect[2];
				rect[3] = attackRect[3];
			} else if (this.direction == 0 || this.direction == 4) {
				(rect = new short[4])[0] = attackRect[0];
				rect[1] = (short) (attackRect[1] + attackRect[3]);
				rect[2] = attackRect[2];
				rect[3] = attackRect[3];
			} else if (this.direction == 2 || this.direction == 6) {
				(rect = new short[4])[0] = (short) (attackRect[0]
						- attackRect[2]);
				rect[1] = attackRect[1];
				rect[2] = attackRect[2];
				rect[3] = attackRect[3];
			} else if (this.direction == 3 || this.direction == 7) {
				(rect = new short[4])[0] = (short) (attackRect[0]
						+ attackRect[2]);
				rect[1] = attackRect[1];
				rect[2] = attackRect[2];
				rect[3] = attackRect[3];
			}
		}
		return rect;
	}

	/**
	 * Plays the current sequence repeatCount times: frames advance to the last one, then the count
	 * drops and the sequence restarts at frame 0. After the last round it clears repeating,
	 * switches to restAnim and advances the script with code 2; repeatCount 3 plays three rounds.
	 */
	public final void updateRepeat() {
		if (this.renderMode == 1) {
			if (this.animPlayer
					.getFrame() < this.animPlayer
							.getFrameCountOf(this.animPlayer.getSequence()) - 1) {
				this.animPlayer.nextFrame(false);
				return;
			}
			if (this.repeatCount <= 1) {
				this.repeating = false;
				this.animPlayer.setSequence(this.restAnim);
				GameMain.instance.scene.script.advance(2);
				return;
			}
			--this.repeatCount;
			this.animPlayer.setFrame(0);
		}
	}

	/**
	 * Picks one random facing per turnFlag cycle: aiMode 2 turns with setDirection, which changes
	 * the sequence, while aiMode 3 only sets the field. The flag stays set until resetWait.
	 */
	public final void randomizeMode() {
		if (this.aiEnabled && !this.turnFlag) {
			this.turnFlag = true;
			byte roll = (byte) (Math.abs(GameMain.random.nextInt()) % 4);
			if (this.aiMode == 2) {
				this.setDirection(roll);
			} else if (this.aiMode == 3) {
				this.direction = roll;
			}
		}
	}

	public final void resetWait() {
		this.turnFlag = false;
		this.idleAnimate();
	}

	/**
	 * Timed wander for AI units. For idleTimeout ms after the start stamp the unit walks with
	 * stepMove, then idles; once waitInterval ms of idling pass, it takes a random open direction,
	 * restarts the walk timer and refills the list. The defaults give 3 s of walking, then about
	 * 0.5 s standing still.
	 */
	public final void updateWaiting() {
		if (this.aiEnabled && this.turnFlag && !this.stunned) {
			if (this.idleStartTime == 0L) {
				this.idleStartTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis()
					- this.idleStartTime <= this.idleTimeout) {
				this.stepMove();
				return;
			}
			this.idleAnimate();
			if (this.waitStart == 0L) {
				this.waitStart = System.currentTimeMillis();
			}
			if (System.currentTimeMillis()
					- this.waitStart > this.waitInterval) {
				this.waitStart = 0L;
				this.idleStartTime = System.currentTimeMillis();
				if (this.randomDirs != null) {
					int idx = Math.abs(GameMain.random.nextInt())
							% this.randomDirs.length;
					this.setDirection(this.randomDirs[idx]);
				}
				this.randomDirs = new byte[]{0, 1, 2, 3};
				return;
			}
		} else if (!this.isMoving) {
			if (!this.autoPath) {
				this.idleAnimate();
			}
		}
	}

	/**
	 * Does nothing while a repeated animation plays. Players with one or two sequences loop their
	 * current one. Players with five or more switch to idle sequence 4 + facing and step frames on
	 * frameInterval ticks, unless Actions.lockedUnits has an entry whose first value is this
	 * unitId. Three or four sequences get no change.
	 */
	private void idleAnimate() {
		if (this.renderMode != 1 || this.animPlayer == null
				|| this.repeating) {
			return;
		}
		if (this.animPlayer.getSequenceCount() == 1
				|| this.animPlayer.getSequenceCount() == 2) {
			if (this.animPlayer
					.getFrameCountOf(this.animPlayer
							.getSequence()) > 1) {
				this.animPlayer.nextFrame(true);
				return;
			}
			return;
		}
		if (this.animPlayer.getSequenceCount() >= 5) {
			for (int idx = 0; Actions.lockedUnits != null
					&& idx < Actions.lockedUnits.length; ++idx) {
				if (Actions.lockedUnits[idx] != null
						&& Actions.lockedUnits[idx][0] == this.unitId) {
					return;
				}
			}
			this.animPlayer.setSequence(4 + this.animPlayer.getSequence() % 4);
			if (GameMain.instance.tick % Actions.frameInterval == 0) {
				this.animPlayer.nextFrame(true);
			}
		}
	}

	public final short[] getBounds() {
		return this.bounds;
	}

	/**
	 * Per-tick AI for idle or chasing units; any blocking global state drops the unit to idle.
	 * Touching the leader, or coming close on both axes, makes the first such unit the scene's
	 * engagedUnit and starts the battle. Otherwise, the leader's box entering patrolBounds starts
	 * or refreshes a chase.
	 */
	public final void updateAi() {
		if (this.aiState == AI_IDLE || this.aiState == AI_CHASE) {
			short[] targetBox = Actions.party[0]
					.getAttackRect(1);
			short[] selfBox = this.getAttackRect(1);
			if (!GameMain.instance.scene.encountersOn || DebugFlags.menuOpen
					|| Encounter.animating
					|| GameMain.instance.scene.script.running
					|| GameMain.instance.transitioning) {
				this.aiState = AI_IDLE;
				this.lastTargetPos = null;
			} else if (ArrayUtil.intersects(targetBox, selfBox)
					|| Math.abs(Actions.party[0].x - this.x) <= selfBox[2] / 2
							+ 10
							&& Math.abs(Actions.party[0].y
									- this.y) <= selfBox[3] / 2 + 10) {
				if (GameMain.instance.scene.engagedUnit == null) {
					this.aiState = AI_ENGAGED;
					GameMain.instance.scene.engagedUnit = this;
					GameMain.instance.scene.startBattle();
					return;
				}
				// Another unit is already engaged, so this one stays where it is.
				return;
			} else if (this.patrolBounds != null) {
				if (ArrayUtil.intersects(this.patrolBounds[0],
						this.patrolBounds[1], this.patrolBounds[2],
						this.patrolBounds[3], targetBox[0], targetBox[1],
						targetBox[2], targetBox[3])) {
					if (this.aiState == AI_IDLE) {
						this.aiState = AI_CHASE;
						this.lastTargetPos = new short[]{Actions.party[0].x, Actions.party[0].y};
						// dy -30 and dx 10 make the unit face up (1).
						int dy = this.lastTargetPos[1] - this.y;
						int dx = this.lastTargetPos[0] - this.x;
						// Face the target along the dominant axis.
						if (Math.abs(dy) > Math.abs(dx)) {
							if (dy < 0) {
								this.direction = 1;
							} else {
								this.direction = 0;
							}
						} else if (dx < 0) {
							this.direction = 2;
						} else {
							this.direction = 3;
						}
					} else if (this.aiState == AI_CHASE) {
						this.lastTargetPos = new short[]{Actions.party[0].x, Actions.party[0].y};
					}
				} else {
					this.aiState = AI_IDLE;
					this.lastTargetPos = null;
				}
			}
			// Idle units with aiEnabled and turnFlag take a random direction every idleTimeout ms
			// and step every tick.
			if (this.aiState == AI_IDLE) {
				if (this.aiEnabled && this.turnFlag) {
					if (this.idleStartTime == 0L) {
						this.idleStartTime = System.currentTimeMillis();
					}
					if (System.currentTimeMillis()
							- this.idleStartTime > this.idleTimeout) {
						this.idleStartTime = System.currentTimeMillis();
						if (this.randomDirs != null) {
							int idx = Math.abs(GameMain.random.nextInt())
									% this.randomDirs.length;
							this.direction = this.randomDirs[idx];
						}
						this.randomDirs = new byte[]{0, 1, 2, 3};
					}
					this.stepMove();
					return;
				}
			} else if (this.aiState == AI_CHASE) {
				// Move towards the target but stay inside the patrol bounds.
				if (this.lastTargetPos != null
						&& this.patrolBounds != null) {
					// Moves 2 px per tick on each axis toward the saved position, or only the
					// remaining gap to the patrol edge when the box is within 5 px of it: box left
					// 103 and bound 100 move left 3, stopping at the edge.
					if (this.lastTargetPos[0] < this.x) {
						if (selfBox[0] - 5 >= this.patrolBounds[0])
							this.x -= 2;
						else
							this.x -= selfBox[0] - this.patrolBounds[0];
					} else {
						if (selfBox[0] + selfBox[2] + 5 <= this.patrolBounds[0]
								+ this.patrolBounds[2])
							this.x += 2;
						else
							this.x += this.patrolBounds[0] + this.patrolBounds[2]
									- (selfBox[0] + selfBox[2]);
					}
					if (this.lastTargetPos[1] < this.y) {
						if (selfBox[1] - 5 >= this.patrolBounds[1])
							this.y -= 2;
						else
							this.y -= selfBox[1] - this.patrolBounds[1];
					} else {
						if (selfBox[1] + selfBox[3] + 5 <= this.patrolBounds[1]
								+ this.patrolBounds[3])
							this.y += 2;
						else
							this.y += this.patrolBounds[1] + this.patrolBounds[3]
									- (selfBox[1] + selfBox[3]);
					}
				}
				if (GameMain.instance.tick % Actions.frameInterval == 0) {
					this.setAnimating(true);
				}
			}
			return;
		}
		// AI_RESET returns to AI_IDLE; AI_ENGAGED and AI_WANDER are left unchanged.
		if (this.aiState != AI_WANDER && this.aiState == AI_RESET) {
			this.aiState = AI_IDLE;
		}
	}

	/**
	 * statSheet.stats[4] plus equip and skill bonus slot 2, without any getAttackTotal sources;
	 * the base is 0 when statSheet or its stats are null.
	 */
	public final int getBaseAttack() {
		int result = 0;
		if (this.statSheet != null
				&& this.statSheet.stats != null) {
			result = 0 + this.statSheet.stats[4];
		}
		if (this.equipBonus != null) {
			result += this.equipBonus[2];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[2];
		}
		return result;
	}

	/**
	 * statSheet.stats[5] plus equip and skill bonus slot 3.
	 */
	public final int getBaseDefense() {
		int result = 0;
		if (this.statSheet != null
				&& this.statSheet.stats != null) {
			result = 0 + this.statSheet.stats[5];
		}
		if (this.equipBonus != null) {
			result += this.equipBonus[3];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[3];
		}
		return result;
	}

	/**
	 * statSheet.stats[6] plus equip and skill bonus slot 4, the same slot the crit getters read.
	 */
	public final int getBaseSpeed() {
		int result = 0;
		if (this.statSheet != null
				&& this.statSheet.stats != null) {
			result = 0 + this.statSheet.stats[6];
		}
		if (this.equipBonus != null) {
			result += this.equipBonus[4];
		}
		if (this.skillBonus != null) {
			result += this.skillBonus[4];
		}
		return result;
	}
}
