package com.elrador.swt;

import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A listener whose exceptions are logged instead of reaching the SWT event loop.
 */
public abstract class SafeListener implements Listener
{
    public abstract void safeHandleEvent(Event event);

    public final void handleEvent(Event event)
    {
        try
        {
            safeHandleEvent(event);
        }
        catch (Exception ex)
        {
            LogFactory.getLog("com.elrador.swt.SafeListener").error("Exception in listener", ex);
        }
    }
}
