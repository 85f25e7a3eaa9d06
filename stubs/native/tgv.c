/*
 * Stand-in for the tGV engine (libtgv.so), the native renderer behind the office viewer
 * (com.renvaren.tgv.*). It draws and edits no documents. It answers every native method of the
 * wrapper so that the Java code runs: each enum getter returns a value distinct within its type,
 * settings and lifecycle calls are accepted. Starting the application asks the host for its
 * settings (onConfigReady), then reports the start complete and the splash screen done. A document
 * given to the start or to a load is read, through the host's TGVFile for content and resource
 * paths and from the file system otherwise: when it has data it is reported loaded with one page,
 * its title (the display name, else the file name) and on screen; when it can't be read, a
 * DOCUMENT_AGENT_MATCH_FAILED_NO_DATA error. Commands for a document or its input report
 * COMMAND_FAILED.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define JFN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_renvaren_tgv_lib_##cls##_##name
#define ENUM(cls, name, v) JFN(jint, cls, nativeEnum##name)(JNIEnv *env, jclass c) { return v; }

#define ACCEPTED 1
#define NOT_SUPPORTED 0

/* Keys and commands share the code space of characters: keep them above the printable range. */
#define KEY_BASE 0xE000
#define COMMAND_BASE 0xE100
#define FULLY_LOADED 0
#define ERROR_NO_DATA 2
#define STREAM "Lcom/renvaren/tgv/lib/TGVFile$AssetStream;"

static jobject app;     /* the TGVApp, for its fire methods */
static jobject config;  /* the TGVConfig, for onConfigReady */
static jobject file;    /* the latest TGVFile, for content and resource paths */
static jboolean softKeyRepeats = JNI_FALSE;
static jboolean softKeyRelease = JNI_FALSE;

/* Calls a void Java method of the wrapper with the arguments its signature takes. */
static void fire(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    jmethodID m;
    va_list args;
    if (target == NULL)
        return;
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
    if (m == NULL)
        return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, target, m, args);
    va_end(args);
}

/* Reads the first byte of the document at path; 1 when there is one. */
static int readable(JNIEnv *env, const char *path)
{
    char byte;
    int n = 0;
    if (file != NULL && (strncmp(path, "/content/", 9) == 0 || strncmp(path, "/resources/", 11) == 0)) {
        jclass c = (*env)->GetObjectClass(env, file);
        jobject stream = (*env)->CallObjectMethod(env, file,
            (*env)->GetMethodID(env, c, "fileOpen", "(Ljava/lang/String;I)" STREAM), (*env)->NewStringUTF(env, path), 0);
        if (stream != NULL) {
            n = (*env)->CallIntMethod(env, file, (*env)->GetMethodID(env, c, "fileRead", "(" STREAM "[BI)I"),
                stream, (*env)->NewByteArray(env, 1), 1);
            (*env)->CallIntMethod(env, file, (*env)->GetMethodID(env, c, "fileClose", "(" STREAM ")I"), stream);
        }
    } else {
        FILE *f = fopen(path, "rb");
        if (f != NULL) {
            n = (int) fread(&byte, 1, 1, f);
            fclose(f);
        }
    }
    return n > 0;
}

/* The host hands a path, or a file URL with a display-name query: read it, then report it. */
static jint loadDocument(JNIEnv *env, jstring doc)
{
    char path[4096], title[4096];
    const char *s = (*env)->GetStringUTFChars(env, doc, NULL);
    const char *name = strstr(s, "?display-name=");
    snprintf(path, sizeof path, "%s", s);
    if (strncmp(path, "file://", 7) == 0)
        memmove(path, path + (strncmp(path + 7, "localhost", 9) == 0 ? 16 : 7), strlen(path) + 1);
    if (strchr(path, '?') != NULL)
        *strchr(path, '?') = 0;
    snprintf(title, sizeof title, "%s", name != NULL ? name + 14 : strrchr(path, '/') != NULL ? strrchr(path, '/') + 1 : path);
    (*env)->ReleaseStringUTFChars(env, doc, s);
    if (readable(env, path)) {
        fire(env, app, "fireDocumentLoadedEvent", "(IIZZZIII)V", FULLY_LOADED, 1, JNI_FALSE, JNI_TRUE, JNI_FALSE, 0, 0, 0);
        fire(env, app, "fireTitleInfoEvent", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, title));
        fire(env, app, "firePagesChangedCallback", "(II)V", 1, 1);
        fire(env, app, "fireDocumentOnScreenEvent", "(Ljava/lang/String;)V", doc);
    } else {
        fire(env, app, "fireErrorCallback", "(IZ)V", ERROR_NO_DATA, JNI_FALSE);
    }
    return ACCEPTED;
}

/* Starts the application: settings, start complete, splash screen done, then the document if any. */
static jint startApp(JNIEnv *env, jstring doc)
{
    fire(env, config, "fireConfigReadyEvent", "()V");
    fire(env, app, "fireInitCompleteEvent", "(II)V", 1, 0);
    fire(env, app, "fireSplashScreenDoneEvent", "()V");
    return doc != NULL ? loadDocument(env, doc) : ACCEPTED;
}

/* Engine context: one for the whole process. */
JFN(jint, TGVInstanceManager, getAlienContext)(JNIEnv *env, jclass c) { return 1; }

JFN(jboolean, TGVCore, nativeUseOpenGL)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JFN(jboolean, TGVVideo, nativeIsVideoEnabled)(JNIEnv *env, jclass c) { return JNI_FALSE; }

/* Registrations and notifications that nothing here acts on. */
JFN(void, TGVSystem, nativeInitSystem)(JNIEnv *env, jobject o) {}
JFN(void, TGVTcp, nativeInitTcp)(JNIEnv *env, jobject o) {}
JFN(void, TGVFile, initFile)(JNIEnv *env, jobject o)
{
    if (file != NULL)
        (*env)->DeleteGlobalRef(env, file);
    file = (*env)->NewGlobalRef(env, o);
}
JFN(void, TGVFile, freeResources)(JNIEnv *env, jobject o) {}
JFN(void, TGVFileSys, nativeInitFileSys)(JNIEnv *env, jobject o) {}
JFN(void, TGVFileSys, nativeNotifyCardEvent)(JNIEnv *env, jobject o, jboolean added) {}
JFN(void, TGVFileSys, nativeFreeResources)(JNIEnv *env, jobject o) {}
JFN(void, TGVNetwork, nativeInitTgvNetwork)(JNIEnv *env, jobject o) {}
JFN(void, TGVNetwork, nativeInformNetworkStateChange)(JNIEnv *env, jobject o) {}
JFN(void, control_TGVControl, nativeInitControl)(JNIEnv *env, jobject o) {}
JFN(void, screen_TGVScreen, nativeInitScreen)(JNIEnv *env, jobject o) {}
JFN(void, request_TGVRequest, nativeInitRequest)(JNIEnv *env, jobject o) {}
JFN(void, request_TGVRequest, nativeNotifyResult)(JNIEnv *env, jobject o, jint id, jint result, jstring response) {}
JFN(void, TGVDisplay, nativeSetScreenSize)(JNIEnv *env, jclass c, jint w, jint h) {}
JFN(void, TGVDisplay, nativeSetActiveRectangle)(JNIEnv *env, jclass c, jint w, jint h, jint left, jint top) {}
JFN(void, TGVDisplay, nativeDialogVisible)(JNIEnv *env, jclass c, jboolean visible) {}

/* No GL renderer: TGVCore.useOpenGL() is false, so these are not reached. */
JFN(void, TGVGlRenderer, nativeInit)(JNIEnv *env, jobject o) {}
JFN(void, TGVGlRenderer, nativeCreated)(JNIEnv *env, jobject o) {}
JFN(void, TGVGlRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) {}
JFN(void, TGVGlRenderer, nativeRender)(JNIEnv *env, jclass c) {}
JFN(void, TGVGlRenderer, nativeInvalidate)(JNIEnv *env, jclass c) {}
JFN(void, TGVGlRenderer, nativeDone)(JNIEnv *env, jclass c) {}

/* Settings */
JFN(void, config_TGVConfig, nativeInitConfig)(JNIEnv *env, jobject o)
{
    if (config == NULL)
        config = (*env)->NewGlobalRef(env, o);
}
JFN(jint, config_TGVConfig, nativeSetInt)(JNIEnv *env, jobject o, jstring key, jint value) { return ACCEPTED; }
JFN(jint, config_TGVConfig, nativeSetString)(JNIEnv *env, jobject o, jstring key, jstring value) { return ACCEPTED; }
JFN(jint, locale_TGVLocale, nativeSetLocale)(JNIEnv *env, jobject o, jint locale) { return ACCEPTED; }

/* TGVApp */
JFN(void, app_TGVApp, initApp)(JNIEnv *env, jobject o)
{
    if (app == NULL)
        app = (*env)->NewGlobalRef(env, o);
}
JFN(jint, app_TGVApp, nativeSetHeapLimit)(JNIEnv *env, jobject o, jint maxBytes) { return ACCEPTED; }
JFN(jint, app_TGVApp, nativeSetExpandingHeap)(JNIEnv *env, jobject o) { return ACCEPTED; }
JFN(jint, app_TGVApp, nativeSetAssetPath)(JNIEnv *env, jobject o, jstring path) { return ACCEPTED; }
JFN(jint, app_TGVApp, nativeStart)(JNIEnv *env, jobject o, jstring ini, jstring doc) { return startApp(env, doc); }
JFN(jint, app_TGVApp, nativeStartWithView)(JNIEnv *env, jobject o, jstring ini, jstring doc, jint views) { return startApp(env, doc); }
JFN(jint, app_TGVApp, nativeAddEmbedded)(JNIEnv *env, jobject o, jstring ini, jstring cmdLine) { return startApp(env, NULL); }
JFN(jint, app_TGVApp, nativeRemoveEmbedded)(JNIEnv *env, jobject o, jint handle) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeBringEmbeddedToFront)(JNIEnv *env, jobject o, jint handle, jint initFn) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeShutDown)(JNIEnv *env, jobject o) { return ACCEPTED; }
JFN(jint, app_TGVApp, nativeLoadDocument)(JNIEnv *env, jobject o, jstring path, jint flags) { return loadDocument(env, path); }
JFN(jint, app_TGVApp, nativeLoadDocumentWithView)(JNIEnv *env, jobject o, jstring path, jint flags, jint views) { return loadDocument(env, path); }
JFN(jint, app_TGVApp, nativeLoadDocumentFromMemory)(JNIEnv *env, jobject o, jbyteArray data, jlong size, jstring uri, jint flags) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeLoadDocumentUrl)(JNIEnv *env, jobject o, jstring url, jint flags) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeLoadUrlUserInput)(JNIEnv *env, jobject o, jstring url, jint flags) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeReloadDocument)(JNIEnv *env, jobject o, jint flags) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeCloseDocument)(JNIEnv *env, jobject o) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeHidden)(JNIEnv *env, jobject o) { return ACCEPTED; }
JFN(jint, app_TGVApp, nativeExposed)(JNIEnv *env, jobject o) { return ACCEPTED; }
JFN(void, app_TGVApp, nativeDeactivate)(JNIEnv *env, jobject o) {}
JFN(void, app_TGVApp, nativeActivate)(JNIEnv *env, jobject o) {}
JFN(jint, app_TGVApp, nativePostMessage)(JNIEnv *env, jobject o, jint what, jbyteArray msg, jint length) { return NOT_SUPPORTED; }
JFN(void, app_TGVApp, nativeSuspend)(JNIEnv *env, jobject o) {}
JFN(void, app_TGVApp, nativeResume)(JNIEnv *env, jobject o) {}
JFN(jint, app_TGVApp, nativeKeyPress)(JNIEnv *env, jobject o, jint code, jint reason) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeKeyRelease)(JNIEnv *env, jobject o, jint code) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeImeTextComposing)(JNIEnv *env, jobject o, jstring text) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeImeTextCommitted)(JNIEnv *env, jobject o, jstring text) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeKeyboardVisible)(JNIEnv *env, jobject o, jboolean visible, jboolean docked) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativePointerDown)(JNIEnv *env, jobject o, jint id, jlong time, jint x, jint y) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativePointerMove)(JNIEnv *env, jobject o, jint id, jlong time, jint x, jint y) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativePointerUp)(JNIEnv *env, jobject o, jint id, jlong time, jint x, jint y) { return NOT_SUPPORTED; }
JFN(jboolean, app_TGVApp, nativeGetSoftKeyRepeats)(JNIEnv *env, jobject o) { return softKeyRepeats; }
JFN(void, app_TGVApp, nativeSetSoftKeyRepeats)(JNIEnv *env, jobject o, jboolean enable) { softKeyRepeats = enable; }
JFN(jboolean, app_TGVApp, nativeGetSoftKeyRelease)(JNIEnv *env, jobject o) { return softKeyRelease; }
JFN(void, app_TGVApp, nativeSetSoftKeyRelease)(JNIEnv *env, jobject o, jboolean enable) { softKeyRelease = enable; }
JFN(jint, app_TGVApp, nativeGetFileInfo)(JNIEnv *env, jobject o) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeStopDocument)(JNIEnv *env, jobject o) { return NOT_SUPPORTED; }
JFN(void, app_TGVApp, nativeSetTimeSlice)(JNIEnv *env, jobject o, jint slice, jint snapshot) {}
JFN(void, app_TGVApp, nativeYieldNow)(JNIEnv *env, jobject o) {}
JFN(jint, app_TGVApp, nativeFitDocument)(JNIEnv *env, jobject o, jint fitMode) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeSendCommand)(JNIEnv *env, jobject o, jint command, jstring data) { return NOT_SUPPORTED; }
JFN(jint, app_TGVApp, nativeSetSelectionStyle)(JNIEnv *env, jobject o, jstring colour) { return NOT_SUPPORTED; }
JFN(void, app_TGVApp, nativeEnterRenvaren)(JNIEnv *env, jobject o) {}
JFN(void, app_TGVApp, nativeLeaveRenvaren)(JNIEnv *env, jobject o) {}

/* Enum values, distinct within each type */
/* TGVCommand */
ENUM(TGVCommand, None, 0)
ENUM(TGVCommand, Search, COMMAND_BASE + 1)
ENUM(TGVCommand, Copy, COMMAND_BASE + 2)
ENUM(TGVCommand, Cut, COMMAND_BASE + 3)
ENUM(TGVCommand, Paste, COMMAND_BASE + 4)
ENUM(TGVCommand, Undo, COMMAND_BASE + 5)
ENUM(TGVCommand, Redo, COMMAND_BASE + 6)
ENUM(TGVCommand, Save, COMMAND_BASE + 7)
ENUM(TGVCommand, DocStart, COMMAND_BASE + 8)
ENUM(TGVCommand, DocEnd, COMMAND_BASE + 9)
ENUM(TGVCommand, SelectionDocStart, COMMAND_BASE + 10)
ENUM(TGVCommand, SelectionDocEnd, COMMAND_BASE + 11)
ENUM(TGVCommand, SelectionCharBack, COMMAND_BASE + 12)
ENUM(TGVCommand, SelectionCharForward, COMMAND_BASE + 13)
ENUM(TGVCommand, SelectionLineUp, COMMAND_BASE + 14)
ENUM(TGVCommand, SelectionLineDown, COMMAND_BASE + 15)
ENUM(TGVCommand, SelectionLineStart, COMMAND_BASE + 16)
ENUM(TGVCommand, SelectionLineEnd, COMMAND_BASE + 17)
/* TGVError */
ENUM(TGVError, OutOfMemory, 0)
ENUM(TGVError, DocumentAgentMatchFailed, 1)
ENUM(TGVError, DocumentAgentMatchFailedNoData, ERROR_NO_DATA)
ENUM(TGVError, DocumentTranslationFailed, 3)
ENUM(TGVError, DocumentInternalError, 4)
ENUM(TGVError, DocumentPasswordProtected, 5)
ENUM(TGVError, DocumentUnsupportedCharset, 6)
ENUM(TGVError, SettingsPathUndefined, 7)
/* TGVKey */
ENUM(TGVKey, None, 0)
ENUM(TGVKey, Backspace, 8)
ENUM(TGVKey, Left, KEY_BASE + 2)
ENUM(TGVKey, Right, KEY_BASE + 3)
ENUM(TGVKey, Up, KEY_BASE + 4)
ENUM(TGVKey, Down, KEY_BASE + 5)
ENUM(TGVKey, Back, KEY_BASE + 6)
ENUM(TGVKey, DedZoomIn, KEY_BASE + 7)
ENUM(TGVKey, DedZoomOut, KEY_BASE + 8)
ENUM(TGVKey, DedSelect, KEY_BASE + 9)
ENUM(TGVKey, Search, KEY_BASE + 10)
ENUM(TGVKey, Pageup, KEY_BASE + 11)
ENUM(TGVKey, Pagedown, KEY_BASE + 12)
ENUM(TGVKey, Home, KEY_BASE + 13)
ENUM(TGVKey, End, KEY_BASE + 14)
ENUM(TGVKey, SoftKey1, KEY_BASE + 15)
/* TGVPointer */
ENUM(TGVPointer, Touchbase, 1)
/* TGVAppCharSet */
ENUM(app_TGVAppCharSet, Unknown, 0)
/* TGVAppFit */
ENUM(app_TGVAppFit, Page, 0)
ENUM(app_TGVAppFit, Width, 1)
/* TGVAppInitFailedCode */
ENUM(app_TGVAppInitFailedCode, License, 0)
ENUM(app_TGVAppInitFailedCode, RenvarenContext, 1)
ENUM(app_TGVAppInitFailedCode, ThreadModel, 2)
ENUM(app_TGVAppInitFailedCode, App, 3)
/* TGVAppLoadFlags */
ENUM(app_TGVAppLoadFlags, StartupFile, 0)
/* TGVAppLoadedFlags */
ENUM(app_TGVAppLoadedFlags, None, 0)
/* TGVAppLoadedStatus */
ENUM(app_TGVAppLoadedStatus, FullyLoaded, FULLY_LOADED)
ENUM(app_TGVAppLoadedStatus, PartiallyLoaded, 1)
/* TGVAppMenuItemSelected */
ENUM(app_TGVAppMenuItemSelected, Back, 0)
ENUM(app_TGVAppMenuItemSelected, Home, 1)
ENUM(app_TGVAppMenuItemSelected, AddNewTab, 2)
ENUM(app_TGVAppMenuItemSelected, Keyboard, 3)
ENUM(app_TGVAppMenuItemSelected, Save, 4)
ENUM(app_TGVAppMenuItemSelected, SaveAs, 5)
ENUM(app_TGVAppMenuItemSelected, SaveAndClose, 6)
ENUM(app_TGVAppMenuItemSelected, Upload, 7)
ENUM(app_TGVAppMenuItemSelected, UploadAs, 8)
ENUM(app_TGVAppMenuItemSelected, Undo, 9)
ENUM(app_TGVAppMenuItemSelected, Redo, 10)
ENUM(app_TGVAppMenuItemSelected, Pages, 11)
ENUM(app_TGVAppMenuItemSelected, Reflow, 12)
ENUM(app_TGVAppMenuItemSelected, SpellCheck, 13)
ENUM(app_TGVAppMenuItemSelected, Rotate, 14)
ENUM(app_TGVAppMenuItemSelected, Search, 15)
ENUM(app_TGVAppMenuItemSelected, Print, 16)
ENUM(app_TGVAppMenuItemSelected, EmailDoc, 17)
ENUM(app_TGVAppMenuItemSelected, ShareDoc, 18)
ENUM(app_TGVAppMenuItemSelected, Slideshow, 19)
ENUM(app_TGVAppMenuItemSelected, SavePdf, 20)
ENUM(app_TGVAppMenuItemSelected, EmailPdf, 21)
ENUM(app_TGVAppMenuItemSelected, SharePdf, 22)
ENUM(app_TGVAppMenuItemSelected, Toc, 23)
ENUM(app_TGVAppMenuItemSelected, Previous, 24)
ENUM(app_TGVAppMenuItemSelected, Next, 25)
ENUM(app_TGVAppMenuItemSelected, Cut, 26)
ENUM(app_TGVAppMenuItemSelected, Copy, 27)
ENUM(app_TGVAppMenuItemSelected, Paste, 28)
ENUM(app_TGVAppMenuItemSelected, Delete, 29)
ENUM(app_TGVAppMenuItemSelected, Duplicate, 30)
ENUM(app_TGVAppMenuItemSelected, AddImages, 31)
ENUM(app_TGVAppMenuItemSelected, AddPhoto, 32)
ENUM(app_TGVAppMenuItemSelected, AnnotationShapeRect, 33)
ENUM(app_TGVAppMenuItemSelected, AnnotationShapeRoundRect, 34)
ENUM(app_TGVAppMenuItemSelected, AnnotationShapeCircle, 35)
ENUM(app_TGVAppMenuItemSelected, AnnotationShapeArrow, 36)
ENUM(app_TGVAppMenuItemSelected, AnnotationShapeLine, 37)
ENUM(app_TGVAppMenuItemSelected, AnnotationShapeStar, 38)
ENUM(app_TGVAppMenuItemSelected, AnnotationFreehand, 39)
ENUM(app_TGVAppMenuItemSelected, AnnotationFreehandSubmit, 40)
ENUM(app_TGVAppMenuItemSelected, AnnotationHighlight, 41)
ENUM(app_TGVAppMenuItemSelected, AnnotationTextPopup, 42)
ENUM(app_TGVAppMenuItemSelected, AnnotationText, 43)
ENUM(app_TGVAppMenuItemSelected, AnnotationErase, 44)
ENUM(app_TGVAppMenuItemSelected, AnnotationCancel, 45)
ENUM(app_TGVAppMenuItemSelected, AlignLeft, 46)
ENUM(app_TGVAppMenuItemSelected, AlignRight, 47)
ENUM(app_TGVAppMenuItemSelected, AlignCentre, 48)
ENUM(app_TGVAppMenuItemSelected, AlignFull, 49)
ENUM(app_TGVAppMenuItemSelected, AlignTop, 50)
ENUM(app_TGVAppMenuItemSelected, AlignMiddle, 51)
ENUM(app_TGVAppMenuItemSelected, AlignBottom, 52)
ENUM(app_TGVAppMenuItemSelected, FormatBold, 53)
ENUM(app_TGVAppMenuItemSelected, FormatItalic, 54)
ENUM(app_TGVAppMenuItemSelected, FormatUnderline, 55)
ENUM(app_TGVAppMenuItemSelected, ListStyleNone, 56)
ENUM(app_TGVAppMenuItemSelected, ListStyleNumber, 57)
ENUM(app_TGVAppMenuItemSelected, ListStyleBullet, 58)
ENUM(app_TGVAppMenuItemSelected, ListIndentLeft, 59)
ENUM(app_TGVAppMenuItemSelected, ListIndentRight, 60)
ENUM(app_TGVAppMenuItemSelected, CellMerge, 61)
ENUM(app_TGVAppMenuItemSelected, SpreadsheetInsertRowAbove, 62)
ENUM(app_TGVAppMenuItemSelected, SpreadsheetInsertRowBelow, 63)
ENUM(app_TGVAppMenuItemSelected, SpreadsheetInsertColumnLeft, 64)
ENUM(app_TGVAppMenuItemSelected, SpreadsheetInsertColumnRight, 65)
ENUM(app_TGVAppMenuItemSelected, SpreadsheetDeleteRow, 66)
ENUM(app_TGVAppMenuItemSelected, SpreadsheetDeleteColumn, 67)
ENUM(app_TGVAppMenuItemSelected, ArrangeBack, 68)
ENUM(app_TGVAppMenuItemSelected, ArrangeBackwards, 69)
ENUM(app_TGVAppMenuItemSelected, ArrangeForwards, 70)
ENUM(app_TGVAppMenuItemSelected, ArrangeFront, 71)
ENUM(app_TGVAppMenuItemSelected, AutoshapesArrow, 72)
ENUM(app_TGVAppMenuItemSelected, AutoshapesDiamond, 73)
ENUM(app_TGVAppMenuItemSelected, AutoshapesEllipse, 74)
ENUM(app_TGVAppMenuItemSelected, AutoshapesWedgeEllipseCallout, 75)
ENUM(app_TGVAppMenuItemSelected, AutoshapesIsocelesTriangle, 76)
ENUM(app_TGVAppMenuItemSelected, AutoshapesWedgeRectCallout, 77)
ENUM(app_TGVAppMenuItemSelected, AutoshapesLeftRightArrow, 78)
ENUM(app_TGVAppMenuItemSelected, AutoshapesLine, 79)
ENUM(app_TGVAppMenuItemSelected, AutoshapesLineWithArrow, 80)
ENUM(app_TGVAppMenuItemSelected, AutoshapesPentagon, 81)
ENUM(app_TGVAppMenuItemSelected, AutoshapesRect, 82)
ENUM(app_TGVAppMenuItemSelected, AutoshapesRightTriangle, 83)
ENUM(app_TGVAppMenuItemSelected, AutoshapesRoundRect, 84)
ENUM(app_TGVAppMenuItemSelected, AutoshapesStar, 85)
ENUM(app_TGVAppMenuItemSelected, AutoshapesTextbox, 86)
ENUM(app_TGVAppMenuItemSelected, AnnotationsSave, 87)
ENUM(app_TGVAppMenuItemSelected, AnnotationsSaveAsPdf, 88)
ENUM(app_TGVAppMenuItemSelected, SearchFindPrev, 89)
ENUM(app_TGVAppMenuItemSelected, SearchFindNext, 90)
ENUM(app_TGVAppMenuItemSelected, SearchReplace, 91)
ENUM(app_TGVAppMenuItemSelected, SearchReplaceAll, 92)
ENUM(app_TGVAppMenuItemSelected, SearchList, 93)
ENUM(app_TGVAppMenuItemSelected, SearchGotoListResult, 94)
ENUM(app_TGVAppMenuItemSelected, SearchCancel, 95)
ENUM(app_TGVAppMenuItemSelected, PageAdd, 96)
ENUM(app_TGVAppMenuItemSelected, PageDelete, 97)
ENUM(app_TGVAppMenuItemSelected, PageDuplicate, 98)
ENUM(app_TGVAppMenuItemSelected, PageReorder, 99)
ENUM(app_TGVAppMenuItemSelected, DocumentChangeLocation, 100)
ENUM(app_TGVAppMenuItemSelected, DocumentDiscardEdits, 101)
ENUM(app_TGVAppMenuItemSelected, UpdateClipboard, 102)
ENUM(app_TGVAppMenuItemSelected, StartTransaction, 103)
ENUM(app_TGVAppMenuItemSelected, StopTransaction, 104)
/* TGVAppScreenOrientation */
ENUM(app_TGVAppScreenOrientation, Landscape, 0)
ENUM(app_TGVAppScreenOrientation, Portrait, 1)
ENUM(app_TGVAppScreenOrientation, Locked, 2)
/* TGVAppShutdownType */
ENUM(app_TGVAppShutdownType, None, 0)
ENUM(app_TGVAppShutdownType, ShutdownHostApplication, 1)
/* TGVAppUe2FileviewerSelAttributesHorizontalAlignment */
ENUM(app_TGVAppUe2FileviewerSelAttributesHorizontalAlignment, Left, 0)
ENUM(app_TGVAppUe2FileviewerSelAttributesHorizontalAlignment, Right, 1)
ENUM(app_TGVAppUe2FileviewerSelAttributesHorizontalAlignment, Centre, 2)
ENUM(app_TGVAppUe2FileviewerSelAttributesHorizontalAlignment, Full, 3)
/* TGVAppUe2FileviewerSelAttributesLineType */
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, Solid, 0)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DashSys, 1)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DotSys, 2)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DashDotSys, 3)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DashDotDotSys, 4)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DotGEL, 5)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DashGEL, 6)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, LongDashGEL, 7)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, DashDotGEL, 8)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, LongDashDotGEL, 9)
ENUM(app_TGVAppUe2FileviewerSelAttributesLineType, LongDashDotDotGEL, 10)
/* TGVAppUe2FileviewerSelAttributesListStyle */
ENUM(app_TGVAppUe2FileviewerSelAttributesListStyle, Invalid, 0)
ENUM(app_TGVAppUe2FileviewerSelAttributesListStyle, None, 1)
ENUM(app_TGVAppUe2FileviewerSelAttributesListStyle, Number, 2)
ENUM(app_TGVAppUe2FileviewerSelAttributesListStyle, Bullet, 3)
/* TGVAppUe2FileviewerSelAttributesStyle */
ENUM(app_TGVAppUe2FileviewerSelAttributesStyle, Bold, 0)
ENUM(app_TGVAppUe2FileviewerSelAttributesStyle, Italic, 1)
ENUM(app_TGVAppUe2FileviewerSelAttributesStyle, Underline, 2)
/* TGVAppUe2FileviewerSelAttributesVerticalAlignment */
ENUM(app_TGVAppUe2FileviewerSelAttributesVerticalAlignment, Top, 0)
ENUM(app_TGVAppUe2FileviewerSelAttributesVerticalAlignment, Middle, 1)
ENUM(app_TGVAppUe2FileviewerSelAttributesVerticalAlignment, Bottom, 2)
/* TGVAppUe2FileviewerSelCapabilityFlags */
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, TextStyle, 1 << 0)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, TextChange, 1 << 1)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Copy, 1 << 2)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Paste, 1 << 3)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, AbsoluteMove, 1 << 4)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Resize, 1 << 5)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, TableChange, 1 << 6)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, ForegroundColour, 1 << 7)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, BackgroundColour, 1 << 8)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, HorizontalAlign, 1 << 9)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, VerticalAlign, 1 << 10)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, InsertPicture, 1 << 11)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, InsertShape, 1 << 12)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Rotate, 1 << 13)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, TextSelect, 1 << 14)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Popup, 1 << 15)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Annotate, 1 << 16)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Delete, 1 << 17)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, InsertAnnotation, 1 << 18)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, AnnotationContent, 1 << 19)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Arrange, 1 << 20)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Misspell, 1 << 21)
ENUM(app_TGVAppUe2FileviewerSelCapabilityFlags, Merge, 1 << 22)
/* TGVAppUe2FileviewerView */
ENUM(app_TGVAppUe2FileviewerView, Home, 0)
/* TGVAppViews */
ENUM(app_TGVAppViews, DefaultView, 0)
ENUM(app_TGVAppViews, VisualExplorerView, 1)
/* TGVLocaleLocales */
ENUM(locale_TGVLocaleLocales, EnglishUnitedKingdom, 0)
ENUM(locale_TGVLocaleLocales, FrenchCanada, 1)
ENUM(locale_TGVLocaleLocales, FrenchFrance, 2)
ENUM(locale_TGVLocaleLocales, ChineseChina, 3)
ENUM(locale_TGVLocaleLocales, ChineseTaiwan, 4)
ENUM(locale_TGVLocaleLocales, GermanGermany, 5)
ENUM(locale_TGVLocaleLocales, ItalianItaly, 6)
ENUM(locale_TGVLocaleLocales, JapaneseJapan, 7)
ENUM(locale_TGVLocaleLocales, KoreanKorea, 8)
ENUM(locale_TGVLocaleLocales, EnglishUnitedStates, 9)
ENUM(locale_TGVLocaleLocales, PolishPoland, 10)
ENUM(locale_TGVLocaleLocales, RussianRussia, 11)
ENUM(locale_TGVLocaleLocales, TurkishTurkey, 12)
ENUM(locale_TGVLocaleLocales, PortuguesePortugal, 13)
ENUM(locale_TGVLocaleLocales, SpanishSpain, 14)
ENUM(locale_TGVLocaleLocales, Arabic, 15)
ENUM(locale_TGVLocaleLocales, BegaliIndia, 16)
ENUM(locale_TGVLocaleLocales, CroatianCroatia, 17)
ENUM(locale_TGVLocaleLocales, CzechCzechRepublic, 18)
ENUM(locale_TGVLocaleLocales, DanishDenmark, 19)
ENUM(locale_TGVLocaleLocales, DutchTheNetherlands, 20)
ENUM(locale_TGVLocaleLocales, FinnishFinland, 21)
ENUM(locale_TGVLocaleLocales, GreekGreece, 22)
ENUM(locale_TGVLocaleLocales, GujaratiIndia, 23)
ENUM(locale_TGVLocaleLocales, HebrewIsrael, 24)
ENUM(locale_TGVLocaleLocales, HindiIndia, 25)
ENUM(locale_TGVLocaleLocales, HungarianHungary, 26)
ENUM(locale_TGVLocaleLocales, KannadaIndia, 27)
ENUM(locale_TGVLocaleLocales, MalayalamIndia, 28)
ENUM(locale_TGVLocaleLocales, MarathiIndia, 29)
ENUM(locale_TGVLocaleLocales, Norwegian, 30)
ENUM(locale_TGVLocaleLocales, PortugueseBrazil, 31)
ENUM(locale_TGVLocaleLocales, PunjabiIndia, 32)
ENUM(locale_TGVLocaleLocales, RomanianRomania, 33)
ENUM(locale_TGVLocaleLocales, SlovakSlovakia, 34)
ENUM(locale_TGVLocaleLocales, SpanishMexico, 35)
ENUM(locale_TGVLocaleLocales, SwedishSweden, 36)
ENUM(locale_TGVLocaleLocales, TamilIndia, 37)
ENUM(locale_TGVLocaleLocales, TeluguIndia, 38)
ENUM(locale_TGVLocaleLocales, ThaiThailand, 39)
ENUM(locale_TGVLocaleLocales, UkrainianUkraine, 40)
ENUM(locale_TGVLocaleLocales, VietnameseVietnam, 41)
/* TGVRequestExcelCellCategory */
ENUM(request_TGVRequestExcelCellCategory, General, 0)
ENUM(request_TGVRequestExcelCellCategory, Number, 1)
ENUM(request_TGVRequestExcelCellCategory, Fraction, 2)
ENUM(request_TGVRequestExcelCellCategory, Date, 3)
ENUM(request_TGVRequestExcelCellCategory, Time, 4)
ENUM(request_TGVRequestExcelCellCategory, Text, 5)
ENUM(request_TGVRequestExcelCellCategory, Custom, 6)
/* TGVRequestImageType */
ENUM(request_TGVRequestImageType, Camera, 0)
ENUM(request_TGVRequestImageType, Gallery, 1)
/* TGVRequestResultType */
ENUM(request_TGVRequestResultType, Accepted, 0)
ENUM(request_TGVRequestResultType, Rejected, 1)
ENUM(request_TGVRequestResultType, Error, 2)
/* TGVRequestUploadDocumentType */
ENUM(request_TGVRequestUploadDocumentType, Save, 0)
ENUM(request_TGVRequestUploadDocumentType, SaveAs, 1)
