package com.elrador.ui.console;

import com.elrador.swt.SafeListener;
import com.elrador.ui.SWTConstants;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Base of the pages shown on the right of the console. A page builds its own container; most put
 * a header bar on top (generateHeader) holding one or more header buttons (addHeaderButton).
 */
public abstract class CentralConsolePage {
    /** Background of the page body below the header. */
    protected static final String HEADER_BUTTON_BACKGROUND = "FFFFFF";
    /** Colour of the group titles on the pages. */
    protected static final String HEADER_TEXT_FONT_COLOR = "396699";

    private static final String HEADER_BEGIN_COLOR = "F5F8FB";
    private static final String HEADER_END_COLOR = "D9E2EC";
    private static final String HEADER_BORDER_COLOR = "A7B6C6";
    private static final int HEADER_HEIGHT = 32;

    protected ZumoUI ui;

    /** The header bar, null until generateHeader runs. */
    protected Composite header;
    private Font headerButtonFont;
    private Image headerImage;

    public CentralConsolePage(ZumoUI ui) {
        this.ui = ui;
    }

    /** The page's top control, shown by the console's stack layout. */
    public abstract Control getContainer();

    /** Called each time the console shows this page. */
    public void onOpen() {
    }

    /** Called when the console window is closed. */
    public void onClose() {
    }

    /** Releases the header; subclasses then dispose their container. */
    public void dispose() {
        if (header != null && !header.isDisposed()) {
            header.dispose();
        }
        if (headerButtonFont != null && !headerButtonFont.isDisposed()) {
            headerButtonFont.dispose();
        }
    }

    public void redrawHeader() {
        if (header != null && !header.isDisposed()) {
            header.redraw();
            header.update();
        }
    }

    /**
     * Builds the header bar as the next row of the parent's one-column grid.
     */
    protected void generateHeader(Composite parent, int style) {
        header = new Composite(parent, style);
        GridData headerData = new GridData();
        headerData.grabExcessHorizontalSpace = true;
        headerData.horizontalAlignment = GridData.FILL;
        headerData.heightHint = HEADER_HEIGHT;
        header.setLayoutData(headerData);

        RowLayout headerLayout = new RowLayout(SWT.HORIZONTAL);
        headerLayout.marginLeft = 15;
        headerLayout.marginTop = 8;
        headerLayout.spacing = 20;
        headerLayout.center = true;
        header.setLayout(headerLayout);
        header.setBackgroundMode(SWT.INHERIT_FORCE);

        headerButtonFont = new Font(ui.getDisplay(), "Verdana",
                SWTConstants.CONSOLE_PAGE_HEADER_BUTTON_FONT_SIZE, SWT.BOLD);

        // Gradient with a bottom border, redrawn as an image so the labels show it through.
        header.addListener(SWT.Resize, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                Rectangle area = header.getClientArea();
                Image image = new Image(ui.getDisplay(), Math.max(1, area.width), Math.max(1, area.height));
                GC gc = new GC(image);
                gc.setForeground(ui.getColor(HEADER_BEGIN_COLOR));
                gc.setBackground(ui.getColor(HEADER_END_COLOR));
                gc.fillGradientRectangle(0, 0, Math.max(1, area.width), Math.max(1, area.height), true);
                gc.setForeground(ui.getColor(HEADER_BORDER_COLOR));
                gc.drawLine(0, area.height - 1, area.width, area.height - 1);
                gc.dispose();

                header.setBackgroundImage(image);
                if (headerImage != null && !headerImage.isDisposed()) {
                    headerImage.dispose();
                }
                headerImage = image;
            }
        });
        header.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                if (headerImage != null && !headerImage.isDisposed()) {
                    headerImage.dispose();
                }
            }
        });
    }

    /**
     * Adds a title to the header bar and returns it, so a page can make it clickable.
     */
    protected Label addHeaderButton(String text) {
        Label button = new Label(header, SWT.NONE);
        button.setText(text);
        button.setFont(headerButtonFont);
        button.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
        header.layout(true);
        return button;
    }
}
