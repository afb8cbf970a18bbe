package com.meldavik.vms.reporting.api;

import java.io.Closeable;
import java.io.IOException;

/**
 * Report writers rules/requirements:
 * 
 * MUST NOT BE GENERIC
 * MUST NOT PERFORM VALIDATION
 * MUST NOT CATCH EXCEPTIONS
 * MUST FUNCTION IN THE EVENT OF HETEROGENEOUS DATA_TYPES
 * RETURN NULL ON UNKNOWN VALUES
 * 
 * MUST SUPPORT CSV OUTPUT WITH DEFAULT WRITER
 * SHOULD SUPPORT PDF OUTPUT WITH DEFAULT WRITER
 * MAY SUPPORT ADDITIONAL OUTPUT TYPES WITH DEFAULT WRITER
 */
public interface ReportWriter extends Closeable {

  /**
   * Values map to columns in the order of the report fields; fillers pass empty strings in place
   * of nulls.
   */
  void writeRow(Object... values) throws IOException;

  @Override
  void close() throws IOException;

  enum Format {

    CSV, PDF, PLAIN
  }
}
