package com.dorvavik.florobeat

import com.dorvavik.florobeat.standin.StandInServer

/**
 * The application Robolectric starts in the tests and the launcher (it picks a Test-prefixed
 * subclass by name): the stand-in server runs before the app does, as outside services do for a
 * device, so the settings that default to a service's address or keys read the stand-in's.
 */
class TestFloroBeatApplication : FloroBeatApplication() {
    override fun onCreate() {
        StandInServer.start()
        super.onCreate()
    }
}
