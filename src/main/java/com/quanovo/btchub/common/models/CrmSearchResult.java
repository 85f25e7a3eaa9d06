/*
 * Holds one CRM search hit as public fields that Gson fills from the snake_case JSON keys named in
 * each SerializedName, such as search_type and company_name; it has no logic beyond toString.
 */
package com.quanovo.btchub.common.models;

import com.google.gson.annotations.SerializedName;

public class CrmSearchResult {

    @SerializedName("id")
    public String       id;

    @SerializedName("email")
    public String       email;

    @SerializedName("name")
    public String       name;

    @SerializedName("search_type")
    public String       searchType;

    /**
     * crmSource and usersCount are ints, so a missing key leaves them at 0 rather than null.
     */
    @SerializedName("crm_source")
    public int          crmSource;

    @SerializedName("company_name")
    public String       companyName;

    @SerializedName("users_count")
    public int          usersCount;

    @SerializedName("stage")
    public String       stage;

    @Override
    public String toString() {
        return "CrmSearchResult [id=" + id + ", email=" + email + ", name=" + name + ", searchType=" + searchType + ", crmSource=" + crmSource
                + ", companyName=" + companyName + ", usersCount=" + usersCount + ", stage=" + stage + "]";
    }
}
