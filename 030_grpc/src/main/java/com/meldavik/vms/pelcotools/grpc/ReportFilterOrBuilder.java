/*
 * Read-only accessors for a report filter message, covering an optional site id with a presence
 * check, a filter type readable as an enum or a raw number, and a repeated list of data-filter id
 * strings.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;

import java.util.List;

public interface ReportFilterOrBuilder
    extends
    MessageOrBuilder {

  /**
   * <pre>
   * Optional
   * </pre>
   */
  boolean hasSiteId();
  /**
   * <pre>
   * Optional
   * </pre>
   */
  StringValue getSiteId();
  /**
   * <pre>
   * Optional
   * </pre>
   */
  StringValueOrBuilder getSiteIdOrBuilder();

  /**
   * Raw wire number of the type, which can hold values the enum does not define.
   */
  int getTypeValue();
  ReportFilter.DataFilterType getType();

  List<String>
      getDataFilterIdList();
  int getDataFilterIdCount();
  String getDataFilterId(int index);
  /**
   * UTF-8 encoded bytes of the id at the same index as getDataFilterId.
   */
  ByteString
      getDataFilterIdBytes(int index);
}
