package com.quavaren.wallaby.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class SoundCloudUtil {

    public static class SoundCloudAddFavoriteRequest extends StringRequest {

        /**
         * A GET request. The URL and both listeners are left null.
         */
        public SoundCloudAddFavoriteRequest() {
            super(Method.GET, null, null, null);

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
