/*
 * Shows a vertical list of text labels, each with an icon, a highlighted selection, and a scroll
 * arrow when not all rows fit. layout runs from the constructor and from setItems. It derives row
 * count, gaps and positions from the active font and two cached images, and resets the view to the
 * first item. handleKey moves selectedIndex and the first visible row topIndex, wrapping at both
 * ends. paint draws rows topIndex through topIndex + visibleCount - 1 from that shared state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * the simplest kind of list component
 */
final class ItemList
{    
    private String[] items;  
    private int maxLabelWidth;
    
    /**
     * item count
     */
    
    private int itemCount;
    /**
     * Rows shown at once; after layout this is never above itemCount.
     */
    private int visibleCount;
    
    /**
     * first visible and selected item index
     */
    
    private int topIndex;
    /**
     * Absolute index into items, not a row on screen.
     */
    private int selectedIndex;
    
    /**
     * item dimensions
     */
    
    private int rowHeight;    
    private int rowGap;
    private int labelOffset;
    
    /**
     * the dimensions of the list
     */
    
    private int left;
    private int top;    
    private int width;
    private int height;
    private int listHeight;
    private int listTop;
    private int listBottom;
    
    private int spacing = 8;
    
    /**
     * icon dimensions
     */
    
    private int iconX;
    /**
     * One third of the MAP_POINT image width, since paint shows one of three side-by-side frames
     * through a clip this wide.
     */
    private int iconWidth;
    private int iconHeight;
    
    private int labelX;

    private int startY;
    
    /**
     * scroll arrow dimensions
     */
    
    private int scrollHeight;
    
    /**
     * clip rectangle
     */
    
    private int clipX;
    private int clipWidth;
    
    private final int textColor = GameConstants.colorPalette[2];

    private int padding = 2;
    /**
     * Set by layout when the rows do not all fit; only then is the scroll arrow painted and
     * listHeight set.
     */
    private boolean scrollable;
    
    private int margin = 10; 
    
    public ItemList(String[] items, int x, int y, int width, int height)
    {
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        this.items = items;   
        layout();
    }
    
    /**
     * set the list items
     * @param items
     */
    
    public final void setItems(String[] items)
    {
        this.items = items;
        layout();
    }
    
    private void layout()
    {
        if (items != null)
        {
            itemCount = items.length;
        }
        else
        {
            itemCount = 0;
        }
        
        rowGap = 4;
 
        rowHeight = Screen.activeFont.getHeight();

        /**
         * selected item index
         */
        
        topIndex = 0;
        
        // layout always starts at the first item, so setItems also resets scrolling and selection.
        selectedIndex = topIndex;
        
        startY = top;

        // Room kept below the list for the arrow image, with padding above and below it.
        scrollHeight = ImageCache.loadImage(ImageCache.TIP).getHeight() + 2 * padding;
        
        labelOffset = 0;
                    
        listTop = startY;
        
        iconX = left + 25;
        iconWidth = ImageCache.loadImage(ImageCache.MAP_POINT).getWidth()/3;
        iconHeight = ImageCache.loadImage(ImageCache.MAP_POINT).getHeight();
        
        labelX = iconX+iconWidth+5;
        
        /**
         * clipping
         */
        
        clipX = left + margin;
        clipWidth = width - 2 * margin;
            
        // First try with the full height: with height 100, rowHeight 14 and rowGap 4 this gives 96
        // / 18 = 5 rows.
        visibleCount =(height - rowGap) / (rowHeight + rowGap);

        if (visibleCount >= itemCount)
        {
            scrollable = false;

            visibleCount = itemCount;

            // All rows fit, so a gap of 2 is used and no space is kept for the arrow.
            rowGap = 2;
            
        }
        else
        {
            scrollable = true;
            
            /**
             * leave space for the scroll arrow at the bottom
             */
            
            listHeight = height - scrollHeight;
            
            // Continuing the example with scrollHeight 12: listHeight is 88 and visibleCount is
            // (88 - 4) / 18 = 4. rowGap then becomes (88 - 4 * 14) / 5 = 6, spreading the spare
            // height over the five gaps around four rows.
            visibleCount = (listHeight - rowGap) / (rowHeight + rowGap);

            /**
             * adjust the row gap to spread the visible rows over the list height
             */
            
            rowGap = (listHeight - visibleCount * rowHeight) / (visibleCount + 1);
        }


        for (int i = 0 ; i < itemCount; i++)
        {
            if (Screen.activeFont.stringWidth(items[i]) > maxLabelWidth)
            {
                maxLabelWidth = Screen.activeFont.stringWidth(items[i]);
            }
        }

        // Only the scroll arrow reads listBottom, and it paints only when scrollable, the one case
        // where listHeight is set here.
        listBottom = listTop + listHeight;
    }
    
    // item selection & scrolling

    public final void handleKey(KeyEvent event)
    {
        byte keyCode = event.getKeyCode();
        
        switch (keyCode)
        {
            /* move the selection up */
            
            case 3:
            case 12:
            {
                // The selection is on the first visible row, so the window scrolls up one, or from
                // the top jumps to the last page. With 10 items and 4 visible, topIndex 0 and
                // selection 0, one up key gives topIndex 6 and selection 9.
                if (selectedIndex == topIndex)
                {
                    if (topIndex == 0)
                    {
                        topIndex = itemCount - visibleCount;
                    }
                    else
                    {
                        topIndex--;
                    }
                }
                
                selectedIndex = (selectedIndex == 0) ?(itemCount - 1) : selectedIndex - 1;

                break;
            }
            
            /* move the selection down */
            
            case 4:
            case 18:
            {
                // The selection is on the last visible row, so the window scrolls down one, or
                // from the last page returns to topIndex 0, matching the selection wrapping to 0
                // below.
                if (selectedIndex == topIndex + visibleCount - 1)
                {
                    if (topIndex == itemCount - visibleCount)
                    {
                        topIndex = 0;
                    }
                    else
                    {
                        topIndex++;
                    }
                }

                selectedIndex =(selectedIndex == itemCount - 1) ? 0 : selectedIndex + 1;
                
                break;
            }
            
        }
    }
    
    public final void paint(Graphics g)
    {
        if (items != null)
        {
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            
            int y = 0;
            
            // Row r = i - topIndex starts at listTop + (r + 1) * rowGap + r * rowHeight; with
            // rowGap 6 and rowHeight 14, row 2 starts 46 pixels below listTop.
            for (int i = topIndex; i < topIndex + visibleCount; i++)
            {
                /**
                 * account for the number of row gaps and total item height
                 */
                
                y = listTop + (i + 1 - topIndex) * rowGap + (i - topIndex) * rowHeight;
                
                /**
                 * the icon Y position
                 */
                
                int iconY = y +(Screen.fontHeight - iconHeight) / 2;
                
                /**
                 * a highlighted item
                 */
                
                if (i == selectedIndex)
                {
                    g.setColor(GameConstants.colorPalette[19]);
                    // The bar spans the inset clip width and extends one pixel above and below the
                    // text row.
                    g.fillRect(clipX, y - 1, clipWidth, rowHeight + 2);

                    /**
                     * the icon clipping rect
                     */
                    
                    g.setClip(iconX, iconY, iconWidth, iconHeight);
                    // Drawn at iconX, the clip shows the first frame; the unselected branch shifts
                    // the image left by two frames to show the third.
                    g.drawImage(ImageCache.loadImage(ImageCache.MAP_POINT),iconX, iconY, Graphics.LEFT|Graphics.TOP);   
                    
                    g.setColor(textColor);
                    // Restoring the full clip keeps the label from being cut to the icon
                    // rectangle.
                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                }
                else
                {
                    /**
                     * display unselected icon
                     */
                    
                    g.setClip(iconX, iconY, iconWidth, iconHeight);
                    g.drawImage(ImageCache.loadImage(ImageCache.MAP_POINT),iconX-2*iconWidth, iconY, Graphics.LEFT|Graphics.TOP);   
           
                    g.setColor(GameConstants.colorPalette[1]);
                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                }

                /**
                 * draw text label
                 */
                
                g.drawString(items[i], labelX, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (scrollable)
        {
                // The image is always drawn at this position; scrollY and clipHeight only choose
                // which part shows. At the top of the list the clip covers the lower half, on the
                // last page the upper half, and in between the whole image.
                int scrollY = listBottom + padding;
                int clipHeight = ImageCache.loadImage(ImageCache.TIP).getHeight()/2;
    
                // The TIP image is centred horizontally.
                int tipX = (Screen.screenWidth - ImageCache.loadImage(ImageCache.TIP).getWidth())/2;
                
                /**
                 * at either end of the list only one half of the arrow image is shown
                 */
                
                if (topIndex == 0)
                {
                    scrollY = listBottom + padding+clipHeight;
                }
                else if (topIndex != itemCount - visibleCount)
                {
                    clipHeight = ImageCache.loadImage(ImageCache.TIP).getHeight();
                }
                
                g.setClip(tipX, scrollY, ImageCache.loadImage(ImageCache.TIP).getWidth(), clipHeight);
                
                g.drawImage(ImageCache.loadImage(ImageCache.TIP),  tipX, listBottom + padding, Graphics.LEFT | Graphics.TOP);
                
               
        }
    }
    
    // selection

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }
    
    public final void resetSelection()
    {
        selectedIndex = 0;
    }
}
