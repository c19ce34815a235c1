/*
 * Holds the fields of one entered contact or address as plain strings and flags, with a getter and
 * setter for each and no checks. Strings start as null and flags as false until they are set. Java
 * serialization writes every field under its name.
 */
package com.pelnerel.accident.softobiz.model;

import java.io.Serializable;

/**
 * A contact or an address entered for an address or contact question. It is stored serialized in
 * the option's ADDRESS_DATA and in saved sessions, so its package, name and fields must stay.
 */
public class Address implements Serializable {

    /**
     * Fixed so that stored objects stay readable after compatible changes. Changing it makes every
     * stored Address fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Adding a field keeps old data readable, with the new field coming back null or false.
     * Renaming or removing a field loses its stored value.
     */
    private String firstName;
    private String lastName;
    /**
     * Kept apart from firstName and lastName, since no setter derives one from the others.
     */
    private String name;
    private String address1;
    private String address2;
    private String zip;
    private String city;
    private String state;
    private String phone;
    private String email;
    private String comment;
    private String location;
    /**
     * The four flags are independent, and nothing here stops several of them from being true at
     * once.
     */
    private boolean witness;
    private boolean onVehicle;
    private boolean offVehicle;
    private boolean claim;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getComment() {
        return comment;
    }

    public String getLocation() {
        return location;
    }

    public boolean isWitness() {
        return witness;
    }

    public boolean isOnVehicle() {
        return onVehicle;
    }

    public boolean isOffVehicle() {
        return offVehicle;
    }

    public boolean isClaim() {
        return claim;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setWitness(boolean witness) {
        this.witness = witness;
    }

    public void setOnVehicle(boolean onVehicle) {
        this.onVehicle = onVehicle;
    }

    public void setOffVehicle(boolean offVehicle) {
        this.offVehicle = offVehicle;
    }

    public void setClaim(boolean claim) {
        this.claim = claim;
    }

}
