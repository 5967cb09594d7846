/*
 * Persists a request to aggregate metadata below a file as a generic transactional operation. It
 * keeps the file category and the child-is-root flag in the operation's property bag. When run, it
 * hands the source file id and both values to LocalServerMetadataService.doAggregationTransaction.
 */
package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.transactions.TransactionalOperation;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

@Table(name = "TransactionalOperation")
public class AggregationTransaction extends TransactionalOperation {

	/**
	 * Taken from the service singleton when the object is built, so every operation delegates to
	 * the same service.
	 */
	private LocalServerMetadataService metadataService = LocalServerMetadataService.getInstance();

	private static final String FILE_CATEGORY = "FileCategory";

	@NoColumn
	public void setFileCategory(FileCategory category) {
		setProp(FILE_CATEGORY, category);
	}

	@NoColumn
	public FileCategory getFileCategory() {
		return (FileCategory) getProp(FILE_CATEGORY);
	}

	private static final String CHILD_IS_ROOT = "childIsRoot";

	@NoColumn
	public void setChildIsRoot(boolean childIsRoot) {
		setProp(CHILD_IS_ROOT, childIsRoot);
	}

	@NoColumn
	public boolean getChildIsRoot() {
		return (Boolean) getProp(CHILD_IS_ROOT);
	}

	public AggregationTransaction() { }

	public AggregationTransaction(LocalServerFile file, FileCategory category, boolean childIsRoot) {
		// Stores only the file id with the AGGREGATE action, so the file itself is not kept.
		super(file.getId(), Action.AGGREGATE);
		setFileCategory(category);
		setChildIsRoot(childIsRoot);
	}

	@Override
	public void doOperation() throws Exception {
		metadataService.doAggregationTransaction(getSourceFileId(), getFileCategory(), getChildIsRoot());
	}

	/**
	 * Delegates to the inherited helper for operations of this class and action, passing a
	 * readable description.
	 */
	public static void performStartupOps() {
		performStartupOps(AggregationTransaction.class, Action.AGGREGATE,
				"Aggregate the specified directories");
	}
}
