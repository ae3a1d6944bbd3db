/*
 * Shows a fixed list of payment history entries in a RecyclerView, one item_history row per entry.
 * onCreateViewHolder inflates the row and the holder looks up its text views once.
 * onBindViewHolder passes the entry at that position to bind, which fills each field, substitutes
 * fallback text for blank data and replays a short fade-in. The list is only read here and never
 * changed.
 */
package com.valbeno.parent.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.R
import com.valbeno.parent.models.HistoryItem
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryAdapter(
    private val historyItems: List<HistoryItem>
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val txtReceiptNo: TextView = itemView.findViewById(R.id.txtReceiptNo)

        private val txtAmount: TextView = itemView.findViewById(R.id.txtAmount)

        private val txtPaymentDate: TextView = itemView.findViewById(R.id.txtPaymentDate)

        private val txtMethod: TextView = itemView.findViewById(R.id.txtMethod)

        private val txtClassSection: TextView = itemView.findViewById(R.id.txtClassSection)

        private val txtRemarks: TextView = itemView.findViewById(R.id.txtRemarks)

        fun bind(item: HistoryItem) {

            val receiptNo = item.receiptNumber

            // A blank receipt number is replaced by the id zero-padded to at least four digits. Id
            // 7 gives "RCP-0007", while 12345 stays "RCP-12345" because padStart never truncates.
            txtReceiptNo.text = if (receiptNo.isNotBlank()) {
                receiptNo
            } else {
                "RCP-${item.receiptId.toString().padStart(4, '0')}"
            }

            txtAmount.text = formatCurrency(item.amount)

            txtPaymentDate.text = formatDate(item.paymentDate)

            val method = item.method

            txtMethod.text = if (method.isNotBlank()) {
                method
            } else {
                "Payment method not specified"
            }

            // A non-blank classSection wins. Otherwise only the non-blank class and section names
            // are joined, so className "5" with a blank section gives "5", and both blank give
            // "Class not available".
            val classSection = item.classSection.ifBlank {
                listOf(item.className, item.sectionName)
                    .filter { it.isNotBlank() }
                    .joinToString(" - ")
                    .ifBlank {
                        "Class not available"
                    }
            }

            txtClassSection.text = classSection

            val remarks = item.remarks.trim()

            // Remarks are trimmed first, so whitespace-only text hides the view, and GONE also
            // frees its space in the row.
            if (remarks.isBlank()) {
                txtRemarks.visibility = View.GONE
            } else {
                txtRemarks.visibility = View.VISIBLE
                txtRemarks.text = "Remarks: $remarks"
            }

            // Animation
            itemView.alpha = 0f
            itemView.translationY = 25f

            // The start values are reset on every bind, so a recycled row fades in and slides up
            // 25 px over 250 ms each time it is bound, not only the first time.
            itemView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(250)
                .setStartDelay(0)
                .start()
        }

        /**
         * Digits are grouped by the en-PK locale and prefixed with "Rs.", so 500 becomes "Rs.
         * 500".
         */
        private fun formatCurrency(amount: Long): String {
            return "Rs. ${NumberFormat.getNumberInstance(Locale("en", "PK")).format(amount)}"
        }

        private fun formatDate(date: String): String {
            if (date.isBlank()) {
                return "Date not available"
            }

            // Strict parsing rejects out-of-range fields such as month 13. Any parse failure
            // returns the raw string unchanged, and a valid date comes out as day, short English
            // month, year.
            return try {
                val input = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply {
                    isLenient = false
                }

                val output = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)

                val parsedDate = input.parse(date)

                if (parsedDate != null) {
                    output.format(parsedDate)
                } else {
                    date
                }

            } catch (e: Exception) {
                date
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HistoryViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history, parent, false)

        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: HistoryViewHolder,
        position: Int
    ) {
        holder.bind(historyItems[position])
    }

    override fun getItemCount(): Int {
        return historyItems.size
    }
}
