/*
 * A Canvas that draws its own progress bar whenever an SWT.Paint event arrives. Painting runs
 * through a SafeListener, so an exception while drawing is logged instead of reaching the event
 * loop. Each setter only stores its value and calls redraw(), which schedules the next paint, so
 * the bar always shows the latest minimum, maximum and selection together.
 */
package com.elrador.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A flat progress bar drawn by hand: a bordered track filled in proportion to the selection.
 */
public class CustomProgressBar extends Canvas
{
    private int minimum = 0;
    private int maximum = 100;
    private int selection = 0;

    public CustomProgressBar(Composite parent, int style)
    {
        // DOUBLE_BUFFERED is added to any style the caller gives, so each repaint is drawn
        // off-screen first and does not flicker.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addListener(SWT.Paint, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event)
            {
                paint(event.gc);
            }
        });
    }

    private void paint(GC gc)
    {
        Rectangle area = getClientArea();
        // Below 2 pixels there is no room inside the 1-pixel border, so nothing is drawn.
        if (area.width < 2 || area.height < 2)
            return;

        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, area.width, area.height);

        // Math.max(1, …) stops a division by zero when maximum <= minimum. If minimum exceeds
        // maximum, the clamp below gives value 0 and no fill.
        int range = Math.max(1, maximum - minimum);
        int value = Math.max(minimum, Math.min(maximum, selection)) - minimum;
        // The long multiply avoids int overflow. For example, a 102-pixel area has a 100-pixel
        // inner track, so selection 25 of 0..100 fills 25 pixels.
        int width = (int) ((long) (area.width - 2) * value / range);
        if (width > 0)
        {
            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
            gc.fillRectangle(1, 1, width, area.height - 2);
        }

        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        // The border is drawn after the fill so it stays on top; width-1 and height-1 keep its
        // outline inside the client area.
        gc.drawRectangle(0, 0, area.width - 1, area.height - 1);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        // Without a hint, the preferred size is 100 by 12 pixels.
        return new Point(wHint == SWT.DEFAULT ? 100 : wHint, hHint == SWT.DEFAULT ? 12 : hHint);
    }

    public void setMinimum(int minimum)
    {
        this.minimum = minimum;
        redraw();
    }

    public void setMaximum(int maximum)
    {
        this.maximum = maximum;
        redraw();
    }

    public int getSelection()
    {
        return selection;
    }

    public void setSelection(int selection)
    {
        this.selection = selection;
        redraw();
    }
}
