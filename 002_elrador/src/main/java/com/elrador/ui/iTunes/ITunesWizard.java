/*
 * Imports music files into iTunes in a small window. openWizard keeps at most one window open
 * through the static current field; open builds the window and starts a daemon thread that runs
 * runImport. runImport pages through the local files, keeps the music files whose id is above the
 * last imported id, and hands them to ITunes.importFilesIntoITunes. It passes the shared
 * ImportHelper, which closing the window sets to canceled, and a dispatcher whose counts reach the
 * widgets through showProgress. The newest id is saved only after an import that succeeded and was
 * not canceled.
 */
package com.elrador.ui.iTunes;

import com.elrador.configuration.Settings;
import com.elrador.file.RemoteFile;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Imports the music files of the drive into the iTunes library, in a window with a progress bar
 * and a Cancel button. A normal import takes the songs added since the last finished import; a
 * re-import takes them all.
 */
public class ITunesWizard
{
    protected static I18n i18n = I18nFactory.getI18n(ITunesWizard.class, "com.elrador.i18n.Messages");
    private static Log log = LogFactory.getLog(ITunesWizard.class);

    /**
     * Number of files asked for in each getAllLocalFiles call.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * The wizard opened last; it stays set after its window closes, so openWizard checks whether
     * the shell is disposed.
     */
    private static ITunesWizard current;

    private final ZumoUI ui;
    private final boolean reimport;
    private final ImportHelper helper = new ImportHelper();

    private Shell shell;
    private Label status;
    private ProgressBar bar;
    private Button button;

    public static void openWizard(ZumoUI ui)
    {
        openWizard(ui, false);
    }

    /**
     * Runs on the UI thread. A second call while an import runs brings its window forward.
     */
    public static void openWizard(ZumoUI ui, boolean reimport)
    {
        // current.shell is never null here, since open() sets it straight after the constructor.
        if (current != null && !current.shell.isDisposed())
        {
            current.shell.forceActive();
            return;
        }
        if (!MediaProgram.isInstalled(MediaProgram.Type.iTunes))
        {
            ui.showMessage(i18n.tr("iTunes is not installed on this computer."));
            return;
        }
        current = new ITunesWizard(ui, reimport);
        current.open();
    }

    private ITunesWizard(ZumoUI ui, boolean reimport)
    {
        this.ui = ui;
        this.reimport = reimport;
    }

    private void open()
    {
        shell = new Shell(ui.getDisplay(), SWT.DIALOG_TRIM);
        shell.setText(i18n.tr("Import into iTunes"));
        ZumoUI.addShellIcon(shell);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        shell.setLayout(layout);

        status = new Label(shell, SWT.WRAP);
        GridData statusData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A fixed width makes long status text wrap instead of widening the window when it is
        // packed.
        statusData.widthHint = 360;
        status.setLayoutData(statusData);
        status.setText(i18n.tr("Looking for songs..."));

        bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        button = new Button(shell, SWT.PUSH);
        GridData buttonData = new GridData(SWT.END, SWT.CENTER, false, false);
        buttonData.widthHint = 100;
        button.setLayoutData(buttonData);
        button.setText(i18n.tr("Cancel"));
        button.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                // Cancel and Close both only close the shell; the Dispose listener below does the
                // canceling.
                shell.close();
            }
        });
        // Closing the window while importing stops the import after the current song.
        shell.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                helper.cancel();
            }
        });

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();

        Thread thread = new Thread(new SafeRunnable() {
            public void safeRun()
            {
                runImport();
            }
        }, "iTunes Import");
        // A daemon thread does not keep the JVM alive if the program exits during an import.
        thread.setDaemon(true);
        thread.start();
    }

    private void runImport()
    {
        // A re-import starts from 0, so any music file with a positive id is taken. Example: last
        // imported id 120 and music files 100, 130, 150 give songs 130 and 150, with newest 150.
        long lastImported = reimport ? 0 : ImportSettings.getLastImportedId();
        long newest = lastImported;
        List<RemoteFile> songs = new ArrayList<RemoteFile>();
        // Offsets run 0, 500, 1000 and so on; the loop ends at a null or empty page, or when the
        // window was closed.
        for (int offset = 0; !helper.isCanceled(); offset += PAGE_SIZE)
        {
            List<RemoteFile> page = RemoteFile.getAllLocalFiles(PAGE_SIZE, offset);
            if (page == null || page.isEmpty())
                break;
            for (RemoteFile file : page)
            {
                // Directories and files that are not music are skipped.
                if (file.isMusic() && !file.getIsDir() && file.getId() > lastImported)
                {
                    songs.add(file);
                    newest = Math.max(newest, file.getId());
                }
            }
        }

        final int total = songs.size();
        showProgress(i18n.tr("Importing {0} songs into iTunes...", total), 0, total);

        ImportProgressDispatcher dispatcher = new ImportProgressDispatcher(total) {
            @Override
            protected void onProgress(int finished, int total)
            {
                // The text caps the count at total, so reports that sum past it, such as 4 of 3,
                // show "song 3 of 3" while the bar still gets the raw count.
                showProgress(i18n.tr("Importing song {0} of {1} into iTunes...", Math.min(finished, total), total),
                        finished, total);
            }
        };

        // Stays false if the cast or the import throws; the window then shows the failure message.
        boolean success = false;
        try
        {
            ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
            success = iTunes.importFilesIntoITunes(helper, songs, dispatcher);
        }
        catch (Exception e)
        {
            log.error("iTunes import failed", e);
        }

        // A canceled or failed import saves nothing, so the next normal import takes the same
        // songs again.
        if (success && !helper.isCanceled())
        {
            ImportSettings.setLastImportedId(newest);
        }
        // A final copy for the anonymous runnable below.
        final boolean done = success;
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun()
            {
                // The user may have closed the window while the import ran.
                if (shell.isDisposed())
                    return;
                status.setText(done ? i18n.tr("{0} songs were imported into iTunes.", total)
                        : i18n.tr("The songs could not be imported into iTunes. Please try again later."));
                // The bar is filled on failure too, to show the run has ended.
                bar.setSelection(bar.getMaximum());
                button.setText(i18n.tr("Close"));
            }
        });
    }

    private void showProgress(final String text, final int finished, final int total)
    {
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun()
            {
                if (shell.isDisposed())
                    return;
                status.setText(text);
                // Keeps the maximum at least 1, so an import of 0 songs still gets a valid range.
                bar.setMaximum(Math.max(1, total));
                bar.setSelection(finished);
            }
        });
    }

    /** Remembers the newest file imported, in the program's settings. */
    private static class ImportSettings extends Settings
    {
        static long getLastImportedId()
        {
            // 0 when nothing was ever saved, so the first normal import takes every music file.
            return prefs.getLong("ui.iTunesLastImportedId", 0L);
        }

        static void setLastImportedId(long id)
        {
            // Stores the id in prefs, then calls Settings.save.
            prefs.putLong("ui.iTunesLastImportedId", id);
            save();
        }
    }
}
