/*
 * Stand-in for the probe library's DICOM modality worklist query (C-FIND) and the worklist items
 * it keeps, handing the query on to Debian's dcmtk findscu, run against the server the app named
 * in LelResetDICOMSCU (DicomScu), and reading the returned items with dcmtk's dcmdump.
 */
package com.bradatra.leltekultrasound;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DicomWorklist {

    /** What LelSendFINDRequest returns when the server has no matching item. */
    static final int NO_PATIENT_FOUND = -7;

    private static final String SPS = "(0040,0100)[0].";

    /** The attribute behind each field id 1..18 of LelGetWorkList, in that order. */
    private static final String[] FIELDS = {
            "(0010,0020)",          // 1 PatientID
            "(0010,0040)",          // 2 PatientSex
            "(0010,0010)",          // 3 PatientName
            "(0010,0030)",          // 4 PatientBirthDate
            SPS + "(0040,0006)",    // 5 ScheduledPerformingPhysicianName
            "(0008,0090)",          // 6 ReferringPhysicianName
            "(0038,0010)",          // 7 referring record: AdmissionID
            "(0008,0050)",          // 8 AccessionNumber
            "(0040,1002)",          // 9 indication: ReasonForTheRequestedProcedure
            "(0032,1060)",          // 10 study description: RequestedProcedureDescription
            SPS + "(0040,0010)",    // 11 ScheduledStationName
            SPS + "(0040,0002)",    // 12 ScheduledProcedureStepStartDate
            SPS + "(0040,0004)",    // 13 ScheduledProcedureStepEndDate
            SPS + "(0040,0003)",    // 14 ScheduledProcedureStepStartTime
            SPS + "(0040,0005)",    // 15 ScheduledProcedureStepEndTime
            "(0020,000d)",          // 16 StudyInstanceUID
            "(0040,1001)",          // 17 study ID: RequestedProcedureID
            "(0008,0005)",          // 18 SpecificCharacterSet
    };

    private static final Pattern DUMP_LINE = Pattern.compile("^\\s*\\((\\p{XDigit}{4},\\p{XDigit}{4})\\) \\w\\w (?:\\[(.*?)\\]|.*)\\s+#");

    /** The items of the last query, each attribute tag ("(0010,0020)") to its value. */
    private static List<Map<String, String>> items = new ArrayList<>();

    /**
     * Query slots: 0 PatientID, 1 PatientName, 2 PatientBirthDate, 3 AccessionNumber, 4 and 5 the
     * scheduled step's start date range (yyyyMMdd), 6 Modality ("US"; "ALL" or "" for any).
     * Returns the number of items found, NO_PATIENT_FOUND for none, -1 when the query fails.
     */
    static int find(String[] query) {
        items = new ArrayList<>();
        Map<String, String> keys = new LinkedHashMap<>();
        for (String field : FIELDS) {
            keys.put(field, "");
        }
        keys.put("(0010,0020)", slot(query, 0));
        keys.put("(0010,0010)", slot(query, 1));
        keys.put("(0010,0030)", slot(query, 2));
        keys.put("(0008,0050)", slot(query, 3));
        String start = slot(query, 4);
        String end = slot(query, 5);
        keys.put(SPS + "(0040,0002)", end.isEmpty() ? start : start + "-" + end);
        keys.put(SPS + "(0008,0060)", slot(query, 6).equals("ALL") ? "" : slot(query, 6));

        File dir = null;
        try {
            dir = Files.createTempDirectory("worklist").toFile();
            List<String> args = new ArrayList<>(Arrays.asList("-W", "-X", "-od", dir.getPath()));
            for (Map.Entry<String, String> key : keys.entrySet()) {
                args.add("-k");
                args.add(key.getValue().isEmpty() ? key.getKey() : key.getKey() + "=" + key.getValue());
            }
            if (DicomScu.run("findscu", args.toArray(new String[0])) != 0) {
                return -1;
            }
            String[] responses = dir.list();
            Arrays.sort(responses);
            for (String response : responses) {
                items.add(read(new File(dir, response)));
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (dir != null) {
                for (File f : dir.listFiles()) {
                    f.delete();
                }
                dir.delete();
            }
        }
        return items.isEmpty() ? NO_PATIENT_FOUND : items.size();
    }

    /** Field 1..18 (see FIELDS) of item 0..n-1 of the last query, verbatim; "" when absent. */
    static String get(int field, int record) {
        if (field < 1 || field > FIELDS.length || record < 0 || record >= items.size()) {
            return "";
        }
        String tag = FIELDS[field - 1].substring(FIELDS[field - 1].length() - 11);
        String value = items.get(record).get(tag);
        return value == null ? "" : value;
    }

    private static String slot(String[] query, int i) {
        return query != null && i < query.length && query[i] != null ? query[i] : "";
    }

    /** The attributes of one response file, read with dcmdump (nested items flattened). */
    private static Map<String, String> read(File file) throws Exception {
        Process p = new ProcessBuilder("dcmdump", "+L", file.getPath()).redirectErrorStream(true).start();
        String dump = DicomScu.read(p.getInputStream());
        p.waitFor();
        Map<String, String> item = new HashMap<>();
        for (String line : dump.split("\n")) {
            Matcher m = DUMP_LINE.matcher(line);
            if (m.find()) {
                item.put("(" + m.group(1).toLowerCase() + ")", m.group(2) == null ? "" : m.group(2));
            }
        }
        return item;
    }
}
