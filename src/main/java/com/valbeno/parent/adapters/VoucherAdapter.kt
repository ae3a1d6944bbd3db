/*
 * Shows a list of fee vouchers in a RecyclerView, one card per voucher, and sends view and
 * download taps back to the caller through two callbacks. onCreateViewHolder inflates
 * item_voucher, and onBindViewHolder hands the voucher at that position to VoucherViewHolder.bind.
 * bind fills each field, using the adapter's private helpers to build fallback text and to format
 * dates and amounts. The adapter owns the vouchers list that getItemCount and onBindViewHolder
 * read, and updateVouchers is the only method here that changes it.
 */
package com.valbeno.parent.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.R
import com.valbeno.parent.models.Voucher
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The list passed as vouchers is used as it is, so updateVouchers clears and refills that same
 * list.
 */
class VoucherAdapter(
    private val vouchers: MutableList<Voucher> = mutableListOf(),
    private val onViewClick: (Voucher) -> Unit,
    private val onDownloadClick: (Voucher) -> Unit
) : RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder>() {

    /**
     * An inner class, so that bind can reach the callbacks and formatting helpers of the adapter.
     * The views are looked up once per holder and reused each time the holder is bound.
     */
    inner class VoucherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val txtMonth: TextView = itemView.findViewById(R.id.txtMonth)
        private val txtClassSection: TextView = itemView.findViewById(R.id.txtClassSection)
        private val txtStatus: TextView = itemView.findViewById(R.id.txtStatus)
        private val txtSession: TextView = itemView.findViewById(R.id.txtSession)
        private val txtIssueDate: TextView = itemView.findViewById(R.id.txtIssueDate)
        private val txtDueDate: TextView = itemView.findViewById(R.id.txtDueDate)
        private val rowPreviousArrears: LinearLayout = itemView.findViewById(R.id.rowPreviousArrears)
        private val txtPreviousArrears: TextView = itemView.findViewById(R.id.txtPreviousArrears)
        private val rowFine: LinearLayout = itemView.findViewById(R.id.rowFine)
        private val txtFine: TextView = itemView.findViewById(R.id.txtFine)
        private val rowDiscount: LinearLayout = itemView.findViewById(R.id.rowDiscount)
        private val txtDiscount: TextView = itemView.findViewById(R.id.txtDiscount)
        private val txtTotalPayable: TextView = itemView.findViewById(R.id.txtTotalPayable)
        private val txtPaidAmount: TextView = itemView.findViewById(R.id.txtPaidAmount)
        private val txtBalance: TextView = itemView.findViewById(R.id.txtBalance)
        private val btnViewVoucher: MaterialButton = itemView.findViewById(R.id.btnViewVoucher)
        private val btnDownloadVoucher: MaterialButton = itemView.findViewById(R.id.btnDownloadVoucher)

        /**
         * Every view is set on each call, including hidden rows and buttons, because a recycled
         * holder still shows the voucher it was last bound to.
         */
        fun bind(voucher: Voucher) {
            // A blank month from the server is rebuilt from the month range and year, for example
            // from 3, 5 and 2024 to "March - May 2024".
            txtMonth.text = voucher.month.ifBlank {
                createMonthText(voucher.fee_month_from, voucher.fee_month_to, voucher.fee_year)
            }

            txtClassSection.text = voucher.class_section.ifBlank {
                buildClassSection(voucher.class_name, voucher.section_name)
            }

            txtSession.text = voucher.session_name.ifBlank { "-" }
            txtIssueDate.text = formatDate(voucher.issue_date)
            txtDueDate.text = formatDate(voucher.due_date)

            setStatus(voucher)

            setOptionalAmountRow(rowPreviousArrears, txtPreviousArrears, voucher.previous_arrears)
            setOptionalAmountRow(rowFine, txtFine, voucher.fine_amount)
            setOptionalAmountRow(rowDiscount, txtDiscount, voucher.discount_extra)

            txtTotalPayable.text = formatCurrency(voucher.total_payable)
            txtPaidAmount.text = formatCurrency(voucher.paid_amount)
            txtBalance.text = formatCurrency(voucher.balance)

            // A button is shown only when its permission flag is true and its URL is not blank.
            // Otherwise it is GONE, so it takes no space in the card.
            btnViewVoucher.visibility = if (voucher.can_view && voucher.view_url.isNotBlank()) View.VISIBLE else View.GONE

            btnDownloadVoucher.visibility =
                if (voucher.can_download && voucher.download_url.isNotBlank()) View.VISIBLE else View.GONE

            // The listeners are set again on every bind so that they capture this voucher and not
            // one from an earlier bind of the same holder.
            btnViewVoucher.setOnClickListener { onViewClick(voucher) }
            btnDownloadVoucher.setOnClickListener { onDownloadClick(voucher) }
        }

        private fun setStatus(voucher: Voucher) {
            // The label takes status_label first, then the raw status, then "Unknown".
            val status = voucher.status_label.ifBlank {
                voucher.status.ifBlank { "Unknown" }
            }

            txtStatus.text = status

            val color = getStatusColor(voucher)
            txtStatus.setTextColor(color)
            txtStatus.backgroundTintList =
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 30))
        }

        /**
         * A status_color sent by the server wins when Color.parseColor accepts it. Otherwise the
         * color is chosen from the lowercased raw status, not from status_label.
         */
        private fun getStatusColor(voucher: Voucher): Int {
            val backendColor = voucher.status_color.trim()

            if (backendColor.isNotBlank()) {
                try {
                    return Color.parseColor(backendColor)
                } catch (e: IllegalArgumentException) {
                    // Invalid color string: fall back to the status-based color
                }
            }

            return when (voucher.status.lowercase(Locale.getDefault())) {
                "paid" -> Color.parseColor("#15803D")
                "partial", "partially paid" -> Color.parseColor("#B45309")
                "unpaid" -> Color.parseColor("#B91C1C")
                else -> Color.parseColor("#475569")
            }
        }

        private fun setOptionalAmountRow(
            row: LinearLayout,
            textView: TextView,
            amount: Int
        ) {
            // Zero and negative amounts both hide the row.
            if (amount > 0) {
                row.visibility = View.VISIBLE
                textView.text = formatCurrency(amount)
            } else {
                row.visibility = View.GONE
                // The text is reset even though the row is hidden, so that a recycled row does not
                // keep the previous voucher's amount.
                textView.text = formatCurrency(0)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoucherViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voucher, parent, false)
        return VoucherViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoucherViewHolder, position: Int) {
        holder.bind(vouchers[position])
    }

    override fun getItemCount(): Int = vouchers.size

    fun updateVouchers(newVouchers: List<Voucher>) {
        vouchers.clear()
        vouchers.addAll(newVouchers)
        // This rebinds every row, since no per-item change is computed.
        notifyDataSetChanged()
    }

    private fun createMonthText(monthFrom: Int, monthTo: Int, year: Int): String {
        val monthNames = listOf(
            "",
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )

        // Index 0 of monthNames is never read, because of the 1..12 check. That check lets a month
        // number index the names directly.
        val start = if (monthFrom in 1..12) monthNames[monthFrom] else ""
        // An end month equal to the start month is dropped, so 4 to 4 in 2024 gives "April 2024".
        // An invalid start month gives just the year, even when the end month is valid.
        val end = if (monthTo in 1..12 && monthTo != monthFrom) monthNames[monthTo] else ""

        return when {
            start.isNotBlank() && end.isNotBlank() -> "$start - $end $year"
            start.isNotBlank() -> "$start $year"
            else -> "$year"
        }
    }

    private fun buildClassSection(className: String, sectionName: String): String {
        return when {
            className.isNotBlank() && sectionName.isNotBlank() -> "$className - $sectionName"
            className.isNotBlank() -> className
            sectionName.isNotBlank() -> sectionName
            else -> "-"
        }
    }

    private fun formatCurrency(amount: Int): String {
        // A formatter is created on each call. It groups digits by the en-PK locale, and the
        // result gets an "Rs. " prefix.
        val formatter = NumberFormat.getNumberInstance(Locale("en", "PK"))
        return "Rs. ${formatter.format(amount)}"
    }

    private fun formatDate(dateValue: String?): String {
        // Null, blank and the all-zero date "0000-00-00" all show as "-".
        if (dateValue.isNullOrBlank() || dateValue == "0000-00-00") return "-"

        val inputFormats = listOf(
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "dd-MM-yyyy",
            "dd/MM/yyyy"
        )

        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)

        // The patterns are tried in order, and the first one that parses wins, so "2024-03-05"
        // becomes "05 Mar 2024". Because the parsers are not lenient, out-of-range values such as
        // month 13 are rejected rather than rolled into the next year.
        for (format in inputFormats) {
            try {
                val parser = SimpleDateFormat(format, Locale.ENGLISH)
                parser.isLenient = false
                val date = parser.parse(dateValue)

                if (date != null) {
                    return outputFormat.format(date)
                }
            } catch (_: Exception) {
            }
        }

        // A value that no pattern can parse is shown unchanged rather than hidden.
        return dateValue
    }
}
