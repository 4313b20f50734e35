/*
 * Base of the Robolectric tests. Before each test it installs the keystore stub, starts a fresh
 * StubServer and points LogInActivity at it. It also resets companion fields that would otherwise
 * carry over between tests. The helpers drive the screens as a worker would. They wait on the main
 * looper, because server calls run on IO threads and their results come back through the main
 * thread.
 */
package ru.elnoro.novokom

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import ru.elnoro.host.AndroidKeyStoreStub
import ru.elnoro.host.StubServer

/**
 * Runs each test against its own stub server, from a state with nobody signed in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Runs before any sign-in, because openSharedPreferences builds a MasterKey.
        AndroidKeyStoreStub.install()
        server = StubServer()
        LogInActivity.serverUrl = server.url
        // Companion fields keep their values across tests in one JVM, so each test starts with no
        // session and no login.
        LogInActivity.cookies = JSONObject()
        LogInActivity.userLogin = null
        // No test starts with work reported as running.
        TrackerService.instance = null
    }

    @After
    fun stopServer() = server.stop()

    /**
     * A device with location hardware and a known fix, battery and memory figures, and the
     * location permission and setting as given.
     */
    fun readyDevice(permissionGranted: Boolean = true, locationEnabled: Boolean = true) {
        // Sets a fix at 55.75, 37.61, an 80% battery and 1 GB free of 4 GB memory. The location
        // permission and the location setting follow the arguments.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        if (permissionGranted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(locationEnabled)
        shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.FUSED_PROVIDER,
            Location(LocationManager.FUSED_PROVIDER).apply { latitude = 55.75; longitude = 37.61 })
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000; availMem = 1_000_000_000 })
    }

    /**
     * Runs every task queued on the main looper, including coroutine resumptions posted there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 10 s and idles the main looper between checks so that IO results can be
     * delivered. After the deadline, check throws IllegalStateException with "timed out".
     */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            // The short sleep lets the IO threads progress between idles.
            Thread.sleep(5)
        }
    }

    fun signIn(login: String = "Ivanov Petr", password: String = "field-1"): LogInActivity {
        val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLogin).setText(login)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.bLogIn).performClick()
        // Either outcome ends the wait: finishing after success, or a dialog after a refusal.
        idleUntil { activity.isFinishing || ShadowAlertDialog.getLatestAlertDialog() != null }
        return activity
    }

    /**
     * Signs in and opens the main screen, waiting until the TODO list and the version check have
     * come.
     */
    fun openTodos(login: String = "Ivanov Petr", password: String = "field-1",
        intent: Intent? = null): ActivityController<MainActivity> {
        signIn(login, password)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The list request and the version check are separate calls, so both must be done before
        // the test goes on.
        idleUntil { todos().binding.rlWaitingForResponseWrapper.visibility == View.GONE && todos().newVersionChecked }
        // One more loop lays the list out.
        idle()
        return controller
    }

    fun todos() = MainActivity.todosFragment!!

    fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun latestMessage() = shadowOf(latestDialog()).message.toString()

    /**
     * Clicks the latest dialog's positive button, then idles so its handler's posted work runs.
     */
    fun clickPositiveButton() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
