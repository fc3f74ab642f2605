/*
 * Describes a saved recording; key adds createdAt so repeat recordings of one channel stay
 * distinct, while channelKey groups them.
 */
package com.example.teleaccesplus

internal data class RecordingItem(
    val type: String,
    val id: Long,
    val name: String,
    val categoryName: String,
    val filePath: String,
    val createdAt: Long = System.currentTimeMillis()
) {
    val key: String
        get() = "$type:$id:$createdAt"

    val channelKey: String
        get() = "$type:$id"
}
