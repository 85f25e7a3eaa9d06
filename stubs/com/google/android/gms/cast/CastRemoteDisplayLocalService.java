// Stand-in for Google Cast's remote display service (play-services-cast, not served): there is no
// Cast device to mirror to, so a start reports a session error and nothing else runs.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device, NotificationSettings settings,
                                    Callbacks callbacks) {
        callbacks.onRemoteDisplaySessionError(new Status("No Cast device " + device + " for " + applicationId));
    }

    /** No session is ever started, so there is nothing to stop. */
    public static void stopService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface Callbacks {
        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);
    }

    public static class NotificationSettings {
        private NotificationSettings() {
        }

        public static final class Builder {
            public Builder setNotificationPendingIntent(PendingIntent intent) {
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings();
            }
        }
    }
}
