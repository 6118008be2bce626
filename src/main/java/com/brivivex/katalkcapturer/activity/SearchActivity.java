/*
 * Searches the stored notification messages by keyword and hands the one the user taps back to the
 * calling screen as an activity result. A search runs from the button, the Enter key, or each
 * onStart. It hides the keyboard, empties the current rows and asks NotificationRepository for
 * matches. The callback then fills SearchResultAdapter, whose rows show room, time, text, sender
 * and an avatar. Tapping a row returns its sender, package, room and group flag, then finishes.
 * When the ENABLE_LOCK setting is on at creation, an AppLockManager is started and then paused,
 * resumed and released along with the activity's lifecycle.
 */
package com.brivivex.katalkcapturer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.SecretMessageViewer;
import com.brivivex.katalkcapturer.model.NotificationMessage;
import com.brivivex.katalkcapturer.ui.LinearLayoutManagerWrapper;

import app.binding.ActivitySearchBinding;
import app.binding.ConstraintItemBinding;
import app.chat.rooms.NotificationRepository;
import app.notification.AppLockManager;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import java.util.ArrayList;
import java.util.List;

import io.realm.kotlin.query.RealmResults;

public class SearchActivity extends AppCompatActivity {

    private ActivitySearchBinding binding;

    /**
     * Obtained through ViewModelProvider scoped to this activity, so the same instance is kept
     * across configuration changes.
     */
    private NotificationRepository viewModel;

    private SearchResultAdapter adapter;

    /**
     * Stays null unless ENABLE_LOCK was on when onCreate ran.
     */
    private AppLockManager lockManager;

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the search field identifies which window's keyboard to hide; flag 0
        // requests no special hide behavior.
        inputManager.hideSoftInputFromWindow(binding.searchInput.getWindowToken(), 0);
    }

    /**
     * Callback for searchNotifications. A null or empty result only shows a toast, and the rows
     * stay empty because runSearch already cleared them.
     */
    private void handleSearchResult(RealmResults<NotificationMessage> notifications) {
        if (notifications != null && !notifications.isEmpty()) {
            showResultList(notifications);
        } else {
            Toast.makeText(this, R.string.not_found_search_result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The keyboard is hidden even when nothing is searched; a null or blank field stops here, so
     * onStart with an empty field triggers no query.
     */
    private void searchWithInput() {
        hideKeyboard();

        Editable input = binding.searchInput.getText();
        if (input != null) {
            String keyword = input.toString();
            if (!keyword.isEmpty()) {
                runSearch(keyword);
            }
        }
    }

    private void runSearch(String keyword) {
        FirebaseCrashlytics.getInstance().log("SearchActivity::searchKeyword");

        // addMessages appends rather than replaces, so without this clear the rows of the previous
        // keyword would stay above the new matches.
        if (!adapter.hasNoMessages()) {
            adapter.clearMessages();
        }

        // The matches arrive through handleSearchResult, not as a return value.
        viewModel.searchNotifications(keyword, this::handleSearchResult);
    }

    /**
     * Null or empty input shows the empty view instead of the list; otherwise the messages are
     * appended and the list is made visible.
     */
    private void showResultList(List<NotificationMessage> notifications) {
        if (notifications == null || notifications.isEmpty()) {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.resultList.setVisibility(View.GONE);
            return;
        }

        adapter.addMessages(notifications);

        binding.emptyView.setVisibility(View.GONE);
        binding.resultList.setVisibility(View.VISIBLE);
    }

    void closeScreen() {
        finish();
    }

    void onSearchClick() {
        searchWithInput();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySearchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        SecretMessageViewer.setStatusBarColor(this, ContextCompat.getColor(this, R.color.grey));

        viewModel = new ViewModelProvider(this).get(NotificationRepository.class);

        LinearLayoutManager layoutManager = new LinearLayoutManagerWrapper(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.resultList.setLayoutManager(layoutManager);
        // The slide-in animation plays whenever the list lays out its children, such as after a
        // new search fills it.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_slide_right);
        binding.resultList.setLayoutAnimation(controller);

        adapter = new SearchResultAdapter();
        binding.resultList.setAdapter(adapter);

        binding.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClick();
            }
        });

        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });

        binding.searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the down half of an Enter press searches, so one press runs a single query.
                // Returning true consumes it, so the field does not handle the Enter itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchWithInput();
                    return true;
                }
                return false;
            }
        });

        // App lock functions
        if (KatalkMoleSettings.isEnable(getApplicationContext(), "ENABLE_LOCK")) {
            lockManager = new AppLockManager(this);
            lockManager.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The lock manager exists only if ENABLE_LOCK was on in onCreate, so it is released even
        // if the setting was turned off since.
        if (lockManager != null) {
            lockManager.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The setting is read again here. If it was turned off since creation, pause and resume
        // are skipped, while onDestroy still releases the manager.
        if (KatalkMoleSettings.isEnable(getApplicationContext(), "ENABLE_LOCK")) {
            if (lockManager != null) {
                lockManager.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (KatalkMoleSettings.isEnable(getApplicationContext(), "ENABLE_LOCK")) {
            if (lockManager != null) {
                lockManager.resume(this);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The current text is searched again each time the screen becomes visible, for example
        // after returning from another activity, so the rows are cleared and fetched anew.
        searchWithInput();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

        /**
         * Owned by the adapter; addMessages copies the references of the given list into it with
         * addAll.
         */
        private List<NotificationMessage> messages = new ArrayList<>();
        private String placeholderText = null;

        public SearchResultAdapter() {
            // getString resolves through the enclosing activity, since this adapter is an inner
            // class.
            placeholderText = getString(R.string.message_placeholder);
        }

        public void addMessages(List<NotificationMessage> messageList) {
            messages.addAll(messageList);
            // Rebinds every row, because the change is not reported per item.
            notifyDataSetChanged();
        }

        public void clearMessages() {
            messages.clear();
            notifyDataSetChanged();
        }

        public boolean hasNoMessages() {
            return messages.isEmpty();
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the row position, so it changes whenever rows shift.
            return position;
        }

        @Override
        public int getItemCount() {
            return (messages == null) ? 0 : messages.size();
        }

        @Override
        public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ConstraintItemBinding itemBinding =
                    ConstraintItemBinding.inflate(getLayoutInflater(), parent, false);
            return new SearchResultViewHolder(itemBinding);
        }

        public void bindMessage(SearchResultViewHolder holder, int position) {
            // The holder's current binding position is read rather than the position argument.
            NotificationMessage message = messages.get(holder.getBindingAdapterPosition());
            if (message == null)
                return;

            String roomName = message.getRoomName();
            String text = message.getMessage();

            holder.itemBinding.subtitle.setText(roomName);
            holder.itemBinding.footer.setText(message.getFormattedTime());
            // Any message text containing this marker is shown as the placeholder string instead
            // of its raw text.
            if (text.contains(">>TEXT>>"))
                text = placeholderText;
            holder.itemBinding.title.setText(text);

            // When the room differs from the sender, the sender's name goes into the time view and
            // the image view is shown. Otherwise the time view is hidden but keeps its space.
            if (message.isRoomDifferentFromSender()) {
                holder.itemBinding.image.setVisibility(View.VISIBLE);
                holder.itemBinding.time.setVisibility(View.VISIBLE);
                holder.itemBinding.time.setText(message.getSenderName());
            } else {
                // INVISIBLE (not GONE) keeps the space of the sender name view
                holder.itemBinding.time.setVisibility(View.INVISIBLE);
                holder.itemBinding.image.setVisibility(View.GONE);
            }

            /* Set the avatar drawable */
            final String profilePath = viewModel.findProfilePath(message.getSenderName(), message.getPackageName());
            if (profilePath != null) {
                // Removes the white circle background the fallback branch may have set on this
                // recycled view, so only the circle-cropped profile image shows.
                holder.itemBinding.avatar.setBackground(null);
                Glide.with(SearchActivity.this)
                        .load(profilePath)
                        .placeholder(R.drawable.ic_noti)
                        .apply(new RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(holder.itemBinding.avatar);
            } else {
                // Without a profile image, fall back to the source app's icon; an uninstalled
                // package throws and gets the default notification icon. A load the recycled row
                // still runs for its previous item is cleared first, so it cannot land here later.
                Glide.with(SearchActivity.this).clear(holder.itemBinding.avatar);
                try {
                    Drawable appIcon = getPackageManager().getApplicationIcon(message.getPackageName());
                    if (appIcon != null) {
                        holder.itemBinding.avatar.setBackgroundResource(R.drawable.circle_background_white_filled);
                        // Clipping to the outline trims the app icon to the shape of the circular
                        // background just set.
                        holder.itemBinding.avatar.setClipToOutline(true);
                        holder.itemBinding.avatar.setImageDrawable(appIcon);
                    } else {
                        // A package manager that returns no icon gets the same default look as an
                        // uninstalled package.
                        holder.itemBinding.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.itemBinding.avatar.setBackgroundResource(R.drawable.avatar_background);
                        holder.itemBinding.avatar.setImageResource(R.drawable.ic_noti);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    holder.itemBinding.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.itemBinding.avatar.setBackgroundResource(R.drawable.avatar_background);
                    holder.itemBinding.avatar.setImageResource(R.drawable.ic_noti);
                }
            }
        }

        @Override
        public void onBindViewHolder(SearchResultViewHolder holder, int position) {
            bindMessage(holder, position);
        }

        public class SearchResultViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintItemBinding itemBinding;

            public SearchResultViewHolder(ConstraintItemBinding binding) {
                super(binding.getRootView());

                itemBinding = binding;

                binding.getRootView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        returnSelectedMessage();
                    }
                });
            }

            void returnSelectedMessage() {
                int pos = getBindingAdapterPosition();
                // getBindingAdapterPosition is -1 while a row is not bound to the adapter, and the
                // upper bound guards against a list cleared since binding. Either way the tap is
                // ignored.
                if (pos >= 0 && pos < messages.size()) {
                    NotificationMessage message = messages.get(pos);
                    if (message == null)
                        return;
                    Bundle bundle = new Bundle();
                    bundle.putString("senderName", message.getSenderName());
                    bundle.putString("packageName", message.getPackageName());
                    bundle.putString("roomName", message.getRoomName());
                    // The flag is true when room and sender differ, matching the row that showed a
                    // sender name.
                    bundle.putBoolean("group", message.isRoomDifferentFromSender());

                    Intent resultIntent = new Intent();
                    // The caller reads the bundle from the result intent under this extra key.
                    resultIntent.putExtra("com.epiphany.notiarchive.extra.MESSAGE", bundle);
                    // RESULT_OK together with finish delivers the bundle to the activity that
                    // started this screen for a result.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    }
}
