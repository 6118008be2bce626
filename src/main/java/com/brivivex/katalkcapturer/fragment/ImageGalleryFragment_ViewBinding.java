package com.brivivex.katalkcapturer.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.brivivex.katalkcapturer.R;

import o2.c_2;

/**
 * Fills the gallery list and empty-state text fields. unbind does nothing, so both fields keep
 * their views.
 */
public class ImageGalleryFragment_ViewBinding implements Unbinder {
  public ImageGalleryFragment_ViewBinding(ImageGalleryFragment target, View source) {
    target.mGalleryView = c_2.c(source, R.id.gallery_view, "field 'mGalleryView'", RecyclerView.class);
    target.mEmptyTextView = c_2.c(source, R.id.empty_textview, "field 'mEmptyTextView'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
