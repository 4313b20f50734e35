/*
 * Checks the sign-in screen against the stub server. It is the launcher activity. A right password
 * stores the session and the encrypted credentials and opens MainActivity. A wrong one shows the
 * server's message and stays on the screen.
 */
package ru.elnoro.novokom

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogInTest : AppTest() {
    @Test
    fun launcherIsTheSignInScreen() {
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        assertEquals(LogInActivity::class.java.name, launchIntent.component!!.className)
    }

    @Test
    fun signInKeepsTheCredentialsEncryptedAndTheSessionAndOpensTheMainScreen() {
        val activity = signIn()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Пётр Иванов", LogInActivity.userFullName)
        // Read through the encrypted preferences the password comes back, but no raw value in the
        // file of the same name contains it.
        assertEquals("field-1", LogInActivity.spUserCredentials.getString("password", null))
        val credentialsFile = app.getSharedPreferences(app.getString(R.string.fk_user_credentials), Context.MODE_PRIVATE)
        assertFalse(credentialsFile.all.values.any { it.toString().contains("field-1") })
        val sessionId = app.getSharedPreferences(app.getString(R.string.fk_cookies), Context.MODE_PRIVATE)
            .getString("PHPSESSID", null)
        // The session id on disk matches the one in memory.
        assertEquals(LogInActivity.cookies.getString("PHPSESSID"), sessionId)
    }

    @Test
    fun wrongPasswordShowsTheRefusalAndStays() {
        val activity = signIn(password = "wrong")

        // The dialog shows the server's message text, passed on unchanged by
        // processServerResponseHeader.
        assertEquals("Неверный логин или пароль", latestMessage())
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(activity).nextStartedActivity == null)
    }
}
