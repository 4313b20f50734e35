/*
 * Tests the tracking service under Robolectric. Each test signs in, readies the device, starts
 * TrackerService through a service controller, and waits with idleUntil for uploads or for
 * shutdown. It then checks what the server received and what is left in the preference files that
 * hold the location and log-entry logs. Tests that start the tracker stop it through
 * TrackerService.instance and wait until isRunning is false before they end.
 */
package ru.elnoro.novokom

import android.app.NotificationManager
import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackerServiceTest : AppTest() {
    /**
     * Opens the private preference file whose name is the string resource keyId. The location and
     * log-entry logs live in such files.
     */
    private fun log(keyId: Int) = app.getSharedPreferences(app.getString(keyId), Context.MODE_PRIVATE)

    /**
     * Builds and creates the service, then delivers one start command with flags 0 and start id 1.
     */
    private fun startTracker() = Robolectric.buildService(TrackerService::class.java).create().startCommand(0, 1)

    private fun stopTracker() {
        // The !! throws if no tracker instance exists, so this must follow a start.
        TrackerService.instance!!.stop()
        idleUntil { !TrackerService.isRunning() }
    }

    private fun assertUploadedAndCleared() {
        // The log-entry upload arriving does not prove that both local logs were emptied
        // afterwards. So the wait also requires both preference files to be empty.
        idleUntil {
            server.uploads.containsKey("Ivanov Petr add_user_log_entries") &&
                log(R.string.fk_user_locations_log).all.isEmpty() && log(R.string.fk_user_log_entries).all.isEmpty()
        }
        // Takes the first uploaded request's user_locations and reads its first entry, whatever
        // its key. Its latitude of 55.75 matches the value that
        // entriesStayStoredWhileTheServerIsDown finds kept locally.
        val locations = server.uploads.getValue("Ivanov Petr add_user_locations").getJSONObject(0)
            .getJSONObject("user_locations")
        assertEquals(55.75, locations.getJSONObject(locations.keys().next()).getDouble("latitude"), 0.0)
        val logEntries = server.uploads.getValue("Ivanov Petr add_user_log_entries").getJSONObject(0)
            .getJSONObject("user_log_entries")
        assertTrue(logEntries.getString(logEntries.keys().next()).endsWith("| Battery level: 80%"))
    }

    @Test
    fun firstRoundUploadsTheLocationAndALogEntryUnderANotificationThatOpensTheList() {
        signIn()
        readyDevice()

        startTracker()

        assertUploadedAndCleared()
        // single() fails unless exactly one notification is posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        stopTracker()
    }

    @Test
    fun entriesStayStoredWhileTheServerIsDown() {
        signIn()
        readyDevice()
        // With the server stopped before the first round, no upload can succeed.
        server.stop()

        startTracker()
        stopTracker()

        // The kept location starts with the login, three separators, then latitude and longitude
        // joined by a semicolon.
        assertTrue(log(R.string.fk_user_locations_log).all.values.first().toString().startsWith("Ivanov Petr|||55.75;37.61"))
        assertTrue(log(R.string.fk_user_log_entries).all.isNotEmpty())
    }

    @Test
    fun expiredSessionSignsInAgainAndTheRetryUploads() {
        signIn()
        readyDevice()
        // Replaces the session cookie with an id the server never issued. The round must sign in
        // again before its retried uploads arrive.
        LogInActivity.cookies.put("PHPSESSID", "expired")

        startTracker()

        assertUploadedAndCleared()
        stopTracker()
    }

    @Test
    fun restartRestoresTheSignInFromStorageAndStopsWithoutASessionOrPermission() {
        signIn()
        val sessionId = LogInActivity.cookies.getString("PHPSESSID")
        readyDevice()
        // Wiping the in-memory sign-in forces onCreate to read the login, password and cookies
        // back from storage.
        LogInActivity.userLogin = null
        LogInActivity.userPassword = null
        LogInActivity.cookies = JSONObject()

        Robolectric.buildService(TrackerService::class.java).create()
        assertEquals("Ivanov Petr", LogInActivity.userLogin)
        assertEquals("field-1", LogInActivity.userPassword)
        assertEquals(sessionId, LogInActivity.cookies.getString("PHPSESSID"))
        assertTrue(TrackerService.isRunning())

        TrackerService.instance = null
        // Without location permission, the start command makes the new service stop itself.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The start command queued behind onCreate still arrives.
        assertTrue(shadowOf(Robolectric.buildService(TrackerService::class.java).create().startCommand(0, 1).get())
            .isStoppedBySelf)

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // With the stored cookies cleared and the in-memory copy wiped, no session is left
        // anywhere. So creating the service alone stops it, and no instance is kept.
        log(R.string.fk_cookies).edit(commit = true) { clear() }
        LogInActivity.userLogin = null
        LogInActivity.cookies = JSONObject()
        assertTrue(shadowOf(Robolectric.buildService(TrackerService::class.java).create().get()).isStoppedBySelf)
        assertNull(TrackerService.instance)
    }
}
