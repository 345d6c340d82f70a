package com.selvadex.dreamtalkrecorder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import java.util.Date;

/**
 * SQLite helper kept as one shared instance. Tables are created by configureTables from the
 * constructor, not from onCreate. The writable database is held in a static field that the cursor
 * wrappers also use.
 */
public class DBHandler extends SQLiteOpenHelper {

    private static final String TAG = "DBHandler";
    private static final int VERSION = 1;

    private static DBHandler dbHandler;
    /**
     * Static so the static nested HistoryCursor can run its count query.
     */
    private static SQLiteDatabase recordingsDB;

    /**
     * synchronized so concurrent first callers end up with a single instance.
     */
    public static synchronized DBHandler getInstance(Context context) {
        if (dbHandler == null) {
            dbHandler = new DBHandler(context);
        }
        return dbHandler;
    }

    /**
     * Only drops the reference and does not close the database. The next getInstance builds a new
     * helper, which replaces recordingsDB.
     */
    public static synchronized void closeDBHandler() {
        dbHandler = null;
    }

    private DBHandler(Context context) {
        super(context, "recordings.db", null, VERSION);
        // Opening the database runs the empty onCreate/onUpgrade; the tables come from
        // configureTables right after.
        recordingsDB = getWritableDatabase();
        configureTables();
    }

    /**
     * Left empty: configureTables runs on every open instead. It also covers a database file that
     * exists without these tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Creates test data for favourites and history tables
     */
    private void createDummyData() {
        // Dummy favourites data creation
        for (int i = 0; i < 15; i++) {
            Record fav = createDummyRecord(2);
            int fid = insertRecording(fav);
            fav.setId(fid);

            Log.d(TAG, "Favorites.created. id: " + fid);
        }
        createHistoryDummyData();

    }

    /**
     * Creates dummy Record
     */
    private Record createDummyRecord(int type) {
        Date startDate = new Date();
        Log.d(TAG, "Creating new dummy favorites.." + startDate);
        return new Record(
                -1, "Who is that? ", "", null, null, null, null, 0, 0, startDate, 0, "00:00:23", type, 0);
    }

    /**
     * Creates dummy recording history alongside dummy recordings,
     * with 15 history data in total, and 15 recordings each with corresponding historyID
     */
    private void createHistoryDummyData() {
        // 15 sessions with 15 type-1 recordings each, 225 rows in total. numOfRecordings is stored
        // as i + 3 (3 to 17), and HistoryCursor replaces it with the live count on read.
        for (int i = 0; i < 15; i++) {
            History history = new History(
                    -1, new Date(), new Date(), i + 3);
            int hid = insertOrUpdateRecordingHistory(history);
            history.setId(hid);
            Log.d(TAG, "History.created. id: " + hid);
            for (int j = 0; j < 15; j++) {
                Record rec = createDummyRecord(1);
                rec.setHistoryId(hid);
                rec.setType(1);
                int id = insertRecording(rec);
                Log.d(TAG, "History recording.created. id: " + id);
            }
        }
    }

    /**
     * Configures the database tables if they do not exists
     */
    public void configureTables() {
        // recordingsHistory is created first because recordings.historyId references it. Tables
        // are checked by name only, so a changed column list never reaches an existing database;
        // raising VERSION would only call the empty onUpgrade.
        if (!doesTableExists("recordingsHistory")) {
            recordingsDB.execSQL(
                    "create table recordingsHistory(_id integer primary key autoincrement, startDate text, endDate text, numOfRecordings integer)"
            );
            Log.d(TAG, "Table created: recordingHistory");
        }

        if (!doesTableExists("recordings")) {
            recordingsDB.execSQL(
                    "create table recordings(_id integer primary key autoincrement,nameOfRecording text, fileName text, countryCode text, url text, shortURL text, recordedBy text, rating integer, numberOfRatings integer, date integer, creationDate integer, duration integer, durationString text, type integer, historyId integer references recordingsHistory(_id) )"
            );
            Log.d(TAG, "Table created: recordings");
        }
    }

    /**
     * Helper method to delete the DB tables
     */
    private void deleteTables() {
        if (doesTableExists("recordingsHistory")) {
            recordingsDB.execSQL("drop table recordingsHistory");
        }

        if (doesTableExists("recordings")) {
            recordingsDB.execSQL("drop table recordings");
        }
    }

    /**
     * Checks if a table exists.
     * <p>
     * The sqlite_master table stores the entire schema for a database.
     * Essentially, this is where SQLite sees all of the data that you see
     * when viewing the database structure in a database viewer. Each sqlite_master
     * table row has one of our tables here as a type ("table"),
     * a name as the name attribute,
     * a table name as the tbl_name attribute, and the actual sql text that the user
     * entered to create the table as the sql attribute.
     *
     * @param tableName Table name to check if exists
     * @return boolean depending if the table exists
     */
    public boolean doesTableExists(String tableName) {
        // sqlite_master has one row per schema object, so a count above 0 means the table exists.
        String whereClause = "type=? and name=?";
        String[] whereArgs = new String[]{"table", tableName};

        Cursor cursor = recordingsDB.query("sqlite_master", null, whereClause, whereArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        if (count > 0) {
            Log.d(TAG, "Table already exists: " + tableName);
            return true;
        } else {
            Log.d(TAG, "Table does not exists: " + tableName);
            return false;
        }
    }

    /**
     * Inserts a new row to RecordingsTable with given recording.
     * @return the id of the added Record
     */
    public int insertRecording(Record recording) {

        ContentValues values = new ContentValues();
        values.put("nameOfRecording", recording.getNameOfRecording());
        values.put("fileName", recording.getFileName());
        values.put("countryCode", recording.getCountryCode());
        values.put("url", recording.getUrl());
        values.put("shortURL", recording.getShortURL());
        values.put("rating", recording.getRating());
        values.put("numberOfRatings", recording.getNumberOfRatings());
        // getDate() must be non-null. creationDate is optional and stays NULL when absent; SQLite
        // sorts NULLs lowest, so under "creationDate desc" those rows come last.
        values.put("date", recording.getDate().getTime());
        if (recording.getCreationDate() != null) {
            values.put("creationDate", recording.getCreationDate().getTime());
        }
        values.put("duration", recording.getDuration());
        values.put("durationString", recording.getDurationString());
        values.put("type", recording.getType());

        // Favourites (type 2) always get historyId -1, so they never match a session's recordings
        // query or count.
        if (recording.getType() == 2) {
            values.put("historyId", -1);
        } else {
            values.put("historyId", recording.getHistoryId());
        }

        // insert returns -1 on failure, which the int cast keeps as -1. Row ids above
        // Integer.MAX_VALUE would wrap.
        long rowId = recordingsDB.insert("recordings", null, values);

        return (int) rowId;

    }

    /**
     * Returns {@link RecordCursor} with RecordingTable rows,
     * used to request the list of Records
     * @param type particular identification used to get filtered data, type of Record
     * @return {@link RecordCursor} with the matching Records
     */
    public RecordCursor getRecordings(String type, Integer historyId) {
        String whereClause;
        String[] whereArgs;
        String orderBy;

        Log.d(TAG, "getFavorites. recordingsDB: " + (recordingsDB == null ? "null" : "OK"));

        // Without historyId: every row of the type, newest creation first. With historyId: one
        // session's rows in recording order.
        if (historyId == null) {
            whereArgs = new String[]{type};
            whereClause = "type=?";
            orderBy = "creationDate desc";
        } else {
            whereArgs = new String[]{type, historyId.toString()};
            whereClause = "type=? and historyId=?";
            orderBy = "date asc";
        }

        // The caller owns the returned cursor and must close it.
        Cursor wrapped = getReadableDatabase().query(
                "recordings", null /* All columns */,
                whereClause,
                whereArgs,
                null, /* groupBy */
                null, /* having */
                orderBy
        );

        return new RecordCursor(wrapped);
    }

    /**
     * Returns {@link HistoryCursor} with HistoryTable rows,
     * used to request the list of History
     * @return {@link HistoryCursor} with the list of History
     */
    public HistoryCursor getHistory() {

        Log.d(TAG, "getHistory. recordingsDB: " + (recordingsDB == null ? "null" : "OK"));

        Cursor wrapped = getReadableDatabase().query(
                "recordingsHistory", null /*All columns */,
                null,
                null,
                null, /* groupBy */
                null, /* having */
                "_id desc" /* Order by */
        );
        return new HistoryCursor(wrapped);

    }

    /**
     * Inserts given history if its id is -1,
     * otherwise updates the end date of the existing row
     * @param history History corresponding to the row
     * @return the id of inserted or updated history, -1 if unsuccessful
     */
    public int insertOrUpdateRecordingHistory(History history) {
        String id = String.valueOf(history.getId());

        // -1 marks a new row. numOfRecordings is only written on insert.
        if (history.getId() == -1) {
            ContentValues values = new ContentValues();
            values.put("startDate", history.getStartDate().getTime());
            values.put("endDate", history.getEndDate().getTime());
            values.put("numOfRecordings", history.getNumOfRecordings());

            long rowId = recordingsDB.insert("recordingsHistory", null, values);
            return (int) rowId;
        }

        String selectRecord = "_id=?";
        Cursor cursor = recordingsDB.query("recordingsHistory", null, selectRecord, new String[]{id}, null, null, null);
        int count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }

        if (count > 0) {
            // The count updates the passed object only; the update below writes endDate alone, so
            // the numOfRecordings column keeps its inserted value.
            int recordingCount = getHistoryRecordingCount(history.getId());
            history.setNumOfRecordings(recordingCount);

            ContentValues values = new ContentValues();
            values.put("endDate", history.getEndDate().getTime());

            recordingsDB.update(
                    "recordingsHistory", values,
                    "_id=?", new String[]{id}
            );

            return history.getId();
        } else {
            // -1 when a non-new id has no matching row.
            return -1;
        }
    }

    /**
     * Gets the count of recordings of RecordingsTable
     * where historyId matches RecordingTable.HISTORY_ID
     *
     *  @param id History corresponding id to the row
     */
    public int getHistoryRecordingCount(int id) {
        String historyId = String.valueOf(id);
        int count = 0;
        // A failed query is logged and returns 0, which looks the same as an empty session.
        try {
            String whereClause = "historyId=?";
            Cursor cursor = recordingsDB.query("recordings", null, whereClause, new String[]{historyId}, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get history count: ", e);
        }

        return count;
    }

    /**
     * Deletes Records from RecordingsTable based on given historyID,
     * and recording device resident files
     * @param historyID specific identification used to delete a History
     * and is used to determine which Records for the History to be deleted
     * @return always true
     */
    public boolean deleteHistory(int historyID) {

        Log.i(TAG, "Deleting historyId: " + historyID);
        String clause = "_id=?";
        String[] args = {String.valueOf(historyID)};
        // The session row goes first. Files are then removed for its type-1 recordings, and
        // finally every recordings row with this historyId, of any type, is deleted whether or not
        // its file was removed.
        int rowsDeleted = recordingsDB.delete("recordingsHistory", clause, args);


        Log.i(TAG, "Deleting historyId: " + historyID + ", deleted: " + rowsDeleted);

        RecordCursor cursor = getRecordings("1", historyID);
        int fileCount = 0;
        // fileCount counts only successful file deletions.
        while (cursor.moveToNext()) {
            Log.i(TAG, "RecordCursor " + fileCount);

            if (Util.deleteFile(cursor.getRecord().getFileName())) {
                fileCount++;
            }
        }

        cursor.close();

        Log.i(TAG, "Deleting file count: " + fileCount);

        String recordingsClause = "historyId=?";
        String[] recordingsArgs = {String.valueOf(historyID)};
        rowsDeleted = recordingsDB.delete("recordings", recordingsClause, recordingsArgs);

        Log.i(TAG, "Deleting  recording for historyId: " + historyID + ", deleted: " + rowsDeleted);


        return true;
    }

    /**
     * Deletes Records from RecordingsTable based on given Record's id and type,
     * and recording device resident file
     * @return true if the row or its file was deleted, otherwise false
     */
    public boolean deleteRecording(Record record) {
        int rowsDeleted = 0;
        // Delete resident file first
        boolean deleted = Util.deleteFile(record.getFileName());

        // Delete row from table
        String clause = "_id=? and type=?";
        String[] args = {String.valueOf(record.getId()),
                String.valueOf(record.getType())};
        rowsDeleted = recordingsDB.delete("recordings", clause, args);

        if (rowsDeleted == 1) {
            deleted = true;
        }
        return deleted;
    }

    /**
     * Updates RecordingsTable for Record based on given Record
     * @return an integer value of rows affected, 0 if none affected
     */
    public int updateRecording(Record recording) {

        String id = String.valueOf(recording.getId());

        ContentValues values = new ContentValues();
        values.put("nameOfRecording", recording.getNameOfRecording());
        values.put("fileName", recording.getFileName());
        values.put("countryCode", recording.getCountryCode());
        values.put("url", recording.getUrl());
        values.put("shortURL", recording.getShortURL());
        values.put("rating", recording.getRating());
        values.put("numberOfRatings", recording.getNumberOfRatings());
        // creationDate and historyId are not written, so they keep their inserted values.
        // getDate() must be non-null.
        values.put("date", recording.getDate().getTime());
        values.put("duration", recording.getDuration());
        values.put("durationString", recording.getDurationString());
        values.put("type", recording.getType());

        String whereClause = "_id=?";

        int rowsAffected = recordingsDB.update(
                "recordings",
                values,
                whereClause,
                new String[]{id}
        );
        return rowsAffected;
    }

    /**
     * A Cursor wrapper class for RecordCursor,
     * is used to complete Record
     */
    public static class RecordCursor extends CursorWrapper {

        // Columns for looking up in RecordingsTable
        private static final String id_column = "_id";
        private static final String nameOfRecording_column = "nameOfRecording";
        private static final String fileName_column = "fileName";
        private static final String countryCode_column = "countryCode";
        private static final String url_column = "url";
        private static final String shortURL_column = "shortURL";
        private static final String rating_column = "rating";
        private static final String numberOfRatings_column = "numberOfRatings";
        private static final String date_column = "date";
        private static final String duration_column = "duration";
        private static final String durationString_column = "durationString";
        private static final String type_column = "type";
        private static final String historyId_column = "historyId";
        private static final String creationDate_column = "creationDate";

        public RecordCursor(Cursor cursor) {
            super(cursor);
        }

        public Record getRecord() {
            // Returns null off either end of the cursor, so call it only after a successful move.
            if (isBeforeFirst() || isAfterLast()) return null;

            int id = getInt(getColumnIndex(id_column));
            String nameOfRecording = getString(getColumnIndex(nameOfRecording_column));
            String fileName = getString(getColumnIndex(fileName_column));
            String countryCode = getString(getColumnIndex(countryCode_column));
            long dateMillis = getLong(getColumnIndex(date_column));
            Date date = new Date(dateMillis);
            String durationString = getString(getColumnIndex(durationString_column));
            String url = getString(getColumnIndex(url_column));
            String shortURL = getString(getColumnIndex(shortURL_column));
            int type = getInt(getColumnIndex(type_column));
            int historyId = getInt(getColumnIndex(historyId_column));
            // The creationDate column is not read here; updateRecording does not write it back.
            return new Record(
                    id, nameOfRecording,
                    fileName, countryCode,
                    url, shortURL,
                    null, getInt(getColumnIndex(rating_column)), getInt(getColumnIndex(numberOfRatings_column)),
                    date, getInt(getColumnIndex(duration_column)),
                    durationString, type, historyId
            );
        }
    }

    /**
     * A Cursor wrapper class for HistoryCursor,
     * is used to complete History
     */
    public static class HistoryCursor extends CursorWrapper {

        private static final String id_column = "_id";
        private static final String startDate_column = "startDate";
        private static final String endDate_column = "endDate";
        private static final String numOfRecordings_column = "numOfRecordings";

        public HistoryCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * The stored numOfRecordings is replaced by a live count from recordings. That costs one
         * extra query per row, through the static recordingsDB.
         */
        public History getHistory() {
            if (isBeforeFirst() || isAfterLast()) return null;

            int id = getInt(getColumnIndex(id_column));
            Date startDate = new Date(getLong(getColumnIndex(startDate_column)));
            Date endDate = new Date(getLong(getColumnIndex(endDate_column)));
            int numOfRecordings = getInt(getColumnIndex(numOfRecordings_column));

            History history = new History(
                    id, startDate, endDate, numOfRecordings
            );
            String historyId = String.valueOf(history.getId());
            String whereClause = "historyId=?";
            Cursor cursor = recordingsDB.query("recordings", null, whereClause, new String[]{historyId}, null, null, null);
            int count = cursor.getCount();
            if (cursor != null) {
                cursor.close();
            }

            history.setNumOfRecordings(count);

            return history;
        }
    }

}
