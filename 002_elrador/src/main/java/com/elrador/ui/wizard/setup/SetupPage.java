package com.elrador.ui.wizard.setup;

import com.elrador.exceptions.SetupClientException;
import com.elrador.ui.ZumoUI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A page the setup wizard draws itself (CLIENT:page) instead of the web page. The web page passes
 * its parameters through loadParams; next() and previous() move the web wizard on or back.
 */
public abstract class SetupPage
{
    private static final I18n pageI18n = I18nFactory.getI18n(SetupPage.class, "com.elrador.i18n.Messages");

    protected SetupWizard _parent;
    protected ZumoUI _ui;
    protected Shell _shell;
    protected Map<String, String> _params = new HashMap<String, String>();

    public SetupPage(SetupWizard wizard)
    {
        _parent = wizard;
        _ui = ZumoUI.getInstance();
        _shell = wizard.getShell();
    }

    public SetupWizard getParent()
    {
        return _parent;
    }

    public void loadParams(Map<String, String> params)
    {
        _params = params != null ? params : new HashMap<String, String>();
    }

    public void onOpen()
    {
    }

    /** Called when the wizard finishes. */
    public void cleanup()
    {
    }

    public abstract String getHeaderText();

    public String getHelpText()
    {
        return "";
    }

    public abstract Composite getPageContent(Composite parent, int style);

    /** Commits the page's choices; an exception keeps the wizard on this page. */
    public void onNext() throws SetupClientException
    {
    }

    protected void next()
    {
        try
        {
            onNext();
            _parent.clientNext();
        }
        catch (SetupClientException e)
        {
            _ui.showMessage(_shell, e.getMessage(), pageI18n.tr("Error"), SWT.ICON_ERROR | SWT.OK);
        }
    }

    protected void previous()
    {
        _parent.clientBack();
    }
}
