// Stand-in for the Live SDK's signed-in session.
package com.microsoft.live;

public class LiveConnectSession {
    LiveConnectSession() {
    }
}
