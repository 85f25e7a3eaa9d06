/*
 * Handles the page's request to attach a photo, video, file or barcode to a form draft.
 * executeRequest validates the draft directory, the media name and the media source, tells the
 * hosting activity a request has started, and launches a picker, camera or scanner on the UI
 * thread. The outcome arrives later in handleActivityResult, which copies or writes the media into
 * the draft directory, or reads the scanned code. It then sends one success or error response
 * through sendResponse. mediaName is the state that links the two halves.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.quanovo.btchub.common.callbacks.ActivityResultHandler;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.models.AttachFormBarcodeResult;
import com.quanovo.btchub.common.models.AttachFormFileResult;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.jsbridge.ErrorManager.ErrorType;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestListener;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AttachFormMediaRequest extends FormRequest implements ActivityResultHandler {
    /**
     * Set in executeRequest and read in handleActivityResult as the stored file's base name or the
     * barcode field name, so the same instance must receive both calls.
     */
    private String mediaName;

    protected AttachFormMediaRequest(String originalUrl, Map<String, String> parameters, RequestType type, WebViewBridge bridge) {
        super(originalUrl, parameters, type, bridge);
    }

    @Override
    protected RequestResult executeRequest(final Context context) throws JSBridgeException {
        super.executeRequest(context);

        mediaName = getRequiredParam("mediaName");
        // mediaSource must be one of the mediaSources codes 0 to 5; other values are rejected by
        // the switch default further down.
        final int mediaSource = getIntParam("mediaSource");

        // The media is stored in the draft's directory, so a draft directory that does not exist
        // is reported as FormDraftNotFound with the form id.
        if (!getFormDir().exists()) {
            throw new JSBridgeException(ErrorType.BTCJSAPIRequestErrorFormDraftNotFound, getFormId());
        }

        // Rejects names that would place the file outside the draft directory; see isInsideFormDir
        // for how "../x" and an empty name are handled.
        if (!isInsideFormDir(new File(getFormDir(), mediaName))) {
            throw new JSBridgeException(ErrorType.BTCJSAPIRequestErrorInvalidParameter, "mediaName = " + mediaName);
        }

        // Launching intents needs an Activity, and the result comes back through its
        // RequestListener.
        if (!(context instanceof Activity && context instanceof RequestListener)) {
            throw new JSBridgeException(ErrorType.BTCJSAPIRequestErrorApplicationFaultError, "context not of type Activity");
        }

        final Activity activity = (Activity) context;
        ((RequestListener) activity).onRequestStarted(this);

        // This outer switch runs on the calling thread so an unknown source can still be thrown as
        // a JSBridgeException; inside the Runnable a checked exception could not escape.
        switch (mediaSource) {
            case mediaSources.ASSETS_GET_CONTENT:
            case mediaSources.ASSETS_CAPTURE_CAMERA:
            case mediaSources.ASSETS_GET_CONTENT_VIDEO:
            case mediaSources.ASSETS_CAPTURE_CAMERA_VIDEO:
            case mediaSources.ASSETS_CHOOSER:
            case mediaSources.BARCODE_READER:

                // Dialogs and activity launches happen on the UI thread, so the work is posted
                // there and executeRequest returns before anything is shown.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (mediaSource) {
                            case mediaSources.ASSETS_GET_CONTENT:
                            case mediaSources.ASSETS_CAPTURE_CAMERA:
                            case mediaSources.ASSETS_GET_CONTENT_VIDEO:
                            case mediaSources.ASSETS_CAPTURE_CAMERA_VIDEO:
                            case mediaSources.ASSETS_CHOOSER:
                                // Each photo, video or file source yields one intent, while the
                                // chooser source offers all three (any file type, image capture
                                // and video capture) in one dialog.
                                List<Intent> intents = new LinkedList<>();
                                switch (mediaSource) {
                                    case mediaSources.ASSETS_GET_CONTENT:
                                        Intent addFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        addFileIntent.setType("image/*");
                                        intents.add(addFileIntent);
                                        break;
                                    case mediaSources.ASSETS_CAPTURE_CAMERA:
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intents.add(cameraIntent);
                                        break;
                                    case mediaSources.ASSETS_GET_CONTENT_VIDEO:
                                        Intent addVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        addVideoIntent.setType("video/*");
                                        intents.add(addVideoIntent);
                                        break;
                                    case mediaSources.ASSETS_CAPTURE_CAMERA_VIDEO:
                                        intents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
                                        break;
                                    case mediaSources.ASSETS_CHOOSER:
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("*/*");
                                        intents.add(intent);           // Add the [Add from Files] intent
                                        intents.add(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
                                        intents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
                                        break;
                                }

                                // request code 10 marks the media chooser result
                                ChooserDialog chooser = new ChooserDialog(context, intents, 10);
                                chooser.showOrStartWithGalleryWorkaround();
                                break;
                            case mediaSources.BARCODE_READER:
                                IntentIntegrator integrator = new IntentIntegrator(activity);
                                // The scanner result comes back under the integrator's own request
                                // code, not 10, which is how handleActivityResult tells it apart.
                                integrator.initiateScan();

                                break;
                        }

                    }
                });

                break;
            default:
                throw new JSBridgeException(ErrorType.BTCJSAPIRequestErrorInvalidParameter, "mediaSource = "+mediaSource);
        }

        // No result is returned now; the response is sent from handleActivityResult once the
        // launched activity finishes.
        return null;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, RequestListener listener) {
        // Reported first, so the listener learns the request ended whatever the outcome below.
        listener.onRequestFinished(this);

        Response formAttachResponse = null;

        // A cancelled or failed activity skips every branch and ends in the fault response at the
        // bottom.
        if (resultCode == Activity.RESULT_OK) {
            // Code 10 is the media chooser started in executeRequest; any other code is treated as
            // a possible barcode scan.
            if (requestCode == 10) {
                Uri fileUri = null;
                Bitmap bitmap = null;
                // Pickers return a content Uri in the data. A camera given no output location
                // returns only a small bitmap in the "data" extra, which the else branch handles.
                if (data != null && data.getData() != null) {
                    fileUri = data.getData();
                }

                if (fileUri != null) {
                    InputStream stream = null;
                    try {
                        // Content comes from the content resolver, while resolveFile supplies only
                        // the file name. A null file is turned into FileNotFoundException so it
                        // takes the same logging path, and the finally block still closes the
                        // stream.
                        stream = activity.getContentResolver().openInputStream(fileUri);
                        FileUtils.ResolvedFile resolvedFile = FileUtils.resolveFile(fileUri, activity);
                        if (resolvedFile.file == null) {
                            throw new FileNotFoundException(fileUri.toString());
                        }
                        File destFile = new File(getFormDir(), resolvedFile.file.getName());
                        destFile = FileUtils.withBaseName(destFile, mediaName);
                        FileUtils.copyStreamToFile(stream, destFile);

                        AttachFormFileResult result = new AttachFormFileResult();
                        result.fileName = mediaName;
                        result.success = 1;
                        // The reply reports mediaName as the file name, plus a base64 thumbnail
                        // built from the copied file.
                        result.thumbnailEncoded = ImageProcessor.getThumbnailBase64(destFile, null);

                        formAttachResponse = buildResponse(new RequestResult(AttachFormFileResult.class, result));
                    } catch (FileNotFoundException e) {
                        // Errors are only logged; formAttachResponse stays null, so the fault
                        // response below is sent.
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                } else {
                    Bundle ex = data != null ? data.getExtras() : null;
                    if (ex != null) {
                        // The camera's inline bitmap is stored as mediaName plus ".jpg", so
                        // mediaName "photo1" becomes photo1.jpg in the draft directory.
                        bitmap = (Bitmap) ex.get("data");

                        if (bitmap != null) {
                            // create a file to write bitmap data
                            File destFile = new File(getFormDir(), mediaName + ".jpg");

                            // Convert bitmap to byte array
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Encoded as JPEG at quality 100 in memory first, so the whole byte
                            // array is written in one call.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();


                            // write the bytes in file
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(destFile);
                                fos.write(bitmapdata);
                                fos.flush();
                                fos.close();

                                AttachFormFileResult result = new AttachFormFileResult();
                                result.fileName = mediaName;
                                result.success = 1;
                                // This thumbnail is encoded from the bitmap itself rather than
                                // from the written file.
                                result.thumbnailEncoded = DeviceUtils.encodeBitmapBase64(bitmap);
                                formAttachResponse = buildResponse(new RequestResult(AttachFormFileResult.class, result));
                            } catch (FileNotFoundException e) {
                                Crashlytics.logException(e);
                            } catch (IOException e) {
                                Crashlytics.logException(e);
                            } finally {
                                // Covers the case where the write or flush threw before the close
                                // in the try.
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        }
                    }
                }

                // Logs the case where neither a Uri nor a usable bitmap arrived; a failed copy
                // from a Uri is logged by the catch blocks instead.
                if (fileUri == null && bitmap == null){
                    Crashlytics.logException(new IllegalArgumentException("attach failed, mFileAttachedImageURI is null or problems with image captured"));
                }
            } else {
                // parseActivityResult returns null when the request code is not the scanner's,
                // which leaves the fault response.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    AttachFormBarcodeResult result = new AttachFormBarcodeResult();
                    // For barcodes, mediaName names the form field, and the reply carries the
                    // format name and the scanned contents.
                    result.fieldName = mediaName;
                    result.barcodeFormat = scanResult.getFormatName();
                    result.barcodeSerialNo = scanResult.getContents();
                    formAttachResponse = buildResponse(new RequestResult(AttachFormBarcodeResult.class, result));
                }
            }

        }

        //if form response is still null, have to send response that something failed
        if (formAttachResponse == null) {
            // Any path that produced no response answers the page with code 98; the null detail
            // makes the message end in ": null".
            formAttachResponse = buildErrorResponse(new JSBridgeException(ErrorType.BTCJSAPIRequestErrorApplicationFaultError, null));
        }

        sendResponse(formAttachResponse);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A trailing
     * separator is added to the base so a sibling such as form12 does not pass as inside form1.
     * For example, with base /d/form1, mediaName "../x" gives /d/x and fails. An empty mediaName
     * gives /d/form1 itself, which also fails because it lacks the separator. An IOException
     * counts as outside.
     */
    private boolean isInsideFormDir(File file) {
        try {
            String base = getFormDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Codes the page sends as mediaSource: 0 image file, 1 photo capture, 2 video file, 3 video
     * capture, 4 a chooser offering all of these, 5 barcode scan.
     */
    private static class mediaSources {
        public static final int ASSETS_GET_CONTENT = 0;
        public static final int ASSETS_CAPTURE_CAMERA = 1;
        public static final int ASSETS_GET_CONTENT_VIDEO = 2;
        public static final int ASSETS_CAPTURE_CAMERA_VIDEO = 3;
        public static final int ASSETS_CHOOSER = 4;
        public static final int BARCODE_READER = 5;
    }
}
