/*
 * These tests drive CaptureService through the capture-device stub and the cloud stub. baslat
 * repeats MainActivity's consent flow and starts the service in the foreground. kare paints a
 * 960x540 frame with centred white text, and akit keeps painting frames while it advances the fake
 * clock. The tests cover these cases: a subtitle is sent once, a variant that differs only in
 * punctuation is not sent again, an empty line is sent when the text disappears and when the
 * service stops, a crop region from the cloud is applied, a black screen is reported, and denied
 * consent is reported.
 */
package com.velreria.tvagent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import cihaz.Ekran
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest : Ortak() {
    /**
     * Because the activity is lazy, it is created and signed in inside the first baslat, after the
     * setup a test does before that (a frame in 183, a region in 193).
     */
    private val a by lazy { ac().also { girisYap() } }
    private var n = 0

    /** MainActivity'nin yaptığı gibi: izin sonucu, ardından ön planda servis. */
    private fun baslat(veri: Intent = Ekran.izin()): ServiceController<CaptureService> {
        dugme(a, R.string.start).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, veri)
        return Robolectric.buildService(CaptureService::class.java, shadowOf(a.application).nextStartedService)
            .create().startCommand(0, 1)
    }

    /** Akan bir görüntü: her karede zemin değişir, beyaz yazı [y] hizasında durur. */
    private fun kare(metin: String, y: Int = 495) {
        val r = BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB)
        r.createGraphics().apply {
            // The background alternates between black and dark grey, so consecutive frames differ
            // even when the text is the same; n counts the frames drawn.
            color = if (n++ % 2 == 0) java.awt.Color.BLACK else java.awt.Color(48, 48, 48)
            fillRect(0, 0, 960, 540)
            color = java.awt.Color.WHITE
            font = Font(Font.SANS_SERIF, Font.PLAIN, 36)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            drawString(metin, 480 - fontMetrics.stringWidth(metin) / 2, y)
        }
        Ekran.goster(Bitmap.createBitmap(r.getRGB(0, 0, 960, 540, null, 0, 960), 960, 540, Bitmap.Config.ARGB_8888))
    }

    private fun akit(metin: String, y: Int = 495, kosul: () -> Boolean) = bekle(300) { kare(metin, y); kosul() }

    @Test fun altyaziBirKezGiderBenzeriGitmezSusuncaVeDuruncaBosGider() {
        val s = baslat()
        assertEquals("running", Agent.durum.value.yakalama)
        akit("Where are you going tonight") { bulut.satirlar.isNotEmpty() }
        bekle(1000) { ekran(a).contains(a.getString(R.string.st_last, "Where are you going tonight")) }
        val son = System.currentTimeMillis() + 3000
        // The question-mark variant is shown for three real seconds, and the assertion below
        // requires that it produced no second line.
        akit("Where are you going tonight?") { System.currentTimeMillis() > son }
        assertEquals(listOf("Where are you going tonight"), bulut.satirlar)

        // No further frames are painted after this one, so the screen stays blank and still, and
        // the service is expected to send an empty line.
        kare("")   // yazı gitti, görüntü dondu
        bekle(300) { bulut.satirlar.size == 2 }
        akit("Goodbye for now") { bulut.satirlar.size == 3 }
        s.destroy()
        bekle { bulut.satirlar.size == 4 }
        assertEquals(listOf("Where are you going tonight", "", "Goodbye for now", ""), bulut.satirlar)
        assertEquals("idle", Agent.durum.value.yakalama)
    }

    @Test fun okumaSurerkenGelenYaziDurgunEkrandaDaOkunur() {
        kare("0123456789 ".repeat(4))   // harfsiz, uzun süren okuma
        val s = baslat()
        // The fake clock moves 300 ms and the test sleeps 100 ms of real time, so the first, slow
        // reading of the digit string is under way when the text frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        Thread.sleep(100)
        kare("Goodbye for now")   // ilk okuma sürerken gelir, sonra ekran durur
        bekle(300) { bulut.satirlar == listOf("Goodbye for now") }
        s.destroy()
    }

    @Test fun buluttakiBolgeKirpmayiTasir() {
        bulut.bolge = JSONObject("{x_start: 0.1, x_end: 0.9, y_start: 0.05, y_end: 0.2}")
        val s = baslat()
        akit("Somebody call the doctor", 80) { bulut.satirlar == listOf("Somebody call the doctor") }
        s.destroy()
    }

    @Test fun karaEkranSiyahBulgusuVerir() {
        Ekran.goster(null)
        val s = baslat()
        // n is reused as a round counter: checks 0 to 5 fail, so the fake clock moves 6 × 300 =
        // 1800 ms before the service is destroyed.
        bekle(300) { n++ > 5 }
        s.destroy()
        assertEquals("black", Agent.durum.value.yakalama)
        bekle { bulut.raporlar.any { it.optString("yakalama") == "siyah" && it.optInt("kara") == 100 } }
    }

    @Test fun projeksiyonYoksaReddedildi() {
        baslat(Intent())
        assertEquals("denied", Agent.durum.value.yakalama)
        // The denial report carries yakalama as the empty string, not a missing key.
        bekle { bulut.raporlar.any { it.has("yakalama") && it.getString("yakalama") == "" } }
    }
}
