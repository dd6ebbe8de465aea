package unnamed;

/**
 * Animates a fired bubble moving along a computed path of grid points.
 */
public final class PathWalker {

	/** Line segments forming the movement path. */
	private ObjectList path;
	/** Current position index along the points. */
	private int index;
	/** Path points expanded from the line segments. */
	private ObjectList points;
	/** True when the bubble has reached the end position. */
	private boolean finished;
	/** Maximum number of path points to draw. */
	private int maxIndex;
	/** Number of points rendered on screen. */
	private int limit;
	/** Animation frame counter used for item animation. */
	private int frame;
	/** Parent bubble view used during rendering. */
	private final BubbleView view;

	/**
	 * Starts out finished, so nothing moves until setFinished(false).
	 */
	public PathWalker(BubbleView view) {
		this.view = view;
		points = new ObjectList(10, 10);
		finished = true;
	}

	/** Expands the given line segments into a list of points. */
	public final void setPath(ObjectList segments) {
		// Each segment is walked from its start point until clipAt returns null. The last segment's
		// end point is then appended as the end point.
		path = segments;
		int i = 0;
		points.clear();
		for (; i < path.size(); i++) {
			int point[] = ((Line) path.get(i)).getStart();
			do {
				points.add(point);
			} while ((point = ((Line) path.get(i)).clipAt(point[0], point[1])) != null);
		}

		points.add(((Line) path.get(path.size() - 1)).getEnd());
		// Uses maxIndex, so setMaxIndex must be called before setPath.
		limit = maxIndex >= points.size() ? points.size() : maxIndex;
		index = 0;
	}

	/** Stores the maximum number of points to display. */
	public final void setMaxIndex(int i) {
		maxIndex = i;
	}

	/** Draws animated arrows along the path up to the first occupied cell. */
	public final void draw() {
		if (points.size() > 0) {
			// an arrow goes on every second point; the fourth animation step is left blank
			for (int i = 2; i < limit; i++) {
				int point[] = (int[]) points.get(i);
				if (BubbleView.getGrid(view).isCollidingAt(point))
					break;
				// Example: point 2 at frame 0 gives (1+0-1)%4 = 0. The pattern moves one step
				// every three frames.
				int tile = (i / 2 + frame / 3 - 1) % 4;
				if (tile <= 2) {
					view.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
					Screen.drawTileOn(BubbleView.getArrowImage(view), BubbleView.getBoardX(view) + point[0],
							BubbleView.getBoardY(view) + point[1], 3, tile, 1, 3, view.graphics);
				}
				i++;
				if (i >= points.size() || BubbleView.getGrid(view).isCollidingAt((int[]) points.get(i)))
					break;
			}

			frame++;
		}
	}

	/** Advances the bubble three points along the path and draws it there. */
	public final void moveBubble(Bubble bubble, int offsetX, int offsetY) {
		// The bubble moves three points per call and stops on the last point, which marks it
		// finished.
		index += 3;
		if (index >= points.size())
			index = points.size() - 1;
		int[] point = (int[]) points.get(index);
		bubble.setY(point[1]);
		bubble.setX(point[0]);
		BubbleView.paintBubble(view, view.graphics, bubble, offsetX, offsetY);
		GameCanvas.getInstance().repaint();
		if (index >= points.size() - 1)
			finished = true;
	}

	/** Indicates whether the walker has completed the path. */
	public final boolean isFinished() {
		return finished;
	}

	/** Marks the walker as finished/unfinished. */
	public final void setFinished(boolean flag) {
		finished = flag;
	}
}
