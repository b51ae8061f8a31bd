/*
 * The tests write native log lines through the static PclLog entry point and poll the log file
 * until the expected text appears, because an executor thread does the writing. They check that
 * logging opens with STARTING_TRACES, how levels are named, that CRLF inside a message is
 * replaced, and that percent signs are kept. They also cover turning logging off and on, rotation
 * into PclServiceLog0.txt, and a logcat child process that writes into the same file. Child
 * processes of the test JVM are compared before and after to find that logcat process.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The service's file log (LOGGER_HOME_DIR is the app's files dir) and logcat mode. */
@RunWith(RobolectricTestRunner.class)
public class PclServiceLogTest extends PclTestSupport {

    /**
     * logcat writes this line first, so finding it in the file shows logcat output has reached the
     * file.
     */
    private static final String LOGCAT_HEADER = "--------- beginning of main";

    private static File logFile(String name) {
        return new File(app().getFilesDir(), name);
    }

    private static String read(File file) throws Exception {
        // A missing file reads as "", so polling can begin before the service creates the file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int count(String text, String part) {
        int n = 0;
        // Matches are counted without overlap, so "xx" is counted twice in "xxxx".
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length()))
            n++;
        return n;
    }

    /** The log is written by one executor thread: waits for it, with a deadline. */
    private static void await(String what, BooleanSupplier done) throws Exception {
        // The wait polls every 20 ms for at most 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static String awaitInLog(String text, int times) throws Exception {
        File file = logFile("PclServiceLog.txt");
        await(times + " x " + text + " in the log", () -> {
            try {
                return count(read(file), text) >= times;
            } catch (Exception e) {
                // The check is wrapped unchecked because a BooleanSupplier cannot throw checked
                // exceptions.
                throw new RuntimeException(e);
            }
        });
        return read(file);
    }

    private static void nativeLog(int level, String message) {
        PclService.PclLog.logMessage(level, "PCLSERVICE-C_2.14.00", message.getBytes());
    }

    /**
     * These are only direct children of this JVM, so a logcat started by the service appears in
     * this set.
     */
    private static Set<ProcessHandle> children() {
        return ProcessHandle.current().children().collect(Collectors.toSet());
    }

    @Test
    public void fileLogStartsWithStartingTracesThenNativeLinesAtTheirLevel() throws Exception {
        bind();
        awaitInLog("STARTING_TRACES", 1);
        // Level 42 has no name of its own and must be logged as VRB.
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.VERBOSE, 42};
        for (int level : levels)
            nativeLog(level, "level " + level + "\r\nsecond part");

        String log = awaitInLog("level 42", 1);
        String[] names = {"DBG", "INF", "WRN", "ERR", "VRB", "VRB"};
        for (int i = 0; i < levels.length; i++)
            assertTrue(log, log.contains(" " + names[i] + " PCLSERVICE-C_2.14.00 level " + levels[i] + "&|second part\r\n"));
        assertTrue(log.indexOf("STARTING_TRACES") < log.indexOf("level " + Log.DEBUG));
    }

    @Test
    public void nativeLineWithPercentIsLoggedAsItIs() throws Exception {
        bind();
        nativeLog(Log.WARN, "terminal battery at 75%");
        // A percent sign is logged literally.
        awaitInLog(" WRN PCLSERVICE-C_2.14.00 terminal battery at 75%\r\n", 1);
    }

    @Test
    public void enableDebugLogStopsWritingAndStartsAgain() throws Exception {
        PclService service = bind();
        awaitInLog("STARTING_TRACES", 1);
        // The mark keeps only the journal calls made after startup.
        long journalStart = journalSize();

        service.enableDebugLog(false);
        assertFalse(service.isDebugLogEnabled());
        nativeLog(Log.ERROR, "while off");
        service.enableDebugLog(true);
        nativeLog(Log.ERROR, "back on");

        String log = awaitInLog("back on", 1);
        // A message sent while logging is off is dropped, not buffered and written later.
        assertFalse(log.contains("while off"));
        // Turning logging back on writes STARTING_TRACES again.
        assertEquals(2, count(log, "STARTING_TRACES"));
        String calls = journalAfter(journalStart);
        // Both enableLogC calls must reach the journal, false before true.
        assertTrue(calls, calls.matches("(?s).*enableLogC false\n.*enableLogC true\n.*"));
    }

    @Test
    public void fileLogRotatesPastOneMebibyte() throws Exception {
        bind();
        awaitInLog("STARTING_TRACES", 1);
        char[] filler = new char[64 * 1024];
        Arrays.fill(filler, 'x');
        // 16 lines of 64 KiB with their prefixes pass 1 MiB; the line that passes it is rotated.
        for (int i = 0; i < 16; i++)
            nativeLog(Log.DEBUG, new String(filler));
        nativeLog(Log.DEBUG, "after rotation");

        String log = awaitInLog("after rotation", 1);
        String old = read(logFile("PclServiceLog0.txt"));
        assertFalse(log.contains("xxx"));
        // All 16 filler lines end up in the rotated file, and the new file holds only what comes
        // after them.
        assertEquals(16, count(old, "xxx\r\n"));
        assertTrue(old.contains("STARTING_TRACES"));
        // The rotated file is over 1 MiB, so the line that crosses the limit is written before the
        // file is rotated.
        assertTrue(old.length() > 1024 * 1024);
    }

    @Test
    public void setLogCatRunsLogcatOnTheLogFileUntilSwitchedBack() throws Exception {
        PclService service = bind();
        awaitInLog("STARTING_TRACES", 1);
        Set<ProcessHandle> before = children();

        service.setLogCat(true);
        assertTrue(service.isLogCatSet());
        // The logcat header appears in the same file, which shows logcat writes into it.
        awaitInLog(LOGCAT_HEADER, 1);
        Set<ProcessHandle> started = children();
        started.removeAll(before);
        // Exactly one new child process is expected: the logcat.
        assertEquals(1, started.size());
        nativeLog(Log.ERROR, "left to logcat");

        service.setLogCat(false);
        assertFalse(service.isLogCatSet());
        nativeLog(Log.ERROR, "file log again");
        String log = awaitInLog("file log again", 1);
        // While logcat is on, native lines are not written to the file.
        assertFalse(log.contains("left to logcat"));
        // Switching back restarts the file log with a new STARTING_TRACES after the logcat output.
        assertTrue(log.indexOf(LOGCAT_HEADER) < log.lastIndexOf("STARTING_TRACES"));
        ProcessHandle logcat = started.iterator().next();
        await("logcat to stop", () -> !logcat.isAlive());
    }

    @Test
    public void loggerLogcatExtraStartsLogcatAndDestroyStopsIt() throws Exception {
        Set<ProcessHandle> before = children();
        // The LOGGER_LOGCAT extra turns logcat mode on from the start.
        PclService service = bind(startIntent().putExtra("LOGGER_LOGCAT", true));
        assertTrue(service.isLogCatSet());
        awaitInLog(LOGCAT_HEADER, 1);
        Set<ProcessHandle> started = children();
        started.removeAll(before);
        assertEquals(1, started.size());

        destroyServices();
        ProcessHandle logcat = started.iterator().next();
        await("logcat to stop", () -> !logcat.isAlive());
        // Logcat was on from the start, so the file log never wrote STARTING_TRACES.
        assertFalse(read(logFile("PclServiceLog.txt")).contains("STARTING_TRACES"));
    }
}
