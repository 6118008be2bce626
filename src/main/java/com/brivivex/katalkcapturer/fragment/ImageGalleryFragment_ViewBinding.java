/*
 * Keeps the fragment it bound so that unbind can later null the two view fields. The stored
 * reference also guards unbind, so unbind works only once. Each lookup throws if gallery_view or
 * empty_textview is missing or is not of the expected type.
 */
package com.brivivex.katalkcapturer.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivivex.katalkcapturer.R;

/**
 * Fills the gallery list and empty-state text fields. unbind clears both, so the fragment lets go
 * of its destroyed views.
 */
public class ImageGalleryFragment_ViewBinding implements Unbinder {
  private ImageGalleryFragment target;

  public ImageGalleryFragment_ViewBinding(ImageGalleryFragment target, View source) {
    this.target = target;
    target.mGalleryView = Utils.findRequiredViewAsType(source, R.id.gallery_view, "field 'mGalleryView'", RecyclerView.class);
    target.mEmptyTextView = Utils.findRequiredViewAsType(source, R.id.empty_textview, "field 'mEmptyTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ImageGalleryFragment target = this.target;
    // A second unbind finds target already null and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGalleryView = null;
    target.mEmptyTextView = null;
  }
}
