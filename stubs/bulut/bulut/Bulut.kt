// Stand-in for the app's cloud (its sign-in, reports, lines and status), a small JDK HTTP server
// on 127.0.0.1. POST /api/giris issues a fresh token pair; /api/rapor and /api/satir need an issued
// access token (else 401) and keep what they get; GET /api/status answers the last line, plus
// frame_region when one is set. CORS is open so that the overlay page can call it from a browser.
package bulut

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Bulut {
    private val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val jetonlar = java.util.Collections.synchronizedSet(HashSet<String>())
    val raporlar = CopyOnWriteArrayList<JSONObject>()
    val satirlar = CopyOnWriteArrayList<String>()
    @Volatile var bolge: JSONObject? = null
    val adres get() = "http://127.0.0.1:${sunucu.address.port}"

    init {
        sunucu.createContext("/api/") { t ->
            val govde = t.requestBody.readBytes().toString(Charsets.UTF_8)
            val yetkili = t.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in jetonlar
            val (kod, cevap) = when ("${t.requestMethod} ${t.requestURI.path}") {
                "POST /api/giris" -> 200 to JSONObject()
                    .put("access", UUID.randomUUID().toString().also { jetonlar += it })
                    .put("refresh", UUID.randomUUID().toString())
                "POST /api/rapor" -> if (yetkili) 200 to JSONObject().also { raporlar += JSONObject(govde) } else 401 to null
                "POST /api/satir" -> if (yetkili) 200 to JSONObject().also {
                    satirlar += JSONObject(govde).getString("metin") } else 401 to null
                "GET /api/status" -> 200 to JSONObject().put("satir", satirlar.lastOrNull() ?: "")
                    .put("frame_region", bolge)
                else -> 404 to null
            }
            val b = (cevap ?: JSONObject().put("hata", kod)).toString().toByteArray()
            t.responseHeaders.add("Access-Control-Allow-Origin", "*")
            t.responseHeaders.add("Content-Type", "application/json")
            t.sendResponseHeaders(kod, b.size.toLong())
            t.responseBody.use { it.write(b) }
        }
        sunucu.start()
    }

    fun kapat() = sunucu.stop(0)
}
