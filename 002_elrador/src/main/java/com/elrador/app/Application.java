/*
 * Boots the desktop client and coordinates its lifetime. main builds the single instance, which
 * loads the language and parses the arguments. start then runs a fixed list of base components in
 * order, forks a thread for the additional components and enters the UI main loop. The additional
 * components start again each time AUTHENTICATED is dispatched, and dispatchEvent passes events to
 * registered listeners before acting on a few itself. shutdown can come from a TERM signal or a
 * component's ShutdownRequest; it runs registered runnables, then the shutdown components in list
 * order, and halts the JVM, with a static CmdState letting only the first call do the work.
 */
package com.elrador.app;

import com.elrador.app.component.AuthenticatedStartup;
import com.elrador.app.component.CacheDirMover;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.NativeHandler;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.app.component.SilentUpdate;
import com.elrador.app.component.SpecialStartupHandler;
import com.elrador.app.component.StartupComponent;
import com.elrador.app.component.TestHandler;
import com.elrador.app.component.ThirdParty;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBServer;
import com.elrador.filesystem.StreamerManager;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.io.ThrottleManager;
import com.elrador.local.server.LocalServer;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.server.MainServer;
import com.elrador.server.ShellExtIconOverlayServer;
import com.elrador.server.ShellExtSocketServer;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.update.AutoUpdater;
import com.elrador.util.Constants;
import com.elrador.util.FileUtility;
import com.elrador.util.LogUtil;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Application
{
	/**
	 * Period in milliseconds of the sleep detector (5000 ms); a gap of ten periods, 50000 ms,
	 * between two runs counts as waking from sleep.
	 */
	private static final long SLEEP_DETECTOR_FREQUENCY = 1000l * 5;
	
    /**
     * Set by the last of /desktop, /opendrive or /uninstall among the arguments, NORMAL when none
     * is given; the mode is handed to SpecialStartupHandler, and FROM_DESKTOP and OPEN_DRIVE act
     * after the first start of the additional components.
     */
    public enum StartMode
    {
        NORMAL,
        UNINSTALL,
        FROM_DESKTOP,
        OPEN_DRIVE,
    }
	
	/**
	 * Passed to every registered EventListener by dispatchEvent; AUTHENTICATED and
	 * WIZARD_COMPLETED also trigger work inside dispatchEvent itself.
	 */
	public enum Event
	{
		START_COMPLETE,
		DRIVE_MOUNTED,
		DRIVE_UNMOUNTED,
		AUTHENTICATED,
		DEAUTHENTICATED,
		WIZARD_COMPLETED,
		CONNECTED,
		DISCONNECTED,
		PUSH_SERVER_CONNECTED,
		PUSH_SERVER_DISCONNECTED,
		FOLDER_LINKED,
		FOLDER_UNLINKED,
		WAKE_FROM_SLEEP,
		METADATA_INDEX_STARTED,
		METADATA_INDEX_COMPLETED,
		TRANSCODING_STARTED,
		TRANSCODING_COMPLETED,
	}
	
    /**
     * Credentials and reset flag gathered from /u, /p and /noreset and handed to TestHandler, the
     * first base component to start.
     */
    public class TestOptions
    {
        private String username;

        private String password;

        private boolean shouldReset;

        /**
         * Reset stays on unless /noreset is passed.
         */
        public TestOptions()
        {
            setShouldReset(true);
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public boolean shouldReset()
        {
            return shouldReset;
        }

        public void setShouldReset(boolean shouldReset)
        {
            this.shouldReset = shouldReset;
        }
    }

    /**
     * Main entry point for the application. This method is called when the JVM
     * starts up.
     */
    public static void main(String args[]) 
    {
        // The instance is stored before start, so components reached during startup, such as
        // DriveMounter, can reach it through getInstance.
        instance = new Application(args);
        instance.start();
    }

    public static float getVersion()
    {
        return version;
    }

    public static String getVersionString()
    {
        return getVersionString(version);
    }

    /**
     * Builds a dotted version from a float: the digits before the point as they are, up to two
     * digits after it each prefixed by a dot with a 0 in the second one dropped, and the rest as a
     * revision after r. For example 1.22 gives "1.2.2", 1.2 gives "1.2" and 1.201 gives "1.2r1".
     */
    public static String getVersionString(float version)
    {
        String v = Float.toString(version);
        String ret = "";
        int digitCount = 0;
        for(int i=0; i<v.length(); i++)
        {
            char c = v.charAt(i);
            
            if (c == '.')
            {
                // The point itself raises digitCount to 1, so case 1 handles the first digit after
                // it and case 2 the second.
                digitCount++;
            }
            else
            {
                switch (digitCount) {
                    case 0:
                        // 1 digit should always exist
                        ret += c;
                        break;
                        
                    case 1:
                    case 2:
                        // A zero in the third position is dropped
                        if (digitCount == 2 && c == '0')
                        {
                            // do nothing
                        }
                        else
                        {
                            ret += ".";
                            ret += c;
                        }
                        
                        // Moving past 2 sends any further digit to the revision branch, which
                        // returns at once.
                        digitCount++;
                        break;
                        
                    default:
                        // Everything after is appended as a revision
                        return ret + "r" + v.substring(i);
                }
            }
        }
        
        return ret;
    }
    
    public static Application getInstance()
    {
        return instance;
    }
    
    /**
     * Loaded by setLanguage during construction; dispatchEvent uses it for notification texts.
     */
    protected static I18n i18n;

    protected static Log log = LogFactory.getLog(Application.class);

    private StartMode startMode;

    private TestOptions testOptions;

    /**
     * Started in order by start on the main thread; a ShutdownRequest from any of them ends the
     * start before the UI loop.
     */
    private List<StartupComponent> baseComponents;

    /**
     * Filled only on the first run of startAdditionalComponents and started again in full on later
     * runs; synchronized because runs happen on forked threads while removeStartupComponent may
     * change it.
     */
    private List<StartupComponent> additionalComponents;

    /**
     * Filled together with the additional components and stopped in list order by shutdown.
     */
    private List<ShutdownComponent> shutdownComponents;

    private List<Runnable> shutdownRunnables;

    /**
     * A set, so adding the same listener twice registers it once.
     */
    private Set<EventListener> eventListeners;

    private static Application instance;

    private static float version = (float) 1.22;

    /**
     * NOT_STARTED until the first shutdown call, IN_PROCESS while it runs, DONE just before the
     * halt; isShutdown and isShuttingDown read it.
     */
    protected static Constants.CmdState shutdown = Constants.CmdState.NOT_STARTED;
    
    private Application(String[] args)
    {
        // The language is set first, so the message bundle matches the saved UI language before
        // any component runs.
        setLanguage();
        startMode = StartMode.NORMAL;
        testOptions = new TestOptions();
        baseComponents = new ArrayList<StartupComponent>();
        additionalComponents = Collections.synchronizedList(new ArrayList<StartupComponent>());
        shutdownComponents = Collections.synchronizedList(new ArrayList<ShutdownComponent>());
        shutdownRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
        eventListeners = Collections.synchronizedSet(new HashSet<EventListener>());
        // Arguments are parsed last, after the defaults above, so flags override NORMAL mode and
        // the default reset flag.
        parseStartupArguments(args);
    }

    public void start()
    {
        /*
         * Set up a SIGTERM handler so we can shutdown properly
         * e.g. kill -15 <pid> from command line
         */ 
        Signal.handle(new Signal("TERM"), new SignalHandler(){
            public void handle(Signal signal) 
            {
                log.info("Received TERM signal");
                shutdown();
                
            }});
        
        ZumoKeystore.deleteKeystore();

        // TestHandler starts first with the parsed options, and ZumoUI comes last, before the
        // additional components' thread is forked and before mainLoop.
        baseComponents.add(new TestHandler(testOptions));
        baseComponents.add(LogUtil.getInstance());
        baseComponents.add(new SpecialStartupHandler(startMode));
        baseComponents.add(new SettingsInitializer());
        baseComponents.add(new SilentUpdate());
        baseComponents.add(new NativeHandler());
        baseComponents.add(ZumoUI.getInstance());
        
        // Start base components; a shutdown request from one of them ends the start here
        if (!startComponents(baseComponents))
            return;
        // Forks a non-daemon thread and returns at once, so the additional components start while
        // the UI loop runs; performStartup lets the start mode act after them.
        startAdditionalComponents(false, true);
		
		log.info("Starting " + GeneralConfig.getApp() + " version: " + getVersionString() + ", OS: " + System.getProperty("os.name") + ", OS Version: " + System.getProperty("os.version"));
        
		/* Runnable to detect when we have woken from sleep. */
		RunnableManager.getInstance().registerRunnable(new SafeRunnable() 
		{
			// -1 marks that no run has happened yet, so the first run never dispatches.
			private long last = -1l; 
			
			public void safeRun() 
			{
				synchronized(this) 
				{
					long now = System.currentTimeMillis();
					try 
					{
						if (last > 0 
								&& now - last > SLEEP_DETECTOR_FREQUENCY * 10) 
						{
							dispatchEvent(Event.WAKE_FROM_SLEEP);
						}
					}
					finally 
					{
						// Set in finally so a failing dispatch still moves the baseline and the
						// same gap does not fire again on the next run.
						last = now;
					}
				}
			}
		}, SLEEP_DETECTOR_FREQUENCY);
		
        ZumoUI.getInstance().mainLoop();
        // The loop ends once ZumoUI has shut down, while shutdown() may still be stopping the later
        // components on another thread (a signal handler's thread is a daemon); it ends in halt, so
        // main must not return and let the JVM exit first.
        while (isShuttingDown())
        {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
    }

    /**
     * The work runs on the caller's thread when runNow is true, otherwise on a new non-daemon
     * thread that keeps the JVM alive until it finishes. The component lists are built only while
     * additionalComponents is empty, so every later call starts the same list again;
     * performStartup applies the start mode afterwards.
     */
    public synchronized void startAdditionalComponents(boolean runNow, final boolean performStartup)
    {
        Runnable runnable = new SafeRunnable()
        {
            public void safeRun()
            {
                if (additionalComponents.isEmpty())
                {
                    additionalComponents.add(AutoUpdater.getForPlatform());
                    additionalComponents.add(DBServer.getInstance());
                    additionalComponents.add(new CacheDirMover());
                    if (!AppSettings.isVirgaApp()) {
                    	additionalComponents.add(DriveMounter.getInstance());
                    }
                    additionalComponents.add(MainServer.getInstance());
                    additionalComponents.add(ThirdParty.getInstance());
                    additionalComponents.add(new AuthenticatedStartup());
                    // The wizard is added, through ZumoUI.syncExec, only when both the setting and
                    // SetupWizard.shouldShow are true.
                    if(UISettings.getShowWizardOnStartup() && SetupWizard.shouldShow())
                    {
                        ZumoUI.syncExec(new SafeRunnable()
	                    {
	                        public void safeRun() {
	                            additionalComponents.add(SetupWizard.getWizard());
	                        }
	                    });
                    }
                    if (AppSettings.isFolderLinkingEnabled() || AppSettings.getLocalServerEnabled()) {
                        additionalComponents.add(FolderWatcher.getWatcher());
                    }
                    additionalComponents.add(PushHandler.getHandler());
                    additionalComponents.add(Authentication.getInstance());
                    additionalComponents.add(SyncManager.getInstance());
                    if (!AppSettings.isVirgaApp()) {
                        additionalComponents.add(ShellExtSocketServer.getServer());
                        additionalComponents.add(ShellExtIconOverlayServer.getServer());
                        additionalComponents.add(ThrottleManager.getInstance());
                    }
                    // Outside virga the setting is turned on when a media folder is added, and the
                    // server the user turned on starts again at every start.
                    if (AppSettings.getLocalServerEnabled()) {
                        additionalComponents.add(LocalServer.getInstance());
                    }
                    
                    // Stop order differs from start order: DriveMounter stops before DBServer, and
                    // shutdown arms a 30 second forced halt once DBServer is down.
                    if (!AppSettings.isVirgaApp()) {
                        shutdownComponents.add(DriveMounter.getInstance());
                    }
                    shutdownComponents.add(DBServer.getInstance());
                    if (AppSettings.isFolderLinkingEnabled() || AppSettings.getLocalServerEnabled()) {
                        shutdownComponents.add(FolderWatcher.getWatcher());
                    }
                    shutdownComponents.add(PushHandler.getHandler());
                    shutdownComponents.add(SyncManager.getInstance());
                    if (!AppSettings.isVirgaApp()) {
                    	shutdownComponents.add(ThrottleManager.getInstance());
                    	shutdownComponents.add(ShellExtSocketServer.getServer());
                    	shutdownComponents.add(ShellExtIconOverlayServer.getServer());
                    }
                    shutdownComponents.add(new NativeHandler());
                    shutdownComponents.add(StreamerManager.getInstance());
                    shutdownComponents.add(ZumoUI.getInstance());
                    shutdownComponents.add(MainServer.getInstance());
                    // Outside virga the server is started at run time (AppSettings.setLocalServerEnabled
                    // when a media folder is added), so it is always stopped, and deregistered, on exit.
                    if (AppSettings.getLocalServerEnabled() || !AppSettings.isVirgaApp()) {
                        shutdownComponents.add(LocalServer.getInstance());
                    }
                    // The shell-extension servers are null when none of their ports is free
                    additionalComponents.removeAll(Collections.singleton(null));
                    shutdownComponents.removeAll(Collections.singleton(null));
                }
                
                // A ShutdownRequest from these components calls shutdown, which halts the JVM.
                startComponents(additionalComponents);
                if(performStartup)
                {
                    // NORMAL and UNINSTALL take no action here.
                    switch(startMode) {
                    case FROM_DESKTOP:
                        open();
                        break;
                    case OPEN_DRIVE:
                        FileUtility.revealDrive();
                        break;
                    }
                }
            }
        };
        
        if(runNow)
        {
            runnable.run();
        }
        else
        {
            Thread forkThread = new Thread(runnable);
            forkThread.setDaemon(false);
            forkThread.start();
        }
    }
    
    /**
     * Registered runnables run in order at the start of shutdown, before any component stops, and
     * anything they throw is ignored.
     */
    public void addShutdownRunnable(Runnable shutdownRunnable) 
    {
        shutdownRunnables.add(shutdownRunnable);
    }
    
    /**
     * The guard lets only the first caller through; a second TERM signal or ShutdownRequest
     * returns at once while the first is still running.
     */
    public void shutdown()
    {
        synchronized (shutdown) 
        {
            if (shutdown != Constants.CmdState.NOT_STARTED)
                return;
        
            shutdown = Constants.CmdState.IN_PROCESS;
        }

        // The watcher is refreshed before any component stops; a failure is logged and shutdown
        // goes on.
        if (AppSettings.isFolderLinkingEnabled() || AppSettings.getLocalServerEnabled()) {
            try {
                FolderWatcher.getWatcher().refreshAll();
            }
            catch (Exception e) {
                log.error("Error while refreshing icons on shutdown.", e);
            }
        }
        log.info("Shutting down " + GeneralConfig.getBrandName());

        shutdown = Constants.CmdState.IN_PROCESS;
        
        // Copies are iterated so runnables or components added from other threads do not disturb
        // the loop.
        for(Runnable runnable : new ArrayList<Runnable>(shutdownRunnables)) {
            try {
                runnable.run();
            }
            catch (Throwable t) {
                // nop
            }
        }
        
        for(ShutdownComponent component : new ArrayList<ShutdownComponent>(shutdownComponents))
        {
            try
            {
                component.shutdown();
                // After DBServer is down a forced halt is armed, so a later component that hangs
                // cannot keep the process alive for more than 30 seconds.
                if(component.getClass().equals(DBServer.class))
                {
                    log.info("DB Successfully shut down");
                    forceTermination();
                }
            }
            catch (ComponentException e)
            {
                log.error("Error shutting down component ", e);
            }
            catch (Exception e)
            {
                log.error("Unexpected error shutting down component ", e);
            }
        }
        
        shutdown = Constants.CmdState.DONE;
        
        log.info("Successfully shut down " + GeneralConfig.getBrandName());
        
        // halt skips JVM shutdown hooks and ends the process at once, which also ends the wait
        // loop at the end of start.
        Runtime.getRuntime().halt(0);
    }
    
    /**
     * Starts a thread that sleeps 30 seconds, logs the stack of every live thread and halts; if
     * shutdown reaches its own halt first, the process ends before this fires.
     */
    private void forceTermination()
    {
    	Thread terminate = new Thread()
    	{    		
    		public void run()
    		{
    			try {Thread.sleep(1000l * 30);}
    			catch(Exception e) {}
    			log.warn("Forcefully shut down " + GeneralConfig.getBrandName());
    			for(Map.Entry<Thread, StackTraceElement[]> p : Thread.getAllStackTraces().entrySet())
    			{
    				log.info(p.getKey().getName() + " Stacktrace:\n\tat " + StringUtils.join(p.getValue(), "\n\tat "));
    			}
    			Runtime.getRuntime().halt(0);
    		}
    	};
    	
    	terminate.start();
    }

    public boolean isShutdown()
    {
        return (shutdown == Constants.CmdState.DONE);
    }
    
    /**
     * True from the first shutdown call on, including after it completes; start keeps main alive
     * while this holds.
     */
    public boolean isShuttingDown()
    {
        return (shutdown == Constants.CmdState.DONE || shutdown == Constants.CmdState.IN_PROCESS);
    }

    public void restart()
    {
        NativeHelper.restartApplication();
    }
    
    /**
     * Shows the setup wizard when not authenticated; otherwise opens the console's Manage page
     * when isVirgaApp is true, or reveals the drive. UI work is queued through ZumoUI.asyncExec.
     */
    public void open()
    {
        if (!Authentication.getInstance().isAuthenticated())
        {
            ZumoUI.asyncExec(new SafeRunnable()
            {
                public void safeRun()
                {
                    SetupWizard.getWizard().show();
                }
            });
        }
        else
        {
        	if (AppSettings.isVirgaApp()) {
        		ZumoUI.asyncExec(new SafeRunnable() {
        			@Override
        			public void safeRun() {
        				ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Manage);
        			}
        		});
        	} else {
                FileUtility.revealDrive();
        	}
        }
    }

    /**
     * Removing it here makes later runs of startAdditionalComponents skip it; the list lock is the
     * one startComponents holds while copying.
     */
    public void removeStartupComponent(StartupComponent component)
    {
        synchronized(additionalComponents)
        {
            additionalComponents.remove(component);
        }
    }
    
    public void addEventListener(EventListener eventListener) 
    {
        eventListeners.add(eventListener);
    }
    
    public void removeEventListener(EventListener eventListener) 
    {
        eventListeners.remove(eventListener);
    }
    
    /**
     * Listeners run on the caller's thread over a snapshot, and a failing listener is logged while
     * the rest still run; the event's own handling follows.
     */
    public void dispatchEvent(Event status) 
    {
        for(EventListener listener : new ArrayList<EventListener>(eventListeners))
        {
            try 
            {
                listener.onApplicationEvent(status);
            }
            catch (Exception e)
            {
                log.error("Failed to send event to: " + listener, e);
            }
        }
        
        switch(status)
        {
        case AUTHENTICATED:
            // Starts every additional component again on a new thread, without applying the start
            // mode.
            startAdditionalComponents(false, false);
            break;
            
        // Outside isVirgaApp, a user with another desktop is told to wait during the first sync,
        // while others get a hint about the tray icon, or the status menu icon on macOS.
        case WIZARD_COMPLETED:
            if (!AppSettings.isVirgaApp()) {
                if(MiscSettings.hasOtherDesktop())
                {
                    if(SyncInfo.getInstance().firstSync())
                    {
                        String mesg = i18n.tr("Please wait while we retrieve your file structure, this may take a few minutes.");
                        NotificationManager.notifyUser(i18n.tr("Preparing your files"), mesg, new OpenZDriveCallback());
                    }
                }
                else
                {
                    String mesg = i18n.tr("You can right click this icon to start {0}, change settings, or check the transfer status of your files.", 
                            GeneralConfig.getBrandName());
                    if (Platform.isMacOS()) {
                    	mesg = i18n.tr("You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.", 
                                GeneralConfig.getBrandName());
                    }
                    NotificationManager.notifyUser(i18n.tr("{0} Tray Icon", GeneralConfig.getBrandName()), mesg, new OpenZDriveCallback());
                }
            }
            break;
        }
    }
    
    /**
     * Starts each component in list order. A ComponentException is logged and the next component
     * still starts. Returns false when a base component requested a shutdown.
     */
    private boolean startComponents(List<StartupComponent> myComponents)
    {
        // Holds the component being started so a ShutdownRequest can name it in the log.
        StartupComponent currentModule = null;
        List<StartupComponent> startComponents;
        // The copy is taken under the list's lock, as iterating a synchronized list requires.
        synchronized(myComponents)
        {
            startComponents = new ArrayList<StartupComponent>(myComponents);
        }
        
        for(StartupComponent component : startComponents)
        {
            try
            {
                currentModule = component;
                component.startup();
            }
            catch (ShutdownRequest e)
            {
                log.info("Shutdown requested by " + currentModule + "with message: " + e.getMessage());
                // The identity check tells the base list apart; returning false skips the
                // remaining base components and makes start return before the UI loop.
                if(myComponents == baseComponents)
                {
                    return false;
                }
                else
                {
                    // The first shutdown call halts the JVM; if a shutdown is already in progress
                    // the call returns and the loop goes on with the next component.
                    shutdown();
                }
            }
            catch (ComponentException e)
            { 
                log.error("Component exception", e); 
            }
        }
        return true;
    }

    
    /**
     * Applies the saved UI language and loads the message bundle.
     */
    private void setLanguage()
    {
        // A null setting keeps the system's default locale.
        if(UISettings.getLanguage() != null)
        {
            Locale.setDefault(new Locale(UISettings.getLanguage()));
        }
        i18n = I18nFactory.getI18n(Application.class, "com.elrador.i18n.Messages");
    }
    
    /**
     * Loops through startup args and populates this.testOptions
     */
    private void parseStartupArguments(String args[]) 
    {
        // Unknown arguments are ignored, as are /u and /p when no value follows them.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("/debug"))
            {
                String debugHost = null;
                // The next argument counts as the host only if it does not start with /; e.g.
                // /debug /desktop sets a null host and still reads /desktop as the mode.
                if (i + 1 < args.length && !args[i + 1].startsWith("/"))
                    debugHost = args[++i];
                
                AppSettings.setDebugHost(debugHost);
            }
            else if (args[i].equals("/debugger"))
            {
                AppSettings.setRunningDebugger(true);
            }
            else if (args[i].equals("/desktop"))
            {
                startMode = StartMode.FROM_DESKTOP;
            }
            else if (args[i].equals("/opendrive"))
            {
                startMode = StartMode.OPEN_DRIVE;
            }
            else if (args[i].equals("/uninstall"))
            {
                startMode = StartMode.UNINSTALL;
            }
            else if (args[i].equals("/u") && i+1 < args.length)
            {
                testOptions.setUsername(args[++i]);
            }
            else if (args[i].equals("/p") && i+1 < args.length)
            {
                testOptions.setPassword(args[++i]);
            }
            else if (args[i].equals("/noreset"))
            {
                testOptions.setShouldReset(false);
            }
        }
    }

}
