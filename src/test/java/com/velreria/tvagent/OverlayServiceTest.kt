/*
 * This test starts OverlayService and calls its protected onServiceConnected through reflection.
 * It checks that a single full-screen, non-focusable, non-touchable accessibility-overlay WebView
 * loading the bundled page is added, and that the katman flag goes on. It then calls the page's
 * "KatmanAgent" bridge by reflection, signs in through it and waits for a report to reach the
 * cloud. On unbind it checks that the window is gone and the flag is off.
 */
package com.velreria.tvagent

import android.content.Context
import android.view.WindowManager.LayoutParams
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest : Ortak() {

    @Test fun katmanPenceresiKopruyleJetonAlirVeKaldirilir() {
        val c = Robolectric.buildService(OverlayService::class.java).create()
        OverlayService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(c.get())
        val wm = Shadow.extract<ShadowWindowManagerImpl>(c.get().getSystemService(Context.WINDOW_SERVICE))
        val v = wm.views.single() as WebView
        val p = v.layoutParams as LayoutParams
        assertEquals(LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, p.type)
        assertEquals(LayoutParams.MATCH_PARENT, p.width)
        assertEquals(LayoutParams.MATCH_PARENT, p.height)
        val bayrak = LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCHABLE
        // The flags are masked, so other flags on the window do not fail the test.
        assertEquals(bayrak, p.flags and bayrak)
        assertEquals("file:///android_asset/overlay/index.html", shadowOf(v).lastLoadedUrl)
        assertTrue(Agent.durum.value.katman)

        // Sayfanın yaptığı gibi köprüden: kimlikVar, girişte alınan jetonlarla kimlikVer
        val kopru = shadowOf(v).getJavascriptInterface("KatmanAgent")
        // Each bridge method is found by name among the bridge object's public methods and invoked
        // with the given arguments.
        fun cagir(ad: String, vararg a: Any) = kopru.javaClass.methods.first { it.name == ad }.invoke(kopru, *a)
        assertEquals(false, cagir("kimlikVar"))
        girisYap { x, y -> cagir("kimlikVer", x, y) }
        assertEquals(true, cagir("kimlikVar"))
        // The report awaited here is the one kimlikVer sends after storing the token, so a report
        // in the cloud shows the bridge's token was used.
        bekle { Agent.durum.value.bulut && bulut.raporlar.isNotEmpty() }

        c.unbind()
        assertTrue(wm.views.isEmpty())
        assertFalse(Agent.durum.value.katman)
    }
}
