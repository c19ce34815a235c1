/*
 * Vehicle wraps an XML Vehicle element whose VehicleDetails children are parsed into
 * VehicleDataModel objects.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Vehicle")
public class Vehicle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The entries appear inline under Vehicle. The list is null when there are none.
     */
    @ElementList(inline = true, entry = "VehicleDetails", required = false)
    private List<VehicleDataModel> vehiclesList;

    public List<VehicleDataModel> getVehiclesList() {
        return vehiclesList;
    }

    public void setVehiclesList(List<VehicleDataModel> vehiclesList) {
        this.vehiclesList = vehiclesList;
    }

}
