package com.renvaren.tgv.lib.config;

/**
 * Keys of the engine settings.
 */
public final class TGVConfigKeyString
{
    /** 1 when the document can be sent by e-mail */
    public static final String RenvarenConfig_emailSupported = "RenvarenConfig_emailSupported";

    /** 1 when the document can be edited */
    public static final String RenvarenConfig_docEditable = "RenvarenConfig_docEditable";

    /** 1 when Save As is offered */
    public static final String RenvarenConfig_saveAs = "RenvarenConfig_saveAs";

    /** 1 when Save is offered */
    public static final String RenvarenConfig_allowSave = "RenvarenConfig_allowSave";

    /** 1 when Upload is offered */
    public static final String RenvarenConfig_allowUpload = "RenvarenConfig_allowUpload";

    /** 1 when Upload As is offered */
    public static final String RenvarenConfig_allowUploadAs = "RenvarenConfig_allowUploadAs";

    /** 1 when export to PDF is offered */
    public static final String RenvarenConfig_allowPdfExport = "RenvarenConfig_allowPdfExport";

    /** 1 when copying to the clipboard is allowed */
    public static final String RenvarenConfig_allowClipboard = "RenvarenConfig_allowClipboard";

    /** 1 when an exported PDF is uploaded */
    public static final String RenvarenConfig_uploadPdf = "RenvarenConfig_uploadPdf";

    /** style of the watermark drawn over documents */
    public static final String RenvarenConfig_documentWatermark = "RenvarenConfig_documentWatermark";

    /** 1 when the device has a menu button */
    public static final String RenvarenConfig_hasMenuButton = "RenvarenConfig_hasMenuButton";

    /** market URL of the application */
    public static final String RenvarenConfig_appMarketUrl = "RenvarenConfig_appMarketUrl";

    /** market URL for rating the application */
    public static final String RenvarenConfig_appMarketRateUrl = "RenvarenConfig_appMarketRateUrl";

    /** 0 when no camera can take pictures */
    public static final String RenvarenConfig_cameraSupported = "RenvarenConfig_cameraSupported";

    /** size of the page buffer in bytes */
    public static final String DispmanPageBufferSize = "DispmanPageBufferSize";

    /** width of the high quality cache in pixels */
    public static final String Renvaren_HQCacheWidth = "Renvaren_HQCacheWidth";

    /** height of the high quality cache in pixels */
    public static final String Renvaren_HQCacheHeight = "Renvaren_HQCacheHeight";

    /** distance in pixels a touch may wander and still be a tap */
    public static final String RenvarenInt_wanderThreshold = "RenvarenInt_wanderThreshold";

    /** URL of the engine resources */
    public static final String Renvaren_resourcePath = "Renvaren_resourcePath";

    /** directory the engine keeps its settings in */
    public static final String Renvaren_settingsPath = "Renvaren_settingsPath";

    /** directory the user saves documents in */
    public static final String Renvaren_userDocumentsFolder = "Renvaren_userDocumentsFolder";

    /** 1 for text entry in the document through the soft keyboard */
    public static final String Renvaren_inlineTextEntry = "Renvaren_inlineTextEntry";
}
