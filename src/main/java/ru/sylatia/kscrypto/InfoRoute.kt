package ru.sylatia.kscrypto

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import ru.sylatia.kscrypto.models.Info
import ru.sylatia.kscrypto.utils.AppUtils

fun Route.infoRoute() {
    post("module/info/v1/") {
        // The ver here is fixed and separate from the version string returned by the home
        // route. The context may be null and is passed on unchanged.
        val info = Info(
                prog = AppUtils.getApplicationName(MainApplication.context?.get()),
                ver = "0.6.3",
                pid = AppUtils.pid.toString(),
                user = "${AppUtils.device} ${AppUtils.osVersion}",
                os = "Android",
                mod = "cpro"
        )
        call.respond(info)
    }
}
