package ru.elnoro.novokom

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.elnoro.adapters.AttachedTcMediaAdapter
import ru.elnoro.adapters.AttachedTcMediaAdapter.AttachedTcMediaItem
import ru.elnoro.adapters.TodosAdapter

class TodosTest : AppTest() {
    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and !! then
     * throws.
     */
    private fun row(position: Int) =
        todos().binding.rvTodosContent.findViewHolderForAdapterPosition(position)!!.itemView

    private fun lastVisibleTodo() = (todos().binding.rvTodosContent.layoutManager as LinearLayoutManager)
        .findLastVisibleItemPosition()

    @Test
    fun listShowsTheUsersTodos() {
        val activity = openTodos().get()

        // The subtitle is the full name stored at sign-in.
        assertEquals("Пётр Иванов", activity.mtHeader.subtitle)
        assertEquals(3, todos().binding.rvTodosContent.adapter!!.itemCount)
        assertEquals(View.INVISIBLE, todos().binding.tvTodosContentPlaceholder.visibility)
        val text = { position: Int, id: Int -> row(position).findViewById<TextView>(id) }
        assertEquals("EXT-5501", text(0, R.id.tvTodoExternalId).text.toString())
        assertEquals("ул. Ленина, 1", text(0, R.id.tvTodoDestAddress).text.toString())
        assertEquals("Заменить счётчик", text(0, R.id.tvTodoDescription).text.toString())
        assertEquals("2", text(0, R.id.tvTodoNewMessagesCount).text.toString())
        assertEquals(Color.parseColor("#FFF3E0"), (row(0).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#B71C1C"), text(0, R.id.tvTodoTitle).currentTextColor)
        // A holder that showed the first row's colors is reused for the third, which has none.
        val holder = todos().binding.rvTodosContent.findViewHolderForAdapterPosition(0) as TodosAdapter.ViewHolder
        (todos().binding.rvTodosContent.adapter as TodosAdapter).onBindViewHolder(holder, 2)
        assertEquals(holder.tvTodoClientName.currentTextColor, holder.tvTodoTitle.currentTextColor)
        assertEquals(holder.tvTodoClientName.currentTextColor, holder.tvTodoExpiresAt.currentTextColor)
        // Row 1 may be off screen. Scrolling and idling lay it out so that row(1) finds it.
        todos().binding.rvTodosContent.scrollToPosition(1)
        idle()
        // Row 1's counter is hidden, unlike row 0's "2".
        assertEquals(View.GONE, text(1, R.id.tvTodoNewMessagesCount).visibility)
        assertEquals(Color.parseColor("#E65100"), text(1, R.id.tvTodoStatus).currentTextColor)
    }

    @Test
    fun userWithoutTodosKeepsThePlaceholder() {
        openTodos("Sidorova Anna", "field-2")

        assertEquals(View.VISIBLE, todos().binding.tvTodosContentPlaceholder.visibility)
        assertEquals(View.INVISIBLE, todos().binding.rvTodosContent.visibility)
    }

    @Test
    fun failedRequestShowsItsMessageAndHidesTheSpinner() {
        signIn()
        // After sign-in the server stops, so the list request cannot connect and serverRequest
        // returns -1 with the exception's text.
        server.stop()
        Robolectric.buildActivity(MainActivity::class.java).setup()

        idleUntil { todos().binding.rlWaitingForResponseWrapper.visibility == View.GONE }
        // The message is the exception's toString, which names ConnectException.
        assertTrue(latestMessage().contains("ConnectException"))
    }

    @Test
    fun tapOpensTheTodoAndTheListComesBackToIt() {
        val activity = openTodos().get()
        todos().binding.rvTodosContent.scrollToPosition(2)
        idle()
        row(2).performClick()
        idle()

        // The detail fragment sits in the nav host's child fragment manager.
        val contents = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments[0] as TodoContentsFragment
        assertEquals("Осмотреть узел учёта тепла",
            contents.requireView().findViewById<TextView>(R.id.tvTodoDescription).text.toString())
        val miscSettings = app.getSharedPreferences(app.getString(R.string.fk_misc_settings), Context.MODE_PRIVATE)
        assertEquals(103L, JSONObject(miscSettings.getString("Ivanov Petr", null)!!).getLong("last_visited_todo_id"))

        activity.onBackPressed()
        idleUntil { todos().view != null && todos().binding.rlWaitingForResponseWrapper.visibility == View.GONE }
        idle()
        assertEquals(2, lastVisibleTodo())
    }

    @Test
    fun intentExtraAndNotificationBroadcastJumpToTheTodo() {
        // With this package installed, the broadcast at the end of the test must also move the
        // list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
        openTodos(intent = Intent(app, MainActivity::class.java).putExtra("todo_id", 103L))
        assertEquals(2, lastVisibleTodo())

        // Scrolling away first makes the broadcast's jump visible.
        todos().binding.rvTodosContent.scrollToPosition(0)
        idle()
        assertTrue(lastVisibleTodo() < 2)
        app.sendBroadcast(Intent("ru.elnoro.novokom.HMS_NOTIFICATION_RECEIVED").putExtra("todo_id", 103L))
        idle()
        assertEquals(2, lastVisibleTodo())
    }

    @Test
    fun newerServerVersionIsAnnouncedOnce() {
        val controller = openTodos()
        // The stub server's 1.8.0 is newer than the app's versionName, so the notice appears.
        val announcement = app.getString(ru.elnoro.message.R.string.msg_new_version_available, "1.8.0")
        val announcements = {
            ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).message == announcement }
        }
        idleUntil { announcements() == 1 }

        // A new resume reloads the list but must not announce the version again.
        controller.pause().resume()
        idleUntil { todos().binding.rlWaitingForResponseWrapper.visibility == View.GONE }
        assertEquals(1, announcements())
    }

    @Test
    fun signOutIsRefusedWhileWorkRunsThenConfirmedEndsTheSession() {
        val activity = openTodos().get()
        // A built but unstarted TrackerService set as instance makes the app treat work as
        // running.
        TrackerService.instance = Robolectric.buildService(TrackerService::class.java).get()
        shadowOf(activity).clickMenuItem(R.id.mmiLogOut)
        assertEquals(app.getString(ru.elnoro.message.R.string.msg_log_out_when_work_done), latestMessage())

        TrackerService.instance = null
        // Kept so the test can show below that the server ended this session.
        val sessionId = LogInActivity.cookies.getString("PHPSESSID")
        shadowOf(activity).clickMenuItem(R.id.mmiLogOut)
        assertEquals(app.getString(ru.elnoro.message.R.string.msg_really_want_to_log_out), latestMessage())
        clickPositiveButton()
        idleUntil { activity.isFinishing }

        assertEquals(LogInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(LogInActivity.userLogin == null && !LogInActivity.cookies.has("PHPSESSID"))
        // The old session id now gets -40, the server's status for an unknown session.
        val answer = runBlocking {
            LogInActivity.serverRequest(app, "get_app_version", JSONObject(),
                JSONObject().put("PHPSESSID", sessionId), JSONObject())
        }
        assertEquals(-40, answer.status)
    }

    @Test
    fun attachedMediaRowsShowTheItemAndRemoveTheTappedOne() {
        // The adapter is tested alone on its own RecyclerView, measured and laid out by hand at
        // 1000 px so all three rows get holders.
        val items = ArrayList<AttachedTcMediaItem>()
        val adapter = AttachedTcMediaAdapter(items)
        // Removes the item at the given position and tells the adapter, which is the listener the
        // video rows get.
        val remove = { position: Int -> items.removeAt(position); adapter.notifyItemRemoved(position) }
        items.add(AttachedTcMediaItem(Uri.parse("content://media/1"), AttachedTcMediaAdapter.UT_PICTURE, "photo.jpg", 2048))
        for (name in listOf("clip.mp4", "last.mp4"))
            items.add(AttachedTcMediaItem(Uri.parse("content://media/$name"), AttachedTcMediaAdapter.UT_VIDEO, name, 4096,
                duration = 125000, onRemoveItemClickListener = remove))
        val recyclerView = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            this.adapter = adapter
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 1000)
        }
        val holders = items.indices.map {
            recyclerView.findViewHolderForAdapterPosition(it) as AttachedTcMediaAdapter.ViewHolder
        }

        // The extension label comes from the display name, and the size label matches
        // Formatter.formatFileSize.
        assertEquals("jpg", holders[0].tvExtensionLabel.text.toString())
        assertEquals(Formatter.formatFileSize(app, 2048), holders[0].tvSizeLabel.text.toString())
        assertEquals(View.GONE, holders[0].tvDurationLabel.visibility)
        assertEquals("02:05", holders[1].tvDurationLabel.text.toString())
        // The picture row has no remove listener, so this click removes nothing.
        holders[0].bRemoveItem.performClick()
        // Removes clip.mp4 at position 1.
        holders[1].bRemoveItem.performClick()
        // The last row was not bound again after the removal above it.
        holders[2].bRemoveItem.performClick()
        // Only the picture remains, so the last click removed last.mp4 even though the list had
        // shifted under its row.
        assertEquals(listOf("photo.jpg"), items.map { it.displayName })
    }
}
