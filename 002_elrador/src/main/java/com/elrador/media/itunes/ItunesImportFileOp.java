package com.elrador.media.itunes;

import com.elrador.file.SpecialFileOp;

import net.sf.persist.annotations.Table;

/**
 * A file waiting to be imported into the iTunes library once it is on this computer. fileId is
 * the RemoteFile's id.
 */
@Table(name = "SpecialFileOp")
public class ItunesImportFileOp extends SpecialFileOp {

	public ItunesImportFileOp() {
	}

	public ItunesImportFileOp(long fileId) {
		super(fileId, Type.ITUNES_IMPORT);
	}
}
