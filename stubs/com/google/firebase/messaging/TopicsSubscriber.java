// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: the queue of topic operations. Syncing one needs the server, so
// each queued operation fails with SERVICE_NOT_AVAILABLE when the sync runs; nothing is sent.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TopicsSubscriber {
    private final List<TopicOperation> pendingOperations = new ArrayList<>();
    private final List<TaskCompletionSource<Void>> pendingSources = new ArrayList<>();

    /** Queues the operation; the task completes when the operation has been synced. */
    public Task<Void> scheduleTopicOperation(TopicOperation operation) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (pendingOperations) {
            pendingOperations.add(operation);
            pendingSources.add(source);
        }
        return source.getTask();
    }

    /** Syncs the queued operations: with no server each one fails and leaves the queue. */
    public void startTopicsSyncIfNecessary() {
        List<TaskCompletionSource<Void>> failed;
        synchronized (pendingOperations) {
            failed = new ArrayList<>(pendingSources);
            pendingOperations.clear();
            pendingSources.clear();
        }
        for (TaskCompletionSource<Void> source : failed) {
            source.trySetException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }
}
