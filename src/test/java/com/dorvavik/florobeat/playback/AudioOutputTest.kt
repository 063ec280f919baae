/*
 * Checks three audio output behaviours of the playback stack under Robolectric. The skip-silence
 * setting must reach both the service's main and spare players. AudioOutputPolicy must choose a
 * USB device only when one is preferred and present. Smart fade must move to the next track while
 * the first is still ending. restoreSettings uninstalls the PlaybackHost service and turns both
 * settings off after each test.
 */
package com.dorvavik.florobeat.playback

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.dorvavik.florobeat.PlaybackHost
import com.dorvavik.florobeat.waitUntil
import com.dorvavik.florobeat.data.model.Song
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioOutputTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreSettings() {
        PlaybackHost.uninstall()
        AppSettings.setSkipSilence(false)
        AppSettings.setSmartFadeEnabled(false)
    }

    @Test
    fun skipSilenceReachesBothPlayers() {
        val service = PlaybackHost.install(app)
        AppSettings.setSkipSilence(true)
        // Idling the main looper runs the posted work that applies the setting to the players, so
        // the assertions see it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.player!!.skipSilenceEnabled)
        assertTrue(service.spare!!.skipSilenceEnabled)
    }

    @Test
    fun usbDacChosenWhenPreferred() {
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val dac = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        shadowOf(audioManager).setOutputDevices(listOf(speaker, dac))
        // With a speaker and a USB device present and the preference on, the USB device is chosen.
        // With the preference off the result is null, and with only the speaker present it is null
        // even when preferred.
        assertEquals(AudioDeviceInfo.TYPE_USB_DEVICE, AudioOutputPolicy.preferredOutput(audioManager, true)?.type)
        assertNull(AudioOutputPolicy.preferredOutput(audioManager, false))
        shadowOf(audioManager).setOutputDevices(listOf(speaker))
        assertNull(AudioOutputPolicy.preferredOutput(audioManager, true))
    }

    @Test
    fun smartFadeStartsTheNextTrackBeforeTheEnd() {
        StandInServer.start()
        AppSettings.init(app)
        AppSettings.setSmartFadeEnabled(true)
        PlaybackHost.install(app)
        val controller = PlaybackHost.connect(app)
        val songs = listOf(Song("mvTideLine1", "Tide Line", "Stand-in"), Song("mvSaltRoad2", "Salt Road", "Stand-in"))
        controller.setMediaItems(songs.map { it.toMediaItem() })
        controller.prepare()
        controller.play()
        waitUntil { controller.currentMediaItem?.mediaId == "mvSaltRoad2" }
        // Handed over after the overlap: the second track has been playing for seconds already.
        assertTrue(controller.currentPosition > 2_000)
        // The controller is released and the looper idled so the disconnect runs before @After
        // uninstalls the service.
        controller.release()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
