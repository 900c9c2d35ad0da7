/*
 * Drives two kinds of help screen: scrolling text views (ids -11 and -7) and a ten-slot equipment
 * list (id -5). The constructor lays out the area and menu for the id given. For the list, onShow
 * and resetEntries refill the shared entries array from GameState.data and clear textPanel. paint
 * then rebuilds the character summary in textPanel whenever it is empty. handleCommand equips
 * entries and re-runs the same refresh sequence. loadHelp builds an -11 view from a text resource.
 */
package garmelix.chat;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garmelix.Main2;
import garmelix.TileMap;
import garmelix.game.model.GameState;
import garmelix.game.model.HelpEntry;
import garmelix.game.units.Icons;
import garmelix.menu.MenuItem;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.net.Log;
import garmelix.text.Strings;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

/**
 * The type of screen comes from the id passed to the constructor and read back as screenType; each
 * override branches on it.
 */
public final class HelpScreen extends ItemListScreen {

	/**
	 * Holds one entry per equipment slot, indexed like categoryForSlot, so it can contain nulls;
	 * it stays null until resetEntries first runs.
	 */
	private HelpEntry entries[] = null;

	public HelpScreen(short id) {
		super(id);
		// Any exception during setup is logged and the constructor still returns, so fields
		// assigned after the failing step keep their defaults.
		try {
			GameCanvas.canvas.prepare();
			HelpEntry.loadAll();

			switch (id) {

				case -11:
				case -7: // scrolling text views
					// The text area starts 16 pixels in from each side and 8 pixels below the
					// header image, and leaves 40 pixels plus the menu margin at the bottom.
					initArea((short) 16, (byte) (TileMap.getImage(BaseScreen.headerImage)
							.getHeight() + 8),
							(short) (GameCanvas.canvas.getWidth() - 32),
							(short) (GameCanvas.canvas.getHeight() - TileMap.getImage(BaseScreen
									.headerImage).getHeight()
									- Menu.bottomMargin - 40), false);
					// Text views get a single menu command, 55.
					this.menu = new Menu(null, new byte[] { 55 }, null);
					this.title = Strings.get(118, null);
					break;

				case -5: // equipment slot list
					try {
						initArea((short) 16, (short) (TileMap.getImage(
								BaseScreen.headerImage).getHeight() + 8),
								(short) (GameCanvas.canvas.getWidth() - 75),
								(short) (GameCanvas.canvas.getHeight()
										- TileMap.getImage(BaseScreen.headerImage)
												.getHeight() - 22 - Menu.bottomMargin),
								true);
					} catch (Exception e) {
						Log.log("resetText");
					}
					try {
						this.menu = new Menu(new byte[] { 74, 86 },
								new byte[] { 51, 55, 95, 48 }, null);
					} catch (Exception e) {
						Log.log("popupMenu create");
					}
					this.title = Strings.get(93, null);
					// Rows are 36 pixels high. For example, a height of 320 with a 40 header,
					// 10-pixel arrows and a 20 margin gives (320-40-10-10-10-20)/36 = 6 rows.
					this.visibleRows = (byte) ((GameCanvas.canvas.getHeight()
							- TileMap.getImage(BaseScreen.headerImage).getHeight()
							- 10
							- TileMap.getImage(BaseScreen.arrowUpImage)
									.getHeight() - TileMap.getImage(
							BaseScreen.arrowDownImage).getHeight() - Menu.bottomMargin) / 36);
					this.currentGroup = 0;
					selectedIndex = 0;
					refreshMenu();
					break;
			}
		} catch (Exception e) {
			Log.log("asdf " + e);
		}
	}

	/**
	 * Text views return to the previous screen; the list releases its resources instead. Both
	 * report the leave as handled.
	 */
	protected final boolean leave() {
		if (screenType == -11 || screenType == -7)
			GameCanvas.canvas.goBack();
		else
			super.releaseResources((short) 0);

		return true;
	}

	public final void paint(Graphics g) {

		try {
			super.paint(g);
			if (screenType == -5) {
				try {
					super.paintScrollable(g);
					// The summary is only built while textPanel is empty. resetEntries clears it,
					// so the text is rebuilt once after each refresh rather than on every frame.
					if (this.textPanel.isEmpty() == true) {
						StringBuffer sb = new StringBuffer();
						try {
							sb.append(GameState.data.getName());
							this.textPanel.addText(sb.toString(),
									Renderers.bodyFont, false, -1);
							sb.delete(0, sb.toString().length());
							sb.append(Strings.get(18, null))
									.append(": ").append(
											Strings
													.get(GameState.data.classNameId));
							this.textPanel.addText(sb.toString(),
									Renderers.bodyFont, false, -1);
							sb.delete(0, sb.toString().length());
							sb.append(Strings.get(102, null)).append(
									": ").append(GameState.data.getClassName());
							this.textPanel.addText(sb.toString(),
									Renderers.bodyFont, false, -1);
							sb.delete(0, sb.toString().length());
							// The second argument passed to string 101 is getMax() plus one, not
							// the raw maximum.
							sb.append(Strings.get(
									101,
									new String[] {
											String.valueOf(GameState.data
													.getCurrent()),
											String
													.valueOf(GameState.data.getMax() + 1) }));
							this.textPanel.addText(sb.toString(),
									Renderers.bodyFont, false, -1);

							sb.delete(0, sb.toString().length());
							String stats[] = GameState.data.getStatLines();
							for (byte i = 0; i < stats.length; i++) {
								sb.append(stats[i]);
								this.textPanel.addText(sb.toString(),
										Renderers.bodyFont, false, -1);
								sb.delete(0, sb.toString().length());
							}
						} catch (Exception e) {
							Log.log("1 " + e);
						}
						try {
							if (GameState.data.bonuses != null
									&& GameState.data.bonuses.length > 0) {
								sb.append("\n");
								sb.append(Strings.get(103, null)).append(
										": ");
								this.textPanel.addText(sb.toString(),
										Renderers.bodyFont, false, -1);
								sb.delete(0, sb.toString().length());
								for (byte i = 0; i < GameState.data.bonuses.length; i++) {
									sb.append(GameState.data.bonuses[i].name).append(
											": ").append(
											GameState.data.bonuses[i].value);
									// A non-zero percentage is appended with its sign between \f7
									// (positive) or \f2 (negative) and \f1. For example, -12 gives
									// " \f2-12\f1\n", and zero appends nothing.
									int percentage = GameState
											.getBonus(GameState.data.bonuses[i].code);
									if (percentage > 0)
										sb.append(" ").append("\f7").append("+")
												.append(Math.abs(percentage))
												.append("\f1\n");
									else if (percentage < 0)
										sb.append(" ").append("\f2").append("-")
												.append(Math.abs(percentage))
												.append("\f1\n");

									this.textPanel.addText(sb.toString(),
											Renderers.bodyFont, false, -1);
									sb.delete(0, sb.toString().length());
								}
							}
						} catch (Exception e) {
							Log.log("2: " + e);
						}
						try {
							if (GameState.data.penalties != null
									&& GameState.data.penalties.length > 0) {
								sb.append("\n");
								sb.append(Strings.get(104, null)).append(
										": ");
								this.textPanel.addText(sb.toString(),
										Renderers.bodyFont, false, -1);
								sb.delete(0, sb.toString().length());
								for (byte i = 0; i < GameState.data.penalties.length; i++) {
									sb.append(GameState.data.penalties[i].name)
											.append(": ").append(
													GameState.data.penalties[i].value);
									// Penalties use the same getBonus lookup and formatting as
									// bonuses.
									int percentage = GameState
											.getBonus(GameState.data.penalties[i].code);
									if (percentage > 0)
										sb.append(" ").append("\f7").append("+")
												.append(Math.abs(percentage))
												.append("\f1\n");
									else if (percentage < 0)
										sb.append(" ").append("\f2").append("-")
												.append(Math.abs(percentage))
												.append("\f1\n");

									this.textPanel.addText(sb.toString(),
											Renderers.bodyFont, false, -1);
									sb.delete(0, sb.toString().length());
								}
							}
						} catch (Exception e) {
							Log.log("3: " + e);
						}
					}
				} catch (Exception e) {
					Log.log("PopupMenu text " + e.getMessage());
				}
			} else {
				// Text views only paint the panel when it exists, because a failed constructor can
				// leave it unset.
				if (this.textPanel != null) {
					this.textPanel.paint(g, (byte) 0);
				}
			}

			this.menu.paint(g);
		} catch (Exception e) {
			Log.log("ViewHelp " + e.getMessage());
		}
	}

	public final void handleKeyAction(int keyAction) {
		// Text views react only to up and down, which scroll; every other key is ignored. All
		// other screen types defer to the parent.
		if (screenType == -11 || screenType == -7) {
			if (GameCanvas.canvas.getGameAction(keyAction) == Canvas.DOWN) {
				this.textPanel.scrollDown();
			} else if (GameCanvas.canvas.getGameAction(keyAction) == Canvas.UP) {
				this.textPanel.scrollUp();
			} else
				return;
			return;
		} else
			super.handleKeyAction(keyAction);
	}

	/**
	 * Only unlocked entries at level 0 are candidates. Empty slots fill in round-robin order. Once
	 * nextSlot wraps, every slot is filled, so the replacement loop never meets a null. A candidate
	 * then replaces the slot with the lowest rank 1, when that is lower than its own. Slots still
	 * empty are passed to equip as null.
	 */
	private static void fillTopEntries(byte type, int max) {
		HelpEntry entries[] = GameState.data.getEntries(type);
		HelpEntry top[] = new HelpEntry[max];
		// For example, with max 2 and candidates ranked 5, 3, 7: 5 fills slot 0 and 3 fills slot
		// 1, so nextSlot wraps. Then 7 replaces the lowest, 3, leaving {5, 7}.
		int nextSlot = 0;
		for (short i = 0; entries != null && i < entries.length; i++) {
			if (entries[i] == null || entries[i].isUnlocked() == false
					|| entries[i].getLevel() != 0)
				continue;
			if (top[nextSlot] == null) {
				top[nextSlot] = entries[i];
			} else {
				short lowest = 0;
				for (short slot = 0; slot < max; slot++) {
					if (top[slot].getRank((byte) 1) < top[lowest].getRank((byte) 1)) {
						lowest = slot;
					}
				}
				if (top[lowest].getRank((byte) 1) < entries[i].getRank((byte) 1))
					top[lowest] = entries[i];
				continue;
			}
			nextSlot++;
			if (nextSlot >= max)
				nextSlot = 0;
		}
		for (short slot = 0; slot < max; slot++) {
			GameState.data.equip(top[slot]);
		}
	}

	public final boolean handleCommand(Event event) {
		byte code = event.getCode();
		switch (code) {
			// The six calls fill 1+1+1+1+2+4 = 10 slots, one per slot that categoryForSlot maps.
			// resetEntries then reloads the array so the list shows the new state.
			case 48:
				fillTopEntries((byte) 3, 1);
				fillTopEntries((byte) 4, 1);
				fillTopEntries((byte) 2, 1);
				fillTopEntries((byte) 5, 1);
				fillTopEntries((byte) 1, 2);
				fillTopEntries((byte) 6, 4);
				resetEntries();
				return true;
			case 74: {
				// Opens the category picker only if the selected slot's category holds an entry
				// with level 0 or below; otherwise it shows a message.
				HelpEntry[] entries = GameState.data.getEntries(categoryForSlot(selectedIndex));
				boolean found = false;
				if (entries != null) {
					for (byte i = 0; i < entries.length; i++) {
						if (entries[i] != null) {
							if (entries[i].getLevel() <= 0) {
								found = true;
								break;
							}
						}
					}
				}
				if (found == false) {
					GameCanvas.showMessage(Strings.get(74, null), Strings.get(126, null));
					return true;
				} else {
					GameCanvas.canvas.setScreen(BaseScreen.selectCategory(categoryForSlot(selectedIndex)), true);
					refreshView();
					return true;
				}
			}
			case 86: {
				// An empty slot returns false so the command is not treated as handled. After a
				// filled slot is passed to equip, entries, menu and view are refreshed in that
				// order.
				MenuItem items[] = getItems((byte) 0);
				if (items != null && items.length > selectedIndex) {
					if (items[selectedIndex] == null)
						return false;
					if (GameState.data.equip((HelpEntry) items[selectedIndex], null) == false) {
						GameCanvas.showMessage("qwer", "asdf");
					}
					resetEntries();
					refreshMenu();
					refreshView();
					return true;
				}
				return false;
			}
		}
		return super.handleCommand(event);
	}

	/**
	 * For the list, command 74 is toggled when the selected slot is empty and command 86 when it
	 * is filled; text view -7 only gets the left-check update.
	 */
	public final void refreshMenu() {
		this.menu.setLeftChecked(true, false);
		if (screenType == -7)
			return;
		else if (screenType == -5) {
			if (getSelectedItem() == null) {
				this.menu.setToggle((byte) 74, false);
			} else {
				this.menu.setToggle((byte) 86, false);
			}
		}
	}

	// maps an equipment slot index to the entry type it accepts
	public static byte categoryForSlot(byte slot) {
		// Slots 1-4 share type 6 and slots 5-6 share type 1, matching the counts passed to
		// fillTopEntries. Indexes outside 0-9 give -1.
		switch (slot) {
			case 0:
				return 3;
			case 1:
			case 2:
			case 3:
			case 4:
				return 6;
			case 5:
			case 6:
				return 1;
			case 7:
				return 4;
			case 8:
				return 2;
			case 9:
				return 5;
			default:
				return -1;
		}
	}

	protected final MenuItem[] getItems(byte group) {
		switch (screenType) {
			case -5:
				return (entries);
			default:
				return super.getItems(group);
		}
	}

	/**
	 * Only the list moves. Index stays within 0-9 and topIndexes scrolls to keep it visible. For
	 * example, with 4 visible rows and top 0, moving to 4 sets top to 4-4+1 = 1.
	 */
	protected final void moveSelection(boolean next) {
		if (screenType == -5) {
			byte index = next ? (byte) (selectedIndex + 1) : (byte) (selectedIndex - 1);
			if (index >= 0 && index < 10) {
				selectedIndex = index;
				if (topIndexes[this.currentGroup] > selectedIndex) {
					topIndexes[this.currentGroup] = selectedIndex;
				}
				if (selectedIndex - topIndexes[this.currentGroup] >= visibleRows) {
					topIndexes[this.currentGroup] = (byte) (selectedIndex - visibleRows + 1);
				}
			}
		}
	}

	/**
	 * The array is reused once created, so other holders of it see the refilled contents. Clearing
	 * textPanel makes the next paint rebuild the summary.
	 */
	private void resetEntries() {
		if (entries == null) {
			entries = new HelpEntry[10];
		} else {
			for (byte i = 0; i < entries.length; i++) {
				entries[i] = null;
			}
		}
		GameState.data.fillEntries(entries);
		this.textPanel.clear();
	}

	public final void onShow() {
		switch (screenType) {
			// Entries and menu are refreshed before the parent's onShow runs.
			case -5: {
				resetEntries();
				refreshMenu();
				super.onShow();
				return;
			}
			default:
				return;
		}
	}

	/**
	 * The resource is named by the decimal id. A missing file returns null. Each line reads "<id>
	 * <text>", and empty lines and lines starting with # or // are skipped.
	 */
	public static HelpScreen loadHelp(short id) throws IOException {
		// Text after the id keeps its leading space. A remaining line must start with a number and
		// a space, or substring or parseShort throws out of this method.
		String fileName = String.valueOf(id);
		boolean red = ItemListScreen.isSoftKey(id);
		InputStream in = Main2.midlet.getClass().getResourceAsStream("/garmelix/help/" + fileName);
		if (in == null)
			return null;
		HelpScreen instance = new HelpScreen((short) -11);
		instance.onShow();
		String rest = new String(TileMap.readAll(in));

		while (rest != null && rest.equals("") == false) {
			String line = null;
			if (rest.indexOf("\n") > 0) {
				line = rest.substring(0, rest.indexOf("\n") - 1);
				rest = rest.substring(rest.indexOf("\n") + 1);
			} else {
				line = rest;
				rest = null;
			}
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("//"))
				continue;
			short markerId;
			markerId = Short.parseShort(line.substring(0, line.indexOf(" ")));
			line = line.substring(line.indexOf(" "));
			if (markerId > 0) {
				// Each line is preceded by a 5-pixel gap. A marker line reserves at least 42
				// pixels below its start: with totalHeight 100, textY becomes 105 and the height
				// is raised to at least 147.
				instance.textPanel.totalHeight += 5;
				int textY = instance.textPanel.totalHeight;
				instance.textPanel
						.addText(line, Renderers.bodyFont, (byte) 45, false, -1);
				instance.textPanel.addMarker(markerId, (short) 1,
						(short) textY, red);
				if (instance.textPanel.totalHeight < textY + 8 + 34) {
					instance.textPanel.totalHeight = textY + 8 + 34;
				}
                continue;
			}
			instance.textPanel.totalHeight += 5;
			instance.textPanel.addText(line, Renderers.bodyFont, false, -1);
		}
		return instance;
	}

	/**
	 * Draws the full background image at (x, y), then a 50x28 cursor region offset by 1 right and
	 * 4 down.
	 */
	public static void drawCursor(Graphics g, short x, short y) {
		GameCanvas
				.drawRegion(
						g,
						TileMap.getImage(BaseScreen.HELP_BG_ID),
						0,
						0,
						TileMap.getImage(BaseScreen.HELP_BG_ID).getWidth(),
						TileMap.getImage(BaseScreen.HELP_BG_ID).getHeight(), 0,
						x, y, 0);
		GameCanvas.drawRegion(g, Icons.getCursorImage(), 0, 0, 50,
				28, 0, x + 1, y + 3 + 1, 0);
	}

	/**
	 * Uses the same background as drawCursor, then draws a 37x31 highlight region offset by 1
	 * right and 2 down.
	 */
	public static void drawHighlight(Graphics g, short x, short y) {
		GameCanvas
				.drawRegion(
						g,
						TileMap.getImage(BaseScreen.HELP_BG_ID),
						0,
						0,
						TileMap.getImage(BaseScreen.HELP_BG_ID).getWidth(),
						TileMap.getImage(BaseScreen.HELP_BG_ID).getHeight(), 0,
						x, y, 0);
		GameCanvas.drawRegion(g, HelpEntry.getHighlightImage(), 0, 0,
				37, 31, 0, x + 1, y + 1 + 1, 0);
	}

	/**
	 * Only a press on the list selects; drag and release do nothing.
	 */
	public final void pointerPressed(int x, int y) {
		if (screenType == -5) {
			this.selectAtPoint(x, y);
		}
	}

	public final void pointerDragged(int x, int y) {

	}

	public final void pointerReleased(int x, int y) {

	}
}
