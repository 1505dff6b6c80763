/*
 * Builds the app's single Room database and holds the SQL steps that upgrade an installed schema
 * one version at a time up to 11. get() creates the instance once, under a lock, and returns that
 * same object afterwards; the DAO accessors on it are how the rest of the code reaches the tables.
 * Each Migration object creates or alters only what its own version added, and Room runs them in a
 * chain from the installed version, so an install at version 4 goes through 4→5, 5→6 and onward
 * until it reaches 11. Every column added to an existing table is either nullable or given a
 * DEFAULT, so rows already stored stay valid.
 */
package io.priratia.feedstand.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The entity list has to describe the tables the migrations leave behind, because Room checks the
 * opened schema against these entities after migrating and refuses to open on a mismatch.
 */
@Database(
    entities = [
        FeedEntity::class, ArticleEntity::class, GroupEntity::class,
        SyncOpEntity::class, MuteRuleEntity::class, SavedSearchEntity::class, ArticleFtsEntity::class,
        FilteredOutEntity::class,
    ],
    version = 11,
    exportSchema = false,
)
/**
 * Version 11; any schema change needs a bump and a Migration added to get(), or opening an
 * upgraded install fails.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun feeds(): FeedDao
    abstract fun articles(): ArticleDao
    abstract fun groups(): GroupDao
    abstract fun syncOps(): SyncOpDao
    abstract fun muteRules(): MuteRuleDao
    abstract fun savedSearches(): SavedSearchDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `feed_groups` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL)"
                )
                // The column is nullable and has no default, so every existing feed starts outside
                // any group.
                db.execSQL("ALTER TABLE `feeds` ADD COLUMN `groupId` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_feeds_groupId` ON `feeds` (`groupId`)")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts NOT NULL on an added column only when a DEFAULT is given; here
                // every existing feed gets 0.
                db.execSQL("ALTER TABLE `feeds` ADD COLUMN `notifyNew` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Because the default is 1, the setting is on for every feed that existed before
                // this step.
                db.execSQL("ALTER TABLE `feeds` ADD COLUMN `autoFullText` INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable remoteId columns leave all existing feeds, groups and articles with no
                // server id.
                db.execSQL("ALTER TABLE `feeds` ADD COLUMN `remoteId` INTEGER")
                db.execSQL("ALTER TABLE `feed_groups` ADD COLUMN `remoteId` INTEGER")
                db.execSQL("ALTER TABLE `articles` ADD COLUMN `remoteId` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_articles_remoteId` ON `articles` (`remoteId`)")
                // Each row holds a kind and one server entry id; nothing here ties it to the
                // articles table by foreign key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sync_ops` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`kind` TEXT NOT NULL, " +
                        "`entryRemoteId` INTEGER NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL)"
                )
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // feedId is nullable, so a rule can be stored without naming a feed.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `mute_rules` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`phrase` TEXT NOT NULL, " +
                        "`feedId` INTEGER)"
                )
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns default to 0, so every existing article opens from the top.
                db.execSQL("ALTER TABLE `articles` ADD COLUMN `scrollIndex` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `articles` ADD COLUMN `scrollOffset` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every rule that already existed takes the kind 'mute'.
                db.execSQL("ALTER TABLE `mute_rules` ADD COLUMN `kind` TEXT NOT NULL DEFAULT 'mute'")
            }
        }

        // FTS4 with external content mirroring articles(title, searchText); Room adds the sync
        // triggers after migrating, the rebuild below indexes the rows already there.
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `articles` ADD COLUMN `searchText` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `articles` ADD COLUMN `contentHash` TEXT")
                db.execSQL("ALTER TABLE `articles` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
                // The FTS column names must match columns in articles, because with
                // content=`articles` FTS4 reads text back from those columns instead of keeping
                // its own copy.
                db.execSQL(
                    "CREATE VIRTUAL TABLE IF NOT EXISTS `articles_fts` USING FTS4(" +
                        "`title` TEXT NOT NULL, `searchText` TEXT NOT NULL, " +
                        "content=`articles`)"
                )
                // Fills the new index from rows already in articles.
                db.execSQL("INSERT INTO articles_fts(articles_fts) VALUES('rebuild')")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `saved_searches` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`query` TEXT NOT NULL)"
                )
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing feeds keep a null faviconUrl and start with isMuted = 0.
                db.execSQL("ALTER TABLE `feeds` ADD COLUMN `faviconUrl` TEXT")
                db.execSQL("ALTER TABLE `feeds` ADD COLUMN `isMuted` INTEGER NOT NULL DEFAULT 0")
                // articleId alone is the primary key, so an article can be listed here at most
                // once.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `filtered_out` (" +
                        "`articleId` INTEGER NOT NULL, PRIMARY KEY(`articleId`))"
                )
                // A feed's guidHash becomes unique: the oldest copy of a repeated item stays, and the
                // FTS index is rebuilt so it holds no text of the removed rows.
                db.execSQL(
                    "DELETE FROM `articles` WHERE `id` NOT IN " +
                        "(SELECT MIN(`id`) FROM `articles` GROUP BY `feedId`, `guidHash`)"
                )
                db.execSQL("INSERT INTO articles_fts(articles_fts) VALUES('rebuild')")
                // If an index with this name already exists, IF NOT EXISTS below would skip
                // creation and leave that index as it is; dropping it first makes sure the index
                // that remains is unique.
                db.execSQL("DROP INDEX IF EXISTS `index_articles_feedId_guidHash`")
                // This has to run after the DELETE above, because a unique index cannot be built
                // while duplicates remain and the migration would fail. Example: if rows 5 and 9
                // share feedId and guidHash, MIN keeps 5 and row 9 is deleted.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_articles_feedId_guidHash` " +
                        "ON `articles` (`feedId`, `guidHash`)"
                )
            }
        }

        /**
         * Double-checked locking: the first null check skips the lock once the database exists,
         * and the second check inside synchronized stops two threads that both saw null from
         * building two databases.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is used so the long-lived singleton holds no Activity.
                // Every step from 1 to 11 is registered, so an install at any older version can
                // upgrade in sequence.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "feedstand.db"
                ).addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                    MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                    MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                    MIGRATION_10_11
                ).build().also { instance = it }
            }
    }
}
