/*
 * Renders a transfer status page: a summary line with a pause toggle, an estimated completion
 * time, a fixed-size list of per-file progress rows, and current upload and download speeds.
 * External callers push state through setProgress, setCompleted and registerTransferEntry, while
 * three periodic runnables refresh speeds, ask SyncManager to report status and retire stale rows.
 * Progress rows are pooled: constructWidget builds a fixed number up front, registerTransferEntry
 * takes one from availableTransferEntries and hooks a ProgressListener to a ProgressDispatcher,
 * and completion or a ten-second timeout hides the row and puts it back in the pool.
 * transferEntriesWaiting keeps a row bound to its file while its first file has not finished, so a
 * later registration for the same file reuses that row. The periodic runnables are only created
 * during construction; onOpen registers them with RunnableManager, and onClose and dispose
 * unregister them.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.whitelabel.ConsoleStatusPageConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.os.NativeHelper;
import com.elrador.swt.CustomProgressBar;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.OrderedComposite;
import com.elrador.swt.OrderedContainer;
import com.elrador.swt.SafeListener;
import com.elrador.sync.SyncManager;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FormatHelper;
import com.elrador.util.SafeRunnable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Also receives application events, but CONNECTED and DISCONNECTED only forward to setOffline,
 * which currently does nothing.
 */
public class StatusConsolePage extends CentralConsolePage implements EventListener
{
    /**
     * Every user-visible string on this page goes through i18n.tr against the Messages bundle,
     * including the format pattern used for speeds.
     */
    protected static I18n i18n = I18nFactory.getI18n(StatusConsolePage.class,
            "com.elrador.i18n.Messages");

    private static final int HEADER_TEXT_FONT_SIZE = 10;

    private static final int LARGE_FONT_SIZE = 10;

    private static final int SMALL_FONT_SIZE = 8;

    private static final int DEFAULT_FONT_SIZE = 8;

    /**
     * The three colour values are read from ConsoleStatusPageConfig once, when the class loads,
     * and are passed to ui.getColor as strings at drawing time.
     */
    private static final String CURRENT_TRANSFER_HEADER_BACKGROUND_COLOR = ConsoleStatusPageConfig
            .getTransferHeaderBackgroundColor();

    private static final String CURRENT_TRANSFER_BORDER_COLOR = ConsoleStatusPageConfig
            .getTransferBorderColor();

    private static final String CURRENT_TRANSFER_BACKGROUND_COLOR = ConsoleStatusPageConfig
            .getTransferBackgroundColor();

    /**
     * Height of the header for current transfer widget.
     */
    private static final int CURRENT_TRANSFER_HEADER_HEIGHT = 25;

    /**
     * Width of the action column in current transfer widget.
     */
    private static final int CURRENT_TRANSFER_ACTION_COLUMN_WIDTH = 85;

    /**
     * Width of the size column in current transfer widget.
     */
    private static final int CURRENT_TRANSFER_SIZE_COLUMN_WIDTH = 75;

    /**
     * Width of the progress column in current transfer widget.
     */
    private static final int CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH = 180;

    /**
     * Width of the actual progress bar in current transfer widget.
     */
    private static final int CURRENT_TRANSFER_PROGRESS_BAR_WIDTH = 140;

    /**
     * Indentation for each column in current transfer list.
     */
    private static final int CURRENT_TRANSFER_COLUMN_INDENT = 10;

    /**
     * Height for each current transfer entry.
     */
    private static final int CURRENT_TRANSFER_ENTRY_HEIGHT = 23;

    /**
     * Extra height of the transfer list beyond the height of its entries.
     */
    private static final int CURRENT_TRANSFER_SPACER_HEIGHT = 35;

    /**
     * Height of current transfer progress bar.
     */
    private static final int CURRENT_TRANSFER_PROGRESS_BAR_HEIGHT = 12;

    // fonts used in this page
    protected Font headerTextFont;

    /**
     * Bold font for the summary line in numTransferred; the normal font is used for the completion
     * time, speed labels and help text.
     */
    protected Font allStatusLargeFont;

    protected Font allStatusNormalFont;

    /**
     * The header and default transfer fonts are built with the same face, size and style but are
     * kept as two separate Font objects.
     */
    protected Font currentTransferHeaderFont;

    protected Font currentTransferDefaultFont;

    /**
     * Map each file that is being worked on to its transfer entry.
     */
    protected Map<RemoteFile, TransferEntry> transferEntriesWaiting;

    /**
     * List of available transfer entries that can be used to display new
     * progress dispatchers.
     */
    protected List<TransferEntry> availableTransferEntries = Collections
            .synchronizedList(new LinkedList<TransferEntry>());

    /** Every transfer entry created for this page, whether pooled, waiting or in use. */
    private List<TransferEntry> allTransferEntries = new ArrayList<TransferEntry>();

    /** List of runnables running to perform various update tasks **/
    protected List<RunnableInfo> runnables;

    /**
     * Holds one OrderedComposite per pooled row; its comparator orders rows by the Calendar stored
     * as each row's sort data.
     */
    protected OrderedContainer currentTransferList;

    /**
     * Root composite of the page, returned by getContainer and disposed in dispose.
     */
    protected Composite statusContainer;

    // widget used in this page
    private Label numTransferred;

    /**
     * Local copy of the pause state, flipped only by the pause button, so it assumes nothing else
     * changes SyncManager's pause setting.
     */
    protected boolean isPaused;

    /**
     * Set to true by setProgress and false by setCompleted on the calling thread; a queued
     * setProgress update checks it, so a completion that arrives in between suppresses the stale
     * progress text.
     */
    protected boolean isRunning;

    // last user operation
    protected String lastOperation;

    // download speed label
    protected Label downloadSpeed;

    // upload speed label
    protected Label uploadSpeed;

    // remaining time label
    protected Label timeRemaining;

    /**
     * The collections and fonts must exist before constructWidget runs, because widget
     * construction assigns the fonts and fills runnables and the entry pool.
     */
    public StatusConsolePage(ZumoUI ui, Composite parent)
    {
        super(ui);

        transferEntriesWaiting = Collections
                .synchronizedMap(new HashMap<RemoteFile, TransferEntry>());
        runnables = new ArrayList<RunnableInfo>();

        // Each Font is handed to the ui through registerResource right after it is created.
        lastOperation = "I";
        isPaused = false;
        isRunning = false;

        headerTextFont = new Font(this.ui.getDisplay(), "Verdana",
                HEADER_TEXT_FONT_SIZE, SWT.NONE);
        if (headerTextFont != null) this.ui.registerResource(headerTextFont);

        allStatusLargeFont = new Font(this.ui.getDisplay(), "Verdana",
                LARGE_FONT_SIZE, SWT.BOLD);
        if (allStatusLargeFont != null) this.ui.registerResource(allStatusLargeFont);

        allStatusNormalFont = new Font(this.ui.getDisplay(), "Verdana", SMALL_FONT_SIZE, SWT.NONE);
        if (allStatusNormalFont != null) this.ui.registerResource(allStatusNormalFont);

        currentTransferHeaderFont = new Font(this.ui.getDisplay(), "Verdana",
                DEFAULT_FONT_SIZE,
                SWT.NONE);
        if (currentTransferHeaderFont != null) 
            this.ui.registerResource(currentTransferHeaderFont);

        currentTransferDefaultFont = new Font(this.ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE,
                SWT.NONE);
        if (currentTransferDefaultFont != null) 
            this.ui.registerResource(currentTransferDefaultFont);

        this.constructWidget(parent);
    }

    /**
     * Returns the root composite built by constructWidget.
     */
    @Override
    public Control getContainer()
    {
        return statusContainer;
    }

    /**
     * Maps connectivity events to setOffline(true/false); every other event is ignored.
     */
    public void onApplicationEvent(Application.Event event)
    {
        switch (event)
        {
        case CONNECTED:
            this.setOffline(false);

            break;

        case DISCONNECTED:
            this.setOffline(true);

            break;

        default:
            break;
        }
    }

    /**
     * Stops the periodic runnables while the page is closed; onOpen registers them again, since
     * RunnableInfo keeps the runnable and its interval.
     */
    @Override
    public void onClose()
    {
        for (RunnableInfo ri: runnables)
        {
            ri.unregister();
        }
    }

    /**
     * Unregisters the runnables first, so no timer callback runs against disposed widgets, then
     * disposes the widget tree, detaches every row's listener from its dispatcher and empties all
     * bookkeeping lists.
     */
    @Override
    public void dispose()
    {
        super.dispose();

        for (RunnableInfo ri: runnables)
        {
            ri.unregister();
        }

        if (statusContainer != null && !statusContainer.isDisposed())
        {
            statusContainer.dispose();
        }

        // Iterates allTransferEntries instead of the pool or waiting map, so rows that are
        // currently displaying a transfer are also detached.
        for (TransferEntry te: allTransferEntries)
        {
            te.stopProgress();
        }

        transferEntriesWaiting.clear();
        availableTransferEntries.clear();

        runnables.clear();
    }

    /**
     * Starts the speed, status and cleanup runnables; RunnableInfo.register skips any that are
     * already registered, so a repeated onOpen does not schedule duplicates.
     */
    @Override
    public void onOpen()
    {
        for (RunnableInfo ri: runnables)
        {
            ri.register();
        }
    }

    public void setOffline(boolean offline)
    {

    }

    /**
     * Builds the whole widget tree in order: page header, a Transfer Summary group with the
     * summary line and pause button, the completion time, the transfer table (a header bar and a
     * list of pooled rows), the speed row, and a help label. It also queues the three periodic
     * runnables but does not start them. The final setCompleted call puts the initial Paused or
     * Ready text in place.
     */
    @SuppressWarnings("unchecked")
    protected void constructWidget(Composite parent)
    {
        // main container that contains header and every thing else
        statusContainer = new Composite(parent, SWT.NONE);
        GridLayout outerLayout = new GridLayout();
        outerLayout.numColumns = 1;
        outerLayout.marginWidth = 0;
        outerLayout.marginHeight = 0;
        statusContainer.setLayout(outerLayout);
        statusContainer.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        // INHERIT_DEFAULT lets child widgets take the header background unless they set their own.
        statusContainer.setBackgroundMode(SWT.INHERIT_DEFAULT);

        generateHeader(statusContainer, 0);

        addHeaderButton(i18n.tr("Transfer Status"));

        Composite content = new Composite(statusContainer, SWT.NONE);
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginLeft = 10;
        contentLayout.marginRight = 15;
        contentLayout.marginTop = 10;
        content.setLayout(contentLayout);
        GridData contentGrid = new GridData();
        contentGrid.grabExcessHorizontalSpace = true;
        contentGrid.horizontalAlignment = SWT.FILL;
        content.setLayoutData(contentGrid);

        GroupComposite allStatus = new GroupComposite(content, SWT.NONE);
        GridLayout allStatusLayout = new GridLayout();
        allStatusLayout.numColumns = 1;
        allStatusLayout.marginHeight = 10;
        allStatusLayout.marginWidth = 15;
        allStatusLayout.verticalSpacing = 10;
        allStatus.setLayout(allStatusLayout);
        GridData allStatusGrid = new GridData();
        allStatusGrid.grabExcessHorizontalSpace = true;
        allStatusGrid.horizontalAlignment = SWT.FILL;
        allStatus.setLayoutData(allStatusGrid);
        allStatus.setText(i18n.tr("Transfer Summary"));
        allStatus.setFont(headerTextFont);
        allStatus.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

        // This local shadows the statusContainer field, so the pause listener below lays out this
        // inner two-column row and not the page root.
        Composite statusContainer = new Composite(allStatus, SWT.NONE);
        GridLayout sCLayout = new GridLayout();
        sCLayout.numColumns = 2;
        sCLayout.horizontalSpacing = 10;
        sCLayout.marginWidth = 0;
        sCLayout.marginHeight = 0;
        statusContainer.setLayout(sCLayout);
        GridData sCGrid = new GridData();
        sCGrid.grabExcessHorizontalSpace = true;
        sCGrid.horizontalAlignment = SWT.FILL;
        statusContainer.setLayoutData(sCGrid);

        numTransferred = new Label(statusContainer, SWT.NONE);
        GridData nTGrid = new GridData();
        nTGrid.grabExcessHorizontalSpace = true;
        nTGrid.horizontalAlignment = SWT.FILL;
        numTransferred.setLayoutData(nTGrid);
        numTransferred.setFont(allStatusLargeFont);

        // The button starts as "Pause" and always shows the action the next click will take.
        final Button pauseButton = new Button(statusContainer, SWT.NONE);
        GridData pauseButtonGrid = new GridData();
        pauseButtonGrid.verticalAlignment = GridData.CENTER;
        pauseButtonGrid.widthHint = 80;
        pauseButton.setLayoutData(pauseButtonGrid);
        pauseButton.setText(i18n.tr("Pause"));
        pauseButton.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                // The new state is sent to SyncManager before isPaused is flipped; for example,
                // from the unpaused state this sends true, relabels the button "Resume" and then
                // sets isPaused to true.
                SyncManager.getInstance().setPauseTransfer(!isPaused);

                if (isPaused)
                {
                    pauseButton.setText(i18n.tr("Pause"));
                }
                else
                {
                    pauseButton.setText(i18n.tr("Resume"));
                }

                isPaused = !isPaused;

                // Lays out again because the button text has changed length.
                statusContainer.layout(true, true);
            }
        });

        timeRemaining = new Label(allStatus, SWT.NONE);
        timeRemaining.setText(i18n.tr("Estimated Completion: Done"));
        timeRemaining.setFont(allStatusNormalFont);

        // Each periodic runnable first checks that the display and the summary group still exist,
        // so a tick after disposal does nothing.
        SafeRunnable speedUpdate = new SafeRunnable()
        {
            public void safeRun()
            {
                // finish when widget has been disposed of.
                if (ui.getDisplay() == null || ui.getDisplay().isDisposed() || allStatus == null
                        || allStatus.isDisposed())
                {
                    return;
                }

                updateSpeed();
            }
        };
        // Refreshes the speed labels every 2000 ms; the true flag is passed to RunnableManager as
        // isUI, and the runnable touches widgets directly.
        runnables.add(new RunnableInfo(speedUpdate, 2000L, true));

        SafeRunnable statusUpdate = new SafeRunnable()
        {
            public void safeRun()
            {
                // finish when widget has been disposed of.
                if (ui.getDisplay() == null || ui.getDisplay().isDisposed() || allStatus == null
                        || allStatus.isDisposed())
                {
                    return;
                }

                // Asks SyncManager for a status update every two seconds.
                SyncManager.getInstance().updateStatus(true);
            }
        };
        runnables.add(new RunnableInfo(statusUpdate, 2000L, true));

        // Fixed 20-pixel gap in the content column under the summary group.
        Label spacer = new Label(content, SWT.NONE);
        GridData spacerData = new GridData();
        spacerData.heightHint = 20;
        spacer.setLayoutData(spacerData);

        // The transfer table sits inside the summary group, below the completion time, and stacks
        // its header and list with no spacing so the two painted backgrounds meet.
        Composite currentTransferContainer = new Composite(allStatus, SWT.NONE);
        GridLayout ctCLayout = new GridLayout();
        ctCLayout.numColumns = 1;
        ctCLayout.marginHeight = 0;
        ctCLayout.marginWidth = 0;
        ctCLayout.horizontalSpacing = 0;
        ctCLayout.verticalSpacing = 0;
        currentTransferContainer.setLayout(ctCLayout);
        GridData ctCGrid = new GridData();
        ctCGrid.grabExcessHorizontalSpace = true;
        ctCGrid.horizontalAlignment = SWT.FILL;
        currentTransferContainer.setLayoutData(ctCGrid);

        // Four header columns whose widths and indents match those of each TransferEntry row, so
        // labels line up with the row contents and with the painted divider lines.
        final Composite currentTransferHeader = new Composite(currentTransferContainer, SWT.NONE);
        GridLayout header = new GridLayout();
        header.numColumns = 4;
        header.marginHeight = 0;
        header.marginWidth = 0;
        header.horizontalSpacing = 0;
        currentTransferHeader.setLayout(header);
        GridData headerGrid = new GridData();
        headerGrid.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
        headerGrid.grabExcessHorizontalSpace = true;
        headerGrid.horizontalAlignment = SWT.FILL;
        currentTransferHeader.setLayoutData(headerGrid);
        // The header background is painted into an image on every resize, because the rounded
        // border and column dividers depend on the current width.
        currentTransferHeader.addListener(SWT.Resize, new SafeListener()
        {
            public void safeHandleEvent(Event e)
            {
                Rectangle clientArea = currentTransferHeader.getClientArea();
                // SWT rejects images with zero width or height, so a collapsed header still gets a
                // 1x1 image.
                Image image = new Image(ui.getDisplay(), Math.max(1, clientArea.width),
                        Math.max(1, clientArea.height));

                GC gc = new GC(image);
                gc.setForeground(ui.getColor(CURRENT_TRANSFER_BORDER_COLOR));
                gc.setBackground(ui.getColor(CURRENT_TRANSFER_HEADER_BACKGROUND_COLOR));

                // Draws the header with rounded corners on the top
                gc.fillRoundRectangle(clientArea.x, clientArea.y, clientArea.width - 1,
                        clientArea.height, 2, 2);
                gc.drawRoundRectangle(clientArea.x, clientArea.y, clientArea.width - 1,
                        clientArea.height, 2, 2);
                // Bottom border line that separates the header from the list beneath it.
                gc.drawLine(clientArea.x, clientArea.height - 1, clientArea.width,
                        clientArea.height - 1);

                // Draw the divider lines
                int progressBreak = clientArea.width
                        - (CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH + CURRENT_TRANSFER_COLUMN_INDENT);
                // Divider positions are measured from the right edge, one column width plus its
                // indent at a time; at a width of 600 the breaks fall at 600-190=410, 410-85=325
                // and 325-95=230.
                gc.drawLine(progressBreak, clientArea.y, progressBreak, clientArea.height);

                int sizeBreak = progressBreak
                        - (CURRENT_TRANSFER_SIZE_COLUMN_WIDTH + CURRENT_TRANSFER_COLUMN_INDENT);
                gc.drawLine(sizeBreak, clientArea.y, sizeBreak, clientArea.height);

                int actionBreak = sizeBreak
                        - (CURRENT_TRANSFER_ACTION_COLUMN_WIDTH + CURRENT_TRANSFER_COLUMN_INDENT);
                gc.drawLine(actionBreak, clientArea.y, actionBreak, clientArea.height);

                // The GC must be released before the image is used as a background.
                gc.dispose();

                // The new image is installed before the previous one, kept in the widget's data
                // slot, is disposed, so the widget never points at a disposed image.
                currentTransferHeader.setBackgroundImage(image);

                Image old = (Image) currentTransferHeader.getData();
                if (old != null && !old.isDisposed()) old.dispose();

                currentTransferHeader.setData(image);
            }
        });
        // Frees the last background image when the header is disposed, since only the resize
        // handler releases earlier ones.
        currentTransferHeader.addListener(SWT.Dispose, new SafeListener()
        {
            public void safeHandleEvent(Event e)
            {
                Image old = (Image) currentTransferHeader.getData();
                if (old != null && !old.isDisposed()) old.dispose();
            }
        });

        // Only the file name column grabs extra width; the other three keep fixed hints, which
        // keeps the right-anchored divider arithmetic correct.
        Composite fileNameHeaderGroup = new Composite(currentTransferHeader, SWT.NONE);
        fileNameHeaderGroup.setLayout(new RowLayout());
        GridData fileNameHeaderData = new GridData();
        fileNameHeaderData.grabExcessHorizontalSpace = true;
        fileNameHeaderData.horizontalAlignment = SWT.FILL;
        fileNameHeaderData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
        fileNameHeaderData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
        fileNameHeaderData.verticalAlignment = GridData.CENTER;
        fileNameHeaderGroup.setLayoutData(fileNameHeaderData);

        Label fileNameHeader = new Label(fileNameHeaderGroup, SWT.NONE);
        fileNameHeader.setText(i18n.tr("File Name"));
        fileNameHeader.setFont(currentTransferHeaderFont);

        Composite actionHeaderGroup = new Composite(currentTransferHeader, SWT.NONE);
        actionHeaderGroup.setLayout(new RowLayout());
        GridData actionHeaderData = new GridData();
        actionHeaderData.widthHint = CURRENT_TRANSFER_ACTION_COLUMN_WIDTH;
        actionHeaderData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
        actionHeaderData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
        actionHeaderData.verticalAlignment = GridData.CENTER;
        actionHeaderGroup.setLayoutData(actionHeaderData);

        Label actionHeader = new Label(actionHeaderGroup, SWT.NONE);
        actionHeader.setText(i18n.tr("Action"));
        actionHeader.setFont(currentTransferHeaderFont);

        Composite sizeHeaderGroup = new Composite(currentTransferHeader, SWT.NONE);
        sizeHeaderGroup.setLayout(new RowLayout());
        GridData sizeHeaderData = new GridData();
        sizeHeaderData.widthHint = CURRENT_TRANSFER_SIZE_COLUMN_WIDTH;
        sizeHeaderData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
        sizeHeaderData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
        sizeHeaderData.verticalAlignment = GridData.CENTER;
        sizeHeaderGroup.setLayoutData(sizeHeaderData);

        Label sizeHeader = new Label(sizeHeaderGroup, SWT.NONE);
        sizeHeader.setText(i18n.tr("Size"));
        sizeHeader.setFont(currentTransferHeaderFont);

        Composite progressHeaderGroup = new Composite(currentTransferHeader, SWT.NONE);
        progressHeaderGroup.setLayout(new RowLayout());
        GridData progressHeaderData = new GridData();
        progressHeaderData.widthHint = CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH;
        progressHeaderData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
        progressHeaderData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
        progressHeaderData.verticalAlignment = GridData.CENTER;
        progressHeaderGroup.setLayoutData(progressHeaderData);

        Label progressHeader = new Label(progressHeaderGroup, SWT.NONE);
        progressHeader.setText(i18n.tr("Progress"));
        progressHeader.setFont(currentTransferHeaderFont);

        // One pooled row is created per unit of transferCount, and the list height is sized to
        // show all of them.
        int transferCount = StreamerManager.NUM_THREADS + 4;
        currentTransferList = new OrderedContainer(currentTransferContainer, SWT.NONE);
        GridLayout currentTransferlayout = new GridLayout();
        currentTransferlayout.marginHeight = 0;
        currentTransferlayout.marginWidth = 0;
        currentTransferlayout.verticalSpacing = 0;
        currentTransferlayout.numColumns = 1;
        currentTransferList.setLayout(currentTransferlayout);
        GridData currentTransferGrid = new GridData();
        currentTransferGrid.grabExcessHorizontalSpace = true;
        currentTransferGrid.horizontalAlignment = SWT.FILL;
        currentTransferGrid.heightHint = transferCount * CURRENT_TRANSFER_ENTRY_HEIGHT
                + CURRENT_TRANSFER_SPACER_HEIGHT;
        // For example, with a transferCount of 8 the height hint is 8*23+35 = 219 pixels.
        currentTransferList.setLayoutData(currentTransferGrid);
        currentTransferList.setBackground(ui.getColor(CURRENT_TRANSFER_BACKGROUND_COLOR));

        // Sort data is a Calendar set when a row first shows progress; comparing r to l reverses
        // the natural order, so later timestamps sort first. Rows with null sort data are hidden
        // ones.
        currentTransferList.setComparator(new Comparator<Object>()
        {
            public int compare(Object lhs, Object rhs)
            {
                Calendar l = (Calendar) lhs;
                Calendar r = (Calendar) rhs;

                return r.compareTo(l);
            }
        });

        // Same image-per-resize scheme as the header, using the list colours; the dispose listener
        // below frees the last image.
        currentTransferList.addListener(SWT.Resize, new SafeListener()
        {
            public void safeHandleEvent(Event e)
            {
                Rectangle clientArea = currentTransferList.getClientArea();
                Image image = new Image(ui.getDisplay(), Math.max(1, clientArea.width),
                        Math.max(1, clientArea.height));

                GC gc = new GC(image);
                gc.setForeground(ui.getColor(CURRENT_TRANSFER_BORDER_COLOR));
                gc.setBackground(ui.getColor(CURRENT_TRANSFER_BACKGROUND_COLOR));

                // Draws the list background and its border below the header
                gc.fillRoundRectangle(clientArea.x, clientArea.y, clientArea.width,
                        clientArea.height, 2, 2);
                // The border rectangle starts four pixels above the client area and is three
                // pixels taller, so its rounded top edge falls outside the image and the list's
                // border appears to continue from the header's sides.
                gc.drawRoundRectangle(clientArea.x, clientArea.y - 4, clientArea.width - 1,
                        clientArea.height + 3, 2, 2);

                // Draw the divider lines
                int progressBreak = clientArea.width
                        - (CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH + CURRENT_TRANSFER_COLUMN_INDENT);
                // The dividers use the same right-anchored arithmetic as the header so the column
                // lines match across both.
                gc.drawLine(progressBreak, clientArea.y, progressBreak, clientArea.height);

                int sizeBreak = progressBreak
                        - (CURRENT_TRANSFER_SIZE_COLUMN_WIDTH + CURRENT_TRANSFER_COLUMN_INDENT);
                gc.drawLine(sizeBreak, clientArea.y, sizeBreak, clientArea.height);

                int actionBreak = sizeBreak
                        - (CURRENT_TRANSFER_ACTION_COLUMN_WIDTH + CURRENT_TRANSFER_COLUMN_INDENT);
                gc.drawLine(actionBreak, clientArea.y, actionBreak, clientArea.height);

                gc.dispose();

                currentTransferList.setBackgroundImage(image);

                Image old = (Image) currentTransferList.getData();
                if (old != null && !old.isDisposed()) old.dispose();

                currentTransferList.setData(image);
            }
        });
        currentTransferList.addListener(SWT.Dispose, new SafeListener()
        {
            public void safeHandleEvent(Event e)
            {
                Image old = (Image) currentTransferList.getData();
                if (old != null && !old.isDisposed()) old.dispose();
            }
        });

        // Each entry is added to both the pool and allTransferEntries; allTransferEntries is the
        // only list that still has every entry later, which dispose relies on.
        for (int loop = 0; loop < transferCount; loop++)
        {
            TransferEntry te = new TransferEntry(currentTransferList);
            availableTransferEntries.add(te);
            allTransferEntries.add(te);
        }

        // Every ten seconds, rows left in transferEntriesWaiting are checked; a row not updated
        // for more than 10000 ms is detached from its dispatcher, returned to the pool and hidden.
        SafeRunnable cleanupRunnable = new SafeRunnable()
        {
            public void safeRun()
            {
                // finish when widget has been disposed of.
                if (ui.getDisplay() == null || ui.getDisplay().isDisposed() || allStatus == null
                        || allStatus.isDisposed())
                {
                    return;
                }

                // Iterating a Collections.synchronizedMap requires holding its lock; keys are
                // collected in remove and deleted after the loop so the key set is not modified
                // while it is being iterated.
                synchronized (transferEntriesWaiting)
                {
                    ArrayList<RemoteFile> remove = new ArrayList<RemoteFile>();

                    for (RemoteFile rf: transferEntriesWaiting.keySet())
                    {
                        TransferEntry te = transferEntriesWaiting.get(rf);

                        // remove all entries that haven't been updated
                        // in the last ten seconds and are only waiting to
                        // be hidden.
                        if (te.lastUpdated + 10000L < System
                                .currentTimeMillis())
                        {
                            // For example, a row last updated at t=5000 is retired by a tick at
                            // any time later than t=15000.
                            te.stopProgress();
                            availableTransferEntries.add(te);
                            remove.add(rf);

                            // hide the completed items
                            if (ui.getDisplay() == null || ui.getDisplay().isDisposed()
                                    || te.currentTransferEntry == null
                                    || te.currentTransferEntry.isDisposed())
                            {
                                // Leaves the whole cleanup pass if the display or this row's
                                // widget is gone.
                                return;
                            }

                            // Clearing the sort data marks the row as hidden, so the next progress
                            // update on it sets a fresh timestamp and shows it again.
                            te.currentTransferEntry.setSortData(null);
                            te.setVisible(false);
                            currentTransferList.layout();
                        }
                    }

                    for (RemoteFile rf: remove)
                        transferEntriesWaiting.remove(rf);
                }
            }
        };
        // Registered with the same ten-second interval as the timeout it checks.
        runnables.add(new RunnableInfo(cleanupRunnable, 10000L, true));

        // Four columns: upload icon, upload text, download icon and download text.
        Composite transferRate = new Composite(allStatus, SWT.NONE);
        GridLayout tRLayout = new GridLayout();
        tRLayout.numColumns = 4;
        tRLayout.marginWidth = 0;
        tRLayout.marginHeight = 0;
        transferRate.setLayout(tRLayout);
        GridData tRGrid = new GridData();
        tRGrid.grabExcessHorizontalSpace = true;
        tRGrid.horizontalAlignment = SWT.FILL;
        transferRate.setLayoutData(tRGrid);

        Label uploadImage = new Label(transferRate, SWT.NONE);
        uploadImage.setImage(ui.getImage("status/upload.png"));

        uploadSpeed = new Label(transferRate, SWT.NONE);
        // Fixed width so changes in the speed text do not shift the columns beside it.
        GridData uSGrid = new GridData();
        uSGrid.widthHint = 145;
        uploadSpeed.setLayoutData(uSGrid);
        uploadSpeed.setText(i18n.tr("Upload: Idle"));
        uploadSpeed.setFont(allStatusNormalFont);

        Label downloadImage = new Label(transferRate, SWT.NONE);
        GridData dIGrid = new GridData();
        dIGrid.verticalIndent = 2;
        downloadImage.setLayoutData(dIGrid);
        downloadImage.setImage(ui.getImage("status/download.png"));

        downloadSpeed = new Label(transferRate, SWT.NONE);
        GridData dSGrid = new GridData();
        dSGrid.widthHint = 145;
        downloadSpeed.setLayoutData(dSGrid);
        downloadSpeed.setText(i18n.tr("Download: Idle"));
        downloadSpeed.setFont(allStatusNormalFont);

        // Help text placed at the bottom of the content area, outside the summary group.
        Label changeInfo = new Label(content, SWT.NONE);
        GridData helpGrid = new GridData();
        helpGrid.grabExcessHorizontalSpace = true;
        helpGrid.horizontalAlignment = SWT.FILL;
        changeInfo.setLayoutData(helpGrid);
        changeInfo.setFont(allStatusNormalFont);
        changeInfo.setText(i18n.tr("To change transfer speed, please goto settings."));

        // sets page to not running for this case
        setCompleted();
    }

    /**
     * Can be called from any thread: isRunning is set right away, and the label changes are queued
     * to the UI thread through ZumoUI.asyncExec. remaining selects the text: -1 shows
     * "Calculating...", 0 shows "Done", and any other value is multiplied by 1000 before it is
     * formatted.
     */
    public void setProgress(final String header, final long current, final long total,
            final long remaining)
    {
        isRunning = true;

        ZumoUI.asyncExec(new SafeRunnable()
        {
            public void safeRun()
            {
                // The queued update is dropped if setCompleted has run since, or if the labels are
                // gone.
                if (!isRunning || ui.getDisplay() == null || ui.getDisplay().isDisposed()
                        || numTransferred == null || numTransferred.isDisposed()) return;

                numTransferred.setText(header);

                String timeString = "";
                if (remaining == -1)
                {
                    timeString = i18n.tr("Calculating...");
                }
                else if (remaining == 0)
                {
                    timeString = i18n.tr("Done");
                }
                else
                {
                    // For example, a remaining of 90 is passed to FormatHelper.timeString as
                    // 90000.
                    timeString = FormatHelper.timeString(remaining * 1000L);
                }

                timeRemaining.setText(i18n.tr("Estimated Completion: ") + timeString);
                // The completion label's parent is laid out again because the text length varies.
                timeRemaining.getParent().layout();
            }
        });
    }

    /**
     * Clears isRunning before queuing the UI update, so any setProgress runnable still in the
     * queue sees it and exits.
     */
    public void setCompleted()
    {
        isRunning = false;

        ZumoUI.asyncExec(new SafeRunnable()
        {
            public void safeRun()
            {
                if (ui.getDisplay() == null || ui.getDisplay().isDisposed() || numTransferred == null
                        || numTransferred.isDisposed()) return;

                String completedText = "";

                // Shows "Paused" when SyncManager reports the transfer as paused or finished, and
                // "Ready" otherwise; the completion time is reset to "Done" either way.
                if (SyncManager.getInstance().isTransferPausedOrFinished())
                {
                    completedText = i18n.tr("Paused");
                }
                else
                {
                    completedText = i18n.tr("Ready");
                }

                numTransferred.setText(completedText);
                timeRemaining.setText(i18n.tr("Estimated Completion: ") + i18n.tr("Done"));
                timeRemaining.getParent().layout();
            }
        });
    }

    /**
     * Reads both rates from SpeedManager and shows "Idle" for anything below 1024, so a rate of
     * 1000 reads "Download: Idle", while 2048 is formatted by UIHelper.readableBytes with zero
     * decimals and "/sec" appended.
     */
    public void updateSpeed()
    {
        long downSpeed = SpeedManager.currentDownloadSpeed();
        long upSpeed = SpeedManager.currentUploadSpeed();

        String downloadText = i18n.tr("Download: ")
                + ((downSpeed < 1024) ? i18n.tr("Idle") : i18n.tr("{0}/sec", UIHelper
                        .readableBytes(downSpeed, 0, true)));
        String uploadText = i18n.tr("Upload: ")
                + ((upSpeed < 1024) ? i18n.tr("Idle") : i18n.tr("{0}/sec", UIHelper
                        .readableBytes(upSpeed, 0, true)));

        // A label's text is only set when it has changed, which avoids needless redraws on each
        // two-second tick.
        if (!downloadSpeed.getText().equals(downloadText))
        {
            downloadSpeed.setText(downloadText);
        }

        if (!uploadSpeed.getText().equals(uploadText))
        {
            uploadSpeed.setText(uploadText);
        }

        // relayout in case the text changed size
        uploadSpeed.getParent().layout();
    }

    /**
     * Binds one display row to a ProgressDispatcher. A row still held in transferEntriesWaiting
     * for the dispatcher's current file is reused; otherwise one is taken from the pool. The
     * listener it creates updates the row on the UI thread and, when done, hides the row and puts
     * it back in the pool.
     */
    public void registerTransferEntry(final ProgressDispatcher pd, final boolean download)
    {
        // The file current at registration time is captured, so progressComplete can tell whether
        // it is the first file that finished.
        final RemoteFile firstFile = pd.getCurrentFile();

        final TransferEntry te;

        // check to make sure there are enough elements for transfer... if not
        // don't show it.
        if (transferEntriesWaiting.containsKey(pd.getCurrentFile()))
        {
            // The reused row comes from the waiting map, not from the pool, so the pool stays the
            // same size.
            te = transferEntriesWaiting.get(pd.getCurrentFile());
        }
        else
        {
            // When every pooled row is in use, the transfer is not shown and no listener is
            // attached.
            if (availableTransferEntries.size() == 0) return;

            te = availableTransferEntries.remove(0);
        }

        // Listener state lives in the anonymous class, so each registration tracks its own current
        // file and first-update flag.
        ProgressListener pl = new ProgressListener()
        {
            // Latest current value seen on the caller's thread, compared by queued UI updates to
            // drop superseded ones.
            private long lastComplete;

            private RemoteFile currentFile;

            // Stays true until the row has been filled with a non-empty file; the row only gets a
            // timestamp and becomes visible after that.
            private boolean firstUpdate = true;

            // Runs on the dispatcher's thread. It records the time and detaches the listener
            // first, so no further updates reach this row from this dispatcher.
            public void progressComplete(final RemoteFile file)
            {
                te.lastUpdated = System.currentTimeMillis();
                te.stopProgress();

                // an unfinished first file keeps its entry waiting until it
                // is picked up again or times out.
                if (!te.completed && firstFile == file)
                {
                    // The check compares references to the file captured at registration; an
                    // unfinished first file keeps its row in the waiting map, where either a new
                    // registration for that file or the ten-second cleanup will pick it up.
                    transferEntriesWaiting.put(file, te);
                    return;
                }

                // The row goes back to the pool once the UI thread has hidden it.
                transferEntriesWaiting.remove(file);

                // Hiding, resetting completed and returning the row to the pool all happen on the
                // UI thread, so the row is only reusable once it is hidden.
                ZumoUI.asyncExec(new SafeRunnable()
                {
                    public void safeRun()
                    {
                        if (ui.getDisplay() == null || ui.getDisplay().isDisposed()
                                || te.currentTransferEntry == null
                                || te.currentTransferEntry.isDisposed())
                        {
                            return;
                        }

                        te.currentTransferEntry.setSortData(null);
                        te.completed = false;
                        te.setVisible(false);
                        currentTransferList.layout();
                        // The row is returned to the pool last, after its sort data, completed
                        // flag and visibility have been reset.
                        availableTransferEntries.add(te);
                    }
                });
            }

            // Runs on the dispatcher's thread; a value of current at or above total marks the row
            // completed at once, and the widget changes are queued to the UI thread.
            public void progressUpdate(final RemoteFile file, final long current, final long total)
            {
                // Saved before queuing, so only the newest queued update does any work when
                // several are waiting.
                lastComplete = current;

                if (current >= total)
                {
                    te.completed = true;
                }

                ZumoUI.asyncExec(new SafeRunnable()
                {
                    public void safeRun()
                    {
                        // A newer progress value has arrived since this one was queued; that later
                        // runnable will draw the row.
                        if (lastComplete != current)
                        {
                            return;
                        }

                        // lastUpdated is refreshed here, on the UI thread, so the cleanup runnable
                        // only retires rows that have stopped receiving UI updates for ten
                        // seconds.
                        te.lastUpdated = System.currentTimeMillis();

                        if (ui.getDisplay() == null || ui.getDisplay().isDisposed()
                                || te.currentTransferEntry == null
                                || te.currentTransferEntry.isDisposed())
                        {
                            return;
                        }

                        // change the file icon and name on initial update
                        if (currentFile != file || firstUpdate && !te.completed)
                        {
                            // The header part of the row is redrawn when the file changes, or on
                            // the first update of a transfer that is not yet complete; && binds
                            // tighter than ||. A file whose latest size is zero keeps the row
                            // hidden and leaves firstUpdate set.
                            if (file.getLatestSize() == 0)
                            {
                                te.setVisible(false);
                            }
                            else
                            {
                                te.setVisible(true);

                                // Remembering the file means later updates for it skip re-setting
                                // the icon, name and action text.
                                currentFile = file;
                                String name = file.getName();
                                te.fileNameIcon.setImage(ui.getFileIcon(name));
                                // The name is wrapped in an anchor so the Link widget shows it as
                                // clickable.
                                te.fileNameText.setText("<a>" + name + "</a>");

                                String actionText = download ? i18n.tr("Receiving") : i18n
                                        .tr("Uploading");
                                te.actionText.setText(actionText);

                                // Selection listeners from earlier uses of this pooled row are
                                // removed, so a click only runs the handler added here.
                                for (Listener l: te.fileNameText.getListeners(SWT.Selection))
                                {
                                    te.fileNameText.removeListener(SWT.Selection, l);
                                }

                                te.fileNameText.addListener(SWT.Selection, new SafeListener()
                                {
                                    public void safeHandleEvent(Event event)
                                    {
                                        // The dispatcher's current file is read when the link is
                                        // clicked, not when the listener is added.
                                        NativeHelper.revealFile(pd.getCurrentFile());
                                    }
                                });

                                te.currentTransferEntry.layout(true, true);

                                firstUpdate = false;
                            }
                        }

                        // Total size formatted with one decimal place; the label and its parent
                        // are only updated when the text changes.
                        String sizeText = UIHelper.readableBytes(total, 1, true);
                        if (!te.sizeText.getText().equals(sizeText))
                        {
                            te.sizeText.setText(sizeText);
                            te.sizeText.getParent().layout(true, true);
                        }

                        // A zero total counts as fully done, and the ratio is clamped to [0, 1];
                        // for example, current 50 of total 200 gives 0.25, shown as "25%" with the
                        // bar set to 25.
                        float amount = total == 0 ? 1 : (float) current / total;
                        amount = Math.min(1, Math.max(0, amount));

                        String progressText = NumberFormat.getPercentInstance().format(amount);
                        if (!te.progressText.getText().equals(progressText))
                        {
                            te.progressText.setText(progressText);
                            te.progress.layout(true, true);
                        }

                        // Truncating cast, so 0.999 becomes 99 and the bar only shows 100 once the
                        // ratio reaches 1.
                        int percent = (int) (amount * 100);
                        if (te.progressBar.getSelection() != percent)
                        {
                            te.progressBar.setSelection(percent);
                        }

                        // show incoming progress dispatchers
                        if (te.currentTransferEntry.getSortData() == null && !firstUpdate)
                        {
                            // First visible update after a non-empty file was shown: the timestamp
                            // becomes the row's sort key, the list is laid out again so the
                            // comparator places it, and then the row is made visible.
                            te.currentTransferEntry.setSortData(Calendar.getInstance());
                            currentTransferList.layout();
                            te.setVisible(true);
                        }
                    }
                });
            }
        };

        // Only attached once a row has been secured; the dispatcher and listener are stored on the
        // row so stopProgress can detach them later.
        pd.addProgressListener(pl);

        // A reused row from the waiting map has its previous dispatcher and listener references
        // replaced by the new ones.
        te.pd = pd;
        te.pl = pl;
    }

    /**
     * One pooled row of the transfer list: its widgets, the time of its last UI update, a
     * completion flag, and the dispatcher and listener currently bound to it.
     */
    private class TransferEntry
    {
        public OrderedComposite currentTransferEntry;

        public Label fileNameIcon;

        public Link fileNameText;

        public Label actionText;

        public Label sizeText;

        public Label progressText;

        public CustomProgressBar progressBar;

        public Composite progress;

        /**
         * Set to the construction time, then refreshed by progress updates and by
         * progressComplete; the cleanup runnable compares it with the current time.
         */
        public long lastUpdated;

        /**
         * Set by progressUpdate once current reaches total, and cleared when the row is returned
         * to the pool; it decides whether a finished first file keeps the row waiting.
         */
        public boolean completed;

        /**
         * Both pd and pl are non-null while the row is bound to a dispatcher, and both are nulled
         * together by stopProgress.
         */
        public ProgressDispatcher pd;

        public ProgressListener pl;

        /**
         * Builds the row widgets and then hides them, so a new row takes its place in the list
         * without showing content.
         */
        public TransferEntry(OrderedContainer parent)
        {
            this.constructWidget(parent);

            lastUpdated = System.currentTimeMillis();
            completed = false;

            setVisible(false);
        }

        /**
         * Toggles only the child controls; the row composite and its column groups stay in the
         * layout.
         */
        public void setVisible(boolean value)
        {
            fileNameIcon.setVisible(value);
            fileNameText.setVisible(value);
            actionText.setVisible(value);

            sizeText.setVisible(value);
            progressText.setVisible(value);
            progressBar.setVisible(value);
        }

        /**
         * Detaches this row's listener from its dispatcher and drops both references; the null
         * check makes repeated calls harmless.
         */
        public void stopProgress()
        {
            if (pd != null && pl != null)
            {
                pd.removeProgressListener(pl);
                pd = null;
                pl = null;
            }
        }

        /**
         * Builds four columns that mirror the header's widths and indents: icon and link, action
         * text, size text, and a two-column group with the progress bar and percentage label.
         */
        public void constructWidget(OrderedContainer parent)
        {
            currentTransferEntry = new OrderedComposite(parent, SWT.NONE);
            GridLayout volatileLayout = new GridLayout();
            volatileLayout.numColumns = 4;
            volatileLayout.marginHeight = 0;
            volatileLayout.marginWidth = 0;
            volatileLayout.horizontalSpacing = 0;
            currentTransferEntry.setLayout(volatileLayout);
            GridData volatileGrid = new GridData();
            volatileGrid.grabExcessHorizontalSpace = true;
            volatileGrid.horizontalAlignment = SWT.FILL;
            currentTransferEntry.setLayoutData(volatileGrid);
            currentTransferEntry.setRedraw(true);

            Composite fileNameGroup = new Composite(currentTransferEntry, SWT.NONE);
            RowLayout fileNameLayout = new RowLayout();
            // Turning off wrapping keeps the icon and file name on a single line within the fixed
            // row height.
            fileNameLayout.wrap = false;
            fileNameGroup.setLayout(fileNameLayout);
            GridData fileNameData = new GridData();
            fileNameData.grabExcessHorizontalSpace = true;
            fileNameData.horizontalAlignment = SWT.FILL;
            fileNameData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
            fileNameData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
            fileNameData.verticalAlignment = GridData.CENTER;
            fileNameGroup.setLayoutData(fileNameData);

            fileNameIcon = new Label(fileNameGroup, SWT.NONE);
            fileNameText = new Link(fileNameGroup, SWT.NONE);
            fileNameText.setFont(currentTransferDefaultFont);

            final Composite actionGroup = new Composite(currentTransferEntry, SWT.NONE);
            actionGroup.setLayout(new RowLayout());
            GridData actionData = new GridData();
            actionData.widthHint = CURRENT_TRANSFER_ACTION_COLUMN_WIDTH;
            actionData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
            actionData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
            actionData.verticalAlignment = GridData.CENTER;
            actionGroup.setLayoutData(actionData);

            actionText = new Label(actionGroup, SWT.NONE);
            actionText.setFont(currentTransferDefaultFont);

            final Composite sizeGroup = new Composite(currentTransferEntry, SWT.NONE);
            sizeGroup.setLayout(new RowLayout());
            GridData sizeData = new GridData();
            sizeData.widthHint = CURRENT_TRANSFER_SIZE_COLUMN_WIDTH;
            sizeData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
            sizeData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
            sizeData.verticalAlignment = GridData.CENTER;
            sizeGroup.setLayoutData(sizeData);

            sizeText = new Label(sizeGroup, SWT.NONE);
            sizeText.setFont(currentTransferDefaultFont);

            // Kept as a field because progressUpdate lays out this group again when the percentage
            // text changes.
            progress = new Composite(currentTransferEntry, SWT.NONE);
            GridLayout progressLayout = new GridLayout();
            progressLayout.numColumns = 2;
            progressLayout.marginHeight = 5;
            progressLayout.marginWidth = 0;
            progress.setLayout(progressLayout);
            GridData progressData = new GridData();
            progressData.widthHint = CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH;
            progressData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
            progressData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
            progressData.verticalAlignment = GridData.CENTER;
            progress.setLayoutData(progressData);

            progressBar = new CustomProgressBar(progress, SWT.NONE);
            GridData progressBarData = new GridData();
            progressBarData.widthHint = CURRENT_TRANSFER_PROGRESS_BAR_WIDTH;
            progressBarData.heightHint = CURRENT_TRANSFER_PROGRESS_BAR_HEIGHT;
            progressBar.setLayoutData(progressBarData);
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);
            // The bar runs from 0 to 100 so the integer percent computed in progressUpdate can be
            // passed straight to setSelection.
            progressBar.setSelection(100);

            progressText = new Label(progress, SWT.NONE);
            progressText.setFont(currentTransferDefaultFont);
        }
    }

    /**
     * Pairs a runnable with its interval and UI flag, so it can be registered with RunnableManager
     * and unregistered again across open and close cycles.
     */
    private class RunnableInfo
    {
        private SafeRunnable runnable;

        private long wait;

        private boolean isUI;

        /**
         * Holds the id returned by RunnableManager, or -1 while not registered.
         */
        private long runnableId;

        public RunnableInfo(SafeRunnable runnable, long wait, boolean isUI)
        {
            this.runnable = runnable;
            this.runnableId = -1;
            this.wait = wait;
            this.isUI = isUI;
        }

        /**
         * Any id of zero or less counts as not registered.
         */
        public boolean isRunning()
        {
            return runnableId > 0;
        }

        /**
         * Registers only when not already registered and stores the returned id, so unregister can
         * use it.
         */
        public void register()
        {
            if (!isRunning())
            {
                runnableId = RunnableManager.getInstance().registerRunnable(runnable, wait, isUI);
            }
        }

        /**
         * Unregisters and resets the id to -1, which lets a later register schedule the runnable
         * again.
         */
        public void unregister()
        {
            if (isRunning())
            {
                RunnableManager.getInstance().unregisterRunnable(runnableId);
                runnableId = -1;
            }
        }
    }
}
