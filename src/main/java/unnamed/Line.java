/*
 * Models a line as coefA·x + coefB·y + constant = 0, with y flipped from screen y, and flips back
 * in every getter. Lines come from two points, from a point and an angle, or as a horizontal or
 * vertical line at a value. intersect solves two such equations. updateTiming sets a per-call y
 * step that clipAt then uses to move a point toward the end.
 */
package unnamed;

public final class Line
{
	private int coefA;

	private int coefB;

	private int constant;

	private int x1;

	private int y1;

	private int x2;

	private int y2;

	private int angle;

	private static int unit;

	private int tickCount = 0;

	private int tickSize = 0;

	private int tickOffset = 0;

	static
	{
		// The unit is shared by every Line, so setUnit changes the step count of all lines that
		// are timed afterwards.
		Line.unit = 8;
	}

	public static void setUnit(final int u)
	{
		Line.unit = u;
	}

	private Line(final int x1, final int y1, final int x2, final int y2)
	{
		// For example, (0,0) to (2,-2) gives flipped ys 0 and 2, so coefA = -2, coefB = 2 and
		// constant = 0, which is the line y = x.
		final int flippedY1 = -y1;
		final int flippedY2 = -y2;
		this.coefA = flippedY1 - flippedY2;
		this.coefB = x2 - x1;
		this.constant = (flippedY2 - flippedY1) * x1 - flippedY1 * (x2 - x1);
		this.x1 = x1;
		this.y1 = flippedY1;
		this.x2 = x2;
		this.y2 = flippedY2;
	}

	public Line(final int[] start, final int[] end)
	{
		this(start[0], start[1], end[0], end[1]);
	}

	/**
	 * Line through (x, y): angle 90 becomes the vertical line at x. Other angles use the tangent
	 * (sine over cosine, scaled by 100000) as coefA and a fixed coefB of 100000, with the constant
	 * chosen so the point lies on the line.
	 */
	public Line(final int x, final int y, final int angle)
	{
		final int flippedY = -y;
		this.x1 = x;
		this.y1 = flippedY;
		this.angle = angle;
		if (angle == 90)
		{
			this.coefA = 1;
			this.coefB = 0;
			this.constant = -x;
		}
		else
		{
			TrigTable.getInstance();
			this.coefA = (int) ((long) TrigTable.sin(angle) * 100000 / TrigTable.cos(angle));
			this.coefB = 100000;
			this.constant = -this.coefA * x - flippedY * this.coefB;
		}
	}

	public Line(final int v, final boolean isHorizontal)
	{
		if (isHorizontal)
		{
			this.coefA = 0;
			this.coefB = 1;
			this.constant = v;
		}
		else
		{
			this.coefA = 1;
			this.coefB = 0;
			this.constant = -v;
		}
	}

	public final void updateTiming(final int x2, final int y2)
	{
		this.x2 = x2;
		this.y2 = -y2;
		// The int product only fits for |dy| up to 21474, and TrigTable.sin(angle) must be nonzero
		// for the division below.
		final int dy = Math.abs(this.y2 - this.y1) * 100000;
		TrigTable.getInstance();
		this.tickCount = dy / TrigTable.sin(this.angle);
		// Rounds tickCount / unit up and keeps it at least 1; tickCount 45 with unit 8 gives 6,
		// and a y span of 40 then gives tickOffset 40 / 6 = 6.
		int tickDiv = this.tickCount / Line.unit;
		if (this.tickCount % Line.unit != 0)
		{
			++tickDiv;
		}
		if (tickDiv == 0)
		{
			tickDiv = 1;
		}
		this.tickSize = tickDiv;
		this.tickOffset = Math.abs(this.y2 - this.y1) / this.tickSize;
	}

	public final void setPoints(final int[] pts)
	{
		this.x2 = pts[0];
		this.y2 = -pts[1];
		this.coefA = this.y1 - this.y2;
		this.coefB = this.x2 - this.x1;
		this.constant = (this.y2 - this.y1) * this.x1 - this.y1 * (this.x2 - this
			.x1);
	}

	public final int[] getEnd()
	{
		final int[] end =
		{this.x2, -this.y2};
		return end;
	}

	public final int[] getStart()
	{
		final int[] start =
		{this.x1, -this.y1};
		return start;
	}

	public final boolean isRising()
	{
		// Opposite signs make the slope -coefA / coefB positive in flipped y, so the line goes up
		// the screen as x grows.
		if ((this.coefA < 0 && this.coefB > 0)
			|| (this.coefA > 0 && this.coefB < 0))
		{
			return true;
		}
		return false;
	}

	public final int[] intersect(final Line line2, final boolean bLimitRange)
	{
		if (line2 == null)
		{
			return null;
		}
		final int m2 = line2.coefA;
		final int n2 = line2.coefB;
		final int k2 = line2.constant;
		// Equal cross products mean parallel or identical lines, with no single crossing point.
		// Given this check, every branch below divides only by nonzero values, and each result is
		// truncated by integer division.
		if (n2 * this.coefA == m2 * this.coefB)
		{
			return null;
		}
		final int[] p = new int[2];
		if (this.coefA == 0)
		{
			p[1] = -1 * this.constant / this.coefB;
			p[0] = (k2 * -1 - n2 * p[1]) / m2;
		}
		else if (m2 == 0)
		{
			p[1] = k2 * -1 / n2;
			p[0] = (-1 * this.constant - this.coefB * p[1]) / this.coefA;
		}
		else if (this.coefB == 0)
		{
			p[0] = -1 * this.constant / this.coefA;
			p[1] = (k2 * -1 - m2 * p[0]) / n2;
		}
		else if (n2 == 0)
		{
			p[0] = k2 * -1 / m2;
			p[1] = (-1 * this.constant - this.coefA * p[0]) / this.coefB;
		}
		else
		{
			p[0] = (n2 * this.constant - this.coefB * k2)
				/ (m2 * this.coefB - n2 * this.coefA);
			p[1] = (m2 * this.constant - this.coefA * k2)
				/ (n2 * this.coefA - m2 * this.coefB);
		}
		// For example, y = x against the vertical x = 3 takes the n2 == 0 branch and gives x = 3
		// and flipped y = 3, which is returned as screen (3, -3).
		p[1] = -p[1];
		if (bLimitRange)
		{
			// The range test bounds the point only by line2's start and end box.
			final int[] start = line2.getStart();
			final int[] end = line2.getEnd();
			if (p[0] > Math.max(start[0], end[0])
				|| p[0] < Math.min(start[0], end[0])
				|| p[1] > Math.max(start[1], end[1])
				|| p[1] < Math.min(start[1], end[1]))
			{
				return null;
			}
		}
		return p;
	}

	public final int[] clipAt(final int x, final int y)
	{
		if (this.coefA == 0 && x != this.x2)
		{
			return this.getEnd();
		}
		// Each call moves y up the screen by tickOffset toward the end. With end y -20 and
		// tickOffset 6, y 0 becomes -6, y -18 snaps to the end, and y -20 or less returns null.
		if (y <= this.getEnd()[1])
		{
			return null;
		}
		final int nextY = y - this.tickOffset;
		if (nextY < this.getEnd()[1])
		{
			return this.getEnd();
		}
		final int[] marker = new int[2];
		// x comes from the line equation at nextY; a horizontal line has no unique x, so -1 is
		// used.
		marker[0] = (this.coefA == 0) ? -1 : ((-1 * this.coefB * -nextY - this.constant) / this.coefA);
		marker[1] = nextY;
		return marker;
	}
}
