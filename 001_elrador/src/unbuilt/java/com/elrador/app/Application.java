/*
 * Starts the desktop client in two phases of startup components and then runs the UI main loop.
 * The base phase runs on the calling thread in a fixed order and stops everything if a base
 * component asks for shutdown. The additional phase builds its start and shutdown lists once,
 * under startupLock, registers a JVM shutdown hook that shuts each shutdown component down in list
 * order, and then starts the additional components, by default on a separate non-daemon thread.
 * The AUTHENTICATED event runs the additional phase again. A static CmdState tracks shutdown,
 * moving from NOT_STARTED to IN_PROCESS to DONE.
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
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBServer;
import com.elrador.filesystem.StreamerManager;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.io.ThrottleManager;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.server.MainServer;
import com.elrador.server.ShellExtSocketServer;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.settings.SettingsWizard;
import com.elrador.update.AutoUpdater;
import com.elrador.util.Constants;
import com.elrador.util.FileUtility;
import com.elrador.util.LogUtil;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Application {
    /**
     * The singleton is set before start() runs, so components started from here, such as
     * DriveMounter, can reach it through getInstance() to dispatch events.
     */
    public static void main(String[] args) {
        instance = new Application(args);
        instance.start();
    }

    public static float getVersion() {
        return version;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Arguments are parsed here so that startMode and testOptions are already set when start()
     * hands them to the base components.
     */
    private Application(String[] args) {
        parseStartupArguments(args);
    }

    /**
     * If startComponents returns false, a base component raised a ShutdownRequest; start() then
     * returns without starting additional components or the main loop.
     */
    public void start() {
        baseComponents.add(LogUtil.getInstance());
        baseComponents.add(new SpecialStartupHandler(startMode));
        baseComponents.add(new TestHandler(testOptions));
        baseComponents.add(new SettingsInitializer());
        baseComponents.add(new SilentUpdate());
        baseComponents.add(new NativeHandler());
        // The UI is the last base component, so the components before it start before any UI
        // exists.
        baseComponents.add(ZumoUI.getInstance());

        if (!startComponents(baseComponents)) {
            return;
        }
        // The additional phase is handed to its own thread with fullStartup true, so the
        // start-mode action runs after those components and the main loop below is reached without
        // waiting for them.
        startAdditionalComponents(false, true);

        // init is complete
        log.info("Starting ZumoDrive version: " + getVersion() + ", OS: " + System.getProperty("os.name")
                    + ", OS Version: " + System.getProperty("os.version"));
        ZumoUI.getInstance().mainLoop();
    }

    /**
     * The method lock covers only building and launching the runnable: when asynchronous, it
     * returns as soon as the thread has started.
     */
    public synchronized void startAdditionalComponents(boolean synchronous, final boolean fullStartup) {
        Runnable runnable = new SafeRunnable() {
            public void safeRun() {
                synchronized (startupLock) {
                // The lists are filled only while additionalComponents is empty, which is normally
                // the first call; later calls, such as the one made on AUTHENTICATED, reuse them
                // and call startup() again on each component.
                if (additionalComponents.isEmpty()) {
                    Application.this.additionalComponents.add(AutoUpdater.getForPlatform());
                    Application.this.additionalComponents.add(DBServer.getInstance());
                    Application.this.additionalComponents.add(new CacheDirMover());
                    Application.this.additionalComponents.add(DriveMounter.getInstance());
                    Application.this.additionalComponents.add(MainServer.getInstance());
                    Application.this.additionalComponents.add(ThirdParty.getInstance());
                    Application.this.additionalComponents.add(new AuthenticatedStartup());
                    // The wizard is obtained on the UI thread through syncExec, so this worker
                    // thread waits until the UI thread has added it; it is placed after
                    // AuthenticatedStartup.
                    if (UISettings.getShowWizardOnStartup() && SettingsWizard.shouldShow()) {
                        ZumoUI.syncExec(new SafeRunnable() {
                            public void safeRun() {
                                Application.this.additionalComponents.add(SettingsWizard.getWizard());
                            }
                        });
                    }

                    if (AppSettings.isFolderLinkingEnabled()) {
                        additionalComponents.add(FolderWatcher.getWatcher());
                    }
                    additionalComponents.add(PushHandler.getHandler());
                    additionalComponents.add(ShellExtSocketServer.getServer());
                    additionalComponents.add(SyncManager.getInstance());
                    additionalComponents.add(Authentication.getInstance());
                    // Shutdown order is set separately from start order: the drive is unmounted
                    // first, and the database is stopped before the UI and network servers.
                    shutdownComponents.add(DriveMounter.getInstance());
                    shutdownComponents.add(DBServer.getInstance());
                    if (AppSettings.isFolderLinkingEnabled()) {
                        shutdownComponents.add(FolderWatcher.getWatcher());
                    }
                    shutdownComponents.add(PushHandler.getHandler());
                    shutdownComponents.add(ShellExtSocketServer.getServer());
                    // This adds a new NativeHandler instance, not the one started in the base
                    // phase.
                    shutdownComponents.add(new NativeHandler());
                    shutdownComponents.add(StreamerManager.getInstance());
                    shutdownComponents.add(ZumoUI.getInstance());
                    shutdownComponents.add(SyncManager.getInstance());
                    shutdownComponents.add(MainServer.getInstance());
                    shutdownComponents.add(ThrottleManager.getInstance());

                    // The hook runs whenever the JVM exits, including the System.exit issued by
                    // shutdown().
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        public void run() {
                            if (AppSettings.isFolderLinkingEnabled()) {
                                FolderWatcher.getWatcher().refreshAll();
                            }
                            // Setting IN_PROCESS here makes isShuttingDown() true while the hook
                            // runs, even when the exit did not come through shutdown().
                            Application.shutdown = Constants.CmdState.IN_PROCESS;
                            Object printFile = null;
                            PrintStream ps;
                            // The report goes to shutdown.log in the config directory; if that
                            // file can't be opened (PrintStream(File) throws
                            // FileNotFoundException), it goes to System.err instead.
                            try {
                                File logFile = new File(AppSettings.getConfigDirectory(), "shutdown.log");
                                ps = new PrintStream(logFile);
                            } catch (IOException e) {
                                ps = System.err;
                            }

                            // Only ComponentException is caught, so one component's failure is
                            // written with its stack trace and the rest still run; any other
                            // exception ends the loop.
                            for (ShutdownComponent component : Application.this.shutdownComponents) {
                                try {
                                    component.shutdown();
                                    ps.println("Finished shutting down component " + component.getClass().toString());
                                    ps.flush();
                                } catch (ComponentException e) {
                                    ps.println("Error shutting down component " + component.getClass().toString());
                                    ps.println(e.getMessage());
                                    StackTraceElement[] stackTrace = e.getStackTrace();
                                    for (StackTraceElement el : stackTrace) {
                                        ps.println(el.toString());
                                    }
                                    ps.flush();
                                }
                            }

                            // DONE is set only after the loop has finished, so isShutdown() stays
                            // false until then.
                            Application.shutdown = Constants.CmdState.DONE;
                            ps.println("Finished shutting down ZumoDrive.");

                            ps.close();
                            Application.log.info("Successfully shut down ZumoDrive");
                        }
                    });
                }
                }
                // This runs outside startupLock; startComponents iterates over a copy, so
                // components removed meanwhile still get started in this pass.
                Application.this.startComponents(additionalComponents);

                // fullStartup is true only from start(): FROM_DESKTOP opens the wizard or the
                // drive through open(), OPEN_DRIVE reveals the drive directly, and NORMAL and
                // UNINSTALL do nothing here.
                if (fullStartup) {
                    switch (startMode) {
                        case FROM_DESKTOP:
                            open();
                            break;
                        case OPEN_DRIVE:
                            FileUtility.revealDrive();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // A synchronous call runs the phase on the caller's thread. Otherwise a non-daemon thread
        // keeps the JVM alive until the phase ends.
        if (synchronous) {
            runnable.run();
        } else {
            Thread thread = new Thread(runnable);
            thread.setDaemon(false);
            thread.start();
        }
    }

    /**
     * The state is checked and set under a lock, so only the first call proceeds and any later
     * call returns. System.exit is called from a new thread, so the caller returns instead of
     * blocking inside exit while the shutdown hook runs.
     */
    public void shutdown() {
        synchronized (shutdown) {
            if (shutdown != Constants.CmdState.NOT_STARTED) {
                return;
            }
            shutdown = Constants.CmdState.IN_PROCESS;
        }

        new Thread() {
            public void run() {
                System.exit(0);
            }
        }.start();
    }

    /**
     * True only once the shutdown hook has finished its loop.
     */
    public boolean isShutdown() {
        return shutdown == Constants.CmdState.DONE;
    }

    public boolean isShuttingDown() {
        return shutdown == Constants.CmdState.DONE || shutdown == Constants.CmdState.IN_PROCESS;
    }

    /**
     * The native restart is requested first and the normal exit path follows, so the shutdown hook
     * still runs.
     */
    public void restart() {
        NativeHelper.restartApplication();
        shutdown();
    }

    /**
     * An unauthenticated user gets the wizard, shown asynchronously on the UI thread; an
     * authenticated user gets the drive revealed.
     */
    public void open() {
        if (!Authentication.getInstance().isAuthenticated()) {
            ZumoUI.asyncExec(new SafeRunnable() {
                public void safeRun() {
                    SettingsWizard.getWizard().show();
                }
            });
        } else {
            FileUtility.revealDrive();
        }
    }

    /**
     * Locking the list matches the lock startComponents takes while copying it, so a removal can't
     * interleave with that copy.
     */
    public void removeStartupComponent(StartupComponent component) {
        synchronized (additionalComponents) {
            additionalComponents.remove(component);
        }
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Each listener is called inside its own try, so one failing listener is logged and the rest
     * are still notified; the built-in handling below runs after all of them.
     */
    public void dispatchEvent(Application.Event event) {
        for (EventListener listener : eventListeners) {
            try {
                listener.onApplicationEvent(event);
            } catch (Exception e) {
                log.error("Failed to send event to: " + listener, e);
            }
        }

        switch (event) {
            case AUTHENTICATED:
                // Runs the additional phase again on a new thread with fullStartup false, so
                // components that returned early while logged out, such as DriveMounter, can now
                // start, and no start-mode action is taken.
                Application.this.startAdditionalComponents(false, false);
                break;
            case WIZARD_COMPLETED:
                // With another desktop, a notice is shown only on the first sync; otherwise a
                // tray-icon tip is shown, with macOS getting the status-menu wording.
                if (MiscSettings.hasOtherDesktop()) {
                    if (SyncInfo.getInstance().firstSync()) {
                        String bodyText = i18n.tr("Please wait while we retrieve your file structure, this may take a few minutes.");
                        NotificationManager.notifyUser(i18n.tr("Preparing your files"), bodyText, new OpenZDriveCallback());
                    }
                } else {
                    String bodyText = i18n.tr("You can right click this icon to start {0}, change settings, or check the transfer status of your files.",
                                                 GeneralConfig.getBrandName());
                    if (Platform.isMacOS()) {
                        bodyText = i18n.tr("You can click the status menu icon to open {0}, change settings, or check the transfer status of your files.",
                                                 GeneralConfig.getBrandName());
                    }
                    NotificationManager.notifyUser(i18n.tr("{0} Tray Icon", GeneralConfig.getBrandName()), bodyText, new OpenZDriveCallback());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the components in order. A ShutdownRequest calls shutdown(), and a ComponentException
     * is logged and skipped; later components in the snapshot are still started, except after a
     * ShutdownRequest from a base component.
     */
    private boolean startComponents(List<StartupComponent> toStart) {
        Object printFile = null;

        // Copying under the list lock lets components run their startup without holding the lock,
        // so removeStartupComponent can be called during startup.
        List<StartupComponent> copy;
        synchronized (toStart) {
            copy = new ArrayList<StartupComponent>(toStart);
        }

        for (StartupComponent component : copy) {
            try {
                component.startup();
            } catch (ShutdownRequest e) {
                log.info("Shutdown requested by " + component);
                Application.this.shutdown();
                // A ShutdownRequest from an additional component still calls shutdown() but does
                // not stop the loop.
                if (toStart == baseComponents) {
                    return false;
                }
            } catch (ComponentException e) {
                log.error("Component exception", e);
            }
        }
        return true;
    }

    /**
     * Flags are matched exactly, unknown ones are ignored, and for the mode flags the last one
     * wins. "/debug" takes the next argument as host only if it doesn't start with "/":
     * ["/debug","h","/desktop"] gives host "h" and FROM_DESKTOP, while ["/debug","/desktop"] gives
     * a null host. "/u" and "/p" consume a value only when one follows; a trailing "/u" is
     * ignored.
     */
    private void parseStartupArguments(String[] args) {
        for (int ii = 0; ii < args.length; ii++) {
            if (args[ii].equals("/debug")) {
                String debugHost = null;
                if (ii + 1 < args.length && !args[ii + 1].startsWith("/")) {
                    debugHost = args[++ii];
                }
                AppSettings.setDebugHost(debugHost);
                AppSettings.setActualComputerName("Elrador");
            } else if (args[ii].equals("/desktop")) {
                startMode = StartMode.FROM_DESKTOP;
            } else if (args[ii].equals("/opendrive")) {
                startMode = StartMode.OPEN_DRIVE;
            } else if (args[ii].equals("/uninstall")) {
                startMode = StartMode.UNINSTALL;
            } else if (args[ii].equals("/u") && ii + 1 < args.length) {
                testOptions.setUsername(args[++ii]);
            } else if (args[ii].equals("/p") && ii + 1 < args.length) {
                testOptions.setPassword(args[++ii]);
            } else if (args[ii].equals("/noreset")) {
                testOptions.setShouldReset(false);
            }
        }
    }

    private static Application instance;
    /**
     * Reported by getVersion() and written to the log at startup.
     */
    private static float version = 0.983F;
    private StartMode startMode = StartMode.NORMAL;
    private TestOptions testOptions = new TestOptions();
    protected static I18n i18n = I18nFactory.getI18n(Application.class, "com.elrador.i18n.Messages");
    protected static Log log = LogFactory.getLog(Application.class);

    private List<StartupComponent> baseComponents = new ArrayList<StartupComponent>();
    private List<StartupComponent> additionalComponents = new ArrayList<StartupComponent>();
    private List<ShutdownComponent> shutdownComponents = new ArrayList<ShutdownComponent>();
    private List<EventListener> eventListeners = new ArrayList<EventListener>();
    /**
     * Guards building the additional and shutdown lists, so a concurrent second run can't add
     * components or the hook twice.
     */
    private final Object startupLock = new Object();

    /**
     * Static and shared by every thread, including the shutdown hook.
     */
    protected static Constants.CmdState shutdown = Constants.CmdState.NOT_STARTED;

    public enum Event {
        START_COMPLETE,
        DRIVE_MOUNTED,
        DRIVE_UNMOUNTED,
        AUTHENTICATED,
        DEAUTHENTICATED,
        WIZARD_COMPLETED,
        CONNECTED,
        DISCONNECTED
    }

    public enum StartMode {
        NORMAL,
        UNINSTALL,
        FROM_DESKTOP,
        OPEN_DRIVE
    }

    /**
     * Credentials and the reset flag handed to TestHandler; reset defaults to true and only
     * "/noreset" turns it off.
     */
    public class TestOptions {
        private String username;
        private String password;
        private boolean shouldReset;

        public TestOptions() {
            setShouldReset(true);
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean shouldReset() {
            return shouldReset;
        }

        public void setShouldReset(boolean shouldReset) {
            this.shouldReset = shouldReset;
        }
    }
}
