/*
 * Two nullable delivery flags, so each one may be true, false or absent.
 */
package co.calnoria.model

data class ShiftDetails(
    val deliver_evening: Boolean?,
    val deliver_morning: Boolean?
)
