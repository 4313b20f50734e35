package ru.elnoro.novokom

import android.content.Context
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.elnoro.adapters.TodoContentsAdapter.TodoContentItem

class UploaderServiceTest : AppTest() {
    @Test
    fun queuedItemsOfThisLoginAreRestoredAndUploadedAndRefusedOnesStay() {
        val item = { todoId: Int, addedAt: Int -> """{"todo_id":$todoId,"text":"Сделано","added_at":$addedAt}""" }
        val log = app.getSharedPreferences(app.getString(R.string.fk_queued_tci_log), Context.MODE_PRIVATE)
        log.edit(commit = true) {
            putString("Ivanov Petr|101|1", item(101, 1))
            putString("Ivanov Petr|102|2", item(102, 2))
            putString("Ivanov Petr|999|3", item(999, 3))
            // "Ivanov Petrov" starts with "Ivanov Petr" but is another login. So only the first
            // three entries are restored, giving a queue of 3.
            putString("Ivanov Petrov|101|4", item(101, 4))
        }
        openTodos()
        assertEquals(3, UploaderService.tciQueue.size)
        UploaderService.tciQueue.add(TodoContentItem(103, "Сделано", 5))
        assertEquals(item(103, 5), log.getString("Ivanov Petr|103|5", null))

        // Reuses the intent that the app itself started, so the service sees what the app passed.
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(UploaderService::class.java, intent).create().startCommand(0, 1)
        idleUntil { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy()

        val uploaded = server.uploads.getValue("Ivanov Petr add_todo_content_item")
        assertEquals(listOf(101L, 102L, 103L), (0 until uploaded.length()).map { uploaded.getJSONObject(it).getLong("todo_id") })
        // Item 999 stays because the server refused it. The other login's item was never loaded,
        // so it stays untouched.
        assertEquals(setOf("Ivanov Petr|999|3", "Ivanov Petrov|101|4"), log.all.keys)
        assertEquals(0, UploaderService.tciQueue.size)
    }
}
