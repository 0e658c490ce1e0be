/*
 * Drives a row-based menu whose state is all static: a page number selects content that
 * MenuBuilder writes into the shared rows array, while rowCount, selectedIndex and scrollOffset
 * track what is shown and highlighted. The navigation methods all go through move, which skips
 * rows that cannot be selected and keeps the selection inside the visible window. activate and
 * followLink ask MenuBuilder for a target page and switch to it with setPage. render lays the rows
 * out by mode and stores visibleRows, and move and the skip methods rely on that value, so
 * scrolling depends on an earlier render. Typed digits build up in keyBuffer, where they are
 * checked against codes.
 */
import javax.microedition.lcdui.Image;

public final class PageNavigator {
	public static Image helpImage;
	public static int pendingValue;
	public static Image backgroundImage;
	public static int flagCounter;
	public static int rowCount;
	/**
	 * A page uses slots 0 to rowCount-1 of this fixed pool of 50 reusable rows.
	 */
	public static TextWrapper[] rows = new TextWrapper[50];
	public static int currentPage;
	public static int currentScreen;
	public static int nextScreen = -1;
	public static int returnPage;
	public static int selectedIndex;
	public static int scrollOffset;

	public static int mode;
	/**
	 * The number of 15-pixel rows that fit, set by render. It is 0 after reset until the next
	 * render, which turns off the window logic in move and makes the skip methods do nothing.
	 */
	private static int visibleRows;
	public static Image cursorImage;
	/**
	 * Holds the digits typed so far as a decimal number. It is cleared by reset, setPage,
	 * followLink, activate and each matched code.
	 */
	private static int keyBuffer;
	
	public static final boolean reset() {
		for(int i = 0; i < rows.length; i++)
			rows[i] = new TextWrapper();
		rowCount = 0;
		backgroundImage = null;
		currentPage = 0;
		// A value of -1 means there is no page to return to, so goBack does nothing.
		returnPage = -1;
		selectedIndex = 0;
		scrollOffset = 0;
		mode = 0;
		visibleRows = 0;
		keyBuffer = 0;
		return true;
	}
	
	public static final StringBuffer padCentered(String str) {
		MainCanvas.textBuffer.setLength(0);
		// Pads both sides so the result is about 15 characters. A 5-character string gives
		// (15-7)/2 = 4 fill characters per side, 4+1+5+1+4 = 15. For null, (15-2)/2 = 6 per side
		// plus three in the middle, also 15. Strings of 12 or more characters get no fill.
		int pad = (15 - ((str != null ? str.length() : 0) + 2)) / 2;
		for(int i = 0; i < pad; i++)
			MainCanvas.textBuffer.append((char)128);
		if(str != null) {
			MainCanvas.textBuffer.append(' ');
			MainCanvas.textBuffer.append(str);
			MainCanvas.textBuffer.append(' ');
		} else {
			MainCanvas.textBuffer.append((char)128);
			MainCanvas.textBuffer.append((char)128);
			MainCanvas.textBuffer.append((char)128);
		}
		for(int i = 0; i < pad; i++)
			MainCanvas.textBuffer.append((char)128);
		// Returns the shared MainCanvas.textBuffer, so anything that later clears that buffer,
		// including another call here, overwrites the result.
		return MainCanvas.textBuffer;
	}
	
	// Collects typed digits and applies a cheat once a known code is complete.
	public static final boolean handleKey(int key) {
		// Each key appends one decimal digit: keys 3, 3, 6, 6 give 3, 33, 336, 3366. A wrong digit
		// leaves a value that no code equals until something clears the buffer.
		keyBuffer *= 10;
		keyBuffer += key;
		if(keyBuffer == 3366) {
			keyBuffer = 0;
			// On pages 20 and above, this code first returns to page 0 and then applies the cheat
			// with false. On page 1 it applies it with true. On other pages it only clears the
			// buffer.
			if(currentPage >= 20) {
				setPage(0);
				MainCanvas.applyCheat(false);
			} else {
				if(currentPage == 1)
					MainCanvas.applyCheat(true);
			}
			return true;	
		}
		if(keyBuffer == 43629) {
			keyBuffer = 0;
			MessageOverlay.showText(StringResources.getString139());
			GameSession.currentStats.setHp(999);
			GameSession.currentStats.addArmorPoints(999);
			return true;
		}
		if(keyBuffer == 4332) {
			keyBuffer = 0;
			MessageOverlay.showText(StringResources.getString185());
			// The flags are assigned rather than ORed here, so any flag bits set earlier outside
			// these masks are lost.
			GameSession.unlockedFlags = 1921;
			GameSession.unlockedFlags |= 12;
			GameSession.unlockedFlags |= 64;
			for(int i = 0; i < 5; i++)
				GameSession.grant(3, i, 99, false);
			return true;
		}
		if(keyBuffer == 3666) {
			keyBuffer = 0;
			// Resets the selection and scroll before switching, so page 36 opens at its first row.
			selectedIndex = scrollOffset = 0;
			setPage(36);
			return true;
		}
		
		if(keyBuffer == 6969) { // skip animations
			keyBuffer = 0;
			GameWorld.skipAnim = !GameWorld.skipAnim; 
			return true;
		}
		
		// False tells the caller that the key completed no code.
		return false;
	}
	

	
	public static final void next() {
		move(1);
	}
	
	public static final void previous() {
		move(-1);
	}
	
	/**
	 * Moves down by up to visibleRows steps and stops at the last row. If a step wraps to the top,
	 * it steps back onto the last selectable row and stops, so paging never wraps.
	 */
	public static final void skipForward() {
		int start = selectedIndex;
		for(int i = 0; i < visibleRows; i++) {
			if(selectedIndex == rowCount - 1)
				break;
			move(1);
			if(selectedIndex < start) { // wrapped around to the start
				move(-1);
				break;
			}
		}
	}
	
	/**
	 * This is the mirror of skipForward: if a step wraps to the end, one step forward returns it
	 * to the first selectable row.
	 */
	public static final void skipBackward() {
		int start = selectedIndex;
		for(int i = 0; i < visibleRows; i++) {
			if(selectedIndex == 0)
				break;
			move(-1);	
			if(selectedIndex >= start) { // wrapped around to the end
				move(1);
				break;
			}
		}
	}
	
	public static final boolean followLink() {
		keyBuffer = 0;
		// Rows with flag 4 are never followed.
		if((rows[selectedIndex].flags & 4) != 0) {
			return false;
		}

		int target;
		// A negative result means no link. A target equal to the current page does not rebuild
		// that page.
		if((target = MenuBuilder.handleEvent(currentPage, selectedIndex)) >= 0 && target != currentPage)
			setPage(target);
		// Returns false on every path.
		return false;
	}
	
	public static final void activate() {
		// No row can be activated in modes 9, 4, 8 and 6.
		if(mode == 9 || mode == 4 || mode == 8 || mode == 6)
			return;
		keyBuffer = 0;
		// Rows with flag 0x20 run an action through MenuBuilder instead of following a link.
		if((rows[selectedIndex].flags & 0x20) != 0) {
			MenuBuilder.prepareAction(currentPage, selectedIndex);
			return;
		}
		
		followLink();
	}
	
	public static final void goBack() {
		if(returnPage != -1) {
			if(currentPage == 22 || currentPage == 12)
				MenuBuilder.refresh();
			setPage(returnPage);
		}
	}
	
	private static final void move(int dir) {
		// Modes 4, 6 and 9 have no cursor. A step scrolls the window by one row within 0 to
		// rowCount-visibleRows, and the selection follows the top visible row.
		if(mode == 4 || mode == 6 || mode == 9) {
			if(dir < 0 && scrollOffset > 0)
				scrollOffset += dir;
			else if(dir > 0 && scrollOffset < rowCount - visibleRows)
				scrollOffset += dir;
			selectedIndex = scrollOffset;
			return;
		}

		// Steps past rows that have an empty label or flag 1. Leaving either end wraps to the
		// other end and skips unselectable rows there. For example, with rowCount 5, selectedIndex
		// 4 and dir 1, the index becomes 5 and wraps to 0.
		do {
			selectedIndex += dir;
			if(selectedIndex >= rowCount || selectedIndex < 0) {
				selectedIndex = selectedIndex < 0 ? rowCount - 1 : 0;
				while(rows[selectedIndex].labelText.length() == 0 || (rows[selectedIndex].flags & 1) != 0)
					selectedIndex += dir;
				break;
			}
		} while(rows[selectedIndex].labelText.length() == 0 || (rows[selectedIndex].flags & 1) != 0);
		
		if(visibleRows != 0) { 
			if(dir < 0) {
				// Moving up can wrap to the last row, far below the window, so the window is
				// pushed down to end at it. Otherwise the window is pulled up when the selection
				// rises above its top.
				if((selectedIndex) - visibleRows + 1 > scrollOffset)
					scrollOffset = selectedIndex - visibleRows + 1;
				else if(selectedIndex < scrollOffset)
					scrollOffset = selectedIndex;
			} else if(visibleRows != 0) {
				// For example, with visibleRows 4, scrollOffset 0 and selectedIndex 5, 5 > 3, so
				// scrollOffset becomes 2 and rows 2 to 5 show.
				if(selectedIndex > scrollOffset + visibleRows - 1)
					scrollOffset = selectedIndex - visibleRows + 1;
				else if(scrollOffset > selectedIndex)
					scrollOffset = selectedIndex;
			}
		}

	}
	
	public static final void setPage(int page) {
		keyBuffer = 0;
		// Pages 1, 17 and 60 use the help image, which is loaded once and then kept.
		if(page == 1 || page == 17 || page == 60) { 
			if(helpImage == null)
				helpImage = App.loadImage(2);
		}
		
		// Leaving a page from 1 to 12 for page 0 or a page above 14 fills the view, except its
		// bottom 18 pixels, and drops the canvas caches. Entering a page from 1 to 12 from page 0
		// or a page from 15 to 57 resets the brightness instead.
		if(page == 0 || page >= 14 || (currentPage != 0 && currentPage <= 14)) {
			if((page > 14 || page == 0) && currentPage != 0 && currentPage < 14 && currentPage < 13) {
				MainCanvas.setDrawColor(-1<<24);
				MainCanvas.fillRect(-MainCanvas.viewOffset[0], -MainCanvas.viewOffset[1], MainCanvas.screenSize[2], MainCanvas.screenSize[3] - 18);
				MainCanvas.clearCaches();
			}
		} else if(page < 13 && currentPage < 58)
			MainCanvas.resetBrightness();
		
		currentPage = page;
		if(currentPage != 0) {
			MenuBuilder.buildPage(currentPage);
		
			// After the page is built, a selection left past the end by the previous page steps
			// back, and one on an unselectable row steps forward.
			if(selectedIndex >= rowCount) 
				move(-1);
			else if(rows[selectedIndex].labelText.length() == 0 || (rows[selectedIndex].flags & 1) != 0)
				move(1);
			
			MainCanvas.setScreenState(2);
		} else {
			// Page 0 closes the menu. If the canvas is in menu state 2, it returns to the saved
			// state when restoreState is set, and to state 3 otherwise.
			MainCanvas.setDrawColor(-1<<24);
			MainCanvas.fillRect(-MainCanvas.viewOffset[0], -MainCanvas.viewOffset[1], MainCanvas.screenSize[2], MainCanvas.screenSize[3]);
			rowCount = 0;
			// Pending overlay text is kept only when restoring the saved state.
			if(!MainCanvas.restoreState)
				MessageOverlay.pendingText.setLength(0);
			if(MainCanvas.screenState == 2) {
				if(MainCanvas.restoreState == true) {
					MainCanvas.restoreState = false;
					MainCanvas.markDirty();
					MainCanvas.setScreenState(MainCanvas.savedState);
				} else
					MainCanvas.setScreenState(3);
				GameSession.updateMusic();
			} 
		}
	}
	
	public static final void render() {
		TextWrapper selected;
		int columnX, y;
		MainCanvas.setDrawColor(-1<<24);
		MainCanvas.fillRect(-MainCanvas.viewOffset[0], -MainCanvas.viewOffset[1], MainCanvas.currentRect[2], MainCanvas.currentRect[3]);
		
		selected = rows[selectedIndex]; 
		
		y = 0;
		// Pages 39 to 47, or any page that returns to one of them, draw a panel and start the rows
		// one pixel below the top edge.
		if((currentPage >= 39 && currentPage <= 47) || (returnPage >= 39 && returnPage <= 47)) {
			MainCanvas.drawPanel(-MainCanvas.viewOffset[0], -MainCanvas.viewOffset[1], MainCanvas.currentRect[2], MainCanvas.currentRect[3], true, currentPage != 49);
			y = 1 - MainCanvas.viewOffset[1];
		} else if(currentPage >= 20) {
			MainCanvas.setDrawColor(0);
			MainCanvas.fillRect(-MainCanvas.viewOffset[0], -MainCanvas.viewOffset[1], MainCanvas.currentRect[2], MainCanvas.currentRect[3]);
			y = 1 - MainCanvas.viewOffset[1];
		} else if(backgroundImage != null)
			MainCanvas.drawImage(backgroundImage, MainCanvas.panelX, 30, 48);
		
		int height = MainCanvas.currentRect[3];
		// Pages 49 to 57 reserve 18 pixels for a line showing current and maximum hp and armor,
		// underlined across the width.
		if(currentPage >= 49 && currentPage <= 57) {
			y += 18;
			MainCanvas.textBuffer.setLength(0);
			MainCanvas.textBuffer.append((char)133).append(GameSession.currentStats.hp).append("/").append(GameSession.currentStats.maxHp).append(" ").append((char)134).append(GameSession.currentStats.armorPoints).append("/").append(GameSession.currentStats.getMaxArmorPoints());
			MainCanvas.drawText(MainCanvas.textBuffer, MainCanvas.panelX, y - 7 - 3, 48);
			MainCanvas.setDrawColor(-1);
			MainCanvas.drawLine(-MainCanvas.viewOffset[0], y - 3, MainCanvas.currentRect[2], y - 3);
			y--;
			height -= 18;
		}
		
		
		// The mode picks the text column. Modes 4, 8, 5 and 7 also replace y, and mode 5 centres
		// all rows below 17 pixels: a height of 200 with 4 rows gives 17 + (200-60)/2 = 87.
		if(mode == 2)
			columnX = 90;
		else if(mode == 1)
			columnX = 9;
		else if(mode == 4 || mode == 8) {
			columnX = 1;
			y = -MainCanvas.viewOffset[1] + 2;
		} else if(mode == 6 || mode == 9)
			columnX = 1;
		else if(mode == 5) {
			 columnX = 0;
			 y = 17 + (MainCanvas.currentRect[3] - (rowCount * 15)) / 2;
		} else if(mode == 7) {
			columnX = 13;
			y = 70;
		} else {
			columnX = MainCanvas.currentRect[2] / 2;
			y = 60;
		}
		
		// A footer shows the selected row's extra text when that text exists or the row has flag
		// 0x80, except on pages 12, 13 and 15.
		boolean footer = 	currentPage != 15 
									&& currentPage != 13 && currentPage != 12 
									&& (selected.extraText.length() > 0 
									|| (selected.flags & 0x80) != 0);
		
		boolean showPoints = ((currentPage >= 39 && currentPage <= 47) || currentPage == 49);
		if(showPoints)
			height -= 18;
		
		if(footer)
			height -= 18;
		else if(currentPage >= 20)
			height -= 2;
		
		// For example, a height of 160 fits 10 rows with 10 pixels spare, and the next line puts 5
		// of those pixels above the rows.
		visibleRows = height / 15;
		
		// center the rows vertically in the remaining space
		y = y + ((height - ((visibleRows * 15))) / 2);
		
		// The scroll bar appears only when there are more rows than fit.
		if(visibleRows > 0 && rowCount > visibleRows)
			MainCanvas.drawScrollBar(-MainCanvas.viewOffset[0] + MainCanvas.currentRect[2], y, visibleRows * 15, scrollOffset, scrollOffset + visibleRows, rowCount, visibleRows);

		for(int i = scrollOffset; i < rowCount; i++) {
			TextWrapper row = rows[i];
			int x = -MainCanvas.viewOffset[0] + MainCanvas.currentRect[2] - 2, textX = 0;
			if(row.labelText.length() > 0) {
				if((row.flags & 8) != 0) {
					// estimated text width
					int width = (((row.labelText.length() << 16) / 512)* 10) >> 8;
					textX = visibleRows != 0 && rowCount > visibleRows ? MainCanvas.panelX - 6 - width : MainCanvas.panelX - width;
				} else {
					textX = columnX - MainCanvas.viewOffset[0];
					if(rows[i].valueText.length() > 0) {
						// Right-aligned value text moves 7 pixels left to clear the scroll bar.
						if(visibleRows > 0 && rowCount > visibleRows)
							x -= 7;
						MainCanvas.drawText(rows[i].valueText, x - 2, y, 9);
					}
				}
				
				if(mode != 4 && mode != 6 && mode != 9 && i == selectedIndex) {
					// The cursor cycles through four offsets of cursorBob as frameTime advances,
					// and the label shifts 4 pixels right to make room for it.
					int cursorX = textX + MainCanvas.cursorBob[(App.frameTime / 100) % 4];
					drawImage(cursorX, y + 7, 40);
					textX += 4;
				}
				if(rows[i].labelText.length() > 0) {
					MainCanvas.drawText(rows[i].labelText, textX, y, 0);
					// Flag 4 rows get character 137 drawn over the label once per label character.
					if((rows[i].flags & 4) != 0) {
						MainCanvas.textBuffer.setLength(0);
						for(int j = 0; j < rows[i].labelText.length(); j++)
							MainCanvas.textBuffer.append((char) 137);
						MainCanvas.drawText(MainCanvas.textBuffer, textX, y, 0);
					}
				}
			}
			y += 15;
			
			// Stops after the last visible row. When visibleRows is 0, every row from scrollOffset
			// onward is drawn.
			if(visibleRows != 0 && i == scrollOffset + visibleRows - 1)
				break;
		}

		if(showPoints) {
			TextFormatter.setPattern(StringResources.getString133());
			TextFormatter.addIntArg(GameSession.bonusPoints);
			MainCanvas.drawText(TextFormatter.toFormattedString(), MainCanvas.viewOffset[2] / 2, -MainCanvas.viewOffset[1] + MainCanvas.currentRect[3] - 15 - 3, 18);
		}
		if(footer) {
			int footerX = 1 - MainCanvas.viewOffset[0], footerY = -MainCanvas.viewOffset[1] + MainCanvas.currentRect[3] - 15 - 4;
			MainCanvas.setDrawColor(-1);
			MainCanvas.drawLine(-MainCanvas.viewOffset[0], footerY + 1, MainCanvas.currentRect[2], footerY + 1);
			MenuBuilder.labelBuffer.setLength(0);
			selected.trimText(MenuBuilder.labelBuffer);
			MainCanvas.drawText(MenuBuilder.labelBuffer, footerX, footerY + 4 + 0, 0);
		}
	}
	
	// Wraps the text and adds one entry per '|'-separated line, starting at index.
	public static final void loadEntries(int index, StringBuffer str) {
		// Rows before index are kept. For example, wrapped text "ab|cd" fills rows index and
		// index+1, text without '|' fills one row, and a trailing '|' adds an empty last row.
		rowCount = index;
		MainCanvas.wrapBuffer.setLength(0);
		StringUtil.wrapText(str, MainCanvas.wrapWidth, MainCanvas.wrapBuffer);
		String content = MainCanvas.wrapBuffer.toString();
		int start = 0, end;
		while((end = content.indexOf('|', start)) >= 0) {
			MainCanvas.textBuffer.setLength(0);
			MainCanvas.textBuffer.append(content.substring(start, end));
			rows[index++].setTexts(MainCanvas.textBuffer, null, 2, 0, null);
			start = end + 1;
		}
		MainCanvas.textBuffer.setLength(0);
		MainCanvas.textBuffer.append(content.substring(start));
		rows[index++].setTexts(MainCanvas.textBuffer, null, 2, 0, null);
		rowCount = index;
	}
	
	public static final void drawImage(int x, int y, int anchor) {
		MainCanvas.drawImage(PageNavigator.cursorImage, x, y, anchor);
	}
}
