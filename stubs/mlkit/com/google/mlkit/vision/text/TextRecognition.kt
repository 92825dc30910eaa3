// Stand-in for ML Kit text recognition (Google's repository is not reachable here): only the
// members CaptureService calls. The bitmap's pixels go to Debian's tesseract, which does the reading.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> = Task { oku(image.bitmap) }
    fun close() {}
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String)
}

/** Arka planda biten iş; dinleyiciler sonuçla çağrılır (sonradan eklenen de). */
class Task<T>(iş: () -> T) {
    private var sonuc: Result<T>? = null
    private val dinleyiciler = mutableListOf<(Result<T>) -> Unit>()

    init { Thread { bitir(runCatching(iş)) }.start() }

    /**
     * Listeners run on the reading thread, or on the caller's thread if the result is already
     * there, whereas Play services tasks deliver them on the main thread.
     */
    @Synchronized private fun bitir(r: Result<T>) { sonuc = r; dinleyiciler.forEach { it(r) } }

    @Synchronized private fun dinle(l: (Result<T>) -> Unit) = apply { sonuc?.let(l) ?: dinleyiciler.add(l) }

    fun addOnSuccessListener(l: (T) -> Unit) = dinle { it.onSuccess(l) }

    fun addOnFailureListener(l: (Exception) -> Unit) =
        dinle { r -> r.exceptionOrNull()?.let { l(it as? Exception ?: Exception(it)) } }
}

private fun oku(b: Bitmap): Text {
    val w = b.width; val h = b.height
    val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
    val f = File.createTempFile("ocr", ".pgm")
    try {
        f.outputStream().buffered().use { o ->   // gri PGM: tesseract doğrudan okur
            o.write("P5 $w $h 255\n".toByteArray())
            for (p in px) o.write(((p shr 16 and 255) * 3 + (p shr 8 and 255) * 6 + (p and 255)) / 10)
        }
        val t = ProcessBuilder("tesseract", f.path, "stdout")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val cikti = t.inputStream.bufferedReader().readText()
        if (t.waitFor() != 0) throw IOException("tesseract: ${t.exitValue()}")
        return Text(cikti.split(Regex("\n\\s*\n")).map { blok ->
            Text.TextBlock(blok.lines().filter { it.isNotBlank() }.map { Text.Line(it.trim()) })
        }.filter { it.lines.isNotEmpty() })
    } finally { f.delete() }
}
