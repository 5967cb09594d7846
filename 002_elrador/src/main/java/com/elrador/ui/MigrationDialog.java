/*
 * The migration code drives the window through ProgressListener. progressUpdate scales
 * current/total onto 0..MAX_PROGRESS and passes the result to setSelection, which, like setText,
 * queues its widget change on the UI thread through ZumoUI.asyncExec. Updates that run before
 * open() has built the widgets, or after close(), find the fields null or disposed and do nothing.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressListener;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Progress window shown while the database is upgraded. open() and close() run on the UI thread
 * and do not block; setSelection and setText may be called from any thread. As a progress listener
 * it shows the progress of the code migration running.
 */
public class MigrationDialog implements ProgressListener
{
    protected static I18n i18n = I18nFactory.getI18n(MigrationDialog.class, "com.elrador.i18n.Messages");

    /**
     * 1000 steps give the bar a resolution of a tenth of a percent.
     */
    public static final int MAX_PROGRESS = 1000;

    private Shell shell;
    private Label label;
    private ProgressBar progressBar;

    public void open()
    {
        ZumoUI ui = ZumoUI.getInstance();
        // The style has no SWT.CLOSE, so the window has no close box, and only close() removes it.
        shell = new Shell(ui.getDisplay(), SWT.TITLE | SWT.BORDER | SWT.ON_TOP);
        shell.setText(i18n.tr("Updating {0}", GeneralConfig.getBrandName()));
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        shell.setLayout(layout);

        label = new Label(shell, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.setText(i18n.tr("Upgrading your {0} data. This may take a few minutes...", GeneralConfig.getBrandName()));

        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
        GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        barData.widthHint = 360;
        progressBar.setLayoutData(barData);
        progressBar.setMinimum(0);
        progressBar.setMaximum(MAX_PROGRESS);

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
    }

    public void setSelection(final int value)
    {
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun()
            {
                // These checks cover updates queued before open() and updates still pending after
                // close().
                if (progressBar != null && !progressBar.isDisposed())
                    progressBar.setSelection(value);
            }
        });
    }

    public void setText(final String text)
    {
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun()
            {
                if (label != null && !label.isDisposed() && text != null)
                {
                    label.setText(text);
                    // Lays the shell out again so the label is resized for its new text.
                    shell.layout(true);
                }
            }
        });
    }

    public void close()
    {
        if (shell != null && !shell.isDisposed())
            shell.dispose();
    }

    public void progressUpdate(RemoteFile file, long current, long total)
    {
        // Example: current 250 of total 1000 gives 250 * 1000 / 1000 = 250. current is capped at
        // total, so the bar never passes MAX_PROGRESS, and a total of zero is skipped so there is
        // no division by zero.
        if (total > 0)
            setSelection((int) (Math.min(current, total) * MAX_PROGRESS / total));
    }

    public void progressComplete(RemoteFile file)
    {
        // Fills the bar completely whatever the last update was; the file argument is not used.
        setSelection(MAX_PROGRESS);
    }
}
