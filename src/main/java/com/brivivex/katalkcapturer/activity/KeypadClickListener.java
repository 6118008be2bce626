/*
 * Click listeners for the password keypad. Each numbered subclass behaves exactly like
 * KeypadClickListener and hands the clicked key's view to enterPassword, while
 * RemovePasswordClickListener calls removePassword. DebouncingOnClickListener calls doClick only
 * for clicks that are not too close to an earlier one, so rapid taps cannot enter the same key
 * twice.
 */
package com.brivivex.katalkcapturer.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The click listeners KatalkPasswordActivity_ViewBinding puts on the lock screen: a keypad key
 * types its digit, the remove button deletes the last one.
 */
class KeypadClickListener extends DebouncingOnClickListener {
    /**
     * The lock screen that receives every key press.
     */
    private final KatalkPasswordActivity target;

    KeypadClickListener(KatalkPasswordActivity target) {
        this.target = target;
    }

    /**
     * Called by DebouncingOnClickListener's onClick after it has filtered out rapid repeat clicks.
     */
    @Override
    public void doClick(View v) {
        // The clicked view is passed on unchanged, so enterPassword decides which key it is.
        target.enterPassword(v);
    }
}

/**
 * Bound to the remove key; each accepted click removes through removePassword instead of entering
 * anything.
 */
class RemovePasswordClickListener extends DebouncingOnClickListener {
    private final KatalkPasswordActivity target;

    RemovePasswordClickListener(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        this.target = target;
    }

    @Override
    public void doClick(View v) {
        target.removePassword();
    }
}

/**
 * One subclass per key, KeypadClickListener1 to KeypadClickListener10, each handing its clicks to
 * the same target as the base class.
 */
class KeypadClickListener1 extends KeypadClickListener {
    KeypadClickListener1(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener2 extends KeypadClickListener {
    KeypadClickListener2(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener3 extends KeypadClickListener {
    KeypadClickListener3(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener4 extends KeypadClickListener {
    KeypadClickListener4(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener5 extends KeypadClickListener {
    KeypadClickListener5(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener6 extends KeypadClickListener {
    KeypadClickListener6(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener7 extends KeypadClickListener {
    KeypadClickListener7(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener8 extends KeypadClickListener {
    KeypadClickListener8(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener9 extends KeypadClickListener {
    KeypadClickListener9(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}

class KeypadClickListener10 extends KeypadClickListener {
    KeypadClickListener10(KatalkPasswordActivity_ViewBinding binding, KatalkPasswordActivity target) {
        super(target);
    }
}
