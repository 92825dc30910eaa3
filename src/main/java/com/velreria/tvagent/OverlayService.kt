package com.velreria.tvagent

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Erişilebilirlik servisi: tam ekran, saydam bir WebView katmanı gösterir
 * ve ajanı bağlar.
 */
class OverlayService : AccessibilityService() {

    private var view: WebView? = null

    override fun onServiceConnected() {
        goster()
        Agent.baglan(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        gizle()
        return super.onUnbind(intent)
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private fun goster() {
        // Keeps only one overlay window even if the service connects again.
        if (view != null) return
        try {
            val wv = WebView(this)
            wv.setBackgroundColor(Color.TRANSPARENT) // saydam
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.allowFileAccess = true
            wv.settings.mediaPlaybackRequiresUserGesture = false
            // Only these two annotated methods are callable from the page, under the name
            // "KatmanAgent".
            wv.addJavascriptInterface(object {
                @JavascriptInterface fun kimlikVer(access: String, refresh: String) { Agent.kimlikVer(access, refresh) }
                @JavascriptInterface fun kimlikVar(): Boolean = Agent.kimlikVar()
            }, "KatmanAgent")
            wv.loadUrl("file:///android_asset/overlay/index.html")

            // An accessibility overlay window needs no separate overlay permission. Because it is
            // neither focusable nor touchable, remote keys reach the app beneath it.
            val p = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE // dokunuşlar alttaki uygulamaya geçer
                    or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
            )
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(wv, p)
            // view and the katman flag are set only after addView succeeds. A failure leaves view
            // null so a later call can try again.
            view = wv
            Agent.durum.value = Agent.durum.value.copy(katman = true)
            Agent.rapor(mapOf("katman" to true))
        } catch (e: Exception) {
            Agent.rapor(mapOf("katman" to false, "hata" to "katman: ${e.javaClass.simpleName}"))
        }
    }

    private fun gizle() {
        try {
            view?.let {
                (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
                it.destroy()
            }
        } catch (_: Exception) {}
        // These run even if removal throws, so the state never still claims the overlay is shown.
        view = null
        Agent.durum.value = Agent.durum.value.copy(katman = false)
    }
}
