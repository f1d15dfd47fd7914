// Stand-in for the Android host that starts the app: Robolectric launches the manifest's launcher
// activity under the manifest's Application, with the dispatch stand-in up, and the screen shown
// is saved as target/start.png. Run: mvn -B test -Dtest=StartApp
package dispatch.host

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import dispatch.stub.DispatchServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        DispatchServer(File("stubs/server/data.json")).start()
        val app = RuntimeEnvironment.getApplication()
        // The host creates the manifest's providers at process start (FileProvider, ProcessLifecycleOwner).
        @Suppress("UNCHECKED_CAST")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.simpleName} started ${cls.simpleName}; screen saved to ${out.absolutePath}")
    }
}
