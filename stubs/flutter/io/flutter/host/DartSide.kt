// Stand-in for the Flutter app's Dart side, and the host that the README's start command runs.
// Under Robolectric it starts the app (its Application, then its launcher activity) and reads one
// line at a time: "<method> <JSON arguments>" is sent on the "flutter_video_player" channel and its
// reply printed; every call the native side makes to Dart is printed as an event. It also does
// Android's and Flutter's part where the app needs it: view, pip, background, foreground, wait,
// tap, back (see README).
package io.flutter.host

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Looper
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.startup.InitializationProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

class DartSide(private val out: (String) -> Unit = ::println) {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val pipDelivered = mutableMapOf<Activity, Boolean>()
    private val views = mutableMapOf<String, PlatformView>()
    private var eventsPrinted = 0
    lateinit var engine: FlutterEngine
        private set

    /** The activity on top: the last one started that is not finishing. */
    val foreground: Activity? get() = controllers.lastOrNull { !it.get().isFinishing }?.get()

    /** Every call the native side made to Dart, oldest first. */
    val events: List<MethodCall> get() = engine.dartExecutor.callsToDart

    /** Sets up the manifest's startup provider, as Android does, then starts the launcher activity. */
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        engine = (foreground as FlutterActivity).flutterEngine!!
    }

    /** Destroys every activity, as when the app's task ends. */
    fun stop() {
        controllers.reversed().forEach { it.close() }
        controllers.clear()
    }

    /** Sends one call to the native side and lets time pass until it is answered; returns the reply. */
    fun call(method: String, arguments: Any?): String {
        var reply: String? = null
        fun answer(text: String) {
            reply = text
            out("$method -> $text")
        }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode: $errorMessage")
            override fun notImplemented() = answer("not implemented")
        }
        engine.dartExecutor.callFromDart(CHANNEL, MethodCall(method, arguments), result)
        var waited = 0L
        while (reply == null && waited < REPLY_TIMEOUT_MS) {
            step()
            waited += STEP_MS
        }
        if (reply == null) out("$method -> no reply")
        idle(SETTLE_MS)
        return reply ?: "no reply"
    }

    /** Runs one input line. */
    fun run(line: String) {
        if (line.isBlank() || line.trimStart().startsWith("#")) return
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        when (words[0]) {
            "view" -> showView(rest)
            "pip" -> setPip(rest == "on")
            "background" -> foregroundController()?.pause()?.stop().also { idle(LIFECYCLE_MS) }
            "foreground" -> foregroundController()?.start()?.resume().also { idle(LIFECYCLE_MS) }
            "wait" -> idle(rest.toLong(), realTime = true)
            "tap" -> tap(rest.substringBefore(' '), rest.substringAfter(' '))
            "back" -> foreground?.onBackPressed().also { idle(SETTLE_MS) }
            else -> call(words[0], if (rest.isBlank()) null else plain(JSONObject(rest)))
        }
    }

    /**
     * Lets [ms] of time pass on the main looper, doing the system's part after each step. The
     * players' threads and timers run on real time: with [realTime] as much of it passes too.
     */
    fun idle(ms: Long, realTime: Boolean = false) {
        repeat((ms / STEP_MS).toInt().coerceAtLeast(1)) { step(if (realTime) STEP_MS else 1L) }
    }

    private fun step(sleepMs: Long = 1L) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        Thread.sleep(sleepMs)
        while (true) launch(shadowOf(app).nextStartedActivity ?: break)
        controllers.filter { it.get().isFinishing }.forEach {
            it.close()
            controllers.remove(it)
            out("activity finished ${it.get().javaClass.simpleName}")
        }
        controllers.map { it.get() }.forEach { activity ->
            // Moving a task to the back dismisses its picture-in-picture window.
            if (shadowOf(activity).isTaskMovedToBack) {
                ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false)
                ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
            }
            val inPip = activity.isInPictureInPictureMode
            if ((pipDelivered[activity] ?: false) != inPip) {
                pipDelivered[activity] = inPip
                out("pip ${if (inPip) "on" else "off"} ${activity.javaClass.simpleName}")
                activity.onPictureInPictureModeChanged(inPip, activity.resources.configuration)
            }
        }
        while (eventsPrinted < events.size) {
            val event = events[eventsPrinted++]
            out("event ${event.method} ${event.arguments}")
        }
    }

    /** Starts the intent's activity; one that is running comes to the front instead when the intent asks. */
    private fun launch(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val running = controllers.firstOrNull { type.isInstance(it.get()) && !it.get().isFinishing }
        if (running != null && intent.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            controllers.remove(running)
            controllers += running
            out("activity to front ${type.simpleName}")
            return
        }
        controllers += Robolectric.buildActivity(type, intent).setup()
        out("activity started ${type.simpleName}")
    }

    private fun foregroundController() = controllers.lastOrNull { !it.get().isFinishing }

    private fun setPip(on: Boolean) {
        val activity = foreground ?: return
        if (on) {
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        } else {
            ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        }
        idle(SETTLE_MS)
    }

    /**
     * Shows the player's platform view in the Flutter activity, as Dart does, and prints it;
     * with no id, prints what the foreground activity shows.
     */
    private fun showView(playerId: String) {
        if (playerId.isBlank()) return foreground?.let { describe(it.findViewById(android.R.id.content)!!, 0).forEach(out) } ?: Unit
        val host = controllers.first { it.get() is FlutterActivity }.get()
        val platformView = engine.platformViewsController.registry
            .createView(PLAYER_VIEW_TYPE, host, mapOf("playerId" to playerId)) ?: return out("view: no factory")
        views[playerId] = platformView
        val view = platformView.getView() ?: return out("view $playerId: none")
        (view.parent as? ViewGroup)?.removeView(view)
        host.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        idle(SETTLE_MS)
        describe(view, 0).forEach(out)
    }

    /** Presses a player's button: in the foreground activity when that is not Flutter's, else in the player's view. */
    private fun tap(playerId: String, button: String) {
        val top = foreground
        val root = if (top != null && top !is FlutterActivity) top.window.decorView else views[playerId]?.getView()
        val target = if (button == "fullscreen") {
            root?.findViewById(app.resources.getIdentifier("exo_fullscreen", "id", app.packageName))
        } else {
            root?.let { find(it) { v -> v.contentDescription == button } }
        }
        if (target == null) return out("tap $button: no such button")
        target.performClick()
        out("tapped $button")
        idle(SETTLE_MS)
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
    }

    private fun describe(view: View, depth: Int): List<String> {
        val line = StringBuilder("  ".repeat(depth)).append(view.javaClass.simpleName)
        view.tag?.let { line.append(" tag=").append(it) }
        view.contentDescription?.let { line.append(" \"").append(it).append('"') }
        if (view.visibility != View.VISIBLE) line.append(" hidden")
        when (view) {
            is PlayerView -> view.player?.let { p ->
                line.append(" state=").append(STATES[p.playbackState]).append(" playing=").append(p.isPlaying)
                    .append(" position=").append(p.currentPosition).append(" volume=").append(p.volume)
                    .append(" uri=").append(p.currentMediaItem?.localConfiguration?.uri)
            }
            is ImageView -> line.append(" icon=").append(iconName(view)).append(" alpha=").append(view.alpha)
            is TextView -> line.append(" text=\"").append(view.text).append('"')
        }
        val children = if (view is ViewGroup && view !is PlayerView) {
            (0 until view.childCount).flatMap { describe(view.getChildAt(it), depth + 1) }
        } else {
            emptyList()
        }
        return listOf(line.toString()) + children
    }

    private fun iconName(view: ImageView): String? = runCatching {
        app.resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId)
    }.getOrNull()

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    companion object {
        const val CHANNEL = "flutter_video_player"
        const val PLAYER_VIEW_TYPE = "native_video_player"
        const val STEP_MS = 10L
        const val SETTLE_MS = 300L
        const val LIFECYCLE_MS = 1_000L
        const val REPLY_TIMEOUT_MS = 10_000L
        private val STATES = mapOf(
            Player.STATE_IDLE to "idle", Player.STATE_BUFFERING to "buffering",
            Player.STATE_READY to "ready", Player.STATE_ENDED to "ended"
        )

        /** The start: runs [Session] under Robolectric and exits with its outcome. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Session::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /** One run of the app on the input file named by the system property dart.input ("-": standard input). */
    @RunWith(RobolectricTestRunner::class)
    class Session {
        @Test
        fun run() {
            val input = System.getProperty("dart.input") ?: "-"
            val lines = if (input == "-") generateSequence(::readLine).toList() else File(input).readLines()
            val dart = DartSide()
            dart.start()
            lines.forEach {
                println("> $it")
                dart.run(it)
            }
            dart.stop()
        }
    }
}
