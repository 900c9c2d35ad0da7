/*
 * Keeps two lists of Event entries, one per soft key, plus submenu lists, and uses each entry's
 * checked flag to decide what is shown: only checked entries appear in a side's popup, and a side
 * with exactly one checked entry shows that entry's label on the bar and, while the popup is
 * closed, returns it directly. The selection byte is the shared state: 0 means closed, -(i+1)
 * means the left list is open on position i, i+1 means the right list is open on position i, and
 * subSelection indexes the open submenu or is -1. Callers fill the lists through the constructors
 * or the add, set and toggle methods, draw with paint, and pass input to handleSoftKeys, handleKey
 * and handlePointer, which move the selection and return the chosen Event. Entries with code 49
 * own a submenu; the zero-based n-th such entry in the open list uses subItems[n].
 */
package garmelix.ui.forms.menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import garmelix.TileMap;
import garmelix.text.Strings;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.net.Log;

/** Popup menu with item lists for the left and right soft keys and one level of submenus. */
public final class Menu
{
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;
	/**
	 * Height in pixels of the bottom strip: the bar painters put their labels at half of it above
	 * the bottom edge, and handlePointer counts rows upwards from it; being a byte it cannot
	 * exceed 127.
	 */
	public static byte bottomMargin = 10;

	/**
	 * Entries for the left soft key; the order here is the position encoded in selection, and the
	 * popup lists only the checked ones, stacked upwards.
	 */
	private Vector leftItems;
	private Vector rightItems;
	/**
	 * Submenu lists, indexed by how many code-49 entries precede the parent in its list; null
	 * until the three-argument constructor or addSubItem creates it.
	 */
	private Vector[] subItems;
	/**
	 * 0 when closed, -(i+1) for position i of leftItems, i+1 for position i of rightItems; only
	 * positions up to 126 fit in the byte.
	 */
	private byte selection = 0;
	/**
	 * Position within the open submenu, or -1 while none is open; the soft key toggles and submenu
	 * confirmation reset it to -1.
	 */
	private byte subSelection = -1;

	/**
	 * Image handles from TileMap, -1 until the matching getter first loads the file; shared by
	 * every Menu instance.
	 */
	private static short menuImageId = -1;
	private static short itemImageId = -1;
	private static short selectedItemImageId = -1;

	/**
	 * Maps an entry code to the icon id given to new entries and restored by refreshIcon; codes
	 * not listed give 0, and some codes share an icon, e.g. 50 and 55 both give 1.
	 */
	public static short mapCodeToIcon(byte code)
	{
		switch (code)
		{
			case -2:
				return 62;
			case 1:
				return 69;
			case 2:
				return 70;
			case 4:
				return 71;
			case 5:
				return 47;
			case 8:
				return 94;
			case 47:
				return 203;
			case 48:
				return 175;
			case 49:
				return 207;
			case 50:
				return 1;
			case 51:
				return 72;
			case 52:
				return 73;
			case 53:
				return 74;
			case 54:
				return 76;
			case 55:
				return 1;
			case 56:
				return 106;
			case 57:
				return 77;
			case 58:
				return 63;
			case 59:
				return 79;
			case 60:
				return 81;
			case 61:
				return 82;
			case 62:
				return 83;
			case 63:
				return 39;
			case 64:
				return 85;
			case 65:
				return 86;
			case 66:
				return 71;
			case 67:
				return 54;
			case 68:
				return 87;
			case 69:
				return 88;
			case 70:
				return 64;
			case 71:
				return 84;
			case 72:
				return 65;
			case 73:
				return 89;
			case 74:
				return 90;
			case 75:
				return 74;
			case 76:
				return 100;
			case 77:
				return 130;
			case 78:
				return 131;
			case 79:
				return 68;
			case 81:
				return 7;
			case 83:
				return 92;
			case 84:
				return 8;
			case 85:
				return 93;
			case 86:
				return 91;
			case 87:
				return 95;
			case 88:
				return 52;
			case 89:
				return 98;
			case 90:
				return 53;
			case 93:
				return 68;
			case 94:
				return 38;
			case 95:
				return 118;
			case 96:
				return 106;
			case 97:
				return 81;
			case 98:
				return 77;
			case 99:
				return 74;
			case 100:
				return 172;
			case 101:
				return 179;
			case 102:
				return 181;
			default:
				return 0;
		}
	}

	/**
	 * Loads menu.png only on the first call; later calls reuse the stored handle, which matters
	 * because paint calls this many times per frame.
	 */
	private static Image getMenuImage()
	{
		if (Menu.menuImageId == -1)
		{
			Menu.menuImageId = TileMap.loadImage("menu.png");
		}
		return TileMap.getImage(Menu.menuImageId);
	}

	private static Image getItemImage()
	{
		if (Menu.itemImageId == -1)
		{
			Menu.itemImageId = TileMap.loadImage("popupMenuItem.png");
		}
		return TileMap.getImage(Menu.itemImageId);
	}

	private static Image getSelectedItemImage()
	{
		if (Menu.selectedItemImageId == -1)
		{
			Menu.selectedItemImageId = TileMap.loadImage("popupMenuItemSelect.png");
		}
		return TileMap.getImage(Menu.selectedItemImageId);
	}

	/**
	 * The same width bounds the touchable area in handlePointer.
	 */
	public static int getMenuWidth()
	{
		return getMenuImage().getWidth();
	}

	/**
	 * Draws the bar image centred at the bottom edge with string 42 centred half an item width
	 * left of the screen centre and string 43 half an item width right of it, both bottomMargin/2
	 * above the bottom, e.g. 5 pixels with the default margin of 10.
	 */
	public final static void paintConfirm(javax.microedition.lcdui.Graphics g)
	{
		if (g == null)
			return;

		g.drawRegion(//
				getMenuImage(), 0, 0, getMenuImage().getWidth(), getMenuImage().getHeight(), //
				Sprite.TRANS_NONE, //
				(GameCanvas.canvas.getWidth() - getMenuImage().getWidth()) / 2, //
				GameCanvas.canvas.getHeight() - getMenuImage().getHeight(), //
				0);

		//draw received string
		Renderers.font.drawString(g, Strings.get(42, null), (GameCanvas.canvas.getWidth() / 2)
				- (getItemImage().getWidth() / 2), GameCanvas.canvas.getHeight() - (Menu.bottomMargin / 2), Graphics.HCENTER | Graphics.VCENTER);

		//draw received string
		Renderers.font.drawString(g, Strings.get(43, null), (GameCanvas.canvas.getWidth() / 2)
				+ (getItemImage().getWidth() / 2), GameCanvas.canvas.getHeight() - (Menu.bottomMargin / 2), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Same bar and position as paintConfirm, but only the left label, string 146.
	 */
	public final static void paintOkOnly(javax.microedition.lcdui.Graphics g)
	{
		if (g == null)
			return;

		g.drawRegion(//
				getMenuImage(), 0, 0, getMenuImage().getWidth(), getMenuImage().getHeight(), //
				Sprite.TRANS_NONE, //
				(GameCanvas.canvas.getWidth() - getMenuImage().getWidth()) / 2, //
				GameCanvas.canvas.getHeight() - getMenuImage().getHeight(), //
				0);

		//draw received string
		Renderers.font.drawString(g, Strings.get(146, null), (GameCanvas.canvas.getWidth() / 2)
				- (getItemImage().getWidth() / 2), GameCanvas.canvas.getHeight() - (Menu.bottomMargin / 2), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * subItems stays null until addSubItem is called.
	 */
	public Menu()
	{
		leftItems = new Vector();
		rightItems = new Vector();
	}

	/**
	 * Codes 51 and 52 are dropped here, so neither the array constructor nor addEntry creates
	 * entries for them; addItem has no such filter.
	 */
	private static void appendEntry(Vector target, byte id, short icon)
	{
		if (id == 52 || id == 51)
			return;

		if (target == null)
			return;
		target.addElement(new Event(id, icon));
	}

	/**
	 * Appends to subItems[0], creating the array and the list as needed; unlike addItem there is
	 * no duplicate check.
	 */
	public final void addSubItem(byte parentId, Event item)
	{
		if (this.subItems == null)
		{
			// We only have 1 level of subs: we assume we're dealing with the CALLS submenu,
			// and that there is always only one submenu.
			this.subItems = new Vector[1];
			this.subItems[0] = new Vector();
		}
		if (this.subItems[0] == null)
		{
			// We only have 1 level of subs: we assume we're dealing with the CALLS submenu,
			// and that there is always only one submenu.
			this.subItems[0] = new Vector();
		}
		this.subItems[0].addElement(item);
	}

	/**
	 * Skips an item the chosen list already contains; Vector.contains compares with Event.equals,
	 * so Event decides what counts as a duplicate.
	 */
	public final void addItem(boolean isLeft, Event item)
	{
		if (isLeft)
		{
			if (!this.leftItems.contains(item))
			{
				this.leftItems.addElement(item);
			}
		}
		else
		{
			if (!this.rightItems.contains(item))
			{
				this.rightItems.addElement(item);
			}
		}
	}

	/**
	 * Builds a new Event from code and icon without a duplicate check, so the same code can end up
	 * in a list twice.
	 */
	public final void addEntry(boolean isLeft, byte id, short icon)
	{
		if (isLeft)
		{
			appendEntry(this.leftItems, id, icon);
		}
		else
		{
			appendEntry(this.rightItems, id, icon);
		}
	}

	/**
	 * Builds each list from codes, giving every entry the icon from mapCodeToIcon; a null array
	 * leaves that side empty. Each row of itemCalls becomes one submenu, matched by order to the
	 * code-49 parents.
	 */
	public Menu(byte[] itemLeft, byte[] itemRight, byte[][] itemCalls)
	{
		if (itemLeft != null)
		{
			leftItems = new Vector(itemLeft.length);
			for (int i = 0; i < itemLeft.length; i++)
			{
				addEntry(true, itemLeft[i], mapCodeToIcon(itemLeft[i]));
			}
		}
		else
		{
			leftItems = new Vector();
		}

		if (itemRight != null)
		{
			rightItems = new Vector(itemRight.length);
			for (int i = 0; i < itemRight.length; i++)
			{
				addEntry(false, itemRight[i], mapCodeToIcon(itemRight[i]));
			}
		}
		else
		{
			rightItems = new Vector();
		}

		if (itemCalls != null)
		{
			subItems = new Vector[itemCalls.length];
			for (int i = 0; i < itemCalls.length; i++)
			{
				subItems[i] = new Vector();
				for (int j = 0; j < itemCalls[i].length; j++)
				{
					appendEntry(subItems[i], itemCalls[i][j], mapCodeToIcon(itemCalls[i][j]));
				}
			}
		}

		// selection keeps its initial 0, so the popup starts closed with no submenu.
		subSelection = -1;
	}

	/**
	 * Changes the icon of every entry whose code equals id, not just the first one.
	 */
	private static void setValueByCode(Vector array, byte id, short value)
	{
		if (array == null)
			return;
		for (int i = 0; i < array.size(); i++)
		{
			Event e;
			e = (Event) array.elementAt(i);
			if (e.getCode() == id)
			{
				e.setIcon(value);
			}
		}
	}

	/**
	 * Only the two top-level lists are touched; submenu entries keep their icons.
	 */
	public final void setValue(short value, byte id)
	{
		setValueByCode(this.leftItems, id, value);
		setValueByCode(this.rightItems, id, value);
	}

	/**
	 * itemId is a value built with Event.pack; the (byte) cast keeps its low eight bits for
	 * matching entry codes, while Event.iconOf reads its icon part. currentFlag is the state
	 * before the change, so passing false checks matching entries. With add set and no match, an
	 * entry is appended (never for codes 51 and 52) and then unchecked when currentFlag was true.
	 */
	private void updateToggle(Vector array, int itemId, boolean currentFlag, boolean add, boolean isSingleSelection)
	{
		// Set the checked state of all items matching "itemId" to the inverse of currentFlag
		if (array == null)
			return;

		boolean found = false;
		for (int i = 0; i < array.size(); i++)
		{
			Event itemToUpdate;
			itemToUpdate = (Event) array.elementAt(i);
			if (itemToUpdate.getCode() == (byte) itemId)
			{
				// Take over the icon packed in itemId when it differs
				if (Event.iconOf(itemToUpdate.packedId) != Event.iconOf(itemId)
						&& isSingleSelection)
				{
					// Only setIds passes isSingleSelection as true, so only ids given there can
					// change an entry's icon.
					itemToUpdate.setIcon(Event.iconOf(itemId));
				}

				// The scan goes on, so every entry with this code is updated.
				found = true;
				itemToUpdate.setChecked(!currentFlag);
			}
		}
		if (!found && add)
		{
			// Add it and set flag
			if ((byte) itemId != 52
					&& (byte) itemId != 51
					&& array != null)
			{
				array.addElement(new Event(itemId));
			}

			// When the flag was set, the added entry is left unchecked.
			if (currentFlag && (byte) itemId != 52 && (byte) itemId != 51)
			{
				// The element just appended is last, since this guard repeats the code test of the
				// append above and array was checked for null at the top.
				Event itemToUpdate = (Event) array.elementAt(array.size() - 1);
				itemToUpdate.setChecked(false);
			}

		}
	}

	/**
	 * Always acts on code 100 in the right list, with its icon from mapCodeToIcon; that entry's
	 * checked flag becomes !state and it is never added.
	 */
	public final void selectItem(byte id, boolean state, boolean starting)
	{
		int menuId = Event.pack(mapCodeToIcon((byte) 100), (byte) 100);
		updateToggle(this.rightItems, menuId, state, false, false);
	}

	/**
	 * isOn is the current state, so matching entries end up checked when isOn is false. The left
	 * list gets a new entry if the code is missing; the right list is only updated.
	 */
	public final void setToggle(byte id, boolean isOn)
	{
		int menuId = Event.pack(mapCodeToIcon(id), id);

		updateToggle(this.leftItems, menuId, isOn, true, false);
		updateToggle(this.rightItems, menuId, isOn, false, false);
	}

	/**
	 * paint and handleSoftKeys use this count to choose between a direct single entry and a list.
	 */
	private static int countChecked(Vector array)
	{
		if (array == null)
			return 0;

		int count = 0;
		for (int i = 0; i < array.size(); i++)
		{
			Event item;
			item = (Event) array.elementAt(i);
			if (item.isChecked())
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the position of the index-th (zero-based) checked entry at or after startAt, or -1
	 * when there are fewer. Example: checked entries at 1, 3 and 4 with startAt 0 and index 1 give
	 * 3; startAt 2 and index 0 also give 3.
	 */
	private static int indexOfChecked(int startAt, Vector array, int index)
	{
		if (array == null)
			return -1;
		if (array.size() <= startAt)
			return -1;
		int count = 0;
		for (int i = startAt; i < array.size(); i++)
		{
			Event item;
			item = (Event) array.elementAt(i);
			if (item.isChecked())
			{
				if (count == index)
				{
					return i;
				}
				else
				{
					count++;
				}
			}
		}
		return -1;
	}

	/**
	 * Draws the bar, then each side's label: with two or more checked entries a fixed string (146
	 * while that side is open, 72 or 73 otherwise), with one the entry's own label, with none
	 * nothing. When a side is open its checked entries are drawn above the bar and, for a
	 * highlighted code-49 entry, its submenu beside them.
	 */
	public final void paint(javax.microedition.lcdui.Graphics g)
	{
		if (g == null)
			return;

		try
		{
			// Paint menu bg
			g.drawRegion(//
					getMenuImage(), 0, 0, getMenuImage().getWidth(), getMenuImage().getHeight(), //
					Sprite.TRANS_NONE, //
					(GameCanvas.canvas.getWidth() - getMenuImage().getWidth()) / 2, //
					GameCanvas.canvas.getHeight() - getMenuImage().getHeight(), //
					0);

			int checkedLeft = countChecked(this.leftItems);
			if (checkedLeft > 0)
			{
				if (checkedLeft > 1)
				{
					if (isLeftOpen())
					{
						Renderers.font.drawString(g, Strings.get(146, null), (GameCanvas.canvas.getWidth() / 2)
								- (getItemImage().getWidth() / 2),
								GameCanvas.canvas.getHeight() - (getItemImage().getHeight() / 2),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					else
					{
						Renderers.font.drawString(g, Strings.get(72, null), (GameCanvas.canvas.getWidth() / 2)
								- (getItemImage().getWidth() / 2),
								GameCanvas.canvas.getHeight() - (getItemImage().getHeight() / 2),
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else
				{
					// With exactly one checked entry, indexOfChecked cannot return -1 here.
					Event single = (Event) this.leftItems.elementAt(indexOfChecked(0, this.leftItems, 0));
					Renderers.font.drawString(g,//
							single.getLabel(),//
							(GameCanvas.canvas.getWidth() / 2) - (getItemImage().getWidth() / 2),//
							GameCanvas.canvas.getHeight() - (getItemImage().getHeight() / 2),//
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			int checkedRight = countChecked(this.rightItems);
			if (checkedRight > 0)
			{
				if (checkedRight > 1)
				{
					if (isRightOpen())
					{
						Renderers.font.drawString(g, Strings.get(146, null), (GameCanvas.canvas.getWidth() / 2)
								+ (getItemImage().getWidth() / 2),
								GameCanvas.canvas.getHeight() - (getItemImage().getHeight() / 2),
								Graphics.HCENTER | Graphics.VCENTER);
					}
					else
					{
						Renderers.font.drawString(g, Strings.get(73, null), (GameCanvas.canvas.getWidth() / 2)
								+ (getItemImage().getWidth() / 2),
								GameCanvas.canvas.getHeight() - (getItemImage().getHeight() / 2),
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else
				{
					Event single = (Event) this.rightItems.elementAt(indexOfChecked(0, this.rightItems, 0));
					Renderers.font.drawString(g,//
							single.getLabel(),//
							(GameCanvas.canvas.getWidth() / 2) + (getItemImage().getWidth() / 2),//
							GameCanvas.canvas.getHeight() - (getItemImage().getHeight() / 2),//
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Paint items
			if (this.selection == 0)
				return;

			// The sign of selection picks the side that is open.
			boolean isLeft;
			isLeft = (this.selection < 0);

			Vector array;
			short selectedX;

			if (g == null)
			{
				return;
			}
			else
			{
				// The right column starts at the screen centre and the left one an item width left
				// of it, so the two columns meet at the centre.
				selectedX = (short) (GameCanvas.canvas.getWidth() / 2);
				array = this.rightItems;
				if (isLeft)
				{
					selectedX = (short) ((GameCanvas.canvas.getWidth() / 2) - (getItemImage().getWidth()));
					array = this.leftItems;
				}
			}

			if (array != null)
			{
				int selectedItemYpos = 0;

				// Starting y of the lowest row, e.g. 320 - 30 - 20 = 270 for a 320-pixel screen,
				// 30-pixel bar and 20-pixel items.
				short y = (short) (GameCanvas.canvas.getHeight() - getMenuImage().getHeight() - getItemImage().getHeight());
				Event item;

				// Items are stacked upwards from above the menu bar
				for (int i = indexOfChecked(0, array, 0); i >= 0; i = indexOfChecked(i + 1, array, 0))
				{

					// i runs over positions of checked entries only, so unchecked entries take no
					// row but still count in the position stored in selection.
					item = (Event) array.elementAt(i);
					g.drawRegion(//
							getItemImage(), 0, 0, getItemImage().getWidth(), getItemImage().getHeight(), //
							Sprite.TRANS_NONE, //
							selectedX, y, 0);

					// selection stores position + 1, so |selection| - 1 is the highlighted
					// position.
					if ((Math.abs((this.selection)) - 1) == i)
					{
						g.drawRegion(//
								getSelectedItemImage(), 0, 0, getSelectedItemImage().getWidth(), getSelectedItemImage().getHeight(), //
								Sprite.TRANS_NONE, //
								selectedX + (getItemImage().getWidth() / 2),//
								y + getItemImage().getHeight() / 2,//
								Graphics.HCENTER | Graphics.VCENTER);
						// Kept so the submenu can be placed relative to the highlighted row.
						selectedItemYpos = y;
					}

					// Disabled entries are still drawn, in the disabled font, so rows keep their
					// places.
					if (!isEnabled(item))
						Renderers.disabledFont.drawString(g, //
								item.getLabel(),//
								selectedX + (getItemImage().getWidth() / 2),//
								y + getItemImage().getHeight() / 2 - 1,//
								Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
					else
						Renderers.font.drawString(g, //
								item.getLabel(),//
								selectedX + (getItemImage().getWidth() / 2),//
								y + getItemImage().getHeight() / 2 - 1,//
								Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);

					y -= getItemImage().getHeight();
				}

				Event parent = null;
				if (Math.abs(this.selection) >= 1)
				{
					// The entry under the highlight; only code 49 owns a submenu.
					parent = (Event) array.elementAt(Math.abs(this.selection) - 1);
				}
				if (parent != null && parent.getCode() == 49 && this.subItems != null)
				{
					// countSubmenusBefore counts code-49 entries up to and including the
					// highlighted one, which gives this entry's submenu index.
					byte callIndex = countSubmenusBefore((byte) Math.abs(this.selection));
					if (callIndex >= 0)
					{
						Vector calls = this.subItems[callIndex];
						if (calls != null && calls.size() > 0)
						{
							short callSelectedX;
							short callSelectedY;

							if (isLeft)
							{
								// The submenu opens towards the screen centre: right of the left
								// column, left of the right column, matching the keys that open it
								// in handleKey.
								callSelectedX = (short) (selectedX + getItemImage().getWidth());
							}
							else
							{
								callSelectedX = (short) (selectedX - getItemImage().getWidth());
							}

							// If the rows would pass the top of the bar, the submenu starts twice
							// the bar height above the bottom. Example with height 320, bar 30,
							// item 20 and 3 entries: a row at 250 gives 310 > 290, so it starts at
							// 260; a row at 200 gives 260, so it starts at 220.
							if (selectedItemYpos + (getItemImage().getHeight() * calls.size()) > (GameCanvas.canvas.getHeight() - getMenuImage().getHeight()))
							{
								callSelectedY = (short) (GameCanvas.canvas.getHeight() - (getMenuImage().getHeight() << 1));
							}
							else
							{
								callSelectedY = (short) (selectedItemYpos + getItemImage().getHeight());
							}

							for (byte i = 0; i < calls.size(); i++)
							{
								g.drawRegion(//
										getItemImage(), 0, 0, getItemImage().getWidth(), getItemImage().getHeight(), //
										Sprite.TRANS_NONE, //
										callSelectedX, callSelectedY, 0);

								if (i == this.subSelection)
								{

									g.drawRegion(//
											getSelectedItemImage(), 0, 0, getSelectedItemImage().getWidth(), getSelectedItemImage().getHeight(), //
											Sprite.TRANS_NONE, //
											callSelectedX + (getItemImage().getWidth() / 2),//
											callSelectedY + getItemImage().getHeight() / 2,//
											Graphics.HCENTER | Graphics.VCENTER);
								}

								Event call = (Event) calls.elementAt(i);
								if (!isEnabled(call))
									Renderers.disabledFont.drawString(g, //
											call.getLabel(),//
											callSelectedX + (getItemImage().getWidth() / 2),//
											callSelectedY + getItemImage().getHeight() / 2 - 1,//
											Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
								else
									Renderers.font.drawString(g, //
											call.getLabel(),//
											callSelectedX + (getItemImage().getWidth() / 2),//
											callSelectedY + getItemImage().getHeight() / 2 - 1,//
											Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);

								// Submenu rows also stack upwards, so higher subSelection values
								// sit higher, as in the main list.
								callSelectedY -= getItemImage().getHeight();
							}
						}
					}
				}
			}
			else
			{
				// With no list for the chosen side the popup is closed.
				this.selection = 0;
				return;
			}
		}
		catch (Exception e)
		{
			// Any exception while painting, such as an index of -1 reaching elementAt, is logged
			// with a PopupMenu prefix instead of reaching the caller, and the rest of that frame
			// is not drawn.
			Log.log("PopupMenu " + e.getMessage());
		}
	}

	/**
	 * Gives the zero-based submenu index for the entry at position limit-1 by counting code-49
	 * entries before limit in the open list. For example, code 49 at positions 1 and 3 with limit 4
	 * gives 1.
	 */
	private byte countSubmenusBefore(byte limit)
	{
		if (limit < 0)
			return -1;
		// Return the index of the submenu belonging to the items before 'limit' of the open list.
		// If no submenus are found until limit, -1 is returned.
		if (rightItems == null)
			return -1;

		byte callIndex = -1;

		for (byte i = 0; i < limit; i++)
		{
			// The list follows the sign of selection, so the result belongs to whichever side is
			// open.
			Event item = (Event) (this.selection < 0 ? this.leftItems : this.rightItems).elementAt(i);
			if (item.getCode() == 49)
			{
				callIndex++;
			}
		}
		return callIndex;
	}

	/**
	 * The tested bit is bit 30 of packedId, the value 0x40000000.
	 */
	private static boolean isEnabled(Event item)
	{
		// Flag 0x40 in the top byte of the packed id
		return ((((item.packedId >> 24) & 0x40) == 64));
	}

	/**
	 * UP and DOWN move within the open list, skipping entries that are disabled or unchecked, or
	 * within the open submenu, skipping disabled ones; LEFT and RIGHT open or close a submenu. A
	 * key with no valid target leaves the selection unchanged.
	 */
	public final void handleKey(int keyCode)
	{
		if (keyCode == Canvas.UP && hasSelection())
		{
			if (this.selection == 0)
				return;

			Vector array = (this.selection < 0 ? this.leftItems : this.rightItems);

			if (this.subSelection < 0)
			{
				boolean success = false;
				byte currentSelection = (byte) Math.abs(this.selection);
				byte current = (byte) (currentSelection - 1);
				// UP goes to higher positions because rows stack upwards. For the left list the
				// value moves away from zero: from -2 (position 1) to a checked, enabled entry at
				// position 3, step is 2 and selection becomes -4.
				byte step;
				// Look for the next selectable checked item after the current one
				for (step = 1; current + step < array.size(); step++)
				{
					Event event;
					event = (Event) array.elementAt(current + step);
					if (isEnabled(event))
					{
						if (event.isChecked())
						{
							success = true;
							break;
						}
					}
				}
				if (success)
				{
					if (this.selection < 0)
					{
						this.selection -= step;
					}
					else
					{
						this.selection += step;
					}
				}
			}
			else
			{
				// Inside a submenu UP moves to the next enabled entry after subSelection; with
				// none left, subSelection stays.
				byte next = findEnabledIndex((byte) (this.subSelection + 1), countSubmenusBefore((byte) Math.abs(this.selection)));
				if (next != -1)
				{
					this.subSelection = next;
				}
			}
		}

		if (keyCode == Canvas.DOWN && hasSelection())
		{
			if (this.selection == 0)
				return;

			Vector array = (this.selection < 0 ? this.leftItems : this.rightItems);
			if (this.subSelection < 0)
			{
				boolean success = false;
				byte currentSelection = (byte) Math.abs(this.selection);
				byte current = (byte) (currentSelection - 1);
				// Mirror of UP towards lower positions; at position 0 the loop does not run and
				// nothing changes.
				byte step;
				// Look for the previous selectable checked item before the current one
				for (step = 1; current - step >= 0; step++)
				{
					Event event;
					event = (Event) array.elementAt(current - step);
					if (isEnabled(event))
					{
						if (event.isChecked())
						{
							success = true;
							break;
						}
					}

				}
				if (success)
				{
					if (this.selection < 0)
					{
						this.selection += step;
					}
					else
					{
						this.selection -= step;
					}
				}
			}
			else
			{
				// Scans backwards from the entry below subSelection for an enabled one; at
				// subSelection 0 the start is -1, so nothing changes.
				byte submenuIndex = (byte) (this.subSelection - 1);
				byte callsIndex = countSubmenusBefore((byte) Math.abs(this.selection));
				byte newIndex = -1;
				Vector calls;
				if (this.subItems != null && (calls = this.subItems[callsIndex]) != null)
				{
					for (; submenuIndex >= 0; submenuIndex--)
					{
						Event call = itemAt(calls, submenuIndex);
						if (!isEnabled(call))
						{
							continue;
						}
						newIndex = submenuIndex;
						break;
					}
				}

				if (newIndex != -1)
				{
					this.subSelection = newIndex;
				}
			}
		}

		if ((keyCode == Canvas.RIGHT || keyCode == Canvas.LEFT) && hasSelection())
		{
			if (this.subSelection < 0)
			{
				// Open the selected entry's submenu towards the middle of the screen
				if (((this.selection > 0 && keyCode == Canvas.LEFT) ||
						(this.selection < 0 && keyCode == Canvas.RIGHT))
						&& itemAt(this.selection < 0 ? this.leftItems : this.rightItems, Math.abs(this.selection) - 1).getCode() == 49)
				{
					// findEnabledIndex gives -1 when no submenu entry is enabled, which leaves the
					// submenu closed.
					this.subSelection = findEnabledIndex((byte) 0, countSubmenusBefore((byte) Math.abs(this.selection)));
					return;
				}
			}
			else
			{
				// With a submenu open, either LEFT or RIGHT closes it and returns to the parent
				// entry.
				this.subSelection = -1;
				return;
			}
		}
	}

	private static Event itemAt(Vector array, int i)
	{
		return (Event) array.elementAt(i);
	}

	/**
	 * The right soft key drives rightItems, and the left soft key or centre drives leftItems. If
	 * that side has exactly one checked entry and the menu is closed, the press returns that entry
	 * directly instead of opening a list.
	 */
	public final Event handleSoftKeys(boolean leftSoftKeyPressed, boolean rightSoftKeyPressed, boolean centerPressed)
	{
		// The right soft key is tested first, so it wins when several flags are set.
		if (rightSoftKeyPressed)
		{
			if (countChecked((this.rightItems)) == 1 && this.selection == 0)
			{
				return itemAt(this.rightItems, indexOfChecked(0, this.rightItems, 0));
			}
			else
			{
				// Toggles the right list: closes it if open, otherwise opens it at position 0
				// (selection 1), also when the left list was open.
				this.subSelection = -1;
				if (this.selection > 0)
				{
					this.selection = 0;
				}
				else
				{
					this.selection = 1;
				}
				return null;
			}
		}
		else if ((leftSoftKeyPressed || centerPressed) && countChecked(this.leftItems) == 1 && this.selection == 0)
		{
			return itemAt(this.leftItems, indexOfChecked(0, this.leftItems, 0));
		}
		else if (leftSoftKeyPressed || (centerPressed && !hasSelection()))
		{
			this.subSelection = -1;
			// Closes the left list if open; otherwise opens it on its first checked entry, e.g.
			// first checked at position 2 gives selection -3, while no checked entry gives -(-1) -
			// 1 = 0 and the popup stays closed.
			if (this.selection < 0)
			{
				selection = 0;
			}
			else
			{
				// Select first checked item on left
				selection = (byte) (-indexOfChecked(0, this.leftItems, 0) - 1);
			}
			return null;
		}
		else if (this.subSelection >= 0 && selection != 0 && centerPressed)
		{
			// Centre inside a submenu returns that submenu's entry and closes both the submenu and
			// the popup.
			byte callIndex = countSubmenusBefore((byte) Math.abs(selection));
			byte submenuIndex = this.subSelection;
			this.subSelection = -1;
			selection = 0;
			return itemAt(this.subItems[callIndex], submenuIndex);
		}
		else if (this.subSelection < 0 && selection != 0 && centerPressed)
		{
			Event item = null;
			if (selection < 0)
			{
				item = itemAt(this.leftItems, Math.abs(selection) - 1);
			}
			else
			{
				item = itemAt(this.rightItems, Math.abs(selection) - 1);
			}

			// A code-49 entry keeps the popup open so its submenu can be entered with LEFT or
			// RIGHT; any other entry closes it.
			if (item.getCode() != 49)
			{
				selection = 0;
			}
			return item;
		}

		return null;
	}

	public final boolean hasSelection()
	{
		return (selection != 0);
	}

	private boolean isLeftOpen()
	{
		return (selection < 0);
	}

	private boolean isRightOpen()
	{
		return (selection > 0);
	}

	/**
	 * Changes every entry with this code in one list; disableCode and enableCode call it for the
	 * two top-level lists only, so submenu entries keep their state.
	 */
	private void setFlag(Vector array, byte id, boolean enabled)
	{
		if (array == null)
			return;

		for (int i = 0; i < array.size(); i++)
		{
			Event item;
			item = itemAt(array, i);
			if (item.getCode() == id)
			{
				item.setEnabled(enabled);
			}
		}
	}

	public final void disableCode(byte code)
	{
		setFlag(this.leftItems, code, false);
		setFlag(this.rightItems, code, false);
	}

	public final void enableCode(byte code)
	{
		setFlag(this.leftItems, code, true);
		setFlag(this.rightItems, code, true);
	}

	/**
	 * Every left entry gets the flag state, which decides what the left label and popup show.
	 */
	public final void setLeftChecked(boolean isChecked, boolean state)
	{
		if (this.leftItems == null)
			return;
		for (int i = 0; i < this.leftItems.size(); i++)
		{
			itemAt(this.leftItems, i).setChecked(state);
		}
	}

	private void refreshIcon(Vector array, byte code)
	{
		if (array == null)
			return;

		for (int i = 0; i < array.size(); i++)
		{
			Event item;
			item = itemAt(array, i);
			if (item.getCode() == code)
			{
				item.setIcon(mapCodeToIcon(code));
			}
		}
	}

	/**
	 * Puts back the default icon of code 81 in both lists, undoing icon changes made by setValue
	 * or setIds.
	 */
	public final void resetCodes(byte itemCancel)
	{
		refreshIcon(this.leftItems, (byte) 81);
		refreshIcon(this.rightItems, (byte) 81);
	}

	/**
	 * Same as setCodesFull with clear and leaveChecked false: each code is checked in the left
	 * list, added if missing, and the right list is left alone.
	 */
	public final void setCodes(byte[] codes, boolean isMember)
	{
		setCodesFull(codes, false, true, false);
	}

	/**
	 * clear is passed as updateToggle's current flag, so false checks the entries and true
	 * unchecks them; each code is packed with its icon from mapCodeToIcon. The right list is
	 * changed, and may receive new entries, only when leaveChecked is set.
	 */
	public final void setCodesFull(byte[] codes, boolean clear, boolean updateBoth, boolean leaveChecked)
	{
		if (codes == null || codes.length == 0)
			return; // Leave all unselected

		for (byte i = 0; i < codes.length; i++)
		{
			updateToggle(this.leftItems, Event.pack(mapCodeToIcon(codes[i]), codes[i]), clear, true, false);
			if (leaveChecked)
			{
				updateToggle(this.rightItems, Event.pack(mapCodeToIcon(codes[i]), codes[i]), clear, true, false);
			}
		}
	}

	/**
	 * Each id is already packed, so matching left entries take over its icon as well as being
	 * checked; missing ones are added.
	 */
	public final void setIds(int[] ids, boolean clear)
	{
		if (ids == null || ids.length == 0)
			return; // Leave all unselected

		for (byte i = 0; i < ids.length; i++)
		{
			updateToggle(this.leftItems, ids[i], false, true, true);
		}
	}

	/**
	 * First enabled entry at or after offset in submenu callIndex, or -1.
	 */
	private byte findEnabledIndex(byte offset, byte callIndex)
	{
		if (this.subItems == null)
			return -1;
		Vector calls = this.subItems[callIndex];
		if (calls == null)
			return -1;

		for (byte i = offset; i < calls.size(); i++)
		{
			Event call = itemAt(calls, i);
			if (isEnabled(call))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * The bar is split at the screen centre into a left and a right half; a tap counts only on the
	 * half whose list is open, and only between countChecked times the item height from the top
	 * and bottomMargin above the bottom. Otherwise false is returned and the selection is
	 * untouched.
	 */
	public final boolean handlePointer(int x, int y)
	{
		boolean left = (x >= (GameCanvas.canvas.getWidth() - getMenuImage().getWidth()) / 2 && x <= GameCanvas.canvas.getWidth() / 2);
		boolean bottomLeft = (y <= GameCanvas.canvas.getHeight() - bottomMargin && y >= countChecked(this.leftItems) * getItemImage().getHeight());
		boolean tapLeft = left & bottomLeft;
		boolean clickLeft = tapLeft & isLeftOpen();
		boolean right = (x >= GameCanvas.canvas.getWidth() / 2 && x <= (GameCanvas.canvas.getWidth() + getMenuImage().getWidth()) / 2);
		boolean bottomRight = (y <= GameCanvas.canvas.getHeight() - bottomMargin && y >= countChecked(this.rightItems) * getItemImage().getHeight());
		boolean tapRight = right & bottomRight;
		boolean clickRight = tapRight & isRightOpen();

		if (clickLeft || clickRight)
		{
			// Rows count upwards from bottomMargin above the bottom. Example: height 320, margin
			// 10, item height 20 and y 265 give (320 - 10 - 265) / 20 = 2, the third checked
			// entry; with no such entry indexOfChecked gives -1 and selection becomes 0, closing
			// the popup.
			int clickedItemIndex = (GameCanvas.canvas.getHeight() - bottomMargin - y)
					/ getItemImage().getHeight();
			this.subSelection = -1;

			if (isLeftOpen())
			{
				selection = (byte) (-indexOfChecked(0, this.leftItems, clickedItemIndex) - 1);
			}
			else if (isRightOpen())
			{
				selection = (byte) (indexOfChecked(0, this.rightItems, clickedItemIndex) + 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Empties both lists and closes the popup; submenus and subSelection are left as they are.
	 */
	public final void clear()
	{
		if (this.leftItems != null)
		{
			this.leftItems.removeAllElements();
		}
		if (this.rightItems != null)
		{
			this.rightItems.removeAllElements();
		}
		this.selection = 0;
	}
}
