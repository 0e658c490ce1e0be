/*
 * Builds and drives a table-based menu system. loadTables reads a resource holding zero-terminated
 * strings, 5-byte screen headers and 5-byte row entries; buildPage then fills PageNavigator.rows
 * for a page number, either from those tables through enterScreen or by hand for shop, inventory,
 * stats, memory and message pages. handleEvent turns a chosen row into the next page number and
 * applies its side effects, and prepareAction opens the details page 48 for the row under the
 * cursor. Static fields carry choices between these calls, and savedPositions keeps cursor and
 * scroll per list. loadTables must have run before any page that goes through enterScreen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class MenuBuilder {
    /**
     * Shop catalogue stored as triples of type, index and amount. A shop row's itemId is the
     * offset of its triple, so offset 12 means type at 12, index at 13 and amount at 14.
     */
    private static final byte[] shopItems = DataReader.readByteArray(11);
    /**
     * One price per shopItems triple, looked up as shopPrices[offset / 3]; the triple at offset 12
     * costs shopPrices[4].
     */
    private static final short[] shopPrices = DataReader.readShortArray(12);
    /**
     * Row entries, 5 bytes each, read by enterScreen as label, value and extra string indices,
     * then row id and style.
     */
    private static byte[] entryTable;
    /**
     * Screen headers, 5 bytes each, scanned linearly by enterScreen, which documents the field
     * order.
     */
    private static byte[] headerTable;
    /**
     * Decoded menu strings indexed by the string bytes in entryTable; readStrings replaces the
     * whole array on each load.
     */
    private static byte[][] strings;
    /**
     * Offset into shopItems of the item picked on shop pages 41 to 44; page 45 and its handler
     * read it back to show and buy that item. loadTables resets it to 0.
     */
    private static int selectedCode;
    /**
     * Scratch buffers that addRow clears and refills on every call, so every row built by addRow
     * is handed these same buffer instances.
     */
    public static StringBuffer labelBuffer = new StringBuffer(48);
    private static StringBuffer valueBuffer = new StringBuffer(48);
    private static StringBuffer extraBuffer = new StringBuffer(48);
    /**
     * Level passed to MainCanvas.loadLevel when the level-complete screen 13 is confirmed and the
     * game is not finished.
     */
    public static short nextLevel;
    /**
     * Ability index chosen on page 52 or 53; page 54 names it and handleEvent case 54 uses it.
     */
    private static byte selectedAbility;
    /**
     * Resource key of the description shown on page 48. The value -1 means no key, and page 48
     * then shows MapRenderer.emptyText instead. Only prepareAction sets it.
     */
    private static int pendingId = -1;
    /**
     * Name of the entry shown at the top of page 48, filled by prepareAction from
     * pendingItem.getName().
     */
    private static StringBuffer pendingText = new StringBuffer(32);
    /**
     * Entry whose details page 48 shows; buildPage case 48 reads its category, kind and variant
     * without a null check, and prepareAction opens that page only when this is non-null.
     */
    private static LabelRecord pendingItem;
    /**
     * Two ints per list slot, selection then scroll, covering slots 0 to 9; savePosition lists
     * which screen uses which slot.
     */
    public static int[] savedPositions = new int[20];

    /**
     * Reads a 4-byte header of string count and total byte count, then the string bytes in chunks
     * of at most 256 through DataReader's buffer, cutting them at each zero byte. A byte count of
     * 600 is read as 256, 256 and 88 bytes.
     */
    private static final void readStrings(InputStream stream) throws IOException {
        DataReader.readChunk(stream, 4);
        short stringCount = DataReader.shortAt(0);
        short byteCount = DataReader.shortAt(2);
        strings = new byte[stringCount][];
        System.gc();
        // The builder is not reset between chunks, so a string that straddles a 256-byte boundary
        // is joined across it.
        ByteArrayBuilder builder = new ByteArrayBuilder(512);
        int index = 0;
        for (int offset = 0; offset < byteCount; offset += 256) {
            // Only the last chunk is shorter; it takes whatever remains of byteCount.
            int chunk = offset + 256 > byteCount ? byteCount - offset : 256;
            DataReader.readChunk(stream, chunk);
            // strings are stored zero-terminated
            for (int i = 0; i < chunk; i++) {
                if (DataReader.buffer[i] == 0) {
                    // Each zero byte completes one string and moves to the next index; bytes after
                    // the last zero are never stored.
                    strings[index] = builder.toByteArray();
                    builder.length = 0;
                    index++;
                } else {
                    builder.append(DataReader.buffer[i]);
                }
            }
        }
    }

    /**
     * Re-reads only the string section of the menus resource and rebuilds the current screen's
     * rows from the new strings while keeping the user's place on that screen.
     */
    public static final void reloadStrings() {
        try {
            InputStream stream;
            // The first 4 bytes are the header and entry counts that only loadTables needs; they
            // are skipped here, and readStrings then reads its own 4-byte header.
            DataReader.readChunk(stream = App.openResource(StringResources.getMenusFileName()), 4);
            readStrings(stream);
            stream.close();
            // enterScreen overwrites mode and may overwrite returnPage, and building rows disturbs
            // the cursor, so these four navigation values are saved first and written back
            // afterwards.
            int savedReturn = PageNavigator.returnPage;
            int savedMode = PageNavigator.mode;
            int savedSelection = PageNavigator.selectedIndex;
            int savedScroll = PageNavigator.scrollOffset;
            // rowCount goes back to 0 so enterScreen appends the rebuilt rows from the top instead
            // of after the old ones.
            PageNavigator.rowCount = 0;
            enterScreen(PageNavigator.currentScreen);
            PageNavigator.selectedIndex = savedSelection;
            PageNavigator.scrollOffset = savedScroll;
            PageNavigator.mode = savedMode;
            PageNavigator.returnPage = savedReturn;
        } catch (IOException e) {
            App.reportError(e, 21);
        }
    }

    /**
     * Loads the whole menus resource in order: two counts (headers, entries), the string section,
     * then headerCount 5-byte headers and entryCount 5-byte entries. Both tables are copied byte
     * by byte out of DataReader's buffer in chunks of at most 256; 60 headers are 300 bytes, read
     * as 256 then 44. The result is true on every path, and an IOException is handed to
     * App.reportError.
     */
    public static final boolean loadTables() {
        // Clears the shop selection so page 45 and case 45 start from offset 0.
        selectedCode = 0;
        try {
            InputStream stream;
            DataReader.readChunk(stream = App.openResource(StringResources.getMenusFileName()), 4);
            short headerCount = DataReader.shortAt(0);
            short entryCount = DataReader.shortAt(2);
            readStrings(stream);
            // The array is sized before reading, so the table size comes from the count in the
            // header, not from how many bytes the stream holds.
            headerTable = new byte[headerCount * 5];
            int total = headerCount * 5;
            int position = 0;
            for (int offset = 0; offset < total; offset += 256) {
                int chunk = offset + 256 > total ? total - offset : 256;
                DataReader.readChunk(stream, chunk);
                for (int i = 0; i < chunk; i++) {
                    headerTable[position++] = DataReader.readByte();
                }
            }
            entryTable = new byte[entryCount * 5];
            total = entryCount * 5;
            position = 0;
            for (int offset = 0; offset < total; offset += 256) {
                int chunk = offset + 256 > total ? total - offset : 256;
                DataReader.readChunk(stream, chunk);
                for (int i = 0; i < chunk; i++) {
                    entryTable[position++] = DataReader.readByte();
                }
            }
            stream.close();
        } catch (IOException e) {
            App.reportError(e, 21);
        }
        return true;
    }

    /**
     * Fills PageNavigator.rows for page and sets its navigation state: mode, backgroundImage and
     * returnPage, the last being the target of many back choices in handleEvent. Rows come from
     * the tables through enterScreen, from the add helpers, or both; values assigned after
     * enterScreen win over the header's mode and return page. A page number with no case leaves an
     * empty page.
     */
    public static final void buildPage(int page) {
        TextWrapper[] items = PageNavigator.rows;
        // Each page starts empty with cursor and scroll at the top; list pages that call
        // restorePosition overwrite these afterwards.
        PageNavigator.scrollOffset = 0;
        PageNavigator.selectedIndex = 0;
        PageNavigator.rowCount = 0;
        switch (page) {
            // Main menu. The row order fixes the item numbers that handleEvent case 1 tests, and
            // the row added only when moreGamesMode is nonzero moves the last row from index 4 to
            // index 5.
            case 1:
                PageNavigator.mode = 3;
                PageNavigator.backgroundImage = PageNavigator.helpImage;
                PageNavigator.returnPage = -1;
                addItem(StringResources.getString33(), null, 8);
                addItem(StringResources.getString63(), null, 8);
                addItem(StringResources.getString36(), null, 8);
                addItem(StringResources.getString8(), null, 8);
                if (App.moreGamesMode != 0) {
                    addItem(StringResources.getString9(), null, 8);
                }
                addItem(StringResources.getString25(), null, 8);
                return;
            case 2:
            case 11:
                PageNavigator.backgroundImage = PageNavigator.helpImage;
                enterScreen(page);
                return;
            // Pages 3 to 7 are scrolling text pages: showPage(n) adds text n of string array 9,
            // and returnPage points at the menu that opened them.
            case 3:
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 1;
                showVersion();
                return;
            case 4:
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 2;
                showPage(6);
                return;
            case 5:
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 2;
                showPage(8);
                return;
            case 6:
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 2;
                showPage(7);
                return;
            case 7:
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 2;
                showPage(4);
                return;
            // Pages 8, 9 and 10 are yes/no questions built by showMessage; the 0 argument puts the
            // cursor on the last row, the one with id 0.
            case 8:
                PageNavigator.mode = 5;
                showMessage(StringResources.getMultilineString43(), 0);
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 1;
                return;
            case 9:
                PageNavigator.mode = 5;
                showMessage(StringResources.getMultilineString42(), 0);
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 1;
                return;
            case 10:
                PageNavigator.mode = 5;
                showMessage(StringResources.getString41(), 0);
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 1;
                return;
            // Both settings pages share table screen 22 and differ only in return page and mode.
            // Rows 1 and 2 exist only after enterScreen, which is why the vibration and sound
            // states are appended to them afterwards.
            case 12:
            case 22:
                enterScreen(22);
                if (page == 22) {
                    PageNavigator.returnPage = 20;
                    PageNavigator.mode = 1;
                } else {
                    PageNavigator.returnPage = 1;
                    PageNavigator.mode = 7;
                }
                items[1].valueText.append(pickLabel(MainCanvas.vibration));
                items[2].valueText.append(pickLabel(SoundPlayer.enabled));
                return;
            // Level-complete page: one heading row, the session stats, then screen 13's table
            // rows; a sound plays and MainCanvas.resetCounter is cleared.
            case 13:
                addItem(StringResources.getString54(), null, 8);
                showStats(true, false, false);
                enterScreen(13);
                SoundPlayer.playSimple(9);
                MainCanvas.resetCounter = 0;
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = -1;
                return;
            // End-of-game summary: two heading rows, an empty line and only the totals section,
            // followed by screen 13's table rows.
            case 15:
                addItem(StringResources.getString46(), null, 8);
                addItem(StringResources.getString40(), null, 8);
                addLine((String) null);
                showStats(false, false, true);
                enterScreen(13);
                PageNavigator.mode = 4;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = -1;
                return;
            case 16:
                PageNavigator.mode = 4;
                PageNavigator.scrollOffset = 0;
                PageNavigator.selectedIndex = 0;
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = -1;
                showScore();
                return;
            // First-run sound question; argument 1 puts the cursor on the row with id 1, which
            // handleEvent case 17 treats as switching sound on.
            case 17:
                showMessage(StringResources.getString55(), 1);
                PageNavigator.scrollOffset = 0;
                PageNavigator.returnPage = -1;
                PageNavigator.mode = 3;
                PageNavigator.backgroundImage = PageNavigator.helpImage;
                return;
            // Pages whose rows, mode and return page all come from the tables.
            case 18:
            case 19:
            case 23:
            case 34:
            case 46:
            case 47:
            case 55:
            case 56:
            case 57:
                enterScreen(page);
                return;
            // The selection set before enterScreen survives because enterScreen only appends rows.
            // Afterwards rows 1 and 5 get flags 5 when bonusCharges[0] is positive and 0
            // otherwise, and row 2 gets 5 only on level 9.
            case 20:
                PageNavigator.selectedIndex = 1;
                enterScreen(page);
                items[1].flags = items[5].flags = GameSession.bonusCharges[0] > 0 ? 5 : 0;
                items[2].flags = MainCanvas.levelNumber == 9 ? 5 : 0;
                return;
            // Character page: full character block and totals, with the session block left out on
            // level 9.
            case 21:
                enterScreen(page);
                showStats(MainCanvas.levelNumber != 9, true, true);
                return;
            // Pages 25, 27, 28 and 29 are text pages reached from page 23, and handleEvent sends
            // all four back to 23.
            case 25:
                PageNavigator.mode = 6;
                PageNavigator.returnPage = 23;
                showPage(4);
                return;
            // With returnPage 20 the table rows of screen 26 are used, otherwise a single yes/no
            // message; handleEvent case 26 branches on the same test.
            case 26:
                if (PageNavigator.returnPage == 20) {
                    enterScreen(page);
                } else {
                    showMessage(StringResources.getString68(), 0);
                }
                PageNavigator.mode = 5;
                return;
            case 27:
                PageNavigator.mode = 6;
                PageNavigator.returnPage = 23;
                showPage(6);
                return;
            case 28:
                PageNavigator.mode = 6;
                PageNavigator.returnPage = 23;
                showPage(7);
                return;
            case 29:
                PageNavigator.mode = 6;
                PageNavigator.returnPage = 23;
                showPage(8);
                return;
            // Command log page, built by showCommandQueue, which also sets its own cursor and
            // scroll.
            case 30:
                PageNavigator.mode = 6;
                PageNavigator.returnPage = 20;
                showCommandQueue();
                return;
            case 32:
                PageNavigator.mode = 5;
                PageNavigator.scrollOffset = 0;
                PageNavigator.returnPage = 20;
                showMessage(StringResources.getString45(), 1);
                return;
            // Cursor index 2 is set before enterScreen adds the rows; enterScreen does not touch
            // selectedIndex.
            case 33:
                PageNavigator.scrollOffset = 0;
                PageNavigator.selectedIndex = 2;
                enterScreen(page);
                return;
            case 35:
                PageNavigator.mode = 5;
                PageNavigator.scrollOffset = 0;
                PageNavigator.returnPage = 20;
                showMessage(StringResources.getString47(), 1);
                return;
            // Debug page. After enterScreen, rows 7 to 23 get their setting's current state
            // appended, in the same order as the toggles in handleEvent case 36; row 12 gets the
            // tile size number instead of an on/off label.
            case 36:
                enterScreen(page);
                if (MainCanvas.levelNumber == 0) {
                    PageNavigator.returnPage = 1;
                } else {
                    PageNavigator.returnPage = 20;
                }
                items[7].valueText.append(pickLabel(GameSession.locked));
                items[8].valueText.append(pickLabel(GameWorld.worldReady));
                items[9].valueText.append(pickLabel(GameSession.hintsEnabled));
                items[10].valueText.append(pickLabel(GameSession.invulnerable));
                items[11].valueText.append(pickLabel(MainCanvas.showGrid));
                items[12].valueText.append(MainCanvas.tileSize);
                items[13].valueText.append(pickLabel(MainCanvas.showLabels));
                items[14].valueText.append(pickLabel(MapRenderer.stopRender));
                items[15].valueText.append(pickLabel(MapRenderer.skipRender));
                items[16].valueText.append(pickLabel(MapRenderer.skipSpanSort));
                items[17].valueText.append(pickLabel(MapRenderer.skipPolySort));
                items[18].valueText.append(pickLabel(MapRenderer.skipOrder));
                items[19].valueText.append(pickLabel(MapRenderer.skipDraw));
                items[20].valueText.append(pickLabel(MainCanvas.showDebug));
                items[21].valueText.append(pickLabel(MapRenderer.skipBackground));
                items[22].valueText.append(pickLabel(MapRenderer.blockDraw));
                items[23].valueText.append(pickLabel(MapRenderer.noTint));
                return;
            // Level picker: a heading line, then one row per level name except index 3, with the
            // level index as row id. handleEvent case 37 loads id + 1, so the row for index 4
            // loads level 5.
            case 37:
                PageNavigator.mode = 1;
                PageNavigator.returnPage = 36;
                addLine(StringResources.getString15());
                for (int level = 0; level < GameWorld.levelNames.length; level++) {
                    if (level != 3) {
                        addSlot(GameWorld.levelNames[level], null, 0, level, null);
                    }
                }
                break;
            // Memory page. Each figure is rounded up to whole kilobytes with (bytes + 1023) /
            // 1024, so 1 and 1024 bytes both show 1K and 1025 shows 2K; garbage collection is
            // requested before the figures are read.
            case 38:
                System.gc();
                enterScreen(page);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((App.totalMemory() + 1023) / 1024);
                TextFormatter.format(items[0].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addArg(Long.toString((App.baseMemory + 1023L) / 1024L));
                TextFormatter.format(items[1].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((App.usedMemory() + 1023) / 1024);
                TextFormatter.format(items[2].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addArg(Long.toString((App.freeMemory() + 1023) / 1024));
                TextFormatter.format(items[3].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addArg(Long.toString((App.maxAllocatableMemory() + 1023) / 1024));
                TextFormatter.format(items[4].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addArg(Long.toString((App.memoryMark + 1023) / 1024));
                TextFormatter.format(items[5].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((MapRenderer.shapeDataSize + 1023) / 1024);
                TextFormatter.format(items[6].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((MapRenderer.objectMemory + 1023) / 1024);
                TextFormatter.format(items[7].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((MapRenderer.vertexMemory + 1023) / 1024);
                TextFormatter.format(items[8].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((MapRenderer.nodeMemory + 1023) / 1024);
                TextFormatter.format(items[9].valueText);
                // Two figures in one row, each rounded up on its own before formatting.
                TextFormatter.setPattern("%1K/%2");
                TextFormatter.addIntArg((MapRenderer.texelCount + 1023) / 1024);
                TextFormatter.addIntArg((MapRenderer.texelEndIndex + 1023) / 1024);
                TextFormatter.format(items[10].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((MapRenderer.objectCapacity + 1023) / 1024);
                TextFormatter.format(items[11].valueText);
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((MapRenderer.paletteByteSize + 1023) / 1024);
                TextFormatter.format(items[12].valueText);
                TextFormatter.setPattern("%1K");
                // The four renderer figures are added first and rounded once, so this can be lower
                // than the sum of the rounded rows above.
                TextFormatter.addIntArg((MapRenderer.texelCount + MapRenderer.texelEndIndex + MapRenderer.objectCapacity + MapRenderer.paletteByteSize + 1023) / 1024);
                TextFormatter.format(items[13].valueText);
                items[14].valueText.append("N/A");
                TextFormatter.setPattern("%1K");
                TextFormatter.addIntArg((App.loadMemory + 1023) / 1024);
                TextFormatter.format(items[15].valueText);
                PageNavigator.returnPage = 36;
                return;
            // Table page whose cursor and scroll come back from slot 5, saved by handleEvent case
            // 40.
            case 40:
                enterScreen(page);
                if (MainCanvas.levelNumber == 0) {
                    PageNavigator.returnPage = 1;
                } else {
                    PageNavigator.returnPage = 0;
                }
                restorePosition(5);
                return;
            // Shop list for slot 6. The first loop covers offsets 0, 3, 6 and 9, four rows priced
            // shopPrices[0] to [3]; three type 1 items get fixed labels instead of their entry
            // titles.
            case 41: {
                enterScreen(page);
                // Index of the first shop row, just after enterScreen's table rows; the flag
                // updates below count from it.
                int firstItem = PageNavigator.rowCount;
                for (int code = 0; code <= 9; code += 3) {
                    LabelRecord entry = ResourceTable.findEntry(6, shopItems[code], shopItems[code + 1]);
                    String price = Integer.toString(shopPrices[code / 3]);
                    String label;
                    if (shopItems[code] == 1 && shopItems[code + 1] == 2) {
                        label = StringResources.getString26();
                    } else if (shopItems[code] == 1 && shopItems[code + 1] == 3) {
                        label = StringResources.getString86();
                    } else if (shopItems[code] == 1 && shopItems[code + 1] == 5) {
                        label = StringResources.getString35();
                    } else {
                        label = entry.getTitle();
                    }
                    addRow(label, price, 32, code, entry.getDescription());
                }
                // Offsets 12 to 27 add up to six more items, priced shopPrices[4] to [9]. An item
                // whose index byte is 4 is listed only when unlockedFlags has bit 0x200, so the
                // later rows can shift.
                for (int code = 12; code <= 27; code += 3) {
                    if (shopItems[code + 1] != 4 || (GameSession.unlockedFlags & 0x200) != 0) {
                        LabelRecord entry;
                        String name;
                        // The type 3, index 3 item borrows entry (6, 1, 7) for its description and
                        // uses a fixed name; prepareAction makes the same substitution for its
                        // details page.
                        if (shopItems[code] == 3 && shopItems[code + 1] == 3) {
                            entry = ResourceTable.findEntry(6, 1, 7);
                            name = StringResources.getString64();
                        } else {
                            name = (entry = ResourceTable.findEntry(6, shopItems[code], shopItems[code + 1])).getTitle();
                        }
                        String price = Integer.toString(shopPrices[code / 3]);
                        String label;
                        // Amounts above 1 are shown after the name, so amount 5 gives "name x5"
                        // through the "%1 x%2" pattern.
                        if (shopItems[code + 2] > 1) {
                            TextFormatter.setPattern("%1 x%2");
                            TextFormatter.addArg(name);
                            TextFormatter.addIntArg(shopItems[code + 2]);
                            label = TextFormatter.toFormattedString();
                        } else {
                            label = name;
                        }
                        addRow(label, price, 32, code, entry.getDescription());
                    }
                }
                // Flag value 4 is ORed into the first four shop rows by unlockedFlags: bit 4 marks
                // row 0, bit 8 row 1, bit 0x40 rows 2 and 3, and bit 0x20 without 0x40 only row 2.
                // These fixed offsets match because the first loop always adds all four rows.
                if ((GameSession.unlockedFlags & 4) != 0) {
                    items[firstItem].flags |= 4;
                }
                if ((GameSession.unlockedFlags & 8) != 0) {
                    items[firstItem + 1].flags |= 4;
                }
                if ((GameSession.unlockedFlags & 0x40) != 0) {
                    items[firstItem + 2].flags |= 4;
                    items[firstItem + 3].flags |= 4;
                } else if ((GameSession.unlockedFlags & 0x20) != 0) {
                    items[firstItem + 2].flags |= 4;
                }
                restorePosition(6);
                return;
            }
            // Offsets 30, 33, 36 and 39. A type 7 item whose index byte is below
            // GameSession.stance gets style 36 instead of 32.
            case 42:
                enterScreen(page);
                for (int code = 30; code <= 39; code += 3) {
                    LabelRecord entry = ResourceTable.findEntry(6, shopItems[code], shopItems[code + 1]);
                    String price = Integer.toString(shopPrices[code / 3]);
                    int style = 32;
                    if (shopItems[code] == 7 && GameSession.stance > shopItems[code + 1]) {
                        style = 36;
                    }
                    addRow(entry.getTitle(), price, style, code, entry.getDescription());
                }
                restorePosition(7);
                return;
            // Offsets 42 to 51; an item gets style 36 when enabledMask already has the bit
            // numbered by its index byte.
            case 43:
                enterScreen(page);
                for (int code = 42; code <= 51; code += 3) {
                    LabelRecord entry = ResourceTable.findEntry(6, shopItems[code], shopItems[code + 1]);
                    int style = 32;
                    if ((GameSession.enabledMask & 1 << shopItems[code + 1]) != 0) {
                        style = 36;
                    }
                    String price = Integer.toString(shopPrices[code / 3]);
                    addRow(entry.getTitle(), price, style, code, entry.getDescription());
                }
                restorePosition(8);
                return;
            // Offsets 54 to 84 in steps of 3: eleven items, priced shopPrices[18] to [28].
            case 44:
                enterScreen(page);
                for (int code = 54; code <= 84; code += 3) {
                    LabelRecord entry = ResourceTable.findEntry(6, shopItems[code], shopItems[code + 1]);
                    String price = Integer.toString(shopPrices[code / 3]);
                    addRow(entry.getTitle(), price, 32, code, entry.getDescription());
                }
                restorePosition(9);
                return;
            // Purchase confirmation for the item at selectedCode, which handleEvent sets on pages
            // 41 to 44; the message pattern receives the item's title.
            case 45: {
                LabelRecord entry = ResourceTable.findEntry(6, shopItems[selectedCode], shopItems[selectedCode + 1]);
                TextFormatter.setPattern(StringResources.getMultilineString53());
                TextFormatter.addArg(entry.getTitle());
                showMessage(TextFormatter.toFormattedString(), 1);
                PageNavigator.mode = 5;
                PageNavigator.scrollOffset = 0;
                return;
            }
            // Details page opened by prepareAction: the wrapped name lines, each with flag 8 ORed
            // in, then a centered separator and the description lines. A category 6 entry of kind
            // 1, kind 7, or kind 0 with variant 12 gets a second separator and weapon or armor
            // text. It relies on pendingItem being set, as prepareAction ensures.
            case 48: {
                PageNavigator.mode = 9;
                PageNavigator.loadEntries(0, pendingText);
                for (int i = 0; i < PageNavigator.rowCount; i++) {
                    items[i].flags |= 8;
                }
                addBufferItem(PageNavigator.padCentered((String) null), null, 73);
                StringBuffer description;
                if (pendingId == -1) {
                    description = MapRenderer.emptyText;
                } else {
                    description = new StringBuffer(ResourceTable.getString(pendingId));
                }
                PageNavigator.loadEntries(PageNavigator.rowCount, description);
                if (pendingItem.category == 6) {
                    if (pendingItem.kind == 1) {
                        addBufferItem(PageNavigator.padCentered((String) null), null, 73);
                        PageNavigator.loadEntries(PageNavigator.rowCount, BattleState.weaponText(pendingItem.variant));
                        return;
                    }
                    if (pendingItem.kind == 7) {
                        addBufferItem(PageNavigator.padCentered((String) null), null, 73);
                        PageNavigator.loadEntries(PageNavigator.rowCount, BattleState.armorText(pendingItem.variant));
                        return;
                    }
                    if (pendingItem.kind == 0 && pendingItem.variant == 12) {
                        addBufferItem(PageNavigator.padCentered((String) null), null, 73);
                        PageNavigator.loadEntries(PageNavigator.rowCount, BattleState.armorText(-1));
                    }
                }
                break;
            }
            // Equipment page. Row 3 is replaced by the current armor's title and description with
            // id 49, the id that prepareAction case 49 checks before opening details.
            case 49: {
                enterScreen(page);
                PageNavigator.mode = 1;
                PageNavigator.returnPage = 20;
                LabelRecord entry = ResourceTable.findEntry(6, 7, GameSession.currentStats.getArmor());
                items[3].setTexts(new StringBuffer(entry.getTitle()), null, 32, 49, new StringBuffer(entry.getDescription()));
                restorePosition(4);
                return;
            }
            // Weapon list: one row per set bit among the low 11 bits of unlockedFlags, with the
            // weapon index as row id. The value column shows the ammo level from resourceLevels
            // when the weapon's record has an ammo type, otherwise MainCanvas.softKeyLeft.
            case 50:
                enterScreen(page);
                // Only the numbers are restored here, so they already refer to the rows the loop
                // below adds.
                restorePosition(1);
                for (int index = 0; index < 11; index++) {
                    if ((GameSession.unlockedFlags & 1 << index) != 0) {
                        LabelRecord entry = ResourceTable.findEntry(6, 1, (byte) index);
                        String label;
                        // the current entry is marked with a prefix
                        if (GameSession.currentStats.weapon == index) {
                            label = new StringBuffer().append("\u0087 ").append(entry.getTitle()).toString();
                        } else {
                            label = entry.getTitle();
                        }
                        ByteRecord record;
                        if ((record = BattleState.records[index]).getAmmoType() != 0) {
                            addRow(label, Integer.toString(GameSession.resourceLevels[record.getAmmoType()]), 32, index, entry.getDescription());
                        } else {
                            addRow(label, MainCanvas.softKeyLeft, 32, index, entry.getDescription());
                        }
                    }
                }
                break;
            // Phase list for indices 0 to 8. Index 0 is always listed, with fixed strings and
            // style 0; the others appear only when their enabledMask bit is set. The current phase
            // gets the prefix.
            case 51:
                enterScreen(page);
                restorePosition(0);
                for (int index = 0; index < 9; index++) {
                    if (index == 0) {
                        String label;
                        if (index == GameSession.phase) {
                            label = new StringBuffer().append("\u0087 ").append(StringResources.getString51()).toString();
                        } else {
                            label = StringResources.getString51();
                        }
                        addRow(label, null, 0, index, StringResources.getString52());
                    } else if ((GameSession.enabledMask & 1 << index) != 0) {
                        LabelRecord entry = ResourceTable.findEntry(6, 2, index);
                        String label;
                        if (index == GameSession.phase) {
                            label = new StringBuffer().append("\u0087 ").append(entry.getTitle()).toString();
                        } else {
                            label = entry.getTitle();
                        }
                        addRow(label, null, 32, index, entry.getDescription());
                    }
                }
                break;
            // Abilities 0 to 10 that have at least one charge, with the count in the value column;
            // abilities with zero charges get no row.
            case 52:
                enterScreen(page);
                restorePosition(2);
                for (int index = 0; index < 11; index++) {
                    byte count;
                    if ((count = GameSession.abilityCharges[index]) > 0) {
                        String amount = Integer.toString(count);
                        LabelRecord entry;
                        addRow((entry = ResourceTable.findEntry(6, 0, index)).getTitle(), amount, 32, index, entry.getDescription());
                    }
                }
                break;
            // Abilities 11 and 12 with charges, then up to three features from featureMask with
            // ids 256 + index, so handleEvent and prepareAction can tell features from abilities
            // by testing for 256 or more.
            case 53:
                enterScreen(page);
                restorePosition(3);
                for (int index = 11; index < 13; index++) {
                    byte count;
                    if ((count = GameSession.abilityCharges[index]) > 0) {
                        String amount = Integer.toString(count);
                        LabelRecord entry;
                        addRow((entry = ResourceTable.findEntry(6, 0, index)).getTitle(), amount, 32, index, entry.getDescription());
                    }
                }
                for (int index = 0; index < 3; index++) {
                    if ((GameSession.featureMask & 1 << index) != 0) {
                        LabelRecord entry;
                        addRow((entry = ResourceTable.findEntry(6, 8, index)).getTitle(), null, 32, 256 + index, entry.getDescription());
                    }
                }
                break;
            // Use confirmation for selectedAbility; the message pattern receives the ability's
            // title.
            case 54: {
                LabelRecord entry = ResourceTable.findEntry(6, 0, selectedAbility);
                TextFormatter.setPattern(StringResources.getMultilineString56());
                TextFormatter.addArg(entry.getTitle());
                showMessage(TextFormatter.toFormattedString(), 1);
                PageNavigator.mode = 5;
                PageNavigator.scrollOffset = 0;
                return;
            }
            // Language pages, which return to settings page 12 or 22 respectively.
            case 58:
            case 59:
                enterScreen(page);
                if (page == 58) {
                    PageNavigator.returnPage = 12;
                } else {
                    PageNavigator.returnPage = 22;
                }
                PageNavigator.mode = 1;
                return;
            // First-run language page; the cursor starts on row 1, and there is no return page.
            case 60:
                enterScreen(page);
                PageNavigator.selectedIndex = 1;
                PageNavigator.returnPage = -1;
                PageNavigator.backgroundImage = PageNavigator.helpImage;
                return;
            // More-games page: text page 9 when moreGamesMode is 1, otherwise a yes/no message
            // whose id 1 answer handleEvent case 61 acts on.
            case 61:
                if (App.moreGamesMode == 1) {
                    PageNavigator.mode = 4;
                    PageNavigator.backgroundImage = null;
                    PageNavigator.returnPage = 1;
                    showPage(9);
                    return;
                }
                PageNavigator.mode = 5;
                showMessage(StringResources.getMultilineString44(), 0);
                PageNavigator.backgroundImage = null;
                PageNavigator.returnPage = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Acts on row item of screen and returns the page to show next; branches that only break
     * return 0. value is the row's itemId, or 0 when the row's label is empty, so a row without
     * text can never count as an id 1 answer. Toggle rows return PageNavigator.nextScreen, and
     * many back rows return PageNavigator.returnPage as it was set when the page was built.
     */
    public static final int handleEvent(int screen, int item) {
        int value = 0;
        if (PageNavigator.rows[item].labelText.length() != 0) {
            value = PageNavigator.rows[item].itemId;
        }
        // List slot for the shop cases, chosen by the fall-through chain at cases 41 to 44.
        int slot = 0;
        switch (screen) {
            // Main menu; item numbers follow buildPage case 1. Item 0 opens page 11 when
            // GameWorld.hasAllSaves() is true, otherwise it resets the session and starts at once.
            case 1:
                if (item == 0) {
                    if (GameWorld.hasAllSaves()) {
                        return 11;
                    }
                    returnToMenu(true);
                    break;
                }
                if (item == 1) {
                    return 12;
                }
                if (item == 2) {
                    return 2;
                }
                if (item == 3) {
                    return 3;
                }
                // With moreGamesMode 0 there is no extra row, so item 4 is the last row and leads
                // to page 8. Otherwise item 4 is the extra row, leading to page 61, and item 5
                // leads to page 8.
                if (item == 4) {
                    if (App.moreGamesMode == 0) {
                        return 8;
                    }
                    return 61;
                }
                if (item == 5) {
                    if (App.moreGamesMode == 0) {
                        break;
                    }
                    return 8;
                }
                break;
            case 2:
                switch (item) {
                    case 0:
                        return PageNavigator.returnPage;
                    case 1:
                        return 7;
                    case 2:
                        return 4;
                    case 3:
                        return 5;
                    case 4:
                        return 6;
                    case 5:
                        MainCanvas.setScreenState(17);
                        return -1;
                    default:
                        break;
                }
                break;
            case 3:
                return 1;
            case 4:
            case 5:
            case 6:
            case 7:
                return 2;
            // Quit question: id 1 quits the application and returns 8; any other answer goes back
            // to the main menu.
            case 8:
                if (value == 1) {
                    App.instance.quit();
                    return 8;
                }
                return 1;
            // Delete question: id 1 deletes the save files, clears resetCounter and resets to a
            // fresh start; any other answer goes back to the main menu.
            case 9:
                if (value == 1) {
                    GameWorld.deleteSaveFiles();
                    MainCanvas.resetCounter = 0;
                    returnToMenu(true);
                    break;
                }
                return 1;
            case 11:
                if (item == 0) {
                    returnToMenu(false);
                    break;
                }
                if (item == 1) {
                    if (GameWorld.hasAllSaves()) {
                        return 9;
                    }
                    returnToMenu(true);
                    break;
                }
                return PageNavigator.returnPage;
            // Settings pages. Toggles rewrite only the chosen row's value text in place, without
            // rebuilding the page, and then return nextScreen.
            case 12:
            case 22:
                switch (item) {
                    case 0:
                        refresh();
                        return PageNavigator.returnPage;
                    case 1:
                        MainCanvas.vibration = !MainCanvas.vibration;
                        if (MainCanvas.vibration) {
                            MainCanvas.vibrateFor(0, 0, 500);
                        }
                        PageNavigator.rows[item].valueText.setLength(0);
                        PageNavigator.rows[item].valueText.append(pickLabel(MainCanvas.vibration));
                        break;
                    case 2:
                        SoundPlayer.enabled = !SoundPlayer.enabled;
                        // When sound is switched on, one of two tracks plays depending on whether
                        // settings were opened from page 20; when it is switched off, music stops
                        // and the players are closed.
                        if (SoundPlayer.enabled) {
                            if (PageNavigator.returnPage == 20) {
                                SoundPlayer.playTrack(8, 0);
                            } else {
                                SoundPlayer.playTrack(10, 1);
                            }
                        } else {
                            SoundPlayer.stopMusic();
                            SoundPlayer.closeAll();
                        }
                        PageNavigator.rows[item].valueText.setLength(0);
                        PageNavigator.rows[item].valueText.append(pickLabel(SoundPlayer.enabled));
                        break;
                    case 3:
                        if (screen == 12) {
                            return 58;
                        }
                        return 59;
                    default:
                        break;
                }
                return PageNavigator.nextScreen;
            // Level complete: page 15 when the game is finished, otherwise nextLevel is loaded and
            // 0 is returned.
            case 13:
                if (MainCanvas.gameFinished) {
                    return 15;
                }
                MainCanvas.loadLevel(nextLevel, true);
                return 0;
            case 15:
                return 16;
            case 16:
                MainCanvas.setScreenState(17);
                return 0;
            // Answer from page 17: id 1 turns sound on, id 0 turns it off and stops music; any
            // answer then leads to the main menu.
            case 17:
                if (value == 1) {
                    SoundPlayer.enabled = true;
                } else if (value == 0) {
                    SoundPlayer.enabled = false;
                    SoundPlayer.stopMusic();
                    SoundPlayer.closeAll();
                }
                return 1;
            // With id 0, the canvas fields are restored from their saved copies, then the game
            // resumes, the session resets and the canvas state becomes 3. With id 1, page 19 opens
            // with 18 as its return page.
            case 18:
                if (value == 0) {
                    MainCanvas.savedMode = MainCanvas.savedRow;
                    MainCanvas.savedFlag = MainCanvas.savedColumn;
                    MainCanvas.screenState = MainCanvas.savedState;
                    MainCanvas.resumeGame();
                    GameSession.resetAll();
                    MainCanvas.setScreenState(3);
                    break;
                }
                if (value == 1) {
                    PageNavigator.returnPage = 18;
                    return 19;
                }
                break;
            // Id 0 requests save 7 with a message and returns 0, id 2 goes back, and any other id
            // shows the splash and returns the main menu.
            case 19:
                if (value == 0) {
                    MainCanvas.requestSave(7, new StringBuffer().append(StringResources.getString6()).append(MainCanvas.softKeyRight).toString());
                    return 0;
                }
                if (value == 2) {
                    return PageNavigator.returnPage;
                }
                MainCanvas.showSplash(false);
                return 1;
            // Pause menu. returnPage is cleared to 0 first, so pages opened from here return to 0,
            // unless item 10 sets it to 20. Item 3 requests a save, item 4 opens 32 or 33
            // depending on hasAllSaves, and item 5 also switches the canvas state. Every other row
            // returns its own id as the next page.
            case 20:
                PageNavigator.returnPage = 0;
                if (item == 3) {
                    MainCanvas.requestSave(3, new StringBuffer().append(StringResources.getString6()).append(MainCanvas.softKeyRight).toString());
                    return 0;
                }
                if (item == 4) {
                    if (GameWorld.hasAllSaves()) {
                        return 32;
                    }
                    return 33;
                }
                if (item == 5) {
                    MainCanvas.setScreenState(5);
                } else if (item == 10) {
                    PageNavigator.returnPage = 20;
                }
                return value;
            case 21:
                if (item == 0) {
                    return 20;
                }
                return 21;
            case 23:
                switch (item) {
                    case 0:
                        return PageNavigator.returnPage;
                    case 2:
                        return 25;
                    case 3:
                        return 27;
                    case 4:
                        return 29;
                    case 5:
                        return 28;
                    case 6:
                        MainCanvas.setScreenState(17);
                        return -1;
                    default:
                        break;
                }
                break;
            case 25:
            case 27:
            case 28:
            case 29:
                return 23;
            // From the pause menu this behaves like page 19. Otherwise only id 1 acts, showing the
            // splash before returning the main menu.
            case 26:
                if (PageNavigator.returnPage == 20) {
                    if (value == 0) {
                        MainCanvas.requestSave(7, new StringBuffer().append(StringResources.getString6()).append(MainCanvas.softKeyRight).toString());
                        return 0;
                    }
                    if (value == 2) {
                        return PageNavigator.returnPage;
                    }
                    MainCanvas.showSplash(false);
                } else {
                    if (value != 1) {
                        return PageNavigator.returnPage;
                    }
                    MainCanvas.showSplash(false);
                }
                return 1;
            case 30:
                return 20;
            // Load confirmation: id 1 requests a load of the current save slot and shows an
            // overlay text; any other answer returns to page 20.
            case 32:
                if (value == 1) {
                    MainCanvas.requestLoad(MainCanvas.getSaveSlot(), new StringBuffer().append(StringResources.getString2()).append(MainCanvas.softKeyRight).toString());
                    MessageOverlay.showText(StringResources.getString0());
                    break;
                }
                return 20;
            case 33:
                return PageNavigator.returnPage;
            // Switches on the row's itemId directly rather than value, so the id counts even for a
            // row with an empty label.
            case 34:
                switch (PageNavigator.rows[item].itemId) {
                    case 0:
                        if (GameWorld.hasAllSaves()) {
                            MainCanvas.requestLoad(MainCanvas.getSaveSlot(), new StringBuffer().append(StringResources.getString2()).append(MainCanvas.softKeyRight).toString());
                            break;
                        }
                        return 33;
                    case 1:
                        MainCanvas.requestLoad(2, new StringBuffer().append(StringResources.getString3()).append(MainCanvas.softKeyRight).toString());
                        break;
                    case 2:
                        return 26;
                    default:
                        break;
                }
                break;
            case 35:
                if (value == 1) {
                    MainCanvas.requestLoad(2, new StringBuffer().append(StringResources.getString2()).append(MainCanvas.softKeyRight).toString());
                    MessageOverlay.showText(StringResources.getString0());
                    break;
                }
                return 20;
            // Debug menu. Rows past 5 set nextScreen to 0, and most branches return 36, which
            // rebuilds the page so buildPage case 36 shows the new values.
            case 36:
                if (item > 5) {
                    PageNavigator.nextScreen = 0;
                }
                switch (item) {
                    case 0:
                        return PageNavigator.returnPage;
                    case 1:
                        return 38;
                    case 2:
                        return 37;
                    case 3:
                        return 36;
                    case 4:
                        // Adds exactly the experience still missing for the next level.
                        GameSession.addExperience(GameSession.nextLevelExperience - GameSession.experience);
                        return 36;
                    case 5:
                        // 2047 and 511 set the low 11 and 9 bits, matching the weapon and phase
                        // loops in buildPage. The branch then grants 10 of each type 3 resource 0
                        // to 4, 5 charges of each ability 0 to 12, and 1000 of type 4.
                        GameSession.unlockedFlags = 2047;
                        GameSession.enabledMask = 511;
                        for (int i = 0; i < 5; i++) {
                            GameSession.grant(3, i, 10);
                        }
                        for (int i = 0; i < 13; i++) {
                            GameSession.grant(0, (byte) i, 5);
                            MainCanvas.frameSkip = 0;
                        }
                        GameSession.grant(4, 0, 1000);
                        return 36;
                    case 6:
                        GameWorld.markRegion(0, 0, 32, 32);
                        return 36;
                    case 7:
                        GameSession.locked = !GameSession.locked;
                        return 36;
                    case 8:
                        GameWorld.worldReady = !GameWorld.worldReady;
                        return 36;
                    case 9:
                        GameSession.hintsEnabled = !GameSession.hintsEnabled;
                        GameWorld.saveConfig();
                        return 36;
                    case 10:
                        GameSession.invulnerable = !GameSession.invulnerable;
                        return 36;
                    case 11:
                        MainCanvas.showGrid = !MainCanvas.showGrid;
                        return 36;
                    case 12: {
                        int size;
                        // Tile size steps up and wraps past 15 back to 2: 7 becomes 8, and 15
                        // becomes 2.
                        if ((size = MainCanvas.tileSize + 1) > 15) {
                            size = 2;
                        }
                        MainCanvas.setTileSize(size);
                        GameWorld.saveConfig();
                        return 36;
                    }
                    case 13:
                        MainCanvas.showLabels = !MainCanvas.showLabels;
                        return 36;
                    case 14:
                        MapRenderer.stopRender = !MapRenderer.stopRender;
                        return 36;
                    case 15:
                        MapRenderer.skipRender = !MapRenderer.skipRender;
                        return 36;
                    case 16:
                        MapRenderer.skipSpanSort = !MapRenderer.skipSpanSort;
                        return 36;
                    case 17:
                        MapRenderer.skipPolySort = !MapRenderer.skipPolySort;
                        return 36;
                    case 18:
                        MapRenderer.skipOrder = !MapRenderer.skipOrder;
                        return 36;
                    case 19:
                        MapRenderer.skipDraw = !MapRenderer.skipDraw;
                        return 36;
                    case 20:
                        MainCanvas.showDebug = !MainCanvas.showDebug;
                        return 36;
                    case 21:
                        MapRenderer.skipBackground = !MapRenderer.skipBackground;
                        return 36;
                    case 22:
                        MapRenderer.blockDraw = !MapRenderer.blockDraw;
                        return 36;
                    case 23:
                        MapRenderer.noTint = !MapRenderer.noTint;
                        return 36;
                    default:
                        break;
                }
                break;
            // Level picker: row 0 goes back, and any other row loads level id + 1 as built by
            // buildPage case 37.
            case 37:
                if (item == 0) {
                    return PageNavigator.returnPage;
                }
                MainCanvas.loadLevel(1 + value, false);
                return 0;
            case 38:
                return 36;
            case 40:
                savePosition(5);
                return value;
            // Fall-through chain: each case sets slot only if an earlier case did not, so 41 gives
            // 6, 42 gives 7, 43 gives 8 and 44 gives 9. The shared tail saves the position; row 0
            // goes back, and any other row records the screen as return page and its offset as
            // selectedCode before opening page 45.
            case 41:
                slot = 6;
            case 42:
                if (slot == 0) {
                    slot = 7;
                }
            case 43:
                if (slot == 0) {
                    slot = 8;
                }
            case 44:
                if (slot == 0) {
                    slot = 9;
                }
                savePosition(slot);
                if (item == 0) {
                    return PageNavigator.returnPage;
                }
                PageNavigator.returnPage = screen;
                selectedCode = value;
                return 45;
            // Purchase: id 0 goes back. Too few bonusPoints opens page 46; for a price of 150 with
            // 100 points the purchase stops there. A full resource or ability opens page 47,
            // otherwise applyItem runs and the shop list returns.
            case 45: {
                if (value == 0) {
                    return PageNavigator.returnPage;
                }
                byte type = shopItems[selectedCode];
                byte index = shopItems[selectedCode + 1];
                short price = shopPrices[selectedCode / 3];
                if (GameSession.bonusPoints < price) {
                    return 46;
                }
                // 99 is the stock limit
                if (type == 3 && GameSession.resourceLevels[index] == 99 || type == 0 && GameSession.abilityCharges[index] == 99) {
                    return 47;
                }
                applyItem(selectedCode);
                return PageNavigator.returnPage;
            }
            case 46:
                return PageNavigator.returnPage;
            case 47:
                return PageNavigator.returnPage;
            case 48:
                return PageNavigator.returnPage;
            case 49:
                savePosition(4);
                return value;
            // Weapon list: rows 0 and 1 return their id as the next page. Deeper rows equip the
            // weapon, except on level 9, where any weapon other than 0 shows a dialog instead.
            case 50:
                savePosition(1);
                if (item > 1) {
                    if (value != 0 && MainCanvas.levelNumber == 9) {
                        LabelRecord entry = ResourceTable.findEntry(7, 7, 23);
                        MainCanvas.showDialog(null, new StringBuffer(entry.getDescription()), 1, 0);
                    } else {
                        GameSession.setWeapon((short) value);
                    }
                    return 0;
                }
                return value;
            // Choosing a phase returns 51 with nextScreen 0, so the list is rebuilt with the
            // prefix moved to the new phase.
            case 51:
                savePosition(0);
                if (item > 1) {
                    GameSession.setPhase((short) value);
                    PageNavigator.nextScreen = 0;
                    return 51;
                }
                return value;
            case 52:
                savePosition(2);
                if (item > 1) {
                    selectedAbility = (byte) value;
                    PageNavigator.returnPage = 52;
                    return 54;
                }
                return value;
            // Ids of 256 or more are features, which cannot be used here; choosing one only
            // rebuilds the page.
            case 53:
                savePosition(3);
                if (item <= 1) {
                    return value;
                }
                if (value >= 256) {
                    return 53;
                }
                selectedAbility = (byte) value;
                PageNavigator.returnPage = 53;
                return 54;
            // Id 1 uses selectedAbility and then tries a commit. If the canvas has left state 2, 0
            // is returned. On failure a message page follows: 55 for abilities 0 and 1, 57 for
            // ability 12, 56 for the rest.
            case 54:
                if (value == 1) {
                    boolean used = GameSession.useAbility((short) selectedAbility);
                    GameWorld.tryCommit(true);
                    if (MainCanvas.screenState != 2) {
                        return 0;
                    }
                    if (!used) {
                        if (selectedAbility != 1 && selectedAbility != 0) {
                            if (selectedAbility == 12) {
                                return 57;
                            }
                            return 56;
                        }
                        return 55;
                    }
                }
                return PageNavigator.returnPage;
            case 55:
            case 56:
            case 57:
                return PageNavigator.returnPage;
            // Row 0 goes back; row n selects language n - 1.
            case 58:
            case 59:
                if (item == 0) {
                    return PageNavigator.returnPage;
                }
                StringResources.setLanguage(item - 1);
                return PageNavigator.nextScreen;
            // First-run choice: row n selects language n - 1, then the sound question on page 17
            // follows.
            case 60:
                StringResources.setLanguage(item - 1);
                return 17;
            case 61:
                // Asks the platform to open moreGamesUri, ignores any exception from that request,
                // and quits the application either way.
                if (value == 1) {
                    try {
                        ((MIDlet) App.instance).platformRequest(App.moreGamesUri);
                    } catch (Exception e) {
                    }
                    App.instance.quit();
                    return 61;
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Leaves the game for the menus; both images are dropped in either case. With reset, the save
     * slot, level, session state and hint counters are cleared and the canvas switches to state 9.
     * Without it, the current save slot is loaded again with a message built from a string and
     * softKeyRight.
     */
    private static final void returnToMenu(boolean reset) {
        PageNavigator.backgroundImage = null;
        PageNavigator.helpImage = null;
        if (reset) {
            GameWorld.saveSlot = 0;
            MainCanvas.sessionFlag = 0;
            MainCanvas.levelNumber = 0;
            MainCanvas.saveState = 0;
            GameSession.resetState();
            GameSession.savedBuildHints = 0;
            GameSession.savedAbilityHints = 0;
            GameSession.shownMoveHints = 0;
            GameSession.shownBuildHints = 0;
            MainCanvas.setScreenState(9);
            return;
        }
        MainCanvas.requestLoad(MainCanvas.getSaveSlot(), new StringBuffer().append(StringResources.getString2()).append(MainCanvas.softKeyRight).toString());
    }

    /**
     * Builds a yes/no page: text is split at each newline (char 10) into rows, then an empty row,
     * a row with id 1 and a row with id 0 follow. choices 1 puts the cursor on the id 1 row, any
     * other value on the id 0 row. For "A\nB" on an empty page the rows are A, B, empty, id 1, id
     * 0, and the cursor goes to index 3 or 4.
     */
    private static final void showMessage(String text, int choices) {
        if (text.indexOf(10) >= 0) {
            int start;
            int end;
            for (start = 0; (end = text.indexOf(10, start)) >= 0; start = end + 1) {
                addItem(text.substring(start, end), null, 9);
            }
            addItem(text.substring(start), null, 9);
        } else {
            addItem(text, null, 9);
        }
        addBufferItem((StringBuffer) null, (StringBuffer) null, 9);
        addRow(StringResources.getString93(), null, 8, 1, null);
        addRow(StringResources.getString57(), null, 8, 0, null);
        if (choices == 1) {
            PageNavigator.selectedIndex = PageNavigator.rowCount - 2;
            return;
        }
        PageNavigator.selectedIndex = PageNavigator.rowCount - 1;
    }

    /**
     * Appends text number page of string array 9 as wrapped rows, then sets the canvas title from
     * two strings; the array is read again on every call.
     */
    private static final void showPage(int page) {
        addMenuText(DataReader.readStringArray(9)[page]);
        MainCanvas.showTitle(StringResources.getString201(), StringResources.getString203());
    }

    /**
     * A centered heading and a line, then "v" plus the MIDlet-Version application property; if
     * reading it throws, a fixed string is used. Text page 3 follows.
     */
    private static final void showVersion() {
        addBufferItem(PageNavigator.padCentered(StringResources.getString85()), null, 8);
        addItem(StringResources.getString60(), null, 0);
        try {
            addItem(new StringBuffer().append("v").append(((MIDlet) App.instance).getAppProperty("MIDlet-Version")).toString(), null, 0);
        } catch (Exception e) {
            addItem("v1.0.0", null, 0);
        }
        showPage(3);
    }

    /**
     * Chooses one of four title and description pairs by score: 15500 or more, 10500 or more, 8000
     * or more, or anything lower, so 12000 gets the second pair. Rows 2 and 3 of table screen 16
     * are rewritten with the score and the title, and the description is appended as wrapped text.
     * Flags 9 are ORed into every row built so far, and a final row is added without them.
     */
    private static final void showScore() {
        int rating;
        StringBuffer title;
        StringBuffer description;
        if ((rating = GameSession.computeScore()) >= 15500) {
            title = StringResources.getStringBuffer199();
            description = StringResources.getStringBuffer200();
        } else if (rating >= 10500) {
            title = StringResources.getStringBuffer197();
            description = StringResources.getStringBuffer198();
        } else if (rating >= 8000) {
            title = StringResources.getStringBuffer195();
            description = StringResources.getStringBuffer196();
        } else {
            title = StringResources.getStringBuffer193();
            description = StringResources.getStringBuffer194();
        }
        enterScreen(16);
        PageNavigator.mode = 8;
        PageNavigator.rows[2].labelText.setLength(0);
        PageNavigator.rows[2].labelText.append(StringResources.getString67()).append(rating);
        PageNavigator.rows[3].labelText.setLength(0);
        PageNavigator.rows[3].labelText.append(StringResources.getString66()).append(title);
        addMenuText(description);
        addLine((String) null);
        for (int i = 0; i < PageNavigator.rowCount; i++) {
            PageNavigator.rows[i].flags |= 9;
        }
        addItem(StringResources.getString18(), null, 8);
    }

    /**
     * Lists GameSession.commandQueue under the name of level MapRenderer.levelIndex - 1. Each
     * command adds its text line and one empty row, so the page holds two header rows plus two
     * rows per command.
     */
    private static final void showCommandQueue() {
        PageNavigator.rows[PageNavigator.rowCount++].setText(GameWorld.levelNames[MapRenderer.levelIndex - 1], null, 8);
        PageNavigator.rows[PageNavigator.rowCount++].setText(PageNavigator.padCentered((String) null), null, 73);
        for (int i = 0; i < GameSession.queueSize; i++) {
            addLine(MapRenderer.getText(GameSession.commandQueue[i]).toString());
            PageNavigator.rows[PageNavigator.rowCount++].setText(null, null, 0);
        }
        // Rows that fit on screen: (layoutValues[3] - 26) / 15, so a value of 206 gives 12. With
        // 30 rows, cursor and scroll both start at 18 to show the end of the list; a shorter list
        // clamps both to 0.
        int visibleRows = (MainCanvas.layoutValues[3] - 26) / 15;
        PageNavigator.selectedIndex = PageNavigator.scrollOffset = PageNavigator.rowCount - visibleRows;
        if (PageNavigator.selectedIndex < 0 || PageNavigator.scrollOffset < 0) {
            PageNavigator.selectedIndex = 0;
            PageNavigator.scrollOffset = 0;
        }
    }

    /**
     * Wraps text to MainCanvas.wrapWidth into the shared wrap buffer and turns each '|'-separated
     * piece into a row. Plain pieces use style 2, and pieces starting with '=' become padded
     * centered rows with style 10. Empty pieces between bars become empty rows. The piece after
     * the last '|' is added only if non-empty, so "a|b|" and "a|b" both yield two rows.
     */
    private static final void addMenuText(StringBuffer text) {
        StringBuffer wrapped;
        (wrapped = MainCanvas.wrapBuffer).setLength(0);
        StringUtil.wrapText(text, MainCanvas.wrapWidth, wrapped);
        String content = wrapped.toString();
        int start;
        int end;
        // lines are separated by '|'; a leading '=' marks a centered line
        for (start = 0; (end = content.indexOf('|', start)) >= 0; start = end + 1) {
            String line;
            if ((line = content.substring(start, end)).length() > 0 && line.charAt(0) == '=') {
                addBufferItem(PageNavigator.padCentered(line.substring(1)), null, 10);
            } else {
                addItem(line, null, 2);
            }
        }
        if (start < content.length()) {
            String line;
            if ((line = content.substring(start)).charAt(0) == '=') {
                addBufferItem(PageNavigator.padCentered(line.substring(1)), null, 10);
                return;
            }
            addItem(line, null, 2);
        }
    }

    /**
     * Appends up to three stat sections, each under a centered heading: character (hp, armor,
     * points, level, experience, attack, defense, speed), session (time since GameWorld.startTime,
     * secrets, kills and counters) and totals (play time, counters and two lists of level names).
     * Each row carries its description as extra text. The totals heading differs when totals are
     * the only section, and the level row repeats in totals only without the character section.
     */
    private static final void showStats(boolean showSession, boolean showCharacter, boolean showTotals) {
        int elapsed = App.elapsedTime - GameWorld.startTime;
        if (showCharacter) {
            addBufferItem(PageNavigator.padCentered(StringResources.getString79()), null, 73);
            TextFormatter.setPattern("%1/%2");
            TextFormatter.addIntArg(GameSession.currentStats.hp);
            TextFormatter.addIntArg(GameSession.currentStats.maxHp);
            addRow(StringResources.getString46x(), TextFormatter.toFormattedString(), 256, 0, StringResources.getString48x());
            TextFormatter.setPattern("%1/%2");
            TextFormatter.addIntArg(GameSession.currentStats.armorPoints);
            TextFormatter.addIntArg(GameSession.currentStats.getMaxArmorPoints());
            addRow(StringResources.getString22(), TextFormatter.toFormattedString(), 256, 0, StringResources.getString23());
            addRow(StringResources.getString8x(), Integer.toString(GameSession.bonusPoints), 256, 0, StringResources.getString9x());
            addRow(StringResources.getString10x(), Integer.toString(GameSession.playerLevel), 256, 0, StringResources.getString11x());
            addRow(StringResources.getString12x(), Integer.toString(GameSession.experience), 256, 0, StringResources.getString13x());
            addRow(StringResources.getString14x(), Integer.toString(GameSession.nextLevelExperience), 256, 0, StringResources.getString15x());
            int attackDiff;
            String attackText;
            // A modified stat shows its base with the difference: base 10 with current 13 shows
            // "10+3", current 8 shows "10-2", and an equal value shows just "10".
            if ((attackDiff = GameSession.currentStats.attack - GameSession.baseStats.attack) > 0) {
                attackText = new StringBuffer().append(GameSession.baseStats.attack).append(attackDiff > 0 ? "+" : "-").append(attackDiff).toString();
            } else if (attackDiff < 0) {
                attackText = new StringBuffer().append(GameSession.baseStats.attack).append(attackDiff > 0 ? "+" : "-").append(-attackDiff).toString();
            } else {
                attackText = Integer.toString(GameSession.baseStats.attack);
            }
            addRow(StringResources.getString16x(), attackText, 256, 0, StringResources.getString17x());
            int defenseDiff;
            String defenseText;
            if ((defenseDiff = GameSession.currentStats.defense - GameSession.baseStats.defense) > 0) {
                defenseText = new StringBuffer().append(GameSession.baseStats.defense).append(defenseDiff > 0 ? "+" : "-").append(defenseDiff).toString();
            } else if (defenseDiff < 0) {
                defenseText = new StringBuffer().append(GameSession.baseStats.defense).append(defenseDiff > 0 ? "+" : "-").append(-defenseDiff).toString();
            } else {
                defenseText = Integer.toString(GameSession.baseStats.defense);
            }
            addRow(StringResources.getString72(), defenseText, 256, 0, StringResources.getString73());
            int agilityDiff;
            String agilityText;
            if ((agilityDiff = GameSession.currentStats.speed - GameSession.baseStats.speed) > 0) {
                agilityText = new StringBuffer().append(GameSession.baseStats.speed).append(agilityDiff > 0 ? "+" : "-").append(agilityDiff).toString();
            } else if (agilityDiff < 0) {
                agilityText = new StringBuffer().append(GameSession.baseStats.speed).append(agilityDiff > 0 ? "+" : "-").append(-agilityDiff).toString();
            } else {
                agilityText = Integer.toString(GameSession.baseStats.speed);
            }
            addRow(StringResources.getString0x(), agilityText, 256, 0, StringResources.getString1x());
        }
        if (showSession) {
            addBufferItem(PageNavigator.padCentered(StringResources.getString69()), null, 73);
            addRow(StringResources.getString74(), GameSession.formatTime(elapsed), 256, 0, StringResources.getString75());
            // countSecrets and countKills run right before their arrays are read, so both pairs
            // are computed at the moment the page is built.
            GameSession.countSecrets();
            TextFormatter.setPattern("%1/%2");
            TextFormatter.addIntArg(GameSession.secretCounts[0]);
            TextFormatter.addIntArg(GameSession.secretCounts[1]);
            addRow(StringResources.getString70(), TextFormatter.toFormattedString(), 256, 0, StringResources.getString71());
            GameSession.countKills();
            TextFormatter.setPattern("%1/%2");
            TextFormatter.addIntArg(GameSession.killCounts[0]);
            TextFormatter.addIntArg(GameSession.killCounts[1]);
            addRow(StringResources.getString49(), TextFormatter.toFormattedString(), 256, 0, StringResources.getString50());
            addRow(StringResources.getString81(), Integer.toString(GameSession.frameCounter), 256, 0, StringResources.getString82());
            addRow(StringResources.getString90(), Integer.toString(GameSession.levelExperience), 256, 0, StringResources.getString91());
        }
        if (showTotals) {
            if (!showSession && !showCharacter) {
                addBufferItem(PageNavigator.padCentered(StringResources.getString222()), null, 73);
            } else {
                addBufferItem(PageNavigator.padCentered(StringResources.getString221()), null, 73);
            }
            // Total play time adds the stored playTimeMs to the time elapsed since lastWallTime.
            String playTime = GameSession.formatTime(GameSession.playTimeMs + (App.elapsedTime - GameSession.lastWallTime));
            addRow(StringResources.getString74(), playTime, 256, 0, StringResources.getString76());
            if (!showCharacter) {
                addRow(StringResources.getString10x(), Integer.toString(GameSession.playerLevel), 256, 0, StringResources.getString61x());
            }
            addRow(StringResources.getString81(), Integer.toString(GameSession.turnTick), 256, 0, StringResources.getString83());
            addRow(StringResources.getString20(), Integer.toString(GameSession.savedBuildHints), 256, 0, StringResources.getString21());
            addRow(StringResources.getString77(), Integer.toString(GameSession.statCounters[0]), 256, 0, StringResources.getString78());
            addRow(StringResources.getString31(), Integer.toString(GameSession.statCounters[1]), 256, 0, StringResources.getString32());
            addRow(StringResources.getString16(), Integer.toString(GameSession.statCounters[2]), 256, 0, StringResources.getString17());
            addRow(StringResources.getString87x(), Integer.toString(GameSession.statCounters[3]), 256, 0, StringResources.getString88x());
            addRow(StringResources.getString27(), Integer.toString(GameSession.statCounters[5]), 256, 0, StringResources.getString28());
            addRow(StringResources.getString29(), Integer.toString(GameSession.statCounters[4]), 256, 0, StringResources.getString24());
            addBufferItem(PageNavigator.padCentered(StringResources.getString220()), null, 73);
            // Nine bits, one per entry of GameWorld.levelNames; with no bit set, one placeholder
            // row is shown instead of names.
            if (GameSession.achievedMask != 0) {
                for (int i = 0; i < 9; i++) {
                    if ((GameSession.achievedMask & 1 << i) != 0) {
                        addBufferItem(GameWorld.levelNames[i], null, 384);
                    }
                }
            } else {
                addItem(StringResources.getString58(), null, 384);
            }
            addItem(new StringBuffer().append('\u0080').append(StringResources.getString12()).append('\u0080').toString(), null, 73);
            if (GameSession.bonusMask != 0) {
                for (int i = 0; i < 9; i++) {
                    if ((GameSession.bonusMask & 1 << i) != 0) {
                        addBufferItem(GameWorld.levelNames[i], null, 384);
                    }
                }
            } else {
                addItem(StringResources.getString58(), null, 384);
            }
        }
    }

    /**
     * Buys the item at shop offset code: plays a track, takes the price from type 4 through a
     * negative grant, then grants amount of (type, index). Two cases bring an extra grant: type 3
     * index 3 also grants (1, 7, 1) while unlockedFlags lacks 0x80, and type 1 with index 4, 5 or
     * 6 also grants 20 of (3, 2). Points and stock are not checked here; handleEvent case 45
     * checks them first.
     */
    private static final void applyItem(int code) {
        byte type = shopItems[code];
        byte index = shopItems[code + 1];
        short price = shopPrices[code / 3];
        byte amount = shopItems[code + 2];
        SoundPlayer.playTrack(8, 0);
        GameSession.grant(4, 0, -price, false);
        GameSession.grant(type, index, amount, false);
        if (type == 3 && index == 3 && (GameSession.unlockedFlags & 0x80) == 0) {
            GameSession.grant(1, 7, 1, false);
            return;
        }
        if (type == 1 && (index == 4 || index == 5 || index == 6)) {
            GameSession.grant(3, 2, 20, false);
        }
    }

    /**
     * Stores cursor and scroll for slot s in savedPositions[2s] and [2s + 1]. Slots in use: 0
     * phases, 1 weapons, 2 and 3 the two ability pages, 4 equipment, 5 page 40, 6 to 9 shops 41 to
     * 44; the 20 ints cover exactly slots 0 to 9.
     */
    private static final void savePosition(int slot) {
        savedPositions[slot * 2] = PageNavigator.selectedIndex;
        savedPositions[slot * 2 + 1] = PageNavigator.scrollOffset;
    }

    /**
     * Reverse of savePosition. buildPage calls it after enterScreen, so it overrides the reset to
     * 0 done at the start of every page.
     */
    private static final void restorePosition(int slot) {
        PageNavigator.selectedIndex = savedPositions[slot * 2];
        PageNavigator.scrollOffset = savedPositions[slot * 2 + 1];
    }

    /**
     * Opens details page 48 for row item on a list screen. Pending state is cleared, then shop,
     * equipment, weapon, phase and ability screens look up the row's entry, never for rows 0 and 1
     * and, on screen 49, only for the row with id 49. With an entry found, its name and
     * description key are stored, returnPage becomes screen and PageNavigator.setPage(48) runs;
     * otherwise nothing more happens.
     */
    public static final void prepareAction(int screen, int item) {
        TextWrapper selected = PageNavigator.rows[item];
        pendingId = -1;
        pendingText.setLength(0);
        pendingItem = null;
        switch (screen) {
            case 41:
                if (item > 1) {
                    savePosition(6);
                    // Same substitution as buildPage case 41, so the details match the description
                    // that row shows.
                    if (shopItems[selected.itemId] == 3 && shopItems[selected.itemId + 1] == 3) {
                        pendingItem = ResourceTable.findEntry(6, 1, 7);
                        break;
                    }
                    pendingItem = ResourceTable.findEntry(6, shopItems[selected.itemId], shopItems[selected.itemId + 1]);
                }
                break;
            case 42:
                if (item > 1) {
                    savePosition(7);
                    pendingItem = ResourceTable.findEntry(6, shopItems[selected.itemId], shopItems[selected.itemId + 1]);
                }
                break;
            case 43:
                if (item > 1) {
                    savePosition(8);
                    pendingItem = ResourceTable.findEntry(6, shopItems[selected.itemId], shopItems[selected.itemId + 1]);
                }
                break;
            case 44:
                if (item > 1) {
                    savePosition(9);
                    pendingItem = ResourceTable.findEntry(6, shopItems[selected.itemId], shopItems[selected.itemId + 1]);
                }
                break;
            case 49:
                if (selected.itemId == 49) {
                    savePosition(4);
                    pendingItem = ResourceTable.findEntry(6, 7, GameSession.currentStats.getArmor());
                }
                break;
            case 50:
                if (item > 1) {
                    savePosition(1);
                    pendingItem = ResourceTable.findEntry(6, 1, selected.itemId);
                }
                break;
            case 51:
                if (item > 1) {
                    savePosition(0);
                    pendingItem = ResourceTable.findEntry(6, 2, selected.itemId);
                }
                break;
            case 52:
                if (item > 1) {
                    savePosition(2);
                    pendingItem = ResourceTable.findEntry(6, 0, selected.itemId);
                }
                break;
            case 53:
                if (item > 1) {
                    savePosition(3);
                    // Ids above 255 are features, category 8 with index id - 256, as buildPage
                    // case 53 assigns them.
                    if (selected.itemId > 255) {
                        pendingItem = ResourceTable.findEntry(6, 8, selected.itemId - 256);
                        break;
                    }
                    pendingItem = ResourceTable.findEntry(6, 0, selected.itemId);
                }
                break;
            default:
                break;
        }
        // Screens without a case and skipped rows leave pendingItem null, and page 48 is not
        // opened for them.
        if (pendingItem == null) {
            return;
        }
        pendingText.append(pendingItem.getName());
        pendingId = pendingItem.descriptionKey;
        PageNavigator.returnPage = screen;
        PageNavigator.setPage(48);
    }

    /**
     * Adds a text-only row with style 0 and id 0; a null text gives an empty row.
     */
    private static final void addLine(String text) {
        addRow(text, null, 0, 0, null);
    }

    private static final void addItem(String label, String value, int style) {
        addRow(label, value, style, 0, null);
    }

    private static final void addBufferItem(StringBuffer label, StringBuffer value, int style) {
        addSlot(label, value, style, 0, null);
    }

    /**
     * Appends a row from buffers given straight to setTexts, nulls included, whereas addRow always
     * passes its three shared buffers.
     */
    private static final void addSlot(StringBuffer label, StringBuffer value, int style, int id, StringBuffer extra) {
        PageNavigator.rows[PageNavigator.rowCount++].setTexts(label, value, style, id, extra);
    }

    /**
     * Copies the strings into the three shared buffers, with null leaving a buffer empty, and
     * appends them as the next row with the given style and id.
     */
    private static final void addRow(String label, String value, int style, int id, String extra) {
        labelBuffer.setLength(0);
        valueBuffer.setLength(0);
        extraBuffer.setLength(0);
        if (label != null) {
            labelBuffer.append(label);
        }
        if (value != null) {
            valueBuffer.append(value);
        }
        if (extra != null) {
            extraBuffer.append(extra);
        }
        PageNavigator.rows[PageNavigator.rowCount++].setTexts(labelBuffer, valueBuffer, style, id, extraBuffer);
    }

    /**
     * Returns string index from the strings array, decoded as ISO-8859-1, or null for 255. A text
     * starting with '=' is returned as a padded centered version of the rest, and "=" alone pads
     * null.
     */
    private static final String readText(int index) {
        // 255 marks an absent text
        if (index == 255) {
            return null;
        }
        String text = "";
        try {
            text = new String(strings[index], 0, strings[index].length, "ISO-8859-1");
        } catch (IOException e) {
        }
        if (text.charAt(0) == '=') {
            return PageNavigator.padCentered(text.length() > 1 ? text.substring(1) : null).toString();
        }
        return text;
    }

    /**
     * Appends the table rows of screen and takes mode and return page from its header. A return
     * byte of 254 sets returnPage to -1, 255 leaves it unchanged, and any other value is used
     * directly. Entries start at 5 times the first-entry byte, so first entry 10 with count 3
     * reads entry bytes 50 to 64. An unknown screen goes to App.showErrorCode and adds no rows.
     */
    private static final void enterScreen(int screen) {
        int length = headerTable.length;
        // header records: screen id, mode, return page, first entry, entry count
        for (int i = 0; i < length; i += 5) {
            if ((headerTable[i + 0] & 0xff) == screen) {
                PageNavigator.currentScreen = screen;
                PageNavigator.mode = headerTable[i + 1] & 0xff;
                short returnPage;
                if ((returnPage = (short) (headerTable[i + 2] & 0xff)) == 254) {
                    PageNavigator.returnPage = -1;
                } else if (returnPage != 255) {
                    PageNavigator.returnPage = returnPage;
                }
                int entry = 5 * (headerTable[i + 3] & 0xff);
                for (int j = 0; j < (headerTable[i + 4] & 0xff); j++) {
                    // Entry bytes are string indices for label (0), value (1) and extra (2), where
                    // 255 means none, then row id (3) and style (4); all are masked to 0 to 255.
                    addRow(readText(entryTable[entry + 0] & 0xff), readText(entryTable[entry + 1] & 0xff), entryTable[entry + 4] & 0xff, entryTable[entry + 3] & 0xff,
                            readText(entryTable[entry + 2] & 0xff));
                    entry += 5;
                }
                return;
            }
        }
        App.showErrorCode(29);
    }

    /**
     * On/off value text for settings and debug rows: getString62 for true, getString61 for false.
     */
    private static final String pickLabel(boolean on) {
        if (on) {
            return StringResources.getString62();
        }
        return StringResources.getString61();
    }

    /**
     * Clears the center soft key, shows a message and writes the configuration with
     * GameWorld.saveConfig; row 0 of the settings pages calls it before going back.
     */
    public static final void refresh() {
        MainCanvas.softKeyCenter = 0;
        MainCanvas.showMessage(StringResources.getString37());
        GameWorld.saveConfig();
    }
}
