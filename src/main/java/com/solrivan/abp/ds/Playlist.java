package com.solrivan.abp.ds;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A named set of books, kept by book key. It is written with the library.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name = "";
    private Set<Integer> books = new HashSet<Integer>();

    public Playlist(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    /**
     * A null name is kept as "", since the library writes the name with writeUTF.
     */
    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * The live set of book keys: changes to it change the playlist.
     */
    public Set<Integer> getBooks() {
        return books;
    }
}
