/*
 * Mirrors the screen through a MediaProjection virtual display into a 960x540 RGBA ImageReader,
 * looks at frames about four times a second, and runs ML Kit text recognition on a grayscale crop
 * of a server-supplied region whenever that crop changes. Recognized text that passes the
 * letter-count and short-word checks, and is not too close to the last sent line, goes to
 * Agent.satir; after 2.5 s without valid text an empty line is sent. Coroutines poll /api/status
 * every 5 s for the region, end a 16 s brightness measurement, and then report counters every 60
 * s. Frames arrive on a dedicated HandlerThread while recognition runs on Dispatchers.Default, and
 * an AtomicBoolean lets only one recognition run at a time.
 */
package com.velreria.tvagent

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.DisplayMetrics
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import org.json.JSONObject

class CaptureService : Service() {

    /**
     * The SupervisorJob stops one failing child from cancelling the others. onDestroy cancels the
     * whole scope, which ends the polling and reporting loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ocr = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    /**
     * This flag is true while a recognition coroutine runs. kareGeldi drops frames while it is
     * set.
     */
    private val mesgul = AtomicBoolean(false)

    /**
     * sonKare holds the elapsed-realtime of the last frame that got past the 250 ms throttle.
     * sonImza holds the signature of the last crop sent to recognition.
     */
    private var sonKare = 0L
    private var sonImza = 0L

    // Kayan, normalize ROI (sunucudan ~5 sn'de bir)
    @Volatile private var roi = Roi(0.20, 0.80, 0.82, 0.96)

    /**
     * These three fields are written by the recognition coroutine and read on the frame thread, so
     * they are volatile.
     */
    @Volatile private var sonMetin = ""
    @Volatile private var sonGosterim = 0L
    @Volatile private var gosterildi = false

    // Teşhis sayaçları
    private var gonderilen = 0
    /**
     * gonderilen counts lines passed to Agent.satir and okuma counts recognition runs. Both are
     * only read by the 60 s report.
     */
    private var okuma = 0

    /**
     * The bounds are fractions of frame width (x) and height (y). kareGeldi clamps them, so
     * out-of-range server values are tolerated.
     */
    private data class Roi(val x0: Double, val x1: Double, val y0: Double, val y1: Double)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        /**
         * A second start while a projection is active is ignored and keeps the existing capture.
         */
        if (projection != null) return START_NOT_STICKY

        /**
         * On recent Android versions getMediaProjection requires a running foreground service of
         * media-projection type, so the service enters the foreground first.
         */
        onePlana()
        val code = intent?.getIntExtra(EXTRA_CODE, Activity.RESULT_CANCELED)
            ?: Activity.RESULT_CANCELED
        val data: Intent? = intent?.getParcelableExtra(EXTRA_DATA)
        /**
         * Missing consent data calls hata with an empty tag, which marks the state as denied and
         * stops the service.
         */
        if (data == null) { hata(""); return START_NOT_STICKY }

        try {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val p = mgr.getMediaProjection(code, data)
            if (p == null) { hata(""); return START_NOT_STICKY }
            projection = p
            // If the system or user ends the projection, the service stops itself, and onDestroy
            // then releases the display, reader and thread.
            p.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { stopSelf() }
            }, Handler(mainLooper))

            thread = HandlerThread("katman-yakalama").also { it.start() }
            val handler = Handler(thread!!.looper)

            // Two buffers are enough because kareGeldi uses acquireLatestImage, which skips older
            // queued frames.
            val rd = ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 2)
            reader = rd
            basla = SystemClock.elapsedRealtime()
            rd.setOnImageAvailableListener({ kareGeldi(it) }, handler)
            // AUTO_MIRROR mirrors the default display's content, scaled into the W×H surface of
            // the reader.
            display = p.createVirtualDisplay(
                "katman", W, H, DisplayMetrics.DENSITY_DEFAULT,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                rd.surface, null, handler
            )
            Agent.durum.value = Agent.durum.value.copy(yakalama = "running")

            Agent.baglan(this)
            scope.launch { roiDongusu() }
            // Kare ölçümünü ~16 sn'de özetle bitir; sürekli çalışmasın
            scope.launch {
                delay(16_000)
                olcumuBitir()
            }
        } catch (e: Exception) {
            // Any setup failure passes the non-empty tag "hata", which sets the state to error and
            // stops the service.
            hata("hata", e)
        }
        return START_NOT_STICKY
    }

    private fun onePlana() {
        val ch = "katman"
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(ch, "Katman", NotificationManager.IMPORTANCE_LOW)
        )
        val notif = Notification.Builder(this, ch)
            .setContentTitle(getString(R.string.notif))
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .build()
        // The three-argument startForeground that takes a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, notif)
        }
    }

    private fun hata(tur: String, e: Exception? = null) {
        Agent.durum.value = Agent.durum.value.copy(
            yakalama = if (tur == "") "denied" else "error")
        Agent.rapor(mapOf(
            "yakalama" to tur,
            "hata" to e?.let { "${it.javaClass.simpleName}: ${it.message}" }))
        stopSelf()
    }

    private suspend fun roiDongusu() {
        // The loop ends when the scope is cancelled. delay also throws CancellationException at
        // that point.
        while (scope.isActive) {
            try {
                Agent.http.newCall(Request.Builder()
                    .url(Agent.sunucu + "/api/status").build()
                ).execute().use { r ->
                    val o = JSONObject(r.body!!.string()).optJSONObject("frame_region")
                    if (o != null) roi = Roi(
                        o.getDouble("x_start"), o.getDouble("x_end"),
                        o.getDouble("y_start"), o.getDouble("y_end")
                    )
                }
            } catch (_: Throwable) { /* son ROI korunur */ }
            delay(5_000)
        }
    }

    // Sadece pikselleri ayıklar (okuma yok) — hızlı
    private var kare = 0
    private var ornek = 0L
    private var parlakToplam = 0L
    private var siyah = 0L
    private var enParlak = 0
    private var basla = 0L
    private var olcumBitti = false

    private fun kareGeldi(rd: ImageReader) {
        // Returns null when no new image is queued. Every acquired image is closed in finally so
        // the two-buffer reader does not stall.
        val img = rd.acquireLatestImage() ?: return
        try {
            val now = SystemClock.elapsedRealtime()
            // Every frame is counted, including throttled ones, so kare == 0 in olcumuBitir means
            // no frames arrived at all.
            kare++
            if (now - sonKare < ARALIK_MS) return   // ~4 Hz
            sonKare = now

            val plane = img.planes[0]
            val buf = plane.buffer
            val rs = plane.rowStride
            val ps = plane.pixelStride

            // Yalnız ilk ölçüm penceresinde parlaklık örnekle
            if (!olcumBitti) {
                // Sampling every 16th pixel gives 60 columns × 34 rows = 2040 samples per frame.
                val step = 16
                var y = 0
                while (y < H) { var x = 0
                    while (x < W) {
                        val l = luma(rs, ps, buf, x, y)
                        ornek++; parlakToplam += l
                        // A luma below 8 counts as black for the measurement's black percentage.
                        if (l < 8) siyah++
                        if (l > enParlak) enParlak = l
                        x += step
                    }; y += step
                }
            }

            val r = roi
            // With the default region, x0=192, x1=768, y0=442 and y1=518, giving a 576×76 crop.
            // The coerceIn bounds keep width and height at least 1 even if the server sends x1 <
            // x0.
            val x0 = (r.x0 * W).toInt().coerceIn(0, W - 2)
            val x1 = (r.x1 * W).toInt().coerceIn(x0 + 1, W)
            val y0 = (r.y0 * H).toInt().coerceIn(0, H - 2)
            val y1 = (r.y1 * H).toInt().coerceIn(y0 + 1, H)

            val w = x1 - x0; val h = y1 - y0
            val px = IntArray(w * h)
            var imza = 0L
            for (iy in 0 until h) {
                for (ix in 0 until w) {
                    val l = luma(rs, ps, buf, x0 + ix, y0 + iy)
                    // Each pixel becomes opaque gray, with luma copied into R, G and B.
                    px[iy * w + ix] = (0xFF shl 24) or (l shl 16) or (l shl 8) or l
                    // The signature uses every 4th pixel on both axes and only the top 4 bits of
                    // luma, so small brightness noise within a 16-level band leaves it unchanged.
                    // Long overflow simply wraps.
                    if (ix and 3 == 0 && iy and 3 == 0) imza = imza * 31 + (l shr 4)
                }
            }
            // An unchanged crop is never re-read while no text is shown.
            if (imza == sonImza) {
                // Aynı kare: gösterilen metni 2,5 sn'de bir yeniden oku (metin gittiyse HUD söner)
                if (!gosterildi || now - sonGosterim <= 2500) return
            }

            // When recognition is busy the frame is dropped without updating sonImza, so the next
            // frame with this content is still tried.
            if (!mesgul.compareAndSet(false, true)) return
            sonImza = imza
            // The crop is upscaled 2× with filtering before recognition, for example 576×76 to
            // 1152×152.
            val bmp = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888),
                w * 2, h * 2, true
            )
            scope.launch {
                try { isle(bmp) } catch (_: Throwable) {}
                // The flag is cleared even when isle throws, so later frames are not blocked
                // forever.
                mesgul.set(false)
            }
        } catch (_: Throwable) { /* asla düşürme */ } finally { img.close() }
    }

    /**
     * Reads R, G and B as the first three bytes of each RGBA pixel and weights them 3:6:1. For
     * example, white (255,255,255) gives (765+1530+255)/10 = 255.
     */
    private fun luma(rs: Int, ps: Int, buf: ByteBuffer, x: Int, y: Int): Int {
        val off = y * rs + x * ps
        val r = buf.get(off).toInt() and 0xFF
        val g = buf.get(off + 1).toInt() and 0xFF
        val b = buf.get(off + 2).toInt() and 0xFF
        return (r * 3 + g * 6 + b) / 10
    }

    private suspend fun isle(bmp: Bitmap) {
        // OCR satırlarını tek metinde birleştir
        val metin = suspendCancellableCoroutine<String> { c ->
            ocr.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { v ->
                    c.resume(v.textBlocks.flatMap { b -> b.lines.map { it.text } }.joinToString(" "))
                }
                .addOnFailureListener { c.resume("") }
        }.replace(Regex("\\s+"), " ").trim()
        // A recognition failure resumes with an empty string, which has zero letters and is
        // handled as no text.
        okuma++
        val now = SystemClock.elapsedRealtime()

        val harf = metin.count { it.isLetter() }
        // Text with at most 1 letter is invalid, 2 to 5 letters need kisaTamam, and 6 or more are
        // accepted.
        val gecerli = when {
            // 2-5 harf: yalnız kisaTamam onaylarsa
            harf in 2..5 -> kisaTamam(metin)
            harf >= 6 -> true
            else -> false
        }
        if (gecerli) {
            // benzer returns false when sonMetin is empty, so the first valid text after a blank
            // is always sent.
            if (metin != sonMetin && !benzer(sonMetin, metin)) {
                sonMetin = metin
                Agent.satir(metin)
                gonderilen++
                gosterildi = true
                sonGosterim = now
                Agent.durum.value = Agent.durum.value.copy(son = metin.take(80))
            } else {
                // Aynı/benzer metin (yakın kare) — HUD'un düşmemesi için gövdeyi tazele
                sonGosterim = now
            }
        } else if (gosterildi && now - sonGosterim > 2500) {
            // The empty line goes out only after more than 2.5 s without refreshed valid text, so
            // brief misreads do not blank the line.
            Agent.satir("")          // "satır yok" gönder → HUD söner
            gosterildi = false
            sonMetin = ""
        }
    }

    // Kare ölçümünü bitir, bulguyu rapor et, sürekli istatistiğe geç (seyrek rapor)
    private fun olcumuBitir() {
        if (olcumBitti) return
        olcumBitti = true
        // This is the percentage of samples that are black. Without samples it is 100.
        val kara = if (ornek > 0) (siyah * 100 / ornek).toInt() else 100
        // For example, kara 99 with a brightest sample of 10 is reported as black, while any
        // sample at 16 or brighter rules it out.
        val siyahMi = (kare == 0) || (kara >= 98 && enParlak < 16)
        val tani = when {
            kare == 0 -> "kare_yok"
            siyahMi -> "siyah"
            else -> ""
        }
        // Only a diagnosis of no frames or black changes the capture state.
        if (tani != "") Agent.durum.value = Agent.durum.value.copy(yakalama = "black")
        Agent.rapor(mapOf(
            "yakalama" to tani, "kare" to kare,
            "kara" to kara,
            "parlaklik" to if (ornek > 0) (parlakToplam / ornek).toInt() else 0,
            "" to ""))
        // Sürekli istatistiği rapor; okuma/satır sayılarını da dahil et (seyrek: ~60 sn)
        scope.launch {
            // This loop runs until the scope is cancelled in onDestroy.
            while (isActive) {
                delay(60_000)
                Agent.rapor(mapOf("okuma" to okuma, "satir" to gonderilen))
            }
        }
    }

    /**
     * First the text is lowercased and reduced to letters and apostrophes, so "Ma'am!" becomes
     * "ma'am". If every word is in SHORT_WORDS, the text is accepted. Otherwise the raw tokens are
     * checked against WORDLIKE and TITLES, and no tokens means false.
     */
    private fun kisaTamam(t: String): Boolean {
        val hepsi = t.lowercase().split(' ').map {
            it.filter { c -> c.isLetter() || c == '\'' }.trim('\'')
        }.filter { it.isNotEmpty() }
        // Tüm kelimeler bilinen kısa kelimelerse kabul
        if (hepsi.isNotEmpty() && hepsi.all { it in SHORT_WORDS }) return true

        val k = t.split(' ').map { it.trim(' ', ',', '.', '!', '?', '"', '“', '”', '‘') }
            .filter { it.isNotEmpty() }
        if (k.isEmpty()) return false
        return k.all { w -> WORDLIKE.matches(w) && (w in TITLES || w.any { c -> c.lowercaseChar() in "" }) }
    }

    /**
     * Computes the longest common subsequence with two rolling rows and scores it as
     * 2·LCS/(|a|+|b|). For example, "hello" and "helo" have an LCS of 4, giving 8/9 ≈ 0.89, so
     * they count as similar.
     */
    private fun benzer(a: String, b: String): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        val x = a.lowercase(); val y = b.lowercase()
        var v0 = IntArray(y.length + 1); var v1 = IntArray(y.length + 1)
        for (i in 1..x.length) {
            for (j in 1..y.length) {
                v1[j] = if (x[i - 1] == y[j - 1]) v0[j - 1] + 1
                else maxOf(v0[j], v1[j - 1])
            }
            // Swapping the rows leaves the finished row in v0, which is why the result is read
            // from v0.
            val s = v0; v0 = v1; v1 = s
        }
        return (v0[y.length] * 2.0) / (x.length + y.length) >= 0.68
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // If the service stops before 16 s, the partial measurement is still reported once.
        if (!olcumBitti && projection != null) olcumuBitir()   // ölçüm bitmediyse bulguyu raporla
        if (gosterildi) Agent.satir("")   // durunca HUD'u söndür
        // The scope is cancelled before resources are released, so no loop or recognition keeps
        // using them.
        scope.cancel()
        try { display?.release() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        projection = null
        // quitSafely lets already-queued frame callbacks finish before the looper ends.
        thread?.quitSafely()
        try { ocr.close() } catch (_: Exception) {}
        // Only a running state becomes idle, so denied, error and black stay visible after
        // stopping.
        if (Agent.durum.value.yakalama == "running")
            Agent.durum.value = Agent.durum.value.copy(yakalama = "idle")
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"
        private const val W = 960
        private const val H = 540
        /**
         * A 250 ms throttle gives at most about 4 processed frames per second.
         */
        private const val ARALIK_MS = 250L   // ~4 Hz

        private val TITLES = setOf(
            "", "", "", "", "")

        // Kısa metinlerde kabul edilen bilinen kelimeler
        private val SHORT_WORDS = ("hi hey hello yes yeah yep no nope ok okay oh ah uh hm hmm huh " +
            "wow sir mr mrs ms miss dr morning evening night bye thanks thank sorry please wait stop " +
            "go come run look here there now what why who how where when well right sure fine good " +
            "great damn hell god man boy son kid dad mom ma pa folks friend pal partner buddy honey " +
            "dear listen help ma'am").split(' ').toSet()

        private val WORDLIKE = Regex("")

        /**
         * Stopping the service triggers onDestroy, which ends the projection and blanks any shown
         * line.
         */
        fun durdur(c: Context) {
            c.stopService(Intent(c, CaptureService::class.java))
        }
    }
}
