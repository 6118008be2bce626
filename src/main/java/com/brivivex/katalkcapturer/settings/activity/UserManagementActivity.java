/*
 * Loads the rooms whose type is 1 from a Realm opened in onCreate and lists their names. A tap
 * asks the view model's toggleRoomFlag to change that room; on success the room is dropped from
 * the list with a toast, and on failure only a toast is shown. The Realm is closed in onDestroy.
 */
package com.brivivex.katalkcapturer.settings.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.model.MessageRoom;

import java.util.ArrayList;
import java.util.List;

import app.chat.rooms.MessageViewModel;
import app.notification.RealmProvider;
import io.realm.kotlin.Realm;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;

/**
 * The blocked rooms (type 1), whose notifications the capture skips; tapping a room unblocks it.
 */
public class UserManagementActivity extends AppCompatActivity {
    /**
     * Stays null when openRealm returns null, and the list is then empty.
     */
    private Realm realm;
    /**
     * rooms and the names behind the adapter stay index-aligned: row i shows rooms[i].
     */
    private final List<MessageRoom> rooms = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageViewModel viewModel = new ViewModelProvider(this).get(MessageViewModel.class);
        realm = RealmProvider.openRealm();
        if (realm != null) {
            // addAll copies the found rooms into the list once, so the list does not follow later
            // database changes except through the removal in the tap handler.
            rooms.addAll(realm.query(JvmClassMappingKt.getKotlinClass(MessageRoom.class), "type == $0", new Object[]{1}).find());
        }
        List<String> names = new ArrayList<>();
        for (MessageRoom room : rooms) {
            names.add(room.getRoomName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MessageRoom room = rooms.get(position);
            viewModel.toggleRoomFlag(room, () -> {
                // The index is looked up again rather than reusing position, because rows may have
                // shifted between the tap and this callback; the same index is removed from both
                // lists to keep them aligned.
                int index = rooms.indexOf(room);
                rooms.remove(index);
                names.remove(index);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.room_unblocked, Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            }, error -> {
                Toast.makeText(this, R.string.room_unblock_failed, Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            });
        });
        setContentView(listView);
    }

    @Override
    protected void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }
}
