/*
 * Builds the Network page of the console settings, holding a transfer-speed group and a proxy
 * group, and copies values between those widgets and the stored SpeedSettings and NetworkSettings.
 * The transfer group is built only when AppSettings.isVirgaApp() is false, so every later use of
 * its widgets checks the same flag first. constructTab must run first because it creates every
 * widget the other methods read; the proxy fields get their stored values there, while the
 * transfer widgets are filled only by reset. Each radio button, slider and text field has a
 * listener that calls setApplyEnabled(true); apply writes the widget state back to the settings
 * and clears that flag, and reset reloads the transfer controls. In each group the radio buttons
 * decide which dependent panel is enabled, through updateTransferButtons and updateProxyButtons,
 * and manual speeds move between KB/s in the fields and SpeedSettings through a factor of 1024.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.SpeedSettings;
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
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Constructs the Network tab of the Settings page of the console window.
 */
public class SettingsNetworkTab extends SettingsConsoleTab {

    /**
     * One translator for the class, bound to the shared message bundle; every visible label on the
     * tab goes through its tr method.
     */
    protected static I18n i18n = I18nFactory.getI18n(SettingsNetworkTab.class, "com.elrador.i18n.Messages");

    /**
     * Composite network, contains all elements on the tab
     */
    protected Composite network;

    /**
     * Button networkTransferAutomaticButton, the button to select automatic transfer speed
     */
    protected Button networkTransferAutomaticButton;

    /**
     * Composite networkTransferAutomaticSlider, contains all the elements of the transfer speed slider
     */
    protected Composite networkTransferAutomaticSlider;

    /**
     * Scale networkTransferAutomaticScale, the slider that controls the transfer speed
     */
    protected Scale networkTransferAutomaticScale;

    /**
     * Button networkTransferManualButton, the button to select manual transfer settings
     */
    protected Button networkTransferManualButton;

    /**
     * Composite networkTransferManualSettings, the transfer settings that show when manual is selected
     */
    protected Composite networkTransferManualSettings;

    /**
     * Text networkTransferManualDownloadText, the field for the download speed
     */
    protected Text networkTransferManualDownloadText;

    /**
     * Text networkTransferManualUploadText, the field for the upload speed
     */
    protected Text networkTransferManualUploadText;

    /**
     * Button networkProxyNoneButton, the button to select no proxy
     */
    protected Button networkProxyNoneButton;

    /**
     * Button networkProxyAutoButton, the button to select auto proxy discovery
     */
    protected Button networkProxyAutoButton;

    /**
     * Button networkProxyManualButton, the button to select manual proxy setup
     */
    protected Button networkProxyManualButton;

    /**
     * Composite networkProxyManualContainer, contains all the proxy info fields
     */
    protected Composite networkProxyManualContainer;

    /**
     * Text networkProxyHostText, the field for the proxy host name
     */
    protected Text networkProxyHostText;

    /**
     * Text networkProxyPortText, the field for the port number
     */
    protected Text networkProxyPortText;

    /**
     * Text networkProxyUsernameText, the field for the username
     */
    protected Text networkProxyUsernameText;

    /**
     * Text networkProxyPasswordText, the field for the password
     */
    protected Text networkProxyPasswordText;

    /**
     * Constructs an instance of the network tab for the console.
     *
     * @param ui    instance of ZumoUI that the tab will belong to
     * @param shell instance of Shell that the tab will belong to
     * @param page  instance of SettingsConsolePage that the tab will belong to
     */
    public SettingsNetworkTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
        super(ui, shell, page);
    }

    /**
     * Gets the name of the tab.
     *
     * @return the name of the tab
     */
    @Override
    public String getTabName() {
        return i18n.tr("Network");
    }

    /**
     * Gets the Composite on which the constructTab method constructs the tab.
     *
     * @return the composite associated with the tab
     */
    @Override
    public Composite getTabContent() {
        // Stays null until constructTab has run, because that method creates this composite.
        return network;
    }

    /**
     * Constructs the tab in the Composite parent.
     *
     * @param parent the parent composite
     * @param flags  flags for the composite constructor
     */
    @Override
    public void constructTab(Composite parent, int flags) {
        // The outer composite fills the parent in both directions and has no margins, so the
        // groups and the buttons added at the end use the whole page.
        network = new Composite(parent, flags);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        network.setLayout(layout);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = SWT.FILL;
        network.setLayoutData(data);

        // The inner composite stacks the groups 20 pixels apart; keeping them in it separates them
        // from the buttons that addButtons later places on network.
        Composite content = new Composite(network, SWT.NONE);
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginHeight = 0;
        contentLayout.marginWidth = 0;
        contentLayout.verticalSpacing = 20;
        content.setLayout(contentLayout);
        GridData contentData = new GridData();
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        contentData.horizontalAlignment = SWT.FILL;
        contentData.verticalAlignment = SWT.FILL;
        content.setLayoutData(contentData);

        // In the Virga app none of the transfer widgets are created, so their fields stay null;
        // apply and reset test the same flag before they touch them.
        if(!AppSettings.isVirgaApp()) {
            GroupComposite transferGroup = new GroupComposite(content, SWT.NONE);
            GridLayout transferLayout = new GridLayout();
            // Two columns: the automatic radio and its slider share one row, and the manual radio
            // and its settings panel each span both columns, so each takes a row of its own.
            transferLayout.numColumns = 2;
            transferLayout.marginHeight = 10;
            transferLayout.marginBottom = 10 ;
            transferLayout.marginWidth = 20;
            transferGroup.setLayout(transferLayout);
            GridData transferGroupData = new GridData();
            transferGroupData.grabExcessHorizontalSpace = true;
            transferGroupData.horizontalAlignment = SWT.FILL;
            transferGroup.setLayoutData(transferGroupData);
            transferGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
            transferGroup.setText(i18n.tr("Transfer Speed"));
            transferGroup.setFont(this.headerFont);
            transferGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

            networkTransferAutomaticButton = new Button(transferGroup, SWT.RADIO);
            GridData gridData18 = new GridData();
            gridData18.verticalAlignment = GridData.CENTER;
            networkTransferAutomaticButton.setLayoutData(gridData18);
            networkTransferAutomaticButton.setText(i18n.tr("Automatic"));
            networkTransferAutomaticButton.setFont(this.defaultFont);

            // The slider, the Slower label and the Faster label sit in one composite so that
            // updateTransferButtons can enable or disable them together.
            networkTransferAutomaticSlider = new Composite(transferGroup, SWT.BORDER);
            GridLayout gridLayout9 = new GridLayout();
            gridLayout9.numColumns = 3;
            gridLayout9.marginWidth = 10;
            gridLayout9.marginHeight = 0;
            networkTransferAutomaticSlider.setLayout(gridLayout9);
            GridData gridData19 = new GridData();
            gridData19.horizontalIndent = 10;
            gridData19.verticalAlignment = GridData.CENTER;
            networkTransferAutomaticSlider.setLayoutData(gridData19);

            Label networkTransferAutomaticSliderSlowerLabel = new Label(networkTransferAutomaticSlider, SWT.NONE);
            GridData gridData20 = new GridData();
            gridData20.verticalAlignment = GridData.CENTER;
            networkTransferAutomaticSliderSlowerLabel.setLayoutData(gridData20);
            networkTransferAutomaticSliderSlowerLabel.setText(i18n.tr("Slower"));
            networkTransferAutomaticSliderSlowerLabel.setFont(this.smallFont);

            networkTransferAutomaticScale = new Scale(networkTransferAutomaticSlider, SWT.HORIZONTAL);
            GridData gridData21 = new GridData();
            gridData21.widthHint = 100;
            gridData21.verticalAlignment = GridData.CENTER;
            networkTransferAutomaticScale.setLayoutData(gridData21);
            // The slider range comes from SpeedSettings; its position is set only in reset, and
            // apply stores that integer position as the scale factor.
            this.networkTransferAutomaticScale.setMinimum(SpeedSettings.getMinimumAutomaticScaleFactor());
            this.networkTransferAutomaticScale.setMaximum(SpeedSettings.getMaximumAutomaticScaleFactor());
            // Moving the slider only enables Apply; the new position is read when apply runs.
            networkTransferAutomaticScale.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    setApplyEnabled(true);
                }
            });

            Label networkTransferAutomaticSliderFasterLabel = new Label(networkTransferAutomaticSlider, SWT.NONE);
            GridData gridData22 = new GridData();
            gridData22.verticalAlignment = GridData.CENTER;
            networkTransferAutomaticSliderFasterLabel.setLayoutData(gridData22);
            networkTransferAutomaticSliderFasterLabel.setText(i18n.tr("Faster"));
            networkTransferAutomaticSliderFasterLabel.setFont(this.smallFont);

            // Clicking the automatic radio first switches which transfer panel is enabled and then
            // enables Apply.
            networkTransferAutomaticButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    updateTransferButtons();
                    setApplyEnabled(true);
                }
            });

            networkTransferManualButton = new Button(transferGroup, SWT.RADIO);
            GridData gridData23 = new GridData();
            gridData23.verticalAlignment = GridData.CENTER;
            gridData23.horizontalSpan = 2;
            networkTransferManualButton.setLayoutData(gridData23);
            // The "0 is unthrottled" hint matches apply, which stores a blank field as 0.
            networkTransferManualButton.setText(i18n.tr("Manual (0 is unthrottled)"));
            networkTransferManualButton.setFont(this.defaultFont);

            // Three columns give each direction one row of label, entry field and KB/s unit; the
            // whole panel is indented 30 pixels under the manual radio.
            networkTransferManualSettings = new Composite(transferGroup, SWT.NONE);
            GridLayout gridLayout6 = new GridLayout();
            gridLayout6.numColumns = 3;
            gridLayout6.marginWidth = 0;
            gridLayout6.marginHeight = 0;
            gridLayout6.verticalSpacing = 0;
            networkTransferManualSettings.setLayout(gridLayout6);
            GridData gridData17 = new GridData();
            gridData17.horizontalIndent = 30;
            gridData17.horizontalSpan = 2;
            networkTransferManualSettings.setLayoutData(gridData17);

            Label networkTransferManualSettingsDownloadLabel = new Label(networkTransferManualSettings, SWT.NONE);
            GridData gridData12 = new GridData();
            gridData12.verticalAlignment = GridData.CENTER;
            gridData12.widthHint = 70;
            networkTransferManualSettingsDownloadLabel.setLayoutData(gridData12);
            networkTransferManualSettingsDownloadLabel.setText(i18n.tr("Download"));
            networkTransferManualSettingsDownloadLabel.setFont(this.smallFont);

            networkTransferManualDownloadText = new Text(networkTransferManualSettings, SWT.SINGLE | SWT.BORDER);
            GridData gridData13 = new GridData();
            gridData13.verticalAlignment = GridData.CENTER;
            gridData13.widthHint = 60;
            networkTransferManualDownloadText.setLayoutData(gridData13);
            networkTransferManualDownloadText.setFont(this.smallFont);
            // Only accept edits that leave the field empty or holding a number
            networkTransferManualDownloadText.addListener(SWT.Verify, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    // Rebuilds the text as it would read after the edit by splicing e.text over
                    // the range from e.start to e.end; for example, typing "a" at the end of "12"
                    // gives start = end = 2 and the candidate "12a", which fails to parse, so doit
                    // is set to false and the key is dropped.
                    StringBuilder text = new StringBuilder();
                    text.append(networkTransferManualDownloadText.getText());
                    text.replace(e.start, e.end, e.text);
                    // An empty result is let through so the user can clear the field; apply turns
                    // a blank field into 0.
                    if (text.toString().equals(""))
                        return;
                    try {
                        // Any form that Double.parseDouble accepts passes, so "12." is kept while
                        // typing, and a minus sign or an exponent is not blocked either.
                        Double.parseDouble(text.toString());
                    }
                    catch (NumberFormatException ex) {
                        e.doit = false;
                    }
                }
            });
            // SWT also sends Modify when setText is called, so the setText calls in reset and
            // apply raise the Apply flag here too.
            networkTransferManualDownloadText.addListener(SWT.Modify, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    setApplyEnabled(true);
                }
            });


            // The unit label fills the third column of the download row.
            Label networkTransferManualSettingsKBSLabel = new Label(networkTransferManualSettings, SWT.NONE);
            GridData gridData15 = new GridData();
            gridData15.verticalAlignment = GridData.CENTER;
            networkTransferManualSettingsKBSLabel.setLayoutData(gridData15);
            networkTransferManualSettingsKBSLabel.setText(i18n.tr("KB/s"));
            networkTransferManualSettingsKBSLabel.setFont(this.smallFont);

            Label networkTransferManualSettingsUploadLabel = new Label(networkTransferManualSettings, SWT.NONE);
            GridData gridData14 = new GridData();
            gridData14.verticalAlignment = GridData.CENTER;
            gridData14.widthHint = 70;
            networkTransferManualSettingsUploadLabel.setLayoutData(gridData14);
            networkTransferManualSettingsUploadLabel.setText(i18n.tr("Upload"));
            networkTransferManualSettingsUploadLabel.setFont(this.smallFont);

            networkTransferManualUploadText = new Text(networkTransferManualSettings, SWT.SINGLE | SWT.BORDER);
            GridData gridData16 = new GridData();
            gridData16.verticalAlignment = GridData.CENTER;
            gridData16.widthHint = 60;
            networkTransferManualUploadText.setLayoutData(gridData16);
            networkTransferManualUploadText.setFont(this.smallFont);
            // Only accept edits that leave the field empty or holding a number
            networkTransferManualUploadText.addListener(SWT.Verify, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    // Same check as for the download field: splice the edit into the current text
                    // and reject it unless the result is empty or parses as a double.
                    StringBuilder text = new StringBuilder();
                    text.append(networkTransferManualUploadText.getText());
                    text.replace(e.start, e.end, e.text);
                    if (text.toString().equals(""))
                        return;
                    try {
                        Double.parseDouble(text.toString());
                    }
                    catch (NumberFormatException ex) {
                        e.doit = false;
                    }
                }
            });
            // Any change to the upload field, typed or set in code, enables Apply.
            networkTransferManualUploadText.addListener(SWT.Modify, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    setApplyEnabled(true);
                }
            });

            Label networkTransferManualSettingsKBSLabel2 = new Label(networkTransferManualSettings, SWT.NONE);
            GridData gridData7 = new GridData();
            gridData7.verticalAlignment = GridData.CENTER;
            networkTransferManualSettingsKBSLabel2.setLayoutData(gridData7);
            networkTransferManualSettingsKBSLabel2.setText(i18n.tr("KB/s"));
            networkTransferManualSettingsKBSLabel2.setFont(this.smallFont);

            // Clicking the manual radio switches which transfer panel is enabled and then enables
            // Apply, just as the automatic radio does.
            networkTransferManualButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    updateTransferButtons();
                    setApplyEnabled(true);
                }
            });
        }

        // The proxy group is built in every app mode and has one column, so the three radios and
        // the manual container stack top to bottom.
        GroupComposite proxyGroup = new GroupComposite(content, SWT.NONE);
        GridLayout proxyLayout = new GridLayout();
        proxyLayout.numColumns = 1;
        proxyLayout.marginHeight = 10;
        proxyLayout.marginBottom = 10;
        proxyLayout.marginWidth = 20;
        proxyGroup.setLayout(proxyLayout);
        GridData proxyGroupData = new GridData();
        proxyGroupData.grabExcessHorizontalSpace = true;
        proxyGroupData.horizontalAlignment = SWT.FILL;
        proxyGroup.setLayoutData(proxyGroupData);
        proxyGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
        proxyGroup.setText(i18n.tr("Proxy Settings"));
        proxyGroup.setFont(this.headerFont);
        proxyGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

        networkProxyNoneButton = new Button(proxyGroup, SWT.RADIO);
        GridData gridData6 = new GridData();
        gridData6.verticalAlignment = GridData.CENTER;
        networkProxyNoneButton.setLayoutData(gridData6);
        networkProxyNoneButton.setText(i18n.tr("No proxy server"));
        networkProxyNoneButton.setFont(this.defaultFont);
        networkProxyNoneButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                updateProxyButtons();
                setApplyEnabled(true);
            }
        });
        // Each proxy radio starts selected only when the stored setting equals its own value, so
        // at most one of the three starts on; if none match, all three start off and apply falls
        // through to NoProxy.
        networkProxyNoneButton.setSelection(NetworkSettings.getProxySetting() ==
            NetworkSettings.ProxySetting.NoProxy);

        networkProxyAutoButton = new Button(proxyGroup, SWT.RADIO);
        GridData gridData8 = new GridData();
        gridData8.verticalAlignment = GridData.CENTER;
        networkProxyAutoButton.setLayoutData(gridData8);
        networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
        networkProxyAutoButton.setFont(this.defaultFont);
        networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                updateProxyButtons();
                setApplyEnabled(true);
            }
        });
        networkProxyAutoButton.setSelection(NetworkSettings.getProxySetting() ==
            NetworkSettings.ProxySetting.Automatic);

        networkProxyManualButton = new Button(proxyGroup, SWT.RADIO);
        GridData gridData9 = new GridData();
        gridData9.verticalAlignment = GridData.CENTER;
        networkProxyManualButton.setLayoutData(gridData9);
        networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
        networkProxyManualButton.setFont(this.defaultFont);
        networkProxyManualButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                updateProxyButtons();
                setApplyEnabled(true);
            }
        });
        networkProxyManualButton.setSelection(NetworkSettings.getProxySetting() ==
                NetworkSettings.ProxySetting.Manual);

        // Four columns give a row of host label, host field, port label and port field, then the
        // heading that spans all four, then the username and password pairs.
        networkProxyManualContainer = new Composite(proxyGroup, SWT.NONE);
        GridLayout gridLayout43 = new GridLayout();
        gridLayout43.numColumns = 4;
        gridLayout43.marginWidth = 0 ;
        gridLayout43.marginHeight = 0;
        networkProxyManualContainer.setLayout(gridLayout43);
        GridData gridData33 = new GridData();
        gridData33.horizontalIndent = 16;
        networkProxyManualContainer.setLayoutData(gridData33);

        Label networkProxyManualContainerHostIPLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData gridData35 = new GridData();
        gridData35.grabExcessHorizontalSpace = true;
        gridData35.horizontalAlignment = SWT.FILL;
        networkProxyManualContainerHostIPLabel.setLayoutData(gridData35);
        networkProxyManualContainerHostIPLabel.setText(i18n.tr("Proxy Host:"));

        networkProxyHostText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
        GridData gridData36 = new GridData();
        gridData36.grabExcessHorizontalSpace = true;
        gridData36.horizontalAlignment = SWT.FILL;
        gridData36.widthHint = 160;
        networkProxyHostText.setLayoutData(gridData36);
        // The proxy text fields get their stored values only here; reset does not reload them.
        networkProxyHostText.setText(NetworkSettings.getProxyHost());
        networkProxyHostText.addListener(SWT.Modify, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                setApplyEnabled(true);
            }
        });

        Label networkProxyManualContainerPortLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData gridData37 = new GridData();
        gridData37.grabExcessHorizontalSpace = true;
        gridData37.horizontalAlignment = SWT.FILL;
        gridData37.horizontalIndent = 20;
        networkProxyManualContainerPortLabel.setLayoutData(gridData37);
        networkProxyManualContainerPortLabel.setText(i18n.tr("Port:"));

        networkProxyPortText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
        GridData gridData38 = new GridData();
        gridData38.grabExcessHorizontalSpace = true;
        gridData38.horizontalAlignment = SWT.FILL;
        gridData38.widthHint = 60;
        networkProxyPortText.setLayoutData(gridData38);
        // A stored port of 0 means unset and leaves the field blank, and apply stores a blank
        // field as 0, so an unset port stays unset after saving.
        int port = NetworkSettings.getProxyPort();
        if(port != 0)
            networkProxyPortText.setText(String.valueOf(port));
        networkProxyPortText.addListener(SWT.Modify, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                setApplyEnabled(true);
            }
        });

        Label networkProxyManualContainerAuthLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData gridData31 = new GridData();
        gridData31.grabExcessHorizontalSpace = true;
        gridData31.horizontalAlignment = SWT.FILL;
        // Spanning all four columns puts the authentication heading on its own row between the
        // host row and the credential row.
        gridData31.horizontalSpan = 4;
        networkProxyManualContainerAuthLabel.setLayoutData(gridData31);
        networkProxyManualContainerAuthLabel.setText(i18n.tr("Authentication (if required)"));

        Label networkProxyManualContainerUsernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData gridData5 = new GridData();
        gridData5.grabExcessHorizontalSpace = true;
        gridData5.horizontalAlignment = SWT.FILL;
        networkProxyManualContainerUsernameLabel.setLayoutData(gridData5);
        networkProxyManualContainerUsernameLabel.setText(i18n.tr("Username:"));

        networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
        GridData gridData32 = new GridData();
        gridData32.grabExcessHorizontalSpace = true;
        gridData32.horizontalAlignment = SWT.FILL;
        gridData32.widthHint = 160;
        networkProxyUsernameText.setLayoutData(gridData32);
        networkProxyUsernameText.setText(NetworkSettings.getUsername());
        networkProxyUsernameText.addListener(SWT.Modify, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                setApplyEnabled(true);
            }
        });

        Label networkProxyManualContainerPasswordLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData gridData34 = new GridData();
        gridData34.grabExcessHorizontalSpace = true;
        gridData34.horizontalAlignment = SWT.FILL;
        networkProxyManualContainerPasswordLabel.setLayoutData(gridData34);
        networkProxyManualContainerPasswordLabel.setText(i18n.tr("Password:"));

        // SWT.PASSWORD makes the field show mask characters instead of what is typed.
        networkProxyPasswordText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
        GridData gridData39 = new GridData();
        gridData39.grabExcessHorizontalSpace = true;
        gridData39.horizontalAlignment = SWT.FILL;
        gridData39.widthHint = 160;
        networkProxyPasswordText.setLayoutData(gridData39);
        networkProxyPasswordText.setText(NetworkSettings.getPassword());
        networkProxyPasswordText.addListener(SWT.Modify, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                setApplyEnabled(true);
            }
        });

        // The buttons go on network, not content, so in the one-column layout they come after both
        // groups.
        addButtons(this.network);
    }

    /**
     * Applies the settings (speed and proxy) to the users preferences.
     */
    @Override
    public void apply() {
        // Apply is disabled before anything is written; the blank-field branches below disable it
        // again because their setText("0") sends Modify, and that listener turns it back on.
        setApplyEnabled(false);
        if(!AppSettings.isVirgaApp()) {
            // The mode is stored from the automatic radio and then read back from SpeedSettings to
            // choose which values to write.
            SpeedSettings.setAutomaticMode(networkTransferAutomaticButton.getSelection());
            if(SpeedSettings.getAutomaticMode()) {
                // In automatic mode only the slider position is saved, and the manual fields are
                // left as they are.
                SpeedSettings.setAutomaticScaleFactor(networkTransferAutomaticScale.getSelection());
            }
            else {
                // A blank manual field is saved as 0, which the radio label calls unthrottled, and
                // the field is shown as "0" to match.
                if(networkTransferManualDownloadText.getText().equals("")) {
                    SpeedSettings.setMaxDownloadBandwidth(0L);
                    networkTransferManualDownloadText.setText("0");
                    setApplyEnabled(false);
                }
                else {
                    // KB/s becomes a long through multiplying by 1024 and casting, which drops the
                    // fraction: "1.5" gives 1536, and "0.3" gives 307.2, stored as 307.
                    SpeedSettings.setMaxDownloadBandwidth(
                            (long) (Double.parseDouble(networkTransferManualDownloadText.getText()) * 1024), false);
                }
                if(networkTransferManualUploadText.getText().equals("")) {
                    SpeedSettings.setMaxUploadBandwidth(0L);
                    networkTransferManualUploadText.setText("0");
                    setApplyEnabled(false);
                }
                else {
                    // The upload field follows the same rule: blank gives 0, otherwise the typed
                    // value times 1024 with the fraction dropped.
                    SpeedSettings.setMaxUploadBandwidth(
                            (long) (Double.parseDouble(networkTransferManualUploadText.getText()) * 1024), false);
                }
            }
        }

        // Host, port, username and password are saved only in manual mode; with the automatic or
        // no-proxy radio, the stored values are left unchanged.
        if(networkProxyManualButton.getSelection()) {
            String host = networkProxyHostText.getText();
            String port = networkProxyPortText.getText();
            String username = networkProxyUsernameText.getText();
            String password = networkProxyPasswordText.getText();
            // Only the host and port are trimmed; the username and password are saved exactly as
            // typed. For example, " 8080 " becomes 8080, while "80a" throws, so the stored port
            // stays as it was.
            NetworkSettings.setProxyHost(host.trim());
            try {
                // A blank field is stored as 0, which is treated as unset.
                NetworkSettings.setProxyPort(port.trim().equals("") ? 0 : Integer.parseInt(port.trim()));
            }
            catch (NumberFormatException ex) {
                // The stored port is kept when the field does not hold a number.
            }
            NetworkSettings.setPassword(password);
            NetworkSettings.setUsername(username);
            // The manual setting is stored after the host, port and credentials have been written.
            NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Manual);
        }
        else if(networkProxyAutoButton.getSelection()){
            NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Automatic);
        }
        else {
            // This branch covers the no-proxy radio and also the case where no proxy radio is
            // selected.
            NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.NoProxy);
        }
    }

    @Override
    public void reset() {
        // The proxy panel is refreshed before the Virga check because the proxy group exists in
        // every mode; reset does not change the proxy radio selection or the proxy text.
        updateProxyButtons();
        if(AppSettings.isVirgaApp())
            return;
        // The radio selections must be set before updateTransferButtons, because it reads them to
        // decide which panel to enable.
        networkTransferAutomaticButton.setSelection(SpeedSettings.getAutomaticMode());
        networkTransferManualButton.setSelection(!SpeedSettings.getAutomaticMode());
        updateTransferButtons();
        // Puts the slider back on the stored scale factor, which may differ from a position that
        // was dragged but never applied.
        networkTransferAutomaticScale.setSelection(SpeedSettings.getAutomaticScaleFactor());
        if(SpeedSettings.getAutomaticMode()) {
            // In automatic mode the bandwidths are shown rounded down to a multiple of 10 KB/s:
            // 123456 / 10240 = 12 in integer division, times 10 gives "120".
            networkTransferManualDownloadText.setText(Long.toString((SpeedSettings.getMaxDownloadBandwidth()/10240)*10));
            networkTransferManualUploadText.setText(Long.toString((SpeedSettings.getMaxUploadBandwidth()/10240)*10));
        }
        else {
            // In manual mode the value is the whole number of KB/s, floor(value / 1024); a stored
            // 1536 from an entered "1.5" comes back as "1".
            networkTransferManualDownloadText.setText(Long.toString(SpeedSettings.getMaxDownloadBandwidth()/1024));
            networkTransferManualUploadText.setText(Long.toString(SpeedSettings.getMaxUploadBandwidth()/1024));
        }
    }

    /**
     * Exactly one transfer panel is enabled at a time: the slider when the automatic radio is
     * selected, and otherwise the manual download and upload fields. It runs from both transfer
     * radio listeners and from reset, and reads only the automatic radio.
     */
    protected void updateTransferButtons() {
        if(networkTransferAutomaticButton.getSelection()) {
            ZumoUI.setControlEnabled(networkTransferAutomaticSlider, true);
            ZumoUI.setControlEnabled(networkTransferManualSettings, false);
        }
        else {
            ZumoUI.setControlEnabled(networkTransferAutomaticSlider, false);
            ZumoUI.setControlEnabled(networkTransferManualSettings, true);
        }
    }

    /**
     * The manual proxy container is enabled only while the manual radio is selected, and both the
     * automatic and no-proxy choices disable it. constructTab does not call this itself, so the
     * container follows the radios once reset or a proxy radio listener has run it.
     */
    protected void updateProxyButtons() {
        if(networkProxyManualButton.getSelection()) {
            ZumoUI.setControlEnabled(networkProxyManualContainer, true);
        }
        else {
            ZumoUI.setControlEnabled(networkProxyManualContainer, false);
        }
    }
}
