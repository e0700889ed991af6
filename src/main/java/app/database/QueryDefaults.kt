/*
 * Forwards its arguments to database.query, replacing each optional argument with null when its
 * mask bit is set. Bit 0x1 belongs to table, which is never replaced, and action always passes
 * through unchanged.
 */
package app.database

import androidx.lifecycle.t0_2

/**
 * Fills in the optional arguments of [Database.query]; each set bit of `mask`
 * marks an argument that is left at its default.
 */
abstract class QueryDefaults {
    companion object {
        @JvmStatic
        fun `query$default`(
            database: Database,
            table: String,
            columns: Array<String>?,
            whereClause: String?,
            whereArgs: Array<String>?,
            groupBy: String?,
            having: String?,
            orderBy: String?,
            limit: String?,
            action: Function1<Any?, Unit>,
            mask: Int,
            superMarker: Any?
        ) {
            // A non-null superMarker skips the query entirely.
            if (superMarker == null) {
                // Bits map in order from 0x2 for columns to 0x80 for limit. For example, mask 0x12
                // nulls columns and groupBy and keeps everything else.
                database.query(
                    table,
                    if ((mask and 0x2) != 0) null else columns,
                    if ((mask and 0x4) != 0) null else whereClause,
                    if ((mask and 0x8) != 0) null else whereArgs,
                    if ((mask and 0x10) != 0) null else groupBy,
                    if ((mask and 0x20) != 0) null else having,
                    if ((mask and 0x40) != 0) null else orderBy,
                    if ((mask and 0x80) != 0) null else limit,
                    action
                )
                return
            }
            // Reached only when superMarker is non-null, so no query runs on this path.
            t0_2.i("Super calls with default arguments not supported in this target, function: query")
        }
    }
}
