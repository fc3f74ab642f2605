/*
 * Holds one favorite entry; key joins type and id, e.g. "live:42".
 */
package com.example.teleaccesplus

internal data class FavoriteItem(
    val type: String,
    val id: Long,
    val name: String,
    val categoryName: String,
    val extension: String = ""
) {
    val key: String get() = "$type:$id"
}
