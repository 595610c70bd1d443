/*
 * Country bean whose domestic flag falls back to an id check when the flag is absent.
 */
package com.dordanor.beans;

/**
 * A country the shop ships to; the United States has id 1.
 */
public class Country {

    private Long id;
    private String name;
    private Boolean isDomestic;

    public Country() {
    }

    public Country(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A country without the flag counts as the United States (id 1) only.
     */
    public Boolean getIsDomestic() {
        // For example, id 1 with no flag is domestic and id 2 with no flag is not; a flag that is
        // present always wins.
        return isDomestic != null ? isDomestic : Boolean.valueOf(Long.valueOf(1L).equals(id));
    }

    @Override
    public String toString() {
        // String conversion yields the name, which is null when unset.
        return name;
    }
}
