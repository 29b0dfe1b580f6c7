package com.quavaren.wallaby.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class SoundCloudUtil {

    public static class SoundCloudAddFavoriteRequest extends StringRequest {

        /**
         * Method 0 is Volley's Request.Method.GET. The URL and both listeners are left null.
         */
        public SoundCloudAddFavoriteRequest() {
            super(0, null, null, null);

        }

        /**
         * All arguments pass unchanged to StringRequest.
         */
        public SoundCloudAddFavoriteRequest (int method,
                                             String url,
                                             Response.Listener<String> listener,
                                             Response.ErrorListener errorListener){
            super (method,url,listener,errorListener);
        }

    } //end of class SoundCloudAddFavoriteRequest extends StringRequest

    public static class Endpoints
    {
    }

} //end of public class SoundCloudUtil {
