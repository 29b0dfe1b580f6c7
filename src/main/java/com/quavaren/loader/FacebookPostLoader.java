/*
 * Loads recent posts for a list of Facebook handles in a single Graph API batch, off the main
 * thread. loadInBackground queues one profile request per handle, then one posts request per
 * handle, and runs them together. It splits the responses by index: the first handle-count
 * responses fill _handleInfoMap with each handle's name and posting permission, and the rest are
 * parsed into FacebookPost objects. Posts from all handles are merged, sorted by FacebookPost's
 * natural order and cut to _limit. Failed requests and items that cannot be parsed are logged and
 * skipped.
 */
package com.quavaren.loader;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.quavaren.wallaby.data.FacebookPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostLoader extends CompleteAsyncTaskLoader<List<FacebookPost>> {

  // Facebook Info
  private final static String FACEBOOK_VERSION = "v3.2";
  private final static String POST_REQUEST_FIELDS = "from,message,description,story,picture,full_picture,link,type,created_time,likes,comments{from,message,created_time,can_remove},shares";
  private final static String HANDLE_REQUEST_FIELDS = "name,can_post";

  public final ArrayList<String> _handles;
  public final AccessToken _accessToken;
  public final int _limit;
  /**
   * Keyed by handle string and filled only as a side effect of loadInBackground. A handle whose
   * profile request fails, or whose response lacks "name", gets no entry.
   */
  public final HashMap<String, FacebookHandleInfo> _handleInfoMap;

  public FacebookPostLoader(FragmentActivity activity, ArrayList<String> handles, AccessToken accessToken, int limit) {
    super(activity);
    _handles = handles;
    _accessToken = accessToken;
    // A limit of 0 falls back to 20. The same value is both the page size asked of each handle and
    // the cap on the merged result.
    _limit = (limit == 0) ? 20 : limit;
    _handleInfoMap = new HashMap<>(handles.size());
  }

  @Override
  public final List<FacebookPost> loadInBackground() {

    // Two requests per handle: one for the profile and one for the posts.
    ArrayList<GraphRequest> requests = new ArrayList<>(_handles.size() * 2);

    // First query handle to get name and whether we can post to it.
    Bundle handleParams = new Bundle(1);
    handleParams.putString("fields", HANDLE_REQUEST_FIELDS);
    for (String handle : _handles) {
      GraphRequest request = new GraphRequest(_accessToken, "/" + handle, handleParams);
      request.setVersion(FACEBOOK_VERSION);
      requests.add(request);

    }

    Bundle postParams = new Bundle(2);
    postParams.putInt("limit", _limit);
    postParams.putString("fields", POST_REQUEST_FIELDS);

    // These requests follow all the profile requests, so response i + handle count holds the posts
    // of handle i.
    for (String handle : _handles) {
      GraphRequest request = new GraphRequest(_accessToken, "/" + handle + "/posts", postParams);
      request.setVersion(FACEBOOK_VERSION);
      requests.add(request);
    }

    GraphRequestBatch batch = new GraphRequestBatch(requests);
    List<GraphResponse> responses = GraphRequest.executeBatchAndWait(batch);

    ArrayList<FacebookPost> posts = new ArrayList<>(_handles.size() * _limit);
    for (int i = 0; i < responses.size(); ++i) {
      GraphResponse response = responses.get(i);

      FacebookRequestError error = response.getError();
      if (error != null) {
        Log.e("FacebookPostLoader", "Error With Facebook Request: " + error.getErrorMessage());
      } else {
        // With 3 handles, responses 0–2 are profiles for handles 0–2 and responses 3–5 are their
        // post pages, so only the first branch may index _handles with i.
        if (i < _handles.size()) {

          JSONObject object = response.getJSONObject();
          try {
            // A missing "name" throws and skips the entry, while a missing "can_post" is taken as
            // true.
            FacebookHandleInfo info = new FacebookHandleInfo(object.getString("name"), object.optBoolean("can_post", true));
            _handleInfoMap.put(_handles.get(i), info);
          } catch (JSONException e) {
            Log.e("FacebookPostLoader", "Exception parsing handle object: " + e.getMessage(), e);
          }
        } else {

          JSONObject object = response.getJSONObject();
          try {
            JSONArray data = object.getJSONArray("data");
            for (int p = 0; p < data.length(); ++p) {
              // A post that fails to parse is dropped without losing the rest of its page.
              try {
                posts.add(new FacebookPost(data.getJSONObject(p)));
              } catch (JSONException e) {
                Log.e("FacebookPostLoader", "Exception parsing object: " + e.getMessage(), e);
              }
            }
          } catch (JSONException e) {
            Log.e("FacebookPostLoader", "Exception parsing response: " + e.getMessage(), e);
          }
        }
      }
    }

    // With 3 handles and a limit of 20, up to 60 posts come back; after sorting, only the first 20
    // are kept.
    Collections.sort(posts);
    if (posts.size() > _limit)
      posts.subList(_limit, posts.size()).clear();

    return posts;
  }

  /**
   * Name and posting permission of one handle, as read from its profile request.
   */
  @SuppressWarnings("unused")
  public static class FacebookHandleInfo {
    public final String name;
    public final boolean canPost;

    public FacebookHandleInfo(String name, boolean canPost) {
      this.name = name;
      this.canPost = canPost;
    }
  }
}
