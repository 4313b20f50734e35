/*
 * Signs the worker in and holds the session state that the other screens and services share. The
 * button copies the typed login and password into the companion. authenticateUser then posts them
 * through serverRequest. On status 0 the session id is committed, and the credentials are saved
 * encrypted before MainActivity opens. serverRequest is the one HTTP path for every server call:
 * it sends JSON with the PHPSESSID cookie and merges the answer's data into the caller's object.
 * openSharedPreferences must run before anything touches spCookies or spUserCredentials, which are
 * lateinit.
 */
package ru.elnoro.novokom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.elnoro.message.CustomMessage

import java.net.HttpURLConnection
import java.net.URL

class LogInActivity : AppCompatActivity() {
    /**
     * The head of a server answer: status 0 is success, -40 an unknown session. A server that
     * cannot be reached gives -1 with the reason as the message.
     */
    class ServerResponseHeader(val status: Int, val message: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)

        /**
         * Runs before any click, so the success callback and authenticateUser find both stores
         * initialised.
         */
        openSharedPreferences(this)

        findViewById<Button>(R.id.bLogIn).setOnClickListener {
            // The fields go into the companion at click time because authenticateUser reads
            // userLogin and userPassword from there, not from arguments.
            userLogin = findViewById<EditText>(R.id.etLogin).text.toString()
            userPassword = findViewById<EditText>(R.id.etPassword).text.toString()

            // lifecycleScope runs on the main thread and cancels with the activity. serverRequest
            // moves the network work to the IO dispatcher, so the callbacks come back on the main
            // thread.
            lifecycleScope.launch {
                authenticateUser(this@LogInActivity, {
                    // The credentials are saved only after a successful answer. edit without
                    // commit applies asynchronously, unlike the session id, which authenticateUser
                    // commits.
                    spUserCredentials.edit {
                        putString("login", userLogin)
                        putString("password", userPassword)
                    }
                    startActivity(Intent(this@LogInActivity, MainActivity::class.java))
                    // finish removes the sign-in screen from the back stack, so back from
                    // MainActivity does not return here.
                    finish()
                }, verbose = true)
            }
        }
    }

    companion object {
        /**
         * The current session as {"PHPSESSID": id}. serverRequest reads it and updates it in place
         * when it is passed in.
         */
        var cookies = JSONObject()
        var userLogin: String? = null
        var userPassword: String? = null
        var userFullName: String? = null
        /**
         * Both are set only by openSharedPreferences; reading either one earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var spCookies: SharedPreferences
        lateinit var spUserCredentials: SharedPreferences
        /**
         * Overrides the server_url setting, e.g. with a test server's address; null keeps the
         * setting.
         */
        var serverUrl: String? = null

        /**
         * Opens the stored session (spCookies) and the encrypted credentials (spUserCredentials).
         */
        fun openSharedPreferences(context: Context) {
            // The same resource string names the master key and the encrypted preferences file.
            val masterKey = MasterKey.Builder(context, context.getString(R.string.fk_user_credentials))
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            spCookies = context.getSharedPreferences(context.getString(R.string.fk_cookies), Context.MODE_PRIVATE)
            // Keys are encrypted with AES-SIV, which is deterministic, so lookups by key still
            // work. Values are encrypted with AES-GCM.
            spUserCredentials = EncryptedSharedPreferences.create(
                context,
                context.getString(R.string.fk_user_credentials),
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        /**
         * Only ConnectionResult.SUCCESS gives true. Missing, disabled or outdated Play services
         * all give false.
         */
        fun isGmsAvailable(context: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS

        fun setStatusBarColorFromAttr(context: Context, attr: Int) {
            val typedValue = TypedValue()
            // resolveRefs true follows references, so data holds the final color value. The cast
            // below requires context to be an Activity.
            context.theme.resolveAttribute(attr, typedValue, true)
            (context as Activity).window.statusBarColor = typedValue.data
        }

        /**
         * Posts the params as JSON to the server's request of the given name with the session
         * cookie. The answer's data is copied into response, and a new session id into cookies.
         */
        suspend fun serverRequest(context: Context, requestName: String, params: JSONObject,
            cookies: JSONObject, response: JSONObject): ServerResponseHeader =
            withContext(Dispatchers.IO) {
                try {
                    // The request name is appended to the base as is, so the base must end where a
                    // name can follow, e.g. with a slash.
                    val url = URL((serverUrl ?: context.getString(R.string.server_url)) + requestName)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Without a stored id no Cookie header is sent, as on a first sign-in.
                    if (cookies.has("PHPSESSID"))
                        connection.setRequestProperty("Cookie", "PHPSESSID=${cookies.getString("PHPSESSID")}")
                    // use closes the stream. toByteArray encodes in UTF-8, which matches the
                    // declared charset.
                    connection.outputStream.use { it.write(params.toString().toByteArray()) }
                    // Reading inputStream completes the exchange. An HTTP error status or an
                    // answer that is not JSON throws here and ends as status -1.
                    val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })

                    // Only the PHPSESSID value is kept: e.g. "PHPSESSID=abc123; path=/" stores
                    // abc123. Without the header the old id stays in cookies.
                    connection.getHeaderField("Set-Cookie")
                        ?.let { Regex("PHPSESSID=([^;]+)").find(it) }
                        ?.let { cookies.put("PHPSESSID", it.groupValues[1]) }
                    // Each data key is put into response, replacing any key of the same name. A
                    // missing data object leaves response unchanged.
                    answer.optJSONObject("data")?.let { data ->
                        data.keys().forEach { response.put(it, data.get(it)) }
                    }
                    // getInt throws when status is absent, and the catch below turns that into -1
                    // as well.
                    ServerResponseHeader(answer.getInt("status"), answer.optString("message"))
                } catch (exception: Exception) {
                    // Every exception, including a refused connection, becomes status -1 with its
                    // toString as the message.
                    ServerResponseHeader(-1, exception.toString())
                }
            }

        fun processServerResponseHeader(context: Context, serverResponseHeader: ServerResponseHeader,
            onSuccess: () -> Unit, onFailure: (() -> Unit)? = null, verbose: Boolean = false) {
            // Only 0 is success. Every other status, -1 and -40 included, takes the failure path.
            if (serverResponseHeader.status == 0) {
                onSuccess()
                return
            }

            // Without verbose a failure shows nothing, as when UploaderService signs in again in
            // the background.
            if (verbose)
                CustomMessage(context, android.R.drawable.ic_dialog_alert,
                    context.getString(ru.elnoro.message.R.string.mt_error),
                    serverResponseHeader.message).show()
            onFailure?.invoke()
        }

        /**
         * Signs in with userLogin and userPassword and keeps the new session before onSuccess runs.
         */
        suspend fun authenticateUser(context: Context, onSuccess: () -> Unit,
            verbose: Boolean = false) {
            // Receives the answer's data, from which full_name is read.
            val response = JSONObject()
            val serverResponseHeader = serverRequest(context, "log_in",
                JSONObject().put("login", userLogin).put("password", userPassword), cookies, response)

            if (serverResponseHeader.status == 0) {
                // optString gives an empty string when full_name is absent.
                userFullName = response.optString("full_name")
                // commit=true writes synchronously, so the session id is on disk before onSuccess
                // opens another screen.
                spCookies.edit(commit = true) { putString("PHPSESSID", cookies.getString("PHPSESSID")) }
            }
            processServerResponseHeader(context, serverResponseHeader, onSuccess, verbose = verbose)
        }

        /**
         * Takes cookies before params, while addUserLogEntries takes them the other way round.
         * Both discard the answer's data and return only the header.
         */
        suspend fun addUserLocations(context: Context, cookies: JSONObject, params: JSONObject) =
            serverRequest(context, "add_user_locations", params, cookies, JSONObject())

        suspend fun addUserLogEntries(context: Context, params: JSONObject, cookies: JSONObject) =
            serverRequest(context, "add_user_log_entries", params, cookies, JSONObject())
    }
}
