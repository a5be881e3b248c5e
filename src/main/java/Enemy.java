/*
 * Drives scripted enemies of many kinds through the Entity contract, with the integer kind
 * choosing the branch in each method. setup scales the level position, loads the companion sprites
 * a kind needs (rider, fall, flame, spark, overlay, body, part or center) and calls initAnimation,
 * so it must run before update or render touch those sprites. Each frame, update moves
 * offsetX/offsetY on the GameCanvas2.frameTime clock. move turns those offsets into screen
 * coordinates against a base the caller gives, and render draws the body with its companions.
 * onTrigger records the first hit in triggerTime, which switches several kinds to a hit or falling
 * state; reset restores the saved start state.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite implements Entity
{
	public static int[] kind9Frames = new int[]
			{0, 1};

	public static int[] kind9HitFrames = new int[]
			{2, 3};

	public static int[] kind25LeftFrames = new int[]
			{0, 1, 2};

	public static int[] kind25RightFrames = new int[]
			{0, 1, 2};

	public static int kind25HitFrame = 3;

	public static int[] kind22LeftFrames = new int[]
			{0, 1};

	public static int[] kind22RightFrames = new int[]
			{0, 1};

	public static int[] kind24LeftFrames = new int[]
			{0, 1};

	public static int[] kind24LeftShootFrames = new int[]
			{2, 3};

	public static int[] kind24RightFrames = new int[]
			{0, 1};

	public static int[] kind24RightShootFrames = new int[]
			{2, 3};

	/**
	 * 0 while walking, 1 during a kind-24 shooting cycle; shotFired and shootTicks belong to that
	 * cycle and are cleared when it ends.
	 */
	public int shootState = 0;

	public int shotFired = 0;

	public int shootTicks = 0;

	public static int[] kind23Frames = new int[]
			{0, 1};

	public static int[] kind23HitFrames = new int[]
			{2, 3};

	/**
	 * Marker frame: kind 27 treats reaching it as destroyed, and kinds 26/46 show it in
	 * centerSprite.
	 */
	public static int lastFrame = 3;

	public Sprite sparkSprite;

	public Sprite flameSprite;

	public Sprite riderSprite;

	public static int[] riderFrames = new int[]
			{0, 1};

	public Sprite overlaySprite;

	public Sprite bodySprite;

	public Sprite partSprite;

	public Sprite centerSprite;

	public Sprite fallSprite;

	public static int[] shotFrames = new int[]
			{0, 1};

	public int flameStep = 0;

	/**
	 * -1 means no spark is playing; otherwise it is the spark frame, which runs 0 then 1 before
	 * going back to -1.
	 */
	public int sparkFrame = -1;

	public int sparkOffsetX = 0;

	/**
	 * wobbleY and wobbleX flip sign on alternate frames for kind 27, so it shakes around one spot
	 * without drifting.
	 */
	public int wobbleY = -1;

	public int wobbleX = -1;

	public int speedY = 0;

	public int speedX = 0;

	/**
	 * Set in initAnimation from the parity of startOffsetY for kinds 22, 24, 25, 26 and 46; when
	 * false, those kinds only jitter vertically.
	 */
	public boolean movesHorizontally = true;

	/**
	 * 0 while untriggered; onTrigger stores the frame time of the first hit, and most kinds react
	 * only while it is still 0.
	 */
	public int triggerTime = 0;

	public static int sparkOffsetY = 18;

	/**
	 * One row per flameStep (0 to 2), each holding x,y pairs for up to three flames relative to
	 * the body; row 0's third pair is never read, because render skips the third flame when
	 * flameStep is 0.
	 */
	public static int[][] flameOffsets = new int[][]
	{
	{9, 21, 26, 14, -333, -333},
	{6, 14, 17, 12, 29, 20},
	{4, 17, 20, 20, 29, 13}};

	public static int[] riderOffset22 = new int[]
			{-2, -6};

	public static int[] riderOffset24 = new int[]
			{0, -5};

	public static int[] shotOffset = new int[]
			{-5, 18};

	public static int[] riderOffset25 = new int[]
			{7, -9};

	public static int[] overlayOffset = new int[]
			{6, 23};

	public static int[][] kind23PartOffsets = new int[][]
	{
	{12, 13},
	{-14, 1}};

	/**
	 * Copy of the Sprite transform that render and update branch on: 0 faces left with speedX -1,
	 * and 2 is the flipped, right-facing view.
	 */
	public int transform;

	public int startTransform;

	/**
	 * Selects the branch in every switch; kinds not listed get only plain drawing, no update
	 * behaviour and no hit reaction.
	 */
	public int kind;

	/**
	 * Offsets are relative to the base passed to move; the start values are what reset restores.
	 */
	public int offsetX;

	public int startOffsetX;

	public int offsetY;

	public int startOffsetY;

	/**
	 * Once set, move measures posY from reversedY instead of y.
	 */
	public boolean reversed = false;

	public int shootFrame;

	public Enemy(final ImageCache image, final int frameWidth, final int frameHeight, final int startTransform, final String name)
	{
		super(image, frameWidth, frameHeight);
		setAnchor(width / 2, height / 2);
		this.startTransform = startTransform;
	}

	public final void setup(final int layer, final int kind, final int x, final int y)
	{
		this.kind = kind;
		// Each scaled value is raised by one when its parity differs from the raw coordinate, so
		// the parity of x and y survives scaling; x parity picks the facing below, and y parity
		// picks movesHorizontally in initAnimation.
		offsetX = GameCanvas2.scale(x);
		offsetY = GameCanvas2.scale(y);
		if (offsetX % 2 != x % 2)
		{
			offsetX++;
		}
		if (offsetY % 2 != y % 2)
		{
			offsetY++;
		}
		// Saved before any movement so reset can return to them.
		startOffsetX = offsetX;
		startOffsetY = offsetY;

		if (kind == 22 || kind == 24 || kind == 25 || kind == 26 || kind == 46)
		{
			// Example: x = 7 with a scaled value of 14 becomes 15, which is odd, so
			// startTransform is 0 and speedX is -1.
			startTransform = offsetX % 2 == 0 ? 2 : 0;
			speedX = startTransform == 0 ? -1 : 1;
		}

		// Kind 58 takes its direction from the transform passed to the constructor.
		if (kind == 58)
		{
			speedX = startTransform == 0 ? -1 : 1;
		}

		// Companion sprites are loaded only for the kinds that use them; initAnimation, update and
		// render use them without null checks, so each kind must load here whatever its branches
		// draw.
		switch (kind)
		{
		case 22:
			riderSprite = GameCanvas2.loadSprite(17);
			fallSprite = GameCanvas2.loadSprite(52);
			break;
		case 10:
			flameSprite = GameCanvas2.loadSprite(79);
			break;
		case 23:
			bodySprite = GameCanvas2.loadSprite(68);
			partSprite = GameCanvas2.loadSprite(67);
			break;
		case 8:
			sparkSprite = GameCanvas2.loadSprite(73);
			break;
		case 24:
			riderSprite = GameCanvas2.loadSprite(17);
			fallSprite = GameCanvas2.loadSprite(52);
			break;
		case 25:
			riderSprite = GameCanvas2.loadSprite(17);
			break;
		case 46:
		case 26:
			centerSprite = GameCanvas2.loadSprite(43);
			break;
		case 27:
			overlaySprite = GameCanvas2.loadSprite(71);
			break;
		default:
			break;
		}
		initAnimation();
	}

	/**
	 * Puts the body and companions into their starting frames and facing; setup and reset call it,
	 * and spawned shots call it directly.
	 */
	public final void initAnimation()
	{
		if (kind == 22 || kind == 24 || kind == 25 || kind == 26 || kind == 46)
		{
			this.movesHorizontally = startOffsetY % 2 == 0;
		}

		switch (kind)
		{
		// Kinds 22, 24 and 25 face left (transform 0) when speedX is -1 and right (2) otherwise,
		// and the rider copies the body's facing.
		case 22:
			setTransform(0);
			fallSprite.visible = true;
			setFrames(kind22LeftFrames);
			setTransform(speedX == -1 ? 0 : 2);
			riderSprite.setFrames(riderFrames);
			riderSprite.setTransform(speedX == -1 ? 0 : 2);
			break;
		case 8:
		case 10:
			break;
		case 23:
			setFrames(kind23Frames);
			break;
		case 24:
			setTransform(0);
			fallSprite.visible = true;
			setFrames(kind24LeftFrames);
			setTransform(speedX == -1 ? 0 : 2);
			// Clearing the shooting state here means reset also ends a half-finished shot cycle.
			shotFired = 0;
			shootTicks = 0;
			shootState = 0;
			riderSprite.setFrames(riderFrames);
			riderSprite.setTransform(speedX == -1 ? 0 : 2);
			break;
		case 25:
			setTransform(0);
			setFrames(kind25LeftFrames);
			setTransform(speedX == -1 ? 0 : 2);
			riderSprite.setFrames(riderFrames);
			riderSprite.setTransform(speedX == -1 ? 0 : 2);
			break;
		case 26:
		case 46:
			centerSprite.visible = true;
			centerSprite.setFrame(lastFrame);
			break;
		case 27:
			setFrame(GameCanvas2.randomRange(0, 2));
			break;
		case 58:
			break;
		case 9:
			setFrames(kind9Frames);
			break;
		default:
			setTransform(startTransform);
			break;
		}
	}

	public final void reset()
	{
		reversed = false;
		super.visible = true;
		offsetX = startOffsetX;
		offsetY = startOffsetY;
		// speedX is derived again from startTransform, which setup fixed from the x parity for the
		// riding kinds, so they restart in their original direction.
		speedX = startTransform == 0 ? -1 : 1;
		triggerTime = 0;
		initAnimation();
	}

	public final void move(final int x, final int y, final int reversedY)
	{
		if (reversed)
		{
			// The x position is the same in both branches; only the y base switches to reversedY
			// once reversed.
			super.posX = x + offsetX;
			posY = reversedY + offsetY;
		}
		else
		{
			super.posX = x + offsetX;
			posY = y + offsetY;
		}
		// The first time posY reaches -1000 or below, reversed is set; the position computed in
		// this call still used y, and later calls use reversedY.
		if (super.posY <= -1000)
		{
			if (!reversed)
			{
				reversed = true;
				return;
			}
		}
	}

	public final void setTransform(final int transform)
	{
		// The facing is also kept in transform because render and update branch on it.
		super.setTransform(transform);
		this.transform = transform;
	}

	/**
	 * Uses posX/posY from the last move; many kinds return early, so the shared super.draw at the
	 * end runs only for kinds that break out of the switch or are not listed.
	 */
	public final void render(final Graphics g)
	{
		switch (kind)
		{
		case 22:
			// Before a hit, body and rider are drawn; afterwards only fallSprite is drawn, at the
			// body's position.
			if (triggerTime == 0)
			{
				super.draw(g);
				if (transform == 0)
				{
					riderSprite.setPosition(super.posX + riderOffset22[0], super.posY + riderOffset22[1]);
				}
				else if (transform == 2)
				{
					// Mirrored placement keeps the rider as far beyond the body's right edge as it
					// sits beyond the left edge when facing left: width 20, rider width 10 and
					// offset -2 give posX + 12 instead of posX - 2.
					riderSprite.setPosition(super.posX + width - riderOffset22[0] - riderSprite.width, super.posY + riderOffset22[1]);
				}
				riderSprite.draw(g);
				return;
			}
			fallSprite.setPosition(super.posX, super.posY);
			fallSprite.draw(g);
			return;
		case 10:
			super.draw(g);
			flameSprite.setPosition(super.posX + flameOffsets[flameStep][0], super.posY + flameOffsets[flameStep][1]);
			flameSprite.draw(g);
			flameSprite.setPosition(super.posX + flameOffsets[flameStep][2], super.posY + flameOffsets[flameStep][3]);
			flameSprite.draw(g);
			// The third flame is drawn only for flameStep 1 and 2.
			if (flameStep != 0)
			{
				flameSprite.setPosition(super.posX + flameOffsets[flameStep][4], super.posY + flameOffsets[flameStep][5]);
				flameSprite.draw(g);
				return;
			}
			return;
		case 24:
			if (triggerTime == 0)
			{
				super.draw(g);
				if (transform == 0)
				{
					riderSprite.setPosition(super.posX + riderOffset24[0], super.posY + riderOffset24[1]);
				}
				else if (transform == 2)
				{
					riderSprite.setPosition(super.posX + width - riderOffset24[0] - riderSprite.width, super.posY + riderOffset24[1]);
				}
				riderSprite.draw(g);
				return;
			}
			fallSprite.setPosition(super.posX, super.posY);
			fallSprite.draw(g);
			return;
		case 25:
			super.draw(g);
			if (transform == 0)
			{
				riderSprite.setPosition(super.posX + riderOffset25[0], super.posY + riderOffset25[1]);
			}
			else if (transform == 2)
			{
				riderSprite.setPosition(super.posX + width - riderOffset25[0] - riderSprite.width, super.posY + riderOffset25[1]);
			}
			// Kind 25 keeps drawing its body in the hit frame after a hit, but drops the rider.
			if (triggerTime == 0)
			{
				riderSprite.draw(g);
				return;
			}
			return;
		case 8:
			super.draw(g);
			if (sparkFrame != -1)
			{
				sparkSprite.setPosition(super.posX + sparkOffsetX, super.posY + sparkOffsetY);
				sparkSprite.draw(g);
				return;
			}
			return;
		case 27:
			super.draw(g);
			overlaySprite.setPosition(super.posX + overlayOffset[0], super.posY + overlayOffset[1]);
			// Reaching lastFrame, which onTrigger sets, hides kind 27 for good; the body was
			// already drawn in this call, but the overlay is not.
			if (currentFrame == lastFrame)
			{
				super.visible = false;
				return;
			}
			if (super.visible)
			{
				overlaySprite.draw(g);
				return;
			}
			return;
		case 43:
		case 44:
			break;
		case 58:
			break;
		case 26:
		case 46:
			super.draw(g);
			// After a hit (onTrigger cleared visible), centerSprite is centred on the body, e.g.
			// width 32 and a 16-wide centre sprite give posX + 8, and its visible flag is then
			// cleared.
			if (!super.visible)
			{
				centerSprite.setPosition(super.posX + width / 2 - centerSprite.width / 2, super.posY + height / 2 - centerSprite.height / 2);
				centerSprite.draw(g);
				centerSprite.visible = false;
				return;
			}
			return;
		case 23:
			// Body and part are drawn before the shared super.draw below, so the enemy's own frame
			// lands on top; the part is drawn only until a hit.
			bodySprite.setPosition(super.posX + kind23PartOffsets[0][0], super.posY + kind23PartOffsets[0][1]);
			bodySprite.draw(g);
			if (triggerTime == 0)
			{
				partSprite.setPosition(super.posX + kind23PartOffsets[1][0], super.posY + kind23PartOffsets[1][1]);
				partSprite.draw(g);
			}
			break;
		}

		super.draw(g);
	}

	/**
	 * Timing is keyed to GameCanvas2.frameTime modulo small numbers rather than per-enemy
	 * counters, except kind 24's shootTicks.
	 */
	public final void update()
	{
		switch (kind)
		{
		case 22:
			if (triggerTime == 0)
			{
				nextFrame();
				if (GameCanvas2.frameTime % 8L == 0L)
				{
					riderSprite.nextFrame();
				}
				// Bounce between 0 and 192: reaching either bound flips speedX, facing and frame
				// set. Example: at 191 moving right by 2 the enemy reaches 193 and turns left on
				// the next update.
				if (offsetX >= 192)
				{
					speedX = -1;
					setTransform(0);
					riderSprite.setTransform(0);
					transform = 0;
					setFrames(kind22LeftFrames);
				}
				if (offsetX <= 0)
				{
					speedX = 1;
					setTransform(2);
					riderSprite.setTransform(2);
					transform = 2;
					setFrames(kind22RightFrames);
				}
				// speedY alternates +1 and -1 on even and odd frames, so the vertical offset
				// jitters by one pixel with no net drift.
				speedY = GameCanvas2.frameTime % 2L == 0L ? 1 : -1;
				if (movesHorizontally)
				{
					offsetX = offsetX + speedX * 2;
				}
				offsetY = offsetY + speedY * 1;
				return;
			}
			// After a hit the body is hidden and the enemy flies on the speeds onTrigger set until
			// offsetX leaves the 0..192 band; then the fall sprite is hidden too.
			super.visible = false;
			offsetX = offsetX + speedX;
			offsetY = offsetY + speedY;
			if (offsetX < 192 && offsetX + width >= 0)
			{
				return;
			}
			fallSprite.visible = false;
			return;
		case 10:
			if (GameCanvas2.frameTime % 2L == 0L)
			{
				// flameStep cycles 0, 1, 2 on every second frame.
				flameStep++;
				flameStep %= 3;
				return;
			}
			return;
		case 23:
			if (GameCanvas2.frameTime % 3L == 0L)
			{
				nextFrame();
			}
			if (GameCanvas2.frameTime % 2L == 0L)
			{
				partSprite.nextFrame();
				return;
			}
			return;
		case 24:
			if (triggerTime == 0)
			{
				if (shootState == 0)
				{
					nextFrame();
					if (GameCanvas2.frameTime % 8L == 0L)
					{
						riderSprite.nextFrame();
					}
					if (offsetX >= 192)
					{
						speedX = -1;
						setTransform(0);
						riderSprite.setTransform(0);
						transform = 0;
						setFrames(kind24LeftFrames);
					}
					if (offsetX <= 0)
					{
						speedX = 1;
						setTransform(2);
						riderSprite.setTransform(2);
						transform = 2;
						setFrames(kind24RightFrames);
					}
					speedY = GameCanvas2.frameTime % 2L == 0L ? 1 : -1;
					if (movesHorizontally)
					{
						offsetX = offsetX + speedX * 2;
					}
					// Unlike kind 22, the vertical position is measured from startOffsetY, so it
					// stays within one pixel of the start.
					offsetY = startOffsetY + speedY * 1;
				}
				// Shooting cycle, with shootTicks counting from 0: at tick 3 on frame 0 the
				// sequence advances; at tick 8 on frame 1 a shot spawns and the frame advances; at
				// tick 13, if frame 0 is read with a shot fired, walking frames return and the
				// counters reset.
				if (shootState == 1)
				{
					shootFrame = currentFrame;
					if (shootFrame == 0)
					{
						if (shotFired == 0 && shootTicks == 3)
						{
							nextFrame();
						}
						else if (shotFired == 1 && shootTicks == 13)
						{
							shootState = 0;
							setFrames(transform == 0 ? kind24LeftFrames : kind24RightFrames);
							shotFired = 0;
							shootTicks = 0;
						}
					}
					else if (shootFrame == 1 && shootTicks == 8)
					{
						// spawn a projectile that flies in the facing direction
						Enemy shot = new Enemy(ImageCache.getImage(GameCanvas2.spriteNames[77]), GameCanvas2.spriteSizes[77][0], GameCanvas2.spriteSizes[77][1], transform, GameCanvas2.spriteNames[77]);
						// The shot's offsets are in this enemy's base space, placed like the
						// rider: offsetX - 5 when facing left, mirrored when facing right, e.g.
						// width 24 and shot width 8 give offsetX + 21. setup is skipped because
						// these values are already scaled.
						if (transform == 0)
						{
							shot.kind = 58;
							shot.offsetX = offsetX + shotOffset[0];
							shot.offsetY = offsetY + shotOffset[1];
							shot.startOffsetX = shot.offsetX;
							shot.startOffsetY = shot.offsetY;
							shot.initAnimation();
							shot.speedX = -1;
							shot.setFrames(shotFrames);
							shot.setTransform(0);
						}
						else if (transform == 2)
						{
							shot.kind = 58;
							shot.offsetX = offsetX + width - shotOffset[0] - shot.width;
							shot.offsetY = offsetY + shotOffset[1];
							shot.startOffsetX = shot.offsetX;
							shot.startOffsetY = shot.offsetY;
							shot.initAnimation();
							shot.speedX = 1;
							shot.setFrames(shotFrames);
							shot.setTransform(2);
						}
						// Once in enemyList, the shot is updated there and removes itself through
						// its kind-58 branch.
						GameCanvas2.instance.enemyList.add(shot);
						nextFrame();
						shotFired = 1;
					}
					shootTicks++;
				}
				// This roll runs after the cycle block, so a cycle that ends this frame can be
				// followed by a new roll at once; the shooting frames start on the next update.
				if (shootState == 0)
				{
					boolean shoot;
					// Chance to start a shot each frame: 1 in 4 on level 5, 1 in 25 on level 9,
					// otherwise 1 in 11. Hidden enemies never start one.
					if (GameCanvas2.levelIndex == 5)
					{
						shoot = GameCanvas2.randomUpTo(3) == 1;
					}
					else if (GameCanvas2.levelIndex == 9)
					{
						shoot = GameCanvas2.randomUpTo(24) == 1;
					}
					else
					{
						shoot = GameCanvas2.randomUpTo(10) == 1;
					}

					if (shoot && super.visible)
					{
						setFrames(transform == 0 ? kind24LeftShootFrames : kind24RightShootFrames);
						shootState = 1;
					}
				}
				return;
			}
			super.visible = false;
			offsetX = offsetX + speedX;
			offsetY = offsetY + speedY;
			if (offsetX < 192 && offsetX + width >= 0)
			{
				return;
			}
			fallSprite.visible = false;
			return;
		case 25:
			// Kind 25 does nothing while invisible, which after a hit happens once it leaves the
			// 0..192 band.
			if (!super.visible)
			{
				return;
			}
			if (triggerTime == 0)
			{
				nextFrame();
				if (GameCanvas2.frameTime % 5L == 0L)
				{
					riderSprite.nextFrame();
				}
				if (offsetX >= 192)
				{
					speedX = -1;
					setTransform(0);
					riderSprite.setTransform(0);
					transform = 0;
					setFrames(kind25LeftFrames);
				}
				if (offsetX <= 0)
				{
					speedX = 1;
					setTransform(2);
					riderSprite.setTransform(2);
					transform = 2;
					setFrames(kind25RightFrames);
				}
				speedY = GameCanvas2.frameTime % 2L == 0L ? 1 : -1;
				if (movesHorizontally)
				{
					// Kind 25 moves one pixel per frame horizontally, half the speed of 22 and 24,
					// but jitters two pixels vertically.
					offsetX = offsetX + speedX * 1;
				}
				offsetY = offsetY + speedY * 2;
				return;
			}
			offsetX = offsetX + speedX;
			offsetY = offsetY + speedY;
			if (offsetX < 192 && offsetX + width >= 0)
			{
				return;
			}
			super.visible = false;
			return;
		case 8:
			// While idle the body shows frame 0; once a spark starts, the body shows frame 1 from
			// the next update.
			if (sparkFrame == -1)
			{
				// randomUpTo(20) == 10 gives a 1-in-21 chance per frame to start a spark.
				if (GameCanvas2.randomUpTo(20) == 10)
				{
					sparkFrame = 0;
				}
				setFrame(0);
			}
			else
			{
				setFrame(1);
			}
			if (sparkFrame != -1)
			{
				sparkSprite.setFrame(sparkFrame);
				// On even frames the spark advances and jumps to a random x between 4 and width -
				// 4; reaching 2 ends it, so frames 0 and 1 are shown.
				if (GameCanvas2.frameTime % 2L == 0L)
				{
					sparkFrame++;
					sparkOffsetX = GameCanvas2.randomRange(4, width - 4);
				}
				if (sparkFrame == 2)
				{
					sparkFrame = -1;
					return;
				}
			}
			return;
		case 26:
		case 46:
			nextFrame();
			// Kinds 26 and 46 bounce like the riders but never turn the sprite, and speedY * 0
			// keeps them level.
			if (offsetX >= 192)
			{
				speedX = -1;
			}
			if (offsetX <= 0)
			{
				speedX = 1;
			}
			speedY = GameCanvas2.frameTime % 2L == 0L ? 1 : -1;
			if (movesHorizontally)
			{
				offsetX = offsetX + speedX * 2;
			}
			offsetY = offsetY + speedY * 0;
			return;
		case 27:
			// Until hit, kind 27 shakes: even frames flip wobbleY, move 2 pixels vertically and
			// advance the overlay; odd frames flip wobbleX and move 1 pixel horizontally. Starting
			// from -1, the first even frame moves +2 and the next -2.
			if (currentFrame != lastFrame)
			{
				if (GameCanvas2.frameTime % 2L == 0L)
				{
					wobbleY = wobbleY * -1;
					offsetY += wobbleY * 2;
					overlaySprite.nextFrame();
					return;
				}
				wobbleX = wobbleX * -1;
				offsetX += wobbleX * 1;
				return;
			}
			return;
		case 29:
			// Kind 29 drifts one pixel right and one up per frame without bounds.
			offsetX++;
			offsetY--;
			return;
		case 31:
			if (GameCanvas2.frameTime % 2L == 0L)
			{
				nextFrame();
			}
			// Kinds 31 and 39 share this motion: one pixel left per frame with a one-pixel
			// vertical jitter.
			offsetX--;
			speedY = GameCanvas2.frameTime % 2L == 0L ? 1 : -1;
			offsetY += speedY * 1;
			return;
		case 9:
			if (GameCanvas2.frameTime % 2L != 0L)
			{
				nextFrame();
			}
			// After a hit, the hit frames play until currentFrame reads 1; then the normal frames
			// return and triggerTime is cleared, so kind 9 can be hit again.
			if (triggerTime != 0 && currentFrame == 1)
			{
				setFrames(kind9Frames);
				triggerTime = 0;
				return;
			}
			return;
		case 39:
			if (GameCanvas2.frameTime % 2L == 0L)
			{
				nextFrame();
			}
			offsetX--;
			speedY = GameCanvas2.frameTime % 2L == 0L ? 1 : -1;
			offsetY += speedY * 1;
			return;
		case 43:
		case 44:
			if (GameCanvas2.frameTime % 2L == 0L)
			{
				nextFrame();
				// Once the animation wraps back to frame 0, the enemy removes itself from effectList.
				if (currentFrame == 0)
				{
					GameCanvas2.instance.effectList.remove(this);
				}
			}
			return;
		case 58:
			if (!super.visible)
			{
				return;
			}
			nextFrame();
			// Shots move 2 pixels per frame and remove themselves from enemyList when outside the
			// 0..192 band or when posY from move is above -10.
			offsetX += speedX * 2;
			if (offsetX >= 192 || offsetX + width < 0)
			{
				super.visible = false;
				GameCanvas2.instance.enemyList.remove(this);
			}
			if (posY < -10)
			{
				GameCanvas2.instance.enemyList.remove(this);
				return;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * The triggerTime == 0 guards ignore repeated hits until reset, or, for kind 9, until update
	 * clears the value.
	 */
	public final void onTrigger()
	{
		switch (kind)
		{
		case 22:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
				// Riders are flung outward: offsetX 96 or more sends them right at 4 per frame,
				// e.g. offsetX 120 gives speedX 4, with speedY 4 on every kind of rider.
				speedX = offsetX >= 96 ? 4 : -4;
				speedY = 4;
			}
			return;
		case 10:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
			}
			return;
		case 24:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
				speedX = offsetX >= 96 ? 4 : -4;
				speedY = 4;
			}
			return;
		case 25:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
				setFrames(new int[]
						{0, 1, 2, 3});
				setFrame(kind25HitFrame);
				speedX = offsetX >= 96 ? 4 : -4;
				speedY = 4;
			}
			return;
		case 8:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
			}
			return;
		case 9:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
				setFrames(kind9HitFrames);
			}
			return;
		case 23:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
				setFrames(kind23HitFrames);
			}
			return;
		case 27:
			// Kind 27 has no triggerTime guard; jumping to lastFrame is what render and update
			// treat as destroyed.
			setFrame(lastFrame);
			return;
		case 46:
		case 26:
			if (triggerTime == 0)
			{
				triggerTime = (int) GameCanvas2.frameTime;
				// With the body hidden, render shows centerSprite in its place.
				super.visible = false;
			}
			return;
		}

		return;
	}

	public final boolean collidesWith(final Sprite s)
	{
		return collidesWith(s, false);
	}

	public final int getKind()
	{
		return kind;
	}

	public final int getTriggerTime()
	{
		return triggerTime;
	}

	public final int getX()
	{
		return posX;
	}

	public final int getY()
	{
		return posY;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final void setReversed(final boolean b)
	{
		reversed = b;
	}

	public final boolean isActive()
	{
		// Activity is the Sprite's visible flag, so hiding an enemy in render or update also makes
		// it inactive.
		return super.visible;
	}

	public final void setActive(final boolean b)
	{
		super.visible = b;
	}

	public final int getStartY()
	{
		// Returns the start offset, not the current one.
		return startOffsetY;
	}
}
