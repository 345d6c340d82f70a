/*
 * Gives the rest of the app one process-wide object for stored data. Session and recording queries
 * pass straight through to the DBHandler singleton, while settings are read and written as typed
 * values in the "DreamTalkRecorder" SharedPreferences file. getInstance builds the object once
 * from the application context. closeDataManager drops both this instance and the DBHandler, so
 * the next getInstance starts over; the tests rely on this in their setUp. Every getter supplies
 * its own default, so a fresh install reads a value before anything was saved.
 */
package com.selvadex.dreamtalkrecorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;

/**
 * One shared access point: sessions and recordings go to DBHandler, settings to SharedPreferences.
 */
public class DataManager {

    /**
     * Also the default for getEndAfterHours, so an unset end time equals this limit.
     */
    private static final int FREE_RECORDING_HOURS = 8;

    private static DataManager dataManager;

    private final DBHandler dbHandler;
    private final SharedPreferences preferences;

    /**
     * Synchronized so two threads calling at once cannot build two instances. The application
     * context is stored instead of the caller's, so an activity passed in is not held by the
     * static field.
     */
    public static synchronized DataManager getInstance(Context context) {
        if (dataManager == null) {
            dataManager = new DataManager(context.getApplicationContext());
        }
        return dataManager;
    }

    /**
     * Clearing the field before closing the handler means the next getInstance makes a new
     * DataManager, which then asks DBHandler.getInstance for a new handler.
     */
    public static synchronized void closeDataManager() {
        dataManager = null;
        DBHandler.closeDBHandler();
    }

    private DataManager(Context context) {
        dbHandler = DBHandler.getInstance(context);
        preferences = context.getSharedPreferences("DreamTalkRecorder", Context.MODE_PRIVATE);
    }

    public static int getFreeRecordingHours() {
        return FREE_RECORDING_HOURS;
    }

    // Sessions and recordings

    public DBHandler.HistoryCursor getHistory() {
        return dbHandler.getHistory();
    }

    public DBHandler.RecordCursor getFavorites() {
        // "2" selects type 2 records, the favourites, which belong to no session, hence the null
        // id.
        return dbHandler.getRecordings("2", null);
    }

    public DBHandler.RecordCursor getHistoryRecordings(int historyId) {
        // "1" selects type 1 records, those recorded in the session historyId.
        return dbHandler.getRecordings("1", historyId);
    }

    public int insertRecording(Record record) {
        return dbHandler.insertRecording(record);
    }

    public int updateRecording(Record record) {
        return dbHandler.updateRecording(record);
    }

    public boolean deleteRecording(Record record) {
        return dbHandler.deleteRecording(record);
    }

    public boolean deleteHistory(int historyId) {
        return dbHandler.deleteHistory(historyId);
    }

    public int insertOrUpdateRecordingHistory(History history) {
        return dbHandler.insertOrUpdateRecordingHistory(history);
    }

    public int getHistoryRecordingCount(int historyId) {
        return dbHandler.getHistoryRecordingCount(historyId);
    }

    // Settings

    public boolean getRemoveAds() {
        // The setters use apply, which updates the in-memory copy at once and writes to disk
        // later, so a get right after a set already sees the new value.
        return preferences.getBoolean("removeAds", false);
    }

    public void setRemoveAds(boolean removeAds) {
        preferences.edit().putBoolean("removeAds", removeAds).apply();
    }

    public boolean isAutoPlay() {
        return preferences.getBoolean("autoPlay", false);
    }

    public void setAutoPlay(boolean autoPlay) {
        preferences.edit().putBoolean("autoPlay", autoPlay).apply();
    }

    public String getDropBoxOAuthKey() {
        // null means no token is stored, so Dropbox is not linked yet; the tests check this before
        // and after sign-in.
        return preferences.getString("dropBoxOAuthKey", null);
    }

    public void setDropBoxOAuthKey(String key) {
        preferences.edit().putString("dropBoxOAuthKey", key).apply();
    }

    public int getSensitivity() {
        return preferences.getInt("sensitivity", 350);
    }

    public void setRecordingSensitivity(int sensitivity) {
        preferences.edit().putInt("sensitivity", sensitivity).apply();
    }

    public boolean getSkipSilence() {
        return preferences.getBoolean("skipSilence", true);
    }

    public int getStartAfterMinutes() {
        return preferences.getInt("startAfterMinutes", 10);
    }

    public void setStartAfterMinutes(int minutes) {
        preferences.edit().putInt("startAfterMinutes", minutes).apply();
    }

    public int getEndAfterHours() {
        return preferences.getInt("endAfterHours", FREE_RECORDING_HOURS);
    }

    public void setEndAfterHours(int hours) {
        preferences.edit().putInt("endAfterHours", hours).apply();
    }

    public int getSampleRate() {
        return preferences.getInt("sampleRate", 44100);
    }

    public void setSampleRate(int sampleRate) {
        preferences.edit().putInt("sampleRate", sampleRate).apply();
    }

    public long getRecordingEndTime() {
        // 0 when no end time has been stored.
        return preferences.getLong("recordingEndTime", 0);
    }

    public void setRecordingEndTime(long endTime) {
        preferences.edit().putLong("recordingEndTime", endTime).apply();
    }

    public int getCurrentHistoryId() {
        // -1 when no session id has been stored.
        return preferences.getInt("currentHistoryId", -1);
    }

    public void setCurrentHistoryId(int historyId) {
        preferences.edit().putInt("currentHistoryId", historyId).apply();
    }
}
