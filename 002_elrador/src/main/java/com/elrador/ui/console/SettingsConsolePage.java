/*
 * Builds a settings page from three tabs: the constructor creates the tab objects, then
 * constructWidget puts a header above a stacked tab area. Each tab adds its content to that area
 * and a label to the header. A click on a label calls showTab, which recolours every label and
 * brings that tab's content to the top. onOpen resets every tab each time the console shows the
 * page.
 */
package com.elrador.ui.console;

import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Console page holding the General, Network and Notification tabs. The header buttons switch the
 * tab shown; each tab has its own Apply and Close buttons.
 */
public class SettingsConsolePage extends CentralConsolePage {
    /**
     * Label colour for the tabs not shown; the shown tab's label uses HEADER_TEXT_FONT_COLOR.
     */
    private static final String UNSELECTED_TAB_COLOR = "7F8C99";

    protected Composite container;
    protected Composite tabArea;
    protected StackLayout tabLayout;

    protected List<SettingsConsoleTab> tabs = new ArrayList<SettingsConsoleTab>();
    /**
     * Filled in the same loop that builds the tabs, so index i holds the label for tabs.get(i);
     * showTab relies on this pairing.
     */
    protected List<Label> tabButtons = new ArrayList<Label>();

    public SettingsConsolePage(ZumoUI ui, Composite parent, Shell shell) {
        super(ui);
        // The tabs must exist before constructWidget runs, because it loops over them; the order
        // they are added sets the order of the header labels.
        tabs.add(new SettingsGeneralTab(ui, shell, this));
        tabs.add(new SettingsNetworkTab(ui, shell, this));
        tabs.add(new SettingsNotificationTab(ui, shell, this));
        constructWidget(parent);
    }

    @Override
    public Control getContainer() {
        return container;
    }

    /**
     * Every tab shows the stored values again, with Apply off, and reloads what it shows from
     * elsewhere.
     */
    @Override
    public void onOpen() {
        for (SettingsConsoleTab tab : tabs) {
            tab.reset();
            // Comes after reset, so Apply is off at this point whatever reset did to the fields.
            tab.setApplyEnabled(false);
            tab.refresh();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        for (SettingsConsoleTab tab : tabs) {
            tab.dispose();
        }
        if (container != null && !container.isDisposed()) {
            container.dispose();
        }
        // Fonts are released last, after the container and the controls that used them have been
        // disposed.
        for (SettingsConsoleTab tab : tabs) {
            tab.disposeFonts();
        }
    }

    protected void constructWidget(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        GridLayout containerLayout = new GridLayout();
        containerLayout.numColumns = 1;
        containerLayout.marginWidth = 0;
        containerLayout.marginHeight = 0;
        container.setLayout(containerLayout);
        container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        container.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // The header takes the first row of the one-column grid; tabArea below it grabs the space
        // that is left.
        generateHeader(container, 0);

        tabArea = new Composite(container, SWT.NONE);
        tabLayout = new StackLayout();
        tabLayout.marginWidth = 15;
        tabLayout.marginHeight = 15;
        tabArea.setLayout(tabLayout);
        GridData tabAreaData = new GridData();
        tabAreaData.grabExcessHorizontalSpace = true;
        tabAreaData.grabExcessVerticalSpace = true;
        tabAreaData.horizontalAlignment = GridData.FILL;
        tabAreaData.verticalAlignment = GridData.FILL;
        tabArea.setLayoutData(tabAreaData);

        for (final SettingsConsoleTab tab : tabs) {
            // The tab builds its content inside tabArea, so getTabContent returns a child the
            // stack layout can show.
            tab.constructTab(tabArea, SWT.NONE);

            Label button = addHeaderButton(tab.getTabName());
            button.setCursor(ui.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            button.addListener(SWT.MouseDown, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    showTab(tab);
                }
            });
            tabButtons.add(button);
        }

        // The first tab added (General) is shown when the page is built.
        showTab(tabs.get(0));
    }

    protected void showTab(SettingsConsoleTab tab) {
        for (int i = 0; i < tabs.size(); i++) {
            tabButtons.get(i).setForeground(ui.getColor(tabs.get(i) == tab ? HEADER_TEXT_FONT_COLOR
                    : UNSELECTED_TAB_COLOR));
        }
        tabLayout.topControl = tab.getTabContent();
        // Lays out all descendants again so the new top control fills the area at its current
        // size.
        tabArea.layout(true, true);
    }
}
