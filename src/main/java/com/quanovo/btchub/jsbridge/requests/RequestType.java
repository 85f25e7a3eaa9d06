/*
 * Lists every request type the bridge knows, each with a numeric key and a category, and maps a
 * request name string to its constant. fromName is a chain of exact, case-sensitive string
 * comparisons, so names must match character for character.
 */
package com.quanovo.btchub.jsbridge.requests;

enum RequestType {
    /**
     * Keys fall in bands: 0 to 8, 1000 to 1003, 2000 to 2004, 3000 to 3002, 4000 to 4001, and
     * 9000. They are not in declaration order (GetRecommendedList is 5 but listed second), and the
     * three form requests are labelled data.
     */
    GetList(0, RequestCategory.data),
    GetRecommendedList(5, RequestCategory.data),
    GetNewList(6, RequestCategory.data),
    GetEntity(1, RequestCategory.data),
    GetEntityAttributes(2, RequestCategory.data),
    ReadFile(3, RequestCategory.data),
    GetEntityImage(4, RequestCategory.data),
    GetLocation(7, RequestCategory.data),
    GetSystemConfig(8, RequestCategory.data),
    OpenURL(1000, RequestCategory.action),
    OpenEntity(1002, RequestCategory.action),
    CloseFileViewer(1003, RequestCategory.action),
    CreateStory(2000, RequestCategory.action),
    EditStory(2001, RequestCategory.action),
    Search(2002, RequestCategory.action),
    SendEmail(2003, RequestCategory.action),
    OpenMenu(2004, RequestCategory.action),
    CreateForm(3000, RequestCategory.data),
    AttachFormMedia(3001, RequestCategory.data),
    SubmitForm(3002, RequestCategory.data),
    SetExternalScreenMode(4000, RequestCategory.action),
    InvokeFunction(4001, RequestCategory.action),

    SqlQuery(9000, RequestCategory.data);
    private final int key;
    private final RequestCategory requestCategory;

    RequestType(int key, RequestCategory requestCategory) {
        this.key = key;
        this.requestCategory = requestCategory;
    }

    protected RequestCategory getCategory() {
        return requestCategory;
    }

    /**
     * Returns null for an unknown or null name, and for a wrong case such as "GetList", so callers
     * must check the result. The two external screen names carry an "externalScreenShare/" prefix:
     * "externalScreenShare/invokeFunction" maps to InvokeFunction, while a bare "invokeFunction"
     * gives null.
     */
    static RequestType fromName(String name) {
        return "getList".equals(name)                         ? GetList
                : "getRecommendedList".equals(name)               ? GetRecommendedList
                : "getNewList".equals(name)                       ? GetNewList
                : "getEntity".equals(name)                        ? GetEntity
                : "getEntityAttributes".equals(name)              ? GetEntityAttributes
                : "readFile".equals(name)                         ? ReadFile
                : "openURL".equals(name)                          ? OpenURL
                : "openEntity".equals(name)                       ? OpenEntity
                : "closeFileViewer".equals(name)                  ? CloseFileViewer
                : "createStory".equals(name)                      ? CreateStory
                : "editStory".equals(name)                        ? EditStory
                : "getEntityImage".equals(name)                   ? GetEntityImage
                : "getLocation".equals(name)                      ? GetLocation
                : "getSystemConfig".equals(name)                  ? GetSystemConfig
                : "search".equals(name)                           ? Search
                : "sendEmail".equals(name)                        ? SendEmail
                : "openMenu".equals(name)                         ? OpenMenu
                : "createForm".equals(name)                       ? CreateForm
                : "attachFormMedia".equals(name)                  ? AttachFormMedia
                : "submitForm".equals(name)                       ? SubmitForm
                : "externalScreenShare/setExternalScreenMode".equals(name) ? SetExternalScreenMode
                : "externalScreenShare/invokeFunction".equals(name)? InvokeFunction
                : "sqlQuery".equals(name)                         ? SqlQuery
                :null;
    }
}
