/*
 * Draws the header of a wizard page: a three-column grid with an arrow image, a title label and a
 * logo spanning two rows, above an empty cell and a subtitle label. The background is a rounded
 * rectangle rendered into a fresh image on every resize, with the color left at the top-left
 * corner made transparent. Each new background image disposes the one it replaces, and the last
 * one is disposed with the widget. The two fonts are handed to ZumoUI.registerResource rather than
 * disposed here. setText and setSubText change the labels and re-run the layout so their width
 * fits the new text.
 */
package com.elrador.swt;

import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 *  This class represents a page header used in wizard dialogs.
 *  
 */
public class ElradorPageHeader extends Composite {
	
	/**
	 * Point sizes of the title and subtitle fonts.
	 */
	public final static int TEXT_FONT_SIZE = 10;
	public final static int SUB_TEXT_FONT_SIZE = 8;
	
	/**
	 * Color strings passed to ZumoUI.getColor for the fill, the outline and the two label colors.
	 */
	protected final static String HEADER_BACKGROUND_COLOR = "454545";
	protected final static String HEADER_BORDER_COLOR = "000000";
	protected final static String HEADER_FONT_COLOR = "FFFFFF";
	protected final static String HEADER_SUB_FONT_COLOR = "B7B7B7";
	
	protected Font textFont;
	protected Font subTextFont;
	
	protected Label _text;
	protected Label _subText;
	
	/**
	 * The background image in use, kept so it can be disposed when replaced or when the header is
	 * disposed.
	 */
	protected Image oldImage;
	
	public ElradorPageHeader(Composite c, int flags) {
		super(c, flags);
		
		final ZumoUI ui = ZumoUI.getInstance();
		final ElradorPageHeader self = this;
		
		textFont = new Font(ui.getDisplay(), "Verdana", TEXT_FONT_SIZE, SWT.NORMAL);
		if (textFont != null)
			ui.registerResource(textFont);
		
		subTextFont = new Font(ui.getDisplay(), "Verdana", SUB_TEXT_FONT_SIZE, SWT.NORMAL);
		if (subTextFont != null)
			ui.registerResource(subTextFont);
		
		addListener(SWT.Resize, new SafeListener() {
			public void safeHandleEvent(Event e) {
				Rectangle rect = self.getClientArea();
				// the image is at least 1 pixel in each dimension
				
				Image newImage = new Image(self.getDisplay(),
						Math.max(1, rect.width),
						Math.max(1, rect.height));;
						GC gc = new GC(newImage);
						gc.setBackground(ui.getColor(HEADER_BACKGROUND_COLOR));
						// The fill covers the whole area, while the outline is one pixel smaller
						// so its right and bottom edges land inside the image: for a width of 200
						// it spans pixels 0 to 199.
						gc.fillRoundRectangle(rect.x, rect.y, rect.width, rect.height, 12, 12);
						gc.setForeground(ui.getColor(HEADER_BORDER_COLOR));
						gc.drawRoundRectangle(rect.x, rect.y, rect.width - 1, rect.height - 1, 12, 12);
						gc.dispose();
						// make the corners outside the rounded rectangle transparent
						ImageData data = newImage.getImageData();
						// Pixel (0,0) lies outside the 12-pixel corner arc, so it keeps whatever
						// was there before drawing; every pixel of that value, corners included,
						// becomes transparent.
						data.transparentPixel = data.getPixel(0, 0);
						// The transparency only takes effect in an image built from the changed
						// ImageData, so the first image is thrown away.
						newImage.dispose();
						newImage = new Image(self.getDisplay(), data);
						// The new image is set before the old one is disposed, so the widget never
						// holds a disposed image.
						self.setBackgroundImage(newImage);
						if (oldImage != null && !oldImage.isDisposed())
							oldImage.dispose();
						oldImage = newImage;
			}
		});
		
		addListener(SWT.Dispose, new SafeListener() {
			public void safeHandleEvent(Event event) {
				if (oldImage != null && !oldImage.isDisposed())
					oldImage.dispose();
			}
		});
		
		GridLayout layout = new GridLayout();
		// Row one gets arrow, title and logo; since the logo spans two rows, row two gets only the
		// empty label and the subtitle.
		layout.numColumns = 3;
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.horizontalSpacing = 6;
		setLayout(layout);
		
		Label arrow = new Label(this, SWT.NONE);
		GridData arrowData = new GridData();
		arrowData.heightHint = 15;
		arrowData.widthHint = 22;
		arrow.setLayoutData(arrowData);
		arrow.setImage(ui.getImage("wizard/arrow.png"));
		
		_text = new Label(this, SWT.NONE);
		GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = SWT.FILL;
		_text.setLayoutData(textData);
		_text.setFont(textFont);
		_text.setForeground(ui.getColor(HEADER_FONT_COLOR));
		
		Label logo = new Label(this, SWT.NONE);
		GridData logoData = new GridData();
		logoData.heightHint = 43;
		logoData.widthHint = 55;
		// Spanning both rows is why an empty label must follow, to fill the cell under the arrow.
		logoData.verticalSpan = 2;
		logo.setLayoutData(logoData);
		logo.setImage(ui.getImage("wizard/logo.png"));
		
		// empty cell below the arrow
		new Label(this, SWT.NONE);
		
		_subText = new Label(this, SWT.NONE);
		GridData subTextData = new GridData();
		subTextData.grabExcessHorizontalSpace = true;
		subTextData.horizontalAlignment = SWT.FILL;
		_subText.setLayoutData(subTextData);
		_subText.setFont(subTextFont);
		_subText.setForeground(ui.getColor(HEADER_SUB_FONT_COLOR));
	}
	
	public String getText() {
		return _text.getText();
	}
	
	public void setText(String text) {
		_text.setText(text);
		// Without layout the label keeps its old computed width and longer text is cut off.
		layout();
	}
	
	public String getSubText() {
		return _subText.getText();
	}
	
	public void setSubText(String text) {
		_subText.setText(text);
		layout();
	}
	
}
