/*
 * Shows every room from the view model as a multiple-choice list; the button deletes each checked
 * room through the view model. The screen finishes once every deletion has answered. rooms mirrors
 * the adapter row for row, and pending counts the deletions still waiting for an answer.
 */
package com.brivivex.katalkcapturer.activity;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.model.MessageRoom;

import java.util.ArrayList;
import java.util.List;

import app.chat.rooms.MessageViewModel;
import kotlin.Unit;

/**
 * Lists the rooms to check; the button deletes the checked rooms with their messages.
 */
public class DeleteRoomActivity extends AppCompatActivity {
    /**
     * Kept in the same order as the adapter rows, so list position i is rooms.get(i).
     */
    private final List<MessageRoom> rooms = new ArrayList<>();
    private int pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_room);
        ListView list = findViewById(R.id.roomList);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        MessageViewModel viewModel = new ViewModelProvider(this).get(MessageViewModel.class);
        viewModel.observeRooms(false, loaded -> {
            // The callback can deliver a fresh list again later; clearing both copies first
            // replaces the rows instead of appending to them.
            rooms.clear();
            rooms.addAll(loaded);
            adapter.clear();
            for (MessageRoom room : loaded) {
                adapter.add(room.getRoomName());
            }
            return Unit.INSTANCE;
        }, error -> Unit.INSTANCE);

        findViewById(R.id.deleteRoomsButton).setOnClickListener(v -> {
            // Positions index the adapter rows; a position with no entry reads as unchecked.
            SparseBooleanArray checked = list.getCheckedItemPositions();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < rooms.size(); i++) {
                if (checked.get(i)) {
                    names.add(rooms.get(i).getRoomName());
                }
            }
            // For example, with three rooms checked pending starts at 3, and the third answer to
            // arrive finishes the screen.
            pending = names.size();
            // With nothing checked the screen closes at once without setting a result.
            if (pending == 0) {
                finish();
            }
            for (String name : names) {
                // A failure counts the same as a success, so one failed delete cannot leave the
                // screen waiting forever.
                viewModel.deleteRoom(name, this::onRoomDeleted, error -> onRoomDeleted());
            }
        });
    }

    private Unit onRoomDeleted() {
        // Reached once the last answer arrives, and RESULT_OK is set even if some deletions
        // failed.
        if (--pending == 0) {
            setResult(RESULT_OK);
            finish();
        }
        return Unit.INSTANCE;
    }
}
