// Stand-in for the Triton Digital mobile SDK's AdRequestBuilder (the SDK is not served here):
// builds an on-demand ad request url from the host and query parameters. Field names follow the
// shrunk build the app was written against: c the context, d location tracking on, f the host.
package com.tritondigital.ads;

import android.content.Context;
import android.net.Uri;

public class AdRequestBuilder {
    public final Context c;
    public boolean d;
    public Uri f;
    private final Uri.Builder _query = new Uri.Builder();

    public AdRequestBuilder(Context context) {
        c = context;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        if (value != null) {
            _query.appendQueryParameter(name, value);
        }
        return this;
    }

    /**
     * @return the request url: the host with the query parameters
     */
    public String build() {
        Uri.Builder builder = f != null ? f.buildUpon() : new Uri.Builder();
        String query = _query.build().getEncodedQuery();
        if (query != null) {
            builder.encodedQuery(query);
        }
        return builder.build().toString();
    }
}
