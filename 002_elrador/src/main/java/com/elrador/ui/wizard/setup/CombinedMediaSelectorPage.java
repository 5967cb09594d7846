/*
 * Setup wizard page where the user picks media and document folders through a
 * CombinedMediaSelector; the picks are committed only when the wizard moves forward. The
 * constructor configures the selector with auto-apply off, check boxes on and default entries
 * filled in. getPageContent then places the selector's widgets under an explanatory label, above a
 * row of Add Folder, Previous and Next buttons. Page parameters can replace the header and
 * explanation text and can reveal the Previous button. onNext calls apply on the selector and
 * cleanup disposes it, so the selector lives from construction until cleanup.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SetupClientException;
import com.elrador.media.ui.CombinedMediaSelector;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CombinedMediaSelectorPage extends SetupPage
{
    protected static I18n i18n = I18nFactory.getI18n(CombinedMediaSelectorPage.class,"com.elrador.i18n.Messages");

    private static final String HEADER_TEXT = i18n.tr("Select media and document folders", GeneralConfig.getBrandName());
    private static final String EXPLAIN_TEXT = i18n.tr("Select folders that contain your media and documents. " +
            "The folders can be accessed right away, wherever you go. No upload or sync required." );
    /**
     * 9-point system font from _ui, used only for the explanation label.
     */
    private Font          defaultFont;
    private CombinedMediaSelector mediaSelector;
    
    private Button addButton;
    private Button nextButton;
    private Button backButton;

    public CombinedMediaSelectorPage(SetupWizard wizard)
    {
        super(wizard);

        // The selector is created and configured here, before getPageContent calls construct on
        // it, so these settings are in place when its widgets are built.
        mediaSelector = new CombinedMediaSelector(_ui, _shell);

        // With auto-apply off, folder choices stay pending inside the selector; this page commits
        // them only in onNext.
        mediaSelector.setAutoApply(false);
        mediaSelector.setUseCheckBoxes(true);
        mediaSelector.populateDefault(true);
        
        defaultFont = _ui.getSystemFontOfSize(9);
    }

    public String getHeaderText() {
        // Any non-null "header" parameter replaces the default text, an empty one included.
        return _params.get("header") != null ? _params.get("header") : HEADER_TEXT;
    }

    @Override
    public void cleanup() {
        mediaSelector.dispose();
    }

    public Composite getPageContent(Composite parent, int style)
    {
        Composite pageContent = new Composite(parent, style);
        GridLayout pageLayout = new GridLayout();
        pageLayout.numColumns = 1;
        pageLayout.marginWidth = 60;
        pageLayout.marginHeight = 20;
        pageLayout.marginTop = 0;
        pageLayout.marginBottom = 14;
        pageLayout.verticalSpacing = 10;
        pageContent.setLayout(pageLayout);
        GridData pageData = new GridData();
        pageData.grabExcessHorizontalSpace = true;
        pageData.grabExcessVerticalSpace = true;
        pageData.horizontalAlignment = GridData.FILL;
        pageData.verticalAlignment = GridData.FILL;
        pageContent.setLayoutData(pageData);
        // INHERIT_DEFAULT lets the label, selector and buttons take this composite's background.
        pageContent.setBackgroundMode(SWT.INHERIT_DEFAULT);

        Label label = new Label(pageContent, SWT.WRAP);
        GridData labelData = new GridData();
        labelData.grabExcessHorizontalSpace = true;
        labelData.horizontalAlignment = GridData.FILL;
        label.setLayoutData(labelData);
        label.setFont(defaultFont);
        // An "explain" page parameter overrides the default explanation in the same way that
        // "header" does.
        label.setText(_params.get("explain") != null ? _params.get("explain") : EXPLAIN_TEXT);

        // construct adds the selector's controls to pageContent between the label and the button
        // row, so the order of these calls sets the vertical order.
        mediaSelector.construct(pageContent, SWT.BORDER);

        Composite buttonRow = new Composite(pageContent, SWT.NONE);
        GridLayout buttonRowLayout = new GridLayout();
        // Three cells hold Add Folder, Previous and Next; Add Folder grabs the spare width and
        // aligns left, which pushes the other two buttons to the right edge.
        buttonRowLayout.numColumns = 3;
        buttonRowLayout.marginWidth = 0;
        buttonRowLayout.marginHeight = 0;
        buttonRowLayout.horizontalSpacing = 0;
        buttonRow.setLayout(buttonRowLayout);
        GridData buttonRowData = new GridData();
        buttonRowData.grabExcessHorizontalSpace = true;
        buttonRowData.horizontalAlignment = GridData.FILL;
        buttonRowData.verticalIndent = 0;
        buttonRow.setLayoutData(buttonRowData);

        addButton = new Button(buttonRow, SWT.PUSH);
        GridData addButtonData = new GridData();
        addButtonData.widthHint = 140;
        // A fixed button height is set only on Windows; other platforms use the natural height.
        if (Platform.isWindows()) addButtonData.heightHint = 25;
        addButtonData.horizontalAlignment = GridData.BEGINNING;
        addButtonData.grabExcessHorizontalSpace = true;
        addButton.setLayoutData(addButtonData);
        addButton.setImage(_ui.getImage("wizard/media/add_folder.png"));
        addButton.setText(i18n.tr("Add Folder"));
        addButton.addListener(SWT.Selection, new SafeListener() {
            public void safeHandleEvent(Event event) {
                mediaSelector.browseAndAddFile();
            }
        });

        // Only the exact string "true" shows Previous. A hidden button still occupies its grid
        // cell because its GridData does not set exclude.
        boolean showBack = _params.get("show_back") != null && _params.get("show_back").equals("true");

        backButton = new Button(buttonRow, SWT.PUSH);
        GridData backButtonData = new GridData();
        backButtonData.horizontalAlignment = GridData.END;
        backButtonData.widthHint = 100;
        backButton.setLayoutData(backButtonData);
        backButton.setText(i18n.tr("Previous"));
        backButton.setVisible(showBack);
        backButton.addListener(SWT.Selection, new SafeListener() {
            public void safeHandleEvent(Event event) {
            	// Both navigation buttons are disabled before previous() runs, so repeated clicks
            	// cannot trigger navigation again.
            	backButton.setEnabled(false);
            	nextButton.setEnabled(false);
                previous();
            }
        });

        nextButton = new Button(buttonRow, SWT.PUSH);
        GridData nextButtonData = new GridData();
        nextButtonData.horizontalAlignment = GridData.CENTER;
        nextButtonData.widthHint = 100;
        nextButton.setLayoutData(nextButtonData);
        nextButton.setText(i18n.tr("Next"));
        nextButton.addListener(SWT.Selection, new SafeListener() {
            public void safeHandleEvent(Event event) {
            	// Next follows the same pattern of disabling both buttons before calling next().
            	backButton.setEnabled(false);
            	nextButton.setEnabled(false);
                next();
            }
        });

        return pageContent;
    }

	@Override
	public void onNext() throws SetupClientException {
		// Commits the folder selections that the selector has held since auto-apply was turned
		// off.
		mediaSelector.apply();
	}
}
