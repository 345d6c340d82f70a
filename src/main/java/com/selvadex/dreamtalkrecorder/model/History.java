/*
 * Holds one recording session's id, start, end and recording count. It is Serializable so it can
 * travel as an intent extra, which PlayActivity reads with getSerializableExtra.
 */
package com.selvadex.dreamtalkrecorder.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One recording session: its start and end and how many recordings it holds.
 */
public class History implements Serializable {

    private int id;
    private Date startDate;
    private Date endDate;
    private int numOfRecordings;

    public History(int id, Date startDate, Date endDate, int numOfRecordings) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.numOfRecordings = numOfRecordings;
    }

    /**
     * For a session just begun: the end equals the start and there are no recordings yet.
     */
    public History(int id, Date startDate) {
        this(id, startDate, startDate, 0);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getNumOfRecordings() {
        return numOfRecordings;
    }

    public void setNumOfRecordings(int numOfRecordings) {
        this.numOfRecordings = numOfRecordings;
    }
}
