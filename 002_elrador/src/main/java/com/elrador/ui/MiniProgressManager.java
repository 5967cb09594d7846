/*
 * openFileProgress adds a listener to a ProgressDispatcher. Its callbacks may come on any thread,
 * and all widget work is handed to the UI thread through ZumoUI.asyncExec. The listener creates a
 * Window on the first update after SHOW_AFTER_MS, passes progress to it, and closes it on
 * completion. Each Window places itself relative to the shells in the static windows list, adds
 * itself there, and removes itself when disposed, so a new window stacks above the ones still
 * open.
 */
package com.elrador.ui;

import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.notification.NotificationType;
import com.elrador.swt.CustomProgressBar;
import com.elrador.swt.SafeListener;
import com.elrador.util.SafeRunnable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Small progress windows in the corner of the screen for files being streamed from the server. A
 * window appears only when a file takes longer than a second, unless streaming notifications are
 * turned off, and goes away when the file is done.
 */
public class MiniProgressManager
{
    protected static I18n i18n = I18nFactory.getI18n(MiniProgressManager.class, "com.elrador.i18n.Messages");

    /**
     * Example: a file that completes within 800 ms never gets a window, because every update
     * before the 1000 ms mark returns early.
     */
    private static final long SHOW_AFTER_MS = 1000;
    /**
     * Width passed to computeSize; the name label gets WIDTH - 20 to allow for the 10-pixel
     * margins on each side.
     */
    private static final int WIDTH = 300;

    /** Open windows, bottom one first; touched on the UI thread only. */
    private static final List<Shell> windows = new ArrayList<Shell>();

    /**
     * Follows the dispatcher's progress for the file. May be called from any thread.
     */
    public static void openFileProgress(ProgressDispatcher pd, final RemoteFile file)
    {
        // The setting is read once, at registration, so listeners that are already added are not
        // affected if it changes later.
        if (UISettings.getDontBother(NotificationType.Stream))
            return;

        // The delay is measured from registration, not from the first progress update.
        final long started = System.currentTimeMillis();
        pd.addProgressListener(new ProgressListener() {
            // done and latest are written on the dispatcher's thread and read in UI runnables, so
            // they are volatile; window and closedByUser are touched only on the UI thread.
            private volatile boolean done;
            private volatile long latest;
            private Window window;
            private boolean closedByUser;

            public void progressUpdate(RemoteFile f, final long current, final long total)
            {
                if (done)
                    return;
                // Reaching total counts as completion even if the dispatcher never calls
                // progressComplete; an unknown total (0 or less) never triggers this.
                if (total > 0 && current >= total)
                {
                    progressComplete(f);
                    return;
                }
                if (System.currentTimeMillis() - started < SHOW_AFTER_MS)
                    return;

                // Example: updates for 40 and then 60 are both queued; when the runnable for 40
                // runs, latest is already 60, so it returns and only 60 is drawn.
                latest = current;
                ZumoUI.asyncExec(new SafeRunnable() {
                    public void safeRun()
                    {
                        // Only the newest update is drawn.
                        if (done || closedByUser || latest != current)
                            return;
                        if (window == null)
                            window = new Window(file);
                        // A disposed shell here means the user closed the window; closedByUser
                        // stops a new window from being opened for the rest of this file.
                        if (window.isClosed())
                        {
                            closedByUser = true;
                            return;
                        }
                        window.setProgress(current, total);
                    }
                });
            }

            public void progressComplete(RemoteFile f)
            {
                if (done)
                    return;
                // done is set before the close is queued, so later updates return early and a
                // second completion call does nothing.
                done = true;
                ZumoUI.asyncExec(new SafeRunnable() {
                    public void safeRun()
                    {
                        // window is still null when the file finished before a window was shown.
                        if (window != null)
                            window.close();
                    }
                });
            }
        });
    }

    /** One corner window. */
    private static class Window
    {
        private Shell shell;
        private CustomProgressBar bar;
        private Label percent;
        private Font titleFont;

        Window(RemoteFile file)
        {
            ZumoUI ui = ZumoUI.getInstance();
            shell = new Shell(ui.getDisplay(), SWT.DIALOG_TRIM | SWT.ON_TOP | SWT.TOOL);
            shell.setText(i18n.tr("{0} - Streaming", GeneralConfig.getBrandName()));
            GridLayout layout = new GridLayout(2, false);
            layout.marginWidth = 10;
            layout.marginHeight = 10;
            shell.setLayout(layout);

            // Each window creates its own font, and it is disposed with the window because SWT
            // fonts hold system resources.
            titleFont = new Font(ui.getDisplay(), "Verdana", SWTConstants.MINI_PROGRESS_DIALOG_TITLE_FONT_SIZE, SWT.BOLD);
            Label name = new Label(shell, SWT.NONE);
            GridData nameData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            nameData.widthHint = WIDTH - 20;
            name.setLayoutData(nameData);
            name.setFont(titleFont);
            name.setText(file.getName());

            bar = new CustomProgressBar(shell, SWT.NONE);
            GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            barData.heightHint = 12;
            bar.setLayoutData(barData);
            bar.setMinimum(0);
            bar.setMaximum(100);

            percent = new Label(shell, SWT.NONE);
            GridData percentData = new GridData(SWT.END, SWT.CENTER, false, false);
            percentData.widthHint = 40;
            percent.setLayoutData(percentData);

            // Dispose fires both when the user closes the window and when close() is called, so
            // the list entry and the font are always released.
            shell.addListener(SWT.Dispose, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event)
                {
                    windows.remove(shell);
                    titleFont.dispose();
                }
            });

            // Stacked upwards from the bottom right corner.
            Point size = shell.computeSize(WIDTH, SWT.DEFAULT);
            Rectangle area = ui.getDisplay().getPrimaryMonitor().getClientArea();
            // Example: with a client area at 0,0 of 1920x1040 and a window 80 high, the first
            // window goes to y = 1040 - 80 - 10 = 950, and the next one to 950 - 80 - 10 = 860.
            int y = area.y + area.height - size.y - 10;
            for (Shell other : windows)
            {
                y = Math.min(y, other.getLocation().y - size.y - 10);
            }
            // Math.max keeps the window from going above the top of the area, so once the area is
            // full, further windows overlap at the top.
            shell.setBounds(area.x + area.width - size.x - 10, Math.max(area.y, y), size.x, size.y);
            // The window is added only after it has been placed, so it is never measured against
            // itself.
            windows.add(shell);
            shell.setVisible(true);
        }

        boolean isClosed()
        {
            return shell.isDisposed();
        }

        void setProgress(long current, long total)
        {
            // Example: 300 of 1200 gives 0.25, so the bar is set to 25 and the text to "25%" in
            // the default locale; the ratio is clamped to 0..1, and a total of 0 or less shows 0.
            float amount = total <= 0 ? 0 : Math.min(1, Math.max(0, (float) current / total));
            bar.setSelection((int) (amount * 100));
            percent.setText(NumberFormat.getPercentInstance().format(amount));
        }

        void close()
        {
            if (!shell.isDisposed())
                shell.dispose();
        }
    }
}
