/*
 * Adds a GET root route that answers with a fixed version string, and three POST endpoints that
 * reply with a map holding result true and do nothing else.
 */
package ru.sylatia.kscrypto

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun Route.homeRoute() {
    get("/") {
        call.respond("KSCrypto v.1.01")
    }
    post("/npx/v1/deletearchive/") {
        call.respond(mapOf("result" to true))
    }

    post("crypto/clear/v1/") {
        call.respond(mapOf("result" to true))
    }

    post("crypto/runexcelrep2/v1/") {
        call.respond(mapOf("result" to true))
    }
}
