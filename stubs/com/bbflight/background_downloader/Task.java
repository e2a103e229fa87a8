// Stand-in for the background_downloader Flutter plugin's Android code
// (com.bbflight.background_downloader, not served here): a download or upload task, known by its id.
package com.bbflight.background_downloader;

public class Task {
    public final String taskId;

    public Task(String taskId) {
        this.taskId = taskId;
    }
}
