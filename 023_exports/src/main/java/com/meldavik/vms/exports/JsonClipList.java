/*
 * Builds a JSON manifest of downloaded clips and writes it to a new temporary file whose path is
 * returned. writeClipsList turns each ClipDownloadDetails into a flat map of strings keyed by the
 * constants below. It gathers those maps under a single "clips" array and serializes the whole
 * tree in one call through a shared writer. Optional values are left out rather than written as
 * null.
 */
package com.meldavik.vms.exports;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonClipList {

    static final String VIDEO_DATA_SOURCE_ID = "video_data_source_id";
    static final String AUDIO_DATA_SOURCE_ID = "audio_data_source_id";
    static final String CLIPS_PROPERTY_NAME = "clips";
    static final String FILE_NAME_PROPERTY_NAME = "fileName";
    static final String RENDER_TYPE_PROPERTY_NAME = "renderType";
    static final String START_TIME_PROPERTY_NAME = "startTime";
    static final String END_TIME_PROPERTY_NAME = "endTime";

    /**
     * Shared across calls; a Jackson ObjectWriter is immutable and can be reused.
     */
    private static final ObjectWriter objectWriter =
            ObjectMapperFactory.createDefaultMapper().writer();

    private JsonClipList() {
    }

    public static Path writeClipsList(List<ClipDownloadDetails> downloadedClips) throws IOException {
        // The caller owns the returned temp file, which is created before any JSON is produced.
        Path destinationPath = Files.createTempFile("cliplist", ".json");
        try (BufferedWriter writer = Files.newBufferedWriter(destinationPath, StandardCharsets.UTF_8)) {
            Map<String, Object> jsonRoot = new HashMap<>();
            List<Object> clipsJson = new ArrayList<>();
            for (ClipDownloadDetails exportDetails : downloadedClips) {
                ExportClipViewModel exportClip = exportDetails.getClip();
                Map<String, Object> clipJson = new HashMap<>();
                String finalizedClipFileName = exportDetails.getFinalName();
                // The fileName key is omitted entirely when no final name was assigned.
                if (finalizedClipFileName != null) {
                    clipJson.put(FILE_NAME_PROPERTY_NAME, finalizedClipFileName);
                }
                // Clips without a render type are recorded as STD, and every value below is stored
                // in its string form.
                clipJson.put(RENDER_TYPE_PROPERTY_NAME, exportClip.getRenderType().orElse(RenderTypeEnum.STD).toString());
                // The start time comes from the download details, while the end time comes from
                // the clip view model.
                clipJson.put(START_TIME_PROPERTY_NAME, exportDetails.getDownloadedStartTime().toString());
                clipJson.put(END_TIME_PROPERTY_NAME, exportClip.getEndTime().toString());
                if (exportClip.getAudioDataSourceId().isPresent()) {
                    clipJson.put(AUDIO_DATA_SOURCE_ID, exportClip.getAudioDataSourceId().get());
                }
                clipJson.put(VIDEO_DATA_SOURCE_ID, exportClip.getDataSourceId());
                clipsJson.add(clipJson);
            }
            // An empty input list still yields a root holding an empty clips array.
            jsonRoot.put(CLIPS_PROPERTY_NAME, clipsJson);
            // Both levels are HashMaps, so key order in the output is not fixed.
            writer.write(objectWriter.writeValueAsString(jsonRoot));
            writer.flush();
        }
        return destinationPath;
    }
}
