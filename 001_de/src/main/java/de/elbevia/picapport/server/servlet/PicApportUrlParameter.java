/*
 * Holds one name and one value, both fixed in the constructor. Either can be null, since nothing
 * checks them.
 */
package de.elbevia.picapport.server.servlet;

/**
 * One name/value parameter of a view session's URL.
 */
public class PicApportUrlParameter {

    private final String name;
    private final String value;

    public PicApportUrlParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
