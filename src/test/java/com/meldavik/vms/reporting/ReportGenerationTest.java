package com.meldavik.vms.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.reporting.api.ReportField;
import com.meldavik.vms.reporting.api.ReportFiller;
import com.meldavik.vms.reporting.api.ReportFilter;
import com.meldavik.vms.reporting.api.ReportUnauthorizedException;
import com.meldavik.vms.reporting.api.ReportWriter;
import com.meldavik.vms.reporting.api.SiteInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Report generation as the report managers run it: the CSV and plain-text writers' layout of a
 * filled report and the end state of a report whose filler fails.
 */
class ReportGenerationTest {

    @TempDir
    Path dir;

    private TestManager manager;

    /** A manager whose filler for every type is the given one, writing through the CSV writer. */
    private static class TestManager extends BaseReportManager {
        private final Function<ReportWriter, ReportFiller> fillers;

        TestManager(Function<ReportWriter, ReportFiller> fillers) {
            this.fillers = fillers;
        }

        @Override
        protected ReportFiller getReportFiller(Report.Type type, ReportWriter reportWriter) {
            return fillers.apply(reportWriter);
        }
    }

    @AfterEach
    void stop() {
        if (manager != null) {
            manager.stop();
        }
    }

    private Report report(BaseReportManager reportManager) {
        ReportFilter site = reportManager.getReportFilterBuilder(ReportFilter.Type.DEVICE)
                .setSiteInfo(new SiteInfo("10.0.0.7", 443, "Lobby", "admin", "pw"))
                .build();
        ReportField stream = reportManager.getReportFieldBuilder("Stream", ReportField.Type.FIELD_GROUP)
                .setSubFields(Arrays.asList(
                        new BaseReportField(ReportField.Type.CAMERA_STREAM_FORMAT, "Format", true),
                        new BaseReportField(ReportField.Type.CAMERA_STREAM_BITRATE, "Bitrate", false),
                        new BaseReportField(ReportField.Type.CAMERA_STREAM_FRAMERATE, "Rate", true)))
                .build();
        return reportManager.getReportBuilder(Report.Type.CAMERA)
                .setTitle("Cameras")
                .setClientName("tool")
                .setFilters(Arrays.asList(site))
                .setFields(ImmutableList.<ReportField>builder()
                        .add(new BaseReportField(ReportField.Type.DEVICE_NAME, "Name", true))
                        .add(new BaseReportField(ReportField.Type.DEVICE_IP, "Ip", false))
                        .add(stream)
                        .build())
                .build();
    }

    private Report.State generate(ReportFiller filler, File file) throws Exception {
        manager = new TestManager(writer -> filler);
        Report report = report(manager);
        manager.generateReportAsync(report, ReportWriter.Format.CSV, file);
        manager.stop();
        manager = null;
        return report.getState();
    }

    @Test
    void csvReportListsSelectedColumnsAndOneLinePerInnerTableRow() throws Exception {
        File file = dir.resolve("cameras.csv").toFile();
        manager = new TestManager(writer -> report -> {
            try {
                // one camera with two streams: the stream group is an inner table
                writer.writeRow("Front door", ImmutableList.of(
                        ImmutableList.of("H264", "30"),
                        ImmutableList.of("MJPEG", "5")));
                writer.writeRow("Yard", ImmutableList.of("H265", "15"));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Report report = report(manager);
        manager.generateReportAsync(report, ReportWriter.Format.CSV, file);
        manager.stop();
        manager = null;

        assertEquals(Report.State.COMPLETE, report.getState());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("\"REPORT_HEADER_LABEL_TITLE\",\"Cameras\"", lines.get(0));
        assertEquals("\"REPORT_HEADER_LABEL_SYSTEM\",\"Lobby (10.0.0.7)\"", lines.get(2));
        int header = lines.indexOf("\"Name\",\"Stream(Format)\",\"Stream(Rate)\"");
        assertEquals(Arrays.asList(
                "\"Front door\",\"H264\",\"30\"",
                "\"Front door\",\"MJPEG\",\"5\"",
                "\"Yard\",\"H265\",\"15\""), lines.subList(header + 1, lines.size()));
    }

    @Test
    void plainReportIsWrittenAsText() throws Exception {
        File file = dir.resolve("cameras.txt").toFile();
        manager = new TestManager(writer -> report -> {
            try {
                writer.writeRow("Yard", "H265");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Report report = report(manager);
        manager.generateReportAsync(report, ReportWriter.Format.PLAIN, file);
        manager.stop();
        manager = null;

        assertEquals(Report.State.COMPLETE, report.getState());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("Report       : Cameras", lines.get(0));
        assertEquals(Arrays.asList("Name|Stream", "Yard,H265"), lines.subList(4, 6));
    }

    @Test
    void fillerFailuresEndTheReportUnauthorizedOrFailed() throws Exception {
        assertEquals(Report.State.UNAUTHORIZED, generate(report -> {
            throw new ReportUnauthorizedException("User does not have permission to read Roles");
        }, dir.resolve("roles.csv").toFile()));
        assertEquals(Report.State.FAILED, generate(report -> {
            throw new IllegalStateException("site unreachable");
        }, dir.resolve("devices.csv").toFile()));
    }

    @Test
    void formatWithoutWriterFailsAtOnce() {
        manager = new TestManager(writer -> report -> { });
        Report report = report(manager);
        manager.generateReportAsync(report, ReportWriter.Format.PDF, dir.resolve("r.pdf").toFile());
        assertEquals(Report.State.FAILED, report.getState());
    }
}
