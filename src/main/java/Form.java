/*
 * Implements a keypad-driven list, option and table form for a small screen. Items are set up with
 * init and the setItem builders, measured and placed by layoutItems or setPosition, then drawn by
 * paint, animated by update and steered by handleEvent. Layout fills itemBounds with four ints per
 * item (x, y, width, height) plus per-item width, row and table arrays, and paint and scrollToItem
 * read them back. handleEvent never returns an action; it stores one in actionReady and
 * actionResult, and the next update call hands it out once. Fonts, scroll and option arrow
 * sprites, the blink timer, wrapFont and lastTextY are static, so every form shares them.
 * setScrollArrows must run before layout, reset, update or paint, because those read the arrow
 * pads or call methods on the arrow sprites.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Form
{
  // y position of the last single-line text drawn by any form
  public static int lastTextY = 0;
  
  // item drawn blinking
  private int markedItem = -1;
  /**
   * Marks item index 1 as the blinking item. paintItem hides it on a timer driven by animTime, and
   * update advances animTime only while index 1 is below itemCount.
   */
  public final void markActive() { markedItem = 1; }

  // fonts handed to every form on init
  private static BitmapFont defaultTitleFont;
  private static BitmapFont defaultBodyFont;
  private static BitmapFont defaultLabelFont;
  /**
   * Stores the defaults that init copies into each form through setItemFonts. A form that is
   * already initialised keeps its fonts until its next init.
   */
  public static void setFonts(BitmapFont defaultTitleFont, BitmapFont defaultBodyFont, BitmapFont defaultLabelFont)
  {
    Form.defaultTitleFont = defaultTitleFont;
    Form.defaultBodyFont = defaultBodyFont;
    Form.defaultLabelFont = defaultLabelFont;
  }

  // blink timer of the marked item
  private static int animTime;

  // scroll arrow sprites and the space they take
  private static int upArrowPad;
  private static int downArrowPad;
  private static AnimatedSprite upArrowSprite, downArrowSprite;
  /**
   * Both pads are the tallest frame over all animations plus 2 pixels; for example, frames of
   * height 7 and 9 give a pad of 11. layoutItems reserves this space above and below the content
   * when arrows are shown.
   */
  public static void setScrollArrows(AnimatedSprite upArrowSprite, AnimatedSprite downArrowSprite)
  {
    Form.upArrowSprite = upArrowSprite;
    Form.downArrowSprite = downArrowSprite;
    Form.upArrowPad = 0;
    // setAnimation is needed to read each animation's size, and the loop leaves the sprite on its
    // last animation. reset and update later put it back on animation 0.
    for (int i = 0; i < upArrowSprite.getAnimationCount(); i++)
    {
      upArrowSprite.setAnimation(i, -1, true);
      upArrowPad = Math.max(upArrowPad, upArrowSprite.getHeight() + 2);
    }
    Form.downArrowPad = 0;
    for (int i = 0; i < downArrowSprite.getAnimationCount(); i++)
    {
      downArrowSprite.setAnimation(i, -1, true);
      downArrowPad = Math.max(downArrowPad, downArrowSprite.getHeight() + 2);
    }
  }

  /**
   * scrollDir is 0 when idle, 1 when scrolling down (scrollPos grows) and 2 when scrolling up.
   * scrollPos is the pixel offset of the content window.
   */
  private int scrollDir, scrollPos;
  /**
   * Holds milliseconds not yet turned into scroll pixels, so slow frame rates do not lose scroll
   * distance.
   */
  private int scrollRemainder;
  private int totalHeight;
  private int indicatorX, upArrowY, downArrowY;
  /**
   * Links key release and update: 0 after a press, 1 once update has taken a step, and 2 when the
   * key was released before any step.
   */
  private int pendingScroll;

  // option list arrows and their padding
  private static int optionLeftPad, optionRightPad;
  private static AnimatedSprite optionLeft, optionRight;
  /**
   * Pads are the widest frame plus 2 pixels. In layout mode 100 they are taken from the content
   * width to leave room for the arrows on each side of the single visible item.
   */
  public static void setOptionArrows(AnimatedSprite optionLeft, AnimatedSprite optionRight)
  {
    optionLeftPad = 0;
    optionRightPad = 0;
    for (int i = 0; i < optionLeft.getAnimationCount(); i++)
    {
      optionLeft.setAnimation(i, -1, true);
      optionLeftPad = Math.max(optionLeftPad, optionLeft.getWidth() + 2);
    }
    for (int i = 0; i < optionRight.getAnimationCount(); i++)
    {
      optionRight.setAnimation(i, -1, true);
      optionRightPad = Math.max(optionRightPad, optionRight.getWidth() + 2);
    }
    Form.optionLeft = optionLeft;
    Form.optionRight = optionRight;
    // The measuring loops leave each sprite on its last animation, so both arrows go back to the
    // idle animation 0.
    Form.optionLeft.setAnimation(0, -1, true);
    Form.optionRight.setAnimation(0, -1, true);
  }
  
  /**
   * Layout the form contents.
   * @param width The width of the form.
   * @param height The height of the form.
   */
  public final void layoutItems(int width, int height)
  {
    // A 4-pixel border on each side. paint adds the same 4 to x and y and draws its frame in this
    // space.
    if (bordered) { width -= 8; height -= 8; }
    this.viewWidth = width; this.viewHeight = height;
    this.contentLeft = this.padX;
    this.contentWidth = width - (this.padX << 1);
    // The option list shifts the content right past the left arrow and narrows it by both arrow
    // pads.
    if (layoutMode == 100) { contentWidth -= (optionLeftPad + optionRightPad); contentLeft += optionLeftPad; }

    // layout title content
    if (hasTitle)
    {
      int imageWidth = 0, imageHeight = 0;
      if (titleImage != null) { imageWidth = titleImage.getWidth() + 8; imageHeight = titleImage.getHeight(); }
      // A title sprite overrides a title image when both are set. The extra 8 pixels separate the
      // icon from the text.
      if (titleSprite != null) { imageWidth = titleSprite.getWidth() + 8; imageHeight = titleSprite.getHeight(); }
      this.titleImageWidth = imageWidth;
      // The title bar is as tall as the font or the icon, whichever is taller, plus 8 pixels of
      // padding.
      this.titleHeight = Math.max(titleFontHeight, imageHeight) + 8;
      // An inline title spans the whole screen width; otherwise it is limited to the form's view
      // width.
      int cropRightEdge = ((titleInline) ? screenWidth : viewWidth);

      // The raw title string is turned into a single line and cleared further down, so a later
      // layout reuses titleLines.
      if (titleString != null) titleLines = new String[] {titleString};
      
      int maxWidth = 0, count = 0;
      if (titleLines != null)
      {
        for (int i = 0; i < titleLines.length; i++)
        {
          String line = titleLines[i];
          maxWidth = Math.max(maxWidth, titleFont.stringWidth(line));
        }
        // count only flags that title text exists; only the first line is used when painting.
        count = 1;
        titleString = null;
      }
      if (count != 0)
      {
        // The text width is capped at the space left beside the icon, and 8 pixels are added. For
        // example, with cropRightEdge 176, an icon column of 24 and text 200 wide: min(200,
        // 176-24-8) + 8 = 152, and the total title width becomes 176. Text that is wider scrolls
        // through the title marquee in update.
        this.titleTextWidth = Math.min(maxWidth, cropRightEdge - imageWidth - 8) + 8; imageWidth += this.titleTextWidth;
      }
      else
        this.titleTextWidth = 0;

      // Bit 1 of titleFlags centres the icon and text block inside the crop width.
      this.titleOffsetX = 0; if ((this.titleFlags & 1) != 0) this.titleOffsetX = (cropRightEdge - imageWidth) >> 1;
    }
    else this.titleHeight = 0;

    // content top and height
    int baseTop;
    if (hasTitle)
    {
      baseTop = this.titleHeight;
      if (titleInline) baseTop += padY;
    }
    else baseTop = padY;
    this.contentTop = baseTop;
    // One GameView line height is kept free at the bottom of the screen.
    int availHeight = screenHeight - lineHeight;
    int formBottom = posY + viewHeight;
    // The usable height is the smaller of the space to the form's bottom edge (less padY) and the
    // space to availHeight. contentHeight2 is the same height after reserving both scroll arrow
    // pads.
    int contentHeight = Math.min(formBottom - contentTop - padY, availHeight - contentTop);

    // content height when the scroll arrows are shown
    int contentHeight2 = Math.min(formBottom - padY - downArrowPad, availHeight) - contentTop - upArrowPad;

    // image layout/height
    int imageWidth = 0, imageHeight = 0;
    boolean forceRowLayout = false, hasStringOption = false;
    // List modes share a single icon column for every item. It is the widest and tallest item
    // image or sprite frame plus 8 pixels. Option value images and sprites add only to the height,
    // because their widths are measured per item later.
    if (layoutMode == 0 || layoutMode == 100)
    {
      // Sprites are moved through every animation so that every frame size is included.
      // paintIconsOrText later picks the frame it needs.
      for (int i = 0; i < itemCount; i++)
      {
        Image[] images;
        if ((images = this.itemImages[i]) != null)
          for (int j = 0; j < images.length; j++)
          {
            if (images[j] == null) continue;
            imageWidth = Math.max(imageWidth, images[j].getWidth() + 8);
            imageHeight = Math.max(imageHeight, images[j].getHeight() + 8);
          }
        AnimatedSprite label;
        if ((label = this.itemSprites[i]) != null)
          for (int j = 0; j < label.getAnimationCount(); j++)
          {
            label.setAnimation(j, -1, true);
            imageWidth = Math.max(imageWidth, label.getWidth() + 8);
            imageHeight = Math.max(imageHeight, label.getHeight() + 8);
          }
        // string and option items need value widths
        hasStringOption |= (itemTypes[i] == 4 || itemTypes[i] == 5);

        // An option item's value icons must fit in the shared row height.
        if (itemTypes[i] == 5)
        {
          if ((images = this.itemOptionImages[i]) != null)
            for (int j = 0; j < images.length; j++)
            {
              if (images[j] == null) continue;
              imageHeight = Math.max(imageHeight, images[j].getHeight() + 8);
            }
          label = this.itemOptionSprites[i];
          if (label != null)
            for (int j = 0; j < label.getAnimationCount(); j++)
            {
              label.setAnimation(j, -1, true);
              imageHeight = Math.max(imageHeight, label.getHeight() + 8);
            }
        }
      }
    }
    else
    if (layoutMode == 1)
      for (int i = 0; i < itemCount; i++)
      {
        // Tables (type 6) get their cell arrays only in mode 1. This loop records whether any
        // exist.
        forceRowLayout |= (itemTypes[i] == 6);
      }

    // compute layout dimensions
    this.itemBounds = new int[this.itemCount << 2];
    // itemBounds holds x, y, width and height at index i*4 through i*4+3. x stays 0 unless bit 1
    // of layoutFlags centres the item.
    this.itemIconWidths = new int[this.itemCount];
    this.itemWidths = new int[this.itemCount];
    if (layoutMode == 1) this.itemRows = new int[this.itemCount];
    if (hasStringOption)  // string options
    {
      this.itemValueWidths = new int[this.itemCount];
      this.itemSubWidths = new int[this.itemCount];
    }
    if (forceRowLayout)  // column list
    {
      this.cellColWidths = new int[this.itemCount][];
      this.cellRowHeights = new int[this.itemCount][];
      this.cellLines = new String[this.itemCount][][];
    }

    // In list modes rowHeight is the height of every non-empty row: the tallest icon, or the label
    // font plus 8, whichever is larger.
    if (layoutMode == 0 || layoutMode == 100)
    {
      // normal item
      this.rowHeight = Math.max(imageHeight, labelFontHeight + 8);
    }

    for (int i = 0; i < this.itemCount; i++)
    {
      if (this.itemTypes[i] != 6)
      {
        int iconWidth = 0, iconHeight = 0;
        if (layoutMode == 0 || layoutMode == 100)
        {
          // List modes use the shared icon column. Mode 1 uses the item's own first image or its
          // sprite, with the sprite taking precedence.
          iconWidth = imageWidth; iconHeight = imageHeight;
        }
        else
        {
          // image or icon
          if (this.itemImages[i] != null) { iconWidth = this.itemImages[i][0].getWidth() + 8; iconHeight = this.itemImages[i][0].getHeight(); }
          if (this.itemSprites[i] != null) { iconWidth = this.itemSprites[i].getWidth() + 8; iconHeight = this.itemSprites[i].getHeight(); }
        }
        this.itemIconWidths[i] = iconWidth;

        // option: item text + option text
        int usedWidth = 0;
        // An option item has a value column and a label column. The value column is the widest
        // option image or sprite frame plus 8 and goes in itemValueWidths. The label column is the
        // widest option string plus 8 and goes in itemSubWidths. Both count toward usedWidth.
        if (this.itemTypes[i] == 5)
        {
          int optionTextWidth = 0;
          Image[] images;
          if ((images = this.itemOptionImages[i]) != null)
            for (int j = 0; j < images.length; j++)
            {
              if (images[j] == null) continue;
              optionTextWidth = Math.max(optionTextWidth, images[j].getWidth() + 8);
            }
          AnimatedSprite label;
          if ((label = this.itemOptionSprites[i]) != null)
            for (int j = 0; j < label.getAnimationCount(); j++)
            {
              label.setAnimation(j, -1, true);
              optionTextWidth = Math.max(optionTextWidth, label.getWidth() + 8);
            }
          this.itemValueWidths[i] = optionTextWidth;

          int labelWidth = 0;
          if (this.itemOptions[i] != null)
          {
            for (int j = 0; j < this.itemOptions[i].length; j++)
            {
              String label2;
              if ((label2 = this.itemOptions[i][j]) == null) continue;
              labelWidth = Math.max(labelWidth, this.labelFont.stringWidth(label2));
            }
            // 8 is added only when option strings exist, so an item with only option icons has a
            // label column of 0.
            labelWidth += 8;
          }
          this.itemSubWidths[i] = labelWidth;
          usedWidth += optionTextWidth + labelWidth;
        }
        
        // icon indent of the first text rows
        int indentWidth = 0, indentRows = 0;
        if (layoutMode == 1)
        {
          // indentRows is how many text rows (of bodyFontHeight+4 pixels each) the icon covers,
          // rounded up. With an icon 20 high and bodyFontHeight 10, (19/14)+1 gives 2 rows. Those
          // rows are indented by the icon width plus 8.
          if (itemImages[i] != null) { indentWidth = itemImages[i][0].getWidth() + 8; indentRows = ((itemImages[i][0].getHeight() - 1) / (bodyFontHeight + 4)) + 1; }
          if (itemSprites[i] != null) { indentWidth = itemSprites[i].getWidth() + 8; indentRows = ((itemSprites[i].getHeight() - 1) / (bodyFontHeight + 4)) + 1; }
          this.itemRows[i] = indentRows;
        }
        if (layoutMode == 0 || layoutMode == 100) usedWidth += iconWidth;
        // A label takes precedence over preset lines and is consumed further down, so running
        // layout again reuses the lines already computed.
        String[] itemLines = this.itemLines[i];
        String itemLabel;
        if ((itemLabel = this.itemLabels[i]) != null)
        {
          if (layoutMode == 0 || layoutMode == 100)
            itemLines = new String[] {itemLabel};
          else
          {
            // Text wraps in the content width minus the 8-pixel margin and any option columns.
            int wrapWidth = this.contentWidth - 8 - usedWidth;
            // The private wrapText reads the static wrapFont and clears it afterwards, so it must
            // be set right before each call. In this branch the mode is neither 0 nor 100, so
            // bodyFont is chosen.
            wrapFont = (layoutMode == 0) ? labelFont : bodyFont;
            itemLines = wrapText(itemLabel, wrapWidth, indentWidth, indentRows, true);
          }
        }
        // layout item lines
        if (itemLines != null)
        {
          // The first indentRows lines are measured with the icon indent added, because paintText
          // draws them shifted right by that indent.
          int maxLineWidth = 0;
          for (int j = 0; j < itemLines.length; j++)
          {
            String line = itemLines[j];
            int lineWidth;
            if (layoutMode != 0 && layoutMode != 100)
              lineWidth = bodyFont.stringWidth(line);
            else
              lineWidth = labelFont.stringWidth(line);
            if (j < indentRows) lineWidth += indentWidth;
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
          }
          // Width is capped to what is left in the row. Longer list labels are cropped and
          // scrolled by the marquee when selected.
          maxLineWidth = Math.min(maxLineWidth, this.contentWidth - usedWidth - 8);
          this.itemWidths[i] = maxLineWidth + 8;
          usedWidth += this.itemWidths[i];
          // Mode 1 text needs one row of bodyFontHeight+4 per line; a list label needs one label
          // line plus 8.
          iconHeight = Math.max(iconHeight, (layoutMode != 0 && layoutMode != 100) ? (bodyFontHeight * itemLines.length + 4 * itemLines.length) : (labelFontHeight + 8));
          this.itemLabels[i] = null;
          this.itemLines[i] = itemLines;
        }
        else
        {
          // An item with neither text nor an icon gets zero height and takes no vertical space.
          if (this.itemImages[i] == null && this.itemSprites[i] == null)
            iconHeight = 0;
        }
        
        if (layoutMode == 1 && itemLines == null) usedWidth += iconWidth;
        // String and option items span the full content width, because paintItem lines up the
        // option columns against the item's right edge.
        if (itemTypes[i] == 5 || itemTypes[i] == 4) usedWidth = contentWidth;
        // Every visible row in list modes gets the shared rowHeight, so scrollToItem can count in
        // whole rows.
        if (layoutMode == 0 || layoutMode == 100)
          if (iconHeight > 0) iconHeight = rowHeight;

        this.itemBounds[(i << 2) + 2] = usedWidth;
        this.itemBounds[(i << 2) + 3] = iconHeight;

        continue;
      }

      // calculate column widths and fill table
      int itemWidth = contentWidth - 8;
      // From here the item is a table (type 6). It fills the content width less an 8-pixel margin.
      int itemHeight = 0;
      int[] widths = this.columnWidths[i];
      int cols = widths.length;
      int cells = 0;
      if (this.cellStrings[i] != null)
        cells = this.cellStrings[i].length;
      else if (this.cellImages[i] != null)
        cells = this.cellImages[i].length;
      else if (this.cellSprites[i] != null)
        cells = this.cellSprites[i].length;

      // Cells are stored row by row, cols cells per row. The number of cells comes from the first
      // of strings, images or sprites that is present.
      int rows = cells / cols;
      int[] columnWidths = new int[cols];
      int[] rowHeights = new int[rows];
      String[][] cellLines = new String[cells][];
      this.cellColWidths[i] = columnWidths;
      this.cellRowHeights[i] = rowHeights;
      this.cellLines[i] = cellLines;

      // auto width columns (-1) take their content width, the rest share what is left by percent
      int freeWidth = itemWidth;
      // Auto columns (-1) take their widest cell plus 4 pixels, and that width is subtracted from
      // freeWidth before the percentage columns share the rest.
      for (int j = 0; j < cols; j++)
      {
        if (widths[j] != -1) continue;
        // k visits column j in each row by stepping a full row at a time.
        int width2 = 0;
        for (int k = j; k < cells; k += cols)
        {
          if (this.cellStrings[i] != null && this.cellStrings[i][k] != null)
          {
            String str = this.cellStrings[i][k];
            width2 = Math.max(width2, this.bodyFont.stringWidth(str));
            // Strings in auto-width columns stay on one unwrapped line.
            cellLines[k] = new String[] {str};
          }
          if (this.cellImages[i] != null && this.cellImages[i][k] != null)
            width2 = Math.max(width2, this.cellImages[i][k].getWidth());
          if (this.cellSprites[i] != null && this.cellSprites[i][k] != null)
            width2 = Math.max(width2, this.cellSprites[i][k].getWidth());
        }
        width2 += 4;
        columnWidths[j] = width2; freeWidth -= width2;
      }
      for (int j = 0; j < cols; j++)
      {
        if (widths[j] == -1) continue;
        // For example, itemWidth 150 with one auto column 40 wide leaves 110, so two 50% columns
        // get 55 each.
        columnWidths[j] = freeWidth * widths[j] / 100;
      }
      // Whatever rounding leaves over goes to the last column, so the columns always add up to
      // itemWidth. For example, three 33% columns of 110 get 36 each, and the last one gets 2
      // more.
      int remainingWidth = itemWidth;
      for (int j = 0; j < cols; j++) remainingWidth -= columnWidths[j];
      columnWidths[cols - 1] += remainingWidth;

      // word wrap strings
      for (int j = 0, k = 0; j < rows; j++)
      {
        // calculate row height
        int rowHeight2 = 0;
        for (int l = 0; l < cols; l++, k++)
        {
          if (widths[l] != -1)
          {
            // Only percentage columns wrap their strings, in the column width less 4 pixels of
            // padding.
            int wrapWidth = columnWidths[l] - 4;
            if (this.cellStrings[i] != null && this.cellStrings[i][k] != null)
              cellLines[k] = wrapText(this.cellStrings[i][k], this.bodyFont, wrapWidth);
          }
          // A cell's height comes from its sprite, else its image, else its wrapped lines,
          // matching the order paintItem draws them in.
          if (this.cellSprites[i] != null && this.cellSprites[i][k] != null)
            rowHeight2 = Math.max(rowHeight2, this.cellSprites[i][k].getHeight());
          else
          if (this.cellImages[i] != null && this.cellImages[i][k] != null)
            rowHeight2 = Math.max(rowHeight2, this.cellImages[i][k].getHeight());
          else
          if (this.cellStrings[i] != null && this.cellStrings[i][k] != null)
            rowHeight2 = Math.max(rowHeight2, cellLines[k].length * bodyFontHeight);
        }
        // 4 pixels of cell padding are added, then the row is rounded up to a whole number of text
        // rows. With bodyFontHeight 10, two lines give 20+4 = 24, which becomes ((23/14)+1)*14 =
        // 28.
        rowHeight2 += 4;
        rowHeight2 = ((((rowHeight2 - 1) / (bodyFontHeight + 4))) + 1) * (bodyFontHeight + 4);

        rowHeights[j] = rowHeight2;
        itemHeight += rowHeight2;
      }
      // The stored width is itemWidth+8, which is the full content width.
      this.itemBounds[(i << 2) + 2] = itemWidth + 8;
      this.itemBounds[(i << 2) + 3] = itemHeight;
    }

    // Bit 1 of layoutFlags centres each item horizontally inside the content width.
    for (int i = 0; i < itemCount; i++)
    {
      // center items horizontally
      if ((layoutFlags & 1) != 0) { itemBounds[i << 2] = (contentWidth - itemBounds[(i << 2) + 2]) >> 1; }
    }

    // option list shows one item at a time
    if (layoutMode == 100)
    {
      // The option list stacks every item at y 0 with the shared row height. Only the selected one
      // is painted, and totalHeight equals one row, so there is never vertical scrolling.
      this.visibleHeight = contentHeight;
      this.totalHeight = this.rowHeight;
      for (int i = 0; i < itemCount; i++) { this.itemBounds[(i << 2) + 1] = 0; this.itemBounds[(i << 2) + 3] = this.rowHeight; }
    }
    else
    {
      // The first pass lays out without scroll arrows. If the content overflows, or autoLayout
      // allows it, a second pass reserves the arrow pads and places the arrows, and the loop then
      // ends.
      boolean loop = false;
      do
      {
        // if scroll arrows are painted, shift content down to fit inside
        if (loop)
        {
          // Starts again from baseTop, so offsets added in the first pass are not applied twice.
          this.contentTop = baseTop + upArrowPad;
          this.visibleHeight = contentHeight2;
          this.indicatorX = this.viewWidth >> 1;
          // Each arrow is centred in its pad, one pad above the content and one below it.
          this.upArrowY = this.contentTop - upArrowPad + (upArrowPad >> 1);
          this.downArrowY = this.contentTop + this.visibleHeight + (downArrowPad >> 1);
        }
        else { this.visibleHeight = contentHeight; }
        
        if (layoutMode == 1)
        {
          // Mode 1 keeps 4 pixels above and below, then trims the height to whole text rows and
          // gives half the leftover to the top. For example, 150 becomes 142; with a row pitch of
          // 14 the leftover is 2, so the top moves down 1 and the height becomes 140.
          this.contentTop += 4;
          this.visibleHeight -= 8;
          // center rows on screen
          int pad = this.visibleHeight % (bodyFontHeight + 4);
          this.contentTop += (pad >> 1);
          this.visibleHeight -= pad;
          this.visibleHeight = this.visibleHeight / (bodyFontHeight + 4) * (bodyFontHeight + 4);
        }
        int y = 0;
        // Items are stacked top to bottom in content-relative coordinates.
        for (int i = 0; i < itemCount; i++)
        {
          this.itemBounds[(i << 2) + 1] = y;
          y += this.itemBounds[(i << 2) + 3];
          // In mode 1 each item starts on a text row boundary, so lines stay aligned with the row
          // grid.
          if (layoutMode == 1 && y != 0)
            y = ((((y - 1) / (bodyFontHeight + 4))) + 1) * (bodyFontHeight + 4);
        }
        // totalHeight is the bottom of the last item. With no items it keeps its previous value.
        if (itemCount > 0)
          this.totalHeight = this.itemBounds[((itemCount - 1) << 2) + 1] + this.itemBounds[((itemCount - 1) << 2) + 3];
        
        if (loop)
          loop = false;
        else
          if (this.totalHeight > this.visibleHeight) { loop = true; }
          else
            // auto layout shows the arrows when at least three rows fit
            if (this.autoLayout)
            {
              // With autoLayout, arrow space is reserved even when everything fits, as long as at
              // least three rows still fit in the reduced height.
              if (layoutMode == 0 && (contentHeight2 / rowHeight) >= 3) loop = true;
              else
              if (layoutMode == 1 && (contentHeight2 / (bodyFontHeight + 4)) >= 3) loop = true;
            }
      } while (loop);
    }

    if (layoutMode == 0)
    {
      // visibleCount is the number of whole rows in view. When scrolling is needed, the leftover
      // pixels are split above and below.
      this.visibleCount = visibleHeight / rowHeight;
      // center rows on screen
      if (visibleHeight < totalHeight) this.contentTop += (visibleHeight - visibleCount * rowHeight) >> 1;
    }

    // Net effect on the selection: a selectable item stays selected. A non-selectable one moves to
    // the nearest selectable item before it, wrapping around. -1 becomes the first selectable
    // item, or stays -1 when there is none.
    if (this.selectedItem == -1) this.selectedItem = findNextVisible(-1);
    this.selectedItem = findNextVisible(selectedItem);
    if (this.selectedItem != -1) this.selectedItem = findPrevVisible(selectedItem);
    
    // focus selected item
    this.scrollPos = 0;
    if (this.selectedItem != -1) scrollToItem(selectedItem);
  }

  /**
   * Layout the form contents and place the form.
   * @param x The left x-coordinate of the form.
   * @param y The top y-coordinate of the form.
   * @param width The width of the form.
   * @param height The height of the form.
   */
  public final void setPosition(int x, int y, int width, int height)
  {
    layoutItems(width, height);
    // The stored position is used by paint(Graphics).
    this.posX = x; this.posY = y;
  }

  public final void reset()
  {
    // Refreshes the soft key labels and focus state, stops any key-held scrolling, restarts the
    // title marquee timer and puts both scroll arrows back on their idle animation.
    onFocusChanged();
    scrollDir = 0; titleTimerSaved = 0;
    upArrowSprite.setAnimation(0, -1, true);
    downArrowSprite.setAnimation(0, -1, true);
  }
  
  /**
   * Update animation values.
   * @param delta The time since the last update.
   * @return An int array holding the pending action, or null if there
   * is none. Index 0 is 1 for an item action, with the item's action id
   * in index 1, or 0 for a soft key action, with the key code in index 1.
   */
  public final int[] update(int delta)
  {
    // scroll animation (column layout)
    if (scrollDir != 0 && totalHeight > visibleHeight)
    {
      // Scrolls one text row (bodyFontHeight+4) per 300 ms and keeps the rest of the time. With a
      // pitch of 14 and delta 50, the step is 50*14/300 = 2 pixels, and 50-2*300/14 = 8 ms carries
      // over.
      scrollRemainder += delta;
      int step = scrollRemainder * (bodyFontHeight + 4) / 300;
      scrollRemainder -= step * 300 / (bodyFontHeight + 4);
      if (scrollDir == 2) scrollPos -= step;
      else if (scrollDir == 1) scrollPos += step;
      // If the key was released before any step, this step is the last one, so a short tap still
      // moves the view. Otherwise pendingScroll becomes 1, so the release handler stops scrolling
      // directly.
      if (pendingScroll == 2) scrollDir = 0;
      else pendingScroll = 1;
      // The position is clamped to the range 0 to totalHeight-visibleHeight.
      scrollPos = Math.max(scrollPos, 0);
      scrollPos = Math.min(scrollPos, totalHeight - visibleHeight);
    }

    // animate text scrolling & icons
    if (hasTitle)
    {
      if (this.titleSprite != null) this.titleSprite.update(delta);
      String[] lines = null; if (titleLines != null) lines = titleLines;
      if (lines != null)
      {
        // advanceMarquee works on the shared marquee fields, so the title's state is loaded into
        // them and saved back afterwards. This keeps the title and the selected item scrolling
        // independently.
        this.marqueeTimer = this.titleTimerSaved; this.marqueeOffset = this.titleOffsetXSaved; this.marqueeDir = this.titleOffsetDirSaved;
        advanceMarquee(delta, this.titleFont.stringWidth(lines[0]), this.titleTextWidth - 8);
        this.titleOffsetXSaved = this.marqueeOffset; this.titleOffsetDirSaved = this.marqueeDir; this.titleTimerSaved = this.marqueeTimer;
      }
    }
    for (int i = 0; i < itemCount; i++)
    {
      if (itemSprites[i] != null) if (this.itemSprites[i] != null) { this.itemSprites[i].update(delta); }
      if (this.itemOptionSprites != null) if (this.itemOptionSprites[i] != null) this.itemOptionSprites[i].update(delta);
      if (this.cellSprites != null) if (this.cellSprites[i] != null) for (int j = 0; j < this.cellSprites[i].length; j++) { AnimatedSprite text; if ((text = this.cellSprites[i][j]) != null) text.update(delta); }

      // animate text scrolling (selected item only)
      if (i == this.selectedItem && this.itemLines[i] != null)
      {
        // Only the selected item's first line scrolls. Its state is reset whenever the selection
        // changes in scrollToItem or on focus change.
        this.marqueeTimer = this.textScrollTimer;
        String[] lines = null; if ((lines = this.itemLines[i]) != null)
        {
          this.marqueeOffset = this.textScrollX; this.marqueeDir = this.textScrollDir;
          advanceMarquee(delta, this.labelFont.stringWidth(lines[0]), this.itemWidths[i] - 8);
          this.textScrollX = this.marqueeOffset; this.textScrollDir = this.marqueeDir;
        }
        this.textScrollTimer = this.marqueeTimer;
      }
      // animTime drives the blink in paintItem and only advances while the marked index is a real
      // item.
      if (i == markedItem)
        animTime += delta;
    }
    upArrowSprite.update(delta);
    downArrowSprite.update(delta);

    // arrows follow the scroll direction in column layout
    if (layoutMode == 1)
    {
      // In mode 1 each arrow shows animation 2 while scrolling in its direction, and 0 otherwise.
      int animIndex = 0; if (scrollDir == 2) animIndex = 2;
      if (animIndex != upArrowSprite.getAnimation()) upArrowSprite.setAnimation(animIndex, -1, true);
      animIndex = 0; if (scrollDir == 1) animIndex = 2;
      if (animIndex != downArrowSprite.getAnimation()) downArrowSprite.setAnimation(animIndex, -1, true);
    }
    else
    {
      // In other modes the press animation 1 started by handleEvent returns to idle once it
      // finishes.
      if (upArrowSprite.isFinished()) upArrowSprite.setAnimation(0, -1, true);
      if (downArrowSprite.isFinished()) downArrowSprite.setAnimation(0, -1, true);
    }

    // Option arrows play their press animation and then return to idle.
    if (layoutMode == 100 && optionLeft != null)
    {
      optionLeft.update(delta); if (optionLeft.isFinished()) optionLeft.setAnimation(0, -1, true);
      optionRight.update(delta); if (optionRight.isFinished()) optionRight.setAnimation(0, -1, true);
    }
    // A pending action is returned exactly once. Until then handleEvent ignores input.
    if (actionReady) { actionReady = false; return actionResult; }
    return null;
  }

  /**
   * Public entry for wrapping with a given font and no icon indent. It sets the static wrapFont
   * that the private overload needs.
   */
  public static String[] wrapText(String text, BitmapFont font, int width)
  {
    wrapFont = font;
    return wrapText(text, width, 0, 0, true);
  }
  
  /**
   * Paint the form.
   * @param g The Graphics to paint to.
   * @param x The top-left x-coordinate of the form.
   * @param y The top-left y-coordinate of the form.
   */
  public final void paint(Graphics g, int x, int y)
  {
    // form offset
    if (bordered) { x += 4; y += 4; }
    // The caller's clip is saved; it is used for the scroll arrows and restored at the end.
    int _cx = g.getClipX(), _cy = g.getClipY(), _cw = g.getClipWidth(), _ch = g.getClipHeight();

    // title area (2) and body area (1)
    int cx2 = 0, cy2 = 0, cw2 = 0, ch2 = 0;
    // Area 1 is the body and area 2 the title. An inline title sits at the screen origin and spans
    // the full screen width.
    int cx1 = x, cy1 = y, cw1 = this.viewWidth, ch1 = this.viewHeight;
    if (hasTitle)
    {
      if (titleInline)
      {
        cx2 = 0; cy2 = 0; cw2 = this.screenWidth;
      }
      else
      {
        cx2 = x; cy2 = y; cw2 = this.viewWidth;
      }
      ch2 = titleHeight;
    }
    // draw form background
    if (hasTitle && gradientPanel) { g.setClip(cx2, cy2, cw2, ch2); fillGradient(g, cx2, cy2, cw2, ch2, gradientFrom, gradientTo, 2); cy1 += ch2; ch1 -= ch2; }
    // When a gradient title panel is drawn, the body area starts below it. The body is filled in
    // bands 3 pixels high.
    if (hasBackground) { g.setClip(cx1, cy1, cw1, ch1); fillGradient(g, cx1, cy1, cw1, ch1, panelColorA, panelColorB, 3); }
    if (bordered)
    {
      // For a title inside the form, the title area is added back so the frame encloses it, then
      // the area grows by the 4-pixel border added at the top of paint.
      if (!titleInline && gradientPanel) { cy1 -= ch2; ch1 += ch2; }
      cx1 -= 4; cy1 -= 4; cw1 += 8; ch1 += 8;
      int bx = g.getClipX(), by = g.getClipY(), bw = g.getClipWidth(), bh = g.getClipHeight();
      g.setClip(cx1, cy1, cw1, ch1);
      // Three outline rectangles at insets 0, 1 and 3 plus one at inset 2 in panelColorA fill the
      // 4-pixel border.
      g.setColor(255);
      g.drawRect(cx1 + 0, cy1 + 0, cw1 - 1, ch1 - 1);
      g.drawRect(cx1 + 1, cy1 + 1, cw1 - 3, ch1 - 3);
      g.drawRect(cx1 + 3, cy1 + 3, cw1 - 7, ch1 - 7);
      g.setColor(panelColorA); g.drawRect(cx1 + 2, cy1 + 2, cw1 - 5, ch1 - 5);
      g.setClip(bx, by, bw, bh);
    }

    // draw title
    int y2 = y;
    // The title is clipped to its bar. The icon goes in the first titleImageWidth pixels and the
    // text directly after them.
    if (hasTitle) { cx2 = cx2 + titleOffsetX; g.setClip(cx2, cy2, cw2, titleHeight); paintIconsOrText(g, -2, cx2, cy2, this.titleImageWidth, ch2); paintText(g, -2, cx2 + this.titleImageWidth, cy2, this.titleTextWidth, ch2); y2 += titleHeight; }

    // clip to the body
    g.setClip(x, y2, viewWidth, viewHeight - titleHeight);
    // center on small number of elements
    if ((layoutFlags & 2) != 0 && totalHeight < visibleHeight) y += (visibleHeight - totalHeight) >> 1;
    // paint items
    int bx1, by1, w1, h1;
    // In list mode itemBounds y values are relative to the content, so scrollPos is subtracted
    // first. Rows that are not fully inside the visible height are skipped rather than cut off.
    if (layoutMode == 0)
    {
      for (int i = 0; i < itemCount; i++)
      {
        bx1 = x + contentLeft + this.itemBounds[(i << 2)];
        by1 = this.itemBounds[(i << 2) + 1] - scrollPos;
        w1 = this.itemBounds[(i << 2) + 2];
        h1 = this.itemBounds[(i << 2) + 3];
        if (by1 < 0 || (by1 + h1) > visibleHeight) continue;
        // The item is converted to screen coordinates only after the visibility check.
        by1 += y + contentTop;
        g.setClip(x + contentLeft, y + contentTop, contentWidth, visibleHeight);
        paintItem(g, i, bx1, by1, w1, h1, x);
      }
    }
    else
    if (layoutMode == 1)
    {
      for (int i = 0; i < itemCount; i++)
      {
        bx1 = contentLeft + this.itemBounds[(i << 2)];
        by1 = contentTop + this.itemBounds[(i << 2) + 1] - scrollPos;
        w1 = this.itemBounds[(i << 2) + 2];
        h1 = this.itemBounds[(i << 2) + 3];
        // In mode 1 items that are partly visible are still drawn, clipped to the content
        // rectangle, so long text can scroll by pixels.
        if ((by1 + h1) < contentTop || by1 >= (contentTop + visibleHeight)) continue;
        g.setClip(x + contentLeft, y + contentTop, contentWidth, visibleHeight);
        paintItem(g, i, x + bx1, y + by1, w1, h1, x);
      }
    }
    else
    if (layoutMode == 100)
    {
      // The option list paints only the selected item, with the option arrows centred in their
      // pads and in the middle of the row vertically.
      int i = selectedItem;
      if (i != -1)
      {
        bx1 = x + contentLeft + this.itemBounds[(i << 2)];
        by1 = this.itemBounds[(i << 2) + 1];
        w1 = this.itemBounds[(i << 2) + 2];
        h1 = this.itemBounds[(i << 2) + 3];
        by1 += y + contentTop;
        g.setClip(x + contentLeft, y + contentTop, contentWidth, visibleHeight);
        paintItem(g, i, bx1, by1, w1, h1, x);

        // The clip is widened to include both arrow pads, which lie outside the content width.
        g.setClip(x + contentLeft - optionLeftPad, y + contentTop, contentWidth + optionLeftPad + optionRightPad, visibleHeight);
        int centerLeft = x + contentLeft - optionLeftPad + (optionLeftPad >> 1);
        int centerRight = x + contentLeft + contentWidth + (optionRightPad >> 1);
        by1 += h1 >> 1;
        int xx, yy;
        xx = centerLeft - (optionLeft.getWidth() >> 1); yy = by1 - (optionLeft.getHeight() >> 1);
        optionLeft.paint(g, xx + optionLeft.getOffsetX(), yy + optionLeft.getOffsetY());
        xx = centerRight - (optionRight.getWidth() >> 1); yy = by1 - (optionRight.getHeight() >> 1);
        optionRight.paint(g, xx + optionRight.getOffsetX(), yy + optionRight.getOffsetY());
      }
    }

    // paint scroll position indicators
    boolean upArrow = scrollPos > 0;
    // An arrow shows when content lies beyond that edge, and also while its press animation 1 is
    // running.
    boolean downArrow = (scrollPos + visibleHeight) < totalHeight;
    // arrows also show while their press animation runs
    upArrow |= (upArrowSprite.getAnimation() == 1);
    downArrow |= (downArrowSprite.getAnimation() == 1);
    if (upArrow)
    {
      int nx = x + indicatorX, ny = y + upArrowY;
      nx -= upArrowSprite.getWidth() >> 1; ny -= upArrowSprite.getHeight() >> 1;
      // Arrows sit outside the content clip, so the caller's clip is put back first.
      g.setClip(_cx, _cy, _cw, _ch);
      upArrowSprite.paint(g, nx + upArrowSprite.getOffsetX(), ny + upArrowSprite.getOffsetY());
    }
    if (downArrow)
    {
      int nx = x + indicatorX, ny = y + downArrowY;
      nx -= downArrowSprite.getWidth() >> 1; ny -= downArrowSprite.getHeight() >> 1;
      g.setClip(_cx, _cy, _cw, _ch);
      downArrowSprite.paint(g, nx + downArrowSprite.getOffsetX(), ny + downArrowSprite.getOffsetY());
    }

    // reset clipping region
    g.setClip(_cx, _cy, _cw, _ch);
  }

  /**
   * Paint the form at its existing position.
   * @param g The Graphics to paint to.
   */
  public final void paint(Graphics g)
  {
    paint(g, posX, posY);
  }

  /**
   * Handle an input event.
   * @param keyCode The key code.
   * @param eventType The event type (0 pressed, 1 released, 3 soft key).
   */
  public final void handleEvent(int keyCode, int eventType)
  {
    // action -1 means no event. While an action waits for update, all input is dropped.
    int action = -1;
    if (!actionReady)
    {
      switch (eventType)
      {
        case 0:
        {
          // Mapped keys are compared as characters: '2' up, '4' left, '5' fire, '6' right, '8'
          // down.
          int key = GameView.mapKey(keyCode);
          // option index ('4' previous, '6' next)
          if (layoutMode == 0 && selectedItem != -1 && (itemTypes[selectedItem] == 4 || itemTypes[selectedItem] == 5) && itemStates[selectedItem] != 1)
          {
            // Only enabled string or option items react to left and right. State 1 blocks them.
            int oldIndex = itemIndex[selectedItem];
            if (key == 52) itemIndex[selectedItem]--;
            else
              if (key == 54) itemIndex[selectedItem]++;
            // Adding the count before the modulo wraps -1 to the last value. With 3 values, index
            // 0 minus 1 gives (-1+3)%3 = 2.
            itemIndex[selectedItem] = (itemIndex[selectedItem] + itemCounts[selectedItem]) % itemCounts[selectedItem];
            // An action is raised only when the value really changed.
            if (itemIndex[selectedItem] != oldIndex) action = 1;
          }

          if (key == 53)
          {
            if (layoutMode == 0)
            {
              if (selectedItem != -1 && itemStates[selectedItem] != 1)
              {
                // Fire triggers a plain item (type 0), or moves a string or option item to its
                // next value.
                if (itemTypes[selectedItem] == 0) action = 1;
                else
                if (itemTypes[selectedItem] == 5 || itemTypes[selectedItem] == 4)
                {
                  // cycle option values
                  itemIndex[selectedItem] = (itemIndex[selectedItem] + 1) % itemCounts[selectedItem];
                  action = 1;
                }
              }
            }
            else
            {
              // Outside list mode, fire acts as soft key 0 and is reported as a soft key action
              // with that key's code.
              action = 0;
              keyCode = softKeys[0];
            }
          }
          else
            if (key == 50)
            {
              // Up in list mode moves to the previous selectable item, wrapping around. Mode 1
              // instead starts continuous scrolling until the key is released.
              if (layoutMode == 0)
              {
                // select previous item (scroll if needed)
                int previousItem = findPrevVisible(selectedItem);
                if (previousItem != -1)
                {
                  scrollToItem(previousItem);
                  // The up arrow plays its press animation once, and only while content remains
                  // above.
                  boolean showUpArrow = scrollPos > 0;
                  if (showUpArrow) upArrowSprite.setAnimation(1, 1, true);
                  onFocusChanged();
                }
              }
              else
              if (layoutMode == 1) { scrollDir = 2; pendingScroll = 0; }
            }
            else
              if (key == 56)
              {
                // Down mirrors up: next selectable item in list mode, continuous downward
                // scrolling in mode 1.
                if (layoutMode == 0)
                {
                  // select next item (scroll if needed)
                  int nextItem = findNextVisible(selectedItem);
                  if (nextItem != -1)
                  {
                    scrollToItem(nextItem);
                    boolean showDownArrow = (scrollPos + visibleHeight) < totalHeight;
                    if (showDownArrow) downArrowSprite.setAnimation(1, 1, true);
                    onFocusChanged();
                  }
                }
                else
                if (layoutMode == 1) { scrollDir = 1; pendingScroll = 0; }
              }
          // In the option list, left and right change which item is shown, and the arrow animates
          // even when no other item is selectable.
          if (layoutMode == 100)
          {
            if (key == 52)
            {
              int previousItem = findPrevVisible(selectedItem);
              if (previousItem != -1) { scrollToItem(previousItem); onFocusChanged(); }
              optionLeft.setAnimation(1, 1, true);
            }
            else
              if (key == 54)
              {
                int nextItem = findNextVisible(selectedItem);
                if (nextItem != -1) { scrollToItem(nextItem); onFocusChanged(); }
                optionRight.setAnimation(1, 1, true);
              }
          }
        }
        break;
        case 1:
        {
          // On release, scrolling stops at once if update already took a step. Otherwise update
          // takes one step and then stops.
          if (pendingScroll == 1) scrollDir = 0;
          else pendingScroll = 2;
        }
        break;
        case 3:
        {
          // In list mode soft key 1 reports a soft key action. Soft key 0 on an enabled item
          // reports the item's action and first moves a string or option item to its next value.
          // In other modes any soft key is reported as a soft key action.
          if (layoutMode == 0)
          {
            if (keyCode == softKeys[1]) action = 0;
            if (selectedItem != -1 && itemStates[selectedItem] != 1 && keyCode == softKeys[0])
            {
              if (itemTypes[selectedItem] == 4 || itemTypes[selectedItem] == 5) itemIndex[selectedItem] = (itemIndex[selectedItem] + 1) % itemCounts[selectedItem];
              action = 1;
            }
            break;
          }
          action = 0;
        }
        break;
        default:
          break;
      }
    }

    // if a new event is available
    if (action != -1)
    {
      actionReady = true;
      actionResult[0] = action;
      // An item action sets Layout.highlightBounce to 500, which drives the highlight bounce in
      // paintItem, and reports the item's action id. A soft key action reports the key code
      // instead.
      if (action == 1) { Layout.highlightBounce = 500; actionResult[1] = itemActions[selectedItem]; }
      else
        actionResult[1] = keyCode;
    }
  }

  /**
   * Gets the currently selected item.
   *
   * @return The index of the selected item.
   */
  public final int getSelected() { return selectedItem; }

  /**
   * Select the item and scroll it into view (if possible).
   */
  public final void scrollToItem(int index)
  {
    // Selects the first selectable item at or after index, wrapping around. Nothing else changes
    // when no item is selectable.
    selectedItem = findNextVisible(index - 1);
    if (selectedItem == -1) return;
    this.textScrollTimer = 0; this.textScrollX = 0; this.textScrollDir = 0;
    if (totalHeight > visibleHeight)
    {
      // The window moves in whole rows and keeps the target row near the middle. With visibleCount
      // 4 and target row 10, any top row from 8 to 9 is kept, and other values are pulled into
      // that range. With visibleCount 5 the top always becomes row 8.
      int from = scrollPos / rowHeight;
      int upperBound = totalHeight / rowHeight;
      int to = itemBounds[(index << 2) + 1] / rowHeight;
      from = Math.min(Math.max(from, to - (visibleCount >> 1)), to - ((visibleCount - 1) >> 1));
      // clip visible range
      from = Math.max(from, 0); from = Math.min(from, upperBound - visibleCount);
      // The top row is clamped so the window never starts above row 0 or runs past the last full
      // row.
      scrollPos = from * rowHeight;
    }
    else
      this.scrollPos = 0;
    // reset scrolled text
    this.textScrollDir = this.textScrollX = 0;
  }
  
  /**
   * A non-zero state draws the disabled frame 2. State 1 also blocks actions and hides the soft
   * key 0 label.
   */
  public final void setItemState(int index, int state) { itemStates[index] = state; }
  
  /**
   * Set the selected index of an option item.
   */
  public final void setOptionIndex(int index, int selected) { itemIndex[index] = selected; }

  /**
   * Get the selected index of an option item.
   */
  public final int getOptionIndex(int index) { return itemIndex[index]; }

  /**
   * Fills in horizontal bands granularity rows tall. Each band's color is interpolated per channel
   * at i/(h-1), so the last band reaches bottomColor.
   */
  private static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int granularity)
  {
    if (topColor != bottomColor)
    {
      int srcRa = (topColor >> 16) & 0xFF;
      int srcGa = (topColor >> 8) & 0xFF;
      int srcBa = (topColor) & 0xFF;
      int stepRa = ((bottomColor >> 16) & 0xFF) - srcRa;
      int stepGa = ((bottomColor >> 8) & 0xFF) - srcGa;
      int stepBa = ((bottomColor) & 0xFF) - srcBa;
      // For example, h 4 with granularity 3 gives a band at i 0 in topColor, then a final band at
      // i 3 that is cut to 1 row in bottomColor.
      for (int i = 0; i < h; i += granularity)
      {
        if ((i + granularity) > h) granularity = h - i;
        g.setColor(srcRa + i * stepRa / (h - 1), srcGa + i * stepGa / (h - 1), srcBa + i * stepBa / (h - 1));
        g.fillRect(x, y + i, w, granularity);
      }
    }
    else
    {
      g.setColor(topColor);
      g.fillRect(x, y, w, h);
    }
  }
  
  // moves the marquee offset back and forth over the overflowing text
  private void advanceMarquee(int delta, int textWidth, int containerWidth)
  {
    int stringWidth;
    // Text that fits resets the offset and stops the marquee.
    if ((stringWidth = textWidth - containerWidth) <= 0) { marqueeOffset = 0; return; }
    // The offset travels from -25 to overflow+25, one pixel per 40 ms, and turns around at each
    // end. paintText ignores negative offsets and caps at the overflow, so the text pauses for
    // about 1 second at each end. Text 150 wide in a 100-pixel box moves between -25 and 75.
    stringWidth += 25;
    for (marqueeTimer -= delta; marqueeTimer < 0; marqueeTimer += 40)
    {
      if (marqueeDir == 1) { marqueeOffset++; }
      else { marqueeOffset--; }
      if (marqueeOffset > stringWidth)
      {
        marqueeOffset = stringWidth;
        marqueeDir = 0;
      }
      else
      {
        if (marqueeOffset < -25)
        {
          marqueeOffset = -25;
          marqueeDir = 1;
        }
      }
    }
  }
  
  private void paintItem(Graphics g, int i, int x, int y, int w, int h, int xOffset)
  {
    // indent items that are not selected
    if (i != selectedItem && (layoutFlags & 1) == 0 && layoutMode != 1)
      x += 4;
    // Items that are not selected move 4 pixels right when not centred, except in mode 1, so the
    // selected row stands out.
    int textAreaWidth = this.itemWidths[i]; int textOffset = this.itemIconWidths[i];
    // In mode 1 paintText applies the icon indent itself, so text starts at the item's left edge
    // when lines exist.
    if (layoutMode == 1) if (textAreaWidth > 0) textOffset = 0;

    // highlight selected item
    if (i == selectedItem)
      if (layoutMode == 0)
      {
        g.setColor(highlightColor);
        // The highlight bar spans the full content width. Its vertical offset is a few pixels
        // derived from MathUtil.sin of Layout.highlightBounce, which is set to 250 on focus change
        // and 500 on an item action.
        g.fillRect(xOffset + contentLeft, y + (MathUtil.sin(Layout.highlightBounce << 3) * 3 >> 12), contentWidth, h);
      }

    if (this.itemTypes[i] == 6)
    {
      // table rendering
      int[] cols = cellColWidths[i];
      int[] rows = cellRowHeights[i];
      int[] alignment = columnAlign[i];
      int columns = cols.length;
      int rowCount = rows.length;
      g.setColor(0);
      int cellY = y;
      // paint table elements
      for (int j = 0, k = 0; j < rowCount; j++)
      {
        // The inner cell area leaves out 4 pixels of padding on the width and the height.
        int cellHeight = rows[j] - 4;
        int cellX = x + 4;
        for (int l = 0; l < columns; l++, k++)
        {
          int cellWidth = cols[l] - 4;
          int alignment2 = alignment[l]; int x2 = cellX + 2, y2 = cellY;
          // bit 1 centers, bit 4 right-aligns, bit 2 centers vertically, bit 8 bottom-aligns
          if (this.cellSprites[i] != null && this.cellSprites[i][k] != null)
          {
            AnimatedSprite text = this.cellSprites[i][k];
            if ((alignment2 & 1) != 0) x2 += (cellWidth - text.getWidth()) >> 1; else if ((alignment2 & 4) != 0) x2 += cellWidth - text.getWidth();
            if ((alignment2 & 2) != 0) y2 += (cellHeight - text.getHeight()) >> 1; else if ((alignment2 & 8) != 0) y2 += cellHeight - text.getHeight();
            text.paint(g, x2 + text.getOffsetX(), y2 + text.getOffsetY());
          }
          else
          if (this.cellImages[i] != null && this.cellImages[i][k] != null)
          {
            Image image = this.cellImages[i][k];
            if ((alignment2 & 1) != 0) x2 += (cellWidth - image.getWidth()) >> 1; else if ((alignment2 & 4) != 0) x2 += cellWidth - image.getWidth();
            if ((alignment2 & 2) != 0) y2 += (cellHeight - image.getHeight()) >> 1; else if ((alignment2 & 8) != 0) y2 += cellHeight - image.getHeight();
            // Anchor 20 is Graphics.TOP|LEFT, so x2 and y2 are the image's top-left corner.
            g.drawImage(image, x2, y2, 20);
          }
          else
          if (this.cellLines[i] != null && this.cellLines[i][k] != null)
          {
            String[] lines = this.cellLines[i][k];
            int totalHeight = lines.length * bodyFontHeight;
            if ((alignment2 & 2) != 0) y2 += (cellHeight - totalHeight) >> 1; else if ((alignment2 & 8) != 0) y2 += cellHeight - totalHeight;
            for (String line : lines)
            {
              int lineX = x2;
              // Line widths are measured only when bit 1 or bit 4 asks for horizontal alignment.
              if ((alignment2 & 5) != 0)
              {
                int lineWidth = bodyFont.stringWidth(line);
                if ((alignment2 & 1) != 0) lineX += (cellWidth - lineWidth) >> 1; else if ((alignment2 & 4) != 0) lineX += cellWidth - lineWidth;
              }
              bodyFont.drawString(g, line, lineX, y2, 20);
              y2 += bodyFontHeight;
            }
          }
          cellX += cols[l];
        }
        cellY += rows[j];
      }
      return;
    }

    // the marked item blinks
    int id;
    // In each 3500 ms cycle the marked item is hidden for 200 of every 500 ms during the first
    // 1500 ms, then stays visible for 2000 ms.
    boolean state = (id = animTime % 3500) >= 1500 || id % 500 < 300;
    if (markedItem != i || state)
    {
      // image, text
      paintIconsOrText(g, i, x, y, itemIconWidths[i], h);
      paintText(g, i, x + textOffset, y, textAreaWidth, h);
    }

    // option element (settings)
    if (this.itemTypes[i] == 5)
    {
      // draw currently selected element in list
      int bcw = itemSubWidths[i];
      // Option columns are lined up against the item's right edge: first the value image or
      // sprite, centred in textWidth, then the option string. With w 164, label column 50 and
      // value column 24, el is x+90.
      int textWidth = itemValueWidths[i];
      // option | label
      int el = x + w - bcw - textWidth;
      int element = itemIndex[i];
      Image image;
      if (this.itemOptionImages[i] != null && (image = itemOptionImages[i][element]) != null)
      {
        // Anchor 3 is HCENTER|VCENTER, so the value image is centred in its column and in the row.
        g.drawImage(image, el + (textWidth >> 1), y + (h >> 1), 3);
      }
      if (this.itemOptionSprites[i] != null)
      {
        AnimatedSprite text = this.itemOptionSprites[i];
        // The option sprite shows one animation per option value, chosen by the current index.
        if (element != text.getAnimation()) text.setAnimation(element, -1, true);
        text.paint(g, el + text.getOffsetX() + ((textWidth - text.getWidth()) >> 1), y + text.getOffsetY() + ((h - text.getHeight()) >> 1));
      }
      String string;
      if (this.itemOptions[i] != null && (string = this.itemOptions[i][element]) != null)
      {
        int textX = el + textWidth, textY;
        textY = y + ((h - this.labelFontHeight) >> 1);
        labelFont.drawString(g, string, textX, textY, 20);
      }
    }
  }

  private void paintIconsOrText(Graphics g, int i, int x, int y, int w, int h)
  {
    boolean isTitle = i == -2;

    // frame: 0 normal, 1 selected, 2 disabled, 3 option at index 0
    int element;
    // Frame index: 0 normal, 1 selected, 2 non-zero state, 3 string or option item on value 0,
    // which overrides the others. The title and mode 1 always use frame 0.
    if (isTitle || layoutMode == 1) element = 0;
    else
    {
      if (this.itemStates[i] == 0)
        element = (selectedItem == i) ? 1 : 0;
      else
        element = 2;
      if ((this.itemTypes[i] == 5 || this.itemTypes[i] == 4) && this.itemIndex[i] == 0)
        element = 3;
    }
    
    // item image
    Image image = null;
    if (isTitle) image = titleImage;
    else
    {
      if (this.itemImages[i] != null) image = this.itemImages[i][element];
    }
    if (image != null)
    {
      // Icons are centred horizontally in the icon column. In list modes and the title they are
      // also centred vertically.
      int bcx = x + ((w - image.getWidth()) >> 1), bcy = y;
      if (isTitle || layoutMode == 0 || layoutMode == 100) bcy += (h - image.getHeight()) >> 1;
      else
      {
        // vcenter against the indented rows
        if (this.itemLines[i] != null) if (this.itemLines[i].length > this.itemRows[i])
          {
            // In mode 1, when the text runs past the indented rows, the icon is centred on those
            // rows. Two rows at pitch 14 give a height of 24, so an icon 20 high moves down 2.
            // Otherwise the icon stays top-aligned.
            int textHeight = this.itemRows[i] * (this.bodyFontHeight + 4) - 4;
            if (image.getHeight() > textHeight) textHeight += 4;
            bcy += (textHeight - image.getHeight()) >> 1;
          }
      }
      g.drawImage(image, bcx, bcy, 20);
    }

    // item sprite
    AnimatedSprite text = null;
    if (isTitle) text = this.titleSprite;
    else
    {
      text = this.itemSprites[i];
    }
    if (text != null)
    {
      // Switches the sprite's animation only when the frame changes, so a running animation is not
      // restarted every paint.
      if (element != text.getAnimation()) text.setAnimation(element, -1, true);
      int bcx = x + ((w - text.getWidth()) >> 1), bcy = y;
      if (isTitle || layoutMode == 0 || layoutMode == 100) bcy += (h - text.getHeight()) >> 1;
      else
      {
        if (this.itemLines[i] != null) if (this.itemLines[i].length > this.itemRows[i])
          {
            // vcenter against the indented rows
            int textHeight = this.itemRows[i] * (this.bodyFontHeight + 4) - 4;
            if (text.getHeight() > textHeight) textHeight += 4;
            bcy += (textHeight - text.getHeight()) >> 1;
          }
      }
      text.paint(g, bcx + text.getOffsetX(), bcy + text.getOffsetY());
    }
  }

  /**
   * Paints the text of an item or of the title.
   * @param g The graphics.
   * @param i Item the text belongs to, -2 for the title.
   * @param x The left of the text area.
   * @param y The top of the text area.
   * @param w The width of the text area.
   * @param h The height of the text area.
   */
  private void paintText(Graphics g, int i, int x, int y, int w, int h)
  {
    String[] lines = null;
    if (i == -2) lines = this.titleLines; else lines = this.itemLines[i];
    if (lines == null) return;
    
    // Text keeps a 4-pixel left margin inside its area.
    x += 4;
    int lineHeight; BitmapFont font;
    boolean isTitle = i == -2;
    if (isTitle) { lineHeight = this.titleFontHeight; font = this.titleFont; }
    else if (layoutMode != 0 && layoutMode != 100) { lineHeight = this.bodyFontHeight; font = this.bodyFont; }
    else { lineHeight = this.labelFontHeight; font = this.labelFont; }
    // render column lines
    if (!isTitle && layoutMode == 1)
    {
      // Only lines that cross the current clip are drawn. minIndex is the first row at or below
      // the clip top, and maxIndex rounds the remaining clip height up to whole rows.
      int ty = lineHeight + 4, by = y;
      int vCorner = g.getClipY(), vHeight = g.getClipHeight();
      int minIndex = 0, maxIndex = 0;
      if (by < vCorner) minIndex = (vCorner - by) / ty;
      maxIndex = minIndex + (((maxIndex = vCorner + vHeight - (by + minIndex * ty)) != 0) ? ((maxIndex - 1) / ty + 1) : 0);
      maxIndex = Math.min(maxIndex, this.itemLines[i].length);
      int indentWidth = 0, indentRows = 0;
      if (layoutMode == 1) { indentWidth = this.itemIconWidths[i]; indentRows = this.itemRows[i]; }
      for (int j = minIndex; j < maxIndex; j++)
      {
        String string = this.itemLines[i][j];
        int x2 = x, y2 = by + ty * j;
        if (j < indentRows) x2 += indentWidth;
        else
        {
          // Centring applies only to rows below the icon. The -4 cancels the left margin added
          // above.
          if ((layoutFlags & 1) != 0)
            x2 += ((w - font.stringWidth(string)) >> 1) - 4;
        }
        font.drawString(g, string, x2, y2, 20);
      }
      return;
    }

    // Single-line text is centred vertically in the row, and that y is published in the static
    // lastTextY.
    int cy = y + ((h - lineHeight) >> 1);
    lastTextY = cy;
    int width;
    // The text fits when it is no wider than the area less its 8-pixel right margin.
    boolean stringFits = (width = font.stringWidth(lines[0])) <= w - 8;
    // crop the string overflow to the margins
    int _cx = g.getClipX(), _cy = g.getClipY(), _cw = g.getClipWidth(), _ch = g.getClipHeight();
    if (!stringFits)
    {
      int cx1, cy1, cw1, ch1;
      cx1 = _cx + _cw; cy1 = _cy + _ch;
      int left = Math.max(_cx, x), top = Math.max(_cy, y);
      // The clip becomes the overlap of the current clip with the text area less 8 pixels on the
      // right, and never goes below zero size.
      cx1 = Math.max(left, Math.min(cx1, x + (w - 8))); cy1 = Math.max(top, Math.min(cy1, y + h));
      cw1 = cx1 - left; ch1 = cy1 - top;
      g.setClip(left, top, cw1, ch1);
      // Overflowing text shifts left by the marquee offset, capped at the overflow. Negative
      // offsets, the pause before scrolling, leave it in place. Items that are not selected stay
      // cropped at the start.
      if (i == -2) { if (titleOffsetXSaved >= 0) x -= Math.min(width - (titleTextWidth - 8), titleOffsetXSaved); }
      else if (i == selectedItem) { if (textScrollX >= 0) x -= Math.min(width - (itemWidths[i] - 8), textScrollX); }
    }
    font.drawString(g, lines[0], x, cy, 20);
    // reset clip region
    g.setClip(_cx, _cy, _cw, _ch);
  }

  // reset timers, soft keys and text scrolling
  private void onFocusChanged()
  {
    // Restarts the highlight bounce at 250 and has GameView clear its display state before the
    // soft key labels are shown again.
    Layout.highlightBounce = 250;
    GameView.resetDisplay();
    int state = 0;
    // Guards against missing item states and an out-of-range or -1 selection before reading the
    // state.
    if (itemStates != null && selectedItem < itemStates.length && selectedItem != -1) state = itemStates[selectedItem];
    // The soft key 0 label is hidden while the selected item is in state 1.
    if (softKeys[0] != -1) if (state != 1)
      GameView.showLabel(softKeys[0], 0);
    if (softKeys[1] != -1) GameView.showLabel(softKeys[1], 0);
    // Mode 1 scrolls back to the top on a focus change.
    if (this.layoutMode == 1) scrollPos = 0;
    this.textScrollTimer = 0;
    if (layoutMode == 100)
    {
      optionLeft.setAnimation(0, -1, true); optionRight.setAnimation(0, -1, true);
    }
  }

  // selectable items
  private int findNextVisible(int index)
  {
    // Checks at most itemCount positions after index, wrapping around. Starting from -1 it checks
    // from 0, and it can return index itself after a full cycle.
    if (itemCount == 0) return -1;
    for (int i = itemCount; i-- > 0; )
    {
      index = (index + 1) % itemCount;
      if (isSelectable(index)) return index;
    }
    return -1;
  }

  private int findPrevVisible(int index)
  {
    if (itemCount == 0) return -1;
    // -1 is treated as 0, so the search starts at the last item.
    if (index == -1) index = 0;
    for (int i = itemCount; i-- > 0; )
    {
      index = (index + itemCount - 1) % itemCount;
      if (isSelectable(index)) return index;
    }
    return -1;
  }

  private boolean isSelectable(int index)
  {
    // Types 0, 3, 4, 5 and 7 can take focus. Tables (6) and cleared slots (-1) are skipped.
    return ((itemTypes[index] == 0 || itemTypes[index] == 3 ||
            itemTypes[index] == 4 || itemTypes[index] == 5 ||
            itemTypes[index] == 7));
  }

  private static String[] wrapText(String text, int width, int indent, int indentLines, boolean path)
  {
    // separating characters
    char[] breakChars = new char[] {'.', '/'};
    // 2-pixel reserve for padded system fonts
    width -= ((wrapFont.bitmap != null) ? 0 : ((wrapFont.padded) ? 2 : 0));

    // Greedy wrapping: characters are added until the line is too wide, then the line breaks at
    // the last space, or at a '.' or '/'.
    int startIndex = 0, endIndex = 0, strLength = text.length();
    Vector strVector = new Vector();
    // lines emitted so far
    int lineIndex = 0;
    // Empty text gives a single empty line, because the loop below never runs.
    if (text.length() == 0) strVector.addElement(text);
    int lineLength, lineLengthLast, index;
    while (endIndex < strLength)
    {
      // paragraphs are split at the two characters "\n"
      if ((endIndex = text.indexOf("\\n", startIndex)) == -1)
        endIndex = strLength;
      // Paragraphs are split at the two-character sequence backslash plus n, and each one is
      // wrapped separately.
      boolean moreLines = true;

      while (moreLines)
      {
        // track most recent word boundary
        index = startIndex;
        lineLength = 0;
        lineLengthLast = -1;
        // The first indentLines lines lose the icon indent from their width.
        int lineWidth = width; if (lineIndex < indentLines) lineWidth -= indent;
        // build a line
        while (lineLength <= lineWidth && index < endIndex)
        {
          // Bitmap fonts add their per-character width and spacing; system fonts measure each
          // character directly.
          char c = text.charAt(index);
          int charWidth;
          if (wrapFont.bitmap != null) charWidth = wrapFont.charWidths[wrapFont.charIndex(c)] + wrapFont.charSpacing;
          else charWidth = wrapFont.systemFont.charWidth(c);
          lineLength += charWidth;
          index++;
          // lineLengthLast keeps the index just past the latest space, or -1 when the line has
          // none.
          if (c == ' ') lineLengthLast = index;
        }
        // rest of the paragraph fits?
        if (index == endIndex && lineLength <= lineWidth)
          moreLines = false;
        else
          // break at the last space if there was one
          if (lineLengthLast != -1) index = lineLengthLast - 1;
        else
        {
          // break at last path-break character
          index--;
          // With no space, the overflowing character is dropped and the text is searched back for
          // a '.' or '/' to break after. If there is none, the line breaks hard before the
          // overflowing character.
          boolean isBoundary = false;
          for (int ix0 = index; ix0 > startIndex && !isBoundary; ix0--)
          {
            char ch = text.charAt(ix0);
            int ix1 = breakChars.length;
            while (--ix1 >= 0 && !isBoundary)
            {
              if (ch == breakChars[ix1])
              {
                index = ix0 + 1;
                isBoundary = true;
              }
            }
          }
        }
        // construct substring
        strVector.addElement(text.substring(startIndex, index));
        // Counts the lines emitted, so the icon indent applies only to the first indentLines of
        // them.
        lineIndex++;
        // start next substring correctly, skip newline/space characters
        if (!moreLines && index < strLength)
          index += 2;
        else if (lineLengthLast != -1) index++;
        // Past a paragraph end the two separator characters are skipped; past a space break the
        // space itself is skipped.
        startIndex = index;
      }
    }
    String[] strLines = new String[strVector.size()];
    for (int i = 0; i < strLines.length; i++)
      strLines[i] = (String)strVector.elementAt(i);
    // wrapFont is cleared, so every call must set it again first.
    wrapFont = null;
    return strLines;
  }

  public final void release()
  {
    // Clears every item, releasing item, option and cell sprites, then releases the title sprite.
    if (itemTypes != null) for (int i = 0; i < itemCount; i++) clearItem(i);
    if (titleSprite != null) titleSprite.release();
  }
  
  // font used by wrapText
  private static BitmapFont wrapFont;
  
  // form flags
  private boolean hasBackground;
  private boolean bordered;

  // title flags
  private boolean hasTitle;  // displays title and icon
  private boolean titleInline;  // true = title across the top of the screen, else within the form
  private boolean gradientPanel;

  // colors
  private int titleFlags;
  private int panelColorA, panelColorB;
  private int gradientFrom, gradientTo;
  private int highlightColor;
  
  // layout settings
  private boolean autoLayout;
  private int padX, padY;
  private int screenWidth, screenHeight;
  private int lineHeight;
  private int layoutMode;
  private int posX, posY;
  private int viewWidth, viewHeight;

  // item settings
  private int itemCount;

  // action event
  private boolean actionReady;
  /**
   * update returns this same array each time, so its contents change with the next action.
   */
  private final int[] actionResult = new int[2];

  // softkeys
  private final int[] softKeys = new int[2];

  // fonts
  private BitmapFont titleFont, bodyFont, labelFont;
  private int titleFontHeight, bodyFontHeight, labelFontHeight;

  // title (bar) settings
  private int titleOffsetXSaved, titleOffsetDirSaved, titleTimerSaved;
  /**
   * The raw title text; layoutItems turns it into titleLines and clears it.
   */
  private String titleString;
  private String[] titleLines;
  private Image titleImage;
  private AnimatedSprite titleSprite;
  private int titleOffsetX;
  /**
   * The title bar height, 0 without a title. paint subtracts it from the body clip.
   */
  public int titleHeight;
  private int titleTextWidth, titleImageWidth;

  // layout properties
  private int contentLeft, contentTop, contentWidth;
  /**
   * Height of the content window that scrollPos moves over.
   */
  private int visibleHeight;
  // layout
  private int layoutFlags;

  // item types
  private int[] itemTypes;

  // positions of all items
  private int[] itemBounds;
  // text rows beside the icon
  private int[] itemRows;
  // text width, icon width
  private int[] itemWidths, itemIconWidths;
  // item icon frames
  private Image[][] itemImages;
  private AnimatedSprite[] itemSprites;
  // raw label and wrapped lines
  private String[] itemLabels;
  private String[][] itemLines;
  // keypad selected item
  private int selectedItem;

  // item states
  private int[] itemStates;
  // selected option index
  private int[] itemIndex;
  // number of option values
  private int[] itemCounts;
  // action ids
  private int[] itemActions;
  /**
   * Whole list rows that fit in visibleHeight, used by scrollToItem.
   */
  private int visibleCount;
  /**
   * Shared row height in modes 0 and 100, and the unit scrollToItem scrolls by.
   */
  private int rowHeight;
  /**
   * Marquee state of the selected item's text.
   */
  private int textScrollX, textScrollDir;
  private int textScrollTimer;
  // widths of option labels and option values
  private int[] itemSubWidths;
  private int[] itemValueWidths;

  // option values
  private String[][] itemOptions;
  private Image[][] itemOptionImages;
  private AnimatedSprite[] itemOptionSprites;

  // column properties
  private int[][] columnWidths, columnAlign;
  // column data
  private String[][] cellStrings;
  private String[][][] cellLines;
  private Image[][] cellImages;
  private AnimatedSprite[][] cellSprites;
  private int[][] cellColWidths;
  private int[][] cellRowHeights;

  /**
   * Scratch marquee state that advanceMarquee reads and writes. Callers load and store the title
   * or item state around each call.
   */
  private int marqueeOffset;
  private int marqueeDir;
  private int marqueeTimer;

//------------------------------------------------------------------------------
// form item builders
//------------------------------------------------------------------------------

  // set item fonts
  public final void setItemFonts(BitmapFont titleFont, BitmapFont bodyFont, BitmapFont labelFont)
  {
    // A null font keeps the one set before.
    if (titleFont != null)
    {
      this.titleFont = titleFont;
      this.titleFontHeight = titleFont.getHeight();
    }
    if (bodyFont != null)
    {
      this.bodyFont = bodyFont;
      this.bodyFontHeight = bodyFont.getHeight();
    }
    if (labelFont != null)
    {
      this.labelFont = labelFont;
      this.labelFontHeight = labelFont.getHeight();
    }
  }

  /**
   * Set the title text and image.
   */
  public final void setTitle(String string, Image image, int flags)
  {
    // The title exists when a string or an image is given. The flags replace the ones init copied
    // from layoutFlags.
    this.hasTitle = string != null || image != null;
    this.titleString = string; this.titleImage = image;
    this.titleFlags = flags;
  }

  /**
   * Set the title text and sprite.
   */
  public final void setTitleSprite(String string, AnimatedSprite label, int flags)
  {
    setTitle(string, null, flags);
    // A sprite alone is enough to show a title.
    hasTitle |= label != null;
    this.titleSprite = label;
  }

  /**
   * Sets an item at the specified index.
   */
  public final void setItem(int index, int type, String str, Image[] icons, int action)
  {
    // clear previous state to stop active animations
    if (itemTypes[index] != -1) clearItem(index);
    // A slot already in use is cleared first, releasing its sprites and moving the selection off
    // it if needed.
    itemTypes[index] = type;
    itemActions[index] = action;

    itemImages[index] = icons;
    itemLabels[index] = str;
  }

  /**
   * Sets an item at the specified index with a sprite icon.
   */
  public final void setItemSprite(int index, int type, String str, AnimatedSprite label, int action)
  {
    setItem(index, type, str, null, action);
    itemSprites[index] = label;
  }

  /**
   * Sets an option item that cycles through the given values.
   */
  public final void setItemOptions(int index, String str, Image[] icons, String[] options, Image[] optionIcons, int action)
  {
    setItem(index, 5, str, icons, action);
    // Option arrays are created on first use, sized to itemCount, and are shared by every option
    // item of the form.
    if (this.itemIndex == null) { this.itemIndex = new int[this.itemCount]; this.itemCounts = new int[this.itemCount]; }
    this.itemIndex[index] = 0;
    // The number of values is the largest of the option string count and option icon count;
    // setItemOptionsSprite may raise it to the sprite's animation count.
    this.itemCounts[index] = (options != null) ? options.length : 0;
    // The array is created only when missing, but the assignment after it on the same line always
    // runs.
    if (this.itemOptions == null) this.itemOptions = new String[this.itemCount][]; this.itemOptions[index] = options;
    this.itemCounts[index] = Math.max(this.itemCounts[index], (optionIcons != null) ? optionIcons.length : 0);
    if (this.itemOptionImages == null) this.itemOptionImages = new Image[this.itemCount][]; this.itemOptionImages[index] = optionIcons;
    if (this.itemOptionSprites == null) this.itemOptionSprites = new AnimatedSprite[this.itemCount];
  }

  /**
   * Sets an option item with sprites for the icon and the values.
   */
  public final void setItemOptionsSprite(int index, String str, AnimatedSprite label, String[] options, AnimatedSprite optionLabel, int action)
  {
    setItemOptions(index, str, null, options, null, action);
    this.itemCounts[index] = Math.max(this.itemCounts[index], (optionLabel != null) ? optionLabel.getAnimationCount() : 0);
    this.itemSprites[index] = label;
    this.itemOptionSprites[index] = optionLabel;
  }

  /**
   * Sets a multicolumn item at the specified index.
   */
  public final void setItemColumns(int index, int[] columnWidths, int[] alignment, String[] strings)
  {
    // A table takes no action id and has no label or icon. The cell images for this slot are reset
    // to none.
    setItem(index, 6, null, null, -1);
    if (this.columnWidths == null)
    {
      this.columnWidths = new int[this.itemCount][]; this.columnAlign = new int[this.itemCount][]; this.cellStrings = new String[this.itemCount][];
      this.cellImages = new Image[this.itemCount][];
    }
    // The sprite table is created on first use; this method leaves the slot's sprites unchanged.
    if (this.cellSprites == null) this.cellSprites = new AnimatedSprite[this.itemCount][];

    this.columnWidths[index] = columnWidths;
    this.columnAlign[index] = alignment;
    this.cellStrings[index] = strings;
    this.cellImages[index] = null;
  }

  /**
   * Delete a single item.
   */
  private void clearItem(int index)
  {
    // if selected, move the selection
    int origType = this.itemTypes[index];
    // When the cleared item is selected, the selection moves to the next selectable item. If that
    // search wrapped to an earlier index, the previous selectable item is used instead. The item
    // still has its old type during the search, so it can pick itself.
    if (origType != -1 && this.selectedItem == index)
    {
      this.selectedItem = findNextVisible(index);
      if (this.selectedItem < index) this.selectedItem = findPrevVisible(index);
    }

    if (this.itemImages != null) this.itemImages[index] = null;
    if (this.itemOptionImages != null) this.itemOptionImages[index] = null;
    if (this.cellImages != null) this.cellImages[index] = null;
    if (this.itemSprites != null) if (this.itemSprites[index] != null) { this.itemSprites[index].release(); this.itemSprites[index] = null; }
    if (this.itemOptionSprites != null) if (this.itemOptionSprites[index] != null) { this.itemOptionSprites[index].release(); this.itemOptionSprites[index] = null; }
    if (this.cellSprites != null) if (this.cellSprites[index] != null) { for (int i = 0; i < this.cellSprites[index].length; i++) if (this.cellSprites[index][i] != null) { this.cellSprites[index][i].release(); } this.cellSprites[index] = null; }

    this.itemLabels[index] = null; this.itemLines[index] = null;
    // -1 marks the slot as empty, so builders know no clean-up is needed.
    this.itemTypes[index] = -1;
    if (this.itemOptions != null) { this.itemOptions[index] = null; }
    if (this.columnWidths != null) { this.columnWidths[index] = null; this.columnAlign[index] = null; this.cellStrings[index] = null; }
    if (this.cellColWidths != null) { this.cellColWidths[index] = null; this.cellRowHeights[index] = null; this.cellLines[index] = null; }
  }
  
//------------------------------------------------------------------------------
  
  /**
   * Prepare the form for new items.
   * @param layoutMode 0 list, 1 columns/text, 100 option list.
   * @param itemCount The number of items to be added to the form.
   * @param layoutFlags Bit 1 centers horizontally, bit 2 vertically.
   */
  public final void init(int layoutMode, int itemCount, int layoutFlags)
  {
    // Resets the selection, scrolling, soft keys and all item arrays for itemCount empty slots.
    // Builders must follow, then layout.
    this.layoutMode = layoutMode;
    selectedItem = -1;
    scrollPos = 0;
    scrollDir = 0;
    this.layoutFlags = layoutFlags;
    scrollRemainder = 0;
    // The title flags start as the layout flags, so bit 1 also centres the title unless setTitle
    // passes other flags.
    titleFlags = layoutFlags;
    itemTypes = new int[itemCount];
    for (int i = 0; i < itemCount; i++)
      itemTypes[i] = -1;
    itemLabels = new String[itemCount];
    itemLines = new String[itemCount][];
    itemActions = new int[itemCount];
    itemStates = new int[itemCount];
    itemImages = new Image[itemCount][];
    itemSprites = new AnimatedSprite[itemCount];
    // Optional arrays are dropped, so the builders create them again at this form's size.
    itemIndex = null; itemOptions = null; itemOptionImages = null; itemOptionSprites = null; columnWidths = null; cellSprites = null;
    this.itemCount = itemCount;
    // Both marquees start out moving toward positive offsets.
    titleOffsetDirSaved = 1; hasTitle = false; textScrollDir = 1;
    
    this.softKeys[0] = -1;
    this.softKeys[1] = -1;

    // Fonts and style 2 are applied by default; calling setItemFonts or setStyle after init
    // overrides them.
    setItemFonts(defaultTitleFont, defaultBodyFont, defaultLabelFont);
    this.setStyle(2);
    // The screen size is fixed here. It limits inline title width and the available height in
    // layoutItems.
    this.screenWidth = 176; this.screenHeight = 204;

    this.lineHeight = GameView.getLineHeight();
  }

  /**
   * Sets the soft key handler identifier for the specified soft
   * key.
   */
  public final void setSoftKey(int key, int softkey)
  {
    // softkey selects slot 0 or 1; -1 leaves the slot unassigned.
    softKeys[softkey] = key;
  }

  public final void setStyle(int mode)
  {
    // Styles 1 to 5 set background, title placement, colors, border and autoLayout. Fields a style
    // leaves out keep earlier values, and an unknown mode changes only the padding.
    switch (mode)
    {
      case 1:
      {
        this.hasBackground = true;
        this.panelColorA = 0xFFFFFF;
        this.panelColorB = 0xFFFFFF;
        this.titleInline = false;
        this.gradientPanel = false;
        this.highlightColor = 0x63D506;
        this.bordered = false;
        this.autoLayout = true;
      }
      break;
      case 2:
      {
        this.hasBackground = false;
        this.titleInline = true;
        this.highlightColor = 0x08A608;
        this.bordered = false;
        this.autoLayout = true;
      }
      break;
      case 3:
      {
        this.hasBackground = true;
        this.panelColorA = 0x63D506;
        this.panelColorB = 0x63D506;
        this.titleInline = false;
        this.gradientPanel = true;
        this.gradientFrom = 0xCCCCFF; this.gradientTo = 0x9999FF;
        this.highlightColor = 0x08A608;
        this.bordered = false;
        this.autoLayout = true;
      }
      break;
      case 4:
      {
        this.hasBackground = true;
        this.panelColorA = 0x63D506;
        this.panelColorB = 0x63D506;
        this.titleInline = true;
        this.gradientPanel = true;
        this.gradientFrom = 0xCCCCFF; this.gradientTo = 0x9999FF;
        this.highlightColor = 0x08A608;
        this.bordered = true;
        this.autoLayout = false;
      }
      break;
      case 5:
      {
        this.hasBackground = true;
        this.panelColorA = 0x63D506;
        this.panelColorB = 0x63D506;
        this.titleInline = false;
        this.gradientPanel = true;
        this.highlightColor = 0x08A608;
        this.bordered = true;
        this.autoLayout = false;
      }
      break;
      default:
        break;
    }
    // Bordered forms use a 1-pixel padding, because the border already takes 4 pixels per side.
    // Other forms use 6 pixels horizontally and 8 vertically.
    if (this.bordered) { this.padX = 1; this.padY = 1; return; }
    this.padX = 6; this.padY = 8;
  }
}
