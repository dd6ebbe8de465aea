/*
 * Shows a vertical list of text items in a clipped box, wraps each item to the box width and
 * underlines the item under the cursor. setItems builds one line array per item, and layoutLines
 * decides how many whole items fit from offset. handleKey moves the cursor and offset, and
 * updateArrows picks which half of the tip image paint shows below the box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText
{
	private int x;

	private int y;

	private int width;

	private int height;

	private Font font;

	private String[] items;

	private String[] extras;

	private ObjectList lines;

	private int visibleCount;

	private int cursor;

	private int offset;

	private Font selectedFont;

	private int maxRows;

	private int selectedColor;

	private int color;

	private boolean hasIcon;

	private boolean canScrollUp;

	private boolean canScrollDown;

	private int iconX;

	private int iconY;

	private int iconWidth;

	private int iconHeight;

	public ScrollText(final int x, final int y, final int width, final int height,
		final Font font)
	{
		super();
		this.lines = new ObjectList(4);
		this.selectedColor = GameConstants.colorPalette[3];
		this.color = GameConstants.colorPalette[1];
		this.hasIcon = false;
		this.canScrollUp = false;
		this.canScrollDown = false;
		this.x = x;
		this.y = y;
		this.width = width;
		this.font = font;
		// The selected entry is underlined in the same face and size.
		this.selectedFont = Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize());
		this.hasIcon = true;
		this.iconWidth = ImageCache.loadImage(ImageCache.TIP).getWidth();
		this.iconHeight = ImageCache.loadImage(ImageCache.TIP).getHeight();
		// The tip image's height comes off the bottom of the box, so the text gets the rest, and
		// the image sits at the original bottom, centered horizontally.
		this.height = height - this.iconHeight;
		this.iconX = x + width / 2;
		this.iconY = y + height;
		this.maxRows = this.height / font.getHeight();
	}

	public final void setItems(final String[] items)
	{
		this.lines.clear();
		this.items = items;
		final int length = items.length;
		int i = 0;
		while (i < length)
		{
			final String item = items[i];
			this.lines.add(TextUtil.wrapText(item, this.font, this.width,
				this.width));
			++i;
		}
		this.offset = 0;
		this.cursor = 0;
		this.layoutLines();
		this.updateArrows();
	}

	private void layoutLines()
	{
		this.visibleCount = 0;
		int rows = 0;
		// Counts whole items from offset until their wrapped lines would pass maxRows; with
		// maxRows 5 and items of 2, 2 and 2 lines, 2 items are shown.
		for (int i = 0; this.offset + i < this.lines.size(); ++i)
		{
			final String[] text = (String[]) this.lines.get(this.offset + i);
			rows += text.length;
			if (rows > this.maxRows)
			{
				break;
			}
			++this.visibleCount;
		}
		if (this.cursor + this.offset < this.lines.size() - 1)
		{
			this.canScrollDown = true;
		}
	}

	public final void handleKey(final KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case 12:
			case 3:
			{
				// Moving above the first visible item scrolls back one item if there is one, and
				// keeps the cursor on the top item.
				--this.cursor;
				if (this.cursor < 0)
				{
					if (this.offset > 0)
					{
						--this.offset;
					}
					this.cursor = 0;
					this.layoutLines();
				}
				this.updateArrows();
				break;
			}
			case 18:
			case 4:
			{
				++this.cursor;
				if (this.cursor >= this.visibleCount)
				{
					if (this.offset + this.visibleCount < this.lines.size())
					{
						// Items differ in line count, so offset may need several steps before the
						// item after the old last one fits. With heights 3, 1 and 3 and maxRows 4,
						// offset steps once and selected index 2 becomes the last visible item.
						for (int i = this.offset + this.visibleCount - 1,
							n = i + 1; i < n; i = this.offset
							+ this.visibleCount - 1)
						{
							++this.offset;
							this.layoutLines();
						}
					}
					this.cursor = this.visibleCount - 1;
				}
				this.updateArrows();
				break;
			}
		}
	}

	private void updateArrows()
	{
		if (this.cursor + this.offset > 0)
		{
			this.canScrollUp = true;
		}
		else
		{
			this.canScrollUp = false;
		}
		if (this.cursor + this.offset < this.lines.size() - 1)
		{
			this.canScrollDown = true;
		}
		else
		{
			this.canScrollDown = false;
		}
	}

	public final void paint(final Graphics g)
	{
		int oy = this.y;
		g.setClip(this.x, this.y, this.width, this.height);
		for (int i = 0; i < this.visibleCount; ++i)
		{
			final String[] itemLines = (String[]) this.lines.get(i + this.offset);
			// Each line, selected or not, advances by the base font's height.
			if (this.cursor == i)
			{
				g.setFont(this.selectedFont);
				g.setColor(this.selectedColor);
			}
			else
			{
				g.setFont(this.font);
				g.setColor(this.color);
			}
			for (int li = 0; li < itemLines.length; ++li)
			{
				g.drawString(itemLines[li], this.x, oy, Graphics.TOP | Graphics.LEFT);
				oy += this.font.getHeight();
			}
		}
		if (!this.hasIcon)
		{
			return;
		}
		int clipX = this.iconX - this.iconWidth / 2;
		// If both directions are possible the whole tip image shows, if only up its top half, if
		// only down its bottom half, and if neither nothing is drawn.
		if (this.canScrollUp && this.canScrollDown)
		{
			g.setClip(clipX, this.iconY, this.iconWidth, this.iconHeight);
		}
		else if (this.canScrollUp)
		{
			g.setClip(clipX, this.iconY, this.iconWidth, this.iconHeight / 2);
		}
		else
		{
			if (!this.canScrollDown)
			{
				return;
			}
			g.setClip(clipX, this.iconY + this.iconHeight / 2, this.iconWidth,
				this.iconHeight / 2);
		}
		// clipX plus half the width is iconX again, so the image centers there.
		g.drawImage(ImageCache.loadImage(ImageCache.TIP),
			clipX + this.iconWidth / 2, this.iconY, Graphics.TOP | Graphics.HCENTER);
	}

	public final int getSelectedIndex()
	{
		// This index fits both items and lines because setItems adds one line array per item, in
		// the same order.
		return this.offset + this.cursor;
	}

	public final String[] getExtras()
	{
		return this.extras;
	}

	public final void setExtras(final String[] extras)
	{
		this.extras = extras;
	}

	protected final String getSelectedItem()
	{
		return this.items[this.getSelectedIndex()];
	}
}
