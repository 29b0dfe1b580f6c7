/*
 * Shows one Facebook feed post in a fragment: the poster's image, a title, the date, the message,
 * an attached picture or caption, like and share counts, and the post's comments, all tinted with
 * the feature's colors. onCreateView reads the post and feature from the arguments, fills the
 * views and starts Graph API requests. Their callbacks update views only while the fragment is
 * resumed or added. onActivityCreated finds the user ID from a field, saved state or a me request,
 * and passes it to setUserFacebookId, which reloads comments and sets the like state. Deleting a
 * comment goes through requirePublishPermission, which may start a login whose result comes back
 * through onActivityResult to onSuccess, onCancel or onError.
 */
package com.quavaren.wallaby

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.toolbox.NetworkImageView
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.quavaren.view.ColorableImageButton
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.data.FacebookPost
import com.quavaren.wallaby.feature.FacebookPosts
import com.quavaren.wallaby.feature.FeatureColors
import com.jacobsmedia.activity.VideoPlayerActivity
import com.jacobsmedia.util.RichTextUtils
import com.jacobsmedia.view.AlertDialogFragment

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import org.json.JSONException

/**
 * The fragment is its own click listener for the content views, its own listener for URL spans in
 * the message, and its own login callback; onClick(View) and onClick(String?) serve the first two
 * roles.
 */
class FacebookPostFragment : Fragment(), View.OnClickListener, RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener,
    FacebookCallback<LoginResult>
{
    /**
     * Set in onAttach from the host. Its image loader serves every NetworkImageView here,
     * including comment avatars.
     */
    lateinit var _volleyProvider: VolleyProvider

    /**
     * The view references below are bound in onCreateView and must not be read before it runs.
     */
    lateinit var _userImage: NetworkImageView
    lateinit var _title: TextView
    lateinit var _date: TextView
    lateinit var _message: TextView
    lateinit var _contentImage: NetworkImageView
    lateinit var _caption: TextView
    lateinit var _contentContainer: View
    lateinit var _contentText: TextView
    lateinit var _contentInfoButton: TextView
    lateinit var _likes: TextView
    lateinit var _shares: TextView
    lateinit var _likeButton: Button
    lateinit var _commentButton: Button
    lateinit var _shareButton: Button
    lateinit var _commentContainer: ViewGroup
    lateinit var _commentField: EditText
    lateinit var _postButton: Button

    /**
     * _feature and _post come from the arguments in onCreateView. _comments is the same list
     * object as _post._comments, so reloadComments also refills the post's cached list.
     */
    lateinit var _feature: FacebookPosts
    lateinit var _post: FacebookPost
    lateinit var _comments: MutableList<FacebookPost.Comment>

    /**
     * A format string read from resources. Each use fills it with a user ID first and
     * _accessTokenString second.
     */
    lateinit var _userImageUrlFormat: String
    /**
     * Holds either the current user token or, when none is valid, the app ID and client token
     * joined by a pipe. onSuccess replaces it after a login.
     */
    var _accessTokenString: String? = null
    /**
     * Null until a me request or saved state supplies it. requirePublishPermission needs it before
     * it runs a publish action.
     */
    var _userFacebookId: String? = null
    /**
     * Created once per fragment instance, so a rebuilt view does not register a second login
     * callback.
     */
    var _facebookCallbackManager: CallbackManagerImpl? = null
    /**
     * The action to run after a publish login. It is cleared after one run, or on cancel or error.
     */
    var _onLoginRunnable: Runnable? = null

    /**
     * The full photo URL found by the photo object request in onCreateView. onClick uses it
     * instead of making a new request.
     */
    var _pictureSource: String? = null

    /**
     * Asks for confirmation, then deletes the comment through the Graph API once publish
     * permission is in place.
     */
    inner class CommentRemoveClickHandler(val _comment: FacebookPost.Comment) : View.OnClickListener {
        override fun onClick(v: View) {
            val dialog = AlertDialogFragment.newInstance(0, R.string.msg_confirm_delete_comment, true)
            dialog._listener = object : AlertDialogFragment.AlertDialogFragmentListener {
                override fun onAlertDialogPositiveButton() {
                    // The delete is wrapped in a runnable so requirePublishPermission can run it
                    // at once or after a login completes.
                    val deleteRunnable = Runnable {
                        GraphRequest(
                            AccessToken.getCurrentAccessToken(), "/${_comment.id}",
                            null, HttpMethod.DELETE, { response ->
                                val error = response.error
                                // A failure shows an alert. A success fetches the comments again,
                                // so the deleted row goes away.
                                if (error != null) {
                                    Log.e(TAG, "Error deleting comment: ${error.errorMessage}")
                                    AlertDialogFragment.newInstance(0, R.string.msg_error_delete_comment, false)
                                        .show(childFragmentManager, "alert")
                                } else reloadComments()
                            }).executeAsync()
                    }
                    requirePublishPermission(deleteRunnable)
                }

                override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment) {
                    dialog.dismissInternal(false, false)
                }

                override fun onAlertDialogNegativeButton() {}
            }
            dialog.show(childFragmentManager, "dialog")
        }
    }

    /**
     * Looks up the commenter's profile link and opens it in the in-app web view with the feature's
     * colors.
     */
    inner class CommentClickHandler(val _comment: FacebookPost.Comment) : View.OnClickListener {
        override fun onClick(v: View) {
            // Only the link field is requested, so the response object carries just that field.
            val params = Bundle(1)
            params.putString("fields", "link")
            // Uses the current token, which may be null when nobody is logged in.
            GraphRequest(
                AccessToken.getCurrentAccessToken(), "/${_comment.userId}",
                params, null, { response ->
                    val error = response.error
                    if (error != null) {
                        Log.e(TAG, "Error getting comment user link: ${error.errorMessage}")
                    } else if (isResumed) {
                        val link = response.jsonObject!!.optString("link")
                        if (!TextUtils.isEmpty(link)) {
                            val colors = _feature._colors
                            startActivity(
                                FragmentContainerActivity.createIntent(
                                    activity,
                                    WebLinkFragment::class.java.name,
                                    WebLinkFragment.createArguments(
                                        colors._background,
                                        colors._foreground,
                                        link
                                    )
                                )
                            )
                        }
                    }
                }).executeAsync()
        }
    }

    /**
     * The host must implement VolleyProvider. A failed cast is thrown again with the host named in
     * the message.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            _volleyProvider = context as VolleyProvider
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement VolleyProvider and FeatureSupportInterface")
        }
    }

    /**
     * Besides building views, this method parses cached comments, registers the login callback,
     * picks the token, starts the photo lookup and builds the comment rows, so every view creation
     * repeats these side effects.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_facebook_post, container, false) as ScrollView

        // The listener returns true for every event, so touches that reach the content view itself
        // count as handled.
        run {
            val content = root.getChildAt(0)
            content.setOnTouchListener { _, _ -> true }
        }

        _userImage = root.findViewById(R.id.facebook_post_user_image)
        _title = root.findViewById(R.id.facebook_post_title)
        _date = root.findViewById(R.id.facebook_post_date)
        _message = root.findViewById(R.id.facebook_post_message)
        _contentImage = root.findViewById(R.id.facebook_post_content_image)
        _caption = root.findViewById(R.id.facebook_post_caption)
        _contentContainer = root.findViewById(R.id.facebook_post_content_container)
        _contentText = root.findViewById(R.id.facebook_post_content_text)
        _contentInfoButton = root.findViewById(R.id.facebook_post_content_info_button)
        _likes = root.findViewById(R.id.facebook_post_likes)
        _shares = root.findViewById(R.id.facebook_post_shares)
        _likeButton = root.findViewById(R.id.facebook_post_like_button)
        _commentButton = root.findViewById(R.id.facebook_post_comment_button)
        _shareButton = root.findViewById(R.id.facebook_post_share_button)
        _commentContainer = root.findViewById(R.id.facebook_post_comment_container)
        _commentField = root.findViewById(R.id.facebook_post_comment_field)
        _postButton = root.findViewById(R.id.facebook_post_post_button)

        // These four views share onClick(View), which picks what to open from the post type.
        _contentImage.setOnClickListener(this)
        _caption.setOnClickListener(this)
        _contentText.setOnClickListener(this)
        _contentInfoButton.setOnClickListener(this)

        // Like, comment and post all open the post outside the app; none of them calls the Graph
        // API.
        _likeButton.setOnClickListener { openPostExternal() }
        _commentButton.setOnClickListener { openPostExternal() }
        _shareButton.setOnClickListener {
            var link = _post._link
            if (TextUtils.isEmpty(link)) link = "https://www.facebook.com/${_post._id}"
            else if (link.startsWith("/")) link = "https://www.facebook.com$link"
            // When no share dialog can be shown, the click only logs a warning.
            if (!ShareDialog.canShow(ShareLinkContent::class.java)) {
                Log.w(TAG, "Cannot show Facebook share dialog.")
                return@setOnClickListener
            }
            val content = ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build()
            ShareDialog(this).show(content)
        }
        _postButton.setOnClickListener { openPostExternal() }

        // Get post
        val args = arguments
            ?: throw IllegalArgumentException("Missing arguments")
        // Both arguments are required; a missing one throws here.
        _feature = args.getParcelable<FacebookPosts>(ARG_FEATURE)!!
        _post = args.getParcelable<FacebookPost>(ARG_POST)!!
        // Comments are parsed from the post JSON on first use
        if (_post._comments == null) {
            val postJson = _post._jsonObject
            // Any JSON error while reading comments replaces the list with an empty one, so
            // _post._comments is never null after this block.
            if (postJson.has("comments")) {
                try {
                    val data = postJson.getJSONObject("comments").getJSONArray("data")
                    val length = data.length()
                    _post._comments = ArrayList<FacebookPost.Comment>(length)
                    for (i in 0 until length) _post._comments.add(FacebookPost.Comment(data.getJSONObject(i)))
                } catch (e: JSONException) {
                    _post._comments = ArrayList<FacebookPost.Comment>(0)
                }
            } else {
                _post._comments = ArrayList<FacebookPost.Comment>(0)
            }
        }
        _comments = _post._comments

        // Set up colors
        val colors = _feature._colors
        root.setBackgroundColor(colors._background)
        val textColor = colors._foreground
        for (textView in arrayOf(_title, _date, _message, _caption, _contentText, _contentInfoButton, _likes, _shares, _commentField))
            textView.setTextColor(textColor)
        // Button text and backgrounds change only when the colors define a button text color;
        // otherwise the layout's look stays.
        for (button in arrayOf(_likeButton, _commentButton, _shareButton, _postButton)) {
            val buttonTextColor = colors._buttonText
            if (buttonTextColor != null) {
                button.setTextColor(buttonTextColor)
                button.background = colors.getButtonBackgroundDrawable()
            }
        }

        // Facebook SDK
        if (_facebookCallbackManager == null) {
            _facebookCallbackManager = CallbackManagerImpl()
            LoginManager.getInstance().registerCallback(_facebookCallbackManager, this)
        }

        // Init views with post data
        var currentToken = AccessToken.getCurrentAccessToken()
        // Without a live user token, image URLs use the app token, and currentToken is set to null
        // so the photo request below runs without a user token.
        if (currentToken == null || currentToken.isExpired) {
            _accessTokenString = "${FacebookSdk.getApplicationId()}|${FacebookSdk.getClientToken()}"
            currentToken = null
        } else {
            _accessTokenString = currentToken.token
        }
        _userImageUrlFormat = getString(R.string.facebook_profile_pic_url_format)
        _userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, _post._userId, _accessTokenString), _volleyProvider.imageLoader)
        setTitleText()
        setDateText()
        // If the title already shows the message text, the message view is not filled, so the same
        // text does not appear twice.
        if (!TextUtils.equals(_title.text, _post._message)) {
            _message.text = _post._message
            val message = _message.text
            // Only styled text can carry URLSpans, so a plain string skips the conversion.
            if (message is Spanned) {
                // Route link clicks back to this fragment
                val converter = RichTextUtils.CustomUrlSpanConverter(this)
                val converted = SpannableString(message)
                // Each URLSpan is replaced by a CustomUrlSpan with the same URL, range and flags,
                // so taps are handled by the new span and its listener.
                for (span in converted.getSpans(0, converted.length, URLSpan::class.java)) {
                    val start = converted.getSpanStart(span)
                    val end = converted.getSpanEnd(span)
                    val flags = converted.getSpanFlags(span)
                    converted.removeSpan(span)
                    val customSpan = RichTextUtils.CustomUrlSpan(span.url)
                    customSpan._listener = converter._listener
                    converted.setSpan(customSpan, start, end, flags)
                }
                _message.text = converted
            }
        }
        val contentContainerBackground = _contentContainer.background
        // The container border is tinted by multiplying its drawable with a border color derived
        // from the foreground color.
        contentContainerBackground.setColorFilter(FeatureColors.createBorderColor(_feature._colors._foreground), PorterDuff.Mode.MULTIPLY)
        val picture = _post._picture
        // There are three layouts. A picture post shows the image and an optional caption. An
        // event shows its name as text. Any other post shows only a caption and hides the box when
        // there is none.
        if (!TextUtils.isEmpty(picture)) {
            val fullPicture = _post._fullPicture
            // The full-size picture is used when present; otherwise the smaller one.
            if (!TextUtils.isEmpty(fullPicture)) _contentImage.setImageUrl(fullPicture, _volleyProvider.imageLoader)
            else _contentImage.setImageUrl(picture, _volleyProvider.imageLoader)

            val postJson = _post._jsonObject
            val caption = postJson.optString("caption")
            if (TextUtils.isEmpty(caption)) _caption.visibility = View.GONE
            else _caption.text = caption

            _contentText.visibility = View.GONE
            _contentInfoButton.visibility = View.GONE

            // For photos, the object's own source is fetched. If it arrives while the fragment is
            // resumed, it replaces the shown image and is kept in _pictureSource for taps.
            if ("photo" == _post._type) {
                val objectId = _post._jsonObject.optString("object_id")
                if (!TextUtils.isEmpty(objectId)) {
                    GraphRequest(
                        currentToken, "/$objectId",
                        null, null, { response ->
                            val error = response.error
                            if (error != null) Log.e(TAG, "Error getting photo object: ${error.errorMessage}")
                            else if (isResumed) {
                                val realSource = response.jsonObject!!.optString("source")
                                if (!TextUtils.isEmpty(realSource)) {
                                    _contentImage.setImageUrl(realSource, _volleyProvider.imageLoader)
                                    _pictureSource = realSource
                                }
                            }
                        }).executeAsync()
                }
            }
        } else if ("event" == _post._type) {
            val name = _post._jsonObject.optString("name")
            if (TextUtils.isEmpty(name)) _contentText.visibility = View.GONE
            else _contentText.text = name

            _contentImage.visibility = View.GONE
            _caption.visibility = View.GONE
        } else {
            val caption = _post._jsonObject.optString("caption")
            if (TextUtils.isEmpty(caption)) {
                _caption.visibility = View.GONE
                // INVISIBLE, unlike GONE, keeps the empty box's space in the layout.
                _contentContainer.visibility = View.INVISIBLE
            } else _caption.text = caption

            _contentImage.visibility = View.GONE
            _contentText.visibility = View.GONE
            _contentInfoButton.visibility = View.GONE
        }

        // Text values
        val resources = resources
        // A count of zero hides its line. Example: 3 likes picks the plural form for 3, fills 3
        // into it and renders the result as HTML.
        val likes = _post._numLikes
        if (likes > 0) _likes.text = Html.fromHtml(resources.getQuantityString(R.plurals.facebook_likes_hidden, likes, likes))
        else _likes.visibility = View.GONE
        val shares = _post._numShares
        if (shares > 0) _shares.text = Html.fromHtml(resources.getQuantityString(R.plurals.facebook_shares, shares, shares))
        else _shares.visibility = View.GONE

        // Comment rows are built from the cached list now; reloadComments rebuilds them once a
        // user ID is known.
        addCommentViews(inflater, container, _accessTokenString)

        return root
    }

    /**
     * The user ID is taken from the retained field first, then from saved state, then from a me
     * request when a token exists. Whichever path finds an ID ends in setUserFacebookId.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passing the unchanged ID skips the reload but still redraws the like state on the new
        // views.
        if (_userFacebookId != null) setUserFacebookId(_userFacebookId) // Trigger update
        else if (savedInstanceState != null && savedInstanceState.containsKey(STATE_USER_ID)) {
            setUserFacebookId(savedInstanceState.getString(STATE_USER_ID))
        } else {
            val accessToken = AccessToken.getCurrentAccessToken()
            if (accessToken != null) { // Trigger user ID request
                GraphRequest.newMeRequest(accessToken) { obj, response ->
                    val error = response?.error
                    if (error != null) {
                        Log.e(TAG, "Error getting user info: ${error.errorMessage}")
                    } else setUserFacebookId(obj?.optString("id"))
                }.executeAsync()
            }
        }
    }

    /**
     * Only a known ID is saved; onActivityCreated reads it back under the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_userFacebookId != null) {
            outState.putString(STATE_USER_ID, _userFacebookId)
        }
    }

    /**
     * Forwards results so the login started by requirePublishPermission reaches onSuccess,
     * onCancel or onError. The manager is set in onCreateView, so this relies on the view having
     * been created.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        _facebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stores the new token for later image URLs and runs the pending action once.
     */
    override fun onSuccess(loginResult: LoginResult) {
        _accessTokenString = loginResult.accessToken.token
        // The pending action is read into a local first and the field is cleared after the run, so
        // a second success does not repeat it.
        val runnable = _onLoginRunnable
        if (runnable != null) {
            runnable.run()
            _onLoginRunnable = null
        }
    }

    /**
     * Cancel and error both drop the pending action without running it.
     */
    override fun onCancel() {
        _onLoginRunnable = null
    }

    override fun onError(error: FacebookException) {
        _onLoginRunnable = null
        Log.e(TAG, "Error logging in to Facebook with publish permission: ${error.message}", error)
    }

    /**
     * Taps on links in the converted message spans arrive here.
     */
    override fun onClick(url: String?) {
        openUrl(url)
    }

    /**
     * A video plays its source in the player, or falls back to the link. A photo shows the cached
     * source; failing that, it fetches the object's source; failing that, it uses the full or
     * small picture. Any other type opens the link.
     */
    override fun onClick(v: View) {
        val post = _post
        if ("video" == post._type) {
            val source = _post._jsonObject.optString("source")
            if (TextUtils.isEmpty(source)) openUrl(post._link)
            else startActivity(Intent(activity, VideoPlayerActivity::class.java).setData(Uri.parse(source)))
        } else if ("photo" == post._type) {
            // A source cached by the request in onCreateView saves a second Graph call.
            if (!TextUtils.isEmpty(_pictureSource)) showPicture(_pictureSource!!)
            else {
                val objectId = _post._jsonObject.optString("object_id")
                if (TextUtils.isEmpty(objectId)) {
                    val fullPicture = _post._fullPicture
                    // Without an object ID, the full picture is used unless it is null or empty;
                    // otherwise the smaller one.
                    showPicture(if (fullPicture.isNullOrEmpty()) _post._picture else fullPicture)
                } else {
                    GraphRequest(
                        AccessToken.getCurrentAccessToken(), "/$objectId",
                        null, null, { response ->
                            val error = response.error
                            // Even on error a picture is shown from the post's own URLs, but only
                            // while the fragment is resumed.
                            if (error != null) {
                                Log.w(TAG, "Error getting photo object: ${error.errorMessage}")
                                if (isResumed) {
                                    val fullPicture = _post._fullPicture
                                    showPicture(if (fullPicture.isNullOrEmpty()) _post._picture else fullPicture)
                                }
                            } else if (isResumed) {
                                val realSource = response.jsonObject!!.optString("source")
                                if (TextUtils.isEmpty(realSource)) {
                                    val fullPicture = _post._fullPicture
                                    showPicture(if (fullPicture.isNullOrEmpty()) _post._picture else fullPicture)
                                } else {
                                    showPicture(realSource)
                                }
                            }
                        }).executeAsync()
                }
            }
        } else {
            openUrl(post._link)
        }
    }

    /**
     * The title is the story text with each story tag in bold, placed by its offset and length.
     * When there is no story, the title is the poster's name in bold.
     */
    private fun setTitleText() {
        val name = _post._userName
        var titleText = SpannableString(_post._jsonObject.optString("story"))
        if (!TextUtils.isEmpty(titleText)) {
            val json = _post._jsonObject
            if (json.has("story_tags")) {
                // All tags are parsed before any span is set, so a JSON error in any tag leaves
                // the story with no bold text at all.
                val tags = ArrayList<FacebookPost.StoryTag>()
                try {
                    val storyTags = json.getJSONObject("story_tags")
                    // story_tags maps keys to arrays of tags; all the arrays are flattened into
                    // one list.
                    for (key in storyTags.keys()) {
                        val array = storyTags.getJSONArray(key)
                        for (i in 0 until array.length())
                            tags.add(FacebookPost.StoryTag(array.getJSONObject(i)))
                    }
                    for (tag in tags) {
                        // Example: a tag with offset 0 and length 5 bolds characters 0 through 4.
                        titleText.setSpan(
                            StyleSpan(Typeface.BOLD), tag.offset,
                            tag.offset + tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                } catch (ignored: JSONException) {
                }
            }
        } else {
            titleText = SpannableString(name)
            titleText.setSpan(
                StyleSpan(Typeface.BOLD), 0, titleText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        _title.text = titleText
    }

    /**
     * A post less than a minute old, or one dated ahead of the clock, shows the now string; older
     * posts use DATE_FORMAT. Example: a post 30000 ms old is under MINUTE_IN_MILLIS (60000), so it
     * shows now.
     */
    private fun setDateText() {
        if (System.currentTimeMillis() - _post._date.time < DateUtils.MINUTE_IN_MILLIS) _date.setText(R.string.now)
        else _date.text = DATE_FORMAT.format(_post._date)
    }

    /**
     * Builds the link the same way as the share button, then tries any app that can view the URL.
     * If none is installed, it falls back to openUrl, which handles the link by scheme and type.
     */
    fun openPostExternal() {
        var link = _post._link
        if (TextUtils.isEmpty(link)) link = "https://www.facebook.com/${_post._id}"
        else if (link.startsWith("/")) link = "https://www.facebook.com$link"
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        try {
            startActivity(view)
        } catch (e: ActivityNotFoundException) {
            openUrl(link)
        }
    }

    /**
     * Handles a link by kind. A mailto link becomes a send intent and a tel link a dial intent. A
     * URL whose file extension maps to a video or audio MIME type goes to the player or a viewer
     * app. Anything else opens in the in-app web view with the feature's colors. Empty or null
     * input does nothing.
     */
    fun openUrl(url: String?) {
        var link = url
        if (TextUtils.isEmpty(link)) return
        if (link!!.startsWith("/")) link = "https://www.facebook.com$link"
        if (MailTo.isMailTo(link)) {
            val mailTo = MailTo.parse(link)
            val mail = Intent(Intent.ACTION_SEND)
            // The to and cc addresses are wrapped in arrays and skipped when null. The body and
            // subject are always put, even when null.
            if (mailTo.to != null) mail.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            mail.putExtra(Intent.EXTRA_TEXT, mailTo.body)
            mail.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
            if (mailTo.cc != null) mail.putExtra(Intent.EXTRA_CC, arrayOf(mailTo.cc))
            // The type marks the content as an email message.
            mail.type = "message/rfc822"
            try {
                startActivity(mail)
            } catch (ignored: ActivityNotFoundException) {
            }
            return // EARLY EXIT
        }
        if (link.startsWith("tel:")) {
            val dial = Intent(Intent.ACTION_DIAL, Uri.parse(link))
            try {
                startActivity(dial)
            } catch (ignored: ActivityNotFoundException) {
            }
            return // EARLY EXIT
        }
        // The type comes only from the file extension. For example, a URL ending in .mp3 gives
        // audio/mpeg. A URL with no known extension gives null and goes on to the web view.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(link))
        if (type != null) {
            if (type.startsWith("video/")) {
                val video = Intent(activity, VideoPlayerActivity::class.java)
                video.data = Uri.parse(link)
                startActivity(video)
                return // EARLY EXIT
            } else if (type.startsWith("audio/")) {
                val audio = Intent(Intent.ACTION_VIEW)
                // normalizeMimeType lowercases the type and strips its parameters before an app is
                // matched to it.
                audio.setDataAndType(Uri.parse(link), Intent.normalizeMimeType(type))
                try {
                    startActivity(audio)
                } catch (ignored: ActivityNotFoundException) {
                }
                return // EARLY EXIT
            }
        }
        val colors = _feature._colors
        startActivity(
            FragmentContainerActivity.createIntent(
                activity,
                WebLinkFragment::class.java.name,
                WebLinkFragment.createArguments(colors._background, colors._foreground, link)
            )
        )
    }

    /**
     * Opens the URL fullscreen through ImageViewerFragment's intent.
     */
    fun showPicture(url: String) {
        startActivity(ImageViewerFragment.createFullscreenIntent(activity, Uri.parse(url)))
    }

    /**
     * The runnable runs at once only when there is an unexpired token, a known user ID and the
     * publish_actions permission. With a valid token but no user ID yet, the me request comes
     * first. Otherwise it is kept in _onLoginRunnable and a publish login is started. onSuccess
     * then runs it once, and onCancel or onError drops it.
     */
    private fun requirePublishPermission(runnable: Runnable) {
        // A missing or expired token goes straight to the login below.
        val token = AccessToken.getCurrentAccessToken()
        if (token != null && !token.isExpired) {
            if (_userFacebookId == null) { // Need user ID?
                GraphRequest.newMeRequest(token) { obj, response ->
                    val error = response?.error
                    // If the me request fails, the runnable is neither run nor stored, so the
                    // action is dropped after the error is logged.
                    if (error != null) {
                        Log.e(TAG, "Error getting user info: ${error.errorMessage}")
                    } else {
                        setUserFacebookId(obj?.optString("id"))
                        // On this second call the ID is set, so it moves on to the permission
                        // check.
                        requirePublishPermission(runnable) // Try again
                    }
                }.executeAsync()
                return // the me request calls this again
            } else if (token.permissions.contains("publish_actions")) {
                runnable.run() // All conditions satisfied
                return // EARLY EXIT
            }
        }

        // Need publish_actions permission
        _onLoginRunnable = runnable
        // Passing the fragment makes the login result arrive in its onActivityResult.
        LoginManager.getInstance().logInWithPublishPermissions(this, setOf("publish_actions"))
    }

    /**
     * Fetches the post's comments with the fields the rows need, replaces the shared list and
     * rebuilds the rows.
     */
    fun reloadComments() {
        val commentsParams = Bundle(1)
        commentsParams.putString("fields", "from,message,created_time,can_remove")
        GraphRequest(
            AccessToken.getCurrentAccessToken(), "/${_post._id}/comments",
            commentsParams, HttpMethod.GET, { response ->
                val error = response.error
                if (error != null) {
                    Log.e(TAG, "Error loading comments: ${error.errorMessage}")
                } else try {
                    val data = response.jsonObject!!.getJSONArray("data")
                    // The list is cleared only after the response parses as an array, so an error
                    // response keeps the old list. A JSON error later in the loop leaves only the
                    // entries read so far.
                    _comments.clear()
                    for (i in 0 until data.length()) _comments.add(FacebookPost.Comment(data.getJSONObject(i)))
                    // After the user has left, the list is refilled but no rows are built.
                    val activity = activity
                    if (activity != null) addCommentViews(
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
                        _commentContainer,
                        _accessTokenString
                    )
                } catch (e: JSONException) {
                    Log.e(TAG, "Error parsing comments: ${e.message}", e)
                }
            }).executeAsync()
    }

    /**
     * Rebuilds the comment rows from _comments. The container argument only supplies layout
     * parameters during inflation, and accessToken fills in each avatar URL.
     */
    fun addCommentViews(inflater: LayoutInflater, container: ViewGroup?, accessToken: String?) {
        val textColor = _feature._colors._foreground
        // With no comments, a single TextView child is kept and recolored; any other content is
        // cleared.
        if (_comments.size > 0) {
            val borderColor = FeatureColors.createBorderColor(textColor)
            // Old rows are removed first, so repeated calls do not duplicate comments.
            _commentContainer.removeAllViews()
            val imageLoader = _volleyProvider.imageLoader
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            for (comment in _comments) {
                // Each comment's avatar and name share one handler.
                val clickHandler = CommentClickHandler(comment)
                val commentView = inflater.inflate(R.layout.item_facebook_post_comment, container, false)
                val separator = commentView.findViewById<View>(R.id.facebook_post_comment_separator)
                separator.setBackgroundColor(borderColor)
                val commentUserImage = commentView.findViewById<NetworkImageView>(R.id.facebook_post_comment_user_image)
                commentUserImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, comment.userId, accessToken), imageLoader)
                commentUserImage.setOnClickListener(clickHandler)
                val commentRemove = commentView.findViewById<ColorableImageButton>(R.id.facebook_post_comment_remove)
                // The remove button shows only for comments the API marks as removable.
                if (comment.canRemove) {
                    commentRemove.setColors(_feature._colors)
                    commentRemove.setOnClickListener(CommentRemoveClickHandler(comment))
                } else commentRemove.visibility = View.GONE
                val commentUserName = commentView.findViewById<TextView>(R.id.facebook_post_comment_user_name)
                commentUserName.setTextColor(textColor)
                commentUserName.text = comment.userName
                commentUserName.setOnClickListener(clickHandler)
                val commentMessage = commentView.findViewById<TextView>(R.id.facebook_post_comment_message)
                commentMessage.setTextColor(textColor)
                commentMessage.text = comment.message
                val commentDate = commentView.findViewById<TextView>(R.id.facebook_post_comment_date)
                commentDate.setTextColor(textColor)
                commentDate.text = DATE_FORMAT.format(comment.date)
                _commentContainer.addView(commentView, layoutParams)
            }
        } else if (_commentContainer.childCount == 1
            && _commentContainer.getChildAt(0) is TextView
        ) (_commentContainer.getChildAt(0) as TextView).setTextColor(textColor)
        else _commentContainer.removeAllViews()
    }

    /**
     * A new non-null ID is stored and triggers a comment reload. The like state is then redrawn,
     * but only while the fragment is added.
     */
    fun setUserFacebookId(userFacebookId: String?) {
        if (userFacebookId != null && userFacebookId != _userFacebookId) {
            _userFacebookId = userFacebookId
            reloadComments()
        }
        if (!isAdded) return // the user has left: no like button to update
        // The user liked the post if their ID is among the post's likes
        var liked = false
        if (!TextUtils.isEmpty(userFacebookId)) {
            val json = _post._jsonObject
            if (json.has("likes")) {
                try {
                    val data = json.getJSONObject("likes").getJSONArray("data")
                    for (i in 0 until data.length()) {
                        if (userFacebookId == data.getJSONObject(i).optString("id")) {
                            liked = true
                            break
                        }
                    }
                } catch (ignored: JSONException) {
                }
            }
        }
        // The liked count leaves out the user. Example: 3 likes including the user show the
        // facebook_likes1 form for 2, and a single like that is the user's own shows unlike_solo.
        var numLikes = _post._numLikes
        if (liked) {
            _likeButton.isSelected = true
            _likeButton.setText(R.string.unlike)
            _likes.visibility = View.VISIBLE
            numLikes--
            if (numLikes == 0) _likes.setText(R.string.unlike_solo)
            else _likes.text = Html.fromHtml(resources.getQuantityString(R.plurals.facebook_likes1, numLikes, numLikes))
        } else {
            _likeButton.isSelected = false
            _likeButton.setText(R.string.like)
            if (numLikes > 0) {
                _likes.visibility = View.VISIBLE
                _likes.text = Html.fromHtml(resources.getQuantityString(R.plurals.facebook_likes_hidden, numLikes, numLikes))
            } else _likes.visibility = View.GONE
        }
    }

    /**
     * DATE_FORMAT is one formatter shared by all instances and uses the device locale. It gives
     * the full month name, the day, the literal word at, the hour, the minutes and an AM/PM
     * marker.
     */
    companion object {
        private const val TAG = "FacebookPostFragment"
        @JvmField
        val DATE_FORMAT = SimpleDateFormat("MMMM d 'at' h:mma", Locale.getDefault())
        /**
         * Keys for saved state and for the fragment arguments.
         */
        private const val STATE_USER_ID = "com.quavaren.wallaby.USER_ID"

        private const val ARG_FEATURE = "com.quavaren.wallaby.FEATURE"
        private const val ARG_POST = "com.quavaren.wallaby.POST"
    }
}
