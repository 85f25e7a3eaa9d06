// Stand-in for the Live SDK's session status.
package com.microsoft.live;

public enum LiveStatus { UNKNOWN, CONNECTED, NOT_CONNECTED }
