package ru.elnoro.novokom

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.content.edit
import androidx.fragment.app.Fragment

import org.json.JSONObject

import ru.elnoro.message.CustomMessage
import ru.elnoro.novokom.LogInActivity.Companion.cookies
import ru.elnoro.novokom.LogInActivity.Companion.serverRequest
import ru.elnoro.novokom.LogInActivity.Companion.spCookies
import ru.elnoro.novokom.LogInActivity.Companion.spUserCredentials
import ru.elnoro.novokom.LogInActivity.ServerResponseHeader
import ru.elnoro.permissions.Permissions

fun hideKeyboard(fragment: Fragment) {
    // Without a view there is no window token to hide the keyboard from, e.g. after onDestroyView.
    val view = fragment.view ?: return
    val inputMethodManager = fragment.requireContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

suspend fun getUserTodosRequest(fragment: TodosFragment, params: JSONObject, cookies: JSONObject,
    response: JSONObject): ServerResponseHeader =
    serverRequest(fragment.requireContext(), "get_user_todos", params, cookies, response)

/**
 * Runs after the request has filled response. getJSONArray throws if user_todos is absent.
 */
fun onResumeUserTodosSuccess(fragment: TodosFragment, response: JSONObject): () -> Unit = {
    fragment.displayTodoItems(response.getJSONArray("user_todos"))
}

/**
 * Only hides the waiting overlay, so the screen can be used again after a failed request.
 */
fun onResumeUserTodosFailure(fragment: TodosFragment): () -> Unit = {
    fragment.binding.rlWaitingForResponseWrapper.visibility = View.GONE
}

/**
 * The empty params still post "{}" as the body. The answer's app_version lands in response for
 * onResumeAppVersionCallback.
 */
suspend fun getAppVersionRequest(fragment: TodosFragment, cookies: JSONObject,
    response: JSONObject): ServerResponseHeader =
    serverRequest(fragment.requireContext(), "get_app_version", JSONObject(), cookies, response)

/**
 * Tells the worker when the server's app version is newer than this app's versionName, comparing
 * the dot-separated numbers in turn: "1.10.0" is newer than "1.7.2".
 */
fun onResumeAppVersionCallback(response: JSONObject, fragment: TodosFragment): () -> Unit = {
    fragment.newVersionChecked = true
    val context = fragment.requireContext()
    val serverVersion = response.getString("app_version")
    val serverNumbers = serverVersion.split('.').map { it.toInt() }
    val appNumbers = context.packageManager.getPackageInfo(context.packageName, 0)
        .versionName!!.split('.').map { it.toInt() }
    val difference = serverNumbers.zip(appNumbers).firstOrNull { it.first != it.second }

    if (difference?.let { it.first > it.second } ?: (serverNumbers.size > appNumbers.size))
        CustomMessage(context, android.R.drawable.ic_dialog_info,
            context.getString(ru.elnoro.message.R.string.mt_notice),
            context.getString(ru.elnoro.message.R.string.msg_new_version_available, serverVersion))
            .show()
}

/**
 * Unlike the other requests it takes no cookies argument and always uses LogInActivity's cookies,
 * so the session it ends is the current one.
 */
suspend fun logOutRequest(fragment: TodosFragment, response: JSONObject): ServerResponseHeader =
    serverRequest(fragment.requireContext(), "log_out", JSONObject(), cookies, response)

/**
 * Forgets the session and the credentials, then returns to the sign-in screen.
 */
fun onOptionsItemSelectedLogOutCallback(fragment: TodosFragment, response: JSONObject): () -> Unit = {
    val activity = fragment.requireActivity()

    cookies.remove("PHPSESSID")
    spCookies.edit { clear() }
    spUserCredentials.edit { clear() }
    LogInActivity.userLogin = null
    LogInActivity.userPassword = null
    LogInActivity.userFullName = null

    activity.startActivity(Intent(activity, LogInActivity::class.java))
    activity.finish()
}

/**
 * Asks for the permissions that PermissionsNeededMessage named; the result reaches
 * TodosFragment.permissionsRequestResult.
 */
fun bStartWorkClickCallback(fragment: TodosFragment): (Array<Int>) -> Unit = { codes ->
    fragment.requestedPermissions = codes
    fragment.permissionsRequestResult.launch(
        Permissions(fragment.requireContext(), codes).androidNames())
}

/**
 * The granted codes are ignored: the grant alone lets work start.
 */
fun permissionsGrantedCallback(fragment: TodosFragment): (Array<Int>) -> Unit = {
    fragment.startWork()
}

/**
 * The handler object itself serves as the callback, so DeniedPermissionsHandler must be a function
 * from Array<Int> to Unit.
 */
fun permissionsDeniedCallback(fragment: TodosFragment): (Array<Int>) -> Unit =
    DeniedPermissionsHandler(fragment)
