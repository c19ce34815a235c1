/*
 * Route is a route record stored by ORMLite and read from XML elements DivisionId, DivisionName,
 * Id, Name and Description. A Route element may also carry nested Route entries, which fill
 * routeList, so one parsed object can serve as the container of a route list.
 */
package com.pelnerel.accident.softobiz.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@DatabaseTable
@ElementList
public class Route implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * mId is the local generated row key. It is distinct from route_Id, which holds the server Id
     * element.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    /**
     * The division elements are optional, while Id, Name and Description are required when
     * parsing.
     */
    @DatabaseField(columnName = "divisionId")
    @Element(name = "DivisionId", required = false)
    private String route_DivisionId;

    @DatabaseField(columnName = "divisionName")
    @Element(name = "DivisionName", required = false)
    private String route_DivisionName;

    @DatabaseField(columnName = "routeId")
    @Element(name = "Id")
    private String route_Id;

    @DatabaseField(columnName = "name")
    @Element(name = "Name")
    private String route_Name;

    @DatabaseField(columnName = "description")
    @Element(name = "Description")
    private String route_Description;

    /**
     * routeList has no database column, so only the XML parse populates it.
     */
    @ElementList(inline = true, entry = "Route", required = false)
    private List<Route> routeList;

    public Route() {
    }

    public List<Route> getRouteList() {
        return routeList;
    }

    public String getRoute_Description() {
        return route_Description;
    }

    public String getRoute_DivisionId() {
        return route_DivisionId;
    }

    public String getRoute_DivisionName() {
        return route_DivisionName;
    }

    public String getRoute_Id() {
        return route_Id;
    }

    public String getRoute_Name() {
        return route_Name;
    }

    public int getmId() {
        return mId;
    }

    public void setRouteList(List<Route> routeList) {
        this.routeList = routeList;
    }

    public void setRoute_Description(String route_Description) {
        this.route_Description = route_Description;
    }

    public void setRoute_DivisionId(String route_DivisionId) {
        this.route_DivisionId = route_DivisionId;
    }

    public void setRoute_DivisionName(String route_DivisionName) {
        this.route_DivisionName = route_DivisionName;
    }

    public void setRoute_Id(String route_Id) {
        this.route_Id = route_Id;
    }

    public void setRoute_Name(String route_Name) {
        this.route_Name = route_Name;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }
}
