package io.priratia.feedstand.ui

import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.GroupEntity

// Detaches the group's feeds first, then deletes the group itself.
suspend fun deleteGroup(db: AppDatabase, group: GroupEntity) {
    // Feeds are detached before the delete so none keeps pointing at a removed group id.
    db.groups().detachFeeds(group.id)
    db.groups().delete(group.id)
}
