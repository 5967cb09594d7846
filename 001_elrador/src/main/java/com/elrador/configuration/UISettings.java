/*
 * Reads and writes user-interface preferences in the inherited prefs store, each under a "ui." key
 * whose default is returned while nothing is stored. Three name sets (tutorials viewed, wizards
 * run, media mover runs) are kept as Java-serialized HashSets in byte arrays, and each setter does
 * a read-modify-write: load and deserialize the set, add the name, then serialize and store it
 * back. Marking a wizard or media mover run also passes the name to MiscSettings.removeHasAudio.
 * getFirstPopupClose is a one-shot flag that reads true once and is then switched to false.
 */
package com.elrador.configuration;

import com.elrador.notification.NotificationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

public class UISettings extends Settings {

	/**
	 * The saved UI language code (e.g. "fr"), or null to keep the system locale.
	 */
	public static String getLanguage() {
		return prefs.get("ui.language", null);
	}

	public static boolean getShowWizardOnStartup() {
		return prefs.getBoolean("ui.showWizardOnStartup", true);
	}
	
	public static void setShowWizardOnStartup(boolean value) {
		prefs.putBoolean("ui.showWizardOnStartup", value);
	}
	
	public static boolean getShowWizardOnOpen() {
		// The key is spelled with a capital S, unlike ui.showWizardOnStartup; keys are matched
		// exactly, so changing the spelling would stop reading values already stored.
		return prefs.getBoolean("ui.ShowWizardOnOpen", false);
	}
	
	public static void setShowWizardOnOpen(boolean value) {
		prefs.putBoolean("ui.ShowWizardOnOpen", value);
	}
	
	public static boolean getShowTrayWizard() {
		return prefs.getBoolean("ui.showTrayWizard", false);
	}
	
	public static void setShowTrayWizard(boolean value) {
		prefs.putBoolean("ui.showTrayWizard", value);
	}
	
	// -------------------- notification settings
	
	public static long getNextNotification() {
		// -1 is returned while no next notification time has been stored; the frequency getter
		// below uses the same default.
		return prefs.getLong("ui.nextNotification", -1L);
	}
	
	public static void setNextNotification(long value) {
		prefs.putLong("ui.nextNotification", value);
	}
	
	public static long getFrequencyNotification() {
		return prefs.getLong("ui.frequencyNotification", -1L);
	}
	
	public static void setFrequencyNotification(long value) {
		prefs.putLong("ui.frequencyNotification", value);
	}

	public static String getNotificationTitle() {
		return prefs.get("ui.notificationTitle", null);
	}
	
	public static void setNotificationTitle(String value) {
		prefs.put("ui.notificationTitle", value);
	}

	public static String getNotifcationMessage() {
		return prefs.get("ui.notificationMessage", null);
	}
	
	public static void setNotifcationMessage(String value) {
		prefs.put("ui.notificationMessage", value);
	}
	
	// ------------ tutorial settings
	
	public static boolean getTutorialViewed(String name) {
		// Each query deserializes the whole stored set afresh; nothing is cached between calls.
		return getTutorialViewedInternal().contains(name);
	}
	
	public static void setTutorialViewed(String name) {
		// Read-modify-write on the stored set: if the stored bytes cannot be read back, the loader
		// returns an empty set, so saving afterwards replaces the old contents with just this
		// name.
		HashSet<String> viewedWizards = getTutorialViewedInternal();
		viewedWizards.add(name);
		setTutorialViewedInternal(viewedWizards);
	}
		
	@SuppressWarnings("unchecked")
	private static HashSet<String> getTutorialViewedInternal() {
	 	// A null default separates "never stored" from stored bytes; both that case and any
	 	// deserialization failure below yield an empty, writable set.
	 	byte[] data = prefs.getByteArray("ui.tutorialViewed", null);
	  	HashSet<String> wizzies;
	  	
	  	if(data == null) {
	  		wizzies = new HashSet<String>();
	  	}
	  	else { 
	  	  	try {
	  	  		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
	  	  		wizzies = (HashSet<String>) ois.readObject();
	  	  	}
	  	  	catch(Exception e) {
	  	  		wizzies = new HashSet<String>();
	  	  	}
	  	}
	  	
	  	return wizzies;
	}
	
	private static void setTutorialViewedInternal(HashSet<String> wizzies) { 
	  	// If serialization or storing throws, the exception is swallowed and the previously stored
	  	// bytes stay in place, so the added name is simply not recorded.
	  	try {
	  		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(wizzies);
			byte[] bytes = baos.toByteArray();
			prefs.putByteArray("ui.tutorialViewed", bytes);
  	  	}
	  	catch(Exception e) {
	  		// s'ok, hashset is gone :(
	  	}
	}
	
	// ------------ wizard settings
	
	public static boolean getWizardRun(String name) {
		return getWizardRunInternal().contains(name);
	}
	
	public static void setWizardRun(String name) {
		HashSet<String> viewedWizards = getWizardRunInternal();
		viewedWizards.add(name);
		setWizardRunInternal(viewedWizards);
		
		// Besides recording the run, this clears the MiscSettings has-audio entry for the same
		// name; the media mover setter below does the same.
		MiscSettings.removeHasAudio(name);
	}
		
	@SuppressWarnings("unchecked")
	private static HashSet<String> getWizardRunInternal() {
	 	// Same storage scheme as the tutorial set but under its own key, ui.wizardRun, so the two
	 	// sets never share entries.
	 	byte[] data = prefs.getByteArray("ui.wizardRun", null);
	  	HashSet<String> wizzies;
	  	
	  	if(data == null) {
	  		wizzies = new HashSet<String>();
	  	}
	  	else { 
	  	  	try {
	  	  		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
	  	  		wizzies = (HashSet<String>) ois.readObject();
	  	  	}
	  	  	catch(Exception e) {
	  	  		wizzies = new HashSet<String>();
	  	  	}
	  	}
	  	
	  	return wizzies;
	}
	
	private static void setWizardRunInternal(HashSet<String> wizzies) { 
	  	try {
	  		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(wizzies);
			byte[] bytes = baos.toByteArray();
			prefs.putByteArray("ui.wizardRun", bytes);
  	  	}
	  	catch(Exception e) {
	  		// s'ok, hashset is gone :(
	  	}
	}
	
	// ------------ media mover settings
	
	public static boolean getMediaMoverRun(String name) {
		return getMediaMoverRunInternal().contains(name);
	}
	
	public static void setMediaMoverRun(String name) {
		HashSet<String> viewedWizards = getMediaMoverRunInternal();
		viewedWizards.add(name);
		setMediaMoverRunInternal(viewedWizards);
		
		MiscSettings.removeHasAudio(name);
	}
		
	@SuppressWarnings("unchecked")
	private static HashSet<String> getMediaMoverRunInternal() {
	 	byte[] data = prefs.getByteArray("ui.mediaMoverRun", null);
	  	HashSet<String> wizzies;
	  	
	  	if(data == null) {
	  		wizzies = new HashSet<String>();
	  	}
	  	else { 
	  	  	try {
	  	  		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
	  	  		wizzies = (HashSet<String>) ois.readObject();
	  	  	}
	  	  	catch(Exception e) {
	  	  		wizzies = new HashSet<String>();
	  	  	}
	  	}
	  	
	  	return wizzies;
	}
	
	private static void setMediaMoverRunInternal(HashSet<String> wizzies) { 
	  	try {
	  		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(wizzies);
			byte[] bytes = baos.toByteArray();
			prefs.putByteArray("ui.mediaMoverRun", bytes);
  	  	}
	  	catch(Exception e) {
	  		// s'ok, hashset is gone :(
	  	}
	}
	
	// ----------- dontbother settings
	
	public static boolean getDontBother(NotificationType type) {
		// The key embeds the enum constant's name(), e.g. a constant FOO maps to
		// ui.FOO.dontBother, so renaming a constant loses its stored flag and it falls back to
		// false.
		return prefs.getBoolean("ui." + type.name() + ".dontBother", false);	
	}
	
	public static void setDontBother(NotificationType type, boolean value) {
		prefs.putBoolean("ui." + type.name() + ".dontBother", value);
	}
	
	// ---------- first startup
	
	public static boolean getFirstPopupClose() {
		// The first call returns true and stores false, so every later call returns false unless
		// the key is cleared.
		boolean value = prefs.getBoolean("ui.firstPopupClose", true);
		if(value) {
			prefs.putBoolean("ui.firstPopupClose", false);
		}
		return value;
	}
	
	// --------- desktop settings
	
	public static boolean getCreateDesktopAlias() {
		// Defaults to true until a value is stored.
		return prefs.getBoolean("ui.createDesktopAlias", true);
	}
	
	public static void setCreateDesktopAlias(boolean value) {
		prefs.putBoolean("ui.createDesktopAlias", value);
	}
}
