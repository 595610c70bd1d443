// Stand-in for Google Wallet's Address (not served by any registry): the getters the checkout
// reads, and a constructor a test uses to hand the wallet stand-in an address.
package com.google.android.gms.wallet;

import android.os.Parcel;

/**
 * Holds eight address strings behind getters; writeTo and readFrom pass them through a Parcel as
 * one string array in constructor order, and readFrom reads them back by index 0 to 7.
 */
public final class Address {
    private final String name, address1, address2, companyName, city, state, postalCode, countryCode;

    public Address(String name, String address1, String address2, String companyName, String city,
                   String state, String postalCode, String countryCode) {
        this.name = name;
        this.address1 = address1;
        this.address2 = address2;
        this.companyName = companyName;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.countryCode = countryCode;
    }

    public String getName() { return name; }
    public String getAddress1() { return address1; }
    public String getAddress2() { return address2; }
    public String getCompanyName() { return companyName; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getPostalCode() { return postalCode; }
    public String getCountryCode() { return countryCode; }

    void writeTo(Parcel p) {
        p.writeStringArray(new String[]{name, address1, address2, companyName, city, state, postalCode, countryCode});
    }

    static Address readFrom(Parcel p) {
        String[] s = p.createStringArray();
        return new Address(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7]);
    }
}
