// Stand-in for Firebase Installations, a device-registration service that cannot start here without
// its maker's configuration and servers: each install gets one random token, handed to the listener.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstallationTokenResult(val token: String)

class FirebaseInstallations private constructor() {
    private val installationToken = UUID.randomUUID().toString()

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> =
        Tasks.forResult(InstallationTokenResult(installationToken))

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
