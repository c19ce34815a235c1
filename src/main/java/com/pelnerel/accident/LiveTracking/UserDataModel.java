/*
 * Holds a user's device, login and app details and turns them into string-keyed maps: a full one
 * for profile updates and a two-entry one for logout. Both map builders read from the instance
 * passed in, not from the one they are called on, so any instance can format any other. A nested
 * static class carries five string fields for a location list entry.
 */
package com.pelnerel.accident.LiveTracking;

import java.util.HashMap;
import java.util.Map;

public class UserDataModel {

    private String deviceId;

    private String P_No;

    private String userName;

    /**
     * Starts as false, and the two version strings start empty, so those map entries hold a value
     * unless a setter stores null. deviceId, P_No and userName start as null.
     */
    private Boolean isLogin = false;

    private String AndroidOs = "";

    private String appVersion = "";

    /**
     * Copies six values of the argument into a new HashMap under the keys deviceId, login, p_No,
     * userName, AndroidOs and appVersion. Some keys differ from the field names in case or
     * wording, so readers of the map must use these exact keys.
     */
    public Map<String, Object> updateModel(UserDataModel  userDataModel){
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId",userDataModel.getDeviceId());
        map.put("login",userDataModel.getLogin());
        map.put("p_No",userDataModel.getP_No());
        map.put("userName",userDataModel.getUserName());
        map.put("AndroidOs",userDataModel.getAndroidOs());
        map.put("appVersion",userDataModel.getAppVersion());
        return  map;
    }

    /**
     * Returns a new map with only the deviceId and login entries and leaves the other four keys
     * out.
     */
    public Map<String, Object> updateLogout(UserDataModel  userDataModel){
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId",userDataModel.getDeviceId());
        map.put("login",userDataModel.getLogin());
        return  map;
    }

    public String getAndroidOs() {
        return AndroidOs;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Boolean getLogin() {
        return isLogin;
    }


    public String getP_No() {
        return P_No;
    }

    public String getUserName() {
        return userName;
    }

    public void setAndroidOs(String androidOs) {
        AndroidOs = androidOs;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    public void setLogin(Boolean login) {
        isLogin = login;
    }

    public void setP_No(String p_No) {
        P_No = p_No;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Plain holder of five strings, all null until set, with no behaviour beyond its getters and
     * setters.
     */
    public static class Location_list
    {
        private String created;

        private String id;

        private String msg;

        private String seen;

        private String type;

        public String getCreated() {
            return created;
        }

        public String getId() {
            return id;
        }

        public String getMsg() {
            return msg;
        }

        public String getSeen() {
            return seen;
        }

        public String getType() {
            return type;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setSeen(String seen) {
            this.seen = seen;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
