// Stand-in for ML Kit's InputImage (Google's repository is not reachable here): only what CaptureService calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
