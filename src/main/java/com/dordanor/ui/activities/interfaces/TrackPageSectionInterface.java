package com.dordanor.ui.activities.interfaces;

import com.dordanor.beans.SaleDisplaySection;

/**
 * Collects section ids and sections for tracking; call onSectionAddComplete once after the last
 * add.
 */
public interface TrackPageSectionInterface {
    /**
     * Add a section id for tracking
     * @param id
     */
    public void addSectionId(String id);

    /**
     * Add a section that would be visible
     * @param section
     */
    public void addSection(SaleDisplaySection section);

    /**
     * Notify once all sections have been added
     */
    public void onSectionAddComplete();
}
