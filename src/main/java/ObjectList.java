/**
 * Growable array of Entity references in insertion order, with count marking the used slots. add
 * first removes every existing copy of the item by identity and then appends it, so an entity
 * appears at most once and re-adding moves it to the end; remove drops it by identity. A null item
 * throws NullPointerException in both. A full array grows by ten slots.
 */
public final class ObjectList
{
	public int count;

	private Entity[] items;

	public ObjectList()
	{
		this(10);
	}

	public ObjectList(final int capacity)
	{
		items = new Entity[capacity];
		count = 0;
	}

	public final void add(final Entity item)
	{
		removeAllOf(item);
		insertAt(item, count);
	}

	public final Entity getItem(final int index)
	{
		return items[index];
	}

	public final Entity peekItem(final int index)
	{
		return items[index];
	}

	public final void remove(final Entity item)
	{
		removeAllOf(item);
	}

	private void removeAt(final int index)
	{
		System.arraycopy(this.items, index + 1, this.items, index, this.count - index - 1);
		this.items[--this.count] = null;
	}

	public final void clear()
	{
		for (int i = 0; i < this.count; i++)
		{
			this.removeAt(i);
		}

		this.items = new Entity[10];
		this.count = 0;
	}

	public final void trimToSize()
	{
		final int len = this.items.length;
		if (this.count < len)
		{
			final Entity[] oldArray = this.items;
			this.items = new Entity[this.count];
			System.arraycopy(oldArray, 0, this.items, 0, this.count);
		}
	}

	private void insertAt(final Entity item, final int index)
	{
		if (this.count == this.items.length)
		{
			final Entity[] newArray = new Entity[this.count + 10];
			System.arraycopy(this.items, 0, newArray, 0, this.count);
			System.arraycopy(this.items, index, newArray, index + 1, this.count - index);
			this.items = newArray;
		}
		else
		{
			System.arraycopy(this.items, index, this.items, index + 1, this.count - index);
		}

		this.items[index] = item;

		this.count++;
	}

	private void removeAllOf(final Entity item)
	{
		if (item == null)
		{
			throw new NullPointerException();
		}

		// Walking backwards keeps the indices still to be visited valid while removeAt shifts
		// later items left.
		for (int i = this.count; --i >= 0;)
		{
			if (this.items[i] == item)
			{
				this.removeAt(i);
			}
		}
	}
}
