/*
 * Creates a new story factory for each remote adapter intent, using the application context.
 */
package com.quanovo.btchub.homescreenwidgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetStoryService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetStoryFactory(getApplicationContext(), intent);
    }
}
