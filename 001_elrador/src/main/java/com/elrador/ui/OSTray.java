/*
 * Builds one SWT system tray icon with a pop-up menu, and keeps a list of TrayAction records that
 * link each menu item type to its widget, so later calls can find, retitle, enable or clear items
 * by type. The constructor creates the widgets once. If the display has no system tray, the icon
 * and menu stay null, and the methods that check them return without effect. A submenu is found
 * through the action of its cascade item, so it must be added before any item that names it as
 * parent. Images are loaded through the UI, cached by name, and freed in dispose along with the
 * tray widgets.
 */
package com.elrador.ui;

import com.elrador.app.RunnableManager;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class OSTray {
    /**
     * Holds actions in the order they were added, so lookups by type return the earliest match.
     * clearSubMenu holds this list's lock while it removes entries through the iterator.
     */
    protected List<TrayAction> actions;
    private TrayItem _trayItem;
    private Menu _trayMenu;
    protected ZumoUI ui;
    /**
     * Only names that resolved to an image are cached here. dispose frees every cached image.
     */
    private Map<String, Image> images;
    private static Log log = LogFactory.getLog(OSTray.class);

    public OSTray(ZumoUI ui) {
        actions = Collections.synchronizedList(new ArrayList<TrayAction>());
        this.ui = ui;
        constructWidget();
    }

    protected void constructWidget() {
        // Created before the tray check, so getImage and dispose find a map even when no system
        // tray exists.
        images = new HashMap<String, Image>();

        // SWT returns null where the platform has no system tray. Both widget fields then stay
        // null.
        Tray tray = ui.getDisplay().getSystemTray();
        if (tray == null) {
            log.error("Couldn't get system tray");
            return;
        }
        _trayItem = new TrayItem(tray, SWT.NONE);
        _trayMenu = new Menu(ui.getShell(), SWT.POP_UP);

        SafeListener popUpListener = new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                ZumoUI.forceActive(ui.getShell());
                
                if (Platform.isLinux()) {
                    // On Linux the menu is shown from a delayed task.
                    RunnableManager.getInstance().scheduleOneTimeTask(
                            new SafeRunnable() {

                                // The scheduled task runs after the delay of 200 given to
                                // scheduleOneTimeTask. It does not touch the widget itself; it
                                // posts the setVisible call through ZumoUI.asyncExec.
                                @Override
                                public void safeRun() {
                                    ZumoUI.asyncExec(new Runnable() {
                                        public void run() {
                                            _trayMenu.setVisible(true);
                                        }
                                    });
                                }
                            }, 200);

                } else {
                    _trayMenu.setVisible(true);
                }
            }
        };

        _trayItem.setVisible(true);
        // MenuDetect (the context-menu gesture) opens the menu on every platform. On Windows and
        // Linux, a double-click (DefaultSelection) calls FileUtility.revealDrive. Elsewhere, a
        // plain Selection click also opens the menu.
        _trayItem.addListener(SWT.MenuDetect, popUpListener);
        if (Platform.isWindows() || Platform.isLinux()) {
            _trayItem.addListener(SWT.DefaultSelection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    FileUtility.revealDrive();
                }
            });
        } else {
            _trayItem.addListener(SWT.Selection, popUpListener);
        }
    
    }

    /**
     * Inserts a push item at index, which must lie between 0 and the current item count of its
     * menu or SWT throws. The parent is the submenu the item goes into; null is the top menu. Does
     * nothing when no tray menu exists or the parent submenu is missing. A null callback leaves
     * the item without an action (a label). When a type is added twice, lookups by type find the
     * earlier one.
     */
    public void addMenuItem(SystemTray.MenuItemType parent, SystemTray.MenuItemType type, String title,
            Character accelerator, Runnable callback, int index) {
        // A null parent yields the top menu. Null here means no tray menu exists, or the parent
        // type is not a submenu.
        Menu menu = getMenu(parent);
        if (menu == null) {
            return;
        }
        final TrayAction action = new TrayAction(type, title, callback);
        actions.add(action);
        final MenuItem item = new MenuItem(menu, SWT.PUSH, index);
        item.setText(title);
        if (accelerator != null) {
            // MOD1 is Ctrl on Windows and Linux and Command on macOS. For example, 'Q' yields the
            // accelerator MOD1 | 'Q'.
            item.setAccelerator(SWT.MOD1 | accelerator);
        }
        // Copied into a final local so the anonymous listener can capture it.
        final Runnable r = callback;
        if (r != null) {
            item.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    r.run();
                }
            });
        }
        // Linked only after the widget exists. From then on getMenu, setEnabled and the other
        // lookups can reach the item.
        action.setMenuItem(item);
    }

    /**
     * Inserts a cascade item holding an empty drop-down menu, into the parent submenu (null: the
     * top menu). Items are then added to it by giving type as their parent.
     */
    public void addSubMenu(SystemTray.MenuItemType parent, SystemTray.MenuItemType type, String title,
            Character accelerator, int index) {
        Menu menu = getMenu(parent);
        if (menu == null) {
            return;
        }
        final TrayAction action = new TrayAction(type, title, null);
        actions.add(action);
        final MenuItem item = new MenuItem(menu, SWT.CASCADE, index);
        item.setText(title);
        if (accelerator != null) {
            item.setAccelerator(SWT.MOD1 | accelerator);
        }
        // The drop-down menu parented to the cascade item is what getMenu(type) later returns for
        // this type.
        item.setMenu(new Menu(item));
        action.setMenuItem(item);
    }

    /**
     * Disposes the items of a submenu and forgets their actions; the submenu itself stays.
     */
    public void clearSubMenu(SystemTray.MenuItemType type) {
        Menu menu = getMenu(type);
        // The type check keeps this from clearing the top menu, which getMenu(null) would return.
        if (menu == null || type == null) {
            return;
        }
        synchronized (actions) {
            for (Iterator<TrayAction> it = actions.iterator(); it.hasNext();) {
                TrayAction action = it.next();
                MenuItem item = action.getMenuItem();
                // isDisposed is tested first because SWT throws when getParent is called on a
                // disposed widget. Only actions whose item sits directly in this menu are dropped.
                if (item != null && !item.isDisposed() && item.getParent() == menu) {
                    it.remove();
                }
            }
        }
        // The actions are pruned before the items are disposed, so the isDisposed filter above
        // still sees these items as live.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
    }

    /**
     * The top menu for null, otherwise the drop-down menu of that submenu item; null if there is
     * none.
     */
    protected Menu getMenu(SystemTray.MenuItemType type) {
        if (_trayMenu == null || _trayMenu.isDisposed()) {
            return null;
        }
        if (type == null) {
            return _trayMenu;
        }
        TrayAction action = getActionByType(type);
        // For a push item, getMenu() is null, so naming a non-submenu type as parent makes callers
        // do nothing.
        if (action == null || action.getMenuItem() == null || action.getMenuItem().isDisposed()) {
            return null;
        }
        return action.getMenuItem().getMenu();
    }

    public void setEnabled(SystemTray.MenuItemType type,boolean enabled) {
        TrayAction action = getActionByType(type);
        if (action != null && action.getMenuItem() != null && !action.getMenuItem().isDisposed()) {
            action.getMenuItem().setEnabled(enabled);
        }
    }

    public void setDefault(SystemTray.MenuItemType type) {
        if (_trayMenu == null || _trayMenu.isDisposed()) {
            return;
        }
        TrayAction action = getActionByType(type);
        if (action != null && action.getMenuItem() != null && !action.getMenuItem().isDisposed()) {
            // The default item is set on the top menu.
            _trayMenu.setDefaultItem(action.getMenuItem());
        }
    }

    public void addSeparator(int index) {
        if (_trayMenu == null || _trayMenu.isDisposed()) {
            return;
        }
        // Separators always go into the top menu. The index must lie between 0 and the menu's item
        // count, or SWT throws.
        new MenuItem(_trayMenu, SWT.SEPARATOR, index);
    }

    public void setImage(String imageName) {
        if (_trayItem == null || _trayItem.isDisposed()) {
            return;
        }
        // A missing image leaves the current icon in place; getImage has already logged it.
        Image image = getImage(imageName);
        if (image != null && !image.isDisposed()) {
            _trayItem.setImage(image);
        }
    }

    public void removeAllItems() {
        if (_trayMenu == null || _trayMenu.isDisposed()) {
            return;
        }
        // Each action is unlinked before the list is cleared. Disposing the top-level items then
        // also takes down any submenu cascade items.
        for (TrayAction action : actions) {
            action.setMenuItem(null);
        }
        actions.clear();
        MenuItem[] items = _trayMenu.getItems();
        for (MenuItem item : items) {
            item.dispose();
        }
    }

    public void setToolTipText(String string) {
        if (_trayItem == null || _trayItem.isDisposed()) {
            return;
        }
        _trayItem.setToolTipText(string);
    }

    public void setToolTip(ToolTip toolTip){
        if (_trayItem == null || _trayItem.isDisposed()) {
            return;
        }
        _trayItem.setToolTip(toolTip);
    }
    
    public void setMenuItemTitle(SystemTray.MenuItemType type, String title) {
        if (_trayItem == null || _trayItem.isDisposed()) {
            return;
        }
        TrayAction action = getActionByType(type);
        if (action != null && action.getMenuItem() != null && !action.getMenuItem().isDisposed()) {
            action.getMenuItem().setText(title);
        }
    }

    /**
     * A linear scan that stops at the first action whose type equals the argument. It returns null
     * when none matches.
     */
    protected TrayAction getActionByType(SystemTray.MenuItemType type) {
        TrayAction found = null;
        for (TrayAction action : actions) {
            if (action.getType().equals(type)) {
                found = action;
                break;
            }
        }
        return found;
    }

    protected Image getImage(String baseImageName) {
        Image image = images.get(baseImageName);
        // A miss goes to the UI. Names that are not found are not cached, so each later call asks
        // again and logs the warning again.
        if (image == null) {
            image = ui.getImage(baseImageName);
            if (image == null) {
                log.warn("Could not find image " + baseImageName);
            } else {
                images.put(baseImageName, image);
            }
        }
        return image;
    }

    public void dispose() {
        // Frees the cached images and empties the cache first. Then it disposes the tray item and
        // menu, skipping any that were never created or are already disposed.
        synchronized (images) {
            for (Image img : images.values()) {
                img.dispose();
            }
            images.clear();
        }
        if (_trayItem != null && !_trayItem.isDisposed()) {
            _trayItem.dispose();
        }
        if (_trayMenu != null && !_trayMenu.isDisposed()) {
            _trayMenu.dispose();
        }
    }

    /**
     * Ties a menu item type, title and callback to its widget. menuItem is null until addMenuItem
     * or addSubMenu sets it, and removeAllItems resets it to null.
     */
    protected static class TrayAction {
        private String title;
        private MenuItem menuItem;
        private Runnable runnable;
        private SystemTray.MenuItemType type;
        
        public TrayAction(SystemTray.MenuItemType type, String title, Runnable runnable) {
            this.runnable = runnable;
            this.title = title;
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public void setMenuItem(MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        public MenuItem getMenuItem() {
            return menuItem;
        }
        
        public SystemTray.MenuItemType getType(){
            return type;
        }
    }
}
