package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A local rule matching articles whose title contains [phrase] (case-insensitive substring).
 * [feedId] = null applies to all feeds, otherwise only to that feed.
 *
 * [kind] is one of [KIND_MUTE], [KIND_KEEP], [KIND_NOTIFY] or [KIND_STAR].
 */
@Entity(tableName = "mute_rules")
data class MuteRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phrase: String,
    val feedId: Long? = null,
    val kind: String = KIND_MUTE,
) {
    /**
     * An empty phrase matches every title within the rule's feed scope.
     */
    fun matches(feedId: Long, title: String): Boolean =
        (this.feedId == null || this.feedId == feedId) &&
            title.contains(phrase, ignoreCase = true)

    /**
     * Kinds are stored as these strings; changing a value would stop matching rules already saved.
     */
    companion object {
        const val KIND_MUTE: String = "mute"
        const val KIND_KEEP: String = "keep"
        const val KIND_NOTIFY: String = "notify"
        const val KIND_STAR: String = "star"
    }
}
