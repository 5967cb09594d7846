/*
 * Sends user-facing messages either to native notifications through NativeHelper or to an SWT
 * information dialog that has a don't-bother option. The notifyUser overloads all lead to the
 * three-argument form, which catches any exception from NativeHelper and prints it, so callers
 * never see a failure. infoDialogOrNotify chooses the dialog or the notification from the user's
 * setting for that notification type.
 */
package com.elrador.notification;

import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.ui.DialogWithDontBother;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class NotificationManager {
    public enum NotificationLevel {
        NONE,
        NOTIFY,
        ERROR
    };

    protected static I18n i18n = I18nFactory.getI18n(NotificationManager.class, "com.elrador.i18n.Messages");

    static {
        // otherwise the xgettext tool won't find these strings
        i18n.tr("Import new iTunes content"); // Notification
        // title
        i18n.tr("You have new songs and playlists ready to be imported into iTunes.");
        i18n.tr("You have new songs ready to be imported into iTunes.");
        i18n.tr("You have new playlists ready to be imported into iTunes.");
    }

    /**
     * Exceptions are printed and swallowed, so a failed native notification is silent to the
     * caller.
     */
    public static void notifyUser(String title, String content, NotificationCallback callback) {
        try {
            NativeHelper.notify(title, content, callback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void notifyUser(String title, String content) {
        notifyUser(title, content, new NullCallback());
    }

    public static void notifyUser(final String content) {
        // The brand name fills the {0} placeholder, giving a title such as "<brand> Notification".
        notifyUser(i18n.tr("{0} Notification", GeneralConfig.getBrandName()), content, new NullCallback());
    }

    /**
     * Tells the user that the network keeps failing.
     */
    public static void notifyUserNetworkIssues(String content) {
        notifyUser(i18n.tr("Network problem"), content, new NullCallback());
    }

    public static void infoDialogOrNotify(final NotificationType type, final String title, final String message) {
        infoDialogOrNotify(type, title, message, false);
    }

    public static void infoDialogOrNotify(final NotificationType type, final String title, final String message, final boolean forceNotification) {
        // The dialog is shown only when the user has not silenced this type and the caller did not
        // force a plain notification.
        if (!UISettings.getDontBother(type) && !forceNotification) {
            // Runs on the UI thread via asyncExec, so this method returns before the dialog
            // appears.
            ZumoUI.asyncExec(new SafeRunnable() {
                public void safeRun() {
            		  DialogWithDontBother dlg = new DialogWithDontBother(ZumoUI.getInstance(), type,
            		          SWT.ICON_INFORMATION | SWT.OK);
            		  dlg.setTitle(title);
            		  dlg.setMessage(message);
            		  dlg.open();
    	          }
            });
        }
        else {
            // The notification path carries a NullCallback, so it has no click action.
            notifyUser(title, message);
        }
    }
}
