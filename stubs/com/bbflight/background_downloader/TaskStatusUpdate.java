// Stand-in for the background_downloader Flutter plugin's Android code
// (com.bbflight.background_downloader, not served here): a status change of one task, as the plugin
// reports it. Only the task is carried here. (Identification of the class is unverified.)
package com.bbflight.background_downloader;

public class TaskStatusUpdate {
    public final Task task;

    public TaskStatusUpdate(Task task) {
        this.task = task;
    }
}
