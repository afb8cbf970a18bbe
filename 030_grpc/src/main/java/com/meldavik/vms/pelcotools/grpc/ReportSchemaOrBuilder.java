package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.Duration;
import com.google.protobuf.DurationOrBuilder;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

import java.util.List;

/**
 * Read-only view shared by ReportSchema and its builder. Check hasStartTime and hasDuration before
 * relying on those values, since each may be absent.
 */
public interface ReportSchemaOrBuilder extends
    MessageOrBuilder {

  /**
   * Raw number of the report type, readable even when getType cannot map it to a known constant.
   */
  int getTypeValue();
  ReportSchema.Type getType();

  /**
   * The text accessor and the byte accessor expose the same field.
   */
  String getTitle();
  ByteString
      getTitleBytes();

  /**
   * <pre>
   * Optional
   * </pre>
   */
  boolean hasStartTime();
  /**
   * <pre>
   * Optional
   * </pre>
   */
  Timestamp getStartTime();
  /**
   * <pre>
   * Optional
   * </pre>
   */
  TimestampOrBuilder getStartTimeOrBuilder();

  /**
   * <pre>
   * Optional
   * </pre>
   */
  boolean hasDuration();
  /**
   * <pre>
   * Optional
   * </pre>
   */
  Duration getDuration();
  /**
   * <pre>
   * Optional
   * </pre>
   */
  DurationOrBuilder getDurationOrBuilder();

  /**
   * Filters are kept in the order they were added. An empty list means none was set.
   */
  List<ReportFilter>
      getReportFilterList();
  ReportFilter getReportFilter(int index);
  int getReportFilterCount();
  /**
   * Lets callers read filters through the builder view without building each message.
   */
  List<? extends ReportFilterOrBuilder>
      getReportFilterOrBuilderList();
  ReportFilterOrBuilder getReportFilterOrBuilder(
      int index);

  /**
   * <pre>
   * Data fields to include
   * </pre>
   */
  List<ReportField> 
      getFieldList();
  /**
   * <pre>
   * Data fields to include
   * </pre>
   */
  ReportField getField(int index);
  /**
   * <pre>
   * Data fields to include
   * </pre>
   */
  int getFieldCount();
  /**
   * <pre>
   * Data fields to include
   * </pre>
   */
  List<? extends ReportFieldOrBuilder> 
      getFieldOrBuilderList();
  /**
   * <pre>
   * Data fields to include
   * </pre>
   */
  ReportFieldOrBuilder getFieldOrBuilder(
      int index);

  /**
   * <pre>
   * Specifies the optional output formats.
   * </pre>
   */
  List<ReportSchema.ReportFormatType> getFormatList();
  /**
   * <pre>
   * Specifies the optional output formats.
   * </pre>
   */
  int getFormatCount();
  /**
   * <pre>
   * Specifies the optional output formats.
   * </pre>
   */
  ReportSchema.ReportFormatType getFormat(int index);
  /**
   * <pre>
   * Specifies the optional output formats.
   * </pre>
   */
  List<Integer>
  getFormatValueList();
  /**
   * <pre>
   * Specifies the optional output formats.
   * </pre>
   */
  int getFormatValue(int index);
}
