package com.dorvavik.florobeat

import android.app.Application
import android.graphics.Bitmap
import android.content.ComponentName
import android.content.Intent
import java.time.Duration
import androidx.media3.session.SessionToken
import androidx.media3.session.MediaController
import android.os.Looper
import android.media.MediaFormat
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSessionService
import com.dorvavik.florobeat.playback.PlaybackService
import com.dorvavik.florobeat.standin.StandInServer
import org.junit.rules.ExternalResource
import java.nio.ByteBuffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * What a device gives the player and Robolectric does not: a bound PlaybackService for the
 * MediaController, and audio decoders. The launcher and the playback tests call [install] first.
 */
object PlaybackHost {
    /** Decoders by MIME type, with the PCM frames one compressed packet decodes to. */
    private val DECODERS = mapOf("audio/opus" to 960, "audio/mp4a-latm" to 1024, "audio/mpeg" to 1152, "audio/flac" to 4608)

    // Media3 keeps session ids in a static registry that outlives each test's application, so a
    // test that installs the service destroys it with [uninstall] before the next one starts.
    private var created: ServiceController<PlaybackService>? = null
    val service: PlaybackService? get() = created?.get()

    fun uninstall() {
        created?.destroy()
        created = null
    }

    /** A controller of the installed service, once it has connected. */
    fun connect(app: Application): MediaController {
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitUntil { future.isDone }
        return future.get()
    }

    fun install(app: Application): PlaybackService {
        installDecoders()
        // Robolectric does not bind services by itself: create the real service and hand out its binder.
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { created = it }.get()
        val component = ComponentName(app, PlaybackService::class.java)
        for (action in listOf(MediaLibraryService.SERVICE_INTERFACE, MediaSessionService.SERVICE_INTERFACE)) {
            val intent = Intent(action).setClassName(app.packageName, PlaybackService::class.java.name)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        }
        return service
    }

    /** A rule that starts the stand-in server and installs the host before the activity starts. */
    fun rule() = object : ExternalResource() {
        override fun before() {
            // Native graphics looks up its JNI classes on first use, which fails on a worker thread
            // (an image decode or a screenshot); the main thread uses it first.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
            println("== stand-in server: ${StandInServer.start()} ==")
            install(RuntimeEnvironment.getApplication())
        }

        override fun after() = uninstall()
    }

    /**
     * Stand-in decoders: each packet becomes one frame of stereo 16-bit silence, so the player's
     * clock advances as it would while decoding real audio.
     */
    private fun installDecoders() {
        ShadowMediaCodecList.reset()
        for ((mime, frames) in DECODERS) {
            val name = "host.decoder.${mime.substringAfter('/')}"
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder()
                    .setName(name)
                    .setIsEncoder(false)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build())
                    .build(),
            )
            val pcmBytes = frames * 2 * 2
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, pcmBytes) { input, output ->
                input.position(input.limit())
                output.put(ByteArray(minOf(pcmBytes, output.remaining())))
            })
        }
    }
}

/** Runs the main looper (and with it the clock) until [done], for at most [seconds] of real time. */
fun waitUntil(seconds: Long = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
}
