/*
 * Builds a checkable virtual SWT tree of a folder hierarchy whose data and check state come from
 * subclasses through the abstract methods. The root File is the single top-level item; items are
 * filled lazily on SetData, and a folder gets child items only while getChecked is true for it.
 * Toggling a check calls setChecked, resets that item's child count from getChecked, then re-reads
 * getChecked for every filled item and calls refresh. Custom measure, erase and paint listeners
 * draw an icon and the name, struck through when unchecked and not the root; for the root they add
 * the excluded-folder count and parent path, and for any item a size when it is positive.
 */
package com.elrador.swt;

import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public abstract class FileCheckTree {
	protected static I18n i18n = I18nFactory.getI18n(FileCheckTree.class, "com.elrador.i18n.Messages");
	
	private final static String ITEM_TEXT_COLOR = "000000";
	private final static String ITEM_EXCL_TEXT_COLOR = "888888";
	private final static String ITEM_PATH_TEXT_COLOR = "888888";
	private final static String ITEM_SIZE_TEXT_COLOR = "888888";
	private final static String ITEM_STRIKE_COLOR = "FF0000";
	
	/**
	 * Pixel widths of the right-hand columns, measured back from the tree's right edge.
	 */
	private final static int COLUMN_SPACING = 10;
	private final static int COLUMN_1_WIDTH = 80;
	private final static int COLUMN_2_WIDTH = 100;
	private final static int COLUMN_3_WIDTH = 60;
	private final static int COLUMN_END_SPACING = 30;
	private final static int TREE_SPACING = 5;
	
	/**
	 * Item text uses an 8-point system font; the excluded-folder count uses 7 points.
	 */
	private Font itemFont;
	private Font exclFont;
	
	protected ZumoUI _ui;
	
	public FileCheckTree(ZumoUI ui) {
		_ui = ui;
		itemFont = _ui.getSystemFontOfSize(8, SWT.NORMAL);
		exclFont = _ui.getSystemFontOfSize(7, SWT.NORMAL);
	}
	
	public Tree construct(Composite composite, int style) {
		// create the tree
		final Tree tree = new Tree(composite, SWT.CHECK|SWT.VIRTUAL|SWT.NO_SCROLL);
		GridData treeData = new GridData();
		treeData.grabExcessHorizontalSpace = true;
		treeData.horizontalAlignment = SWT.FILL;
		tree.setLayoutData(treeData);
				
		// lazily fill in the items as the virtual tree asks for them;
		// children are only shown for checked folders
		tree.addListener(SWT.SetData, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				TreeItem item = (TreeItem)event.item;
				TreeItem parent = item.getParentItem();
				File data = null;
				if (parent == null)
					data = getRoot();
				else {
					// The child is found by index into the parent's listDirs, so listDirs must
					// return folders in the same order as when the parent's item count was set.
					File parentData = (File)parent.getData();
					File[] paths = FileUtility.listDirs(parentData);
					data = paths[event.index];
				}
				item.setData(data);
				// Unchecked folders get zero children, so they cannot be expanded.
				item.setItemCount(getChecked(data) ? FileUtility.listDirs(data).length : 0);
				item.setChecked(getChecked(data));
				
				refresh();
			}
		});
		
		// the tree has a single top-level item for the root
		tree.setItemCount(1);
		tree.setFont(itemFont);

		// make the columns expand/shrink horizontally with the entire tree
		final TreeColumn treeColumn = new TreeColumn(tree, SWT.NONE);
		tree.addListener(SWT.Resize, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				// The single column follows the client width so painting can use the whole row.
				treeColumn.setWidth(tree.getClientArea().width);
			}
		});
		
		tree.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				// Only check-box toggles are handled; a plain row selection does nothing.
				if (event.detail == SWT.CHECK) {
					TreeItem item = (TreeItem)event.item;
					boolean checked = item.getChecked();
					File path = (File)item.getData();
					setChecked(path, checked);
					// Reads back getChecked instead of using the clicked state, so the subclass's
					// answer decides whether children appear.
					if (getChecked(path))
						item.setItemCount(FileUtility.listDirs(path).length);
					else {
						// Collapsed before the child count drops to zero.
						item.setExpanded(false);
						item.setItemCount(0);
					}
					
					// Every filled item is re-synced because setChecked may change the state of
					// other paths.
					updateCheckedState(tree);
					
					tree.layout(true, true);
					tree.redraw();
				}
			}
		});
		
		// listener for drawing the folder information
		SafeListener listenerFolderListener = new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				TreeItem item = (TreeItem)event.item;
				boolean isRoot = item.getParentItem() == null;
				File path = (File)item.getData();
				
				switch (event.type) {
				case SWT.MeasureItem: {
					Point textSize = event.gc.textExtent(item.getText());
					event.width = tree.getClientArea().width;
					// Row height is the larger of icon height and text height plus 2, then plus 4:
					// a 16-pixel icon and 13-pixel text give max(16, 15) + 4 = 20.
					event.height = Math.max(getImage(path).getBounds().height, textSize.y + 2) + 4;
					break;
				}
				case SWT.PaintItem: {
					// get the required size and position of the cell
					int totalWidth = tree.getClientArea().width;
					int cellHeight = event.height;
					int x = event.x, y = event.y;

					x += TREE_SPACING;

					// draw the icon
					Image cellImage = getImage(path);
					Rectangle iconSize = cellImage.getBounds();
					int cellTextHeight;
					event.gc.drawImage(cellImage, x, y + cellHeight/2 - iconSize.height/2);
					x += iconSize.width + TREE_SPACING;
					
					// get the column widths
					int col1Width = COLUMN_1_WIDTH;
					int col2Width = COLUMN_2_WIDTH;
					int col3Width = COLUMN_3_WIDTH;
					int col4Width = COLUMN_END_SPACING;				
					// For a 500-pixel tree, col1X = 500 - 80 - 10 - 100 - 10 - 60 - 30 = 210 and
					// col2X = 500 - 100 - 10 - 60 - 30 = 300.
					int col1X = totalWidth - col1Width - COLUMN_SPACING - col2Width - COLUMN_SPACING - col3Width - col4Width;
					int col2X = totalWidth - col2Width - COLUMN_SPACING - col3Width - col4Width;
					
					// draw the text
					// use the width left over by the columns
					String cellText = shortenText(event.gc, path.getName(), totalWidth - ((isRoot ? 200 : 0) + col3Width + col4Width) - x);
					Point size = event.gc.textExtent(cellText);
					cellTextHeight = size.y;
					event.gc.setForeground(_ui.getColor(ITEM_TEXT_COLOR));    				
					event.gc.drawText(cellText, x, y + cellHeight/2 - cellTextHeight/2, true);
					if (!isRoot && !getChecked(path)) {
						event.gc.setForeground(_ui.getColor(ITEM_STRIKE_COLOR));
						// The strike line runs one pixel below the row's middle and is as long as
						// the drawn, possibly shortened, name.
						event.gc.drawLine(x, y + cellHeight/2 + 1, x + size.x, y + cellHeight/2 + 1);
					}

					// draw other fields only for root
					if (isRoot) {
						int numExcluded = getNumExcluded(path);
						if (getChecked(path) && numExcluded > 0) {
							int col0Width = col1X;
							// The font is restored so later text on this GC keeps the item font.
							Font oldFont = event.gc.getFont();
							event.gc.setFont(exclFont);
							String col0Text = i18n.tr("{0} Excluded Folders", Integer.valueOf(numExcluded));
							Point col0TextSize = event.gc.textExtent(col0Text);
							event.gc.setForeground(_ui.getColor(ITEM_EXCL_TEXT_COLOR));
							event.gc.drawText(col0Text, col0Width, y + cellHeight/2 - col0TextSize.y/2 + 1, true);
							event.gc.setFont(oldFont);
						}
						
						String parent = path.getParent();
						// The parent path is shortened to fit the 100-pixel second column starting
						// at col2X.
						String col3Text = shortenText(event.gc, parent, col2Width);
						Point col3TextSize = event.gc.textExtent(col3Text);
						event.gc.setForeground(_ui.getColor(ITEM_PATH_TEXT_COLOR));    				
						event.gc.drawText(col3Text, col2X, y + cellHeight/2 - col3TextSize.y/2, true);
					}
					
					// draw the size for all
					long size2 = getSize(path);
					if (size2 > 0) {
						String col4Text = UIHelper.readableBytes(size2);
						Point col4TextSize = event.gc.textExtent(col4Text);
						event.gc.setForeground(_ui.getColor(ITEM_SIZE_TEXT_COLOR));    				
						// The size is right-aligned so it ends 30 pixels from the tree's right
						// edge.
						event.gc.drawText(col4Text, totalWidth - col4TextSize.x - col4Width, y + cellHeight/2 - col4TextSize.y/2, true);
					}
					
					break;
				}
				case SWT.EraseItem: {
					// Clearing these flags stops the native selection, focus, hot and foreground
					// drawing, leaving PaintItem to draw the whole row.
					event.detail &= ~(SWT.SELECTED | SWT.FOCUSED | SWT.FOREGROUND | SWT.HOT);
					break;
				}
				}
			}
		};

		tree.addListener(SWT.MeasureItem, listenerFolderListener);
		tree.addListener(SWT.PaintItem, listenerFolderListener);
		tree.addListener(SWT.EraseItem, listenerFolderListener);
		tree.setToolTipText(getRoot().getAbsolutePath());
		return tree;
	}

	protected abstract File getRoot();
	protected abstract Image getImage(File path);
	protected abstract boolean getChecked(File path);
	protected abstract boolean getDisabled(File path);
	protected abstract void setChecked(File path, boolean checked);
	protected abstract long getSize(File path);
	protected abstract int getNumExcluded(File path);
	protected abstract void refresh();
	
	/**
	 * Walks each top-level item recursively, then calls refresh once.
	 */
	private void updateCheckedState(Tree tree) {
		TreeItem[] items = tree.getItems();
		for (TreeItem item : items)
			updateCheckedState(item);
		
		refresh();
	}
	
	private void updateCheckedState(TreeItem item) {
		File path = (File)item.getData();
		
		// the item has not been filled in yet
		if (path == null)
			return;
		
		// set properly
		boolean checked = getChecked(path);
		item.setChecked(checked);
		
		TreeItem[] children = item.getItems();
		for (TreeItem child : children)
			updateCheckedState(child);
	}
    
    /**
     * Ellipsis a text in the middle to be no longer than the given width. A null
     * source gives null. If the given String's width is not larger than the given width,
     * or the width cannot even fit the ellipsis, the given String is returned.
     * @arg source The source text
     * @arg width The maximum width this text can be.
     * @return An ellipsized text that is no longer than the given width. 
     */
	private String shortenText(GC gc, String source, int width) {
        if (source == null) {
            return null;
        }

        int sourceSize = gc.textExtent(source).x;
        if (sourceSize <= width) {
            return source;
        }

        int ellipsisWidth = gc.textExtent("...").x;
        if(width <= ellipsisWidth) {
            return source;
        }

        // binary search to find out the truncation point
        int length = source.length();
        // mid counts the characters kept at each end, searched between 0 and half the length: a
        // 40-character name starts at mid 9, and if 9 + 9 characters plus the ellipsis are too
        // wide, high becomes 9 and mid 4.
        int highIndex = length / 2;
        int lowIndex = 0;
        int mid = (highIndex + lowIndex) / 2 - 1;
        // Strings shorter than 8 characters give mid 0 or less here and are returned whole.
        if (mid <= 0) {
            return source;
        }
        // The loop ends when mid meets either bound or the width fits exactly.
        while(lowIndex < mid && mid < highIndex) {
            String prefixStr = source.substring(0, mid);
            String postfixStr = source.substring(length - mid, length);
            int prefixSize = gc.textExtent(prefixStr).x;
            int postfixSize = gc.textExtent(postfixStr).x;
            if (prefixSize + ellipsisWidth + postfixSize > width) {
                highIndex = mid;
                mid = (highIndex + lowIndex) / 2;
            } else if (prefixSize + ellipsisWidth + postfixSize < width) {
                lowIndex = mid;
                mid = (highIndex + lowIndex) / 2;
            } else {
                break;
            }
        }
        // mid reaches 0 when not even one character per side fits, and the whole string is
        // returned.
        if (mid == 0) {
            return source;
        }

        // The result keeps mid characters from each end around the ellipsis.
        return source.substring(0, mid) + "..." + source.substring(length - mid, length); 
    }
}
