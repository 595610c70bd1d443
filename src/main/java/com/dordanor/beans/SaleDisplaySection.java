/*
 * Base type for anything shown as a section of a sale, holding a section type and a section
 * identifier that subclasses share.
 */
package com.dordanor.beans;

import com.dordanor.enums.SaleSectionType;

abstract public class SaleDisplaySection {
    protected String saleSectionIdentifier;

    protected SaleSectionType sectionType;

    /**
     * DEFAULT applies only until a subclass constructor overwrites sectionType, as Sale,
     * SaleSection and SaleImageSection each do.
     */
    public SaleDisplaySection() {
        this.sectionType = SaleSectionType.DEFAULT;
    }

    public SaleSectionType getSectionType() {
        return sectionType;
    }

    public void setSectionType(SaleSectionType sectionType) {
        this.sectionType = sectionType;
    }

    public String getSaleSectionIdentifier() {
        return saleSectionIdentifier;
    }

    public void setSaleSectionIdentifier(String saleSectionIdentifier) {
        this.saleSectionIdentifier = saleSectionIdentifier;
    }
}
