/*
 * Drives MainActivity under Robolectric and checks how its WebView, swipe layout and clients react
 * to page events, links, downloads, file picks, permission prompts, full-screen video and the back
 * key. JUnit makes a new instance for each test, so the field initialisers build and set up a
 * fresh activity every time. The tests reach the activity's WebViewClient and WebChromeClient
 * through the WebView's shadow and call their callbacks directly. They then read the started
 * intents, toasts, dialogs and permission requests back from the shadows, which record the newest
 * of each. The helpers below install handler apps and deliver scrolls where the checked behaviour
 * depends on them.
 */
package com.dorralia.emora

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The start page expected at setup, also passed as the page URL to client callbacks; links on
     * its host stay in the WebView, and it is the only origin granted geolocation.
     */
    private val portal = "https://www.portal.example/Login.aspx"
    /**
     * setup() takes the activity through creation, start and resume and makes it visible, so the
     * views below exist; the controller is kept so a test can later pause and stop this same
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.mWebView)
    private val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
    /**
     * The clients the activity set on the WebView; the shadowed WebView loads no pages, so tests
     * invoke these callbacks themselves.
     */
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * Pops the next started intent, so each call consumes one; null means nothing was started
     * since the previous call.
     */
    private fun lastStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /** An app that answers [action] for [scheme], as a mail, SMS or maps app would. */
    private fun installApp(pkg: String, action: String, scheme: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        // An activity plus a filter for the action, the DEFAULT category and the scheme make
        // package-manager queries for such intents resolve, which moves a link from the no-app
        // branch to the app branch.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /** The page scrolls to [y], and the window tells its scroll listeners, as on its next frame. */
    private fun scrollPage(y: Int) {
        // scrollTo only moves the view; the scroll-changed listeners on the swipe layout's tree
        // observer would run on a real frame, so the hidden dispatchOnScrollChanged is called by
        // reflection to deliver it now.
        webView.scrollTo(0, y)
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(swipe.viewTreeObserver)
    }

    /**
     * Every link tested is expected to be claimed by the client (true); where it went is then read
     * from started intents, toasts or the last loaded URL.
     */
    private fun open(url: String) = assertTrue(client.shouldOverrideUrlLoading(webView, url))

    @Test
    fun loadsThePortalWithItsSettings() {
        assertEquals(portal, shadowOf(webView).lastLoadedUrl)
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertTrue(settings.allowFileAccess)
        assertTrue(settings.allowContentAccess)
        assertTrue(settings.loadsImagesAutomatically)
        assertTrue(settings.useWideViewPort)
        // Display zoom controls are the one setting expected off.
        assertFalse(settings.displayZoomControls)
    }

    @Test
    fun pullToRefreshReloadsAndIsOnlyEnabledAtTheTop() {
        // The refresh listener is read from the private field mListener, since the layout offers
        // no public getter for it, and then called as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Refreshing is set first, so the check below shows the listener turns the spinner off
        // after one reload.
        swipe.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(swipe.isRefreshing)

        // 200 px down, the swipe is disabled; back at 0 it is enabled again.
        scrollPage(200)
        assertFalse(swipe.isEnabled)
        scrollPage(0)
        assertTrue(swipe.isEnabled)

        // Once the activity is paused and stopped, a scroll to 200 is expected to leave the swipe
        // enabled, so the listener no longer acts.
        controller.pause().stop()
        scrollPage(200)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun loadingShowsSpinnerAndProgressThenScrollsToTop() {
        // onPageStarted turns the spinner on; progress below 100 feeds the bar (40 shows as 40)
        // and keeps the spinner, and 100 turns it off.
        client.onPageStarted(webView, portal, null)
        assertTrue(swipe.isRefreshing)
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertTrue(swipe.isRefreshing)
        chrome.onProgressChanged(webView, 100)
        assertFalse(swipe.isRefreshing)

        val nested = activity.findViewById<RelativeLayout>(R.id.nested)
        // Scrolled to 300 first, so the reset to 0 on onPageFinished can be seen.
        nested.scrollTo(0, 300)
        client.onPageFinished(webView, portal)
        assertEquals(0, nested.scrollY)
    }

    @Test
    fun errorShowsToastAndTheBundledOfflinePage() {
        // A failed load of the portal is expected to show a toast and load the bundled asset page
        // in its place.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", portal)
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast())
        assertEquals("file:///android_asset/net_error.html", shadowOf(webView).lastLoadedUrl)
        // The asset must exist with matching wording, so the loaded file URL points at real
        // content.
        assertTrue(app.assets.open("net_error.html").use { it.reader().readText() }.contains("No Internet Connection"))
    }

    @Test
    fun linksAreRoutedByKind() {
        // Each external site becomes an ACTION_VIEW intent carrying the exact URL.
        for (url in listOf(
            "https://www.youtube.com/watch?v=1", "https://play.google.com/store", "https://www.google.com/maps/place/x",
            "https://facebook.com/p", "https://twitter.com/p", "https://instagram.com/p"
        )) {
            open(url)
            val intent = lastStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // tel: becomes ACTION_DIAL with the number, which opens the dialer without a call
        // permission.
        open("tel:+15551234")
        lastStarted()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+15551234", it.dataString) }

        // geo: starts nothing while no app handles VIEW for geo; once one is installed, the intent
        // is expected to be bound to that package.
        open("geo:48.85,2.35")
        assertNull(lastStarted())
        installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo")
        open("geo:48.85,2.35")
        assertEquals("com.google.android.apps.maps", lastStarted()!!.`package`)

        // A page on the portal's own host is loaded in the WebView and starts no intent.
        open("https://www.portal.example/News.aspx")
        assertNull(lastStarted())
        assertEquals("https://www.portal.example/News.aspx", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun mailtoLinksBecomeAMailIntent() {
        // With no app answering SENDTO for mailto, a toast is shown and nothing starts.
        open("mailto:a@b.com?subject=x")
        assertEquals("No email client found.", ShadowToast.getTextOfLatestToast())
        assertNull(lastStarted())

        installApp("mail", Intent.ACTION_SENDTO, "mailto")
        open("mailto:a@b.com;d@b.com?cc=c@b.com&bcc=x@b.com&subject=Hi%20there&body=Yo%21")
        val mail = lastStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("a@b.com", "d@b.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("c@b.com"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertArrayEquals(arrayOf("x@b.com"), mail.getStringArrayExtra(Intent.EXTRA_BCC))
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Yo!", mail.getStringExtra(Intent.EXTRA_TEXT))

        // With cc and bcc swapped, each still lands in its own extra, so parameter order does not
        // matter; with no cc, EXTRA_CC is absent.
        open("mailto:a@b.com?bcc=x@b.com&cc=c@b.com")
        lastStarted()!!.let {
            assertArrayEquals(arrayOf("c@b.com"), it.getStringArrayExtra(Intent.EXTRA_CC))
            assertArrayEquals(arrayOf("x@b.com"), it.getStringArrayExtra(Intent.EXTRA_BCC))
        }
        open("mailto:a@b.com?bcc=x@b.com")
        assertNull(lastStarted()!!.getStringArrayExtra(Intent.EXTRA_CC))

        // A mailto with no recipient starts nothing.
        open("mailto:?subject=Hi")
        assertNull(lastStarted())
    }

    @Test
    fun smsLinksBecomeAnSmsIntent() {
        // The handler installed next answers smsto, not sms, because an sms: link is expected to
        // leave as smsto:.
        open("sms:5551234?body=Hi")
        assertEquals("No SMS app found.", ShadowToast.getTextOfLatestToast())
        assertNull(lastStarted())

        installApp("sms", Intent.ACTION_SENDTO, "smsto")
        // sms:5551234?body=Call%20me%21 becomes smsto:5551234 with "Call me!" in sms_body and the
        // query dropped from the data.
        open("sms:5551234?body=Call%20me%21")
        lastStarted()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("smsto:5551234", it.dataString)
            assertEquals("Call me!", it.getStringExtra("sms_body"))
        }
        // A bare sms: still starts an intent, with data "smsto:" and no body extra.
        open("sms:")
        lastStarted()!!.let {
            assertEquals("smsto:", it.dataString)
            assertNull(it.getStringExtra("sms_body"))
        }
    }

    @Test
    fun downloadIsEnqueuedIntoDownloadsAndAsksForStorage() {
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // a page's blob: download is no URL that DownloadManager can fetch
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://www.portal.example/1", "agent", "", "application/pdf", 100)
        // The blob: link is expected to enqueue nothing.
        assertEquals(0, downloads.requestCount)

        // The file named by the content disposition is enqueued into the public Download directory
        // as report.pdf, and the download_info text is shown as a toast.
        shadowOf(webView).downloadListener.onDownloadStart(
            "http://www.portal.example/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 100
        )
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
        assertEquals(app.getString(R.string.download_info), ShadowToast.getTextOfLatestToast())

        // The download also asks for write storage, with request code 123.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(123, ask.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ask.requestedPermissions)
    }

    @Test
    fun storageCheckAsksOnlyWhenMissing() {
        // With write storage already granted, checkPermission requests nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.checkPermission()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun fileChooserHandsThePickedFilesToThePage() {
        // Minimal params whose createIntent gives the picker intent;
        // ShadowFileChooserParams.parseResult turns the reply into the URI array.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        val earlier = ValueCallback<Array<Uri>> { answers.add(it) }
        // A second chooser while one is pending is expected to answer the earlier callback with
        // null, so answers holds a single null.
        assertTrue(chrome.onShowFileChooser(webView, earlier, params))
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { answers.add(it) }, params))
        assertEquals(listOf<Array<Uri>?>(null), answers)

        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_SELECT_FILE, picker.requestCode)
        val picked = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers[1])
        assertNull(activity.uploadMessage)

        // older WebViews call openFileChooser, which picks one image through a chooser
        chrome.openFileChooser(ValueCallback<Uri> {}, "", "")
        // Only the outer chooser action is checked.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // checkActivities(true) makes starting an unresolvable intent throw, so the picker launch
        // fails; false, a toast and a null uploadMessage are expected.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, earlier, params))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
        assertNull(activity.uploadMessage)
    }

    @Test
    fun geolocationPromptIsGrantedToThePortalOnlyAndAndroidIsAsked() {
        var granted: Boolean? = null
        // The allow flag comes back false for another origin and true for the portal, and granting
        // also requests fine and coarse location from Android.
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/", GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        assertEquals(false, granted)
        chrome.onGeolocationPermissionsShowPrompt("https://www.portal.example/", GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        assertEquals(true, granted)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun fullScreenVideoCoversTheWindowAndHidingRestoresIt() {
        val decor = activity.window.decorView
        // Portrait is set before showing, so the later restore can be told apart from the
        // landscape set meanwhile.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        assertNull(chrome.defaultVideoPoster)

        val video = View(activity)
        chrome.onShowCustomView(video, callback)
        // The video is expected to be attached straight to the decor view, with the UI visibility
        // flags set to this exact value.
        assertSame(decor, video.parent)
        assertEquals(3846, decor.systemUiVisibility)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        chrome.onShowCustomView(View(activity), callback)   // a second show leaves full screen
        // Leaving full screen detaches the video, clears the flags, restores the saved portrait
        // orientation and calls onCustomViewHidden once.
        assertNull(video.parent)
        assertEquals(0, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(1, hidden)
    }

    @Test
    fun backGoesBackInHistoryElseAsksBeforeExit() {
        // With history, back goes back once and shows no dialog.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Exit", shadowOf(dialog).title)
        // The negative button only dismisses; idling the main looper runs any posted work before
        // the activity is checked as still alive.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
