/*
 * A notification callback that, when run, asks the current platform's auto-updater to prompt for
 * installing an update. It reports that it must run on the UI thread and gives a translated
 * description.
 */
package com.elrador.callbacks;

import com.elrador.update.AutoUpdater;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class StartUpdateCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(StartUpdateCallback.class,
            "com.elrador.i18n.Messages");

    @Override
    public boolean shouldUseUIThread() {
        return true;
    }

    @Override
    public CallbackType getCallbackType() {
        return CallbackType.StartUpdate;
    }

    @Override
    public String getUrl() {
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("Started to install update.");
    }

    @Override
    public void safeRun() {
        AutoUpdater.getForPlatform().askInstallUpdate();
    }

    private static final long serialVersionUID = 2269841669503344422L;

}
