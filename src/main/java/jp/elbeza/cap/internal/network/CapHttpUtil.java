/*
 * Builds HTTP GET and POST requests and wraps each one in a CapRequestContext. The context is then
 * either started at once on a background AsyncTask or parked in CapRequestQueue's waiting queue. A
 * POST body is plain JSON under the CMD key. When a parameter order is given, the body instead
 * gets an MD5 hash, is AES-encrypted with the configured secure key, and is wrapped with the
 * appid. Request ids come from one shared counter unless the request option supplies its own. When
 * the task finishes, onPostExecute updates the queue and the shared retry count, re-queues
 * failures or retry-target responses, and then calls the caller's listener.
 */
package jp.elbeza.cap.internal.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;
import jp.elbeza.cap.internal.security.CapCryptUtil;

public class CapHttpUtil {
    public final static String sDefaultCharset = "UTF-8";
    public final static String sDefaultMimeType = "application/json";
    
    /**
     * Static, so one counter serves the whole process. getAndIncrement hands out 0, 1, 2 and so
     * on. The counter is drawn both by generateRequestId and by the request builders whenever the
     * option's id is negative.
     */
    private static AtomicLong sRequestId = new AtomicLong(0L);
    
    private static CapHttpUtil sInstance = null;
    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls still build only one.
     */
    synchronized static public CapHttpUtil getInstance() throws Exception {
        if(sInstance == null) {
            sInstance = new CapHttpUtil();
        }
        return sInstance;
    }
    
    public long generateRequestId() {
    	return sRequestId.getAndIncrement();
    }
    
    /**
     * Joins the entries as key=value pairs separated by &, URL-encoding both key and value in
     * UTF-8. For example, {cmd: {"a":1}} becomes cmd=%7B%22a%22%3A1%7D. The pairs follow the map's
     * keySet order, a null value becomes the text "null", and an empty map gives an empty string.
     */
    private static String getQuery(Map<String, Object> parameter) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        
        for (String key : parameter.keySet())
        {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
    
            Object value = parameter.get(key);
            result.append(URLEncoder.encode(key, sDefaultCharset));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(value), sDefaultCharset));
        }
    
        return result.toString();
    }
    
    /**
     * Appends the secure key, then the values of the keys in order, in that order, skipping any
     * key the parameter map lacks, and MD5-hashes the whole string. For example, key "k", order
     * [a, b] and parameters {b:2, a:1} hash "k12". Keys that are absent from order are left out of
     * the hash.
     */
    private String getHashedSecureValue(String secureKey, Collection<String> order, Map<String, Object> parameter) {
        StringBuilder flattenParameterString = new StringBuilder();
        try {
            flattenParameterString.append(secureKey);
            
            for(String key : order) {
                if(parameter.containsKey(key)) {
                    flattenParameterString.append(String.valueOf(parameter.get(key)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return CapCryptUtil.MD5(flattenParameterString.toString());
    }
    
    /**
     * Returns a map holding only CMD, whose value is the JSON of {APPID: appid, BODY: AES(JSON of
     * the parameters plus the lowercase SECURE hash)}. If any step throws, CMD is never added and
     * the empty map is returned.
     */
    private Map<String, Object> getSecuredCommandParamater(Map<String, Object> parameter, Collection<String> order) {
        Map<String, Object> securedParameter = new HashMap<String, Object>();
        try {
            int appid = CapClient.getInstance().getConfig().getAppid();
            String secureKey = CapClient.getInstance().getConfig().getSecureKey();
            
            Map<String, Object> finalParameter = new HashMap<String, Object>();
            // Works on a copy, so the caller's map never gains SECURE. The request context keeps
            // that same map as its raw parameters, and retries rebuild the body from them.
            finalParameter.putAll(parameter);
            // The hash covers the original parameters only, never the SECURE entry itself.
            finalParameter.put(CapDefineKeys.ProtocolKey.SECURE, getHashedSecureValue(secureKey, order, parameter).toLowerCase());

            CapLogUtil.debugLog("CaHttpUtil.getSecuredCommandParameter called SECURE: " + finalParameter.get(CapDefineKeys.ProtocolKey.SECURE));
            
            Map<String, Object> securedBody = new HashMap<String, Object>();
            securedBody.put(CapDefineKeys.ProtocolKey.APPID, appid);
            securedBody.put(CapDefineKeys.ProtocolKey.BODY, CapAes128CryptUtil.encryptAes(secureKey, CapJsonUtil.stringify(finalParameter)));
            
            securedParameter.put(CapDefineKeys.ProtocolKey.CMD, CapJsonUtil.stringify(securedBody));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return securedParameter;
    }
    
    /**
     * Sends the whole parameter map as one JSON string under CMD. If stringify throws, the map
     * comes back empty.
     */
    private Map<String, Object> getPlainCommandParamater(Map<String, Object> parameter) {
        Map<String, Object> commandParameter = new HashMap<String, Object>();
        try {
            commandParameter.put(CapDefineKeys.ProtocolKey.CMD, CapJsonUtil.stringify(parameter));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return commandParameter;
    }
    
    
    public void requestPost(String url, Map<String, Object> requestParameter, CapHttpResponseListener listener) {
        requestPost(CapRequestOption.build(), url, requestParameter, listener);
    }
    
    /**
     * A null order selects the plain, unencrypted body.
     */
    public void requestPost(CapRequestOption requestOption, String url, Map<String, Object> requestParameter, CapHttpResponseListener listener) {
        requestPost(requestOption, url, requestParameter, null, listener);
    }

    public void requestPost(String url, Map<String, Object> requestParameter, Collection<String> parameterOrder, CapHttpResponseListener listener) {
        requestPost(CapRequestOption.build(), url, requestParameter, parameterOrder, listener);
    }

    /**
     * A non-null secureParameterOrder selects the hashed and encrypted body, and is also stored so
     * that re-sends rebuild it the same way. Any exception is printed and swallowed, so if
     * building fails the listener is never called.
     */
    public void requestPost(CapRequestOption requestOption, String url, Map<String, Object> requestParameter, Collection<String> secureParameterOrder, final CapHttpResponseListener listener) {
        try {
            Map<String, Object> postData;
            if(secureParameterOrder != null) {
                postData = getSecuredCommandParamater(requestParameter, secureParameterOrder);
            } else {
                postData = getPlainCommandParamater(requestParameter);
            }
            
            try {
                if(CapClient.getInstance().getConfig().isDebug()) {
                    CapLogUtil.debugLog("CapHttpUtil.requestPost called with url: " + url + ", included request with secure:" + (secureParameterOrder != null) + ", data: " + CapJsonUtil.stringify(requestParameter));    
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            CapRequestContext requestContext = new CapRequestContext();
            // Option values override the defaults only when set. A negative request id draws from
            // the shared counter. A timeout of zero or less keeps the default, which is read back
            // from the new context before the setter runs.
            requestContext.setUrl(url)
                .setCreateTime(CapServerTime.getInstance().getServerTimeMsec())
                .setRequestRawOrder(secureParameterOrder)
                .setRequestRawParameter(requestParameter)
                .setRequestOption(requestOption)
                .setRequestId((requestOption.getRequestId() >= 0) ? requestOption.getRequestId() : sRequestId.getAndIncrement())          
                .setWebRpcRequestId(requestOption.getWebRpcRequestId())
                .setRequestMethod(CapDefineKeys.HttpMethod.POST)
                .setRequestPostData(postData)
                .setConnectTimeoutMSec((requestOption.getConnectTimeoutMSec() > 0) ? requestOption.getConnectTimeoutMSec() : requestContext.getConnectTimeoutMSec())
                .setReadTimeoutMSec((requestOption.getReadTimeoutMSec() > 0) ? requestOption.getReadTimeoutMSec() : requestContext.getReadTimeoutMSec())
                .setResponseListener(new CapHttpResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, String responseData) {
                        CapLogUtil.debugLog("CapHttpUtil.requestPost response recevied with url: " + url + " and onSuccess received with statusCode:" + statusCode + ", responseData:" + responseData);
                        if (listener != null) {
                            listener.onSuccess(statusCode, responseData);
                        }
                    }
                    @Override
                    public void onFail(int statusCode) {
                        CapLogUtil.debugLog("CapHttpUtil.requestPost response recevied with  url: " + url + " and onFail received with statusCode:" + statusCode);
                        if (listener != null) {
                            listener.onFail(statusCode);
                        }
                    }
                }
            );
            
            // Chooses between starting the request now and only queueing it.
            doPostProcessAfterRequested(requestContext);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Re-sends an existing context. The body is rebuilt from its stored raw parameters and order,
     * so the hash and encryption are computed afresh, and the retry count goes up by one. The
     * result goes to the listener already stored in the context.
     */
    public void requestPost(CapRequestContext requestContext, final CapHttpResponseListener listener) {
        CapLogUtil.debugLog("CapHttpUtil.requestPost called with url: " + requestContext.getUrl());
        
        try {
            Map<String, Object> postData;
            if(requestContext.getRequestRawOrder() != null) {
                postData = getSecuredCommandParamater(requestContext.getRequestRawParameter(), requestContext.getRequestRawOrder());
            } else {
                postData = getPlainCommandParamater(requestContext.getRequestRawParameter());
            }
            
            requestContext.setRequestPostData(postData)
                .setRetryCount(requestContext.getRetryCount() + 1);

            doPostProcessAfterRequested(requestContext);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGet(String url, CapHttpResponseListener listener) {
        requestGet(CapRequestOption.build(), url, listener);
    }
    
    /**
     * GET path: it sets no post data, raw parameters or order, and its wrapper forwards results
     * without logging.
     */
    public void requestGet(CapRequestOption requestOption, String url, final CapHttpResponseListener listener) {
        CapLogUtil.debugLog("CapHttpUtil.requestGet called with url:" + url);
        
        try {
            CapRequestContext requestContext = new CapRequestContext();
            requestContext.setUrl(url)
                .setCreateTime(CapServerTime.getInstance().getServerTimeMsec())
                .setRequestOption(requestOption)
                .setRequestId((requestOption.getRequestId() >= 0) ? requestOption.getRequestId() : sRequestId.getAndIncrement()) 
                .setWebRpcRequestId(requestOption.getWebRpcRequestId())
                .setRequestMethod(CapDefineKeys.HttpMethod.GET)
                .setConnectTimeoutMSec((requestOption.getConnectTimeoutMSec() > 0) ? requestOption.getConnectTimeoutMSec() : requestContext.getConnectTimeoutMSec())
                .setReadTimeoutMSec((requestOption.getReadTimeoutMSec() > 0) ? requestOption.getReadTimeoutMSec() : requestContext.getReadTimeoutMSec())
                .setResponseListener(new CapHttpResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, String responseData) {
                        if (listener != null) {
                            listener.onSuccess(statusCode, responseData);
                        }
                    }
                    @Override
                    public void onFail(int statusCode) {
                        if (listener != null) {
                            listener.onFail(statusCode);
                        }
                    }
                }
            );
            
            doPostProcessAfterRequested(requestContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any mode other than runOnceImmediately goes through CapRequestQueue. If a request is already
     * active, this one is marked Waiting and only queued. Otherwise it is marked Processing, added
     * to the active queue and started. runOnceImmediately skips the queue and always starts.
     */
    private void doPostProcessAfterRequested(CapRequestContext requestContext) {
        try {
            boolean isRequestNow = true;
            if(requestContext.getRequestOption().getProcessMode() != CapRequestOption.PROCESS_MODE.runOnceImmediately) {
                if(CapRequestQueue.getInstance().isActiveRunning()) {
                    isRequestNow = false;
                    
                    requestContext.setStatus(CapRequestContext.STATUS.Waiting);
                    CapRequestQueue.getInstance().push(requestContext, CapRequestQueue.QUEUE_TYPE.WaitingType);
                    CapLogUtil.debugLog("CapHttpUtil.doPostProcessAfterRequested pushed queue and run next time with url: " + requestContext.getUrl());
                } else {
                    requestContext.setStatus(CapRequestContext.STATUS.Processing);
                    CapRequestQueue.getInstance().push(requestContext, CapRequestQueue.QUEUE_TYPE.ActiveType);
                    CapLogUtil.debugLog("CapHttpUtil.doPostProcessAfterRequested run immediately with url: " + requestContext.getUrl());
                }
            }
            
            // Only false for a request that has just been pushed to the waiting queue.
            if(isRequestNow) {
                new HttpOperationTask().execute(requestContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread. The
     * context is kept in a field so the second step can read what the first wrote.
     */
    public static class HttpOperationTask extends AsyncTask<CapRequestContext, Void, String>{
        private CapRequestContext mRequestContext = null;

        @Override
        protected String doInBackground(CapRequestContext... params) {            
            StringBuilder result = new StringBuilder ();     
            HttpURLConnection con = null;
    
            // Only the first context is used, matching the single context that
            // doPostProcessAfterRequested passes to execute.
            mRequestContext = params[0];

            try {
                CapLogUtil.debugLog("CapHttpUtil.doInBackground called");
                URL url = new URL(mRequestContext.getUrl());
                con = (HttpURLConnection) url.openConnection();

                if(mRequestContext.getUrl().startsWith(CapDefineKeys.HttpProtocolScheme.HTTPS)) {
                }

                // A value of zero or less leaves the connection's own default timeout in place.
                if(mRequestContext.getConnectTimeoutMSec() > 0) {
                    con.setConnectTimeout(mRequestContext.getConnectTimeoutMSec()); //msec
                }
                
                if(mRequestContext.getReadTimeoutMSec() > 0) {
                    con.setReadTimeout(mRequestContext.getReadTimeoutMSec()); //msec
                }
                
                con.setRequestProperty("Accept", sDefaultMimeType);
                con.setRequestProperty("Accept-Charset", sDefaultCharset);
                con.setRequestMethod(mRequestContext.getRequestMethod().toUpperCase());
                con.setRequestProperty("User-Agent", "CapSDK/1.0.2");
                con.setDoInput(true);
                // Output is turned on only for POST, so a GET sends no body.
                con.setDoOutput("POST".equalsIgnoreCase(mRequestContext.getRequestMethod()));
                
                // Writes the form-encoded post data, such as cmd=..., before connect. Opening the
                // output stream already starts the connection, which makes the later connect call
                // have no further effect.
                if("POST".equalsIgnoreCase(mRequestContext.getRequestMethod()) && mRequestContext.getRequestPostData() != null) {
                    OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), sDefaultCharset);      
                   
                    out.write(getQuery(mRequestContext.getRequestPostData()));
                    out.flush();
                    out.close();
                }
                
                CapLogUtil.debugLog("CapHttpUtil.doInBackground connect with connTimeout: " + con.getConnectTimeout() + ", readTimeout: " + con.getReadTimeout());
                con.connect();
                int status = con.getResponseCode();
                CapLogUtil.debugLog("CapHttpUtil.doInBackground done with responseStatusCode: " + status);
                // The status is stored for every response code, so onPostExecute can pass it to
                // onFail. If an exception happens before this line, the context keeps whatever
                // status it already had.
                mRequestContext.setResponseStatus(status);
                
                if(status == HttpsURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    String contentType = con.getContentType();
                    // Takes the charset from Content-Type, up to the next semicolon. For example,
                    // "application/json; charset=EUC-JP; x=1" gives "EUC-JP". A missing or empty
                    // charset falls back to UTF-8.
                    String encoding = (contentType != null && contentType.contains("charset=")) ? contentType.substring(contentType.indexOf("charset=") + 8).split(";")[0].trim() : null;
                    if (TextUtils.isEmpty(encoding)) {
                        encoding = sDefaultCharset;
                    }
                    InputStreamReader inReader = new InputStreamReader(in, encoding);
                    BufferedReader bufReader = new BufferedReader(inReader);
                    // readLine drops line breaks, so a multi-line body is joined with no newlines.
                    for ( String line = null; (line = bufReader.readLine()) != null; ) {
                       result.append(line);
                    }
                    bufReader.close();
                    inReader.close();
                    in.close();
                    
                    // Only a 200 response stores data. Other statuses leave the response data
                    // unchanged.
                    mRequestContext.setResponseData(result.toString());
                }
                
            } catch (NullPointerException e) {
                e.printStackTrace();
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
                
            } catch (ProtocolException e) {
                e.printStackTrace();
                
            } catch (IOException e) {
                e.printStackTrace();
                
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            // The return value is a fixed marker; the real outcome travels in mRequestContext.
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if(mRequestContext != null) {
                boolean isUsingQueue = CapRequestOption.isProcessModeUsingQueue(mRequestContext.getRequestOption().getProcessMode());
                // Only exactly 200 counts as success, so other 2xx codes take the failure path.
                boolean isRequestSuccess = (mRequestContext.getResponseStatus() == HttpsURLConnection.HTTP_OK);
                
                try {
                    mRequestContext.setStatus(CapRequestContext.STATUS.Done);
                    
                    if(isRequestSuccess) {
                        // A success resets the executor's shared retry counter, even for a request
                        // that did not use the queue.
                        CapRequestScheduledExecutor.getInstance().setRequestRetryCount(0);
                    }
                    
                    if(isUsingQueue) {
                        CapRequestQueue.getInstance().remove(mRequestContext, CapRequestQueue.QUEUE_TYPE.ActiveType);
                        // Removed from the active queue first, so a re-queued context is never in
                        // both queues. It goes back to waiting if the request failed, or if the
                        // body holds an error code marked as a retry target for that URL. In
                        // either case the shared retry count rises and checkAndRun is called.
                        boolean isPushToWaitingQueue = (!isRequestSuccess || CapRequestContext.containsRetryTargetResponseEcode(mRequestContext.getUrl(), mRequestContext.getResponseData()));
                        if(isPushToWaitingQueue) {
                            mRequestContext.setStatus(CapRequestContext.STATUS.Waiting);
                            CapRequestQueue.getInstance().push(mRequestContext, CapRequestQueue.QUEUE_TYPE.WaitingType);

                            CapRequestScheduledExecutor.getInstance().increaseRequestRetryCount();
                            CapRequestScheduledExecutor.getInstance().checkAndRun();
                            
                            CapLogUtil.debugLog("CapHttpUtil.onPostExecute fail returned and pushed queue with url: " + mRequestContext.getUrl());
                        }
                    }
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    
                } finally {
                    // Runs in finally, so the listener is called even if queue handling throws. A
                    // 200 whose body holds a retry-target code still reaches onSuccess, even
                    // though it was queued again.
                    if (mRequestContext.getResponseListener() != null) {
                        if (isRequestSuccess) {
                            mRequestContext.getResponseListener().onSuccess(mRequestContext.getResponseStatus(), mRequestContext.getResponseData());
                        } else {
                            mRequestContext.getResponseListener().onFail(mRequestContext.getResponseStatus());
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes a TLS context with null key and trust managers, which selects the platform
     * defaults. It then installs that context's socket factory as the process-wide default for
     * HttpsURLConnection.
     */
    private static void disableHttpsVerify() {
        CapLogUtil.debugLog("CapHttpUtil.disableHttpsVerify called");
        try {
            SSLContext sc=SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
