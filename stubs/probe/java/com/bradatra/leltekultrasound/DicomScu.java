/*
 * Stand-in for the probe library's DICOM SCU (association, C-ECHO), handing the network work on to
 * Debian's dcmtk tools, run as processes against the server the app names.
 */
package com.bradatra.leltekultrasound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DicomScu {

    private static String ip;
    private static int port;
    private static String calledAET;
    private static String callingAET;
    private static String lastError = "";

    /** 1 when the server answers an association (checked with a C-ECHO), else -1. */
    static int reset(String ipIn, int portIn, String calledAETIn, String callingAETIn) {
        ip = ipIn;
        port = portIn;
        calledAET = calledAETIn;
        callingAET = callingAETIn;
        return echo();
    }

    static int echo() {
        if (ip == null) {
            lastError = "no association";
            return -1;
        }
        return run("echoscu") == 0 ? 1 : -1;
    }

    static void close() {
        ip = null;
    }

    static String lastError() {
        return lastError;
    }

    /** Runs a dcmtk tool against the current server: TOOL -aet calling -aec called ip port [args]. */
    public static int run(String tool, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(tool, "-to", "5", "-aet", callingAET, "-aec", calledAET, ip, String.valueOf(port)));
        cmd.addAll(Arrays.asList(args));
        return exec(cmd);
    }

    /** Runs a command, keeping its error output as the last error text; returns its exit code. */
    public static int exec(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = read(p.getInputStream());
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                lastError = cmd.get(0) + ": timed out";
                return -1;
            }
            lastError = p.exitValue() == 0 ? "" : out.trim();
            return p.exitValue();
        } catch (Exception e) {
            lastError = e.toString();
            return -1;
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
