package ru.elnoro.adapters

class TodoContentsAdapter {
    /**
     * One content item of a TODO, such as a worker's message: the TODO's id, its text and when it
     * was added, in Unix seconds.
     */
    class TodoContentItem(
        val todoId: Long,
        val text: String,
        val addedAt: Long
    )
}
