/*
 * Sends REST requests described by ApiCall objects and returns the response body as a stream. call
 * dispatches on the call type to one of four helpers. Each helper builds a fresh HttpClient, sets
 * JSON headers and the stored access token through setHeaders, and executes the request. It
 * returns the entity content only for status 200, otherwise null. POST and PUT send the call's
 * name-value pairs as a flat JSON object. inputStreamToString reads such a stream to a string and
 * closes it.
 */
package com.dordanor.core.util;

import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dordanor.Constants;
import com.dordanor.core.util.exceptions.InvalidApiRequestException;
import com.dordanor.core.util.exceptions.NotLoggedInException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class API {

    private static final String TAG = API.class.getName();
    
    /**
     * ApiCall.getFullUrl joins these into request URLs, putting each domain string in front of its
     * address. The fields are public and not final, so a change affects every URL built
     * afterwards.
     */
    public static String TEST_HTTP_SCHEME = "http";
    public static String TEST_DOMAIN = "";
    public static String TEST_ADDRESS = "test.api.example";
    public static String PROD_DOMAIN = "";
    public static String PROD_ADDRESS = "api.example";
    public static String API_PATH = "/v0/";
    public static String API_PATH_V1 = "/v1/";
    public static String PROD_HTTP_SCHEME = "https";
    
    /**
     * Timeouts in milliseconds: 10 s to connect, and 60 s of socket inactivity while waiting for
     * data.
     */
    private static int DEFAULT_TIMEOUT_CONNECTION = 10000;
    private static int DEFAULT_TIMEOUT_SOCKET = 60000;
    
    /**
     * A null call type throws NullPointerException at the first equals.
     */
    public static InputStream call(ApiCall call) throws InvalidApiRequestException, IOException, URISyntaxException, NotLoggedInException {
        if (call.getCallType().equals(ApiCallType.GET)) {
            return get(call);
        } else if (call.getCallType().equals(ApiCallType.POST)) {
            return post(call);
        } else if (call.getCallType().equals(ApiCallType.PUT)) {
            return put(call);
        } else if (call.getCallType().equals(ApiCallType.DELETE)){
            return delete(call);
        } else {
            throw new InvalidApiRequestException();
        }
    }
    
    /**
     * A new client and connection manager are created for each request, so connections are not
     * pooled between calls. Only status 200 yields a stream; 201, 204 or any error status returns
     * null, and the response is left unread.
     */
    private static InputStream get(ApiCall call) throws ClientProtocolException, IOException, URISyntaxException, NotLoggedInException {
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);
        
        HttpClient client = getNewHttpClient(httpParameters);
        
        HttpGet getReq = new HttpGet(call.getFullUrl());
        setHeaders(getReq, call);
        
        HttpResponse response =  client.execute(getReq);
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
            return response.getEntity().getContent();
        }
        
        return null;
    }
    
    private static InputStream post(ApiCall call) throws ClientProtocolException, IOException, URISyntaxException, NotLoggedInException {
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);
        
        HttpClient client = getNewHttpClient(httpParameters);
        HttpPost postReq = new HttpPost(call.getFullUrl());
        
        // Without data, the request is sent with no body.
        if (call.getData() != null) {
            // Flattening into a map keeps only the last value of a repeated name. For example,
            // [(email,a), (email,b)] sends {"email":"b"}. The date format and naming policy have
            // no effect on a map of strings.
            HashMap<String, String> map = new HashMap<String, String>();
            for (NameValuePair nvp: call.getData()) {
                map.put(nvp.getName(), nvp.getValue());
            }
            
            GsonBuilder gb = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            Gson gson = gb.create();
            
            postReq.setEntity(new StringEntity(gson.toJson(map), "UTF-8"));
        }
        
        // When login is required and no token is stored, this throws NotLoggedInException before
        // anything is sent.
        setHeaders(postReq, call);
        
        HttpResponse response =  client.execute(postReq);
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
            return response.getEntity().getContent();
        }
        
        return null;
    }
    
    private static InputStream put(ApiCall call) throws ClientProtocolException, IOException, URISyntaxException, NotLoggedInException {
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);
        
        HttpClient client = getNewHttpClient(httpParameters);
        
        HttpPut putReq = new HttpPut(call.getFullUrl());
        
        // Builds the same JSON body as post.
        if (call.getData() != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (NameValuePair nvp: call.getData()) {
                map.put(nvp.getName(), nvp.getValue());
            }
            
            GsonBuilder gb = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            Gson gson = gb.create();
        
            putReq.setEntity(new StringEntity(gson.toJson(map), "UTF-8"));
        }
        
        setHeaders(putReq, call);
        
        HttpResponse response =  client.execute(putReq);
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
            return response.getEntity().getContent();
        }
        
        return null;
    }
    
    private static InputStream delete(ApiCall call) throws ClientProtocolException, IOException, URISyntaxException, NotLoggedInException {
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);
        
        HttpClient client = getNewHttpClient(httpParameters);
        
        // DELETE carries no body, so any data in the call is ignored.
        HttpDelete delReq = new HttpDelete(call.getFullUrl());
        setHeaders(delReq, call);
        
        
        HttpResponse response =  client.execute(delReq);
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
            return response.getEntity().getContent();
        }
        
        return null;
    }
    
    /**
     * Reads to the end of the stream and then closes it; the whole stream is decoded as UTF-8.
     * Passing the null returned for a non-200 response throws NullPointerException.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        char[] chars = new char[512];
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuffer buffer = new StringBuffer();
        int read;
        // read returns -1 at end of stream, and each chunk of up to 512 chars is appended.
        while (-1 != (read = reader.read(chars))) {    
            buffer.append(new String(chars, 0, read));
        }
        is.close();
        return buffer.toString();
    }
    
    private static void setHeaders(HttpRequestBase httpReq, ApiCall call) throws NotLoggedInException {
        
        httpReq.setHeader("Content-Type","application/json");
        httpReq.setHeader("Accept","application/json");
        
        if (Constants.PRODUCTION) {
            httpReq.setHeader("X-Provider-Key","YOUR_PROVIDER_KEY");
        } else {
            httpReq.setHeader("X-Provider-Key","YOUR_PROVIDER_KEY");
        }
        
        // The token is read from preferences under user_access_token. When it is missing or empty,
        // the request goes out without it unless the call requires login. A null requiresLogin
        // throws NullPointerException when it is unboxed.
        String accessToken = PreferencesManager.getPreferenceString("user_access_token", call.getContext());
        
        if (accessToken != null && !TextUtils.isEmpty(accessToken)) {
            httpReq.setHeader("X-Access-Token", accessToken);
        } else if (call.getRequiresLogin()) {
            throw new NotLoggedInException();
        }
        
    }
    
    /**
     * Uses HTTP/1.1 and UTF-8 content, with plain sockets on port 80 and the default SSL socket
     * factory on port 443 under a thread-safe connection manager. Any exception falls back to a
     * default DefaultHttpClient, which does not carry the timeouts passed in.
     */
    private static HttpClient getNewHttpClient(HttpParams params) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            // A null params gets fresh defaults so the protocol settings below have an object to
            // go into.
            if (params == null) {
                params = new BasicHttpParams();
            }
            
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
