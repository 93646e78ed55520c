/*
 * Stores ultrasound exam records in one SQLite file with two tables: patientInfo, where each row
 * is an exam whose per-image columns hold comma-separated lists kept index-aligned with imagePath,
 * and patientIndex. One helper instance is shared per process, and first access also enlarges the
 * cursor window through reflection. When the database is opened at a higher version, onUpgrade
 * snapshots every row, appends the columns missing from the tail of sqColumn, and back-fills the
 * new per-image columns with placeholder lists sized to each row's image count. Off the checked
 * brand, it then passes each row through handlingDuplicatePaths and writes back the lists with
 * repeated or missing images removed. The remaining public methods wrap single insert, query,
 * update and delete calls keyed by _id, and callers own and must close the cursors they return.
 */
package com.teltario.medical.ultrasound.leltekultrasound.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.teltario.medical.ultrasound.utils.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances exist only through getInstance, so the upgrade flag and brand flag below live for the
 * whole process once the helper is built.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open call onUpgrade and lowering it makes it call
     * onDowngrade. onUpgrade ignores both version numbers and works from the column count alone.
     */
    private static final int DATABASE_VERSION = 49;

    private static final String DATABASE_NAME = "patientInfo.db";
    /**
     * Set once by getInstance and never cleared, so every caller shares one helper and one
     * underlying connection pool.
     */
    private static SqliteHelper sInstance;

    /**
     * Private so the only way in is getInstance. The null factory means plain SQLiteCursor objects
     * are returned.
     */
    private SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The static synchronized modifier makes the null check and construction atomic across
     * threads. Only the first context passed is kept, and later calls ignore their argument.
     */
    public static synchronized SqliteHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new SqliteHelper(context);
            // Enlarge the cursor window so that large rows can be read
            try {
                // Reads a private static field of CursorWindow by name. If the field is absent on
                // the running platform, the exception is caught and printed and the default window
                // size stays in force.
                final Field cursorWinSize = CursorWindow.class
                        .getDeclaredField("sCursorWindowSize");
                cursorWinSize.setAccessible(true);
                // 1024 * 1024 * 100 is 104,857,600 bytes. It applies to cursor windows created
                // after this assignment.
                int newSize = 1024 * 1024 * 100;// 100MB
                // The null receiver is correct here because the field is static, so the new size
                // is process-wide.
                cursorWinSize.set(null, newSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sInstance;
    }


    /**
     * Runs only when the database file does not exist yet and builds the full current schema. A
     * fresh install therefore never goes through onUpgrade. New columns must be appended at the
     * end of this statement and of sqColumn, because onUpgrade chooses missing columns by position
     * in sqColumn.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // This yields 42 columns, the same count as sqColumn, so a table created here has nothing
        // added by a later upgrade until the array grows.
        db.execSQL("CREATE TABLE IF NOT EXISTS patientInfo ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "MRN TEXT,"
                + "firstName TEXT,"
                + "lastName TEXT,"
                + "birthday TEXT,"
                + "date TEXT,"
                + "time TEXT,"
                + "duration INTEGER,"
                + "startTime INTEGER,"
                + "imagePath TEXT,"
                + "performedBy TEXT,"
                + "measureData TEXT,"
                + "ellipseData TEXT,"
                + "polygonData TEXT,"
                + "pixelSpacing TEXT,"
                + "sex TEXT,"
                + "rowsNum TEXT,"
                + "columnsNum TEXT,"
                + "ssid TEXT,"
                + "frameTime TEXT,"
                + "series TEXT,"
                + "instance TEXT,"
                + "accessionNumber TEXT,"
                + "stationName TEXT,"
                + "referringPhysician TEXT,"
                + "referringRecord TEXT,"
                + "indication TEXT,"
                + "scheduledStationName TEXT,"
                + "studyDescription TEXT,"
                + "bladderLeftData TEXT,"
                + "bladderRightData TEXT,"
                + "bladderVolumeData TEXT,"
                + "middleName TEXT,"
                + "fullName TEXT,"
                + "studyInstanceUID TEXT,"
                + "studyID TEXT,"
                + "specificCharacterSet TEXT,"
                + "pwInfoPath TEXT,"
                + "MVerticalMeasureData TEXT,"
                + "reviewReEditImagePath TEXT,"
                + "reviewReEditInfoPath TEXT,"
                + "institutionName TEXT"
                + ");"
        );

        // Holds only an autoincrement id and a patientId integer. The upgrade path never alters
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS patientIndex ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "patientId INTEGER);"
        );
    }

    /**
     * Ordered list of patientInfo's 42 columns used by onUpgrade. If a table has n columns,
     * entries n through 41 are treated as missing, so entry i must be the i-th column that older
     * databases had. Reordering or inserting in the middle would add the wrong columns.
     */
    private static String sqColumn[] = {"_id", "MRN", "firstName", "lastName", "birthday", "date", "time", "startTime", "duration", "imagePath", "performedBy", "measureData", "ellipseData", "pixelSpacing", "sex", "rowsNum", "columnsNum", "ssid", "frameTime", "series", "instance", "accessionNumber", "stationName", "referringPhysician", "referringRecord", "indication", "scheduledStationName", "studyDescription", "polygonData", "bladderLeftData", "bladderRightData", "bladderVolumeData", "pwInfoPath", "middleName", "fullName", "studyInstanceUID", "studyID", "specificCharacterSet", "MVerticalMeasureData", "reviewReEditImagePath", "reviewReEditInfoPath", "institutionName"};


    /**
     * Becomes true only when onUpgrade takes the brand branch. It is read through IsUpgraded and
     * cleared through resetUpgraded, and nothing else writes it.
     */
    private boolean IsUpgradeDone = false;
    /**
     * Recomputed at the start of each onUpgrade. It decides whether the snapshot cursor is reused
     * for back-fill and whether duplicate cleanup runs.
     */
    private boolean IsHUAWEI = false;

    /**
     * Works in three stages on the same db: snapshot every row's id, image count and per-image
     * sub-counts; add missing columns and back-fill them; then, off the checked brand, clean
     * duplicate image entries. All later stages pair the i-th row they visit with entry i of the
     * snapshot lists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int olderVersion, int newVersion) {
        Log.d("LesonoDEBUG", "SQLiteDatabase onUpgrade");
        // Both strings must match exactly and case-sensitively, otherwise the flag is false.
        if (Build.BRAND.equals("HUAWEI") && Build.MANUFACTURER.equals("HUAWEI")) {
            IsHUAWEI = true;
        } else {
            IsHUAWEI = false;
        }
        Log.d("LesonoDEBUG", "SQLiteDatabase onUpgrade IsHUAWEI:" + IsHUAWEI);


        Cursor cursor;
        // This runs before any ALTER, so count is the existing column count. For example, a table
        // that ends at studyDescription has 28 columns.
        cursor = db.rawQuery("select * from patientInfo", null);
        int count = cursor.getColumnCount();
        List<Long> imageIDList;

        imageIDList = new ArrayList<>();
        List<Long> imageCountList;
        List<String> allReviewReEditImageCounts;

        imageCountList = new ArrayList<>();
        allReviewReEditImageCounts = new ArrayList<>();


        // One entry per row is added to each of the three lists, in cursor order, so the lists
        // stay the same length as the row count.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                //取得所有examID
                long imageID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // Later updates use these ids in their WHERE clauses by position, so the snapshot
                // order must match the order in which rows are visited again.
                imageIDList.add(imageID);

                //取得所有instance
                String allReviewReEditImagePath = cursor.getString(cursor.getColumnIndexOrThrow("imagePath"));
                // imagePath must be non-null in every row, because getString returns null for NULL
                // and the equals call would throw.
                if (allReviewReEditImagePath.equals("")) {
                    // An empty path records zero images and the marker "NA". The generators return
                    // "" for a zero count before the marker is ever parsed.
                    imageCountList.add((long) 0);
                    allReviewReEditImageCounts.add("NA");

                } else {

                    // String.split drops trailing empty pieces. So "a.jpg,b.jpg," gives 2 entries,
                    // while "a,,b" keeps the empty middle one and gives 3.
                    List<String> imgPathList = new ArrayList<>(Arrays.asList(allReviewReEditImagePath.split(",")));
                    long imageCount = imgPathList.size();
                    imageCountList.add(imageCount);

                    //取得該sample所有的review圖片張數
                    String allReviewReEditImageCount = "";
                    for (int i = 0; i < imgPathList.size(); i++) {
                        String reviewImgPath = imgPathList.get(i);

                        // Each image entry may itself hold several paths joined by ';'. Its piece
                        // count is recorded, so "a.jpg,b;c;d" becomes image count 2 and sub-count
                        // string "1,3".
                        List<String> ReviewReEditImagePathList = new ArrayList<>(Arrays.asList(reviewImgPath.split(";")));
                        if (allReviewReEditImageCount.length() > 0) {
                            allReviewReEditImageCount = allReviewReEditImageCount.concat(",").concat(ReviewReEditImagePathList.size() + "");
                        } else {
                            allReviewReEditImageCount = allReviewReEditImageCount + ReviewReEditImagePathList.size();
                        }

                    }
                    allReviewReEditImageCounts.add(allReviewReEditImageCount);

                }

            }
        }

        // Off the checked brand the snapshot cursor is closed now and a fresh query is made later.
        // On the brand the same cursor stays open for the back-fill loop and is closed at the end.
        if (!IsHUAWEI)
            cursor.close();


        // Collects only the added columns that need a per-image value list. Columns such as sex,
        // instance and the text-only ones get their column default and are left out.
        List<String> addColumnName;
        addColumnName = new ArrayList<>();
        // Starts at the first missing position and walks to the end of sqColumn. With 28 existing
        // columns, polygonData through institutionName are added, 14 in all. The first eleven
        // names have no branch, so a shorter table just advances past them.
        if (count < sqColumn.length) {
            while (count < sqColumn.length) {
                if (sqColumn[count].equals("measureData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("ellipseData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("pixelSpacing")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("sex")) {
                    // Existing rows read the default of a column added with ALTER TABLE ADD
                    // COLUMN, so every older exam reads 'Male' here without an update.
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT 'Male';");
                } else if (sqColumn[count].equals("rowsNum")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("columnsNum")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("ssid")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("frameTime")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("series")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("instance")) {
                    // As with sex, older rows take this default, and no per-row back-fill is
                    // queued.
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '0,0,0,0,0,0';");
                } else if (sqColumn[count].equals("accessionNumber")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("stationName")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("referringPhysician")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("referringRecord")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("indication")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("scheduledStationName")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("studyDescription")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("middleName")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("fullName")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("studyInstanceUID")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("studyID")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("specificCharacterSet")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                } else if (sqColumn[count].equals("polygonData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("bladderLeftData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("bladderRightData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("bladderVolumeData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("pwInfoPath")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("MVerticalMeasureData")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("reviewReEditImagePath")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("reviewReEditInfoPath")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                    addColumnName.add(sqColumn[count]);
                } else if (sqColumn[count].equals("institutionName")) {
                    db.execSQL("ALTER TABLE patientInfo ADD COLUMN " + sqColumn[count] + " TEXT DEFAULT '';");
                }
                count++;
            }
            // The back-fill runs only if at least one list-type column was added in this upgrade.
            if (addColumnName.size() >= 1) {
                if (IsHUAWEI) {
                    // Reuses the cursor that was read before the ALTER statements. Values come
                    // from the snapshot lists indexed by i, not from the cursor's columns.
                    cursor.moveToFirst();
                    // The condition does not change inside the body, so the loop ends through the
                    // break once moveToNext finds no further row. It makes one pass per snapshot
                    // row.
                    for (int i = 0; cursor.getCount() > 0; ) {
                        ContentValues cv = new ContentValues();
                        for (int j = 0; j < addColumnName.size(); j++) {
                            if (addColumnName.get(j).equals("measureData")) {
                                // Each list-type column gets one placeholder per image. For a
                                // 3-image row, measureData becomes "N,N,N", pixelSpacing
                                // "0_0,0_0,0_0" and series "100,100,100".
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("ellipseData")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("polygonData")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("pixelSpacing")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0_0"));
                            } else if (addColumnName.get(j).equals("rowsNum")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                            } else if (addColumnName.get(j).equals("columnsNum")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                            } else if (addColumnName.get(j).equals("ssid")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                            } else if (addColumnName.get(j).equals("frameTime")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                            } else if (addColumnName.get(j).equals("series")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "100"));
                            } else if (addColumnName.get(j).equals("bladderLeftData")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("bladderRightData")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("bladderVolumeData")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("pwInfoPath")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("MVerticalMeasureData")) {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                            } else if (addColumnName.get(j).equals("reviewReEditImagePath")) {
                                // The review columns follow the nested layout of imagePath. With
                                // image count 2 and sub-counts "1,3", the value is "N,N;N;N".
                                cv.put(addColumnName.get(j), generateMultiColumnValue(imageCountList.get(i), allReviewReEditImageCounts.get(i), "N"));
                            } else if (addColumnName.get(j).equals("reviewReEditInfoPath")) {
                                cv.put(addColumnName.get(j), generateMultiColumnValue(imageCountList.get(i), allReviewReEditImageCounts.get(i), "N"));
                            } else {
                                cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                            }
                        }
                        // Rows are matched by the snapshot id at position i, so the values
                        // computed for row i land on that same exam.
                        db.update("patientInfo", cv, "_id=" + imageIDList.get(i), null);
                        i++;

                        // Builds a readable dump of the written values for the debug log only. It
                        // has no effect on the database.
                        String all = "{\n";
                        for (String s : cv.keySet()) {
                            all += "    " + s + ":" + cv.get(s) + "\n";
                        }
                        all += "}";
                        Log.d("LesonoDEBUG", "SQLite IsHUAWEI cv:" + all);

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                } else {
                    // The fresh query sees the newly added columns. The loop still takes its
                    // values only from the snapshot lists by position i.
                    cursor = db.rawQuery("select * from patientInfo", null);
                    if (cursor.getCount() > 0) {
                        int i = 0;
                        while (cursor.moveToNext()) {
                            ContentValues cv = new ContentValues();
                            for (int j = 0; j < addColumnName.size(); j++) {
                                if (addColumnName.get(j).equals("measureData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("ellipseData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("polygonData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("pixelSpacing")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0_0"));
                                } else if (addColumnName.get(j).equals("rowsNum")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                                } else if (addColumnName.get(j).equals("columnsNum")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                                } else if (addColumnName.get(j).equals("ssid")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                                } else if (addColumnName.get(j).equals("frameTime")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                                } else if (addColumnName.get(j).equals("series")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "100"));
                                } else if (addColumnName.get(j).equals("bladderLeftData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("bladderRightData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("bladderVolumeData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("pwInfoPath")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("MVerticalMeasureData")) {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "N"));
                                } else if (addColumnName.get(j).equals("reviewReEditImagePath")) {
                                    cv.put(addColumnName.get(j), generateMultiColumnValue(imageCountList.get(i), allReviewReEditImageCounts.get(i), "N"));
                                } else if (addColumnName.get(j).equals("reviewReEditInfoPath")) {
                                    cv.put(addColumnName.get(j), generateMultiColumnValue(imageCountList.get(i), allReviewReEditImageCounts.get(i), "N"));
                                } else {
                                    cv.put(addColumnName.get(j), generateColumnValue(imageCountList.get(i), "0"));
                                }
                            }
                            db.update("patientInfo", cv, "_id=" + imageIDList.get(i), null);
                            i++;

                            String all = "{\n";
                            for (String s : cv.keySet()) {
                                all += "    " + s + ":" + cv.get(s) + "\n";
                            }
                            all += "}";
                            Log.d("LesonoDEBUG", "SQLite cv:" + all);

                        }
                    }
                    cursor.close();
                }
            }

        }

        // On the brand no duplicate cleanup runs. The flag is raised so code outside this class
        // can learn through IsUpgraded that an upgrade happened.
        if (IsHUAWEI) {
            Log.d("LesonoDEBUG", "HUAWEI");
            cursor.close();
            IsUpgradeDone = true;
        } else {

            // Re-reads every row, now with the full schema, because handlingDuplicatePaths reads
            // all the per-image columns from the cursor's current row.
            cursor = db.rawQuery("select * from patientInfo", null);
            if (cursor.getCount() > 0) {
                int i = 0;
                while (cursor.moveToNext()) {
                    //Remove duplicate path
                    HashMap<String, String> updatePathMap = handlingDuplicatePaths(cursor);

                    if (updatePathMap != null) {
                        ContentValues cv = new ContentValues();
                        // Raw types are used, so keys and values are turned into strings before
                        // being put. The map only ever holds strings.
                        Set set = updatePathMap.entrySet();
                        Iterator iterator = set.iterator();
                        while (iterator.hasNext()) {

                            Map.Entry mentry = (Map.Entry) iterator.next();
                            cv.put(mentry.getKey().toString(), mentry.getValue().toString());
                            Log.d("LesonoDEBUG", "key:" + mentry.getKey().toString() + "," + "val:" + mentry.getValue().toString() + "");

                        }

                        // i counts rows in visiting order and selects the id captured in the
                        // snapshot for this same position.
                        db.update("patientInfo", cv, "_id=" + imageIDList.get(i), null);
                    } else {

                        Log.d("LesonoDEBUG", "the exam has no repeat image");
                    }

                    Log.d("LesonoDEBUG", "Exam ID:" + imageIDList.get(i) + "   -------------------------------------------------------------------------");
                    i++;
                }

            }
            cursor.close();

        }

    }

    /**
     * Reports whether this helper instance has gone through the brand branch of onUpgrade since
     * creation or since the last resetUpgraded.
     */
    public boolean IsUpgraded() {
        return IsUpgradeDone;
    }

    /**
     * Clears the flag so a later check reports false until another such upgrade runs.
     */
    public void resetUpgraded() {
        IsUpgradeDone = false;
    }

    /**
     * Builds instance copies of context joined by ',' with no trailing comma. For example, (3,
     * "N") gives "N,N,N", and zero or a negative count gives "".
     */
    public String generateColumnValue(long instance, String context) {
        String result = "";
        if (instance == 0)
            return "";
        for (long i = 0; i < instance; i++) {
            if (i == instance - 1)
                result = result.concat(context);
            else
                result = result.concat(context).concat(",");
        }
        return result;
    }

    /**
     * instance is used only as a zero guard, and the shape comes from multiInstance. Each
     * comma-separated count yields that many copies of context joined by ';', and the groups are
     * joined by ','. A zero count in a group adds nothing, not even its comma. A non-numeric entry
     * makes parseInt throw NumberFormatException.
     */
    public String generateMultiColumnValue(long instance, String multiInstance, String context) {
        String result = "";
        if (instance == 0) {
            return "";
        } else {
            List<String> imgPathList = new ArrayList<>(Arrays.asList(multiInstance.split(",")));
            for (int i = 0; i < imgPathList.size(); i++) {
                // Trace with "1,3": group 0 has one copy and is not last, so it adds "N,". Group 1
                // adds "N;", "N;", then the final "N", giving "N,N;N;N".
                int MultiID = Integer.parseInt(imgPathList.get(i));
                for (int j = 0; j < MultiID; j++) {
                    if (j == MultiID - 1) {
                        if (i == imgPathList.size() - 1) {
                            result = result.concat(context);
                        } else {
                            result = result.concat(context).concat(",");
                        }

                    } else {
                        result = result.concat(context).concat(";");
                    }
                }
            }
        }
        Log.d("LesonoDEBUG", "generateMultiColumnValue:" + result);
        return result;
    }


    /**
     * Overriding stops the base helper from throwing when the file's version is higher than
     * DATABASE_VERSION. The schema is left untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.setVersion(oldVersion);
    }


    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. Keys in cv must be patientInfo
     * column names.
     */
    public long insertInto(final ContentValues cv) {
        return getWritableDatabase().insert("patientInfo", null, cv);
    }

    public long insertIntoIndex(final ContentValues cv) {
        return getWritableDatabase().insert("patientIndex", null, cv);
    }

    /**
     * Returns every exam row through the writable database. The caller must close the cursor.
     */
    public Cursor selectAllData() {
        return getWritableDatabase().rawQuery("select * from patientInfo", null);
    }

    /**
     * Opens and closes its own cursor just to read the schema width. A freshly created table
     * reports 42.
     */
    public int getColumnCount() {
        Cursor data = getReadableDatabase().rawQuery("select * from patientInfo", null);
        int count = data.getColumnCount();
        data.close();
        return count;
    }

    public Cursor selectAllIndex() {
        return getReadableDatabase().rawQuery("select * from patientIndex", null);
    }

    /**
     * _id has INTEGER affinity, so SQLite turns the quoted text into a number before comparing. At
     * most one row matches, and an unknown id gives an empty cursor.
     */
    public Cursor selectData(final long id) {
        return getReadableDatabase().rawQuery("select * from patientInfo where _id='" + id + "'", null);
    }

    public Cursor selectIndex(final long id) {
        return getReadableDatabase().rawQuery("select * from patientIndex where _id='" + id + "'", null);
    }

    /**
     * True when at least one row with this id was changed. A missing id gives false.
     */
    public boolean updateData(final ContentValues cv, final long id) {
        return getWritableDatabase().update("patientInfo", cv, "_id=" + id, null) > 0;
    }

    public boolean updateIndex(final ContentValues cv, final long id) {
        return getWritableDatabase().update("patientIndex", cv, "_id=" + id, null) > 0;
    }

    /**
     * True only if a row was actually removed. Deleting here does not touch patientIndex.
     */
    public boolean deleteData(final long id) {
        return getWritableDatabase().delete("patientInfo", "_id=" + id, null) > 0;
    }

    public boolean deleteIndex(final long id) {
        return getWritableDatabase().delete("patientIndex", "_id=" + id, null) > 0;
    }


    /**
     * java转换成string（对List集合）
     */
    private String listToString(List<String> list, char separator) {
        // Joins entries with separator and no trailing separator, so ["a","b"] gives "a,b" and an
        // empty list gives "". This is the inverse of split for the lists below, except that split
        // drops trailing empty pieces.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                sb.append(list.get(i));
            } else {
                sb.append(list.get(i)).append(separator);
            }
        }
        return sb.toString();
    }


    // cursor - > map
    private HashMap<String, String> handlingDuplicatePaths(Cursor curPatientList) {

        // Rewrites one exam row, the cursor's current row, by walking imagePath and eighteen other
        // comma-separated columns in lockstep and dropping any index whose image is a repeat of an
        // earlier entry or is not an existing file. Every parallel column must have at least as
        // many entries as imagePath, otherwise an iterator's next throws NoSuchElementException.
        // All read columns must be non-null. The result is null when nothing changes.
        HashMap<String, String> duplicatePathsMap = new HashMap<>();


        List<String> imgPathList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("imagePath")).split(",")));
        Log.d("LesonoDEBUG", "imgPathList.size():" + imgPathList.size());
        // A path made only of commas splits to zero entries, and a blank single entry means no
        // images. Both leave the row unchanged.
        if (imgPathList.size() == 0) {
            return null;
        } else if (imgPathList.size() == 1) {
            if (imgPathList.get(0).trim().length() == 0)

                return null;
        }
        //處理date 和 time
        List<String> imgDateList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("date")).split(",")));
        // The first date entry is held aside because date and time carry one extra leading value
        // beyond the per-image entries. It is restored at the front after the walk.
        String tempDate = imgDateList.get(0);
        imgDateList.remove(0);

        List<String> imgTimeList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("time")).split(",")));
        // Same split as date: the leading time value is held in tempTime while the remaining
        // entries align with imagePath.
        String tempTime = imgTimeList.get(0);
        imgTimeList.remove(0);

        //measureDataList
        List<String> measureDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("measureData")).split(",")));
        //ellipseDataList
        List<String> ellipseDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("ellipseData")).split(",")));
        //polygonDataList
        List<String> polygonDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("polygonData")).split(",")));
        //bladderLeftDataList
        List<String> bladderLeftDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("bladderLeftData")).split(",")));
        //bladderRightDataList
        List<String> bladderRightDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("bladderRightData")).split(",")));
        //bladderVolumeDataList
        List<String> bladderVolumeDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("bladderVolumeData")).split(",")));
        //MVerticalMeasureDataList
        List<String> MVerticalMeasureDataList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("MVerticalMeasureData")).split(",")));
        //pixelSpacingList
        List<String> pixelSpacingList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("pixelSpacing")).split(",")));
        //rowsNumList
        List<String> rowsNumList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("rowsNum")).split(",")));
        //columnsNumList
        List<String> columnsNumList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("columnsNum")).split(",")));
        //ssidList
        List<String> ssidList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("ssid")).split(",")));
        //frameTimeList
        List<String> frameTimeList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("frameTime")).split(",")));
        //seriesList
        List<String> seriesList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("series")).split(",")));
        //pwInfoList
        List<String> pwInfoList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("pwInfoPath")).split(",")));
        //reviewReEditImageList
        List<String> reviewReEditImageList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("reviewReEditImagePath")).split(",")));
        //reviewReEditInfoList
        List<String> reviewReEditInfoList = new ArrayList<>(Arrays.asList(curPatientList.getString(curPatientList.getColumnIndexOrThrow("reviewReEditInfoPath")).split(",")));


        // One iterator per list, advanced and removed together, so that an entry dropped from
        // imagePath drops the same index from every other list.
        Iterator<String> imgPathIterator = imgPathList.iterator();
        Iterator<String> imgDateIterator = imgDateList.iterator();
        Iterator<String> imgTimeIterator = imgTimeList.iterator();
        Iterator<String> measureDataIterator = measureDataList.iterator();
        Iterator<String> ellipseDataIterator = ellipseDataList.iterator();
        Iterator<String> polygonDataIterator = polygonDataList.iterator();
        Iterator<String> bladderLeftDataIterator = bladderLeftDataList.iterator();
        Iterator<String> bladderRightDataIterator = bladderRightDataList.iterator();
        Iterator<String> bladderVolumeDataIterator = bladderVolumeDataList.iterator();
        Iterator<String> MVerticalMeasureDataIterator = MVerticalMeasureDataList.iterator();

        Iterator<String> pixelSpacingIterator = pixelSpacingList.iterator();
        Iterator<String> rowsNumIterator = rowsNumList.iterator();
        Iterator<String> columnsNumIterator = columnsNumList.iterator();
        Iterator<String> ssidIterator = ssidList.iterator();
        Iterator<String> frameTimeIterator = frameTimeList.iterator();
        Iterator<String> seriesIterator = seriesList.iterator();
        Iterator<String> pwInfoIterator = pwInfoList.iterator();
        Iterator<String> reviewReEditImageIterator = reviewReEditImageList.iterator();
        Iterator<String> reviewReEditInfoIterator = reviewReEditInfoList.iterator();

        StringBuilder builder = new StringBuilder();
        boolean isRepeat = false;
        // next is called on every parallel iterator before any decision, because remove is only
        // legal right after next, and the lists must stay aligned whether the entry is kept or
        // not.
        while (imgPathIterator.hasNext()) {
            String item = imgPathIterator.next();
            imgDateIterator.next();
            imgTimeIterator.next();
            measureDataIterator.next();
            ellipseDataIterator.next();
            polygonDataIterator.next();
            bladderLeftDataIterator.next();
            bladderRightDataIterator.next();
            bladderVolumeDataIterator.next();
            MVerticalMeasureDataIterator.next();
            pixelSpacingIterator.next();
            rowsNumIterator.next();
            columnsNumIterator.next();
            ssidIterator.next();
            frameTimeIterator.next();
            seriesIterator.next();
            pwInfoIterator.next();
            reviewReEditImageIterator.next();
            reviewReEditInfoIterator.next();
            // Video entries and entries holding ';'-joined paths are always kept. They are never
            // recorded, so repeats of them stay and no file check is made on them.
            if (item.endsWith(".mp4") || item.contains(";")) {
                continue;
            }
            // Entries are stored wrapped in commas, so the search matches only whole entries:
            // "a.jpg" does not match inside ",ba.jpg,".
            if (builder.indexOf("," + item + ",") > -1) {
                imgPathIterator.remove();
                imgDateIterator.remove();
                imgTimeIterator.remove();
                measureDataIterator.remove();
                ellipseDataIterator.remove();
                polygonDataIterator.remove();
                bladderLeftDataIterator.remove();
                bladderRightDataIterator.remove();
                bladderVolumeDataIterator.remove();
                MVerticalMeasureDataIterator.remove();
                pixelSpacingIterator.remove();
                rowsNumIterator.remove();
                columnsNumIterator.remove();
                ssidIterator.remove();
                frameTimeIterator.remove();
                seriesIterator.remove();
                pwInfoIterator.remove();
                reviewReEditImageIterator.remove();
                reviewReEditInfoIterator.remove();
                isRepeat = true;
            } else {
                // The first occurrence is recorded before its file check. A later repeat of a
                // missing file is therefore removed as a repeat.
                builder.append(",").append(item).append(",");
                // isFile is false both for a path that does not exist and for a directory, and
                // either case drops the entry.
                boolean isFile = new File(item).isFile();
                if (!isFile) {
                    imgPathIterator.remove();
                    imgDateIterator.remove();
                    imgTimeIterator.remove();
                    measureDataIterator.remove();
                    ellipseDataIterator.remove();
                    polygonDataIterator.remove();
                    bladderLeftDataIterator.remove();
                    bladderRightDataIterator.remove();
                    bladderVolumeDataIterator.remove();
                    MVerticalMeasureDataIterator.remove();
                    pixelSpacingIterator.remove();
                    rowsNumIterator.remove();
                    columnsNumIterator.remove();
                    ssidIterator.remove();
                    frameTimeIterator.remove();
                    seriesIterator.remove();
                    pwInfoIterator.remove();
                    reviewReEditImageIterator.remove();
                    reviewReEditInfoIterator.remove();
                    isRepeat = true;
                }

            }
        }

        // Uses the raw column text because split already dropped the trailing empty piece from
        // imgPathList. This path is non-empty here, since the blank case returned earlier.
        String test2 = curPatientList.getString(curPatientList.getColumnIndexOrThrow("imagePath"));
        String lastimage = test2.substring(test2.length() - 1);
        //最後一筆為空
        if (lastimage.equals(",")) {
            Log.d("LesonoDEBUG", " imagePath 處理最後一筆為空: " + test2);
            int ImgAtLeast = imgPathList.size();
            // For date and time this compares against the lists without their held-aside head
            // entry, which is added back only afterwards.
            if (ImgAtLeast == imgDateList.size() - 1) {
                imgDateList.remove(imgDateList.size() - 1);
            }
            if (ImgAtLeast == imgTimeList.size() - 1) {
                imgTimeList.remove(imgTimeList.size() - 1);
            }
            if (ImgAtLeast == measureDataList.size() - 1) {
                measureDataList.remove(measureDataList.size() - 1);
            }
            if (ImgAtLeast == ellipseDataList.size() - 1) {
                ellipseDataList.remove(ellipseDataList.size() - 1);
            }
            if (ImgAtLeast == polygonDataList.size() - 1) {
                polygonDataList.remove(polygonDataList.size() - 1);
            }
            if (ImgAtLeast == bladderLeftDataList.size() - 1) {
                bladderLeftDataList.remove(bladderLeftDataList.size() - 1);
            }
            if (ImgAtLeast == bladderRightDataList.size() - 1) {
                bladderRightDataList.remove(bladderRightDataList.size() - 1);
            }
            if (ImgAtLeast == bladderVolumeDataList.size() - 1) {
                bladderVolumeDataList.remove(bladderVolumeDataList.size() - 1);
            }
            if (ImgAtLeast == MVerticalMeasureDataList.size() - 1) {
                MVerticalMeasureDataList.remove(MVerticalMeasureDataList.size() - 1);
            }
            if (ImgAtLeast == pixelSpacingList.size() - 1) {
                pixelSpacingList.remove(pixelSpacingList.size() - 1);
            }
            if (ImgAtLeast == rowsNumList.size() - 1) {
                rowsNumList.remove(rowsNumList.size() - 1);
            }
            if (ImgAtLeast == columnsNumList.size() - 1) {
                columnsNumList.remove(columnsNumList.size() - 1);
            }
            if (ImgAtLeast == ssidList.size() - 1) {
                ssidList.remove(ssidList.size() - 1);
            }
            if (ImgAtLeast == frameTimeList.size() - 1) {
                frameTimeList.remove(frameTimeList.size() - 1);
            }
            if (ImgAtLeast == seriesList.size() - 1) {
                seriesList.remove(seriesList.size() - 1);
            }

            if (ImgAtLeast == pwInfoList.size() - 1) {
                pwInfoList.remove(pwInfoList.size() - 1);
            }

            if (ImgAtLeast == reviewReEditImageList.size() - 1) {
                reviewReEditImageList.remove(reviewReEditImageList.size() - 1);
            }

            if (ImgAtLeast == reviewReEditInfoList.size() - 1) {
                reviewReEditInfoList.remove(reviewReEditInfoList.size() - 1);
            }

            isRepeat = true;
        }

        // Both branches put the held-aside value at the head. For an empty list, add and add(0, …)
        // give the same result.
        if (imgPathList.size() == 0) {
            imgDateList.add(tempDate);
            imgTimeList.add(tempTime);
        } else {
            imgDateList.add(0, tempDate);
            imgTimeList.add(0, tempTime);
        }


        // Keys are the patientInfo column names, and onUpgrade puts them straight into
        // ContentValues. Entries that hold ';' are written back unchanged because only ',' is used
        // for joining.
        duplicatePathsMap.put("imagePath", listToString(imgPathList, ','));
        duplicatePathsMap.put("date", listToString(imgDateList, ','));
        duplicatePathsMap.put("time", listToString(imgTimeList, ','));
        duplicatePathsMap.put("measureData", listToString(measureDataList, ','));
        duplicatePathsMap.put("ellipseData", listToString(ellipseDataList, ','));
        duplicatePathsMap.put("polygonData", listToString(polygonDataList, ','));
        duplicatePathsMap.put("bladderLeftData", listToString(bladderLeftDataList, ','));
        duplicatePathsMap.put("bladderRightData", listToString(bladderRightDataList, ','));
        duplicatePathsMap.put("bladderVolumeData", listToString(bladderVolumeDataList, ','));
        duplicatePathsMap.put("MVerticalMeasureData", listToString(MVerticalMeasureDataList, ','));

        duplicatePathsMap.put("pixelSpacing", listToString(pixelSpacingList, ','));
        duplicatePathsMap.put("rowsNum", listToString(rowsNumList, ','));
        duplicatePathsMap.put("columnsNum", listToString(columnsNumList, ','));
        duplicatePathsMap.put("ssid", listToString(ssidList, ','));
        duplicatePathsMap.put("frameTime", listToString(frameTimeList, ','));
        duplicatePathsMap.put("series", listToString(seriesList, ','));
        duplicatePathsMap.put("pwInfoPath", listToString(pwInfoList, ','));
        duplicatePathsMap.put("reviewReEditImagePath", listToString(reviewReEditImageList, ','));
        duplicatePathsMap.put("reviewReEditInfoPath", listToString(reviewReEditInfoList, ','));


        // Logs each list's final length so that misaligned columns show up in the debug output.
        // Nothing here affects the result.
        Log.d("LesonoDEBUG", "imgPathList:" + imgPathList.size());
        Log.d("LesonoDEBUG", "imgDateList:" + imgDateList.size());
        Log.d("LesonoDEBUG", "imgTimeList:" + imgTimeList.size());
        Log.d("LesonoDEBUG", "measureDataList:" + measureDataList.size());
        Log.d("LesonoDEBUG", "ellipseDataList:" + ellipseDataList.size());
        Log.d("LesonoDEBUG", "bladderLeftDataList:" + bladderLeftDataList.size());
        Log.d("LesonoDEBUG", "bladderRightDataList:" + bladderRightDataList.size());
        Log.d("LesonoDEBUG", "bladderVolumeDataList:" + bladderVolumeDataList.size());
        Log.d("LesonoDEBUG", "MVerticalMeasureDataList:" + MVerticalMeasureDataList.size());

        Log.d("LesonoDEBUG", "pixelSpacingList:" + pixelSpacingList.size());
        Log.d("LesonoDEBUG", "rowsNumList:" + rowsNumList.size());
        Log.d("LesonoDEBUG", "columnsNumList:" + columnsNumList.size());
        Log.d("LesonoDEBUG", "ssidList:" + ssidList.size());
        Log.d("LesonoDEBUG", "frameTimeList:" + frameTimeList.size());

        Log.d("LesonoDEBUG", "seriesList:" + seriesList.size());
        Log.d("LesonoDEBUG", "pwInfoList:" + pwInfoList.size());
        Log.d("LesonoDEBUG", "reviewReEditImageList:" + reviewReEditImageList.size());
        Log.d("LesonoDEBUG", "reviewReEditInfoList:" + reviewReEditInfoList.size());
        Log.d("LesonoDEBUG", "polygonDataList:" + polygonDataList.size());

        // isRepeat is set by any removal or by the trailing-comma case. Otherwise null is returned
        // and the caller leaves the row alone.
        if (isRepeat) {
            return duplicatePathsMap;
        } else {
            return null;
        }

    }
}
