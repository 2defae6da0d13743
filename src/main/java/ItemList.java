/*
 * Holds up to a fixed number of strings and draws them as a bordered box, with an optional title,
 * on a 176x208 screen. Each mode draws it differently: a single or multiple choice list, a
 * scrolling text viewer, a multi-tap text field, a 2x2 icon menu or a one-line combo box. Callers
 * construct it (which allocates storage), add items, call measure to get width and height, then
 * call paint each frame and handleKey on input. paint writes visibleCount, which handleKey reads
 * to scroll, so a paint should come before the first key. Select and back are reported to the
 * listener as OK and BACK commands, with the listener itself cast to Displayable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ===============================================================
///
/**
*  Represents a list of text items.
*/
public class ItemList
{
    //{{ list modes
    /** single choice mode */
    final static int MODE_SINGLE     = 0;
    /** multiple choice mode */
    final static int MODE_MULTI      = 1;
    /** simple text viewer / scroller mode */
    final static int MODE_TEXTVIEWER = 2;
    /** a text input field */
    final static int MODE_TEXTINPUT  = 3;
    /** menu mode with 4 icons and one label */
    final static int MODE_MENU       = 4;
    /** combo box mode */
    final static int MODE_COMBOBOX   = 5;
    //}}

    //{{ text alignment flags
    final static int ALIGN_LEFT          = 0x0001;
    /**
     * In paint, item text is right-aligned (offset textW - w) unless ALIGN_LEFT is set, and
     * ALIGN_CENTER halves that offset; ALIGN_RIGHT only reverses the marquee direction.
     */
    final static int ALIGN_CENTER        = 0x0002;
    final static int ALIGN_RIGHT         = 0x0004;
    /**
     * When set, these two flags make paint recompute posX or posY on every call, centring the box
     * on the 176x208 screen and overwriting any position the caller set.
     */
    final static int ALIGN_HORZ_CENTER   = 0x0008;
    final static int ALIGN_VERT_CENTER   = 0x0010;
    //}}

    //{{ generic config
    /** number of items that fit on the screen */
    int visibleCount;

    /** index of first visible item */
    int scrollOffset;

    /** list label */
    String title;

    // style
    boolean showSoftkeys;
    /**
     * useGradient is set true by the constructor; with no background image, paint blends bgColor
     * into gradientEnd over 32 horizontal bands.
     */
    boolean useGradient;

    /**
     * font must be set before measure or paint; colours are 0xRRGGBB values passed to
     * Graphics.setColor.
     */
    Font font;
    int bgColor, textColor, borderColor, highlightColor;
    int gradientEnd;

    // list mode
    int mode;

    // content
    String[] items;

    // width of each item (used in combos)
    int itemWidth;

    // icon to draw inside text (combo mode only)
    AnimatedSprite itemIcon;

    // item count is in the range [0..items.length]
    int count;

    // checkbox states (multi-select only)
    boolean[] checked;

    // array of labels on keypad (text input only)
    String[] keyLabels;

    // out
    int height;
    /**
     * width and height are written by measure and include border and padding pixels.
     */
    int width;

    // in
    int posX, posY;

    // in
    int alignFlags;

    // callback
    CommandListener listener;

    // current index in item array
    int selected;

    // ticker
    long lastTime;

    // text input state
    int lastKey;
    /**
     * Multi-tap state: lastKeyTime is the frame time of the previous key press, and charIndex is
     * the position within the current key's label string.
     */
    long lastKeyTime;
    byte charIndex;
    boolean upperCase;
    // cursor blink
    long blinkTime;

    // for menu mode
    AnimatedSprite sprite;

    // background image
    Image background;
    //}}

    // ===============================================================
    ///
    ItemList(int mode, int capacity, String label, int flags, Font labelFont, int bgcolor, int textcolor, int outline, int cursor)
    {
        // mode must be assigned before allocate, because allocate creates the checked array only
        // in multi mode.
        this.mode = mode;
        allocate(capacity);
        // set misc styles
        title = label;
        alignFlags = flags;
        font = labelFont;
        bgColor = bgcolor;
        textColor = textcolor;
        borderColor = outline;
        highlightColor = cursor;
        useGradient = true;
        // Every list starts with the same gradient end colour; callers can overwrite gradientEnd
        // or clear useGradient afterwards.
        gradientEnd = 0xffd0cd;
    }

    // ===============================================================
    ///
    void addItem(String str)
    {
        // Items beyond the capacity passed to the constructor are dropped without any error.
        if (count == items.length)
        {
            return;
        }
        items[count] = str;
        count++;
    }

    // ===============================================================
    ///
    void measure()
    {
        // menu list is special
        if (mode == MODE_MENU)
        {
            // The menu always fills the whole screen from the origin, whatever its content.
            posX = 0;
            posY = 0;
            width = 176;
            height = 208;
            return;
        }

        // get bounding rect
        height = (font.getHeight() + 2) * count - 2 + 1 + 1;
        // height was just set from count lines. With a 12-pixel font and 3 items it is
        // (12+2)*3-2+1+1 = 42; width starts at 0 and grows to the widest of the title and the
        // items.
        width = 0;
        // title height
        if (title.length() > 0)
        {
            // The title adds one line plus 4 pixels: 2 for the rule paint draws under it and 2 of
            // spacing.
            height += font.getHeight() + 4;
            width = font.stringWidth(title);
        }

        for (int i = 0; i < count; i++)
        {
            if (font.stringWidth(items[i]) > width)
            {
                width = font.stringWidth(items[i]);
            }
        }

        // special
        if (mode == MODE_COMBOBOX)
        {
            // itemWidth keeps the widest item so paint can centre text within it. Height becomes
            // one line, or the icon height if that is taller, and width reserves room for the two
            // icons drawn at the left and right.
            itemWidth = width;
            height = font.getHeight();
            if (itemIcon != null)
            {
                height = (itemIcon.getHeight2() > height) ? itemIcon.getHeight2() : height;
                width += itemIcon.getWidth2() * 2;
            }
            return;
        }

        if (mode == MODE_MULTI)
        {
            // The 14 extra pixels match the textX += 14 shift in paint for the checkbox column;
            // every non-combo mode then adds 8 pixels of text padding.
            width += 14;
        }

        // text padding
        width += 8;
    }

    // ===============================================================
    ///
    void release()
    {
        // After release, items and font are null, so measure, paint and handleKey must not be
        // called again on this object.
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                items[i] = null;
            }
            items = null;
        }
        checked = null;
        if (keyLabels != null)
        {
            for (int i = 0; i < keyLabels.length; i++)
            {
                keyLabels[i] = null;
            }
            keyLabels = null;
        }
        listener = null;
        font = null;
        if (sprite != null)
        {
            sprite.reset();
            sprite = null;
        }
    }

    // ===============================================================
    ///
    void handleKey(int key)
    {
        // handle text input
        if (mode == MODE_TEXTINPUT)
        {
            // Text input edits items[0], so that slot must hold a non-null string. Codes 1 and 2
            // are select and delete, and any other code goes through multi-tap.
            switch (key)
            {
                // select
                case 1:
                    // L&F is a lil awkward
                    listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
                    break;
                // delete last character
                case 2:
                    // Delete does nothing on an empty string.
                    if (items[0].length() > 0)
                    {
                        items[0] = items[0].substring(0, items[0].length() - 1);
                    }
                    break;
                default:
                    items[0] = applyMultiTap(items[0], key);
                    break;
            }
            return;
        }

        // handle keydown
        switch (key)
        {
            // select
            case 1:
            // Codes 1, 7 and key 5 all select. In multi mode the current checkbox is toggled first
            // and OK is still sent; a listener that is not a Displayable throws ClassCastException
            // here.
            case 7:
            case Canvas.KEY_NUM5:
                if (mode == MODE_MULTI)
                {
                    checked[selected] = !checked[selected];
                }
                // L&F is a lil awkward
                listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
                return;
            // back
            case 2:
                // Back uses break rather than return, so the combo cycling switch below still runs
                // for this key.
                listener.commandAction(new Command("", Command.BACK, 1), (Displayable)listener);
                break;
            // up
            case 3:
            case Canvas.KEY_NUM2:
                // Menu indices form a grid of 0 1 over 2 3, so up only moves from the bottom row
                // to the top row.
                if (mode == MODE_MENU)
                {
                    if (selected == 2 || selected == 3)
                    {
                        selected -= 2;
                    }
                    break;
                }
                // In list modes, moving up from the first item wraps to the last and scrolls to
                // the final page using visibleCount from the last paint. The text viewer stops at
                // 0 instead.
                if (--selected < 0)
                {
                    if (mode == MODE_TEXTVIEWER)
                    {
                        selected = 0;
                    }
                    else
                    {
                        selected = count - 1;
                        scrollOffset = count - visibleCount;
                    }
                }
                // Resetting lastTime restarts the 2-second delay before a long selected item
                // begins its marquee.
                lastTime = GameCanvasBase.lastFrameTime;
                // The text viewer treats selected as its top line, so scrollOffset follows it
                // exactly; list modes scroll only when the selection moves above the window.
                if (scrollOffset > selected || mode == MODE_TEXTVIEWER)
                {
                    scrollOffset = selected;
                }
                break;
            // down
            case 4:
            case Canvas.KEY_NUM8:
                if (mode == MODE_MENU)
                {
                    if (selected == 0 || selected == 1)
                    {
                        selected += 2;
                    }
                    break;
                }
                selected++;
                // In the text viewer, selected is capped at the top of the last page. For example,
                // with count 10 and visibleCount 4 it stops at 6. List modes wrap past the end
                // back to item 0.
                if (mode == MODE_TEXTVIEWER)
                {
                    if (selected > count - visibleCount)
                    {
                        selected = count - visibleCount;
                    }
                    scrollOffset = selected;
                }
                else if (selected >= count)
                {
                    selected = scrollOffset = 0;
                }
                lastTime = GameCanvasBase.lastFrameTime;
                // If the selection falls below the window, scroll so it becomes the last visible
                // line. With visibleCount 4, scrollOffset 0 and selected 4, the test 0 <= 0 holds
                // and scrollOffset becomes 1, showing items 1 to 4.
                if (scrollOffset <= selected - visibleCount && count != 0)
                {
                    scrollOffset = selected - visibleCount + 1;
                }
                break;
            // left
            case 5:
            case Canvas.KEY_NUM4:
                // Left and right move within a menu row only; other modes ignore them here.
                if (mode == MODE_MENU && (selected == 1 || selected == 3))
                {
                    selected--;
                }
                break;
            // right
            case 6:
            case Canvas.KEY_NUM6:
                if (mode == MODE_MENU && (selected == 0 || selected == 2))
                {
                    selected++;
                }
                break;
        }

        // Combo mode runs the generic switch first and then also cycles with left/right, wrapping
        // across the first count entries.
        if (mode == MODE_COMBOBOX)
        {
            switch (key)
            {
                case 5:
                case Canvas.KEY_NUM4:
                    // Left on item 0 wraps to the last item, and right on the last item wraps to
                    // 0.
                    selected = (selected == 0) ? count - 1 : selected - 1;
                    break;
                case 6:
                case Canvas.KEY_NUM6:
                    selected = (selected == count-1) ? 0 : selected + 1;
                    break;
            }
        }
    }

    // ===============================================================
    ///
    void paint(Graphics g)
    {
        // special
        if (mode == MODE_COMBOBOX)
        {
            // Combo mode draws icon frame 1 at the left, the selected item centred in itemWidth
            // after it, and icon frame 0 at the right. Any exception while drawing is caught, and
            // paint then returns without drawing the rest.
            try
            {
                String s = items[selected];
                int w = font.stringWidth(s);

                itemIcon.setPosition(posX, posY);
                itemIcon.setFrame(1);
                itemIcon.draw(g);
                g.setFont(font);
                g.setColor(highlightColor);
                // The text y is moved up by half the difference between font and icon height. A
                // 14-pixel font beside a 10-pixel icon is drawn at posY - 2.
                g.drawString(s, posX + 5 + itemIcon.getWidth2() + ((itemWidth - w) / 2), posY - ((font.getHeight() - itemIcon.getHeight2()) / 2), Graphics.LEFT|Graphics.TOP);

                itemIcon.setPosition(posX + 10 + width - itemIcon.getWidth2(), posY);
                itemIcon.setFrame(0);
                itemIcon.draw(g);
            }
            catch (Exception e) {}
            return;
        }

        // lastTime is zero only before the first paint; setting it here starts the marquee delay
        // from the first frame shown.
        if (lastTime == 0)
        {
            lastTime = GameCanvasBase.lastFrameTime;
        }

        // center self
        if ((alignFlags & ALIGN_HORZ_CENTER) != 0)
        {
            // Integer halving rounds down, so an odd leftover puts the extra pixel on the right or
            // bottom.
            posX = (176 - width) >> 1;
        }
        if ((alignFlags & ALIGN_VERT_CENTER) != 0)
        {
            posY = (208 - height) >> 1;
        }

        // draw bg fill
        if (background == null)
        {
            if (useGradient)
            {
                int lastY = 0, y;
                int numBands = 32;
                // gradient start/end colors
                int r1=bgColor >> 16, g1=bgColor >> 8 & 0xff, b1=bgColor & 0xff;
                int r2=gradientEnd >> 16, g2=gradientEnd >> 8 & 0xff, b2=gradientEnd & 0xff;
                
                // Each channel is start + (end - start) * i / 32. Band 31 reaches 31/32 of the
                // way, so gradientEnd itself is never drawn exactly. The red channel is unmasked,
                // so colours are expected with the top byte zero.
                for (int i = 0; i < numBands; i++)
                {
                    // get interpolated color
                    int c0 = r1 + ((r2 - r1) * i >> 5);
                    int c1 = g1 + ((g2 - g1) * i >> 5);
                    int c2 = b1 + ((b2 - b1) * i >> 5);
                    g.setColor(c0, c1, c2);
                    // draw with prev thickness
                    y = (i + 1) * height >> 5;
                    g.fillRect(posX, posY + lastY, width, y - lastY);
                    lastY = y;
                }
            }
            else
            {
                g.setColor(bgColor);
                g.fillRect(posX, posY, width, height);
            }
        }
        else
        {
            // The background image is clipped to the box and drawn from its top-left corner, and
            // the caller's clip is restored afterwards.
            int cx, cy, cw, ch;
            cx = g.getClipX();
            cy = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();
            g.setClip(posX, posY, width, height);
            g.drawImage(background, posX, posY, Graphics.TOP|Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }

        g.setFont(font);

        // unused border pixels
        int tmp = 1 + 1;
        // total vert space available for text
        int totalHeight = height - tmp;
        // total height of single line
        int lineHeight = font.getHeight() + 0;
        int textPadding = 4;
        // text draw x pos
        int textX = posX + textPadding;
        // text draw y pos
        int textY = posY + 1;
        int cheat = 0;

        // draw label
        if (title.length() > 0)
        {
            // The title is centred over the box with a rule below it, and the space it uses is
            // removed from totalHeight, the room left for items.
            g.setColor(textColor);
            g.drawString(title, posX + ((width - font.stringWidth(title)) >> 1), textY, Graphics.LEFT|Graphics.TOP);
            textY += lineHeight;
            g.setColor(borderColor);
            g.drawLine(posX + 5, textY, posX + width - 6, textY);
            textY += 2;
            totalHeight -= lineHeight + 2;
        }

        // special case for menu
        if (mode == MODE_MENU && items.length >= 4)
        {
            // Menu mode needs at least 4 items and a sprite with at least 4 frames. The grid
            // points are quarter positions: with width 176, rectW is 172 and x is (86 + 0) >> 1 =
            // 43 for the left column or (86 + 172) >> 1 = 129 for the right.
            int rectH = (height - (textY << 1)) - (2<<1);
            int rectW = (width - (2<<1));
            
            for (int i = 0; i < 4; i++)
            {
                // locate item in a 2x2 grid
                int x = ((rectW >> 1) + (rectW * (i & 1))) >> 1;
                int y = ((rectH >> 1) + (rectH * ((i >> 1) & 1))) >> 1;

                // draw box
                int tx = x - ((sprite.width2 >> 1) - 2);
                int ty = y - ((sprite.height2 >> 1) - textY - 2);
                sprite.setFrame(i);
                sprite.setPosition(tx, ty);
                sprite.draw(g);

                // draw box around selected elem
                if (i == selected)
                {
                    // The selected cell gets an extra outer rectangle, 2 pixels larger than the
                    // normal 81x61 frame. Both sizes are fixed and do not depend on the sprite's
                    // size.
                    g.setColor(highlightColor);
                    g.drawRect(tx - 2, ty - 2, 83, 63);
                }
                else
                {
                    g.setColor(borderColor);
                }
                g.drawRect(tx - 1, ty - 1, 81, 61);
            }

            g.setColor(textColor);
            // The selected item's label is centred at the bottom of the box, with a rule
            // lineHeight+2 pixels above it.
            int y = height - 1;
            // draw label
            g.drawString(items[selected], (width >> 1) + posX, y, Graphics.BOTTOM|Graphics.HCENTER);
            // draw hrule
            y -= lineHeight + 2;
            g.setColor(borderColor);
            g.drawLine(posX + 5, y, posX + width - 6, y);
            return;
        }

        // count of items that fit in given space
        int lineCount = (totalHeight + 2) / lineHeight;

        // Lines that fit are (totalHeight + 2) / lineHeight, capped at the items remaining from
        // scrollOffset. With height 42, no title and a 12-pixel font, 42 / 12 gives 3.
        if (lineCount > count - scrollOffset)
        {
            lineCount = count - scrollOffset;
        }
        // handleKey reads visibleCount to clamp and wrap scrolling.
        visibleCount = lineCount;
        
        // The leftover vertical space is split so the text block is centred, and the scrollbar
        // spans exactly that block.
        int tmpHeight = (lineHeight * lineCount);
        tmp = (totalHeight - tmpHeight);
        textY += tmp >> 1;
        // scrollbar y
        int sby = textY;
        // scrollbar height
        int sbh = totalHeight - tmp;
        // scrollbar width
        int sbw = 3;
        // amount of space to reserve for scrollbar
        int rsv = lineCount < count ? sbw : 0;

        // Each checkbox covers 9x9 pixels (drawRect adds one), centred in its line and filled 5x5
        // when checked. totalHeight is reused as the row y.
        if (mode == MODE_MULTI)
        {
            totalHeight = textY + ((lineHeight - 9) >> 1);
            for (int i = 0; i < lineCount; i++)
            {
                g.setColor(borderColor);
                g.drawRect(textX, totalHeight, 8, 8);
                if (checked[scrollOffset + i])
                {
                    g.fillRect(textX + 2, totalHeight + 2, 5, 5);
                }
                totalHeight += lineHeight;
            }
            textX += 14;
        }

        // draw highlight
        if (mode == MODE_SINGLE || mode == MODE_MULTI)
        {
            // The highlight outlines the selected row relative to scrollOffset, stops short of the
            // scrollbar and is skipped when the list is empty. The two extra vertical lines
            // thicken its sides.
            if (count != 0)
            {
                g.setColor(highlightColor);
                totalHeight = textY + ((selected - scrollOffset) * lineHeight);
                g.drawRect(posX + 1, totalHeight, width - 3 - rsv, lineHeight - 2 + 2);
                g.drawLine(posX + 2, totalHeight + 1, posX + 2, totalHeight + lineHeight - 2);
                g.drawLine(posX + width - 3 - rsv, totalHeight + 1, posX + width - 3 - rsv, totalHeight + lineHeight - 2);
            }
        }

        // draw text
        int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();
        // w keeps the width of the last line drawn, which the text input cursor uses to find the
        // end of the text.
        int w = 0;
        // width available for text, minus right border pixels & scrollbar
        int textW = width - (textX - posX) - 1 - 2 - rsv;

        // Clipping to the text area keeps long items and the marquee inside the box.
        g.setClip(textX, textY, textW, lineCount * lineHeight);

        for (int i = 0; i < lineCount; i++)
        {
            tmp = 0;
            w = font.stringWidth(items[scrollOffset + i]);
            // if text overflows and we should scroll
            if (scrollOffset + i == selected && (mode == MODE_SINGLE || mode == MODE_MULTI))
            {
                // delta between textbox width and string width
                int delta = w - textW;
                // if should make marquee for this item
                if (delta > 0)
                {
                    // time counts 100 ms steps beyond a 2-second delay since lastTime. The offset
                    // then moves back and forth between 0 and delta. For delta 10 and time 13,
                    // 13/10 is odd, so the offset is 10-3 = 7; for time 5 it is 5.
                    int time = (int)(GameCanvasBase.lastFrameTime - lastTime - 2000) / 100;
                    if (time > 0)
                    {
                        // marquee animation
                        tmp = ((time / delta & 1) == 0) ? time % delta : delta - (time % delta);
                        // reverse, if selected item aligned to right
                        if ((alignFlags & ALIGN_RIGHT) != 0)
                        {
                            // A negative offset moves the text right instead, so right-aligned
                            // items scroll the other way.
                            tmp = -tmp;
                        }
                    }
                    else
                    {
                        tmp = 0;
                    }
                }
            }

            // x offset of the item text (totalHeight is reused here)
            totalHeight = ((alignFlags & ALIGN_LEFT) != 0) ? 0 : (textW - w);

            // With textW 100 and w 60, the offset is 40 for right alignment and 20 once
            // ALIGN_CENTER halves it.
            if ((alignFlags & ALIGN_CENTER) != 0)
            {
                totalHeight >>= 1;
            }

            // draw item text
            g.setColor(textColor);
            g.drawString(items[scrollOffset + i], textX - tmp + totalHeight, textY, Graphics.LEFT|Graphics.TOP);
            textY += lineHeight;
        }

        // The clip saved before the text loop is restored so later drawing is not cut off.
        g.setClip(clipx, clipy, clipw, cliph);

        // draw cursor
        if (mode == MODE_TEXTINPUT)
        {
            // The cursor is shown for 500 ms and hidden for 500 ms, measured from blinkTime. It
            // sits just after the last drawn line's text, since textY has already moved past that
            // line.
            if ((((GameCanvasBase.lastFrameTime - blinkTime) / 500) & 1) == 0)
            {
                g.setColor(highlightColor);
                g.drawLine(textX + w + totalHeight - 1, textY - lineHeight + 1, textX + w + totalHeight - 1, textY - 1 - 1);
            }
        }

        // When not all items fit, the thumb height is sbh*lineCount/count and its top is at
        // sbh*scrollOffset/count. With sbh 36, 3 of 9 lines shown and scrollOffset 3, it is 12
        // pixels tall, starting 12 pixels down.
        if (lineCount < count)
        {
            g.setColor(0xc0c0f0);
            g.fillRect(posX + width - 3 - 1, sby, 3, sbh);
            // scroll amount expressed as multiple of scrollbar height
            tmp = sbh * lineCount / count;
            g.setColor(0x606060);
            g.fillRect(posX + width - 3 - 1, sby + (sbh * scrollOffset / count), 3, tmp);
        }

        g.setColor(borderColor);
        // The border is drawn last so it lies over the fill and highlight.
        g.drawRect(posX, posY, width - 1, height - 1);

        if (showSoftkeys)
        {
            // lineCount is reused as the screen height. Both softkey boxes are as wide as "select"
            // plus 4, at the bottom-left and bottom-right corners.
            lineCount = 208;
            String sk1 = "select";
            String sk2 = "back";
            int skw = (font.stringWidth(sk1) + 4);
            int skh = font.getHeight();

            g.setColor(0xffffff);
            g.fillRect(0, lineCount - skh, skw, skh);
            g.fillRect(176 - skw, lineCount - skh, skw, skh);
            g.setColor(0x000000);
            g.drawString(sk1, 2, lineCount - skh, Graphics.LEFT | Graphics.TOP);
            g.drawString(sk2, 176 - skw + ((skw - font.stringWidth(sk2)) >> 1), lineCount - skh, Graphics.LEFT | Graphics.TOP);
            g.drawRect(0, lineCount - skh, skw - 1, skh - 1);
            g.drawRect(176 - skw, lineCount - skh, skw - 1, skh - 1);
        }
    }

    // ===============================================================
    ///
    void allocate(int capacity)
    {
        // checked exists only in multi mode; other modes leave it null, and only multi-mode paths
        // read it.
        items = new String[capacity];
        if (mode == MODE_MULTI)
        {
            checked = new boolean[capacity];
        }
    }

    // ===============================================================
    ///
    String applyMultiTap(String input, int key)
    {
        String newString = null;
        String replacement = null;
        long backTime;
        // backTime is the frame time since the previous key press; key presses less than 1000 ms
        // apart count as repeats.
        backTime = GameCanvasBase.lastFrameTime - lastKeyTime;
        lastKeyTime = GameCanvasBase.lastFrameTime;
        // toggle display case
        if (key == Canvas.KEY_POUND)
        {
            // Pound toggles case. If the last key came within 1 s, the character just typed is
            // re-cased, and lastKey becomes pound so the next digit starts a new character.
            upperCase = !upperCase;
            // change case of the character just typed
            if (input.length() > 0 && backTime < 1000)
            {
                input = input.substring(0, input.length() - 1) + ((upperCase) ? Character.toUpperCase(input.charAt(input.length() - 1)) : Character.toLowerCase(input.charAt(input.length() - 1)));
            }
            lastKey = key;
        }
        else
        {
            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
            {
                // keyLabels must hold ten non-empty strings, indexed by digit, whose characters
                // are cycled by repeated presses.
                replacement = keyLabels[key - Canvas.KEY_NUM0];
                if (upperCase)
                {
                    replacement = replacement.toUpperCase();
                }
                // The same key pressed again within 1 s replaces the last character with the next
                // one from its label; after 1 s it appends a new character. With label "abc",
                // pressing the key quickly gives a, b, c and then a again.
                if (input.length() != 0 && lastKey == key)
                {
                    // last character finalized
                    if (backTime >= 1000)
                    {
                        charIndex = 0;
                        // New characters stop being appended at 15, but cycling can still replace
                        // the last one.
                        if (input.length() < 15)
                        {
                            input += replacement.charAt(0);
                        }
                    }
                    else
                    {
                        // replace typed character with the next one on this key
                        charIndex++;
                        if (charIndex >= replacement.length())
                        {
                            charIndex = 0;
                        }
                        input = input.substring(0, input.length() - 1) + replacement.charAt(charIndex);
                    }
                }
                else
                {
                    lastKey = key;
                    charIndex = 0;
                    if (input.length() < 15)
                    {
                        input += replacement.charAt(0);
                    }
                }
            }
        }

        return input;
    }
}
