// Stand-in for the Box Android SDK's folder object (a folder of the local folder that serves as Box).
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFolder;

import java.util.Map;

public class BoxAndroidFolder extends BoxFolder {
    public BoxAndroidFolder(Map<String, Object> map) {
        super(map);
    }

    public BoxAndroidFolder(BoxAndroidFolder folder) {
        super(folder);
    }
}
