/*
 * Serializable holder for a company's id, users and website, with plain accessors and a helper
 * that turns a model into a map of named fields for writing.
 */
package com.pelnerel.accident.LiveTracking;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CompanyModel implements Serializable {

    private String CompanyId ;
    private String CompanyUsers ;
    private String CompanyWebsite ;




    /**
     * Reads from the argument, not from this instance, and leaves out CompanyUsers, so the map
     * holds only the keys companyId and companyWebsite.
     */
    public Map<String, Object> updateModel(CompanyModel model) {
        Map<String, Object> mapData = new HashMap<>();

        mapData.put("companyId", model.getCompanyId());
        mapData.put("companyWebsite", model.getCompanyWebsite());

        return mapData;
    }

    public String getCompanyId() {
        return CompanyId;
    }

    public String getCompanyUsers() {
        return CompanyUsers;
    }

    public String getCompanyWebsite() {
        return CompanyWebsite;
    }


    public void setCompanyId(String companyId) {
        CompanyId = companyId;
    }

    public void setCompanyUsers(String companyUsers) {
        CompanyUsers = companyUsers;
    }

    public void setCompanyWebsite(String companyWebsite) {
        CompanyWebsite = companyWebsite;
    }
}
