package com.meldavik.vms.common.serenity;

import com.google.common.base.Objects;
import com.meldavik.vms.common.datamodel.serenity.Clip;

import java.util.Comparator;

public class ClipsComparators {

  private ClipsComparators() {
  }

  /**
   * Order by start time ascending comparator in order of Clip getStartTime attribute.
   */
  public static final Comparator<Clip> ORDER_BY_START_TIME_ASC = new Comparator<Clip>() {
    // Breaks ties on equal start times by data source id, so clips that start together keep a
    // stable order; a null start time on only o1 throws NullPointerException.
    @Override public int compare(Clip o1, Clip o2) {
      if (Objects.equal(o1.getStartTime(), o2.getStartTime())) {
        return o1.getDataSourceId().compareTo(o2.getDataSourceId());
      }
      return o1.getStartTime().compareTo(o2.getStartTime());
    }
  };

  /**
   * Order by start time descending comparator in order of Clip getStartTime attribute.
   */
  public static final Comparator<Clip> ORDER_BY_START_TIME_DESC = new Comparator<Clip>() {
    // Only the start time order is reversed; ties still sort by data source id in ascending order.
    @Override public int compare(Clip o1, Clip o2) {
      if (Objects.equal(o1.getStartTime(), o2.getStartTime())) {
        return o1.getDataSourceId().compareTo(o2.getDataSourceId());
      }
      return o2.getStartTime().compareTo(o1.getStartTime());
    }
  };
}
