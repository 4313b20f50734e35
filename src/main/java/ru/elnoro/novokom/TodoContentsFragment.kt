package ru.elnoro.novokom

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * Shows the TODO chosen on the list: its title and full description.
 */
class TodoContentsFragment : Fragment(R.layout.fragment_todo_contents) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val todoItem = MainActivity.todosFragment!!.todoItems[requireArguments().getInt("todoPosition")]

        view.findViewById<TextView>(R.id.tvTodoTitle).text = todoItem.title
        // The description is HTML. COMPACT mode separates block elements with single line breaks.
        view.findViewById<TextView>(R.id.tvTodoDescription).text =
            Html.fromHtml(todoItem.descriptionFull, Html.FROM_HTML_MODE_COMPACT)
    }
}
