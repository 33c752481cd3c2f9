/*
 * Lists local chats that contain at least one message, newest lastUpdate first, read through
 * ORMLite DAOs into a list shared with ContactListAdapter. A tap opens ChatActivity_ for that
 * person, and a long press starts a contextual action mode in which taps mark items by person id
 * through MultiChoiceHelper. The remove action deletes the marked chats and their messages. The
 * list is rebuilt on resume and after removal. EventBus delivery is active between onStart and
 * onStop, and a PageChangedEvent in that window ends any open selection.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.DatabaseHelper;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.event.PageChangedEvent;
import ru.jalsatix.otdam.client.util.MultiChoiceHelper;

@EFragment(R.layout.fragment_contacts)
public class FragmentContacts extends Fragment {

    private static final String TAG = FragmentContacts.class.getSimpleName();
    /**
     * The same list instance is handed to the adapter, so refreshChats must refill it in place and
     * the caller must then notify the adapter.
     */
    private final List<Chat> chats = new ArrayList<>();
    @ViewById(R.id.contact_list)
    ListView contactListView;
    @ViewById(R.id.contact_empty)
    TextView emptyView;
    private ContactListAdapter contactListAdapter;
    private Dao<Chat, Long> chatDao;
    private Dao<Message, Long> messageDao;
    private MultiChoiceHelper<Long> multiChoiceHelper;

    @AfterViews
    void init() {
        setHasOptionsMenu(true);

        // OpenHelperManager counts references, so this getHelper is paired with releaseHelper in
        // onDestroyView.
        DatabaseHelper dbHelper
                = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        try {
            chatDao = dbHelper.getDao(Chat.class);
            messageDao = dbHelper.getDao(Message.class);
            refreshChats();
        } catch (SQLException e) {
            // A DAO failure is only logged, and the list then stays empty.
            Log.e(TAG, e.getMessage(), e);
        }

        contactListAdapter = new ContactListAdapter(getActivity(), chats);
        contactListView.setAdapter(contactListAdapter);
        contactListView.setEmptyView(emptyView);

        multiChoiceHelper = new MultiChoiceHelper<>(contactListView);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // While selection is in progress, a tap marks the item by its person id instead of
                // opening the chat.
                if (multiChoiceHelper.isInProgress()) {
                    multiChoiceHelper.setSelected(view, chats.get(position).getPersonId());
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity_.class);
                    intent.putExtra("PERSON", chats.get(position).getPersonId());
                    startActivity(intent);
                }
            }
        });
        contactListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!multiChoiceHelper.isInProgress()) {
                    // The action mode is kept so a page change can finish it later. Finishing it
                    // runs onDestroyActionMode, which stops the selection.
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);

                    multiChoiceHelper.start();
                    multiChoiceHelper.setSelected(view, chats.get(position).getPersonId());
                } else {
                    multiChoiceHelper.setSelected(view, chats.get(position).getPersonId());
                }
                // Returning true consumes the long press, so no item click also fires for it.
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageChangedEvent event) {
        // Leaving the page ends an active selection. Without a selection there is no action mode
        // to finish.
        if (multiChoiceHelper.isInProgress()) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            refreshChats();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The adapter holds the same list, so this notification makes it show the rebuilt
        // contents.
        contactListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the reference taken in init.
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // The host is assumed to be MainActivity. The contacts menu is left out while its
            // navigation drawer is open.
            MainActivity mainActivity = (MainActivity) activity;
            FragmentNavigationDrawer drawer = mainActivity.getNavigationDrawer();
            if (drawer == null || !drawer.isDrawerOpen()) {
                inflater.inflate(R.menu.menu_contacts, menu);
                super.onCreateOptionsMenu(menu, inflater);
            } else {
                super.onCreateOptionsMenu(menu, inflater);
            }
        } else {
            inflater.inflate(R.menu.menu_contacts, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Rebuilds the shared list from the database in descending lastUpdate order and drops chats
     * whose message collection is empty. For example, three stored chats where one has no messages
     * yields two rows.
     */
    private void refreshChats() throws SQLException {
        chats.clear();
        QueryBuilder<Chat, Long> queryBuilder = chatDao.queryBuilder();
        queryBuilder.orderBy("lastUpdate", false);
        PreparedQuery<Chat> preparedQuery = queryBuilder.prepare();
        List<Chat> list = chatDao.query(preparedQuery);
        if (list != null && !list.isEmpty()) {
            for (Chat chat : list) {
                if (!chat.getMessages().isEmpty()) {
                    chats.add(chat);
                }
            }
        }
    }

    /**
     * Set when a long press starts selection and used by onEvent to close it.
     */
    private ActionMode actionMode;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_edit_contacts, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_contacts_remove:
                    try {
                        for (Chat chat : chats) {
                            // The selection holds person ids, which also serve as chat ids for
                            // deleteById.
                            if (multiChoiceHelper.getSelectedItems().contains(chat.getPersonId())) {
                                // A chat's messages are deleted before the chat row itself.
                                messageDao.delete(chat.getMessages());
                                chatDao.deleteById(chat.getPersonId());
                            }
                        }
                        // The list is rebuilt here, and the adapter is notified when finishing the
                        // mode triggers onDestroyActionMode.
                        refreshChats();
                    } catch (SQLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection state and redraws the rows so their selection marks disappear.
            multiChoiceHelper.stop();
            contactListAdapter.notifyDataSetChanged();
        }
    };
}
