package com.elrador.ui.iTunes;

/**
 * Counts the files an import into iTunes has finished and hands the count on to onProgress,
 * which the import window overrides. Called from the import thread.
 */
public class ImportProgressDispatcher
{
    protected volatile int total;
    protected volatile int finished;

    public ImportProgressDispatcher(int total)
    {
        this.total = total;
    }

    public void filesFinished(int count)
    {
        finished += count;
        onProgress(finished, total);
    }

    protected void onProgress(int finished, int total)
    {
    }
}
