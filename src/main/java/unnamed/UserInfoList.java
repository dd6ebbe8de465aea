/*
 * Draws a scrollable list of labelled user details inside a fixed rectangle and lets the user step
 * through the entries and edit them. Each entry is drawn as a label followed by its value in 【】
 * brackets. The entry at the cursor is underlined in a highlight colour, and a focused value too
 * wide for its row scrolls back and forth, one pixel per paint. The entry whose key is 4 is drawn
 * as a mask. A tip image at the bottom appears only when not every row fits. The constructor and
 * setValues run layout, which resets the cursor and view; paint reads that state each frame;
 * handleKey moves the cursor or opens an LCDUI form whose OK command writes the edited text back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/** 用户信息列表（可滚动） */
public final class UserInfoList implements CommandListener {

  // /////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////颜色////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////
  private static final int highlightColor = GameConstants.colorPalette[3];// /选中条目的颜色

  /** 密码所在条目的下标，该条目显示为掩码 */
  private int maskedIndex;
  
  /**
   * Pixel widths of 【 and 】 in the list font, measured once so paint can place the value between
   * the brackets.
   */
  private int leftBracketWidth;
  private int rightBracketWidth ;
  
  /**
   * Horizontal inset on both sides: textX is left + margin and textAreaWidth is width - 2 *
   * margin.
   */
  private int margin;//水平边距

  // /////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////提示//////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////
  private int scrollbarY;// /提示图片Y坐标

  // /////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////根据按键翻页过程中的数据////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////
  private boolean hasScrollbar;
  private int itemCount;//总条目个数
  private int visibleRows;//显示条目个数
  /**
   * scrollTop and cursor are indexes into values and keys, and handleKey keeps cursor within
   * scrollTop .. scrollTop + visibleRows - 1.
   */
  private int scrollTop;//从第几条开始显示
  private int cursor;//光标目前所在条目的位置
  /**
   * values and keys are parallel arrays: keys[i] picks the label and edit field for values[i], and
   * paint indexes both with the same i.
   */
  private String[] values;//标签对应的值
  private short[] keys;//标签
  /** 当前滚动的像素 */
  private int scrollOffset;
  /** 滚动的方向，true为向右 */
  private boolean scrollingRight = true;
  /** 每次滚动的像素 */
  private int scrollStep;

  // /////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////range(定位/尺寸等)////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////
  /** 顶部与四周预留的垂直和水平空间 */
  private int padding;
  /** 内容区顶部 */
  private int contentTop;
  /** 内容区高度 */
  private int contentHeight;
  /** 列表区域左位置 */
  private int left;
  /** 列表区域顶位置 */
  private int top;
  /** 列表区域宽 */
  private int width;
  /** 列表区域高 */
  private int height;
  /** 滚动条所占高度 */
  private int bottomBarHeight;
  /** 每行的高 */
  private int rowHeight;
  /** 行之间的垂直空间 */
  private int rowGap;

  // /////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////控件////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////
  /** 字体 */
  private Font font;
  /** 文字显示区域左限 */
  private int textX;
  /** 文本显示区域宽 */
  private int textAreaWidth;

  /** 修改用户详细信息的领域 */
  private Form userInfoForm;
  /** 用户详细信息页面中的可修改输入框 */
  private TextField editField;
  /**
   * Both commands are added to each new form and compared by identity in commandAction.
   */
  private Command backCommand = new Command("返回", Command.BACK, 2);
  private Command okCommand = new Command("确定", Command.OK, 1);

  /**
   * values may be null, which gives an empty list; keys must be at least as long as values,
   * because paint and layout index keys for every visible row.
   */
  public UserInfoList(String[] values, short[] keys, int x, int y, int w, int h,
                      Font font) {
    // //////////////////////////////////range//////////////////////////////////
    padding = 2;
    left = x;//列表左边位置
    top = y;//列表上边位置
    width = w;//列表框的宽度w
    height = h;//列表框的高度h
    margin = 3;//边距
    this.values = values;//标签对应的值
    this.keys = keys;//标签
    // //////////////////////////////////控件//////////////////////////////////
    this.font = font;//字体
    leftBracketWidth = font.stringWidth("【");//*标签对应值的左边框宽度*
    rightBracketWidth = font.stringWidth("】");//*标签对应值的右边框宽度*
    scrollStep = 1;//每次滚动的像素
    scrollOffset = 0;//当前滚动的像素
    // This is set again from the keys in layout, so -1 only covers the time before layout runs.
    maskedIndex = -1;
    layout();
  }

  /**
   * Replacing the values re-runs layout, so the cursor and the view return to the first entry.
   */
  public final void setValues(String[] values) {
    this.values = values;
    layout();
  }

//计算列表的布局
  private void layout() {
    // layout recomputes every size and position and resets cursor and scrollTop to 0, so it must
    // run again after values change.
    if (values != null) {
      itemCount = values.length;//获取列表元素的数量
    } else {
      itemCount = 0;
    }

    rowGap = 4;//行之间的垂直空间 
    // Row height comes from Screen.activeFont, not from the font passed to the constructor, which
    // is the one used to measure and draw text.
    rowHeight = Screen.activeFont.getHeight();//每行的高度 
    scrollTop = 0;//从第一条开始显示
    cursor = 0;//光标目前所在条目的位置

    contentTop = top;////内容区顶部(列表区域顶位置)
    textX = left + margin;////文字显示区域左限=左边位置+3
    textAreaWidth = width - 2 * margin;////文本显示区域宽=列表框的宽度w-（2*3）
    // The bottom bar reserves the tip image height plus padding above and below it.
    bottomBarHeight = ImageCache.loadImage(ImageCache.TIP).getHeight() + 2
        * padding;////滚动条所占高度=提示图片高度+(2*2)
    //////可以显示的条目个数=（列表框的高度h-行之间的垂直空间）/（每行的高+行之间的垂直空间）
    visibleRows = (height - rowGap) / (rowHeight + rowGap);

    //判断是否需要滚动条
    if (visibleRows >= itemCount) {//可以显示的条目个数大于等于总条目个数（不需要滚动）
      hasScrollbar = false;////不显示滚动条
      visibleRows = itemCount;//可以显示的条目个数=总条目个数
      // When every row fits, the gap shrinks to 2 pixels and rows are packed from the top.
      rowGap = 2;
    } else {//可以显示的条目个数小于总条目个数（需要滚动）
      hasScrollbar = true;////显示底部提示滚动条
      // Example: height 100, rowHeight 16, tip image 12 high gives bottomBarHeight 16 and
      // contentHeight 84, so visibleRows is (84 - 4) / 20 = 4.
      contentHeight = height - bottomBarHeight;////内容区高度=列表区域高度-滚动条所占高度
      visibleRows = (contentHeight - rowGap) / (rowHeight + rowGap);
      // Spare height is spread evenly over the visibleRows + 1 gaps above, between and below the
      // rows; in the example, (84 - 4 * 16) / 5 = 4.
      rowGap = (contentHeight - visibleRows * rowHeight) / (visibleRows + 1);
    }

    scrollbarY = contentTop + contentHeight;

    // The entry whose key is 4 becomes the masked one; with no such key it stays -1, and no row is
    // masked.
    maskedIndex = indexOfKey((short) 4);
  }

  /** 处理按键 */
  public final void handleKey(final KeyEvent keyEvent) {
    // Codes 3 and 12 step back, 4 and 18 step forward, 7 and 15 open the edit form, and any other
    // code only resets the marquee below.
    switch (keyEvent.getKeyCode()) {
    case 3:
    case 12:{
      // The window moves only when the cursor is already on its first row. At the first entry both
      // wrap: with 5 entries and 4 visible, scrollTop becomes 1 and cursor becomes 4.
      if (cursor == scrollTop) {
        if (scrollTop == 0) 
        {scrollTop = itemCount - visibleRows;}
        else 
        {--scrollTop;}
      }
      cursor = cursor == 0 ? itemCount - 1 : --cursor;
      break;}

    case 4:
    case 18: {
      // The window moves forward only when the cursor sits on its last visible row. From the final
      // page both wrap back to the start.
      if (cursor == scrollTop + visibleRows - 1) {//判断当前下标是否在当前显示条目集合的最后一个
        if (scrollTop == itemCount - visibleRows) {//判断显示条目集合是否已经是集合最后一页
          scrollTop = 0;
        } else {
          ++scrollTop;//显示条目集合的第一个移到下一个
        }
      }
      cursor = cursor == itemCount - 1 ? 0 : ++cursor;//当前下标移到下一个
      break;}
    case 7:
    case 15:{
      // The form and its commands are built on each open, since commandAction drops the form,
      // so only the current field is shown.
      if (userInfoForm == null) {
        userInfoForm = new Form("用户信息");
        userInfoForm.addCommand(okCommand);
        userInfoForm.addCommand(backCommand);
        userInfoForm.setCommandListener(this);
      }

      // 根据当前条目创建对应的输入框
      TextField tf = null;
      // Each key gets its own label, maximum length and input constraint, and the field is filled
      // with the value stored under that key.
      switch (keys[cursor]) {
      case 0:
        tf = new TextField("个人昵称:", values[indexOfKey((short) 0)],
            15, TextField.ANY);
        break;
      case 1:
        tf = new TextField("手机号码：", values[indexOfKey((short) 1)],
            11, TextField.PHONENUMBER);
        break;
      case 2:
        tf = new TextField("团队番号：", values[indexOfKey((short) 2)],
            15, TextField.NUMERIC);
        break;
      case 3:
        tf = new TextField("GG号码：", values[indexOfKey((short) 3)],
            15, TextField.NUMERIC);
        break;
      case 4:
        tf = new TextField("GG号密码：", values[indexOfKey((short) 4)],
            20, TextField.ANY);
        break;
      }
      // The field is kept so commandAction can read what the user typed.
      editField = tf;
      userInfoForm.append(editField);

      // For key 3 a notice is added below the field, picked by whether that entry's value is still
      // null or empty.
      if (keys[cursor] == 3) {
        if (values[indexOfKey((short) 3)] == null
            || values[indexOfKey((short) 3)].equals("")) {
          userInfoForm.append(PersonalSpaceView.noticeTexts[0]);
        } else {
          userInfoForm.append(PersonalSpaceView.noticeTexts[1]);
        }
      }

      // The form replaces the game canvas on screen until commandAction switches back.
      Display
          .getDisplay(GameCanvas.getInstance().getMidlet())
          .setCurrent(userInfoForm);
      break;}
    }
    // Any key press restarts the marquee, so a newly focused value begins at its left edge.
    scrollOffset = 0;
  }

  /**
   * Linear search for the first position holding the key, or -1 if the key is missing.
   */
  private int indexOfKey(short key) {
    for (int i = 0; i < keys.length; i++) {
      if (key == keys[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The key must be present, since a missing key gives index -1.
   */
  public final String getValue(short key) {
    return values[indexOfKey(key)];
  }
  
  public final void paint(Graphics gc) {
    if (values != null) {
      // Drawing is skipped entirely when values is null, but the tip image below is still drawn if
      // layout asked for it.
      gc.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

      int startY;
      for (int i = scrollTop; i < scrollTop + visibleRows; ++i) {
        // Row k of the window starts below k + 1 gaps and k rows; with contentTop 10, gap 4 and
        // row height 16, the third row (k = 2) starts at 10 + 12 + 32 = 54.
        startY = contentTop + (i + 1 - scrollTop) * rowGap + (i - scrollTop)
            * rowHeight;
        // Widths are measured with the constructor's font, which decides whether the row overflows
        // textAreaWidth.
        int labelWidth = font.stringWidth(labelOf(keys[i]));

        int valueWidth = font.stringWidth(values[i]);

        gc.setColor(GameConstants.colorPalette[1]);// 设置颜色
        // 绘制标签
        gc.setClip(left, top, width, height);
        gc.drawString(labelOf(keys[i]), textX, startY, Graphics.LEFT
            | Graphics.TOP);
        // A row overflows when label, both brackets and the raw value together are wider than the
        // text area; the raw value is measured even for the masked entry.
        if (labelWidth + leftBracketWidth + valueWidth + rightBracketWidth > textAreaWidth) {// 文字长度大于显示的区域

          // 处理滚动
          if (i == cursor) {
            gc.setColor(highlightColor);
            gc.drawLine(textX + labelWidth, startY + rowHeight, textX
                + textAreaWidth, startY + rowHeight);
            // The marquee offset advances once per paint of the focused overflowing row, so its
            // speed depends on how often paint is called.
            if (scrollingRight) {
              scrollOffset++;
            } else {
              scrollOffset--;
            }
            // Clipping to the space between the brackets hides the parts of the shifted value that
            // fall outside the row.
            gc
                .setClip(textX + labelWidth + leftBracketWidth, startY,
                    textAreaWidth - labelWidth - leftBracketWidth
                        - rightBracketWidth, rowHeight);
            if (maskedIndex == i) {
              gc.drawString(PersonalSpaceView.separators[1],
                  textX + labelWidth + leftBracketWidth - scrollOffset
                      * scrollStep, startY, Graphics.LEFT | Graphics.TOP);
            } else {
              gc.drawString(values[i], textX + labelWidth + leftBracketWidth
                  - scrollOffset * scrollStep, startY,
                  Graphics.LEFT | Graphics.TOP);
            }
            // The clip is widened again so the brackets drawn afterwards are not cut off.
            gc.setClip(left, startY, width, height);

            // Direction flips to leftward once the value's right end has moved inside the text
            // area, and back to rightward when the offset drops below zero.
            if (labelWidth + leftBracketWidth + valueWidth + rightBracketWidth
                - scrollOffset * scrollStep < textAreaWidth) {
              scrollingRight = false;
            } else if (scrollOffset < 0) {
              scrollingRight = true;
            }
          } else {
            gc.setColor(GameConstants.colorPalette[1]);

            gc
                .setClip(textX + labelWidth + leftBracketWidth, startY,
                    textAreaWidth - labelWidth - leftBracketWidth
                        - rightBracketWidth, rowHeight);
            if (maskedIndex == i) {
              gc.drawString(PersonalSpaceView.separators[1],
                  textX + labelWidth + leftBracketWidth, startY,
                  Graphics.LEFT | Graphics.TOP);
            } else {
              gc.drawString(values[i], textX + labelWidth + leftBracketWidth,
                  startY, Graphics.LEFT | Graphics.TOP);
            }
            gc.setClip(left, startY, width, height);
          }

          // In the overflow case the closing bracket is pinned to the right edge of the text area,
          // not placed after the value.
          gc.drawString("【", textX + labelWidth, startY, Graphics.LEFT
              | Graphics.TOP);
          gc.drawString("】", textX + textAreaWidth - rightBracketWidth, startY,
              Graphics.LEFT | Graphics.TOP);
        } else {
          // 不滚动
          if (i == cursor) {
            gc.setColor(highlightColor);
            // The mask replaces the password only when a password is set; an empty password is
            // drawn as it is.
            if (maskedIndex == i && !values[i].equals("")) {
              gc.drawLine(textX + labelWidth, startY + rowHeight, textX
                  + labelWidth + leftBracketWidth + font.stringWidth(PersonalSpaceView.separators[1])
                  + rightBracketWidth, startY + rowHeight);
            } else {
              gc.drawLine(textX + labelWidth, startY + rowHeight, textX
                  + labelWidth + leftBracketWidth + valueWidth
                  + rightBracketWidth, startY + rowHeight);
            }
          } else {
            gc.setColor(GameConstants.colorPalette[1]);
          }

          gc.drawString("【", textX + labelWidth, startY, Graphics.LEFT
              | Graphics.TOP);

          if (maskedIndex == i && !values[i].equals("")) {
            gc.drawString(PersonalSpaceView.separators[1], textX + labelWidth
                + leftBracketWidth, startY, Graphics.LEFT | Graphics.TOP);
            // valueWidth is replaced by the mask width so the closing bracket follows the mask,
            // not the hidden text.
            valueWidth = font.stringWidth(PersonalSpaceView.separators[1]);
          } else {
            gc.drawString(values[i], textX + labelWidth + leftBracketWidth,
                startY, Graphics.LEFT | Graphics.TOP);
          }
          gc.drawString("】", textX + labelWidth + valueWidth + leftBracketWidth,
              startY, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    // 显示滚动条
    if (hasScrollbar) {
      // Example for a tip image 20 high: clipHeight starts at 10, so the top position shows only
      // its lower half, the bottom position only its upper half, and any middle position the whole
      // image.
      int clipY = scrollbarY + padding;
      int clipHeight = ImageCache.loadImage(ImageCache.TIP).getHeight()/2;
      int tipX = (Screen.screenWidth - ImageCache.loadImage(ImageCache.TIP).getWidth())/2;

      if (scrollTop == 0)// 滚动条滑到最顶端
      {
        clipY = scrollbarY + padding + clipHeight;
      } else if (scrollTop == itemCount - visibleRows)// 滚动条滑到底
      {

      } else {
        clipHeight = ImageCache.loadImage(ImageCache.TIP).getHeight();
      }

      gc.setClip(tipX, 
          clipY, ImageCache.loadImage(ImageCache.TIP).getWidth(), clipHeight);
      gc.drawImage(ImageCache.loadImage(ImageCache.TIP), tipX, scrollbarY + padding, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Label text for a key; keys other than 0 to 4 get an empty label.
   */
  private static String labelOf(short fieldId) {
    String result = "";
    switch (fieldId) {
    case 0:
      result = "昵称：";
      break;
    case 1:
      result = "手机：";
      break;
    case 2:
      result = "团队番号：";
      break;
    case 3:
      result = "GG号：";
      break;
    case 4:
      result = "密码：";
      break;
    }
    return result;
  }

  // 存储输入框（可修改文本框中的值）的值
  public final void commandAction(Command command, Displayable displayable) {
    // Only OK stores the text; Back leaves values unchanged. Both then drop the form and return to
    // the game canvas.
    if (command == okCommand) {
      String value = editField.getString();
      // The text is written to values[cursor], the same slot the field was filled from as long as
      // each key appears only once.
      switch (keys[cursor]) {
      case 0:
        // The nickname is converted with mode 1 and every other entry with mode 0.
        values[cursor] = Account.getInstance().convertText(value, 1);
        break;
      case 1:
        values[cursor] = Account.getInstance().convertText(value, 0);
        break;
      case 2:
        values[cursor] = Account.getInstance().convertText(value, 0);
        break;
      case 3:
        values[cursor] = Account.getInstance().convertText(value, 0);
        break;
      case 4:
        values[cursor] = Account.getInstance().convertText(value, 0);
        break;
      }
    }
    // The form is dropped on both commands, so the next open builds it anew with only its field
    // (MicroEmulator's Form keeps a stale focus after deleteAll, and the new field got no focus).
    userInfoForm = null;
    // The game canvas is shown again, so the list is repainted with the updated value.
    GameCanvas.getInstance().showScreen(GameCanvas.getInstance());
  }
}
