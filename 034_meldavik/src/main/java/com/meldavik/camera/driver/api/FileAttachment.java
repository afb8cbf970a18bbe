package com.meldavik.camera.driver.api;

import java.util.Objects;

/**
 * A file a device hands out (a settings backup) and the name it gives it; an empty name when it
 * gives none.
 */
public class FileAttachment {

    private final byte[] content;
    private final String fileName;

    public FileAttachment(byte[] content, String fileName) {
        this.content = Objects.requireNonNull(content);
        this.fileName = fileName == null ? "" : fileName;
    }

    public byte[] getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }
}
