/*
 * Renames this machine as a stored operation. The new name is kept in the inherited property
 * table. doOperation checks the name, renames the watched root folder among its siblings and
 * updates the setting, then sends the name to the server on a background thread. It runs inside
 * the transaction that TransactionalOperation.start opens.
 */
package com.elrador.transactions;

import com.elrador.configuration.AppSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.ui.settings.ComputerNameSettingsPage;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;
import java.util.Hashtable;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

@Table(name="TransactionalOperation")
public class ComputerNamingOperation extends TransactionalOperation {

	protected static I18n i18n = I18nFactory.getI18n(ComputerNamingOperation.class, "com.elrador.i18n.Messages");
	protected static Log logger = LogFactory.getLog("com.elrador.transactions.ComputerNamingOperation");
	/**
	 * Key under which the name sits in the serialized property table, so it is stored and reloaded
	 * with the row.
	 */
	protected static String COMPUTER_NAME = "computerName"; 

	public ComputerNamingOperation() {}

	public ComputerNamingOperation(String computerName) {
		setComputerName(computerName);
	}

	@Override
	public void doOperation() throws Exception {
		// An absent name comes back as an empty string, so an operation built with the no-arg
		// constructor fails the first check below.
		String newComputerName = getComputerName();
		if (newComputerName.length() == 0 ||
				newComputerName.matches(RemoteFile.getInvalidCharsRegex(false)) ||
				(newComputerName).equals(ComputerNameSettingsPage.NAME_INPUT_INITIAL_TEXT)) {
			throw new Exception(
							i18n.tr("The computer name you entered is invalid.\n\nThe name must not be empty and must not contain any of the following characters: {0}", 
									RemoteFile.getInvalidCharsString()));
		}
		
		String oldComputerName = AppSettings.getComputerName(false);
		// A folder rename happens only when a previous name exists. It is also skipped if a
		// sibling already has the new name, but the setting and server update below still run in
		// that case.
		if (oldComputerName != null && oldComputerName.length() > 0) {
			// rename the sync folder
			RemoteFile rootFolder = RemoteFile.getWatchedRoot();
			if (rootFolder != null) {
				RemoteFile parent = rootFolder.getParentFile();
				RemoteFile existingSiblingFolder = parent.getChildByName(newComputerName, true);
				if (existingSiblingFolder == null ) {
					// Moves the root to the parent's path plus the new name. Only a successful
					// rename is saved and followed by a forced upload.
					if (rootFolder.renameToTransaction(rootFolder, RemoteFile.getRemotePath(parent.getRemotePath(), newComputerName), false, false)) {
						rootFolder.save();
						SyncManager.getInstance().forceUpload();
					}
				} 
			}
		}
		
		// update the settings
		AppSettings.setActualComputerName(newComputerName);
		
		// update the server
		setComputerNameOnServer();
	}
	
	protected void setComputerName(String computerName) {
		Hashtable<String, Object> otherProps = getOtherProperties();
		if (otherProps == null) {
			otherProps = new Hashtable<String, Object>();
		} 
		otherProps.put(COMPUTER_NAME, computerName);
		setOtherProperties(otherProps);
	}
	
	@NoColumn
	protected String getComputerName() {
		Hashtable<String, Object> otherProps = getOtherProperties();
		if (otherProps != null && otherProps.containsKey(COMPUTER_NAME)) {
			return (String)otherProps.get(COMPUTER_NAME);
		} else {
			return "";
		}
	}
	
	protected void setComputerNameOnServer() {
		// A daemon thread lets doOperation return without waiting on the network. A server failure
		// is only logged and does not undo the local rename or setting.
		Thread th = new Thread(new SafeRunnable() {
			@Override
			public void safeRun() {
				try {
					HashMap<String,Object> serverInfo = new HashMap<String, Object>();
					serverInfo.put("name", getComputerName());
					ServerAPI.getInstance().updateMachineInfo(serverInfo);
				} catch (RemoteServerException e) {
					log.error("Could not update computer name on the server", e);
				}
			}
		}, "UpdateComputer");
		th.setDaemon(true);
		th.start();
	}

}
