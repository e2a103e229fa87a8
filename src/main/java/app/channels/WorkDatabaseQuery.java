/*
 * Single Function1 class whose invoke picks its behaviour from kind. Kinds 0 and 1 turn a
 * Throwable or a map entry into one line of text; XtreamRetryPolicy uses kind 0 when it joins a
 * cause chain. Kinds 2 to 4 take an open SQLiteConnection, prepare one statement on WorkManager's
 * workspec table, read its rows and close the statement before returning a list of WorkSpec
 * objects, a list of ids or a Boolean. Every error, checked or not, leaves invoke unwrapped
 * through sneakyThrow.
 */
package app.channels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkTypeConverters;
import androidx.work.impl.utils.NetworkRequestCompat;

import kotlin.jvm.functions.Function1;

/**
 * Funciones agrupadas por {@code kind}: 0 formatea un Throwable, 1 una entrada de mapa, 2 a 4
 * consultan la tabla workspec, el resto detecta ':'.
 */
public final class WorkDatabaseQuery implements Function1 {
    /**
     * Fixed per instance; 0 to 4 select the branches below and every other value reaches the ':'
     * test.
     */
    public final int kind;
    /** The work name that kind 3 looks up. */
    public final String name;

    /**
     * Leaves name null, which suits every kind except 3, the only branch that binds it.
     */
    public WorkDatabaseQuery(int kind) {
        this(kind, null);
    }

    /**
     * name is stored as given; nothing checks it against kind.
     */
    public WorkDatabaseQuery(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            switch (this.kind) {
                case 0: {
                    // Kind 0 example: an IOException with message "timeout" becomes "IOException:
                    // timeout"; a null message prints as "null", and a null argument throws
                    // NullPointerException.
                    Throwable error = (Throwable) argument;
                    return error.getClass().getSimpleName() + ": " + error.getMessage();
                }
                case 1: {
                    // Kind 1 needs a String key; any other key type fails the cast with
                    // ClassCastException.
                    Map.Entry entry = (Map.Entry) argument;
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(key);
                    builder.append(" : ");
                    // Object arrays are expanded, e.g. key "ids" with {"a","b"} gives "ids : [a,
                    // b]"; primitive arrays are not Object[] and print with their default
                    // toString.
                    if (value instanceof Object[]) {
                        value = Arrays.toString((Object[]) value);
                    }
                    builder.append(value);
                    return builder.toString();
                }
                case 2: {
                    SQLiteConnection connection = (SQLiteConnection) argument;
                    // Kind 2 loads full rows, those with state 0 and schedule_requested_at other
                    // than -1, because every column is needed to rebuild WorkSpec objects.
                    SQLiteStatement statement = connection.prepare("SELECT * FROM workspec WHERE state=0 AND schedule_requested_at<>-1");
                    try {
                        // Each column index is resolved by name once, before the first step; a
                        // missing column throws here and the finally still closes the statement.
                        int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
                        int stateIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "state");
                        int workerClassNameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "worker_class_name");
                        int inputMergerClassNameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "input_merger_class_name");
                        int inputIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "input");
                        int outputIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "output");
                        int initialDelayIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "initial_delay");
                        int intervalDurationIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "interval_duration");
                        int flexDurationIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "flex_duration");
                        int runAttemptCountIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "run_attempt_count");
                        int backoffPolicyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "backoff_policy");
                        int backoffDelayDurationIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                        int lastEnqueueTimeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "last_enqueue_time");
                        int minimumRetentionDurationIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                        int scheduleRequestedAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "schedule_requested_at");
                        int runInForegroundIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "run_in_foreground");
                        int outOfQuotaPolicyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                        int periodCountIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "period_count");
                        int generationIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "generation");
                        int nextScheduleTimeOverrideIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                        int nextScheduleTimeOverrideGenerationIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                        int stopReasonIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "stop_reason");
                        int traceTagIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "trace_tag");
                        int requiredNetworkTypeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "required_network_type");
                        int requiredNetworkRequestIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "required_network_request");
                        int requiresChargingIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "requires_charging");
                        int requiresDeviceIdleIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "requires_device_idle");
                        int requiresBatteryNotLowIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                        int requiresStorageNotLowIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                        int triggerContentUpdateDelayIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                        int triggerMaxContentDelayIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                        int contentUriTriggersIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "content_uri_triggers");
                        // Rows are appended in the order the statement returns them; no rows gives
                        // an empty list, never null.
                        ArrayList workSpecs = new ArrayList();
                        while (statement.step()) {
                            String id = statement.getText(idIndex);
                            // Stored integers are mapped back to WorkInfo.State through
                            // WorkManager's own converter, the same pattern used below for
                            // backoff, quota and network types.
                            WorkInfo.State state = WorkTypeConverters.intToState((int) statement.getLong(stateIndex));
                            String workerClassName = statement.getText(workerClassNameIndex);
                            String inputMergerClassName = statement.getText(inputMergerClassNameIndex);
                            byte[] inputBytes = statement.getBlob(inputIndex);
                            Data empty = Data.EMPTY;
                            // Input and output blobs are deserialized into Data objects with
                            // Data.fromByteArray.
                            Data input = Data.fromByteArray(inputBytes);
                            Data output = Data.fromByteArray(statement.getBlob(outputIndex));
                            long initialDelay = statement.getLong(initialDelayIndex);
                            long intervalDuration = statement.getLong(intervalDurationIndex);
                            long flexDuration = statement.getLong(flexDurationIndex);
                            // Integer columns come back as SQLite longs and are narrowed to int
                            // with a plain cast.
                            int runAttemptCount = (int) statement.getLong(runAttemptCountIndex);
                            BackoffPolicy backoffPolicy = WorkTypeConverters.intToBackoffPolicy((int) statement.getLong(backoffPolicyIndex));
                            long backoffDelayDuration = statement.getLong(backoffDelayDurationIndex);
                            long lastEnqueueTime = statement.getLong(lastEnqueueTimeIndex);
                            long minimumRetentionDuration = statement.getLong(minimumRetentionDurationIndex);
                            long scheduleRequestedAt = statement.getLong(scheduleRequestedAtIndex);
                            // Booleans are stored as integers; any nonzero value reads as true.
                            boolean runInForeground = ((int) statement.getLong(runInForegroundIndex)) != 0;
                            OutOfQuotaPolicy outOfQuotaPolicy = WorkTypeConverters.intToOutOfQuotaPolicy((int) statement.getLong(outOfQuotaPolicyIndex));
                            int periodCount = (int) statement.getLong(periodCountIndex);
                            int generation = (int) statement.getLong(generationIndex);
                            long nextScheduleTimeOverride = statement.getLong(nextScheduleTimeOverrideIndex);
                            int nextScheduleTimeOverrideGeneration = (int) statement.getLong(nextScheduleTimeOverrideGenerationIndex);
                            int stopReason = (int) statement.getLong(stopReasonIndex);
                            // The trace_tag column may be SQL NULL, which maps to Java null instead
                            // of an empty string or 0.
                            String traceTag = statement.isNull(traceTagIndex) ? null : statement.getText(traceTagIndex);
                            NetworkType requiredNetworkType = WorkTypeConverters.intToNetworkType((int) statement.getLong(requiredNetworkTypeIndex));
                            // The network request blob and the content trigger blob each go
                            // through their own converter.
                            NetworkRequestCompat requiredNetworkRequest = WorkTypeConverters.toNetworkRequest$work_runtime_release(statement.getBlob(requiredNetworkRequestIndex));
                            boolean requiresCharging = ((int) statement.getLong(requiresChargingIndex)) != 0;
                            boolean requiresDeviceIdle = ((int) statement.getLong(requiresDeviceIdleIndex)) != 0;
                            boolean requiresBatteryNotLow = ((int) statement.getLong(requiresBatteryNotLowIndex)) != 0;
                            boolean requiresStorageNotLow = ((int) statement.getLong(requiresStorageNotLowIndex)) != 0;
                            long triggerContentUpdateDelay = statement.getLong(triggerContentUpdateDelayIndex);
                            long triggerMaxContentDelay = statement.getLong(triggerMaxContentDelayIndex);
                            Set contentUriTriggers = WorkTypeConverters.byteArrayToSetOfTriggers(statement.getBlob(contentUriTriggersIndex));
                            // The constraint columns are first gathered into one Constraints
                            // object, which WorkSpec then takes as a single argument.
                            Constraints constraints = new Constraints(requiredNetworkRequest, requiredNetworkType, requiresCharging,
                                    requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow,
                                    triggerContentUpdateDelay, triggerMaxContentDelay, contentUriTriggers);
                            // Arguments follow WorkSpec's constructor order, not the column order
                            // above: constraints sit right after flex_duration.
                            workSpecs.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, input, output,
                                    initialDelay, intervalDuration, flexDuration, constraints, runAttemptCount,
                                    backoffPolicy, backoffDelayDuration, lastEnqueueTime, minimumRetentionDuration,
                                    scheduleRequestedAt, runInForeground, outOfQuotaPolicy, periodCount, generation,
                                    nextScheduleTimeOverride, nextScheduleTimeOverrideGeneration, stopReason, traceTag));
                        }
                        // Returned from inside try, so the finally close runs after the list is
                        // complete.
                        return workSpecs;
                    } finally {
                        // Closed in finally so the statement is released on success and on any
                        // failure while stepping or decoding.
                        statement.close();
                    }
                }
                case 3: {
                    SQLiteConnection connection = (SQLiteConnection) argument;
                    // Kind 3 matches ids through workname by the bound name and excludes states 2,
                    // 3 and 5.
                    SQLiteStatement statement = connection.prepare("SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)");
                    try {
                        // Ids de los trabajos sin terminar que llevan ese nombre.
                        statement.bindText(1, this.name);
                        ArrayList ids = new ArrayList();
                        // step() advances one row per call and returns false after the last.
                        while (statement.step()) {
                            // Column 0 is the only selected column, id.
                            ids.add(statement.getText(0));
                        }
                        // An empty list, not null, is returned when no row matches.
                        return ids;
                    } finally {
                        statement.close();
                    }
                }
                case 4: {
                    SQLiteConnection connection = (SQLiteConnection) argument;
                    // COUNT(*) > 0 always yields exactly one row holding 0 or 1; LIMIT 1 does not
                    // change that.
                    SQLiteStatement statement = connection.prepare("SELECT COUNT(*) > 0 FROM workspec WHERE state NOT IN (2, 3, 5) LIMIT 1");
                    try {
                        // If step() returned false the result would still be false rather than an
                        // error.
                        Boolean hasUnfinished = statement.step() && ((int) statement.getLong(0)) != 0;
                        // Boxed Boolean, since invoke returns Object.
                        return hasUnfinished;
                    } finally {
                        statement.close();
                    }
                }
                default:
                    // Default expects a Character: ':' gives true, 'a' gives false; any other
                    // argument type throws ClassCastException.
                    return Boolean.valueOf(((Character) argument).charValue() == ':');
            }
        } catch (Throwable thrown) {
            // Catching Throwable and rethrowing it unchanged lets SQL and cast errors escape
            // invoke, which declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T makes the compiler treat any throwable as unchecked; the
     * RuntimeException return type exists only so callers can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
