/*
 * Shows incoming messages in two overlay windows: a draggable bubble with an unread badge and a
 * resizable panel listing the messages, plus a hidden close target in the lower-left corner that
 * can appear while the bubble is pressed. The constructor builds all of it through initialize().
 * Each showMessage() call adds the message to the adapter, raises the badge and calls expand() to
 * show the bubble. Single taps swap bubble and panel through toggle(), a double tap launches the
 * app of the latest message, and releasing a drag in the lower-left zone hides the bubble. close()
 * removes every window, and the next showMessage() rebuilds them.
 */
package app.adapter;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.CardRecyclerBinding;
import app.binding.ThumbnailBinding;
import cache.BitmapCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.settings.activity.SettingsActivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

public class FloatingBubbleView extends FrameLayout {

    /**
     * Field initializers, including both gesture listeners, have already run when initialize() is
     * called, so the detectors it builds get non-null listeners.
     */
    public FloatingBubbleView(Context context) {
        super(context);
        initialize();
    }

    private final GestureDetector.SimpleOnGestureListener mainGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap first hides everything through collapse(), then launches the app whose
            // package came with the latest message. getLaunchIntentForPackage returns null for a
            // package with no launchable activity, and then nothing starts. Before any message
            // packageName is null, and the tap is only consumed.
            if (packageName != null) {
                collapse();
                Context context = getContext();
                if (context == null)
                    return true;
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    try {
                        context.startActivity(launchIntent);
                    } catch (IllegalArgumentException e2) {
                        FirebaseCrashlytics.getInstance().recordException(e2);
                    }
                }
            }
            return true;
        }

        // Called only after the double-tap timeout passes without a second tap, so a double tap
        // does not also toggle.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggle();
            return true;
        }
    };

    /**
     * Taps on the panel list run toggle() first, so with the panel open the bubble returns and the
     * count resets; then the main activity opens.
     */
    private final GestureDetector.SimpleOnGestureListener tapGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggle();
            openMainActivity();
            return true;
        }
    };

    private GestureDetectorCompat mainGestureDetector;
    private GestureDetectorCompat tapGestureDetector;
    private ThumbnailBinding bubbleBinding;
    private CardRecyclerBinding panelBinding;
    private WindowManager windowManager;
    private MessageAdapter messageAdapter;
    private ImageView hintView;
    private BitmapCache imageCache;
    /**
     * Package of the newest message given to showMessage(); it decides which app a double tap
     * launches.
     */
    private String packageName;
    /**
     * Set by expand() and cleared by collapse() or a corner drop; toggle() swaps bubble and panel
     * without touching it, so it stays true while the panel is open.
     */
    private boolean expanded = false;
    /**
     * dropZoneSize is a third of the shorter screen side and bounds the lower-left drop zone used on
     * release.
     */
    private int dropZoneSize = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Messages counted since toggle() last closed the panel; shown on the bubble badge.
     */
    private int unreadCount = 0;
    /**
     * Shorter screen side in pixels, read once; the bubble, panel and drop zone sizes all derive
     * from it, and it stays 0 if no WindowManager was obtained.
     */
    private float screenMinSize = 0;
    private WindowManager.LayoutParams bubbleParams;
    private WindowManager.LayoutParams panelParams;

    /**
     * With a 1080 px shorter side the panel is 594 px wide and 702 px high. Unlike the bubble it
     * carries FLAG_LAYOUT_NO_LIMITS, so its window may reach past the screen edges.
     * TYPE_APPLICATION_OVERLAY is the overlay type required from Android O on; older releases use
     * TYPE_SYSTEM_ERROR.
     */
    private WindowManager.LayoutParams createPanelParams() {
        WindowManager.LayoutParams newLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        newLayoutParams.width  = (int) (screenMinSize * 0.55);
        newLayoutParams.height = (int) (screenMinSize * 0.65);
        return newLayoutParams;
    }

    /**
     * Builds a new params object on each call, so any dragged position is dropped: x returns to 0
     * and y to 24 dp below the top. The new object reaches the window manager only when a later
     * update passes it.
     */
    private void initBubbleParams() {
        bubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // With a shorter side of 1080 the bubble is 144 px square and dropZoneSize is 360 px.
        bubbleParams.width = bubbleParams.height = (int) (screenMinSize / 7.5);
        this.dropZoneSize = (int) (screenMinSize / 3);
        bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        bubbleParams.y = (int) SecretMessageViewer.dpToPx(getContext(), 24f);
    }

    /**
     * Display metrics are read before initBubbleParams() sizes the bubble and attachBubble() adds
     * it, and the bubble starts hidden so that only expand() shows it. The WindowManager and
     * metrics are fetched only while bubbleParams is null, that is on the first call; later calls
     * from expand() after close() reuse them. Each call inflates a new bubble binding and gives it
     * its own touch listener.
     */
    private void initialize() {
        final Context context = getContext();
        if (context == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(context);
        this.bubbleBinding = ThumbnailBinding.inflate(inflater);

        if (mainGestureDetector == null)
            mainGestureDetector = new GestureDetectorCompat(context, mainGestureListener);

        if (bubbleParams == null) {
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                screenMinSize = Math.min(metrics.heightPixels, metrics.widthPixels);
                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
            }
        }

        initBubbleParams();
        this.bubbleBinding.containerLayout.setVisibility(View.GONE);
        attachBubble();
        initPanel(inflater);

        // Drag handling for the bubble. An event the gesture detector reports as handled, such as
        // the second press of a double tap, returns false and moves nothing.
        this.bubbleBinding.containerLayout.setOnTouchListener(new OnTouchListener() {
            // Start values of the current drag; move events measure from the values last recorded
            // on a press.
            private int initialOffsetX = 20;
            private int initialOffsetY = 0;
            private float touchStartX = 0;
            private float touchStartY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (getTouchDetector().onTouchEvent(event))
                    return false;

                Context context = v.getContext();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The drop target is created on the first press and then stays attached,
                        // hidden between drags.
                        if (getHintView() == null)
                            addHintView();
                        if (windowManager != null && getHintView() != null) {
                            // Start positions are recorded only when the drop target is attached to its
                            // window and still hidden, so once per drag.
                            if (ViewCompat.isAttachedToWindow(getHintView()) && getHintView().getVisibility() != View.VISIBLE) {
                                initialOffsetX = bubbleParams.x;
                                initialOffsetY = bubbleParams.y;
                                touchStartX = event.getRawX();
                                touchStartY = event.getRawY();
                                // With "remove_view" off (it defaults to on) the drop target stays
                                // hidden.
                                if (!KatalkMoleSettings.getEnable(context, "remove_view", true))
                                    return true;

                                // Shows the drop target and pushes its params so the window is
                                // updated; a failure is recorded and the drag continues.
                                getHintView().setVisibility(VISIBLE);
                                try {
                                    windowManager.updateViewLayout(getHintView(), getHintView().getLayoutParams());
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // With the setting off the drop target was not shown on the press, so the
                        // release does nothing and the corner zone is ignored.
                        if (!KatalkMoleSettings.getEnable(context, "remove_view", true))
                            return true;

                        // Past the setting check, the drop target hides on every release, whether
                        // or not the bubble ended over it.
                        if (windowManager != null && getHintView() != null)
                            getHintView().setVisibility(View.GONE);

                        // 화면 좌측 하단 영역에 놓았을 때만 버블을 숨김
                        if (event.getRawY() < screenHeight - dropZoneSize || event.getRawX() >= dropZoneSize) {
                            return true;
                        }

                        // Reached only for a corner drop: with dropZoneSize 360 on a 2340 px high
                        // screen, the release needs rawY of at least 1980 and rawX below 360.
                        offsetX = offsetX * -1;
                        offsetY = offsetY * -1;
                        // Only the bubble view is hidden; its window stays attached, and because
                        // expanded is cleared next, expand() can show it again.
                        v.setVisibility(View.GONE);

                        expanded = false;

                        // The binding is null only after close(); the view that is still attached
                        // is then taken out of its window.
                        if (bubbleBinding == null) {
                            removeViewSafely(v);
                        }

                        initBubbleParams();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: with params at (300, 500) on the press and the finger moving
                        // from raw (350, 540) to (410, 700), the bubble goes to (360, 660).
                        offsetX = initialOffsetX + (int) (event.getRawX() - touchStartX);
                        offsetY = initialOffsetY + (int) (event.getRawY() - touchStartY);
                        bubbleParams.x = offsetX;
                        bubbleParams.y = offsetY;
                        // Stored params change on every move even when v is not attached to a
                        // window and nothing is pushed.
                        if (windowManager != null && ViewCompat.isAttachedToWindow(v)) {
                            try {
                                windowManager.updateViewLayout(v, bubbleParams);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * At most one drop target is created, and only with overlay permission; otherwise hintView
     * stays null and the press handler skips the drop-target steps. Its side is five paddings,
     * which leaves three paddings for the icon, and it sits 30 px in from the bottom-left corner,
     * the same corner as the drop zone.
     */
    private void addHintView() {
        Context context = getContext();
        if (hintView == null && canDrawOverlay() && context != null) {
            hintView = new ImageView(context);
            hintView.setImageResource(R.drawable.ic_close_black);
            hintView.setBackgroundResource(R.drawable.round_effect_circle);
            int padding = (int) SecretMessageViewer.dpToPx(getContext(), 8f);
            int size = padding * 5;
            hintView.setPadding(padding, padding, padding, padding);
            hintView.setVisibility(View.GONE);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    size,
                    size,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layoutParams.y = 30;
            layoutParams.x = 30;
            try {
                if (!ViewCompat.isAttachedToWindow(hintView))
                    windowManager.addView(hintView, layoutParams);
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * View setup runs once per binding, but the window add below runs on every call and is guarded
     * by whether the root is attached to a window.
     */
    private void initPanel(LayoutInflater inflater) {
        if (panelBinding == null) {
            panelBinding = CardRecyclerBinding.inflate(inflater);
            // Hides the bubble, panel and drop target without removing their windows.
            panelBinding.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapse();
                }
            });
            // Swaps the panel back to the bubble and resets the count.
            panelBinding.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle();
                }
            });
            // Empties the message list but keeps the panel open.
            panelBinding.backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageAdapter != null)
                        messageAdapter.clearMessages();
                }
            });
            // Dragging this button resizes the panel; every touch is consumed, so the button gets
            // no click.
            panelBinding.moreButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    resizePanel(event);
                    return true;
                }
            });

            // Turns the floating-button setting off, opens settings in a fresh task, then hides
            // and removes every overlay window through close().
            panelBinding.editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    if (context == null)
                        return;

                    KatalkMoleSettings.setEnable(context, "FLOATING_BUTTON", false);
                    Toast.makeText(context, R.string.share_desc, Toast.LENGTH_LONG).show();
                    Intent settingsIntent = new Intent(context, SettingsActivity.class);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(settingsIntent);
                    collapse();
                    close();
                }
            });

            // Without a context the method stops here, leaving the list with no layout manager or
            // adapter and the panel without params and not attached to a window.
            Context context = getContext();
            if (context == null)
                return;

            if (tapGestureDetector == null)
                tapGestureDetector = new GestureDetectorCompat(context, tapGestureListener);

            // Touches over the list reach the tap detector first; the list intercepts only the
            // events that detector reports as handled.
            panelBinding.recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return getPanelTouchDetector().onTouchEvent(e);
                }
            });

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            panelBinding.recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter outlives re-inflation of the panel and is dropped only by close().
            // During construction imageCache is still null, so the real cache reaches the adapter
            // later through setImageCache().
            if (messageAdapter == null) {
                messageAdapter = new MessageAdapter();
                messageAdapter.setImageCache(imageCache);
            }
            panelBinding.recyclerView.setAdapter(messageAdapter);
            panelBinding.editButton.bringToFront();
        }

        if (panelParams == null)
            panelParams = createPanelParams();

        panelBinding.cardView.setVisibility(View.GONE);
        panelParams.gravity = Gravity.TOP | Gravity.LEFT;
        try {
            if (panelBinding != null && !ViewCompat.isAttachedToWindow(panelBinding.getRoot())) {
                if (canDrawOverlay())
                    windowManager.addView(panelBinding.getRoot(), panelParams);
            }
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Before Android M the overlay permission is granted at install, so only M and later need the
     * runtime check.
     */
    public boolean canDrawOverlay() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (getContext() != null && Settings.canDrawOverlays(getContext()));
    }

    /**
     * Stores a bitmap only when the cache returns nothing for that sender, so an existing picture
     * is not replaced; a null sender or bitmap is ignored.
     */
    public void cacheBitmap(String sender, Bitmap bitmap) {
        if (sender == null || bitmap == null)
            return;
        if (imageCache.get(sender) == null)
            imageCache.put(sender, bitmap);
    }

    /**
     * The count rises and expand() runs even for a null message. The badge shows 1 to 99 as digits
     * and "N" from 100 on, and it changes only while the bubble is visible; with the panel open
     * the bubble stays hidden and the badge is left as it was.
     */
    public void showMessage(final NotificationMessage msg) {

        unreadCount++;
        expand();

        if (bubbleBinding != null && bubbleBinding.containerLayout.getVisibility() == View.VISIBLE) {
            bubbleBinding.captionText.setVisibility(View.VISIBLE);
            bubbleBinding.captionText.setText(unreadCount < 100 ? String.valueOf(unreadCount) : "N");
            bubbleBinding.captionText.bringToFront();
        }

        if (msg != null && messageAdapter != null) {
            final String senderName = msg.getSenderName();
            packageName = msg.getPackageName();

            if (bubbleBinding != null && bubbleBinding.containerLayout.getVisibility() == View.VISIBLE) {
                Bitmap image = getCachedBitmap(senderName);
                // A cached sender picture fills the bubble and is clipped to its outline; one
                // hard-coded package gets no background and all others a filled circle. Without a
                // picture, a centered person placeholder is shown.
                if (image != null) {
                    bubbleBinding.imageView.setPadding(0, 0, 0, 0);
                    bubbleBinding.imageView.setImageBitmap(image);
                    bubbleBinding.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    bubbleBinding.imageView.setClipToOutline(true);

                    if ("com.kakao.talk".equals(packageName)) {
                        bubbleBinding.imageView.setBackground(null);
                    } else {
                        bubbleBinding.imageView.setBackgroundResource(R.drawable.circle_fill);
                    }
                } else {
                    bubbleBinding.imageView.setImageResource(R.drawable.io_ic_person);
                    bubbleBinding.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    bubbleBinding.imageView.setBackgroundResource(R.drawable.round_effect_rect);
                }
            }

            // The list scrolls to the new last row; adapter errors are recorded rather than thrown
            // to the caller.
            try {
                messageAdapter.addMessage(msg);
                final int pos = messageAdapter.getItemCount() - 1;
                if (panelBinding != null) {
                    panelBinding.recyclerView.smoothScrollToPosition(pos);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Swaps between bubble and panel; nothing changes while the keyguard restricts input or before
     * a WindowManager exists. Opening the panel scrolls to the newest message and places the panel
     * at the bubble's position, held inside the screen.
     */
    public void toggle() {
        Context context = getContext();
        if (context == null)
            return;

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (windowManager == null || keyguardManager.inKeyguardRestrictedInputMode())
            return;

        if (bubbleBinding != null && panelBinding != null) {
            if (bubbleBinding.containerLayout.getVisibility() == View.VISIBLE) {
                bubbleBinding.containerLayout.setVisibility(View.GONE);
                // If the panel root is not attached to a window, the bubble is left hidden and no
                // panel is shown.
                if (!ViewCompat.isAttachedToWindow(panelBinding.getRoot()))
                    return;
                RecyclerView.LayoutManager layoutManager = panelBinding.recyclerView.getLayoutManager();
                if (layoutManager != null)
                    layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
                panelBinding.cardView.setVisibility(View.VISIBLE);
                // Example with a 1080 px wide screen and a 594 px panel: a bubble at x 700 gives
                // 700 + 594 >= 1080, so x becomes 486; a bubble at x 10 keeps 10 and is then
                // raised to 24.
                panelParams.x = bubbleParams.x + panelParams.width >= screenWidth ? screenWidth - panelParams.width : bubbleParams.x;
                panelParams.x = Math.max(panelParams.x, 24); // panel 이 좌측 경계를 넘어가지 않음
                // A bubble within 100 px of the top puts the panel at y 100; otherwise the panel
                // starts at the bubble's y and moves up when its bottom would reach the screen
                // height.
                if (bubbleParams.y < 100) {
                    panelParams.y = 100;
                } else {
                    panelParams.y = bubbleParams.y + panelParams.height >= screenHeight ? screenHeight - panelParams.height : bubbleParams.y;
                }
                try {
                    windowManager.updateViewLayout(panelBinding.getRoot(), panelParams);
                } catch (WindowManager.BadTokenException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // Closing the panel brings the bubble back without a badge, and counting starts
                // over.
                bubbleBinding.containerLayout.setVisibility(View.VISIBLE);
                bubbleBinding.captionText.setVisibility(View.GONE);
                panelBinding.cardView.setVisibility(View.GONE);
                unreadCount = 0;
            }
        }
    }

    /**
     * Forwards the cache to an existing adapter; an adapter created later receives it in
     * initPanel().
     */
    public void setImageCache(BitmapCache cache) {
        this.imageCache = cache;
        if (messageAdapter != null)
            messageAdapter.setImageCache(cache);
    }

    /**
     * Removes every overlay window and drops both bindings and the adapter with its messages. The
     * WindowManager, params and gesture detectors are kept, so a later showMessage() rebuilds the
     * views through expand().
     */
    public void close() {
        collapse();
        if (bubbleBinding != null) {
            removeViewSafely(bubbleBinding.getRoot());
            bubbleBinding = null;
        }
        if (panelBinding != null) {
            removeViewSafely(panelBinding.getRoot());
            panelBinding = null;
        }
        removeHintView();

        if (messageAdapter != null) {
            messageAdapter.clearMessages();
            messageAdapter = null;
        }
    }

    public void removeHintView() {
        if (hintView != null) {
            removeViewSafely(hintView);
            hintView = null;
        }
    }

    public void removeViewSafely(final View view) {
        if (view != null && view.isAttachedToWindow()) {
            try {
                windowManager.removeView(view);
            } catch (IllegalArgumentException e) {
               FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Does nothing unless expanded is set; it hides the bubble, panel and drop target but leaves
     * their windows attached for expand() to reuse.
     */
    private void collapse() {
        if (expanded && windowManager != null) {
            expanded = false;

            if (bubbleBinding != null)
                bubbleBinding.containerLayout.setVisibility(View.GONE);
            if (panelBinding != null)
                panelBinding.cardView.setVisibility(View.GONE);
            if (hintView != null)
                hintView.setVisibility(View.GONE);
        }
    }

    /**
     * First rebuilds whatever close() removed, then shows the bubble at most once per expanded
     * period. With the panel open, the bubble stays hidden even though the flag is set. A failed
     * layout update clears the flag so that the next call tries again.
     */
    private void expand() {
        if (bubbleBinding == null)
            initialize();

        if (panelBinding == null) {
            Context context = getContext();
            if (context != null)
                initPanel(LayoutInflater.from(context));
        }

        if (expanded)
            return;

        expanded = true;

        if (bubbleBinding != null && panelBinding.cardView.getVisibility() != View.VISIBLE) {
            bubbleBinding.containerLayout.setVisibility(View.VISIBLE);
            if (windowManager != null && ViewCompat.isAttachedToWindow(bubbleBinding.getRoot())) {
                try {
                    windowManager.updateViewLayout(bubbleBinding.containerLayout, bubbleParams);
                } catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    expanded = false;
                }
            }
        }
    }

    public Bitmap getCachedBitmap(String key) {
        return imageCache != null ? imageCache.get(key) : null;
    }

    /**
     * A view added through WindowManager gets a parent, so the null-parent check adds the bubble
     * only once; without overlay permission nothing is added, and add failures are recorded.
     */
    private void attachBubble() {
        try {
            if (bubbleBinding.containerLayout.getParent() == null && canDrawOverlay())
                windowManager.addView(bubbleBinding.containerLayout, bubbleParams);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * CLEAR_TASK, which only acts together with NEW_TASK, starts the main activity in a fresh task
     * and clears what that task held before.
     */
    private void openMainActivity() {
        Context context = getContext();
        if (context == null)
            return;
        Intent intent = new Intent(context, FragmentMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Only move events resize, and only while the panel is attached. The size runs from the
     * bubble's top-left corner to the finger and is taken only when it exceeds 400 by 300 px. With
     * the bubble at (100, 200), a finger at (650, 700) gives 550 x 500 and is applied; a finger at
     * (450, 700) gives 350 wide and leaves the size as it was.
     */
    private void resizePanel(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            return;
        }

        if (windowManager == null || panelBinding == null || !ViewCompat.isAttachedToWindow(panelBinding.getRoot())) {
            return;
        }

        // 변경시킬 사이즈 계산
        int width = (int) (event.getRawX() - bubbleParams.x);
        int height = (int) (event.getRawY() - bubbleParams.y);

        width = Math.max(width, 24);

        if (width > 400 && height > 300) {
            panelParams.height = height;
            panelParams.width = width;
        }

        try {
            windowManager.updateViewLayout(panelBinding.cardView, panelParams);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private GestureDetectorCompat getTouchDetector() {
        return mainGestureDetector;
    }
    private GestureDetectorCompat getPanelTouchDetector() {
        return tapGestureDetector;
    }
    private ImageView getHintView() {
        return hintView;
    }
}
