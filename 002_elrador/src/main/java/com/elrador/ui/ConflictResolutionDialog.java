/*
 * The caller fills the fields through the setters, then calls open(), which builds the message
 * text from them, adds one button per option and runs its own event loop. Each button, made by
 * addChoice, stores its option in the shared choice field and disposes the shell. That ends the
 * loop, so open() returns whatever choice holds at that moment. The setters must be called before
 * open(), because the fields are read only while the window is being built.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.swt.SafeListener;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Asks what to do when a file changed here was also changed on the server: overwrite the server
 * copy, keep both (the local copy is saved under the new name), or discard the local change.
 * open() blocks until the user chooses, and must run on the UI thread.
 */
public class ConflictResolutionDialog
{
    /**
     * Translations come from the Messages bundle; tr() puts its extra arguments into the {0}, {1}
     * and {2} placeholders.
     */
    protected static I18n i18n = I18nFactory.getI18n(ConflictResolutionDialog.class, "com.elrador.i18n.Messages");

    /**
     * open() returns one of these, and its three addChoice calls create one button for each value,
     * in this order.
     */
    public enum ConflictResolutionOption { OVERWRITE, RENAME, DISCARD };

    /**
     * ui supplies the Display that open() uses for both the shell and its event loop.
     */
    private ZumoUI ui;
    /**
     * Only the file's name is used, in the message; a null file shows an empty name.
     */
    private RemoteFile file;
    private String lastContributor;
    private long serverLastModified;
    /**
     * Decides whether the message names this user with machineName or uses lastContributor.
     */
    private boolean lastContributorIsMe;
    private String machineName;
    /**
     * When non-null, it appears in the "Keep both" button; null gives the plain label.
     */
    private String fileRename;

    /** Closing the window keeps both copies, which loses nothing. */
    private ConflictResolutionOption choice = ConflictResolutionOption.RENAME;

    public ConflictResolutionDialog(ZumoUI ui)
    {
        this.ui = ui;
    }

    public void setFile(RemoteFile file)
    {
        this.file = file;
    }

    public void setLastContributor(String lastContributor)
    {
        this.lastContributor = lastContributor;
    }

    /** Milliseconds since the epoch. */
    public void setServerLastModified(long serverLastModified)
    {
        // A value of zero or less makes open() say "recently" instead of showing a date.
        this.serverLastModified = serverLastModified;
    }

    public void setLastContributorIsMe(boolean lastContributorIsMe)
    {
        this.lastContributorIsMe = lastContributorIsMe;
    }

    public void setMachineName(String machineName)
    {
        this.machineName = machineName;
    }

    public void setFileRename(String fileRename)
    {
        this.fileRename = fileRename;
    }

    public ConflictResolutionOption open()
    {
        Display display = ui.getDisplay();
        // The trim gives the window a close box; closing it disposes the shell without touching
        // choice, so RENAME comes back.
        final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.ON_TOP);
        shell.setText(i18n.tr("{0} - File Conflict", GeneralConfig.getBrandName()));
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        layout.verticalSpacing = 10;
        shell.setLayout(layout);

        String who;
        // Example: lastContributorIsMe with machineName "Desk" gives "you, on Desk"; not me and
        // lastContributor null gives "someone else".
        if (lastContributorIsMe)
            who = machineName != null ? i18n.tr("you, on {0}", machineName) : i18n.tr("you, on another computer");
        else
            who = lastContributor != null ? lastContributor : i18n.tr("someone else");
        // The date uses a medium date and a short time in the default locale.
        String when = serverLastModified > 0
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(serverLastModified))
                : i18n.tr("recently");

        Label message = new Label(shell, SWT.WRAP);
        GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The fixed width hint together with SWT.WRAP makes the long text wrap at 420 pixels
        // instead of stretching the window.
        messageData.widthHint = 420;
        message.setLayoutData(messageData);
        message.setText(i18n.tr("\"{0}\" was changed here, but it was also changed on the server by {1} ({2}).\n\nWhich version do you want to keep?",
                file != null ? file.getName() : "", who, when));

        addChoice(shell, i18n.tr("Keep mine: replace the server version"), ConflictResolutionOption.OVERWRITE);
        addChoice(shell, fileRename != null ? i18n.tr("Keep both: save mine as \"{0}\"", fileRename)
                : i18n.tr("Keep both"), ConflictResolutionOption.RENAME);
        addChoice(shell, i18n.tr("Keep the server version: discard my changes"), ConflictResolutionOption.DISCARD);

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
        ZumoUI.forceActive(shell);

        // readAndDispatch returns false when no event is queued, and sleep() then waits for the
        // next one instead of spinning.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return choice;
    }

    private void addChoice(final Shell shell, String text, final ConflictResolutionOption option)
    {
        Button button = new Button(shell, SWT.PUSH);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.setText(text);
        button.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                // choice must be set before dispose(), because disposing ends the loop in open(),
                // which then reads choice straight away.
                choice = option;
                shell.dispose();
            }
        });
    }
}
