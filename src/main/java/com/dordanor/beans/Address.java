/*
 * Plain address bean that maps to and from the server JSON. Two helpers build display lines and
 * skip any part that is absent.
 */
package com.dordanor.beans;

/**
 * A shipping or billing address. An id above 0 names an address saved on the server.
 */
public class Address {

    /**
     * Null for an address built with the field constructor until setId is called.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String address;
    private String address2;
    private String companyName;
    private String city;
    private String state;
    private String postalCode;
    private Country country;

    public Address() {
    }

    /**
     * Leaves id null, so the new address does not yet name a saved one; setId adds the id.
     */
    public Address(String firstName, String lastName, String address, String address2, String companyName,
                   String city, String state, String postalCode, Country country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.address2 = address2;
        this.companyName = companyName;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * First and last name joined by a space; a missing part is left out.
     */
    public String getFullName() {
        // The first name is trimmed but kept even when blank, while a blank last name is dropped,
        // so a blank last name never leaves a trailing space.
        StringBuilder sb = new StringBuilder();
        if (firstName != null) {
            sb.append(firstName.trim());
        }
        // For example, first "  Ann " and last "Lee" give "Ann Lee". A null first name and last
        // "Lee" give "Lee" with no leading space, because sb is still empty at that point.
        if (lastName != null && lastName.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(lastName.trim());
        }
        return sb.toString();
    }

    /**
     * For example "Springfield, IL 62701"; a missing part is left out.
     */
    public String getCityStateZip() {
        // Unlike getFullName, the parts are not trimmed, so any whitespace in city, state or
        // postal code is kept as given.
        StringBuilder sb = new StringBuilder();
        if (city != null && city.length() > 0) {
            sb.append(city);
        }
        if (state != null && state.length() > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(state);
        }
        // The postal code is joined with a space, not a comma: city null, state "IL" and zip
        // "62701" give "IL 62701".
        if (postalCode != null && postalCode.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(postalCode);
        }
        return sb.toString();
    }
}
