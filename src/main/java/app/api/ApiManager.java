/*
 * Sends the app's HTTPS requests to the ns-api backend: query-string POSTs that return JSON or
 * text, a Basic-auth token fetch, a multipart greeting upload, a Volley MMS upload and a logcat
 * upload. The static apiBaseUrl supplies the host, and the static accessToken goes out as a Bearer
 * header on every request except fetchJwtToken. When callApiWithRetry, requestJsonWithRetry or
 * postRequest get HTTP 401 with retry enabled, they call refreshAccessToken, pass its reply to
 * saveTokens and, if new tokens were stored, repeat once with retry off. Token refresh and storage
 * both need a running LinphoneService or LinphoneActivity to reach SharedPreferences.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.auth.StatusHolder;
import app.call.Attachment;
import app.call.AttachmentStore;
import app.callhistory.ChatDetailsFragment;
import app.calls.Greeting;
import app.calls.UserSession;
import app.util.AppLog;
import app.util.AudioRecorder;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.yokonetworks.yokomobile.R;

import app.json.JsonArray;
import app.json.JsonResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ApiManager {

    /**
     * Host root for all ns-api URLs. Only callApiWithRetry and refreshAccessToken fall back to
     * another source when it is null or empty; the other methods concatenate it as is.
     */
    public static String apiBaseUrl;
    /**
     * Sent as the Bearer credential; replaced only by saveTokens after a successful refresh, so
     * concurrent callers see the new value on their next request.
     */
    public static String accessToken;
    /**
     * Mirrors the refresh token last stored by saveTokens; refreshAccessToken itself reads the
     * value from encrypted preferences, not from this field.
     */
    public static String refreshToken;
    public static int defaultGreetingIndex;

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Entry point with one automatic retry after an authentication failure.
     */
    public static JsonArray callApi(String object, String action, String params, String userAgent)
    {
        return callApiWithRetry(object, action, params, true, userAgent);
    }

    /**
     * tryAgain bounds recursion: the retry passes false, so a second 401 returns whatever the
     * retried call parsed instead of refreshing again.
     */
    public static JsonArray callApiWithRetry(String object, String action, String params, boolean tryAgain, String userAgent)
    {
        String baseUrl = "";
        // Uses apiBaseUrl when set, otherwise the session's API URL as is. For example apiBaseUrl
        // "base" with object "o", action "a" and params "p=1" gives
        // "base/ns-api/?format=json&object=o&action=a&p=1".
        if(apiBaseUrl != null && !apiBaseUrl.equals("")) {
            baseUrl = apiBaseUrl + "/ns-api/";
        }else{
            baseUrl = UserSession.instance.apiUrl;
        }
        String api = baseUrl + "?format=json&object=" + object + "&action=" + action + "&" + params;

        AppLog.debug(ApiManager.class.getSimpleName(), api);
        AppLog.debug(ApiManager.class.getSimpleName(), "getApiData: " + api);
        JsonArray jsonArray = null;
        // Stays -1 if the connection fails before a status is read, which keeps the 401 retry
        // below from firing on network errors.
        int status_code = -1;
        try {

            URL url = new URL(api);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            // Builds a TLS context with the platform's default key and trust managers and a fresh
            // SecureRandom for this connection.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestProperty("Accept", "*/*");
            // 5 s read timeout but 20 s connect timeout; a slow reply after connecting raises an
            // exception that the catch swallows, leaving the result null.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setDoInput(true);
            // All parameters travel in the query string; the request body is left empty.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            int res = urlConnection.getResponseCode();
            status_code = res;
            AppLog.debug(ApiManager.class.getSimpleName(), "Response for "+url.toString()+" : "+res);
            InputStream in;
            // Only 200 and 202 read the normal stream; every other status, including 201, is read
            // from the error stream so the server's error JSON can still be parsed.
            if(res == HttpURLConnection.HTTP_OK || res == HttpURLConnection.HTTP_ACCEPTED)
            {
                in = urlConnection.getInputStream();
            }
            else
                in= urlConnection.getErrorStream();

            String resp= new String();

            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String body = null;
            // readLine strips line breaks, so a multi-line reply is joined into one string before
            // parsing.
            while ((body = rd.readLine()) != null)
            {
                resp+=body;
            }

            // An empty body leaves jsonArray null rather than parsing an empty array.
            if(!"".equals(resp))
            {
                jsonArray = new JsonArray(resp);
            }
        
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // The refresh runs after the try block so the status is known even when reading or parsing
        // the 401 body threw.
        if (status_code == HttpURLConnection.HTTP_UNAUTHORIZED && tryAgain)
        {
            JsonResponse rsp = refreshAccessToken(userAgent);
            // If the refresh reply is missing, has scope mfa_required, or cannot be stored, the
            // original (usually null) result is returned.
            if (saveTokens(rsp))
                return callApiWithRetry(object, action, params, false, userAgent);
        }

        return jsonArray;
    }

    /**
     * Handles post requests. Adds an authentication header.
     * Adds url post parameters to url. If retryOnFailedAuth == true, then post is re-attempted when the server responds
     * with bad authentication error
     * @return resource text
     * @throws IOException
     */
    public static String postRequest(String url, String postParams, StatusHolder sh, int timeoutRead, int timeoutConnect, boolean retryOnFailedAuth, String userAgent ) throws IOException {
        AppLog.debug( ApiManager.class.getSimpleName(),"getApiData: URL: "+url);
        URL urlInstance;
        // Spaces become %20 and an empty postParams adds no "?". Example: url "u" with "a=b c"
        // gives "u?a=b%20c". Other characters are sent unencoded.
        String finalUrl = url + (postParams.equals("") ? "" : "?" +postParams.replace(" ", "%20" ));
        urlInstance = new URL(finalUrl);

        HttpsURLConnection urlConnection = (HttpsURLConnection) urlInstance.openConnection();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }catch(Exception ex){ex.printStackTrace();}


        InputStream in = null;

        urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken );
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setRequestProperty("Accept", "*/*");
        urlConnection.setReadTimeout(timeoutRead);
        urlConnection.setConnectTimeout(timeoutConnect);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod( "POST" );

        urlConnection.connect();

        // The status is written into the caller's StatusHolder, so callers inspect sh.code rather
        // than the returned text to tell success from failure.
        sh.code = urlConnection.getResponseCode();

        AppLog.debug( "HTTPS Response Code", "" + sh.code );
        AppLog.debug( "HTTPS response code hint", urlConnection.getHeaderFields().keySet().toString() );

        // 201 counts as success here, unlike in callApiWithRetry and requestJsonWithRetry.
        if( sh.code == HttpURLConnection.HTTP_OK || sh.code == HttpURLConnection.HTTP_CREATED || sh.code == HttpURLConnection.HTTP_ACCEPTED )
        {
            in = urlConnection.getInputStream();
        }
        else
        {
            in = urlConnection.getErrorStream();
        }

        String resp = new String();
        try {

            BufferedReader rd = new BufferedReader( new InputStreamReader( in ) );
            String body = null;
            while( ( body = rd.readLine() ) != null ) {
                resp += body;
            }

        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        finally {
            if (in != null) in.close();
            urlConnection.disconnect();
        }
        // On a retried call sh.code is overwritten with the second status, so the caller sees the
        // final outcome.
        if(sh.code == HttpURLConnection.HTTP_UNAUTHORIZED && retryOnFailedAuth)
        {
            // Refresh access token
            JsonResponse rsp = refreshAccessToken( userAgent );
            if(saveTokens(rsp))
                return postRequest(url, postParams, sh, timeoutRead, timeoutConnect, false, userAgent);
        }

        AppLog.debug( "Notification return value", "" + resp.length() );
        return resp;
    }

    /**
     * Convenience form with 30 s read and connect timeouts and one retry after a 401.
     */
    public static String postRequestDefault(String url, String postParams, StatusHolder sh, String userAgent) throws IOException {
        return postRequest(url, postParams, sh, 30*1000, 30*1000, true, userAgent);
    }

    public static JsonResponse requestJson(String object, String action, String params, String userAgent)
    {
        return requestJsonWithRetry(object, action, params, true, userAgent);
    }

    /**
     * Same flow as callApiWithRetry, but it wraps the reply in a JsonResponse and always builds
     * the URL from apiBaseUrl without a fallback.
     */
    public static JsonResponse requestJsonWithRetry(String object, String action, String params, boolean tryAgain, String userAgent)
    {
        String baseUrl = "";
        baseUrl = apiBaseUrl + "/ns-api/";
        String api = baseUrl + "?format=json&object=" + object + "&action=" + action + "&" + params;

        AppLog.debug(ApiManager.class.getSimpleName(), api);
        JsonResponse jsonResponse = null;
        int status_code = -1;
        try
        {
            URL url = new URL(api);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            int res = urlConnection.getResponseCode();
            status_code = res;
            InputStream in;
            if(res == HttpURLConnection.HTTP_OK || res == HttpURLConnection.HTTP_ACCEPTED)
                in = urlConnection.getInputStream();
            else
                in = urlConnection.getErrorStream();

            String resp= new String();

            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String body = null;
            while ((body = rd.readLine()) != null)
            {
                resp += body;
            }

            // Parses even an empty body; if parsing throws, jsonResponse stays null.
            jsonResponse = new JsonResponse(resp);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }


        if (status_code == HttpURLConnection.HTTP_UNAUTHORIZED && tryAgain)
        {
            JsonResponse rsp = refreshAccessToken(userAgent);
            if (saveTokens(rsp))
                return requestJsonWithRetry(object, action, params, false, userAgent);
        }

        return jsonResponse;
    }

    /**
     * Fetches a token with a Basic credential and returns a map holding the Set-Cookie value under
     * "cookie" and the token parsed from the body. It does no 401 retry, and connection errors
     * propagate as IOException.
     */
    public static HashMap<String, String> fetchJwtToken(String url, String postParams, StatusHolder sh, String token, String userAgent) throws IOException {
        HashMap<String, String> retVal = new HashMap<String, String>();
        AppLog.debug( ApiManager.class.getSimpleName(),"getApiData: URL: "+url + " Params: " +postParams);
        URL urlInstance;
        String finalUrl = url + (postParams.equals("") ? "" : "?" +postParams.replace(" ", "%20" ));
        urlInstance = new URL(finalUrl);

        HttpsURLConnection urlConnection = (HttpsURLConnection) urlInstance.openConnection();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }catch(Exception ex){ex.printStackTrace();}


        InputStream in = null;

        // The caller supplies an already encoded Basic credential; the shared Bearer accessToken
        // is not used here.
        urlConnection.setRequestProperty("Authorization", "Basic " + token );
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setRequestProperty("Accept", "*/*");
        urlConnection.setReadTimeout(30*1000);
        urlConnection.setConnectTimeout(30*1000);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod( "POST" );

        urlConnection.connect();

        sh.code = urlConnection.getResponseCode();

        AppLog.debug( "Jwt Response Code", "" + sh.code );
        AppLog.debug( "jwt headers", urlConnection.getHeaderFields().keySet().toString() );

        try {
            // getHeaderField returns only the last Set-Cookie header, so the map holds at most one
            // cookie string, or null if the server set none.
            if(urlConnection.getHeaderFields() != null && urlConnection.getHeaderFields().size() > 0) {
                retVal.put("cookie", urlConnection.getHeaderField("Set-Cookie"));
            }
        } catch(Exception e){e.printStackTrace();}

        if( sh.code == HttpURLConnection.HTTP_OK || sh.code == HttpURLConnection.HTTP_CREATED || sh.code == HttpURLConnection.HTTP_ACCEPTED )
        {
            in = urlConnection.getInputStream();
        }
        else
        {
            in = urlConnection.getErrorStream();
        }

        String resp = new String();
        try {

            BufferedReader rd = new BufferedReader( new InputStreamReader( in ) );
            String body = null;
            while( ( body = rd.readLine() ) != null ) {
                resp += body;
            }

        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        finally {
            if (in != null) in.close();
            urlConnection.disconnect();
        }

        AppLog.debug( "Notification return value", "" + (resp != null ? resp.length() : 0) );
        // A body without a "token" field, or one that is not JSON, only prints the exception; the
        // map then holds just the cookie entry.
        try {
            JsonResponse rsp = new JsonResponse(resp);
            retVal.put("", rsp.getString("token"));
        }catch(Exception e) {e.printStackTrace();}
        return retVal;
    }

    /**
     * Digests the input's bytes in the platform default charset and renders them as unsigned
     * hexadecimal via a positive BigInteger, so leading zero bytes drop digits from the text.
     */
    public static String hashString(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String hashtext = number.toString(16);
            while (hashtext.length() < 32) {
                hashtext = "" + hashtext;
            }
            return hashtext;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts a prepared multipart entity to the bare ns-api root. It returns the response body only
     * on HTTP 200, and null for any other status or any exception; the first parameter serves only
     * as a label in the error log.
     */
    private static String postMultipart(String object, HttpEntity data, String userAgent) {

        try {

                String baseUrl = apiBaseUrl + "/ns-api/";

                URL url = new URL(baseUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection ();

                urlConnection.setRequestProperty("Authorization", "Bearer " + ApiManager.getAccessToken());
                urlConnection.setRequestProperty("User-Agent", userAgent);
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                // Length and content type, including the multipart boundary, come from the entity,
                // so they must match what writeTo produces.
                urlConnection.addRequestProperty("Content-length", data.getContentLength()+"");
                urlConnection.addRequestProperty(data.getContentType().getName(), data.getContentType().getValue());
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(20000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // The body is written before connect(); getOutputStream already opens the
                // connection, and the later connect() call then has no further effect.
                OutputStream os  = urlConnection.getOutputStream();

                data.writeTo(urlConnection.getOutputStream());

                os.close();

                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return readStream(urlConnection.getInputStream());
                }
            }
        catch (Exception e)
        {
            // Logs the failure with the label; callers only see the null return.
            Log.e("", "multipart post error " + e + "(" + object + ")");
        }
        return null;
    }

    /**
     * Joins all lines without separators; on an IOException it returns whatever was read so far.
     */
    private static String readStream(InputStream inputStream) {
        BufferedReader bufferedReader = null;
        StringBuilder result = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String nextLine = "";

            while ((nextLine = bufferedReader.readLine()) != null) {
                result.append(nextLine);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    /**
     * Asks the OAuth token endpoint for new tokens using the stored refresh token. It returns null
     * when no Linphone context exists or the request fails; saveTokens then throws internally on
     * the null and reports false.
     */
    public static JsonResponse refreshAccessToken(String userAgent)
    {
        Context context = null;
        // Prefers the service's application context and falls back to the activity, so a refresh
        // works in the background as long as the service is ready.
        if(LinphoneService.isReady())
            context = LinphoneService.instance().getApplicationContext();
        else if(LinphoneActivity.isInstantiated())
            context = LinphoneActivity.instance();

        JsonResponse jsonResponse = null;
        if(context != null) {
            SharedPreferences mPrefs = context.getSharedPreferences(
                    context.getString(R.string.user_preferences_file_key),
                    Context.MODE_PRIVATE);

            SharedPreferences secure = app.auth.SecurePrefs.createEncryptedPrefs(context);

            // Client id, secret and username come from the plain preferences file, while the
            // refresh token is read from encrypted preferences; missing values become empty
            // strings in the request.
            String clientId = app.auth.SecurePrefs.getStringSafe(mPrefs, context.getString(R.string.user_preferences_client_id), "");
            String clientSecret = app.auth.SecurePrefs.getStringSafe(mPrefs, context.getString(R.string.user_preferences_client_secret), "");
            String oauthRefreshToken = "";
            if (secure != null) {
                oauthRefreshToken = app.auth.SecurePrefs.getStringSafe(secure, "refreshtoken", "");
            }
            String username = app.auth.SecurePrefs.getStringSafe(mPrefs, context.getString(R.string.user_preferences_username), "");
            String baseUrl = "";
            // Same rule as callApiWithRetry: apiBaseUrl when set, otherwise the stored API
            // hostname, which is expected to end with a slash because "oauth2/token/" is appended
            // directly.
            if (apiBaseUrl != null && !apiBaseUrl.equals("")) {
                baseUrl = apiBaseUrl + "/ns-api/oauth2/token/";
            } else {
                baseUrl = app.auth.SecurePrefs.getStringSafe(mPrefs, context.getString(R.string.user_preferences_api_hostname), "") + "oauth2/token/";
            }
            String params = "grant_type=refresh_token&client_id=" + clientId + "&client_secret=" + clientSecret + "&refresh_token=" + oauthRefreshToken + "&username=" + username;
            String returnValue = null;
            app.auth.StatusHolder sh = new app.auth.StatusHolder(-1);
            try {
                // Passes retryOnFailedAuth=false so a 401 from the token endpoint cannot trigger
                // another refresh and recurse.
                returnValue = postRequest(baseUrl, params, sh, 30 * 1000, 30 * 1000, false, userAgent);
                // A non-2xx reply is still parsed, so the caller may get the server's error JSON,
                // which saveTokens rejects when the expected fields are absent.
                jsonResponse = new JsonResponse(returnValue);
            } catch (Exception ex) {
                AppLog.error(ApiManager.class.getSimpleName(), "Unable to get new access token!");
            }
        }
        return jsonResponse;
    }

    // The upload result is not checked; always returns false.
    public static boolean uploadGreeting(String script, String action, String index, boolean uploadFile, Context mContext){
        // The greeting audio is always taken from the recorder's fixed greeting file path.
        AudioRecorder audioRecorder = new AudioRecorder(mContext);
        File file = new File(audioRecorder.getGreetingFilePath());

        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("object", "audio");
        builder.addTextBody("action", action);
        builder.addTextBody("owner_domain", UserSession.getDomain());
        builder.addTextBody("owner", UserSession.getUserName());
        builder.addTextBody("type", "greeting");
        builder.addTextBody("convert", "");
        // A new upload takes the next free slot: with highestGreetingIndex 3 the index sent is 4.
        // Other actions target the given index.
        if(action.equals("upload")){
            builder.addTextBody("index", (Greeting.highestGreetingIndex+1) +"");
        }
        else{
            builder.addTextBody("index", index );
        }
        // The script field is sent only when non-empty, so a null or empty script is omitted from
        // the form.
        if(script != null && script.length()!=0){
            builder.addTextBody("script", script);
        }
        // The audio file is attached for every upload, and for other actions only when uploadFile
        // is true, so a metadata-only update sends no audio.
        if(action.equals("upload") || uploadFile==true){
            builder.addBinaryBody("file", file, ContentType.create("audio/x-wav"), file.getName());
        }
        final HttpEntity multipartBody = builder.build();

        // Runs the HTTP call on the calling thread, so this must not be called on the main thread.
        postMultipart(apiBaseUrl + "/ns-api/", multipartBody, app.auth.AuthTokenManager.getUserAgent(mContext));
        return false;
    }

    /**
     * Queues an asynchronous Volley form POST of an encoded image message and returns null at
     * once; the result is reported through ChatDetailsFragment's callbacks when the request
     * finishes.
     */
    public static String uploadMms(final String fromNumber,final String destination,final String encodedData, String sessionId, Context context, final String messageType, final String extension, final Uri uri, String userAgent)
    {
        Request<String> volleyRequest = new StringRequest(Request.Method.POST, UserSession.getApiUrl() ,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if(response != null)
                        {
                            AppLog.debug("ChatAndSMSDetailsFrag: MMS Volley Response is not null");
                        }
                        AppLog.debug("updateMediaItemSuccess");
                        // The fragment may be gone by the time the response arrives, so the static
                        // instance is checked before notifying it.
                        ChatDetailsFragment instance = ChatDetailsFragment.instance;
                        if(instance != null)
                            instance.onMediaSendSuccess(uri);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error == null)
                            return;
                        if(error.networkResponse != null && error.networkResponse.headers != null)
                            AppLog.error("MMS Volley Error", error.getMessage() + " " + error.networkResponse.headers.toString());
                        else if(error.getMessage() != null)
                            AppLog.error("MMS Volley error", error.getMessage());

                        AppLog.debug( "updateMediaItemFail", "Uri: " + uri.toString());
                        // A failed send is saved to AttachmentStore with every field needed to
                        // rebuild the request, so it can be sent again later.
                        Attachment u = new Attachment(fromNumber, destination, encodedData, sessionId, messageType, extension, uri);
                        AttachmentStore.getInstance().addAttachment(u);
                        ChatDetailsFragment instance = ChatDetailsFragment.instance;
                        if(instance != null)
                            instance.onMediaSendFailed(uri);
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    AppLog.debug( "ChatAndSMSDetailsFrag: Volley response code", "" + response.statusCode + response.headers.toString());
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("object", "message");
                params.put("action", "create");
                params.put("domain", UserSession.getDomain());
                params.put("user", UserSession.getUserName());
                params.put("type", messageType);
                params.put("from_num", fromNumber);
                params.put("destination", destination);
                params.put("message", "image");
                params.put("data", encodedData);
                params.put("mime_type", "image/jpeg");
                params.put("size", "1");
                params.put("session_id", sessionId);
                params.put("format", "json");

                AppLog.debug( "MMS Volley Params", params.toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + accessToken);
                params.put("User-Agent", userAgent);
                params.put("Accept", "*/*");

                return params;
            }
        };

        // Initial timeout 0 ms, one retry and backoff multiplier 1.0.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // Each call creates a new request queue bound to the given context.
        Volley.newRequestQueue(context).add(volleyRequest);

        return null;
    }

    /**
     * Uploads the device log over HttpURLConnection using the shared Bearer token. The body is
     * plain UTF-8 text: the account id line, the key line, then each log line. Errors are only
     * logged.
     */
    public static void submitLog(String apiUrl, String accountId, String apiKey){

        AppLog.debug( ApiManager.class.getSimpleName(), "submitLog: " + apiUrl );

        try{

            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Authorization", "Bearer " + accessToken);

            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setReadTimeout(15000);
            conn.setConnectTimeout(20000);

            // Runs logcat with -d so the command dumps the current buffer and exits, which lets
            // the read loop below reach end of stream.
            Process process = Runtime.getRuntime().exec("logcat com.lanralin:D *:S -d");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();

            String line;
            log.append(accountId+"\n");
            log.append(apiKey+"\n");
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line+"\n");
            }

            String myParams = log.toString();

            new OutputStreamWriter(conn.getOutputStream());

            byte[] outputBytes = myParams.getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(outputBytes);

            os.close();

            conn.connect();


            StringBuilder json = new StringBuilder();
            // The response body is read and logged only on 200; other statuses log just the
            // response message.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader BR2 = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "utf-8"));
                while ((line = BR2.readLine()) != null) {
                    json.append(line + "\n");
                }

                BR2.close();
                AppLog.debug( ApiManager.class.getSimpleName(), "SubmitLog: " + json.toString() );
            }else{
                AppLog.debug( ApiManager.class.getSimpleName(), "SubmitLog: "+ conn.getResponseMessage() );
            }

        }catch(Exception ex){
            AppLog.debug( ApiManager.class.getSimpleName(), "submitLog: error" );
            ex.printStackTrace();
        }
    }

    public static void ignore(String trap_dtmf_notify_url)
    {

    }

    /**
     * Stores the tokens from a refresh reply in the static fields and in encrypted preferences. It
     * returns true only when all three fields are present, the scope is not "mfa_required", and
     * the encrypted preferences could be opened.
     */
    static public boolean saveTokens(JsonResponse rsp)
    {
        boolean success = false;

        Context context = null;
        if(LinphoneService.isReady())
            context = LinphoneService.instance().getApplicationContext();
        else if(LinphoneActivity.isInstantiated())
            context = LinphoneActivity.instance();

        try
        {
            // All three fields are read before the scope check, so a reply missing any of them
            // throws and yields false without changing the stored tokens.
            String scope = rsp.getString("scope");

            String newAccessToken = rsp.getString("access_token");
            String newRefreshToken = rsp.getString("refresh_token");

            // An MFA-required scope means the refreshed token cannot be used, so nothing is stored
            // and callers skip their retry.
            if (scope.equals("mfa_required"))
            {
                AppLog.debug(ApiManager.class.getSimpleName(), "Scope is MFA required, kicking to login");
                return success;
            }

            // The static tokens are updated before the preferences are opened, so even when
            // storage fails the in-memory tokens are new while the method returns false.
            ApiManager.accessToken = newAccessToken;
            ApiManager.refreshToken = newRefreshToken;

            SharedPreferences prefs = app.auth.SecurePrefs.createEncryptedPrefs(context);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("accesstoken", newAccessToken);
                editor.putString("refreshtoken", newRefreshToken);
                // apply() writes asynchronously; the in-memory fields are already current, so
                // later requests in this process do not wait for the disk write.
                editor.apply();
                success = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }
}
