/*
 * These tests check MainActivity: it shows every setup step and the support code; step 1 opens
 * accessibility settings and shows a check mark once OverlayService is enabled; step 2 asks for
 * consent with request code 41 and then starts CaptureService with the result, or reports a
 * refusal; the button turns into a stop button while capture runs; the "basla" extra starts
 * capture after 800 ms; and the status panel follows the cloud state and the last line.
 */
package com.velreria.tvagent

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import cihaz.Ekran
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Ortak() {

    @Test fun ekranAdimlariVeDestekKodunuGosterir() {
        val a = ac()
        val e = ekran(a)
        listOf(R.string.app_name, R.string.step1_title, R.string.step1_desc, R.string.step1_btn,
            R.string.step2_title, R.string.step2_desc, R.string.pair_hint, R.string.hdcp, R.string.start)
            .forEach { assertTrue(a.getString(it), e.contains(a.getString(it))) }
        // The support code is derived from the stored TV id through destekKodu, so it is the same
        // one the screen computes.
        assertTrue(e.contains(a.getString(R.string.support, Agent.destekKodu(Agent.kimlik(a)))))
    }

    @Test fun adim1ErisilebilirlikAyariniAcarVeAcikOluncaOnaylar() {
        val a = ac()
        dugme(a, R.string.step1_btn).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertTrue(!ekran(a).contains("✓"))
        // The test writes the enabled-services setting the way the system does when the user
        // switches the service on; the screen has to notice it by itself while the fake clock
        // advances.
        Settings.Secure.putString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.velreria.tvagent/com.velreria.tvagent.OverlayService")
        bekle(1000) { ekran(a).contains("✓ " + a.getString(R.string.step_ok)) }
    }

    @Test fun adim2IzinIsterBaslatirReddiBildirirVeDurdurur() {
        val a = ac()
        girisYap()
        dugme(a, R.string.start).performClick()
        val istek = shadowOf(a).nextStartedActivityForResult
        assertEquals(41, istek.requestCode)
        shadowOf(a).receiveResult(istek.intent, Activity.RESULT_OK, Ekran.izin())
        val svc = shadowOf(a.application).nextStartedService
        assertEquals(CaptureService::class.java.name, svc.component!!.className)
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("code", 0))
        // The service gets the consent data unchanged, still carrying the stub's marker extra.
        assertTrue(svc.getParcelableExtra<Intent>("data")!!.hasExtra("cihaz.izin"))

        dugme(a, R.string.start).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled consent starts no service; the screen shows denied, and because the test
        // signed in above, the izin_yok report reaches the cloud.
        assertNull(shadowOf(a.application).nextStartedService)
        bekle(1000) { ekran(a).contains(a.getString(R.string.st_capture, a.getString(R.string.v_denied))) }
        bekle { bulut.raporlar.any { it.optString("yakalama") == "izin_yok" } }

        // Setting the state to running by hand is enough to make the screen offer the stop button.
        Agent.durum.value = Agent.durum.value.copy(yakalama = "running")
        bekle(1000) { ekran(a).contains(a.getString(R.string.stop)) }
        dugme(a, R.string.stop).performClick()
        assertEquals(CaptureService::class.java.name, shadowOf(a.application).nextStoppedService.component!!.className)
    }

    @Test fun basla800msSonraYakalamayiBaslatir() {
        val a = ac(Intent(Intent.ACTION_MAIN).putExtra("basla", true))
        // The first 700 ms must pass with no request; the request has to appear in the following
        // 100 ms, which pins the delay at 800 ms.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(41, shadowOf(a).nextStartedActivityForResult.requestCode)
    }

    @Test fun panelBulutaBaglaninincaBaglandiVeSonSatiriGosterir() {
        val a = ac()
        fun panel(b: Int, son: String) = a.getString(R.string.st_cloud, a.getString(b)) + "\n" +
            a.getString(R.string.st_capture, a.getString(R.string.v_idle)) + "\n" + a.getString(R.string.st_last, son)
        bekle(1000) { ekran(a).contains(panel(R.string.v_connecting, "—")) }
        // No token has been issued yet, so the stub answered the connection report from baglan
        // with 401 and kept nothing.
        assertTrue(bulut.raporlar.isEmpty())   // jetonsuz duyuru reddedildi

        girisYap()
        Agent.satir("Merhaba dünya")
        bekle { bulut.satirlar == listOf("Merhaba dünya") }
        // The only accepted report is the one kimlikVer sends after sign-in, and it carries this
        // TV's id.
        assertEquals(Agent.kimlik(a), bulut.raporlar.single().getString("tv"))
        Agent.durum.value = Agent.durum.value.copy(son = "Merhaba dünya")
        bekle(1000) { ekran(a).contains(panel(R.string.v_connected, "Merhaba dünya")) }
    }
}
