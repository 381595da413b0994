/*
 * Sends HTTP requests to one URL set beforehand and returns the status and body in an ApiResponse;
 * it can also download an image as a Bitmap. A caller sets the url, and optionally the session,
 * the cache switch and the extra TTL, then calls one request method. Each call builds its own
 * DefaultHttpClient and shuts it down in a finally block. GET and image download share a database
 * cache keyed by URL that stores only the URL, a timestamp and a time to live, never the response
 * itself. So a cache hit yields a marker status (doGet) or no bitmap (downLoadBitmap) instead of
 * content.
 */
package com.dm.dmbook5.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbCacheHelper;
import com.dm.dmbook5.model.ApiResponse;
import com.dm.dmbook5.model.CacheEntity;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RestClient {

    /**
     * Log tag; toString on a Class returns "class " followed by the fully qualified name.
     */
    private static final String TAG = RestClient.class.toString();

    private String url;
    private Session session;

    /**
     * Read once when the class loads, so a locale change while the app runs does not change the
     * Accept-Language header.
     */
    private static final String language = Locale.getDefault().getLanguage();

    /**
     * Pseudo-status that doGet reports when the URL is still fresh in the cache; it lies outside
     * the HTTP range so callers can tell it apart, and no body is set with it.
     */
    public static final int SC_USE_CACHE = 1000;

    // by default the cache is not activated
    private boolean noCache = true;
    
    // Time to Live extra that we want to keep the response in cache.
    private long additionalTTL = 0;
    
    /**
     * Used only by setDefaultHeaders to build X-App-Version; when it is null, the
     * NullPointerException is caught there and logged, and the header is left out.
     */
    private Context context;
    
    /**
     * Constructor without params. Without a context the "X-App-Version"
     * header is not set.
     */
    public RestClient() { }
    
    public RestClient(Context context) {
        super();
        this.context = context;
    }

    /**
     * Add extra time to the Cache Control header.
     * Allow to keep the response longer in the cache than the Cache-Control header allows.
     * 
     * @param additionalTTL
     */
    public void setAdditionalTTL(long additionalTTL) {
        // Milliseconds, since it is added to extractMaxAge's millisecond result; only doGet uses
        // it, and downLoadBitmap ignores it.
        this.additionalTTL = additionalTTL;
    }

    public void setUrl(String url) {
        Log.d(TAG, "url = " + url);
        // Also serves as the cache key for isInCache and putInCache, so it must be set before any
        // request method is called.
        this.url = url;
    }
    
    public void setSession(Session session) {
        // When null, doGet, doPost, doPut and doDelete leave out the Authorization header;
        // doPhotoPost reads session.token without checking, so it needs a session.
        this.session = session;
    }

    public ApiResponse doGet() {

        Log.d(TAG, "ApiResponse doGet");

        ApiResponse apiResponse = new ApiResponse();

        // The cache is consulted only when caching was turned on with setNoCache(false); a hit
        // returns at once without any network call.
        if (isInCache(url) && !noCache) {
            apiResponse.httpStatus = SC_USE_CACHE;
            Log.d(TAG, "From cache");
        } else {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            HttpGet httpGet = new HttpGet(url);

            // Set time out
            HttpParams httpParameters = new BasicHttpParams();
            // 50 * 1000 ms gives 50 seconds, both for connecting and for waiting on socket reads.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    50 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 50 * 1000);
            httpGet.setParams(httpParameters);        

            setDefaultHeaders(httpGet);

            // Add DM API token to the HEADER
            if (session != null) {
                httpGet.addHeader("Authorization", "dmtoken " + session.token);
            }

            // Add DM APP Token header
            httpGet.addHeader("DM-Authorization", "dmapptoken " + getAppToken());

            // Stays 0 when no Cache-Control header arrives; if several arrive, the last one wins.
            long ttl = 0;
            
            try {
                HttpResponse response = httpclient.execute(httpGet,
                        localContext);

                // Read headers from response.
                // TODO: find a more efficient way to do it
                Header[] headers = response.getAllHeaders();
                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    if (header.getName().equalsIgnoreCase("Cache-Control")) {

                        // For "max-age=600" with additionalTTL 5000, ttl becomes 600000 + 5000 =
                        // 605000 ms.
                        ttl = extractMaxAge(header.getValue()) + additionalTTL;

                    }
                }

                apiResponse.httpStatus = response.getStatusLine().getStatusCode();

                String body = "";
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    body = Utils.httpEntityToString(response);
                    // Releases the underlying stream once the body has been read into a string.
                    entity.consumeContent();
                }

                apiResponse.body = body;

                // store the response in cache
                if (!noCache && apiResponse.httpStatus >= 200 && apiResponse.httpStatus < 300) {
                    putInCache(url, ttl);
                }

                Log.d(TAG, url);
                Log.d(TAG, body);

            } catch (Exception e) {
                // Any failure, including a timeout, is only logged; httpStatus and body keep
                // whatever they held before the failure.
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                // Runs on success and on failure, so each call frees its connections; a client is
                // never reused.
                httpclient.getConnectionManager().shutdown();
            }
        }
        return apiResponse;
    }
    
    /**
     * Reads the max-age of a Cache-Control header value, e.g.
     * "Cache-Control: max-age=604800".
     * A value containing "must-revalidate" is not cached.
     * 
     * @param cacheControlData the Cache-Control header value
     * @return the max-age in milliseconds, or 0 if there is none
     */
    private long extractMaxAge(String cacheControlData) {
        // Example: "public, max-age=3600" matches "max-age=3600", giving 3600 s and thus 3600000
        // ms. "no-cache, must-revalidate, max-age=60" gives 0. Only the first match counts. A
        // digit run too long for a long makes parseLong throw NumberFormatException, which both
        // callers catch as Exception.
        long maxAge = 0;
        if (!cacheControlData.contains("must-revalidate")) {
            Pattern pattern = Pattern.compile("max-age=[0-9]+");
            Matcher matcher = pattern.matcher(cacheControlData);
            if (matcher.find()) {
                String maxAgeString = matcher.group(0).replace("max-age=", "");
                long maxAgeSec = Long.parseLong(maxAgeString);
                maxAge = maxAgeSec * 1000;
            }
        }
        return maxAge;
    }

    /**
     * Never reads or writes the cache; besides status and body, it also returns the Location
     * header when one is present.
     */
    public ApiResponse doPost(List<NameValuePair> postParams) {

        ApiResponse apiResponse = new ApiResponse();
         
        HttpClient httpclient = new DefaultHttpClient();

        // The "http.useragent" parameter makes the client send User-Agent: Android on this
        // request.
        httpclient.getParams().setParameter("http.useragent", "Android");

        HttpContext localContext =  new BasicHttpContext();

        HttpPost httpPost = new HttpPost(url);

        setDefaultHeaders(httpPost);

        if (session != null) {
            httpPost.addHeader("Authorization", "dmtoken " + session.token);
        }

        // Add DM APP Token header
        httpPost.addHeader("DM-Authorization", "dmapptoken " + getAppToken());
        
        try {
            // A null list sends the POST with no body at all; otherwise it sends a UTF-8
            // form-encoded body.
            if (postParams != null)
                httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
            HttpResponse response = httpclient.execute(httpPost, localContext);

            apiResponse.httpStatus = response.getStatusLine().getStatusCode();

            // TODO: Avoid repeated code here
            String body = "";
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = Utils.httpEntityToString(response);
                entity.consumeContent();
            }
            
            // getLastHeader picks the final Location header if the server sent more than one.
            if (response.getLastHeader("Location") != null) {
                apiResponse.location = response.getLastHeader("Location").getValue();
            }
            
            apiResponse.body = body;

            Log.d(TAG, url);
            Log.d(TAG, body);
            
        } catch (IOException e) {
            // Only IOException is caught here; a runtime exception still runs the finally block
            // and then propagates to the caller.
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return apiResponse;
    }

    /**
     * Same flow as doPost, except that it sets no User-Agent override and ignores Location.
     */
    public ApiResponse doPut(List<NameValuePair> postParams) {

        ApiResponse apiResponse = new ApiResponse();

        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext =  new BasicHttpContext();
        HttpPut httpPut = new HttpPut(url);

        setDefaultHeaders(httpPut);

        if (session != null) {
            httpPut.addHeader("Authorization", "dmtoken " + session.token);
        }

        // Add DM APP Token header
        httpPut.addHeader("DM-Authorization", "dmapptoken " + getAppToken());
        
        try {
            if (postParams != null)
                httpPut.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
            HttpResponse response = httpclient.execute(httpPut, localContext);

            apiResponse.httpStatus = response.getStatusLine().getStatusCode();

            // TODO: Avoid repeated code here
            String body = "";
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = Utils.httpEntityToString(response);
                entity.consumeContent();
            }

            apiResponse.body = body;

            Log.d(TAG, url);
            Log.d(TAG, body);
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return apiResponse;
    }
    
    public ApiResponse doDelete() {

        ApiResponse apiResponse = new ApiResponse();

        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();

        HttpDelete httpDelete = new HttpDelete(url);

        setDefaultHeaders(httpDelete);

        if (session != null) {
            // Unlike the other methods, DELETE sends the DM-Authorization app token only when a
            // session is set.
            httpDelete.addHeader("Authorization", "dmtoken " + session.token);
            // Add DM APP Token header
            httpDelete.addHeader("DM-Authorization", "dmapptoken " + getAppToken());
        }
        
        try {
            
            HttpResponse response = httpclient.execute(httpDelete, localContext);

            apiResponse.httpStatus = response.getStatusLine().getStatusCode();

            // TODO: Avoid repeated code here
            String body = "";
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = Utils.httpEntityToString(response);
                entity.consumeContent();
            }
            
            apiResponse.body = body;

            Log.d(TAG, url);
            Log.d(TAG, body);
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return apiResponse;
    }

    // TODO return the apiResponse
    public void doPhotoPost(List<NameValuePair> postParams) {

        ApiResponse apiResponse = new ApiResponse();

        HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);

        // Add DM API token to the HEADER
        httpPost.addHeader("Authorization", "dmtoken " + session.token);

        // Add DM APP Token header
        httpPost.addHeader("DM-Authorization", "dmapptoken " + getAppToken());

        // setDefaultHeaders uses setHeader only for its own header names, so the two token headers
        // added above remain.
        setDefaultHeaders(httpPost);

        try {

            // BROWSER_COMPATIBLE mode writes multipart headers in the form web browsers use for
            // file uploads.
            MultipartEntity multiEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            // A parameter named "photo", in any letter case, has its value treated as a local file
            // path and is sent as a file part; every other parameter becomes a UTF-8 text part.
            for (int i = 0; i < postParams.size(); i++) {
                if (postParams.get(i).getName().equalsIgnoreCase("photo")) {
                    FileBody fileBody = new FileBody(new File(postParams.get(i).getValue()));
                    multiEntity.addPart(postParams.get(i).getName(), fileBody);
                } else {
                    StringBody stringBody = new StringBody(postParams.get(i).getValue(), Charset.forName("UTF-8"));
                    multiEntity.addPart(postParams.get(i).getName(), stringBody);
                }
            }

            httpPost.setEntity(multiEntity);
            HttpResponse response = httpclient.execute(httpPost, localContext);

            apiResponse.httpStatus = response.getStatusLine().getStatusCode();

            // TODO: Avoid repeated code here
            String body = "";
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = Utils.httpEntityToString(response);
                entity.consumeContent();
            }

            apiResponse.body = body;

            Log.d(TAG, url);
            Log.d(TAG, body);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns null in three cases: the URL is still fresh in the cache, the request fails, or the
     * data does not decode. It ignores noCache and additionalTTL, and it sends no default or
     * Authorization headers.
     */
    public Bitmap downLoadBitmap() {
        Bitmap bmp = null;

        boolean inCache = isInCache(url);

        if (!inCache) {

            HttpClient httpClient = new DefaultHttpClient();

            HttpGet getRequest = new HttpGet(url);

            long ttl = 0;

            try {

                // Add DM APP Token header
                getRequest.addHeader("DM-Authorization", "dmapptoken " + getAppToken());
                
                HttpResponse getResponse = httpClient.execute(getRequest);
                HttpEntity httpEntity = getResponse.getEntity();
                
                Header[] headers = getResponse.getAllHeaders();

                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    if (header.getName().equalsIgnoreCase("Cache-Control")) {

                        ttl = extractMaxAge(header.getValue());

                    }
                }

                InputStream is = httpEntity.getContent();
                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image; that null is what keeps the check below from caching.
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                
                // default time to live of downloaded images: 30 days
                if (ttl == 0) {
                    // 30 days × 24 h × 3600 s × 1000 ms = 2,592,000,000 ms; the default applies
                    // when the header is missing, has no max-age or contains must-revalidate.
                    ttl = 2592000000L; 
                }
                
                // Only a decoded image from a 2xx reply is cached; otherwise the next call tries again.
                int status = getResponse.getStatusLine().getStatusCode();
                if (bmp != null && status >= 200 && status < 300) {
                    putInCache(url, ttl);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return bmp;
    }

    /**
     * Add headers to every request
     * 
     * @param httpRequest
     */
    private void setDefaultHeaders(HttpRequestBase httpRequest) {

        // Accept
        httpRequest.setHeader("Accept", "application/json");

        // Compression
        httpRequest.setHeader("Accept-Encoding", "gzip");        
        
        // Language
        httpRequest.setHeader("Accept-Language", language);
        
        // The header value is the app name, a space and the package versionName; any failure is
        // logged, and the request is still sent without this header.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            
            String useragent = context.getString(R.string.app_name) + " " + info.versionName;
            
            httpRequest.setHeader("X-App-Version", useragent);
        } catch (Exception e) {
            Log.e(TAG, "Set header \"X-App-Version\" ERROR", e);
        }

        /* Identify the OS of the device that is asking for the content
         * with the Android SDK version Build.VERSION.SDK_INT
         */
        httpRequest.setHeader("X-OS", "Android, SDK_VERSION: " + Build.VERSION.SDK_INT);
        
    }

    private void addHeaders() {
    }

    /**
     * A response is in cache if it exists in the db AND it first_hit+ttl > now.
     * 
     * @param url
     * @return
     */
    public static boolean isInCache(String url) {
        // Static, so it works without an instance; it opens a new DbCacheHelper on each call.
        DbCacheHelper dbCacheHelper = new DbCacheHelper();

        CacheEntity cache = dbCacheHelper.getCacheEntity(url);

        if (cache != null) {
            // TODO force the update ?
            long now = System.currentTimeMillis();
            // lastUpdate is rewritten on each putInCache, so the freshness window restarts from
            // the latest store. Example: lastUpdate 1,000,000 and ttl 60,000 give true at now
            // 1,050,000 (50,000 < 60,000) and false at 1,060,000.
            long firstHit = cache.lastUpdate;
            long timeToLive = cache.timeToLive;
            if (now - firstHit < timeToLive)
                return true;
        }
        return false;
    }

    private void putInCache(String url, long ttl) {
        // Records only the URL, the current time and the ttl; the response body is not kept.
        DbCacheHelper dbCacheHelper = new DbCacheHelper();
        CacheEntity cacheEntity = new CacheEntity();
        cacheEntity.url = url;
        cacheEntity.lastUpdate = System.currentTimeMillis();
        cacheEntity.timeToLive = ttl;
        dbCacheHelper.putCache(cacheEntity);

    }

    public void setNoCache(boolean b) {
        // Passing false turns on caching for doGet; downLoadBitmap checks the cache either way.
        noCache = b;
    }

    private String getAppToken() {
        // A new Processor is created on each call, so every request asks it for the app token
        // afresh.
        Processor processor = new Processor();
        return processor.getAppToken();
    }
    
}
