/*
 * Holds a report filter: a type, a list of ids and an optional site. Both constructors are
 * package-private, so only code in this package can create one.
 */
package com.meldavik.vms.reporting;

import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.SiteInfo;

import java.util.List;
import java.util.Optional;

public class BaseReportFilter implements ReportFilter {
    protected Type type;
    protected List<String> filterIds;
    protected Optional<SiteInfo> siteInfo;

    BaseReportFilter(Type type, List<String> filterIds) {
        this(type, filterIds, null);
    }

    BaseReportFilter(Type type, List<String> filterIds, SiteInfo siteInfo) {
        this.type = type;
        this.filterIds = filterIds;
        // A null site becomes Optional.empty(), so getSiteInfo never returns null.
        this.siteInfo = Optional.ofNullable(siteInfo);
    }

    @Override
    public Type getType() {
        return this.type;
    }

    @Override
    public List<String> getFilterIds() {
        return this.filterIds;
    }

    @Override
    public Optional<SiteInfo> getSiteInfo() {
        return this.siteInfo;
    }

}
