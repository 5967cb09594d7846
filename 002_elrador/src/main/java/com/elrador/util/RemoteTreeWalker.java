package com.elrador.util;

import com.elrador.file.RemoteFile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Visits a file and the files under it (deleted files are skipped).
 */
public abstract class RemoteTreeWalker {

	public abstract void processFile(RemoteFile file);

	/**
	 * Visits the root, then its children, and with recursive their children too. Directories are
	 * handed to processFile only when includeDirs is set; their contents are visited either way.
	 */
	public void walk(RemoteFile root, boolean recursive, boolean includeDirs) {
		if (root == null || root.getIsDeleted())
			return;
		Deque<RemoteFile> pending = new ArrayDeque<RemoteFile>();
		pending.push(root);
		while (!pending.isEmpty()) {
			RemoteFile file = pending.pop();
			boolean isDir = file.getIsDir();
			if (!isDir || includeDirs) {
				processFile(file);
			}
			if (isDir && (file == root || recursive)) {
				List<RemoteFile> children = file.getChildren();
				if (children != null) {
					for (RemoteFile child : children) {
						pending.push(child);
					}
				}
			}
		}
	}
}
