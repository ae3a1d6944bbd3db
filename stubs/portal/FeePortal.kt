// Stand-in for the school's fee portal (a PHP server out of reach): serves the endpoints of
// ApiService from stubs/portal/portal-data.json, with its own tokens, figures, logo and PDFs.
package portal

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO

class School(val id: Long, val code: String, val name: String, val logoPath: String)

class Voucher(
    val id: Long, val monthFrom: Int, val monthTo: Int, val year: Int, val issueDate: String,
    val dueDate: String, val feeType: String, val fee: Long, val arrears: Long, val fine: Long,
    val discount: Long
) {
    val total get() = fee + arrears + fine - discount
}

class Receipt(
    val id: Long, val voucherId: Long, val createdAt: String, val amount: Long, val method: String,
    val remarks: String, val receivedBy: String
)

class Notice(val title: String, val message: String, val createdAt: String, val isRead: Boolean)

class Student(
    val id: Long, val adNo: String, var password: String, val fullName: String, val mobile: String,
    val enrollmentId: Long, val sessionId: Long, val sessionName: String, val classId: Long,
    val className: String, val sectionId: Long, val sectionName: String,
    val vouchers: List<Voucher>, val receipts: List<Receipt>, val notices: List<Notice>
) {
    var fcmToken: String? = null
    val classSection get() = "$className - $sectionName"
    fun receiptsOf(v: Voucher) = receipts.filter { it.voucherId == v.id }
    fun paid(v: Voucher) = receiptsOf(v).sumOf { it.amount }
}

class Data(val school: School, val students: List<Student>)

class Session(val studentId: Long, val schoolId: Long, val expiresAt: LocalDateTime)

object FeePortal {
    private val gson = GsonBuilder().serializeNulls().create()
    private val data = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        .fromJson(File("stubs/portal/portal-data.json").readText(), Data::class.java)
    private val tokens = HashMap<String, Session>()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private const val API = "api/parents/"

    /** Binds 127.0.0.1 (port 0 picks a free one); the app's base URL is http://127.0.0.1:PORT/fees/. */
    fun start(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/fees/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/fees/")
        val base = "http://${ex.requestHeaders.getFirst("Host")}/fees/"
        val form = params(ex.requestURI.rawQuery) + params(String(ex.requestBody.readBytes()))
        val pdf = Regex("pdf/(voucher|receipt)_(\\d+)\\.pdf").matchEntire(path)
        val authed = listOf("parent_dashboard.php", "parent_profile.php", "parent_vouchers.php", "parent_receipts.php",
            "parent_history.php", "parent_notifications.php", "parent_change_password.php").map { API + it } + "save_fcm_token.php"

        when {
            path == API + "parent_login.php" -> json(ex, 200, login(form, base))
            path == data.school.logoPath -> send(ex, 200, "image/png", logo())
            pdf != null -> pdf(ex, pdf.groupValues[1], pdf.groupValues[2].toLong(), form.containsKey("download"))
            path !in authed -> send(ex, 404, "text/plain", "Not found".toByteArray())
            else -> {
                val s = student(ex, form)
                val denied = mapOf("success" to false, "message" to "Invalid or expired session. Please login again.")
                when {
                    s == null && (path.endsWith("parent_profile.php") || path.endsWith("parent_change_password.php")) ->
                        json(ex, 401, denied)
                    s == null -> json(ex, 200, denied + ("logout" to true))
                    else -> json(ex, 200, when (path.removePrefix(API)) {
                        "parent_dashboard.php" -> dashboard(s, base)
                        "parent_profile.php" -> profile(s)
                        "parent_vouchers.php" -> vouchers(s, base)
                        "parent_receipts.php" -> receipts(s, base)
                        "parent_history.php" -> history(s, base)
                        "parent_notifications.php" -> notifications(s)
                        "parent_change_password.php" -> changePassword(s, form)
                        else -> saveFcmToken(s, form)
                    })
                }
            }
        }
    }

    private fun login(form: Map<String, String>, base: String): Map<String, Any?> {
        val s = data.students.find { it.adNo == form["ad_no"] }
        if (form["school_code"] != data.school.code || s == null || s.password != form["password"]) {
            return mapOf("success" to false, "message" to "Invalid institute code, admission number or password.")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        val expiresAt = LocalDateTime.now().plusDays(30).withNano(0)
        tokens[token] = Session(s.id, data.school.id, expiresAt)
        return mapOf(
            "success" to true, "message" to "Login successful",
            "student" to mapOf(
                "student_id" to s.id, "school_id" to data.school.id, "school_code" to data.school.code,
                "ad_no" to s.adNo, "full_name" to s.fullName, "school_name" to data.school.name,
                "logo_path" to data.school.logoPath, "logo_url" to base + data.school.logoPath
            ),
            "token" to token, "token_type" to "Bearer", "expires_at" to expiresAt.format(stamp)
        )
    }

    /** The student of a live token issued for the student_id and school_id that the call sends. */
    private fun student(ex: HttpExchange, form: Map<String, String>): Student? {
        val session = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] ?: return null
        if (session.expiresAt.isBefore(LocalDateTime.now()) ||
            session.studentId != form["student_id"]?.toLongOrNull() ||
            session.schoolId != form["school_id"]?.toLongOrNull()
        ) return null
        return data.students.find { it.id == session.studentId }
    }

    private fun studentJson(s: Student, base: String) = mapOf(
        "student_id" to s.id, "school_id" to data.school.id, "ad_no" to s.adNo, "full_name" to s.fullName,
        "school_name" to data.school.name, "logo_path" to data.school.logoPath,
        "logo_url" to base + data.school.logoPath, "enrollment_id" to s.enrollmentId,
        "session_id" to s.sessionId, "session_name" to s.sessionName, "class_id" to s.classId,
        "class_name" to s.className, "section_id" to s.sectionId, "section_name" to s.sectionName,
        "class_section" to s.classSection
    )

    private fun dashboard(s: Student, base: String): Map<String, Any?> {
        val statuses = s.vouchers.map { status(s, it) }
        val due = s.vouchers.filter { s.paid(it) < it.total }.sortedBy { it.dueDate }
        return mapOf(
            "success" to true, "message" to "Dashboard loaded", "logout" to false,
            "student" to studentJson(s, base),
            "fees" to mapOf(
                "total_payable" to s.vouchers.sumOf { it.total },
                "paid_amount" to s.vouchers.sumOf { minOf(s.paid(it), it.total) },
                "outstanding" to due.sumOf { it.total - s.paid(it) },
                "unpaid_count" to statuses.count { it == "unpaid" },
                "partial_count" to statuses.count { it == "partial" },
                "paid_count" to statuses.count { it == "paid" }
            ),
            "payments" to mapOf("total_received" to s.receipts.sumOf { it.amount }, "receipt_count" to s.receipts.size),
            "next_due" to due.firstOrNull()?.let {
                mapOf("voucher_id" to it.id, "due_date" to it.dueDate, "amount" to it.total - s.paid(it), "voucher_count" to due.size)
            },
            "unread_notifications" to s.notices.count { !it.isRead }
        )
    }

    private fun profile(s: Student) = mapOf(
        "success" to true, "message" to "Profile loaded",
        "profile" to mapOf(
            "student_id" to s.id, "student_name" to s.fullName, "admission_no" to s.adNo,
            "session_name" to s.sessionName, "class_name" to s.className, "section_name" to s.sectionName,
            "mobile" to s.mobile
        )
    )

    private fun vouchers(s: Student, base: String): Map<String, Any?> {
        val list = s.vouchers.map { v ->
            val status = status(s, v)
            val url = "${base}pdf/voucher_${v.id}.pdf"
            mapOf(
                "voucher_id" to v.id, "enrollment_id" to s.enrollmentId, "month" to month(v),
                "fee_month_from" to v.monthFrom, "fee_month_to" to v.monthTo, "fee_year" to v.year,
                "session_name" to s.sessionName, "class_name" to s.className, "section_name" to s.sectionName,
                "class_section" to s.classSection, "issue_date" to v.issueDate, "due_date" to v.dueDate,
                "paid_date" to if (status == "paid") s.receiptsOf(v).maxOfOrNull { it.createdAt }?.take(10) else null,
                "previous_arrears" to v.arrears, "fine_amount" to v.fine, "discount_extra" to v.discount,
                "total_payable" to v.total, "paid_amount" to s.paid(v), "balance" to maxOf(v.total - s.paid(v), 0L),
                "status" to status, "status_label" to label(status),
                "status_color" to mapOf("paid" to "#15803D", "partial" to "#B45309", "unpaid" to "#B91C1C")[status],
                "fee_type" to v.feeType, "can_view" to true, "can_download" to true,
                "view_url" to url, "download_url" to "$url?download=1"
            )
        }
        return mapOf("success" to true, "message" to "Vouchers loaded", "count" to list.size, "vouchers" to list)
    }

    private fun receipts(s: Student, base: String): Map<String, Any?> {
        val list = s.receipts.sortedByDescending { it.createdAt }.map { r ->
            mapOf(
                "receipt_id" to r.id, "admission_no" to s.adNo, "student_name" to s.fullName,
                "class_name" to s.className, "section_name" to s.sectionName, "class_section" to s.classSection,
                "session_id" to s.sessionId, "session_name" to s.sessionName,
                "payment_date" to r.createdAt.take(10), "payment_date_display" to dateDisplay(r.createdAt),
                "amount" to r.amount, "amount_display" to money(r.amount), "payment_method" to r.method,
                "remarks" to r.remarks, "status" to "PAID", "print_url" to "${base}pdf/receipt_${r.id}.pdf"
            )
        }
        val total = s.receipts.sumOf { it.amount }
        return mapOf(
            "success" to true, "message" to "Receipts loaded",
            "school" to mapOf("school_id" to data.school.id, "school_name" to data.school.name),
            "student" to mapOf("student_id" to s.id, "admission_no" to s.adNo, "student_name" to s.fullName),
            "summary" to mapOf("receipt_count" to list.size, "total_paid" to total, "total_paid_display" to money(total)),
            "receipts" to list
        )
    }

    private fun history(s: Student, base: String): Map<String, Any?> {
        val list = s.receipts.sortedByDescending { it.createdAt }.map { r ->
            mapOf(
                "receipt_id" to r.id, "receipt_no" to receiptNo(r), "payment_date" to r.createdAt.take(10),
                "amount" to r.amount, "method" to r.method, "remarks" to r.remarks, "received_by" to r.receivedBy,
                "created_at" to r.createdAt, "enrollment_id" to s.enrollmentId, "session_name" to s.sessionName,
                "class_name" to s.className, "section_name" to s.sectionName, "class_section" to s.classSection
            )
        }
        return mapOf(
            "success" to true, "message" to "History loaded", "logout" to false, "student" to studentJson(s, base),
            "summary" to mapOf("total_paid" to s.receipts.sumOf { it.amount }, "payment_count" to list.size),
            "count" to list.size, "history" to list
        )
    }

    private fun notifications(s: Student) = mapOf(
        "success" to true, "message" to "Notifications loaded", "total" to s.notices.size,
        "notifications" to s.notices.sortedByDescending { it.createdAt }.map {
            mapOf("title" to it.title, "message" to it.message, "created_at" to it.createdAt, "is_read" to it.isRead)
        }
    )

    private fun changePassword(s: Student, form: Map<String, String>): Map<String, Any?> {
        val newPassword = form["new_password"].orEmpty()
        return when {
            form["current_password"] != s.password -> mapOf("success" to false, "message" to "Current password is incorrect.")
            newPassword != form["confirm_password"] ->
                mapOf("success" to false, "message" to "New password and confirm password do not match.")
            else -> {
                s.password = newPassword
                mapOf("success" to true, "message" to "Password changed successfully. Please login again.")
            }
        }
    }

    private fun saveFcmToken(s: Student, form: Map<String, String>): Map<String, Any?> {
        s.fcmToken = form["fcm_token"]
        return mapOf(
            "success" to true, "message" to "FCM token saved", "student_id" to s.id, "ad_no" to s.adNo,
            "full_name" to s.fullName
        )
    }

    private fun pdf(ex: HttpExchange, kind: String, id: Long, download: Boolean) {
        val s = data.students.find { s -> if (kind == "voucher") s.vouchers.any { it.id == id } else s.receipts.any { it.id == id } }
            ?: return send(ex, 404, "text/plain", "Not found".toByteArray())
        val head = listOf(data.school.name, "Student: ${s.fullName}  (Adm. No ${s.adNo})",
            "Class: ${s.classSection}   Session: ${s.sessionName}")
        val lines = if (kind == "voucher") {
            val v = s.vouchers.first { it.id == id }
            listOf("Fee Voucher - ${month(v)}") + head + listOf(
                "Issue date: ${v.issueDate}   Due date: ${v.dueDate}", "${v.feeType}: ${money(v.fee)}",
                "Previous arrears: ${money(v.arrears)}", "Fine: ${money(v.fine)}", "Discount: ${money(v.discount)}",
                "Total payable: ${money(v.total)}", "Paid: ${money(s.paid(v))}",
                "Balance: ${money(maxOf(v.total - s.paid(v), 0L))}", "Status: ${label(status(s, v))}"
            )
        } else {
            val r = s.receipts.first { it.id == id }
            listOf("Fee Receipt ${receiptNo(r)}") + head + listOf(
                "Payment date: ${dateDisplay(r.createdAt)}", "Voucher: ${month(s.vouchers.first { it.id == r.voucherId })}",
                "Amount: ${money(r.amount)}", "Method: ${r.method}", "Received by: ${r.receivedBy}", "Remarks: ${r.remarks}"
            )
        }
        if (download) ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"${kind}_$id.pdf\"")
        send(ex, 200, "application/pdf", pdfOf(lines))
    }

    /** One A4 page of Helvetica text lines, with the byte offsets of its five objects in the xref table. */
    private fun pdfOf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, line ->
            val escaped = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            "BT /F1 ${if (i == 0) 16 else 11} Tf 50 ${790 - i * 24} Td ($escaped) Tj ET"
        }.joinToString("\n")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** A plain 96 px logo: a white disc on the school's blue. */
    private fun logo(): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 96) for (y in 0 until 96) {
            image.setRGB(x, y, if ((x - 48) * (x - 48) + (y - 48) * (y - 48) < 900) 0xFFFFFF else 0x1E3A8A)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun status(s: Student, v: Voucher) = s.paid(v).let { if (it >= v.total) "paid" else if (it > 0) "partial" else "unpaid" }

    private fun label(status: String) = mapOf("paid" to "Paid", "partial" to "Partially Paid", "unpaid" to "Unpaid")[status]

    private fun month(v: Voucher): String {
        fun name(m: Int) = Month.of(m).getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        return if (v.monthTo != v.monthFrom) "${name(v.monthFrom)} - ${name(v.monthTo)} ${v.year}" else "${name(v.monthFrom)} ${v.year}"
    }

    private fun receiptNo(r: Receipt) = "RCP-%05d".format(r.id)

    private fun money(amount: Long) = "Rs. " + NumberFormat.getNumberInstance(Locale("en", "PK")).format(amount)

    private fun dateDisplay(date: String) =
        LocalDate.parse(date.take(10)).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))

    private fun params(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun json(ex: HttpExchange, code: Int, body: Any) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val server = FeePortal.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Fee portal stand-in: http://127.0.0.1:${server.address.port}/fees/")
}
