/*
 * Agent keeps one shared state flow for the app (capture status, overlay flag, whether the last
 * cloud call succeeded, last line) and posts JSON reports and subtitle lines to the cloud at
 * sunucu over OkHttp. It adds a bearer token when one is held. baglan has to come first with a
 * context: it loads the stored access token, and until then rapor sends no "tv" id and kimlikVer
 * stores nothing on disk. Each send runs asynchronously, and its outcome sets durum.bulut.
 */
package com.velreria.tvagent

import android.content.Context
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Üç bileşenin ortak ajanı: durum, bulut çağrıları, TV kimliği ve jetonlar.
 */
object Agent {

    data class Durum(
        val yakalama: String = "idle",
        val katman: Boolean = false,
        val bulut: Boolean = false,
        val son: String = "",
    )

    val durum = MutableStateFlow(Durum())

    // Bulutun adresi: tek ayar (denemeler yerel bulut taklidine çevirir)
    @Volatile var sunucu = "https://tv-agent.example"

    @Volatile private var access: String? = null
    private var uyg: Context? = null

    /**
     * The interceptor reads access on every request, so a token set by kimlikVer applies to calls
     * made after it without rebuilding the client.
     */
    val http: OkHttpClient = OkHttpClient.Builder().addInterceptor { z ->
        val a = access
        z.proceed(if (a == null) z.request() else
            z.request().newBuilder().header("Authorization", "Bearer $a").build())
    }.build()

    private fun tercih(c: Context) = c.getSharedPreferences("agent", Context.MODE_PRIVATE)

    @Synchronized fun baglan(ctx: Context) {
        val c = ctx.applicationContext ?: ctx
        // Repeated calls with the same application context return here, so they neither reload the
        // token nor send another connection report.
        if (uyg === c) return
        uyg = c
        access = tercih(c).getString("access", null)
        rapor(mapOf("baglanti" to "acik"))
    }

    fun rapor(m: Map<String, Any?>) {
        val o = JSONObject(m)
        uyg?.let { o.put("tv", kimlik(it)) }
        gonder("/api/rapor", o)
    }

    fun satir(metin: String) = gonder("/api/satir", JSONObject().put("metin", metin))

    private fun gonder(yol: String, o: JSONObject) {
        try {
            http.newCall(Request.Builder().url(sunucu + yol)
                .post(o.toString().toRequestBody("application/json".toMediaType())).build()
            ).enqueue(object : Callback {
                // A network failure, a thrown exception and any non-2xx answer (a 401, for
                // example) all set bulut to false.
                override fun onFailure(call: Call, e: IOException) { bulut(false) }
                override fun onResponse(call: Call, response: Response) {
                    response.use { bulut(it.isSuccessful) }
                }
            })
        } catch (_: Exception) { bulut(false) }
    }

    private fun bulut(b: Boolean) { durum.value = durum.value.copy(bulut = b) }

    /**
     * The id is made once and stored; apply() writes asynchronously, but the preferences object
     * returns the new value at once.
     */
    fun kimlik(ctx: Context): String {
        val t = tercih(ctx)
        return t.getString("kimlik", null)
            ?: UUID.randomUUID().toString().also { t.edit().putString("kimlik", it).apply() }
    }

    /**
     * The hash is masked to a non-negative value, written in base 36 and upper-cased, then padded
     * or cut to six characters; for example, a hash of 35 gives "Z" and then "00000Z".
     */
    fun destekKodu(id: String): String =
        Integer.toString(id.hashCode() and 0x7fffffff, 36).uppercase().padStart(6, '0').takeLast(6)

    fun kimlikVer(access: String, refresh: String) {
        this.access = access
        uyg?.let { tercih(it).edit().putString("access", access).putString("refresh", refresh).apply() }
        rapor(mapOf("kimlik" to "alindi"))
    }

    fun kimlikVar(): Boolean = access != null
}
