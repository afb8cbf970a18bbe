/*
 * Runs a search session that drains a paged clip collection on a background loop into a result
 * list that callers can read while the search is still running. The constructor starts the runner.
 * Each iteration pulls one page until no pages remain or the session has timed out, then sets the
 * status to COMPLETE and stops. When the runner shuts down, it closes both the clip collection and
 * the search permit. Reading the status or the results calls refresh() first.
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

	private final PagingCollection<RecorderClip> recClips;
	/**
	 * Copy-on-write, so callers can iterate the results while the runner thread appends pages.
	 */
	private final List<RecorderClip> searchResults = new CopyOnWriteArrayList<>();
	private SearchStatusEnum status = SearchStatusEnum.IN_PROGRESS;
	private final Runner runner = new Runner();
	private Resource searchPermit;
	private DataSourceInfo dataSource;

	public PixelSearchSessionImpl(DataSourceInfo dataSource, PagingCollection<RecorderClip> clips, Resource searchPermit) {
		super(dataSource.getId(), 60);
		this.dataSource = dataSource;
		this.recClips = clips;
		this.searchPermit = searchPermit;
		// Started here, so pages begin loading before the constructor returns.
		runner.startAsync();
	}

	private class Runner extends LoopingThreadService {
		@Override
		protected void runOneIteration() throws Exception {
			boolean hasNextPage = recClips.hasNextPage();
			// A timeout ends the loop even when pages remain, and the log then reports "expired"
			// instead of "completed".
			if (hasNextPage && !isTimedOut()) {
				searchResults.addAll(recClips.getNextPage(10000));
			} else {
				status = SearchStatusEnum.COMPLETE;
				LOG.info("PixelSearch has {}", hasNextPage ? "expired" : "completed");
				stopAsync();
			}
		}
		@Override
		protected void shutDown() throws Exception {
			recClips.close();
			searchPermit.close();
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
		return PagedCollection.wrap(searchResults);
	}

	@Override
	public DataSourceInfo getDataSource() {
		return dataSource;
	}

	@Override
	public void shutdown() {
		searchPermit.close();
		runner.stopAsync();
	}

	@Override
	public String getId() {
		// Returns the data source id passed to the superclass in the constructor.
		return getSessionId();
	}
}
