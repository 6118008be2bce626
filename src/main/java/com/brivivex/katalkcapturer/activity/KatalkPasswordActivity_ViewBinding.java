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
  private View view2131230963;

  private View view2131230953;

  private View view2131230954;

  private View view2131230955;

  private View view2131230956;

  private View view2131230957;

  private View view2131230958;

  private View view2131230959;

  private View view2131230960;

  private View view2131230961;

  private View view2131230962;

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
    view2131230963 = view;
    view.setOnClickListener(new RemovePasswordClickListener(this,target));
    // All ten keypad buttons are described as bound to enterPassword, which takes the digit from
    // the pressed button's text.
    view = Utils.findRequiredView(source, R.id.keypad_na, "method 'enterPassword'");
    view2131230953 = view;
    view.setOnClickListener(new KeypadClickListener1(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nb, "method 'enterPassword'");
    view2131230954 = view;
    view.setOnClickListener(new KeypadClickListener2(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nc, "method 'enterPassword'");
    view2131230955 = view;
    view.setOnClickListener(new KeypadClickListener3(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nd, "method 'enterPassword'");
    view2131230956 = view;
    view.setOnClickListener(new KeypadClickListener4(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_ne, "method 'enterPassword'");
    view2131230957 = view;
    view.setOnClickListener(new KeypadClickListener5(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nf, "method 'enterPassword'");
    view2131230958 = view;
    view.setOnClickListener(new KeypadClickListener6(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_ng, "method 'enterPassword'");
    view2131230959 = view;
    view.setOnClickListener(new KeypadClickListener7(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nh, "method 'enterPassword'");
    view2131230960 = view;
    view.setOnClickListener(new KeypadClickListener8(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_ni, "method 'enterPassword'");
    view2131230961 = view;
    view.setOnClickListener(new KeypadClickListener9(this,target));
    view = Utils.findRequiredView(source, R.id.keypad_nj, "method 'enterPassword'");
    view2131230962 = view;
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
    view2131230963.setOnClickListener(null);
    view2131230963 = null;
    view2131230953.setOnClickListener(null);
    view2131230953 = null;
    view2131230954.setOnClickListener(null);
    view2131230954 = null;
    view2131230955.setOnClickListener(null);
    view2131230955 = null;
    view2131230956.setOnClickListener(null);
    view2131230956 = null;
    view2131230957.setOnClickListener(null);
    view2131230957 = null;
    view2131230958.setOnClickListener(null);
    view2131230958 = null;
    view2131230959.setOnClickListener(null);
    view2131230959 = null;
    view2131230960.setOnClickListener(null);
    view2131230960 = null;
    view2131230961.setOnClickListener(null);
    view2131230961 = null;
    view2131230962.setOnClickListener(null);
    view2131230962 = null;
  }
}
