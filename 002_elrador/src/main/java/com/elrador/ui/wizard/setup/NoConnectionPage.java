/*
 * Setup wizard page shown when the server cannot be reached; it offers a retry and a proxy
 * settings form. getPageContent builds a fixed header and icon row inside content, then
 * loadNoConnectionFields adds a replaceable mainBody panel with Try Again and Proxy Settings
 * buttons. Proxy Settings calls loadProxyFields, which disposes mainBody and rebuilds it as a form
 * prefilled from NetworkSettings; that form's Cancel disposes it again and restores the first
 * panel. Both panels carry a Try Again button from tryAgainButton, whose handler writes the proxy
 * choice into NetworkSettings, pings the server and calls loadWizard on the parent once a ping
 * succeeds.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.NetworkSettings.ProxySetting;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupNoConnectionConfig;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class NoConnectionPage extends SetupPage
{
    protected static I18n     i18n                   = I18nFactory.getI18n(NoConnectionPage.class, "com.elrador.i18n.Messages");

    /**
     * Outer composite built by getPageContent. It stays alive while mainBody is swapped inside it,
     * and each new mainBody is created as its child.
     */
    protected Composite       content;
    /**
     * The panel currently shown. loadProxyFields disposes it before rebuilding, and Cancel
     * disposes it before calling loadNoConnectionFields, so only one panel exists at a time.
     */
    protected Composite       mainBody;
    
    protected Button          networkProxyNoneButton;
    /**
     * The radio fields are null until loadProxyFields first runs, and they refer to disposed
     * widgets after Cancel; the Try Again handler checks for both cases before reading them.
     */
    protected Button          networkProxyAutoButton;
    protected Button          networkProxyManualButton;

    // Proxy settings
    protected Composite  networkProxyManualContainer;
    /**
     * These text fields are created in the same pass and the same mainBody as the radio buttons,
     * so they exist and are disposed together with them.
     */
    protected Text       networkProxyHostText;
    protected Text       networkProxyPortText;
    protected Text       networkProxyUsernameText;
    protected Text       networkProxyPasswordText;

    /**
     * This initializer runs after the superclass constructor and before the constructor body.
     * DEFAULT_FONT_SIZE is a compile-time constant, so its value is already available here even
     * though it is declared further down.
     */
    protected Font            defaultFont            = new Font(_ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
    protected Font            labelFont;

    private static final String HEADER_TEXT_COLOR = "000000";
    private static final String DESCRIPTION_TEXT_COLOR = "000000";
    private static final String BACKGROUND_COLOR = "EDF3F8";
    private static final int DEFAULT_FONT_SIZE = 8;
    private static final int LABEL_FONT_SIZE = 8;

    private static final String HEADER_TEXT = 
        GeneralConfig.getFlavor().equals("hp") ?
                i18n.tr("{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.", GeneralConfig.getBrandName()) : "";
    
    public NoConnectionPage(SetupWizard wizard)
    {

        super(wizard);
        // Both fonts are handed to _ui.registerResource; this class never disposes them itself.
        if (defaultFont != null) _ui.registerResource(defaultFont);
        labelFont = new Font(_ui.getDisplay(), "Verdana", LABEL_FONT_SIZE, SWT.BOLD);
        if (labelFont != null) _ui.registerResource(labelFont);
    }

    @Override
    public String getHeaderText()
    {
        return i18n.tr("Cannot Connect to {0}", GeneralConfig.getBrandName());
    }

    @Override
    public Composite getPageContent(Composite parent, int style)
    {
        content = new Composite(parent, style);
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginWidth = 60;
        contentLayout.marginHeight = 0;
        contentLayout.verticalSpacing = 0;
        content.setLayout(contentLayout);
        GridData contentData = new GridData();
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        contentData.horizontalAlignment = GridData.FILL;
        contentData.verticalAlignment = GridData.FILL;
        contentData.verticalIndent = 10;
        content.setLayoutData(contentData);

        Label headerLabel = new Label(content, SWT.WRAP);
        GridData headerLabelData = new GridData();
        headerLabelData.grabExcessHorizontalSpace = true;
        headerLabelData.horizontalAlignment = GridData.FILL;
        headerLabel.setLayoutData(headerLabelData);
        headerLabel.setText(HEADER_TEXT);
        headerLabel.setFont(defaultFont);
        headerLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

        Composite row = new Composite(content, SWT.NONE);
        GridLayout rowLayout = new GridLayout();
        // Two columns: the icon sits in the first column and spans three rows, and the description
        // sits in the second column and spans two.
        rowLayout.numColumns = 2;
        rowLayout.marginWidth = 0;
        rowLayout.marginHeight = 0;
        rowLayout.verticalSpacing = 8;
        rowLayout.horizontalSpacing = 20;
        row.setLayout(rowLayout);
        GridData rowData = new GridData();
        rowData.grabExcessHorizontalSpace = true;
        rowData.horizontalAlignment = GridData.FILL;
        rowData.verticalAlignment = GridData.CENTER;
        rowData.verticalIndent = 15;
        row.setLayoutData(rowData);

        Label iconLabel = new Label(row,SWT.NONE);
        GridData iconData = new GridData();
        iconData.verticalSpan = 3;
        iconLabel.setLayoutData(iconData);
        iconLabel.setImage(_ui.getImage(SetupNoConnectionConfig.getDescriptionImage()));
        
        Label descriptionLabel = new Label(row, SWT.WRAP);
        GridData  descriptionData = new GridData();
        descriptionData.grabExcessHorizontalSpace = true;
        descriptionData.verticalAlignment = GridData.CENTER;
        descriptionData.verticalSpan = 2;
        descriptionLabel.setLayoutData(descriptionData);
        descriptionLabel.setText(i18n.tr("You need an internet connection to set up {0}.", GeneralConfig.getBrandName()));
        descriptionLabel.setFont(defaultFont);
        descriptionLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

        // The replaceable panel is a child of content, not of row, so it sits below the icon row
        // and can be disposed without touching that row.
        loadNoConnectionFields();
        return content;
    }

    protected void loadNoConnectionFields()
    {
        mainBody = new Composite(content, SWT.NONE);
        GridLayout bodyLayout = new GridLayout();
        // Labels and buttons fill the two columns in creation order, pairing the instruction with
        // Try Again and the firewall text with Proxy Settings.
        bodyLayout.numColumns = 2;
        bodyLayout.marginWidth = 20;
        bodyLayout.marginHeight = 20;
        bodyLayout.verticalSpacing = 20;
        mainBody.setLayout(bodyLayout);
        GridData bodyData = new GridData();
        bodyData.horizontalAlignment = GridData.FILL;
        bodyData.grabExcessHorizontalSpace = true;
        mainBody.setLayoutData(bodyData);
        mainBody.setBackground(_ui.getColor(BACKGROUND_COLOR));
        
        Label instructionLabel = new Label(mainBody, SWT.WRAP);
        GridData instructionData = new GridData();
        instructionData.horizontalAlignment = GridData.BEGINNING;
        instructionLabel.setLayoutData(instructionData);
        instructionLabel.setText(i18n.tr("Please check your connection and try again."));
        instructionLabel.setFont(defaultFont);
        instructionLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));
        
        tryAgainButton(mainBody);

        Label firewallLabel = new Label(mainBody, SWT.NONE);
        GridData firewallLabelData = new GridData();
        firewallLabelData.horizontalAlignment = GridData.FILL;
        firewallLabel.setLayoutData(firewallLabelData);
        firewallLabel.setText(i18n.tr("Click here if you are behind a corporate firewall"));
        firewallLabel.setFont(defaultFont);
        firewallLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

        Button proxyButton = new Button(mainBody, SWT.PUSH);
        proxyButton.setLayoutData(new GridData());
        proxyButton.setText(i18n.tr("Proxy Settings"));
        proxyButton.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                loadProxyFields();
            }
        });
    }

    protected void loadProxyFields()
    {
        // The old panel is disposed first, and the new one is appended as the last child of
        // content, so it takes the same place below the icon row.
        mainBody.dispose();
        mainBody = new Composite(content, SWT.NONE);
        GridLayout bodyLayout = new GridLayout();
        bodyLayout.numColumns = 1;
        bodyLayout.marginHeight = 15;
        bodyLayout.marginWidth = 20;
        bodyLayout.marginBottom = 15;
        mainBody.setLayout(bodyLayout);
        GridData bodyData = new GridData();
        bodyData.grabExcessHorizontalSpace = true;
        bodyData.grabExcessVerticalSpace = true;
        bodyData.horizontalAlignment = GridData.FILL;
        bodyData.verticalAlignment = GridData.FILL;
        mainBody.setLayoutData(bodyData);
        mainBody.setBackground(_ui.getColor(BACKGROUND_COLOR));

        Label titleLabel = new Label(mainBody, SWT.BOLD);
        GridData titleData = new GridData();
        titleData.grabExcessHorizontalSpace = true;
        titleData.horizontalAlignment = GridData.FILL;
        titleLabel.setLayoutData(titleData);
        titleLabel.setText(i18n.tr("Proxy Settings"));
        titleLabel.setFont(labelFont);

        // The stored setting is read once, only to preselect a radio button.
        ProxySetting proxySetting = NetworkSettings.getProxySetting();

        // Automatic Detection
        networkProxyAutoButton = new Button(mainBody, SWT.RADIO);
        GridData autoButtonData = new GridData();
        autoButtonData.verticalAlignment = GridData.CENTER;
        networkProxyAutoButton.setLayoutData(autoButtonData);
        networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
        networkProxyAutoButton.setFont(defaultFont);
        networkProxyAutoButton.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                updateProxyButtons();
            }
        });
        // Automatic is preselected for any stored setting other than Manual, NoProxy included.
        // Both radios share mainBody as their parent, so SWT treats them as one group.
        networkProxyAutoButton.setSelection(proxySetting != ProxySetting.Manual);

        // Manual Detection
        networkProxyManualButton = new Button(mainBody, SWT.RADIO);
        GridData manualButtonData = new GridData();
        manualButtonData.verticalAlignment = GridData.CENTER;
        networkProxyManualButton.setLayoutData(manualButtonData);
        networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
        networkProxyManualButton.setFont(defaultFont);
        networkProxyManualButton.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                updateProxyButtons();
            }
        });
        networkProxyManualButton.setSelection(proxySetting == ProxySetting.Manual);

        networkProxyManualContainer = new Composite(mainBody, SWT.NONE);
        GridLayout manualLayout = new GridLayout();
        // Four columns hold host label, host field, port label and port field; the authentication
        // label below spans all four.
        manualLayout.numColumns = 4;
        manualLayout.marginWidth = 0;
        manualLayout.marginHeight = 0;
        networkProxyManualContainer.setLayout(manualLayout);
        GridData manualContainerData = new GridData();
        manualContainerData.horizontalIndent = 16;
        networkProxyManualContainer.setLayoutData(manualContainerData);

        Label hostLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData hostLabelData = new GridData();
        hostLabelData.grabExcessHorizontalSpace = true;
        hostLabelData.horizontalAlignment = GridData.FILL;
        hostLabel.setLayoutData(hostLabelData);
        hostLabel.setText(i18n.tr("Proxy Host:"));

        networkProxyHostText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
        GridData hostTextData = new GridData();
        hostTextData.grabExcessHorizontalSpace = true;
        hostTextData.horizontalAlignment = GridData.FILL;
        hostTextData.widthHint = 160;
        networkProxyHostText.setLayoutData(hostTextData);
        networkProxyHostText.setText(NetworkSettings.getProxyHost());

        Label portLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData portLabelData = new GridData();
        portLabelData.grabExcessHorizontalSpace = true;
        portLabelData.horizontalAlignment = GridData.FILL;
        portLabelData.horizontalIndent = 20;
        portLabel.setLayoutData(portLabelData);
        portLabel.setText(i18n.tr("Port:"));

        networkProxyPortText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
        GridData portTextData = new GridData();
        portTextData.grabExcessHorizontalSpace = true;
        portTextData.horizontalAlignment = GridData.FILL;
        portTextData.widthHint = 60;
        networkProxyPortText.setLayoutData(portTextData);
        int proxyPort = NetworkSettings.getProxyPort();
        // A stored port of 0 is shown as an empty field rather than as "0".
        if (proxyPort != 0) networkProxyPortText.setText(String.valueOf(proxyPort));

        Label authLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData authLabelData = new GridData();
        authLabelData.grabExcessHorizontalSpace = true;
        authLabelData.horizontalAlignment = GridData.FILL;
        authLabelData.horizontalSpan = 4;
        authLabel.setLayoutData(authLabelData);
        authLabel.setText(i18n.tr("Authentication (if required)"));

        Label usernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData usernameLabelData = new GridData();
        usernameLabelData.grabExcessHorizontalSpace = true;
        usernameLabelData.horizontalAlignment = GridData.FILL;
        usernameLabel.setLayoutData(usernameLabelData);
        usernameLabel.setText(i18n.tr("Username:"));

        networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
        GridData usernameTextData = new GridData();
        usernameTextData.grabExcessHorizontalSpace = true;
        usernameTextData.horizontalAlignment = GridData.FILL;
        usernameTextData.widthHint = 160;
        networkProxyUsernameText.setLayoutData(usernameTextData);
        // These two empty labels fill the remaining cells of the username row, so the password
        // label starts a new row.
        new Label(networkProxyManualContainer, SWT.NONE);
        new Label(networkProxyManualContainer, SWT.NONE);
        networkProxyUsernameText.setText(NetworkSettings.getUsername());

        Label passwordLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData passwordLabelData = new GridData();
        passwordLabelData.grabExcessHorizontalSpace = true;
        passwordLabelData.horizontalAlignment = GridData.FILL;
        passwordLabel.setLayoutData(passwordLabelData);
        passwordLabel.setText(i18n.tr("Password:"));

        networkProxyPasswordText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        GridData passwordTextData = new GridData();
        passwordTextData.grabExcessHorizontalSpace = true;
        passwordTextData.horizontalAlignment = GridData.FILL;
        passwordTextData.widthHint = 160;
        networkProxyPasswordText.setLayoutData(passwordTextData);
        networkProxyPasswordText.setText(NetworkSettings.getPassword());

        // Brings the enabled state of the manual fields in line with the preselected radio. It
        // must run after the container is filled, because it changes the controls inside it.
        updateProxyButtons();

        Composite buttonsRow = new Composite(mainBody, SWT.NONE);
        GridLayout buttonsLayout = new GridLayout();
        buttonsLayout.numColumns = 2;
        buttonsLayout.marginHeight = 0;
        buttonsLayout.marginBottom = 10;
        buttonsRow.setLayout(buttonsLayout);
        buttonsRow.setLayoutData(new GridData());

        tryAgainButton(buttonsRow);
        
        Button cancelButton = new Button(buttonsRow, SWT.PUSH);
        cancelButton.setLayoutData(new GridData());
        cancelButton.setText(i18n.tr("Cancel"));
        cancelButton.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                // Returns to the first panel without touching NetworkSettings, so values typed but
                // never tried are dropped. The proxy widget fields now refer to disposed widgets,
                // which the Try Again handler checks for.
                mainBody.dispose();
                loadNoConnectionFields();
                content.layout(true, true);
                content.redraw();
            }
        });

        // content was laid out before this panel existed; layout(true, true) discards cached sizes
        // down the whole tree so the new panel is measured.
        content.layout(true, true);
        content.redraw();
    }

    protected void tryAgainButton(Composite parent)
    {
        Button tryAgain = new Button(parent, SWT.PUSH);
        tryAgain.setLayoutData(new GridData());
        tryAgain.setText(i18n.tr("Try Again"));
        tryAgain.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                // Each click first tries a direct connection, resetting the stored setting to
                // NoProxy before the first ping. For example, a stored Manual setting retried from
                // the first panel becomes NoProxy, and stays NoProxy if that ping fails.
                NetworkSettings.setProxySetting(ProxySetting.NoProxy);
                if (ServerAPI.getInstance().pingNoThrow())
                {
                    _parent.loadWizard();
                    return;
                }

                // When no proxy form is showing (never opened, or cancelled), the handler stops
                // after the direct ping.
                if (networkProxyManualButton == null
                        || networkProxyManualButton.isDisposed()) return;
                if (networkProxyAutoButton == null
                        || networkProxyAutoButton.isDisposed()) return;
                
                if (networkProxyManualButton.getSelection())
                {
                    String host = networkProxyHostText.getText();
                    String port = networkProxyPortText.getText();
                    String username = networkProxyUsernameText.getText();
                    String password = networkProxyPasswordText.getText();

                    // An empty host or port ends the handler with the setting left at NoProxy and
                    // no second ping.
                    if (host == null || host.equals("") ||
                        port == null || port.equals(""))
                        return;

                    // The host and port are trimmed. Port text that isn't a plain int stores
                    // nothing and leaves the setting at NoProxy, as an empty field does.
                    int portNumber;
                    try
                    {
                        portNumber = Integer.parseInt(port.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        return;
                    }
                    // The host is stored trimmed, while the username and password are stored
                    // exactly as typed. For example, port text " 8080 " becomes 8080.
                    NetworkSettings.setProxyHost(host.trim());
                    NetworkSettings.setProxyPort(portNumber);
                    NetworkSettings.setPassword(password);
                    NetworkSettings.setUsername(username);

                    // Manual is set only after the host, port and credentials are stored, so the
                    // second ping uses the new values.
                    NetworkSettings.setProxySetting(ProxySetting.Manual);
                }
                else if (networkProxyAutoButton.getSelection())
                {
                    // Automatic stores no host or port; the values already in NetworkSettings stay
                    // as they are.
                    NetworkSettings.setProxySetting(ProxySetting.Automatic);
                }
                
                // Second ping with the newly stored setting. If it fails, the setting stays Manual
                // or Automatic and the page remains open for another try.
                if (ServerAPI.getInstance().pingNoThrow())
                    _parent.loadWizard();                
            }
        });
    }

    protected void updateProxyButtons()
    {
        // Called by both radio listeners and at the end of loadProxyFields. The host, port and
        // credential fields are enabled only while Manual is selected.
        if (networkProxyManualButton.getSelection())
        {
            ZumoUI.setControlEnabled(networkProxyManualContainer, true);
        }
        else
        {
            ZumoUI.setControlEnabled(networkProxyManualContainer, false);            
        }
    }
}
