package com.velreria.tvagent

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Ajanın tek ekranı: erişilebilirlik katmanını açma ve ekran yakalamayı
 * başlatma/durdurma adımları.
 */
class MainActivity : Activity() {

    private lateinit var durum: TextView
    private lateinit var basla: Button
    private lateinit var adim1: TextView
    private val ui = Handler(Looper.getMainLooper())
    private val REQ = 41

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Agent.baglan(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 40, 64, 40)
        }

        fun satir(yazi: String, boyut: Float = 16f, kalin: Boolean = false) = TextView(this).apply {
            text = yazi
            textSize = boyut
            if (kalin) setTypeface(null, Typeface.BOLD)
            setPadding(0, 10, 0, 10)
        }

        root.addView(satir(getString(R.string.app_name), 28f, kalin = true))
        root.addView(satir(getString(R.string.support, Agent.destekKodu(Agent.kimlik(this)))))

        root.addView(satir(getString(R.string.step1_title), 20f, true))
        root.addView(satir(getString(R.string.step1_desc)))
        adim1 = satir("", 16f, true)
        root.addView(adim1)
        root.addView(Button(this).apply {
            text = getString(R.string.step1_btn)
            setOnClickListener {
                // Some devices may have no accessibility settings screen. In that case the general
                // settings screen opens instead, and if that also fails the click does nothing.
                try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                catch (_: Throwable) { try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Throwable) {} }
            }
        })

        root.addView(satir(getString(R.string.step2_title), 20f, true))
        root.addView(satir(getString(R.string.step2_desc)))
        basla = Button(this).apply { setOnClickListener { baslatDurdur() } }
        root.addView(basla)

        durum = satir("").apply { typeface = Typeface.MONOSPACE }
        root.addView(durum)

        root.addView(satir(getString(R.string.pair_hint), 15f))
        root.addView(satir(getString(R.string.hdcp), 15f))

        val sv = ScrollView(this).apply { addView(root) }
        setContentView(sv)
        // Gives D-pad focus to the start/stop button first.
        basla.requestFocus()

        otomatikBasla(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        otomatikBasla(intent)
    }

    /** Intent'te "basla" işareti varsa ve yakalama çalışmıyorsa,
     *  kısa bir gecikmeyle yakalamayı başlatır. */
    private fun otomatikBasla(i: Intent?) {
        if (i != null && i.getBooleanExtra("basla", false) &&
            Agent.durum.value.yakalama != "running") {
            i.removeExtra("basla")
            ui.postDelayed({ baslatDurdur() }, 800)
        }
    }

    override fun onResume() {
        super.onResume()
        // The refresh loop reposts itself every 1000 ms. onPause removes every callback, so each
        // onResume leaves exactly one loop running.
        ui.post(object : Runnable {
            override fun run() { yenile(); ui.postDelayed(this, 1000) }
        })
    }

    override fun onPause() { super.onPause(); ui.removeCallbacksAndMessages(null) }

    private fun katmanAcik(): Boolean {
        // The setting is a colon-separated list of "package/class" entries and is null when no
        // service is enabled. Both checks are substring matches over the whole list, not over one
        // entry.
        val acik = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return acik.contains("$packageName/") && acik.contains("OverlayService")
    }

    private fun yenile() {
        val d = Agent.durum.value
        adim1.text = if (katmanAcik()) "✓ ${getString(R.string.step_ok)}" else ""
        basla.text = getString(if (d.yakalama == "running") R.string.stop else R.string.start)
        val kayit = getString(when (d.yakalama) {
            "running" -> R.string.v_running
            "denied" -> R.string.v_denied
            "black" -> R.string.v_black
            "error" -> R.string.v_error
            else -> R.string.v_idle
        })
        durum.text = listOf(
            getString(R.string.st_cloud, getString(if (d.bulut) R.string.v_connected else R.string.v_connecting)),
            getString(R.string.st_capture, kayit),
            getString(R.string.st_last, d.son.ifBlank { "—" }),
        ).joinToString("\n")
    }

    private fun baslatDurdur() {
        // Acts as a toggle: running capture is stopped, and any other state asks for consent
        // again.
        if (Agent.durum.value.yakalama == "running") {
            CaptureService.durdur(this)
            return
        }
        val proj = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        @Suppress("DEPRECATION")
        startActivityForResult(proj.createScreenCaptureIntent(), REQ)
    }

    @Deprecated("Activity sonucu (TV'de basit akış)")
    public override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        super.onActivityResult(req, code, data)
        if (req != REQ) return
        if (code == RESULT_OK && data != null) {
            val svc = Intent(this, CaptureService::class.java)
                .putExtra(CaptureService.EXTRA_CODE, code).putExtra(CaptureService.EXTRA_DATA, data)
            startForegroundService(svc)
        } else {
            // A cancelled dialog or a null result both count as denied.
            Agent.durum.value = Agent.durum.value.copy(yakalama = "denied")
            Agent.rapor(mapOf("yakalama" to "izin_yok"))
        }
    }
}
