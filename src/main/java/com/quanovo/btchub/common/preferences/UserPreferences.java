package com.quanovo.btchub.common.preferences;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;

/**
 * The signed-in user and company, as the auth response and the sign-in form give them.
 */
public class UserPreferences {
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_COMPANY_ID = "company_id";
    private static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_MY_CHANNEL_ID = "my_channel_id";
    private static final String KEY_DEVICE_LOGO = "device_logo";
    private static final String KEY_FORCE_PASSWORD_CHANGE = "force_password_change";

    public static int getUserId() { return BasePreferences.getInstance().getInt(KEY_USER_ID, 0); }
    public static void setUserId(int userId) { BasePreferences.getInstance().storeInt(KEY_USER_ID, userId); }

    public static String getUsername() { return BasePreferences.getInstance().getString(KEY_USERNAME, ""); }
    public static void setUsername(String username) { BasePreferences.getInstance().storeString(KEY_USERNAME, username); }

    public static int getCompanyId() { return BasePreferences.getInstance().getInt(KEY_COMPANY_ID, 0); }
    public static void setCompanyId(int companyId) { BasePreferences.getInstance().storeInt(KEY_COMPANY_ID, companyId); }

    public static String getCompanyName() { return BasePreferences.getInstance().getString(KEY_COMPANY_NAME, ""); }
    public static void setCompanyName(String companyName) { BasePreferences.getInstance().storeString(KEY_COMPANY_NAME, companyName); }

    public static void setMyChannelId(int channelId) { BasePreferences.getInstance().storeInt(KEY_MY_CHANNEL_ID, channelId); }

    /**
     * The file name of the company logo in Company_assets; "" when there is none.
     */
    public static String getDeviceLogo() { return BasePreferences.getInstance().getString(KEY_DEVICE_LOGO, ""); }
    public static void setDeviceLogo(String fileName) { BasePreferences.getInstance().storeString(KEY_DEVICE_LOGO, fileName); }

    public static boolean isForcePasswordChangeRequested() { return BasePreferences.getInstance().getBoolean(KEY_FORCE_PASSWORD_CHANGE, false); }
    public static void setForcePasswordChangeRequested(boolean requested) { BasePreferences.getInstance().storeBoolean(KEY_FORCE_PASSWORD_CHANGE, requested); }
}
