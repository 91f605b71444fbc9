/*
 * Registers the device's GCM token with the app's server by HTTP POST and retries on failure.
 * register puts the token into a one-entry map and calls post up to twice, sleeping between the
 * two attempts. post adds query parameters for the app version, platform and device id, sends the
 * map as a form body and returns the first line of the response. A non-200 status becomes an
 * IOException, which is what makes register retry.
 */
package com.valtelin.geodost.GCM;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valtelin.geodost.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Provides APIs that make calls to the application's server.
 */
public final class GCMServerUtilities {
    
    private static final int MAX_ATTEMPTS = 2;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
	
    /**
     * Register this device's GCM token within the server.
     *
     */
	public static boolean register(final Context context,
			
		    final String regId) {
		 
		final Map<String, String> params = new HashMap<String, String>();
		
		params.put("token", regId);
		
	    // The starting delay is random, between 2000 and 2999 ms, for example 2000 + 417 = 2417
	    // ms.
	    long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
	    
	    boolean finished = false;
	    
	    // As the server might be down, we will retry it a couple times.
	    for (int i = 1; i <= MAX_ATTEMPTS; i++) {
	    	try {
	    		// Only IOException is retried. An IllegalArgumentException from post leaves
	    		// register at once.
	    		post("http://app.example/api/mobile/push/register/android/", params, context);
	    		
	    		finished = true;
	    
	    		break;
	    	} catch (IOException e) {
	    		// Here we are simplifying and retrying on any error; in a real
	    		// application, it should retry only on unrecoverable errors
	    		// (like HTTP error code 503).
	    		
	    		if (i == MAX_ATTEMPTS) {
	    			// After the last failure the loop exits without sleeping, so register returns
	    			// false.
	    			break;
	    		}
	    		
	    		try {
	    			
	    			// Runs only after the first failure: for example, attempt 1 fails, the thread
	    			// waits 2417 ms, then attempt 2 runs. With two attempts the doubled backoff
	    			// below is never used.
	    			Thread.sleep(backoff);
	    						                
	    		} catch (InterruptedException e1) {
	                // Activity finished before we complete - exit.
	    			Thread.currentThread().interrupt();
	    			// Restores the interrupt flag for the caller and gives up, so register returns
	    			// false.
	    			break;
	    		}
	    		// increase backoff exponentially
	    		backoff *= 2;
	    	}
	    }
	    
	    // True only when a post returned normally. The response line itself is ignored.
	    return finished;
	        
	} 

	/**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    public static String post(String endpoint, Map<String, String> params, Context context)
    		        throws IOException {
    		 
    
    String ver="", id="", platform="";
    
    	
    	try {

    		// Adds '?' or '&' depending on whether the endpoint already has a query string.
    		endpoint += endpoint.indexOf('?') == -1 ? "?" : "&";
    		
    		PackageManager pm = context.getApplicationContext().getPackageManager();
    		
    		// If this lookup throws, the catch below leaves the endpoint with only the trailing
    		// separator and no version, platform or appid.
    		PackageInfo info = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
    		    		
    		ver = info.versionName;
    		
    		endpoint += "v=" + ver;
    		
    		platform = "android";
    		
    		endpoint += "&platform="+platform;
    		
    		id= Utils.getDeviceId(context);
    		
    		// The result has the form endpoint?v=<versionName>&platform=android&appid=<device id>.
    		endpoint += "&appid="+id;

    		
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.i("snr", "NameNotFoundException");
    	}

        URL url;
        
        try {
        	     	
            url = new URL(endpoint);
           
        } catch (MalformedURLException e) {
            // This exception is unchecked, so callers see it instead of an IOException.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
              
        StringBuilder bodyBuilder = new StringBuilder();
        
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        
        // constructs the POST body using the parameters
        
        while (iterator.hasNext()) {
        	
            Map.Entry<String, String> param = iterator.next();
            
            // Keys and values are written exactly as given and joined by '&' with no trailing
            // separator. For example, {token=abc} gives "token=abc".
            bodyBuilder.append(param.getKey()).append('=')
                       .append(param.getValue());
            
            if (iterator.hasNext()) {
            	
                bodyBuilder.append('&');
            }
        }
        
        String body = bodyBuilder.toString();
        
       byte[] bytes = body.getBytes();
        
        HttpURLConnection conn = null;
        
        try {
            
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The length is fixed to the byte count before connecting, so the whole body must be
            // written.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", 
                    "application/x-www-form-urlencoded;charset=UTF-8");
            
            // post the request
            OutputStream out = conn.getOutputStream();
            
            out.write(bytes);
            out.close();
            
            // handle the response
            int status = conn.getResponseCode();
            
            // Any other status, including other 2xx codes, is reported as an IOException.
            if (status != 200) {
              throw new IOException("Post failed with error code " + status);
            }
            
            InputStream is = conn.getInputStream();
            
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            // Returns only the first line of the response, or null when the body is empty.
            String line = rd.readLine();
            
            return line;
            
        } finally {
        	
          if (conn != null) {
            // Runs on both the return path and the exception path whenever a connection object was
            // created.
            conn.disconnect();
          }
        }
    }
}
