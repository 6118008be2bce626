package com.brivivex.katalkcapturer.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivivex.katalkcapturer.R;

/**
 * Binds layout views into the activity's fields and wires the remove button and ten keypad buttons
 * to click listeners. unbind undoes both.
 */
public class KatalkPasswordActivity_ViewBinding implements Unbinder {
  private KatalkPasswordActivity target;

  /**
   * Each view field keeps one bound button so unbind can detach its listener later.
   */
  private View removeButton;

  private View keypad1;

  private View keypad2;

  private View keypad3;

  private View keypad4;

  private View keypad5;

  private View keypad6;

  private View keypad7;

  private View keypad8;

  private View keypad9;

  private View keypad0;

  @UiThread
  public KatalkPasswordActivity_ViewBinding(final KatalkPasswordActivity target, View source) {
    this.target = target;

    View view;
    // A view missing from the layout fails the binding here, and the quoted description names the
    // field.
    target.mPasswordText = Utils.findRequiredViewAsType(source, R.id.field_password, "field 'mPasswordText'", EditText.class);
    target.mExplainView = Utils.findRequiredViewAsType(source, R.id.password_explain_text, "field 'mExplainView'", TextView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_password, "field 'mTitleView'", TextView.class);
    target.mHintView = Utils.findRequiredViewAsType(source, R.id.password_hint_text, "field 'mHintView'", TextView.class);
    target.mFingerprintView = Utils.findRequiredViewAsType(source, R.id.img_password_number_fingerprint, "field 'mFingerprintView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_remove_pass, "method 'removePassword'");
    removeButton = view;
    view.setOnClickListener(new RemovePasswordClickListener(this,target));
    // All ten keypad buttons are described as bound to enterPassword, which takes the digit from
    // the pressed button's text.
    view = Utils.findRequiredView(source, R.id.keypad_na, "method 'enterPassword'");
    keypad1 = view;
    view.setOnClickListener(new KeypadClickListener1(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nb, "method 'enterPassword'");
    keypad2 = view;
    view.setOnClickListener(new KeypadClickListener2(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nc, "method 'enterPassword'");
    keypad3 = view;
    view.setOnClickListener(new KeypadClickListener3(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nd, "method 'enterPassword'");
    keypad4 = view;
    view.setOnClickListener(new KeypadClickListener4(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_ne, "method 'enterPassword'");
    keypad5 = view;
    view.setOnClickListener(new KeypadClickListener5(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nf, "method 'enterPassword'");
    keypad6 = view;
    view.setOnClickListener(new KeypadClickListener6(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_ng, "method 'enterPassword'");
    keypad7 = view;
    view.setOnClickListener(new KeypadClickListener7(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nh, "method 'enterPassword'");
    keypad8 = view;
    view.setOnClickListener(new KeypadClickListener8(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_ni, "method 'enterPassword'");
    keypad9 = view;
    view.setOnClickListener(new KeypadClickListener9(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nj, "method 'enterPassword'");
    keypad0 = view;
    view.setOnClickListener(new KeypadClickListener10(this,target));
  }

  @Override
  @CallSuper
  public void unbind() {
    KatalkPasswordActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The views are released so the activity no longer holds them once bindings are cleared.
    target.mPasswordText = null;
    target.mExplainView = null;
    target.mTitleView = null;
    target.mHintView = null;
    target.mFingerprintView = null;

    // Listeners are removed before the references are dropped, so a late click cannot reach the
    // activity.
    removeButton.setOnClickListener(null);
    removeButton = null;
    keypad1.setOnClickListener(null);
    keypad1 = null;
    keypad2.setOnClickListener(null);
    keypad2 = null;
    keypad3.setOnClickListener(null);
    keypad3 = null;
    keypad4.setOnClickListener(null);
    keypad4 = null;
    keypad5.setOnClickListener(null);
    keypad5 = null;
    keypad6.setOnClickListener(null);
    keypad6 = null;
    keypad7.setOnClickListener(null);
    keypad7 = null;
    keypad8.setOnClickListener(null);
    keypad8 = null;
    keypad9.setOnClickListener(null);
    keypad9 = null;
    keypad0.setOnClickListener(null);
    keypad0 = null;
  }
}
