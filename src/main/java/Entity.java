/*
 * Contract the game loop uses for enemies: per-frame update, move against a normal and a reversed
 * base, render, collision, hit handling through onTrigger and getTriggerTime, and activity flags.
 */
import javax.microedition.lcdui.Graphics;

public interface Entity
{
	public boolean collidesWith(Sprite s);

	public void update();

	public void render(Graphics g);

	public void move(int baseX, int baseY, int reversedBaseY);

	public int getKind();

	public void reset();

	public void setReversed(boolean reversed);

	public boolean isActive();

	public void setActive(boolean active);

	public void onTrigger();
	
	public int getTriggerTime();

	public int getStartY();

	public int getX();

	public int getY();

	public int getWidth();

	public int getHeight();
}
