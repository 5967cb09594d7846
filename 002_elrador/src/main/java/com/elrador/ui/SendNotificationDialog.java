/*
 * open() builds a form, shows it and returns without waiting. The Send listener checks the To
 * field, copies the three texts, disables the shell and starts a daemon thread that calls
 * ServerAPI.sendNotificationAndComment. That thread reports back through ZumoUI.asyncExec: the
 * shell is enabled again, and either the error is shown with the form left open for another try,
 * or the form is disposed on success.
 */
package com.elrador.ui;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Sends a note about a file to people by e-mail. The server call runs off the UI thread.
 */
public class SendNotificationDialog
{
    protected static I18n i18n = I18nFactory.getI18n(SendNotificationDialog.class, "com.elrador.i18n.Messages");

    /**
     * ui supplies the display and the message boxes.
     */
    private ZumoUI ui;
    /**
     * file's name fills the window title and the default subject.
     */
    private RemoteFile file;

    public SendNotificationDialog(ZumoUI ui, RemoteFile file)
    {
        this.ui = ui;
        this.file = file;
    }

    public void open()
    {
        final Shell shell = new Shell(ui.getDisplay(), SWT.DIALOG_TRIM);
        shell.setText(i18n.tr("Send a note about \"{0}\"", file.getName()));
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        shell.setLayout(layout);

        // In the two-column grid, each label takes the first column and its field the second.
        new Label(shell, SWT.NONE).setText(i18n.tr("To:"));
        final Text emails = new Text(shell, SWT.SINGLE | SWT.BORDER);
        GridData wide = new GridData(SWT.FILL, SWT.CENTER, true, false);
        wide.widthHint = 300;
        emails.setLayoutData(wide);
        // The addresses are passed on as the one typed string; nothing here splits them.
        emails.setToolTipText(i18n.tr("Separate addresses with commas"));

        new Label(shell, SWT.NONE).setText(i18n.tr("Subject:"));
        final Text subject = new Text(shell, SWT.SINGLE | SWT.BORDER);
        subject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        subject.setText(file.getName());

        Label messageLabel = new Label(shell, SWT.NONE);
        // Top alignment keeps the label level with the first line of the multi-line box.
        messageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        messageLabel.setText(i18n.tr("Message:"));
        final Text message = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        // The message box grabs any extra space in both directions; 100 pixels is only its
        // starting height.
        GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, true);
        messageData.heightHint = 100;
        message.setLayoutData(messageData);

        final Button send = new Button(shell, SWT.PUSH);
        GridData sendData = new GridData(SWT.END, SWT.CENTER, true, false, 2, 1);
        sendData.widthHint = 100;
        send.setLayoutData(sendData);
        send.setText(i18n.tr("Send"));
        send.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                // After trimming, an entry of only spaces counts as empty and gets the warning,
                // with no server call; subject and message may be empty.
                final String to = emails.getText().trim();
                if (to.length() == 0)
                {
                    ui.showMessage(shell, i18n.tr("Enter the e-mail addresses to send the note to."), null,
                            SWT.ICON_WARNING | SWT.OK);
                    return;
                }
                // The texts are read here, on the UI thread, because the worker thread must not
                // touch the widgets; it works on these copies.
                final String subjectText = subject.getText();
                final String messageText = message.getText();
                // A disabled shell stops a second Send and further edits while the call runs; it
                // is enabled again whatever the outcome.
                shell.setEnabled(false);
                Thread thread = new Thread(new SafeRunnable() {
                    public void safeRun()
                    {
                        String error = null;
                        try
                        {
                            ServerAPI.getInstance().sendNotificationAndComment(file, subjectText, messageText, to);
                        }
                        catch (RemoteServerException e)
                        {
                            // The exception's message is preferred; toString() is the fallback
                            // when there is none.
                            error = e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                        final String failure = error;
                        ZumoUI.asyncExec(new SafeRunnable() {
                            public void safeRun()
                            {
                                // The user may close the window while the call is running, and
                                // touching disposed widgets would throw.
                                if (shell.isDisposed())
                                    return;
                                shell.setEnabled(true);
                                if (failure != null)
                                {
                                    ui.showMessage(shell, i18n.tr("The note could not be sent: {0}", failure), null,
                                            SWT.ICON_ERROR | SWT.OK);
                                    return;
                                }
                                shell.dispose();
                            }
                        });
                    }
                }, "SendNotification");
                // As a daemon, the thread does not keep the JVM alive at exit while a call is
                // still running.
                thread.setDaemon(true);
                thread.start();
            }
        });

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
    }
}
