// Stand-in for the WebView engine's WebChromeClient.FileChooserParams.parseResult, which Robolectric
// lacks (it asks WebViewFactory for the engine). Named in src/test/resources/robolectric.properties.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The picked URI or URIs of a RESULT_OK answer; null for anything else. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
