/*
 * Groups a delivery date, server time and shift details; every field is nullable, so readers must
 * handle missing values.
 */
package co.calnoria.model

data class DeliverySlotDetails(
    val delivery_date: String?,
    val server_current_time: Long?,
    val shift_details: ShiftDetails?
)
