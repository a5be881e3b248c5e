/*
 * Runs the player sprite as a small state machine. State 0 swings beside startSprite, 2 flies
 * under gravity with its x clamped to the screen sides, 3 rises while setting GameCanvas2.scrollX,
 * 4 holds the sprite at the screen bottom with no energy, and 5 drifts diagonally. update() moves
 * position in 1/16-pixel fixed point (fixedX, fixedY, velX, velY), copies it to posX/posY,
 * advances animation frames and returns the shared direction value. setState must seed the
 * fixed-point values before flight. applyAction charges energy and adds score from three parallel
 * tables. A 20-point trail follows a head point for optional line drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class Jumper extends Sprite {
	
	public int pullUpY= 0;	

	public int energy= 100;

	public int score= 0;

	private GameCanvas2 game;

	/**
	 * Evaluated once, after super(images, w, h) has returned, so it uses height as the superclass
	 * constructor left it and never tracks later changes.
	 */
	private final int floorY = GameCanvas2.screenHeight - this.height;

	private int margin= 21;

	/**
	 * Static, so every Jumper shares it; update returns it, the edge clamps set it to plus or
	 * minus jumpSpeed, and movement and state changes reset it to 0.
	 */
	private static int direction = 0;

	/**
	 * Starts at 36, but update sets it to 65 on every flight frame, so later startMovingLeft/Right
	 * and bounce calls use 65.
	 */
	private int jumpSpeed= 36;

	public int state= 0;

	/**
	 * posX and posY hide the Sprite fields of the same name; update writes these, while super.posY
	 * is read separately in the bottom checks.
	 */
	public int posX= 0;

	public int posY= 0;

	// position in 1/16 pixel units
	private int fixedX= 0;

	private int fixedY= 0;

	public int velX= 0;

	/**
	 * Added to fixedY each frame, so positive values move down the screen; gravity adds 7 per
	 * flight frame.
	 */
	public int velY= 0;

	/**
	 * Parallel with energyCosts and scoreGains: entry i of each belongs to action id actionIds[i],
	 * and all three hold 23 entries that must stay aligned.
	 */
	private static final int[] actionIds=
		{ -1, 0, 1, 2, 3, 10, 8, 9, 23, 22, 24, 25, 58, 27, 26, 46, 11, 12, 19, 42, 14, 15, 16 };

	/**
	 * Id 26 has cost -15, so it raises energy.
	 */
	private static final int[] energyCosts=
		{ 0, 2, 2, 5, 5, 10, 10, 0, 3, 3, 3, 3, 15, 0, -15, 0, 5, 5, 10, 5, 5, 5, 10 };

	private static final int[] scoreGains=
		{ 250, 1, 1, 1, 1, 100, 100, 10, 250, 300, 500, 500, 50, 150, 50, 50, 25, 25, 25,
				20, 15, 15, 15 };

	public boolean lockEnergy= false;

	public boolean hitting= false;

	private long animStart= 0;

	private int animDuration= 20;

	private int animRate= 2;

	public boolean jumping= false;

	public int animId= 0;

	private boolean angleUp = true;

	public int angle= 0;

	public int ropeX= 0;

	public int ropeY= 0;

	public static final int[] sineTable = {
		2,  4,  5,  7,  9,  11, 12,  14,  16,  17,  19,  21,  23,  24,  26,  28,  29,   31,  33,  34,  36,  38,
		39, 41, 42, 44, 45, 47, 49, 50, 52, 53, 55, 56, 57, 59, 60, 62, 63, 64, 66, 67, 68, 70, 71, 71, 72, 73,
		74,	76, 77, 78, 79, 80, 81, 82,	83, 84, 85, 86, 87, 88, 88, 89, 90, 91, 91, 92, 93, 93, 94, 95, 95, 96,
		96, 97, 97, 97, 98,	98, 99, 99, 99, 99, 100,100,100,100,100,100
	};

	/**
	 * trail[0] is the head written by pushTrail; entries 1 to 18 follow it, and entry 19 is never
	 * moved or drawn by pushTrail or drawTrail.
	 */
	public int[][] trail= new int[20][2];

	public static int trailDrag= 0;

	/**
	 * Each follower closes a quarter of its gap per push at shift 2, so a gap of 40 shrinks by 10.
	 */
	private static int trailShift= 2;

	public static boolean showTrail= false;

	public static boolean trailEnabled= true;
	
	public Jumper(GameCanvas2 game, ImageCache images, int w, int h)
	{
		super(images, w, h);
		this.game= game;
		setAnchor(width >> 1, width >> 1);
		// Resets energy, score, frames and the swing start position before the first update.
		setState(0);
		setBounds(10, 10, width-20, height-10);
	}
	
	/**
	 * Finds id by linear search; an id not in actionIds changes nothing. Energy 4 with id 10 (cost
	 * 10) gives -6, so energy becomes 0 and state 5. Energy 90 with id 26 (cost -15) gives 105,
	 * clamped to 100. Score is added only when the result lands in 1..100, and lockEnergy skips
	 * the deduction but not the score.
	 */
	public final void applyAction(int id) {
		for (int i= 0; i < actionIds.length; i++) {
			if (actionIds[i] == id) {
				if (energy-energyCosts[i] > 100) {
					energy = 100;
				} else if (energy-energyCosts[i] <= 0) {
					energy = 0;
					setState(5);
				} else {
					if (!lockEnergy) {
						energy -= energyCosts[i];
					}
					score += scoreGains[i];
				}
				return;
			}
		}
	}

	public final void bounce(int action)
	{
		// True exactly when velX is negative, so the x offset passed to translate flips sign with
		// the direction of travel.
		if (fixedX < fixedX - velX)
		{
			translate((velX - jumpSpeed) >> 4, -((velY-7) >> 4));
		}
		else
		{
			translate(-((velX - jumpSpeed) >> 4), -((velY-7) >> 4));
		}
		if (state == 2)
		{
			// Below floorY + height the action is ignored, though the translate above has already
			// run.
			if (posY > floorY+height) return;
			switch(action)
			{
			case 1:
				velX= 0;
				velY= Math.abs(velY); // must fall
				startMovingRight(true);
				break;
			case 2:
				velX= 0;
				velY= Math.abs(velY);
				startMovingLeft(true);
				break;
			case 4:
				// With velY 80, at or above the floor this gives -(80>>2)-42 = -62; below it only
				// -(80>>3) = -10.
				if (posY <= floorY) {
					velY= -(Math.abs(velY)>>2)-42;
				} else {
					velY= -(Math.abs(velY)>>3);
				}
				setAnimation(17);
				break;
			case 5:
				velX= 0;
				velY= Math.abs(velY);
				startMovingRight(true);
				break;
			case 6:
				velX= 0;
				velY= Math.abs(velY);
				startMovingLeft(true);
				break;
			case 12:
			case 13:
			case 14:
				// With velY 80 this gives -40-42 = -82, a stronger upward kick than case 4.
				velY= -(Math.abs(velY)>>1)-42;
				setAnimation(17);
				break;
			default:
				// Any other action turns the sprite downward and leaves velX alone.
				velY= Math.abs(velY);
				break;
			}
		}
	}

	public final void startMovingLeft(boolean on)
	{
		if (on)
		{
			setTransform(0);
			Jumper.direction = 0;
		    velX= -jumpSpeed;
		}
		else
		{
			velX= 0;
		}
	}

	public final void startMovingRight(boolean on)
	{
		if (on)
		{
			setTransform(2);
			Jumper.direction = 0;
		    velX= jumpSpeed;
		}
		else
		{
			velX= 0;
		}
	}

	/**
	 * The id is a request code, not a frame. Each case sets the frame list and animId, and most
	 * set animRate; the duration is 20 unless a case overrides it, and animStart is stamped at the
	 * end. Ids 11, 15 and 17 keep the previous animRate, and an id with no case leaves no frames
	 * and animId unchanged.
	 */
	public final void setAnimation(int id)
	{
		animDuration= 20;
		setFrames(null);

		switch(id)
		{
		case 13:
			setFrames(new int[] { 18, 19 });
			animId= 18;
			// True when velX is positive, giving the same transform 2 that startMovingRight uses.
			if (fixedX > fixedX - velX)
			{
				setTransform(2);
			}
			else
			{
				setTransform(0);
			}
			animRate= 1;
			break;
		case 16:
			setFrames(new int[] { 6, 7, 8 });
			animId= 6;
			if (fixedX > fixedX - velX)
			{
				setTransform(2);
			}
			else
			{
				setTransform(0);
			}
			animRate= 2;
			break;
		case 11:
			setFrames(new int[] { 16 });
			animId = 16;
			animDuration= 10;
			break;
		case 14:
			jumping= true;
			setFrames(new int[] { 15, 4, 15, 5 });
			animId= 15;
			animRate= 1;
			break;
		case 15:
			setFrames(new int[] { 4, 5 });
			animId= 4;
			break;
		case 12:
			setFrames(new int[] { 17, 17 });
			animId= 17;
			animRate= 1;
			break;
		case 17:
			setFrames(new int[] { 11 });
			animId= 11;
			animDuration= 5;
			break;
		}
		animStart= GameCanvas2.frameTime;
	}

	public final int update()
	{
		switch (state)
		{
		case 2:

			// When the current animation has run animDuration frames, the launch sequence (animId
			// 1) or a falling kick frame (animId 11 with velY above 0) moves on to
			// setAnimation(15), and anything else falls back to setAnimation(16).
			if (GameCanvas2.frameTime >= animStart + animDuration)
			{
				if (animId == 11 && velY > 0 
						|| animId == 1)
				{
					setAnimation(15);
				}
				else
				{
					setAnimation(16);
					GameCanvas2.fastDescent= false;
					// Overrides the animStart that setAnimation just wrote, so on later frames the
					// expiry test above passes whenever frameTime is at least 20.
					animStart= 0;
					jumping= false;
				}
			}

			fixedX += velX;

			// Margin drops to 0 at the first layer's left end (offset 0) while the sprite is left
			// of screenWidth-21-width, or at its right end (offset plus 3072 equals scaledWidth)
			// while the sprite is right of 21.
			if ((game.layerFixed[0][0] == 0 && 
					posX <= GameCanvas2.screenWidth - 21 - width) ||
					(game.layerFixed[0][0] + 3072 == GameCanvas2.scaledWidth 
					&& posX >= 21)
				)
			{
				margin= 0;
			}
			else
			{
				margin= 21;
			}

			// Shift binds looser than subtraction, so the upper bound is (screenWidth - margin -
			// width) << 4. With 240, 21 and 30 that is 189<<4 = 3024.
			if (fixedX <= margin<<4)
			{
				// The left bound sets direction to +jumpSpeed and the right bound to -jumpSpeed;
				// since jumpSpeed becomes 65 just below, a new Jumper's first flight frame reports
				// 36.
				posX= margin;
				fixedX= margin<<4;
				Jumper.direction= jumpSpeed;
			}
			else if (fixedX >= GameCanvas2.screenWidth - margin - width<<4)
			{
				fixedX= GameCanvas2.screenWidth - margin - width<<4;
				posX= fixedX >> 4;
				Jumper.direction= -jumpSpeed;
			}
			else
			{
				posX= fixedX >> 4;
			}

			jumpSpeed = 65;

			velY += 7;
			// From the launch value 36, velY reads 99 after nine frames and is capped at 101 on
			// the tenth.
			velY= Math.min(velY, 101);

			// Past the floor while the second layer can still scroll (offset plus worldHeightFixed
			// above scaledHeight), posY is held at floorY and fixedY stops advancing.
			if (fixedY > (floorY << 4) && game.layerFixed[1][1]+GameCanvas2.worldHeightFixed
					> GameCanvas2.scaledHeight)
			{
				posY= floorY;
			}
			else if (super.posY > GameCanvas2.screenHeight-this.height)
			{
				// While paused, neither the switch to state 4 nor the vertical step happens.
				if (!GameCanvas2.paused)
				{
					setState(4);
				}
			}
			else
			{
				if (!GameCanvas2.paused)
				{
					fixedY += velY;
					posY= fixedY >> 4;
				}
			}

			hitting= false;

			break;
		case 3:
			// While rising the scroll stops and frame 10 shows; otherwise scrollX is -2 times
			// velY, so velY 5 gives -10.
			if (velY < 0)
			{
				GameCanvas2.scrollX= 0;
				setFrames(new int[] { 10 });
				animId= 10;
			}
			else
			{
				GameCanvas2.scrollX= -(velY << 1);
			}
			// Once the sprite is 3 px or more fully above the screen top, velocity and position
			// stay frozen.
			if (posY > -height-3)
			{
				if (super.posY > GameCanvas2.screenHeight-this.height && game.layerFixed[1][1]+GameCanvas2.worldHeightFixed
					- GameCanvas2.scaledHeight <= 0)
				{
					setState(4);
				}

				// Upward acceleration doubles to 14 per frame while the second layer can still
				// scroll.
				if (game.layerFixed[1][1]+GameCanvas2.worldHeightFixed <= GameCanvas2.scaledHeight)
				{
					velY-= 7;
				}
				else
				{
					velY-= 14;
				}

				if (velY < 0)
				{
					// Records the height at the first upward frame only while pullUpY is still 0.
					if (pullUpY == 0)
					{
						pullUpY= posY;
					}
				}

				fixedY += velY;
				posY= fixedY >> 4;
			}
			break;
		case 4:
			posY= GameCanvas2.screenHeight - height;
			energy= 0;
			break;
		case 5:
			// Drifts down and right by 109/16, about 6.8 px per frame, with the fraction kept in
			// fixedX/fixedY.
			fixedX += 109;
			fixedY += 109;
			posX= fixedX >> 4;
			posY= fixedY >> 4;
			break;
		case 0:
			// Starting from 0, the swing runs 16, 32 up to 176, 192 and back down to 16, because
			// the direction flips only at 180 or more and at 20 or less.
			if (angle >= 180)
				angleUp = true;
			if (angle <= 20)
				angleUp= false;

			if (angleUp)
				angle-= 16;
			else angle+= 16;
			// The sprite sits on a radius-10 circle around a pivot at y 33, and the rope end on a
			// radius-15 circle at y 42, both centred from startSprite. At angle 192, cos -97 and
			// sin -23 give an x offset of -9 and y 31.
			posX= positionAt(game.startSprite.posX + (game.startSprite.width >> 1) - width, 33, 10, angle)[0];
			posY= positionAt(game.startSprite.posX + (game.startSprite.width >> 1) - width, 33, 10, angle)[1];
			ropeX= positionAt(game.startSprite.posX + (game.startSprite.width >> 1) - 6, 42, 15, angle)[0];
			ropeY= positionAt(game.startSprite.posX + (game.startSprite.width >> 1) - 6, 42, 15, angle)[1];
			// Angle 16 gives -((-108)<<2)/3 = 144, and 192 gives -272/3 = -90 after truncation;
			// setState(2) keeps this velX for flight.
			velX= -((angle - 124) << 2) / 3;
			break;
		}

		// Frames advance every animRate frames; animId 17 uses transform 2 on frame 1 and 0
		// otherwise.
		if (GameCanvas2.frameTime % animRate == 0)
		{
			switch (animId)
			{
			case 17:
				if (currentFrame == 1)
				{
					setTransform(2);
				}
				else
				{
					setTransform(0);
				}
				break;
			}
			nextFrame();
		}
		return direction;
	}

	public final void setState(int newState)
	{
		switch (newState)
		{
		case 2:
			setFrames(null);
			// Launch angles above 140 or below 60 charge action -1 (cost 0, score 250) and play
			// the four-frame launch for 10 frames; other angles go straight to setAnimation(15).
			if (angle > 140 || angle < 60)
			{
				applyAction(-1);
				setFrames(new int[] { 0, 1, 2, 3});
				animId= 1;
				animStart= GameCanvas2.frameTime;
				animDuration= 10;
			}
			else
			{
				setAnimation(15);
			}
			// Re-seeds the fixed-point position from the swing point; velY 36 starts a downward
			// drop, and velX keeps the swing value.
			fixedX= posX << 4; fixedY= posY << 4;
			velY= 36;
			break;
		case 3:
			setFrames(new int[] { 9 });
			animId= 9;
			break;
		case 4:
			setFrames(new int[] { 13, 14 });
			animId= 13;
			direction = 0;
			break;
		case 5:
			setFrames(new int[] { 11 });
			direction = 0;
			break;
		case 0:
			energy = 100;
			score = 0;
			setFrames(new int[] { 0 });
			animId= 0;
			setTransform(0);
			// Start position is x screenWidth-width, y 33; fixedX/fixedY are zeroed here and
			// re-seeded by setState(2).
			posX= GameCanvas2.screenWidth-width; posY= 33; fixedX= 0;
			fixedY= 0;
			velX= 0;
			direction = 0;
		}
		this.state= newState;
	}

	/**
	 * Returns the sine scaled to a peak of 100 by mirroring the 90-entry quarter table into four
	 * quadrants. Angles of 359 or more read as 0, and a negative angle indexes past the table end.
	 * For example, sin(192) = -sineTable[12] = -23.
	 */
	public static int sin(int angle) {
		if (angle >= 359) angle = 0;
		if (angle >= 0 && angle <= 89) return sineTable[angle];
		else if (angle > 89 && angle <= 179) return sineTable[179 - angle];
		else if (angle > 179 && angle <= 269) return -sineTable[angle-180];
		else return -sineTable[359 - angle];
	}

	/**
	 * Uses the same mirroring shifted by 90; 359 and above return the last entry, 100. For
	 * example, cos(192) = -sineTable[77] = -97.
	 */
	public static int cos(int angle) {
		if (angle >= 359) return sineTable[89];
		if (angle >= 0 && angle <= 89) return sineTable[89 - angle];
		else if (angle > 89 && angle <= 179) return -sineTable[angle-90];
		else if (angle > 179 && angle <= 269) return -sineTable[269 - angle];
		else return sineTable[angle-270];
	}

	/**
	 * Integer division truncates toward zero, so 10*(-97)/100 gives -9, not -10.
	 */
	public static int[] positionAt(int startx, int starty, int r, int angle)
	{
		return new int[] {
				startx + r * cos(angle) / 100,
				starty + r * sin(angle) / 100
		};
	}

	/**
	 * Putting every point at (x, y) makes all drawn segments zero length until pushTrail spreads
	 * them.
	 */
	public final void resetTrail(int x, int y)
	{
		for (int i= 0; i < trail.length; i++)
		{
			trail[i][0]= x;
			trail[i][1]= y;
		}
	}

	public final void pushTrail(int x, int y)
	{
		// push trailing points toward leaders
		if (!trailEnabled) return;
		trail[0][0]= x;
		trail[0][1]= y;
		// Walking from the tail toward the head moves each point toward its predecessor's position
		// before that predecessor is updated in this push.
		for (int i= trail.length-2; i > 0; i--)
		{
			trail[i][0] -= (trail[i][0]-trail[i-1][0]) >> trailShift;
			// vertical follow only while the tail is above the rope end threshold
			if (trail[trail.length-2][1] < Math.abs(game.layerRects[1][1]) - GameCanvas2.screenHeight / 2)
			{
				// trailDrag is subtracted on top of the easing at every point each push.
				trail[i][1] -= ((trail[i][1]-trail[i-1][1]) >> trailShift) + trailDrag;
			}
		}
	}

	public final void drawTrail(Graphics graphics, int deltaX, int deltaY)
	{
		if (showTrail)
		{
			// Segments are drawn relative to the head, so trail[0] lands at (deltaX, deltaY); the
			// colour alternates with index parity.
			for (int i= trail.length - 2; i>0; i--)
			{
				graphics.setColor(i%2==0 ? 0xfba602 : 0x0);
				graphics.drawLine(deltaX+trail[i][0]-trail[0][0], deltaY + trail[i][1] - trail[0][1],
						deltaX + trail[i-1][0]-trail[0][0], deltaY + trail[i-1][1] - trail[0][1]);
			}
		}
	}

}
