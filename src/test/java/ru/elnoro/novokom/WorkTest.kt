package ru.elnoro.novokom

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ru.elnoro.message.R.string.msg_permissions_denied
import ru.elnoro.message.R.string.msg_permissions_needed
import ru.elnoro.message.R.string.msg_really_want_to_start_work
import ru.elnoro.message.R.string.pn_location

class WorkTest : AppTest() {
    /**
     * While working, the duration label and stop button are visible and the start button is gone.
     * When idle, it is the reverse.
     */
    private fun assertWorking(working: Boolean) {
        assertEquals(if (working) View.VISIBLE else View.GONE, todos().binding.tvWorkDuration.visibility)
        assertEquals(if (working) View.GONE else View.VISIBLE, todos().binding.bStartWork.visibility)
        assertEquals(if (working) View.VISIBLE else View.GONE, todos().binding.bStopWork.visibility)
    }

    private fun assertTrackerStarted() {
        // Consumes the queued service start and checks that it targets the tracker. The label wait
        // that follows shows the screen noticed the tracker.
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        idleUntil { todos().binding.tvWorkDuration.text == app.getString(R.string.tv_working) }
        assertWorking(true)
    }

    @Test
    fun confirmedStartWithPermissionAndLocationStartsTheTracker() {
        readyDevice()
        openTodos()

        todos().binding.bStartWork.performClick()
        // The start is only confirmed through this dialog. No service starts before the positive
        // button is pressed.
        assertEquals(app.getString(msg_really_want_to_start_work), latestMessage())
        clickPositiveButton()

        assertTrackerStarted()
    }

    @Test
    fun missingPermissionIsExplainedAndRequestedAndADenialIsShown() {
        readyDevice(permissionGranted = false)
        val activity = openTodos().get()
        // Runs one whole attempt: click start, confirm, read the explanation naming the location
        // permission, confirm again, check that only fine location was requested. It then feeds
        // the given answer back with the request's own code, as the system would.
        val answerRequest = { grant: Int ->
            todos().binding.bStartWork.performClick()
            clickPositiveButton()
            assertEquals(app.getString(msg_permissions_needed, app.getString(pn_location)), latestMessage())
            clickPositiveButton()
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
        }

        answerRequest(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(msg_permissions_denied, app.getString(pn_location)), latestMessage())
        assertWorking(false)

        // A second attempt after a denial asks again, and granting it starts the tracker.
        answerRequest(PackageManager.PERMISSION_GRANTED)
        assertTrackerStarted()
    }

    @Test
    fun locationOffOffersTheLocationSettings() {
        readyDevice(locationEnabled = false)
        val activity = openTodos().get()

        todos().binding.bStartWork.performClick()
        clickPositiveButton()
        assertEquals(app.getString(ru.elnoro.message.R.string.msg_location_disabled), latestMessage())
        clickPositiveButton()

        // With location switched off, confirming the notice opens the system location settings,
        // and work stays stopped.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertWorking(false)
    }

    @Test
    fun deviceWithoutLocationHardwareGetsACriticalNotice() {
        readyDevice()
        // Hardware is removed after readyDevice, so the click yields the notice at once, with no
        // confirmation dialog asserted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, false)
        openTodos()

        todos().binding.bStartWork.performClick()

        assertEquals(app.getString(ru.elnoro.message.R.string.msg_location_not_found), latestMessage())
    }

    @Test
    fun runningWorkIsShownAndAConfirmedStopEndsIt() {
        readyDevice()
        signIn()
        // The tracker starts before any screen exists. The screen opened afterwards must detect on
        // its own that work is running.
        val service = Robolectric.buildService(TrackerService::class.java).create().startCommand(0, 1).get()
        idleUntil { server.uploads.containsKey("Ivanov Petr add_user_log_entries") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { todos().binding.tvWorkDuration.text == app.getString(R.string.tv_working) }
        assertWorking(true)

        todos().binding.bStopWork.performClick()
        clickPositiveButton()

        idleUntil { !TrackerService.isRunning() }
        assertWorking(false)
        assertEquals(true, shadowOf(service).isStoppedBySelf)
        // Stopping must also release the wake lock that was taken most recently.
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld)
        // Two log-entry uploads: the one awaited above plus a second that arrived by the time the
        // tracker stopped.
        assertEquals(2, server.uploads.getValue("Ivanov Petr add_user_log_entries").length())
    }
}
