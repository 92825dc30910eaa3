/*
 * Ortak is the base class for these Robolectric tests. Before each test it starts a new cloud
 * stub, points Agent at it and resets the shared state; after each test it stops the stub. Its
 * helpers open MainActivity, read every visible text, find a button by its label, sign in against
 * the stub, and poll a condition while advancing the main looper's fake clock.
 */
package com.velreria.tvagent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import bulut.Bulut
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Her deneme: yeni bir bulut taklidi, sıfır durum, ajan ona yönelik. */
abstract class Ortak {
    lateinit var bulut: Bulut

    @Before fun kur() {
        bulut = Bulut()
        Agent.sunucu = bulut.adres
        Agent.durum.value = Agent.Durum()
    }

    @After fun kaldir() = bulut.kapat()

    fun ac(i: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().get()

    /**
     * The walk is depth-first in child order, and buttons are included because Button extends
     * TextView.
     */
    private fun metinler(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * first throws NoSuchElementException when no Button shows that text.
     */
    fun dugme(a: Activity, yazi: Int) = ArrayList<View>().also {
        a.window.decorView.findViewsWithText(it, a.getString(yazi), View.FIND_VIEWS_WITH_TEXT)
    }.first { it is Button } as Button

    fun ekran(a: Activity) = metinler(a.window.decorView).joinToString("\n")

    /** Katman sayfasının yaptığı gibi: bulutta oturum açıp jetonları ajana verir. */
    fun girisYap(ver: (String, String) -> Unit = Agent::kimlikVer) {
        // The sign-in call is blocking and sends no token; the stub accepts it and issues a new
        // token pair.
        val o = OkHttpClient().newCall(Request.Builder().url(bulut.adres + "/api/giris")
            .post(ByteArray(0).toRequestBody()).build()).execute().use { JSONObject(it.body!!.string()) }
        ver(o.getString("access"), o.getString("refresh"))
    }

    /** Koşul tutana dek bekler; her turda sahte saati [adim] ms ilerletir. */
    fun bekle(adim: Long = 0, kosul: () -> Boolean) {
        // The 20-second deadline is in real time. Each round runs the looper tasks due within adim
        // fake milliseconds (only the tasks already due when adim is 0) and sleeps at least 50 ms.
        // For example, bekle(300) moves the fake clock about as fast as real time.
        val son = System.currentTimeMillis() + 20_000
        while (!kosul()) {
            check(System.currentTimeMillis() < son) { "zaman aşımı" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(adim))
            Thread.sleep(maxOf(50, adim))   // sahte saat gerçekten hızlı akmasın
        }
    }
}
