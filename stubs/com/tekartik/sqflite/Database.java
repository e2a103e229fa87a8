// Stand-in for the sqflite Flutter plugin (not the real plugin): an open SQLite database, with
// only the members the project calls. A query answers {columns, rows} as the plugin does.
package com.tekartik.sqflite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tekartik.sqflite.operation.Operation;
import com.tekartik.sqflite.operation.QueuedOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Database {
    public final SQLiteDatabase sqliteDatabase;
    /** Operations waiting for the current transaction to end, run in order once it has. */
    public final List<QueuedOperation> noTransactionOperationQueue = new ArrayList<>();
    /** The open transaction's id, or null when none is open. */
    public Integer currentTransactionId;
    /** The id given to the last transaction opened; the next one gets this plus one. */
    public int lastTransactionId;

    public Database(SQLiteDatabase sqliteDatabase) {
        this.sqliteDatabase = sqliteDatabase;
    }

    /** Runs the operation's "sql" with its "arguments" and answers the columns and the rows. */
    public boolean doQuery(Operation operation) {
        String sql = operation.getArgument("sql");
        List<Object> arguments = operation.getArgument("arguments");
        String[] bindArgs = null;
        if (arguments != null) {
            bindArgs = new String[arguments.size()];
            for (int i = 0; i < bindArgs.length; i++) {
                Object value = arguments.get(i);
                bindArgs[i] = value == null ? null : value.toString();
            }
        }
        try (Cursor cursor = sqliteDatabase.rawQuery(sql, bindArgs)) {
            List<List<Object>> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                List<Object> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: row.add(null); break;
                        case Cursor.FIELD_TYPE_INTEGER: row.add(cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.add(cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_BLOB: row.add(cursor.getBlob(i)); break;
                        default: row.add(cursor.getString(i));
                    }
                }
                rows.add(row);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("columns", Arrays.asList(cursor.getColumnNames()));
            result.put("rows", rows);
            operation.success(result);
            return true;
        } catch (Exception e) {
            operation.error("sqlite_error", e.getMessage(), null);
            return false;
        }
    }

    /** Runs the operation's "sql" with its "arguments" as a statement that returns no rows. */
    public boolean executeOrError(Operation operation) {
        String sql = operation.getArgument("sql");
        List<Object> arguments = operation.getArgument("arguments");
        try {
            sqliteDatabase.execSQL(sql, arguments == null ? new Object[0] : arguments.toArray());
            return true;
        } catch (Exception e) {
            operation.error("sqlite_error", e.getMessage(), null);
            return false;
        }
    }
}
