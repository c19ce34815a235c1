/*
 * Maps the Routes XML reply to its inline Route children; the list stays null when no Route is
 * sent.
 */
package com.pelnerel.accident.softobiz.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The route list sent by the web service: inline Route children.
 */
@Root(name = "Routes")
public class Routes {

    @ElementList(inline = true, entry = "Route", required = false)
    private List<Route> routeList;

    public List<Route> getRouteList() {
        return routeList;
    }

}
