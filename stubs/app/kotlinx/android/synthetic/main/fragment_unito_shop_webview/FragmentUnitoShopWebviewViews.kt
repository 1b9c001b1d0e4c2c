// Stand-in for Kotlin Android Extensions' synthetic views of layout fragment_unito_shop_webview, written from this app's calls.
package kotlinx.android.synthetic.main.fragment_unito_shop_webview

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.app.unito.R
import com.app.unito.custom.CustomSwipeRefreshLayout

/**
 * Both throw through requireView() when the fragment has no view, where synthetic properties give
 * null.
 */
val Fragment.webView: WebView get() = requireView().findViewById(R.id.webView)

val Fragment.swipeRefreshLayout: CustomSwipeRefreshLayout
    get() = requireView().findViewById(R.id.swipeRefreshLayout)
