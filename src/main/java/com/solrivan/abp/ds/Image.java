/*
 * Describes a picture by its md5 string, the file holding it, its format, an optional offset and
 * length, and a flag for whether it is in use. Equality and hashing look only at md5, which is how
 * Library.deleteUnusedImages matches candidates against images still referenced by books. Custom
 * serialization keeps the same field order in both directions and sets the flag to true for
 * libraries older than LIBRARY_VERSION_13. moveFiles rewrites the stored path when a base folder
 * changes.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Image implements Serializable {
    static final long serialVersionUID = 12345678900006L;
    private String md5;
    private File file;
    private ImageFormat format;

    /**
     * offset and length stay null unless the constructor or their setters supply values.
     */
    private Integer offset = null;
    private Integer length = null;
    private boolean isUse = true;

    public Image() {
    }

    public Image(String md5, File file, ImageFormat format, Integer offset, Integer length) {
        this.md5 = md5;
        this.file = file;
        this.format = format;
        this.offset = offset;
        this.length = length;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public void setFormat(ImageFormat format) {
        this.format = format;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public boolean isUse() {
        return isUse;
    }

    public void setUse(boolean use) {
        isUse = use;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Image image = (Image) o;

        // Two images with the same md5 are equal even if their files differ, and two images whose
        // md5 values are both null also count as equal.
        return !(md5 != null ? !md5.equals(image.md5) : image.md5 != null);
    }

    @Override
    public int hashCode() {
        return md5 != null ? md5.hashCode() : 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // md5 goes through writeUTF, so it must be non-null when the image is serialized. format
        // is stored as text, and GeneralUtilities.objectToEnum turns it back into an ImageFormat
        // on read.
        out.writeUTF(md5);
        out.writeObject(file);
        out.writeUTF(GeneralUtilities.nullSafeString(format));
        out.writeObject(offset);
        out.writeObject(length);
        out.writeBoolean(isUse);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        md5 = in.readUTF();
        file = (File) in.readObject();
        format = GeneralUtilities.objectToEnum(ImageFormat.class, in.readUTF());
        offset = (Integer) in.readObject();
        length = (Integer) in.readObject();
        // Streams older than LIBRARY_VERSION_13 end before the flag, so images from them are
        // treated as in use.
        if (Library.getReadLibraryVersion() >= Repository.LIBRARY_VERSION_13) {
            isUse = in.readBoolean();
        } else {
            isUse = true;
        }
    }

    /**
     * Rewrites the stored path only; nothing on disk is touched here. With file /a/old/x/c.jpg,
     * oldFolder /a/old and newFolder /b, the suffix is /x/c.jpg and the new file is /b/x/c.jpg. An
     * image with no file, or whose path does not start with oldFolder's path, is left as it is.
     */
    public void moveFiles(File oldFolder, File newFolder) {
        if (file != null) {
            String absFile = file.getAbsolutePath();
            String oldBaseFolder = oldFolder.getAbsolutePath();
            MainLogger.debug("Renaming file from %s to %s, abs file is %s", oldFolder, newFolder, absFile);
            if (absFile.startsWith(oldBaseFolder)) {
                String suffix = absFile.substring(oldBaseFolder.length());
                file = new File(newFolder, suffix);
                MainLogger.debug("Renamed file to %s (suffix is %s)", file, suffix);
            }
        }
    }

    @Override
    public String toString() {
        // The identity hash tells apart instances that equals treats as one because they share an
        // md5.
        return "Image{(" + System.identityHashCode(this) +
                ") md5='" + md5 + '\'' +
                ", file=" + file +
                ", format=" + format +
                ", offset=" + offset +
                ", length=" + length +
                ", isUse=" + isUse +
                '}';
    }


}
