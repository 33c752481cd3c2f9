/*
 * Fragment listing the saved favourite tags, with long-press multi-selection for removal. init,
 * run once the views are bound, fills the list from PrefsUtil and wires the taps: a long press
 * starts the contextual action mode and MultiChoiceHelper, and later taps pass rows to the helper
 * while selection is in progress. The remove action deletes the selected tags from the saved list,
 * saves it and refreshes. While the fragment is started it listens on the EventBus: a
 * TagsChangedEvent reloads the list and a PageChangedEvent ends any selection in progress.
 */
package ru.jalsatix.otdam.client.view;

import android.app.SearchManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.PageChangedEvent;
import ru.jalsatix.otdam.client.event.TagsChangedEvent;
import ru.jalsatix.otdam.client.util.MultiChoiceHelper;
import ru.jalsatix.otdam.client.util.PrefsUtil;

/**
 * The favourite tags. A tag is added through the search action, whose query reaches
 * MainActivity.handleTag; tags are removed the way chats are, by selecting them.
 */
@EFragment(R.layout.fragment_tag)
public class FragmentTag extends Fragment {

    @ViewById(R.id.tag_list)
    ListView tagListView;

    @ViewById(R.id.tag_empty)
    TextView emptyView;

    @SystemService
    SearchManager searchManager;

    /**
     * The adapter is built over this very list, so refreshTags refills it in place rather than
     * replacing it; a new list object would leave the adapter showing the old contents.
     */
    private final List<String> tags = new ArrayList<>();
    private ArrayAdapter<String> tagsAdapter;
    private MultiChoiceHelper<String> multiChoiceHelper;
    private ActionMode actionMode;

    @AfterViews
    void init() {
        setHasOptionsMenu(true);
        tagsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, tags);
        tagListView.setAdapter(tagsAdapter);
        tagListView.setEmptyView(emptyView);
        refreshTags();

        multiChoiceHelper = new MultiChoiceHelper<>(tagListView);
        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap does nothing outside selection mode; inside it, the tapped row and
                // its tag go to the helper.
                if (multiChoiceHelper.isInProgress()) {
                    multiChoiceHelper.setSelected(view, tags.get(position));
                }
            }
        });
        tagListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first long press starts the action mode and the helper; later long
                // presses just pass their row on like a tap, and returning true consumes the long
                // click so no plain click follows it.
                if (!multiChoiceHelper.isInProgress()) {
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    multiChoiceHelper.start();
                }
                multiChoiceHelper.setSelected(view, tags.get(position));
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means tag and page events reach this
        // fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TagsChangedEvent event) {
        refreshTags();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageChangedEvent event) {
        // Finishing the action mode triggers onDestroyActionMode, which stops the helper; when no
        // selection is in progress actionMode is left alone.
        if (multiChoiceHelper.isInProgress()) {
            actionMode.finish();
        }
    }

    /**
     * The list is cleared and refilled from the saved tags before the adapter is notified; for
     * example, after two of five tags are removed the list shows the remaining three.
     */
    private void refreshTags() {
        tags.clear();
        tags.addAll(PrefsUtil.get().getTags());
        tagsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tag, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_add_tag).getActionView();
        // Points the search widget at the activity's own searchable configuration, so a submitted
        // query goes to the activity as a search intent rather than to this fragment.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.action_add_tag));
        super.onCreateOptionsMenu(menu, inflater);
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_edit_tags, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu is unchanged, since onCreateActionMode builds
            // it in full.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_tags_remove) {
                // The selected tags are removed directly from the list PrefsUtil holds and then
                // persisted with save; refreshTags then copies the result back into tags.
                PrefsUtil.get().getTags().removeAll(multiChoiceHelper.getSelectedItems());
                PrefsUtil.get().save();
                refreshTags();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every way out of the mode, whether the remove action, the back key or a
            // PageChangedEvent, ending selection and redrawing the rows so their selected look is
            // cleared.
            multiChoiceHelper.stop();
            tagsAdapter.notifyDataSetChanged();
        }
    };
}
