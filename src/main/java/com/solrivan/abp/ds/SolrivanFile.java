/*
 * Pairs a file on disk with its AudioFormat, which is how a chapter knows which file it plays
 * from. Serialization stores the File object and the format as a string, and readObject restores
 * them in the same order, turning the string back into an AudioFormat.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.utils.GeneralUtilities;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SolrivanFile implements Serializable {
    static final long serialVersionUID = 12345678900001l;

    private File file;
    private AudioFormat audioFormat;

    public SolrivanFile(File file, AudioFormat audioFormat) {
        this.file = file;
        this.audioFormat = audioFormat;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(file);
        out.writeUTF(GeneralUtilities.nullSafeString(audioFormat));
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        file = (File) in.readObject();
        // objectToEnum maps the stored string back to an AudioFormat constant.
        audioFormat = GeneralUtilities.objectToEnum(AudioFormat.class, in.readUTF());
    }
}
