/*
 * Builds the About page of the central console as a one-column SWT composite: a header with an
 * "About" button, then a centred logo, the version, a link to the configured server and the
 * company name. The constructor builds every widget at once through constructWidget. dispose
 * releases the superclass's resources first and then the container, if the container is still
 * alive.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.configuration.whitelabel.ConsoleAboutPageConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class AboutConsolePage extends CentralConsolePage {

	protected static I18n i18n = I18nFactory.getI18n(AboutConsolePage.class, "com.elrador.i18n.Messages");

	protected Composite container;

	public AboutConsolePage(ZumoUI ui, Composite parent) {
		super(ui);
		// constructWidget runs after super(ui), so the inherited ui is already set when colours
		// and images are looked up.
		constructWidget(parent);
	}

	public Control getContainer() {
		return container;
	}

	public void dispose() {
		super.dispose();
		// The container may already be gone if its SWT parent was disposed first, so it is
		// disposed only when still alive.
		if (container != null && !container.isDisposed()) {
			container.dispose();
		}
	}

	protected void constructWidget(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		container.setLayout(gl);

		container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
		// INHERIT_DEFAULT makes the child labels and link paint with the header background colour
		// set on the container.
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);

		generateHeader(container, 0);

		addHeaderButton(i18n.tr("About"));

		{
			Label img = new Label(container, SWT.CENTER);
			GridData gData = new GridData();
			// The 80-pixel indent pushes the logo down from the header; the version label below
			// uses only 10.
			gData.verticalIndent = 80;
			gData.grabExcessHorizontalSpace = true;
			gData.horizontalAlignment = GridData.CENTER;
			img.setLayoutData(gData);

			img.setImage(ui.getImage(ConsoleAboutPageConfig.getLogoImage()));
		}

		{
			Label label = new Label(container, SWT.CENTER);
			GridData gData = new GridData();
			gData.verticalIndent = 10;
			gData.grabExcessHorizontalSpace = true;
			gData.horizontalAlignment = GridData.CENTER;
			label.setLayoutData(gData);

			// The version is a float, so Float.toString shows a value of 3 as "3.0".
			label.setText(i18n.tr("Version {0}", Float.toString(Application.getVersion())));
		}

		{
			Link l = new Link(container, SWT.CENTER);
			GridData gData = new GridData();
			gData.grabExcessHorizontalSpace = true;
			gData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gData);

			// The link text shows the server host, but a click opens the root path "/" through
			// launchPageWithLogin, not the shown text.
			l.setText("<A>http://" + GeneralConfig.getServer() + "/</A>");
			l.addListener(SWT.Selection, new SafeListener() {
				@Override
				public void safeHandleEvent(Event pEvent) {
					URLHelper.launchPageWithLogin("/");
				}
			});
		}

		{
			Label label = new Label(container, SWT.CENTER);
			GridData gData = new GridData();
			gData.grabExcessHorizontalSpace = true;
			gData.horizontalAlignment = GridData.CENTER;
			label.setLayoutData(gData);

			label.setText(GeneralConfig.getCompany());
		}
	}
}
