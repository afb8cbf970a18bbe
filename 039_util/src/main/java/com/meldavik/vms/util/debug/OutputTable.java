package com.meldavik.vms.util.debug;

import java.util.function.Consumer;

/**
 * The table the older console commands print (new OutputTable.Builder().header(..).column(..)),
 * laid out by the shell's {@link com.meldavik.vms.util.shell.OutputTable}, so both kinds of
 * command print tables alike. print hands over one line at a time, e.g. print(LOG::info).
 */
public class OutputTable {
    private final com.meldavik.vms.util.shell.OutputTable table;

    private OutputTable(com.meldavik.vms.util.shell.OutputTable table) {
        this.table = table;
    }

    public void addRow(Object... values) {
        table.addRow(values);
    }

    public void print(Consumer<String> out) {
        table.printToString().lines().forEach(out);
    }

    @Override
    public String toString() {
        return table.printToString();
    }

    public static class Builder {
        private final com.meldavik.vms.util.shell.OutputTable.Builder builder =
                com.meldavik.vms.util.shell.OutputTable.builder();

        public Builder header(String header) {
            builder.title(header);
            return this;
        }

        public Builder column(String name) {
            builder.column(name);
            return this;
        }

        /**
         * A column whose values are shown through String.format with the given format.
         */
        public Builder column(String name, String format) {
            builder.column(name, format);
            return this;
        }

        public OutputTable build() {
            return new OutputTable(builder.build());
        }
    }
}
