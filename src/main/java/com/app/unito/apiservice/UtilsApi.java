/*
 * Creates the API proxy against Const.BASE_URL2 through RetrofitClient, passing 150L for the
 * default service and 45L for the shorter-timeout one.
 */
package com.app.unito.apiservice;

import com.app.unito.common.Const;

public class UtilsApi {
    public static BaseApiService getAPIService() {

        return RetrofitClient.getClient(Const.BASE_URL2, 150L).create(BaseApiService.class);
    }

    public static BaseApiService getAPIServiceWithTimeout() {
        return RetrofitClient.getClient(Const.BASE_URL2, 45L).create(BaseApiService.class);
    }
}
