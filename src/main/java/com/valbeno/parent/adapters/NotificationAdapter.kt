/*
 * Lists notifications in a RecyclerView, filling each item_notification row from the
 * NotificationItem at its position. The adapter owns a mutable list that submitList replaces
 * wholesale before redrawing. The holder only caches view references, and onBindViewHolder sets
 * all of them, including the unread marker and a fixed bell icon.
 */
package com.valbeno.parent.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.R
import com.valbeno.parent.models.NotificationItem
import java.text.SimpleDateFormat
import java.util.Locale

class NotificationAdapter(
    private val items: MutableList<NotificationItem> = mutableListOf()
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgNotificationType: ImageView = itemView.findViewById(R.id.imgNotificationType)
        val txtNotificationTitle: TextView = itemView.findViewById(R.id.txtNotificationTitle)
        val txtNotificationMessage: TextView = itemView.findViewById(R.id.txtNotificationMessage)
        val txtNotificationDate: TextView = itemView.findViewById(R.id.txtNotificationDate)
        val unreadDot: View = itemView.findViewById(R.id.unreadDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)

        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val item = items[position]

        holder.txtNotificationTitle.text = item.title
        holder.txtNotificationMessage.text = item.message
        holder.txtNotificationDate.text = formatDate(item.createdAt)

        // Rows are recycled, so both the visible and hidden states are set explicitly; otherwise a
        // read item could show a stale dot.
        holder.unreadDot.visibility = if (item.isRead) View.GONE else View.VISIBLE

        holder.imgNotificationType.setImageResource(R.drawable.ic_notification_bell)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun submitList(newItems: List<NotificationItem>) {
        items.clear()
        items.addAll(newItems)
        // No diff of old and new items is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    private fun formatDate(value: String): String {
        if (value.isBlank()) return ""

        // Expects a "yyyy-MM-dd HH:mm:ss" timestamp and renders day, short month, year and 12-hour
        // time, so 13:45:00 shows as 01:45 PM in an English locale. Both patterns follow the
        // device locale, and unparseable input is returned unchanged.
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val output = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            val parsed = input.parse(value)

            if (parsed != null) output.format(parsed) else value
        } catch (e: Exception) {
            value
        }
    }
}
