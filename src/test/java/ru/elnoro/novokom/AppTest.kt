package ru.elnoro.novokom

import android.app.AlertDialog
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
        AndroidKeyStoreStub.install()
        server = StubServer()
        LogInActivity.serverUrl = server.url
        LogInActivity.cookies = JSONObject()
        LogInActivity.userLogin = null
        TrackerService.instance = null
    }

    @After
    fun stopServer() = server.stop()

    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun signIn(login: String = "Ivanov Petr", password: String = "field-1"): LogInActivity {
        val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLogin).setText(login)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.bLogIn).performClick()
        idleUntil { activity.isFinishing || ShadowAlertDialog.getLatestAlertDialog() != null }
        return activity
    }

    /**
     * Signs in and opens the main screen, waiting until the TODO list has come.
     */
    fun openTodos(login: String = "Ivanov Petr", password: String = "field-1",
        intent: Intent? = null): ActivityController<MainActivity> {
        signIn(login, password)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { todos().binding.rlWaitingForResponseWrapper.visibility == View.GONE }
        return controller
    }

    fun todos() = MainActivity.todosFragment!!

    fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun latestMessage() = shadowOf(latestDialog()).message.toString()

    fun clickDialogButton(which: Int = AlertDialog.BUTTON_POSITIVE) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
