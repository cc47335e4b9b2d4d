package ru.sylatia.kscrypto

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import ru.sylatia.kscrypto.models.Info
import ru.sylatia.kscrypto.utils.AppUtils

fun Route.infoRoute() {
    post("module/info/v1/") {
        // The app_version here is fixed and separate from the version string returned by the home
        // route. The context may be null and is passed on unchanged.
        val info = Info(
                app_name = AppUtils.getApplicationName(MainApplication.context?.get()),
                app_version = "0.6.3",
                app_pid = AppUtils.pid.toString(),
                os_name = "${AppUtils.device} ${AppUtils.osVersion}",
                os_family = "Android",
                lang_name = "cpro"
        )
        call.respond(info)
    }
}
