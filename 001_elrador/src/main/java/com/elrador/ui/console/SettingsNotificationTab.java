/*
 * Builds the settings tab that lets the user pick which notification types may show, and maps each
 * checkbox to a "don't bother" flag in UISettings. constructTab must run before apply or reset,
 * since both read the checkbox fields it creates. Toggling any checkbox only enables Apply; apply
 * writes the inverted selections to UISettings, and reset reads them back into the checkboxes. The
 * media checkbox exists only when hasItunes is true, and apply and reset check the same flag
 * before touching it.
 */
package com.elrador.ui.console;

import com.elrador.configuration.UISettings;
import com.elrador.notification.NotificationType;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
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
 * Notification tab provides options to regulate notifications from the bubble
 * popup.
 */
public class SettingsNotificationTab extends SettingsConsoleTab {
  protected static I18n i18n = I18nFactory.getI18n(SettingsNotificationTab.class, "com.elrador.i18n.Messages");

  /**
   * Read once per instance, so the iTunes check happens at construction and is not repeated. When
   * false, notificationMediaButton stays null, which is why every use of it sits behind this flag.
   */
  protected boolean hasItunes = MediaProgram.isInstalled(MediaProgram.Type.iTunes);

  /**
   * Composite for this tab.
   */
  protected Composite notification;

  /**
   * Checkbox for streaming notifications
   */
  protected Button notificationStreamButton;
  /**
   * Checkbox for file change notifications.
   */
  protected Button notificationShareButton;
  /**
   * Checkbox for media notifications
   */
  protected Button notificationMediaButton;

  /**
   * Constructs a new notification tab using the UI context and a pointer
   * to the container it will be placed in.
   */
  public SettingsNotificationTab(ZumoUI ui, Shell shell, SettingsConsolePage containerConsolePage) {
    super(ui, shell, containerConsolePage);
  }

  /**
   * Returns the tab name that is displayed in the tabs bar.
   */
  @Override
  public String getTabName() {
    // The translated label comes from the Messages bundle through the shared i18n instance; the
    // key falls back to itself if no translation exists.
    return i18n.tr("Notification");
  }

  /**
   * Returns the displayable content for the notification tab.
   */
  @Override
  public Composite getTabContent() {
    // Null until constructTab has run, because the composite is only created there.
    return notification;
  }

  /**
   * This method should construct the widget of the tab given the
   * container it will be installed in.
   */
  @Override
  public void constructTab(Composite composite, int style) {
    // The outer composite fills both directions of its parent and holds the settings group plus
    // whatever addButtons adds later.
    notification = new Composite(composite, style);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    notification.setLayout(gridLayout);
    GridData gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = SWT.FILL;
    gridData.grabExcessVerticalSpace = true;
    gridData.verticalAlignment = SWT.FILL;
    notification.setLayoutData(gridData);

    // top-level wrapping panel
    Composite tabComposite = new Composite(notification, SWT.NONE);
    GridLayout tabGridLayout = new GridLayout();
    tabGridLayout.numColumns = 1;
    tabGridLayout.marginHeight = 0;
    tabGridLayout.marginWidth = 0;
    // The 20-pixel vertical spacing separates stacked groups in this panel; with one group it has
    // no visible effect.
    tabGridLayout.verticalSpacing = 20;
    tabComposite.setLayout(tabGridLayout);
    GridData tabGridData = new GridData();
    tabGridData.grabExcessHorizontalSpace = true;
    tabGridData.grabExcessVerticalSpace = true;
    tabGridData.horizontalAlignment = SWT.FILL;
    tabGridData.verticalAlignment = SWT.FILL;
    tabComposite.setLayoutData(tabGridData);

    GroupComposite notificationGroup = new GroupComposite(tabComposite, SWT.NONE);
    GridLayout groupGridLayout = new GridLayout();
    groupGridLayout.numColumns = 1;
    groupGridLayout.marginHeight = 10;
    groupGridLayout.marginBottom = 10;
    groupGridLayout.marginWidth = 20;
    notificationGroup.setLayout(groupGridLayout);
    GridData groupGridData = new GridData();
    groupGridData.grabExcessHorizontalSpace = true;
    groupGridData.horizontalAlignment = SWT.FILL;
    notificationGroup.setLayoutData(groupGridData);
    // INHERIT_DEFAULT lets the label and checkboxes take the group's background instead of
    // painting their own.
    notificationGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    notificationGroup.setText(i18n.tr("Notifications"));
    // headerFont, defaultFont and HEADER_TEXT_FONT_COLOR come from SettingsConsoleTab, so the
    // fonts must exist there before this method runs.
    notificationGroup.setFont(headerFont);
    notificationGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    // show notifications section
    Label section = new Label(notificationGroup, SWT.NONE);
    GridData sectionData = new GridData();
    sectionData.verticalAlignment = GridData.CENTER;
    section.setLayoutData(sectionData);
    section.setText(i18n.tr("Notify me when:"));
    section.setFont(defaultFont);
    
    // streamed file notifications
    notificationStreamButton = new Button(notificationGroup, SWT.CHECK);
    GridData stopNotifyingData = new GridData();
    // The 4-pixel indent adds space between the "Notify me when:" label and the first checkbox
    // only.
    stopNotifyingData.verticalIndent = 4;
    stopNotifyingData.verticalAlignment = GridData.CENTER;
    notificationStreamButton.setLayoutData(stopNotifyingData);
    notificationStreamButton.setText(i18n.tr("I am streaming a file"));
    notificationStreamButton.setFont(defaultFont);
    notificationStreamButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        // A click only marks the form as changed; nothing is saved until apply runs.
        SettingsNotificationTab.this.setApplyEnabled(true);
      }
    });

    // file change notifications
    notificationShareButton = new Button(notificationGroup, SWT.CHECK);
    GridData shareNotifyData = new GridData();
    shareNotifyData.verticalAlignment = GridData.CENTER;
    notificationShareButton.setLayoutData(shareNotifyData);
    notificationShareButton.setText(i18n.tr("My files have changed"));
    notificationShareButton.setFont(defaultFont);
    notificationShareButton.addListener(SWT.Selection, new SafeListener() {
        @Override
        public void safeHandleEvent(Event event) {
          SettingsNotificationTab.this.setApplyEnabled(true);
        }
      });

    // Only present iTunes option if iTunes is installed.
    if(hasItunes) {
      // media library change notifications
      notificationMediaButton = new Button(notificationGroup, SWT.CHECK);
      GridData mediaNotifyData = new GridData();
      mediaNotifyData.verticalAlignment = GridData.CENTER;
      notificationMediaButton.setLayoutData(mediaNotifyData);
      notificationMediaButton.setText(i18n.tr("I have new media to import"));
      notificationMediaButton.setFont(defaultFont);
      notificationMediaButton.addListener(SWT.Selection, new SafeListener() {
          @Override
          public void safeHandleEvent(Event event) {
            SettingsNotificationTab.this.setApplyEnabled(true);
          }
        });
    }

    // Called after the group is built, so in the one-column notification grid these controls land
    // below tabComposite.
    addButtons(notification);
  }

  /**
   * Saves the checkbox states as the notification preferences.
   */
  @Override
  public void apply() {
    // Apply is disabled first, so the tab reads as clean once the flags are written.
    setApplyEnabled(false);
    // A checked box means "notify me", while the stored flag means "don't bother", so each value
    // is negated: checked gives setDontBother(Stream, false).
    UISettings.setDontBother(NotificationType.Stream, !notificationStreamButton.getSelection());
    UISettings.setDontBother(NotificationType.FilesChanged, !notificationShareButton.getSelection());
    // This guard mirrors the one in constructTab; without it the null media checkbox would be
    // dereferenced on machines without iTunes.
    if(hasItunes)
      UISettings.setDontBother(NotificationType.MediaChanged, !notificationMediaButton.getSelection());
  }

  /**
   * Resets the tab to the last saved state.  Unsaved changes are lost.
   */
  @Override
  public void reset() {
    // This is the inverse of apply: a stored don't-bother value of true leaves the box unchecked.
    // The Apply state is not changed here.
    notificationStreamButton.setSelection(! UISettings.getDontBother(NotificationType.Stream));
    notificationShareButton.setSelection(! UISettings.getDontBother(NotificationType.FilesChanged));
    if(hasItunes)
      notificationMediaButton.setSelection(! UISettings.getDontBother(NotificationType.MediaChanged));
  }  
}
