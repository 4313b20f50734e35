/*
 * A RecyclerView adapter that shows a list of attached media items, one row each, with the file
 * extension, a thumbnail, a formatted size and, for videos only, a duration label. The caller owns
 * the list passed in, and the adapter reads it by position on every bind and every tap. After
 * changing the list, the caller must notify the adapter. Taps on a row or on its remove button go
 * to callbacks stored on the item itself.
 */
package ru.elnoro.adapters

import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.TimeUnit

class AttachedTcMediaAdapter(private val attachedTcMediaItems: ArrayList<AttachedTcMediaItem>) :
    RecyclerView.Adapter<AttachedTcMediaAdapter.ViewHolder>() {

    /**
     * size is in bytes, as formatFileSize expects, and duration is in milliseconds, per
     * setDurationLabel's conversions. The callbacks are var so they can be set after the item is
     * built.
     */
    class AttachedTcMediaItem(
        val uri: Uri,
        val uriType: Int,
        val displayName: String,
        val size: Long,
        val duration: Long? = null,
        val pictureButtonId: Int? = null,
        var onItemClickListener: ((pos: Int) -> Unit)? = null,
        var onRemoveItemClickListener: ((pos: Int) -> Unit)? = null
    )

    /**
     * Codes for uriType. Only UT_VIDEO changes how a row is bound; every other code gets the same
     * thumbnail request and no duration label.
     */
    companion object {
        const val UT_MISC = 0
        const val UT_PICTURE = 1
        const val UT_VIDEO = 2
    }

    class ViewHolder(attachedTcMediaItemView: View) :
        RecyclerView.ViewHolder(attachedTcMediaItemView) {

        internal val tvExtensionLabel: TextView = attachedTcMediaItemView.findViewById(R.id.tvExtensionLabel)
        internal val ivThumbnailImage: ImageView = attachedTcMediaItemView.findViewById(R.id.ivThumbnailImage)
        internal val tvDurationLabel: TextView = attachedTcMediaItemView.findViewById(R.id.tvDurationLabel)
        /**
         * Holds the layout's original right padding, captured before setDurationLabel changes it,
         * so a reused holder can get it back.
         */
        internal val tvDurationLabelPaddingRight: Int = tvDurationLabel.paddingRight
        internal val bRemoveItem: ImageButton = attachedTcMediaItemView.findViewById(R.id.bRemoveItem)
        internal val tvSizeLabel: TextView = attachedTcMediaItemView.findViewById(R.id.tvSizeLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val atmiView = inflater.inflate(R.layout.attached_tc_media_item, parent, false)
        return ViewHolder(atmiView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The text after the last dot, e.g. "clip.final.mp4" gives "mp4", while "notes" has no dot
        // and gives "", so the label is hidden.
        holder.tvExtensionLabel.text = attachedTcMediaItems[position].displayName.substringAfterLast('.', "")
        holder.tvExtensionLabel.visibility = if (holder.tvExtensionLabel.text != "") View.VISIBLE else View.GONE
        setThumbnailImage(holder, attachedTcMediaItems[position])
        holder.tvSizeLabel.text = Formatter.formatFileSize(holder.itemView.context, attachedTcMediaItems[position].size)
        // Holders are reused, so the label is hidden on every bind; otherwise a row that once
        // showed a video would keep its duration.
        holder.tvDurationLabel.visibility = View.GONE
        if (attachedTcMediaItems[position].uriType == UT_VIDEO) {
            setDurationLabel(holder, attachedTcMediaItems[position])
        }
        // Both listeners get the holder's position at tap time, which stays right after an item
        // above was removed; a row already removed has none and its tap does nothing. Each item's
        // own callback decides what to do; a null callback makes the tap do nothing.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION)
                attachedTcMediaItems[pos].onItemClickListener?.invoke(pos)
        }
        holder.bRemoveItem.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION)
                attachedTcMediaItems[pos].onRemoveItemClickListener?.invoke(pos)
        }
    }

    override fun getItemCount(): Int {
        return attachedTcMediaItems.size
    }

    private fun setDurationLabel(holder: ViewHolder, attachedTcMediaItem: AttachedTcMediaItem) {
        holder.tvDurationLabel.visibility = View.VISIBLE
        // Whole minutes, then the seconds left over, e.g. 125000 ms gives 2 and 125 - 120 = 5,
        // shown as "02:05". Minutes are not capped, so 3700000 ms shows "61:40".
        if (attachedTcMediaItem.duration != null && attachedTcMediaItem.duration > 0) {
            holder.tvDurationLabel.text = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(attachedTcMediaItem.duration),
                TimeUnit.MILLISECONDS.toSeconds(attachedTcMediaItem.duration) -
                        TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(
                                attachedTcMediaItem.duration
                            )
                        )
            )
            holder.tvDurationLabel.setPadding(holder.tvDurationLabel.paddingLeft, holder.tvDurationLabel.paddingTop,
                holder.tvDurationLabelPaddingRight, holder.tvDurationLabel.paddingBottom)
        } else {
            holder.tvDurationLabel.text = ""
            // With no positive duration the label stays visible but empty, and its right padding
            // becomes a third of its left padding, e.g. left 12 px gives right 4 px. A positive
            // duration above restores the layout's right padding on a reused holder.
            holder.tvDurationLabel.setPadding(holder.tvDurationLabel.paddingLeft, holder.tvDurationLabel.paddingTop,
                holder.tvDurationLabel.paddingLeft / 3, holder.tvDurationLabel.paddingBottom)
        }

    }

    private fun setThumbnailImage(holder: ViewHolder, attachedTcMediaItem: AttachedTcMediaItem) {
        val context = holder.itemView.context
        var thumbnail: Bitmap? = null
        // A 200 by 200 pixel request; ContentResolver.loadThumbnail needs API level 29 or later.
        val size = Size(200, 200)
        try {
            // Both branches make the same call, so pictures, videos and other files all get the
            // same thumbnail request.
            thumbnail = when (attachedTcMediaItem.uriType) {
                UT_PICTURE -> context.contentResolver.loadThumbnail(attachedTcMediaItem.uri, size, null)
                else -> context.contentResolver.loadThumbnail(attachedTcMediaItem.uri, size, null)
            }
        } catch (e: Exception) {
            // No thumbnail available; the image is cleared below
        }
        // A null bitmap clears any image left from an earlier bind of this holder.
        holder.ivThumbnailImage.setImageBitmap(thumbnail)
    }

}
