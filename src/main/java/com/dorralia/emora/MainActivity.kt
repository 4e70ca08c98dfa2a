/*
 * Hosts a single WebView that shows a fixed login page and turns the page's links, downloads,
 * uploads, location prompts and full-screen video into native Android actions. onCreate loads the
 * page and then wires the swipe container and webSettings, which installs the download listener, a
 * WebViewClient and a WebChromeClient. The file chooser callbacks store a pending WebView callback
 * in a field, start a picker, and onActivityResult later answers and clears it. The swipe
 * container's refresh spinner is shared state: onPageStarted turns it on, onProgressChanged turns
 * it off at 100, and the scroll listener allows pulling only at the top.
 */
package com.dorralia.emora

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Every helper looks up its views again by id through findViewById, so no view reference is kept
 * between calls.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Pending single-Uri callback from the legacy openFileChooser path, answered and set to null
     * in onActivityResult so it is answered once.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending Uri-array callback from onShowFileChooser; while it is non-null a chooser is open
     * and waiting for its result.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Start page, loaded once in onCreate; the geolocation prompt also compares its host against
     * each requesting origin.
     */
    val url = "https://www.portal.example/Login.aspx"
    /**
     * Kept in a field so that onStop can remove the same listener instance that onStart added.
     */
    private var mOnScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Full-screen video state: the view shown over the decor view, the callback to tell the
     * WebView it has closed, and the orientation and system UI flags to restore afterwards.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    private var mOriginalOrientation = 0
    private var mOriginalSystemUiVisibility = 0

    /**
     * The two request codes tell onActivityResult which chooser path produced a result.
     */
    companion object {
        private const val FILECHOOSER_RESULTCODE = 1
        const val REQUEST_SELECT_FILE = 100
    }

    /**
     * The URL is loaded before webSettings runs, so the clients and settings are attached right
     * after the first load is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val nestedScrollWebView: WebView = findViewById(R.id.mWebView)
        nestedScrollWebView.loadUrl(url)

        setMySwipeRefreshLayout()
        webSettings()
    }

    /**
     * Pull-to-refresh reloads the current page, not the start URL.
     */
    private fun setMySwipeRefreshLayout() {
        val swipeContainer: SwipeRefreshLayout = findViewById(R.id.swipeContainer)
        swipeContainer.setOnRefreshListener {
            val nestedScrollWebView: WebView = findViewById(R.id.mWebView)
            nestedScrollWebView.reload()
            // The spinner is cleared at once, but the reload then fires onPageStarted, which turns
            // it back on until progress reaches 100.
            swipeContainer.isRefreshing = false
        }
    }

    /**
     * A new listener is created on each start; it runs on every scroll in the view tree and
     * enables swiping only when the WebView's scrollY is 0.
     */
    override fun onStart() {
        super.onStart()
        val swipeContainer: SwipeRefreshLayout = findViewById(R.id.swipeContainer)
        // Only allow pull-to-refresh while the page is scrolled to the top
        mOnScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
            val swipeContainer: SwipeRefreshLayout = findViewById(R.id.swipeContainer)
            val nestedScrollWebView: WebView = findViewById(R.id.mWebView)
            swipeContainer.isEnabled = nestedScrollWebView.scrollY == 0
        }
        swipeContainer.viewTreeObserver.addOnScrollChangedListener(mOnScrollChangedListener)
    }

    /**
     * Removing the listener here pairs with the add in onStart, so stopped activities do not keep
     * listeners piling up across restarts.
     */
    override fun onStop() {
        super.onStop()
        val swipeContainer: SwipeRefreshLayout = findViewById(R.id.swipeContainer)
        swipeContainer.viewTreeObserver.removeOnScrollChangedListener(mOnScrollChangedListener)
    }

    // PERMISSIONS:
    fun setLocationPermission() {
        // Asks for fine and coarse location together with request code 0; the result is not
        // handled in this class.
        val PermsReqCode = 0
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            PermsReqCode
        )
    }

    /**
     * On Lollipop and above only REQUEST_SELECT_FILE is handled and other codes are ignored
     * silently; below Lollipop FILECHOOSER_RESULTCODE is handled and any other code shows the
     * failure toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                // No pending callback means the chooser was already answered or cancelled, so
                // there is nothing to deliver.
                if (uploadMessage == null) return
                uploadMessage!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        intent
                    )
                )
                // Cleared after delivery so a later result cannot answer a callback twice.
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return
            val result: Uri? =
                if (intent == null || resultCode != RESULT_OK) null else intent.data
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else Toast.makeText(
            applicationContext,
            "Failed to Upload Image",
            Toast.LENGTH_LONG
        ).show()
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun webSettings() {
        val nestedScrollWebView: WebView = findViewById(R.id.mWebView)
        // Each download is handed to the system DownloadManager and saved in the public Downloads
        // folder under a name guessed from the URL, Content-Disposition and MIME type.
        nestedScrollWebView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            if (!URLUtil.isNetworkUrl(url)) return@setDownloadListener // DownloadManager takes only http(s)
            // Only asks for the storage permission; the request is asynchronous, so the enqueue
            // below runs in the same pass without waiting for an answer.
            checkPermission()
            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // For example a URL ending in report.pdf with no Content-Disposition gives report.pdf
            // as the file name.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(applicationContext, R.string.download_info, Toast.LENGTH_SHORT).show()
        }

        // Handles load errors, the refresh spinner, scroll reset and the routing of every link the
        // page navigates to.
        nestedScrollWebView.webViewClient = object : WebViewClient() {
            // Any load error with this four-argument callback replaces the page with the bundled
            // net_error.html asset and shows a toast.
            override fun onReceivedError(
                mWebView: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                Toast.makeText(applicationContext, "No Internet Connection!", Toast.LENGTH_SHORT).show()
                mWebView.loadUrl("file:///android_asset/net_error.html")
            }

            // Show loader on page load
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Turns the spinner on for every load, including reloads from pull-to-refresh.
                super.onPageStarted(view, url, favicon)
                val swipeContainer: SwipeRefreshLayout = findViewById(R.id.swipeContainer)
                swipeContainer.isRefreshing = true
            }

            // Scroll the layout back to the top once the page has loaded
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Scrolls the outer layout with id nested, not the WebView itself.
                val relative : RelativeLayout = findViewById(R.id.nested)
                relative.scrollTo(0,0)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Host checks run first and are plain substring tests, so any URL containing one
                // of these strings anywhere, including in a query, opens outside the app.
                if (url.contains("youtube.com") || url.contains("play.google.com") || url.contains("google.com/maps") || url.contains("facebook.com") || url.contains(
                        "twitter.com"
                    ) || url.contains("instagram.com")
                ) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true
                }
                // Matches any URL starting with mailto, with or without a colon; the handler
                // rebuilds the mail as a SENDTO intent.
                if (url.startsWith("mailto")) { // handling email link clicks
                    handleMailToLink(url) // Handle email links
                    return true
                } else if (url.startsWith("tel:")) { // handling phone link clicks
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                    return true
                } else if (url.startsWith("sms:")) { // handling SMS link clicks
                    handleSMSLink(url) // Handle SMS links
                    return true
                } else if (url.contains("geo:")) { //handling Driving Directions link clicks
                    // A geo link opens only in the Google Maps app; if it is not installed nothing
                    // happens, but true is still returned so the WebView does not try to load it.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.setPackage("com.google.android.apps.maps")
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }
                    return true
                } else { // normal link clicks load a new page
                    // Every other URL is loaded into the same WebView, so links never leave the
                    // app unless matched above.
                    view.loadUrl(url)
                    return true
                }
            }
        }

        // Handles file uploads, progress, location prompts and full-screen video for the page.
        nestedScrollWebView.setWebChromeClient(object : WebChromeClient() {
            // ============= OPEN UPLOAD DIALOG BOX HANDLING FUNCTIONS =====================================
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?) {
                // Legacy chooser entry: picks one image through ACTION_GET_CONTENT, and the result
                // comes back through FILECHOOSER_RESULTCODE.
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
            }

            // Chooser entry used from Lollipop onward; the intent comes from the page's own accept
            // types in fileChooserParams.
            override fun onShowFileChooser(
                mWebView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Double check that we don't have any existing callbacks //////////////////////////////////////////////////
                if (uploadMessage != null) {
                    // An earlier request still waiting is answered with null first, so no callback
                    // is left unanswered when a new one replaces it.
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }
                // Stored before starting the picker, because onActivityResult reads this field to
                // deliver the result.
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    // Returning true tells the WebView that the callback will be answered later.
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // Cleared because no picker will ever answer it; returning false tells the
                    // WebView the request was not handled.
                    uploadMessage = null
                    Toast.makeText(
                        applicationContext,
                        "Cannot Open File Chooser",
                        Toast.LENGTH_LONG
                    ).show()
                    return false
                }
            }

            // Same behaviour as the two-argument overload; the accept type and capture values are
            // not used, and only images are offered.
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
            }

            // Single-argument legacy form, also limited to images and answered through
            // FILECHOOSER_RESULTCODE.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
            }


            // ====================================================================
            // HANDLE PROGRESS BAR UPDATE
            // ====================================================================
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Keeps the progress bar in step with each update from the WebView.
                val progress: ProgressBar = findViewById(R.id.progressBar)
                progress.progress = newProgress
                // Hide the SwipeRefreshLayout loader when progress is complete
                if (newProgress == 100) {
                    // Reaching 100 ends the spinner started in onPageStarted.
                    val swipeContainer: SwipeRefreshLayout = findViewById(R.id.swipeContainer)
                    swipeContainer.isRefreshing = false
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                callback.invoke(origin, Uri.parse(origin).host == Uri.parse(url).host, false)
                // Then asks the OS for location permission, so the page can get a position once
                // the user agrees.
                setLocationPermission()
            }

            // ====================================================================
            // HANDLE VIDEOS IN FULL SCREEN
            // ====================================================================
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second show request while one view is up closes the current one and returns,
                // so the new view is not shown.
                if (mCustomView != null) {
                    onHideCustomView()
                    return
                }
                // The current UI flags and orientation are saved before changing them, so
                // onHideCustomView can restore them exactly.
                mCustomView = view
                mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
                mOriginalOrientation = requestedOrientation
                mCustomViewCallback = callback
                (window.decorView as FrameLayout).addView(
                    mCustomView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // Hides the status and navigation bars and lets the content lay out behind them,
                // so the video fills the screen.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
            }

            // Requires that onShowCustomView has stored a callback first, because the callback is
            // read with a non-null assertion.
            override fun onHideCustomView() {
                (window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requestedOrientation = mOriginalOrientation
                // Tells the WebView the full-screen view is gone, after the UI state has been
                // restored.
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                return if (mCustomView == null) {
                    null
                } else BitmapFactory.decodeResource(applicationContext.resources, R
                        .attr.buttonTint)
            }
        })

        // Settings are applied after loadUrl has been called in onCreate, so they are set while
        // the first page is loading.
        val settings: WebSettings = nestedScrollWebView.settings // Website display settings
        settings.domStorageEnabled = true
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.displayZoomControls = false
        settings.useWideViewPort = true

        settings.setAppCacheEnabled(false)
        // JavaScript, DOM storage, geolocation, and file and content access are all turned on for
        // the loaded site.
        settings.javaScriptEnabled = true
        settings.savePassword = true

        // LOAD_DEFAULT uses cached data only when the normal HTTP cache rules allow it.
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setGeolocationEnabled(true)
        settings.setAllowFileAccess(true)
        settings.setAllowContentAccess(true)
        settings.setLoadsImagesAutomatically(true)

        nestedScrollWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
    }

    /**
     * Builds a SENDTO intent from an sms link, adding the decoded body text when there is one.
     */
    fun handleSMSLink(url: String) {
        val smsIntent = Intent(Intent.ACTION_SENDTO)

        // Extract the phone number and body text from the URL
        val smsParts = url.split("[:?]".toRegex()).toTypedArray()
        // For example sms:12345?body=Hi%20there splits into sms, 12345 and body=Hi%20there, so the
        // number is 12345; a bare sms: gives an empty second part.
        val phoneNumber = smsParts[1]
        var bodyText: String

        // An empty number still opens the SMS app with no recipient filled in.
        if (!TextUtils.isEmpty(phoneNumber)) {
            smsIntent.data = Uri.parse("smsto:$phoneNumber")
        } else {
            // If no phone number is specified, set a generic SMS URI
            smsIntent.data = Uri.parse("smsto:")
        }

        // Check if there's a body text specified in the URL
        if (url.contains("body=")) {
            // Everything after the first body= is taken; unlike the mail handler it is not cut at
            // '&', so any parameters after it stay in the text.
            val bodyParts = url.split("body=".toRegex()).toTypedArray()
            bodyText = bodyParts[1]

            // Decode URL-encoded character
            try {
                // Turns %20 and + into spaces, so Hi%20there becomes Hi there.
                bodyText = URLDecoder.decode(bodyText, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // Add the body text to the SMS intent if it's not empty
            if (!TextUtils.isEmpty(bodyText)) {
                smsIntent.putExtra("sms_body", bodyText)
            }
        }
        // Launch the SMS intent
        if (smsIntent.resolveActivity(packageManager) != null) {
            // The app is started only if some activity can handle smsto, so a device without an
            // SMS app gets a toast and not a crash.
            startActivity(smsIntent)
        } else {
            Toast.makeText(applicationContext, "No SMS app found.", Toast.LENGTH_SHORT).show()
        }
    }

    // Define the handleMailToLink method
    fun handleMailToLink(url: String) {
        // Parses a mailto link by hand into recipients, cc, bcc, subject and body, and starts a
        // mail app only when the link names at least one recipient.
        val mailIntent = Intent(Intent.ACTION_SENDTO)
        mailIntent.data = Uri.parse("mailto:") // Empty mailto URL

        // Split the URL using regular expression
        val mailToParts = url.split("[:?]".toRegex()).toTypedArray()
        val stringToAddress = mailToParts[1]

        // Initialize a Text Message String
        var HEADER = ""

        // Check if there's a to address specified in the URL
        if (!TextUtils.isEmpty(stringToAddress)) {
            // Extract the to address and set it to the email intent
            val toAddresses = stringToAddress.split(";".toRegex()).toTypedArray()
            // Semicolons separate recipients, so the example gives an array of two addresses.
            mailIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses)

            // Record the to addresses in the header
            HEADER = "TO : $stringToAddress"
        }

        // Check if there's a CC address specified in the URL
        if (url.contains("[?&]cc=".toRegex())) {
            val ccParts = url.split("[?&]cc=".toRegex()).toTypedArray()
            val stringCCAddress = ccParts[1]

            // Add the CC addresses to the email intent if they are not empty
            if (!TextUtils.isEmpty(stringCCAddress)) {
                // Several cc addresses may be joined with semicolons, the same way as the
                // recipients.
                val ccAddress = stringCCAddress.split("&".toRegex()).toTypedArray()[0]
                val ccAddresses = ccAddress.split(";".toRegex()).toTypedArray()
                mailIntent.putExtra(Intent.EXTRA_CC, ccAddresses)
                HEADER = "$HEADER\nCC : $ccAddress"
            }
        } else {
            HEADER = "$HEADER\nNo CC"
        }

        // Check if there's a BCC address specified in the URL
        if (url.contains("bcc=")) {
            // Unlike cc, this matches bcc= anywhere in the URL, then keeps only the text before
            // the next '&'.
            val bccParts = url.split("bcc=".toRegex()).toTypedArray()
            val stringBCCAddress = bccParts[1]

            // Add the BCC addresses to the email intent if they are not empty
            if (!TextUtils.isEmpty(stringBCCAddress)) {
                val bccAddress = stringBCCAddress.split("&".toRegex()).toTypedArray()[0]
                val bccAddresses = bccAddress.split(";".toRegex()).toTypedArray()
                mailIntent.putExtra(Intent.EXTRA_BCC, bccAddresses)
                HEADER = "$HEADER\nBCC : $bccAddress"
            }
        } else {
            HEADER = "$HEADER\nNo BCC"
        }

        // Check if there's a subject specified in the URL
        if (url.contains("subject=")) {
            val subjectParts = url.split("subject=".toRegex()).toTypedArray()
            var stringSubject = subjectParts[1]

            // Add the subject to the email intent if it's not empty
            if (!TextUtils.isEmpty(stringSubject)) {
                // The subject ends at the next '&' and is then decoded, so Hi%20there becomes Hi
                // there.
                stringSubject = stringSubject.split("&".toRegex()).toTypedArray()[0]
                // Decode URL-encoded characters in the subject
                try {
                    stringSubject = URLDecoder.decode(stringSubject, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // Add the subject to the email intent
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, stringSubject)
                HEADER = "$HEADER\nSUBJECT : $stringSubject"
            }
        } else {
            HEADER = "$HEADER\nNo SUBJECT"
        }

        // Check if there's a body specified in the URL
        if (url.contains("body=")) {
            // The body ends at the next '&' and is decoded in the same way as the subject.
            val bodyParts = url.split("body=".toRegex()).toTypedArray()
            var stringBody = bodyParts[1]

            // Add the body to the email intent if it's not empty
            if (!TextUtils.isEmpty(stringBody)) {
                stringBody = stringBody.split("&".toRegex()).toTypedArray()[0]

                // Decode URL-encoded characters
                try {
                    stringBody = URLDecoder.decode(stringBody, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // Use the decoded body text
                mailIntent.putExtra(Intent.EXTRA_TEXT, stringBody)
            }
        }

        // Launch the email intent
        if (!TextUtils.isEmpty(stringToAddress)) {
            // A link with no recipient, such as mailto:?subject=x, reaches neither branch, so
            // nothing opens and no toast is shown.
            if (mailIntent.resolveActivity(packageManager) != null) {
                startActivity(mailIntent)
            } else {
                Toast.makeText(applicationContext, "No email client found.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Checking for file permissions
    fun checkPermission() {
        // Asks for write access only from Marshmallow on and only when it is not granted yet; both
        // branches send the same request with code 123.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    123
                )
            } else {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    123
                )
            }
        }
    }

    // ------ REGULAR ANDROID FUNCTION TO DETECT "BACK BUTTON" CLICK ACTION ------
    override fun onBackPressed() {
        // Back moves through the WebView's history first; only on the first page does it offer to
        // leave.
        val nestedScrollWebView: WebView = findViewById(R.id.mWebView)
        if (nestedScrollWebView.canGoBack()) {
            nestedScrollWebView.goBack()
        } else { // Let's ask the user if he really wants to quit the app!
            val dialog = AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit the application?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, button: Int) {
                        // Runs the activity's normal back handling, which closes the activity,
                        // because the override above is skipped.
                        super@MainActivity.onBackPressed() // runs actual code, in
                        // this case, to exit the app
                    }
                })
                .create()
            dialog.show()
        }
    }
}
