/*
 * Manage Content page for the console: wraps a CombinedMediaSelector, set to apply changes
 * automatically, under a header and above a separator and a button bar. Add Folder asks the
 * selector to browse for a folder, and Remove Folder removes the selector's current entry. Remove
 * Folder starts disabled and is enabled once the selector reports a selection. getContainer
 * exposes the outer composite so the console can stack it; dispose releases the selector and then
 * the composite.
 */
package com.elrador.ui.console;

import com.elrador.media.ui.CombinedMediaSelector;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

// Combined media selector panel for media console page. 
public class CombinedMediaConsolePage extends CentralConsolePage {
    protected static I18n i18n = I18nFactory.getI18n(CombinedMediaConsolePage.class,
                                                     "com.elrador.i18n.Messages");

    // Container for everything.
    protected Composite mediaContainer;
    /**
     * Opens the selector's folder browser.
     */
    private Button addButton;

    // Remove media folder button.
    private Button removeButton;

    protected Button update;

    protected Shell shell;
    protected CombinedMediaSelector mediaSelector;

    /**
     * The selector is created before constructWidget, because constructWidget calls
     * mediaSelector.construct and adds a listener to it.
     */
    public CombinedMediaConsolePage(ZumoUI ui, Composite parent, Shell shell) {
        super(ui);
        mediaSelector = new CombinedMediaSelector(ui, shell);
        // Selector changes are applied without a separate confirm step.
        mediaSelector.setAutoApply(true);
        this.shell = shell;
        constructWidget(parent);
    }

    /**
     * Composite the console's stack layout shows for this page.
     */
    @Override
    public Control getContainer() {
        return mediaContainer;
    }

    @Override
    public void dispose() {
        // The container may already be disposed, for example along with its parent, hence the
        // isDisposed check.
        super.dispose();
        mediaSelector.dispose();
        if (mediaContainer != null && !mediaContainer.isDisposed()) {
            mediaContainer.dispose();
        }
    }

    /**
     * Nothing to refresh on open.
     */
    @Override
    public void onOpen() {}

    protected void constructWidget(Composite parent) {
        mediaContainer = new Composite(parent, 0);
        GridLayout containerLayout = new GridLayout();
        containerLayout.numColumns = 1;
        containerLayout.marginWidth = 0;
        containerLayout.marginHeight = 0;
        mediaContainer.setLayout(containerLayout);
        // Sets the whole page's background, header included.
        mediaContainer.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));

        // Header.
        generateHeader(mediaContainer, 0);
        // Header button shows the page title.
        addHeaderButton(i18n.tr("Manage Content"));

        Composite selectorContainer = new Composite(mediaContainer, 0);
        GridLayout selectorLayout = new GridLayout();
        selectorLayout.numColumns = 1;
        selectorLayout.marginWidth = 10;
        selectorLayout.marginHeight = 0;
        // 30 pixels above the selector and 10 on each side.
        selectorLayout.marginTop = 30;
        selectorContainer.setLayout(selectorLayout);

        GridData selectorData = new GridData();
        selectorData.horizontalAlignment = GridData.FILL;
        selectorData.grabExcessHorizontalSpace = true;
        selectorData.verticalAlignment = GridData.FILL;
        selectorData.grabExcessVerticalSpace = true;
        selectorContainer.setLayoutData(selectorData);

        // The selector builds its widgets inside this container with a border.
        mediaSelector.construct(selectorContainer, SWT.BORDER);

        mediaSelector.addSelectionListener(new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Any selection event enables removal; the check guards against events arriving
                // after the page's widgets are disposed.
                if (removeButton != null && !removeButton.isDisposed())
                    removeButton.setEnabled(true);
            }
        });

        // Separator
        final Label sep = new Label(mediaContainer, SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData separatorData = new GridData();
        // Indented 10 pixels; its width is fixed by the resize listener below.
        separatorData.horizontalIndent = 10;
        sep.setLayoutData(separatorData);

        // Resize listener - force separator to fill width.
        mediaContainer.addListener(SWT.Resize, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // widthHint is the client width minus 20, so a 600-pixel page gives a 580-pixel
                // line with 10 pixels on each side.
                Rectangle clientArea = mediaContainer.getClientArea();
                ((GridData) sep.getLayoutData()).widthHint = clientArea.width - 20;
                // Re-layout of all descendants so the new width hint takes effect.
                mediaContainer.layout(true, true);
            }
        });

        // Button bar.
        Composite buttonBar = new Composite(mediaContainer, 0);
        GridLayout buttonBarLayout = new GridLayout();
        buttonBarLayout.numColumns = 5;
        buttonBarLayout.marginWidth = 5;
        buttonBar.setLayout(buttonBarLayout);

        GridData buttonBarData = new GridData();
        buttonBarData.grabExcessHorizontalSpace = true;
        buttonBarData.horizontalAlignment = GridData.FILL;
        // Fixed 50-pixel bar below the separator.
        buttonBarData.heightHint = 50;
        buttonBar.setLayoutData(buttonBarData);

        addButton = new Button(buttonBar, SWT.PUSH);
        GridData addButtonData = new GridData();
        addButtonData.widthHint = 140;
        // 25-pixel button height only on Windows; other platforms use the default.
        if (Platform.isWindows()) addButtonData.heightHint = 25;
        addButtonData.verticalAlignment = GridData.BEGINNING;
        addButton.setLayoutData(addButtonData);
        addButton.setImage(ui.getImage("wizard/media/add_folder.png"));
        addButton.setText(i18n.tr("Add Folder"));
        addButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                mediaSelector.browseAndAddFile();
            }
        });

        removeButton = new Button(buttonBar, SWT.PUSH);
        GridData removeButtonData = new GridData();
        removeButtonData.widthHint = 140;
        removeButtonData.verticalAlignment = GridData.BEGINNING;
        removeButton.setLayoutData(removeButtonData);
        removeButton.setText(i18n.tr("Remove Folder"));
        // Stays disabled until the selector reports a selection.
        removeButton.setEnabled(false);
        removeButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                mediaSelector.removeCurrent();
            }
        });

        // Spacer.
        Composite spacer = new Composite(buttonBar, 0);
        GridData spacerData = new GridData();
        // Takes the spare width, keeping the buttons at the left.
        spacerData.grabExcessHorizontalSpace = true;
        spacerData.horizontalAlignment = GridData.FILL;
        spacer.setLayoutData(spacerData);
    }
}
