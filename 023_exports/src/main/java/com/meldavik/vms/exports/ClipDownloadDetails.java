package com.meldavik.vms.exports;

import com.meldavik.vms.exports.downloader.ClipExportTask;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

/**
 * One clip of an export while it is downloaded and archived: the clip, its download task and
 * future, the file it was downloaded to, the start time actually downloaded and the name it gets
 * in the archive.
 */
class ClipDownloadDetails {

    private final ExportClipViewModel clip;
    private final ClipExportTask task;
    private Future<Path> taskFuture;
    private Optional<Path> clipPath = Optional.empty();
    private DateTime downloadedStartTime;
    private String finalName;

    ClipDownloadDetails(ExportClipViewModel clip, ClipExportTask task) {
        this.clip = clip;
        this.task = task;
    }

    ExportClipViewModel getClip() {
        return clip;
    }

    ClipExportTask getTask() {
        return task;
    }

    Future<Path> getTaskFuture() {
        return taskFuture;
    }

    void setTaskFuture(Future<Path> taskFuture) {
        this.taskFuture = taskFuture;
    }

    /**
     * Empty until the clip's download has finished.
     */
    Optional<Path> getClipPath() {
        return clipPath;
    }

    void setClipPath(Path clipPath) {
        this.clipPath = Optional.ofNullable(clipPath);
    }

    DateTime getDownloadedStartTime() {
        return downloadedStartTime;
    }

    void setDownloadedStartTime(DateTime downloadedStartTime) {
        this.downloadedStartTime = downloadedStartTime;
    }

    String getFinalName() {
        return finalName;
    }

    void setFinalName(String finalName) {
        this.finalName = finalName;
    }
}
