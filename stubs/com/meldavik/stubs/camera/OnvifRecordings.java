// Stand-in for a camera's edge storage (ONVIF Profile G search and replay; part of the camera
// stand-in, see CameraStandIn): one recording of the main video, kept since the stand-in started,
// that searches find by its RecordingHistory events and that replays over RTSP.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Empty;
import com.meldavik.stubs.camera.SoapStandIn.Extra;
import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.onvif.ver10.replay.wsdl.GetReplayUri;
import org.onvif.ver10.replay.wsdl.GetReplayUriResponse;
import org.onvif.ver10.schema.FindEventResult;
import org.onvif.ver10.schema.FindEventResultList;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.MediaAttributes;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.PropertyOperation;
import org.onvif.ver10.schema.RecordingInformation;
import org.onvif.ver10.schema.SearchState;
import org.onvif.ver10.schema.TrackAttributes;
import org.onvif.ver10.schema.TrackInformation;
import org.onvif.ver10.schema.TrackType;
import org.onvif.ver10.schema.VideoAttributes;
import org.onvif.ver10.search.wsdl.EndSearch;
import org.onvif.ver10.search.wsdl.FindEvents;
import org.onvif.ver10.search.wsdl.FindEventsResponse;
import org.onvif.ver10.search.wsdl.GetEventSearchResults;
import org.onvif.ver10.search.wsdl.GetEventSearchResultsResponse;
import org.onvif.ver10.search.wsdl.GetMediaAttributes;
import org.onvif.ver10.search.wsdl.GetMediaAttributesResponse;
import org.onvif.ver10.search.wsdl.GetRecordingInformation;
import org.onvif.ver10.search.wsdl.GetRecordingInformationResponse;

final class OnvifRecordings {
    static final String RECORDING = "Recording_1";
    private static final String TRACK = "VideoTrack_1";

    private final CameraStandIn camera;
    private final Map<String, List<FindEventResult>> searches = new ConcurrentHashMap<>();
    private final AtomicInteger searchCount = new AtomicInteger();

    OnvifRecordings(CameraStandIn camera) {
        this.camera = camera;
    }

    void register(SoapStandIn soap) {
        soap.on(GetRecordingInformation.class, r -> {
            recording(Jx.str(r, "recordingToken"));
            RecordingInformation info = Jx.make(RecordingInformation.class, "recordingToken", RECORDING);
            Jx.list(info, "track").add(track());
            return Jx.make(GetRecordingInformationResponse.class, "recordingInformation", info);
        });
        soap.on(GetMediaAttributes.class, r -> {
            GetMediaAttributesResponse resp = new GetMediaAttributesResponse();
            XMLGregorianCalendar time = (XMLGregorianCalendar) Jx.get(r, "time");
            long at = time == null ? camera.now().toEpochMilli() : time.toGregorianCalendar().getTimeInMillis();
            for (String token : Jx.<String>list(r, "recordingTokens")) {
                recording(token);
                if (at < camera.recordingStart() || at > camera.now().toEpochMilli()) {
                    throw SoapFault.invalidArg("NoRecording", "Nothing recorded at that time");
                }
                MediaAttributes m = Jx.make(MediaAttributes.class, "recordingToken", token);
                int[] size = OnvifMedia.RESOLUTIONS[0];
                Jx.list(m, "trackAttributes").add(Jx.make(TrackAttributes.class, "trackInformation", track(),
                        "videoAttributes", Jx.make(VideoAttributes.class, "width", size[0], "height", size[1],
                                "encoding", "H264", "framerate", (float) Clips.FPS)));
                Jx.list(resp, "mediaAttributes").add(m);
            }
            return resp;
        });
        soap.on(FindEvents.class, this::find);
        soap.on(GetEventSearchResults.class, r -> {
            List<FindEventResult> results = searches.get(String.valueOf(Jx.str(r, "searchToken")));
            if (results == null) {
                throw SoapFault.invalidArg("InvalidToken", "No such search");
            }
            FindEventResultList list = Jx.make(FindEventResultList.class, "searchState", SearchState.COMPLETED);
            Integer max = (Integer) Jx.get(r, "maxResults");
            synchronized (results) {
                List<FindEventResult> out = Jx.list(list, "result");
                while (!results.isEmpty() && (max == null || out.size() < max)) {
                    out.add(results.remove(0));
                }
                if (!results.isEmpty()) {
                    Jx.set(list, "searchState", SearchState.SEARCHING);
                }
            }
            return new Extra(Jx.make(GetEventSearchResultsResponse.class, "resultList", list), Message.class);
        });
        soap.on(EndSearch.class, r -> {
            if (searches.remove(String.valueOf(Jx.str(r, "searchToken"))) == null) {
                throw SoapFault.invalidArg("InvalidToken", "No such search");
            }
            return new Empty("EndSearchResponse");
        });
        soap.on(GetReplayUri.class, r -> {
            recording(Jx.str(r, "recordingToken"));
            return Jx.make(GetReplayUriResponse.class, "uri", camera.rtspUri("/replay/" + RECORDING));
        });
    }

    private static void recording(String token) {
        if (!RECORDING.equals(token)) {
            throw SoapFault.invalidArg("NoRecording", "No such recording: " + token);
        }
    }

    private static TrackInformation track() {
        return Jx.make(TrackInformation.class, "trackToken", TRACK, "trackType", TrackType.VIDEO);
    }

    /**
     * The recording history between the two points: data has been present since the stand-in
     * started; a search starting later gets that state at its start point when it asks for it.
     */
    private Object find(FindEvents r) {
        long start = millis(Jx.get(r, "startPoint"), 0);
        long end = millis(Jx.get(r, "endPoint"), camera.now().toEpochMilli());
        boolean startState = Boolean.TRUE.equals(Jx.get(r, "includeStartState"));
        Integer max = (Integer) Jx.get(r, "maxMatches");
        List<FindEventResult> results = new ArrayList<>();
        long from = Math.min(start, end);
        long to = Math.max(start, end);
        long begin = camera.recordingStart();
        if (begin >= from && begin <= to) {
            results.add(result(begin));
        } else if (begin < from && startState) {
            results.add(result(from));
        }
        if (max != null && results.size() > max) {
            results = results.subList(0, max);
        }
        String token = "Search_" + searchCount.incrementAndGet();
        searches.put(token, new ArrayList<>(results));
        return Jx.make(FindEventsResponse.class, "searchToken", token);
    }

    private FindEventResult result(long time) {
        TopicExpressionType topic = new TopicExpressionType();
        topic.setDialect("http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
        topic.getContent().add("tns1:RecordingHistory/Track/State");
        ItemList source = new ItemList();
        source.getSimpleItem().add(item("RecordingToken", RECORDING));
        source.getSimpleItem().add(item("Track", TRACK));
        ItemList data = new ItemList();
        data.getSimpleItem().add(item("IsDataPresent", "true"));
        Message m = Jx.make(Message.class, "source", source, "data", data, "utcTime",
                OnvifEvents.xml(Instant.ofEpochMilli(time)), "propertyOperation", PropertyOperation.CHANGED);
        NotificationMessageHolderType event = Jx.make(NotificationMessageHolderType.class, "topic", topic, "message",
                Jx.make(NotificationMessageHolderType.Message.class, "any", m));
        return Jx.make(FindEventResult.class, "recordingToken", RECORDING, "trackToken", TRACK, "time",
                OnvifEvents.xml(Instant.ofEpochMilli(time)), "event", event);
    }

    private static ItemList.SimpleItem item(String name, String value) {
        ItemList.SimpleItem i = new ItemList.SimpleItem();
        i.setName(name);
        i.setValue(value);
        return i;
    }

    private static long millis(Object xml, long dflt) {
        return xml instanceof XMLGregorianCalendar ? ((XMLGregorianCalendar) xml).toGregorianCalendar().getTimeInMillis()
                : dflt;
    }
}
