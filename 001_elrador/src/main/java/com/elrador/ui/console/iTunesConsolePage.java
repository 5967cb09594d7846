package com.elrador.ui.console;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ITunesWizard;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This UI widget provides controls for various iTunes settings.  As a
 * UI-level class, it contains methods like <code>setApplyEnabled()</code>.
 */
public class iTunesConsolePage extends CentralConsolePage {
  protected static I18n i18n = I18nFactory.getI18n(iTunesConsolePage.class, "com.elrador.i18n.Messages");

  /**
   * Font size to use for headers.
   */
  private static final int HEADER_TEXT_FONT_SIZE = 10;

  /**
   * Font size to use for most other settings.
   */
  private static final int DEFAULT_FONT_SIZE = 8;

  /**
   * Font to use for header button text.
   */
  protected Font headerFont;

  /**
   * Default font to use for text.
   */
  protected Font defaultFont;

  /**
   * Composite container for the console.
   */
  protected Composite container;
  
  /**
   * Top-level shell that presented the console page. *used by main constructor* 
   */
  protected Shell shell;

  /**
   * Button for allowing playlist information to be uploaded.
   */
  protected Button allowPlaylist;

  /**
   * Spinner; shown when a playlist refresh is occurring.
   */
  protected Label spinner;

  /**
   * ID of the spinner animation runnable.
   */
  protected long currentSpinnerID;
 
  /**
   * Button to discard unsaved settings and close the page.
   */
  protected Button cancel;

  /**
   * Button to commit the current settings.
   */
  protected Button apply;
  

  /**
   * Constructs an iTunes console page widget that renders into the provided
   * composite container using the given ZumoUI object as its context.
   */
  public iTunesConsolePage(ZumoUI ui, Composite parent, Shell shell) {
    // Fonts are created before constructWidget because every group and label in it sets one of
    // them.
    super(ui);
    this.shell = shell;
    
    // instantiate fonts
    headerFont = new Font(this.ui.getDisplay(), "Verdana", HEADER_TEXT_FONT_SIZE, SWT.NONE);
    // Registered with the UI so the fonts are released together with its other tracked resources.
    if (headerFont != null) {
      this.ui.registerResource(headerFont);
    }
    defaultFont = new Font(this.ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NONE);
    if (defaultFont != null) {
      this.ui.registerResource(defaultFont);
    }

    // this creates the actual widget
    constructWidget(parent);
  }

  /**
   * Returns a pointer to the <code>Composite</code> container.
   */
  @Override
  public Control getContainer() {
    return container;
  }

  /**
   * Disposes of this UI object.  Most objects here undoubtedly won't
   * need to be disposed of (they'll get disposed as children of the
   * window), but this is here as an extra safety mechanism.
   */
  @Override
  public void dispose() {
    // The container may already be gone as a child of a disposed window, hence the check before
    // disposing it.
    super.dispose();

    // container
    if (container != null && !container.isDisposed()) {
      container.dispose();
    }
  }

  /**
   * Reloads the settings when the page is opened.
   */
  @Override
  public void onOpen() {
    // Reloads the saved playlist setting and disables Apply, so a toggle left unapplied when the
    // page was last closed is discarded.
    reset();
  }

  /**
   * Constructs the page, laying out any controls needed for its content.
   */
  protected void constructWidget(Composite parent) {
    container = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    container.setLayout(gridLayout);
    // Together with INHERIT_DEFAULT on the next line, this gives every nested panel and group the
    // header background.
    container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
    container.setBackgroundMode(SWT.INHERIT_DEFAULT);
    
    // generate the standard header
    generateHeader(container, 0);
    
    // add "General" header button
    addHeaderButton(i18n.tr("General"));
    
    // wrapping composite
    Composite contentPanel = new Composite(container, SWT.NONE);
    GridLayout contentGridLayout = new GridLayout();
    contentGridLayout.numColumns = 1;
    contentGridLayout.marginWidth = 15;
    contentGridLayout.marginHeight = 15;
    contentPanel.setLayout(contentGridLayout);
    GridData contentGridData = new GridData();
    contentGridData.grabExcessHorizontalSpace = true;
    contentGridData.grabExcessVerticalSpace = true;
    contentGridData.horizontalAlignment = SWT.FILL;
    contentGridData.verticalAlignment = SWT.FILL;
    contentPanel.setLayoutData(contentGridData);
    
    // groups panel
    Composite panel = new Composite(contentPanel, SWT.NONE);
    GridLayout panelGridLayout = new GridLayout();
    panelGridLayout.numColumns = 1;
    panelGridLayout.marginWidth = 0;
    panelGridLayout.marginHeight = 0;
    panelGridLayout.verticalSpacing = 20;
    panel.setLayout(panelGridLayout);
    GridData panelGridData = new GridData();
    panelGridData.grabExcessHorizontalSpace = true;
    panelGridData.grabExcessVerticalSpace = true;
    panelGridData.horizontalAlignment = SWT.FILL;
    panelGridData.verticalAlignment = SWT.FILL;
    panel.setLayoutData(panelGridData);

    // add group
    /*******************************************************************************************/
    GroupComposite addGroup = new GroupComposite(panel, SWT.NONE);
    GridLayout addGroupGridLayout = new GridLayout();
    addGroupGridLayout.numColumns = 1;
    addGroupGridLayout.marginHeight = 10;
    addGroupGridLayout.marginWidth = 20;
    addGroup.setLayout(addGroupGridLayout);
    GridData addGroupGridData = new GridData();
    addGroupGridData.grabExcessHorizontalSpace = true;
    addGroupGridData.horizontalAlignment = SWT.FILL;
    addGroup.setLayoutData(addGroupGridData);
    addGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    // {0} is replaced by the configured brand name, as in the other translated strings on this
    // page.
    addGroup.setText(i18n.tr("Add music & photos to {0}", GeneralConfig.getBrandName()));
    addGroup.setFont(headerFont);
    addGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

    // add label
    Label addLabel = new Label(addGroup, SWT.WRAP);
    GridData addLabelGridData = new GridData();
    addLabelGridData.verticalAlignment = GridData.CENTER;
    addLabelGridData.grabExcessHorizontalSpace = true;
    addLabelGridData.horizontalAlignment = SWT.FILL;
    addLabel.setLayoutData(addLabelGridData);
    addLabel.setText(i18n.tr("Automatically locate your music and photos and link them to {0}.",
                             GeneralConfig.getBrandName()));
    addLabel.setFont(defaultFont);
    
    // add button
    Button addButton = new Button(addGroup, SWT.PUSH);
    GridData addButtonGridData = new GridData();
    addButtonGridData.verticalIndent = 10;
    addButtonGridData.horizontalAlignment = SWT.BEGINNING;
    // A fixed width keeps the button from shrinking to its translated label.
    addButtonGridData.widthHint = 120;
    addButton.setLayoutData(addButtonGridData);
    addButton.setText(i18n.tr("Start"));
    addButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        SetupWizard.getWizard().showMedia();
      }      
    });

    // import group
    /*******************************************************************************************/
    GroupComposite importGroup = new GroupComposite(panel, SWT.NONE);
    GridLayout importGroupGridLayout = new GridLayout();
    importGroupGridLayout.numColumns = 1;
    importGroupGridLayout.marginHeight = 10;
    importGroupGridLayout.marginWidth = 20;
    importGroupGridLayout.marginBottom = 5;
    importGroup.setLayout(importGroupGridLayout);
    GridData importGroupGridData = new GridData();
    importGroupGridData.grabExcessHorizontalSpace = true;
    importGroupGridData.horizontalAlignment = SWT.FILL;
    importGroup.setLayoutData(importGroupGridData);
    importGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    importGroup.setText(i18n.tr("Import Into iTunes"));
    importGroup.setFont(headerFont);
    importGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    // import label
    Label importLabel = new Label(importGroup, SWT.WRAP);
    GridData importLabelGridData = new GridData();
    importLabelGridData.verticalAlignment = GridData.CENTER;
    importLabelGridData.grabExcessHorizontalSpace = true;
    importLabelGridData.horizontalAlignment = SWT.FILL;
    importLabel.setLayoutData(importLabelGridData);
    importLabel.setText(i18n.tr("Import all of your new songs and playlists from {0} into your iTunes.",
                                GeneralConfig.getBrandName()));
    importLabel.setFont(defaultFont);
    
    // Its listener is attached further down, after the re-import link. The import button opens the
    // wizard with false, while the link opens it with true.
    Button importNewButton = new Button(importGroup, SWT.PUSH);
    GridData importNewButtonGridData = new GridData();
    importNewButtonGridData.verticalIndent = 10;
    importNewButtonGridData.horizontalAlignment = SWT.BEGINNING;
    importNewButtonGridData.widthHint = 180;
    importNewButton.setLayoutData(importNewButtonGridData);
    importNewButton.setText(i18n.tr("Import new songs"));

    Link reimportLink = new Link(importGroup, SWT.NONE);
    GridData reimportLinkGridData = new GridData();
    reimportLinkGridData.verticalIndent = 10;
    reimportLinkGridData.verticalAlignment = GridData.CENTER;
    reimportLinkGridData.grabExcessHorizontalSpace = true;
    reimportLinkGridData.horizontalAlignment = SWT.FILL;
    reimportLink.setLayoutData(reimportLinkGridData);
    reimportLink.setText(i18n.tr("<A>Re-import</A> your entire music library into iTunes." +
    		" This might take a little longer."));
    reimportLink.setFont(defaultFont);
    reimportLink.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        // Deferred with asyncExec so the wizard opens after this selection event has finished
        // being handled.
        ZumoUI.asyncExec(new SafeRunnable() {
          @Override
          public void safeRun() { ITunesWizard.openWizard(ZumoUI.getInstance(), true); } 
        });
      }      
    });

    importNewButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        ZumoUI.asyncExec(new SafeRunnable() {
          @Override
          public void safeRun() { ITunesWizard.openWizard(ZumoUI.getInstance(), false); } 
        });
      }      
    });
    
    // playlist group
    /*******************************************************************************************/
    GroupComposite playlistGroup = new GroupComposite(panel, SWT.NONE);
    GridLayout playlistGridLayout = new GridLayout();
    // Two columns: the checkbox spans both (horizontalSpan 2), and the refresh link and spinner
    // share the next row.
    playlistGridLayout.numColumns = 2;
    playlistGridLayout.marginHeight = 10;
    playlistGridLayout.marginWidth = 20;
    playlistGroup.setLayout(playlistGridLayout);
    GridData playlistGridData = new GridData();
    playlistGridData.grabExcessHorizontalSpace = true;
    playlistGridData.horizontalAlignment = SWT.FILL;
    playlistGroup.setLayoutData(playlistGridData);
    playlistGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    playlistGroup.setText(i18n.tr("iTunes Playlists"));
    playlistGroup.setFont(headerFont);
    playlistGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    // playlist checkbox
    allowPlaylist = new Button(playlistGroup, SWT.CHECK);
    GridData allowPlaylistGridData = new GridData();
    allowPlaylistGridData.verticalAlignment = GridData.CENTER;
    allowPlaylistGridData.grabExcessHorizontalSpace = true;
    allowPlaylistGridData.horizontalAlignment = SWT.FILL;
    allowPlaylistGridData.horizontalSpan = 2;
    allowPlaylist.setLayoutData(allowPlaylistGridData);
    allowPlaylist.setText(i18n.tr("Upload my iTunes playlists (refreshed hourly)"));
    allowPlaylist.setFont(defaultFont);
    allowPlaylist.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        setApplyEnabled(true);
      }      
    });
    
    // playlist refresh link
    Link syncPlaylist = new Link(playlistGroup, SWT.PUSH);
    GridData syncPlaylistGridData = new GridData();
    syncPlaylistGridData.verticalIndent = 10;
    syncPlaylistGridData.verticalAlignment = GridData.CENTER;
    syncPlaylist.setLayoutData(syncPlaylistGridData);
    syncPlaylist.setText(i18n.tr("<A>Refresh</A> my playlists now"));
    syncPlaylist.setFont(defaultFont);
    // The link stays disabled until the background thread posts its completion, so only one
    // refresh from this page runs at a time.
    syncPlaylist.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        // disable the playlist link
        syncPlaylist.setEnabled(false);

        // start the spinner
        startSpinner();
        
        // do the export + diff in a background thread
        Thread thread = new Thread(new SafeRunnable() {
          @Override
          public void safeRun() {
            // Success means exportAndDiff returned without throwing. Any exception selects the
            // error message instead.
            boolean success = false;
            try {
              PlaylistManager.getInstance().exportAndDiff();
              success = true;
            } catch (Exception e) {
              // failure is reported to the user below
            }
            // The message is shown from the background thread, before the UI cleanup below is
            // queued.
            if (success) {
              ZumoUI.getInstance().showMessage(i18n.tr("Your playlists have been refreshed and uploaded."));
            }
            else {
              ZumoUI.getInstance().showMessage(i18n.tr("An error occurred refreshing your playlists." +
                                                       "  Please try again later."));
            }
            
            // need to notify UI of completion
            ZumoUI.asyncExec(new SafeRunnable() {
              // SWT widgets may only be touched on the UI thread, so stopping the spinner and
              // re-enabling the link is posted through asyncExec.
              @Override
              public void safeRun() {
                // stop the spinner animation
                stopSpinner();

                // re-enable the playlist link
                syncPlaylist.setEnabled(true);
              }
            });
          }
        });
        thread.setName("Playlist Refresh");
        // Daemon, so a refresh still running does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
      }      
    });
    
    // spinner for refresh
    spinner = new Label(playlistGroup, SWT.NONE);
    GridData spinnerGridData = new GridData();
    // Reserves the spinner's width even while hidden, so showing it does not shift the layout.
    spinnerGridData.widthHint = 20;
    spinnerGridData.verticalIndent = 10;
    spinnerGridData.verticalAlignment = GridData.CENTER;
    spinner.setLayoutData(spinnerGridData);
    // Hidden until startSpinner, and hidden again by stopSpinner.
    spinner.setVisible(false);
    
    // separator
    Label separator = new Label(contentPanel, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData separatorGridData = new GridData();
    separatorGridData.grabExcessHorizontalSpace = true;
    separatorGridData.horizontalAlignment = SWT.FILL;
    separator.setLayoutData(separatorGridData);
    
    // cancel/apply panel
    Composite cancelApplyPanel = new Composite(contentPanel, SWT.NONE);
    GridLayout cancelApplyGridLayout = new GridLayout();
    // Three columns: the filler grabs all excess width, pushing Close and Apply to the right edge.
    cancelApplyGridLayout.numColumns = 3;
    cancelApplyPanel.setLayout(cancelApplyGridLayout);
    GridData cancelApplyPanelGridData = new GridData();
    cancelApplyPanelGridData.grabExcessHorizontalSpace = true;
    cancelApplyPanelGridData.horizontalAlignment = SWT.FILL;
    cancelApplyPanelGridData.heightHint = 30;
    cancelApplyPanel.setLayoutData(cancelApplyPanelGridData);
    
    Label filler = new Label(cancelApplyPanel, SWT.NONE);
    GridData fillerGridData = new GridData();
    fillerGridData.grabExcessHorizontalSpace = true;
    fillerGridData.horizontalAlignment = SWT.FILL;
    filler.setLayoutData(fillerGridData);
    
    cancel = new Button(cancelApplyPanel, SWT.PUSH);
    GridData cancelButtonGridData = new GridData();
    cancelButtonGridData.widthHint = 100;
    cancel.setLayoutData(cancelButtonGridData);
    cancel.setText(i18n.tr("Close"));
    cancel.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        // Unapplied changes are discarded before closing, so the page reopens showing the saved
        // value.
        reset();
        shell.close();
      }      
    });

    apply = new Button(cancelApplyPanel, SWT.PUSH);
    GridData applyButtonGridData = new GridData();
    applyButtonGridData.widthHint = 100;
    apply.setLayoutData(applyButtonGridData);
    apply.setText(i18n.tr("Apply"));
    // Starts disabled. Only a checkbox toggle enables it, and reset() or apply() disables it
    // again.
    apply.setEnabled(false);
    apply.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        apply();        
      }
    });
  }

  /**
   * Enables or disable the <code>apply</code> and toggles the text on the 
   * <code>cancel</code> button depending on if form state has changed. This
   * is a UI-level method.
   *
   * @param enabled <code>true</code> to enable the <code>apply</code> button
   */
  public void setApplyEnabled(boolean enabled) {
    // The label reads "Cancel" while unapplied changes exist and "Close" otherwise, because the
    // button discards them either way.
    cancel.setText(enabled ? i18n.tr("Cancel") : i18n.tr("Close"));
    apply.setEnabled(enabled);
  }

  /**
   * Resets widget with data from whatever the MiscSettings object says at
   * the current moment.
   */
  protected void reset() {
    allowPlaylist.setSelection(MiscSettings.getSyncPlaylists());
    setApplyEnabled(false);
  }
  
  /**
   * Updates the config with the submitted form state then saves the config.
   */
  protected void apply() {
    // The value is written and saved before Apply is disabled, so a failed save leaves Apply
    // enabled.
    MiscSettings.setSyncPlaylists(allowPlaylist.getSelection());
    MiscSettings.save();
    setApplyEnabled(false);
  }

  /**
   * Starts the spinner animation.
   */
  protected void startSpinner() {
    // register with runnable manager the first time
    if (currentSpinnerID == 0) {
      // load the spinner animation
      ImageLoader loader = new ImageLoader();
      // A currentSpinnerID of 0 means no animation is registered. stopSpinner sets it back to 0,
      // so each start after a stop reloads the GIF and registers a new runnable.
      loader.load(ResourceHelper.findResource("icons/wizard/spinner-trans.gif").getPath());

      // get the first image out the ImageData for the label -- do it once for sizing information
      Image image = new Image(ui.getDisplay(), loader.data[0]);
      // Frame 0 is shown immediately so the label has an image to size itself by before the first
      // tick.
      ui.registerResource(image);
      Image previousImage = spinner.getImage();
      if (previousImage != null && !previousImage.isDisposed()) {
        previousImage.dispose();
      }
      spinner.setImage(image);

      // register the runnable with the manager
      SafeRunnable spinnerRunnable = new SafeRunnable() {
        // Frame 0 is already showing, so the first tick advances to frame 1. Ticks come every 83
        // ms, which is 1000 / 83 ≈ 12 frames per second.
        int imageNumber= 0;

        @Override
        public void safeRun() {
          // there may be a race here where the disposing happens during execution
          if (spinner == null || spinner.isDisposed()) {
            return;
          }
          
          // advance to the next frame, wrapping around at the end
          imageNumber = (imageNumber == (loader.data.length - 1)) ? 0 : imageNumber + 1;
          // With a 10-frame GIF the index runs 1..9 and then returns to 0. With a single frame it
          // stays at 0.
          ImageData data = loader.data[imageNumber];
          Image image = new Image(ui.getDisplay(), data);
      
          // swap, dispose old image
          Image oldImage = spinner.getImage();
          // Every tick allocates a new Image, so the previous one is disposed here to keep OS
          // image handles from piling up.
          if (oldImage != null && !oldImage.isDisposed()) {
            oldImage.dispose();
          }
          spinner.setImage(image);
          
          // repaint the label
          spinner.redraw();
        }
      };
      
      // run at roughly 12 fps
      currentSpinnerID = RunnableManager.getInstance().registerRunnable(spinnerRunnable, 83, true);
    }
    
    // turn on the visibility
    spinner.setVisible(true);    
  }

  /**
   * Stops the spinner animation.
   */
  protected void stopSpinner() {
    // unregister the runnable
    if (currentSpinnerID > 0) {
      // Only a registered animation is unregistered. Resetting the ID to 0 forces the next
      // startSpinner to register again.
      RunnableManager.getInstance().unregisterRunnable(currentSpinnerID);
    }
    currentSpinnerID = 0;
    spinner.setVisible(false);
  }
}
