package app.chat;

import static com.brivivex.katalkcapturer.Captures.await;
import static com.brivivex.katalkcapturer.Captures.layOut;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;
import com.brivivex.katalkcapturer.model.NotificationMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import io.realm.kotlin.UpdatePolicy;
import kotlin.jvm.JvmClassMappingKt;

/** Rooms of captured messages in the test's Realm, opened in the main screen, and what the screen shows. */
class RoomScreen {
    static final String KAKAO = "com.kakao.talk";
    final Realm realm = RealmProvider.openRealm();
    private ActivityController<FragmentMainActivity> controller;

    /** Opens the room from the main screen, as a tap on its row does. */
    FragmentMainActivity open(String room, String packageName) {
        KatalkMoleSettings.setEnable(RuntimeEnvironment.getApplication(), "Is fisrt running", false);
        controller = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        Bundle state = new Bundle();
        state.putString("roomName", room);
        state.putString("packageName", packageName);
        controller.get().showRoom(state);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        realm.close();
    }

    void store(String sender, String text, String room, long time) {
        NotificationMessage message = new NotificationMessage(sender, text, room, KAKAO, time);
        realm.writeBlocking(r -> r.copyToRealm(message, UpdatePolicy.ALL));
    }

    List<NotificationMessage> messages(String room) {
        return realm.query(JvmClassMappingKt.getKotlinClass(NotificationMessage.class), "roomName == $0",
                new Object[]{room}).find();
    }

    static long at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTimeInMillis();
    }

    /** The rows of the message list, in order, once it holds the given number of messages. */
    static List<View> rows(FragmentMainActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The text of the view in each row, null where it is hidden. */
    static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView view = row.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    static AlertDialog confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
