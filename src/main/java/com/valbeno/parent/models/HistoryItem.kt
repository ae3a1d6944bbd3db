package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * One historical payment receipt
 */
data class HistoryItem(
    @SerializedName("receipt_id")       val receiptId:       Long   = 0,
    @SerializedName("receipt_no")       val receiptNumber:   String = "",
    @SerializedName("payment_date")     val paymentDate:     String = "",
    @SerializedName("amount")           val amount:          Long   = 0,
    @SerializedName("method")           val method:          String = "",
    @SerializedName("remarks")          val remarks:         String = "",
    @SerializedName("received_by")      val receivedBy:      String = "",
    @SerializedName("created_at")       val createdAt:       String = "",
    @SerializedName("enrollment_id")    val enrollmentId:    Long   = 0,
    @SerializedName("session_name")     val sessionName:     String = "",
    @SerializedName("class_name")       val className:       String = "",
    @SerializedName("section_name")     val sectionName:     String = "",
    @SerializedName("class_section")    val classSection:    String = ""
)
