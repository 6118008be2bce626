/*
 * Runs FloatingBubbleView under Robolectric, where the shadow window manager records the added
 * windows, so each test finds the bubble and panel by their root ids and drives them with
 * synthetic touches. The tests cover a tap opening the panel, the badge reset, hiding by a drop in
 * the lower-left corner, a double tap launching the app of the message, and no windows without
 * overlay permission. Every test builds a new bubble through showMessages, and tearDown closes it.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.model.NotificationMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import cache.BitmapCache;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleViewTest {
    /**
     * Package named in every test message; the double-tap test registers a launcher activity for
     * it.
     */
    private static final String KAKAO = "com.kakao.talk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
    /**
     * Set by showMessages in each test and closed in tearDown, so no window carries over between
     * tests.
     */
    private FloatingBubbleView bubbleView;

    @After
    public void tearDown() {
        bubbleView.close();
    }

    @Test
    public void aTapSwitchesBetweenBubbleAndPanelAndGoingBackResetsTheBadge() {
        View bubble = showMessages(true, "first", "second");
        View panel = window(R.id.card_view);
        TextView badge = bubble.findViewById(R.id.caption_text);

        long t = SystemClock.uptimeMillis();
        touch(bubble, MotionEvent.ACTION_DOWN, t, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, t + 50, 10, 10);
        // The clock is advanced 400 ms after the release so the tap is handled as a single one;
        // the double-tap test sends its second press only 100 ms after the first release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // delete_button on the panel returns to the bubble; the badge is hidden and counts again
        // from zero, so the next message shows 1.
        panel.findViewById(R.id.delete_button).performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        bubbleView.showMessage(new NotificationMessage("Kim", "third", "Friends", KAKAO, 3));
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aDropHidesTheBubbleOnlyInTheLowerLeftCorner() {
        View bubble = showMessages(true, "first");
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();

        // Dropped at the middle of the screen, the bubble stays shown and its window x is above
        // zero, so the window was moved.
        drag(bubble, metrics.widthPixels / 2, metrics.heightPixels / 2);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertTrue(((WindowManager.LayoutParams) bubble.getLayoutParams()).x > 0);

        // Dropped 5 px from the left and bottom edges, the bubble is hidden; a new message shows
        // it again with x back at 0.
        drag(bubble, 5, metrics.heightPixels - 5);
        assertEquals(View.GONE, bubble.getVisibility());
        bubbleView.showMessage(new NotificationMessage("Kim", "again", "Friends", KAKAO, 2));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(0, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
    }

    @Test
    public void aDoubleTapStartsTheAppOfTheLastMessage() {
        // Robolectric resolves no launcher activity unless one is registered, so one is added for
        // the package of the messages; the double tap must start it with FLAG_ACTIVITY_NEW_TASK
        // and hide the bubble.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = KAKAO;
        launcher.activityInfo.name = KAKAO + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(KAKAO), launcher);
        View bubble = showMessages(true, "first");

        long t = SystemClock.uptimeMillis();
        touch(bubble, MotionEvent.ACTION_DOWN, t, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, t + 50, 10, 10);
        // The second press comes 100 ms after the first release with no idling in between, so both
        // taps form one double tap.
        touch(bubble, MotionEvent.ACTION_DOWN, t + 150, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, t + 200, 10, 10);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KAKAO + ".Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, bubble.getVisibility());
    }

    @Test
    public void withoutOverlayPermissionNothingIsAddedToTheWindowManager() {
        showMessages(false, "first", "second");
        // With overlays refused the shadow window manager holds no views at all, not even the
        // panel.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }

    /** Shows the messages on a new bubble and returns the bubble's window once it is laid out. */
    private View showMessages(boolean overlayAllowed, String... texts) {
        // Sets what Settings.canDrawOverlays reports to the bubble.
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        bubbleView = new FloatingBubbleView(app);
        bubbleView.setImageCache(new BitmapCache());
        for (String text : texts)
            bubbleView.showMessage(new NotificationMessage("Kim", text, "Friends", KAKAO, 1));
        // Idling 100 ms lets the posted layout and window work finish before the bubble window is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Without permission there is no window to find, so null is returned instead of failing
        // inside window.
        return overlayAllowed ? window(R.id.container_layout) : null;
    }

    private View window(int id) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == id)
                return view;
        }
        // Fails the test when no added window root has the id.
        throw new AssertionError("no window " + id);
    }

    private void drag(View bubble, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        touch(bubble, MotionEvent.ACTION_DOWN, t, 10, 10);
        // One MOVE jumps straight to the target point and the UP is sent at the same point, 50 ms
        // apart.
        touch(bubble, MotionEvent.ACTION_MOVE, t + 50, toX, toY);
        touch(bubble, MotionEvent.ACTION_UP, t + 100, toX, toY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Each event has metaState 0 and is recycled after dispatch, since MotionEvent.obtain
        // takes it from a pool.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
