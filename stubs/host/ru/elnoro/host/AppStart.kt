// The app's start on this machine, where Robolectric is the app's host: it starts the stub server,
// points the app's server setting at it, launches the launcher activity that the manifest names,
// prints the texts that the screen shows and saves a screenshot to target/start-screen.png.
// Run it with the README's start command.
package ru.elnoro.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.elnoro.novokom.LogInActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val server = StubServer()
        LogInActivity.serverUrl = server.url
        println("[start] stub server at ${server.url}")

        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launchIntent.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(launcher, launchIntent).setup().get()
        val screen = activity.window.decorView

        println("[start] ${launcher.simpleName} shows:")
        printTexts(screen)

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot saved to target/start-screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("  ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
