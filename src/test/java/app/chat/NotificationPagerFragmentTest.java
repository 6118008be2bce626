package app.chat;

import static app.chat.RoomScreen.KAKAO;
import static app.chat.RoomScreen.at;
import static app.chat.RoomScreen.confirmLatestDialog;
import static com.brivivex.katalkcapturer.Captures.layOut;
import static app.chat.RoomScreen.rows;
import static com.brivivex.katalkcapturer.Captures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.model.NotificationMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationPagerFragmentTest {
    private RoomScreen screen;
    private String older;
    private String newer;

    @Before
    public void setUp() {
        screen = new RoomScreen();
        older = picture("older.png");
        newer = picture("newer.png");
        screen.store("Kim", ">>IMG>" + older, "Friends", at(2024, 3, 2, 9, 5, 0, 0));
        screen.store("Lee", ">>IMG>" + newer, "Friends", at(2024, 3, 2, 10, 0, 0, 0));
    }

    @After
    public void tearDown() {
        screen.close();
        FragmentMainActivity.currentIndex = 0;
    }

    @Test
    public void anImageTappedInARoomOpensThePagerOnThatImageWithItsTimeAndSender() {
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        View image = rows(activity, 2).get(0).findViewById(R.id.badgeView);
        assertEquals(View.VISIBLE, image.getVisibility());

        image.performClick();

        // The host passes index -1, so the pager finds the start page by the path among the room's images, newest first.
        await(() -> activity.findViewById(R.id.viewPager) != null
                && "Kim".equals(((TextView) activity.findViewById(R.id.titleText)).getText().toString()));
        assertEquals("2024.3.2 09:05", ((TextView) activity.findViewById(R.id.subtitleText)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        layOut(pager);
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 1);
        assertEquals(older, page.getView().findViewById(R.id.image).getTransitionName());
    }

    @Test
    public void deletingTheShownImageRemovesItsMessageAndFileAndTellsTheActivity() {
        FragmentMainActivity activity = screen.open("Friends", KAKAO);
        rows(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.action_gallery);
        await(() -> activity.findViewById(R.id.viewPager) != null
                && "Lee".equals(((TextView) activity.findViewById(R.id.titleText)).getText().toString()));

        activity.findViewById(R.id.closeButton).performClick();
        confirmLatestDialog();

        await(() -> screen.messages("Friends").size() == 1);
        assertEquals(0, FragmentMainActivity.currentIndex);
        assertNull(activity.findViewById(R.id.viewPager));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        assertEquals("Kim", screen.messages("Friends").get(0).getSenderName());
    }

    @Test
    public void theImagesMenuOfARoomWithoutPicturesLeavesTheRoomScreenInFrontWithItsMenu() {
        screen.store("Park", "no pictures", "Plain", at(2024, 3, 2, 11, 0, 0, 0));
        FragmentMainActivity activity = screen.open("Plain", KAKAO);
        rows(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.action_gallery);

        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessageFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isResumed());
        assertNull(activity.findViewById(R.id.viewPager));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_gallery).isVisible());
    }

    private static String picture(String name) {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getAbsolutePath();
        NotificationMessage.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), path);
        return path;
    }
}
