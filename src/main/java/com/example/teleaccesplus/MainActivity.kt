/*
 * Runs a Compose app that logs into a panel server through its player_api.php, then lets the user
 * browse live channels, keep favourites, start recordings, manage saved accounts, hide channel
 * categories and read help. TeleAccessPlusScreens holds the session, the current screen name, the
 * error message and the quit flag as Compose state. A successful login swaps the login form for
 * the home screen, and screens switch by name string. Sub-screens load panel data in a
 * LaunchedEffect on the IO dispatcher. Credentials, saved accounts, hidden categories and
 * recordings are kept as JSON strings in the "teleacces" preferences, and favourites in a separate
 * "favorites" file.
 */
package com.example.teleaccesplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.teleaccesplus.ComposableSingletons_MainActivityKt as Lambdas
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * The activity keeps no fields; all app state lives in the composables started here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            TeleAccesPlusApp()
        }
    }
}

/**
 * Colours shared by these composables and by Lambdas; Gold marks favourites and error messages.
 */
internal val Blue = Color(0xFF1E88E5)
internal val Background = Color(0xFF0A0F1C)
internal val Panel = Color(0xFF16213A)
internal val Gray = Color(0xFF9AA5B8)
internal val White = Color(0xFFFFFFFF)
internal val Gold = Color(0xFFFFC857)

/** The device's language, read by the labels that go through tr. */
internal val LocalAppLanguage = staticCompositionLocalOf { "fr" }

/** The label of [key]: English where the language is "en", else French. */
internal fun tr(language: String, key: String): String = when (key) {
    "back" -> if (language == "en") "Back" else "Retour"
    else -> key
}

@Composable
fun TeleAccesPlusApp() = Lambdas.themedApp()

/** The app itself: login first, then home and the screens that it opens. */
@Composable
fun TeleAccessPlusScreens() {
    val context = LocalContext.current
    val prefs = remember { prefs(context) }
    val scope = rememberCoroutineScope()
    // Null until a login succeeds, and while it is null only the login form is shown.
    var session by remember { mutableStateOf<LoginResult?>(null) }
    // Screen name; "home" and any name not matched below show HomeScreen.
    var screen by remember { mutableStateOf("home") }
    // Last login error, shown under every screen and cleared by the next successful login.
    var message by remember { mutableStateOf("") }
    var quitting by remember { mutableStateOf(false) }
    // Shared by the login form and the saved-accounts screen. A failed attempt only sets message,
    // so when it is called from UsersScreen the current session and screen stay as they were. On
    // success the pair becomes the remembered credentials and is added to the saved accounts, and
    // only then does the session switch and home show.
    val connect: (String, String) -> Unit = { username, password ->
        scope.launch {
            // login makes blocking network reads, so it runs on the IO dispatcher; the state
            // writes after it run back in the composition's scope.
            val result = withContext(Dispatchers.IO) { login(context.getString(R.string.panel_url), username, password) }
            message = if (result.success) "" else result.message
            if (result.success) {
                prefs.edit().putString("username", username).putString("password", password).apply()
                saveUser(prefs, username, password)
                session = result
                screen = "home"
            }
        }
    }
    // Opens the URL held in the given string resource, such as support_url or site_url, with an
    // ACTION_VIEW intent.
    val open = { url: Int -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(url)))) }
    // The first locale's language code, such as "en" or "fr", becomes LocalAppLanguage for
    // everything below.
    CompositionLocalProvider(LocalAppLanguage provides LocalConfiguration.current.locales[0].language) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copied to a local val because a delegated var cannot be smart-cast to non-null.
                val current = session
                if (current == null) {
                    LoginScreen(prefs, connect) { quitting = true }
                } else {
                    // Every screen except home gets a back button that returns to home.
                    if (screen != "home") {
                        TextButton(onClick = { screen = "home" }, content = Lambdas.backLabel)
                    }
                    when (screen) {
                        "live" -> LiveScreen(current, prefs)
                        "users" -> UsersScreen(prefs, connect, open)
                        "countries" -> CountriesScreen(current, prefs)
                        "help" -> HelpScreen(open)
                        else -> HomeScreen(current, { screen = it }) { quitting = true }
                    }
                }
                if (message.isNotEmpty()) Text(message, color = Gold)
            }
        }
        // The quit buttons raise this dialog; confirming finishes the hosting Activity, while
        // cancelling or dismissing only clears the flag.
        if (quitting) {
            AlertDialog(
                onDismissRequest = { quitting = false },
                confirmButton = { TextButton(onClick = { (context as Activity).finish() }, content = Lambdas.quitLabel) },
                dismissButton = { TextButton(onClick = { quitting = false }, content = Lambdas.cancelLabel) },
                title = Lambdas.quitTitle,
                text = Lambdas.quitQuestion,
            )
        }
    }
}

@Composable
private fun LoginScreen(prefs: SharedPreferences, connect: (String, String) -> Unit, quit: () -> Unit) {
    // Prefilled from the remembered credentials once, when the form enters the composition; later
    // preference changes do not refresh the fields.
    var username by remember { mutableStateOf(prefs.getString("username", "").orEmpty()) }
    var password by remember { mutableStateOf(prefs.getString("password", "").orEmpty()) }
    Row { Box(Modifier.weight(1f)); TextButton(onClick = quit, content = Lambdas.loginQuitIcon) }
    Card(Modifier.fillMaxWidth().height(220.dp), content = Lambdas.brandCard)
    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = Lambdas.usernameLabel, singleLine = true)
    OutlinedTextField(
        password, { password = it }, Modifier.fillMaxWidth(), label = Lambdas.passwordLabel, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    Button(onClick = { connect(username, password) }, Modifier.fillMaxWidth()) { Text("CONNEXION") }
    // Forgets only the remembered username and password; the same account stays in the saved users
    // map.
    TextButton(
        onClick = {
            prefs.edit().remove("username").remove("password").apply()
            username = ""
            password = ""
        },
        content = Lambdas.clearCredentialsLabel,
    )
}

@Composable
private fun HomeScreen(session: LoginResult, show: (String) -> Unit, quit: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // expiration is empty for accounts without an expiry, so only the username and a bare
        // bullet show.
        Text("${session.username} • ${session.expiration}", Modifier.weight(1f), color = Gray)
        TextButton(onClick = quit, content = Lambdas.homeQuitIcon)
    }
    Card(Modifier.fillMaxWidth().height(200.dp), content = Lambdas.brandCard)
    Box(Modifier.fillMaxWidth().height(160.dp).clickable { show("live") }, content = Lambdas.liveTvCard)
    // Each pair becomes a full-width button that switches to the named screen.
    for ((screen, label) in listOf("users" to Lambdas.usersButtonLabel, "countries" to Lambdas.countriesButtonLabel, "help" to Lambdas.helpButtonLabel)) {
        Button(onClick = { show(screen) }, Modifier.fillMaxWidth(), content = label)
    }
}

@Composable
private fun LiveScreen(session: LoginResult, prefs: SharedPreferences) {
    val context = LocalContext.current
    // Null while loading, then the list; a failed load gives an empty list, so both cases show no
    // channels.
    var channels by remember { mutableStateOf<List<LiveChannel>?>(null) }
    var favorites by remember { mutableStateOf(loadFavorites(context)) }
    // Holds keys in the "live:<id>" form. It is re-read after each start or stop because the
    // labels read this copy, not LiveRecorder.
    var recording by remember { mutableStateOf(LiveRecorder.activeKeys()) }
    // Read on every recomposition from the same "hidden" set that CountriesScreen writes, so the
    // categories hidden there drop out of the list below.
    val hidden = prefs.getStringSet("hidden", emptySet()).orEmpty()
    // Keyed on the session, so channels load again only when the session object changes.
    LaunchedEffect(session) {
        channels = withContext(Dispatchers.IO) { runCatching { loadLiveChannels(session) }.getOrDefault(emptyList()) }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Favourites come first, in name order, and show even when their category is hidden.
        items(favorites) { favorite ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("★ ${favorite.name}", Modifier.weight(1f), color = Gold)
                TextButton(onClick = { favorites = toggleFavorite(context, favorite) }, content = Lambdas.removeFavoriteLabel)
            }
        }
        items(channels.orEmpty().filter { it.categoryId !in hidden }) { channel ->
            val favorite = FavoriteItem("live", channel.id, channel.name, channel.categoryName)
            // Same form as RecordingItem.channelKey for type "live", e.g. "live:42".
            val key = "live:${channel.id}"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(channel.name, color = White)
                    Text(channel.categoryName, color = Gray, fontSize = 12.sp)
                }
                // The star is filled when a favourite with the same key exists. Toggling writes
                // storage and replaces the list with the reloaded one.
                TextButton(onClick = { favorites = toggleFavorite(context, favorite) }) {
                    Text(if (favorites.any { it.key == favorite.key }) "★" else "☆", color = Gold)
                }
                // The click asks LiveRecorder directly whether the channel is recording, then
                // refreshes recording.
                TextButton(
                    onClick = {
                        if (LiveRecorder.isRecording(key)) LiveRecorder.stop(key)
                        else LiveRecorder.start(context, session, channel)
                        recording = LiveRecorder.activeKeys()
                    },
                ) { Text(if (key in recording) "STOP" else "REC") }
            }
        }
    }
}

@Composable
private fun UsersScreen(prefs: SharedPreferences, connect: (String, String) -> Unit, open: (Int) -> Unit) {
    // Read once, then replaced by saveUser's returned map after each add.
    var users by remember { mutableStateOf(savedUsers(prefs)) }
    var adding by remember { mutableStateOf(false) }
    // One row per saved account; its button logs in through the shared connect with the stored
    // password.
    users.forEach { (username, password) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(username, Modifier.weight(1f), color = White)
            TextButton(onClick = { connect(username, password) }, content = Lambdas.useUserLabel)
        }
        // Accounts are deleted by the support only: the button asks it on WhatsApp.
        TextButton(onClick = { open(R.string.support_url) }, content = Lambdas.protectedDeletionLabel)
    }
    Button(onClick = { adding = true }, content = Lambdas.addUserLabel)
    if (adding) {
        // Declared inside if (adding), so these fields leave the composition with the dialog and
        // start empty each time it opens.
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(onClick = { users = saveUser(prefs, username, password); adding = false }) { Text("ENREGISTRER") }
            },
            dismissButton = { TextButton(onClick = { adding = false }, content = Lambdas.cancelLabel) },
            text = {
                Column {
                    OutlinedTextField(username, { username = it }, label = Lambdas.usernameLabel, singleLine = true)
                    OutlinedTextField(password, { password = it }, label = Lambdas.passwordLabel, singleLine = true)
                }
            },
        )
    }
}

@Composable
private fun CountriesScreen(session: LoginResult, prefs: SharedPreferences) {
    // Maps category id to name; it stays empty until loaded, or when the load fails.
    var categories by remember { mutableStateOf(emptyMap<String, String>()) }
    // Copied into its own set and only ever replaced by new sets, so each change is a new state
    // value.
    var hidden by remember { mutableStateOf(prefs.getStringSet("hidden", emptySet()).orEmpty().toSet()) }
    LaunchedEffect(session) {
        categories = withContext(Dispatchers.IO) { runCatching { loadCategories(session) }.getOrDefault(emptyMap()) }
    }
    // Every change goes through here so the state and the "hidden" preference stay equal.
    val update = { ids: Set<String> ->
        hidden = ids
        prefs.edit().putStringSet("hidden", ids).apply()
    }
    Row {
        TextButton(onClick = { update(emptySet()) }, content = Lambdas.showAllLabel)
        // Hides every category loaded so far; before the categories load, this empties the set.
        TextButton(onClick = { update(categories.keys) }, content = Lambdas.hideAllLabel)
    }
    LazyColumn {
        items(categories.toList()) { (id, name) ->
            Row(
                Modifier.fillMaxWidth().toggleable(id !in hidden) { update(if (it) hidden - id else hidden + id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, Modifier.weight(1f), color = White)
                // onCheckedChange is null, so the switch only shows the state and the row's
                // toggleable takes the click.
                Switch(checked = id !in hidden, onCheckedChange = null)
            }
        }
    }
}

@Composable
private fun HelpScreen(open: (Int) -> Unit) = LazyColumn {
    // Each help entry becomes its own lazy item in this order, followed by the contact buttons.
    with(Lambdas) { listOf(helpFreezes, helpOneChannelCuts, helpBlackScreen, helpEpg, helpCatchUp, helpRecording, helpUsers, helpSpacer) }
        .forEach { item(content = it) }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { open(R.string.support_url) }, content = Lambdas.supportLabel)
            OutlinedButton(onClick = { open(R.string.site_url) }, content = Lambdas.siteLabel)
        }
    }
}

@Composable
internal fun LiveTvEmblem(modifier: Modifier) = Box(modifier.background(Blue.copy(alpha = 0.45f), RoundedCornerShape(18.dp)))

@Composable
internal fun HelpCard(title: String, description: String) = Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
    Column(Modifier.padding(14.dp)) {
        Text(title, color = White, fontWeight = FontWeight.Bold)
        Text(description, color = Gray, fontSize = 13.sp)
    }
}

/**
 * Holds the username, password, users, hidden and recordings entries.
 */
private fun prefs(context: Context) = context.getSharedPreferences("teleacces", Context.MODE_PRIVATE)

/**
 * Each entry's key is FavoriteItem.key, and its value is a JSON array of the item's fields.
 */
private fun favoritesStore(context: Context) = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

/**
 * Casts every element to T by position; an element of another type throws ClassCastException.
 */
private inline fun <reified T> JSONArray.elements() = (0 until length()).map { get(it) as T }

/**
 * Accounts are stored as one JSON object of username to password; with nothing stored, "{}" gives
 * an empty map.
 */
private fun savedUsers(prefs: SharedPreferences): Map<String, String> =
    JSONObject(prefs.getString("users", "{}")!!).let { users -> users.keys().asSequence().associateWith { users.getString(it) } }

/**
 * Merges and rewrites the whole object: {"a":"1"} plus ("a","2") stores {"a":"2"}. The merged map
 * is returned so callers can show it without rereading.
 */
private fun saveUser(prefs: SharedPreferences, username: String, password: String): Map<String, String> {
    val users = savedUsers(prefs) + (username to password)
    prefs.edit().putString("users", JSONObject(users).toString()).apply()
    return users
}

/** The favourites, kept by FavoriteItem.key. */
internal fun loadFavorites(context: Context): List<FavoriteItem> = favoritesStore(context).all.values
    .map { JSONArray(it as String).run { FavoriteItem(getString(0), getLong(1), getString(2), getString(3), getString(4)) } }
    .sortedBy { it.name }

/** Adds the item to the favourites, or removes it when it is there; gives the favourites. */
internal fun toggleFavorite(context: Context, item: FavoriteItem): List<FavoriteItem> {
    val store = favoritesStore(context)
    // Field order is type, id, name, categoryName, extension, which must match the indexes
    // loadFavorites reads.
    val fields = JSONArray(listOf(item.type, item.id, item.name, item.categoryName, item.extension))
    if (store.contains(item.key)) store.edit().remove(item.key).apply() else store.edit().putString(item.key, fields.toString()).apply()
    // Rereads the whole store, so the result comes back sorted by name.
    return loadFavorites(context)
}

/**
 * Reads the array of arrays written by saveRecordings, taking each inner array by index in that
 * same order, ending with createdAt.
 */
internal fun loadRecordings(context: Context): List<RecordingItem> =
    JSONArray(prefs(context).getString("recordings", "[]")).elements<JSONArray>()
        .map { RecordingItem(it.getString(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), it.getLong(5)) }

internal fun saveRecordings(context: Context, recordings: List<RecordingItem>) {
    // The whole list is rewritten each time, so callers pass the full list, not just a new item.
    val json = recordings.map { JSONArray(listOf(it.type, it.id, it.name, it.categoryName, it.filePath, it.createdAt)) }
    prefs(context).edit().putString("recordings", JSONArray(json).toString()).apply()
}

/** The panel's player_api.php for the session's account; without an action it answers the login. */
private fun playerApi(session: LoginResult, action: String = ""): String {
    // URL-encodes both values, so a space becomes "+" and an "&" cannot split the query.
    val account = "username=${URLEncoder.encode(session.username, "UTF-8")}&password=${URLEncoder.encode(session.password, "UTF-8")}"
    // readText is a blocking network read, so callers run it on the IO dispatcher. With action
    // "get_live_streams" the query ends in "&action=get_live_streams".
    return URL("${session.serverBaseUrl}/player_api.php?$account" + if (action.isEmpty()) "" else "&action=$action").readText()
}

/**
 * Never throws. It returns success with a formatted expiry when the panel reports auth 1, and the
 * refusal result for any other auth value. Any exception, including bad JSON or a missing
 * user_info, gives "Serveur injoignable".
 */
internal fun login(serverBaseUrl: String, username: String, password: String): LoginResult {
    // Holds the credentials so playerApi can build the login URL, and it is also the refusal
    // result.
    val attempt = LoginResult(false, "Identifiants refusés par le serveur", serverBaseUrl = serverBaseUrl, username = username, password = password)
    return try {
        val info = JSONObject(playerApi(attempt)).getJSONObject("user_info")
        // exp_date is in epoch seconds, or empty for an account that never expires.
        val expiration = info.optString("exp_date").toLongOrNull()?.let { SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(it * 1000)) }
        // optInt gives 0 when auth is missing, which counts as refused.
        if (info.optInt("auth") == 1) attempt.copy(success = true, message = "", expiration = expiration.orEmpty()) else attempt
    } catch (_: Exception) {
        attempt.copy(message = "Serveur injoignable")
    }
}

/**
 * Maps category_id to category_name; when an id repeats, the last entry wins.
 */
internal fun loadCategories(session: LoginResult): Map<String, String> =
    JSONArray(playerApi(session, "get_live_categories")).elements<JSONObject>().associate { it.getString("category_id") to it.getString("category_name") }

/**
 * Makes two requests, categories then streams, so each channel can carry its category name.
 */
internal fun loadLiveChannels(session: LoginResult): List<LiveChannel> {
    val categories = loadCategories(session)
    return JSONArray(playerApi(session, "get_live_streams")).elements<JSONObject>().map {
        // optString gives "" when category_id is absent, and an id missing from the categories
        // leaves categoryName empty.
        val categoryId = it.optString("category_id")
        // tv_archive equal to 1 becomes true; tv_archive_duration is 0 when missing.
        LiveChannel(
            it.getLong("stream_id"), it.getString("name"), categoryId, categories[categoryId].orEmpty(),
            it.optString("stream_icon"), it.optInt("tv_archive") == 1, it.optInt("tv_archive_duration"),
        )
    }
}

/** The addresses of a live stream for the session's account, HLS first, then the MPEG-TS one. */
internal fun liveCandidateUrls(session: LoginResult, streamId: Long): List<String> {
    // For stream 7 the two addresses end in /7.m3u8 and /7.ts.
    val stream = "${session.serverBaseUrl}/live/${session.username}/${session.password}/$streamId"
    return listOf("$stream.m3u8", "$stream.ts")
}
