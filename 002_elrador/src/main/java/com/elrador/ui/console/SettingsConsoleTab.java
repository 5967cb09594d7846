/*
 * Base for one tab of the Settings page. The constructor makes the tab's three Verdana fonts, a
 * subclass builds its widgets and then calls addButtons, and edits report through setApplyEnabled,
 * which switches the left button between Close and Cancel and turns Apply on or off. The
 * Close/Cancel button calls the subclass's reset and closes the shell; Apply calls its apply. The
 * fonts outlive the widgets and are freed only when the page calls disposeFonts.
 */
package com.elrador.ui.console;

import com.elrador.swt.SafeListener;
import com.elrador.ui.SWTConstants;
import com.elrador.ui.ZumoUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * One tab of the Settings page. A tab builds its content in constructTab and ends it with
 * addButtons, the Close/Cancel and Apply row; any edit calls setApplyEnabled(true).
 */
public abstract class SettingsConsoleTab {
    private static final I18n tabI18n = I18nFactory.getI18n(SettingsConsoleTab.class, "com.elrador.i18n.Messages");

    protected static Log log = LogFactory.getLog(SettingsConsoleTab.class);

    protected static final String HEADER_TEXT_FONT_COLOR = CentralConsolePage.HEADER_TEXT_FONT_COLOR;

    protected ZumoUI ui;
    protected Shell shell;
    protected SettingsConsolePage parentPage;

    protected Font headerFont;
    protected Font defaultFont;
    protected Font smallFont;

    /** Close, or Cancel while there are unapplied changes. */
    protected Button cancel;
    /**
     * Enabled only while there are unapplied edits; addButtons creates it disabled.
     */
    protected Button apply;

    /**
     * Each SWT Font holds an operating system resource on the UI's display, so each one made here
     * must later be freed, which disposeFonts does.
     */
    public SettingsConsoleTab(ZumoUI ui, Shell shell, SettingsConsolePage parentPage) {
        this.ui = ui;
        this.shell = shell;
        this.parentPage = parentPage;

        headerFont = new Font(ui.getDisplay(), "Verdana", SWTConstants.SETTINGS_PAGE_HEADER_TEXT_FONT_SIZE, SWT.NONE);
        defaultFont = new Font(ui.getDisplay(), "Verdana", SWTConstants.SETTINGS_PAGE_DEFAULT_FONT_SIZE, SWT.NONE);
        smallFont = new Font(ui.getDisplay(), "Verdana", SWTConstants.SETTINGS_PAGE_SMALL_FONT_SIZE, SWT.NONE);
    }

    public abstract String getTabName();

    public abstract Composite getTabContent();

    public abstract void constructTab(Composite parent, int style);

    /** Stores the tab's values. */
    public abstract void apply();

    /** Shows the stored values again. */
    public abstract void reset();

    /** Reloads values that come from elsewhere (the server), when the page opens. */
    public void refresh() {
    }

    /**
     * Empty hook that subclasses may override; it does not free the fonts.
     */
    public void dispose() {
    }

    /** Called by the page when it is disposed. */
    void disposeFonts() {
        // Skips a font that is null or already disposed, so calling this twice does no harm.
        for (Font font : new Font[] { headerFont, defaultFont, smallFont }) {
            if (font != null && !font.isDisposed()) {
                font.dispose();
            }
        }
    }

    public void setApplyEnabled(boolean enabled) {
        // cancel is null until addButtons has run and disposed once the tab's widgets are gone; an
        // edit reported at either time changes nothing.
        if (cancel == null || cancel.isDisposed()) {
            return;
        }
        // true means there are unapplied changes, so the button reads Cancel and Apply is on;
        // false reads Close and turns Apply off.
        cancel.setText(enabled ? tabI18n.tr("Cancel") : tabI18n.tr("Close"));
        apply.setEnabled(enabled);
    }

    /**
     * Adds a separator and the button row: Close (drops unapplied changes and closes the console)
     * and Apply.
     */
    protected void addButtons(Composite parent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData separatorData = new GridData();
        separatorData.grabExcessHorizontalSpace = true;
        separatorData.horizontalAlignment = SWT.FILL;
        separator.setLayoutData(separatorData);

        Composite buttons = new Composite(parent, SWT.NONE);
        GridLayout buttonsLayout = new GridLayout();
        // Three columns: a filler label that grabs the spare width and so pushes the two 100-pixel
        // buttons to the right edge.
        buttonsLayout.numColumns = 3;
        buttons.setLayout(buttonsLayout);
        GridData buttonsData = new GridData();
        buttonsData.grabExcessHorizontalSpace = true;
        buttonsData.horizontalAlignment = SWT.FILL;
        buttonsData.heightHint = 30;
        buttons.setLayoutData(buttonsData);

        Label filler = new Label(buttons, SWT.NONE);
        GridData fillerData = new GridData();
        fillerData.grabExcessHorizontalSpace = true;
        fillerData.horizontalAlignment = SWT.FILL;
        filler.setLayoutData(fillerData);

        cancel = new Button(buttons, SWT.PUSH);
        GridData cancelData = new GridData();
        cancelData.widthHint = 100;
        cancel.setLayoutData(cancelData);
        cancel.setText(tabI18n.tr("Close"));
        cancel.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Drops the edits by showing the stored values again, then puts the label back to
                // Close and turns Apply off before the shell closes.
                reset();
                setApplyEnabled(false);
                shell.close();
            }
        });

        apply = new Button(buttons, SWT.PUSH);
        GridData applyData = new GridData();
        applyData.widthHint = 100;
        apply.setLayoutData(applyData);
        apply.setText(tabI18n.tr("Apply"));
        apply.setEnabled(false);
        apply.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Runs the subclass's apply; this listener leaves the button state as it is.
                apply();
            }
        });
    }
}
