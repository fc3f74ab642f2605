/*
 * Holds a series' id and name, and its category id and name.
 */
package com.example.teleaccesplus

private data class SeriesItem(
    val id: Long,
    val name: String,
    val categoryId: String,
    val categoryName: String
)
