/*
 * Describes one live channel; logo, archive flag and archive duration default to empty, false and
 * zero.
 */
package com.example.teleaccesplus

internal data class LiveChannel(
    val id: Long,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val logoUrl: String = "",
    val tvArchive: Boolean = false,
    val archiveDuration: Int = 0
)
