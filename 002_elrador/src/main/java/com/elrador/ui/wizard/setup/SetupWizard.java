/*
 * Runs a first-run setup window that hosts a web page in an embedded SWT Browser and lets that
 * page drive the desktop client by changing its document title. The class is a lazily created
 * singleton: show() builds the native setup pages, names the computer, pings the server and then
 * either loads the web wizard URL or shows the offline page. The title listener dispatches
 * prefixed commands such as CLIENT:, TITLE:, TOKEN: and DONE, and switches among three stacked
 * areas of the main composite: browser, spinner and native page. It calls back into the page
 * through its next(), back(), help() and setParam() functions. finish() pulls the account
 * settings, records that the wizard has run, disposes the shell and raises the completion event.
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
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.iTunes.ITunesWizard;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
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
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * As a startup component it removes itself from the application's startup list in startup() before
 * scheduling show() on the UI thread.
 */
public class SetupWizard implements StartupComponent {
	protected static I18n i18n = I18nFactory.getI18n(SetupWizard.class, "com.elrador.i18n.Messages");

	/**
	 * Both colors are read from the configuration once, when the class loads, and later passed to
	 * the UI's getColor.
	 */
	private static final String MAIN_AREA_BACKGROUND_COLOR = SetupWizardConfig.getBackgroundColor();
	private static final String HEADER_TEXT_COLOR = SetupWizardConfig.getHeaderTextColor();
	/**
	 * Pixel offsets of the header logo label from the shell's top-left corner, and the gap between
	 * header elements.
	 */
	private static final int HEADER_IMAGE_LEFT = 10;
	private static final int HEADER_IMAGE_TOP = 4;
	private static final int HEADER_SPACING = 10;
	
	protected ZumoUI _ui = ZumoUI.getInstance();	
	
	protected Shell _shell;
	protected Composite _mainArea;
	protected Composite _clientArea;
	
	protected Label _headerImage;
	protected Label _headerText;
	protected Link _helpText;
	protected Composite _headerArea;
	protected Composite _currentHeader;
	
	/**
	 * Shared instance; getWizard replaces it once its shell has been disposed, so a closed wizard
	 * is rebuilt on the next request.
	 */
	protected static SetupWizard _instance;
	protected ExecutorService _exec = Executors.newSingleThreadExecutor();
	
	protected Composite _spinner;
	protected Label _spinnerLabel;
	
	protected Browser _browser;
	/**
	 * Last title handled by the title listener, so a repeated title event does not run its command
	 * twice; the dispose listener resets it to empty.
	 */
	protected String _lastTitle = "";
	
	/**
	 * Built once at class load from the sign-in protocol and the current domain, giving protocol +
	 * "://" + domain; LAUNCH: paths and the wizard URL are appended to it.
	 */
	protected final static String domain = Authentication.getInstance().getSigninProtocol() + "://" + AppSettings.getCurrentDomain();
	
	/**
	 * Only CombinedMedia and NoConnection get a native page in show(); PreMedia and Media map to
	 * nothing, so loading them shows an empty client area.
	 */
	private enum Page {
		PreMedia,
		Media,
		CombinedMedia,
		NoConnection,
	}
	/**
	 * Rebuilt on every show() that gets past the visibility check, replacing the pages of any
	 * earlier run; finish() calls cleanup() on each page.
	 */
	protected static Map<Page, SetupPage> _setupPages;
	protected SetupPage _currentSetupPage;
	protected Composite _clientPage;
	/**
	 * Scratch storage reached through getData and setData.
	 */
	protected Map<String, Object> _data;
	
	protected Font _headerFont;
	protected Font _helpFont;
	
	/**
	 * Stays true until the first setComponentVisible call; while it is true, each completed
	 * browser load reveals the browser.
	 */
	private boolean _firstLoad = true;
	/**
	 * Set by showMedia(): it makes show() open the wizard even when shouldShow() is false, and it
	 * stops finish() from opening the dojo page.
	 */
	private boolean _force = false;
	
	public static SetupWizard getWizard() {
		return getWizard(null);
	}
	
	/**
	 * Double-checked creation under the class lock; the parent shell only matters when a new
	 * instance is built, and later calls with another parent get the existing wizard.
	 */
	public static SetupWizard getWizard(Shell parent) {
		if (_instance == null || _instance.getShell().isDisposed()) {
			synchronized (SetupWizard.class) {
				if (_instance == null || _instance.getShell().isDisposed()) {
					_instance = new SetupWizard(parent);
				}
			}
		}
		
		return _instance;
	}
	
	/**
	 * True when the user is not signed in, or when either the wizard-run flag or the media-mover
	 * flag is missing for the stored email; finish() sets both flags.
	 */
	public static boolean shouldShow() {
		return !Authentication.getInstance().isAuthenticated() ||
			   !UISettings.getWizardRun(UserSettings.getEmail()) ||
			   !UISettings.getMediaMoverRun(UserSettings.getEmail());
	}
	
	public static boolean shouldShowMedia() {
		return false;
	}
	
	/*
	 * Methods for StartupComponent
	 */
	@Override
	public void startup() {
		// remove this component from the startup list
        Application.getInstance().removeStartupComponent(this);
        
        // show the wizard
        ZumoUI.asyncExec(new SafeRunnable() {
            // Deferred to the UI thread, because show() creates and opens SWT widgets.
            public void safeRun() {
            	show();
            }
        });
	}
	
	/*
	 * Accessors
	 */
	public Shell getShell() {
		return _shell;
	}
	
	/*
	 * Internals
	 */
	protected SetupWizard(Shell shell) {
		// Created before constructWidget so the data map exists before any page can use it.
		_data = new HashMap<String, Object>();
		
		_headerFont = new Font(_ui.getDisplay(), "Helvetica Neue", 10, SWT.BOLD);
        if (_headerFont != null) {
        	_ui.registerResource(_headerFont);
        }
		_helpFont = _ui.getSystemFontOfSize(8);
		
		// Dialog trim gives a title bar, border and close button, but no resize handle.
		int styles = SWT.DIALOG_TRIM;
		
		// Without a parent the shell is top-level on the display; otherwise it becomes a child of
		// the given shell.
		if (shell == null) {
			_shell = new Shell(_ui.getDisplay(), styles);
		} else {
			_shell = new Shell(shell, styles);	
		}
	
		constructWidget();
	}
	
	public void showMedia() {
		_force = true;
		show();
	}
	
	/**
	 * Returns at once while the shell is visible, so a repeated call neither rebuilds the pages
	 * nor reloads the browser.
	 */
	public synchronized void show() {
		if (_shell.isVisible()) 
			return;

		_setupPages = new HashMap<Page, SetupPage>();
		for (Page page : Page.values()) {
			switch(page) {
			case CombinedMedia:
				_setupPages.put(page, new CombinedMediaSelectorPage(_instance));
				break;
			case NoConnection:
				_setupPages.put(page, new NoConnectionPage(_instance));
				break;
			default:
				break;
			}
			
		}
		
		//Just make sure that the computer has a name.
		try {
			// A null or empty name, or one that matches the invalid-characters regex as a whole
			// (String.matches tests the full string), is replaced by a random UUID; any exception
			// leaves the stored name unchanged.
			String computerName = NativeHelper.getComputerName();
			if (computerName == null || computerName.equals("") || computerName.matches(RemoteFile.getInvalidCharsRegex(false))){
				computerName = UUID.randomUUID().toString();
			}
			AppSettings.setComputerName(computerName);
		}
		catch (Exception e) {}
		
		if (_force || shouldShow()) {
			// Without a reply from the server, the web wizard is skipped and the header plus the
			// NoConnection page are shown instead.
			boolean online = ServerAPI.getInstance().pingNoThrow();
			if (online) {
				loadWizard();
			} else {
				showHeader(true);
				loadClientPage(Page.NoConnection);
			}
			
			ZumoUI.centerShell(_shell);
			_shell.open();
			
			// bring the shell to the front shortly after it is opened
			ZumoUI.timerExec(500, new SafeRunnable() {
				public void safeRun() {
					NativeHelper.forceShellActive(null);
				}
			});
		}
	}
	
	/**
	 * Works in order: account settings first, then the run flags under the resulting email, then
	 * the shell and pages are torn down and listeners are notified.
	 */
	protected void finish() {
		// get user settings
		boolean showDojo = true;
		
		try {
			// If this throws RemoteServerException, the rest of the block is skipped: email and
			// quota are left as they were, and showDojo stays true.
			Map result = ServerAPI.getInstance().getSettings();
			
			try {
				String computerName = NativeHelper.getComputerName();
				if (computerName == null || computerName.equals("") || computerName.matches(RemoteFile.getInvalidCharsRegex(false))){
					computerName = UUID.randomUUID().toString();
				}
				
				// The server's computer_name wins; the locally checked name is only the default
				// used when the server has none.
				AppSettings.setComputerName(APIHelper.getValue(result, "computer_name", computerName));
			}
			catch (Exception e) {}
			
			// The email is stored before the run flags below, so the flags are recorded for the
			// account that just signed in, or for "" when the server returned none.
			UserSettings.setEmail(APIHelper.getValue(result, "email", ""));
			
			// When the server asks for an import, the import wizard is opened later on the UI
			// thread, not inside this call.
			if (APIHelper.getBooleanValue(result, "import_itunes", false)) {
				ZumoUI.asyncExec(new SafeRunnable() {
		            public void safeRun() {
		        		ITunesWizard.openWizard(ZumoUI.getInstance());
		            }
		        });
			}

			Quota.setQuotaData(APIHelper.getMap(result, "quota", null));
			
			// When the server does not say, the dojo page is shown unless AppSettings.isVirgaApp()
			// is true.
			showDojo = APIHelper.getBooleanValue(result, "show_dojo", !AppSettings.isVirgaApp());
		} catch (RemoteServerException e) {
		}
		
		// remember that the wizard has run, then dispose the UI
		UISettings.setWizardRun(UserSettings.getEmail());
		UISettings.setMediaMoverRun(UserSettings.getEmail());
		
		// Disposing the shell runs the dispose listener, which frees the background image and
		// clears _lastTitle; the page objects are cleaned up afterwards.
		_shell.dispose();
		
		for (SetupPage page : _setupPages.values()) {
			page.cleanup();
		}
		
		Application.getInstance().dispatchEvent(Application.Event.WIZARD_COMPLETED);
		
		// The locale is formatted as language_country, for example "/dojo?locale=en_US".
		if (!_force && showDojo) {
			// show the dojo
			URLHelper.launchPageWithLogin("/dojo?locale=" + String.format("%s_%s", i18n.getLocale().getLanguage(), i18n.getLocale().getCountry()));
		}
	}
	
	protected Image getHeaderImage() {
		return _ui.getImage(SetupWizardConfig.getHeaderGradientImage());
	}
	
	/**
	 * The header band is as tall as the configured gradient image.
	 */
	protected int getHeaderHeight()
	{
	    return getHeaderImage().getImageData().height;
	}
	
	protected void setHeaderText(String header) {
		setHeaderText(header, "");
	}
	
	/**
	 * The header is laid out again because the new strings can change the widths of the label and
	 * the link.
	 */
	protected void setHeaderText(String header, String help) {
		_headerText.setText(header);
		_helpText.setText(help);
		_currentHeader.layout(true, true);
		_currentHeader.redraw();
	}
	
	/*
	 * Widget construction
	 */
	protected void constructWidget() {
		// The FormLayout lets the logo label, header area and main area be placed on top of one
		// another, as the attachments below show.
		ZumoUI.addShellIcon(_shell);
		_shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		_shell.setLayout(new FormLayout());

		// On each resize a new background 1 pixel wide and as tall as the client area is drawn:
		// the main color fills it and the header gradient is drawn at its top. For example, a
		// 420-pixel-high client area gives a 1x420 image. Math.max keeps the height at least 1,
		// since an image cannot have zero height. The old image is disposed only after the new one
		// is ready.
		_shell.addListener(SWT.Resize, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) 
			{
				Rectangle shellSize = _shell.getClientArea();
				
				Image newBackground = new Image(_ui.getDisplay(), 1, Math.max(1, shellSize.height));
				GC gc = new GC(newBackground);
				gc.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
				gc.fillRectangle(0, 0, 1, shellSize.height);
				gc.drawImage(getHeaderImage(), 0, 0);
				gc.dispose();
				
				Image oldBackground = _shell.getBackgroundImage();
				if (oldBackground != null && !oldBackground.isDisposed()) 
					oldBackground.dispose();
				
				_shell.setBackgroundImage(newBackground);
			}
		});

		// Frees the last background image built by the resize listener, which is not released
		// anywhere else.
		_shell.addListener(SWT.Dispose, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) 
			{
				Image bg = _shell.getBackgroundImage();
				if (bg!=null && !bg.isDisposed())
					bg.dispose();
				_lastTitle = "";
			}
		});
		
		// A fixed size, because the shell cannot be resized.
		_shell.setSize(600, 455);
		_shell.setText(i18n.tr("{0} Setup", GeneralConfig.getBrandName()));
		
		_shell.addListener(SWT.Close, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) 
			{
				if (ThirdParty.isAffiliate())
					// When setting wizard is closed by a user (eg. clicked on the x button),
					// we need to shutdown the application.
					Application.getInstance().shutdown();
			}
		});
		
		// The logo's width is used further down to indent the header text so it starts to the
		// right of the logo.
		Image headerLogoImage = _ui.getImage(SetupWizardConfig.getHeaderImage());
		Rectangle logoBounds = headerLogoImage.getBounds();		
		
		//Everything gets laid out on top of the main area
		_headerImage = new Label(_shell, SWT.NONE);
		FormData data = new FormData();
		data.left = new FormAttachment(0, HEADER_IMAGE_LEFT);
		data.top = new FormAttachment(0, HEADER_IMAGE_TOP);
		_headerImage.setLayoutData(data);
		_headerImage.setImage(headerLogoImage);
		
		// Attached to the top, left and right edges only; showHeader sets its height, or 0 when
		// the header is hidden.
		_headerArea = new Composite(_shell, SWT.NONE);
		GridLayout headerLayout = new GridLayout();
		headerLayout.numColumns = 1;
		headerLayout.marginHeight = 0;
		headerLayout.marginWidth = 0;

		_headerArea.setLayout(headerLayout);
		
		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(0);
		_headerArea.setLayoutData(data);
		
		_currentHeader = new Composite(_headerArea, SWT.NONE);
		GridLayout currentHeaderLayout = new GridLayout();
		// A third column is added only when a logo image is configured for the right side.
		currentHeaderLayout.numColumns = SetupWizardConfig.getHeaderLogoImage() == null ? 2 : 3;
		currentHeaderLayout.marginWidth = 0;
		currentHeaderLayout.marginRight = HEADER_SPACING;
		currentHeaderLayout.marginHeight = 0;
		
		_currentHeader.setLayout(currentHeaderLayout);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalIndent = HEADER_SPACING;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		
		_currentHeader.setLayoutData(gridData);

		
		_headerText = new Label(_currentHeader, SWT.NONE);
		
		gridData = new GridData();
		// The text starts HEADER_SPACING pixels past the logo's right edge; for example, a
		// 120-pixel logo gives an indent of 130.
		gridData.horizontalIndent = logoBounds.width + HEADER_SPACING;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		
		_headerText.setLayoutData(gridData);
		_headerText.setFont(_headerFont);
		_headerText.setForeground(_ui.getColor(HEADER_TEXT_COLOR));
		
		_helpText = new Link(_currentHeader, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalIndent = 5;
		gridData.verticalIndent = 2;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		
		_helpText.setLayoutData(gridData);
		_helpText.setFont(_helpFont);
		
		// Clicking the help link calls the page's own help() function.
		_helpText.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				clientHelp();
			}
		});
		
		//If there's a logo specified, put it on the right
		if (SetupWizardConfig.getHeaderLogoImage() != null) {
			Label headerLogo = new Label(_currentHeader, SWT.RIGHT);
			
			gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = GridData.END;
			gridData.grabExcessVerticalSpace = true;
			gridData.verticalAlignment = GridData.BEGINNING;
			gridData.verticalIndent = 2;
			
			headerLogo.setLayoutData(gridData);
			headerLogo.setImage(_ui.getImage(SetupWizardConfig.getHeaderLogoImage()));
		}

		// Attached to the left, right and bottom edges; showHeader sets its top, so it starts just
		// under the header or at 0.
		_mainArea =  new Composite(_shell, SWT.NONE);
		GridLayout mainAreaLayout = new GridLayout();
		mainAreaLayout.numColumns = 1;
		mainAreaLayout.marginHeight = 0;
		mainAreaLayout.marginWidth = 0;
		
		_mainArea.setLayout(mainAreaLayout);
		
		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.bottom = new FormAttachment(100);
		_mainArea.setLayoutData(data);
		_mainArea.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
		
		// The client area, spinner and browser share one grid column; setComponentVisible keeps
		// only one of them taking up space at a time.
		_clientArea = new Composite(_mainArea, SWT.NONE);
		
		GridLayout clientAreaLayout = new GridLayout();
		clientAreaLayout.numColumns = 1;
		clientAreaLayout.marginHeight = 0;
		clientAreaLayout.marginWidth = 0;

		_clientArea.setLayout(clientAreaLayout);
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
	
		_clientArea.setLayoutData(gridData);
		
		/*
		 * Spinner Area
		 */
		_spinner = new Composite(_mainArea, SWT.NONE);
		
		GridLayout spinnerLayout = new GridLayout();
		// The 180-pixel top margin pushes the spinner row down into the body of the window.
		spinnerLayout.marginTop = 180;
		_spinner.setLayout(spinnerLayout);
		
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		
		_spinner.setLayoutData(gridData);
		
		//Center the spinner group horizontally
		Composite spinnerGroup = new Composite(_spinner, SWT.NONE);
		
		gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		spinnerGroup.setLayoutData(gridData);
		
		GridLayout spinnerGroupLayout = new GridLayout();
		spinnerGroupLayout.numColumns = 2;
		spinnerGroupLayout.horizontalSpacing = 10;
		spinnerGroup.setLayout(spinnerGroupLayout);
		
		final Label spinnerIcon = new Label(spinnerGroup, SWT.NONE);
		_spinnerLabel = new Label(spinnerGroup, SWT.NONE);
		
		final ImageLoader loader = new ImageLoader();
		// All frames of the animated spinner resource are loaded; each one is decoded into a new
		// Image only when it is shown.
		loader.load(ResourceHelper.findResource(SetupWizardConfig.getSpinnerImage()).getPath());
		
		// Only this first frame is registered with the UI; later frames are created and disposed
		// by the runnable.
		Image frame = new Image(_ui.getDisplay(), loader.data[0]);
		_ui.registerResource(frame);
        
		spinnerIcon.setImage(frame);
		_spinner.layout();
		
		// One-element holder, because the runnable must read its own registration id, which exists
		// only after it is registered.
		final long[] swRunnableId = new long[1];
		SafeRunnable spinnerRunnable = new SafeRunnable() {
            int imageNumber = 0;
            
            public void safeRun() {
                // Once the icon label is gone, the runnable unregisters itself; while the spinner
                // is hidden, it skips the frame without advancing.
                if (spinnerIcon == null || spinnerIcon.isDisposed()) {
                	RunnableManager.getInstance().unregisterRunnable(swRunnableId[0]);
                	return;
                }
                else if (!_spinner.getVisible()) {
                	return;
                }
                
                // Advances through the frames and wraps: with 12 frames, index 11 goes back to 0.
                imageNumber = (imageNumber == loader.data.length - 1) ? 0 : imageNumber + 1;
                
                ImageData imageData = loader.data[imageNumber];
                Image newImage = new Image(_ui.getDisplay(), imageData);
                Image oldImage = spinnerIcon.getImage();
                
                // The image being replaced is disposed, so only the current frame's Image is kept
                // alive.
                if (oldImage != null && !oldImage.isDisposed()) 
                    oldImage.dispose();
                
                spinnerIcon.setImage(newImage);

                spinnerIcon.redraw();
            }
        };
        
       // The id returned here is the one the runnable uses to unregister itself.
       swRunnableId[0] = RunnableManager.getInstance().registerRunnable(spinnerRunnable, 83, true);
		
		/*
		 * Browser
		 */
		_browser = new Browser(_mainArea, SWT.NULL);
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
	
		_browser.setLayoutData(gridData);
		_browser.addTitleListener(new TitleListener() {
			public void changed(TitleEvent evt) {
				final String title = evt.title;
			
				// Both the comparison and the prefix checks below are case-sensitive; indexOf(...)
				// == 0 means the title starts with that prefix.
				if (_lastTitle.equals(title)) return;
				_lastTitle = title;
				
				//Launch something in the default browser.
				if (title.indexOf("LAUNCH:") == 0) {
					String path = title.substring("LAUNCH:".length());
					
					// For example, "LAUNCH:help" opens domain + "/help" in the system's default
					// browser.
					Program.launch(domain + "/" + path);
				}
				//Show an alert popup
				else if (title.indexOf("ERROR:") == 0) {
					final String msg = title.substring("ERROR:".length());
					
					// The message box runs later on the UI thread, so the title listener returns
					// first.
					ZumoUI.asyncExec(new SafeRunnable() {
						public void safeRun() {
					        _ui.showMessage(getShell(), msg, i18n.tr("Error"), SWT.ICON_ERROR);
							// Bring focus back to web page
							_browser.setFocus();
				        }
					});
				}
		
				//Go to the settings panel
				else if (title.indexOf("SETTINGS:") == 0) {
					// A signed-in user is sent to the console's Manage page; otherwise show() is
					// called, which does nothing while this wizard is visible.
					ZumoUI.asyncExec(new SafeRunnable() {
						public void safeRun() {
							// if authenticated
							if (Authentication.getInstance().isAuthenticated()) {
								ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Manage);
							} else {
								SetupWizard.getWizard().show();
							}
				        }
					});
				}
				
				//Switch the page
				else if (title.indexOf("CLIENT:") == 0) {
					// For example, "CLIENT:NoConnection;a=1" shows the header, disposes the
					// current native page and loads NoConnection with params {a=1}.
					showHeader(true);
					String pageSpec = title.substring("CLIENT:".length());
					unloadClientPage();
					loadClientPage(pageSpec);
				}
				
				//Set the title
				else if (title.indexOf("TITLE:") == 0) {
					// "TITLE:NONE" hides the header; any other text shows the header with that
					// text and brings the browser back.
					String titleStr = title.substring("TITLE:".length());
					showHeader(!titleStr.equals("NONE"));
					unloadClientPage ();
					showBrowser();
					setHeaderText(titleStr);
				}
				
				//Get a token and use that to log in
				else if (title.indexOf("TOKEN:") == 0) {
					// Expected form is "TOKEN:<token>;SECRET:<secret>". The token is stored before
					// verification, and the second part, if present, has its first seven
					// characters (the "SECRET:" prefix) dropped.
					String parts[] = StringUtils.split(title, ";");
					String token = parts[0].substring("TOKEN:".length());
					Authentication.getInstance().setToken(token);
					if (parts.length > 1) {
						Authentication.getInstance().setUserAuthTokenSecret(parts[1].substring("SECRET:".length())); 
					}
					showSpinner(i18n.tr("Signing in..."));
					// Runs off the UI thread: it refreshes the computer name from the server
					// settings and verifies the token, then returns to the UI thread to call the
					// page's next() on success or back() on failure.
					final Thread signupThread = new Thread(new SafeRunnable() {
						public void safeRun() {
							try {
								Map result = ServerAPI.getInstance().getSettings();
								try {
									String computerName = NativeHelper.getComputerName();
									if (computerName == null || computerName.equals("") || computerName.matches(RemoteFile.getInvalidCharsRegex(false))){
										computerName = UUID.randomUUID().toString();
									}
									
									AppSettings.setComputerName(APIHelper.getValue(result, "computer_name", computerName));
								}
								catch (Exception e) {}
							} catch (RemoteServerException e) {}
							
							final boolean verified = Authentication.getInstance().verifyAuthentication();
							ZumoUI.asyncExec(new SafeRunnable() {
								public void safeRun() {
									if (verified) {
										Application.getInstance().dispatchEvent(Application.Event.AUTHENTICATED);
										clientNext();
									} else {
										clientBack();
									}
								}
							});
						}
					}, "VerifyToken");
					// Not a daemon, so verification can finish even if only this thread is left
					// running.
					signupThread.setDaemon(false);
					// Starts the thread once the page has loaded and then removes itself. The
					// NEW-state check keeps the thread from being started twice, since
					// Thread.start throws if called again, and completed may run both from this
					// listener and from the direct call below.
					ProgressListener startOnLoad = new ProgressListener() {
						public void changed(final ProgressEvent event) {						
						}

						public void completed(final ProgressEvent event) {
							if (signupThread.getState() == Thread.State.NEW)
								signupThread.start();
							_browser.removeProgressListener(this);
						}				
					};
					_browser.addProgressListener(startOnLoad);
					// WebKitGTK may report the title only after the page has completed loading, and the
					// load may complete while evaluate() waits for its answer: start at once then.
					if ("complete".equals(_browser.evaluate("return document.readyState"))) startOnLoad.completed(null);
				}
				
				//We're done with the wizard
				else if (title.indexOf("DONE") == 0) {
					// Wizard is complete
					unloadClientPage();
					// Switches back to the browser before finish() disposes the shell.
					showBrowser();
					// clear all sessions before a wizard is complete
					Browser.clearSessions();
					
					// remember to run on startup
					AppSettings.setRunOnStartup(true);
					
					finish();
				}
				
				//Ask whether to quit the setup
				else if (title.indexOf("DONTSHOW:") == 0) {
					String text = title.substring("DONTSHOW:".length());
					
					// showMessage returns the button that was pressed; only OK turns off
					// run-on-startup and shuts the application down, while Cancel leaves the
					// wizard open.
					int res = _ui.showMessage(_shell, text, null, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
					if (res == SWT.OK) {
						// don't run on startup
						AppSettings.setRunOnStartup(false);
						// shutdown the application
						Application.getInstance().shutdown();
					}
				}
			}
		});
		
		// Tab and Shift+Tab no longer move focus out of the browser, so tabbing stays inside the
		// page.
		_browser.addTraverseListener(new TraverseListener() {
			public void keyTraversed(final TraverseEvent event) {
				//Get rid of tab order.
				if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					event.doit = false;
					event.detail = SWT.TRAVERSE_NONE;
				}
			}
		});
		
		// After every load, focus is offered to the page's focusFirstField(); the try/catch keeps
		// pages that lack that function from raising a script error.
		_browser.addProgressListener(new ProgressListener() {
			public void changed(final ProgressEvent event) {}
			public void completed(final ProgressEvent event) {
				if (_firstLoad) {
					showBrowser();
				}
				_browser.execute("try { focusFirstField() } catch(e) {}");
			}
		});
		
		// On Windows, toggle the focused checkbox explicitly when space is pressed
		if (Platform.isWindows()) {
			_browser.addKeyListener(new KeyListener() {
					public void keyPressed(final KeyEvent event) {
						if (event.character == ' ') {
							_browser.execute("document.activeElement.checked = !document.activeElement.checked;");
						}
					}
					// Only key presses matter here; releases are ignored.
					public void keyReleased(final KeyEvent event) {}
			});
		}
	}
	

	
	/**
	 * Collects details about this computer and the user into query parameters for the web wizard.
	 */
	protected void loadWizard() {
		Map insight = new HashMap();
		insight.put("computer_name", NativeHelper.getComputerName());
		insight.put("flavor", GeneralConfig.getFlavor());
		insight.put("brand", GeneralConfig.getBrandName());
		insight.put("locale", String.format("%s_%s", i18n.getLocale().getLanguage(), i18n.getLocale().getCountry()));
		
		// The media keys are only sent when AppSettings.isVirgaApp() is false.
		if (!AppSettings.isVirgaApp()) {
			insight.put("itunes_installed", MediaProgram.isInstalled(MediaProgram.Type.iTunes));
			insight.put("has_media", MediaProgram.areAnyMediaInstalled() && MediaProgram.hasAnyMedia());
		}
		// Current time in milliseconds since the epoch.
		insight.put("time", System.currentTimeMillis());
		
		Authentication.getInstance().addUUID(insight);
		
		// The auth token is sent, with subscribe=true, only when the user is already signed in or
		// still needs to subscribe.
		if (Authentication.getInstance().isAuthenticated() || UserSettings.needsToSubscribe()) {
			insight.put("subscribe", true);
			insight.put("token", Authentication.getInstance().getAuthToken());
		}
		
		String url = domain + "/wizard?" + APIHelper.formatParams(insight);	
		_browser.setUrl(url);
		
		// showSpinner also clears _firstLoad, so from here on the browser is revealed by a title
		// command (TITLE:, DONE) rather than by the progress listener.
		showSpinner();
	}
	
	/*
	 * Navigation
	 */
	protected void setComponentVisible(Composite component, boolean visible) {
		_firstLoad = false;
		if (component instanceof Browser) {
			GridData gd = (GridData)component.getLayoutData();
			gd.heightHint = visible ? -1 : 1;
			gd.grabExcessVerticalSpace = visible;
			gd.verticalAlignment = visible ? SWT.FILL : SWT.BEGINNING;
		} else {
			component.setVisible(visible);
			((GridData)component.getLayoutData()).exclude = !visible;
		}
	}
	
	/**
	 * Callers arrange all three areas and then lay out the main area once, so the sizes change
	 * together.
	 */
	protected void showBrowser() {
		setComponentVisible(_clientArea, false);
		setComponentVisible(_spinner, false);
		setComponentVisible(_browser, true);
		_mainArea.layout();	
	}
	
	protected void showSpinner() {
		showSpinner(i18n.tr("Loading..."));
	}
	
	protected void showSpinner(String message) {
		setComponentVisible(_browser, false);
		setComponentVisible(_clientArea, false);
		setComponentVisible(_spinner, true);
		_spinnerLabel.setText(message);
		_mainArea.layout();
		
		// While the spinner is up the header is hidden, and the main area starts at the top of the
		// shell.
		showHeader(false);
	}
	
	/**
	 * The header height is the larger of the logo height and the gradient height; for example, a
	 * 40-pixel logo and a 60-pixel gradient start the main area at y=60. When hidden, both the
	 * offset and the height are 0.
	 */
	protected void showHeader(boolean show) {
		Image hlogo = _ui.getImage(SetupWizardConfig.getHeaderImage());
		Rectangle logoBounds = hlogo.getBounds();		
		
		((FormData)_mainArea.getLayoutData()).top = new FormAttachment(0, show ? Math.max(logoBounds.height, getHeaderHeight()) : 0);
		((FormData)_headerArea.getLayoutData()).height = show ? Math.max(logoBounds.height, getHeaderHeight()) : 0;
		_headerArea.setVisible(show);
		_headerImage.setVisible(show);
		_shell.layout(true, true);
	}
	
	/**
	 * Parses "Name;k=v,k2=v2". A pair without exactly one "=" (such as "a" or "a=b=c") is dropped,
	 * as is anything after a second ";". The name is matched to Page values ignoring case, and an
	 * unknown name loads nothing.
	 */
	protected void loadClientPage(String pageSpec) {
		String[] parts = pageSpec.split(";");
		String pageName = parts[0];
		Map<String, String> params = new HashMap<String, String>();
		
		if (parts.length > 1) {
			String paramStr = parts[1];
			String[] paramPairs = paramStr.split(",");
			for (String paramPair : paramPairs) {
				String[] pair = paramPair.split("=");
			
				if (pair.length == 2) {
					params.put(pair[0], pair[1]);
				}
			}
		}
		for (Page page : Page.values()) {
			if (page.toString().equalsIgnoreCase(pageName)) {
				loadClientPage(page, params);
			}
		}
	}
	
	protected void loadClientPage(Page pageName) {
		loadClientPage(pageName, new HashMap<String, String>());
	}
	
	/**
	 * Switches to the client area even when the page has no native implementation. Otherwise the
	 * page receives its params, then onOpen, then the header text, and its content is built in
	 * _clientArea in that order.
	 */
	protected void loadClientPage(Page pageName, Map<String, String> params) {
		setComponentVisible(_browser, false);
		setComponentVisible(_spinner, false);
		setComponentVisible(_clientArea, true);
		
		_currentSetupPage = _setupPages.get(pageName);
		if (_currentSetupPage != null) {
			_currentSetupPage.loadParams(params);
			_currentSetupPage.onOpen();
			setHeaderText(_currentSetupPage.getHeaderText(), _currentSetupPage.getHelpText());
			_clientPage = _currentSetupPage.getPageContent(_clientArea, SWT.NONE);
		}	
		
		_mainArea.layout(true, true);
		_mainArea.redraw();
	}
	
	/**
	 * Only the content composite is disposed; the SetupPage object stays in _setupPages and can be
	 * loaded again.
	 */
	protected void unloadClientPage() {
		if (_currentSetupPage != null && _clientPage != null && !_clientPage.isDisposed()) {
			_clientPage.dispose();
		}
	}
	
	/**
	 * value must not be null, since toString() is called on it.
	 */
	protected void setParam(String key, Object value) {
		// escape both values so they stay inside the JavaScript string literals
		_browser.execute(String.format("setParam('%s', '%s')", StringEscapeUtils.escapeJavaScript(key), StringEscapeUtils.escapeJavaScript(value.toString())));
	}
	
	/**
	 * next(), back() and help() are functions of the loaded web page; the Java side only asks the
	 * page to run them.
	 */
	protected void clientNext() {
		_browser.execute("next()");
	}
	
	protected void clientBack() {
		_browser.execute("back()");
	}
	
	protected void clientHelp() {
		_browser.execute("help()");
	}
	
	/*
	 * Storage
	 */
	protected Object getData(String key) {
		return _data.get(key);
	}
	
	/**
	 * Storage for the wizard and its pages: setting a key again keeps the latest value, and
	 * getData returns null for an unknown key.
	 */
	protected void setData(String key, Object value) {
		_data.put(key, value);
	}
}
