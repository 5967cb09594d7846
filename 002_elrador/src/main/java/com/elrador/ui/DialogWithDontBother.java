/*
 * The constructor fixes the UI, the notification type and the style, the setters supply title and
 * message, and open() builds a two-column window without waiting for it. The opt-out is stored in
 * the shell's Close listener, so the OK button and the window's close box both pass through it.
 * The type given to the constructor is the key written to UISettings.
 */
package com.elrador.ui;

import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.notification.NotificationType;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A message window with a "Don't show this again" box. When the box is ticked and the window is
 * closed, messages of its notification type no longer come up as dialogs.
 */
public class DialogWithDontBother
{
    protected static I18n i18n = I18nFactory.getI18n(DialogWithDontBother.class, "com.elrador.i18n.Messages");

    private ZumoUI ui;
    private NotificationType type;
    /**
     * open() reads only the SWT.ICON_* bits from this; the window always shows a single OK button,
     * whatever other bits are set.
     */
    private int style;
    private String title;
    private String message;

    /** style takes an SWT.ICON_* value and SWT.OK / SWT.CANCEL, as for a MessageBox. */
    public DialogWithDontBother(ZumoUI ui, NotificationType type, int style)
    {
        this.ui = ui;
        this.type = type;
        this.style = style;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /** Shows the window and returns at once. */
    public void open()
    {
        final Shell shell = new Shell(ui.getDisplay(), SWT.DIALOG_TRIM | SWT.ON_TOP);
        // A null title falls back to the brand name.
        shell.setText(title != null ? title : GeneralConfig.getBrandName());
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        layout.horizontalSpacing = 15;
        shell.setLayout(layout);

        // Masking keeps only the icon bits: SWT.ICON_WARNING | SWT.OK leaves SWT.ICON_WARNING,
        // which is handed to getSystemImage.
        int icon = style & (SWT.ICON_ERROR | SWT.ICON_INFORMATION | SWT.ICON_QUESTION | SWT.ICON_WARNING | SWT.ICON_WORKING);
        // The label is created even when there is no icon, so the first grid column stays filled
        // and the text always lands in the second.
        Label iconLabel = new Label(shell, SWT.NONE);
        iconLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        if (icon != 0)
            iconLabel.setImage(ui.getDisplay().getSystemImage(icon));

        Label text = new Label(shell, SWT.WRAP);
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        textData.widthHint = 360;
        text.setLayoutData(textData);
        text.setText(message != null ? message : "");

        final Button dontBother = new Button(shell, SWT.CHECK);
        // A span of 2 puts the check box on its own row beneath the icon and the text.
        GridData checkData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
        checkData.verticalIndent = 10;
        dontBother.setLayoutData(checkData);
        dontBother.setText(i18n.tr("Don't show this again"));

        Button ok = new Button(shell, SWT.PUSH);
        GridData okData = new GridData(SWT.END, SWT.CENTER, true, false, 2, 1);
        okData.widthHint = 90;
        ok.setLayoutData(okData);
        ok.setText(i18n.tr("OK"));
        ok.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                // close() rather than dispose(), because close() sends SWT.Close first, which runs
                // the listener below; dispose() would skip it.
                shell.close();
            }
        });
        // Pressing Enter activates OK.
        shell.setDefaultButton(ok);

        // Runs for OK and for the window's close button alike.
        shell.addListener(SWT.Close, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                if (dontBother.getSelection())
                {
                    // Only a ticked box writes anything, and it is saved at once; leaving the box
                    // unticked never clears an earlier opt-out.
                    UISettings.setDontBother(type, true);
                    UISettings.save();
                }
            }
        });

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
    }
}
