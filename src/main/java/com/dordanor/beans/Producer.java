/*
 * Bean for a producer: text for the name, tagline, description and location, plus one SaleImage.
 * Values are set only through the constructors or by deserialization.
 */
package com.dordanor.beans;

/**
 * The maker behind a sale.
 */
public class Producer {

    private Long id;
    private String name;
    private String tagLine;
    private String description;
    private String location;
    /**
     * A single image of the same SaleImage type that sales use, so its path and type are read the
     * same way as a sale image's.
     */
    private SaleImage image;

    public Producer() {
    }

    public Producer(Long id, String name, String tagLine, String description, String location, SaleImage image) {
        this.id = id;
        this.name = name;
        this.tagLine = tagLine;
        this.description = description;
        this.location = location;
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTagLine() {
        return tagLine;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public SaleImage getImage() {
        return image;
    }
}
