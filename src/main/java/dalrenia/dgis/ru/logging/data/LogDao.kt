/*
 * Holds the Room queries on pending_logs, with suspend and blocking forms of insert and delete,
 * plus pruning and reading by timestamp.
 */
package dalrenia.dgis.ru.logging.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface LogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: PendingLog)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSync(log: PendingLog)

    @Delete
    suspend fun delete(log: PendingLog)

    @Delete
    fun deleteSync(log: PendingLog)

    /**
     * Timestamps compare as epoch milliseconds through DateConverters. This query drops rows
     * strictly older than before, while getLogsAfter keeps rows equal to after and returns them
     * oldest first.
     */
    @Query("DELETE FROM pending_logs WHERE timestamp < :before")
    suspend fun deleteOldLogs(before: Date)

    @Query("SELECT * FROM pending_logs WHERE timestamp >= :after ORDER BY timestamp")
    suspend fun getLogsAfter(after: Date): List<PendingLog>
}
