package garmelix.forms;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.chat.BaseScreen;
import garmelix.menu.MenuItem;
import garmelix.net.Log;
import garmelix.tasks.Task;
import garmelix.ui.forms.menu.Event;
import garmelix.ui.forms.menu.Menu;

/**
 * The one canvas. It shows the screen on top of a stack, a dialog over it and the chat lines, and
 * hands input to the dialog first, then to the screen's menu, then to the screen itself.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas canvas;
    /** The second group of the list screens. */
    public static MenuItem[] secondaryItems;
    /** Set while the game waits for the server. */
    public static boolean busy;

    private static final byte LINE_COUNT = 5;
    private static final byte LINE_TICKS = 50;

    private final Vector screens = new Vector();
    private BaseScreen screen;
    private TextPanel dialogText;
    private String dialogTitle;
    private Task dialogTask;
    private final String[] lines = new String[LINE_COUNT];
    private final byte[] lineTicks = new byte[LINE_COUNT];
    private final Hashtable cache = new Hashtable();
    private Thread loop;

    public GameCanvas()
    {
        canvas = this;
        setFullScreenMode(true);
    }

    public final BaseScreen getScreen()
    {
        return screen;
    }

    /**
     * Shows the screen; with push the current one is kept to go back to.
     */
    public final void setScreen(BaseScreen next, boolean push)
    {
        if (screen != null)
        {
            screen.onHide();
            if (push)
            {
                screens.addElement(screen);
            }
        }
        screen = next;
        screen.onShow();
        screen.refreshMenu();
        repaint();
    }

    /**
     * Returns to the screen below the current one; the bottom screen stays.
     */
    public final void goBack()
    {
        if (screens.isEmpty())
        {
            return;
        }
        screen.onHide();
        screen = (BaseScreen) screens.lastElement();
        screens.removeElementAt(screens.size() - 1);
        screen.onShow();
        screen.refreshMenu();
        repaint();
    }

    /**
     * A dialog with yes and no: yes runs task.execute(), no task.cancel(). Without a task it is a
     * message with OK alone.
     */
    public static void showDialog(String title, String text, String caption, Task task)
    {
        TextPanel panel = new TextPanel((short) 20, (short) (canvas.getHeight() / 3), (short) (canvas.getWidth() - 40), (short) (canvas.getHeight() / 3), false, false);
        panel.addText(text, Renderers.font, false, -1);
        if (caption != null && caption.length() > 0)
        {
            panel.addText("\n" + caption, Renderers.FONT_4, false, -1);
        }
        canvas.dialogTitle = title;
        canvas.dialogTask = task;
        canvas.dialogText = panel;
        canvas.repaint();
    }

    public static void showMessage(String title, String text)
    {
        showDialog(title, text, "", null);
    }

    /**
     * Yes closes the dialog and runs its task; no closes it only when it has a task to cancel, so
     * a message is answered by yes alone.
     */
    private void answerDialog(boolean yes, boolean no)
    {
        Task task = dialogTask;
        if (!yes && (!no || task == null))
        {
            return;
        }
        dialogText = null;
        dialogTask = null;
        if (task != null)
        {
            if (yes)
            {
                task.execute();
            }
            else
            {
                task.cancel();
            }
        }
    }

    protected final void keyPressed(int key)
    {
        int action = key == Menu.leftSoftKey || key == Menu.rightSoftKey ? 0 : getGameAction(key);
        if (dialogText != null)
        {
            answerDialog(key == Menu.leftSoftKey || action == FIRE, key == Menu.rightSoftKey);
            repaint();
            return;
        }
        BaseScreen current = screen;
        if (current == null)
        {
            return;
        }
        current.keyState = 1;
        Menu menu = current.menu;
        Event event = null;
        boolean used = true;
        if (menu != null && (key == Menu.leftSoftKey || key == Menu.rightSoftKey || action == FIRE))
        {
            event = menu.handleSoftKeys(key == Menu.leftSoftKey, key == Menu.rightSoftKey, action == FIRE);
        }
        else if (menu != null && menu.hasSelection())
        {
            menu.handleKey(action);
        }
        else
        {
            used = false;
        }
        if (event != null)
        {
            current.handleCommand(event);
        }
        if (!used)
        {
            current.handleKeyAction(key);
        }
        current.refreshMenu();
        repaint();
    }

    protected final void keyReleased(int key)
    {
        if (screen != null && dialogText == null)
        {
            screen.onKeyReleased(key);
            screen.keyState = 0;
        }
    }

    /**
     * A tap on the bottom bar of a dialog answers it, left half yes, right half no. A tap that
     * chooses a row of an open menu runs that entry.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (dialogText != null)
        {
            if (y >= getHeight() - Menu.bottomMargin * 3)
            {
                answerDialog(x < getWidth() / 2, true);
            }
            repaint();
            return;
        }
        BaseScreen current = screen;
        if (current == null)
        {
            return;
        }
        if (current.menu != null && current.menu.hasSelection() && current.menu.handlePointer(x, y))
        {
            // A tap past the rows closes the list, and nothing is chosen then.
            Event event = current.menu.hasSelection() ? current.menu.handleSoftKeys(false, false, true) : null;
            if (event != null)
            {
                current.handleCommand(event);
            }
        }
        else
        {
            current.pointerPressed(x, y);
        }
        current.refreshMenu();
        repaint();
    }

    protected final void pointerDragged(int x, int y)
    {
        if (screen != null && dialogText == null)
        {
            screen.pointerDragged(x, y);
            repaint();
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        if (screen != null && dialogText == null)
        {
            screen.pointerReleased(x, y);
            repaint();
        }
    }

    protected final void paint(Graphics g)
    {
        if (screen != null)
        {
            screen.paint(g);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        int lineY = getHeight() / 2;
        for (int i = 0; i < LINE_COUNT; i++)
        {
            if (lines[i] != null)
            {
                Renderers.FONT_4.drawString(g, lines[i], 4, lineY, 0);
                lineY += Renderers.FONT_4.lineHeight;
            }
        }
        // A key on another thread may answer the dialog meanwhile, so it is read once.
        TextPanel dialog = dialogText;
        Task task = dialogTask;
        if (dialog != null)
        {
            g.setColor(0x202040);
            g.fillRect(10, getHeight() / 3 - 24, getWidth() - 20, getHeight() / 3 + 32);
            g.setColor(0xFFFFFF);
            g.drawRect(10, getHeight() / 3 - 24, getWidth() - 21, getHeight() / 3 + 31);
            Renderers.FONT_4.drawString(g, dialogTitle, getWidth() / 2, getHeight() / 3 - 20, Graphics.TOP | Graphics.HCENTER);
            dialog.paint(g, (byte) 0);
            if (task != null)
            {
                Menu.paintConfirm(g);
            }
            else
            {
                Menu.paintOkOnly(g);
            }
        }
    }

    /**
     * Shows one chat line for a few seconds; when all places are taken the oldest gives way.
     */
    public final synchronized void addLine(String nickname, String message)
    {
        int slot = freeLine();
        if (slot < 0)
        {
            slot = 0;
            for (int i = 1; i < LINE_COUNT; i++)
            {
                if (lineTicks[i] < lineTicks[slot])
                {
                    slot = i;
                }
            }
        }
        lines[slot] = nickname == null ? message : nickname + ": " + message;
        lineTicks[slot] = LINE_TICKS;
        repaint();
    }

    /**
     * The first free place for a chat line, or -1 while all are shown.
     */
    public final synchronized int freeLine()
    {
        for (int i = 0; i < LINE_COUNT; i++)
        {
            if (lines[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    private synchronized void tickLines()
    {
        for (int i = 0; i < LINE_COUNT; i++)
        {
            if (lines[i] != null && --lineTicks[i] <= 0)
            {
                lines[i] = null;
            }
        }
    }

    /**
     * Forgets the key held down on the current screen.
     */
    public final void flushInput()
    {
        if (screen != null)
        {
            screen.keyState = 0;
        }
    }

    /**
     * Drops the screens stacked over the root, so their memory can go, and shows the root.
     */
    public final void freeMemory()
    {
        while (!screens.isEmpty())
        {
            goBack();
        }
        System.gc();
    }

    public final void prepare()
    {
        cache.clear();
        System.gc();
    }

    public final Hashtable getCache()
    {
        return cache;
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor)
    {
        g.drawRegion(image, sx, sy, width, height, transform, x, y, anchor);
    }

    public final void start()
    {
        if (loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void stop()
    {
        loop = null;
    }

    /**
     * Repaints ten times a second, which also runs the effects and ages the chat lines.
     */
    public final void run()
    {
        while (loop == Thread.currentThread())
        {
            tickLines();
            try
            {
                repaint();
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (RuntimeException e)
            {
                // MicroEmulator's repaint can fail when two threads ask at once; the next frame
                // asks again.
                Log.log("repaint " + e);
            }
        }
    }
}
