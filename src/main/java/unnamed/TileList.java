package unnamed;

/**
 * The same list as ObjectList, under the name its callers use.
 */
public class TileList extends ObjectList
{
	public TileList() {
		super();
	}

	public TileList(final int capacity) {
		super(capacity);
	}

	public TileList(final int capacity, final int increment) {
		super(capacity, increment);
	}
}
