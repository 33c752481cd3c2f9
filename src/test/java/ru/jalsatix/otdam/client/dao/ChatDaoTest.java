/*
 * Checks ChatDao against the ORMLite tables it writes. A saved message creates or reuses one chat
 * row keyed by the other person, plus one message row. saveAll and clear work on both tables at
 * once. Rows are counted and read back directly through the database helper rather than through
 * the DAO.
 */
package ru.jalsatix.otdam.client.dao;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.PersonDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ChatDaoTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both tables are read with Long primary keys; queryForId on Chat takes the person id.
     */
    private <T> Dao<T, Long> table(Class<T> type) throws Exception {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class).getDao(type);
    }

    @Test
    public void saveMakesChatOfOtherPersonAndSkipsUnknownPersonAndDuplicates() throws Exception {
        PersonDTO me = signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        Long sofa = server.addPlace(bob.getId(), place("Sofa", 55.7, 37.6, "#sofa")).getId();
        ChatDao dao = ChatDao_.getInstance_(context);

        MessageDTO sent = server.addMessage(me.getId(), bob.getId(), "Is it free?", sofa);
        // The message was sent by me, yet the chat belongs to Bob, the other side.
        Chat chat = dao.save(sent);
        assertEquals(bob.getId(), chat.getPersonId());
        assertEquals("Bob", chat.getPersonName());
        // Saving the same message again returns null, and sender 99 is not a known person, so
        // nothing is stored for that one either.
        assertNull(dao.save(sent));
        assertNull(dao.save(server.addMessage(99L, me.getId(), "Hi", null)));

        List<Message> messages = table(Message.class).queryForAll();
        assertEquals(1, messages.size());
        // The stored message carries the place name derived from the place id, not just the id.
        assertEquals("Sofa", messages.get(0).getPlaceName());
        assertEquals(1, table(Chat.class).countOf());
    }

    @Test
    public void saveAllStoresAllKeepingNewestUpdateAndClearEmptiesBoth() throws Exception {
        PersonDTO me = signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        MessageDTO newer = server.addMessage(bob.getId(), me.getId(), "Yes", null);
        MessageDTO older = server.addMessage(me.getId(), bob.getId(), "Free?", null);
        newer.setCreateTime(2000L);
        older.setCreateTime(1000L);
        ChatDao dao = ChatDao_.getInstance_(context);

        // The newer message is saved first, yet the chat ends with lastUpdate 2000 rather than the
        // later-saved 1000.
        dao.saveAll(Arrays.asList(newer, older));
        assertEquals(2, table(Message.class).countOf());
        assertEquals(2000L, table(Chat.class).queryForId(bob.getId()).getLastUpdate().getTime());

        dao.clear();
        assertEquals(0, table(Message.class).countOf());
        assertEquals(0, table(Chat.class).countOf());
    }
}
