package ru.elnoro.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter keeps the given list itself rather than a copy, so changes to that list show up in
 * getItemCount and in later binds.
 */
class TodosAdapter(private val todoItems: ArrayList<TodoItem>)   : RecyclerView.Adapter<TodosAdapter.ViewHolder>() {

    companion object {
        const val IT_NORMAL = 0
        const val IT_ACCEPTED = 1
        const val IT_COMPLETED = 2
    }

    class TodoButton(
        val buttonId: Int,
        val buttonCaption: String
    )

    class PictureButton(
        val buttonId: Int,
        val buttonCaption: String,
        val buttonType: String
    )

    /**
     * description is parsed as HTML when bound. backgroundColor and each textColors entry are
     * either empty, which keeps the layout's color, or a string accepted by Color.parseColor.
     */
    class TodoItem(
        // Неизменяемые параметры
        val todoId:Long,
        val internalId:String,
        val externalId:String,
        val clientName:String,
        val destAddress:String,
        val title:String,
        val newMessagesCount:Int,

        val description:String,
        val descriptionFull:String,
        val locationUrl:String,

        val status:String,
        val leftTime:String,
        val addedAt:String,
        val expiresAt:String,

        // Изменяемые параметры
        var itemType:Int = IT_NORMAL,
        var backgroundColor:String = "",
        val textColors:Array<String> = arrayOf("","","",""),
        var todoButtons:Array<TodoButton>? = null,
        var pictureButtons:Array<PictureButton>? = null,

        internal val onClickListener: ((Int) -> Unit)? = null
    )

    /**
     * The views are looked up once per inflated row, so binding a reused row does not repeat
     * findViewById.
     */
    class ViewHolder(todoItemView: View): RecyclerView.ViewHolder(todoItemView) {
        internal val tvTodoInternalId: TextView = itemView.findViewById(R.id.tvTodoInternalId)
        internal val tvTodoExternalId: TextView = itemView.findViewById(R.id.tvTodoExternalId)
        internal val tvTodoClientName: TextView = itemView.findViewById(R.id.tvTodoClientName)
        internal val tvTodoDestAddress: TextView = itemView.findViewById(R.id.tvTodoDestAddress)
        internal val tvTodoTitle: TextView = itemView.findViewById(R.id.tvTodoTitle)
        internal val tvTodoNewMessagesCount: TextView = itemView.findViewById(R.id.tvTodoNewMessagesCount)

        internal val tvTodoDescription: TextView = itemView.findViewById(R.id.tvTodoDescription)

        internal val tvTodoStatus: TextView = itemView.findViewById(R.id.tvTodoStatus)
        internal val tvTodoLeftTime: TextView = itemView.findViewById(R.id.tvTodoLeftTime)
        internal val tvTodoAddedAt: TextView = itemView.findViewById(R.id.tvTodoAddedAt)
        internal val tvTodoExpiresAt: TextView = itemView.findViewById(R.id.tvTodoExpiresAt)
        // The layout gives the six colored text views the same color.
        internal val layoutTextColors: ColorStateList = tvTodoTitle.textColors

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        // Passing parent supplies layout params, and attachToRoot is false because RecyclerView
        // adds the row itself.
        val todoItemView = inflater.inflate(R.layout.todo_item, parent, false)
        return ViewHolder(todoItemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTodoInternalId.text = todoItems[position].internalId
        holder.tvTodoExternalId.text = todoItems[position].externalId
        holder.tvTodoClientName.text = todoItems[position].clientName
        holder.tvTodoDestAddress.text = todoItems[position].destAddress
        holder.tvTodoTitle.text = todoItems[position].title
        holder.tvTodoNewMessagesCount.text = todoItems[position].newMessagesCount.toString()
        // With a count of 0 the badge is GONE, so it takes no space; with 3 it shows "3".
        holder.tvTodoNewMessagesCount.visibility = if (todoItems[position].newMessagesCount > 0) View.VISIBLE else View.GONE

        // FROM_HTML_MODE_COMPACT exists only on API 24 and later.
        holder.tvTodoDescription.text = Html.fromHtml(todoItems[position].description, Html.FROM_HTML_MODE_COMPACT)

        holder.tvTodoStatus.text = todoItems[position].status
        holder.tvTodoLeftTime.text = todoItems[position].leftTime
        holder.tvTodoAddedAt.text = todoItems[position].addedAt
        holder.tvTodoExpiresAt.text = todoItems[position].expiresAt

        // Замена цветов
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        // The transparent reset just above matters for reused rows. If a row showed an item with
        // "#FF0000" and is then bound to an item with an empty backgroundColor, it becomes
        // transparent instead of staying red.
        if (todoItems[position].backgroundColor != "") {
            holder.itemView.setBackgroundColor(Color.parseColor(todoItems[position].backgroundColor))
        }

        // Slot 0 colors the internal id, external id and title; slots 1, 2 and 3 color status,
        // left time and expiry. An empty string keeps the layout's color, which is set first for
        // the same reason as the background. textColors needs at least four entries, and
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        for (textView in arrayOf(holder.tvTodoInternalId, holder.tvTodoExternalId, holder.tvTodoTitle,
                holder.tvTodoStatus, holder.tvTodoLeftTime, holder.tvTodoExpiresAt))
            // layoutTextColors was read before any setTextColor call on this holder, so it still
            // holds the layout's color.
            textView.setTextColor(holder.layoutTextColors)
        if (todoItems[position].textColors[0] != "") {
            holder.tvTodoInternalId.setTextColor(Color.parseColor(todoItems[position].textColors[0]))
            holder.tvTodoExternalId.setTextColor(Color.parseColor(todoItems[position].textColors[0]))
            holder.tvTodoTitle.setTextColor(Color.parseColor(todoItems[position].textColors[0]))
        }

        if (todoItems[position].textColors[1] != "") {
            holder.tvTodoStatus.setTextColor(Color.parseColor(todoItems[position].textColors[1]))
        }
        if (todoItems[position].textColors[2] != "") {
            holder.tvTodoLeftTime.setTextColor(Color.parseColor(todoItems[position].textColors[2]))
        }
        if (todoItems[position].textColors[3] != "") {
            holder.tvTodoExpiresAt.setTextColor(Color.parseColor(todoItems[position].textColors[3]))
        }

        // The lambda keeps the position from this bind. If the item has no listener, a click does
        // nothing.
        holder.itemView.setOnClickListener { todoItems[position].onClickListener?.invoke(position) }

    }

    /**
     * The row count is the list's current size.
     */
    override fun getItemCount(): Int = todoItems.size

}
