/*
 * Opens the Room database that holds the pending_logs table, storing Dates as epoch milliseconds
 * through DateConverters.
 */
package dalrenia.dgis.ru.logging.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [PendingLog::class], version = 1, exportSchema = false)
@TypeConverters(DateConverters::class)
abstract class LogDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao
}
