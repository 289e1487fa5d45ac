package com.solrivan.abp.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Image;
import com.solrivan.abp.trial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The {@link BaseAdapter} responsible for issuing the images that will be displays in the
 * cover gallery view.
 */
public class ImageAdapter extends BaseAdapter {

  private final int imageWidth;
  /**
   * The constructor replaces this 180 default.
   */
  private int imageHeight = 180;
  private final int background;
  private final Activity activity;
  private final Book book;
  private List<Image> displayableImages = new ArrayList<>();
  private Map<Image, Boolean> imageUseOverrideValues = null;

  /**
   * Creates the image adapter for the given activity
   *
   * @param activity the activity for which to build the adapter
   * @param book     the book whose covers are displayed
   */
  public ImageAdapter(Activity activity, Book book) {
    this.activity = activity;
    this.book = book;
    // Index 0 of the styled attributes supplies the item background. The array is recycled once it
    // has been read.
    TypedArray typedArray = this.activity.obtainStyledAttributes(R.styleable.CoverGallery);
    background = typedArray.getResourceId(R.styleable.CoverGallery_android_galleryItemBackground, 0);
    // 150 dip is converted for this display, and the width follows from the cover ratio.
    imageHeight = GeneralAndroidUtilities.dipToPixels(this.activity, 150);
    imageWidth = GeneralUtilities.getCoverWidth(imageHeight);
    typedArray.recycle();
  }

  /**
   * Builds the images that shall be displayed according to the given image types. The
   * displayed images will be repopulated in the underlying adapter, and the model will be
   * refreshed.
   *
   * @param inherentImages the set of inherent images (not user-controlled)
   * @param userImages     the set of user images
   */
  public void buildDisplayableImages(List<Image> inherentImages, List<Image> userImages) {
    displayableImages.clear();
    // Inherent images come first, so positions index the inherent images and then the user images.
    displayableImages.addAll(inherentImages);
    displayableImages.addAll(userImages);

    MainLogger.debug("Set %d covers in image adapter (%d inherent, %d user)", displayableImages.size(),
            inherentImages.size(), userImages.size());
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // An empty list still reports one item so the gallery shows a placeholder. getItem and getView
    // treat that position as having no image.
    return displayableImages.isEmpty() ? 1 : displayableImages.size();
  }

  @Override
  public Object getItem(int position) {
    Image ret;
    if (position < 0 || position >= displayableImages.size()) {
      ret = null;
    } else {
      ret = displayableImages.get(position);
    }

    return ret;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    MainLogger.verbose("Image Adapter setting image %d. Dimensions are %dx%d", position, imageWidth, imageHeight);
    // convertView is not reused; a fresh view is built on every call.
    ImageView imageView = new ImageView(this.activity);

    Image image;
    if (position < 0 || position >= displayableImages.size()) {
      image = null;
    } else {
      image = displayableImages.get(position);
    }

    List<Image> theImages = new ArrayList<>();
    boolean isImageEnabled = false;
    if (image != null) {
      theImages = Arrays.asList(image);
      isImageEnabled = image.isUse();
      // An override entry takes precedence over the image's own use flag.
      if (imageUseOverrideValues != null) {
        if (imageUseOverrideValues.containsKey(image)) {
          isImageEnabled = imageUseOverrideValues.get(image);
        }
      }
    }
    GeneralAndroidUtilities.setCoverImage(this.activity.getResources(), imageView, theImages,
            this.book.getKey(), GeneralUtilities.COVER_RATIO, imageWidth, imageHeight, position, isImageEnabled, false
    );

    imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageHeight));
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setBackgroundResource(background);
    return imageView;
  }

  /**
   * @return the displayableImages
   */
  public List<Image> getDisplayableImages() {
    // Returns the live list. Changes made through it need notifyDataSetChanged to show.
    return displayableImages;
  }

  /**
   * @return the imageUseOverrideValues
   */
  public Map<Image, Boolean> getImageUseOverrideValues() {
    return imageUseOverrideValues;
  }

  /**
   * @param imageUseOverrideValues the imageUseOverrideValues to set
   */
  public void setImageUseOverrideValues(Map<Image, Boolean> imageUseOverrideValues) {
    // May be null, which means no overrides apply.
    this.imageUseOverrideValues = imageUseOverrideValues;
  }
}
