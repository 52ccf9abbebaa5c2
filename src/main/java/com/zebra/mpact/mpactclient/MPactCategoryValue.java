package com.zebra.mpact.mpactclient;

/**
 * A category name and value (CVL) attached to the placeholders of a site.
 */
public class MPactCategoryValue {
    private String category;
    private String value;

    public String getCategory() { return category; }

    public void setCategory( String category ) { this.category = category; }

    public String getValue() { return value; }

    public void setValue( String value ) { this.value = value; }
}
