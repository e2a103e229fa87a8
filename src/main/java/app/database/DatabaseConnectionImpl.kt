package app.database

import app.coroutines.blocking.TransactionScope
import app.sqlite.Connection
import app.tasks.TaskRunner
import app.tasks.Typed

class DatabaseConnectionImpl(val database: Database) : Typed, TransactionScope {
    override suspend fun <T> useStatement(sql: String, block: Statement.() -> T): T =
        database.prepare(sql).use { it.block() }

    override suspend fun <T> withTransaction(cls: Typed.Type, block: suspend TaskRunner<T>.() -> T): T = runTransaction(cls, block)
    override fun getConnection(): Connection = database

    override suspend fun isInTransaction(): Boolean =
        database.db.inTransaction()

    suspend fun <T> runTransaction(cls: Typed.Type, block: suspend TaskRunner<T>.() -> T): T {
        val db = database.db
        db.inTransaction()
        // The begin mode follows the declaration order of the transaction type.
        when (cls.ordinal) {
            // Adding or reordering Typed.Type constants changes the begin mode each one gets, and
            // any ordinal above 2 throws before a transaction starts.
            0 -> db.beginTransactionReadOnly()
            1 -> db.beginTransactionNonExclusive()
            2 -> db.beginTransaction()
            else -> throw NoWhenBranchMatchedException()
        }
        try {
            val result = TransactionContext<T>().block()
            // Only reached if block returns normally. A thrown exception skips the success mark,
            // so endTransaction closes the transaction unmarked.
            db.setTransactionSuccessful()
            return result
        } finally {
            // Runs on success and on failure, so every begin above is matched by one end.
            db.endTransaction()
            db.inTransaction()
        }
    }
    /**
     * Statements go through the outer connection, so they run inside the transaction that
     * runTransaction opened.
     */
    inner class TransactionContext<T> : TaskRunner<T>, TransactionScope {
        override suspend fun <R> useStatement(sql: String, block: Statement.() -> R): R = this@DatabaseConnectionImpl.useStatement(sql, block)
        override fun getConnection(): Connection = this@DatabaseConnectionImpl.database
    }
}
