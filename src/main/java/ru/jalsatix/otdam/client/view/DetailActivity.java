/*
 * Shows one place: it takes either an id from the intent's data URI or a full PlaceDTO extra,
 * renders whatever is already known, then refetches the place from RestService on a background
 * thread and renders it again on the UI thread. updatePlaceInfo and updateButtons are safe to call
 * repeatedly, and each null-checks its views and menu items because the server reply and
 * options-menu creation can arrive in either order. The chat button, the remove item and the abuse
 * item open ChatActivity_ or call the remove endpoint. A successful removal posts
 * UpdatePlacesEvent before closing the screen.
 */
package ru.jalsatix.otdam.client.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.greenrobot.eventbus.EventBus;
import org.lucasr.twowayview.TwoWayView;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.UpdatePlacesEvent;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

@EActivity(R.layout.activity_detail)
@OptionsMenu(R.menu.menu_detail)
public class DetailActivity extends AppCompatActivity {

    /**
     * Extra key under which callers pass a serializable PlaceDTO. It is read only when the intent
     * carries no data URI.
     */
    public static final String PLACE_ARGUMENT = "place_argument";

    /**
     * Person id that abuse reports are addressed to. A place owned by this id gets no chat button.
     */
    private static final long ADMIN_PERSON_ID = 1;

    @ViewById(R.id.details_progress)
    ProgressBar progressBar;

    @ViewById(R.id.details_title)
    TextView titleView;

    @ViewById(R.id.details_time)
    TextView timeView;

    @ViewById(R.id.details_description)
    TextView descriptionView;

    @ViewById(R.id.details_image_list)
    TwoWayView imageList;

    @ViewById(R.id.details_tag_list)
    TagView tagList;

    @ViewById(R.id.action_detail_chat)
    FloatingActionButton chatButton;

    @Bean
    RestService restService;

    @StringRes(R.string.valid_until)
    String validUntil;

    /**
     * Static MEDIUM-style date formatter in the default locale, shared by every instance and used
     * only from the UI thread in updatePlaceInfo.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Starts as the intent's place, possibly holding only an id, and is replaced by loadPlace with
     * the server copy, or null if the server returns none.
     */
    private PlaceDTO place;

    /**
     * Stays null until onCreateOptionsMenu runs, so updateButtons skips it before then.
     */
    private MenuItem removeItem;
    private MenuItem abuseItem;

    private InterstitialAd mInterstitialAd;

    @AfterViews
    void init() {
        tagList.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                final String tagText = tag.text;

                // Only tags not yet in the saved tag list prompt the dialog. Clicking an already
                // saved tag does nothing.
                if (!PrefsUtil.get().getTags().contains(tagText)) {
                    new AlertDialog.Builder(DetailActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.detail_add_tag)
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            PrefsUtil.get().getTags().add(tagText);
                                            // The tag list is changed in memory first and then
                                            // persisted by save().
                                            PrefsUtil.get().save();
                                        }
                                    })
                            .setNegativeButton(R.string.no,null)
                            .show();
                }
            }
        });

        // A deep link supplies only the id, from its first path segment. For example, a path of
        // /42 gives id 42 with every other field null, so the first updatePlaceInfo leaves the
        // progress bar showing.
        Uri data = getIntent().getData();
        if (data != null) {
            place = new PlaceDTO();
            place.setId(Long.valueOf(data.getPathSegments().get(0)));
        } else {
            place = (PlaceDTO) getIntent().getExtras().getSerializable(PLACE_ARGUMENT);
        }

        // Renders the partial place immediately so an extra-supplied place appears before the
        // network round trip.
        updatePlaceInfo();

        // Runs on a background thread and calls updatePlaceInfo again once the server replies.
        loadPlace(place.getId());

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only if it finished loading, and back navigation proceeds in either
        // case.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The menu may be built before or after loadPlace finishes, so the items are kept and
        // their visibility is set now and again on each later updatePlaceInfo.
        removeItem = menu.findItem(R.id.action_detail_remove);
        abuseItem = menu.findItem(R.id.action_detail_abuse);

        updateButtons();

        return super.onCreateOptionsMenu(menu);
    }

    @Click(R.id.action_detail_chat)
    void chat() {
        // Owners cannot chat about their own place. The button is also hidden for them by
        // updateButtons.
        if (!isMyPlace(place)) {
            Intent intent = new Intent(this, ChatActivity_.class);
            intent.putExtra("PERSON", place.getPersonId());
            intent.putExtra("PLACE", place.getId());
            intent.putExtra("PLACE_NAME", place.getName());
            startActivity(intent);
        }
    }

    @OptionsItem(R.id.action_detail_show_map)
    void onMap() {
        Intent intent = new Intent(this, MainActivity_.class);
        intent.putExtra("place", place);
        startActivity(intent);
    }

    @OptionsItem(R.id.action_detail_abuse)
    void abuse() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_abuse_dark)
                .setTitle(R.string.place_detail_abuse)
                .setMessage(R.string.place_detail_abuse_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // An abuse report is a chat with ADMIN_PERSON_ID about this place, so it
                    // reuses ChatActivity_ with the same three extras as chat().
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DetailActivity.this, ChatActivity_.class);
                        intent.putExtra("PERSON", ADMIN_PERSON_ID);
                        intent.putExtra("PLACE", place.getId());
                        intent.putExtra("PLACE_NAME", place.getName());
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @OptionsItem(R.id.action_detail_remove)
    void remove() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setTitle(R.string.place_detail_remove)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removePlace();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The serial key queues repeated removals one after another rather than running them in
     * parallel.
     */
    @Background(serial = "removePlace")
    void removePlace() {
        RequestDTO<PlaceDTO> request = new RequestDTO<>();
        request.setPayload(place);
        request.setDevice(new DeviceBuilder(this).build());
        restService.removePlace(request);

        // afterRemove runs after the request call returns.
        afterRemove();
    }

    @Background(serial = "loadPlace")
    void loadPlace(Long placeId) {
        RequestDTO<PlaceDTO> request = new RequestDTO<>();
        // The request carries the current place, which may hold only an id, and the server's
        // answer replaces the field.
        request.setPayload(place);
        request.setDevice(new DeviceBuilder(this).build());
        place = restService.getPlace(request);

        // A null reply toasts and closes the activity instead of rendering.
        if (place == null) {
            placeNotFound();
        } else {
            updatePlaceInfo();
        }
    }

    @UiThread
    void placeNotFound() {
        Toast.makeText(this, getString(R.string.detail_not_found), Toast.LENGTH_LONG).show();
        finish();
    }

    @UiThread
    void updatePlaceInfo() {
        if (place != null) {
            if (place.getName() != null) {
                titleView.setText(place.getName());
                // The progress bar is hidden as soon as either name or description is present,
                // which marks the place as loaded.
                progressBar.setVisibility(View.GONE);
            }
            if (place.getDescription() != null) {
                descriptionView.setText(place.getDescription());
                progressBar.setVisibility(View.GONE);
            }
            // Null or non-positive expiration times leave timeView in its layout state. A positive
            // value is formatted as epoch milliseconds, after the valid_until text and a space.
            if (place.getExpirationTime() != null && place.getExpirationTime() > 0) {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(validUntil + " "
                        + dateFormat.format(place.getExpirationTime()));
            }
            if (place.getImages() != null) {
                // A new adapter is set on every call, so the image list always reflects the latest
                // place.
                ImageListAdapter adapter = new ImageListAdapter(this, place.getImages());
                imageList.setAdapter(adapter);
            }
            if (place.getTags() != null) {
                // Tags are added only while the view is empty, so the second render after loading
                // does not duplicate the tags already shown from the intent's place.
                if (tagList.getTags().isEmpty()) {
                    tagList.addTags(place.getTags().toArray(new String[]{}));
                }
            }

            updateButtons();
        }
    }

    private void updateButtons() {
        if (place != null) {
            if (chatButton != null) {
                // The chat button is hidden when the place has no auth hash, belongs to this user,
                // or belongs to ADMIN_PERSON_ID.
                chatButton.setVisibility(
                        place.getAuthHash() == null || isMyPlace(place) || place.getPersonId() == ADMIN_PERSON_ID ?
                                View.GONE :
                                View.VISIBLE);
            }

            if (removeItem != null) {
                removeItem.setVisible(isMyPlace(place));
            }

            if (abuseItem != null) {
                // Abuse is offered for every place once one is known, including the user's own.
                abuseItem.setVisible(true);
            }
        }
    }

    @UiThread
    void afterRemove() {
        // Subscribers to UpdatePlacesEvent are told to reload before this screen closes.
        EventBus.getDefault().post(new UpdatePlacesEvent());
        finish();
    }

    private boolean isMyPlace(PlaceDTO place) {
        // Ownership requires a non-zero stored person id and a stored place auth hash equal,
        // ignoring case, to the place's hash. For example, stored "ab12" matches a place hash
        // "AB12", and a null place hash never matches.
        return place != null
                && PrefsUtil.get().getPersonId() != 0
                && PrefsUtil.get().getPlaceAuthHash() != null
                && PrefsUtil.get().getPlaceAuthHash().equalsIgnoreCase(place.getAuthHash());
    }
}
