package unnamed;

import java.util.Vector;

/**
 * Growable list of objects, the container the whole tree shares.
 */
public class ObjectList extends Vector
{
	public ObjectList() {
		super();
	}

	public ObjectList(final int capacity) {
		super(capacity);
	}

	public ObjectList(final int capacity, final int increment) {
		super(capacity, increment);
	}

	public final Object removeAt(final int index) {
		final Object o = this.elementAt(index);
		this.removeElementAt(index);
		return o;
	}

	public final void removeRange(final int from, final int to) {
		super.removeRange(from, to);
	}

	/** Orders the elements by their hash codes. */
	public final void sort() {
		for (int i = 1; i < this.size(); i++) {
			final Object o = this.elementAt(i);
			int j = i - 1;
			while (j >= 0 && this.elementAt(j).hashCode() > o.hashCode()) {
				this.setElementAt(this.elementAt(j), j + 1);
				j--;
			}
			this.setElementAt(o, j + 1);
		}
	}
}
