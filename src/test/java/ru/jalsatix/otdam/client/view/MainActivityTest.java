package ru.jalsatix.otdam.client.view;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void drawerPagesAndTitles() throws Exception {
        signIn("Ann");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMap_);
        assertEquals("Map", main.getSupportActionBar().getTitle());
        main.onNavigationDrawerItemSelected(1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentTag_);
        main.onNavigationDrawerItemSelected(2);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentContacts_);
        main.onNavigationDrawerItemSelected(-1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentList_);
        main.invalidateOptionsMenu();
        waitFor(() -> "List".equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }
}
