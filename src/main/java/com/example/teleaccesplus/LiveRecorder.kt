/*
 * Records live channels to .ts files in the background, one recording per channel key at a time.
 * start saves a RecordingItem to the stored list, then launches an IO coroutine that picks a
 * stream URL and copies the HTTP stream to disk until the stream ends, the job is cancelled or an
 * error occurs. The jobs and connections maps, keyed "live:<id>", are shared by start, stop and
 * each job's cleanup. A recording that leaves a missing or empty file is deleted and dropped from
 * the saved list.
 */
package com.example.teleaccesplus

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal object LiveRecorder {
    /**
     * SupervisorJob keeps one failed recording from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val connections = ConcurrentHashMap<String, HttpURLConnection>()

    fun activeKeys(): Set<String> {
        return jobs.filterValues { it.isActive }.keys.toSet()
    }

    fun isRecording(channelKey: String): Boolean {
        return jobs[channelKey]?.isActive == true
    }

    fun start(context: Context, session: LoginResult, channel: LiveChannel): RecordingItem? {
        val key = "live:${channel.id}"
        // Null signals that this channel already has an active recording.
        if (isRecording(key)) return null
        val appContext = context.applicationContext
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used instead.
        val outputDir = File(
            appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: appContext.filesDir,
            "TeleAccesPlus/Enregistrements"
        )
        if (!outputDir.exists()) outputDir.mkdirs()

        val startedAt = System.currentTimeMillis()
        // For example, "Canal+ Sport  1" becomes "Canal_Sport_1"; a name with no kept characters
        // falls back to "chaine_<id>".
        val safeName = channel.name
            .replace(Regex("[^A-Za-z0-9À-ÿ _.-]"), "")
            .trim()
            .replace(Regex("\\s+"), "_")
            .take(60)
            .ifBlank { "chaine_${channel.id}" }
        // Milliseconds keep the file names of quick successive recordings distinct.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(startedAt))
        val outputFile = File(outputDir, "${safeName}_${timestamp}.ts")
        val recording = RecordingItem("live", channel.id, channel.name, channel.categoryName, outputFile.absolutePath, startedAt)
        // Saved before the job starts, so that a failed job's cleanup always finds it.
        saveRecordings(appContext, loadRecordings(appContext) + recording)

        val job = scope.launch {
            var finalizeSuccess = false
            var connection: HttpURLConnection? = null
            try {
                try {
                    // Prefer a direct .ts stream, otherwise fall back to the first candidate.
                    val url = liveCandidateUrls(session, channel.id).firstOrNull { it.endsWith(".ts", ignoreCase = true) }
                        ?: liveCandidateUrls(session, channel.id).firstOrNull()
                        ?: return@launch
                    connection = URL(url).openConnection() as HttpURLConnection
                    connections[key] = connection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 20_000
                    // Zero means reads never time out, so a stalled stream only ends through
                    // stop's disconnect.
                    connection.readTimeout = 0
                    connection.setRequestProperty("User-Agent", "TeleAccesPlus/1.0 Android")
                    val code = connection.responseCode
                    if (code !in 200..299) throw Exception("HTTP $code")
                    connection.inputStream.buffered(128 * 1024).use { input ->
                        FileOutputStream(outputFile).buffered(128 * 1024).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            // Cancellation is seen only between reads, since a blocking read is
                            // not interrupted by it.
                            while (isActive) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read > 0) output.write(buffer, 0, read)
                            }
                            output.flush()
                        }
                    }
                } catch (_: Exception) {
                    // Laisse le nettoyage décider à partir de la taille du fichier.
                }
                // Any non-empty file counts as a success, even after an error or a stop.
                finalizeSuccess = outputFile.exists() && outputFile.length() > 0L
            } finally {
                // Only this job's own entries: a new recording of the channel may already have its own.
                connection?.let { connections.remove(key, it) }
                connection?.disconnect()
                // The two-argument remove deletes the entry only while it still maps to this job.
                jobs.remove(key, coroutineContext.job)
                if (!finalizeSuccess) {
                    outputFile.delete()
                    val current = loadRecordings(appContext)
                    saveRecordings(appContext, current.filterNot { it.key == recording.key })
                }
            }
        }
        // isRecording and stop find the job through this entry.
        jobs[key] = job
        return recording
    }

    fun stop(channelKey: String) {
        // Disconnecting first makes a blocked read fail, letting the job reach its cleanup.
        connections.remove(channelKey)?.disconnect()
        jobs.remove(channelKey)?.cancel()
    }
}
