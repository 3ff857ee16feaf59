/*
 * THE START RUN: Robolectric as the app's host. It plays the device's part (GatekeeperDevice, the
 * tun shadow, VPN permission granted), opens MainActivity, prints the text on the screen and saves
 * a PNG of it to target/gatekeeper-screen.png. Run by the README's start command.
 */
package com.telrevel.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.telrevel.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class], qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GatekeeperStart {
    @Test
    fun start() {
        GatekeeperDevice.setUp(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(screenText(activity.window.decorView))
        val saved = saveScreen(activity.window.decorView, File("target/gatekeeper-screen.png"))
        println("Screen saved to ${saved.absolutePath}")
    }

    companion object {
        /** The text a user sees, top to bottom, with the state of each control. */
        fun screenText(view: View): String = buildString {
            fun walk(node: View) {
                when {
                    node.visibility != View.VISIBLE -> return
                    node is CompoundButton -> appendLine("${if (node.isChecked) "(x)" else "( )"} ${node.text}${if (node.isEnabled) "" else " [locked]"}")
                    node is EditText -> appendLine("[${node.text.ifEmpty { node.hint ?: "" }}]${if (node.isEnabled) "" else " [locked]"}")
                    node is android.widget.Button -> appendLine("<${node.text}>${if (node.isEnabled) "" else " [locked]"}")
                    node is TextView -> if (node.text.isNotEmpty()) appendLine(node.text)
                    node is ViewGroup -> (0 until node.childCount).forEach { walk(node.getChildAt(it)) }
                }
            }
            walk(view)
        }.trimEnd()

        /** Draws the whole scrolling column, not only the part a phone shows at once. */
        fun saveScreen(decor: View, file: File): File {
            fun find(node: View): ScrollView? = node as? ScrollView
                ?: (node as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            val content = checkNotNull(find(decor)).getChildAt(0)
            val width = decor.width.takeIf { it > 0 } ?: 1080
            content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val height = content.measuredHeight.coerceIn(1, 16_000)
            content.layout(0, 0, width, height)
            content.jumpDrawablesToCurrentState()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply { drawColor(Color.WHITE) }.also { content.draw(it) }
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }
    }
}
