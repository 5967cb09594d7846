/*
 * Builds the preferences window: a shell split into a fixed-width column of clickable page labels
 * on the left and a stack of page widgets on the right. Page widgets are created lazily by
 * getPage, which builds them on the UI thread through createPage and caches them in _pages. openTo
 * makes the chosen page the stack's top control, swaps bold and normal fonts between the previous
 * and new labels, notifies the page and raises the shell. Closing the window only hides it: cached
 * pages get onClose, and all but Status are disposed and dropped so they are rebuilt on the next
 * open. The fonts, cursor and background image live in static fields shared by every instance.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.ConsoleConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/** Central console ui widget. */
public class CentralConsole {
    /** Internationalization. */
    protected static I18n i18n =
        I18nFactory.getI18n(CentralConsole.class, "com.elrador.i18n.Messages");

    /**
     * Point size for both Verdana fonts; only the style differs, normal for unselected labels and
     * bold for the selected one.
     */
    private static final int FONT_SIZE = 8;

    // Shell dimensions.
    private static final int WIDTH = 800;
    /**
     * constructWidget first sizes the shell to WIDTH - 1. The first openTo then sets it to exactly
     * WIDTH by HEIGHT, so that call is a real size change and fires SWT.Resize, which redraws the
     * background.
     */
    private static final int HEIGHT = 500;

    // Colors and alpha, taken from ConsoleConfig.
    private final static String BEGIN_GRADIENT_COLOR = ConsoleConfig.getBeginGradientColor();
    /**
     * The colours are strings resolved through _ui.getColor. The alpha is applied only by the
     * selection paint listeners.
     */
    private final static String END_GRADIENT_COLOR = ConsoleConfig.getEndGradientColor();
    private final static String SELECTION_COLOR = ConsoleConfig.getSelectionColor();
    private final static int SELECTION_ALPHA = ConsoleConfig.getSelectionAlphaValue();

    // Enum for all the pages.
    public enum Page { Status, Manage, Settings, iTunes, About };

    // Main ui.
    protected ZumoUI _ui;

    // Main shell.
    protected Shell _shell;

    // Selected page, if any.
    protected Page _selectedPage;

    // Labels on left side of each page.
    protected HashMap<Page, Composite> _labels;

    // Widget corresponding to each page.
    protected HashMap<Page, CentralConsolePage> _pages;

    // Stack layout of pages.
    protected StackLayout _stackLayout;

    /**
     * Parent of every page container; _stackLayout shows one of them at a time.
     */
    protected Composite _pagesContainer;

    // Labels container.
    protected Composite _labelsContainer;

    /**
     * Used as the label column's width hint, as the width of the gradient strip, and to centre the
     * logo at x = 100.
     */
    protected final static int labelWidth = 200;
    /**
     * The corner logo's bottom edge sits this many pixels above the bottom of the client area.
     */
    protected final static int footerHeight = 15;

    /**
     * Static, so each new console overwrites them; each value is passed to ui.registerResource
     * when it is created.
     */
    private static Font unselectedFont;
    private static Font selectedFont;

    private static Cursor hoverCursor;

    // Keep last reference to old image so we can dispose it.
    private static Image oldImage;

    /**
     * True until the first openTo, which applies the final shell size and clears it.
     */
    private boolean _firstOpen;

    /**
     * Open the console to the specified page and bring the window forward.
     */
    public CentralConsolePage openTo(Page page) {
        // Captured before _selectedPage is overwritten so the previous label's font can be reset.
        Page previousPage = _selectedPage;
        _selectedPage = page;
        // getPage builds the page on first use, e.g. the first openTo(Settings) creates a
        // SettingsConsolePage. A null result leaves the stack with no top control.
        _stackLayout.topControl = getPage(page) == null ? null
                : _pages.get(page).getContainer();

        // On the first call previousPage is null; HashMap.get(null) returns null, so no reset is
        // done.
        Composite previousLabel = _labels.get(previousPage);
        if (previousLabel != null) {
            previousLabel.setFont(unselectedFont);
            // The icon and text Labels hold their own fonts, so the font is set on each child as
            // well as on the composite.
            for (Control c : previousLabel.getChildren()) {
                c.setFont(unselectedFont);
            }
        }
        // Expects a label for page; _labels holds only the pages that constructWidget did not
        // skip.
        Composite label = _labels.get(page);
        label.setFont(selectedFont);
        for (Control c : label.getChildren()) {
            c.setFont(selectedFont);
        }

        // Re-layout is needed for StackLayout to show the new topControl.
        _pagesContainer.layout();
        if (_pages.get(page) != null) {
            _pages.get(page).onOpen();

            // Force redraw of the page header.
            _pages.get(page).redrawHeader();
        }

        // On first open, set the final shell size.
        if (_firstOpen) {
            // Completes the one-pixel size change begun in constructWidget.
            _shell.setSize(WIDTH, HEIGHT);
            _firstOpen = false;
        }

        // Opening, forcing activation and clearing minimization together bring the window forward
        // even if it was hidden, behind other windows or minimized.
        _shell.open();
        ZumoUI.forceActive(_shell);
        _shell.setMinimized(false);

        // Returns the cached page, which may be null if createPage produced nothing.
        return _pages.get(page);
    }

    /**
     * Indicate whether the console is open and currently viewing a specific page.
     */
    public boolean isVisible(Page page) {
        // Any further call on a disposed shell would throw, so that case is answered first.
        if (_shell.isDisposed())
            return false;
        // _selectedPage stays set after the shell is hidden, so the visibility check is what makes
        // this false when the window is closed.
        return _shell.getVisible() && page == _selectedPage;
    }

    /**
     * Lazily creates and caches the page. If createPage returns null, that null is stored and
     * creation is tried again on the next call.
     */
    public CentralConsolePage getPage(Page page) {
        if (_pages.get(page) == null) {
            _pages.put(page, createPage(page));
        }

        return _pages.get(page);
    }

    public Shell getShell() {
        return _shell;
    }

    public CentralConsole(ZumoUI ui) {
        _ui = ui;
        // Marks the window as not yet opened, so the first openTo sets the final size.
        _firstOpen = true;

        _labels = new HashMap<Page, Composite>();
        _pages = new HashMap<Page, CentralConsolePage>();

        // Create fonts/cursors, register for destruction.
        Display display = _ui.getDisplay();

        // Hand cursor shown over every label, icon and text in the left column.
        hoverCursor = new Cursor(display, SWT.CURSOR_HAND);
        if (hoverCursor != null) {
            ui.registerResource(hoverCursor);
        }

        unselectedFont = new Font(display, "Verdana", FONT_SIZE, SWT.NORMAL);
        if (unselectedFont != null) {
            ui.registerResource(unselectedFont);
        }

        // Both fonts and the cursor must exist before constructWidget runs, because it assigns
        // them to every label.
        selectedFont = new Font(display, "Verdana", FONT_SIZE, SWT.BOLD);
        if (selectedFont != null) {
            ui.registerResource(selectedFont);
        }

        // Build ui.
        constructWidget();
    }

    /**
     * oldImage is the shell's current background. Pages present here are Status plus any page
     * opened since the last close.
     */
    public void dispose() {
        if (oldImage != null && !oldImage.isDisposed())
            oldImage.dispose();

        // Dispose active pages.
        for (CentralConsolePage page : _pages.values()) {
            // Entries can be null when createPage produced nothing.
            if (page != null)
                page.dispose();
        }
    }

    /** Set up this widget's ui components. */
    private void constructWidget() {
        // SHELL_TRIM gives a normal title bar with close, minimize and resize.
        _shell = new Shell(_ui.getDisplay(), SWT.SHELL_TRIM);
        if (Platform.isWindows()) {
            ZumoUI.addShellIcon(_shell);
        }

        // Children with default backgrounds inherit the shell's background, so the gradient and
        // logo show through them.
        _shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // One pixel narrower than the final width; see WIDTH.
        _shell.setSize(WIDTH - 1, HEIGHT);
        _shell.setText(i18n.tr("{0} Preferences",
                GeneralConfig.getBrandName()));

        // Hide instead of close.  On closing, call onClose for all active pages.
        _shell.addListener(SWT.Close, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Walks every enum value, so pages that were never created are handled too;
                // removing a key that is absent is harmless.
                for (Page page : Page.values()) {
                    CentralConsolePage pageInstance = _pages.get(page);
                    if (pageInstance != null) {
                        pageInstance.onClose();
                        // The status page is kept alive; other pages are disposed
                        // and recreated on the next open.
                        if (page == Page.Status) {
                            // Skips both dispose and removal, so the Status page and its state
                            // survive the close.
                            continue;
                        }
                        // Dispose of page ui components.
                        pageInstance.dispose();
                    }
                    _pages.remove(page);
                }
                // Setting doit to false cancels the close, so the shell is never disposed here,
                // only hidden.
                _shell.setVisible(false);
                event.doit = false;
            }
        });

        // Draw background.
        _shell.addListener(SWT.Resize, new SafeListener() {
            public void safeHandleEvent(Event event) {
                Display display = _ui.getDisplay();
                Rectangle clientArea = _shell.getClientArea();
                // With a client height of 470, footerY is 455; a 40-pixel logo is then drawn at y
                // = 415, centred on x = 100.
                int footerY = clientArea.height - footerHeight;

                // Create gradient of appropriate size.
                Image background = new Image(display,
                                    Math.max(1, clientArea.width),
                                    Math.max(1, clientArea.height));
                GC gc = new GC(background);
                gc.setForeground(_ui.getColor(BEGIN_GRADIENT_COLOR));
                gc.setBackground(_ui.getColor(END_GRADIENT_COLOR));
                // Vertical gradient covering only the 200-pixel label column; the rest of the
                // image is left unpainted.
                gc.fillGradientRectangle(clientArea.x, clientArea.y, 
                        labelWidth,
                        clientArea.height, true);

                // Corner logo.
                Image logo = _ui.getImage(ConsoleConfig.getCornerLogoImage());
                if (logo != null) {
                    // Logo is horizontally centred in the label column and bottom-aligned to
                    // footerY.
                    gc.drawImage(logo, (labelWidth / 2) - logo.getBounds().width / 2, 
                                       footerY - logo.getBounds().height);
                }
                // The GC is released before the image is installed as the background.
                gc.dispose();

                // The new image is installed before the old one is disposed, so the shell never
                // points at a disposed image.
                _shell.setBackgroundImage(background);
                if (oldImage != null && !oldImage.isDisposed())
                    oldImage.dispose();

                oldImage = background;
            }
        });

        GridLayout shellLayout = new GridLayout();
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        // Two columns: the label column and the page stack.
        shellLayout.numColumns = 2;
        shellLayout.horizontalSpacing = 0;
        _shell.setLayout(shellLayout);

        // Fixed width via widthHint and stretched to full height.
        _labelsContainer = new Composite(_shell, SWT.None);
        GridData labelsContainerData = new GridData();
        labelsContainerData.grabExcessVerticalSpace = true;
        labelsContainerData.verticalAlignment = GridData.FILL;
        labelsContainerData.widthHint = labelWidth;
        _labelsContainer.setLayoutData(labelsContainerData);

        GridLayout labelsLayout = new GridLayout();
        labelsLayout.marginTop = 8;
        labelsLayout.marginWidth = 0;
        labelsLayout.numColumns = 1;
        _labelsContainer.setLayout(labelsLayout);

        // Build easy-clickables + labels.
        for (final Page page : Page.values()) {
            // Skips pages that get no label: Status and iTunes in the Virga app, iTunes when it is
            // not installed, and Manage when folder linking is disabled.
            if ((AppSettings.isVirgaApp() && (page == Page.Status || page == Page.iTunes)) ||
                (page == Page.iTunes && !MediaProgram.isInstalled(MediaProgram.Type.iTunes)) ||
                (page == Page.Manage && !AppSettings.isFolderLinkingEnabled()))
                continue;

            // Each row is a composite with two columns, icon then text.
            final Composite label = new Composite(_labelsContainer, SWT.None);
            GridData itemData = new GridData();
            itemData.grabExcessHorizontalSpace = true;
            itemData.horizontalAlignment = GridData.FILL;
            label.setLayoutData(itemData);

            GridLayout itemLayout = new GridLayout();
            itemLayout.marginHeight = 5;
            itemLayout.marginWidth = 15;
            itemLayout.numColumns = 2;
            label.setLayout(itemLayout);
            label.setCursor(hoverCursor);
            // INHERIT_FORCE makes the icon and text draw the inherited background, so the gradient
            // shows behind them.
            label.setBackgroundMode(SWT.INHERIT_FORCE);

            final Label icon = new Label(label, SWT.None);
            icon.setCursor(hoverCursor);
            final Label text = new Label(label, SWT.None);
            GridData textData = new GridData();
            textData.grabExcessHorizontalSpace = true;
            textData.horizontalAlignment = GridData.FILL;
            text.setLayoutData(textData);
            text.setCursor(hoverCursor);
            text.setForeground(_ui.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            text.setFont(unselectedFont);

            switch (page) {
                case Status:
                    icon.setImage(_ui.getImage(ConsoleConfig.getStatusImage()));
                    text.setText(i18n.tr("Transfer Status"));
                    break;
                case Manage:
                    icon.setImage(_ui.getImage(ConsoleConfig.getLinkedFolderImage()));
                    text.setText(i18n.tr("Manage Content"));
                    break;
                case Settings:
                    icon.setImage(_ui.getImage(ConsoleConfig.getSettingsImage()));
                    text.setText(i18n.tr("Settings"));
                    break;
                case iTunes:
                    icon.setImage(_ui.getImage(ConsoleConfig.getMusicPhotosImage()));
                    text.setText(i18n.tr("Music"));
                    break;
                case About:
                    icon.setImage(_ui.getImage(ConsoleConfig.getAboutImage()));
                    text.setText(i18n.tr("About"));
                    break;
            }
            // Only labels built here enter _labels; openTo relies on this map.
            _labels.put(page, label);

            // Mouse-down is registered on the row, the icon and the text, because a click on a
            // child Label is delivered to that Label, not to the row.
            label.addListener(SWT.MouseDown, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    openTo(page);
                }
            });
            text.addListener(SWT.MouseDown, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    openTo(page);
                }
            });
            icon.addListener(SWT.MouseDown, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    openTo(page);
                }
            });

            // Whole thing is highlighted.
            label.addListener(SWT.Paint, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    // Paints only for the selected row; openTo's layout and redraw trigger the
                    // repaint after a change.
                    if (_selectedPage != page)
                        return;
                    Rectangle bounds = label.getBounds();
                    event.gc.setAlpha(SELECTION_ALPHA);
                    event.gc.setBackground(_ui.getColor(SELECTION_COLOR));
                    // The fill starts at x = 8 and extends 40 pixels beyond the row; painting is
                    // clipped to the row, so only the left corners appear rounded. For example, a
                    // 200-wide row is filled from 8 to 248 but shows 8 to 200.
                    event.gc.fillRoundRectangle(8, 0, bounds.width + 40, bounds.height, 8, 8);
                }
            });

            // Only icon and text are highlighted.
            icon.addListener(SWT.Paint, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    // Child Labels paint over the row, so each applies the same translucent fill
                    // to its own area.
                    if (_selectedPage != page)
                        return;
                    Rectangle bounds = icon.getBounds();
                    event.gc.setAlpha(SELECTION_ALPHA);
                    event.gc.setBackground(_ui.getColor(SELECTION_COLOR));
                    event.gc.fillRectangle(0, 0, bounds.width, bounds.height);
                }
            });

            text.addListener(SWT.Paint, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    if (_selectedPage != page)
                        return;
                    Rectangle bounds = text.getBounds();
                    event.gc.setAlpha(SELECTION_ALPHA);
                    event.gc.setBackground(_ui.getColor(SELECTION_COLOR));
                    event.gc.fillRectangle(0, 0, bounds.width, bounds.height);
                }
            });
        }

        // Stack layout.
        _pagesContainer = new Composite(_shell, SWT.None);
        // Takes all remaining width and height beside the label column.
        GridData pagesData = new GridData();
        pagesData.grabExcessVerticalSpace = true;
        pagesData.verticalAlignment = GridData.FILL;
        pagesData.grabExcessHorizontalSpace = true;
        pagesData.horizontalAlignment = GridData.FILL;
        _pagesContainer.setLayoutData(pagesData);

        // Only the page container set as topControl is visible; margins are zero so pages fill the
        // area.
        _stackLayout = new StackLayout();
        _stackLayout.marginHeight = 0;
        _stackLayout.marginWidth = 0;
        _pagesContainer.setLayout(_stackLayout);

        // Centres the shell before its first open.
        ZumoUI.centerShell(_shell);
    }

    private CentralConsolePage createPage(final Page page) {
        // The one-element array lets the anonymous runnable hand its result back. syncExec runs it
        // on the UI thread and waits, so retPage[0] is set before the return.
        final CentralConsolePage retPage[] = new CentralConsolePage[1];
        ZumoUI.syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                switch(page) {
                case Status:
                    retPage[0] = new StatusConsolePage(_ui, _pagesContainer);
                    break;
                case Manage:
                    retPage[0] = new CombinedMediaConsolePage(_ui, _pagesContainer, _shell);
                    break;
                case Settings:
                    retPage[0] = new SettingsConsolePage(_ui, _pagesContainer, _shell);
                    break;
                case iTunes:
                    retPage[0] = new iTunesConsolePage(_ui, _pagesContainer, _shell);
                    break;
                case About:
                    retPage[0] = new AboutConsolePage(_ui, _pagesContainer);
                    break;
                // An unlisted page leaves retPage[0] null.
                default:
                    break;
                }
            }
        });
        return retPage[0];
    }
}
