/*
 * Runs a pixel search session that gathers clip results in the background. A Runner thread,
 * started by the constructor, moves pages of up to 10000 clips from the paging collection into a
 * copy-on-write list until no page remains or the session times out. It then marks the status
 * COMPLETE and stops, and its shutdown closes the collection and the search permit. Callers poll
 * getStatus and getResults, both of which call refresh first, and can read partial results while
 * the search runs.
 */
package com.meldavik.vms.recordermanager.local;

import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.types.SearchStatusEnum;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.threading.LoopingThreadService;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PixelSearchSessionImpl extends AbstractSession implements RecorderManager.PixelSearchSession {
    private static final Logger LOG = LoggerFactory.getLogger(PixelSearchSessionImpl.class);

    private final PagingCollection<RecorderClip> recClips; // Result stream used to provide results. 
                                                  //Close to indicate that we're done with session.
    private final List<RecorderClip> searchResults = new CopyOnWriteArrayList<>();
    /**
     * Set to COMPLETE by the runner both when results run out and when the session times out.
     */
    private SearchStatusEnum status = SearchStatusEnum.IN_PROGRESS;

    private final Runner runner = new Runner();
    private Resource searchPermit; 
    private DataSourceInfo dataSource;

    public PixelSearchSessionImpl(DataSourceInfo dataSource, PagingCollection<RecorderClip> recClips, Resource searchPermit) { 
        super(dataSource.getId(), 60L);
        this.dataSource = dataSource;
        this.recClips = recClips;
        this.searchPermit = searchPermit; // Keep a count of the number of searches being done
        runner.startAsync();    
    }
    
    private class Runner extends LoopingThreadService {
        @Override
        protected void runOneIteration() throws Exception {
            // The page check comes before the timeout test so the log can tell an expired session,
            // still holding pages, from a finished one.
            boolean hasNextPage = recClips.hasNextPage();
            if (hasNextPage && !PixelSearchSessionImpl.this.isTimedOut()) {
                searchResults.addAll(recClips.getNextPage(10000));
            } else {
                status = SearchStatusEnum.COMPLETE;
                LOG.info("PixelSearch has {}", hasNextPage ? "expired" : "completed");
                stopAsync();
            }
        }

        @Override
        protected void shutDown() throws Exception {
            recClips.close(); // release all resources
            searchPermit.close(); // Release SearchPermit
        }
    }

    @Override
    public SearchStatusEnum getStatus() {
        refresh();
        return status;
    }

    @Override
    public PagedCollection<RecorderClip> getResults() {
        refresh();
        // Copy-on-write storage lets readers iterate while the runner appends.
        return PagedCollection.wrap(searchResults);
    }

    @Override
    public DataSourceInfo getDataSource() {
        return this.dataSource;
    }

    @Override
    public void shutdown() {
        searchPermit.close();
        runner.stopAsync();
    }

    @Override
    public String getId() {
        return getSessionId();
    }
}
