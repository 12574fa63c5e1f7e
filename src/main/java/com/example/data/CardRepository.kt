/*
 * Keeps a card vault on the device: claimed card ids, custom card images, per-card customisation
 * fields and the user profile all live in one private SharedPreferences file, and each is mirrored
 * in a StateFlow for observers. The card catalog is built in memory from four regular match cards,
 * plus one pre-match portrait card per team derived from each match. getCustomData reads keys of
 * the form "c_<field>_<cardId>", falling back to defaults from the catalog and match metadata, and
 * saveCustomData writes the same keys back. Claiming, unclaiming and profile saves put their
 * ownership keys into one editor and call apply, then publish the new flow value.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import com.example.model.CustomCardData
import com.example.model.UserProfile
import com.example.model.VexCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads and writes preferences on whichever thread calls it; every public mutator replaces the
 * whole flow value with a fresh copy instead of mutating the published set or map.
 */
class CardRepository(context: Context) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("vexstars_vault_prefs", Context.MODE_PRIVATE)
    /**
     * Holds the claimed card ids as a single string set; every write replaces the whole set.
     */
    private val PREF_KEY_VAULT = "vault_claimed_ids"
    /**
     * Flag that removeBundledSamplePortraitsFromVault checks and always resets to false whenever
     * it runs past its early return.
     */
    private val PREF_KEY_SAMPLE_VAULT_SEEDED = "sample_vault_seeded_all_country_v1"
    private val PREF_KEY_USER_EMAIL = "user_email"
    private val PREF_KEY_USER_NAME = "user_display_name"

    /**
     * Claimed ids as last loaded or written; isClaimed, getCustomData and backfill read this value
     * rather than preferences.
     */
    private val _claimedCardIds = MutableStateFlow<Set<String>>(emptySet())
    val claimedCardIds: StateFlow<Set<String>> = _claimedCardIds.asStateFlow()

    // Custom images mapping: cardId -> local image uri string
    private val _customImages = MutableStateFlow<Map<String, String>>(emptyMap())
    val customImages: StateFlow<Map<String, String>> = _customImages.asStateFlow()

    /**
     * Empty profile until loadUserProfile in init replaces it with the stored email and name.
     */
    private val _userProfile = MutableStateFlow(UserProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()

    /**
     * Display defaults for a match; finalScore is a home/away pair and, when null, makes
     * getCustomData fall back to "-" scores.
     */
    private data class MatchDisplayMeta(
        val place: String,
        val date: String,
        val time: String,
        val timezone: String,
        val finalScore: Pair<String, String>? = null
    )

    /**
     * Keyed by matchId; getCustomData uses this for regular cards and as a fallback for portrait
     * cards missing from portraitLaunchMeta.
     */
    private val regularMatchMeta = mapOf(
        "MATCH-2026-POR-ESP" to MatchDisplayMeta("ROUND OF 16", "MON 6 JUL", "21:00", "LOCAL"),
        "MATCH-2026-BRA-NOR" to MatchDisplayMeta("ROUND OF 16", "SUN 5 JUL", "22:00", "LOCAL"),
        "MATCH-2026-USA-BEL" to MatchDisplayMeta("ROUND OF 16", "TUE 7 JUL", "02:00", "LOCAL"),
        "MATCH-2026-PAR-FRA" to MatchDisplayMeta("ROUND OF 16", "SAT 4 JUL", "23:00", "LOCAL")
    )

    private val portraitLaunchMeta = mapOf(
        "MATCH-2026-POR-ESP" to MatchDisplayMeta("ROUND OF 16", "MON 6 JUL", "21:00", "LOCAL"),
        "MATCH-2026-BRA-NOR" to MatchDisplayMeta("ROUND OF 16", "SUN 5 JUL", "22:00", "LOCAL"),
        "MATCH-2026-USA-BEL" to MatchDisplayMeta("ROUND OF 16", "TUE 7 JUL", "02:00", "LOCAL"),
        "MATCH-2026-PAR-FRA" to MatchDisplayMeta("ROUND OF 16", "SAT 4 JUL", "23:00", "LOCAL")
    )

    /**
     * Order matters: removeBundledSamplePortraitsFromVault reads _claimedCardIds, so
     * loadVaultFromPrefs must run before it.
     */
    init {
        loadUserProfile()
        loadVaultFromPrefs()
        loadCustomImagesFromPrefs()
        removeBundledSamplePortraitsFromVault()
    }

    /**
     * Missing keys load as empty strings, so a fresh install yields a profile with blank email and
     * name.
     */
    private fun loadUserProfile() {
        val email = sharedPrefs.getString(PREF_KEY_USER_EMAIL, "") ?: ""
        val name = sharedPrefs.getString(PREF_KEY_USER_NAME, "") ?: ""
        _userProfile.value = UserProfile(email = email, displayName = name)
    }

    fun saveUserProfile(email: String, displayName: String) {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        val normalizedName = displayName.trim()
        sharedPrefs.edit()
            .putString(PREF_KEY_USER_EMAIL, normalizedEmail)
            .putString(PREF_KEY_USER_NAME, normalizedName)
            .apply()
        _userProfile.value = UserProfile(email = normalizedEmail, displayName = normalizedName)
        // Runs after _userProfile is updated so existing claimed cards get the new email written
        // as their owner.
        backfillVaultOwnership(normalizedEmail)
    }

    /**
     * Publishes the set read from preferences directly; mutators copy it with toMutableSet before
     * changing it.
     */
    private fun loadVaultFromPrefs() {
        val savedSet = sharedPrefs.getStringSet(PREF_KEY_VAULT, emptySet<String>()) ?: emptySet()
        _claimedCardIds.value = savedSet
    }

    /**
     * Scans every stored entry for the "custom_img_" prefix, so no separate index of customised
     * cards is needed; non-string values under that prefix are skipped.
     */
    private fun loadCustomImagesFromPrefs() {
        val savedMap = mutableMapOf<String, String>()
        sharedPrefs.all.forEach { (key, value) ->
            if (key.startsWith("custom_img_") && value is String) {
                // For example "custom_img_REG-01" yields card id "REG-01".
                val cardId = key.substringAfter("custom_img_")
                savedMap[cardId] = value
            }
        }
        _customImages.value = savedMap
    }

    /**
     * Builds an android.resource URI from the package name and drawable id, the form that
     * isBundledSamplePortraitUri recognises.
     */
    private fun samplePortraitUri(context: Context, drawableId: Int): String {
        return "android.resource://${context.packageName}/$drawableId"
    }

    /**
     * A portrait URI counts as delivered only if it contains the "v2_ai_delivered" marker; null or
     * blank is never delivered.
     */
    private fun isDeliveredAiPortraitUri(uri: String?): Boolean {
        if (uri.isNullOrBlank()) return false
        return uri.contains("v2_ai_delivered")
    }

    /**
     * Matches any URI using the android.resource scheme, i.e. images packaged in the app rather
     * than picked or generated.
     */
    private fun isBundledSamplePortraitUri(uri: String?): Boolean {
        if (uri.isNullOrBlank()) return false
        return uri.startsWith("android.resource://")
    }

    // Portrait cards only keep a selfie uri once it is a delivered AI portrait
    private fun safePortraitUriForStorage(cardId: String, data: CustomCardData): String? {
        val uri = data.selfieUri
        // Only non-regular portrait cards with a non-blank URI are filtered; regular cards and
        // blank URIs pass through unchanged, and a blank result makes saveCustomData remove the
        // key.
        if (!cardId.startsWith("REG-") && data.cardType == "portrait" && !uri.isNullOrBlank()) {
            return if (isDeliveredAiPortraitUri(uri)) uri else null
        }
        return uri
    }

    /**
     * These are exactly the eight ids getGeneratedPortraitCards produces: "POR-" plus the match
     * id, the upper-cased team and "-PRE".
     */
    private fun roundOf16PortraitIds(): Set<String> {
        return setOf(
            "POR-REG-01-PORTUGAL-PRE",
            "POR-REG-01-SPAIN-PRE",
            "POR-REG-02-BRAZIL-PRE",
            "POR-REG-02-NORWAY-PRE",
            "POR-REG-03-USA-PRE",
            "POR-REG-03-BELGIUM-PRE",
            "POR-REG-04-PARAGUAY-PRE",
            "POR-REG-04-FRANCE-PRE"
        )
    }

    /**
     * Purges claimed sample portraits whose stored selfie is a bundled resource, deleting their
     * card keys along with the vault entry, and always leaves the seeded flag false afterwards.
     */
    private fun removeBundledSamplePortraitsFromVault() {
        val sampleIds = roundOf16PortraitIds()
        val legacySampleIds = setOf(
            "POR-REG-04-NETHERLANDS-PRE",
            "POR-REG-01-SOUTH-AFRICA-PRE",
            "POR-REG-08-ENGLAND-PRE",
            "POR-REG-07-CABO-VERDE-PRE",
            "POR-REG-02-USA-PRE"
        )
        // Current generated ids plus older ids that may still be stored from earlier catalogs.
        val removableIds = sampleIds + legacySampleIds
        val currentVault = _claimedCardIds.value.toMutableSet()
        // An id is removed only if it is both a known sample id and its stored selfie is a bundled
        // resource; a sample card with a user or delivered image stays.
        val idsToRemove = currentVault.filter { id ->
            id in removableIds && isBundledSamplePortraitUri(sharedPrefs.getString("c_selfie_$id", null))
        }.toSet()

        // Skips all writes only when nothing is removable and the seeded flag is already false; if
        // the flag is true, the method continues just to reset it.
        if (idsToRemove.isEmpty() && !sharedPrefs.getBoolean(PREF_KEY_SAMPLE_VAULT_SEEDED, false)) return

        // Only the listed per-card keys are deleted; customisation keys such as match name, scores
        // and zoom remain in preferences.
        currentVault.removeAll(idsToRemove)
        val editor = sharedPrefs.edit()
            .putBoolean(PREF_KEY_SAMPLE_VAULT_SEEDED, false)
            .putStringSet(PREF_KEY_VAULT, currentVault)
        idsToRemove.forEach { id ->
            editor
                .remove("c_selfie_$id")
                .remove("c_card_type_$id")
                .remove("c_team_country_$id")
                .remove("c_state_$id")
                .remove("c_saved_ts_$id")
                .remove("c_owner_$id")
                .remove("c_owner_email_$id")
        }
        editor.apply()
        // The flow is updated after apply queued the write, so observers never see ids that are
        // missing from the pending preferences.
        _claimedCardIds.value = currentVault
    }

    /**
     * Adding an id that is already claimed leaves the set unchanged but still rewrites ownership
     * keys; the saved timestamp is kept if it already exists.
     */
    fun claimCard(cardId: String) {
        val current = _claimedCardIds.value.toMutableSet()
        current.add(cardId)
        val editor = sharedPrefs.edit().putStringSet(PREF_KEY_VAULT, current)
        // The vault set and ownership keys go through the same editor, so one apply commits them
        // together.
        writeVaultOwnership(editor, cardId, createSavedTimestampIfMissing = true)
        editor.apply()
        _claimedCardIds.value = current
    }

    /**
     * Removing an unclaimed id is harmless; only the owner email and saved timestamp are cleared,
     * and other per-card keys survive for a later re-claim.
     */
    fun unclaimCard(cardId: String) {
        val current = _claimedCardIds.value.toMutableSet()
        current.remove(cardId)
        val editor = sharedPrefs.edit().putStringSet(PREF_KEY_VAULT, current)
        clearVaultOwnership(editor, cardId)
        editor.apply()
        _claimedCardIds.value = current
    }

    /**
     * Answers from the in-memory flow value, not from preferences.
     */
    fun isClaimed(cardId: String): Boolean {
        return _claimedCardIds.value.contains(cardId)
    }

    /**
     * Persists under "custom_img_<cardId>" so loadCustomImagesFromPrefs restores it on the next
     * start; a second call for the same card overwrites the first.
     */
    fun updateCardImage(cardId: String, imageUri: String) {
        sharedPrefs.edit().putString("custom_img_$cardId", imageUri).apply()
        val current = _customImages.value.toMutableMap()
        current[cardId] = imageUri
        _customImages.value = current
    }

    /**
     * A blank email is ignored so existing owner emails are not cleared; saved timestamps are
     * never created here.
     */
    private fun backfillVaultOwnership(ownerEmail: String) {
        if (ownerEmail.isBlank()) return
        val editor = sharedPrefs.edit()
        _claimedCardIds.value.forEach { cardId ->
            writeVaultOwnership(editor, cardId, createSavedTimestampIfMissing = false, ownerEmailOverride = ownerEmail)
        }
        editor.apply()
    }

    /**
     * Writes owner email, card type, match id and state for one card into the caller's editor
     * without applying it; the caller must call apply.
     */
    private fun writeVaultOwnership(
        editor: SharedPreferences.Editor,
        cardId: String,
        createSavedTimestampIfMissing: Boolean,
        ownerEmailOverride: String? = null
    ) {
        // Null for ids outside the current catalog, in which case the match id defaults to empty
        // and the state to PRE-MATCH.
        val base = getBaseCards().firstOrNull { it.id == cardId }
        val ownerEmail = ownerEmailOverride ?: _userProfile.value.email
        // Same rule as getCustomData: any id not starting with "REG-" is treated as a portrait.
        val cardType = if (cardId.startsWith("REG-")) "regular" else "portrait"
        // With the current catalog every base status is "PRE-MATCH", so this resolves to
        // "PRE-MATCH" unless an id has no base card.
        val state = when (base?.status) {
            "LIVE MATCH" -> "LIVE"
            "MATCH MEMORY" -> "FINAL"
            else -> "PRE-MATCH"
        }
        if (ownerEmail.isNotBlank()) editor.putString("c_owner_email_$cardId", ownerEmail)
        editor.putString("c_card_type_$cardId", cardType)
        // Re-reads the existing value and writes it back, so a customised match id is kept and
        // only a missing one gets the catalog value.
        editor.putString("c_match_id_$cardId", sharedPrefs.getString("c_match_id_$cardId", base?.matchId ?: "") ?: "")
        // Likewise keeps any stored card state, writing the derived state only when none exists.
        editor.putString("c_state_$cardId", sharedPrefs.getString("c_state_$cardId", state) ?: state)
        // A blank stored timestamp counts as missing, so claiming stamps a card once and later
        // claims keep the first time.
        if (createSavedTimestampIfMissing && sharedPrefs.getString("c_saved_ts_$cardId", null).isNullOrBlank()) {
            editor.putString("c_saved_ts_$cardId", currentVaultTimestamp())
        }
    }

    /**
     * Removes only what a later claim can rebuild; the match id, state and card type written by
     * writeVaultOwnership remain.
     */
    private fun clearVaultOwnership(editor: SharedPreferences.Editor, cardId: String) {
        editor.remove("c_owner_email_$cardId")
            .remove("c_saved_ts_$cardId")
    }

    /**
     * Formats as two-digit day, abbreviated English month, a bullet, 24-hour time and zone
     * abbreviation, always in the Europe/Paris zone whatever the device zone is.
     */
    private fun currentVaultTimestamp(): String {
        return SimpleDateFormat("dd MMM • HH:mm z", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Europe/Paris")
        }.format(Date())
    }

    /**
     * Shortens a stored timestamp for display by dropping the zone abbreviation that the Paris
     * zone produces; null or blank input gives null.
     */
    private fun compactSavedTimestamp(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return raw
            .replace(" 2026", "")
            .replace(" CET", "")
            .replace(" CEST", "")
            .replace(" • ", " • ")
    }

    // Retrieve customization data of a saved card
    fun getCustomData(cardId: String): CustomCardData {
        // Lookup covers generated portraits and regular cards; an unknown id gets Portugal vs
        // Spain defaults throughout.
        val base = getBaseCards().firstOrNull { it.id == cardId }
        // Example: "POR-REG-03-USA-PRE" copies REG-03, so its matchId is "MATCH-2026-USA-BEL" and
        // the name becomes "USA vs BELGIUM".
        val defMatchId = base?.matchId ?: "MATCH-2026-POR-ESP"
        val defMatchName = when (base?.matchId) {
            "MATCH-2026-POR-ESP" -> "PORTUGAL vs SPAIN"
            "MATCH-2026-BRA-NOR" -> "BRAZIL vs NORWAY"
            "MATCH-2026-USA-BEL" -> "USA vs BELGIUM"
            "MATCH-2026-PAR-FRA" -> "PARAGUAY vs FRANCE"
            else -> base?.countries ?: "PORTUGAL vs SPAIN"
        }
        val cardType = if (cardId.startsWith("REG-")) "regular" else "portrait"
        // Portraits prefer portraitLaunchMeta; regular cards use regularMatchMeta only, and a
        // match in neither map falls back to the base card's date and fixed defaults.
        val displayMeta = if (cardType == "portrait") {
            portraitLaunchMeta[defMatchId] ?: regularMatchMeta[defMatchId]
        } else {
            regularMatchMeta[defMatchId]
        }
        // Priority: metadata date, then the base card's own date, then a fixed default.
        val defDate = displayMeta?.date ?: base?.date ?: "MON 6 JUL"
        val defPlace = displayMeta?.place ?: "ROUND OF 16"
        val finalScore = displayMeta?.finalScore
        // A stored state wins over this; the derived value applies only when "c_state_<cardId>" is
        // absent.
        val defState = when {
            base?.status == "LIVE MATCH" -> "LIVE"
            base?.status == "MATCH MEMORY" -> "FINAL"
            cardType == "regular" && finalScore != null -> "FINAL"
            else -> "PRE-MATCH"
        }
        // Live cards start at 0–0, final cards take the metadata score or "-", and pre-match cards
        // show "-".
        val defScoreHome = when {
            defState == "LIVE" -> "0"
            defState == "FINAL" -> finalScore?.first ?: "-"
            else -> "-"
        }
        val defScoreAway = when {
            defState == "LIVE" -> "0"
            defState == "FINAL" -> finalScore?.second ?: "-"
            else -> "-"
        }
        // A final card without a known score is stamped as pending; every other case gets an empty
        // stamp.
        val defWinner = when {
            defState == "FINAL" && finalScore == null -> "PENDING RESULT"
            else -> ""
        }

        // One fixed stored name is treated as no owner, so it displays blank.
        val storedOwner = sharedPrefs.getString("c_owner_$cardId", null)
        val defOwner = when {
            storedOwner == null -> ""
            storedOwner.equals("Alex Van Dijk", ignoreCase = true) -> ""
            else -> storedOwner
        }

        // Vault-derived fields come from the in-memory claimed set, so they change as soon as
        // claimCard or unclaimCard runs.
        val isOwned = _claimedCardIds.value.contains(cardId)
        val defSerial = "004/250"
        // Every owned card shows the same fixed vault id and every card the same edition string;
        // neither is read from preferences.
        val defVaultId = if (isOwned) "OWNER #0001" else ""

        val defSelfie = sharedPrefs.getString("c_selfie_$cardId", null)
        // Since cardType is "portrait" exactly when the id lacks "REG-", this hides any portrait
        // selfie without the delivered marker, mirroring safePortraitUriForStorage on the read
        // side.
        val cleanDefSelfie = when {
            cardType == "portrait" && !cardId.startsWith("REG-") && !isDeliveredAiPortraitUri(defSelfie) -> null
            else -> defSelfie
        }
        // A card with no stored owner email reports the current profile email.
        val defOwnerEmail = sharedPrefs.getString("c_owner_email_$cardId", _userProfile.value.email) ?: _userProfile.value.email
        // Each remaining field follows one pattern: the stored value under "c_<field>_<cardId>" if
        // present, otherwise the derived default.
        val defCustomMatchId = sharedPrefs.getString("c_match_id_$cardId", defMatchId) ?: defMatchId
        // Falls back to the base card's country, or empty for unknown ids.
        val defTeamCountry = sharedPrefs.getString("c_team_country_$cardId", base?.country ?: "") ?: base?.country.orEmpty()
        // Trace for "REG-02" with nothing stored: match name "BRAZIL vs NORWAY", time "22:00",
        // zone "LOCAL", state PRE-MATCH, scores "-", zoom 1 and offsets 0.
        return CustomCardData(
            ownerName = defOwner,
            ownerEmail = defOwnerEmail,
            vaultId = defVaultId,
            selfieUri = cleanDefSelfie,
            editionId = defSerial,
            matchId = defCustomMatchId,
            matchName = sharedPrefs.getString("c_match_name_$cardId", defMatchName) ?: defMatchName,
            eventPlace = sharedPrefs.getString("c_event_place_$cardId", defPlace) ?: defPlace,
            eventDate = sharedPrefs.getString("c_event_date_$cardId", defDate) ?: defDate,
            eventTime = sharedPrefs.getString("c_event_time_$cardId", displayMeta?.time ?: "21:00") ?: (displayMeta?.time ?: "21:00"),
            timezone = sharedPrefs.getString("c_timezone_$cardId", displayMeta?.timezone ?: "LOCAL") ?: (displayMeta?.timezone ?: "LOCAL"),
            cardState = sharedPrefs.getString("c_state_$cardId", defState) ?: defState,
            scoreHome = sharedPrefs.getString("c_score_home_$cardId", defScoreHome) ?: defScoreHome,
            scoreAway = sharedPrefs.getString("c_score_away_$cardId", defScoreAway) ?: defScoreAway,
            winnerStamp = sharedPrefs.getString("c_winner_stamp_$cardId", defWinner) ?: defWinner,
            teamCountry = defTeamCountry,
            cardType = sharedPrefs.getString("c_card_type_$cardId", cardType) ?: cardType,
            savedTimestamp = compactSavedTimestamp(sharedPrefs.getString("c_saved_ts_$cardId", null)),
            portraitZoom = sharedPrefs.getFloat("c_portrait_zoom_$cardId", 1f),
            portraitOffsetX = sharedPrefs.getFloat("c_portrait_offset_x_$cardId", 0f),
            portraitOffsetY = sharedPrefs.getFloat("c_portrait_offset_y_$cardId", 0f)
        )
    }

    // Save customized data offline
    fun saveCustomData(cardId: String, data: CustomCardData) {
        // Filtered before writing so a non-delivered portrait selfie is never persisted; removing
        // the key keeps getCustomData from reading an old one.
        val safeSelfieUri = safePortraitUriForStorage(cardId, data)
        val editor = sharedPrefs.edit()
            .putString("c_owner_$cardId", data.ownerName)
            .putString("c_owner_email_$cardId", data.ownerEmail.ifBlank { _userProfile.value.email })
        // Blank or filtered URIs delete the key instead of storing an empty string.
        if (safeSelfieUri.isNullOrBlank()) {
            editor.remove("c_selfie_$cardId")
        } else {
            editor.putString("c_selfie_$cardId", safeSelfieUri)
        }
        // All fields, including state and scores, overwrite previous values in one apply, so the
        // card no longer follows the derived defaults for these fields.
        editor
            .putString("c_team_country_$cardId", data.teamCountry)
            .putString("c_card_type_$cardId", data.cardType)
            .putString("c_saved_ts_$cardId", data.savedTimestamp)
            .putString("c_match_id_$cardId", data.matchId)
            .putString("c_match_name_$cardId", data.matchName)
            .putString("c_event_place_$cardId", data.eventPlace)
            .putString("c_event_date_$cardId", data.eventDate)
            .putString("c_event_time_$cardId", data.eventTime)
            .putString("c_timezone_$cardId", data.timezone)
            .putString("c_state_$cardId", data.cardState)
            .putString("c_score_home_$cardId", data.scoreHome)
            .putString("c_score_away_$cardId", data.scoreAway)
            .putString("c_winner_stamp_$cardId", data.winnerStamp)
            .putFloat("c_portrait_zoom_$cardId", data.portraitZoom)
            .putFloat("c_portrait_offset_x_$cardId", data.portraitOffsetX)
            .putFloat("c_portrait_offset_y_$cardId", data.portraitOffsetY)
            .apply()
    }

    // All base cards, with any custom image applied
    fun getAllCards(): List<VexCard> {
        // Reads the image map once so every card in the list uses the same snapshot.
        val custom = _customImages.value
        return getBaseCards().map { card ->
            val img = custom[card.id]
            if (img != null) {
                card.copy(imageUrl = img)
            } else {
                card
            }
        }
    }

    /**
     * Rebuilt on every call: eight generated portraits first, then the four regular cards.
     */
    private fun getBaseCards(): List<VexCard> {
        return getGeneratedPortraitCards() + regularCards
    }

    /**
     * Splits each match's "A vs B" countries string on " vs ", trims, drops blanks, and makes one
     * PRE portrait per team, e.g. "Brazil vs Norway" gives Brazil and Norway cards.
     */
    private fun getGeneratedPortraitCards(): List<VexCard> {
        return regularCards.flatMap { match ->
            val teams = match.countries.split(" vs ").map { it.trim() }.filter { it.isNotBlank() }
            teams.map { team -> match.toPortraitCard(team, "PRE") }
        }
    }

    /**
     * Unknown state strings are treated as PRE; only FINAL and LIVE change the stats.
     */
    private fun VexCard.toPortraitCard(team: String, state: String): VexCard {
        val stateSuffix = when (state) {
            "LIVE" -> "LIVE"
            "FINAL" -> "FINAL"
            else -> "PRE"
        }
        val statusText = when (state) {
            "LIVE" -> "LIVE MATCH"
            "FINAL" -> "MATCH MEMORY"
            else -> "PRE-MATCH"
        }
        val badge = when (state) {
            "LIVE" -> "Live Match Slot"
            "FINAL" -> "Peak Collectible"
            else -> "Pre-Match Identity"
        }
        // Upper-cases the team and collapses any run of other characters to one hyphen, trimming
        // edge hyphens: "South Africa" becomes "SOUTH-AFRICA", "Cabo Verde" becomes "CABO-VERDE".
        val teamId = team.uppercase(Locale.US).replace(Regex("[^A-Z0-9]+"), "-").trim('-')
        val summary = when (state) {
            "LIVE" -> "$team fans can lock the live pressure state for $countries."
            "FINAL" -> "$team fans can seal the finished match memory after $countries."
            else -> "$team fans can build their identity card before $countries."
        }
        // The new id embeds the match id, e.g. match "REG-01" and team "Portugal" give
        // "POR-REG-01-PORTUGAL-PRE"; FINAL adds 2 to attack and intelligence, LIVE adds 2 to
        // defense and 1 to speed, each capped at 99.
        return copy(
            id = "POR-$id-$teamId-$stateSuffix",
            name = team,
            country = team,
            rarity = "Template",
            role = badge,
            collectorRating = stateSuffix,
            forecast = summary,
            attack = (attack + if (state == "FINAL") 2 else 0).coerceAtMost(99),
            defense = (defense + if (state == "LIVE") 2 else 0).coerceAtMost(99),
            intelligence = (intelligence + if (state == "FINAL") 2 else 0).coerceAtMost(99),
            speed = (speed + if (state == "LIVE") 1 else 0).coerceAtMost(99),
            flagEmoji = flagForCountry(team),
            auraColor = colorForCountry(team),
            status = statusText,
            highlights = listOf(team, countries, badge),
            imageUrl = null
        )
    }

    /**
     * Exact, case-sensitive match on the team name; anything else gets the football emoji.
     */
    private fun flagForCountry(country: String): String = when (country) {
        "Argentina" -> "🇦🇷"
        "Algeria" -> "🇩🇿"
        "Brazil" -> "🇧🇷"
        "Belgium" -> "🇧🇪"
        "Cabo Verde" -> "🇨🇻"
        "England" -> "🏴"
        "France" -> "🇫🇷"
        "Ghana" -> "🇬🇭"
        "Japan" -> "🇯🇵"
        "Mexico" -> "🇲🇽"
        "Morocco" -> "🇲🇦"
        "Netherlands" -> "🇳🇱"
        "Norway" -> "🇳🇴"
        "Paraguay" -> "🇵🇾"
        "Portugal" -> "🇵🇹"
        "Senegal" -> "🇸🇳"
        "Spain" -> "🇪🇸"
        "South Africa" -> "🇿🇦"
        "USA" -> "🇺🇸"
        else -> "⚽"
    }

    /**
     * Also matched exactly on the team name; unlisted teams share one fallback colour.
     */
    private fun colorForCountry(country: String): Color = when (country) {
        "Argentina" -> Color(0xFF62C7FF)
        "Algeria" -> Color(0xFF006233)
        "Brazil" -> Color(0xFFFFD000)
        "Belgium" -> Color(0xFFFFD21F)
        "Cabo Verde" -> Color(0xFF003893)
        "England" -> Color(0xFFE8EEF7)
        "France" -> Color(0xFF174CFF)
        "Ghana" -> Color(0xFFFFD100)
        "Japan" -> Color(0xFFCF142B)
        "Mexico" -> Color(0xFF00A86B)
        "Morocco" -> Color(0xFFC1272D)
        "Netherlands" -> Color(0xFFFF8A00)
        "Norway" -> Color(0xFFD61F35)
        "Paraguay" -> Color(0xFFD52B1E)
        "Portugal" -> Color(0xFF0E7A3D)
        "Senegal" -> Color(0xFF0B8F3A)
        "Spain" -> Color(0xFFFF2D2D)
        "South Africa" -> Color(0xFFFFB02E)
        "USA" -> Color(0xFF2E6BFF)
        else -> Color(0xFFFF1138)
    }

    /**
     * Source of the whole catalog: each entry's countries string drives portrait generation and
     * its matchId keys the metadata maps.
     */
    private val regularCards = listOf(
        VexCard(
            id = "REG-01",
            name = "Portugal vs Spain",
            country = "Portugal",
            rarity = "Regular",
            role = "Round of 16 Match Card",
            collectorRating = "REG",
            vault = "Blue Vault",
            forecast = "Rivalry card built around tempo control, emotional pressure, and one-match knockout intensity.",
            attack = 91,
            defense = 86,
            intelligence = 93,
            speed = 88,
            flagEmoji = "🇵🇹",
            auraColor = Color(0xFF0E7A3D),
            matchId = "MATCH-2026-POR-ESP",
            countries = "Portugal vs Spain",
            date = "MON 6 JUL",
            status = "PRE-MATCH",
            highlights = listOf("Iberian rivalry", "Round of 16", "Pre-match vault card"),
            imageUrl = null
        ),
        VexCard(
            id = "REG-02",
            name = "Brazil vs Norway",
            country = "Brazil",
            rarity = "Regular",
            role = "Round of 16 Match Card",
            collectorRating = "REG",
            vault = "Blue Vault",
            forecast = "Flair versus structure card built around Brazil star power and Norway's compact pressure.",
            attack = 94,
            defense = 82,
            intelligence = 90,
            speed = 91,
            flagEmoji = "🇧🇷",
            auraColor = Color(0xFFFFD000),
            matchId = "MATCH-2026-BRA-NOR",
            countries = "Brazil vs Norway",
            date = "SUN 5 JUL",
            status = "PRE-MATCH",
            highlights = listOf("Brazil visual power", "Nordic pressure", "Pre-match vault card"),
            imageUrl = null
        ),
        VexCard(
            id = "REG-03",
            name = "USA vs Belgium",
            country = "USA",
            rarity = "Regular",
            role = "Round of 16 Match Card",
            collectorRating = "REG",
            vault = "Blue Vault",
            forecast = "High-tempo knockout card built around USA pace and Belgium's black-red-gold attack line.",
            attack = 88,
            defense = 82,
            intelligence = 87,
            speed = 92,
            flagEmoji = "🇺🇸",
            auraColor = Color(0xFF2E6BFF),
            matchId = "MATCH-2026-USA-BEL",
            countries = "USA vs Belgium",
            date = "TUE 7 JUL",
            status = "PRE-MATCH",
            highlights = listOf("USA tempo", "Belgium attack", "Pre-match vault card"),
            imageUrl = null
        ),
        VexCard(
            id = "REG-04",
            name = "Paraguay vs France",
            country = "Paraguay",
            rarity = "Regular",
            role = "Round of 16 Match Card",
            collectorRating = "REG",
            vault = "Blue Vault",
            forecast = "Knockout pressure card built around Paraguay compactness and France's blue-gold depth.",
            attack = 84,
            defense = 88,
            intelligence = 89,
            speed = 87,
            flagEmoji = "🇵🇾",
            auraColor = Color(0xFFD52B1E),
            matchId = "MATCH-2026-PAR-FRA",
            countries = "Paraguay vs France",
            date = "SAT 4 JUL",
            status = "PRE-MATCH",
            highlights = listOf("France depth", "Paraguay discipline", "Pre-match vault card"),
            imageUrl = null
        )
    )

    /**
     * Three cards for one match, one per state, with ids that contain no "REG-" prefix.
     */
    private val legacyPortraitCards = listOf(
        VexCard(
            id = "NED-JPN-PRE",
            name = "Alex Van Dijk",
            country = "Japan",
            rarity = "Template",
            role = "Pre-Match Identity",
            collectorRating = "PRE",
            forecast = "Player identity, match setup, and memory slot are locked before kickoff.",
            attack = 86,
            defense = 78,
            intelligence = 90,
            speed = 84,
            flagEmoji = "🇯🇵",
            auraColor = Color(0xFFCF142B),
            matchId = "MATCH-2026-NED-JPN",
            countries = "Netherlands vs Japan",
            date = "14 JUN 2026",
            status = "PRE-MATCH",
            highlights = listOf("AT&T Stadium", "Japan side", "Pre-kickoff collectible state"),
            imageUrl = null
        ),
        VexCard(
            id = "NED-JPN-LIVE",
            name = "Alex Van Dijk",
            country = "Japan",
            rarity = "Template",
            role = "Live Match Slot",
            collectorRating = "LIVE",
            forecast = "The live card is ready for kickoff pressure, tempo shifts, and match-state sharing.",
            attack = 88,
            defense = 84,
            intelligence = 92,
            speed = 86,
            flagEmoji = "🇯🇵",
            auraColor = Color(0xFFCF142B),
            matchId = "MATCH-2026-NED-JPN",
            countries = "Netherlands vs Japan",
            date = "14 JUN 2026",
            status = "LIVE MATCH",
            highlights = listOf("Kickoff-ready", "Japan side", "Pressure tracker"),
            imageUrl = null
        ),
        VexCard(
            id = "NED-JPN-FINAL",
            name = "Alex Van Dijk",
            country = "Japan",
            rarity = "Template",
            role = "Peak Collectible",
            collectorRating = "FINAL",
            forecast = "The live match moment is sealed into a finished collectible memory.",
            attack = 94,
            defense = 82,
            intelligence = 96,
            speed = 90,
            flagEmoji = "🇯🇵",
            auraColor = Color(0xFFCF142B),
            matchId = "MATCH-2026-NED-JPN",
            countries = "Netherlands vs Japan",
            date = "14 JUN 2026",
            status = "MATCH MEMORY",
            highlights = listOf("Final score slot", "Japan side", "Post-match collectible"),
            imageUrl = null
        )
    )
}
