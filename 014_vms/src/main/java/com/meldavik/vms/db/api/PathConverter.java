package com.meldavik.vms.db.api;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a file system path as its text, in the form of the platform the server runs on.
 */
@Converter
public class PathConverter implements AttributeConverter<Path, String> {

    @Override
    public String convertToDatabaseColumn(Path path) {
        return path != null ? path.toString() : null;
    }

    @Override
    public Path convertToEntityAttribute(String pathString) {
        return pathString != null ? Paths.get(pathString) : null;
    }
}
