package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.Fts4

/**
 * Full-text index over article titles and search text, backed by the
 * `articles` table as its content entity.
 */
@Fts4(contentEntity = ArticleEntity::class)
@Entity(tableName = "articles_fts")
data class ArticleFtsEntity(
    val title: String,
    val searchText: String
)
