package co.calnoria.model

data class TimeShotResponseModel(
    val end_time: Int?,
    val start_time: Int?,
    val time_format: String?
)
