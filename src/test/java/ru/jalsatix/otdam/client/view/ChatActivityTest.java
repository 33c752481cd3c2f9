/*
 * Drives the chats page and ChatActivity_ against the server and the local ChatDao tables. Rows
 * are read by asking the list adapter for a fresh view, and a message's state by the drawable
 * resource of its status icon, so checks do not depend on layout passes. The sending tests rely on
 * the chat list changing only when the main looper runs. This lets the test see the spinner and
 * the row count before the result arrives.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.ChatDao;
import ru.jalsatix.otdam.client.dao.ChatDao_;
import ru.jalsatix.otdam.client.dao.DatabaseHelper;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.PersonDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns a new view per call, so it reflects the adapter's current data rather than what is
     * on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 when the status icon is hidden; otherwise it returns the resource id its drawable
     * was created from, such as R.drawable.ic_status_sent.
     */
    private static int status(View row) {
        ImageView icon = row.findViewById(R.id.message_status);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Waits for the title Bob, so it only suits chats with a person named Bob, as in every test
     * here.
     */
    private ChatActivity_ open(Intent intent) throws Exception {
        ChatActivity_ chat = Robolectric.buildActivity(ChatActivity_.class, intent).setup().get();
        waitFor(() -> "Bob".equals(String.valueOf(chat.getSupportActionBar().getTitle())));
        return chat;
    }

    private Intent chatWith(PersonDTO person) {
        return new Intent(app, ChatActivity_.class).putExtra(ChatActivity.PERSON, person.getId());
    }

    private static void send(ChatActivity_ chat, String text) {
        ((EditText) chat.findViewById(R.id.input_box)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    @Test
    public void chatsPageListsNewestFirstOpensAndDeletesSelected() throws Exception {
        PersonDTO me = signIn("Ann");
        ChatDao dao = ChatDao_.getInstance_(app);
        String[] names = {"Bob", "Cat", "Dan"};
        PersonDTO dan = null;
        for (int i = 0; i < 3; i++) {
            dan = server.addPerson(names[i], null);
            MessageDTO message = server.addMessage(dan.getId(), me.getId(), "Hi " + i, null);
            // 86400000 ms is one day, so the three messages fall on days 1000, 1001 and 1002, and
            // Dan's is the newest.
            message.setCreateTime(86400000L * (1000 + i));
            dao.save(message);
        }
        MessageDTO older = server.addMessage(me.getId(), dan.getId(), "Old", null);
        // Saved after the others but stamped at 1000 ms, this must not replace Dan's last message
        // or date.
        older.setCreateTime(1000L);
        dao.save(older);
        // A chat for person 50 with no messages; the page must leave it out, giving 3 rows rather
        // than 4.
        Chat empty = new Chat();
        empty.setPersonId(50L);
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getDao(Chat.class).create(empty);

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Item 2 of the drawer opens the chats page.
        main.onNavigationDrawerItemSelected(2);
        waitFor(() -> main.findViewById(R.id.contact_list) != null);
        ListView list = main.findViewById(R.id.contact_list);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Dan", text(first, R.id.contact_name));
        assertEquals("Hi 2", text(first, R.id.last_message));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(86400000L * 1002)),
                text(first, R.id.last_message_time));
        // Bob's chat, the oldest, ends up last.
        assertEquals("Bob", text(row(list, 2), R.id.contact_name));

        list.performItemClick(first, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(dan.getId().longValue(), next.getLongExtra(ChatActivity.PERSON, 0));

        // A long click starts selection with Dan's row; a normal click then adds Cat's row at
        // position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
        list.performItemClick(row(list, 1), 1, 1);
        main.getWindow().getDecorView().findViewById(R.id.action_contacts_remove).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", text(row(list, 0), R.id.contact_name));
        // Of four messages, Dan's two and Cat's one go with their chats, leaving only Bob's.
        assertEquals(1, OpenHelperManager.getHelper(app, DatabaseHelper.class).getDao(Message.class).countOf());
    }

    @Test
    public void sendShowsSpinnerThenSentAndPlaceGoesWithFirstMessageOnly() throws Exception {
        signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        Long sofa = server.addPlace(bob.getId(), place("Sofa", 55.7, 37.6, "#sofa")).getId();
        ChatActivity_ chat = open(chatWith(bob).putExtra(ChatActivity.PLACE, sofa)
                .putExtra(ChatActivity.PLACE_NAME, "Sofa"));
        ListView list = chat.findViewById(R.id.messages_list);

        // The spinner is asserted while this thread holds the lock on server, so the check comes
        // before any server work that waits for that lock.
        synchronized (server) {
            send(chat, "Is it free?");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.progress_bar).getVisibility());
        }
        waitFor(() -> status(row(list, 0)) == R.drawable.ic_status_sent);
        // The second message goes through the same open chat and must reach its own sent status.
        send(chat, "When?");
        waitFor(() -> list.getCount() == 2 && status(row(list, 1)) == R.drawable.ic_status_sent);

        // The list changes only when the main looper runs, not on the thread that sends.
        send(chat, "Now?");
        waitOffLooper(() -> server.getMessages().size() >= 3);
        // The server already holds the third message, but the adapter still has two rows.
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> list.getCount() == 3 && status(row(list, 2)) == R.drawable.ic_status_sent);

        List<MessageDTO> sent = server.getMessages();
        assertEquals(3, sent.size());
        assertEquals("Is it free?", sent.get(0).getText());
        // Only the first message carries the place id passed in the intent; the second goes
        // without it.
        assertEquals(sofa, sent.get(0).getPlaceId());
        assertNull(sent.get(1).getPlaceId());
        assertEquals(R.drawable.ic_status_sent, status(row(list, 0)));
        assertEquals(R.drawable.ic_status_sent, status(row(list, 1)));
        // The place heading shows on the first row only.
        assertEquals("About place: Sofa", text(row(list, 0), R.id.place_title));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.place_title).getVisibility());
    }

    @Test
    public void serverFailureMarksMessageError() throws Exception {
        signIn("Ann");
        // A wrong pass code makes the send fail, so the server stores no message and the row shows
        // the error icon.
        PrefsUtil.get().setPassCode("wrong");
        ChatActivity_ chat = open(chatWith(server.addPerson("Bob", null)));
        ListView list = chat.findViewById(R.id.messages_list);

        send(chat, "Hi");
        waitFor(() -> status(row(list, 0)) == R.drawable.ic_status_error);
        assertTrue(server.getMessages().isEmpty());
    }

    @Test
    public void receivedMessagesShownAndMarkedReadAndUserActionOpensProfile() throws Exception {
        PersonDTO me = signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        MessageDTO hi = server.addMessage(bob.getId(), me.getId(), "Hi", null);
        // The message is stored locally before the activity opens, so it shows on first load.
        ChatDao_.getInstance_(app).save(hi);
        ChatActivity_ chat = open(chatWith(bob));

        assertEquals("Hi", text(row(chat.findViewById(R.id.messages_list), 0), R.id.text_view));
        // Opening the chat marks the received message read on the server.
        waitFor(() -> server.getReadMessageIds().contains(hi.getId()));

        // The user action's intent is captured and started by hand as UserActivity_, which must
        // show Bob's name.
        shadowOf(chat).clickMenuItem(R.id.action_user);
        Intent next = shadowOf(chat).getNextStartedActivity();
        UserActivity_ user = Robolectric.buildActivity(UserActivity_.class, next).setup().get();
        waitFor(() -> "Bob".equals(text(user.getWindow().getDecorView(), R.id.user_name)));
    }
}
