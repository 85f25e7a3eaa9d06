/*
 * Contract taking a SizeListener, request code, permission and string resource id.
 */
package com.quanovo.btchub.common.callbacks;

public interface RequestHandler {
    public boolean handleRequest(SizeListener receiver, int requestCode, String permission, int rationaleStringResourceId);
}
