/*
 * Robolectric tests of the place form. They cover the errors shown on save, the seek bar's day
 * label and tag completion from the server. They also follow a new place from the map's button
 * through picking a location, attaching two images, the upload with its progress dialog and the
 * result intent, back to the map, where the place reaches the server and shows as a marker.
 */
package ru.jalsatix.otdam.client.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaceActivityTest extends AppTest {

    /**
     * The return type is inferred as TextView, so an id whose view is not a TextView fails with
     * ClassCastException here.
     */
    private static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Null means no error is set, so assertEquals can tell an unmarked field from one marked with
     * a message.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = view(activity, id).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void formChecksShowEachErrorAndDaysRunFromOneToThirty() {
        signIn("Ann");
        PlaceActivity_ form = Robolectric.buildActivity(PlaceActivity_.class).setup().get();
        // Saving the empty form marks each required field; the picker and attach-image fields use
        // their own label text as the error message.
        shadowOf(form).clickMenuItem(R.id.menu_save);
        String required = form.getString(R.string.place_required);
        assertEquals(required, error(form, R.id.place_name));
        assertEquals(required, error(form, R.id.place_description));
        assertEquals(required, error(form, R.id.place_tags));
        assertEquals(view(form, R.id.place_picker).getText().toString(), error(form, R.id.place_picker));
        assertEquals(view(form, R.id.place_attach_image).getText().toString(), error(form, R.id.place_attach_image));

        // The tag error shows right after setText, before any save, so tags are checked as the
        // text changes.
        view(form, R.id.place_tags).setText("#free sofa");
        assertEquals(form.getString(R.string.error_invalid_tags), error(form, R.id.place_tags));
        // The error is cleared so that the next assertion can only pass if saving checks the tags
        // again; the form must then stay open.
        view(form, R.id.place_tags).setError(null);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        assertEquals(form.getString(R.string.error_invalid_tags), error(form, R.id.place_tags));
        assertFalse(form.isFinishing());

        // The label is progress plus one, singular only for one day: progress 0 gives "1 day", 29
        // gives "30 days".
        assertEquals("1 day", view(form, R.id.place_date).getText().toString());
        ((SeekBar) form.findViewById(R.id.place_date_seek_bar)).setProgress(29);
        assertEquals("30 days", view(form, R.id.place_date).getText().toString());
    }

    @Test
    public void tagsCompleteFromServer() throws Exception {
        signIn("Ann");
        server.addPlace(1L, place("Sofa", 55.75, 37.6, "#sofa", "#table"));
        PlaceActivity_ form = Robolectric.buildActivity(PlaceActivity_.class).setup().get();
        MultiAutoCompleteTextView tags = form.findViewById(R.id.place_tags);
        tags.requestFocus();
        // Only the last token, "#so", is completed; of the server's tags only "#sofa" starts with
        // it, so waitFor holds until the adapter has that one entry.
        tags.append("#free #so");
        waitFor(() -> tags.getAdapter().getCount() == 1);
        tags.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        // Picking the entry replaces "#so" with "#sofa" plus a trailing space and leaves "#free "
        // as it was.
        assertEquals("#free #sofa ", tags.getText().toString());
    }

    @Test
    public void newPlaceFromMapIsUploadedSentAndShown() throws Exception {
        PersonDTO ann = signIn("Ann");
        PrefsUtil.get().setCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(55.75, 37.6), 8));
        PrefsUtil.get().save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.action_new_place).performClick();
        // This intent is kept so that the form's result can be delivered back to the main activity
        // later.
        Intent started = shadowOf(main).getNextStartedActivity();
        PlaceActivity_ form = Robolectric.buildActivity(PlaceActivity_.class, started).setup().get();

        view(form, R.id.place_name).setText("Sofa");
        view(form, R.id.place_description).setText("Red sofa");
        // "#sofa" appears twice; the sent place keeps each tag once, in first-seen order.
        view(form, R.id.place_tags).setText("#sofa #free #sofa");
        form.findViewById(R.id.place_picker).performClick();
        // A location pick result is faked with latitude, longitude and name extras; the name is
        // what the form shows.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 55.75).putExtra("longitude", 37.6).putExtra("name", "Red Square"));
        assertEquals("Red Square", view(form, R.id.place_location).getText().toString());
        for (String name : new String[]{"photo1.png", "photo2.png"}) {
            // Each photo is written to the cache dir and handed back as a file Uri, just as a
            // picker result would be.
            File photo = new File(form.getCacheDir(), name);
            Files.write(photo.toPath(), PNG);
            form.findViewById(R.id.place_attach_image).performClick();
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
        }
        ((SeekBar) form.findViewById(R.id.place_date_seek_bar)).setProgress(4);
        // Progress 4 gives "5 days", which later becomes an expiration time of about now plus 5 ×
        // 86400000 ms.
        assertEquals("5 days", view(form, R.id.place_date).getText().toString());
        long now = System.currentTimeMillis();
        // The upload runs at once, so each of its progress steps can be seen on the bar.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        List<Integer> bar = new ArrayList<>();
        // The main looper runs one task at a time until the form finishes, and each distinct bar
        // value is recorded as it appears.
        while (!form.isFinishing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            ProgressDialog dialog = (ProgressDialog) form.getSupportFragmentManager().findFragmentByTag("thumbUploadProgressDialog");
            if (dialog != null && dialog.progressBar != null && !bar.contains(dialog.progressBar.getProgress())) {
                bar.add(dialog.progressBar.getProgress());
            }
        }
        // With two images, the bar moves 0 → 50 → 100, one step per uploaded image.
        assertEquals(List.of(0, 50, 100), bar);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        PlaceDTO sent = (PlaceDTO) result.getSerializableExtra(PlaceActivity.PLACE);
        assertEquals(List.of("#sofa", "#free"), sent.getTags());
        assertEquals(2, sent.getImages().size());
        assertNotNull(server.getFile(sent.getImages().get(1).getUrl()));
        // Up to a minute of slack is allowed between the time taken before save and the expiration
        // time the form computed.
        assertTrue(Math.abs(sent.getExpirationTime() - now - 5 * 86400000L) < 60000);

        // Passing the form's result to the main activity makes it send the place; the server then
        // stores it under the signed-in person.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        waitFor(() -> server.getPlace(1L) != null);
        assertEquals(ann.getId(), server.getPlace(1L).getPersonId());
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().stream().anyMatch(m -> "Sofa".equals(m.getTitle())));
    }
}
