/*
 * Builds a small always-on-top shell with the brand name in its title, the program icon, a
 * wrapping message and a moving progress bar, then sizes it to its content and centres it on the
 * primary monitor. open() keeps the shell in a field, and dispose() closes it through that field.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * "Installing update" window, shown while the updater installs. open() returns at once; dispose()
 * removes it. Both run on the UI thread.
 */
public class UpdateDialog
{
    protected static I18n i18n = I18nFactory.getI18n(UpdateDialog.class, "com.elrador.i18n.Messages");

    private Shell shell;

    public void open()
    {
        ZumoUI ui = ZumoUI.getInstance();
        shell = new Shell(ui.getDisplay(), SWT.TITLE | SWT.BORDER | SWT.ON_TOP);
        shell.setText(i18n.tr("{0} Update", GeneralConfig.getBrandName()));
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        shell.setLayout(layout);

        Label label = new Label(shell, SWT.WRAP);
        GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint makes the wrapping label break its text at 340 pixels, so pack() does not
        // stretch the window to fit the whole sentence on one line.
        labelData.widthHint = 340;
        label.setLayoutData(labelData);
        label.setText(i18n.tr("Installing the {0} update. {0} will start again when it is done.",
                GeneralConfig.getBrandName()));

        // Indeterminate because no progress values are ever set: the bar only shows that work is
        // going on.
        ProgressBar bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // pack() must come before centerShell, which reads the shell's size to compute the centred
        // position.
        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
    }

    public void dispose()
    {
        // Lets dispose() be called before open() (shell still null) or after the window is already
        // gone.
        if (shell != null && !shell.isDisposed())
            shell.dispose();
    }
}
