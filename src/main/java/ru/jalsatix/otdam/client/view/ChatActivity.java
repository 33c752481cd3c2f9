/*
 * Shows one conversation with the person whose id arrives in the PERSON extra, backed by the local
 * ORMLite Chat and Message tables and by RestService. init loads or creates the Chat row keyed by
 * that id, copies its messages into the list that ChatListAdapter renders, and registers a local
 * broadcast receiver for that chat. Sending stores the message locally with status 0, then
 * putMessage posts it in the background and records 10 on success or 30 on failure. reloadMessages
 * rebuilds the list from the database, then notifyMessageRead reports messages in status -10 and
 * moves them to -20.
 */
package ru.jalsatix.otdam.client.view;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.background.MessageLocalBroadcastReceiver;
import ru.jalsatix.otdam.client.dao.DatabaseHelper;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.NotifyMessageDTO;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.RequestDTO;

@EActivity(R.layout.activity_chat)
@OptionsMenu(R.menu.menu_chat)
public class ChatActivity extends AppCompatActivity {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Intent extra keys: PERSON holds the other person's id as a long, PLACE an optional place id,
     * PLACE_NAME that place's name; both place extras go with the next message sent.
     */
    public static final String PERSON = "PERSON";
    public static final String PLACE = "PLACE";
    public static final String PLACE_NAME = "PLACE_NAME";

    public static final int UPDATE_CHAT_REQUEST_CODE = 1;

    @ViewById(R.id.messages_list)
    ListView messagesList;

    @ViewById(R.id.input_box)
    EditText inputBox;

    @Bean
    RestService restService;

    private Dao<Chat, Long> chatDao;
    private Dao<Message, Long> messageDao;

    /**
     * Id of the other person; it is also the Chat primary key (queryForId(person)), and the suffix
     * of the broadcast action and notification tag.
     */
    private long person;
    /**
     * Non-zero only until the first message is sent, which carries the place and resets it.
     */
    private long placeId;

    private Chat chat;

    private ChatListAdapter messagesAdapter;
    /**
     * The same list instance is handed to the adapter and refilled in place, so the adapter sees
     * every reload; code that changes or scans it synchronizes on the list itself.
     */
    private final List<Message> messages = new ArrayList<>();

    private DeviceDTO device;
    private DatabaseHelper databaseHelper;

    private MessageLocalBroadcastReceiver broadcastReceiver;

    @SystemService
    NotificationManager notificationManager;

    private String placeName;

    /**
     * Runs after view injection, so messagesList exists for setAdapter; missing PERSON or PLACE
     * extras read as 0.
     */
    @AfterViews
    void init() {
        device = new DeviceBuilder(this).build();

        person = getIntent().getLongExtra(PERSON, 0);
        placeId = getIntent().getLongExtra(PLACE, 0);
        placeName = getIntent().getStringExtra(PLACE_NAME);

        broadcastReceiver = new MessageLocalBroadcastReceiver(this);
        // The receiver listens on "chat_with_" plus the person id and is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("chat_with_" + person));

        // Paired with OpenHelperManager.releaseHelper in onDestroy.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            chatDao = databaseHelper.getDao(Chat.class);
            messageDao = databaseHelper.getDao(Message.class);

            chat = chatDao.queryForId(person);

            // The first time a person is opened no row exists; creating it gives outgoing messages
            // a chat to reference and lets reloadMessages find it later.
            if (chat == null) {
                chat = new Chat();
                chat.setPersonId(person);
                chatDao.create(chat);
            }

            // Runs in the background and only asks the server when the stored name is missing.
            updatePersonDetails(chat);
            updateTitle();

            synchronized (messages) {
                // A freshly created chat can return null here, so the list may start empty.
                if (chat.getMessages() != null) {
                    messages.addAll(chat.getMessages());
                }
            }

            messagesAdapter = new ChatListAdapter(this, messages, chat);
            messagesList.setAdapter(messagesAdapter);

            cancelNotification();
            notifyMessageRead();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the chat when the result for the auth request arrives and no person id has been
        // stored yet.
        if (requestCode == LoginActivity.REQUEST_AUTH
                && PrefsUtil.get().getPersonId() == 0) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The active chat id stays set while the activity is visible and goes back to 0 in onStop,
        // where the preferences are saved.
        PrefsUtil.get().setActiveChatId(person);
        reloadMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PrefsUtil.get().setActiveChatId(0L);
        PrefsUtil.get().save();
    }

    @OptionsItem(R.id.action_user)
    void onOptionUser() {
        Intent intent = new Intent(ChatActivity.this, UserActivity_.class);
        intent.putExtra(PERSON, person);

        startActivity(intent);
    }

    @Click(R.id.btn_chat_send)
    void onSendMessageClick() {
        String text = inputBox.getText().toString();
        // Whitespace-only input is ignored, and the text is sent trimmed, so "  hi " becomes "hi".
        if (!text.trim().isEmpty()) {
            RequestDTO<MessageDTO> request = new RequestDTO<>();
            request.setDevice(device);

            MessageDTO message = new MessageDTO();
            message.setFrom(request.getDevice().getPersonId());
            message.setTo(person);
            message.setText(text.trim());

            // The place goes only with the first message after opening; zeroing placeId stops
            // later messages from carrying it, and saveOutgoing clears placeName the same way.
            if (placeId != 0) {
                message.setPlaceId(placeId);
                placeId = 0;
            }

            request.setPayload(message);

            // The message is stored first with status 0, so it appears with a spinner before the
            // network call; if the save fails, nothing is sent and the input is kept.
            Message chatMessage = saveOutgoing(message);

            if (chatMessage != null) {
                putMessage(request, chatMessage);

                inputBox.setText("");
                reloadMessages();
            }
        }
    }

    /**
     * Runs on a background thread: a returned server id is stored with status 10, and a null
     * result gives status 30. The row is then updated and reloadMessages posts the refresh to the
     * UI thread.
     */
    @Background
    void putMessage(RequestDTO<MessageDTO> request, Message chatMessage) {
        Long savedMessageId = restService.putMessage(request);

        if (savedMessageId != null) {
            chatMessage.setMessageId(savedMessageId);
            chatMessage.setStatus(10);
        } else {
            chatMessage.setStatus(30);
        }

        try {
            messageDao.update(chatMessage);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        reloadMessages();
    }

    /**
     * If the server returns no person, it returns early without refreshing the list or title;
     * otherwise the name and photo are saved and both UI updates are posted to the UI thread.
     */
    @Background
    void updatePersonDetails(Chat chat) {

        if (chat.getPersonName() == null) {
            PersonDTO person = restService.getPerson(chat.getPersonId());

            if (person == null) {
                return;
            }

            chat.setPersonName(person.getName());
            chat.setPersonPhoto(person.getPhoto());

            try {
                chatDao.update(chat);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        notifyDataSetChanged();
        updateTitle();
    }

    /**
     * Queries the chat again so getMessages reflects rows written since init, refills the shared
     * list under its lock, then starts the read report.
     */
    @UiThread
    public void reloadMessages() {
        cancelNotification();

        try {
            Chat chat = chatDao.queryForId(person);
            synchronized (messages) {
                messages.clear();
                messages.addAll(chat.getMessages());
            }

            notifyDataSetChanged();
            notifyMessageRead();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Serial execution keeps two scans from running at once. Each status -10 message is set to -20
     * and saved while the lock is held, so the next scan skips it.
     */
    @Background(serial = "notifyMessageRead")
    void notifyMessageRead() {
        Set<Long> messagesId = new HashSet<>();

        synchronized (messages) {
            for (Message message : messages) {
                if (message.getStatus() == -10) {
                    messagesId.add(message.getMessageId());
                    message.setStatus(-20);
                    try {
                        messageDao.update(message);
                    } catch (SQLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        if (!messagesId.isEmpty()) {
            RequestDTO<NotifyMessageDTO> request = new RequestDTO<>();
            request.setDevice(device);

            NotifyMessageDTO notifyMessage = new NotifyMessageDTO();
            // Addressed from the other person to this user, listing the ids of the messages just
            // switched to -20; no request is made when none were found.
            notifyMessage.setTo(PrefsUtil.get().getPersonId());
            notifyMessage.setFrom(person);
            notifyMessage.setMessagesId(messagesId);

            request.setPayload(notifyMessage);

            restService.notifyMessageRead(request);
        }
    }

    private void cancelNotification() {
        // Cancels the notification stored under this chat's tag with id 1.
        notificationManager.cancel("chat_with_" + person, 1);
    }

    @UiThread
    public void notifyDataSetChanged() {
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Builds a Message with the current date and status 0, attaches the pending place name only
     * when the place id is positive, and updates the chat's lastUpdate. Any exception makes it
     * return null, which onSendMessageClick treats as "do not send".
     */
    private Message saveOutgoing(MessageDTO message) {
        Message chatMessage = null;
        try {

            chatMessage = new Message();
            chatMessage.setChat(chat);
            chatMessage.setFrom(message.getFrom());
            chatMessage.setText(message.getText());
            chatMessage.setDate(new Date());
            chatMessage.setStatus(0);
            chatMessage.setPlaceId(message.getPlaceId());
            if (message.getPlaceId() != null && message.getPlaceId() > 0) {
                chatMessage.setPlaceName(placeName);
                placeName = null;
            }
            messageDao.create(chatMessage);

            chat.setLastUpdate(new Date());
            chatDao.update(chat);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            chatMessage = null;
        }

        return chatMessage;
    }

    /**
     * Marked UiThread because updatePersonDetails calls it from a background thread; nothing
     * changes until the name is known.
     */
    @UiThread
    void updateTitle() {
        if (chat != null && chat.getPersonName() != null) {
            getSupportActionBar().setTitle(chat.getPersonName());
        }
    }
}
