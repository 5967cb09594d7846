/*
 * Base for notification actions, where each subclass supplies its type, description, URL and the
 * action itself. getCallback maps a CallbackType to a concrete callback, and execute runs it
 * either on the UI thread or on the caller's thread. baseUrl builds the local action URL that
 * carries the type number.
 */
package com.elrador.callbacks;

import com.elrador.configuration.AppSettings;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Action attached to a notification, also reachable through a local action URL.
 *
 */

public abstract class NotificationCallback extends SafeRunnable implements Serializable {

	private static final long serialVersionUID = 2L;

	public static enum CallbackType {
		RevealFile, OpenZDrive, NewShare, Activity, OpenConsolePage, StartUpdate, OpenWebPage, OpenWizard, ItunesImport;
		
		/**
		 * The value is the ordinal, so reordering or inserting constants changes the numbers
		 * carried in URLs; for example, OpenWizard is 7.
		 */
		public int getValue() {
			return ordinal();
		}
		
		public static CallbackType getCallback(int value) {
			for (CallbackType type : values()) {
				if (type.getValue() == value)
					return type;
			}
			// Returns null for any number outside 0 to 8.
			return null;
		}
	}
	
	public static NotificationCallback getCallback(CallbackType type, Map<String, String>attrs){
		switch(type) {
		case RevealFile:
			return new RevealFileCallback(attrs);
		case OpenZDrive:
			return new OpenZDriveCallback(attrs);
		case OpenConsolePage:
			return new OpenConsolePageCallback(attrs);
		case OpenWebPage:
			return new OpenWebPageCallback(attrs);
		case StartUpdate:
			return new StartUpdateCallback();
		case OpenWizard:
			return new OpenWizardCallback();
		case ItunesImport:
			return new ItunesImportCallback();
		// NewShare and Activity have no case here, so they get a NullCallback; attrs reach only
		// the first four kinds.
		default:
			return new NullCallback();
		}
	}
	
	@Override
	public abstract void safeRun();

	/**
	 * Whether safeRun must run on the UI thread.
	 */
	public boolean shouldUseUIThread() {
		return false;
	}

	/**
	 * Runs the action, on the UI thread when the callback asks for it.
	 */
	public void execute() {
		if (shouldUseUIThread()) {
			ZumoUI.asyncExec(this);
		} else {
			run();
		}
	}

	public abstract String getUrl();
	
	public abstract String getDescription();
	
	public abstract CallbackType getCallbackType();
	
	protected String baseUrl() {
        
		return ("http://127.0.0.1:" + AppSettings.getServerPort("http") + "/actions"
				+ "?action=notificationCallback" + urlParameter("callbackType", String.valueOf(getCallbackType().getValue())));
	}
	
	protected String urlParameter(String name, Object value) {
		try {
			// A null value or an encoding failure adds nothing; otherwise the value is UTF-8
			// form-encoded, so "a b" becomes "a+b".
			if (value == null)
				return "";
			return "&" + name + "=" + URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
