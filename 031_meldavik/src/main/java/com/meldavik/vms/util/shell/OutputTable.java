package com.meldavik.vms.util.shell;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A text table for shell output: a title, columns each with an optional format, and rows of
 * values, printed with the columns aligned.
 */
public class OutputTable {
    private final String title;
    private final List<String> columns;
    private final List<String> formats;
    private final ShellPrintWriter shellPrintWriter;
    private final List<String[]> rows = new ArrayList<>();

    private OutputTable(Builder builder) {
        this.title = builder.title;
        this.columns = new ArrayList<>(builder.columns);
        this.formats = new ArrayList<>(builder.formats);
        this.shellPrintWriter = builder.shellPrintWriter;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Adds a row; each value is shown through its column's format, or as String.valueOf.
     */
    public synchronized void addRow(Object... values) {
        String[] row = new String[Math.max(values.length, columns.size())];
        for (int i = 0; i < row.length; i++) {
            Object value = i < values.length ? values[i] : "";
            String format = i < formats.size() ? formats.get(i) : null;
            row[i] = format == null || i >= values.length ? String.valueOf(value) : String.format(format, value);
        }
        rows.add(row);
    }

    public synchronized int getRowCount() {
        return rows.size();
    }

    public synchronized void sortByColumn(int column) {
        rows.sort(Comparator.comparing(row -> column < row.length ? row[column] : ""));
    }

    /**
     * Prints to the shell's writer where one was given, else to standard output.
     */
    public void print() {
        PrintWriter out = shellPrintWriter != null ? shellPrintWriter : new PrintWriter(System.out, true);
        out.print(printToString());
        out.flush();
    }

    public synchronized String printToString() {
        int count = columns.size();
        for (String[] row : rows) {
            count = Math.max(count, row.length);
        }
        int[] widths = new int[count];
        for (int i = 0; i < columns.size(); i++) {
            widths[i] = columns.get(i).length();
        }
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                widths[i] = Math.max(widths[i], row[i].length());
            }
        }
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        if (title != null) {
            out.println(title);
        }
        if (!columns.isEmpty()) {
            printRow(out, columns.toArray(new String[0]), widths);
            String[] rule = new String[columns.size()];
            for (int i = 0; i < rule.length; i++) {
                rule[i] = "-".repeat(widths[i]);
            }
            printRow(out, rule, widths);
        }
        rows.forEach(row -> printRow(out, row, widths));
        out.flush();
        return text.toString();
    }

    private static void printRow(PrintWriter out, String[] row, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            line.append(i == 0 ? "" : " | ").append(String.format("%-" + Math.max(1, widths[i]) + "s", row[i]));
        }
        out.println(line.toString().stripTrailing());
    }

    @Override
    public String toString() {
        return printToString();
    }

    public static class Builder {
        private String title;
        private final List<String> columns = new ArrayList<>();
        private final List<String> formats = new ArrayList<>();
        private ShellPrintWriter shellPrintWriter;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder column(String name) {
            return column(name, null);
        }

        /**
         * A column whose values are shown through String.format with the given format.
         */
        public Builder column(String name, String format) {
            columns.add(name);
            formats.add(format);
            return this;
        }

        public Builder columns(String... names) {
            Arrays.stream(names).forEach(this::column);
            return this;
        }

        public Builder shellPrintWriter(ShellPrintWriter shellPrintWriter) {
            this.shellPrintWriter = shellPrintWriter;
            return this;
        }

        public OutputTable build() {
            return new OutputTable(this);
        }
    }
}
