// Stand-in for the Firebase KTX entry point (see FirebaseAnalytics.kt).
package com.google.firebase.ktx

object Firebase
