/*
 * Strategy for sending a request and turning its outcome into an ApiResponse2.
 */
package com.quanovo.btchub.api2.http;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.BasicHubAPI;

public interface RequestExecutor {

    public ApiResponse2 execute(BasicHubAPI basicHubAPI);
}
