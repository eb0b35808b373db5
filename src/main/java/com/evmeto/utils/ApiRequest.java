/*
 * Sends POST requests to the server URL (the base_server_url resource plus a method name) and
 * delivers the parsed JSON response to one listener on the main thread. Responses are cached in an
 * ORMLite table of CachedApi rows, keyed by the method name joined with every request parameter.
 * callApi starts two ApiRequestTasks with the same parameters. The first may answer from the
 * cache; the second carries a refresh marker, always goes to the network and rewrites the cache.
 * The listener can therefore be called twice for one call. Stored username and password, when both
 * exist, are attached as credentials for any host and port.
 */
package com.evmeto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evmeto.utils.db.CachedApi;
import com.evmeto.utils.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.evvidor.android1.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest { 
    
    
    private static final String TAG = "ApiRequest";
    /**
     * Called from onPostExecute on the main thread; set it to null to stop further callbacks,
     * since onPostExecute checks for null.
     */
    private ApiFinishListener listener;
    private Context context;
    
    /**
     * Both are held per instance; the DAO reads and writes CachedApi rows, looked up by their key
     * column.
     */
    private DatabaseHelper databaseHelper = null;
    private Dao<CachedApi, Integer> cachedApiDao = null;
    
    /**
     * If fetching the DAO throws SQLException, the error is only printed and cachedApiDao stays
     * null.
     */
    public ApiRequest(Context context){
        this.context = context;
        try {
          cachedApiDao = getHelper().getCachedApiDao();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        
    }
    
    public interface ApiFinishListener{
        public void onApiRequestFinished(JSONObject jobj);
    }
    
    public void setApiFinishListener(ApiFinishListener listener){
        this.listener = listener;
    }

    /**
     * Obtains the helper on first use and returns the same instance afterwards.
     */
    private DatabaseHelper getHelper() {
      if(null == databaseHelper) {
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
      }
      return databaseHelper;
    }

    /**
     * Returns the response body parsed as a JSON object. Returns null for status 401, for a body
     * that is not a JSON object, and on any protocol or I/O error.
     */
    private JSONObject makeCallWithAuthentication(String method, List<NameValuePair> params, String username, String password){
        
        String url = context.getResources().getString(R.string.base_server_url);
        url = url.concat(method);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
        HttpPost apiCall = new HttpPost(url);

        // A null or empty list sends a POST with no body.
        if (params != null && params.size() > 0) {
            UrlEncodedFormEntity ent = null;
            try {
                ent = new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            apiCall.setEntity(ent);
        }
        try {
            HttpResponse response = httpclient.execute(apiCall);
            String obj = EntityUtils.toString(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            //invalid account
            JSONObject json = new JSONObject(obj);
            // The body is parsed before the status is checked. A 401 therefore yields null in both
            // branches, and any other status, server errors included, is returned whenever its
            // body parses.
            if(code == 401){
                return null;
            }else{
                return json;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
        
    }
    
    /**
     * Builds a browser-compatible multipart POST with the same credential setup as
     * makeCallWithAuthentication and returns the parsed JSON body, or null on 401, an I/O error or
     * an unparsable body.
     */
    public JSONObject uploadPicture(String method, List<NameValuePair> nameValuePairs, String username, String password){
        String url = context.getResources().getString(R.string.base_server_url);
        url = url.concat(method);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
        HttpPost httpPost = new HttpPost(url);

        HttpResponse response;
        JSONObject json = null;
        
        try {
            
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // nameValuePairs must not be null. The value of a pair named "image" (in any case) is
            // ignored, and that part is the file named by helpusout_image_file_name in the
            // external storage root. Every other pair becomes a UTF-8 text part.
            for (int index=0; index < nameValuePairs.size(); index++) {
                if(nameValuePairs.get(index).getName().equalsIgnoreCase("image")){
                    String imageFile = context.getResources().getString(R.string.helpusout_image_file_name);
                    entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(Environment.getExternalStorageDirectory(), imageFile)));
                }else{
                    entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue(), Charset.forName("UTF-8")));
                }
            }
            httpPost.setEntity(entity);
            
            response = httpClient.execute(httpPost);
            String obj = EntityUtils.toString(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            // Unlike the other calls, the status is checked before parsing, so a 401 body is never
            // parsed.
            if(code == 401){
                return null;
            }else{
                try {
                    json = new JSONObject(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return json;
    }

    /**
     * Works like makeCallWithAuthentication but registers no credentials; ApiRequestTask uses it
     * when the control map has no username.
     */
    private JSONObject makeCall(String method, List<NameValuePair> params){
        
        String url = context.getResources().getString(R.string.base_server_url);
        url = url.concat(method);

        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPost apiCall = new HttpPost(url);

        if (params != null && params.size() > 0) {
            UrlEncodedFormEntity ent = null;
            try {
                ent = new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            apiCall.setEntity(ent);
        }

        try {
            HttpResponse response = httpclient.execute(apiCall);
            String obj = EntityUtils.toString(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            //invalid account
            JSONObject json = new JSONObject(obj);
            
            if(code == 401){
                return null;
            }else{
                return json;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
        
    }

    /**
     * Takes two maps. params[0] holds the request parameters and may be null. params[1] is the
     * control map with method and optional refresh, username and password.
     */
    class ApiRequestTask extends AsyncTask<HashMap<String, String>, Void, JSONObject> {
        
        /**
         * Starts true; set to false only when a network response equals the stored one, which
         * suppresses the listener call.
         */
        private boolean mReturn = true;

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            
            // The cache key is the method followed by each key and value in HashMap iteration
            // order. For example, method "getScore" with {id=7} gives "getScoreid7".
            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            String cachedKey = params[1].get("method");
            if(params[0] != null){
                Set<String> keyset = params[0].keySet();
                Iterator<String> keysIterator = keyset.iterator();
                while(keysIterator.hasNext()){
                    String key = keysIterator.next();
                    String value = params[0].get(key);
                    // A request parameter named refresh is still sent to the server but left out
                    // of the key.
                    if(!key.equals("refresh")){
                        cachedKey = cachedKey.concat(key);
                        cachedKey = cachedKey.concat(value);
                    }
                    requestParams.add(new BasicNameValuePair(key, value));
                }
            }
            Log.d(TAG, "Method request: " + cachedKey);
            // Only the task without refresh reads the cache. It returns the first stored value
            // that parses as JSON and skips the network entirely.
            if(params[1].get("refresh") == null){
                Log.d(TAG, "Looking for result from cache.");
                List<CachedApi> api = null;
                try {
                  api = cachedApiDao.queryForEq("key", cachedKey);
                } catch (SQLException e1) {
                  e1.printStackTrace();
                }
                if(api.size() != 0){
                    for(CachedApi c: api ){
                        Log.d(TAG, "result found in cache!");
                        try {
                            JSONObject jobj = new JSONObject(c.getValue()); 
                            return jobj;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                Log.d(TAG, "Nothing found in cache, checking the network!");
            }
            
            JSONObject jobj = null;
            // The "helpUsOut" method goes out as a multipart upload. Otherwise a stored username
            // selects the credentialed call.
            if("helpUsOut".equals(params[1].get("method"))){
                jobj = uploadPicture(params[1].get("method"), requestParams, params[1].get("username"), params[1].get("password"));
            }else if(params[1].containsKey("username")){
                jobj = makeCallWithAuthentication(params[1].get("method"), requestParams, params[1].get("username"), params[1].get("password"));
            }else{
                jobj = makeCall(params[1].get("method"), requestParams);
            } 
            // Only a non-null response touches the cache. A SQLException here is printed, and jobj
            // is still returned at the end.
            if(jobj != null){
              try {
                List<CachedApi> currentCache = cachedApiDao.queryForEq("key", cachedKey);
                if(currentCache.size() != 0){
                    for(CachedApi cached: currentCache){
                        // A different value is written with the current date and returned right
                        // away, leaving mReturn true so the listener gets the fresh data.
                        if(cached.getKey().equals(cachedKey) && !jobj.toString().equals(cached.getValue())){
                            Log.d(TAG, "Updating cache!");
                            CachedApi cachedApi = new CachedApi(cachedKey, jobj.toString(), new Date());
                              cachedApiDao.createOrUpdate(cachedApi);
                              return jobj;
                        }else{
                            Log.d(TAG, "Network response didn't update cache!");
                            // The data matches what is cached, so this task will not notify the
                            // listener, although jobj is still returned.
                            mReturn = false;
                        }
                    }
                    return jobj;
                }else{
                    // First response for this key: a new row is stored and jobj falls through to
                    // the final return.
                    Log.d(TAG, "Updating cache!");
                    CachedApi cachedApi = new CachedApi(cachedKey, jobj.toString(), new Date());
                    cachedApiDao.createOrUpdate(cachedApi);
                    
                }
              } catch (SQLException e) {
                e.printStackTrace();
              }
            }
            
            // Reached with null after a network failure or a 401. In that case the listener
            // receives null.
            return jobj;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the main thread after doInBackground; mReturn is read here because it was
            // set on the background thread before completion.
            if(listener != null){
                if(mReturn){
                    listener.onApiRequestFinished(result);
                }
            }
        }
    }
    
    /**
     * Credentials are read from the default SharedPreferences and added only when both username
     * and password are present.
     */
    public void callApi(String method, HashMap<String, String> params){
        ApiRequestTask task = new ApiRequestTask();
        HashMap<String, String> methodHash = new HashMap<String, String>();
        methodHash.put("method", method);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String username = sp.getString("username", null);
        String password = sp.getString("password", null);
        if(username != null && password != null){
            methodHash.put("username", username);
            methodHash.put("password", password);
        }
        // Both tasks receive the same params map, so they compute the same cache key.
        task.execute(params, methodHash);
        
        ApiRequestTask refreshTask = new ApiRequestTask();
        HashMap<String, String> methodRefreshHash = new HashMap<String, String>();
        methodRefreshHash.put("method", method);
        methodRefreshHash.put("refresh", "true");
        if(username != null && password != null){
            methodRefreshHash.put("username", username);
            methodRefreshHash.put("password", password);
        }
        // This second task has refresh set. It skips the cache read, fetches from the network, and
        // notifies only if the result differs from the cached value or none was stored.
        refreshTask.execute(params, methodRefreshHash);
    }

}
