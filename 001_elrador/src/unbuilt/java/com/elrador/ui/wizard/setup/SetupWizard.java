/*
 * Runs the first-run setup wizard as a fixed-size modal SWT shell whose body is mostly an embedded
 * browser showing a server-hosted wizard page. The page drives the client by changing its document
 * title with command prefixes, which the title listener dispatches to sign-in, native page,
 * header, launch, error and finish handling. The main area holds three stacked views (native
 * client pages, a loading spinner, the browser), and the show methods pick which one takes space
 * by toggling visibility and GridData.exclude. A single instance is reused through getWizard until
 * its shell is disposed, and finish() records completion and disposes the shell.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.StartupComponent;
import com.elrador.app.component.ThirdParty;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupWizardConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Quota;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ITunesWizard;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Also registered as a startup component, so startup() opens the wizard on the UI thread once the
 * application starts.
 */
public class SetupWizard implements StartupComponent {
    protected static I18n i18n = I18nFactory.getI18n(SetupWizard.class, "com.elrador.i18n.Messages");

    /**
     * Both colours are read from the white-label configuration once, at class load, so later
     * config changes do not reach an already loaded class.
     */
    private static final String MAIN_AREA_BACKGROUND_COLOR = SetupWizardConfig.getBackgroundColor();
    private static final String HEADER_TEXT_COLOR = SetupWizardConfig.getHeaderTextColor();
    private static final int HEADER_IMAGE_LEFT = 10;
    private static final int HEADER_IMAGE_TOP = 0;
    private static final int HEADER_SPACING = 10;
    
    protected ZumoUI _ui = ZumoUI.getInstance();
    protected Shell _shell;
    protected Composite _mainArea;
    protected Composite _clientArea;

    protected Label _headerImage;
    protected Label _headerText;
    protected Composite _headerArea;
    protected Composite _currentHeader;
    
    protected static SetupWizard _instance;
    protected ExecutorService _exec = Executors.newSingleThreadExecutor();
    
    protected Composite _spinner;
    protected Label _spinnerLabel;
    
    protected Browser _browser;
    protected String _lastTitle = "";
    protected static final String domain = Authentication.getInstance().getSigninProtocol() + "://" + AppSettings.getCurrentDomain();
    
    /**
     * Static and rebuilt on every show(), so it always holds the pages created for the latest
     * show.
     */
    protected static Map<Page, SetupPage> _setupPages;
    protected SetupPage _currentSetupPage;
    protected Composite _clientPage;
    /**
     * Scratch storage for values set and read through setData and getData; it lives as long as
     * this wizard instance.
     */
    protected Map<String, Object> _data;

    protected Font _headerFont;
    
    /**
     * Lets the first completed page load swap the spinner for the browser; later loads leave the
     * current view alone.
     */
    private boolean _firstLoad = true;
    /**
     * Set by showMedia so show() opens the shell even when shouldShow() is false, and loadWizard
     * asks for the media step.
     */
    private boolean _force = false;
    private boolean _media = false;
    
    public static SetupWizard getWizard() {
        return getWizard(null);
    }
    
    /**
     * The parent only matters when a new instance is built; while the current shell is alive,
     * later calls return it whatever parent they pass. A disposed shell (for example after finish)
     * triggers a fresh instance.
     */
    public static SetupWizard getWizard(final Shell parent) {
        if (_instance == null || _instance.getShell().isDisposed()) {
            _instance = new SetupWizard(parent);
        }
        return _instance;
    }
    
    /**
     * True while any step is outstanding for the current email: not signed in, the wizard not yet
     * run, or the media mover not yet run.
     */
    public static boolean shouldShow() {
        return !Authentication.getInstance().isAuthenticated() || 
               !UISettings.getWizardRun(UserSettings.getEmail()) ||
               !UISettings.getMediaMoverRun(UserSettings.getEmail());
    }
    
    /**
     * True only when sign-in and the main wizard are done but the media mover is not, so only the
     * media step is left.
     */
    public static boolean shouldShowMedia() {
        return Authentication.getInstance().isAuthenticated() &&
               UISettings.getWizardRun(UserSettings.getEmail()) &&
               !UISettings.getMediaMoverRun(UserSettings.getEmail());
    }
    
    public void startup() {
        // Takes itself off the application's startup list before scheduling the wizard.
        Application.getInstance().removeStartupComponent(this);

        // show the wizard asynchronously on the UI thread
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                show();
            }
        });
    }
    
    public Shell getShell() {
        return _shell;
    }
    
    /**
     * Protected so callers go through getWizard; the style has no SWT.RESIZE, so the size set in
     * constructWidget is the only size the user sees.
     */
    protected SetupWizard(final Shell parent) {
        _data = new HashMap<String, Object>();
        // Registered with the UI object rather than kept for a local dispose, as is done with the
        // first spinner frame.
        _headerFont = new Font(_ui.getDisplay(), "Helvetica Neue", 10, SWT.BOLD);
        if (_headerFont != null)
            _ui.registerResource(_headerFont);
        
        int style = SWT.TITLE | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.BORDER;
        
        if (parent == null)
            _shell = new Shell(_ui.getDisplay(), style);
        else
            _shell = new Shell(parent, style);
        
        constructWidget();
    }
    
    /**
     * Forces display and asks the server page for the media step, even when shouldShow() and
     * shouldShowMedia() would say no.
     */
    public void showMedia() {
        _force = true;
        _media = true;
        show();
    }
    
    /**
     * Synchronized and returns early while the shell is visible, so overlapping calls cannot open
     * it twice. If neither _force nor shouldShow() holds, the pages are still built but the shell
     * is never opened.
     */
    public synchronized void show() {
        if (_shell.isVisible()) return;
        
        _setupPages = new HashMap<Page, SetupPage>();
        // create all the setup pages, and load them into the map.
        for (Page page : Page.values()) {
            switch (page) {
            case PreMedia:
                // Pages receive the shared _instance rather than this object.
                _setupPages.put(page, new PreMediaSetupPage(_instance));
                break;
            case Media:
                _setupPages.put(page, new MediaSetupPage(_instance));
                break;
            case NoConnection:
                _setupPages.put(page, new NoConnectionPage(_instance));
                break;
            }
        }
        
        if (_force || shouldShow()) {
            // A failed ping replaces the browser flow with the native NoConnection page, so no
            // wizard URL is requested.
            if (ServerAPI.getInstance().pingNoThrow())
                loadWizard();
            else
                loadClientPage(Page.NoConnection);
            
            ZumoUI.centerShell(_shell);
            _shell.open();
            
            // force the shell active after 500 ms
            ZumoUI.timerExec(500, new SafeRunnable() {
                @Override
                public void safeRun() {
                    ZumoUI.forceActive(_shell);
                }
            });
        }
    }
    
    /**
     * Runs on the UI thread from the DONE title command. It refreshes the email from the server
     * settings before setWizardRun, so the completion flag is stored against the server's email;
     * if reading settings throws RemoteServerException, the previously stored email is used
     * instead.
     */
    protected void finish() {
        try {
            Map settings = ServerAPI.getInstance().getSettings();
            UserSettings.setEmail(APIHelper.getValue(settings, "email", ""));
            
            // importing iTunes
            if (APIHelper.getBooleanValue(settings, "import_itunes", false)) {
                // Opening ITunesWizard is queued for later rather than run here, so the shell
                // dispose and WIZARD_COMPLETED dispatch below happen first.
                ZumoUI.asyncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        ITunesWizard.openWizard(ZumoUI.getInstance());
                    }
                });
            }

            Quota.setQuotaData(APIHelper.getMap(settings, "quota", null));
        } catch (RemoteServerException e) {
            // settings couldn't be read; finish anyway.
        }

        UISettings.setWizardRun(UserSettings.getEmail());
        
        // Disposing the shell also fires the Dispose listener, which frees the background image,
        // and makes the next getWizard build a new instance.
        _shell.dispose();
        Application.getInstance().dispatchEvent(Application.Event.WIZARD_COMPLETED);
    } 
    
    protected Image getHeaderImage() {
        return _ui.getImage(SetupWizardConfig.getHeaderGradientImage());
    }
    
    /**
     * The same height sets the header area's height and the main area's top offset, so the two
     * meet exactly under the gradient.
     */
    protected int getHeaderHeight() {
        return getHeaderImage().getImageData().height;
    }
    
    /**
     * Relayout with all descendants flagged changed so the label is resized to fit the new text
     * before the redraw.
     */
    protected void setHeaderText(String headerText) {
        _headerText.setText(headerText);
        _currentHeader.layout(true, true);
        _currentHeader.redraw();
    }
    
    protected void constructWidget() {
        ZumoUI.addShellIcon(_shell);
        _shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        _shell.setLayout(new FormLayout());
        
        // Fires on the setSize call below as well as later, so the background exists before the
        // shell opens. It paints a 1-pixel-wide strip as tall as the client area: the background
        // colour, with the header gradient drawn over its top. SWT repeats a background image
        // across the control, so the strip fills the whole width.
        _shell.addListener(SWT.Resize, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                Rectangle rect = _shell.getClientArea();
                // SWT rejects a zero-height Image, so a collapsed client area still gets a 1x1
                // strip.
                Image image = new Image(_ui.getDisplay(), 1, Math.max(1, rect.height));
                GC gc = new GC(image);
                gc.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
                gc.fillRectangle(0, 0, 1, rect.height);
                gc.drawImage(getHeaderImage(), 0,  0);
                gc.dispose();
                
                // The old strip is disposed after the new one is built, since SWT images hold
                // native resources that are not freed on their own.
                Image bg = _shell.getBackgroundImage();
                if (bg != null && !bg.isDisposed())
                    bg.dispose();
                _shell.setBackgroundImage(image);
            }
        });
        
        _shell.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                Image image = _shell.getBackgroundImage();
                if (image != null && !image.isDisposed())
                    image.dispose();
                // Cleared so a title that matches the last one handled is not ignored if the same
                // instance sees it again.
                _lastTitle = "";
            }
        });
        
        _shell.setSize(600, 455);
        _shell.setText(i18n.tr("Welcome to {0}", GeneralConfig.getBrandName()));

        if (ThirdParty.isAffiliate()) {
            _shell.addListener(SWT.Close, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // closing the wizard shuts the application down for affiliates
                    Application.getInstance().shutdown();
                }
            });
        }
        
        Image headerImage = _ui.getImage(SetupWizardConfig.getHeaderImage());
        Rectangle headerImageDim = headerImage.getBounds();
        
        // Sits in the top-left corner of the FormLayout on top of the header area; the header text
        // below is indented by this image's width so the two never overlap.
        _headerImage = new Label(_shell, 0);
        FormData layoutData = new FormData();
        layoutData.left = new FormAttachment(0, HEADER_IMAGE_LEFT);
        layoutData.top = new FormAttachment(0, HEADER_IMAGE_TOP);
        _headerImage.setLayoutData(layoutData);
        _headerImage.setImage(headerImage);
        
        _headerArea = new Composite(_shell, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        _headerArea.setLayout(gridLayout);
        layoutData = new FormData();
        layoutData.height = getHeaderHeight();
        layoutData.left = new FormAttachment(0);
        layoutData.right = new FormAttachment(100);
        layoutData.top = new FormAttachment(0);
        _headerArea.setLayoutData(layoutData);

        _currentHeader = new Composite(_headerArea, SWT.NONE);
        gridLayout = new GridLayout();
        // A second column is made only when a logo image is configured, matching the optional logo
        // label added below.
        gridLayout.numColumns = SetupWizardConfig.getHeaderLogoImage() == null ? 1 : 2;
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = HEADER_IMAGE_LEFT;
        gridLayout.marginHeight = HEADER_IMAGE_TOP;
        _currentHeader.setLayout(gridLayout);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.horizontalIndent = HEADER_IMAGE_LEFT;
        gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = SWT.FILL;
        _currentHeader.setLayoutData(gridData);

        _headerText = new Label(_currentHeader, SWT.NONE);
        gridData = new GridData();
        // For example, a header image 120 px wide gives an indent of 130 px, on top of the 10 px
        // indent of the enclosing header composite.
        gridData.horizontalIndent = headerImageDim.width + HEADER_SPACING;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = GridData.CENTER;
        _headerText.setLayoutData(gridData);
        _headerText.setFont(_headerFont);
        _headerText.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

        if (SetupWizardConfig.getHeaderLogoImage() != null) {
            Label headerLogoImage = new Label(_currentHeader, SWT.RIGHT);
            gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = GridData.END;
            gridData.grabExcessVerticalSpace = true;
            gridData.verticalAlignment = SWT.BEGINNING;
            gridData.verticalIndent = 2;
            headerLogoImage.setLayoutData(gridData);
            headerLogoImage.setImage(_ui.getImage(SetupWizardConfig.getHeaderLogoImage()));
        }

        // Anchored at the header height down to the bottom; its three children (_clientArea,
        // _spinner, _browser) compete for this space, and only the one not excluded gets laid out.
        _mainArea = new Composite(_shell, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        _mainArea.setLayout(gridLayout);
        layoutData = new FormData();
        layoutData.left = new FormAttachment(0);
        layoutData.right = new FormAttachment(100);
        layoutData.top = new FormAttachment(0, getHeaderHeight());
        layoutData.bottom = new FormAttachment(100);
        _mainArea.setLayoutData(layoutData);
        _mainArea.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));

        _clientArea = new Composite(_mainArea, 0);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        _clientArea.setLayout(gridLayout);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        _clientArea.setLayoutData(gridData);
        
        _spinner = new Composite(_mainArea, SWT.NONE);
        GridLayout spinnerLayout = new GridLayout(); 
        spinnerLayout.marginTop = 100;
        _spinner.setLayout(spinnerLayout);
        GridData spinnerLayoutData = new GridData();
        spinnerLayoutData.verticalAlignment = SWT.FILL;
        spinnerLayoutData.horizontalAlignment = SWT.FILL;
        spinnerLayoutData.grabExcessHorizontalSpace = true;
        spinnerLayoutData.grabExcessVerticalSpace = true;
        _spinner.setLayoutData(spinnerLayoutData);
        
        Composite labelArea = new Composite(_spinner, SWT.NONE);
        labelArea.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
        GridLayout labelLayout = new GridLayout();
        labelLayout.numColumns = 2;
        labelLayout.horizontalSpacing = 10;
        labelArea.setLayout(labelLayout);
        final Label spinnerIcon = new Label(labelArea, 0);
        _spinnerLabel = new Label(labelArea, 0);
        // ImageLoader keeps every frame of the animated spinner image in loader.data; frame 0 is
        // shown at once and the runnable below cycles through the rest.
        final ImageLoader loader = new ImageLoader();
        loader.load(ResourceHelper.findResource(SetupWizardConfig.getSpinnerImage()).getPath());
        Image firstImage = new Image(_ui.getDisplay(), loader.data[0]);
        _ui.registerResource(firstImage);
        spinnerIcon.setImage(firstImage);
        _spinner.layout();
        // A one-element array lets the anonymous runnable read the ID that is only known after
        // registerRunnable returns.
        final long[] runnableID = new long[1];
        SafeRunnable spinner = new SafeRunnable() {
            int imageNumber = 0;
            public void safeRun() {
                // Once the icon is disposed the runnable unregisters itself; while the spinner is
                // hidden, frames are not advanced.
                if (spinnerIcon != null && !spinnerIcon.isDisposed()) {

                    if (!_spinner.getVisible()) 
                        return;
                    
                    // Wraps to the first frame after the last: with 8 frames, index 7 goes back to
                    // 0.
                    imageNumber = (imageNumber == loader.data.length - 1)?0:imageNumber + 1;
                    ImageData id = loader.data[imageNumber];
                    // Each tick builds a new Image from the frame data and disposes the one it
                    // replaces, so only one frame image is alive at a time.
                    Image i = new Image(_ui.getDisplay(), id);
                    Image old = spinnerIcon.getImage();
                    if (old != null && !old.isDisposed())
                        old.dispose();
                    spinnerIcon.setImage(i);
                    spinnerIcon.redraw();
                } else {
                    RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
                }
            }
        };
        runnableID[0] = RunnableManager.getInstance().registerRunnable(spinner, 83, true);
        
        _browser = new Browser(_mainArea, 0);
        GridData browserLayoutData = new GridData();
        browserLayoutData.verticalAlignment = SWT.FILL;
        browserLayoutData.horizontalAlignment = SWT.FILL;
        browserLayoutData.grabExcessHorizontalSpace = true;
        browserLayoutData.grabExcessVerticalSpace = true;
        _browser.setLayoutData(browserLayoutData);
        
        _browser.addTitleListener(new TitleListener() {
            public void changed(TitleEvent event) {
                String title = event.title;
                
                // The same title twice in a row is handled once, so a page that sets an unchanged
                // title does not repeat the command.
                if (_lastTitle.equals(title))
                    return;
                _lastTitle = title;
                
                // Each command's payload is the title after its prefix, cut by the prefix length:
                // 7 for "LAUNCH:" and "CLIENT:", 6 for "ERROR:", "TITLE:" and "TOKEN:", 9 for
                // "DONTSHOW:". "DONE" takes no payload.
                if (title.indexOf("LAUNCH:") == 0) {
                    String url = title.substring(7);
                    // The payload is a path relative to domain, handed to the system's default
                    // program for that URL.
                    Program.launch(domain + "/" + url);
                } else if (title.indexOf("ERROR:") == 0) {
                    final String msg = title.substring(6);
                    // The dialog is queued instead of opened inside the title callback, so the
                    // browser event finishes first.
                    ZumoUI.asyncExec(new SafeRunnable() {
                    	@Override
                    	public void safeRun() {
                    		_ui.showMessage(getShell(), msg, i18n.tr("Error"), SWT.ICON_ERROR);
                    	}
                    });
                } else if (title.indexOf("CLIENT:") == 0) {
                    // For example "CLIENT:media;a=1,b=2" yields "media;a=1,b=2", which
                    // loadClientPage splits into page "media" and params {a=1, b=2}.
                    String id = title.substring(7);
                    unloadClientPage();
                    loadClientPage(id);
                } else if (title.indexOf("TITLE:") == 0) {
                    String headerText = title.substring(6);
                    unloadClientPage();
                    showBrowser();
                    setHeaderText(headerText);
                } else if (title.indexOf("TOKEN:") == 0) {
                    String token = title.substring(6);
                    Authentication.getInstance().setToken(token);
                    
                    // Signing in
                    showSpinner(i18n.tr("Signing in..."), true);

                    // Verification runs off the UI thread; its result is posted back with
                    // asyncExec, because widgets and browser scripts may only be touched on the UI
                    // thread. Success dispatches AUTHENTICATED and calls next() in the page;
                    // failure calls back().
                    Thread t = new Thread(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            final boolean success = Authentication.getInstance().verifyAuthentication();
                            ZumoUI.asyncExec(new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    if (success) {
                                        Application.getInstance().dispatchEvent(Application.Event.AUTHENTICATED);
                                        clientNext();
                                    } else {
                                        clientBack();
                                    }
                                }
                            });
                        }
                    }, "VerifyToken");
                    // Not a daemon, so the JVM keeps running until verification returns.
                    t.setDaemon(false);
                    t.start();
                } else if (title.indexOf("DONE") == 0) {
                    unloadClientPage();
                    showBrowser();
                    // Browser.clearSessions drops the browser's session cookies before the wizard
                    // closes.
                    Browser.clearSessions();
                    AppSettings.setRunOnStartup(true);
                    SetupWizard.this.finish();
                } else if (title.indexOf("DONTSHOW:") == 0) { 
                    String warning = title.substring(9);
                    // Only an OK answer turns off run-on-startup and shuts the application down;
                    // Cancel leaves the wizard open and unchanged.
                    if (_ui.showMessage(_shell, warning, null,
                            SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL) == SWT.OK) {
                        AppSettings.setRunOnStartup(false);
                        Application.getInstance().shutdown();
                    }
                } 
            }
        });
        
        // Tab and Shift+Tab are cancelled and their traversal detail cleared, so keyboard focus
        // stays inside the embedded page instead of leaving the browser.
        _browser.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                    e.doit = false;
                    e.detail = SWT.TRAVERSE_NONE;
                }
            }
        });
        
        _browser.addProgressListener(new ProgressListener() {
            public void changed(ProgressEvent event) {}
            
            // Runs after every completed load; the page script is called inside a JavaScript
            // try/catch, so pages without focusFirstField load without error.
            public void completed(ProgressEvent event) {
                if (_firstLoad) {
                    _firstLoad = false;
                    showBrowser();
                }
                _browser.execute("try { focusFirstField() } catch(e) {}");
            }
        });
        
        // on Windows, toggle the focused checkbox when space is pressed
        if (Platform.isWindows()) {
            _browser.addKeyListener(new KeyListener() {               
                public void keyPressed(KeyEvent e) {
                    if (e.character == ' ') {
                        _browser.execute("document.activeElement.checked = !document.activeElement.checked;");
                    }
                }
                
                public void keyReleased(KeyEvent e) {
                }
            });
        }
    }

    /**
     * Builds the wizard query from machine, brand and media facts, then shows the spinner until
     * the first completed page load switches to the browser.
     */
    protected void loadWizard() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("computer_name", NativeHelper.getComputerName());
        params.put("flavor", GeneralConfig.getFlavor());
        params.put("brand", GeneralConfig.getBrandName());
        // Language and country joined by an underscore: German for Germany gives "de_DE".
        params.put("locale",
                   String.format("%s_%s",
                                 i18n.getLocale().getLanguage(), 
                                 i18n.getLocale().getCountry()));
        params.put("itunes_installed", MediaProgram.isInstalled(MediaProgram.Type.iTunes));
        params.put("has_media", MediaProgram.areAnyMediaInstalled() && MediaProgram.hasAnyMedia());
        params.put("time", System.currentTimeMillis());
        
        // Authentication.addUUID adds its own entries to the same map before it is formatted into
        // the query string.
        Authentication.getInstance().addUUID(params);
        
        // Media mode also sends the current auth token, so the server page can go straight to the
        // media step.
        if (_media || shouldShowMedia()) {
            params.put("show_media", true);
            params.put("token", Authentication.getInstance().getAuthToken());
        }
        
        _browser.setUrl(domain + "/wizard?" + APIHelper.formatParams(params));
        showSpinner();
    }

    /**
     * Each of the three views is toggled on both visible (drawn or not) and GridData.exclude
     * (given layout space or not); _mainArea.layout() is needed so the new exclude flags take
     * effect.
     */
    protected void showBrowser() {
        _clientArea.setVisible(false);
        ((GridData)_clientArea.getLayoutData()).exclude = true;
        
        _spinner.setVisible(false);
        ((GridData)_spinner.getLayoutData()).exclude = true;
        
        _browser.setVisible(true);
        ((GridData)_browser.getLayoutData()).exclude = false;
        
        _mainArea.layout();
    }
    
    protected void showSpinner() {
        showSpinner(i18n.tr("Loading..."), false);
    }

    /**
     * Unlike the other views, the browser's visibility here follows the caller, while it is always
     * excluded from layout.
     */
    protected void showSpinner(String text, boolean browserVisible) {
        _browser.setVisible(browserVisible);
        ((GridData)_browser.getLayoutData()).exclude = true;
        
        _clientArea.setVisible(false);
        ((GridData)_clientArea.getLayoutData()).exclude = true;
        
        _spinner.setVisible(true);
        ((GridData)_spinner.getLayoutData()).exclude = false;
        
        _spinnerLabel.setText(text);
        
        _mainArea.layout();
    }
    
    /**
     * The id takes the form "page;key=value,key=value". Pairs that do not split into exactly two
     * parts, such as "x" or "a=b=c", are dropped. Only "premedia" and "media" load a page; any
     * other name leaves the view as it is.
     */
    protected void loadClientPage(String id) {
        String[] args = id.split(";");
        String page = args[0];

        Map<String, String> params = new HashMap<String, String>();
        if (args.length > 1) {
            String[] paramsArray = args[1].split(",");
            for (String paramArray : paramsArray) {
                String[] keyValue = paramArray.split("=");
                if (keyValue.length == 2)
                    params.put(keyValue[0], keyValue[1]);
            }
        }
        
        if (page.equals("premedia")) {
            loadClientPage(Page.PreMedia, params);
        } else if (page.equals("media")) {
            loadClientPage(Page.Media, params);
        }
    }
    
    protected void loadClientPage(Page clientPage) {
        loadClientPage(clientPage, new HashMap<String, String>());
    }
    
    /**
     * Pages are set up in this order: onOpen, header text, loadParams, then getPageContent builds
     * the content inside _clientArea. A Page with no map entry only changes the view and lays it
     * out.
     */
    protected void loadClientPage(Page clientPage, Map<String, String> params) {
        _clientArea.setVisible(true);
        ((GridData)_clientArea.getLayoutData()).exclude = false;

        // The browser stays visible but excluded from layout, so the client page takes all the
        // space.
        _browser.setVisible(true);
        ((GridData)_browser.getLayoutData()).exclude = true;
        
        _spinner.setVisible(false);
        ((GridData)_spinner.getLayoutData()).exclude = true;
        
        _currentSetupPage = _setupPages.get(clientPage);
        if (_currentSetupPage != null) {
            _currentSetupPage.onOpen();
            setHeaderText(_currentSetupPage.getHeaderText());
            _currentSetupPage.loadParams(params);        
            _clientPage = _currentSetupPage.getPageContent(_clientArea, SWT.NONE);
        }
        
        // A full relayout with every descendant marked changed, so the newly created page content
        // is sized.
        _mainArea.layout(true, true);
        _mainArea.redraw();
    }

    /**
     * Cleanup runs only while page content is alive, so a second call after dispose does nothing;
     * _currentSetupPage is kept as it is.
     */
    protected void unloadClientPage() {
        if (_currentSetupPage != null && _clientPage != null && !_clientPage.isDisposed()) {
            _clientPage.dispose();
            _currentSetupPage.cleanup();
        }        
    }

    protected void setParam(String param, Object data) {
        // Both strings are escaped for single-quoted JavaScript before being passed to the page's
        // setParam; data is turned into text with toString(), so it must not be null.
        _browser.execute(String.format("setParam('%s', '%s')", escapeJs(param), escapeJs(data.toString())));
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first so the escapes added after them are not doubled again:
        // it's becomes it\'s, and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    protected void clientNext() {
        _browser.execute("next()");
    }
    
    protected void clientBack() {
        _browser.execute("back()");
    }
    
    protected Object getData(String name) {
        return _data.get(name);
    }
    
    protected void setData(String name, Object data) {
        _data.put(name, data);
    }
    
    /**
     * Native pages that show() builds; every constant has a case in show()'s switch, so each one
     * gets an entry in _setupPages.
     */
    private static enum Page {
        PreMedia,
        Media,
        NoConnection,
    }
}
