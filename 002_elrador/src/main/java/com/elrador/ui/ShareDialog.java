/*
 * open() builds the form once, into fields, and three listeners turn the widget state into a
 * ServerCall: Share creates a user share, Stop Sharing removes one, and the public-link check box
 * turns the public share on or off. Every call goes through run(), which disables the shell, makes
 * the call on a daemon thread, and then returns to the UI thread to report the result and, for the
 * two user actions, close the window. On failure the check box is reset from
 * file.getExplicitShares(), which undoes the click that failed.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.util.SafeRunnable;
import com.mellavel.share.Share;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Shares a file or folder: with people by e-mail (view or edit, optional sign-in and re-sharing,
 * an optional note), stops sharing with them, and turns the public link on or off. The server
 * calls run off the UI thread.
 */
public class ShareDialog
{
    protected static I18n i18n = I18nFactory.getI18n(ShareDialog.class, "com.elrador.i18n.Messages");

    /** Share levels sent to the server: see only, or also change. */
    public static final int LEVEL_VIEW = 1;
    public static final int LEVEL_EDIT = 2;

    private ZumoUI ui;
    private RemoteFile file;

    /**
     * The widgets are kept in fields because the listeners and run() read them after open() has
     * returned; run() disables and disposes this shell.
     */
    private Shell shell;
    private Text emails;
    private Combo level;
    private Button requireSignin;
    private Button allowShare;
    private Text subject;
    private Text message;
    private Button publicLink;

    public ShareDialog(ZumoUI ui, RemoteFile file)
    {
        this.ui = ui;
        this.file = file;
    }

    public void open()
    {
        shell = new Shell(ui.getDisplay(), SWT.DIALOG_TRIM);
        shell.setText(i18n.tr("Share \"{0}\"", file.getName()));
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        shell.setLayout(layout);

        new Label(shell, SWT.NONE).setText(i18n.tr("E-mail addresses:"));
        emails = new Text(shell, SWT.SINGLE | SWT.BORDER);
        GridData wide = new GridData(SWT.FILL, SWT.CENTER, true, false);
        wide.widthHint = 300;
        emails.setLayoutData(wide);
        emails.setToolTipText(i18n.tr("Separate addresses with commas"));

        new Label(shell, SWT.NONE).setText(i18n.tr("They can:"));
        // Being read-only limits the choice to the two items; index 0, View, is the default.
        level = new Combo(shell, SWT.READ_ONLY);
        level.setItems(new String[] { i18n.tr("View"), i18n.tr("View and edit") });
        level.select(0);

        // Empty labels fill the first column, so the check boxes line up under the text fields.
        new Label(shell, SWT.NONE);
        requireSignin = new Button(shell, SWT.CHECK);
        requireSignin.setText(i18n.tr("Require sign-in to view"));
        // Sign-in is required unless the user unticks the box.
        requireSignin.setSelection(true);

        new Label(shell, SWT.NONE);
        allowShare = new Button(shell, SWT.CHECK);
        allowShare.setText(i18n.tr("Allow them to share it with others"));

        new Label(shell, SWT.NONE).setText(i18n.tr("Subject:"));
        subject = new Text(shell, SWT.SINGLE | SWT.BORDER);
        subject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // This default subject is sent as it stands unless the user edits it; clearing it sends
        // null.
        subject.setText(i18n.tr("I shared \"{0}\" with you on {1}", file.getName(), GeneralConfig.getBrandName()));

        Label messageLabel = new Label(shell, SWT.NONE);
        messageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        messageLabel.setText(i18n.tr("Message:"));
        message = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, true);
        messageData.heightHint = 60;
        message.setLayoutData(messageData);

        // A nested composite with two equal columns gives Stop Sharing and Share the same width,
        // aligned to the right across both columns.
        Composite userButtons = new Composite(shell, SWT.NONE);
        userButtons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
        userButtons.setLayout(new GridLayout(2, true));
        Button stop = new Button(userButtons, SWT.PUSH);
        stop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        stop.setText(i18n.tr("Stop Sharing"));
        Button share = new Button(userButtons, SWT.PUSH);
        share.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        share.setText(i18n.tr("Share"));
        // Enter triggers Share, not Stop Sharing.
        shell.setDefaultButton(share);

        Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        publicLink = new Button(shell, SWT.CHECK);
        publicLink.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        publicLink.setText(i18n.tr("Anyone with the link can view it"));
        // The box starts ticked when Share.getPublicShare finds a public share among the file's
        // explicit shares.
        publicLink.setSelection(Share.getPublicShare(file.getExplicitShares()) != null);

        share.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                final String to = emails.getText().trim();
                if (to.length() == 0)
                {
                    ui.showMessage(shell, i18n.tr("Enter the e-mail addresses to share with."), null, SWT.ICON_WARNING | SWT.OK);
                    return;
                }
                // Index 1 ("View and edit") maps to LEVEL_EDIT; any other index maps to
                // LEVEL_VIEW.
                final int shareLevel = level.getSelectionIndex() == 1 ? LEVEL_EDIT : LEVEL_VIEW;
                final boolean signin = requireSignin.getSelection();
                final boolean reshare = allowShare.getSelection();
                // trimToNull sends a blank subject or message as null rather than as an empty or
                // padded string.
                final String subjectText = StringUtils.trimToNull(subject.getText());
                final String messageText = StringUtils.trimToNull(message.getText());
                // All values are captured on the UI thread before run() moves the call to another
                // thread.
                run(i18n.tr("\"{0}\" is now shared with {1}.", file.getName(), to), true, new ServerCall() {
                    public void call() throws RemoteServerException
                    {
                        ServerAPI.getInstance().createUserShare(file, to, shareLevel, signin, reshare,
                                subjectText, messageText);
                    }
                });
            }
        });

        stop.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                final String to = emails.getText().trim();
                if (to.length() == 0)
                {
                    ui.showMessage(shell, i18n.tr("Enter the e-mail addresses to stop sharing with."), null, SWT.ICON_WARNING | SWT.OK);
                    return;
                }
                // Removal uses only the addresses; the level and the check boxes are ignored.
                run(i18n.tr("\"{0}\" is no longer shared with {1}.", file.getName(), to), true, new ServerCall() {
                    public void call() throws RemoteServerException
                    {
                        ServerAPI.getInstance().removeUserShare(file, to);
                    }
                });
            }
        });

        publicLink.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                // A check button has already toggled when Selection fires, so getSelection() gives
                // the new state the user wants.
                final boolean on = publicLink.getSelection();
                // A null message and no closing, so the user can keep working in the window after
                // the link changes.
                run(null, false, new ServerCall() {
                    public void call() throws RemoteServerException
                    {
                        if (on)
                            ServerAPI.getInstance().createPublicShare(file);
                        else
                            ServerAPI.getInstance().removePublicShare(file);
                    }
                });
            }
        });

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
    }

    /**
     * Lets run() treat the three server calls alike; only RemoteServerException is caught around
     * them.
     */
    private interface ServerCall
    {
        void call() throws RemoteServerException;
    }

    /**
     * Makes the call on a thread of its own while the window is disabled, then reports the result;
     * on success the window closes if asked to.
     */
    private void run(final String doneMessage, final boolean closeWhenDone, final ServerCall call)
    {
        // The shell stays disabled until the result comes back, which blocks double clicks and
        // edits during the call.
        shell.setEnabled(false);
        Thread thread = new Thread(new SafeRunnable() {
            public void safeRun()
            {
                String error = null;
                try
                {
                    // Runs on the worker thread, which works only because every listener captured
                    // its values beforehand.
                    call.call();
                }
                catch (RemoteServerException e)
                {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String failure = error;
                ZumoUI.asyncExec(new SafeRunnable() {
                    public void safeRun()
                    {
                        // The window may have been closed while the call was running.
                        if (shell.isDisposed())
                            return;
                        shell.setEnabled(true);
                        if (failure != null)
                        {
                            // This runs for failed Share and Stop calls as well; it only resets
                            // the box to the state the file reports.
                            publicLink.setSelection(Share.getPublicShare(file.getExplicitShares()) != null);
                            ui.showMessage(shell, i18n.tr("Sharing failed: {0}", failure), null, SWT.ICON_ERROR | SWT.OK);
                            return;
                        }
                        // The message is shown while the shell still exists, since the shell is
                        // passed as its parent.
                        if (doneMessage != null)
                            ui.showMessage(shell, doneMessage, null, SWT.ICON_INFORMATION | SWT.OK);
                        if (closeWhenDone)
                            shell.dispose();
                    }
                });
            }
        }, "Share");
        // As a daemon, the thread does not hold the JVM open at exit.
        thread.setDaemon(true);
        thread.start();
    }
}
