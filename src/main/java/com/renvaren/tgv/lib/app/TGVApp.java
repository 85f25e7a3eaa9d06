package com.renvaren.tgv.lib.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.renvaren.tgv.lib.TGVColourRgba;
import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVError;
import com.renvaren.tgv.lib.TGVErrorMap;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVLog;

import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TGVApp represents a single Renvaren Widget. To use Renvaren Widgets and associated functionality you
 * must first call getInstance() to get a handle to the use Renvaren.
 *
 * <p>
 * Use TGVApp to configure the way in which Renvaren Widgets runs, to receive notification on events
 * from the Renvaren Widgets and to inform Renvaren Widgets of events in the user interface. Key events
 * inform the Renvaren Widgets of actions such as activity focus and lifecycle. Other events can
 * include touch events for pointer input actions.
 * </p>
 *
 * <p>
 * Notification events include updates on status and document changes. Listeners are set to receive
 * these notifications.
 * </p>
 *
 */
public final class TGVApp {
    /**
     * Posted as a message to TGVApp to indicate that external uploads are required
     */
    public static final int RenvarenAppMsg_UseExternalUpload = 0x1000;
    /**
     * Posted as a message to TGVApp to indicate that an upload has completed successfully
     */
    public static final int RenvarenAppMsg_UploadComplete = 0x1001;
    /**
     * Posted as a message to TGVApp to indicate that an upload failed
     */
    public static final int RenvarenAppMsg_UploadFailed = 0x1002;
    /**
     * Posted as a message to TGVApp to indicate the host network state has changed
     */
    public static final int RenvarenAppMsg_NeworkStateChanged = 0x1003;
    private static final String debugTag = "TGVApp";
    /**
     * Holds the single TGVApp. Access goes through the synchronized getInstance.
     */
    private static TGVInstanceManager<TGVApp> instanceManager = new TGVInstanceManager<TGVApp>();
    private Context appContext; // Android context
    private Set<TGVAppEventListener> appListeners = null;
    private Handler msgQueue;

    /**
     * Constructor - creates an empty TGVApp bound to an instance of Renvaren Widgets.
     */
    private TGVApp() {
        // The handler and the listener set are created only after initApp returns. Anything
        // reached during initApp therefore finds both fields still unset, so nothing in initApp
        // may depend on them.
        initApp();
        // Listener callbacks are posted to the main looper, so every listener method runs on the
        // UI thread whatever thread the fire method was called on. Posting order per listener is
        // kept, because a Handler runs its Runnables in the order they were posted.
        msgQueue = new Handler(Looper.getMainLooper());
        appListeners = new CopyOnWriteArraySet<TGVAppEventListener>();
    }

    /**
     * Singleton Factory. Creates an instance of the Renvaren Widget and fetches the handle to the
     * TGVApp object.
     *
     * @return Instance of TGVApp.
     */
    public static synchronized TGVApp getInstance() {
        // getInstance is synchronized, so concurrent first calls still create at most one TGVApp.
        TGVApp app = instanceManager.getInstance();
        if (app == null) {
            // There is no existing instance
            app = new TGVApp();
            // Later calls return this same instance for as long as the manager holds it.
            instanceManager.putInstance(app);
        }
        return app;
    }

    /**
     * Removes the singleton instance from the instance manager.
     */
    private synchronized static void removeInstance() {
        instanceManager.removeInstance();
    }

    /**
     * Registers for Renvaren Widget notifications.
     *
     * @param l Listener to register for application event notifications.
     */
    public boolean addAppEventListener(TGVAppEventListener l) {
        // Listeners are held in a set. Adding the same listener twice returns false and it is
        // still notified once. Notification order between listeners is not defined.
        return appListeners.add(l);
    }

    /**
     * Unregisters from Renvaren Widget event notifications.
     *
     * @param l Listener to unregister from application event notifications.
     */
    public boolean removeAppEventListener(TGVAppEventListener l) {
        // Returns false when the listener was not registered.
        return appListeners.remove(l);
    }

    /**
     * Sets the heap limit of Renvaren Widgets.
     *
     * @param maxSize Max Bytes to allocate.
     * @return Indicates the result of the command.
     */
    public TGVCommandResult setHeapLimit(int maxSize) {
        TGVLog.d(debugTag, "setHeapLimit");
        int result = nativeSetHeapLimit(maxSize);
        // COMMAND_QUEUED means only that the command was accepted by the native layer. It does not
        // mean the heap limit is already in force.
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Makes Renvaren Widgets use an expanding heap.
     *
     * @return Indicates the result of the command.
     */
    public TGVCommandResult setExpandingHeap() {
        TGVLog.d(debugTag, "setExpandingHeap");
        int result = nativeSetExpandingHeap();
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Sets the location of Renvaren assets, such as fonts or other external dependencies, to the supplied string.
     *
     * @param path Path to assets.
     * @return Indicates the result of the command.
     */
    public TGVCommandResult setAssetPath(String path) {
        TGVLog.d(debugTag, "setAssetPath(" + path + ")");
        int result = nativeSetAssetPath(path);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Turns a document URI into the path string handed to the native layer. Content URIs get a
     * built path ending in a file name, file URIs give their path, and any other scheme gives its
     * path only.
     */
    public String uriToPath(final Uri uri, final Context ctx) {
        String path = null;

        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String upath = uri.getPath();
        String query = uri.getQuery();
        String us = uri.toString();

        // The URI must have a scheme, because startsWith is called on it directly. Any scheme that
        // begins with "content" takes this branch.
        if (scheme.startsWith("content")) {
            // Attempt to obtain file name more accurately.
            String display_name = null;
            ContentResolver content = ctx.getContentResolver();
            Cursor cursor = null;
            try {
                // Only DISPLAY_NAME is requested. If the provider has no such column, or returns
                // no rows, the exception is caught below and display_name stays null.
                cursor = content.query(uri, new String[] {
                        MediaStore.MediaColumns.DISPLAY_NAME
                }, null, null, null);
                if (cursor != null) {
                    // The result of moveToFirst is not checked. On an empty cursor, getString
                    // throws, and that exception lands in the catch below.
                    cursor.moveToFirst();
                    final int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    display_name = cursor.getString(idx);
                }
            } catch (Exception e) {
                TGVLog.d(debugTag, "Caught exception trying to display name");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // We'll need to provide a concocted file path with a name and some heuristics.
            StringBuilder sb = new StringBuilder();
            sb.append("/").append(scheme).append("/").append(authority).append(upath);

            // Try to find a filename to use...
            if (display_name == null) {
                // Get the file extension
                MimeTypeMap.getSingleton();
                // getFileExtensionFromUrl returns an empty string when the URI has no extension.
                // For example, ".../scan.pdf" yields "pdf", while ".../file/42" yields "".
                String ext = MimeTypeMap.getFileExtensionFromUrl(us).trim();

                // Mail attachments get the name "attachment", anything else "content".
                if (us.contains("attachment") || us.contains("mail")) {
                    display_name = "attachment";
                } else {
                    display_name = "content";
                }

                if (ext != null && ext.length() > 0) {
                    display_name += "." + ext;
                }
            }

            // The display name is always the last path segment, whether it came from the provider
            // or from the fallback above.
            sb.append("/").append(display_name);

            path = sb.toString();
        } else if (scheme.startsWith("file")) {
            // A file URI with a query is returned whole, including scheme and query. It also
            // returns before the log line below.
            if (query != null) {
                // A file URI with a query is handed over whole
                return us;
            } else {
                path = upath;
            }
        } else {
            // Any other scheme: just give the path to work with...
            path = upath;
        }

        TGVLog.i(debugTag, "Starting Renvaren with file " + path);
        return path;
    }

    /**
     * Starts Renvaren Widgets.
     *
     * @param iniFile The path to the config file or an empty string if to be used.
     * @param initialDocPath          URI of the initial document.
     * @param activity                The activity to connect to TGV.
     * @return Indicates the initialisation complete event has been placed on the system handler
     * queue.
     */
    public TGVCommandResult start(String iniFile, Uri initialDocPath, Context activity) {
        // appContext must be set before uriToPath runs, and before getLocalAppStorage can be used.
        // This overload calls uriToPath without a null check, so initialDocPath must not be null
        // here.
        appContext = activity;
        return start(iniFile, uriToPath(initialDocPath, activity), activity);
    }

    /**
     * Allows specification of which Views you want in the Renvaren Widget Windows when Renvaren is
     * started.
     *
     * @param iniFile     The path to the config file or an empty string if to be used.
     * @param initialDocPath URI of the initial document, or null.
     * @param activity Context activity is an android context for system callbacks.
     * @param views Set the Views to be added to Renvaren Widget Window upon Initialisation
     * @return Indicates the initialisation complete event has been placed on the system handler
     * queue.
     */
    public TGVCommandResult start(String iniFile, Uri initialDocPath, Context activity,
            TGVAppViews views) {
        appContext = activity;
        // Unlike the overload without views, this one accepts a null URI and then starts with a
        // null document path.
        return start(iniFile, ((initialDocPath != null) ? uriToPath(initialDocPath, activity) :
                null), activity, views);
    }

    /**
     * Starts Renvaren Widgets.
     *
     * @param iniFile The path to the config file or an empty string if to be used.
     * @param initialDocPath          Path of the initial document.
     * @param activity                The activity to connect to TGV.
     * @return Indicates the initialisation complete event has been placed on the system handler
     * queue.
     */
    public TGVCommandResult start(String iniFile, String initialDocPath, Context activity) {
        TGVLog.d(debugTag, "start");
        appContext = activity;
        return (nativeStart(iniFile, initialDocPath) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Allows specification of which Views you want in the Renvaren Widget Windows when Renvaren is
     * started.
     *
     * @param iniFile     The path to the config file or an empty string if to be used.
     * @param initialDocPath Path of the initial document.
     * @param activity Context activity is an android context for system callbacks.
     * @param views Set the Views to be added to Renvaren Widget Window upon Initialisation
     * @return Indicates the initialisation complete event has been placed on the system handler
     * queue.
     */
    public TGVCommandResult start(String iniFile, String initialDocPath, Context activity,
            TGVAppViews views) {
        TGVLog.d(debugTag, "start View: " + views);
        appContext = activity;
        // views must not be null, because toInt is called on it directly.
        return (nativeStartWithView(iniFile, initialDocPath, views.toInt()) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Starts Renvaren Widgets without an initial document.
     *
     * @param iniFile  The path to the config file or an empty string if to be used.
     * @param activity Constructor initialiser to set android context
     * @return Indicates the initialisation complete event has been placed on the system handler
     * queue.
     */
    public TGVCommandResult start(String iniFile, Context activity) {
        TGVLog.d(debugTag, "start");
        appContext = activity;
        // A null document path means no initial document is loaded.
        return (nativeStart(iniFile, null) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Adds an embedded application.
     *
     * @param iniFile  The INI file.
     * @param cmdLine The command line string.
     * @return Indicates the call has been queued for execution.
     */
    public TGVCommandResult addEmbedded(String iniFile, String cmdLine) {
        TGVLog.d(debugTag, "addEmbedded");
        return (nativeAddEmbedded(iniFile, cmdLine) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Removes an embedded application.
     *
     * @param info Event object obtained when embedded app started.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult removeEmbedded(TGVAppInitCompleteEvent info) {
        TGVLog.d(debugTag, "removeEmbedded");
        // info must be the event received in onInitComplete. Its app handle identifies which
        // embedded application to remove.
        return (nativeRemoveEmbedded(info.getAppHandlePtr()) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Brings an embedded application to the front.
     *
     * @param info Event object obtained when embedded app started.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult bringEmbeddedToFront(TGVAppInitCompleteEvent info) {
        TGVLog.d(debugTag, "bringEmbeddedToFront");
        // Both the app handle and the init function pointer come from the same init-complete
        // event.
        return (nativeBringEmbeddedToFront(info.getAppHandlePtr(), info
                .getInitFnPtr()) == 1) ? TGVCommandResult.COMMAND_QUEUED :
                TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Shuts down a Renvaren Application.
     *
     * @return completion of the operation.
     */
    public boolean shutDown() {
        TGVLog.d(debugTag, "shutDown");
        // Unlike most commands, shutdown reports a plain boolean: true only when the native call
        // returns 1.
        return (nativeShutDown() == 1);
    }

    /**
     * Loads a Document into Renvaren Widgets.
     *
     * @param uri      The uri of the input Document.
     * @param activity The android context.
     * @param flags    Additional document flags.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocument(Uri uri, Context activity, TGVAppLoadFlags flags) {
        TGVLog.d(debugTag, "loadDocument from uri");
        return loadDocument(uriToPath(uri, activity), flags);
    }

    /**
     * Loads a Document into Renvaren Widgets.
     *
     * @param uri      The uri of the input Document.
     * @param activity The android context.
     * @param flags    Additional document flags.
     * @param views    Set the Views in the Window + the Views used to display the Document
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocument(Uri uri, Context activity, TGVAppLoadFlags flags,
            TGVAppViews views) {
        TGVLog.d(debugTag, "loadDocument from uri: View" + views);
        return loadDocument(uriToPath(uri, activity), flags, views);
    }

    /**
     * Loads a Document into Renvaren Widgets.
     *
     * @param path  The path of the input Document.
     * @param flags Additional document flags.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocument(String path, TGVAppLoadFlags flags) {
        TGVLog.d(debugTag, "loadDocument");
        int result = nativeLoadDocument(path, flags.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Loads a Document into Renvaren Widgets.
     *
     * @param path  The path of the input Document.
     * @param flags Additional document flags.
     * @param views Set the Views to be added to the Window to display the Document
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocument(String path, TGVAppLoadFlags flags, TGVAppViews views) {
        TGVLog.d(debugTag, "loadDocument");
        int result = nativeLoadDocumentWithView(path, flags.toInt(), views.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Loads a Document into Renvaren Widgets without flags.
     *
     * @param path The path to the input Document.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocument(String path) {
        TGVLog.d(debugTag, "loadDocument");
        // This overload passes 0 as the flag value.
        int result = nativeLoadDocument(path, 0);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Loads a Document held in memory into Renvaren Widgets.
     *
     * @param data     The buffer containing the input Document data.
     * @param size     The size of the document data.
     * @param fileName The filename associated to the document.
     * @param flags    Associated Document flags.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocumentFromMemory(byte[] data, long size, String fileName,
            TGVAppLoadFlags flags) {
        TGVLog.d(debugTag, "loadDocumentFromMemory");
        // size is passed through unchanged, separately from data.length.
        int result = nativeLoadDocumentFromMemory(data, size, fileName, flags.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Loads a Document from a URL into Renvaren Widgets.
     *
     * @param documentUrl       The URL of the input Document.
     * @param documentLoadFlags Additional Document flags.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadDocumentUrl(String documentUrl, TGVAppLoadFlags documentLoadFlags) {
        TGVLog.d(debugTag, "loadDocumentUrl");
        int result = nativeLoadDocumentUrl(documentUrl, documentLoadFlags.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Loads a hyperlink or other URL given as user input into Renvaren Widgets.
     *
     * @param documentUrl       The URL of the input Document.
     * @param documentLoadFlags Additional Document flags (see
     *                          {@link #loadDocument}).
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult loadUrlUserInput(String documentUrl, TGVAppLoadFlags documentLoadFlags) {
        TGVLog.d(debugTag, "loadUrlUserInput");
        int result = nativeLoadUrlUserInput(documentUrl, documentLoadFlags.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Reloads a Document into Renvaren Widgets.
     *
     * @param flags Additional Document flags.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult reloadDocument(TGVAppLoadFlags flags) {
        TGVLog.d(debugTag, "reloadDocument");
        int result = nativeReloadDocument(flags.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Reloads a Document into Renvaren Widgets.
     *
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult reloadDocument() {
        TGVLog.d(debugTag, "reloadDocument");
        // This overload passes 0 as the flag value, as loadDocument(String) does.
        int result = nativeReloadDocument(0);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Closes any Document that is loaded.
     *
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult closeDocument() {
        TGVLog.d(debugTag, "closeDocument");
        int result = nativeCloseDocument();
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Tells Renvaren Widgets that it has been hidden.
     *
     * @return True if the native call succeeded.
     */
    public boolean hidden() {
        TGVLog.d(debugTag, "hidden");
        // hidden reports a boolean, while exposed below reports a TGVCommandResult. In both, 1
        // means success.
        int result = nativeHidden();
        return (result == 1);
    }

    /**
     * Tells Renvaren Widgets that it has been exposed.
     *
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult exposed() {
        TGVLog.d(debugTag, "exposed");
        int result = nativeExposed();
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Sends a notification signalling a pause in focus to Renvaren Widgets.
     */
    public void deactivate() {
        TGVLog.d(debugTag, "focusPause");
        nativeDeactivate();
    }

    /**
     * Sends a notification signalling a resume of the focus to Renvaren Widgets.
     */
    public void activate() {
        TGVLog.d(debugTag, "focusResume");
        nativeActivate();
    }

    /**
     * Helper function to convert strings to the correct byte array for the native layer.
     *
     * @param string The String to process.
     * @return The null-terminated UTF-8 bytes of the string, or null.
     */
    public byte[] stringToByteArray(String string) {
        byte[] result = null;

        // A null string gives null. An empty string gives a one-byte array holding only the
        // terminator.
        if (string != null) {
            try {

                byte[] utf8 = string.getBytes("UTF-8");

                int stringLength = utf8.length;
                // One extra byte is allocated for the terminating zero. For example, "héllo"
                // encodes to 6 UTF-8 bytes, giving a 7-byte array with a 0 at index 6.
                result = new byte[stringLength + 1];

                int i = 0;
                while (i < stringLength) {
                    result[i] = utf8[i];
                    i++;
                }
                result[i] = 0; // Null-term byte array

            } catch (Exception e) {
                // If encoding fails, the result is null rather than a partial array.
                result = null;
            }
        }

        return result;
    }

    /**
     * Provides feedback to Renvaren Widgets about the result of an upload completion.
     *
     * @param msg     The body of the message to be posted.
     * @param success If the upload was successful.
     */
    public void notifyUploadResult(String msg, boolean success) {
        TGVLog.d(debugTag, "notifyUploadResult");

        if (success) {
            // The length passed on includes the terminator. For example, "ok" is posted as 3
            // bytes.
            byte[] msgBytes = stringToByteArray(msg);
            int len = 0;
            if (msgBytes != null) {
                // When msg is null, the body is null and the length is 0.
                len = msgBytes.length;
            }
            nativePostMessage(RenvarenAppMsg_UploadComplete, msgBytes, len);
        } else {
            // A failed upload is posted with no body, whatever msg holds.
            nativePostMessage(RenvarenAppMsg_UploadFailed, null, 0);
        }
    }

    /**
     * Suspends a Renvaren Application.
     */
    public void suspend() {
        TGVLog.d(debugTag, "suspend");
        nativeSuspend();
    }

    /**
     * Resumes a Renvaren Application.
     */
    public void resume() {
        TGVLog.d(debugTag, "resume");
        nativeResume();
    }

    /**
     * Informs the Renvaren Application that the given key has been pressed on the device.
     *
     * @param code   The key press event specified as {@link TGVCommand}.
     * @param reason The reason the key was pressed as INT.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyPress(TGVCommand code, int reason) {
        TGVLog.d(debugTag, "keyPress: command code: " + code);
        int result = nativeKeyPress(code.getValue(), reason);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }
    /**
     * Informs the Renvaren Application that the given key has been pressed on the device.
     *
     * @param code   The key press event specified as {@link TGVKey}.
     * @param reason The reason the key was pressed as INT.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyPress(TGVKey code, int reason) {
        TGVLog.d(debugTag, "keyPress: key code: " + code);
        int result = nativeKeyPress(code.getValue(), reason);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that the given key has been pressed on the device.
     *
     * @param code The key press event specified as INT.
     * @param reason The reason the key was pressed as INT.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyPress(int code, int reason) {
        TGVLog.d(debugTag, "keyPress: key code:" + code);
        int result = nativeKeyPress(code, reason);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that the given key has been released on the device.
     *
     * @param code   The key press event specified as {@link TGVCommand}.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyRelease(TGVCommand code) {
        TGVLog.d(debugTag, "keyRelease: command code: " + code);
        int result = nativeKeyRelease(code.getValue());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that the given key has been released on the device.
     *
     * @param code   The key press event specified as {@link TGVKey}.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyRelease(TGVKey code) {
        TGVLog.d(debugTag, "keyRelease: key code: " + code);
        int result = nativeKeyRelease(code.getValue());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that the given key has been released on the device.
     *
     * @param code   The key press event specified as INT.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyRelease(int code) {
        TGVLog.d(debugTag, "keyRelease: key code:" + code);
        int result = nativeKeyRelease(code);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that the IME has a string that is currently being composed.
     *
     * @param text   The string to be composed in an input field specified as String.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult imeTextComposing(String text) {
        TGVLog.d(debugTag, "ImeTextComposing: text:" + text);
        int result = nativeImeTextComposing(text);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that the IME has a committed string.
     *
     * @param text   The string to be committed in an input field specified as String.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult imeTextCommitted(String text) {
        TGVLog.d(debugTag, "ImeTextCommitted: text:" + text);
        int result = nativeImeTextCommitted(text);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application of the current state of the on screen keyboard
     *
     * @param visible   true if the keyboard is visible.
     * @param docked   true if the keyboard is docked.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult keyboardVisible(boolean visible, boolean docked) {
        TGVLog.d(debugTag, "keyboardVisible: " + visible + " " + docked);
        int result = nativeKeyboardVisible(visible, docked);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that a pointer down event has taken place.
     *
     * @param id The identifier of the pointer.
     * @param timestamp The time-stamp associated with the event.
     * @param x          The x coordinate at the point of the touch event.
     * @param y          The y coordinate at the point of the touch event.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult pointerDown(int id, long timestamp, int x, int y) {
        TGVLog.d(debugTag, "pointerDown:" + x + ", " + y + "," + timestamp + "," + id);
        int result = nativePointerDown(id, timestamp, x, y);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that a pointer move event has taken place.
     *
     * @param id The identifier of the pointer.
     * @param timestamp The time-stamp associated with the event.
     * @param x          The x coordinate at the point of the touch event.
     * @param y          The y coordinate at the point of the touch event.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult pointerMove(int id, long timestamp, int x, int y) {
        int result = nativePointerMove(id, timestamp, x, y);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Informs the Renvaren Application that a pointer up event has taken place.
     *
     * @param id The identifier of the pointer.
     * @param timestamp The time-stamp associated with the event.
     * @param x          The x coordinate at the point of the touch event.
     * @param y          The y coordinate at the point of the touch event.
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult pointerUp(int id, long timestamp, int x, int y) {
        TGVLog.d(debugTag, "pointerUp:" + x + ", " + y + "," + timestamp + "," + id);
        int result = nativePointerUp(id, timestamp, x, y);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Gets whether soft key repeats are enabled.
     *
     * @return True if soft key repeats enabled.
     */
    public boolean getSoftKeyRepeats() {
        return nativeGetSoftKeyRepeats();
    }

    /**
     * Enables or disables soft key repeats.
     *
     * @param enable true to enable soft key repeats, otherwise false.
     * @throws IllegalStateException key repeats and release both enabled
     */
    public void setSoftKeyRepeats(boolean enable) {
        // Soft key repeats and soft key release are mutually exclusive. The check reads the
        // current native setting, and disabling is always allowed.
        if (enable && getSoftKeyRelease()) {
            throw new IllegalStateException("Can't set both soft repeats and soft release");
        }
        nativeSetSoftKeyRepeats(enable);
    }

    /**
     * Gets whether soft key releases are enabled.
     *
     * @return True if soft key releases enabled.
     */
    public boolean getSoftKeyRelease() {
        return nativeGetSoftKeyRelease();
    }

    /**
     * Enables or disables soft key releases.
     *
     * @param enable true to enable soft key release, otherwise false.
     * @throws IllegalStateException key repeats and release both enabled
     */
    public void setSoftKeyRelease(boolean enable) {
        // This mirrors setSoftKeyRepeats: release cannot be enabled while repeats are on.
        if (enable && getSoftKeyRepeats()) {
            throw new IllegalStateException("Can't set both soft repeats and soft release");
        }
        nativeSetSoftKeyRelease(enable);
    }

    /**
     * Gets the info for the current document.
     *
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult getFileInfo() {
        TGVLog.d(debugTag, "getFileInfo");
        int result = nativeGetFileInfo();
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Stops the current document.
     *
     * @return Indicates the call has been queued for execution and will complete asynchronously.
     */
    public TGVCommandResult stopDocument() {
        TGVLog.d(debugTag, "stopDocument");
        int result = nativeStopDocument();
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Configures the time slice to be used by the Application.
     *
     * @param mslice     Interval in milliseconds for each time slice.
     * @param msnapshot  Interval in milliseconds for each time snapshot.
     */
    public void setTimeSlice(int mslice, int msnapshot) {
        TGVLog.d(debugTag, "setTimeSlice");
        nativeSetTimeSlice(mslice, msnapshot);
    }

    /**
     * Yields the current time slice.
     */
    public void yieldNow() {
        TGVLog.d(debugTag, "yieldNow");
        nativeYieldNow();
    }

    /**
     * Sets the fit mode to apply to the current document.
     *
     * @param fitMode The fit mode of the document.
     * @return Indicates the result of the command.
     */
    public TGVCommandResult fitDocument(TGVAppFit fitMode) {
        TGVLog.d(debugTag, "fitDocument");
        int result = nativeFitDocument(fitMode.toInt());
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Sends a menu command to Renvaren Widgets.
     *
     * @param menuItemSelectedCommand The menu command.
     * @param itemData                The item data.
     * @return Indicates the result of the command.
     */
    public TGVCommandResult sendCommand(TGVAppMenuItemSelected menuItemSelectedCommand, String itemData) {
        // The menu command is sent as its int value together with the raw item data string.
        int result = nativeSendCommand(menuItemSelectedCommand.toInt(), itemData);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Notify Renvaren Widgets of a change of the selection style
     */
    public TGVCommandResult setSelectionStyle(String colour) {
        int result = nativeSetSelectionStyle(colour);
        return (result == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }


    /**
     * Enters Renvaren Widgets.
     */
    public void enterRenvaren() {
        nativeEnterRenvaren();
    }

    /**
     * Leaves Renvaren Widgets.
     */
    public void leaveRenvaren() {
        nativeLeaveRenvaren();
    }

    /**
     * Native initialisation, called from the constructor.
     */
    private native void initApp();

    /**
     * The int-returning natives report 1 when the command was accepted. Every wrapper maps 1 to
     * COMMAND_QUEUED and any other value to COMMAND_FAILED.
     */
    protected final native int nativeSetHeapLimit(int maxBytes);

    protected final native int nativeSetExpandingHeap();

    protected final native int nativeSetAssetPath(String iniFile);

    protected final native int nativeStart(String initFileData,
                                           String initFilePath);

    protected final native int nativeStartWithView(String initFileData,
                                                   String initFilePath,
                                                   int defaultViews);


    protected final native int nativeAddEmbedded(String initFileData,
                                                 String initFilePath);

    protected final native int nativeRemoveEmbedded(int appHandle);

    protected final native int nativeBringEmbeddedToFront(int appHandle,
                                                          int initFnPtr);

    protected final native int nativeShutDown();

    protected final native int nativeLoadDocument(String docAbsPath, int flags);

    protected final native int nativeLoadDocumentWithView(String docAbsPath,
                                                          int flags,
                                                          int views);

    protected final native int nativeLoadDocumentFromMemory(byte[] buffer,
                                                            long size,
                                                            String uri,
                                                            int flags);

    protected final native int nativeLoadDocumentUrl(String docUrl, int flags);

    protected final native int nativeLoadUrlUserInput(String docUrl, int flags);

    protected final native int nativeReloadDocument(int flags);

    protected final native int nativeCloseDocument();

    protected final native int nativeHidden();

    protected final native int nativeExposed();

    protected final native void nativeDeactivate();

    protected final native void nativeActivate();

    protected final native int nativePostMessage(int what, byte[] msg, int length);

    protected final native void nativeSuspend();

    protected final native void nativeResume();

    protected final native int nativeKeyPress(int code, int reason);

    protected final native int nativeKeyRelease(int code);

    protected final native int nativeImeTextComposing(String code);

    protected final native int nativeImeTextCommitted(String code);

    protected final native int nativeKeyboardVisible(boolean visible,
                                                     boolean docked);

    protected final native int nativePointerDown(int id,
                                                 long timestamp,
                                                 int x,
                                                 int y);

    protected final native int nativePointerMove(int id,
                                                 long timestamp,
                                                 int x,
                                                 int y);

    protected final native int nativePointerUp(int id,
                                               long timestamp,
                                               int x,
                                               int y);

    protected final native boolean nativeGetSoftKeyRepeats();

    protected final native void nativeSetSoftKeyRepeats(boolean enable);

    protected final native boolean nativeGetSoftKeyRelease();

    protected final native void nativeSetSoftKeyRelease(boolean enable);

    protected final native int nativeGetFileInfo();

    protected final native int nativeStopDocument();

    protected final native void nativeSetTimeSlice(int mslice, int msnapshot);

    protected final native void nativeYieldNow();

    protected final native int nativeFitDocument(int fitMode);

    protected final native int nativeSendCommand(int commandIdInt, String itemDataString);

    protected final native int nativeSetSelectionStyle(String colour);

    protected final native void nativeEnterRenvaren();

    protected final native void nativeLeaveRenvaren();

    /**
     * Fires an initialisation complete event to the listeners.
     */
    void fireInitCompleteEvent(int appHandle, int watchdogTimer) {
        TGVLog.d(debugTag, "fireInitCompleteEvent");

        // An event is built and posted only when at least one listener is registered. With none,
        // it is dropped rather than held, so a listener added later never receives it.
        if (!appListeners.isEmpty()) {
            notifyAppEvent(new TGVAppInitCompleteEvent(this, appHandle, watchdogTimer));
        }
    }

    /**
     * Fires an initialisation failed event to the listeners.
     *
     * @param errCode The error code mapped to TGVAppInitFailedCode.
     */
    void fireInitFailedEvent(int errCode) {
        TGVLog.d(debugTag, "fireInitFailedEvent");

        if (!appListeners.isEmpty()) {
            // The native error code is mapped to TGVAppInitFailedCode before logging, so the log
            // shows the mapped value.
            final TGVAppInitFailedCode reason = TGVAppInitFailedCodeMap.getInstance()
                    .get(errCode);
            TGVLog.e(debugTag, "Init failed with error code: " + reason);
            notifyAppEvent(new TGVAppInitFailedEvent(this, reason));
        }
    }

    /**
     * Fires when the splash screen is done.
     *
     */
    void fireSplashScreenDoneEvent() {
        TGVLog.d(debugTag, "fireSplashScreenDoneEvent");
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    // Here the try sits inside the Runnable. A RuntimeException from one listener
                    // is swallowed on the main thread and does not stop the Runnables already
                    // posted for the other listeners.
                    try {
                        listener.onSplashScreenDone();
                    } catch (RuntimeException exception) {
                    }
                }
            });

        }
    }

    /**
     * Fires when a shutdown is requested.
     *
     * @param value The shutdown type, mapped to TGVAppShutdownType.
     */
    void fireRequestShutdownEvent(int value) {
        TGVLog.d(debugTag, "fireRequestShutdownEvent");

        if (!appListeners.isEmpty()) {
            // The native shutdown value is mapped through TGVAppShutdownTypeMap before it reaches
            // listeners.
            notifyAppEvent(new TGVAppRequestShutdownEvent(this, TGVAppShutdownTypeMap.getInstance().get(value)));
        }
    }

    /**
     * Fires on receipt of a file progress result.
     *
     * @param fileHandle   The handle of the file.
     * @param errCode      The error code.
     * @param bytesDone    The progress of bytes done.
     */
    void fireFileProgressResultEvent(int fileHandle, int errCode, int bytesDone) {
        TGVLog.d(debugTag, "fireFileProgressResultEvent");

        if (!appListeners.isEmpty()) {
            notifyAppEvent(new TGVAppFileProgressResultEvent(this,
                    fileHandle, errCode, bytesDone));
        }
    }

    /**
     * Fires when a document has finished loading.
     *
     * @param status          Status code of the load (See TGVAppLoadedStatus).
     * @param numPages        Number of pages in the document.
     * @param readOnly        If the document is read only.
     * @param paginatable     If the document is paginatable.
     * @param protectedCree   If the document is protected.
     * @param fileApproxChars Approximate number of characters in the file.
     * @param charSet         Character set of the document.
     * @param statusFlags     Status information pertaining to the document.
     */
    void fireDocumentLoadedEvent(int status,
            int numPages,
            boolean readOnly,
            boolean paginatable,
            boolean protectedCree,
            int fileApproxChars,
            int charSet,
            int statusFlags) {
        TGVLog.d(debugTag, "fireDocumentLoadedEvent");

        if (!appListeners.isEmpty()) {
            // All three native ints are mapped to their enum types once, on the calling thread,
            // before the event is built.
            TGVAppLoadedStatus loadedStatus = TGVAppLoadedStatusMap.getInstance().get(status);
            TGVAppCharSet charSetEnum = TGVAppCharSetMap.getInstance().get(charSet);
            TGVAppLoadedFlags statusFlagsEnum = TGVAppLoadedFlagsMap.getInstance().get(statusFlags);

            TGVLog.d(debugTag, "Document loaded");
            // This only logs. The partial-load status is passed to listeners unchanged in
            // loadedStatus.
            if (loadedStatus != TGVAppLoadedStatus.FULLY_LOADED) {
                TGVLog.d(debugTag, "-- some content could not be displayed --");
            }

            notifyAppEvent(new TGVAppDocumentLoadedEvent(this,
                    loadedStatus, numPages,
                    readOnly, paginatable,
                    protectedCree, fileApproxChars,
                    charSetEnum, statusFlagsEnum));
        }
    }


    /**
     * Fires when a document has been closed.
     * */
    void fireDocumentClosedEvent() {
        TGVLog.d(debugTag, "fireDocumentClosedEvent");

        if (!appListeners.isEmpty()) {
            notifyAppEvent(new TGVAppDocumentClosedEvent(this));
        }
    }


    /**
     * Fires when Renvaren Widgets has obtained file information regarding the
     * current document.
     *
     * @param title   Document title.
     * @param author  Document author.
     * @param subject Document subject.
     */
    void fireFileInfoResultEvent(String title, String author, String subject) {
        TGVLog.d(debugTag, "fireFileInfoResultEvent");

        if (!appListeners.isEmpty()) {
            // Null strings are replaced with "", so listeners never receive null title, author or
            // subject.
            notifyAppEvent(new TGVAppFileInfoResultEvent(this,
                    title == null ? "" : title,
                    author == null ? "" : author,
                    subject == null ? "" : subject));
        }
    }

    /**
     * Fires to update any title information.
     *
     * @param title The title information.
     */
    void fireTitleInfoEvent(final String title) {
        for (final TGVAppEventListener listener : appListeners) {
            // The try covers only the call to post. onTitleInfo runs later on the main looper,
            // outside this try.
            try {
                msgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTitleInfo(title);
                    }
                });
            } catch (RuntimeException e) {
                // Ignore posting failures.
            }
        }
    }

    /**
     * Fires when a document is on screen.
     *
     * @param url The document URL.
     */
    void fireDocumentOnScreenEvent(final String url) {
        for (final TGVAppEventListener listener : appListeners) {
            // As in fireTitleInfoEvent, only posting is guarded here. onDocumentOnScreen runs
            // later, outside this try.
            try {
                msgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDocumentOnScreen(url);
                    }
                });
            } catch (RuntimeException e) {
                // Ignore posting failures.
            }
        }
    }

    /**
     * Fires when a document load has been cancelled.
     *
     * @param url The URL of the document that was cancelled
     */
    void fireDocumentLoadCancelledEvent(final String url) {
        TGVLog.d(debugTag, "fireDocumentLoadCancelledEvent");
        for(final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    // The guard is inside the Runnable, so a listener that throws while handling a
                    // cancelled load is skipped and the rest still run.
                    try{
                        listener.onDocumentLoadCancel(url);
                    } catch (RuntimeException e){
                        // Ignore listener failures.
                    }
                }
            });
        }
    }


    /**
     * Fires on an inline text entry request.
     *
     * @param sendText Whether text should be sent.
     * @param secret   Whether the entry is secret, such as a password.
     * @param reset    Whether the entry should be reset.
     */
    void fireInlineTextEntryEvent(final boolean sendText, final boolean secret,
                                  final boolean reset) {
        for (final TGVAppEventListener listener : appListeners) {
            // Only posting is guarded here. onInlineTextEntry runs later on the main looper,
            // outside this try.
            try {
                msgQueue.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onInlineTextEntry(sendText, secret, reset);
                    }
                });
            } catch (RuntimeException e) {
                // Ignore posting failures.
            }
        }
    }

    /**
     * Fires if the On Screen View changes number of pages or current page.
     *
     * @param currentPage The number of the current page.
     * @param numPages    The number of pages.
     */
    void firePagesChangedCallback(final int currentPage, final int numPages) {
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
    
                @Override
                public void run() {
                    try{
                        listener.onScreenPagesChanged(currentPage, numPages);
                    } catch (RuntimeException e){
                        // Ignore listener failures.
                    }
                }
            });

       }
    }

    /**
     * Fires an error to the listeners.
     *
     * @param code The error number mapped to TGVError.
     * @param outOfMemory Whether the error is an out of memory error.
     */
    void fireErrorCallback(int code, final boolean outOfMemory) {
         // The error code is mapped once, on the calling thread. All posted Runnables share the
         // same TGVError instance.
         final TGVError err = TGVErrorMap.getInstance().get(code);
        
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                
                @Override
                public void run() {
                    // A listener exception is swallowed, so one failing onError does not block
                    // delivery to the others.
                    try{
                        listener.onError(err, outOfMemory);
                    } catch (RuntimeException e){
                        // Ignore listener failures.
                    }
                }
            });
        }
    }

    /**
     * Fires a fatal error to the listeners.
     *
     */
    void fireFatalErrorCallback() {
        for(final TGVAppEventListener listener : appListeners){
            msgQueue.post(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        listener.onFatal();
                    } catch (RuntimeException e) {
                        // Ignore listener failures.
                    }
                }
            });
        }
    }

    /**
     * Sets the app UI to be full screen.
     *
     * @param enable True if it is to be set to full screen.
     */
    void fireSetFullScreen(final boolean enable) {
        TGVLog.d(debugTag, "fireSetFullScreen");
        // Each listener receives its own Runnable with the same enable value.
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onSetFullScreen(enable);
                    } catch (RuntimeException exception) {
                        // Something has gone wrong.
                    }
                }
            });
        }
    }

    /**
     * Sets some text to the platform clipboard.
     *
     * @param text The text to set to the clipboard.
     */
    void fireSetClipboardText(final String text) {
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onSetClipboardText(text);
                    } catch (RuntimeException exception) {
                    }
                }
            });
        }
    }

    /**
     * Starts a new activity with the specified intent.
     *
     * @param action        Type of action to perform.
     * @param enableHistory Whether history is enabled.
     * @param url           The URL to action.
     */
    void fireStartActivityWithIntent(final String action, final boolean enableHistory, final String url) {
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onStartActivityWithIntent(action, enableHistory, url);
                    } catch (RuntimeException exception) {
                    }
                }
            });
        }
    }

    /**
     * Fires requested orientation change.
     *
     * @param reqOrient The direction to set the orientation.
     */
    void fireSetRequestedOrientation(int reqOrient) {
        TGVLog.d(debugTag, "fireSetRequestedOrientation");
        // The orientation is computed once before posting, so every listener receives the same
        // Android constant.
        final int orientation;

        int landscape = TGVAppScreenOrientation.LANDSCAPE.toInt();
        int portrait = TGVAppScreenOrientation.PORTRAIT.toInt();
        int locked = TGVAppScreenOrientation.LOCKED.toInt();

        // The library's orientation values map to Android constants as follows: landscape becomes
        // sensor landscape, portrait becomes sensor portrait, and locked becomes NOSENSOR. Any
        // other value falls back to SCREEN_ORIENTATION_UNSPECIFIED.
        if (reqOrient == landscape) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if (reqOrient == portrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (reqOrient == locked) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onSetRequestedOrientation(orientation);
                    } catch (RuntimeException exception) {
                        // Something has gone wrong.
                    }
                }
            });
        }
    }

    /**
     * Fires a selected menu item.
     *
     * @param menuItemId Id of the selected menu item.
     */
    void fireMenuItemSelectedEvent(final int menuItemId) {
        TGVLog.d(debugTag, "fireMenuItemSelectedEvent");
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onMenuItemSelected(menuItemId);
                    } catch (RuntimeException exception) {
                        // Something went wrong.
                    }
                }
            });
        }
    }

    /**
     * Fires the selected view.
     *
     * @param newView The new View.
     */
    void fireUe2FileviewerViewChangedEvent(final int newView) {
        TGVLog.d(debugTag, "fireUe2FileviewerViewChangedEvent");
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onUe2FileviewerViewChanged(newView);
                    } catch (RuntimeException exception) {
                    }
                }
            });
        }
    }

    /**
     * Fires if the UE2 top bar status changes.
     *
     * @param visible  Top bar visibility status state.
     */
    void fireUe2FileviewerTopbarStatusChangedEvent(final int visible) {
        TGVLog.d(debugTag, "fireUe2FileviewerTopbarStatusChangedEvent");
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onUe2FileviewerTopbarStatusChanged(visible);
                    } catch (RuntimeException exception) {
                    }
                }
            });
        }
    }

    /**
     * Fires when the UE2 document capabilities change. Each int flag is non-zero when the
     * option is currently available.
     *
     * @param canAlignText                       If the option to align text is currently available.
     * @param canChangeFont                      If the option to change the current font is currently available.
     * @param canChangeFontColour                If the option to change the current text colour is currently available.
     * @param canSetBold                         If the option to set bold is currently available.
     * @param canSetItalic                       If the option to set italic is currently available.
     * @param canSetUnderlined                   If the option to set underlined text is currently available.
     * @param canSetStrike                       If the option to set struck-out text is currently available.
     * @param canChangeFontSize                  If the option to change font size is currently available.
     * @param canShrinkToFitForm                 If the option to shrink document to fit form is currently available.
     * @param canChangeBackground                If the option to change background is currently available.
     * @param canChangeBackgroundColour          If the option to change background colour is currently available.
     * @param canChangeBackgroundWhite           If the option to change background to white is currently available.
     * @param canSetFaceUpright                  If the option to set face upright is currently available.
     * @param canSetFace3d                       If the option to set face 3d is currently available.
     * @param canSetFaceHollow                   If the option to set face hollow is currently available.
     * @param canSetHorizontalMirror             If the option to set horizontal mirror is currently available.
     * @param canSetVerticalMirror               If the option to set vertical mirror is currently available.
     * @param canSetShadow                       If the option to set shadow is currently available.
     * @param canSetOutline                      If the option to set outline is currently available.
     * @param canChangeTextEffects               If the option to change text effects is currently available.
     * @param canReset                           If the option to reset is currently available.
     * @param canClose                           If the option to close the current document is currently available.
     * @param fontName                           A string representation of the current font.
     * @param backColourStr                      A string representation of the current background colour
     * @param fontColourStr                      A string representation of the current font colour
     * @param zoomPcStr                          A string representation of the zoom factor
     * @param formatName                         A string representation of the type of document being displayed
     */
    void fireUe2FileviewerDocumentCapabilitiesEvent(
            final int canAlignText,
            final int canChangeFont,
            final int canChangeFontColour,
            final int canSetBold,
            final int canSetItalic,
            final int canSetUnderlined,
            final int canSetStrike,
            final int canChangeFontSize,
            final int canShrinkToFitForm,
            final int canChangeBackground,
            final int canChangeBackgroundColour,
            final int canChangeBackgroundWhite,
            final int canSetFaceUpright,
            final int canSetFace3d,
            final int canSetFaceHollow,
            final int canSetHorizontalMirror,
            final int canSetVerticalMirror,
            final int canSetShadow,
            final int canSetOutline,
            final int canChangeTextEffects,
            final int canReset,
            final int canClose,
            final String fontName,
            final String backColourStr,
            final String fontColourStr,
            final String zoomPcStr,
            final String formatName) {
        TGVLog.d(debugTag, "fireUe2FileviewerDocumentCapabilitiesEvent");
        if (!appListeners.isEmpty()) {
            // Each native int flag becomes true when it is non-zero. For example, 0 gives false,
            // while 1 or -1 gives true.
            notifyAppEvent(new TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent(
                    this,
                    canAlignText != 0,
                    canChangeFont != 0,
                    canChangeFontColour != 0,
                    canSetBold != 0,
                    canSetItalic != 0,
                    canSetUnderlined != 0,
                    canSetStrike != 0,
                    canChangeFontSize != 0,
                    canShrinkToFitForm != 0,
                    canChangeBackground != 0,
                    canChangeBackgroundColour != 0,
                    canChangeBackgroundWhite != 0,
                    canSetFaceUpright != 0,
                    canSetFace3d != 0,
                    canSetFaceHollow != 0,
                    canSetHorizontalMirror != 0,
                    canSetVerticalMirror != 0,
                    canSetShadow != 0,
                    canSetOutline != 0,
                    canChangeTextEffects != 0,
                    canReset != 0,
                    canClose != 0,
                    fontName,
                    backColourStr,
                    fontColourStr,
                    zoomPcStr,
                    formatName));
        }
    }

    /**
     * Fires when the UE2 current selection info changes.
     *
     * @param canCopy                           If copy from the selection is permitted
     * @param canChangeStyle                    If changes to the style of the selection are permitted
     * @param canDelete                         If deletion of the selection is permitted
     * @param leftCol                           Leftmost Column of the selection
     * @param rightCol                          Rightmost Column of the selection
     * @param topRow                            Topmost Row of the selection
     * @param bottomRow                         Bottom Row of the selection
     * @param cursLeftCol                       Cursor Column
     * @param cursTopRow                        Cursor Row
     * @param hAlign                            Horizontal alignment of any text selected
     * @param vAlign                            Vertical alignment of any text selected
     * @param bkgClr                            Back colour of any text selected
     * @param fontClr                           Font colour of any text selected
     * @param hasBorder                         Whether the selected contains a border
     * @param borderClr                         Border colour of any selected cells
     * @param borderStyle                       Border style of current cells
     * @param lineWid                           Line width if a line is selected
     * @param lineType                          Line style if a line is selected
     * @param lineClr                           Line colour if a line is selected
     * @param lineEndStyle                      Further line attribute if a line is selected
     * @param listStyle                         List Style of selected list
     * @param listDepth                         List Depth of sublist
     * @param flags                             flags which are set for this change
     * @param dateTimeStr                       Date/Time string
     * @param boxXPos                           Box Horizontal Position
     * @param boxYPos                           Box Vertical Position
     * @param boxWidth                          Box Width
     * @param pageNum                           Page number of the selection
     */
    void fireUe2FileviewerSelectionInfoEvent(
            final int canCopy,
            final int canChangeStyle,
            final int canDelete,
            final int leftCol,
            final int rightCol,
            final int topRow,
            final int bottomRow,
            final int cursLeftCol,
            final int cursTopRow,
            final int hAlign,
            final int vAlign,
            final int bkgClr,
            final int fontClr,
            final int hasBorder,
            final int borderClr,
            final int borderStyle,
            final double lineWid,
            final int lineType,
            final int lineClr,
            final int lineEndStyle,
            final int listStyle,
            final int listDepth,
            final int flags,
            final String dateTimeStr,
            final double boxXPos,
            final double boxYPos,
            final double boxWidth,
            final String pageNum) {
        TGVLog.d(debugTag, "fireUe2FileviewerSelectionInfoEvent");
        if (!appListeners.isEmpty()) {
            // The three boolean flags use the same non-zero rule. Alignment, line type and list
            // style are mapped to enums, and each colour int is wrapped in a TGVColourRgba.
            notifyAppEvent(new TGVAppUe2FileviewerSelectionInfoEvent(
                    this,
                    canCopy != 0,
                    canChangeStyle != 0,
                    canDelete != 0,
                    leftCol,
                    rightCol,
                    topRow,
                    bottomRow,
                    cursLeftCol,
                    cursTopRow,
                    TGVAppUe2FileviewerSelAttributesHorizontalAlignmentMap.getInstance().get(hAlign),
                    TGVAppUe2FileviewerSelAttributesVerticalAlignmentMap.getInstance().get(vAlign),
                    new TGVColourRgba(bkgClr),
                    new TGVColourRgba(fontClr),
                    hasBorder != 0,
                    new TGVColourRgba(borderClr),
                    borderStyle,
                    lineWid,
                    TGVAppUe2FileviewerSelAttributesLineTypeMap.getInstance().get(lineType),
                    new TGVColourRgba(lineClr),
                    lineEndStyle,
                    TGVAppUe2FileviewerSelAttributesListStyleMap.getInstance().get(listStyle),
                    listDepth,
                    flags,
                    dateTimeStr,
                    boxXPos,
                    boxYPos,
                    boxWidth,
                    pageNum));
        }
    }


    /**
     * Fires when the busy state of Renvaren Widgets changes.
     *
     * @param oldFlags The previous busy flags.
     * @param flags    The current busy flags.
     */
    void fireUe2FileviewerBusyEvent(
            final int oldFlags,
            final int flags) {
        TGVLog.d(debugTag, "fireUe2FileviewerBusyEvent");
        // The busy event passes both the previous and the current flags, so a listener can work
        // out which bits changed.
        for (final TGVAppEventListener listener : appListeners) {
            msgQueue.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onUe2FileviewerBusy(oldFlags, flags);
                    } catch (RuntimeException exception) {
                    }
                }
            });
        }
    }

    /**
     * Returns the application's data directory.
     *
     * @return The path found.
     */
    String getLocalAppStorage() {
        // appContext is only assigned by the start overloads. This call therefore needs one of
        // them to have run first.
        return appContext.getApplicationInfo().dataDir + "/";
    }

    /**
     * Calls through to a specific type of listener, based from a message received from
     * the app.
     */
    private void notifyAppEvent(final EventObject message) {

        for (final TGVAppEventListener listener : appListeners){
            try {
                // The try covers only the posting. The listener method runs later inside the
                // Runnable on the main looper, so an exception it throws is not caught here.
                notifyAppEvent(message, listener);
            } catch (RuntimeException exception) {
                // Ignore posting failures.
            }
        }
        
    }

    /**
     * Perform the actual dispatching of the messages to the appropriate listener.
     * @param event The event to notify the apps listener of.
     * @param listener The listener to dispatch to.
     */
    private void notifyAppEvent(final EventObject event, final TGVAppEventListener listener) {
        // One Runnable is posted per listener. The event object itself is shared between all
        // listeners that receive it, so listeners should treat it as read-only.
        msgQueue.post(new Runnable() {
            
            @Override
            public void run() {
                // Routing is by runtime type. An EventObject subclass with no branch here is
                // posted but reaches no listener method, so every new event type passed to
                // notifyAppEvent needs its own branch.
                if (event instanceof TGVAppInitCompleteEvent) {
                    listener.onInitComplete((TGVAppInitCompleteEvent) event);
                } else if (event instanceof TGVAppInitFailedEvent) {
                    listener.onInitFailed((TGVAppInitFailedEvent) event);
                } else if (event instanceof TGVAppRequestShutdownEvent) {
                    listener.onRequestShutdown((TGVAppRequestShutdownEvent) event);
                } else if (event instanceof TGVAppFileProgressResultEvent) {
                    listener.onFileProgressResult((TGVAppFileProgressResultEvent) event);
                } else if (event instanceof TGVAppDocumentLoadedEvent) {
                    listener.onDocumentLoaded((TGVAppDocumentLoadedEvent) event);
                } else if (event instanceof TGVAppDocumentClosedEvent) {
                    // The closed event carries no data, so only the callback itself is invoked.
                    listener.onDocumentClosed();
                } else if (event instanceof TGVAppFileInfoResultEvent) {
                    listener.onFileInfoResult((TGVAppFileInfoResultEvent) event);
                } else if (event instanceof TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent) {
                    listener.onUe2FileviewerDocumentCapabilitiesChanged((TGVAppUe2FileviewerDocumentCapabilitiesChangedEvent) event);
                } else if (event instanceof TGVAppUe2FileviewerSelectionInfoEvent) {
                    listener.onUe2FileviewerSelectionInfo((TGVAppUe2FileviewerSelectionInfoEvent) event);
                }
            }
        });
    }

    /**
     * This is a private marker type. It exists only so that notifyAppEvent can tell a close apart
     * from the other events and route it to onDocumentClosed.
     */
    private class TGVAppDocumentClosedEvent extends EventObject {

        public TGVAppDocumentClosedEvent(final Object source) {
            super(source);
        }

    }
}
