package com.elrador.util;

import org.apache.commons.logging.LogFactory;

/**
 * A {@link Runnable} that logs any exception thrown by {@link #safeRun()} instead of propagating it.
 */
public abstract class SafeRunnable implements Runnable
{
    public abstract void safeRun();

    public void run()
    {
        // Only Exception is caught. Errors still propagate to the calling thread.
        try
        {
            safeRun();
        }
        catch (Exception ex)
        {
            // The exception is logged and swallowed, so the thread running this keeps going.
            LogFactory.getLog("com.elrador.util.SafeRunnable").error("Exception in runnable", ex);
        }
    }
}
