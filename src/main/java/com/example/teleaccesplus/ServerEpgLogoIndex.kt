/*
 * Holds two string lookup maps, one keyed by id and one by name.
 */
package com.example.teleaccesplus

private data class ServerEpgLogoIndex(
    val byId: Map<String, String> = emptyMap(),
    val byName: Map<String, String> = emptyMap()
)
