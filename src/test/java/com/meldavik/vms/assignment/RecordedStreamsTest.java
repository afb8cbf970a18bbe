package com.meldavik.vms.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/**
 * Which streams of a camera the frame store recorder records, from the recorder's stream source
 * settings, and which data interface (by its 1-based order) each recording session opens.
 */
class RecordedStreamsTest {

    private final AssignmentController assignments = new AssignmentControllerImpl(null, null, null, null, Optional.empty());

    private List<String> recorded(StreamSourceEnum first, StreamSourceEnum second, int interfaces) {
        Pair<Optional<StreamSourceEnum>, Optional<StreamSourceEnum>> sources =
                assignments.getStreamSourcesToRecord(first, Optional.ofNullable(second), interfaces);
        List<String> sessions = new ArrayList<>();
        for (Optional<StreamSourceEnum> source : List.of(sources.getLeft(), sources.getRight())) {
            source.flatMap(MediaSourceEnum::convert).ifPresent(m -> sessions.add(m + "#" + m.getOrder().get()));
        }
        return sessions;
    }

    @Test
    void theRecordedStreamsFollowTheRecorderSettingsAndTheCameraInterfaces() {
        assertEquals(List.of("primary#1"), recorded(StreamSourceEnum.SECONDARY, null, 1));
        assertEquals(List.of("secondary#2"), recorded(StreamSourceEnum.SECONDARY, null, 2));
        assertEquals(List.of("primary#1", "secondary#2"), recorded(StreamSourceEnum.BOTH, null, 2));
        assertEquals(List.of("secondary#2", "primary#1"), recorded(StreamSourceEnum.SECONDARY, StreamSourceEnum.PRIMARY, 2));
        assertEquals(List.of("primary#1"), recorded(StreamSourceEnum.PRIMARY, StreamSourceEnum.PRIMARY, 2));
        assertEquals(Optional.empty(), MediaSourceEnum.EDGE.getOrder());
    }
}
