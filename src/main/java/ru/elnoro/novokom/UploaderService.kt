package ru.elnoro.novokom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.elnoro.adapters.TodoContentsAdapter.TodoContentItem
import ru.elnoro.novokom.LogInActivity.Companion.authenticateUser
import ru.elnoro.novokom.LogInActivity.Companion.cookies
import ru.elnoro.novokom.LogInActivity.Companion.serverRequest
import ru.elnoro.novokom.LogInActivity.Companion.userLogin

/**
 * Uploads the queued TODO content items (TCIs) in order. An item that the server accepted leaves
 * the queue and the queued TCI log; one that it refused stays in the log. The service stops when
 * it has gone through the queue.
 */
class UploaderService : Service() {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope's other jobs.
     */
    private val uploaderJobScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent): IBinder? { return null }

    override fun onCreate() {
        super.onCreate()
        // isRunning reports a live service through this field; onDestroy clears it.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationChannelId = getString(R.string.us_notification_channel_id)
        // A channel with an existing id is kept as it is, so this can run on every start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(notificationChannelId, getString(R.string.us_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW))
        // Shows the ongoing notification and keeps the service in the foreground while it uploads.
        startForeground(UPLOADER_SERVICE_ID, NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_tracker_service)
            .setContentTitle(getString(R.string.us_notification_title))
            .build())

        uploaderJobScope.launch {
            // toList takes a snapshot, so removals during the loop do not disturb it. Items added
            // meanwhile wait for a later start.
            for (item in tciQueue.toList()) {
                var serverResponseHeader = addTodoContentItem(item)

                // -40 means the server no longer knows the session. authenticateUser signs in
                // again silently with the stored login and password, which updates cookies, and
                // the item is sent once more. A second failure is not retried.
                if (serverResponseHeader.status == -40) {
                    authenticateUser(this@UploaderService, {})
                    serverResponseHeader = addTodoContentItem(item)
                }
                // Any other status leaves the item in both the queue and the log. commit=true
                // writes the removal before the next item is sent.
                if (serverResponseHeader.status == 0) {
                    tciQueue.remove(item)
                    spQueuedTciLog.edit(commit = true) { remove(tciLogKey(item)) }
                }
            }
            // Runs after the whole snapshot has been tried, whatever the results, and leads to
            // onDestroy.
            stopSelf()
        }

        // The system does not restart a killed service. Unsent items survive in the log.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // What is left stays in the log and is restored from there the next time.
        tciQueue.removeOnListChangedCallback(tciQueueCallbacks)
        tciQueue.clear()
        instance = null
    }

    /**
     * Adds user_login to the item's JSON. The answer's data is dropped.
     */
    private suspend fun addTodoContentItem(item: TodoContentItem) =
        serverRequest(this, "add_todo_content_item",
            tciToJson(item).put("user_login", userLogin), cookies, JSONObject())

    companion object {
        // The foreground notification's id; startForeground rejects 0.
        const val UPLOADER_SERVICE_ID = 2
        private var instance: UploaderService? = null
        lateinit var spQueuedTciLog: SharedPreferences
        // Process-wide and shared with the code that adds items, so it outlives any one service
        // instance.
        val tciQueue = ObservableArrayList<TodoContentItem>()

        /**
         * Logs the items added to the queue, under "<login>|<TODO id>|<added at>", so that they
         * survive the process.
         */
        val tciQueueCallbacks = object : ObservableList.OnListChangedCallback<ObservableList<TodoContentItem>>() {
            override fun onChanged(sender: ObservableList<TodoContentItem>) {}
            override fun onItemRangeChanged(sender: ObservableList<TodoContentItem>, positionStart: Int, itemCount: Int) {}
            override fun onItemRangeMoved(sender: ObservableList<TodoContentItem>, fromPosition: Int, toPosition: Int, itemCount: Int) {}
            override fun onItemRangeRemoved(sender: ObservableList<TodoContentItem>, positionStart: Int, itemCount: Int) {}

            override fun onItemRangeInserted(sender: ObservableList<TodoContentItem>, positionStart: Int, itemCount: Int) {
                spQueuedTciLog.edit(commit = true) {
                    for (item in sender.subList(positionStart, positionStart + itemCount))
                        putString(tciLogKey(item), tciToJson(item).toString())
                }
            }
        }

        fun isRunning(): Boolean {
            return instance != null
        }

        // getLong and getString throw JSONException for a missing field. With the callback
        // registered, the add writes the same key again.
        fun addQueuedTciFromJson(json: String) {
            val tci = JSONObject(json)
            tciQueue.add(TodoContentItem(tci.getLong("todo_id"), tci.getString("text"), tci.getLong("added_at")))
        }

        private fun tciToJson(item: TodoContentItem) =
            JSONObject().put("todo_id", item.todoId).put("text", item.text).put("added_at", item.addedAt)

        private fun tciLogKey(item: TodoContentItem) = "$userLogin|${item.todoId}|${item.addedAt}"
    }
}
