package com.elrador.ui.iTunes;

/**
 * Lets the user stop an import into iTunes that is running on another thread.
 */
public class ImportHelper
{
    private volatile boolean canceled;

    public void cancel()
    {
        canceled = true;
    }

    public boolean isCanceled()
    {
        return canceled;
    }
}
