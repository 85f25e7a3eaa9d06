package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVError;

import java.util.EventListener;

/**
 * Listener for receiving the application events
 * <p>
 * Provides callbacks that should be implemented by all developers to receive events from the
 * TGV-Live library
 * 
 * @see TGVAppEventAdapter
 * 
 */
public interface TGVAppEventListener extends EventListener
{
    /**
     * Called when the application initialisation phase is complete and the TGV framework is ready
     * to used.
     * @param event
     */
    public void onInitComplete(TGVAppInitCompleteEvent event);

    /**
     * Called when the application initialisation phase has failed.
     * @param event
     */
    public void onInitFailed(TGVAppInitFailedEvent event);

    /**
     * Called when the TGV splash screen is done.
     */
    public void onSplashScreenDone();

    /**
     * Called when a shutdown is requested.
     * 
     * @param event
     */
    public void onRequestShutdown(TGVAppRequestShutdownEvent event);

    /**
     * Called when an operation on a file or directory is in progress.
     * @param event
     */
    public void onFileProgressResult(TGVAppFileProgressResultEvent event);

    /**
     * Called when a document has been loaded ready for display.
     * @param event
     */
    public void onDocumentLoaded(TGVAppDocumentLoadedEvent event);

    /**
     * Called when a document has been closed and the TGV viewer is inactive.
     */
    public void onDocumentClosed();

    /**
     * Provides information on a file or directory that has been requested. 
     * @param event
     */
    public void onFileInfoResult(TGVAppFileInfoResultEvent event);

    /**
     * Callback for the title of the currently displayed document.
     * @param title
     */
    public void onTitleInfo(String title);

    /**
     * Callback for the filename of the document that is on screen.
     * @param filename
     */
    public void onDocumentOnScreen(String filename);

    /**
     * Called when a cancelled document loading operation has been received by the TGV framework.
     * @param filename
     */
    public void onDocumentLoadCancel(String filename);

    /**
     * Called when the number of pages in the current document has changed.
     * @param pages
     * @param currentPage
     */
    public void onScreenPagesChanged(int pages, int currentPage);

    /**
     * Called when an error occurs in the library.
     * 
     * @param errorType
     * @param onComplete if true TGV viewer has completed rendering after an error, if false, rendering of document failed due to error.
     */
    public void onError(TGVError errorType, boolean onComplete);

    /**
     * Called when an fatal event occurs in the TGV-Live framework.
     */
    public void onFatal();

    /**
     *  Called when an inline editing operation is requested.
     * @param autoShowIME
     * @param enableOnScreenIME
     * @param multiLine
     */
    public void onInlineTextEntry(boolean autoShowIME, boolean enableOnScreenIME, boolean multiLine);

    /**
     * Called by important library events that request the activity is set fullscreen or not.
     * @param fullScreen
     */
    public void onSetFullScreen(boolean fullScreen);

    /**
     * The orientation arrives as a raw int, not a TGVEnum; the adapter's override calls it
     * enumOrientation and does nothing with it.
     */
    public void onSetRequestedOrientation(int orientation);

    /**
     * Called when the text in the clipboard needs setting.
     * @param text
     */
    public void onSetClipboardText(String text);

    /**
     * The adapter names these parameters extras and intentPtrStr; only argument position links the
     * two, so read them by order.
     */
    public void onStartActivityWithIntent(String action, boolean newTask, String data);

    /**
     * when a menu item is selected 
     * @param item
     */
    public void onMenuItemSelected(int item);

    /**
     * The view arrives as a raw int; the adapter ignores it, so an implementation that needs it
     * must override this.
     */
    public void onUe2FileviewerViewChanged(int view);

    /**
     * Likewise a raw int status, with an empty default in the adapter.
     */
    public void onUe2FileviewerTopbarStatusChanged(int status);

    /**
     * Called when the capabilities of the current document have changed.
     * @param event
     */
    public void onUe2FileviewerDocumentCapabilitiesChanged(TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent event);

    /**
     * The default adapter drops this event, so selection details reach only implementations that
     * override it.
     */
    public void onUe2FileviewerSelectionInfo(TGVAppUe2FileviewerSelectionInfoEvent event);

    /**
     * The adapter names the second argument percent; nothing in this interface bounds either
     * value.
     */
    public void onUe2FileviewerBusy(int busy, int progress);
}
