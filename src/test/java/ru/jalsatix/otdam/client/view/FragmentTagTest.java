/*
 * Exercises the favourite-tag page. A saved #chair tag is shown when the page opens from drawer
 * position 1. New tags arrive as ACTION_SEARCH intents through newIntent, and a query without # is
 * refused with a toast. A long click followed by the remove action deletes a tag, and the
 * preferences are initialised again to check that the removal was stored.
 */
package ru.jalsatix.otdam.client.view;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.util.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FragmentTagTest extends AppTest {

    /**
     * Builds the same kind of intent a search submission delivers: ACTION_SEARCH with the text in
     * SearchManager.QUERY.
     */
    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void favouriteTagsListAddAndRemove() throws Exception {
        signIn("Ann");
        PrefsUtil.get().getTags().add("#chair");
        PrefsUtil.get().save();
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = controller.get();
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(1);
        waitFor(() -> main.findViewById(R.id.tag_list) != null);
        ListView list = main.findViewById(R.id.tag_list);
        assertEquals("#chair", list.getItemAtPosition(0));

        controller.newIntent(search("#sofa"));
        // The invalid query shows the toast and adds nothing, so the list grows only to two rows.
        controller.newIntent(search("sofa"));
        assertEquals(main.getString(R.string.error_invalid_tags), ShadowToast.getTextOfLatestToast());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("#chair", "#sofa"), PrefsUtil.get().getTags());

        // The long click on the first row selects #chair, and the remove action then deletes it,
        // leaving only #sofa.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        waitFor(() -> main.findViewById(R.id.action_tags_remove) != null);
        main.findViewById(R.id.action_tags_remove).performClick();
        waitFor(() -> list.getChildCount() == 1);
        // PrefsUtil is initialised again before reading, so the check goes through a fresh
        // instance rather than the one the page changed.
        PrefsUtil.init(main);
        assertEquals(Collections.singletonList("#sofa"), PrefsUtil.get().getTags());
    }
}
