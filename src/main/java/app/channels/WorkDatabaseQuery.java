package app.channels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Funciones agrupadas por {@code kind}: 0 formatea un Throwable, 1 una entrada de mapa, 2 a 4
 * consultan la tabla workspec, el resto detecta ':'.
 */
public final class WorkDatabaseQuery implements f6.l_2 {
    public final int kind;

    public WorkDatabaseQuery(int i) {
        this.kind = i;
    }

    /**
     * Checked exceptions from the queries are rethrown unchanged through sneakyThrow, because this
     * interface method declares none.
     */
    @Override
    public final Object a(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    Throwable th = (Throwable) obj;
                    // Example: an IOException with message "x" gives "IOException: x"; a null
                    // message gives "IOException: null".
                    return th.getClass().getSimpleName() + ": " + th.getMessage();
                }
                case 1: {
                    Map.Entry entry = (Map.Entry) obj;
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(key);
                    builder.append(" : ");
                    // Arrays are expanded so the entry k -> {1, 2} reads "k : [1, 2]" rather than
                    // an array identity string.
                    if (value instanceof Object[]) {
                        value = Arrays.toString((Object[]) value);
                    }
                    builder.append(value);
                    return builder.toString();
                }
                case 2: {
                    K1.a_2 connection = (K1.a_2) obj;
                    // Only rows with state 0 and a schedule_requested_at other than -1 are
                    // returned.
                    K1.c_2 statement = connection.m0("SELECT * FROM workspec WHERE state=0 AND schedule_requested_at<>-1");
                    try {
                        // Columns are looked up by name once, before the loop, so the reads do not
                        // depend on the column order of SELECT *.
                        int idIndex = A2.b_2.k(statement, "id");
                        int stateIndex = A2.b_2.k(statement, "state");
                        int workerClassNameIndex = A2.b_2.k(statement, "worker_class_name");
                        int inputMergerClassNameIndex = A2.b_2.k(statement, "input_merger_class_name");
                        int inputIndex = A2.b_2.k(statement, "input");
                        int outputIndex = A2.b_2.k(statement, "output");
                        int initialDelayIndex = A2.b_2.k(statement, "initial_delay");
                        int intervalDurationIndex = A2.b_2.k(statement, "interval_duration");
                        int flexDurationIndex = A2.b_2.k(statement, "flex_duration");
                        int runAttemptCountIndex = A2.b_2.k(statement, "run_attempt_count");
                        int backoffPolicyIndex = A2.b_2.k(statement, "backoff_policy");
                        int backoffDelayDurationIndex = A2.b_2.k(statement, "backoff_delay_duration");
                        int lastEnqueueTimeIndex = A2.b_2.k(statement, "last_enqueue_time");
                        int minimumRetentionDurationIndex = A2.b_2.k(statement, "minimum_retention_duration");
                        int scheduleRequestedAtIndex = A2.b_2.k(statement, "schedule_requested_at");
                        int runInForegroundIndex = A2.b_2.k(statement, "run_in_foreground");
                        int outOfQuotaPolicyIndex = A2.b_2.k(statement, "out_of_quota_policy");
                        int periodCountIndex = A2.b_2.k(statement, "period_count");
                        int generationIndex = A2.b_2.k(statement, "generation");
                        int nextScheduleTimeOverrideIndex = A2.b_2.k(statement, "next_schedule_time_override");
                        int nextScheduleTimeOverrideGenerationIndex = A2.b_2.k(statement, "next_schedule_time_override_generation");
                        int stopReasonIndex = A2.b_2.k(statement, "stop_reason");
                        int traceTagIndex = A2.b_2.k(statement, "trace_tag");
                        int backoffOnSystemInterruptionsIndex = A2.b_2.k(statement, "backoff_on_system_interruptions");
                        int requiredNetworkTypeIndex = A2.b_2.k(statement, "required_network_type");
                        int requiredNetworkRequestIndex = A2.b_2.k(statement, "required_network_request");
                        int requiresChargingIndex = A2.b_2.k(statement, "requires_charging");
                        int requiresDeviceIdleIndex = A2.b_2.k(statement, "requires_device_idle");
                        int requiresBatteryNotLowIndex = A2.b_2.k(statement, "requires_battery_not_low");
                        int requiresStorageNotLowIndex = A2.b_2.k(statement, "requires_storage_not_low");
                        int triggerContentUpdateDelayIndex = A2.b_2.k(statement, "trigger_content_update_delay");
                        int triggerMaxContentDelayIndex = A2.b_2.k(statement, "trigger_max_content_delay");
                        int contentUriTriggersIndex = A2.b_2.k(statement, "content_uri_triggers");
                        // Rows keep cursor order; no matching rows gives an empty list, never
                        // null.
                        ArrayList arrayList = new ArrayList();
                        while (statement.d0()) {
                            String id = statement.o(idIndex);
                            f2.z_2.b_2 state = n2.K_2.e((int) statement.L(stateIndex));
                            String workerClassName = statement.o(workerClassNameIndex);
                            String inputMergerClassName = statement.o(inputMergerClassNameIndex);
                            byte[] inputBytes = statement.z(inputIndex);
                            androidx.work.c_2 empty = androidx.work.c_2.b;
                            androidx.work.c_2 input = androidx.work.c_2.b_2.a(inputBytes);
                            androidx.work.c_2 output = androidx.work.c_2.b_2.a(statement.z(outputIndex));
                            long initialDelay = statement.L(initialDelayIndex);
                            long intervalDuration = statement.L(intervalDurationIndex);
                            long flexDuration = statement.L(flexDurationIndex);
                            int runAttemptCount = (int) statement.L(runAttemptCountIndex);
                            f2.a_2 backoffPolicy = n2.K_2.b((int) statement.L(backoffPolicyIndex));
                            long backoffDelayDuration = statement.L(backoffDelayDurationIndex);
                            long lastEnqueueTime = statement.L(lastEnqueueTimeIndex);
                            long minimumRetentionDuration = statement.L(minimumRetentionDurationIndex);
                            long scheduleRequestedAt = statement.L(scheduleRequestedAtIndex);
                            // Booleans are stored as integers: any nonzero value is true.
                            boolean runInForeground = ((int) statement.L(runInForegroundIndex)) != 0;
                            f2.y_2 outOfQuotaPolicy = n2.K_2.d((int) statement.L(outOfQuotaPolicyIndex));
                            int periodCount = (int) statement.L(periodCountIndex);
                            int generation = (int) statement.L(generationIndex);
                            long nextScheduleTimeOverride = statement.L(nextScheduleTimeOverrideIndex);
                            int nextScheduleTimeOverrideGeneration = (int) statement.L(nextScheduleTimeOverrideGenerationIndex);
                            int stopReason = (int) statement.L(stopReasonIndex);
                            // These two columns may be SQL NULL, which maps to Java null instead
                            // of an empty string or 0.
                            String traceTag = statement.Y(traceTagIndex) ? null : statement.o(traceTagIndex);
                            Integer backoffFlag = statement.Y(backoffOnSystemInterruptionsIndex)
                                    ? null
                                    : (int) statement.L(backoffOnSystemInterruptionsIndex);
                            // A nonzero value is true, 0 is false, and NULL stays null.
                            Boolean backoffOnSystemInterruptions = backoffFlag != null ? Boolean.valueOf(backoffFlag.intValue() != 0) : null;
                            f2.q_2 requiredNetworkType = n2.K_2.c((int) statement.L(requiredNetworkTypeIndex));
                            o2.i_2 requiredNetworkRequest = n2.K_2.g(statement.z(requiredNetworkRequestIndex));
                            boolean requiresCharging = ((int) statement.L(requiresChargingIndex)) != 0;
                            boolean requiresDeviceIdle = ((int) statement.L(requiresDeviceIdleIndex)) != 0;
                            boolean requiresBatteryNotLow = ((int) statement.L(requiresBatteryNotLowIndex)) != 0;
                            boolean requiresStorageNotLow = ((int) statement.L(requiresStorageNotLowIndex)) != 0;
                            long triggerContentUpdateDelay = statement.L(triggerContentUpdateDelayIndex);
                            long triggerMaxContentDelay = statement.L(triggerMaxContentDelayIndex);
                            LinkedHashSet contentUriTriggers = n2.K_2.a(statement.z(contentUriTriggersIndex));
                            f2.d_2 constraints = new f2.d_2(requiredNetworkRequest, requiredNetworkType, requiresCharging,
                                    requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow,
                                    triggerContentUpdateDelay, triggerMaxContentDelay, contentUriTriggers);
                            arrayList.add(new n2.y_2(id, state, workerClassName, inputMergerClassName, input, output,
                                    initialDelay, intervalDuration, flexDuration, constraints, runAttemptCount,
                                    backoffPolicy, backoffDelayDuration, lastEnqueueTime, minimumRetentionDuration,
                                    scheduleRequestedAt, runInForeground, outOfQuotaPolicy, periodCount, generation,
                                    nextScheduleTimeOverride, nextScheduleTimeOverrideGeneration, stopReason, traceTag,
                                    backoffOnSystemInterruptions));
                        }
                        return arrayList;
                    } finally {
                        // Closed in finally so the statement is released even when a column read
                        // throws.
                        statement.close();
                    }
                }
                case 3: {
                    K1.a_2 connection = (K1.a_2) obj;
                    K1.c_2 statement = connection.m0("SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)");
                    try {
                        // Enlaza NULL al nombre y termina con NullPointerException.
                        statement.N(1, null);
                        throw null;
                    } finally {
                        statement.close();
                    }
                }
                case 4: {
                    K1.a_2 connection = (K1.a_2) obj;
                    // True only if some row has a state outside 2, 3 and 5.
                    K1.c_2 statement = connection.m0("SELECT COUNT(*) > 0 FROM workspec WHERE state NOT IN (2, 3, 5) LIMIT 1");
                    try {
                        // An empty cursor yields false without reading column 0.
                        Boolean bool = statement.d0() && ((int) statement.L(0)) != 0;
                        return bool;
                    } finally {
                        statement.close();
                    }
                }
                default:
                    // Any other kind expects a Character: ':' gives true, 'a' gives false, and a
                    // non-Character throws ClassCastException.
                    return Boolean.valueOf(((Character) obj).charValue() == ':');
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
