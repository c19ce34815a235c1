/*
 * Serializable holder of three ids and a start time, with public fields and setters, which
 * toString renders as a brace-wrapped list of single-quoted values.
 */
package com.pelnerel.accident.amazon_s3;

import java.io.Serializable;

public class AccidentAssessmentModel implements Serializable {

    public String DriverId;

    public String SupervisorId;

    public String LoggerId;

    public String StartDateTime;

    public void setDriverId(String driverId) {
        DriverId = driverId;
    }

    public void setLoggerId(String loggerId) {
        LoggerId = loggerId;
    }

    public void setStartDateTime(String startDateTime) {
        StartDateTime = startDateTime;
    }

    public void setSupervisorId(String supervisorId) {
        SupervisorId = supervisorId;
    }

    @Override
    public String toString() {
        // Example: DriverId 7 with the rest unset gives {DriverId:'7', SupervisorId:'null',
        // LoggerId:'null', StartDateTime:'null'}. Values are inserted exactly as stored.
        return "{DriverId:'" + DriverId + "', SupervisorId:'" + SupervisorId + "', LoggerId:'" + LoggerId + "', StartDateTime:'"+StartDateTime+"'}";
    }

}
