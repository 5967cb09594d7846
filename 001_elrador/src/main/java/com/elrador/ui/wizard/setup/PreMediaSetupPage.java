/*
 * Builds the setup-wizard page that offers to link the user's installed music and photo libraries.
 * The constructor starts two tasks on a thread pool. Each task picks the first installed music or
 * photo program, stores its counts in this page's fields and sets a done flag. getPageContent
 * shows a checkbox row for each program found so far and fills its count text through
 * updateMusicCount or updatePhotoCount. The tasks also call these methods on the UI thread once
 * counts arrive, so whichever runs second shows the real numbers. onOpen stores a computer name,
 * onNext hands the choices to the parent wizard, and cleanup shuts the pool down.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupPreMediaConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.programs.MediaProgram;
import com.elrador.programs.MusicProgram;
import com.elrador.programs.PhotoProgram;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.SafeRunnable;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The _ui, _params, getParent, next and previous members used below come from SetupPage.
 */
public class PreMediaSetupPage extends SetupPage
{
    /**
     * All translated strings in this class go through this lookup; HEADER_TEXT and EXPLAIN_TEXT
     * are translated once, when the class loads.
     */
    protected static I18n i18n =
            I18nFactory.getI18n(PreMediaSetupPage.class, "com.elrador.i18n.Messages");

    private static final String HEADER_TEXT = i18n.tr("Access your music and photos anywhere");

    private static final String EXPLAIN_TEXT =
            i18n.tr("Automatically link your music and photos with ZumoDrive. " +
                    "Your content will be accessible from all your devices.");

    /**
     * The colour values are read from SetupPreMediaConfig once at class load and are only turned
     * into colours through _ui.getColor when drawing.
     */
    private static final String CHOICES_BORDER_COLOR =
            SetupPreMediaConfig.getChoicesBorderColor();

    private static final String CHOICES_BACKGROUND_COLOR =
            SetupPreMediaConfig.getChoicesBackgroundColor();

    private static final String CHOICES_NUMBER_COLOR =
            SetupPreMediaConfig.getChoicesNumberColor();

    private static final String CHOICES_TYPE_COLOR =
            SetupPreMediaConfig.getChoicesTypeColor();

    /**
     * The count texts are built with this separator, and their StyleRange offsets are computed
     * from its length, so changing it keeps the highlighting aligned.
     */
    private static final String SEPARATOR = ", ";

    /**
     * Fonts are fetched per page instance through _ui.
     */
    protected Font defaultFont = _ui.getSystemFontOfSize(9);
    protected Font headerFont = _ui.getSystemFontOfSize(10, SWT.BOLD);
    protected Font mediaDescFont = _ui.getSystemFontOfSize(9);
    protected Font mediaCountFont = _ui.getSystemFontOfSize(8);

    /**
     * Written by the preload threads and read on the UI thread only after the matching done flag
     * is true; hoursOfPlay is cut to an int when shown.
     */
    protected float hoursOfPlay;
    protected long songs;
    protected long playlists;
    protected long photos;
    protected long albums;

    /**
     * Checkbox state, false until the user ticks a box; onNext passes it on to the wizard.
     */
    protected boolean addMusicLibrary = false;
    protected boolean addPhotoLibrary = false;

    /**
     * Volatile because it is set on a preload thread and read on the UI thread; it stays null when
     * no installed program is found, and also while the task has not reached one yet.
     */
    protected volatile MediaProgram musicProgram;

    protected volatile PhotoProgram photoProgram;

    /**
     * Null until getPageContent builds the matching row, and the update methods return early while
     * it is null.
     */
    protected StyledText photoCount;
    protected StyledText musicCount;

    /**
     * The cached pool runs both preload tasks at the same time, so a slow photo scan does not
     * delay the music counts.
     */
    protected ExecutorService preloadExecutor = Executors.newCachedThreadPool();
    /**
     * The flags are volatile and are written after the counts, so a thread that reads true also
     * sees the counts written before it.
     */
    protected volatile boolean musicPreloadDone;
    protected volatile boolean photoPreloadDone;

    public PreMediaSetupPage(SetupWizard wizard)
    {
        super(wizard);

        hoursOfPlay = 0f;
        songs = 0;
        playlists = 0;
        musicPreloadDone = false;

        // Music preload, run off the UI thread.
        preloadExecutor.submit(new SafeRunnable()
        {
            @Override
            public void safeRun()
            {
                // Programs are tried in the order getPrograms returns them. If none is installed,
                // musicProgram stays null and musicPreloadDone stays false.
                for (MusicProgram program : MusicProgram.getPrograms())
                {
                    if (!program.isInstalled()) continue;
                    musicProgram = program;

                    // The counts are read before the flag is set, so the UI never sees the flag
                    // without its counts.
                    songs = program.getSongCount();
                    hoursOfPlay = program.getHoursOfPlay();
                    playlists = program.getPlaylistCount();
                    // The done flag is set before updateMusicCount so the real counts replace the
                    // "Calculating" text. The widget is updated on the UI thread.
                    musicPreloadDone = true;
                    // SWT widgets may only be touched on the UI thread, so the text update is
                    // queued there instead of being run here.
                    ZumoUI.asyncExec(new SafeRunnable()
                    {
                        @Override
                        public void safeRun()
                        {
                            updateMusicCount();
                        }
                    });
                    // Stops after the first installed program, so any later program is ignored.
                    break;
                }
            }
        });

        photos = 0;
        albums = 0;
        photoPreloadDone = false;
        // Same pattern as the music task: the first installed photo program wins, and the flag is
        // set before updatePhotoCount runs on the UI thread.
        preloadExecutor.submit(new SafeRunnable()
        {
            @Override
            public void safeRun()
            {
                for (PhotoProgram program : PhotoProgram.getPrograms())
                {
                    if (!program.isInstalled()) continue;
                    photoProgram = program;

                    // When no photo program is installed, photoProgram stays null and no row is
                    // built for photos.
                    photos = program.getPhotoCount();
                    albums = program.getAlbumCount();
                    photoPreloadDone = true;
                    ZumoUI.asyncExec(new SafeRunnable()
                    {
                        @Override
                        public void safeRun()
                        {
                            updatePhotoCount();
                        }
                    });
                    break;
                }
            }
        });

    }

    @Override
    public void cleanup()
    {
        // New tasks are refused from here on, but tasks that are already running finish.
        preloadExecutor.shutdown();
    }

    @Override
    public void onOpen()
    {
        // Pre-generate a computer name for the user if possible
        try
        {
            // Check for an existing computer name on the server
            Map response = ServerAPI.getInstance().getSettings();

            try
            {
                // Any failure while finding or storing the name is swallowed by the inner catch,
                // and the page still opens.
                String computerName = NativeHelper.getComputerName();

                // Fall back to a UUID if the local name is missing, empty or invalid
                if (computerName == null ||
                        computerName.equals("") ||
                        computerName.matches(RemoteFile.getInvalidCharsRegex(false)))
                    computerName = UUID.randomUUID().toString();

                // The local or random name is worked out even when the response holds a
                // computer_name, because it is passed to getValue as the third argument.
                AppSettings.setComputerName(
                        APIHelper.getValue(response,
                                "computer_name",
                                computerName));
            }
            catch (Exception e)
            {
                // We don't care too much about the computer name
            }
        }
        catch (RemoteServerException e)
        {
        }
    }

    @Override
    public String getHeaderText()
    {
        // This is the wizard header; HEADER_TEXT is a separate heading shown inside the page body.
        return i18n.tr("Music and Photo Integration");
    }

    @Override
    public Composite getPageContent(Composite parent, int options)
    {
        // The layout is a single centred column with 60-pixel side margins, and every block below
        // is stacked in it.
        Composite pageContent = new Composite(parent, options);

        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 60;
        layout.marginHeight = 0;
        layout.marginTop = 20;
        layout.marginBottom = 14;
        layout.verticalSpacing = 12;
        pageContent.setLayout(layout);

        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = GridData.CENTER;
        data.verticalAlignment = SWT.FILL;
        pageContent.setLayoutData(data);

        // A read-only StyledText made to look like a label: the selection colour matches the
        // background, the cursor is an arrow, and the caret is hidden.
        StyledText headerTextField = new StyledText(pageContent, SWT.NONE);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        headerTextField.setLayoutData(data);
        headerTextField.setFont(headerFont);
        headerTextField.setText(HEADER_TEXT);
        headerTextField.setBackground(parent.getBackground());
        headerTextField.setForeground(_ui.getColor("396699"));
        headerTextField.setSelectionBackground(parent.getBackground());
        headerTextField.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        headerTextField.getCaret().setVisible(false);
        headerTextField.setEditable(false);

        Label explain = new Label(pageContent, SWT.WRAP);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        explain.setLayoutData(data);
        explain.setFont(defaultFont);
        explain.setText(EXPLAIN_TEXT);

        // This image label takes the spare height, so when the window is taller the extra space
        // goes around the image.
        Label mediaLabel = new Label(pageContent, SWT.NONE);
        data = new GridData();
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = GridData.CENTER;
        mediaLabel.setLayoutData(data);
        mediaLabel.setImage(_ui.getImage("wizard/media/media_integration.png"));

        // Final so that the paint listener can read its client area.
        final Composite choicesBox = new Composite(pageContent, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 20;
        layout.marginHeight = 15;
        choicesBox.setLayout(layout);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        choicesBox.setLayoutData(data);
        choicesBox.setBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));

        // Draw a rounded border around the choices
        choicesBox.addListener(SWT.Paint, new SafeListener()
        {
            @Override
            public void safeHandleEvent(Event e)
            {
                Rectangle clientArea = choicesBox.getClientArea();

                e.gc.setForeground(_ui.getColor(CHOICES_BORDER_COLOR));
                // The width and height are reduced by 1 so that the right and bottom edges land
                // inside the widget; a 300x80 client area draws from (0,0) to (299,79) with a
                // 2-pixel corner arc.
                e.gc.drawRoundRectangle(0, 0,
                        clientArea.width-1, clientArea.height-1,
                        2, 2);
            }
        });

        // Three columns: the checkbox and icon each span two rows, so the description and the
        // count stack in the third column of the two rows.
        Composite choicesGrid = new Composite(choicesBox, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 20;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 8;
        choicesGrid.setLayout(layout);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        choicesGrid.setLayoutData(data);
        choicesGrid.setBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));

        // Music
        if (musicProgram != null && (!musicPreloadDone || songs > 0))
        {
            // The row is built once the preload has found a program, unless its count is done and
            // found no songs. A count still running shows "Calculating" until the preload fills it.
            final Button musicCheckbox = new Button(choicesGrid, SWT.CHECK);
            data = new GridData();
            data.verticalSpan = 2;
            data.verticalAlignment = GridData.CENTER;
            musicCheckbox.setLayoutData(data);
            // The box starts from the stored choice, so a rebuilt page keeps what the user ticked
            // earlier.
            musicCheckbox.setSelection(addMusicLibrary);
            musicCheckbox.addListener(SWT.Selection, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event e)
                {
                    addMusicLibrary = musicCheckbox.getSelection();
                }
            });

            Label musicIcon = new Label(choicesGrid, SWT.NONE);
            data = new GridData();
            data.verticalSpan = 2;
            data.verticalAlignment = GridData.CENTER;
            data.horizontalIndent = 4;
            musicIcon.setLayoutData(data);
            musicIcon.setImage(_ui.getImage(musicProgram.getIconPath()));

            Label musicDesc = new Label(choicesGrid, SWT.NONE);
            musicDesc.setText(i18n.tr("Add my {0} library to {1}", musicProgram.getProgramName(),
                    GeneralConfig.getBrandName()));
            musicDesc.setFont(mediaDescFont);

            musicCount = new StyledText(choicesGrid, SWT.NONE);
            musicCount.setFont(mediaCountFont);
            musicCount.setForeground(_ui.getColor(CHOICES_TYPE_COLOR));
            musicCount.setSelectionBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
            musicCount.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            musicCount.getCaret().setVisible(false);
            musicCount.setEditable(false);

            // Shows "Calculating" if the preload is still running, or the counts if they are
            // already in.
            updateMusicCount();
        }

        // Photos
        if (photoProgram != null && (!photoPreloadDone || photos > 0))
        {
            // A verticalIndent of 15 on the checkbox, icon and description cells separates the
            // photo row from the music row above it.
            final Button photoCheckbox = new Button(choicesGrid, SWT.CHECK);
            data = new GridData();
            data.verticalSpan = 2;
            data.verticalIndent = 15;
            data.verticalAlignment = GridData.CENTER;
            photoCheckbox.setLayoutData(data);
            photoCheckbox.setSelection(addPhotoLibrary);
            photoCheckbox.addListener(SWT.Selection, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event e)
                {
                    addPhotoLibrary = photoCheckbox.getSelection();
                }
            });

            Label photoIcon = new Label(choicesGrid, SWT.NONE);
            data = new GridData();
            data.verticalSpan = 2;
            data.verticalAlignment = GridData.CENTER;
            data.verticalIndent = 15;
            data.horizontalIndent = 4;
            photoIcon.setLayoutData(data);
            photoIcon.setImage(_ui.getImage(photoProgram.getIconPath()));

            Label photoDesc = new Label(choicesGrid, SWT.NONE);
            data = new GridData();
            data.verticalIndent = 15;
            photoDesc.setLayoutData(data);
            photoDesc.setText(i18n.tr("Add my {0} library to {1}", photoProgram.getProgramName(),
                    GeneralConfig.getBrandName()));
            photoDesc.setFont(mediaDescFont);

            // The same read-only StyledText setup as the music count.
            photoCount = new StyledText(choicesGrid, SWT.NONE);
            photoCount.setFont(mediaCountFont);
            photoCount.setForeground(_ui.getColor(CHOICES_TYPE_COLOR));
            photoCount.setSelectionBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
            photoCount.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            photoCount.getCaret().setVisible(false);
            photoCount.setEditable(false);

            // The same first fill as for music; the preload's own call replaces the text later if
            // it is still calculating.
            updatePhotoCount();
        }

        // Row of buttons
        Composite buttonRow = new Composite(pageContent, SWT.NONE);

        // Three cells: a spacer, then Previous and Next aligned to the right.
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 30;
        buttonRow.setLayout(layout);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.verticalIndent = 10;
        buttonRow.setLayoutData(data);

        // This empty label takes all spare width, pushing both buttons to the right edge.
        Label blankLabel = new Label(buttonRow, SWT.NONE);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        blankLabel.setLayoutData(data);

        // Previous is shown only when the show_back parameter is the string "true"; a missing or
        // other value hides it.
        final boolean showBack = _params.get("show_back") != null &&
                _params.get("show_back").equals("true");

        final Button previousButton = new Button(buttonRow, SWT.PUSH);
        data = new GridData();
        data.horizontalAlignment = GridData.END;
        data.widthHint = 100;
        previousButton.setLayoutData(data);
        previousButton.setText(i18n.tr("Previous"));
        // A hidden control still keeps its cell in GridLayout, so Next stays in the same place
        // either way.
        previousButton.setVisible(showBack);
        previousButton.addListener(SWT.Selection, new SafeListener()
        {
            @Override
            public void safeHandleEvent(Event e)
            {
                // Wizard navigation comes from SetupPage.
                previous();
            }
        });

        final Button nextButton = new Button(buttonRow, SWT.PUSH);
        data = new GridData();
        data.horizontalAlignment = GridData.END;
        data.widthHint = 100;
        nextButton.setLayoutData(data);
        nextButton.setText(i18n.tr("Next"));
        nextButton.addListener(SWT.Selection, new SafeListener()
        {
            @Override
            public void safeHandleEvent(Event e)
            {
                next();
            }
        });

        return pageContent;
    }

    @Override
    public void onNext()
    {
        // The parent stores the choices under these keys. A program may be null when none was
        // found or its preload had not yet reached one.
        getParent().setData("musicSelected", addMusicLibrary);
        getParent().setData("musicProgram", musicProgram);

        getParent().setData("photoSelected", addPhotoLibrary);
        getParent().setData("photoProgram", photoProgram);
    }

    /**
     * Builds "songs[, playlists][, hours]" and colours only the digits of each number. For
     * example, 1234 songs, 0 playlists and 52.7 hours give "1234 songs, 52 hours". The ranges are
     * (0,4) and, at 10 + 2 = 12, (12,2).
     */
    protected void updateMusicCount()
    {
        if (musicCount == null) return;

        if (musicPreloadDone)
        {
            // i18n.trn chooses the singular or plural word from the count.
            String songsString = songs + " " + i18n.trn("song", "songs", songs);
            String playlistsString = playlists + " " + i18n.trn("playlist", "playlists", playlists);
            String hoursString = (int) hoursOfPlay + " " + i18n.trn("hour", "hours", (int) hoursOfPlay);

            // The song part is always present; the playlist and hour parts are added only when
            // their count is above zero.
            String countString = "" + songsString;
            if (playlists > 0) countString += SEPARATOR + playlistsString;
            if (hoursOfPlay > 0) countString += SEPARATOR + hoursString;
            musicCount.setText(countString);

            // Each setStyleRange call styles only its own span, so the later calls add to the
            // earlier ones instead of replacing them.
            musicCount.setStyleRange(
                    new StyleRange(0,
                            new Integer((int) songs).toString().length(),
                            _ui.getColor(CHOICES_NUMBER_COLOR),
                            _ui.getColor(CHOICES_BACKGROUND_COLOR)));

            if (playlists > 0)
            {
                // The playlist number starts right after the song part and the separator.
                musicCount.setStyleRange(
                        new StyleRange(songsString.length() + SEPARATOR.length(),
                                new Integer((int) playlists).toString().length(),
                                _ui.getColor(CHOICES_NUMBER_COLOR),
                                _ui.getColor(CHOICES_BACKGROUND_COLOR)));
            }

            if (hoursOfPlay > 0)
            {
                // The playlists part is only in the text when there are playlists
                int hoursStart = songsString.length() + SEPARATOR.length();
                if (playlists > 0) hoursStart += playlistsString.length() + SEPARATOR.length();
                musicCount.setStyleRange(
                        new StyleRange(hoursStart,
                                new Integer((int) hoursOfPlay).toString().length(),
                                _ui.getColor(CHOICES_NUMBER_COLOR),
                                _ui.getColor(CHOICES_BACKGROUND_COLOR)));
            }
        }
        else musicCount.setText(i18n.tr("Calculating number of songs..."));
    }

    /**
     * Builds "photos[, albums]" the same way. For example, 87 photos and 3 albums give "87 photos,
     * 3 albums", with digit ranges (0,2) and, at 9 + 2 = 11, (11,1).
     */
    protected void updatePhotoCount()
    {
        if (photoCount == null) return;

        if (photoPreloadDone)
        {
            String photosString = photos + " " + i18n.trn("photo", "photos", photos);
            String albumsString = albums + " " + i18n.trn("album", "albums", albums);

            String countString = "" + photosString;
            // The album part is added only when albums is above zero, matching the check on its
            // style range below.
            if (albums > 0) countString += SEPARATOR + albumsString;
            photoCount.setText(countString);

            photoCount.setStyleRange(
                    new StyleRange(0,
                            new Integer((int) photos).toString().length(),
                            _ui.getColor(CHOICES_NUMBER_COLOR),
                            _ui.getColor(CHOICES_BACKGROUND_COLOR)));

            if (albums > 0)
            {
                photoCount.setStyleRange(
                        new StyleRange(photosString.length() + SEPARATOR.length(),
                                new Integer((int) albums).toString().length(),
                                _ui.getColor(CHOICES_NUMBER_COLOR),
                                _ui.getColor(CHOICES_BACKGROUND_COLOR)));
            }
        }
        else photoCount.setText(i18n.tr("Calculating number of photos..."));
    }
}
