/*
 * Describes one content section of a sale and can split its text into numbered follow-up sections.
 * getNextSections walks the words of the content, and each time the running length passes another
 * 486-character block it adds a copy of this section with the next section number, carrying over
 * the identifier and banner.
 */
package com.dordanor.beans;

import com.dordanor.enums.SaleSectionType;

import java.util.ArrayList;

// Sale section class to reference the section details of the sale in the presentation order
public class SaleSection extends SaleDisplaySection {
    private Long id;
    private String title;
    private String contentHeader;
    private String content;
    private Integer ordinal;
    private SaleSectionType type;
    private SaleImage image;
    private SaleImage banner;

    /**
     * Zero-based index of the 486-character block this copy stands for; new sections start at 0,
     * and getNextSections sets higher values.
     */
    private Integer sectionNum;

    public SaleSection(Long id, String title, String contentHeader, String content, Integer ordinal, SaleSectionType type, SaleImage image) {
        this.id = id;
        this.title = title;
        this.contentHeader = contentHeader;
        this.content = content;
        this.ordinal = ordinal;
        this.type = type;
        this.image = image;
        this.sectionType = SaleSectionType.SECTION;
        this.sectionNum = 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentHeader() {
        return contentHeader;
    }

    public void setContentHeader(String contentHeader) {
        this.contentHeader = contentHeader;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public SaleSectionType getType() {
        return type;
    }

    public void setType(SaleSectionType type) {
        this.type = type;
    }

    public SaleImage getImage() {
        return image;
    }

    public void setImage(SaleImage image) {
        this.image = image;
    }

    public Integer getSectionNum() { return sectionNum; }

    public void setSectionNum(Integer sectionNum) { this.sectionNum = sectionNum; }

    public SaleImage getBanner() {
        return banner;
    }

    public void setBanner(SaleImage banner) {
        this.banner = banner;
    }

    // Creates a follow-up section each time the word-wrapped content passes another block of 486 characters
    public ArrayList<SaleSection> getNextSections() {
        ArrayList<SaleSection> ret = new ArrayList<>();

        // Splits on single spaces, so content must be non-null; empty content yields one empty
        // word and no extra sections.
        String[] parts = this.getContent().split(" ");

        int len = 0;

        // Starts from this section's own number, so calling this on a copy yields only the
        // sections after it.
        int currentSection = this.sectionNum;

        for (String s : parts) {
            // Counts each word plus one separator character, so the running length tracks the
            // position in the full text.
            len += (s.length() + 1);
            // Example with 9-letter words, each adding 10: from section 0 the 49th word brings len
            // to 490, which is over 486, giving section 1. The threshold then moves to 972, and
            // the 98th word, at 980, gives section 2. At most one section is added per word.
            if (len > (currentSection + 1) * 486) {
                currentSection++;
                // Each copy holds the whole content, not a slice. The constructor does not take
                // the identifier or banner, so they are copied separately below.
                SaleSection newSection = new SaleSection(this.id, this.title, this.contentHeader, this.content, this.ordinal, this.type, this.image);
                newSection.setSectionNum(currentSection);
                newSection.setSaleSectionIdentifier(this.getSaleSectionIdentifier());
                newSection.setBanner(this.banner);

                ret.add(newSection);
            }

        }

        return ret;
    }

}
