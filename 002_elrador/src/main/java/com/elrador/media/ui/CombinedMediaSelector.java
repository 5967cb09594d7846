/*
 * Lets the user choose which folders are linked, shows them as root rows of an SWT tree, and
 * pushes the choice to the folder watcher. The pending choice lives in `nodes` (folder to link
 * type) and the last loaded or applied choice in `existingNodes`; `refreshData` reloads both from
 * the local server's top directories, and `apply` diffs them on a background thread. The
 * constructor loads data only, while `construct` must run before `refreshUI` can draw anything and
 * before `addSelectionListener`, `removeCurrent` or `dispose`, which use the tree it creates.
 * Checkbox, popup menu and browse actions edit `nodes`, then redraw the rows and, when auto-apply
 * is on, apply at once.
 */
package com.elrador.media.ui;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.Quota;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.FolderWatcherException;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.SWTUtil;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Registers itself with the application in the constructor and unregisters in dispose, so folder
 * link events reload its data while it is alive.
 */
public class CombinedMediaSelector implements EventListener {
    protected final static I18n i18n = I18nFactory.getI18n(CombinedMediaSelector.class, "com.elrador.i18n.Messages");
    protected static final Log log = LogFactory.getLog(CombinedMediaSelector.class);

    /**
     * The two ways a selected folder can be linked; in apply only CLOUD passes true to the
     * watcher's addFolder, and each description is translated once when the class loads and shown
     * in the selection column and popup menu.
     */
    public static enum LinkType {
        LOCAL(i18n.tr("In Personal Cloud")),
        CLOUD(i18n.tr("Sync to ZumoDrive"));

        private String description;

        LinkType(String desc) {
            description = desc;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Hex colour string handed to ui.getColor for the grey text of the path column.
     */
    private static final String PATH_TEXT_COLOR = "888888";
    private static final String UPGRADE_LINK = i18n.tr("Upgrade Account");

    /**
     * Column positions used with TreeItem text, image and bounds; index 2 exists only when
     * construct created the selection column.
     */
    private static final int NAME_COLUMN_INDEX = 0;
    private static final int PATH_COLUMN_INDEX = 1;
    private static final int SELECTION_COLUMN_INDEX = 2;
    /**
     * Used both as the path column's initial width and as the pixel limit when the parent path is
     * shortened.
     */
    private static final int PATH_COLUMN_WIDTH = 180;

    private ZumoUI ui;

    /**
     * Pending selection, sorted by File order; wrapped as synchronized because apply copies it
     * from a worker thread while holding its lock.
     */
    private SortedMap<File, LinkType> nodes = Collections.synchronizedSortedMap(new TreeMap<File, LinkType>());

    /**
     * Selection as last loaded by refreshData or last written by apply; apply treats it as the
     * "before" side of its diff.
     */
    private SortedMap<File, LinkType> existingNodes = Collections.synchronizedSortedMap(new TreeMap<File, LinkType>());

    // The complement of 'nodes' with respect to {all top level dirs}. Note, this is not all unselected
    // folders (unselected folders can be added individually, in which case they wouldn't get added to
    // uncheckedNodes).
    private List<File> uncheckedNodes = Collections.synchronizedList(new ArrayList<File>());

    private Map<File, List<File>> exclusions;

    // indicates construct has been called
    private boolean uiReady = false;

    // configurations options
    private boolean includeCloudSelection;
    /**
     * These flags default to false; the setters take effect only for widgets and listeners built
     * by later construct calls, except where noted.
     */
    private boolean autoApply;
    private boolean showUpgradeLink;
    private boolean allowNodeExpansion;
    private boolean useCheckboxes;

    private Tree fileTree;
    private Font itemFont;
    private Font pathFont;
    private Font emptyFont;
    private Color pathColor;

    private Composite folderSelectionFooter;
    private TreeColumn nameColumn;
    private TreeColumn pathColumn;
    private TreeColumn selectionColumn;
    private Link upgradeLink;

    private Image comboDropdown;
    private Menu selectionMenu;

    /**
     * Builds no widgets; it resets the options and fills nodes from the server so the data is
     * ready before construct is called.
     */
    public CombinedMediaSelector(ZumoUI ui, Shell shell) {
        this.ui = ui;
        setIncludeCloudSelection(false);
        setAutoApply(false);
        setShowUpgradeLink(false);
        setAllowNodeExpansion(false);

        Application.getInstance().addEventListener(this);
        refreshData();
    }


    public boolean shouldIncludeCloudSelection() {
        return includeCloudSelection;
    }

    /** Affects all subsequent calls to construct */
    public void setIncludeCloudSelection(boolean include) {
        includeCloudSelection = include;
    }

    public boolean shouldAutoApply() {
        return autoApply;
    }

    /**
     * When true, removeCurrent, browseAndAddFile and a popup menu choice all start apply
     * immediately after changing nodes.
     */
    public void setAutoApply(boolean applyOnChange) {
        autoApply = applyOnChange;
    }


    public boolean shouldShowUpgradeLink() {
        return showUpgradeLink;
    }

    public void setShowUpgradeLink(boolean showIt) {
        showUpgradeLink = showIt;
    }


    public boolean shouldAllowNodeExpansion() {
        return allowNodeExpansion;
    }

    public void setAllowNodeExpansion(boolean allow) {
        this.allowNodeExpansion = allow;
    }


    public boolean shouldUseCheckboxes() {
        return useCheckboxes;
    }

    /**
     * Read in construct for the tree style and checkbox listener, and again later by
     * populateDefault, populateTreeItem and layoutColumns.
     */
    public void setUseCheckBoxes(boolean useCheckBoxes) {
        this.useCheckboxes = useCheckBoxes;

    }

    /** Clears any selection that may be in progress */
    synchronized public void refreshData() {
        // Every top directory reported by the server is recorded as LOCAL; a null list leaves both
        // maps empty, and uncheckedNodes is left as it is.
        existingNodes.clear();

        List<LocalServerFile> realDirs = LocalServerFileService.getInstance().findTopDirs();
        if (realDirs != null) {
            for (LocalServerFile lockerRootDir : realDirs) {
                File realDir = lockerRootDir.getFile();
                existingNodes.put(realDir, LinkType.LOCAL);
            }
        }

        // Pending edits are discarded by copying the server state back into nodes; synchronized on
        // this, so it cannot interleave with apply's diff.
        nodes.clear();
        nodes.putAll(existingNodes);

        // Before construct, or after the parent is disposed, there are no widgets to update.
        if (uiReady) {
            refreshUI();
        }
    }

    /** Creates all the widgets, sets up listeners and initiates population of nodes on the UI.
     *
     * @param parent the composite that hosts the tree
     * @param style  the style of the tree widget to construct
     */
    public void construct(Composite parent, int style) {
        // The fonts created here are disposed in dispose.
        comboDropdown = ui.getImage("double_triangle_16.png");

        itemFont = ui.getSystemFontOfSize(8, 0);
        pathFont = ui.getSystemFontOfSize(7, 0);
        emptyFont = ui.getSystemFontOfSize(9, SWT.BOLD);
        pathColor = ui.getColor(PATH_TEXT_COLOR);


        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        // Starts the tree at the parent's current client width; GridData then stretches it both
        // ways.
        gridData.widthHint = parent.getClientArea().width;

        // SWT.CHECK must be part of the style when the Tree is created; it cannot be added
        // afterwards.
        if (shouldUseCheckboxes()) {
            style |= SWT.CHECK;
        }

        // SWT.SINGLE means removeCurrent removes at most one row per call.
        fileTree = new Tree(parent, style | SWT.V_SCROLL | SWT.SINGLE);
        fileTree.setLayoutData(gridData);
        fileTree.setFont(itemFont);
        fileTree.setHeaderVisible(true);

        nameColumn = new TreeColumn(fileTree, SWT.LEFT);
        nameColumn.setText(i18n.tr("Folder"));

        pathColumn = new TreeColumn(fileTree, SWT.LEFT);
        pathColumn.setText(i18n.tr("Location"));
        pathColumn.setWidth(PATH_COLUMN_WIDTH);

        // Whether this column exists is what populateTreeItem and layoutColumns test later,
        // through selectionColumn != null.
        if (shouldIncludeCloudSelection()) {
            selectionColumn = new TreeColumn(fileTree, SWT.LEFT);
        }

        // expand event listener
        // a place holder for lazy-loading behavior
        fileTree.addListener(SWT.Expand, new Listener() {
            @Override
            public void handleEvent(Event event) {
                TreeItem treeItem = (TreeItem) event.item;

                // check if treeItem is a placeholder
                TreeItem[] treeItems = treeItem.getItems();
                // A row built by populateTreeItem with expansion on has exactly one data-less
                // child; once expanded, its children carry File data, so this check and the one
                // below make loading happen only on the first expand.
                if (treeItems.length != 1) {
                    return;
                }

                // check if this is a placeholder
                Object data = treeItems[0].getData();
                if (data != null) {
                    return;
                }

                // clear placeholder
                treeItems[0].dispose();

                // get file
                File parent = (File) treeItem.getData();
                if (parent == null) {
                    return;
                }

                // create children
                File[] children = parent.listFiles();
                if (children ==  null) {
                    return;
                }

                // Only subdirectories become rows; each gets its own placeholder through
                // populateTreeItem, so deeper levels load lazily the same way.
                for (File child : children) {
                    if (child.isDirectory()) {
                        populateTreeItem(new TreeItem(treeItem,SWT.NULL), child);
                    }
                }

                layoutColumns();
            }
        });

        // checkbox event listener
        if (shouldUseCheckboxes()) {
            // Checkbox toggles arrive as Selection events with detail SWT.CHECK; plain row
            // selections are ignored here.
            fileTree.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(final Event event) {
                   if (event.detail != SWT.CHECK) {
                        return;
                   }

                    TreeItem treeItem = (TreeItem)event.item;
                    if (treeItem == null) {
                        return;
                    }

                    File file = (File) treeItem.getData();
                    boolean isChecked = treeItem.getChecked();

                    // Checking moves the folder from uncheckedNodes into nodes as LOCAL,
                    // unchecking does the reverse; neither redraws nor applies, so apply must be
                    // called later unless another action triggers it.
                    if (isChecked) {
                        uncheckedNodes.remove(file);
                        nodes.put(file, LinkType.LOCAL);
                    } else {
                        nodes.remove(file);
                        uncheckedNodes.add(file);
                    }
                }
            });
        }

        // add cloud selection functionality
        if (shouldIncludeCloudSelection()) {
            // show menu when clicking on a selection column
            fileTree.addListener(SWT.MouseDown, new SafeListener() {
                @Override
                public void safeHandleEvent(final Event event) {
                    // Hit-tests the click; the menu opens only for clicks inside the selection
                    // cell of a folder currently in nodes, so unchecked folders get no menu.
                    Point point = new Point(event.x, event.y);
                    TreeItem treeItem = fileTree.getItem(point);

                    if (treeItem == null) {
                        return;
                    }

                    // show menu when clicking folder in selection column
                    Rectangle bounds = treeItem.getBounds(SELECTION_COLUMN_INDEX);
                    if (bounds.contains(point)) {
                        File file = (File) treeItem.getData();
                        if (file != null && nodes.containsKey(file)) {
                            showSelectionMenu(treeItem, file);
                        }
                    }
                }
            });

            // make sure column sizes are correctly set upon resize
            SafeListener layoutColumns = new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    layoutColumns();
                }
            };
            fileTree.addListener(SWT.Resize, layoutColumns);

            // create selection menu
            selectionMenu = new Menu(fileTree.getShell(), SWT.POP_UP);
            selectionMenu.setVisible(false);

            // event handler for selection menu item
            SafeListener menuListener = new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // get folder associated with the menu
                    TreeItem item = (TreeItem) selectionMenu.getData();
                    if (item == null) {
                        return;
                    }

                    // check folder
                    File file = (File) item.getData();
                    // The folder may have been removed from nodes between opening the menu and
                    // choosing an item.
                    if (file == null || !nodes.containsKey(file)) {
                        return;
                    }

                    // get the link type associated with the item clicked
                    MenuItem menuItem = (MenuItem) event.widget;
                    if (menuItem == null) {
                        return;
                    }

                    // persist and display selection type
                    LinkType type = (LinkType) menuItem.getData();
                    nodes.put(file, type);
                    item.setText(SELECTION_COLUMN_INDEX, type.getDescription());

                    layoutColumns();
                    autoApply();
                }
            };

            // add menu item for each link type
            for (LinkType type : LinkType.values()) {
                MenuItem item = new MenuItem(selectionMenu, SWT.PUSH);
                item.setData(type);
                item.setText(type.getDescription());
                item.addListener(SWT.Selection, menuListener);
            }
        }

        layoutColumns();

        // The footer is built only if the upgrade link option was on when construct ran.
        if (shouldShowUpgradeLink()) {
            constructStorageBar(parent);
        }

        // Must be set before refreshUI below, which otherwise returns without drawing.
        uiReady = true;

        // set uiReady to false when the parent dies.
        parent.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                uiReady = false;
            }
        });

        refreshUI();
    }

    /**
     * Four-column footer under the tree; the upgrade link starts hidden and excluded from layout,
     * and refreshUI later toggles only its visibility depending on the quota.
     */
    private void constructStorageBar(final Composite parent) {
        folderSelectionFooter = new Composite(parent, SWT.NULL);

        final GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;

        folderSelectionFooter.setLayout(gridLayout);

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;

        folderSelectionFooter.setLayoutData(gridData);

        upgradeLink = new Link(folderSelectionFooter, SWT.LEFT);
        GridData upgradeLinkGD = new GridData();
        upgradeLinkGD.horizontalAlignment = GridData.FILL;
        upgradeLinkGD.grabExcessHorizontalSpace = true;
        upgradeLinkGD.exclude = true;

        upgradeLink.setLayoutData(upgradeLinkGD);
        upgradeLink.setVisible(false);
        upgradeLink.setText("<A>" + UPGRADE_LINK + "</A>");
        upgradeLink.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Opens the billing settings page through URLHelper's logged-in page launcher.
                URLHelper.launchPageWithLogin("/settings/billing");
            }
        });
    }

    /**
     * Needs construct first; the listener receives both row selections and checkbox toggles, which
     * it can tell apart by event.detail.
     */
    public void addSelectionListener(Listener listener) {
        fileTree.addListener(SWT.Selection, listener);
    }

    public void dispose() {
        // Unregistering first stops application events from reaching refreshData while widgets are
        // being disposed.
        Application.getInstance().removeEventListener(this);

        // display
        fileTree.dispose();

        itemFont.dispose();

        pathFont.dispose();

        emptyFont.dispose();

        if (folderSelectionFooter != null) {
            folderSelectionFooter.dispose();
        }

        if (selectionMenu != null) {
            selectionMenu.dispose();
        }
    }

    /**
     * For each media scan root not already in nodes, adds it as a checked LOCAL folder when local
     * is true, or as an unchecked row otherwise. For example, with roots A and B and A already
     * linked, only B is added. Nothing is applied here.
     */
    public void populateDefault(boolean local) {
        if (!shouldUseCheckboxes()) {
            log.warn("Could not populate default items because useCheckboxes is not enabled");
            return;
        }

        // check if the specified folder already exists
        for (File folder : NativeHelper.getMediaScanRoots()) {
            if (nodes.containsKey(folder)) {
                continue;
            }

            if (local) {
                nodes.put(folder, LinkType.LOCAL);
            } else {
                uncheckedNodes.add(folder);
            }
        }

        refreshUI();
    }

    /**
     * Rejects the folder when it or any of its ancestors is already in nodes, because the ancestor
     * set starts with the file itself, so exact duplicates are rejected too. With nodes holding
     * /home/u/Music, adding /home/u/Music/Rock fails. Adding a parent of an existing folder is
     * allowed. Callers must refresh the tree.
     */
    public void addFolder(File file, LinkType linkType) {
        Set<File> ancestors = new HashSet<File>();
        File parent = file;

        // build up ancestors
        while (parent != null) {
            ancestors.add(parent);
            parent = parent.getParentFile();
        }

        // check if we are adding an ancestor folder
        for (File folder : nodes.keySet()) {
            if (ancestors.contains(folder)) {
                ZumoUI.getInstance().showMessage(i18n.tr("The folder you are trying to add already exists in {0}", folder.getName()),
                                                 i18n.tr("Could not add folder"),
                                                 SWT.ICON_ERROR | SWT.OK);
                return;
            }
        }

        nodes.put(file, linkType);
    }

    /**
     * Removes the selected row's folder from nodes, then redraws and possibly applies; with single
     * selection this is at most one folder.
     */
    public void removeCurrent() {
        TreeItem[] items = fileTree.getSelection();
        if (items == null) {
            return;
        }

        for (TreeItem item : items) {
            removeFolder((File) item.getData());
        }

        refreshUI();
        autoApply();
    }

    /**
     * Only touches nodes; a folder that is also listed in uncheckedNodes stays in that list.
     */
    public void removeFolder(File syncFolder) {
        if (!nodes.containsKey(syncFolder)) {
            return;
        }

        nodes.remove(syncFolder);
    }

    // this method runs asynchronously, there's no guarantee that this method
    // will be done when it returns
    public void apply() {
        // The body holds this object's monitor, the same one refreshData uses. It snapshots nodes
        // under that map's lock, takes the old existingNodes as the removal side, and makes the
        // snapshot the new existingNodes before any watcher call. Example: old {A:LOCAL, B:LOCAL},
        // new {B:CLOUD, C:LOCAL} gives: remove A; remove B then add it with cloud true; add C with
        // cloud false.
        Thread applyThread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (CombinedMediaSelector.this) {
                // copy current data before refreshing
                SortedMap<File, LinkType> addedFolders;
                synchronized (nodes) {
                    addedFolders = new TreeMap<File, LinkType>(nodes);
                }
                SortedMap<File, LinkType> removedFolders = new TreeMap<File, LinkType>(existingNodes);

                // backup selection
                existingNodes.clear();
                existingNodes.putAll(addedFolders);

                // enable the local server if a sync folder is selected.
                if (addedFolders.size() > 0 && !AppSettings.getLocalServerEnabled()) {
                    // The local server is only ever switched on here, never off, even when the new
                    // selection is empty.
                    AppSettings.setLocalServerEnabled(true);
                }

                    // remove linked folders
                    for (File removedFile : removedFolders.keySet()) {
                        // Folders that disappeared from the selection are unlinked before any
                        // additions.
                        if (!addedFolders.containsKey(removedFile)) {
                            FolderWatcher.getWatcher().removeFolder(removedFile);
                        }
                    }

                    // add/update linked folders
                    for (File addedFile : addedFolders.keySet()) {
                        LinkType addedLinkType = addedFolders.get(addedFile);
                        LinkType removedLinkType = removedFolders.get(addedFile);

                        // check if there are no changes in selection
                        if (addedLinkType == removedLinkType) {
                            continue;
                        }

                        // if this is an update operation, first remove the existing link
                        if (removedLinkType != null) {
                            // Changing a folder's link type is done as an unlink followed by a
                            // fresh link.
                            FolderWatcher.getWatcher().removeFolder(addedFile);
                        }

                        FolderWatcher.getWatcher().addFolder(addedFile, addedLinkType == LinkType.CLOUD);
                    }
                }
            }
        }, "ApplyMediaSelector");

        applyThread.start();
    }

    public void browseAndAddFile() {
        String dialogPath = null;
        // Modal dialog; on Windows it opens in the default user cache directory root, elsewhere in
        // the user's home directory.
        DirectoryDialog dirDialog = new DirectoryDialog(ui.getShell(), SWT.APPLICATION_MODAL);
        dirDialog.setText(i18n.tr("Add Folder"));

        // default to home dir if not Windows
        if (Platform.isWindows()) {
            dirDialog.setFilterPath(CacheSettings.getDefaultUserCacheDirRoot().getAbsolutePath());
        } else {
            dirDialog.setFilterPath(System.getProperty("user.home"));
        }

        dialogPath = dirDialog.open();
        // A null result means the dialog was cancelled, and nothing changes.
        if (dialogPath == null) {
            return;
        }

        File folder = new File(dialogPath);

        // check if we are adding an invalid folder
        try {
            // The watcher's own validation runs before addFolder's ancestor check; a failure shows
            // the exception message and stops.
            FolderWatcher.canAddFolder(folder, false);
        } catch (FolderWatcherException e) {
            MessageBox box = new MessageBox(ui.getShell(), SWT.ICON_ERROR | SWT.OK);
            box.setText(i18n.tr("Error selecting folder"));
            box.setMessage(e.getMessage());
            box.open();

            return;
        }

        addFolder(folder, LinkType.LOCAL);
        refreshUI();
        autoApply();
    }

    // enumerates tree to inject root paths
    public void refreshUI() {
        // Only the quota check runs on the calling thread; the tree work is queued with asyncExec
        // and happens after this method returns.
        if (!uiReady) {
            return;
        }

        // check if we've run out of space and whether we need to show the upgrade link.
        final boolean showUpgradeLink = !Quota.hasSpaceLeft();

        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (upgradeLink != null) {
                    upgradeLink.setVisible(showUpgradeLink);
                }

                // Keeps root rows whose folder is still in nodes and disposes every other root,
                // including the empty placeholder and unchecked rows. Missing folders from nodes
                // are then appended, followed by uncheckedNodes entries. Example: rows A, B with
                // nodes {B, C} and uncheckedNodes [D] gives A disposed, B kept, C and D appended.
                Set<File> displayedFolders = new HashSet<File>();
                TreeItem items[] = fileTree.getItems();

                // remove deselected nodes
                if (items != null) {
                    for (TreeItem node : items) {
                        File folder = (File) node.getData();

                        if (folder != null) {
                            if (nodes.containsKey(folder)) {
                                displayedFolders.add(folder);
                                continue;
                            }
                        }

                        node.dispose();
                    }
                }

                // The hint row has no data, so the next refresh disposes it.
                if (nodes.isEmpty() && uncheckedNodes.isEmpty()) {
                    // enumerate placeholder
                    TreeItem item = new TreeItem(fileTree, SWT.NULL);
                    item.setText(i18n.tr("No content yet. You can add folders below."));
                    item.setFont(emptyFont);
                } else {
                    // enumerate nodes
                    Set<File> clonedNodes = new HashSet<File>(nodes.keySet());
                    for (File file : clonedNodes) {
                        if (displayedFolders.contains(file)) {
                            continue;
                        }

                        // add new nodes
                        TreeItem treeItem = new TreeItem(fileTree, SWT.NULL);
                        populateTreeItem(treeItem, file);
                    }
                }

                // Enumerate the complement of the selected folders. Note: we skip folders that
                // are in 'nodes' because they must have been already added to the tree widget
                // since the previous 'if' statement included every member of 'nodes'.
                List<File> uncheckedCopy = new ArrayList<File>(uncheckedNodes);
                for (File file : uncheckedCopy) {
                    if (nodes.containsKey(file)) {
                        continue;
                    }

                    TreeItem treeItem = new TreeItem(fileTree, SWT.NULL);
                    populateTreeItem(treeItem, file);
                }

                layoutColumns();
            }
        });
    }

    /**
     * Top-level rows have no parent item; only these get the path, link type and checkbox state.
     */
    private boolean isRoot(TreeItem item) {
        return item.getParentItem() == null;
    }

    private void showSelectionMenu(TreeItem item, File file) {
        // calculate location of popup
        Rectangle columnBound = item.getBounds(SELECTION_COLUMN_INDEX);
        // Converts the cell's top-left corner with getShellPosition, then shifts it down by the
        // header height plus 10 pixels and, below, by the cell height, so the menu opens under the
        // clicked cell.
        Point location = ZumoUI.getShellPosition(item.getParent(), new Point(columnBound.x, columnBound.y));

        // adjust the location based on window offset and header height
        location.y += fileTree.getHeaderHeight() + 10;

        selectionMenu.setData(item);
        selectionMenu.setLocation(location.x, location.y + columnBound.height);
        selectionMenu.setVisible(true);
    }

    private void populateTreeItem(TreeItem treeItem, File file) {
        // attach file (used for refreshing)
        treeItem.setData(file);

        // always setup text and image
        treeItem.setText(NAME_COLUMN_INDEX, FileUtility.getDisplayFileName(file));
        treeItem.setImage(NAME_COLUMN_INDEX, SWTUtil.getFileImage(ZumoUI.getInstance().getDisplay(), file));

        // handle root nodes
        if (isRoot(treeItem)) {
            // populate path
            if (file.getParent() != null) {
                treeItem.setFont(PATH_COLUMN_INDEX, pathFont);
                GC gc = new GC(ui.getDisplay());
                try {
                    treeItem.setText(PATH_COLUMN_INDEX, SWTUtil.shortenText(gc, file.getParent(), PATH_COLUMN_WIDTH));
                } finally {
                    gc.dispose();
                }
                treeItem.setForeground(PATH_COLUMN_INDEX, pathColor);
            }

            // populate combo
            if (selectionColumn != null) {
                treeItem.setImage(SELECTION_COLUMN_INDEX, comboDropdown);
                LinkType linkType = nodes.get(file);
                // Rows from uncheckedNodes have no link type and show an empty selection cell.
                treeItem.setText(SELECTION_COLUMN_INDEX, linkType != null ? linkType.getDescription() : "");
            }

            // populate checkboxes
            if (shouldUseCheckboxes()) {
                // Checked exactly when the folder is in nodes, so rows added from uncheckedNodes
                // appear unchecked.
                treeItem.setChecked(nodes.containsKey(file));
            }
        }

        // add a place holder
        if (shouldAllowNodeExpansion() && file.isDirectory()) {
            new TreeItem(treeItem, SWT.NULL);
        }
    }

    // size the columns based on the available width so they look neat
    private void layoutColumns() {
        // The name column gets whatever width is left after the selection column, the path column
        // and the checkbox area.
        int availableWidth = fileTree.getClientArea().width;

        if (selectionColumn != null) {
            int selectionColumnWidth = selectionColumn.getWidth();
            // The selection column is packed to its content; if that is at least its old width it
            // gets 7 extra pixels, otherwise the old width is restored, so it never shrinks.
            // Example: old 120 and packed 110 stays 120; packed 130 becomes 137.
            selectionColumn.pack();

            // adjust the padding to make it look like it's not edge to edge
            if (selectionColumn.getWidth() >= selectionColumnWidth) {
                selectionColumn.setWidth(selectionColumn.getWidth() + 7);
            } else {
                selectionColumn.setWidth(selectionColumnWidth);
            }

            availableWidth -= selectionColumn.getWidth();
        }

        availableWidth -= pathColumn.getWidth();

        // remove checkbox offset
        if (shouldUseCheckboxes()) {
            // Checkbox width comes from NativeHelper; for example a 500-pixel client area with
            // 137, 180 and 20 leaves 163 for names.
            availableWidth -=  NativeHelper.getSWTCheckboxColumnWidth();
        }

        nameColumn.setWidth(availableWidth);
    }

    /**
     * Called after removals, browsed additions and link type changes, but not after checkbox
     * toggles.
     */
    private void autoApply() {
        if (this.shouldAutoApply()) {
            apply();
        }
    }

    //
    // Application Events
    //
    @Override
    public void onApplicationEvent(final Application.Event event) {
        switch (event) {
            case FOLDER_LINKED:
            case FOLDER_UNLINKED:
                refreshData();
                break;
            default:
                break;
        }
    }
}
