/*
 * Places a fixed-size image at a base offset added to caller-supplied scroll positions, and
 * switches to a second vertical offset once its y reaches -1000. It tests its full rectangle
 * against a Sprite's hit box. onTrigger runs a per-kind timer, and reset restores the home
 * position, visibility and timer.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends Widget implements Entity
{
	
	public ImageCache image;
	
	public int homeX;

	public int homeY;

	public int baseY;
	
	public int baseX;
	
	public int kind;

	public boolean flipped= false;

	public int timer= 0;

	public Pickup(ImageCache i, int x, int y, int kind, int layer) 
	{
		super(i.width, i.height);
		image= i;
		baseX= GameCanvas2.scale(x);
		baseY= GameCanvas2.scale(y);
		// Adds one when the scaled value's parity differs from the unscaled one; if scale returned
		// 8 for x 5, baseX would become 9.
		if (baseX % 2 != x % 2) baseX++;
		if (baseY % 2 != y % 2) baseY++;
		homeX = baseX;
		homeY = baseY;
		this.kind= kind;
	}

	public final void move(int currentX, int normal, int reversed)
	{
		if (flipped)
		{
			posX= currentX + baseX;
			posY= reversed + baseY;
		}
		else
		{
			posX= currentX + baseX;
			posY= normal + baseY;
		}

		// flipped then stays set, so later calls use reversed until reset or setReversed clears
		// it.
		if (posY <= -1000 && !flipped)
		{
			flipped= true;
		}
	}

	private void drawSprite(Graphics g)
	{
		if (visible) image.drawRegion(g, 0, 0, width, height, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
	}

	private boolean overlapsHitBox(Sprite sprite)
	{
		// The sprite is tested by its hit rectangle and this object by its full image size.
		if (!sprite.visible || !visible) return false;

		int spriteLeft= sprite.posX + sprite.hitX;
		int spriteTop= sprite.posY + sprite.hitY;
		int spriteRight= spriteLeft + sprite.hitW;
		int spriteBottom= spriteTop + sprite.hitH;
		int left= posX;
		int top= posY;
		int right= left + width;
		int bottom= top + height;
		
		if (!overlaps(spriteLeft, spriteTop, spriteRight, spriteBottom, left, top, right, bottom))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private static boolean overlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
		// The comparisons are strict, so boxes that only share an edge (right 50 against left 50)
		// do not overlap.
		if (bLeft < aRight && bTop < aBottom && bRight > aLeft && bBottom > aTop)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean collidesWith(Sprite sprite)
	{
		return this.overlapsHitBox(sprite);
	}

	public final void update()
	{
	}

	public final void render(Graphics g)
	{
		drawSprite(g);
	}

	public final int getKind()
	{
		return kind;
	}

	public final void reset()
	{
		// Restores the constructor position, visibility and idle timer.
		flipped= false;
		visible= true;
		baseX= homeX;
		baseY= homeY;
		timer= 0;
	}

	public final void setReversed(boolean flipped)
	{
		this.flipped= flipped;
	}

	public final void onTrigger()
	{
		switch (kind)
		{
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 19:
		case 42:
			// A timer of 0 means idle. The first trigger stores frameTime, and a later trigger
			// clears it once at least 10 frames have passed (20 for kinds 2 and 3, 80 for 0 and
			// 1). A timer stored at 100 clears at 110 or later for these kinds. A frameTime of 0
			// stores 0 and so still reads as idle, and kinds not listed do nothing.
			if (timer == 0)
				timer= (int)GameCanvas2.frameTime;
			else if (timer <= (int)GameCanvas2.frameTime - 10)
				timer= 0;
			break;
		case 2:
		case 3:
			if (timer == 0)
				timer= (int)GameCanvas2.frameTime;
			else if (timer <= (int)GameCanvas2.frameTime - 20)
				timer= 0;
			break;
		case 0:
		case 1:
			if (timer == 0)
				timer= (int)GameCanvas2.frameTime;
			else if (timer <= (int)GameCanvas2.frameTime - 80)
				timer= 0;
			break;
		}
	}

	public final int getTriggerTime()
	{
		return timer;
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
	
	public final boolean isActive() { return visible; }
	
	public final void setActive(boolean newState) { visible= newState; }
	
	public final int getStartY() { return homeY; } 
}
