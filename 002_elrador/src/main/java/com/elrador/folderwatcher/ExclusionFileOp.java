package com.elrador.folderwatcher;

import com.elrador.file.SpecialFileOp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

/**
 * A pending exclusion of a path under a linked folder. fileId is the linked folder's id and the
 * excluded path is kept in the additional info. Deleted once the exclusion has been applied.
 */
@Table(name = "SpecialFileOp")
public class ExclusionFileOp extends SpecialFileOp {

	protected static final String EXCLUDED_PATH = "excludedPath";

	public ExclusionFileOp() {
	}

	public ExclusionFileOp(long folderId, File excludedFile) {
		super(folderId, Type.WATCHED_FOLDER_EXCLUSION);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put(EXCLUDED_PATH, excludedFile.getAbsolutePath());
		setAdditionalInfo(info);
	}

	@NoColumn
	public File getExcludedFile() {
		Map<String, Object> info = getAdditionalInfo();
		if (info == null || info.get(EXCLUDED_PATH) == null) {
			return null;
		}
		return new File((String) info.get(EXCLUDED_PATH));
	}

	public static List<ExclusionFileOp> getOps() {
		return getByType(ExclusionFileOp.class, Type.WATCHED_FOLDER_EXCLUSION);
	}

	public static ExclusionFileOp findOp(long folderId, File excludedFile) {
		List<ExclusionFileOp> ops = getByTypeAndFileId(ExclusionFileOp.class,
				Type.WATCHED_FOLDER_EXCLUSION, folderId);
		if (ops != null) {
			for (ExclusionFileOp op : ops) {
				if (excludedFile.getAbsoluteFile().equals(op.getExcludedFile())) {
					return op;
				}
			}
		}
		return null;
	}

	/**
	 * The existing op for this exclusion, or a new one that is not saved yet.
	 */
	public static ExclusionFileOp findOrCreateOp(long folderId, File excludedFile) {
		ExclusionFileOp op = findOp(folderId, excludedFile);
		if (op == null) {
			op = new ExclusionFileOp(folderId, excludedFile);
		}
		return op;
	}

	public static ExclusionFileOp getById(long id) {
		return getById(ExclusionFileOp.class, id);
	}
}
