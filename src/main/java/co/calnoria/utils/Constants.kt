package co.calnoria.utils

import java.text.SimpleDateFormat
import java.util.Locale

object Constants {
    var FIREBASE_DEVICE_TOKEN: String = ""

    /**
     * Turns a server timestamp ("yyyy-MM-dd..." ) into "dd-MM-yyyy"; null when it cannot be read.
     */
    fun parseDateToddMMyyyy(date: String?): String? {
        return try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date!!.take(10))
            SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(parsed!!)
        } catch (e: Exception) {
            null
        }
    }
}
