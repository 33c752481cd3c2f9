/*
 * Drawer fragment that lists the pages and three small items and reports taps to the host
 * activity. onAttach casts the host to NavigationDrawerCallback, and onCreateView builds both
 * lists and shows the saved person's name and photo. setUp, which the activity calls once the view
 * exists, links the drawer layout, installs the action-bar toggle and selects page 0. A page tap
 * goes through selectItem, which checks the row, closes the drawer and calls back; a small-item
 * tap closes the drawer and passes its position straight on. drawerLayout stays null until setUp,
 * so closeDrawer does nothing and isDrawerOpen reports false before it.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.util.PrefsUtil;

/**
 * The main screen's drawer: the signed-in person, the pages (fragment_titles) and the small
 * items Settings, Feedback and Sign out, at positions 0, 1 and 2.
 */
public class FragmentNavigationDrawer extends Fragment {

    /**
     * Implemented by the host activity; positions are list indices, into fragment_titles for pages
     * and 0 to 2 for the small items in the order of the smallList array.
     */
    public interface NavigationDrawerCallback {
        void onNavigationDrawerItemSelected(int position);

        void onNavigationSmallItemSelected(int position);
    }

    private NavigationDrawerCallback callback;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ListView drawerList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallback, so every host has to implement it.
        callback = (NavigationDrawerCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opting into the options menu is what routes menu taps to onOptionsItemSelected below,
        // where the drawer toggle handles the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerList = (ListView) view.findViewById(R.id.drawer_list);
        // simple_list_item_activated_1 draws a checked row as activated, which is how the page
        // chosen in selectItem stays marked.
        drawerList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.fragment_titles)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        ListView smallList = (ListView) view.findViewById(R.id.drawer_small_list);
        smallList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.settings), getString(R.string.feedback), getString(R.string.sign_out)}));
        smallList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeDrawer();
                callback.onNavigationSmallItemSelected(position);
            }
        });

        ((TextView) view.findViewById(R.id.drawer_person_name)).setText(PrefsUtil.get().getPersonName());
        // The photo is requested only when a URL is stored; otherwise the layout's own image
        // stays.
        if (PrefsUtil.get().getPersonPhoto() != null) {
            ImageLoader.getInstance().displayImage(PrefsUtil.get().getPersonPhoto(),
                    (ImageView) view.findViewById(R.id.drawer_person_photo));
        }
        return view;
    }

    /**
     * Sets up the drawer toggle of the action bar and opens the first page.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the drawer's own container view in the activity; closeDrawer and
        // isDrawerOpen pass it to DrawerLayout to pick which drawer to act on.
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Invalidating the options menu on each close and open makes the activity's menu
                // callbacks run again, so they can react to the new isDrawerOpen state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Selecting page 0 here, after drawerLayout is set, means the first callback already goes
        // through a closeDrawer that has a layout to act on.
        selectItem(0);
    }

    private void selectItem(int position) {
        drawerList.setItemChecked(position, true);
        closeDrawer();
        callback.onNavigationDrawerItemSelected(position);
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home tap to open or close the drawer; any other item falls back
        // to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
