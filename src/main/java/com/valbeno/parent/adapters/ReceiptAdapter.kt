/*
 * Displays fee receipts in a RecyclerView and forwards a tap on a receipt to the onViewClick
 * callback supplied by the caller. ReceiptViewHolder is an inner class so its click listeners can
 * reach that callback. bind fills each item_receipt field, preferring display strings already on
 * the Receipt and falling back to locally formatted or placeholder text. A receipt can be opened
 * only when its print_url is non-blank, through either the button or the whole row. updateReceipts
 * replaces the owned list and redraws every row.
 */
package com.valbeno.parent.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.R
import com.valbeno.parent.models.Receipt
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReceiptAdapter(
    private val receipts: MutableList<Receipt> = mutableListOf(),
    private val onViewClick: (Receipt) -> Unit
) : RecyclerView.Adapter<ReceiptAdapter.ReceiptViewHolder>() {

    inner class ReceiptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val txtReceiptTitle: TextView =
            itemView.findViewById(R.id.txtReceiptTitle)

        private val txtClassSection: TextView =
            itemView.findViewById(R.id.txtClassSection)

        private val txtStatus: TextView =
            itemView.findViewById(R.id.txtStatus)

        private val txtSession: TextView =
            itemView.findViewById(R.id.txtSession)

        private val txtPaymentDate: TextView =
            itemView.findViewById(R.id.txtPaymentDate)

        private val txtPaymentMethod: TextView =
            itemView.findViewById(R.id.txtPaymentMethod)

        private val txtAdmissionNumber: TextView =
            itemView.findViewById(R.id.txtAdmissionNumber)

        private val txtRemarks: TextView =
            itemView.findViewById(R.id.txtRemarks)

        private val txtAmountPaid: TextView =
            itemView.findViewById(R.id.txtAmountPaid)

        private val btnViewReceipt: MaterialButton =
            itemView.findViewById(R.id.btnViewReceipt)

        @SuppressLint("SetTextI18n")
        fun bind(receipt: Receipt) {

            txtReceiptTitle.text = createReceiptTitle(receipt)

            // A non-blank class_section wins; otherwise buildClassSection combines the separate
            // class and section names.
            txtClassSection.text =
                if (receipt.class_section.isNotBlank()) {
                    receipt.class_section
                } else {
                    buildClassSection(receipt.class_name, receipt.section_name)
                }

            txtStatus.text =
                receipt.status.ifBlank { "PAID" }

            txtSession.text =
                receipt.session_name.ifBlank { "-" }

            // payment_date_display is used verbatim when present, and formatDate runs on the raw
            // payment_date only when it is blank.
            txtPaymentDate.text =
                receipt.payment_date_display.ifBlank {
                    formatDate(receipt.payment_date)
                }

            txtPaymentMethod.text =
                receipt.payment_method.ifBlank { "Not specified" }

            txtAdmissionNumber.text =
                receipt.admission_no.ifBlank { "-" }

            txtAmountPaid.text =
                formatCurrency(receipt.amount)

            // The text is cleared as well as hidden, so a recycled row never keeps the previous
            // receipt's remarks.
            if (receipt.remarks.isBlank()) {
                txtRemarks.visibility = View.GONE
                txtRemarks.text = ""
            } else {
                txtRemarks.visibility = View.VISIBLE
                txtRemarks.text = receipt.remarks
            }

            // The URL is trimmed before the emptiness test, so a URL made only of spaces counts as
            // missing.
            val hasPrintUrl = receipt.print_url.trim().isNotEmpty()

            // With no URL the button is removed from the layout and also disabled, so the receipt
            // cannot be opened from it.
            btnViewReceipt.visibility =
                if (hasPrintUrl) View.VISIBLE else View.GONE

            btnViewReceipt.isEnabled = hasPrintUrl
            btnViewReceipt.isClickable = hasPrintUrl
            btnViewReceipt.isFocusable = hasPrintUrl

            btnViewReceipt.setOnClickListener {
                if (!hasPrintUrl) {
                    Toast.makeText(
                        itemView.context,
                        "Receipt PDF URL is missing.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }

                Toast.makeText(
                    itemView.context,
                    "Opening receipt...",
                    Toast.LENGTH_SHORT
                ).show()

                onViewClick(receipt)
            }

            // The whole row is a second trigger for the same callback, but only when a print URL
            // exists. Listeners are reassigned on every bind so they capture the current receipt
            // rather than a recycled one.
            itemView.isClickable = hasPrintUrl
            itemView.isFocusable = hasPrintUrl

            itemView.setOnClickListener {
                if (!hasPrintUrl) {
                    return@setOnClickListener
                }

                Toast.makeText(
                    itemView.context,
                    "Opening receipt...",
                    Toast.LENGTH_SHORT
                ).show()

                onViewClick(receipt)
            }
        }

        private fun createReceiptTitle(receipt: Receipt): String {
            val dateText =
                receipt.payment_date_display.ifBlank {
                    formatDate(receipt.payment_date)
                }

            // formatDate returns "-" for blank or all-zero dates, so that placeholder is excluded
            // here. The title then drops to plain "Fee Receipt" instead of "Fee Receipt - -".
            return if (dateText.isNotBlank() && dateText != "-") {
                "Fee Receipt - $dateText"
            } else {
                "Fee Receipt"
            }
        }

        /**
         * Uses en-PK digit grouping with an "Rs." prefix, so an amount of 0 gives "Rs. 0".
         */
        private fun formatCurrency(amount: Int): String {
            val formatter = NumberFormat.getNumberInstance(Locale("en", "PK"))
            return "Rs. ${formatter.format(amount)}"
        }

        private fun formatDate(dateValue: String?): String {
            // The all-zero date is caught here because strict parsing would reject it, and the
            // loop would then return it unchanged instead of "-".
            if (dateValue.isNullOrBlank() || dateValue == "0000-00-00") {
                return "-"
            }

            val possibleInputFormats = listOf(
                "yyyy-MM-dd",
                "yyyy-MM-dd HH:mm:ss",
                "dd-MM-yyyy",
                "dd/MM/yyyy"
            )

            val outputFormat = SimpleDateFormat(
                "dd MMM yyyy",
                Locale.ENGLISH
            )

            // Patterns are tried in order, and a failed parse throws, so the loop moves on to the
            // next one. DateFormat.parse(String) need not consume the whole text, so a value with
            // a trailing time already matches the first pattern. Strict parsing rejects
            // out-of-range fields, and if no pattern succeeds the raw value is returned.
            for (format in possibleInputFormats) {
                try {
                    val inputFormat = SimpleDateFormat(format, Locale.ENGLISH).apply {
                        isLenient = false
                    }

                    val parsedDate: Date? = inputFormat.parse(dateValue)

                    if (parsedDate != null) {
                        return outputFormat.format(parsedDate)
                    }
                } catch (_: Exception) {
                }
            }

            return dateValue
        }

        /**
         * Returns "Class - Section" when both names are present, whichever one is non-blank when
         * only one is, and "-" when both are blank.
         */
        private fun buildClassSection(
            className: String,
            sectionName: String
        ): String {
            return when {
                className.isNotBlank() && sectionName.isNotBlank() -> {
                    "$className - $sectionName"
                }

                className.isNotBlank() -> {
                    className
                }

                sectionName.isNotBlank() -> {
                    sectionName
                }

                else -> {
                    "-"
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ReceiptViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_receipt, parent, false)

        return ReceiptViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ReceiptViewHolder,
        position: Int
    ) {
        holder.bind(receipts[position])
    }

    override fun getItemCount(): Int {
        return receipts.size
    }

    /**
     * The list is replaced wholesale and every row is rebound, since no diff of old and new
     * receipts is computed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateReceipts(newReceipts: List<Receipt>) {
        receipts.clear()
        receipts.addAll(newReceipts)
        notifyDataSetChanged()
    }
}
