// Stand-in for the device's camera. CameraX itself starts under Robolectric (the screen's own
// code runs), but binding finds no camera: Robolectric's CameraManager cameras lack the stream
// configuration CameraX needs, and deliver no frames. This Robolectric shadow of CameraX's
// ImageCapture.takePicture plays the camera: it "shoots" a plain 1600x1200 JPEG into the app's
// cache and hands its file Uri to the app's own callback, as CameraX does once a picture is
// saved. Registered for every run in src/test/resources/robolectric.properties.
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageCapture::class)
class CameraStandIn {
    @Implementation
    fun takePicture(
        outputFileOptions: ImageCapture.OutputFileOptions,
        executor: Executor,
        callback: ImageCapture.OnImageSavedCallback
    ) {
        val cacheDir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val picture = File(cacheDir, "camera_${System.nanoTime()}.jpg")
        picture.outputStream().use {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(Color.rgb(90, 110, 130)) }
                .compress(Bitmap.CompressFormat.JPEG, 92, it)
        }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(picture))) }
    }
}
