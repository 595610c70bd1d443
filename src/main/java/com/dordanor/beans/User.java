/*
 * Holds a user's profile fields and list of email addresses, and tracks which address is primary.
 * getPrimaryEmail reads the primary flags that setPrimaryEmail writes, and falls back to the first
 * address when none is flagged.
 */
package com.dordanor.beans;

import java.util.ArrayList;
import java.util.Date;

public class User {

    private Long id;
    private String name;
    private Date created;
    private String gender;

    private String shareHash;
    private ArrayList<Email> emails;
    private Boolean gcmEnabled;

    public User() {}

    public User(Long id, String name, Date created, String gender, String shareHash, ArrayList<Email> emails) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.gender = gender;
        this.shareHash = shareHash;
        this.emails = emails;
    }

    /**
     * Returns the first email flagged primary, or else the first in the list, or null when the
     * list is null or empty. Each entry and its primary flag must be non-null here, since the flag
     * is unboxed.
     */
    public Email getPrimaryEmail() {
        if(this.emails != null && this.emails.size() != 0) {
            for(Email e : this.emails){
                if(e.getPrimary()) {
                    return e;
                }
            }
            return this.emails.get(0);
        }
        return null;
    }

    /**
     * Flags every non-null entry whose address equals em as primary and clears the flag on all the
     * others. If no entry matches, none stays primary, so getPrimaryEmail then returns the first
     * entry. Example: with [a primary, b] and em set to b, a becomes false and b becomes true.
     */
    public void setPrimaryEmail(String em) {

        if (this.emails != null && this.emails.size() > 0) {
            for (Email e : this.emails) {
                if (e != null) {
                    if (e.getEmail() != null && e.getEmail().equals(em)) {
                        e.setPrimary(true);
                    } else {
                        e.setPrimary(false);
                    }
                }
            }
        } else {
            // When there are no addresses at all, a new list is made holding one email for em,
            // already flagged primary.
            this.emails = new ArrayList<Email>();

            Email email = new Email(0L, em, true);

            this.emails.add(email);
        }

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getShareHash() {
        return shareHash;
    }

    public void setShareHash(String shareHash) {
        this.shareHash = shareHash;
    }

    public ArrayList<Email> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<Email> emails) {
        this.emails = emails;
    }

    public Boolean getGcmEnabled() {
        return gcmEnabled;
    }

    public void setGcmEnabled(Boolean gcmEnabled) {
        this.gcmEnabled = gcmEnabled;
    }
}
