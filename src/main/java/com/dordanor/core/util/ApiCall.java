/*
 * Describes one API request: relative path, optional query string, body pairs, HTTP method,
 * whether login is required, the Context used to read the stored token, and an API version.
 * getFullUrl builds the absolute URL from the production or test settings in API, chosen by
 * Constants.PRODUCTION. Fields a constructor does not take stay null, except these defaults: the
 * two shortest constructors set requiresLogin to true, and the shortest also sets GET.
 */
package com.dordanor.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.dordanor.Constants;

import java.util.List;

import org.apache.http.NameValuePair;

public class ApiCall {

    private String url;
    private String query;
    private List<NameValuePair> data;
    private Boolean requiresLogin;
    private Context context;
    private ApiCallType callType;
    private Integer version;
    
    public ApiCall(String url, String query, List<NameValuePair> data, ApiCallType callType, Boolean requiresLogin, Context context) {
        this.url = url;
        this.query = query;
        this.requiresLogin = requiresLogin;
        this.data = data;
        this.context = context;
        this.callType = callType;
        // Every constructor starts at version 0, which maps to API_PATH.
        this.version = 0;
    }
    
    public ApiCall(String url, List<NameValuePair> data, ApiCallType callType, Boolean requiresLogin, Context context) {
        this.callType = callType;
        this.context = context;
        this.data = data;
        this.url = url;
        this.requiresLogin = requiresLogin;
        this.version = 0;
    }
            
    public ApiCall(String url, ApiCallType callType, Boolean requiresLogin, Context context) {
        this.url = url;
        this.requiresLogin = requiresLogin;
        this.context = context;
        this.callType = callType;
        this.version = 0;
    }
    
    public ApiCall(String url, ApiCallType callType, Context context) {
        this.url = url;
        this.context = context;
        this.callType = callType;
        this.requiresLogin = true;
        this.version = 0;
    }
    
    public ApiCall(String url, Context context) {
        this.context = context;
        this.url = url;
        this.callType = ApiCallType.GET;
        this.requiresLogin = true;
        this.version = 0;
    }
    
    /**
     * For example, in production with url "users/me" and query "page=2", the result is
     * PROD_HTTP_SCHEME + "://" + PROD_DOMAIN + PROD_ADDRESS + "/v0/users/me?page=2". The url
     * follows the path directly, so a leading slash gives "//". The query is appended as given,
     * with no encoding.
     */
    public String getFullUrl() {
        StringBuilder baseCall = new StringBuilder();
        
        baseCall.append(getHttpScheme()).append("://").append(getHttpHost()).append(getApiPath())
                .append(url);
        
        if (query != null && !TextUtils.isEmpty(query)) {
            baseCall.append("?").append(query);
        }
        
        return baseCall.toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Boolean getRequiresLogin() {
        return requiresLogin;
    }

    public void setRequiresLogin(Boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public List<NameValuePair> getData() {
        return data;
    }

    public void setData(List<NameValuePair> data) {
        this.data = data;
    }

    public Context getContext() {
        return context;
    }
    
    public ApiCallType getCallType() {
        return callType;
    }

    public void setCallType(ApiCallType callType) {
        this.callType = callType;
    }
    
    private String getHttpScheme() {
        return Constants.PRODUCTION ? API.PROD_HTTP_SCHEME : API.TEST_HTTP_SCHEME;
    }
    
    /**
     * API's static fields are read each time, so changes to them apply to the next URL built.
     */
    private String getHttpHost() {
        return Constants.PRODUCTION ? (API.PROD_DOMAIN + API.PROD_ADDRESS) : (API.TEST_DOMAIN + API.TEST_ADDRESS);
    }
    
    /**
     * Any non-zero version, such as 1 or 2, selects API_PATH_V1, while 0 or null selects API_PATH.
     */
    private String getApiPath() {
        return (version != null && !version.equals(0)) ? API.API_PATH_V1 : API.API_PATH;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
    
    public Integer getVersion() {
        return this.version;
    }
    
}
