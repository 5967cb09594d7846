/*
 * A database-backed record of an operation, holding an action code, source and destination ids and
 * paths, a parent id, a timestamp and a property table kept in step with a serialized byte form.
 * start opens a database transaction and runs the subclass's doOperation. Unless that is
 * interrupted or throws a TransactionException, start then deletes the record and finishes the
 * transaction. Records left stored can be fetched by action or by parent and rerun through
 * performStartupOps. There, run turns each failure into a logged false.
 */
package com.elrador.transactions;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.util.Hashtable;
import java.util.List;

import net.sf.persist.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionalOperation extends IdentifiableDatabaseObject {

	protected static final Log log = LogFactory.getLog("com.elrador.transaction.TransactionalOperation");
	
	protected int action;
	
	protected long sourceFileId;
	protected String sourcePath;
	
	protected long destFileId;
	protected String destPath;
	
	protected long parentOp;

	protected long lastModified;
	
	protected byte[] otherPropertiesInternal;
	protected Hashtable<String, Object> otherProperties;
		
	public TransactionalOperation() {
	}
	
	public TransactionalOperation(long sourceFileId, Action action) {
		setSourceFileId(sourceFileId);
		setAction(action.getValue());
	}
	
	public void setAction(int _val) { this.action = _val; }
	public int getAction() { return action; }

	public void setSourceFileId(long sourceFileId) { this.sourceFileId = sourceFileId; }
	public long getSourceFileId() { return sourceFileId; }
	
	public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }
	public String getSourcePath() { return sourcePath; }

	public void setDestFileId(long destFileId) { this.destFileId = destFileId; }
	public long getDestFileId() { return destFileId; }

	public void setDestPath(String destPath) { this.destPath = destPath; }
	public String getDestPath() { return destPath; }

	public void setParentOp(long parentOp) { this.parentOp = parentOp; }
	public long getParentOp() { return parentOp; }

	public void setLastModified(long lastModified) { this.lastModified = lastModified; }
	public long getLastModified() { return lastModified; }

	@NoColumn
	public void setProp(String key, Object value) {
		// Creates the table on first use and always stores through setOtherProperties, so the
		// bytes are re-serialized on every write.
		Hashtable<String, Object> otherProps = getOtherProperties();
		if (otherProps == null) {
			otherProps = new Hashtable<String, Object>();
		} 
		otherProps.put(key, value);
		setOtherProperties(otherProps);		
	}
	
	@NoColumn
	public Object getProp(String key) {
		Hashtable<String, Object> otherProps = getOtherProperties();
		if (otherProps != null && otherProps.containsKey(key)) {
			return otherProps.get(key);
		} else {
			return null;
		} 
	}
	
	public void setOtherProperties(Hashtable<String, Object> otherProperties) { setOtherProperties(otherProperties, true); }
	/**
	 * The two setters refresh each other with the flag off. Setting the table serializes it into
	 * the bytes without deserializing them back, and the reverse, so they never call each other
	 * endlessly.
	 */
	protected void setOtherProperties(Hashtable<String, Object> otherProperties, boolean canSerialize) {
		this.otherProperties = otherProperties;
		if (canSerialize) setOtherPropertiesInternalCore(serializeOtherProperties(), false);
	}
	
	@NoColumn	
	public Hashtable<String, Object> getOtherProperties() { return otherProperties; }

	public void setOtherPropertiesInternal(byte[] otherPropertiesInternal) { setOtherPropertiesInternalCore(otherPropertiesInternal, true); }
	protected void setOtherPropertiesInternalCore(byte[] otherPropertiesInternal, boolean canDeserialize) {
		this.otherPropertiesInternal = otherPropertiesInternal;
		if (canDeserialize) setOtherProperties(deSerializeOtherProperties(), false);
	}
	public byte[] getOtherPropertiesInternal() { return otherPropertiesInternal; }
	
	protected byte[] serializeOtherProperties() {
		return AppUtil.serialize(otherProperties);
	}
	
	protected Hashtable<String, Object> deSerializeOtherProperties() {
		// A record with no stored bytes yields a null table, which getProp treats as having no
		// keys.
		if (otherPropertiesInternal == null)
			return null;
		return (Hashtable<String, Object>)AppUtil.deserialize(otherPropertiesInternal);
	}

	public void startTransaction() {
		DBServer.getInstance().startTransaction();
	}
	
	public void endTransaction() {
		delete();
		DBServer.getInstance().finishTransaction();
	}
	
	public void start() throws Exception {
		// Any other exception keeps removeEntry true, so a failing doOperation still deletes the
		// record. Only an interruption or a TransactionException keeps it, and endTransaction is
		// then skipped.
		boolean removeEntry = true;
		try {
			startTransaction();
			doOperation();
		} catch (InterruptedException e) {
			removeEntry = false;
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
			throw e;
		} catch (TransactionException e) {
			removeEntry = false;			
			throw e;
		} finally {
			if (removeEntry) endTransaction();
		}
	}
	
	public void doOperation() throws Exception {
		// empty implementation meant to be overridden
	}
	
	public static <T extends TransactionalOperation> List<T> getByAction(Class<T> clazz, Action action) {
		return readList(clazz, SQL.GET_TRANSACTIONAL_OPERATIONS_BY_ACTION.prepared(), "Could not get transactional operations by action", action.getValue());
	}
	
	public static <T extends TransactionalOperation> List<T> getByParentOpAndAction(Class<T> clazz, long parentOp, Action action) {
		return readList(clazz, SQL.GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION.prepared(), "Could not get transactional operations by parent op", parentOp, action.getValue());
	}

	@Override
	public boolean delete() {
		log.debug("Deleting transactions with id: " + getId());
		// The id is bound to both query parameters; by the error text this removes the record and
		// its child operations.
		return DBServer.getInstance().executeUpdate(SQL.DELETE_ALL_TRANSACTIONS_BY_ID.getQuery(), "Could not delete transactional operation and it's children", getId(), getId());
	}
	
	@Override
	public boolean save() {
		boolean saved = false;
		DBServer db = DBServer.getInstance();
		try {
			db.startTransaction();
			saved = super.save();
		} finally {
			// Runs in finally, so the transaction is closed even when the save throws.
			db.finishTransaction();
		}
		return saved;
	}
	
	public boolean run(String errorMsg) {
		boolean success = false;
		// Never throws: any exception from start, a rethrown interruption included, is logged with
		// errorMsg and reported as false.
		try {
			start();
			success = true;
		} catch (Exception e) {
			log.error(errorMsg, e);
			success = false;
		}
		return success;
	}
	
	// Runs every stored operation with the given action
	public static <T extends TransactionalOperation> void performStartupOps(Class<T> type, Action action, String errorMessage) {
		List<T> rollbackOps = getByAction(type, action);
		// A null list is skipped. Each operation runs on its own, so one failure does not stop the
		// rest.
		if (rollbackOps != null) {
			for (T op: rollbackOps) {
				op.run(errorMessage);
			}
		}		
		
	}

	/**
	 * WARNING: These values are written to a database.
	 * Add new values to the bottom of the list. Do not 
	 * insert new values in the middle.
	**/
	public enum Action {
		LINK,
		DELINK,
		ROLLBACK,
		ROLLBACK_CHILD,
		RENAME,
		DELETE,
		CREATE_SYMLINK,
		DELETE_SYMLINK,
		MOVE_CACHE_DIR,
		DEFLATE,
		WRITE,
		COMPUTER_NAMING,
		WATCH_AVAILABLITY,
		AGGREGATE;
		
		public int getValue() {
			// The ordinal is what gets stored, e.g. COMPUTER_NAMING is 11. Inserting a value above
			// it would shift that number.
			return ordinal();
		}
		
		public static Action getAction(int _int) {
			// A code with no match, such as 14 or -1, returns null rather than throwing.
			for (Action a: values()) {
				if (a.getValue() == _int) {
					return a;
				}
			}
			return null;
		}
	}

}
