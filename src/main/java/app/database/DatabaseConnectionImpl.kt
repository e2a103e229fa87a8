package app.database

import androidx.room.TransactionScope
import androidx.room.Transactor
import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteStatement

class DatabaseConnectionImpl(val database: SupportSQLiteConnection) : Transactor {
    private var currentTransactionType: Transactor.SQLiteTransactionType? = null

    override suspend fun <T> usePrepared(sql: String, block: SQLiteStatement.() -> T): T =
        database.prepare(sql).use { it.block() }

    override suspend fun <T> withTransaction(transactionType: Transactor.SQLiteTransactionType, block: suspend TransactionScope<T>.() -> T): T = runTransaction(transactionType, block)

    override suspend fun inTransaction(): Boolean =
        database.db.inTransaction()

    suspend fun <T> runTransaction(transactionType: Transactor.SQLiteTransactionType, block: suspend TransactionScope<T>.() -> T): T {
        val db = database.db
        db.inTransaction()
        // The outermost begin records its type, and nested transactions reuse it.
        if (currentTransactionType == null) {
            currentTransactionType = transactionType
        }
        // The begin mode follows the declaration order of the transaction type.
        when (transactionType.ordinal) {
            // Adding or reordering Transactor.SQLiteTransactionType constants changes the begin mode each one gets, and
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
        } catch (ex: RollbackException) {
            // rollback(result) ends the block unmarked and its result is returned.
            @Suppress("UNCHECKED_CAST")
            return ex.result as T
        } finally {
            // Runs on success and on failure, so every begin above is matched by one end.
            db.endTransaction()
            db.inTransaction()
            if (!db.inTransaction()) {
                currentTransactionType = null
            }
        }
    }
    /**
     * Statements go through the outer connection, so they run inside the transaction that
     * runTransaction opened.
     */
    inner class TransactionContext<T> : TransactionScope<T> {
        override suspend fun <R> usePrepared(sql: String, block: SQLiteStatement.() -> R): R = this@DatabaseConnectionImpl.usePrepared(sql, block)

        override suspend fun <R> withNestedTransaction(block: suspend TransactionScope<R>.() -> R): R {
            val type = checkNotNull(currentTransactionType) { "Not in a transaction" }
            return runTransaction(type, block)
        }

        override suspend fun rollback(result: T): Nothing {
            throw RollbackException(result)
        }
    }

    /** Carries the result of rollback(result) out of the transaction block. */
    private class RollbackException(val result: Any?) : Throwable()
}
