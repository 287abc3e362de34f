package dalrenia.dgis.ru.logging.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import java.util.Date

/**
 * A log payload that could not be sent, kept until the next batch resend.
 */
@Entity(tableName = "pending_logs")
data class PendingLog(
    @PrimaryKey val id: String,
    val payload: String,
    val timestamp: Date
)

class DateConverters {
    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(millis: Long?): Date? = millis?.let { Date(it) }
}
