// Stand-in for the TV's screen-capture device under Robolectric, which has no MediaProjection
// service, no virtual displays and no ImageReader pixels. Shadows named in robolectric.properties:
// a consent result from Ekran.izin() gives a working MediaProjection, and the ImageReader that the
// app made gets the frame that Ekran shows (RGBA) about 20 times a second on its handler while it is open.
package cihaz

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/** Ekranda görünen: o an gösterilen kare. */
object Ekran {
    private const val IZIN = "cihaz.izin"
    @Volatile internal var rgba: ByteArray? = null

    /** Ekranı bu resme çevirir (okuyucunun boyunda; null: kapkara). */
    fun goster(b: Bitmap?) {
        rgba = b?.let {
            val px = IntArray(it.width * it.height).also { p -> it.getPixels(p, 0, it.width, 0, 0, it.width, it.height) }
            ByteArray(px.size * 4) { i -> (px[i / 4] shr intArrayOf(16, 8, 0, 24)[i % 4]).toByte() }
        }
    }

    /** Sistem izin penceresinde "Başlat" denince dönen sonuç verisi. */
    fun izin(): Intent = Intent().putExtra(IZIN, true)

    internal fun izinli(code: Int, data: Intent?) =
        code == Activity.RESULT_OK && data?.getBooleanExtra(IZIN, false) == true
}

@Implements(MediaProjectionManager::class)
class GolgeIzin {
    /**
     * A projection is given only for RESULT_OK together with the extra set by Ekran.izin(); the
     * platform's manager instead reads the consent data returned by its own system dialog.
     */
    @Implementation
    fun getMediaProjection(code: Int, data: Intent?): MediaProjection? =
        if (Ekran.izinli(code, data)) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class GolgeYansitma {
    private val geriler = mutableListOf<Pair<MediaProjection.Callback, Handler?>>()
    private var okuyucu: GolgeOkuyucu? = null

    @Implementation
    fun registerCallback(cb: MediaProjection.Callback, h: Handler?) { geriler += cb to h }

    /**
     * Size, density, flags and callbacks are ignored; frames go only to the stub reader that owns
     * the surface.
     */
    @Implementation
    fun createVirtualDisplay(
        name: String, w: Int, h: Int, dpi: Int, flags: Int,
        surface: Surface?, cb: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay {
        okuyucu = GolgeOkuyucu.yuzeyler[surface]?.also { it.akit() }
        return Shadow.newInstanceOf(VirtualDisplay::class.java)
    }

    @Implementation
    fun stop() {
        okuyucu?.kapat()
        geriler.forEach { (cb, h) -> h?.post { cb.onStop() } ?: cb.onStop() }
        geriler.clear()
    }
}

@Implements(ImageReader::class)
class GolgeOkuyucu {
    @RealObject lateinit var gercek: ImageReader
    private var w = 0
    private var h = 0
    private val yuzey: Surface = Shadow.newInstanceOf(Surface::class.java)
    private var dinleyici: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null
    @Volatile private var acik = false

    companion object {
        internal val yuzeyler = java.util.Collections.synchronizedMap(HashMap<Surface, GolgeOkuyucu>())

        @JvmStatic @Implementation
        fun newInstance(w: Int, h: Int, format: Int, maxImages: Int): ImageReader {
            val r = Shadow.newInstanceOf(ImageReader::class.java)
            val g = Shadow.extract<GolgeOkuyucu>(r)
            g.w = w; g.h = h
            yuzeyler[g.yuzey] = g
            return r
        }
    }

    @Implementation fun getSurface(): Surface = yuzey

    @Implementation
    fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, h: Handler?) {
        dinleyici = l; handler = h
    }

    internal fun akit() {
        acik = true
        Thread {
            while (acik) {
                handler?.post { if (acik) dinleyici?.onImageAvailable(gercek) }
                Thread.sleep(50)
            }
        }.apply { isDaemon = true }.start()
    }

    internal fun kapat() { acik = false }

    @Implementation fun close() { kapat(); yuzeyler.remove(yuzey) }

    /**
     * Every call made while the reader is open returns a new Image holding the current Ekran
     * frame, and its close() frees nothing; a real ImageReader returns null when no new frame has
     * arrived.
     */
    @Implementation
    fun acquireLatestImage(): Image? {
        if (!acik) return null
        val buf = ByteBuffer.wrap(Ekran.rgba ?: ByteArray(w * h * 4))
        return object : Image() {
            override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = w * 4
                override fun getPixelStride() = 4
                override fun getBuffer() = buf
            })
            override fun close() {}
        }
    }
}
