package com.meldavik.vms.reporting.api;

import java.util.List;
import java.util.Optional;

/**
 * This is the filter list which has filter Ids and the {@link SiteInfo} from which the report has
 * to be fetched. Report type decides the filter type. The filterIds can be empty if the user
 * wants all the data for a particular fetch.
 */
public interface ReportFilter {

  Type getType();

  List<String> getFilterIds();

  Optional<SiteInfo> getSiteInfo();

  /**
   * Only DATASOURCE filter ids are honoured by the camera filler; any filter may carry the site.
   */
  enum Type {
    NONE,
    DATASOURCE,
    DATASTORAGE,
    DEVICE,
    ROLE,
    SITUATION,
    USER
  }
}
