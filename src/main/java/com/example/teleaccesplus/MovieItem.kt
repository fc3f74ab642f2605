/*
 * Holds a movie's id, name, category and file extension, by default mp4.
 */
package com.example.teleaccesplus

private data class MovieItem(
    val id: Long,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val extension: String = "mp4"
)
