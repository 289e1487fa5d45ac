/*
 * Identifies a book by a typed key, at present only an ISBN, held alongside the Book record
 * itself. Equality and hashing both use the type and the key, so equal identifiers collapse into
 * one entry in a HashSet such as a book's set of URIs. Serialization is hand-written, and
 * writeObject and readObject handle the same two values in the same order.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.utils.GeneralUtilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents a unique identifier for books.
 */
public class BookUri implements Serializable {
    static final long serialVersionUID = 12345678900003l;

    public enum KeyType {
        ISBN
    }

    private KeyType type;
    private String key;

    /**
     * Leaves type and key null; two such empty instances are equal under equals and both hash to
     * 0.
     */
    public BookUri() {
    }

    public BookUri(KeyType type, String key) {
        this.type = type;
        this.key = key;
    }

    public KeyType getType() {
        return type;
    }

    public void setType(KeyType type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookUri bookUri = (BookUri) o;

        //noinspection SimplifiableIfStatement
        if (key != null ? !key.equals(bookUri.key) : bookUri.key != null) return false;
        return type == bookUri.type;

    }

    @Override
    public int hashCode() {
        // Both fields are folded in as 31 * hash(type) + hash(key), with null counting as 0,
        // matching the fields that equals compares.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BookUri{" +
                "type=" + type +
                ", key='" + key + '\'' +
                '}';
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The enum is stored as the string from nullSafeString and turned back into a KeyType by
        // objectToEnum in readObject.
        out.writeUTF(GeneralUtilities.nullSafeString(type));
        out.writeUTF(key);
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        type = GeneralUtilities.objectToEnum(KeyType.class, in.readUTF());
        key = in.readUTF();
    }
}
