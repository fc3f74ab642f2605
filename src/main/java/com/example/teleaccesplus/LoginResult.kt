/*
 * Carries a login outcome: success flag, message, and the account and server details that later
 * requests are built from.
 */
package com.example.teleaccesplus

internal data class LoginResult(
    val success: Boolean,
    val message: String,
    val clientName: String = "",
    val expiration: String = "",
    val serverName: String = "",
    val serverBaseUrl: String = "",
    val username: String = "",
    val password: String = "",
    val referralCode: String = ""
)
