/*
 * Holds one recycle-bin assessment as returned by the database DAO, with plain getters and setters
 * for its id, status, start time and object path.
 */
package com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice;

public class RecycleAssessment{
    int id;
    /**
     * startTime is a text timestamp that ClearAssessmentService parses as dd/MM/yyyy hh:mm:ss a to
     * decide whether the item is old enough to delete.
     */
    String status, startTime, objectPath;

    public RecycleAssessment(int id, String status, String startTime, String objectPath) {
        this.id = id;
        this.status = status;
        this.startTime = startTime;
        this.objectPath = objectPath;
    }

    public int getId() {
        return id;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
