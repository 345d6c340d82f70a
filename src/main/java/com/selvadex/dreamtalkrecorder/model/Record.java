/*
 * Carries one audio file's data: its path, an optional display name, link fields, dates, its
 * length as a number and as a ready-made string, its type and the session it belongs to. The full
 * constructor fills everything except creationDate. The six-argument constructor covers a
 * session's own recording. Favourites are built empty and then filled through setters, as the
 * tests do. url, recordedBy, rating and numberOfRatings have no setter, so only the full
 * constructor sets them.
 */
package com.selvadex.dreamtalkrecorder.model;

import java.util.Date;

/**
 * One audio file: type 1 is a recording of a session (historyId), type 2 a favourite.
 */
public class Record {

    /**
     * -1 marks a record not yet stored. The no-argument and six-argument constructors keep it; the
     * full constructor replaces it.
     */
    private int id = -1;
    private String nameOfRecording;
    private String fileName;
    private String countryCode;
    private String url;
    private String shortURL;
    private String recordedBy;
    private int rating;
    private int numberOfRatings;
    private Date date;
    private Date creationDate;
    /**
     * Kept apart from durationString, so changing one leaves the other as it was; the test stores
     * 4 together with "00:00:04".
     */
    private int duration;
    private String durationString;
    private int type;
    /**
     * The favourite built in the test never sets it, so there it stays 0.
     */
    private int historyId;

    public Record() {
    }

    public Record(int id, String nameOfRecording, String fileName, String countryCode, String url,
                  String shortURL, String recordedBy, int rating, int numberOfRatings, Date date,
                  int duration, String durationString, int type, int historyId) {
        this.id = id;
        this.nameOfRecording = nameOfRecording;
        this.fileName = fileName;
        this.countryCode = countryCode;
        this.url = url;
        this.shortURL = shortURL;
        this.recordedBy = recordedBy;
        this.rating = rating;
        this.numberOfRatings = numberOfRatings;
        this.date = date;
        this.duration = duration;
        this.durationString = durationString;
        this.type = type;
        this.historyId = historyId;
    }

    public Record(String fileName, Date date, int duration, String durationString, int type, int historyId) {
        this.fileName = fileName;
        this.date = date;
        this.duration = duration;
        this.durationString = durationString;
        this.type = type;
        this.historyId = historyId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNameOfRecording() {
        return nameOfRecording;
    }

    public void setNameOfRecording(String nameOfRecording) {
        this.nameOfRecording = nameOfRecording;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getUrl() {
        return url;
    }

    public String getShortURL() {
        return shortURL;
    }

    public void setShortURL(String shortURL) {
        this.shortURL = shortURL;
    }

    public int getRating() {
        return rating;
    }

    public int getNumberOfRatings() {
        return numberOfRatings;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDurationString() {
        return durationString;
    }

    public void setDurationString(String durationString) {
        this.durationString = durationString;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHistoryId() {
        return historyId;
    }

    public void setHistoryId(int historyId) {
        this.historyId = historyId;
    }
}
