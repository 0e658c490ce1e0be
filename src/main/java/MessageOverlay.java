/*
 * A static on-screen overlay keeps a queue of up to five text messages, a stack of up to three
 * hints, a bottom status bar and a health marker for the current target. Text enters through the
 * show/enqueue methods or the acquireMessageBuffer and commitMessage pair, is wrapped into fixed
 * slot buffers, and is timed against App.frameTime. drawMessageLayout draws the panel, the arrow
 * icon, the head message and the status bar with its hints. drawMessage also removes expired
 * messages, and updateHints removes expired hints. initBuffers must run before any message or hint
 * call, because the static block leaves the slot buffers null.
 */
import javax.microedition.lcdui.Image;

public final class MessageOverlay
{
    /**
     * Holds 11x11 icons stacked vertically, and drawMessage picks row 11*icon. This class assigns
     * none of its public images, so each must be set before any draw method uses it.
     */
    public static Image iconSheet;
    /**
     * Holds 12x12 arrow frames at source y 0, 12 and 24, chosen by iconType in drawIcon.
     */
    public static Image arrowIcon;
    /**
     * Holds a column of 10x13 frames: stance rows come first, and drawBar uses rows 4 to 9 for
     * ammo kinds.
     */
    public static Image typeIcons;
    public static Image headerImage;
    public static Image tileImage;
    public static Image statusIcon;
    public static Image tooltipArrow;
    public static Image speedIcon;

    /**
     * drawStatusPanel tiles this image over the top strip and, when the width changes, over both
     * side columns.
     */
    public static Image panelImage;

    /**
     * Holds the height in pixels of the bottom row, set to 15 by initBuffers; side columns, frame
     * lines and the bottom arrow are placed above it.
     */
    public static int rowHeight;

    /**
     * Each layout holds {x offset from MainCanvas.panelX, y offset from the bottom, width,
     * height}. drawBar centres its item at offset plus half the size.
     */
    private static int[] valueLayout;
    private static int[] barLayout;
    private static int[] labelLayout;
    private static int[] iconLayout;
    private static int[] typeTextLayout;
    private static int[] typeIconLayout;
    private static int[] speedIconLayout;
    /**
     * initBuffers sets only entries 1 to 3; drawHints recomputes entry 0 each time it uses this
     * layout.
     */
    private static int[] tooltipLayout;

    /**
     * Holds messages oldest first. Slot 0 is the one on screen, and messageCount slots are live.
     * Each slot keeps its own buffer, because removal copies text rather than moving buffers.
     */
    private static StringBuffer[] messageStack;
    /**
     * Holds per-slot flags. Bit 0x1 empties the queue when the message is added. Bit 0x2 boxes the
     * message, caps its time at 1500 ms and marks the canvas dirty when it is removed.
     */
    private static int[] messageFlags;
    public static int messageCount;
    /**
     * Holds the App.frameTime at which slot 0 became the head. Together with displayTime it
     * decides scrolling, hiding and removal.
     */
    private static int shownAt;
    private static int displayTime;

    /**
     * Holds up to three hints, oldest in slot 0, each stamped in hintTimes with the frameTime it
     * was added.
     */
    private static StringBuffer[] hintStack;
    private static int[] hintTimes;
    public static int hintCount;
    private static int hintMaxLength;

    public static StringBuffer lowerText;
    public static StringBuffer upperText;

    /**
     * Serves as shared scratch space: commitMessage copies through it, and drawMessage builds the
     * target description in it, so its content lasts only for one call.
     */
    private static StringBuffer scratchBuffer;

    /**
     * drawMessage shows pendingMessage, then pendingText, only while no queued message exists.
     */
    public static StringBuffer pendingText;

    public static StringBuffer pendingMessage;
    private static StringBuffer valueText;
    private static StringBuffer labelText;
    private static StringBuffer typeText;

    /**
     * drawIcon shows the arrow while frameTime is below this value and iconStartTime is not
     * negative, then resets this value to 0.
     */
    public static int iconEndTime;

    public static int iconStartTime;

    public static int iconType;

    public static int selectionMode;

    public static int hitFlash;

    /**
     * Holds the target marker state: the unit last drawn, the value the animation starts from
     * (barPeak) and the value it moves to (barTarget). barChangedAt is the frameTime of the last
     * change.
     */
    public static Unit currentTarget; private static int barPeak;
    private static int barTarget;
    /**
     * Holds the player bar state: barDisplayValue is where the animation starts, barLastValue is
     * the latest hp, and barChangeTime is the frameTime it changed.
     */
    public static int barDisplayValue;
    public static int barLastValue;
    private static int barChangedAt;
    public static int barChangeTime;

    /**
     * Hold the durations in ms of drawMessage, drawBar and drawIcon, each measured with
     * App.elapsedMillis around its body.
     */
    public static int textDrawTime;
    public static int drawTimeMs;
    public static int iconDrawTime;

    /**
     * Allocates the arrays and fixed buffers. Entries of messageStack and hintStack stay null
     * until initBuffers fills them.
     */
    static
    {
        MessageOverlay.valueLayout = new int[4];
        MessageOverlay.barLayout = new int[4];
        MessageOverlay.labelLayout = new int[4];
        MessageOverlay.iconLayout = new int[4];
        MessageOverlay.typeTextLayout = new int[4];
        MessageOverlay.typeIconLayout = new int[4];
        MessageOverlay.speedIconLayout = new int[4];
        MessageOverlay.tooltipLayout = new int[4];
        MessageOverlay.messageStack = new StringBuffer[5];
        MessageOverlay.messageFlags = new int[5];
        MessageOverlay.hintStack = new StringBuffer[3];
        MessageOverlay.hintTimes = new int[3];
        MessageOverlay.lowerText = new StringBuffer(32);
        MessageOverlay.upperText = new StringBuffer(32);
        MessageOverlay.scratchBuffer = new StringBuffer(64);
        MessageOverlay.pendingText = new StringBuffer(64);
        MessageOverlay.pendingMessage = new StringBuffer(64);
        MessageOverlay.valueText = new StringBuffer(4);
        MessageOverlay.labelText = new StringBuffer(4);
        MessageOverlay.typeText = new StringBuffer(3);
    }
    /**
     * Fills every message slot (capacity 64) and hint slot (capacity 16) with a fresh buffer,
     * empties both queues and sets the fixed layouts. Calling it again discards queued text. It
     * always returns true.
     */
    public static final boolean initBuffers() {
        for (int i = 0; i < MessageOverlay.messageStack.length; ++i) {
            MessageOverlay.messageStack[i] = new StringBuffer(64);
        }
        for (int i = 0; i < MessageOverlay.hintStack.length; ++i) {
            MessageOverlay.hintStack[i] = new StringBuffer(16);
        }
        MessageOverlay.messageCount = 0;
        MessageOverlay.hintCount = 0;
        MessageOverlay.barLayout[0] = 46;
        MessageOverlay.barLayout[1] = -23;
        MessageOverlay.barLayout[2] = 27;
        MessageOverlay.barLayout[3] = 20;
        MessageOverlay.valueLayout[0] = 46;
        MessageOverlay.valueLayout[1] = -22;
        MessageOverlay.valueLayout[2] = 24;
        MessageOverlay.valueLayout[3] = 16;
        MessageOverlay.labelLayout[0] = 13;
        MessageOverlay.labelLayout[1] = -13;
        MessageOverlay.labelLayout[2] = 22;
        MessageOverlay.labelLayout[3] = 13;
        MessageOverlay.iconLayout[0] = -2;
        MessageOverlay.iconLayout[1] = -14;
        MessageOverlay.iconLayout[2] = 22;
        MessageOverlay.iconLayout[3] = 13;
        MessageOverlay.typeTextLayout[0] = -28;
        MessageOverlay.typeTextLayout[1] = -13;
        MessageOverlay.typeTextLayout[2] = 22;
        MessageOverlay.typeTextLayout[3] = 13;
        MessageOverlay.typeIconLayout[0] = -44;
        MessageOverlay.typeIconLayout[1] = -14;
        MessageOverlay.typeIconLayout[2] = 22;
        MessageOverlay.typeIconLayout[3] = 13;
        MessageOverlay.speedIconLayout[0] = -70;
        MessageOverlay.speedIconLayout[1] = -22;
        MessageOverlay.speedIconLayout[2] = 19;
        MessageOverlay.speedIconLayout[3] = 19;
        MessageOverlay.tooltipLayout[1] = -71;
        MessageOverlay.tooltipLayout[2] = 0;
        MessageOverlay.tooltipLayout[3] = 0;
        MessageOverlay.rowHeight = 15;
        return true;
    }

    /**
     * Drops the head by copying each later slot's text and flags one slot down, so every buffer
     * stays in its slot. Needs messageCount of at least 1, since with 0 the decrement would index
     * slot -1. Removing a boxed head (flag 0x2) marks the canvas dirty.
     */
    private static final void removeFirstMessage() {
        if ((MessageOverlay.messageFlags[0] & 0x2) != 0x0) {
            MainCanvas.markDirty();
        }
        for (int i = 0; i < MessageOverlay.messageCount - 1; ++i) {
            MessageOverlay.messageStack[i].setLength(0);
            MessageOverlay.messageStack[i].append(MessageOverlay.messageStack[i + 1]);
            MessageOverlay.messageFlags[i] = MessageOverlay.messageFlags[i + 1];
        }
        MessageOverlay.messageCount--;
        MessageOverlay.messageStack[MessageOverlay.messageCount].setLength(0);
        MessageOverlay.messageFlags[MessageOverlay.messageCount] = 0;
        // Starts the new head's timer now; an empty queue has no timer to start.
        if (MessageOverlay.messageCount > 0) {
            updateDisplayTime();
        }
    }
    /**
     * Sets the head's time to 1200 ms when it fits in charsPerLine, else 100 ms per character,
     * capped at 1500 for boxed messages. For example, a 35-character message that does not fit
     * gets 3500 ms, or 1500 ms if boxed.
     */
    private static final void updateDisplayTime() {
        MessageOverlay.shownAt = App.frameTime;
        int length;
        if ((length = MessageOverlay.messageStack[0].length()) <= MainCanvas.charsPerLine) {
            MessageOverlay.displayTime = 1200;
        }
        else {
            MessageOverlay.displayTime = length * 100;
            if ((MessageOverlay.messageFlags[0] & 0x2) != 0x0 && MessageOverlay.displayTime > 1500) {
                MessageOverlay.displayTime = 1500;
            }
        }
    }

    /**
     * Overwrites whatever MainCanvas.textBuffer holds, then queues the text with no flags.
     */
    public static final void showText(final String text) {
        MainCanvas.textBuffer.setLength(0);
        MainCanvas.textBuffer.append(text);
        enqueueBuffer(MainCanvas.textBuffer, 0);
    }

    public static final void showTextWithFlags(final String text, final int flags) {
        MainCanvas.textBuffer.setLength(0);
        MainCanvas.textBuffer.append(text);
        enqueueBuffer(MainCanvas.textBuffer, flags);
    }

    public static final void showBuffer(final StringBuffer text) {
        enqueueBuffer(text, 0);
    }

    public static final void enqueueBuffer(final StringBuffer text, final int flags) {
        if (text == null) {
            return;
        }
        // Flag 0x1 drops queued messages by resetting the count only; old text is cleared as each
        // slot is reused.
        if ((flags & 0x1) != 0x0) {
            MessageOverlay.messageCount = 0;
        }
        // Ignores an exact repeat of the newest queued entry, compared as strings against the
        // stored copy.
        if (MessageOverlay.messageCount > 0 && text.toString().equals(MessageOverlay.messageStack[MessageOverlay.messageCount - 1].toString())) {
            return;
        }
        // When five messages are queued, drops the oldest, which also restarts the timer for the
        // new head.
        if (MessageOverlay.messageCount == 5) {
            removeFirstMessage();
        }
        MessageOverlay.messageStack[MessageOverlay.messageCount].setLength(0);
        StringUtil.wrapText(text, 9999, MessageOverlay.messageStack[MessageOverlay.messageCount]);
        MessageOverlay.messageFlags[MessageOverlay.messageCount] = flags;
        ++MessageOverlay.messageCount;
        // Only the entry that becomes the head starts the timer now; later entries start theirs in
        // removeFirstMessage. Flag 0x1 doubles the time, so a short message stays 2400 ms.
        if (MessageOverlay.messageCount == 1) {
            updateDisplayTime();
            if ((flags & 0x1) != 0x0) {
                MessageOverlay.displayTime *= 2;
            }
        }
    }

    public static final StringBuffer nextMessageBuffer() {
        return acquireMessageBuffer(0);
    }

    /**
     * First half of a two-step add. It returns the empty slot at messageCount with its flags set
     * but not yet counted. The caller fills the slot and then calls commitMessage; any other add
     * in between would reuse the same slot. Flag 0x1 and a full queue are handled as in
     * enqueueBuffer, but no duplicate check is made.
     */
    public static final StringBuffer acquireMessageBuffer(final int flags) {
        if ((flags & 0x1) != 0x0) {
            MessageOverlay.messageCount = 0;
        }
        if (MessageOverlay.messageCount == 5) {
            removeFirstMessage();
        }
        MessageOverlay.messageStack[MessageOverlay.messageCount].setLength(0);
        MessageOverlay.messageFlags[MessageOverlay.messageCount] = flags;
        return MessageOverlay.messageStack[MessageOverlay.messageCount];
    }

    /**
     * Rewraps the caller's text in place through scratchBuffer and counts the slot. It relies on
     * acquireMessageBuffer having left room, and unlike enqueueBuffer it does not double the time
     * for flag 0x1.
     */
    public static final void commitMessage() {
        MessageOverlay.scratchBuffer.setLength(0);
        MessageOverlay.scratchBuffer.append(MessageOverlay.messageStack[MessageOverlay.messageCount]);
        MessageOverlay.messageStack[MessageOverlay.messageCount].setLength(0);
        StringUtil.wrapText(MessageOverlay.scratchBuffer, 9999, MessageOverlay.messageStack[MessageOverlay.messageCount]);
        ++MessageOverlay.messageCount;
        if (MessageOverlay.messageCount == 1) {
            updateDisplayTime();
        }
    }

    /**
     * Always tiles the top 17 px strip from the screen's left edge (-viewOffset[0]). When the
     * current width differs from the last, it also fills columns viewOffset[0] wide on both sides,
     * from y 17 down to the bottom row.
     */
    private static final void drawStatusPanel() {
        drawTiledImage(MessageOverlay.panelImage, -MainCanvas.viewOffset[0], 0, MainCanvas.screenSize[2], 17);
        if (MainCanvas.currentRect[2] != MainCanvas.lastRect[2]) {
            drawTiledImage(MessageOverlay.panelImage, -MainCanvas.viewOffset[0], 17, MainCanvas.viewOffset[0], MainCanvas.screenSize[3] - MessageOverlay.rowHeight - 17);
            drawTiledImage(MessageOverlay.panelImage, MainCanvas.viewOffset[2], 17, MainCanvas.viewOffset[0], MainCanvas.screenSize[3] - MessageOverlay.rowHeight - 17);
        }
        if (MainCanvas.currentRect[3] != MainCanvas.viewOffset[3]) {
            // cross-hatched strips above and below the view area
            MainCanvas.setDrawColor(-15133690);
            // The band height is half of currentRect[3] - 18 - viewOffset[3]. Each 20 px step
            // draws two crossing diagonals, doubled 2 px apart, once from -viewOffset[1] and once
            // from viewOffset[3] - 1. The variable i only counts steps while x and otherX move.
            final int height = (MainCanvas.currentRect[3] - 18 - MainCanvas.viewOffset[3]) / 2;
            int x = -MainCanvas.viewOffset[0];
            int otherX = x - height;
            for (int i = x; i <= MainCanvas.currentRect[2]; i += 20) {
                MainCanvas.drawLine(x - 1, -MainCanvas.viewOffset[1] + height, otherX - 1, -MainCanvas.viewOffset[1]);
                MainCanvas.drawLine(otherX - 1, -MainCanvas.viewOffset[1] + height, x - 1, -MainCanvas.viewOffset[1]);
                MainCanvas.drawLine(x + 1, -MainCanvas.viewOffset[1] + height, otherX + 1, -MainCanvas.viewOffset[1]);
                MainCanvas.drawLine(otherX + 1, -MainCanvas.viewOffset[1] + height, x + 1, -MainCanvas.viewOffset[1]);
                MainCanvas.drawLine(x - 1, MainCanvas.viewOffset[3] + height - 1, otherX - 1, MainCanvas.viewOffset[3] - 1);
                MainCanvas.drawLine(otherX - 1, MainCanvas.viewOffset[3] + height - 1, x - 1, MainCanvas.viewOffset[3] - 1);
                MainCanvas.drawLine(x + 1, MainCanvas.viewOffset[3] + height - 1, otherX + 1, MainCanvas.viewOffset[3] - 1);
                MainCanvas.drawLine(otherX + 1, MainCanvas.viewOffset[3] + height - 1, x + 1, MainCanvas.viewOffset[3] - 1);
                x += 20;
                otherX += 20;
            }
        }
    }

    /**
     * When h is below the image height, only the bottom h rows are used (srcY = image height - h).
     * Columns step by the image width, and the last column is clipped to w; rows step by the full
     * image height. For example, a 16x16 image with w 40 and h 10 gives srcY 6 and one row of
     * tiles 16, 16 and 8 wide.
     */
    public static final void drawTiledImage(final Image image, final int x, final int y, final int w, final int h) {
        int srcHeight;
        int srcY;
        if (h < image.getHeight()) {
            srcHeight = h;
            srcY = image.getHeight() - h;
        }
        else {
            srcHeight = image.getHeight();
            srcY = 0;
        }
        for (int j = 0; j < h; j += image.getHeight()) {
            for (int k = 0; k < w; k += image.getWidth()) {
                int width = image.getWidth();
                if (k + width > w) {
                    width = w - k;
                }
                MainCanvas.drawRegion(image, 0, srcY, width, srcHeight, 0, x + k, y + j);
            }
        }
    }

    /**
     * Returns true only while a boxed head has outlived its time. Because drawMessage removes the
     * head 150 ms later, this covers the window in which that head is hidden but still queued.
     */
    public static final boolean isDisplayDue() {
        return MessageOverlay.messageCount > 0 && App.frameTime - MessageOverlay.shownAt > MessageOverlay.displayTime && (MessageOverlay.messageFlags[0] & 0x2) != 0x0;
    }

    /**
     * Picks the text in priority order: the queued head, pendingMessage, pendingText, then a
     * description of GameSession.pendingTarget. It then draws that text either as a centred box or
     * as one scrolling line with an optional icon, and finally draws the target marker.
     */
    private static final void drawMessage() {
        StringBuffer textBuffer = null;
        int textX = 2;
        int boxed = 0;
        int scroll = 0;
        int hidden = 0;
        final Unit pendingTarget = GameSession.pendingTarget;
        MessageOverlay.textDrawTime = App.elapsedMillis();
        // Removes the head 150 ms after its time ends; nothing is drawn in between. Removing first
        // lets the next message show in the same frame.
        if (MessageOverlay.messageCount > 0 && App.frameTime - MessageOverlay.shownAt > MessageOverlay.displayTime + 150) {
            removeFirstMessage();
        }
        // Holds -1 for no icon; otherwise the value is the iconSheet row to draw.
        int icon = -1;
        if (MessageOverlay.messageCount > 0) {
            textBuffer = MessageOverlay.messageStack[0];
            if ((MessageOverlay.messageFlags[0] & 0x2) != 0x0) {
                boxed = 1;
            }
            if (App.frameTime - MessageOverlay.shownAt > MessageOverlay.displayTime) {
                hidden = 1;
            }
            else {
                // long messages start scrolling after a short delay
                final int excess = textBuffer.length() - MainCanvas.charsPerLine;
                // Once 750 ms have passed, the start index moves one character per 100 ms and
                // stops at the excess. For example, with an excess of 10 it is 5 at 1250 ms and 10
                // from 1750 ms onward.
                if (excess > 0) {
                    final int elapsed = App.frameTime - MessageOverlay.shownAt;
                    if (elapsed > 750 && (scroll = (elapsed - 750) / 100) > excess) {
                        scroll = excess;
                    }
                }
            }
        }
        else if (MessageOverlay.pendingMessage.length() > 0) {
            textBuffer = MessageOverlay.pendingMessage;
        }
        else if (MessageOverlay.pendingText.length() > 0) {
            textBuffer = MessageOverlay.pendingText;
        }
        else if (MainCanvas.screenState != 2 && pendingTarget != null && pendingTarget.unitType.category != 0 && pendingTarget.unitType.category != 12) {
            MainCanvas.textBuffer.setLength(0);
            MainCanvas.textBuffer.append(pendingTarget.describeTarget());
            textBuffer = MessageOverlay.scratchBuffer;
            MessageOverlay.scratchBuffer.setLength(0);
            StringUtil.wrapText(MainCanvas.textBuffer, 9999, textBuffer);
            MainCanvas.textBuffer.setLength(0);
            // For category 7 kind 5 within thresholds[1] of the cursor, uses icon 1, or icon 3
            // when an entry for key 555 exists and its bits 27 to 30 are not all zero.
            if (pendingTarget.unitType.category == 7 && pendingTarget.unitType.kind == 5) {
                if (pendingTarget.distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) <= BattleState.thresholds[1]) {
                    final int index = MapRenderer.findLookupIndex(555);
                    icon = 1;
                    if (index != -1) {
                        if ((MapRenderer.lookupTable[index] & 0x78000000) >> 27 != 0) {
                            icon = 3;
                        }
                    }
                }
            }
            else if (pendingTarget.unitType.category == 3) {
                if (pendingTarget.distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) <= BattleState.thresholds[0]) {
                    icon = 1;
                }
            }
            else if (pendingTarget.unitType.category == 2) {
                // For category 2, hides the text for kind 10, or replaces it with a resource
                // string for kind 2, when flag 0x400000 is clear. The icon is 0 in every case.
                if (pendingTarget.unitType.kind == 10 && (pendingTarget.flags & 0x400000) == 0x0) {
                    hidden = 1;
                }
                else if (pendingTarget.unitType.kind == 2 && (pendingTarget.flags & 0x400000) == 0x0) {
                    textBuffer.setLength(0);
                    textBuffer.append(StringResources.getString183());
                }
                icon = 0;
            }
            else if (pendingTarget.unitType.category == 5 || (pendingTarget.unitType.category == 7 && pendingTarget.unitType.kind == 1)) {
                if (pendingTarget.distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) <= BattleState.thresholds[0]) {
                    icon = 2;
                }
                if (pendingTarget.unitType.category == 5 && pendingTarget.unitType.variant == 1) {
                    boxed = 1;
                }
            }
            else if (pendingTarget.unitType.category == 7 && pendingTarget.unitType.kind == 2) {
                boxed = 1;
            }
            else if (pendingTarget.unitType.category == 10) {
                icon = 0;
            }
            else if (pendingTarget.unitType.category == 15) {
                // On level 9, bit 0x100 of commandBits picks a boxed exit label indexed by the low
                // byte, else an unboxed resource string. On other levels, exit label 8 replaces
                // the text, boxed, only when bit 0x2 of exitsOpened is set.
                if (MainCanvas.levelNumber == 9) {
                    if ((pendingTarget.commandBits & 0x100) != 0x0) {
                        boxed = 1;
                        textBuffer.setLength(0);
                        textBuffer.append(GameWorld.exitLabels[pendingTarget.commandBits & 0xFF]);
                    }
                    else {
                        textBuffer.setLength(0);
                        textBuffer.append(StringResources.getString145());
                    }
                }
                else if ((GameSession.exitsOpened & 0x2) != 0x0) {
                    boxed = 1;
                    textBuffer.setLength(0);
                    textBuffer.append(GameWorld.exitLabels[8]);
                }
            }
        }
        else {
            hidden = 1;
        }
        if (hidden == 0) {
            if (boxed != 0) {
                // boxed, wrapped text split into lines at '|'
                MainCanvas.textBuffer.setLength(0);
                StringUtil.wrapText(textBuffer, MainCanvas.wrapWidth, MainCanvas.textBuffer);
                final int length = MainCanvas.textBuffer.length();
                int boxWidth;
                // Bases the box width on the whole wrapped length, separators included: 10 per
                // character plus 10, so 20 characters give 210, clamped to the screen width. The
                // line count is estimated as 1 + length / wrapWidth. The box starts at y 41, 15 px
                // per line plus 4.
                if ((boxWidth = 12 + 10 * (length - 1) + 8) > MainCanvas.screenSize[2]) {
                    boxWidth = MainCanvas.screenSize[2];
                }
                final int centerX = MainCanvas.screenSize[2] / 2 - MainCanvas.viewOffset[0];
                final int lineCount = 1 + length / MainCanvas.wrapWidth;
                MainCanvas.setDrawColor(-16777216);
                MainCanvas.fillRect(centerX - boxWidth / 2, 41, boxWidth - 1, 15 * lineCount + 4);
                MainCanvas.setDrawColor(-5592406);
                MainCanvas.drawRect(centerX - boxWidth / 2, 41, boxWidth - 1, 15 * lineCount + 4);
                final String wrapped = MainCanvas.textBuffer.toString();
                int y = 44;
                int start = 0;
                // Draws each piece before a '|' centred on centerX, 15 px below the last; the
                // remainder after the final '|' is drawn after the loop.
                while (true) {
                    final int index = wrapped.indexOf('|', start);
                    if (index < 0) {
                        break;
                    }
                    MainCanvas.drawText(wrapped.substring(start, index), centerX, y, 17, 0, index - start);
                    start = index + 1;
                    y += 15;
                }
                MainCanvas.drawText(wrapped.substring(start), centerX, y, 17, 0, wrapped.length() - start);
            }
            else {
                // An icon at (2, 2) pushes the text 11 px right. If the characters at 12 px each,
                // plus one more, would overflow, the count becomes the remaining width / 10; for
                // example, a 176 px screen with an icon allows 16 characters. Drawing starts at
                // the scroll index.
                if (icon != -1) {
                    MainCanvas.drawRegion(MessageOverlay.iconSheet, 0, 11 * icon, 11, 11, 0, 2 - MainCanvas.viewOffset[0], 2);
                    textX += 11;
                }
                int count = textBuffer.length();
                if (textX + 12 * (count + 1) > MainCanvas.screenSize[2]) {
                    count = (MainCanvas.screenSize[2] - textX) / 10;
                }
                MainCanvas.drawText(textBuffer, textX - MainCanvas.viewOffset[0], 2, 0, scroll, count);
            }
        }
        // Draws the marker on every call, even when the text is hidden.
        drawTargetMarker();
        MessageOverlay.textDrawTime = App.elapsedMillis() - MessageOverlay.textDrawTime;
    }

    /**
     * Draws upperText at y 1 and lowerText 31 px above viewOffset[3], both at panelX; empty
     * buffers are skipped.
     */
    public static final void drawTopAndBottomText() {
        if (MessageOverlay.upperText.length() > 0) {
            MainCanvas.drawText(MessageOverlay.upperText, MainCanvas.panelX, 1, 16);
        }
        if (MessageOverlay.lowerText.length() > 0) {
            MainCanvas.drawText(MessageOverlay.lowerText, MainCanvas.panelX, MainCanvas.viewOffset[3] - 30 - 1, 16);
        }
    }

    /**
     * Always draws the session effects first. An arrow then appears only while its time window is
     * open and iconType is not 0: type 1 at the right edge, type 3 at the left, and any other type
     * centred above the bottom row.
     */
    private static final void drawIcon() {
        MessageOverlay.iconDrawTime = App.elapsedMillis();
        GameSession.drawEffects();
        if (App.frameTime < MessageOverlay.iconEndTime && MessageOverlay.iconStartTime >= 0) {
            if (MessageOverlay.iconType != 0) {
                int srcY = 0;
                int y;
                int x;
                if (MessageOverlay.iconType == 1) {
                    x = MainCanvas.viewOffset[2] - 20;
                    y = MainCanvas.viewOffset[3] >> 1;
                    srcY = 24;
                }
                else if (MessageOverlay.iconType == 3) {
                    x = 20;
                    y = MainCanvas.viewOffset[3] >> 1;
                    srcY = 12;
                }
                else {
                    x = MainCanvas.viewOffset[2] >> 1;
                    y = MainCanvas.viewOffset[3] - MessageOverlay.rowHeight - 25;
                }
                MainCanvas.drawRegionAnchored(MessageOverlay.arrowIcon, 0, srcY, 12, 12, 0, x, y, 48);
            }
        }
        else if (MessageOverlay.iconEndTime != 0) {
            MessageOverlay.iconEndTime = 0;
        }
        MessageOverlay.iconDrawTime = App.elapsedMillis() - MessageOverlay.iconDrawTime;
    }

    private static final void drawBar() {
        final int panelX = MainCanvas.panelX;
        final int bottom = MainCanvas.screenSize[3];
        MessageOverlay.drawTimeMs = App.elapsedMillis();
        int hp = GameSession.currentStats.hp;
        final int maxHp = GameSession.currentStats.maxHp;
        // Pulls both animation values down if maxHp has fallen below the start value.
        if (MessageOverlay.barDisplayValue > maxHp) {
            MessageOverlay.barLastValue = (MessageOverlay.barDisplayValue = maxHp);
        }
        // A new hp starts a 250 ms animation. barDisplayValue catches up only after the window
        // ends, so a change mid-animation restarts from the old start value.
        if (hp != MessageOverlay.barLastValue) {
            MessageOverlay.barLastValue = hp;
            MessageOverlay.barChangeTime = App.frameTime;
        }
        // animate towards the new value over 250 ms
        if (App.frameTime - MessageOverlay.barChangeTime > 250) {
            MessageOverlay.barDisplayValue = hp;
        }
        else {
            // Interpolates linearly. For example, going from 80 to 40 gives 80 - 40 * 125 / 250 =
            // 60 at 125 ms.
            hp = MessageOverlay.barDisplayValue - (MessageOverlay.barDisplayValue - MessageOverlay.barLastValue) * (App.frameTime - MessageOverlay.barChangeTime) / 250;
        }
        // fixed-point fill height
        final int ratio = (hp << 16) / (maxHp << 8);
        // Computes ratio as hp / maxHp in 1/256 units, and fill as that ratio times the bar height
        // (20), rounded. For example, hp 60 of 100 gives ratio 153 and fill 12 px. maxHp must not
        // be 0.
        final int fill = (ratio * (MessageOverlay.barLayout[3] << 8) >> 8) + 128 >> 8;
        MainCanvas.setDrawColor(-13421773);
        // Draws the unfilled part (height 20 - fill) on top and the filled part below it.
        MainCanvas.fillRect(panelX + MessageOverlay.barLayout[0], bottom + MessageOverlay.barLayout[1], MessageOverlay.barLayout[2], MessageOverlay.barLayout[3] - fill);
        MainCanvas.setDrawColor(-3407872);
        MainCanvas.fillRect(panelX + MessageOverlay.barLayout[0], bottom + MessageOverlay.barLayout[1] + MessageOverlay.barLayout[3] - fill, MessageOverlay.barLayout[2], fill);
        // Draws the header whole at panelX when it fits; otherwise it crops the centre columns to
        // the screen width.
        if (MainCanvas.screenSize[2] >= MessageOverlay.headerImage.getWidth()) {
            MainCanvas.drawImage(MessageOverlay.headerImage, panelX, MainCanvas.screenSize[3], 18);
        }
        else {
            final int srcX = (MessageOverlay.headerImage.getWidth() - MainCanvas.screenSize[2]) / 2;
            MainCanvas.drawRegionAnchored(MessageOverlay.headerImage, srcX, 0, MainCanvas.screenSize[2], MessageOverlay.headerImage.getHeight(), 0, 0, MainCanvas.screenSize[3], 6);
        }
        // On a screen wider than the header, fills both sides with 22 px tiles: column 0 of
        // tileImage steps left until x reaches 0, and column 22 steps right, clipped to the screen
        // width.
        if (MainCanvas.screenSize[2] > MessageOverlay.headerImage.getWidth()) {
            for (int i = MainCanvas.viewOffset[0]; i + panelX - MessageOverlay.headerImage.getWidth() / 2 > 0; i -= 22) {
                MainCanvas.drawRegionAnchored(MessageOverlay.tileImage, 0, 0, 22, 22, 0, i + panelX - MessageOverlay.headerImage.getWidth() / 2, MainCanvas.screenSize[3], 10);
            }
            for (int j = panelX + MessageOverlay.headerImage.getWidth() / 2; j < MainCanvas.screenSize[2]; j += 22) {
                int width = 22;
                if (j + 22 > MainCanvas.screenSize[2]) {
                    width = 22 - (j + 22 - MainCanvas.screenSize[2]);
                }
                MainCanvas.drawRegionAnchored(MessageOverlay.tileImage, 22, 0, width, 22, 0, j, MainCanvas.screenSize[3], 6);
            }
        }
        MainCanvas.drawImage(MessageOverlay.speedIcon, panelX + MessageOverlay.speedIconLayout[0] + MessageOverlay.speedIconLayout[2] / 2, bottom + MessageOverlay.speedIconLayout[1] + MessageOverlay.speedIconLayout[3] / 2, 48);
        MessageOverlay.valueText.setLength(0);
        // Shows the interpolated hp, so the number counts along with the bar.
        MessageOverlay.valueText.append(hp);
        MainCanvas.drawText(MessageOverlay.valueText, panelX + MessageOverlay.valueLayout[0] + MessageOverlay.valueLayout[2] / 2, bottom + MessageOverlay.valueLayout[1] + MessageOverlay.valueLayout[3] / 2, 48);
        MessageOverlay.labelText.setLength(0);
        MessageOverlay.labelText.append(GameSession.currentStats.armorPoints);
        MainCanvas.drawText(MessageOverlay.labelText, panelX + MessageOverlay.labelLayout[0] + MessageOverlay.labelLayout[2] / 2, bottom + MessageOverlay.labelLayout[1] + MessageOverlay.labelLayout[3] / 2, 48);
        // Selects the stance icon by row 13 * stance of typeIcons.
        MainCanvas.drawRegionAnchored(MessageOverlay.typeIcons, 0, 13 * (0 + GameSession.stance), 10, 13, 0, panelX + MessageOverlay.iconLayout[0] - 5 + MessageOverlay.iconLayout[2] / 2, bottom + MessageOverlay.iconLayout[1] + MessageOverlay.iconLayout[3] / 2, 48);
        // Shows ammo only when unlockedFlags is not 0. The count comes from resourceLevels for the
        // weapon's ammo type, or "--" when it has none, and at most two characters are drawn.
        if (GameSession.unlockedFlags != 0) {
            final ByteRecord byteRecord = BattleState.records[GameSession.currentStats.weapon];
            MessageOverlay.typeText.setLength(0);
            if (byteRecord.getAmmoType() != 0) {
                MessageOverlay.typeText.append(GameSession.resourceLevels[byteRecord.getAmmoType()]);
            }
            else {
                MessageOverlay.typeText.append("--");
            }
            MainCanvas.drawText(MessageOverlay.typeText, panelX + MessageOverlay.typeTextLayout[0] + MessageOverlay.typeTextLayout[2] / 2, bottom + MessageOverlay.typeTextLayout[1] + MessageOverlay.typeTextLayout[3] / 2, 48, 0, 2);
            // Maps ammo types 1, 2 and 3 to rows 4, 5 and 6, and any other type to 7. Without
            // ammo, weapon 8 uses row 9 and every other weapon row 8.
            int icon;
            if (byteRecord.getAmmoType() == 1) {
                icon = 4;
            }
            else if (byteRecord.getAmmoType() == 2) {
                icon = 5;
            }
            else if (byteRecord.getAmmoType() == 3) {
                icon = 6;
            }
            else if (byteRecord.getAmmoType() != 0) {
                icon = 7;
            }
            else if (GameSession.currentStats.weapon == 8) {
                icon = 9;
            }
            else {
                icon = 8;
            }
            MainCanvas.drawRegionAnchored(MessageOverlay.typeIcons, 0, 13 * icon, 10, 13, 0, panelX + MessageOverlay.typeIconLayout[0] + MessageOverlay.typeIconLayout[2] / 2, bottom + MessageOverlay.typeIconLayout[1] + MessageOverlay.typeIconLayout[3] / 2, 48);
        }
        // Draws hints only as part of the bar, so they appear only when drawMessageLayout gets bit
        // 0x2.
        drawHints();
        MessageOverlay.drawTimeMs = App.elapsedMillis() - MessageOverlay.drawTimeMs;
    }

    /**
     * Draws in order, so later parts cover earlier ones: panel, frame lines when the width
     * changed, arrow icon, then the message for bit 0x1 and the bar with hints for bit 0x2.
     */
    public static final void drawMessageLayout(final int parts) {
        drawStatusPanel();
        if (MainCanvas.currentRect[2] != MainCanvas.lastRect[2]) {
            MainCanvas.setDrawColor(-9939423);
            MainCanvas.drawLine(MainCanvas.lastRect[2], 17, MainCanvas.lastRect[2], 17 + MainCanvas.lastRect[3]);
            MainCanvas.drawLine(-MainCanvas.viewOffset[0] + MainCanvas.screenSize[2] - 1, 0, -MainCanvas.viewOffset[0] + MainCanvas.screenSize[2] - 1, MainCanvas.screenSize[3] - MessageOverlay.rowHeight);
            MainCanvas.setDrawColor(-7310035);
            MainCanvas.drawLine(-1, 16, MainCanvas.lastRect[2], 16);
            MainCanvas.drawLine(-1, 17, -1, 17 + MainCanvas.lastRect[3]);
            MainCanvas.drawLine(-MainCanvas.viewOffset[0], 0, MainCanvas.screenSize[2], 0);
            MainCanvas.drawLine(-MainCanvas.viewOffset[0], 0, -MainCanvas.viewOffset[0], MainCanvas.screenSize[3] - MessageOverlay.rowHeight);
        }
        drawIcon();
        if ((parts & 0x1) != 0x0) {
            drawMessage();
        }
        if ((parts & 0x2) != 0x0) {
            drawBar();
        }
    }

    private static final void drawTargetMarker() {
        final Unit pendingTarget;
        // Clears the marker when there is no target, the target has no plan, or it is kind 2 or 10
        // with flag 0x400000 clear. If a marker was drawn before, the canvas is marked dirty.
        if ((pendingTarget = GameSession.pendingTarget) == null || pendingTarget.plan == null || ((pendingTarget.unitType.kind == 2 || pendingTarget.unitType.kind == 10) && (pendingTarget.flags & 0x400000) == 0x0)) {
            if (MessageOverlay.currentTarget != null) {
                MainCanvas.markDirty();
            }
            MessageOverlay.currentTarget = null;
            return;
        }
        final int max = pendingTarget.plan.stats.maxHp;
        int hp = pendingTarget.plan.stats.hp;
        // For a new target, both animation ends take the current hp and barChangedAt becomes 0, so
        // no animation plays once frameTime is past 250.
        if (pendingTarget != MessageOverlay.currentTarget) {
            if (MessageOverlay.currentTarget != null) {
                MainCanvas.markDirty();
            }
            MessageOverlay.currentTarget = pendingTarget;
            MessageOverlay.barPeak = (MessageOverlay.barTarget = hp);
            MessageOverlay.barChangedAt = 0;
        }
        else if (hp != MessageOverlay.barTarget) {
            MessageOverlay.barTarget = hp;
            MessageOverlay.barChangedAt = App.frameTime;
        }
        if (MessageOverlay.barPeak > max) {
            MessageOverlay.barPeak = max;
        }
        // Uses the same 250 ms linear interpolation as drawBar, from barPeak towards barTarget.
        if (App.frameTime - MessageOverlay.barChangedAt > 250) {
            MessageOverlay.barPeak = hp;
        }
        else {
            hp = MessageOverlay.barPeak - (MessageOverlay.barPeak - MessageOverlay.barTarget) * (App.frameTime - MessageOverlay.barChangedAt) / 250;
        }
        // marker half-width in segments, fixed-point rounded up
        int halfWidth = 25;
        if (pendingTarget.unitType.kind == 12) {
            halfWidth = 20;
        }
        else if (pendingTarget.unitType.kind == 13) {
            if ((pendingTarget.plan.stateFlags & 0x1) != 0x0) {
                halfWidth = 40;
            }
        }
        else if (pendingTarget.unitType.kind == 15) {
            // For kind 15, computes ceil(12 * max / 200), since (max << 16) / 51200 is max / 200
            // in 1/256 units. For example, max 400 gives 24 segments.
            halfWidth = (3072 * ((max << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        else if (max <= 200) {
            // For other kinds with max up to 200, computes ceil(max / 4): 40 gives 10 and 100
            // gives 25. Larger values keep 25, kind 12 uses 20, and kind 13 uses 40 only with plan
            // stateFlags bit 0x1.
            halfWidth = (12800 * ((max << 16) / 51200) >> 8) + 256 - 1 >> 8;
        }
        // Computes filled as ceil(halfWidth * hp / max). For example, halfWidth 25, hp 30 and max
        // 100 give a ratio of 76 and 8 segments.
        final int filled = ((halfWidth << 8) * ((hp << 16) / (max << 8)) >> 8) + 256 - 1 >> 8;
        // Makes the box 2 * halfWidth + 2 wide, centred on panelX at y 29 and 5 high. Segments are
        // 1 px wide on a 2 px pitch, so a full bar draws halfWidth segments.
        int x = MainCanvas.panelX - (2 * halfWidth + 2 >> 1);
        MainCanvas.setDrawColor(-16777216);
        MainCanvas.fillRect(x, 29, 2 * halfWidth + 2, 5);
        MainCanvas.setDrawColor(-5592406);
        MainCanvas.drawRect(x, 29, 2 * halfWidth + 2, 5);
        // Picks one of three colours: one when filled is at most a third of halfWidth, another
        // when the unfilled part is at most a third, and a third colour otherwise. For example,
        // with halfWidth 25 the thresholds are filled ≤ 8 and filled ≥ 17.
        if (filled <= halfWidth / 3) {
            MainCanvas.setDrawColor(-65536);
        }
        else if (halfWidth - filled <= halfWidth / 3) {
            MainCanvas.setDrawColor(-16711936);
        }
        else {
            MainCanvas.setDrawColor(-30720);
        }
        x += 2;
        for (int i = 0; i < filled; ++i) {
            MainCanvas.fillRect(x, 31, 1, 2);
            x += 2;
        }
    }

    /**
     * Expires at most one hint per call: the oldest, once 3000 ms have passed since it was added.
     * Later hints wait until they reach slot 0.
     */
    public static final void updateHints() {
        if (MessageOverlay.hintCount == 0) {
            return;
        }
        if (App.frameTime > MessageOverlay.hintTimes[0] + 3000) {
            MainCanvas.markDirty();
            removeFirstHint();
            updateHintWidth();
        }
    }

    public static final void drawHints() {
        if (MainCanvas.screenState == 7) {
            return;
        }
        if (MessageOverlay.hintCount == 0) {
            return;
        }
        int[] layout;
        // With weapon 0, hints are hidden on screenState 4 when nothing is selected and phase is
        // not 1. On screenState 13 they sit at the speed icon only if unlockedFlags bit 0x1 is
        // set. Elsewhere tooltipLayout places them viewOffset[2] / 2 - (12 + 10 * hintMaxLength)
        // from panelX. Any other weapon uses the speed icon layout.
        if (GameSession.currentStats.weapon == 0) {
            if (MainCanvas.screenState == 4 && BattleState.selection == null && BattleState.phase != 1) {
                return;
            }
            if (MainCanvas.screenState == 13) {
                if ((GameSession.unlockedFlags & 0x1) == 0x0) {
                    return;
                }
                layout = MessageOverlay.speedIconLayout;
            }
            else {
                MessageOverlay.tooltipLayout[0] = MainCanvas.viewOffset[2] / 2 - (12 + 10 * MessageOverlay.hintMaxLength);
                layout = MessageOverlay.tooltipLayout;
            }
        }
        else {
            layout = MessageOverlay.speedIconLayout;
        }
        // Anchors the box's bottom row at y and grows it 15 px upward per extra hint. The width is
        // 10 * hintMaxLength + 4, so three hints of at most 8 characters give 84x47.
        final int y = MainCanvas.viewOffset[3] + layout[1] - 15;
        final int x = MainCanvas.panelX + layout[0] + layout[2] / 2;
        MainCanvas.setDrawColor(-10079284);
        MainCanvas.fillRect(x, y - 15 * (MessageOverlay.hintCount - 1) - 2, 12 + 10 * (MessageOverlay.hintMaxLength - 1) + 2, 15 * MessageOverlay.hintCount + 2);
        MainCanvas.setDrawColor(-1);
        MainCanvas.drawRect(x, y - 15 * (MessageOverlay.hintCount - 1) - 2, 12 + 10 * (MessageOverlay.hintMaxLength - 1) + 2, 15 * MessageOverlay.hintCount + 2);
        if (layout == MessageOverlay.tooltipLayout) {
            MainCanvas.drawRegionAnchored(MessageOverlay.tooltipArrow, 0, 0, 10, 6, 0, x + 10 * (MessageOverlay.hintMaxLength - 1) - 5, y + 15, 5);
        }
        else if (layout == MessageOverlay.speedIconLayout) {
            MainCanvas.drawRegionAnchored(MessageOverlay.tooltipArrow, 0, 0, 10, 6, 0, x + 8, y + 15, 5);
        }
        else {
            MainCanvas.drawRegionAnchored(MessageOverlay.tooltipArrow, 0, 6, 10, 6, 0, x + 10, y - 15 * MessageOverlay.hintCount + 2, 5);
        }
        int rowY = y;
        // Draws the oldest hint at the bottom and each newer one 15 px higher.
        for (int i = 0; i < MessageOverlay.hintCount; ++i) {
            MainCanvas.drawText(MessageOverlay.hintStack[i], x + 1, rowY, 0);
            rowY -= 15;
        }
    }

    /**
     * Shifts hints down by copying text and times, as removeFirstMessage does; needs hintCount of
     * at least 1.
     */
    private static final void removeFirstHint() {
        for (int i = 0; i < MessageOverlay.hintCount - 1; ++i) {
            MessageOverlay.hintStack[i].setLength(0);
            MessageOverlay.hintStack[i].append(MessageOverlay.hintStack[i + 1]);
            MessageOverlay.hintTimes[i] = MessageOverlay.hintTimes[i + 1];
        }
        MessageOverlay.hintCount--;
        MessageOverlay.hintStack[MessageOverlay.hintCount].setLength(0);
        MessageOverlay.hintTimes[MessageOverlay.hintCount] = 0;
    }

    /**
     * Resets only the count; buffers are cleared as slots are reused, and hintMaxLength keeps its
     * old value until the next updateHintWidth.
     */
    private static final void clearHints() {
        MessageOverlay.hintCount = 0;
    }

    /**
     * Ignores null, while an empty buffer clears all hints. A full stack of three drops its oldest
     * before the new hint is stamped with the current frameTime.
     */
    public static final void addHint(final StringBuffer text) {
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            clearHints();
            return;
        }
        if (MessageOverlay.hintCount == 3) {
            removeFirstHint();
        }
        MessageOverlay.hintStack[MessageOverlay.hintCount].setLength(0);
        StringUtil.wrapText(text, 9999, MessageOverlay.hintStack[MessageOverlay.hintCount]);
        MessageOverlay.hintTimes[MessageOverlay.hintCount] = App.frameTime;
        ++MessageOverlay.hintCount;
        updateHintWidth();
    }

    /**
     * Sets the longest live hint length, which is 0 when no hints remain.
     */
    private static final void updateHintWidth() {
        MessageOverlay.hintMaxLength = 0;
        for (int i = 0; i < MessageOverlay.hintCount; ++i) {
            final int length = MessageOverlay.hintStack[i].length();
            if (length > MessageOverlay.hintMaxLength) {
                MessageOverlay.hintMaxLength = length;
            }
        }
    }
}
