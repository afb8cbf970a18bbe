package com.meldavik.vms.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.scr.IndexerModule;
import com.meldavik.vms.shell.api.Environment;
import com.meldavik.vms.shell.api.SubShell;
import com.meldavik.vms.shell.commands.Navigator;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ShellSessionTest {
    private final StringWriter text = new StringWriter();
    private final ShellSession session = new ShellSession(new ShellPrintWriter(text));

    /** Runs one line and returns what it printed. */
    private String run(String line) {
        text.getBuffer().setLength(0);
        session.execute(line);
        return text.toString().replace("\r", "");
    }

    public static class Recorders {
        @Command(name = "recs", description = "Print recorders")
        public void printRecorders(ShellPrintWriter out, String site, int count) {
            OutputTable table = OutputTable.builder().title("Recorders of " + site).columns("Index")
                    .shellPrintWriter(out).build();
            for (int i = 0; i < count; i++) {
                table.addRow(i);
            }
            table.print();
        }

        @Command(description = "Fails on purpose")
        public boolean broken() {
            throw new IllegalStateException("disk gone");
        }
    }

    @Test
    void runsARegisteredCommandFromATypedLine() throws Exception {
        CommandHandlerUtil.registerHandlers(new Recorders());

        StringWriter all = new StringWriter();
        new ShellSession(new ShellPrintWriter(all)).run(new BufferedReader(new StringReader("recs 'main site' 2\n")));

        assertEquals("vms> Recorders of main site\nIndex\n-----\n0\n1\nvms> ", all.toString().replace("\r", ""));
        assertTrue(run("help").matches("(?s).*\\brecs String int +\\| Print recorders\n.*"), text::toString);
    }

    @Test
    void reportsErrorsAndGoesOn() {
        CommandHandlerUtil.registerHandlers(new Recorders());

        assertEquals("Error: Unknown command: nosuch (help lists the commands)\n", run("nosuch 1"));
        assertEquals("Error: Wrong number of arguments for recs; usage: recs String int\n", run("recs site"));
        assertTrue(run("recs site two").startsWith("Error: Can't convert 'two' to int"), text::toString);
        assertEquals("Error: Unterminated quote \"\n", run("recs \"site 2"));
        assertEquals("Error: Command failed: java.lang.IllegalStateException: disk gone\n", run("broken"));
        assertEquals("Error: Not in a sub shell\n", run("exit"));
        assertTrue(run("recs site 1").contains("Recorders of site"));
    }

    public enum Mode { FAST, SLOW }

    public static class Tuner {
        @Command(description = "Tune", optionalParams = true)
        public String tune(Environment env, Mode mode, Boolean force, Integer level) {
            env.set("last", mode);
            return mode + " " + force + " " + level + " after " + env.get("last-list");
        }

        @Command(name = "list")
        public String list(Environment env, String first, long... rest) {
            env.set("last-list", first + Arrays.toString(rest));
            return (String) env.get("last-list");
        }
    }

    @Test
    void bindsWordsToParameters() {
        CommandHandlerUtil.registerHandlers(new Tuner());

        assertEquals("a[1, 2, 3]\n", run("list a 1 2 3"));
        assertEquals("a[]\n", run("list a"));
        assertEquals("SLOW true null after a[]\n", run("tune slow TRUE"));
        assertEquals("null null null after a[]\n", run("tune"));
        assertTrue(run("tune fast yes").startsWith("Error: Can't convert 'yes' to Boolean"), text::toString);
        assertTrue(run("tune medium").startsWith("Error: Can't convert 'medium' to Mode"), text::toString);
        assertEquals("Error: Wrong number of arguments for tune; usage: tune [Mode] [Boolean] [Integer]\n",
                run("tune fast true 1 2"));
    }

    /** An older handler: public methods named at registration, told apart by their word counts. */
    public static class OldLog {
        public void level(String level) {
            System.setProperty("shell.test.level", level);
        }

        public String level(String level, String logger) {
            return logger + "=" + level;
        }
    }

    public static class Counter {
        private final int id;

        Counter(int id) {
            this.id = id;
        }

        @Command
        public int counterId() {
            return id;
        }
    }

    @Test
    void olderHandlersAndLaterRegistrations() {
        Runnable registration = CommandHandlerUtil.registerHandler(new OldLog(), "log", "level");
        assertEquals("com.x=DEBUG\n", run("log:level DEBUG com.x"));
        assertEquals("", run("level WARN"));
        assertEquals("WARN", System.getProperty("shell.test.level"));
        registration.run();
        assertTrue(run("log:level WARN").startsWith("Error: Unknown command"));

        // A component created again (a soft restart) replaces the commands of the earlier one.
        CommandHandlerUtil.registerHandlers(new Counter(1));
        CommandHandlerUtil.registerHandlers(new Counter(2));
        assertEquals("2\n", run("counterId"));
        assertEquals(1, CommandHandlerUtil.getHandlers("counterId").size());
    }

    public static class Browser implements SubShell {
        private String place = "root";

        @Command
        public void cd(String to) {
            place = to;
        }

        @Command(name = "counterId")
        public String shadow() {
            return "shadowed in " + place;
        }

        @Override
        public String prompt() {
            return "br> ";
        }

        @Override
        public String state() {
            return place;
        }
    }

    public static class BrowserCommand {
        @Command(description = "Enter the browser")
        public SubShell browse() {
            return new Browser();
        }
    }

    @Test
    void entersAndLeavesASubShell() {
        CommandHandlerUtil.registerHandlers(new BrowserCommand());
        CommandHandlerUtil.registerHandlers(new Counter(7));

        assertEquals("", run("browse"));
        run("cd cameras");
        assertEquals("[cameras] br> ", session.prompt());
        assertEquals("shadowed in cameras\n", run("counterId"));
        assertTrue(run("help").contains("cd String"));
        assertEquals("", run("exit"));
        assertEquals("vms> ", session.prompt());
        assertEquals("7\n", run("counterId"));
        assertTrue(run("cd x").startsWith("Error: Unknown command: cd"));
    }

    /** A browser whose state can't be shown. */
    public static class LostBrowser extends Browser {
        @Override
        public String state() {
            throw new NullPointerException("no place");
        }
    }

    public static class LostBrowserCommand {
        @Command(description = "Enter a browser without a state")
        public SubShell lose() {
            return new LostBrowser();
        }
    }

    @Test
    void aFailingPromptPrintsAnErrorAndTheConsoleGoesOn() throws Exception {
        CommandHandlerUtil.registerHandlers(new LostBrowserCommand());

        StringWriter all = new StringWriter();
        new ShellSession(new ShellPrintWriter(all))
                .run(new BufferedReader(new StringReader("lose\nhelp\nexit\n")));

        String printed = all.toString().replace("\r", "");
        assertTrue(printed.contains("Error: Prompt failed: java.lang.NullPointerException"), printed);
        assertTrue(printed.matches("(?s).*Prompt failed.*\\bcd String +\\|.*"), printed);
        assertTrue(printed.endsWith("vms> "), printed);
    }

    public static class Words {
        private String kept;

        public void keep(int[] values) {
            kept = "kept " + Arrays.toString(values);
        }
    }

    @Test
    void navigatorConvertsTheWordsOfAnArrayParameter() throws Exception {
        IndexerModule indexer = new IndexerModule();
        indexer.getIndex().put("Words", new Words());
        new Navigator(indexer).start();

        run("nash");
        run("cd /Words");
        run("im keep 5");
        assertTrue(run("ls").contains("kept [5]"), text::toString);
    }

    @Test
    void navigatorStaysWhereAFieldIsNull() throws Exception {
        IndexerModule indexer = new IndexerModule();
        indexer.getIndex().put("Words", new Words());
        new Navigator(indexer).start();

        run("nash");
        run("cd /Words");
        run("cd kept");
        assertEquals("[Words] nash> ", session.prompt());
        assertTrue(run("ls").contains("Listing of Words"), text::toString);
    }
}
