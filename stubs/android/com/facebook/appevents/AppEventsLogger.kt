// Stand-in for Facebook app events, an ad-attribution service that cannot start here without its
// maker's app id and servers: each event is written to the log under the tag "AppEventsLogger".
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String) {
        Log.i("AppEventsLogger", eventName)
    }

    companion object {
        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
