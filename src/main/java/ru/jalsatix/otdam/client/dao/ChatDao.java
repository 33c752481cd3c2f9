/*
 * Stores incoming chat messages in a local ORMLite database, creating one chat row per other
 * person and keeping each chat's last-update time at its newest message. The public methods are
 * synchronized on the instance, obtain the database helper, and release it in finally so the
 * helper's reference count stays balanced even when a query fails. A SQLException is logged to
 * Crashlytics and not rethrown. New chats and place names are filled in from the REST service, so
 * saving can wait on the network.
 */
package ru.jalsatix.otdam.client.dao;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.PersonDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

@EBean
public class ChatDao {

    @RootContext
    Context context;

    @Bean
    RestService restService;

    /**
     * Returns the chat the message was added to, or null when the message was a duplicate, the
     * other person could not be fetched, or a SQLException occurred.
     */
    public synchronized Chat save(MessageDTO messageDTO) {
        Chat chat = null;
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Chat, Long> chatDao = helper.getDao(Chat.class);
            Dao<Message, Long> messageDao = helper.getDao(Message.class);
            chat = saveMessage(messageDTO, chatDao, messageDao);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return chat;
    }

    public synchronized void saveAll(List<MessageDTO> messageDTOs) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Chat, Long> chatDao = helper.getDao(Chat.class);
            Dao<Message, Long> messageDao = helper.getDao(Message.class);
            // Messages are saved in list order; a SQLException from one ends the loop, so later
            // messages in the list are not saved.
            for (MessageDTO messageDTO : messageDTOs) {
                saveMessage(messageDTO, chatDao, messageDao);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private Chat saveMessage(MessageDTO messageDTO, Dao<Chat, Long> chatDao, Dao<Message, Long> messageDao) throws SQLException {
        Long personChatId = null;
        // The chat is keyed by the other party: for a message sent by this user that is the
        // recipient, otherwise the sender.
        if (PrefsUtil.get().getPersonId() == messageDTO.getFrom()) {
            personChatId = messageDTO.getTo();
        } else {
            personChatId = messageDTO.getFrom();
        }

        // A missing chat is created only if the server returns the person; otherwise nothing is
        // stored and null is returned.
        Chat chat = chatDao.queryForId(personChatId);
        if (chat == null) {
            chat = new Chat();
            PersonDTO personDTO = restService.getPerson(personChatId);
            if (personDTO == null) {
                return null;
            }
            chat.setPersonId(personDTO.getId());
            chat.setPersonName(personDTO.getName());
            chat.setPersonPhoto(personDTO.getPhoto());
            chatDao.create(chat);
        }

        boolean isMessagePresent = false;
        // Counts rows with this message id, capped at one, so a message already stored is skipped
        // and null is returned.
        QueryBuilder<Message, Long> queryBuilder = messageDao.queryBuilder().limit(1L).setCountOf(true);
        Where<Message, Long> where = queryBuilder.where().eq("messageId", messageDTO.getId());
        queryBuilder.setWhere(where);
        isMessagePresent = messageDao.countOf(queryBuilder.prepare()) > 0;

        if (isMessagePresent) {
            chat = null;
        } else {
            Message message = new Message();
            message.setChat(chat);
            message.setMessageId(messageDTO.getId());
            message.setFrom(messageDTO.getFrom());
            message.setText(messageDTO.getText());
            message.setDate(new Date(messageDTO.getCreateTime()));
            message.setStatus(-10);

            // A positive place id is looked up on the server; the place id and name are stored on
            // the message only if the lookup returns a place.
            if (messageDTO.getPlaceId() != null && messageDTO.getPlaceId() > 0) {
                RequestDTO<PlaceDTO> request = new RequestDTO<>();
                request.setDevice(new DeviceBuilder(context).build());
                PlaceDTO place = new PlaceDTO();
                place.setId(messageDTO.getPlaceId());
                request.setPayload(place);
                place = restService.getPlace(request);
                if (place != null) {
                    message.setPlaceId(messageDTO.getPlaceId());
                    message.setPlaceName(place.getName());
                }
            }

            messageDao.create(message);

            // Last update only moves forward: with last update at 10:00, a message dated 09:00
            // leaves it at 10:00, while one dated 11:00 sets it to 11:00.
            if (chat.getLastUpdate() == null || chat.getLastUpdate().before(message.getDate())) {
                chat.setLastUpdate(message.getDate());
            }


            chatDao.update(chat);
        }

        return chat;

    }

    public synchronized void clear() {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Chat, Long> chatDao = helper.getDao(Chat.class);
            Dao<Message, Long> messageDao = helper.getDao(Message.class);
            // Messages are deleted before chats so no message is left referring to a removed chat.
            messageDao.delete(messageDao.deleteBuilder().prepare());
            chatDao.delete(chatDao.deleteBuilder().prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

}
