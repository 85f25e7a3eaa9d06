/*
 * Gives every listener callback an empty body so a subclass overrides only the events it cares
 * about, with one exception. On a shutdown request of type SHUTDOWN_HOST_APPLICATION it calls
 * shutDown on the TGVApp singleton. Any other shutdown type does nothing, and so does every other
 * callback.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVError;

/**
 * Adapter class for the TGVAppEventListener interface
 * <p>
 * Convenience class for the use of {@link TGVAppEventListener}. Responds to {@link
 * TGVAppRequestShutdownEvent} from the TGV-Live library.
 * 
 * @see TGVAppEventListener
 * 
 */
public class TGVAppEventAdapter implements TGVAppEventListener
{
    @Override
    public void onInitComplete(TGVAppInitCompleteEvent event)
    {
    }

    @Override
    public void onInitFailed(TGVAppInitFailedEvent event)
    {
    }

    @Override
    public void onSplashScreenDone()
    {
    }

    @Override
    public void onRequestShutdown(TGVAppRequestShutdownEvent event)
    {
        // Only SHUTDOWN_HOST_APPLICATION acts; any other value from getShutdownType leaves the
        // request unhandled by this class.
        if (event.getShutdownType() == TGVAppShutdownType.SHUTDOWN_HOST_APPLICATION)
        {
            // A subclass that overrides onRequestShutdown without calling super skips this call,
            // so the host application then stays up unless the subclass shuts it down itself.
            TGVApp.getInstance().shutDown();
        }
    }

    @Override
    public void onFileProgressResult(TGVAppFileProgressResultEvent event)
    {
    }

    @Override
    public void onDocumentLoaded(TGVAppDocumentLoadedEvent event)
    {
    }

    @Override
    public void onDocumentClosed()
    {
    }

    @Override
    public void onFileInfoResult(TGVAppFileInfoResultEvent event)
    {
    }

    @Override
    public void onTitleInfo(String title)
    {
    }

    /**
     * The listener names this parameter filename; Java passes arguments by position, so the same
     * string arrives here under the name title.
     */
    @Override
    public void onDocumentOnScreen(String title)
    {
    }

    @Override
    public void onDocumentLoadCancel(String title)
    {
    }

    @Override
    public void onScreenPagesChanged(int total, int selected)
    {
    }

    /**
     * The flag named on here is onComplete in the listener, where true means rendering completed
     * after the error and false means rendering failed because of it.
     */
    @Override
    public void onError(TGVError errorType, boolean on)
    {
    }

    @Override
    public void onFatal()
    {
    }

    @Override
    public void onInlineTextEntry(boolean autoShowIME, boolean enableOnScreenIME, boolean multiLine)
    {
    }

    @Override
    public void onSetFullScreen(boolean enable)
    {
    }

    @Override
    public void onSetRequestedOrientation(int enumOrientation)
    {
    }

    @Override
    public void onSetClipboardText(String text)
    {
    }

    @Override
    public void onStartActivityWithIntent(String extras, boolean newTask, String intentPtrStr)
    {
    }

    @Override
    public void onMenuItemSelected(int id)
    {
    }

    @Override
    public void onUe2FileviewerViewChanged(int view)
    {
    }

    @Override
    public void onUe2FileviewerTopbarStatusChanged(int status)
    {
    }

    @Override
    public void onUe2FileviewerDocumentCapabilitiesChanged(TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent event)
    {
    }

    @Override
    public void onUe2FileviewerSelectionInfo(TGVAppUe2FileviewerSelectionInfoEvent event)
    {
    }

    @Override
    public void onUe2FileviewerBusy(int busy, int percent)
    {
    }
}
