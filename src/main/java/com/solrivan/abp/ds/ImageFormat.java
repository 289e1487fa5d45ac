/*
 * Lists the image encodings an Image can record as its format.
 */
package com.solrivan.abp.ds;

public enum ImageFormat {
    GIF, JPEG, PNG
}
