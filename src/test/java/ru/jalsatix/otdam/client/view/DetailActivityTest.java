/*
 * Opens DetailActivity_ for places on the server and checks what it shows and which actions it
 * offers by ownership. Confirmations go through the latest AlertDialog's positive button, followed
 * by idling the main looper so the confirmed work runs. Activities the screen starts are captured
 * as intents and checked by component and extras rather than launched.
 */
package ru.jalsatix.otdam.client.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cunoraz.tagview.TagView;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.List;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends AppTest {

    /**
     * Returns once the title matches or the activity is finishing, so a place that cannot be
     * loaded returns instead of waiting for a title that never comes.
     */
    private static DetailActivity_ open(Intent intent, String title) throws Exception {
        DetailActivity_ detail = Robolectric.buildActivity(DetailActivity_.class, intent).setup().get();
        waitFor(() -> title.equals(text(detail, R.id.details_title)) || detail.isFinishing());
        return detail;
    }

    /**
     * The extra holds a PlaceDTO with only its id set, so the activity has to load the rest.
     */
    private static DetailActivity_ open(long id, String title) throws Exception {
        PlaceDTO place = new PlaceDTO();
        place.setId(id);
        return open(new Intent().putExtra(DetailActivity.PLACE_ARGUMENT, place), title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Confirms the latest dialog and runs what the click posted to the main looper.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(Activity activity, int item) {
        return shadowOf(activity).getOptionsMenu().findItem(item).isVisible();
    }

    /**
     * Extras are read by their literal keys PERSON, PLACE and PLACE_NAME; a missing long reads as
     * 0 and would fail the check.
     */
    private static void assertChat(Intent chat, long person, long place) {
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(person, chat.getLongExtra("PERSON", 0));
        assertEquals(place, chat.getLongExtra("PLACE", 0));
        assertEquals("Sofa", chat.getStringExtra("PLACE_NAME"));
    }

    @Test
    public void showsLoadedPlaceAndAddsTappedTagToFavourites() throws Exception {
        signIn("Ann");
        PlaceDTO seeded = withPhoto(place("Sofa", 55.75, 37.6, "#sofa", "#free"));
        seeded.setDescription("Red sofa");
        // One day ahead; it is shown as valid_until, a space and the medium date.
        seeded.setExpirationTime(System.currentTimeMillis() + 86400000L);
        long id = server.addPlace(server.addPerson("Bob", null).getId(), seeded).getId();

        DetailActivity_ detail = open(id, "Sofa");
        assertEquals("Red sofa", text(detail, R.id.details_description));
        assertEquals(detail.getString(R.string.valid_until) + " "
                        + DateFormat.getDateInstance(DateFormat.MEDIUM).format(seeded.getExpirationTime()),
                text(detail, R.id.details_time));
        TwoWayView images = detail.findViewById(R.id.details_image_list);
        waitFor(() -> images.getChildCount() == 1);
        waitForPhoto((ImageView) images.getChildAt(0));
        TagView tags = detail.findViewById(R.id.details_tag_list);
        // Child 1 is the second tag, #free.
        assertEquals("#free", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();
        yes();
        // After confirming, #free is the only favourite tag stored.
        assertEquals(List.of("#free"), PrefsUtil.get().getTags());
    }

    @Test
    public void chatShowOnMapAndAbuseOnAnothersPlace() throws Exception {
        signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        long id = server.addPlace(bob.getId(), place("Sofa", 55.75, 37.6, "#sofa")).getId();
        DetailActivity_ detail = open(id, "Sofa");
        // The place is Bob's, so removal is not offered.
        assertFalse(visible(detail, R.id.action_detail_remove));

        detail.findViewById(R.id.action_detail_chat).performClick();
        assertChat(shadowOf(detail).getNextStartedActivity(), bob.getId(), id);
        shadowOf(detail).clickMenuItem(R.id.action_detail_show_map);
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), map.getComponent().getClassName());
        // The map intent carries the place itself under the place key.
        assertEquals(id, ((PlaceDTO) map.getSerializableExtra("place")).getId().longValue());
        shadowOf(detail).clickMenuItem(R.id.action_detail_abuse);
        yes();
        // A confirmed abuse report opens a chat with person 1 about this place, not with the
        // owner.
        assertChat(shadowOf(detail).getNextStartedActivity(), 1, id);
    }

    @Test
    public void ownerRemovesOwnPlace() throws Exception {
        PersonDTO ann = signIn("Ann");
        long id = server.addPlace(ann.getId(), place("Sofa", 55.75, 37.6, "#sofa")).getId();
        DetailActivity_ detail = open(id, "Sofa");
        // For the owner the chat button is hidden and removal is offered.
        assertEquals(View.GONE, detail.findViewById(R.id.action_detail_chat).getVisibility());
        assertTrue(visible(detail, R.id.action_detail_remove));

        shadowOf(detail).clickMenuItem(R.id.action_detail_remove);
        yes();
        // Removal closes the activity, and the place is gone from the server.
        waitFor(detail::isFinishing);
        assertNull(server.getPlace(id));
    }

    @Test
    public void noChatWithAdminOrOnPlaceWithoutAuthHash() throws Exception {
        signIn("Ann");
        // The two owners are 1, the person abuse reports go to, and no owner at all; neither
        // offers chat or removal.
        for (Long owner : new Long[]{1L, null}) {
            long id = server.addPlace(owner, place("Sofa", 55.75, 37.6, "#sofa")).getId();
            DetailActivity_ detail = open(id, "Sofa");
            assertEquals(View.GONE, detail.findViewById(R.id.action_detail_chat).getVisibility());
            assertFalse(visible(detail, R.id.action_detail_remove));
        }
    }

    @Test
    public void unknownPlaceToastsAndCloses() throws Exception {
        signIn("Ann");
        // Id 99 was never added, so the title "-" never appears and open returns on finishing.
        DetailActivity_ detail = open(99, "-");
        assertTrue(detail.isFinishing());
        assertEquals(detail.getString(R.string.detail_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkOpensPlaceAndBackCloses() throws Exception {
        signIn("Ann");
        long id = server.addPlace(server.addPerson("Bob", null).getId(), place("Sofa", 55.75, 37.6, "#sofa")).getId();
        // A deep link with the detail host and the place id as its last path segment; the package
        // manager must resolve it to DetailActivity_.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.jalsatix.otdam.client://detail/" + id));
        assertEquals(DetailActivity_.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);

        DetailActivity_ detail = open(link, "Sofa");
        // Back finishes the activity opened from the link.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }
}
