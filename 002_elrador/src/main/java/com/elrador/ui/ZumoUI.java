package com.elrador.ui;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.ui.console.CentralConsole;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The user interface component. It owns the SWT display (created by startup() on the thread that
 * later runs mainLoop()), a hidden shell that parents the tray menu, tool tips and dialogs, the
 * tray and the console, and the shared colours, images and fonts. The static exec helpers may be
 * called from any thread; they do nothing once the display is gone.
 */
public class ZumoUI implements StartupComponent, ShutdownComponent
{
    private static Log log = LogFactory.getLog(ZumoUI.class);

    private static ZumoUI instance;

    private volatile Display display;
    private Shell shell;
    private SystemTray tray;
    private volatile CentralConsole console;

    private final Map<String, Color> colors = new HashMap<String, Color>();
    private final Map<String, Image> images = new HashMap<String, Image>();
    private final Map<String, Image> fileIcons = new HashMap<String, Image>();
    private final List<Resource> resources = Collections.synchronizedList(new ArrayList<Resource>());

    public static synchronized ZumoUI getInstance()
    {
        if (instance == null)
        {
            instance = new ZumoUI();
        }
        return instance;
    }

    private ZumoUI()
    {
    }

    /*
     * Component life cycle
     */

    public void startup() throws ComponentException
    {
        try
        {
            Display.setAppName(GeneralConfig.getBrandName());
            display = Display.getCurrent() != null ? Display.getCurrent() : new Display();

            // Never shown: it only parents the tray menu, balloon tips and message boxes.
            shell = new Shell(display);
            shell.setText(GeneralConfig.getBrandName());

            // Items are inserted at index 0, so Quit ends up last.
            tray = new SystemTray(this);
            tray.addQuitMenu();
            tray.addDefaultItems();
        }
        catch (Throwable t)
        {
            throw new ComponentException("Could not start the user interface", t);
        }
    }

    /**
     * Disposes the tray, the console, the shared resources and the display. mainLoop() returns
     * once the display is disposed. Off the UI thread it waits up to five seconds for the UI thread
     * to do the work.
     */
    public void shutdown() throws ComponentException
    {
        final Display d = display;
        if (d == null || d.isDisposed())
            return;

        if (d.getThread() == Thread.currentThread())
        {
            disposeAll();
            return;
        }

        final CountDownLatch done = new CountDownLatch(1);
        try
        {
            d.asyncExec(new Runnable() {
                public void run()
                {
                    try
                    {
                        disposeAll();
                    }
                    finally
                    {
                        done.countDown();
                    }
                }
            });
            done.await(5, TimeUnit.SECONDS);
        }
        catch (SWTException e)
        {
            // The display went away in between.
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void disposeAll()
    {
        // Runnables already queued (e.g. tray updates from the components stopped before the ui)
        // run while the widgets they touch still exist; display.dispose() would run them after.
        while (display.readAndDispatch())
        {
        }
        if (tray != null)
        {
            try
            {
                tray.dispose();
            }
            catch (Exception e)
            {
                log.warn("Could not dispose the tray", e);
            }
        }
        if (console != null)
        {
            try
            {
                console.dispose();
            }
            catch (Exception e)
            {
                log.warn("Could not dispose the console", e);
            }
        }

        List<Resource> all = new ArrayList<Resource>();
        synchronized (resources)
        {
            all.addAll(resources);
            resources.clear();
        }
        all.addAll(colors.values());
        all.addAll(images.values());
        all.addAll(fileIcons.values());
        colors.clear();
        images.clear();
        fileIcons.clear();
        for (Resource r : all)
        {
            if (r != null && !r.isDisposed())
                r.dispose();
        }

        if (!display.isDisposed())
            display.dispose();
    }

    /**
     * Runs the SWT event loop until the display is disposed. Must run on the thread that ran
     * startup().
     */
    public void mainLoop()
    {
        while (display != null && !display.isDisposed())
        {
            try
            {
                if (!display.readAndDispatch())
                    display.sleep();
            }
            catch (Throwable t)
            {
                if (display.isDisposed())
                    break;
                log.error("Error in the UI event loop", t);
            }
        }
    }

    /*
     * Threading helpers
     */

    public static void asyncExec(Runnable runnable)
    {
        Display d = getInstance().display;
        if (d == null || d.isDisposed())
        {
            log.debug("No display, dropping asyncExec");
            return;
        }
        try
        {
            d.asyncExec(runnable);
        }
        catch (SWTException e)
        {
            log.debug("Display disposed, dropping asyncExec");
        }
    }

    /**
     * Runs the runnable on the UI thread and waits for it; on the UI thread it runs at once.
     */
    public static void syncExec(Runnable runnable)
    {
        Display d = getInstance().display;
        if (d == null || d.isDisposed())
        {
            log.debug("No display, dropping syncExec");
            return;
        }
        try
        {
            d.syncExec(runnable);
        }
        catch (SWTException e)
        {
            log.warn("syncExec failed", e);
        }
    }

    public static void timerExec(final int milliseconds, final Runnable runnable)
    {
        final Display d = getInstance().display;
        if (d == null || d.isDisposed())
            return;
        if (d.getThread() == Thread.currentThread())
        {
            d.timerExec(milliseconds, runnable);
        }
        else
        {
            asyncExec(new Runnable() {
                public void run()
                {
                    d.timerExec(milliseconds, runnable);
                }
            });
        }
    }

    /*
     * Widget helpers
     */

    /**
     * Enables or disables a control and, for a composite, every control inside it.
     */
    public static void setControlEnabled(Control control, boolean enabled)
    {
        if (control == null || control.isDisposed())
            return;
        control.setEnabled(enabled);
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                setControlEnabled(child, enabled);
            }
        }
    }

    /**
     * Brings a shell to the front. With null, the most recently opened visible shell of the
     * program is used.
     */
    public static void forceActive(Shell shell)
    {
        Display d = getInstance().display;
        if (d == null || d.isDisposed())
            return;
        if (shell == null)
        {
            Shell[] shells = d.getShells();
            for (int i = shells.length - 1; i >= 0; i--)
            {
                if (!shells[i].isDisposed() && shells[i].isVisible())
                {
                    shell = shells[i];
                    break;
                }
            }
            if (shell == null)
                return;
        }
        if (!shell.isDisposed())
            shell.forceActive();
    }

    /**
     * Centres the shell on the primary monitor.
     */
    public static void centerShell(Shell shell)
    {
        Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
        Point size = shell.getSize();
        shell.setLocation(area.x + Math.max(0, (area.width - size.x) / 2),
                          area.y + Math.max(0, (area.height - size.y) / 2));
    }

    /**
     * Gives the shell the program icon, small and large.
     */
    public static void addShellIcon(Shell shell)
    {
        ZumoUI ui = getInstance();
        List<Image> icons = new ArrayList<Image>();
        Image small = ui.getImage(GeneralConfig.getTrayIcon());
        Image large = ui.getImage(GeneralConfig.getTrayIconLarge());
        if (small != null)
            icons.add(small);
        if (large != null)
            icons.add(large);
        if (!icons.isEmpty())
            shell.setImages(icons.toArray(new Image[icons.size()]));
    }

    /**
     * Turns a point relative to the control into display coordinates.
     */
    public static Point getShellPosition(Control control, Point point)
    {
        return control.toDisplay(point);
    }

    /*
     * Accessors
     */

    public Display getDisplay()
    {
        return display;
    }

    public Shell getShell()
    {
        return shell;
    }

    public SystemTray getTray()
    {
        return tray;
    }

    /**
     * The console is made on first use, on the UI thread; callers on other threads wait for it.
     */
    public CentralConsole getConsole()
    {
        if (console == null)
        {
            syncExec(new SafeRunnable() {
                public void safeRun()
                {
                    if (console == null)
                        console = new CentralConsole(ZumoUI.this);
                }
            });
        }
        return console;
    }

    /*
     * Message boxes, from any thread
     */

    public int showMessage(String message)
    {
        return showMessage(shell, message, null, SWT.ICON_INFORMATION | SWT.OK);
    }

    public int showMessage(String message, String title, int style)
    {
        return showMessage(shell, message, title, style);
    }

    /**
     * Shows a message box and returns the id of the button pressed (SWT.OK, SWT.CANCEL...). A
     * null title shows the brand name. SWT.CANCEL comes back when the box could not be shown.
     */
    public int showMessage(final Shell parent, final String message, final String title, final int style)
    {
        final int[] result = { SWT.CANCEL };
        syncExec(new SafeRunnable() {
            public void safeRun()
            {
                Shell owner = (parent != null && !parent.isDisposed()) ? parent : shell;
                MessageBox box = new MessageBox(owner, style);
                box.setText(title != null ? title : GeneralConfig.getBrandName());
                box.setMessage(message != null ? message : "");
                result[0] = box.open();
            }
        });
        return result[0];
    }

    /*
     * Shared resources (UI thread)
     */

    /**
     * Returns the shared colour for an "RRGGBB" string.
     */
    public Color getColor(String rgb)
    {
        String hex = rgb.startsWith("#") ? rgb.substring(1) : rgb;
        Color color = colors.get(hex);
        if (color == null)
        {
            int value = Integer.parseInt(hex, 16);
            color = new Color(display, (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
            colors.put(hex, color);
        }
        return color;
    }

    /**
     * Returns the shared image found by ResourceHelper under that name, or null if there is none.
     * The image belongs to the ui; callers must not dispose it.
     */
    public Image getImage(String name)
    {
        if (name == null)
            return null;
        if (images.containsKey(name))
            return images.get(name);

        Image image = null;
        File file = ResourceHelper.findResource(name);
        if (file == null || !file.isFile())
        {
            log.warn("Image not found: " + name);
        }
        else
        {
            try
            {
                image = new Image(display, file.getAbsolutePath());
            }
            catch (Exception e)
            {
                log.warn("Could not load image " + file, e);
            }
        }
        images.put(name, image);
        return image;
    }

    /**
     * Returns the desktop's icon for the file's type, or the document icon when it has none.
     */
    public Image getFileIcon(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot).toLowerCase() : "";
        if (fileIcons.containsKey(extension))
            return fileIcons.get(extension);

        Image icon = null;
        if (extension.length() > 0)
        {
            Program program = Program.findProgram(extension);
            ImageData data = program != null ? program.getImageData() : null;
            if (data != null)
                icon = new Image(display, data);
        }
        if (icon == null)
            icon = getImage("folders/document.png");
        else
            fileIcons.put(extension, icon);
        return icon;
    }

    /**
     * Returns a new font of the system face; the caller owns it.
     */
    public Font getSystemFontOfSize(int size)
    {
        return getSystemFontOfSize(size, SWT.NORMAL);
    }

    public Font getSystemFontOfSize(int size, int style)
    {
        String face = display.getSystemFont().getFontData()[0].getName();
        return new Font(display, face, size, style);
    }

    /**
     * The resource is disposed when the ui shuts down.
     */
    public void registerResource(Resource resource)
    {
        if (resource != null)
            resources.add(resource);
    }
}
