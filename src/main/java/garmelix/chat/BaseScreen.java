package garmelix.chat;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.TileMap;
import garmelix.forms.GameCanvas;
import garmelix.forms.Renderers;
import garmelix.forms.TextPanel;
import garmelix.net.Log;
import garmelix.text.Font;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

/**
 * Base of every screen the canvas shows: the title bar, the popup menu, an optional text panel,
 * and the handlers the canvas hands input to. The shared images are loaded once.
 */
public abstract class BaseScreen
{
    public static final short headerImage = TileMap.loadImage("header.png");
    public static final short arrowUpImage = TileMap.loadImage("arrowUp.png");
    public static final short arrowDownImage = TileMap.loadImage("arrowDown.png");
    public static final short itemImageId = TileMap.loadImage("item.png");
    public static final short rowImage = TileMap.loadImage("row.png");
    /** Seven 39x33 placeholder icons in one strip, one for each kind of equipment slot. */
    public static final short slotIconsImage = TileMap.loadImage("slots.png");
    public static final short HELP_BG_ID = TileMap.loadImage("helpBg.png");
    public static final short iconImage = TileMap.loadImage("icon.png");

    /** Frame colours of a selected sprite. */
    public static final int stateSelected = 0xFFE040;
    public static final int stateConfirm = 0x40FF40;
    public static final int stateNormal = 0xFF9020;
    public static final int STATE_HIGHLIGHT = 0x6080FF;
    public static int currentState = stateConfirm;

    public Menu menu;
    public TextPanel textPanel;
    public short screenType;
    protected String title;
    protected String subtitle;
    protected String browseHint;
    protected String editHint;
    /** 1 while a key is held down on this screen. */
    public byte keyState;

    public String getTitle()
    {
        return title;
    }

    /**
     * Draws the background and the title bar with the title and the subtitle.
     */
    public void paint(Graphics g)
    {
        int width = GameCanvas.canvas.getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, GameCanvas.canvas.getHeight());
        Image header = TileMap.getImage(headerImage);
        GameCanvas.drawRegion(g, header, 0, 0, header.getWidth(), header.getHeight(), 0, (width - header.getWidth()) / 2, 0, 0);
        Renderers.font.drawString(g, getTitle(), width / 2, 1, Graphics.TOP | Graphics.HCENTER);
        Renderers.FONT_4.drawString(g, subtitle, width / 2, header.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Back (55) returns to the previous screen and help (95) opens this screen's help text; other
     * codes are not handled here.
     */
    public boolean handleCommand(Event event)
    {
        switch (event.getCode())
        {
            case 55:
                GameCanvas.canvas.goBack();
                return true;
            case 95:
                openHelp();
                return true;
        }
        return false;
    }

    public void handleKeyAction(int key)
    {
    }

    public void onKeyReleased(int key)
    {
    }

    public void pointerPressed(int x, int y)
    {
    }

    public void pointerDragged(int x, int y)
    {
    }

    public void pointerReleased(int x, int y)
    {
    }

    public void refreshMenu()
    {
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    /**
     * Makes the text panel; with autoScroll it scrolls by itself.
     */
    protected void initArea(short x, short y, short width, short height, boolean autoScroll)
    {
        textPanel = new TextPanel(x, y, width, height, autoScroll, false);
    }

    public void reload()
    {
        if (textPanel != null)
        {
            textPanel.clear();
        }
    }

    /**
     * Leaves this screen for its help text, when it has one.
     */
    protected void openHelp()
    {
        try
        {
            HelpScreen help = HelpScreen.loadHelp(screenType);
            if (help != null)
            {
                GameCanvas.canvas.setScreen(help, true);
            }
        }
        catch (IOException e)
        {
            Log.log("help " + screenType + ": " + e);
        }
    }

    /**
     * The info panel describes the selected item, so it is emptied when the selection moves.
     */
    protected void onSelectionChanged()
    {
        textPanel.clear();
    }

    protected void refreshView()
    {
        GameCanvas.canvas.repaint();
    }

    /**
     * The chooser for the entries of one category.
     */
    public static ListController selectCategory(byte type)
    {
        return new ListController(type);
    }

    /**
     * Draws the rows below top, each on the row image, the selected one framed.
     */
    public static void drawList(Graphics g, short top, String[] items, byte selected, byte anchor, Font font, Image row)
    {
        int x = (GameCanvas.canvas.getWidth() - row.getWidth()) / 2;
        for (int i = 0; i < items.length; i++)
        {
            int y = top + i * (row.getHeight() + 2);
            GameCanvas.drawRegion(g, row, 0, 0, row.getWidth(), row.getHeight(), 0, x, y, 0);
            if (i == selected)
            {
                g.setColor(stateSelected);
                g.drawRect(x, y, row.getWidth() - 1, row.getHeight() - 1);
            }
            font.drawString(g, items[i], x + row.getWidth() / 2, y + row.getHeight() / 2, anchor);
        }
    }

    /**
     * Marks a 41 px cell: warning puts a red corner at its top left, ok a green one at its top
     * right.
     */
    public static void drawMarker(Graphics g, short x, short y, boolean warning, boolean ok)
    {
        if (warning)
        {
            g.setColor(0xFF4040);
            g.fillTriangle(x, y, x + 10, y, x, y + 10);
        }
        if (ok)
        {
            g.setColor(0x40FF40);
            g.fillTriangle(x + 40, y, x + 30, y, x + 40, y + 10);
        }
    }
}
