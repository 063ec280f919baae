/*
 * Robolectric tests that call FloroBeatApplication.onCreate directly, more than once on the same
 * application. They check the start-up state: the Innertube cookie, the restored AuthStore
 * session, and the image disk cache against a stored seen_version.
 */
package com.dorvavik.florobeat

import android.content.Context
import coil3.SingletonImageLoader
import com.dorvavik.florobeat.auth.AuthStore
import com.dorvavik.florobeat.data.innertube.Innertube
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Start-up: the saved session, and the one-time cache wipe after an update. */
@RunWith(RobolectricTestRunner::class)
class FloroBeatApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as FloroBeatApplication

    @Test
    fun startUpRestoresTheSavedSessionOrStaysSignedOut() {
        // A cookie left over from before must be cleared when no session is saved.
        Innertube.setCookie("SID=left-over")
        app.onCreate()
        assertNull(Innertube.cookie)

        val profile = AuthStore.Profile("brand", "Brand channel", pageId = "page-1", dataSyncId = "sync-1")
        // Saving through a fresh AuthStore and then running onCreate again checks that start-up
        // reads the stored session back into the shared authStore and into Innertube.
        AuthStore(app).save(AuthStore.Session("account-1", "SID=standin-sid-0001", listOf(profile), activeProfileId = "brand"))
        app.onCreate()
        assertEquals("account-1", FloroBeatApplication.authStore.activeAccountId)
        assertEquals("SID=standin-sid-0001", FloroBeatApplication.authStore.cookie.value)
        assertEquals("SID=standin-sid-0001", Innertube.cookie)
    }

    @Test
    fun aVersionBumpClearsTheImageCacheOnce() {
        val disk = SingletonImageLoader.get(app).diskCache!!
        fun cacheEntry() = disk.openEditor("art")!!.apply { disk.fileSystem.write(data) { writeUtf8("x") } }.commit()
        // A stored seen_version of 19 forces a wipe on the next start. The second onCreate must
        // keep the new entry, so the first one has to record the version it saw.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("seen_version", 19).commit()
        cacheEntry()
        app.onCreate()
        assertNull(disk.openSnapshot("art"))
        cacheEntry()
        app.onCreate()
        assertNotNull(disk.openSnapshot("art")?.also { it.close() })
    }
}
