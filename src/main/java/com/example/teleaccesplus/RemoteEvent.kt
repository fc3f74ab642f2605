/*
 * Holds an event's id, title, date and time texts, image, start and end.
 */
package com.example.teleaccesplus

private data class RemoteEvent(
    val id: String,
    val title: String,
    val dateText: String,
    val timeText: String,
    val imageUrl: String,
    val startAt: String = "",
    val endAt: String = ""
)
