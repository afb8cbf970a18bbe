package com.meldavik.vms.serenity.handler.datasources.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Range;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.serenity.types.Gaps;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The gaps of a data source as a client lists them (jobs 13/14): read from the recorder manager for
 * the search range, cut to "count", empty for a caller without the right to read them.
 */
class GapsHandlerTest {

    private static final DateTime T0 = new DateTime(2026, 1, 1, 0, 0);

    private final List<Range<DateTime>> asked = new ArrayList<>();
    private boolean permitted = true;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private GapsHandler handler() {
        DataSourceInfo dataSource = new DataSourceInfo() { };
        DataStore dataStore = proxy(DataStore.class, (p, m, args) ->
                m.getName().equals("getById") && "ds1".equals(args[1]) ? Optional.of(dataSource) : Optional.empty());
        Authorization auth = proxy(Authorization.class, (p, m, args) -> permitted);
        RecorderManager recorderManager = proxy(RecorderManager.class, (p, m, args) -> {
            asked.add((Range<DateTime>) args[2]);
            List<Gap> gaps = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                gaps.add(Gap.builder().dataSourceId("ds1").reason(GapReasonEnum.STREAM_LOSS)
                        .startTime(T0.plusMinutes(10 * i)).endTime(T0.plusMinutes(10 * i + 1)).build());
            }
            return gaps;
        });
        return new GapsHandler(dataStore, auth, recorderManager);
    }

    @Test
    void gapsOfTheSearchRangeCutToCount() {
        Gaps gaps = handler().getGaps("ds1", null, new DateTimeParam(T0.toString()), new DateTimeParam(T0.plusHours(1).toString()),
                new IntParam("2"));

        assertEquals(2, gaps.getGaps().size());
        assertEquals(T0, gaps.getGaps().get(0).getStartTime());
        assertEquals(Range.closed(T0, T0.plusHours(1)), asked.get(0));
    }

    @Test
    void noRightGivesNoGapsAndUnknownDataSourceIsNotFound() {
        GapsHandler handler = handler();
        assertThrows(WebApplicationException.class, () -> handler.getGaps("nope", null, null, null, null));

        permitted = false;
        assertTrue(handler.getGaps("ds1", null, null, null, null).getGaps().isEmpty());
        assertTrue(asked.isEmpty());
    }
}
