/*
 * Runs a full-screen pager over one chat room's image messages, with one ImagePageFragment per
 * message, under a header that shows the sender's name, the date and an avatar. newInstance packs
 * the room, package, starting index, group flag and image path into arguments, and onCreate
 * unpacks them. onCreateView builds the pager first and then asks NotificationRepository for the
 * room's image messages. The callback then runs displayMessages, which resolves the starting
 * index, and showMessages, which fills the adapter and header. Page changes update the header,
 * FragmentMainActivity.currentIndex and the host activity, which must implement
 * DetailImageListener. The close button opens a delete dialog for the current page.
 */
package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.SharedElementCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.activity.FragmentMainActivity;
import com.brivivex.katalkcapturer.model.NotificationMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import io.realm.kotlin.query.RealmResults;

import kotlin.Unit;

import app.binding.ImageDetailBinding;
import app.chat.rooms.NotificationRepository;
import app.notification.CacheUtils;

public class NotificationPagerFragment extends Fragment {
    private ImageDetailBinding binding;

    private String roomName;
    /**
     * Negative means no index was given, and displayMessages then looks up the message by
     * imagePath.
     */
    private int messageIndex;
    private boolean group = false;
    private String imagePath;
    private String packageName;
    private NotificationRepository viewModel;
    private MessagePagerAdapter adapter;
    /**
     * Set once the shared-element transition starts, and reported to the host when it ends.
     */
    private boolean transitionDone = false;
    /**
     * Stays null for single chats; in group chats it maps sender name to icon value. loadImageInto
     * chooses its behaviour by whether this map is null, not by the group flag.
     */
    private HashMap senderIcons = null;
    private DetailImageListener detailListener;

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The static index is shared with findCurrentImageView, which uses it to pick the
            // PhotoView for the shared-element transition.
            FragmentMainActivity.currentIndex = position;
            messageIndex = position;
            if (adapter == null) {
                return;
            }
            // A null result here means an out-of-range position, and the header is then left
            // unchanged.
            NotificationMessage msg = adapter.getMessageOrNull(position);
            if (msg == null) {
                return;
            }
            binding.subtitleText.setText(formatDate(msg.getTime()));
            binding.titleText.setText(msg.getSenderName());
            binding.leftPanel.bringToFront();
            if (group) {
                // In a group the avatar follows each page's sender; in a single chat the icon
                // loaded once in showMessages stays.
                loadImageInto(msg.getSenderName(), binding.imageView);
            }
            if (detailListener != null) {
                detailListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public NotificationPagerFragment() {
    }

    /**
     * Pass a negative messageIndex to have the page chosen by matching imagePath instead.
     */
    public static NotificationPagerFragment newInstance(String roomName, String packageName, int messageIndex, boolean group, String imagePath) {
        NotificationPagerFragment fragment = new NotificationPagerFragment();
        Bundle args = new Bundle();
        args.putString("roomName", roomName);
        args.putBoolean("group", group);
        args.putInt("com.epiphany.notiarchive.extra.MESSAGE_INDEX", messageIndex);
        args.putString("com.epiphany.notiarchive.extra.IMAGE_PATH", imagePath);
        args.putString("packageName", packageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DetailImageListener fails at attach time rather than
        // later in a callback.
        if (context instanceof DetailImageListener) {
            detailListener = (DetailImageListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnDetailImageInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        this.roomName = arguments.getString("roomName");
        this.imagePath = arguments.getString("com.epiphany.notiarchive.extra.IMAGE_PATH");
        // Defaults to -1 when the key is absent, which selects lookup by imagePath.
        this.messageIndex = arguments.getInt("com.epiphany.notiarchive.extra.MESSAGE_INDEX", -1);
        this.group = arguments.getBoolean("group", false);
        this.packageName = arguments.getString("packageName");
        // Scoped to this fragment, so the repository lives as long as this fragment does.
        this.viewModel = new ViewModelProvider(this).get(NotificationRepository.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the status bar for the viewer by setting FLAG_FULLSCREEN on the activity's window.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.binding = ImageDetailBinding.inflate(getLayoutInflater());

        // When no index was given, animateEnter drops the plain enter transition and keeps only
        // the shared-element one.
        boolean showViewerByData = this.messageIndex < 0;

        // Must run before loadMessages: showMessages returns early while the adapter is null, so a
        // reversed order would never fill the pager.
        setupPager();
        loadMessages();

        this.binding.closeButton.setOnClickListener((view) -> {
            this.onDeleteClicked(view);
        });


        if (savedInstanceState == null) {
            // Only on first creation. The transition is started later by an ImagePageFragment once
            // its image loads, or by showMessages when there is nothing to show.
            postponeEnterTransition();
        }
        // The adapter already exists at this point, so animateEnter always goes on to install the
        // shared-element callback.
        animateEnter(showViewerByData);


        return this.binding.getRoot();
    }

    private void showMessages(List list) {

        // An empty or missing list leaves through the back stack instead of showing an empty pager.
        // The postponed enter transition is started first, as no image page will start it.
        if (list == null || list.isEmpty()) {
            startPostponedEnterTransition();
            this.getParentFragmentManager().popBackStack();
            return;
        }

        if (this.adapter == null) {
            return;
        }
        this.adapter.setMessages(list);
        // displayMessages has already brought messageIndex into range for a non-empty list, so
        // this returns the intended message.
        NotificationMessage selectedMessage = this.adapter.getMessageAt(this.messageIndex);

        if (selectedMessage == null) {
            return;
        }

        // The header is filled here directly rather than left to the page-change listener.
        this.binding.subtitleText.setText(formatDate(selectedMessage.getTime()));
        this.binding.titleText.setText(selectedMessage.getSenderName());
        this.binding.leftPanel.bringToFront();
        this.binding.viewPager.setCurrentItem(this.messageIndex);

        if (this.group) {
            // Rebuilt on every call. Icons arrive asynchronously through cacheSenderIcon, and
            // until a sender's icon arrives loadImageInto shows the placeholder.
            this.senderIcons = new HashMap();
            for (NotificationMessage message : (List<NotificationMessage>) list) {
                prefetchSenderIcon(message.getSenderName());
            }

            loadImageInto(selectedMessage.getSenderName(), this.binding.imageView);
        } else {
            // For a single chat the callback gives an icon path; because senderIcons is null,
            // loadImageInto loads that path as is, and a null path keeps the current image.
            this.viewModel.loadUserIcon(selectedMessage.getSenderName(), this.roomName, this.packageName, (iconPath) -> {
                if (iconPath != null) {
                    loadImageInto(iconPath, this.binding.imageView);
                }
                return null;
            });
        }
    }

    /**
     * Returns Unit for the Kotlin callback. Null images are not stored, so containsKey stays false
     * and a later prefetch asks again.
     */
    private Unit cacheSenderIcon(String name, String image) {
        if (image != null) {
            this.senderIcons.put(name, image);
        }
        return null;
    }

    /**
     * In a group, senderOrIconPath is a sender name looked up in senderIcons; a missing entry
     * shows the person placeholder. Found icons are circle-cropped.
     */
    private void loadImageInto(String senderOrIconPath, ImageView target) {
        // Without a sender icon map (single chat), the argument itself is the load source. That is
        // the icon value handed back by loadUserIcon.
        String url = this.senderIcons != null ? (String) this.senderIcons.get(senderOrIconPath) : senderOrIconPath;
        if (url != null) {
            Glide.with(this).load(url).apply(new RequestOptions().circleCrop()).into(target);
        } else {
            target.setImageResource(R.drawable.ic_person_dark_24dp);
        }
    }

    private void prefetchSenderIcon(String name) {
        // Only names already cached are skipped. A sender who appears several times before any
        // callback returns triggers one load per message.
        if (!this.senderIcons.containsKey(name)) {
            this.viewModel.loadUserIcon(name, this.roomName, this.packageName, (image) -> {
                return this.cacheSenderIcon(name, image);
            });
        }
    }

    /**
     * Installs a 300 ms shared-element enter transition; dropEnterTransition clears the ordinary
     * enter transition.
     */
    private void animateEnter(boolean dropEnterTransition) {
        Transition shareTransform = TransitionInflater.from(this.getContext()).inflateTransition(R.transition.shared_element_transition);
        shareTransform.setDuration(300L);
        this.setSharedElementEnterTransition(shareTransform);
        if (dropEnterTransition) {
            this.setEnterTransition(null);
        }
        if (this.adapter == null) {
            return;
        }
         prepareSharedElements();
    }

    private void prepareSharedElements() {
        this.setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // The current page's PhotoView has its image path as its transition name, so it is
                // mapped to the first requested name.
                View imageView = NotificationPagerFragment.this.findCurrentImageView();
                if (imageView != null && !names.isEmpty()) {
                    sharedElements.put(names.get(0), imageView);
                }
            }

            @Override
            public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
                // The header panel is made visible as the shared element starts moving.
                binding.leftPanel.setVisibility(View.VISIBLE);
                transitionDone = true;
            }

            @Override
            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
                // Passes false if the end arrives without onSharedElementStart having run.
                if (detailListener != null) detailListener.onTransitionReady(transitionDone);

            }
        });
    }

    private View findCurrentImageView() {
        if (this.adapter == null) {
            return null;
        }
        // instantiateItem returns the page already held for the static current index, or creates
        // it. Its view, and thus the result, is null until that page's onCreateView has run.
        ImagePageFragment current = (ImagePageFragment) this.adapter.instantiateItem(this.binding.viewPager, FragmentMainActivity.currentIndex);
        View view = current.getView();
        return view != null ? view.findViewById(R.id.image) : null;
    }

    private void setupPager() {
        // The child fragment manager makes this fragment the pages' parent, which is how
        // ImagePageFragment reaches startPostponedEnterTransition.
        this.adapter = new MessagePagerAdapter(this.getChildFragmentManager());
        this.binding.viewPager.setAdapter(this.adapter);
        this.binding.viewPager.addOnPageChangeListener(this.mOnPageChangeListener);
    }

    private void loadMessages() {

        // With no room name nothing is queried: the pager stays empty and the postponed enter
        // transition is not started here.
        if (this.roomName == null || this.roomName.isEmpty()) {
            return;
        }
        this.viewModel.findImageMessage(this.roomName, this.packageName, (messages) -> this.displayMessages(messages));
    }

    private void displayMessages(RealmResults messages) {
        if (messages != null && !messages.isEmpty()) {
            // When the index is out of range, the first message whose getImagePath equals imagePath
            // is used, else 0. For example, index -1 with a match at position 5 gives 5; no match
            // gives 0. The shared index is updated only when recomputed here.
            if (this.messageIndex < 0 || this.messageIndex >= messages.size()) {
                for (int i = 0; i < messages.size(); ++i) {
                    NotificationMessage next = (NotificationMessage) messages.get(i);
                    if (next != null && this.imagePath.equals(next.getImagePath())) {
                        this.messageIndex = i;
                        break;
                    }
                }
                if (this.messageIndex < 0 || this.messageIndex >= messages.size()) {
                    this.messageIndex = 0;
                }
                FragmentMainActivity.currentIndex = this.messageIndex;
            }
        }
        // Called for null or empty results too, so that showMessages can leave the screen.
        this.showMessages(messages);
    }

    /**
     * Formats as year.month.day hour:minute in the default zone and locale. Month is shifted from
     * 0-based to 1-based, and only the hour and minute are zero-padded; for example, a March 7
     * time at 9:05 yields the year followed by .3.7 09:05.
     */
    private String formatDate(long time) {
        GregorianCalendar now = new GregorianCalendar();
        now.setTimeZone(TimeZone.getDefault());
        now.setTimeInMillis(time);
        return String.format(Locale.getDefault(), "%d.%d.%d %02d:%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes, so page changes no longer reach the old binding.
        this.binding.viewPager.removeOnPageChangeListener(this.mOnPageChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    void showDeleteDialog() {
        AlertDialog dlg;
        try {
            // Skipped unless resumed; the dialog targets the page visible right now.
            if (!this.isResumed() || (dlg = this.createDeleteDialog(this.binding.viewPager.getCurrentItem())) == null) {
                return;
            }
            dlg.show();
        } catch (WindowManager.BadTokenException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * position is fixed when the dialog is built, so swiping while it is open does not change
     * which message is deleted.
     */
    private AlertDialog createDeleteDialog(final int position) {
        if (this.getActivity() == null) {
            return null;
        }
        return new AlertDialog.Builder(this.getActivity(), R.style.DialogTheme).setTitle(this.getString(R.string.delete) + " " + this.getString(R.string.share_extra_title)).setMessage(R.string.title_dialog_delete_noti).setPositiveButton(R.string.delete_all_my_data_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On a queued delete the user gets a toast, the host is told the position and the
                // viewer pops immediately; otherwise only a failure toast is shown, and only while
                // still attached.
                if (NotificationPagerFragment.this.requestDelete(position)) {
                    if (NotificationPagerFragment.this.getContext() != null) {
                        Toast.makeText(NotificationPagerFragment.this.getContext(), R.string.delete_saved_data_success, Toast.LENGTH_SHORT).show();
                    }
                    if (NotificationPagerFragment.this.detailListener != null) {
                        NotificationPagerFragment.this.detailListener.onImageDeleted(position);
                    }
                    NotificationPagerFragment.this.getParentFragmentManager().popBackStackImmediate();
                } else {
                    if (NotificationPagerFragment.this.isAdded() && NotificationPagerFragment.this.getContext() != null) {
                        Toast.makeText(NotificationPagerFragment.this.getContext(), R.string.cache_not_deleted, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, (dlg, which) -> onNegativeClicked(dlg, which)).create();
    }

    private static void onNegativeClicked(DialogInterface dialog, int which) {
    }

    /**
     * Also false when the adapter is missing or index is out of range.
     */
    private boolean requestDelete(int index) {
        if (this.adapter == null) {
            return false;
        }
        NotificationMessage message = this.adapter.getMessageOrNull(index);
        // Only messages whose image file is cached qualify. True means the delete was queued, not
        // that it finished; its result is discarded.
        if (message != null && CacheUtils.isCached(message.getImagePath())) {
            this.viewModel.deleteMessage(message, (deleted) -> {
                return discardResult(deleted);
            });
            return true;
        }
        return false;
    }

    private static Unit discardResult(Boolean deleted) {
        return null;
    }

    private void onDeleteClicked(View view) {
        this.showDeleteDialog();
    }

    /**
     * Host-activity contract, enforced in onAttach.
     */
    public interface DetailImageListener {
        void onImageDeleted(int position);

        void onTransitionReady(boolean transitionDone);

        void onPageSelected(int pos);
    }

    private static class MessagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Starts empty, so getCount is 0 until messages arrive.
         */
        private List messages = new ArrayList();

        public MessagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void setMessages(List messages) {
            // Keeps the caller's list itself rather than a copy, then asks the pager to rebuild
            // its pages.
            this.messages = messages;
            this.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Negative positions give no fragment.
            if (position < 0) {
                return null;
            }
            NotificationMessage msg = this.getMessageAt(position);
            if (msg == null) {
                // getMessageAt returns null only for an empty list, where getCount is already 0.
                return ImagePageFragment.newInstance("");
            }
            return ImagePageFragment.newInstance(msg.getImagePath());
        }

        public NotificationMessage getMessageOrNull(int position) {
            return position > -1 && position < this.messages.size() ? (NotificationMessage) this.messages.get(position) : null;
        }

        public NotificationMessage getMessageAt(int position) {
            // An index of size or more falls back to the first message; for example, with 3
            // messages, index 5 gives message 0. An empty list gives null. Negative positions are
            // not checked, so callers must pass 0 or more.
            return position < this.messages.size() ? (NotificationMessage) this.messages.get(position) : (this.messages.isEmpty() ? null : (NotificationMessage) this.messages.get(0));
        }

        @Override
        public int getCount() {
            return this.messages.size();
        }
    }
}
