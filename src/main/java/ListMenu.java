import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Simple menu/list widget supporting two rendering modes (system font or
 * bitmap font) combined with keyboard navigation and scrolling.
 */
public final class ListMenu {

    // -------------------------------------------------------------------------
    // Public state
    // -------------------------------------------------------------------------

    /** Rendering mode: 1 = system font, 2 = bitmap font. */
    public int renderMode = 1;

    /** Font used when renderMode == 1. */
    public Font font;

    /** Bitmap font used when renderMode == 2. */
    public static Sprite bitmapFont;

    /**
     * Raw item strings as passed in, copied per element; getSelectedItem() returns from this
     * array, not from the wrapped lines.
     */
    private String[] items;

    /** Fully-wrapped lines: each entry is a String[] of wrapped sub-lines. */
    private Object[] itemLines;

    /**
     * One flag per raw item, all reset to true by setItems(); only read when mode is not 3, where
     * disabled items draw in disabledColor.
     */
    public boolean[] itemEnabled;

    /** In display-only mode, scroll a whole page per key. */
    public boolean pageJump = false;

    /** Prefix items with 1:, 2:, … when using showNumbered(). */
    public boolean numbered = false;

    /**
     * In modes other than 3 this is an index into itemLines, which matches the raw items there. In
     * mode 3 it follows topIndex over wrapped lines.
     */
    public int selectedIndex;

    private boolean hasTitle;

    /**
     * Pixel height of one row: font height plus lineGap. For a bitmap font it is sprite height + 2
     * + lineGap.
     */
    public int lineHeight;

    public boolean highlightEnabled = true;

    private int leftPad = 0;

    /**
     * Current content size. The title rows and the arrow strip are subtracted from
     * originalWidth/originalHeight on every setItems().
     */
    private int width;
    private int height;

    /** 0 = default, 2 = menu (showNumbered), 3 = display-only text (showList). */
    private byte mode;

    /** Index of last visible row (0-based). */
    private int maxVisibleRow;

    /** Wrap selection from bottom back to top. */
    public boolean wrapAround = false;

    /**
     * topIndex is the first item drawn. bottomIndex counts the items fully drawn from topIndex and
     * is rebuilt by paint() and updateBottomIndex().
     */
    public int topIndex;
    public int bottomIndex;

    /** Horizontal anchor of the text: 1 = HCENTER, 4 = LEFT, 8 = RIGHT; LEFT until one is set. */
    private int alignment = Graphics.LEFT;

    /** X coordinate used for text; depends on alignment. */
    private int textX;

    /**
     * Pixels kept free on the text side, subtracted from the wrap width and applied as the
     * LEFT/RIGHT text offset.
     */
    private int padding;

    public String[] titleLines = null;
    public int titleColor = 0xFF000000;
    public int itemColor = 0xFF000000;
    public int disabledColor = 0xFF808080;
    public int highlightColor = 0x00CBD4FD;
    public int scrollBarColor = 0x00CBD4FD;

    public int originalWidth;
    public int originalHeight;

    private int verticalPadding = 0;
    public int lineGap = 0;

    /** Keep the arrows even when all lines fit. */
    public boolean fixedPosition = false;

    /** Draw "end of list" marker at the bottom arrow. */
    public boolean endMarker = false;

    /**
     * maxVisibleRow is computed from height only on the first layout. Later layouts, including the
     * narrower one after arrows are added, keep the first value.
     */
    private boolean firstLayout = true;

    private int totalLines = 0;

    /** How many extra wrapped sub-lines of the current item are scrolled off. */
    private int itemScroll = 0;

    /** True when the selected item is taller than the menu viewport. */
    private boolean itemScrolling = false;

    /** Resolved arrow sprite XY. */
    private int arrowX  = 0;
    private int arrowY  = 0;
    private int arrowPosY = 0;

    // Scroll-bar geometry
    private int scrollBarX;
    private int scrollTop;
    private int scrollBottom;
    private int thumbX;
    private int thumbY;
    private int trackHeight;
    private int thumbHeight;
    private int thumbOffset;

    /** Set by moveNext() when no next item is selected, as at the end; cleared when it moves on. */
    public boolean endReached = false;

    /** Arrow/scroll-bar placement: 0 = none, 1 = left, 2 = right, 3 = centred above/below. */
    private int arrowMode = 0;

    private Sprite arrowSprite;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public ListMenu(int width, int height, int lineGap, int arrowMode, String title,
                    boolean hasTitle, GameCanvas2 canvas, int renderMode, int padding) {

        this.renderMode = renderMode;

        // Only the matching font is loaded. The other stays null (or keeps its old static value),
        // so a later renderMode change needs the matching font set as well.
        if (renderMode == 1) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } else {
            bitmapFont = GameCanvas2.loadSprite(1);
        }

        this.lineGap = lineGap;
        this.padding = padding;
        this.width   = width;
        this.height  = height;
        this.hasTitle = hasTitle;
        originalHeight = height;
        originalWidth  = width;
        this.arrowMode = arrowMode;

        // Title wrapping below needs lineHeight, so this has to run first.
        lineHeight = lineHeight(renderMode, font, bitmapFont) + lineGap;

        if (title != null && hasTitle) {
            titleLines  = wrapText(title, width, renderMode, font, bitmapFont);
            // Only a shown title (hasTitle) takes rows from the item area. Otherwise the title is
            // kept as a single unwrapped line and never drawn.
            this.height -= titleLines.length * lineHeight;
        } else if (title != null) {
            titleLines = new String[]{ title };
        }

        if (arrowMode != 0) {
            try {
                // A failed load leaves arrowSprite null, and setItems() or paint() will then throw
                // once arrows are needed.
                arrowSprite = GameCanvas2.loadSprite(22);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Item management
    // -------------------------------------------------------------------------

    /** Load item strings; arrows are dropped when all lines fit and fixedPosition is off. */
    public final void setItems(String[] rawItems) {
        // Taken before numbering is applied by the caller? No: showNumbered() prefixes rawItems in
        // place first, so the copies already hold the "n: " prefix.
        items = new String[rawItems.length];
        for (int i = 0; i < rawItems.length; i++) {
            items[i] = new String(rawItems[i]);
        }

        itemScroll    = 0;
        itemScrolling = false;
        // Restore full size so that repeated setItems() calls don't subtract the title or arrow
        // space twice.
        height        = originalHeight;
        width         = originalWidth;

        if (titleLines != null && hasTitle) {
            height -= titleLines.length * lineHeight;
        }

        topIndex = bottomIndex = selectedIndex = 0;
        // First layout uses the full width to test whether every wrapped line fits without arrows.
        layoutItems(rawItems);

        // Count total wrapped lines
        int lineCount = 0;
        for (int i = 0; i < itemLines.length; i++) {
            String[] wrapped = (String[]) itemLines[i];
            lineCount += wrapped.length;
        }

        // With all lines fitting and fixedPosition off, arrows are switched off for good. A later
        // setItems() won't bring them back unless arrowMode is set again.
        if (lineCount <= maxVisibleRow + 1 && !fixedPosition) {
            arrowMode = 0;
        } else {
            if (arrowMode == 1 || arrowMode == 2) {
                // Side arrows take one sprite width from the text column. Mode 3 takes a sprite
                // height above and below instead.
                width -= arrowSprite.width;
            } else if (arrowMode == 3) {
                height -= arrowSprite.height * 2;
            }
            // Wrap again at the reduced width. maxVisibleRow keeps its first value here (see
            // firstLayout).
            layoutItems(rawItems);
        }

        itemEnabled = new boolean[rawItems.length];
        for (int i = 0; i < itemEnabled.length; i++) {
            itemEnabled[i] = true;
        }

        // Must run after itemEnabled is rebuilt, since the moves it triggers may read item state.
        resetScroll();
    }

    /** Same as setItems() but also sets the display arrow mode. */
    public final void setItemsWithArrow(String[] rawItems, int arrowMode) {
        this.arrowMode = arrowMode;
        // A menu built with arrowMode 0 has not loaded the arrow sprite yet.
        if (arrowSprite == null && arrowMode != 0) {
            arrowSprite = GameCanvas2.loadSprite(22);
        }
        // Forces arrows to stay even when the content fits.
        fixedPosition  = true;
        setItems(rawItems);
    }

    /** Wrap all items to current width and compute maxVisibleRow. */
    private void layoutItems(String[] rawItems) {
        if (firstLayout) {
            // Example: height 100, lineHeight 14 gives 7 rows, so maxVisibleRow is 6.
            maxVisibleRow = height / lineHeight - 1;
        }

        firstLayout = false;
        // Centres the rows vertically. Example: 100 - 7*14 = 2 spare pixels, so the padding is 1.
        verticalPadding = (height - (maxVisibleRow + 1) * lineHeight) / 2;
        topIndex = 0;

        if (mode == 3) {
            // Display-only: wrap the first string and show each line as its own item
            String[] flat = wrapText(rawItems[0], width - padding, renderMode, font, bitmapFont);
            itemLines = new Object[flat.length];
            for (int i = 0; i < flat.length; i++) {
                itemLines[i] = new String[]{ flat[i] };
            }
        } else {
            selectedIndex = 0;
            itemLines = new Object[rawItems.length];
            for (int i = 0; i < rawItems.length; i++) {
                itemLines[i] = wrapText(rawItems[i], width - leftPad - padding,
                                        renderMode, font, bitmapFont);
            }
        }

        countLines();
    }

    private void countLines() {
        int count = 0;
        for (int i = 0; i < itemLines.length; i++) {
            String[] wrapped = (String[]) itemLines[i];
            count += wrapped.length;
        }
        totalLines = count;
    }

    /** Reset scroll so the list is shown from the top. */
    public final void resetScroll() {
        endReached = false;
        if (mode == 2) {
            // Mode 2 puts top, bottom and selection straight at 0.
            scrollPages(0);
        } else {
            while (topIndex != 0) {
                // Steps back one key at a time until the view reaches the top. This relies on
                // movePrevious() eventually bringing topIndex to 0.
                handleKey(15);
                updateBottomIndex();
            }
        }
    }

    /**
     * Reset to the top, then advance the selection one item per step.
     * pages == 0 just resets to top.
     */
    public final void scrollPages(int pages) {
        // Always restarts from the top, so this is a move to an absolute item and not a relative
        // one.
        topIndex = bottomIndex = selectedIndex = 0;

        for (int p = 0; p < pages; p++) {
            // bottomIndex has to be current before moveNext(), because adjustTopForward() reads
            // it.
            updateBottomIndex();
            moveNext();
        }
    }

    /** Recalculate bottomIndex based on visible rows and current topIndex. */
    private void updateBottomIndex() {
        bottomIndex = topIndex;
        int rowsUsed = 0;

        // Same walk as paint() but without drawing, so bottomIndex and the item scroll state stay
        // right between frames. With wrapAround the index runs past the end and is reduced modulo
        // the length.
        for (int i = topIndex; rowsUsed < maxVisibleRow + 1 && i < itemLines.length + topIndex; i++) {
            if (!wrapAround && i >= itemLines.length) break;

            int idx = i % itemLines.length;
            String[] wrapped = (String[]) itemLines[idx];

            // Check if this item needs highlight scrolling
            if (mode != 3 && idx == selectedIndex && highlightEnabled) {
                // The selected item counts as tall when its unscrolled remainder has more lines
                // than maxVisibleRow.
                if (wrapped.length > maxVisibleRow + itemScroll && idx == selectedIndex) {
                    itemScrolling = true;
                } else {
                    itemScrolling = false;
                    itemScroll    = 0;
                }
                if (!itemScrolling) itemScroll = 0;
            }

            int l = 0;
            for (; rowsUsed < maxVisibleRow + 1 && l < wrapped.length - itemScroll; l++) {
                rowsUsed++;
            }
            // An item counts toward bottomIndex only when every one of its lines was placed. When
            // itemScroll > 0, l can't reach wrapped.length, so a scrolled item is never counted.
            if (l == wrapped.length) {
                bottomIndex++;
            }
        }
    }

    /** Display a list of items with the given alignment (display-only mode). */
    public final void showList(String[] rawItems, int alignment) {
        mode = 3;
        setItems(rawItems);
        setAlignment(alignment);
    }

    private void setAlignment(int alignment) {
        this.alignment = alignment;
        switch (alignment) {
            // Text anchor x for HCENTER, LEFT and RIGHT. Any other value throws, so alignment must
            // be exactly one of HCENTER, LEFT or RIGHT.
            case Graphics.HCENTER: textX = width / 2;                 break;
            case Graphics.LEFT:    textX = leftPad + padding;          break;
            case Graphics.RIGHT:   textX = width - leftPad - padding; break;
            default:
                throw new IllegalArgumentException("Niepoprawna wartość!");
        }
    }

    /** Display items as a numbered selection menu. */
    public final void showNumbered(String[] rawItems, int alignment) {
        mode = 2;
        if (numbered) {
            for (int i = 0; i < rawItems.length; i++) {
                // Changes the caller's array in place. Calling this twice on the same array adds
                // the number prefix twice.
                rawItems[i] = (i + 1) + ": " + rawItems[i];
            }
        }
        setItems(rawItems);
        setAlignment(alignment);
    }

    /** Shrink the visible area so it fits exactly the current content. */
    public final void fitToContent() {
        // Only ever shrinks. verticalPadding is recomputed so the smaller block stays centred.
        if (totalLines < maxVisibleRow + 1) {
            setVisibleRows(totalLines);
        }
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    /** Handle logical keys: 17 / KEY_NUM8 move forward; 15 / KEY_NUM2 move back. */
    public final void handleKey(int key) {
        // 17 and 15 are the mapped down and up codes from MainCanvas.
        if (key == 17 || key == Canvas.KEY_NUM8) {
            moveNext();
        } else if (key == 15 || key == Canvas.KEY_NUM2) {
            movePrevious();
        }
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    /**
     * Draw text using the active render mode.
     * @param text     the string to draw
     * @param x        anchor x
     * @param y        anchor y
     * @param numbers  true = digits-only bitmap text
     * @param anchor   Graphics anchor constant (e.g. Graphics.HCENTER | Graphics.TOP)
     * @param mode     render mode (1=system font, 2=bitmap)
     * @param font     system font (used when mode == 1)
     */
    private static void drawText(Graphics g, String text, int x, int y,
                                  boolean numbers, int anchor, int mode, Font font) {
        if (mode == 2) {
            drawBitmapText(g, text, x, y, numbers, anchor);
        } else if (mode == 1) {
            g.setFont(font);
            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * Draw text using the bitmap font sprite.
     * @param g        graphics context
     * @param text     string to render
     * @param x        anchor x
     * @param y        anchor y
     * @param digitsOnly  if true only 0-9 characters are rendered
     * @param anchor   alignment constant
     */
    public static void drawBitmapText(Graphics g, String text, int x, int y,
                                       boolean digitsOnly, int anchor) {
        // Returns early only when the font is missing and digitsOnly is off. With digitsOnly on
        // and no font, font.width below throws.
        if (bitmapFont == null && !digitsOnly) return;

        Sprite font = bitmapFont;
        // Every glyph takes sprite width plus a 1 px gap, with no gap after the last. Example:
        // width 5 and "AB" gives 11.
        int totalWidth = font.width * text.length() + text.length() - 1;

        // Anchors are matched exactly. Combinations not listed draw from x,y as if TOP|LEFT.
        if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            x -= totalWidth;
        }
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            x -= totalWidth / 2;
        }
        if (anchor == (Graphics.BASELINE | Graphics.HCENTER)) {
            x -= totalWidth / 2;
            y -= font.height / 2;
        }
        if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            y -= font.height;
        }
        if (anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
            x -= totalWidth;
            y -= font.height;
        }

        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);

            if (digitsOnly) {
                // In digits-only mode the frame index is the digit value, and anything else is
                // skipped.
                ch -= 48;
                if (ch < 0 || ch > 9) continue;
            } else {
                // Convert to uppercase
                if (ch >= 97 && ch <= 122) ch -= 32;

                int mapped;
                if ((mapped = GameCanvas2.mapAccentToFrame(ch)) != -1) {
                    ch = mapped;
                } else if (GameCanvas2.mapUmlautToFrame(ch) != -1) {
                    ch = GameCanvas2.mapUmlautToFrame(ch);
                } else {
                    // Characters with no mapping map by code from space, so frame 0 is ' '.
                    // Results outside 0..66 are skipped.
                    ch -= 32;
                }

                if (ch < 0 || ch > 66) continue;
            }

            font.setPosition(x, y);
            font.setFrame(ch);
            font.draw(g);
            // Advance by the same 1 px gap used in totalWidth.
            x += font.width + 1;
        }
    }

    /** Full paint: title + visible items + arrows/scroll-bar. */
    public final void paint(Graphics g, int originX, int originY) {
        // Draw title
        if (titleLines != null && hasTitle) {
            g.setColor(titleColor);
            for (int t = 0; t < titleLines.length; t++) {
                drawText(g, titleLines[t], originX + width / 2, originY + t * lineHeight,
                         false, Graphics.HCENTER | Graphics.TOP, renderMode, font);
            }
            originY += titleLines.length * lineHeight;
        }

        // Draw visible items
        int rowsUsed = 0;
        // Rebuilt while drawing, so the arrow end marker and adjustTopForward() see what is
        // actually on screen.
        bottomIndex  = topIndex;

        for (int i = topIndex; rowsUsed < maxVisibleRow + 1 && i < itemLines.length + topIndex; i++) {
            if (!wrapAround && i >= itemLines.length) break;

            int idx = i % itemLines.length;
            String[] wrapped = (String[]) itemLines[idx];

            g.setColor(highlightColor);

            // Highlight selected item
            if (mode != 3 && idx == selectedIndex && highlightEnabled) {
                if (wrapped.length > maxVisibleRow + itemScroll && idx == selectedIndex) {
                    itemScrolling = true;
                } else {
                    itemScrolling = false;
                    itemScroll    = 0;
                }
                if (!itemScrolling) itemScroll = 0;

                // The highlight is capped at one full viewport. The 1 px cut leaves a gap before
                // the next row.
                int pixelRows = Math.min((wrapped.length - itemScroll) * lineHeight,
                                          (maxVisibleRow + 1) * lineHeight);
                g.fillRect(originX, verticalPadding + originY + rowsUsed * lineHeight,
                           width, pixelRows - 1);
            }

            g.setColor(0xFF000000);

            // Draw text lines, respecting disabled state (except in display-only mode)
            if (mode != 3 && !itemEnabled[idx]) {
                g.setColor(disabledColor);
            } else {
                g.setColor(itemColor);
            }

            int scrolledSoFar = itemScroll;
            int l = 0;
            for (; rowsUsed < maxVisibleRow + 1 && l < wrapped.length - itemScroll; l++) {
                // The line index is l + itemScroll, so a scrolled tall item skips its first
                // itemScroll lines.
                drawText(g, wrapped[Math.max(l + scrolledSoFar, l)],
                         originX + textX,
                         verticalPadding + originY + rowsUsed * lineHeight + lineGap / 2,
                         false,
                         Graphics.TOP | alignment,
                         renderMode, font);
                rowsUsed++;
            }
            if (l == wrapped.length) {
                bottomIndex++;
            }
        }

        // Draw arrows + scroll bar
        if (arrowMode != 0) {
            if (arrowMode == 1) {
                arrowX = originX;
                arrowY = originY;
                arrowPosY = originY + height - arrowSprite.height;
            } else if (arrowMode == 2) {
                arrowX = originX + width;
                arrowY = originY;
                arrowPosY = originY + height - arrowSprite.height;
            } else if (arrowMode == 3) {
                // In mode 3 the x ignores originX, and the lower arrow sits a sprite height below
                // the content.
                arrowX = width / 2 + arrowSprite.height + 2;
                arrowY = originY;
                arrowPosY = originY + height + arrowSprite.height;
            }

            // First arrow: frame 0 drawn with transform 3
            arrowSprite.setFrame(0);
            arrowSprite.setTransform(3);
            arrowSprite.setPosition(arrowX, arrowY);
            arrowSprite.draw(g);
            arrowSprite.setTransform(0);

            // Second arrow: frame 1 once the end of a display-only list is shown
            if (itemLines.length == bottomIndex && mode == 3 && endMarker) {
                arrowSprite.setFrame(1);
            }
            arrowSprite.setPosition(arrowX, arrowPosY);
            arrowSprite.draw(g);

            // Scroll bar track line
            g.setColor(scrollBarColor);
            g.setStrokeStyle(Graphics.DOTTED);
            scrollBarX = arrowX + arrowSprite.width / 2;
            scrollTop  = arrowY + arrowSprite.height;
            // The track runs between the two arrows inside the content height.
            scrollBottom = scrollTop + height - 2 * arrowSprite.height - 1;
            g.drawLine(scrollBarX, scrollTop, scrollBarX, scrollBottom);
            g.setStrokeStyle(Graphics.SOLID);
        }

        // Draw scroll-bar thumb (only when content overflows)
        if (arrowMode != 0 && totalLines > maxVisibleRow + 1) {
            trackHeight = scrollBottom - scrollTop + 1;
            // The thumb gets smaller as content grows, with a floor of 4 px. Example: track 80, 20
            // lines, 6 rows and lineHeight 14 give 6400/350 = 18.
            thumbHeight = Math.max(trackHeight * trackHeight /
                                   ((totalLines + maxVisibleRow) * lineHeight), 4);
            // The divisor is the number of scrollable steps. The block above only runs when
            // totalLines > maxVisibleRow + 1, so it is at least 1. A page jump can put topIndex
            // past the last step, so it is capped there to keep the thumb on the track.
            thumbOffset = Math.min(topIndex, totalLines - 1 - maxVisibleRow) * (trackHeight - thumbHeight)
                          / (totalLines - 1 - maxVisibleRow);
            thumbX = scrollBarX - 3;
            thumbY = scrollTop;

            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(scrollBarColor);
            g.fillRect(thumbX, thumbY + thumbOffset, 6, thumbHeight - 1);
            g.setColor(0xFF000000);
            g.drawRect(thumbX, thumbY + thumbOffset, 6, thumbHeight - 1);
        }
    }

    private static int charWidth(char c, int mode, Font f, Sprite sprite) {
        switch (mode) {
            case 1: return f.charWidth(c);
            // Same per-glyph advance as drawBitmapText.
            case 2: return sprite.width + 1;
            default: throw new IllegalArgumentException("Niepoprawny argument");
        }
    }

    private static int stringWidth(String s, int mode, Font f, Sprite sprite) {
        switch (mode) {
            case 1: return f.stringWidth(s);
            case 2: return (sprite.width + 1) * s.length();
            default: throw new IllegalArgumentException("Niepoprawny argument");
        }
    }

    private static int lineHeight(int mode, Font f, Sprite sprite) {
        switch (mode) {
            case 1: return f.getHeight();
            // Bitmap rows add 2 px to the sprite height.
            case 2: return sprite.height + 2;
            default: throw new IllegalArgumentException("Niepoprawny argument");
        }
    }

    /**
     * Word-wrap a string into visual lines no wider than maxWidth pixels.
     * Handles '\n' as forced line breaks. Falls back to character-level
     * breaking when a single word is wider than the available area.
     */
    private static String[] wrapText(String input, int maxWidth, int mode, Font f, Sprite sprite) {
        String text = new String(input);
        int pos = 0;
        Vector result = new Vector();

        while (pos != -1) {
            // Skip leading spaces
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
                if (pos >= text.length()) break;
            }

            int end = -1, lineStart = pos;
            String lastGoodLine = null;

            // Try breaking at word or newline boundaries
            for (int cursor = pos; cursor >= lineStart; cursor++) {
                int newline = text.indexOf('\n', cursor);
                int space   = text.indexOf(' ',  cursor);
                boolean forced;

                // Whichever of newline and space comes first ends the candidate line. A newline
                // also forces a break there.
                if (newline != -1 && (space == -1 || space != -1 && newline < space)) {
                    cursor = newline;
                    forced = true;
                } else {
                    cursor = space;
                    forced = false;
                }

                String line = (cursor == -1)
                    ? text.substring(lineStart)
                    : text.substring(lineStart, cursor);
                int lineW = stringWidth(line, mode, f, sprite);

                // Stops at the first candidate that reaches maxWidth. The line stays at the last
                // width that was strictly smaller.
                if (lineW >= maxWidth) break;

                lastGoodLine = line;
                end = cursor;
                // Skip past the newline so the next line starts after it.
                if (forced) end++;
                // cursor == -1 means the rest of the text fitted, so the outer loop ends because
                // pos becomes -1.
                if (cursor == -1 || forced) break;
            }

            // Character-level fallback
            if (lastGoodLine == null) {
                int totalW = 0, charEnd = lineStart;
                for (int i = lineStart; i < text.length(); i++) {
                    int cw = charWidth(text.charAt(i), mode, f, sprite);
                    if (totalW + cw >= maxWidth) break;
                    totalW += cw;
                    charEnd = i + 1;
                }
                end = charEnd;
                result.addElement(text.substring(lineStart, end));
            } else {
                result.addElement(lastGoodLine);
            }

            pos = end;
        }

        String[] output = new String[result.size()];
        result.copyInto(output);
        return output;
    }

    /** Advance selection to the next item, scrolling as needed. */
    private void moveNext() {
        endReached = true;

        // Page-jump in display-only mode
        if (pageJump && mode == 3) {
            // Page jump clamps to the last line index. Selection follows the top.
            topIndex      = Math.min(topIndex + maxVisibleRow + 1, itemLines.length - 1);
            selectedIndex = topIndex;
            return;
        }

        // Scroll within a tall item before moving to next
        if (itemScrolling && ((String[]) itemLines[selectedIndex]).length - itemScroll - 1 > maxVisibleRow) {
            itemScroll++;
            return;
        }

        // Move selection
        if ((selectedIndex < itemLines.length - 1 && mode != 3)
                || (selectedIndex + maxVisibleRow < totalLines - 1 && mode == 3)
                || wrapAround) {
            selectedIndex = (selectedIndex + 1) % itemLines.length;
            adjustTopForward();
            itemScroll    = 0;
            itemScrolling = false;
            // endReached stays true only when the move did nothing except item scrolling or a page
            // jump.
            endReached    = false;
        }
    }

    /** Go back to the previous item, scrolling as needed. */
    private void movePrevious() {
        // Page-jump in display-only mode
        if (pageJump && mode == 3) {
            topIndex      = Math.max(topIndex - maxVisibleRow - 1, 0);
            selectedIndex = topIndex;
            return;
        }

        // Scroll within a tall item before moving to previous
        if (itemScrolling && itemScroll > 0) {
            itemScroll--;
            return;
        }

        // Move selection
        if (selectedIndex <= 0 && !wrapAround) {
            return;
        }

        selectedIndex--;
        // Wraps from the first item to the last. This is only reached with wrapAround on.
        if (selectedIndex < 0) selectedIndex = itemLines.length - 1;

        adjustTopBackward();
        itemScroll    = 0;
        itemScrolling = false;
    }

    /** Adjust topIndex when selection moves forward; keeps selected item visible. */
    private void adjustTopForward() {
        if (mode != 3) {
            // Advance top when selection has moved past the middle of the page
            if ((wrapAround && ((bottomIndex + topIndex) / 2 < selectedIndex || topIndex > selectedIndex))
                || (!wrapAround
                    && (bottomIndex + topIndex) / 2 < selectedIndex
                    && topIndex < itemLines.length - 1
                    && bottomIndex < itemLines.length - 1)) {
                topIndex = (topIndex + 1) % itemLines.length;
            }

            // Advance top until the lines from top to the selected item fit
            do {
                int visibleRows = 0;
                for (int i = topIndex; i <= selectedIndex; i++) {
                    visibleRows += ((String[]) itemLines[i]).length;
                }
                // Stops once top to selection fits, or top catches up with the selection.
                if (visibleRows <= maxVisibleRow
                    || topIndex >= selectedIndex
                    || bottomIndex >= itemLines.length && !wrapAround) {
                    break;
                }
                topIndex = (topIndex + 1) % itemLines.length;
            } while (true);
        }

        // In display-only mode, always scroll down
        if (mode == 3 && (topIndex < itemLines.length - 1 || wrapAround)) {
            topIndex = (topIndex + 1) % itemLines.length;
        }
    }

    /** Adjust topIndex when selection moves backward; keeps selected item visible. */
    private void adjustTopBackward() {
        if (mode != 3) {
            if ((wrapAround && ((bottomIndex + topIndex) / 2 > selectedIndex || topIndex > selectedIndex))
                || (!wrapAround
                    && (bottomIndex + topIndex) / 2 >= selectedIndex
                    && topIndex > 0)) {
                topIndex--;
                if (topIndex < 0) topIndex = itemLines.length - 1;
            }

            // Advance top until the lines from top to the selected item fit
            do {
                int visibleRows = 0;
                for (int i = topIndex; i <= selectedIndex; i++) {
                    visibleRows += ((String[]) itemLines[i]).length;
                }
                // Same fit loop as the forward case, pushing top down if the selection moved below
                // the fit.
                if (visibleRows <= maxVisibleRow || topIndex >= selectedIndex) {
                    break;
                }
                topIndex = (topIndex + 1) % itemLines.length;
            } while (true);
        }

        if (mode == 3 && (topIndex > 0 || wrapAround)) {
            topIndex--;
            if (topIndex < 0) topIndex = itemLines.length - 1;
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** Configure the viewport to show exactly `visibleRows` lines. */
    private void setVisibleRows(int visibleRows) {
        maxVisibleRow = visibleRows - 1;
        verticalPadding = (height - visibleRows * lineHeight) / 2;
    }

    /** Return the currently selected raw item string. */
    public final String getSelectedItem() {
        if (items != null && selectedIndex < items.length) {
            return items[selectedIndex];
        }
        // Fallback when items is missing or out of range: first wrapped line of the item.
        String[] wrapped = (String[]) itemLines[selectedIndex];
        return wrapped[0];
    }
}
