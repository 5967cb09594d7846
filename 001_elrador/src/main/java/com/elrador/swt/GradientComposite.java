/*
 * Fills a composite with a two-color gradient image, regenerated on each resize from startColor to
 * endColor and horizontal unless vertical is set. Both colors start as the system white. The
 * setters only store values, so the image changes at the next Resize event. Each new image
 * replaces and disposes the previous one, and the last one is disposed with the widget.
 */
package com.elrador.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * This class provides a composite that is colored with a gradient fill of
 * two colors.
 *
 */
public class GradientComposite extends Composite {

	/**
	 * The background image in use, kept so it can be disposed when replaced or on dispose.
	 */
	protected Image oldImage;

	protected Color startColor;
	protected Color endColor;

	protected boolean vertical;

	public GradientComposite(Composite parent, int style) {
		super(parent, style);

		// reference to this composite for use in the listeners
		final GradientComposite self = this;

		startColor = getDisplay().getSystemColor(SWT.COLOR_WHITE);
		endColor = getDisplay().getSystemColor(SWT.COLOR_WHITE);
		vertical = false;

		addListener(SWT.Resize, new SafeListener() {

			public void safeHandleEvent(Event e) {
				Rectangle rect = self.getClientArea();
				// the image is at least 1 pixel in each dimension
				Image image = new Image(self.getDisplay(),
						Math.max(1, rect.width),
						Math.max(1, rect.height));;
						GC gc = new GC(image);
						gc.setForeground(startColor);
						gc.setBackground(endColor);
						// fillGradientRectangle blends from the foreground color to the background
						// color, which is why start goes into the foreground; vertical runs the
						// blend top to bottom.
						gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, vertical);
						gc.dispose();
						// The new image is set before the old one is disposed, so the widget never
						// holds a disposed image.
						self.setBackgroundImage(image);
						if (oldImage != null && !oldImage.isDisposed())
							oldImage.dispose();
						oldImage = image;
			}
		});

		addListener(SWT.Dispose, new SafeListener() {
			public void safeHandleEvent(Event event) {
				if (oldImage != null && !oldImage.isDisposed())
					oldImage.dispose();
			}
		});
	}

	public Color getStartColor() {
		return startColor;
	}

	public void setStartColor(Color startColor) {
		// Nothing is redrawn here; the color shows after the next resize.
		this.startColor = startColor;
	}

	public Color getEndColor() {
		return endColor;
	}

	public void setEndColor(Color endColor) {
		this.endColor = endColor;
	}

	public boolean getVertical() {
		return vertical;
	}

	public void setVertical (boolean vertical) {
		this.vertical = vertical;
	}

}
