/*
 * Time slot with start_time, end_time and their time_format, all nullable.
 */
package co.calnoria.model

data class TimeSlotResponseModel(
    val end_time: Int?,
    val start_time: Int?,
    val time_format: String?
)
