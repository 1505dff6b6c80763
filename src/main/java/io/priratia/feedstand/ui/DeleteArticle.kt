package io.priratia.feedstand.ui

import android.content.Context
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.widget.updateAllWidgets

/**
 * Delete the article's row, then refresh the home-screen widgets so
 * they stop showing it.
 */
internal suspend fun deleteArticle(
    db: AppDatabase,
    current: ArticleEntity,
    context: Context,
) {
    val articles = db.articles()
    // The row is deleted before the widget refresh, so widgets re-query without this article.
    articles.deleteById(current.id)
    updateAllWidgets(context)
}
