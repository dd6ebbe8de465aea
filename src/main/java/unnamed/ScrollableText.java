/*
 * Shows wrapped text in a clipped rectangle that the user can scroll by line or page, with an
 * arrow image below it that reveals which directions still have hidden lines. The constructor
 * fixes the geometry and takes the arrow's height out of the given area. setText wraps the text
 * and resets to the top, handleKey moves topLineIndex, and paint draws the slice that starts
 * there. Until setText receives non-null text, lines is null and every count is zero, so paint
 * draws no text and keys change nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableText {
    private String[] lines;  // 所有行文本
    private int initialColor;  // 绘制前设置的初始颜色
    private int textColor;      // 文本绘制颜色

    // 位置与尺寸
    private int x;
    private int y;
    private int width;
    private int height;

    private Font font;
    private boolean hasArrowImage = false;  // 是否有箭头指示器
    private boolean canScrollUp = false;    // 能否上滚
    private boolean canScrollDown = false;  // 能否下滚

    // 箭头属性
    private int arrowCenterX;  // 箭头中心X
    private int arrowY;        // 箭头Y位置
    private int arrowWidth;
    private int arrowHeight;

    // 滚动状态
    private int topLineIndex;       // 当前显示的顶部行索引
    private int lineCount;          // 总行数
    private int maxVisibleLines;    // 最大可显示行数
    private int visibleLineCount;   // 当前可见行数
    private int lineHeight;         // 单行高度

    /**
     * 构造方法（带滚动箭头指示器）
     */
    public ScrollableText(int x, int y, int fullWidth, int fullHeight, Font font) {
        this.x = x;
        this.y = y;
        this.width = fullWidth;
        this.font = font;
        this.hasArrowImage = true;

        // 读取箭头资源尺寸
        this.arrowWidth = ImageCache.loadImage(ImageCache.SCROLL_ARROW).getWidth();
        this.arrowHeight = ImageCache.loadImage(ImageCache.SCROLL_ARROW).getHeight();

        // 预留箭头高度给文本区域
        this.height = fullHeight - this.arrowHeight;

        // 箭头居中并放在文本区域下方
        this.arrowCenterX = this.x + this.width / 2;
        this.arrowY = this.y + this.height;  // 箭头位于文本区域底部
    }

    /**
     * 设置文本内容
     */
    public final void setText(String srcText) {
        // A null argument keeps the previous lines and scroll position.
        if (srcText == null) return;

        lines = TextUtil.wrapText(srcText, font, width, width);
        lineCount = lines.length;
        topLineIndex = 0;  // 从顶部开始

        lineHeight = font.getHeight();
        // Integer division drops a partial line, so height 84 with lineHeight 16 gives 5 lines.
        maxVisibleLines = height / lineHeight;
        visibleLineCount = lineCount > maxVisibleLines ? maxVisibleLines : lineCount;

        // Both flags follow the new text, which starts at its top.
        updateScrollFlags();
    }

    /**
     * 渲染滚动文本与箭头
     */
    public final void paint(Graphics g) {
        // 设置裁剪区域（文本显示区域）
        g.setClip(x, y, width, height);
        // Replaced by textColor whenever lines is set, so initialColor stays current only while no
        // text exists.
        g.setColor(initialColor);

        // 绘制可见文本
        if (lines != null) {
            g.setColor(textColor);
            g.setFont(font);
            // Safe indexing depends on topLineIndex + visibleLineCount never exceeding lineCount,
            // which setText and every handleKey branch keep.
            for (int i = 0; i < visibleLineCount; i++) {
                int lineIdx = topLineIndex + i;
                int lineY = y + i * lineHeight;
                // lineY is the top edge of the line.
                g.drawString(lines[lineIdx], x, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 绘制箭头指示器
        if (hasArrowImage) {
            int arrowClipX, arrowClipY = 0, arrowClipH = 0;
            boolean shouldDraw = false;

            // The image is split into an upper half for up and a lower half for down. With
            // arrowHeight 16, both flags show all 16 rows, up alone shows rows 0 to 7, and down
            // alone shows rows 8 to 15. An odd height such as 15 shows 7 rows per half in the
            // single cases.
            if (canScrollUp && canScrollDown) {
                // 上下都有：显示完整上下箭头
                arrowClipY = arrowY;
                arrowClipH = arrowHeight;
                shouldDraw = true;
            } else if (canScrollUp) {
                // 只能上滚：仅显示上箭头
                arrowClipY = arrowY;
                arrowClipH = arrowHeight / 2;
                shouldDraw = true;
            } else if (canScrollDown) {
                // 只能下滚：仅显示下箭头
                arrowClipY = arrowY + arrowHeight / 2;
                arrowClipH = arrowHeight / 2;
                shouldDraw = true;
            }

            if (shouldDraw) {
                arrowClipX = arrowCenterX - arrowWidth / 2;
                g.setClip(arrowClipX, arrowClipY, arrowWidth, arrowClipH);
                Image arrowImg = ImageCache.loadImage(ImageCache.SCROLL_ARROW);
                // The whole image is always placed at arrowY, and only the clip picks which half
                // appears. The clip stays on the arrow region after paint returns.
                g.drawImage(arrowImg, arrowCenterX, arrowY, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * 处理按键
     */
    public final void handleKey(KeyEvent e) {
        try {
            switch (e.getKeyCode()) {
                // Each pair of case values shares one behaviour. Every branch acts only when the
                // text has more lines than fit.
                case 3:
                case 12:  // 上滚
                    if (lineCount > visibleLineCount) {
                        if (topLineIndex > 0) {
                            topLineIndex--;
                            updateScrollFlags();
                        } else {
                            // Raised only at the top of overflowing text. The catch below passes
                            // it on unchecked, so callers receive a checked Exception that
                            // handleKey does not declare. Scrolling down at the bottom throws
                            // nothing.
                            throw new Exception("on top");
                        }
                    }
                    break;

                case 4:
                case 18:  // 下滚
                    if (lineCount > visibleLineCount) {
                        if (topLineIndex + visibleLineCount < lineCount) {
                            topLineIndex++;
                        }
                        updateScrollFlags();
                    }
                    break;

                case 5:
                case 14:  // 向上翻页
                    if (lineCount > visibleLineCount && topLineIndex > 0) {
                        // With 5 visible lines, top 7 pages to 2 and top 3 clamps to 0.
                        topLineIndex = topLineIndex > visibleLineCount
                            ? topLineIndex - visibleLineCount
                            : 0;
                        updateScrollFlags();
                    }
                    break;

                case 6:
                case 16:  // 向下翻页
                    if (lineCount > visibleLineCount
                        && topLineIndex + visibleLineCount < lineCount) {
                        // With lineCount 12, 5 visible and top 4, remaining is 3, so top becomes 7
                        // and the last shown line is 11.
                        int remaining = lineCount - topLineIndex - visibleLineCount;
                        topLineIndex += (remaining > visibleLineCount)
                            ? visibleLineCount
                            : remaining;
                        updateScrollFlags();
                    }
                    break;
            }
        } catch (Throwable fail) {
            // The RuntimeException return type lets this be written as a throw for flow analysis.
            // rethrow never returns normally.
            throw rethrow(fail);
        }
    }

    /**
     * 更新箭头显示状态
     */
    private void updateScrollFlags() {
        // Both flags are false when all lines fit.
        canScrollUp = (topLineIndex > 0);
        canScrollDown = (topLineIndex + visibleLineCount < lineCount);
    }

    /**
     * 设置颜色
     */
    public final void setColors(int initialColor, int textColor) {
        this.initialColor = initialColor;
        this.textColor = textColor;
    }

    /**
     * 不经声明地重新抛出任意异常
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type variable is unchecked after erasure, so a checked Throwable leaves
        // without a throws clause naming its real type.
        throw (T) thrown;
    }
}
