/*
 * Bean for one address of a user. Its primary flag reads as false when absent and can be changed
 * with setPrimary.
 */
package com.dordanor.beans;

/**
 * One e-mail address of a user; one of them is flagged primary.
 */
public class Email {

    private Long id;
    private String email;
    private Boolean primary;

    public Email() {
    }

    public Email(Long id, String email, Boolean primary) {
        this.id = id;
        this.email = email;
        this.primary = primary;
    }

    public Long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Never null, as User unboxes it.
     */
    public Boolean getPrimary() {
        return primary != null ? primary : Boolean.FALSE;
    }

    /**
     * Takes a primitive, so after this call the flag is never null.
     */
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
