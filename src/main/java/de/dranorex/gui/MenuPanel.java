/*
 * Shows a pop-up menu of Widgets over an ItemScreen, using its own item list and a selected index
 * marked by making only the selected item focusable. layoutItems sizes the menu from the items,
 * plus reservedHeight and padding, and stretches every item to the widest one or to the screen
 * width. Sub menus are further MenuPanels stored by the tab order of the item that opens them.
 * While one is active, keys, taps and painting pass through to it. FIRE or the middle soft key on
 * a plain item closes the menu and reports the item to the ComponentFocusListener; LEFT or the
 * right soft key only close it.
 */
package de.dranorex.gui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import de.dranorex.event.ComponentFocusListener;
import de.ixmevo.ItemScreen;
import de.ixmevo.misc.AppState;

/*
 * A menu drawn over an ItemScreen. Items may open sub menus, which are looked up
 * by the tab order of the item.
 */

public final class MenuPanel extends ItemPanel {
	/**
	 * Inner size without padding, set by layoutItems; contentHeight includes reservedHeight.
	 */
	private int contentWidth;
	private int contentHeight;

	private ItemScreen screen = null;
	/**
	 * The list this class lays out, paints and navigates; ItemPanel's own child list is not filled
	 * by this class, so super.paint draws only the background and border.
	 */
	private Vector items = null;
	/**
	 * Items taken out by hideItem, kept so removeItem can still drop them; set back to null once
	 * empty.
	 */
	private Vector hiddenItems = null;
	private ComponentFocusListener listener = null;
	/**
	 * Item hit by the previous tap, used to tell a second tap on the same item from a first one.
	 */
	private Widget focusedItem = null;

	/**
	 * Chooses how paint places the menu; values 0 to 4 are handled there, any other value uses the
	 * caller's x and y.
	 */
	private int alignment = 0;
	private int padding = 2;

	private boolean active = false;
	private int selectedIndex = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Added to contentHeight by layoutItems and kept free at the bottom of the screen by
	 * positionSubMenu.
	 */
	private int reservedHeight = 0;

    /**
     * Sub menu opened from the selected item; while it is active it gets every key and tap and is
     * painted last.
     */
    private MenuPanel subMenu = null;
    /**
     * Sub menus keyed by the Integer tab order of their parent item.
     */
    private Hashtable subMenus = new Hashtable(0);

	private boolean fullWidth = false;
	private boolean embedded = false;


	// -----------------------------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	// -----------------------------------------------------------------------------------------------------------------

	private MenuPanel(Widget[] items, ItemScreen screen) {
        // Width and height 0 keep ItemPanel's auto sizing off, since layoutItems sets the size.
        // screen is still null while setItems lays out, which works only because fullWidth is
        // false at that point.
        super(0, 0, -1);
		this.setItems(items);
		this.screen = screen;
	}

	public MenuPanel(Vector vItems, ItemScreen screen) {
		super(0, 0, -1);
		// The caller's Vector is kept as the item list, so later changes to it show up in the
		// menu.
		this.setItemList(vItems);
		this.screen = screen;
	}


	// -----------------------------------------------------------------------------------------------------------------
	// UI RELATED
	// -----------------------------------------------------------------------------------------------------------------

    private void relayout() {
        this.layoutItems();
		// Every change to the items resets the selection to the first one.
		this.selectIndex(0);
    }

	private void layoutItems() {
		// Example: items of height 16 and 16, widths 50 and 70, reservedHeight 0 and padding 2
		// give content 70 by 32 and a panel 74 by 36.
		if (this.items == null) {
			return;
		}
		this.contentWidth = 0;
		this.contentHeight = this.reservedHeight;

		for (int i=0; i<this.items.size(); i++) {
			this.contentHeight += ((Widget) this.items.elementAt(i)).getHeight();
			if (((Widget) this.items.elementAt(i)).getWidth() > this.contentWidth) {
				this.contentWidth = ((Widget) this.items.elementAt(i)).getWidth();
			}
		}

		if (this.fullWidth) {
			// With fullWidth on, a 240-wide screen with offsetX 10 and padding 2 gives content 240
			// - 20 - 4 = 216.
			this.contentWidth = this.screen.getWidth() - this.offsetX * 2 - this.padding * 2;
		}

		// Normalize all menu items
		for (int i=0; i<this.items.size(); i++) {
			((Widget) this.items.elementAt(i)).setWidth(this.contentWidth);
		}

		this.setWidth(this.contentWidth + this.padding * 2);
		this.setHeight(this.contentHeight + this.padding * 2);
	}

	public final void rescale(int fromWidth, int fromHeight, int toWidth, int toHeight) {
		// The items themselves are not rescaled; each sub menu is rescaled and then right-aligned
		// to this menu, for example a width of 120 and a sub menu of 80 give offsetX 40.
		this.layoutItems();
		if (this.items != null && this.items.size() > 0) {
			for (int i=0; i<this.items.size(); i++) {
				Widget itm;
				if ((itm = (Widget) this.items.elementAt(i)) != null) {
					MenuPanel subMnu;
					if ((subMnu = this.getSubMenu(itm.getTabOrder())) != null) {
						subMnu.rescale(fromWidth, fromHeight, toWidth, toHeight);
						subMnu.setOffsetX(this.getWidth() - subMnu.getWidth());
					}
				}
			}
		}
	}

	public final void paint(ScrollableCanvas canvas, Graphics g, int x, int y, boolean hasFocus) {
		int offX = x;
		int offY = y;

		// Cases 0 and 4 use the stored offsets; 1, 2 and 3 pin the menu to the right edge, the
		// bottom edge, or both, of the canvas.
		switch(this.alignment) {
			case 0:
				offX = this.offsetX;
				offY = this.offsetY;
				break;
			case 1:
				offX = canvas.getWidth() - this.getWidth();
				offY = offsetY;
				break;
			case 2:
				offX = this.offsetX;
				offY = canvas.getHeight() - this.getHeight();
				break;
			case 3:
				offX = canvas.getWidth() - this.getWidth();
				offY = canvas.getHeight() - this.getHeight();
				break;
			case 4:
				offX = this.offsetX;
				offY = this.offsetY;
				break;
		}

		super.paint(canvas, g, offX, offY, hasFocus);

		x = offX + this.padding;
		y = offY + this.padding;

		Widget itm = null;
		if (this.items != null) {
			for (int i=0; i<items.size(); i++) {
				itm = (Widget) items.elementAt(i);
				// Each item is drawn as focused only if it is focusable, which updateSelection and
				// selectIndex allow for the selected item alone.
				itm.paint(canvas, g, x, y, itm.isFocusable());
				// Moves the item's sub menu, if any, to this item's current y on every paint, so
				// it opens level with its item.
				this.positionSubMenu(itm.getTabOrder(), y);
				y += itm.getHeight();
			}
		}

		if (subMenu != null && subMenu.isActive()) {
			// The sub menu has alignment 4, so it is drawn at its own offsets and the 0, 0 passed
			// here is not used.
			subMenu.paint(canvas, g, 0, 0, false);
		}
	}

	public final void setAlignment(int align) {
		this.alignment = align;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return this.active;
	}


	// -----------------------------------------------------------------------------------------------------------------
	// IO RELATED
	// -----------------------------------------------------------------------------------------------------------------

	public final void keyPressed(int keyCode) {
        if (this.subMenu != null && this.subMenu.isActive()) {
            subMenu.keyPressed(keyCode);
            return;
        }

		// getGameAction throws IllegalArgumentException for a key code without a mapping; any
		// Throwable leaves gameAction at 0, so only the soft key checks below can match.
		int gameAction = 0; try { gameAction = this.screen.getGameAction(keyCode); } catch (Throwable t) {}

		if (gameAction == Canvas.DOWN) {
			// Selection wraps: with 3 items, DOWN from index 2 goes to 0, and UP from 0 goes to 2.
			this.selectedIndex++;
			if (this.selectedIndex == this.items.size()) {
				this.selectedIndex = 0;
			}
			this.updateSelection();
		}

		if (gameAction == Canvas.UP) {
			this.selectedIndex--;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.items.size() - 1;
			}
			this.updateSelection();
		}

		// RIGHT only opens sub menus; FIRE and the middle soft key also choose a plain item.
		if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT || keyCode == AppState.middleSoftKey) {
            int tabOrder = this.getSelectedItem().getTabOrder();
			if (this.subMenus.get(new Integer(tabOrder)) != null) {
				this.subMenu = this.getSubMenu(tabOrder);
				this.subMenu.setActive(true);
				this.subMenu.repaintArea();
				this.screen.refresh();
			} else {
				if (this.subMenu != null) {
					this.subMenu.setActive(false);
				}
				this.subMenu = null;
				// RIGHT on an item without a sub menu closes any open sub menu but keeps this menu
				// open.
				if (gameAction == Canvas.FIRE || keyCode == AppState.middleSoftKey) {
					this.deactivate();
					this.screen.restoreSoftKeyTexts();
					if (this.embedded) {
						this.screen.setMaskEnabled(false);
					}
					this.screen.overlay.active = false;
					// The listener must already be set here; a sub menu gets its listener when
					// putSubMenu builds it, so setListener has to come before putSubMenu.
					this.listener.onComponentFocus(getSelectedItem());
				}
			}
		}

		if (gameAction == Canvas.LEFT) {
			// On an embedded sub menu this only clears its active flag, so the parent takes the
			// keys again and leaves the mask and soft key texts alone.
			this.deactivate();
			if (!this.embedded) {
				this.screen.restoreSoftKeyTexts();
			}
		}

		if (keyCode == AppState.rightSoftKey) {
			this.deactivate();
			if (!this.embedded) {
				this.screen.restoreSoftKeyTexts();
			}
		}

		this.repaintArea();
	}

	private void deactivate() {
		// Only the top menu removes the screen mask; an embedded sub menu leaves it to its parent.
		if (!this.embedded) {
			this.screen.setMaskEnabled(false);
		}
		this.active = false;
	}

	private void updateSelection() {
		// Only the item at selectedIndex becomes focusable, and paint uses that flag as the
		// highlight.
		if (this.items == null) {
			return;
		}
		Widget itm = null;
		int size = this.items.size();
		for (int i=0; i<size; i++) {
			itm = (Widget) this.items.elementAt(i);
			if (i == this.selectedIndex) {
				itm.setFocusable(true);
			} else {
				itm.setFocusable(false);
			}
		}
	}

	public final void reserveHeightFor(Widget item) {
		// Reserves the item's height plus padding, for example 20 + 2 = 22, on top of the items'
		// height.
		this.reservedHeight = item.getHeight() + this.padding;
		this.layoutItems();
	}

	public final void setOffsetX(int offset) {
		this.offsetX = offset;
		// Layout runs again because a full-width menu's content width depends on offsetX.
		this.layoutItems();
	}

	private void setOffsetY(int offset) {
		this.offsetY = offset;
		this.layoutItems();
	}


	// -----------------------------------------------------------------------------------------------------------------
	// ITEM LIST MANAGEMENT
	// -----------------------------------------------------------------------------------------------------------------

	public final void setItems(Widget[] items) {
		// An empty array leaves items null with no relayout, so the previous size and selection
		// stay.
		this.items = null;
		if (items.length <= 0) {
            return;
        }
		this.items = new Vector(items.length);
		for (int i=0; i<items.length; i++) {
			this.items.addElement(items[i]);
		}
		this.relayout();
		this.repaintArea();
	}

	private void setItemList(Vector items) {
		this.items = items;
        this.relayout();
		this.repaintArea();
	}

    public final void setListener(ComponentFocusListener listener) {
		this.listener = listener;
	}

	private void selectIndex(int i) {
		// An index outside the list leaves every item unfocusable and selectedIndex unchanged.
		if (this.items == null) {
			return;
		}
		Widget itm = null;
		for (int j=0; j<this.items.size(); j++) {
			itm = (Widget) this.items.elementAt(j);
			if (j == i) {
				itm.setFocusable(true);
				this.selectedIndex = i;
			} else {
				itm.setFocusable(false);
			}
		}
	}

    public final void putSubMenu(Widget[] items, int tabOrder) {
        // A sub menu already stored for this tab order is replaced; the new one takes this menu's
        // current contentWidth and listener.
        this.subMenus.put(new Integer(tabOrder), this.buildSubMenu(items));
	}

    private void positionSubMenu(int id, int y) {
        MenuPanel subMnu;
        if ((subMnu = this.getSubMenu(id)) != null) {
			// Keeps the sub menu above the reserved bottom area: screen 320, sub menu 100,
			// reservedHeight 22 and item y 250 give 350 > 298, so y becomes 198.
			if (y + subMnu.getHeight() > this.screen.getHeight() - this.reservedHeight) {
				y = this.screen.getHeight() - subMnu.getHeight() - this.reservedHeight;
			}
			subMnu.setOffsetY(y);
        }
    }

	private MenuPanel buildSubMenu(Widget[] items) {
		MenuPanel subMenu = new MenuPanel(items, this.screen);
		subMenu.setFillColor(0x808080);
		subMenu.setImageOffset(ItemScreen.colorFocus, ItemScreen.colorFill, 100);
		subMenu.setBorderColor(0x0B7DA920);
		// Alignment 4 makes paint use offsetX and offsetY, which positionSubMenu and rescale keep
		// up to date.
		subMenu.setAlignment(4);
		// Right-aligns the sub menu to this menu's content width as it stands when the sub menu is
		// built.
		subMenu.setOffsetX(this.contentWidth - subMenu.getWidth());
		// Embedded sub menus leave the screen mask and soft key texts to the top menu when they
		// close.
		subMenu.embedded = true;
		subMenu.setListener(this.listener);
        return subMenu;
    }

	private Widget getSelectedItem() {
		return (Widget) this.items.elementAt(selectedIndex);
	}

	public final void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
	}

	public final void replaceItem(Widget newItem, int tabOrder) {
		if (this.items == null) {
			return;
		}
        Widget itm;
        if ((itm = this.findItem(tabOrder)) == null) {
            return;
        }
		int idx = this.items.indexOf(itm);
		// The new item takes the old tab order, so a sub menu stored under that order stays
		// attached to it.
		newItem.setTabOrder(itm.getTabOrder());
		this.items.removeElementAt(idx);
		this.items.insertElementAt(newItem, idx);
		this.relayout();
	}

	public final Widget findItem(int tabOrder) {
		// Returns the first item with a matching tab order, or null.
		if (this.items == null) {
			return null;
		}
        int size = this.items.size();
		if (size == 0) {
			return null;
		}
		Widget found = null;
		for (int i=0; i<size; i++) {
			Widget itm = (Widget) this.items.elementAt(i);
			if (tabOrder != itm.getTabOrder()) {
				continue;
			}
			found = itm;
			break;
		}
		return found;
	}

	private Widget findHiddenItem(int tabOrder) {
		if (this.hiddenItems == null) {
			return null;
		}
		int size = this.hiddenItems.size();
		if (size == 0) {
			return null;
		}
		Widget found = null;
		for (int i=0; i<size; i++) {
			Widget itm = (Widget) this.hiddenItems.elementAt(i);
			if (tabOrder != itm.getTabOrder()) {
				continue;
			}
			found = itm;
			break;
		}
		return found;
	}

	public final void hideItem(int tabOrder) {
		Widget itm;
		// Moves the item from the shown list to hiddenItems; relayout shrinks the menu and resets
		// the selection.
		if ((itm = this.findItem(tabOrder)) == null) {
			return;
		}
		if (this.hiddenItems == null) {
			this.hiddenItems = new Vector(1, 1);
		}
		this.hiddenItems.addElement(itm);
		this.items.removeElement(itm);
		this.relayout();
	}

	public final void removeItem(int tabOrder) {
		// Drops the item from both lists; a sub menu stored under the same tab order stays until
		// removeSubMenu is called.
		Widget hidden = this.findHiddenItem(tabOrder);
		Widget shown = this.findItem(tabOrder);
		if (hidden != null) {
			this.hiddenItems.removeElement(hidden);
		}
		if (shown != null) {
			this.items.removeElement(shown);
		}
		// An empty hidden list goes back to null so findHiddenItem returns at its first check.
		if (this.hiddenItems != null) {
			if (this.hiddenItems.isEmpty()) {
				this.hiddenItems = null;
			}
		}

        this.relayout();
	}

    private MenuPanel getSubMenu(int id) {
        if (this.subMenus == null) {
			return null;
		}
		if (this.subMenus.size() <= 0) {
			return null;
		}
		return (MenuPanel) this.subMenus.get(new Integer(id));
    }

    public final void hideSubItem(int subMenuId, int itemId) {
        MenuPanel subMnu;
        if ((subMnu = this.getSubMenu(subMenuId)) != null) {
            subMnu.hideItem(itemId);
        }
    }

	public final void removeSubMenu(int tabOrder) {
		this.subMenus.remove(new Integer(tabOrder));
	}


	// -----------------------------------------------------------------------------------------------------------------
	// TOUCHSCREEN RELATED EVENTS
	// -----------------------------------------------------------------------------------------------------------------

    protected final void pointerPressed(int x, int y) {
        // An active sub menu takes the tap, so taps outside it do not reach this menu.
        if (this.subMenu != null && this.subMenu.isActive()) {
            this.subMenu.pointerPressed(x, y);
            return;
        }
        Widget itm;
        if ((itm = this.itemAt(x, y)) != null) {
			// A first tap selects an item; a second tap on the same item acts as FIRE, unless the
			// keys have moved the selection away from it since.
			if (this.focusedItem != null) {
				if (this.focusedItem.equals(itm) && this.getSelectedItem() == itm) {
					this.keyPressed(this.screen.getKeyCode(Canvas.FIRE));
					return;
				} else {
					this.focusedItem = itm;
				}
			} else {
				this.focusedItem = itm;
			}
			// The selection follows the tapped item, so a later key press moves on from there.
			this.selectedIndex = this.items.indexOf(itm);
            this.updateSelection();
        } else {
            // A tap outside every item closes only an embedded sub menu; the top menu stays open.
            if (this.embedded) {
                this.deactivate();
            }
        }
		this.repaintArea();
    }

    private Widget itemAt(int x, int y) {
        if (this.items == null) {
            return null;
        }
        Widget itm = null;
		for (int i=0; i<this.items.size(); i++) {
            itm = (Widget) this.items.elementAt(i);
			// Edges count on both sides, so a point on the border shared by two items matches the
			// earlier item.
			if (itm.getX() <= x && itm.getY() <= y && itm.getX() + itm.getWidth() >= x && itm.getY() + itm.getHeight() >= y) {
                return itm;
            }
        }
        return null;
    }
}
