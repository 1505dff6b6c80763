/*
 * Holds the app's user preferences, reading each one from a private SharedPreferences file once
 * when constructed and exposing it as a read-only property. Most values are Compose mutable state,
 * so composables that read them recompose when an update method changes them. Each update method
 * sets the in-memory value first and then writes the same key with apply(), so readers see the new
 * value before the disk write finishes. The instance reaches composables through LocalSettings.
 */
package io.priratia.feedstand

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Reading this without a provider above it throws; because it is static, replacing the provided
 * instance recomposes everything below the provider.
 */
val LocalSettings = staticCompositionLocalOf<Settings> { error("Settings not provided") }

class Settings(context: Context) {
    /**
     * Must stay declared before every property, since initializers run in order and each,
     * including the load helpers, reads sp.
     */
    private val sp = context.getSharedPreferences("feedstand", Context.MODE_PRIVATE)

    var listStyle by mutableStateOf(loadListStyle())
        private set
    var readerStyle by mutableStateOf(loadReaderStyle())
        private set
    /**
     * The stored enum name is matched by hand, so a missing or unrecognised name falls back to H1
     * instead of throwing.
     */
    var refreshInterval by mutableStateOf(
        sp.getString("refresh_interval", null)?.let { n -> RefreshInterval.values().firstOrNull { it.name == n } }
            ?: RefreshInterval.H1,
    )
        private set
    var refreshOnOpen by mutableStateOf(sp.getBoolean("refresh_on_open", true))
        private set
    var refreshWifiOnly by mutableStateOf(sp.getBoolean("refresh_wifi_only", false))
        private set
    var fetchConcurrency by mutableStateOf(sp.getInt("fetch_concurrency", 5))
        private set
    var articleRetention by mutableStateOf(sp.getInt("article_retention", 200))
        private set
    var colourScheme by mutableStateOf(loadColourScheme())
        private set
    var autoMarkRead by mutableStateOf(sp.getBoolean("auto_mark_read", false))
        private set
    /** Launcher icon name; "default" unless changed. */
    var appIcon by mutableStateOf(sp.getString("app_icon", "default") ?: "default")
        private set
    /** Whether feed favicons are shown. */
    var showFavicons by mutableStateOf(sp.getBoolean("show_favicons", false))
        private set
    /**
     * Plain fields, unlike the state-backed ones around them, so UI reading lastRefreshAt or
     * searchBackfilled is not told when they change.
     */
    var lastRefreshAt = sp.getLong("last_refresh_at", 0L)
        private set
    var searchBackfilled = sp.getBoolean("search_backfilled", false)
        private set

    // ── Server sync (mf_*) ──
    var mfEnabled by mutableStateOf(sp.getBoolean("mf_enabled", false)); private set
    var mfServerUrl by mutableStateOf(sp.getString("mf_server_url", "") ?: ""); private set
    var mfToken by mutableStateOf(sp.getString("mf_token", "") ?: ""); private set
    /**
     * Read once here; only updateMfWatermark changes it afterwards, in memory and on disk
     * together.
     */
    var mfWatermark = sp.getLong("mf_watermark", 0L); private set
    /** Keep local state on the first sync; off by default. */
    var mfKeepLocalOnFirstSync = sp.getBoolean("mf_keep_local", false); private set

    // ── Fever sync ────────────────────────
    var feverEnabled by mutableStateOf(sp.getBoolean("fv_enabled", false)); private set
    var feverEndpoint by mutableStateOf(sp.getString("fv_endpoint", "") ?: ""); private set
    var feverApiKey by mutableStateOf(sp.getString("fv_api_key", "") ?: ""); private set
    /** `since_id` watermark for Fever sync. */
    var feverSinceId = sp.getLong("fv_since_id", 0L); private set

    fun updateSearchBackfilled(value: Boolean) { searchBackfilled = value; sp.edit().putBoolean("search_backfilled", value).apply() }
    fun updateMfEnabled(value: Boolean) { mfEnabled = value; sp.edit().putBoolean("mf_enabled", value).apply() }
    /**
     * URL and token go into a single edit so both keys are committed together.
     */
    fun updateMfServer(url: String, token: String) { mfServerUrl = url; mfToken = token; sp.edit().putString("mf_server_url", url).putString("mf_token", token).apply() }
    fun updateMfWatermark(value: Long) { mfWatermark = value; sp.edit().putLong("mf_watermark", value).apply() }
    fun updateMfKeepLocal(value: Boolean) { mfKeepLocalOnFirstSync = value; sp.edit().putBoolean("mf_keep_local", value).apply() }
    fun updateFeverEnabled(value: Boolean) { feverEnabled = value; sp.edit().putBoolean("fv_enabled", value).apply() }
    fun updateFeverServer(endpoint: String, apiKey: String) { feverEndpoint = endpoint; feverApiKey = apiKey; sp.edit().putString("fv_endpoint", endpoint).putString("fv_api_key", apiKey).apply() }
    fun updateFeverSinceId(value: Long) { feverSinceId = value; sp.edit().putLong("fv_since_id", value).apply() }

    /**
     * Writes every ListStyle field under the keys loadListStyle reads back, in one batch.
     */
    fun updateListStyle(value: ListStyle) { listStyle = value; sp.edit()
        .putString("list_density", value.density.name)
        .putBoolean("list_thumbnails", value.thumbnails)
        .putInt("list_summary_lines", value.summaryLines)
        .putString("list_title_font", value.titleFont.name)
        .putString("list_date_style", value.dateStyle.name)
        .apply() }
    /**
     * Values are stored unclamped; loadReaderStyle clamps scale and line height on the next
     * launch.
     */
    fun updateReaderStyle(value: ReaderStyle) { readerStyle = value; sp.edit()
        .putString("reader_font", value.font.name)
        .putFloat("reader_font_scale", value.fontScale)
        .putFloat("reader_line_height", value.lineHeightMult)
        .putString("reader_width", value.contentWidth.name)
        .putBoolean("reader_justify", value.justify)
        .putString("reader_theme", value.theme.name)
        .apply() }
    fun updateRefreshInterval(value: RefreshInterval) { refreshInterval = value; sp.edit().putString("refresh_interval", value.name).apply() }
    fun updateRefreshOnOpen(value: Boolean) { refreshOnOpen = value; sp.edit().putBoolean("refresh_on_open", value).apply() }
    fun updateRefreshWifiOnly(value: Boolean) { refreshWifiOnly = value; sp.edit().putBoolean("refresh_wifi_only", value).apply() }
    /**
     * The clamped value is what gets stored, e.g. 0 becomes 1 and 50 becomes 20.
     */
    fun updateFetchConcurrency(value: Int) { fetchConcurrency = value.coerceIn(1, 20); sp.edit().putInt("fetch_concurrency", fetchConcurrency).apply() }
    /**
     * Negative input is stored as 0; there is no upper bound.
     */
    fun updateArticleRetention(value: Int) { articleRetention = value.coerceAtLeast(0); sp.edit().putInt("article_retention", articleRetention).apply() }
    fun updateColourScheme(value: ColourScheme) { colourScheme = value; sp.edit().putString("colour_scheme", value.name).apply() }
    /** First read with no saved scheme migrates the old accent_mode; after that colourScheme owns it. */
    private fun loadColourScheme(): ColourScheme {
        // A saved name decides alone; an unrecognised one yields FEEDSTAND without looking at
        // accent_mode.
        sp.getString("colour_scheme", null)?.let { saved -> return ColourScheme.values().firstOrNull { it.name == saved } ?: ColourScheme.FEEDSTAND }
        // Only the exact string "MONO" maps to BLACK. Nothing here writes colour_scheme, so this
        // check repeats on every construction until updateColourScheme stores a choice.
        return if (sp.getString("accent_mode", null) == "MONO") ColourScheme.BLACK else ColourScheme.FEEDSTAND
    }
    fun updateAutoMarkRead(value: Boolean) { autoMarkRead = value; sp.edit().putBoolean("auto_mark_read", value).apply() }
    fun updateAppIcon(value: String) { appIcon = value; sp.edit().putString("app_icon", value).apply() }
    fun updateShowFavicons(value: Boolean) { showFavicons = value; sp.edit().putBoolean("show_favicons", value).apply() }
    /**
     * The time is stored as given, with no check against the previous value.
     */
    fun noteRefreshed(at: Long) { lastRefreshAt = at; sp.edit().putLong("last_refresh_at", at).apply() }

    /**
     * Each field falls back on its own, so one bad key does not reset the rest; summaryLines is
     * clamped to 0..4, e.g. a stored 7 reads as 4.
     */
    private fun loadListStyle() = ListStyle(
        density = sp.getString("list_density", null)?.let { n -> ListDensity.values().firstOrNull { it.name == n } } ?: ListDensity.COMFORTABLE,
        thumbnails = sp.getBoolean("list_thumbnails", true),
        summaryLines = sp.getInt("list_summary_lines", 2).coerceIn(0, 4),
        titleFont = sp.getString("list_title_font", null)?.let { n -> TitleFont.values().firstOrNull { it.name == n } } ?: TitleFont.SERIF,
        dateStyle = sp.getString("list_date_style", null)?.let { n -> DateStyle.values().firstOrNull { it.name == n } } ?: DateStyle.RELATIVE,
    )

    /**
     * fontScale is clamped to 0.8..1.5 and lineHeightMult to 1.2..1.9, e.g. a stored 2.0 line
     * height reads as 1.9.
     */
    private fun loadReaderStyle() = ReaderStyle(
        font = sp.getString("reader_font", null)?.let { n -> ReaderFont.values().firstOrNull { it.name == n } } ?: ReaderFont.SERIF,
        fontScale = sp.getFloat("reader_font_scale", 1f).coerceIn(0.8f, 1.5f),
        lineHeightMult = sp.getFloat("reader_line_height", 1.6f).coerceIn(1.2f, 1.9f),
        contentWidth = sp.getString("reader_width", null)?.let { n -> ContentWidth.values().firstOrNull { it.name == n } } ?: ContentWidth.MEDIUM,
        justify = sp.getBoolean("reader_justify", false),
        theme = sp.getString("reader_theme", null)?.let { n -> ReaderTheme.values().firstOrNull { it.name == n } } ?: ReaderTheme.SYSTEM,
    )

    private inline fun <reified T : Enum<T>> enumOr(name: String?, fallback: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback
}

/**
 * Stored by name under list_title_font; renaming a constant makes loadListStyle fall back to SERIF
 * for saved values.
 */
enum class TitleFont { SERIF, SANS }
