/*
 * Drives PushListenerService with message pushes while a chat with one person is open. A push from
 * that person must appear in the open chat's list and be marked read on the server, with no
 * notification. A push from anyone else must instead post a notification tied to that person's
 * chat. That notification's intent opens the chat showing the new message.
 */
package ru.jalsatix.otdam.client.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.view.ChatActivity;
import ru.jalsatix.otdam.client.view.ChatActivity_;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.PersonDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushListenerServiceTest extends AppTest {

    /**
     * Only the message id goes in the data, as a string, so the text shown later has to come from
     * the server.
     */
    private static void pushMessage(PushListenerService service, MessageDTO message) {
        Bundle data = new Bundle();
        data.putString("messageId", String.valueOf(message.getId()));
        service.onMessageReceived("gcm", data);
    }

    /**
     * Builds a fresh view for the first row from the adapter instead of reading laid-out children;
     * returns null for an empty list.
     */
    private static String firstText(ChatActivity_ chat) {
        ListView list = chat.findViewById(R.id.messages_list);
        return list.getCount() == 0 ? null
                : ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_view)).getText().toString();
    }

    @Test
    public void messagePushShowsInOpenChatOtherwiseNotifiesForThatChat() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PersonDTO me = signIn("Ann");
        PersonDTO bob = server.addPerson("Bob", null);
        PersonDTO cat = server.addPerson("Cat", null);
        ChatActivity_ open = Robolectric.buildActivity(ChatActivity_.class,
                new Intent(app, ChatActivity_.class).putExtra(ChatActivity.PERSON, bob.getId())).setup().get();
        // Waiting for the title keeps the first push from arriving before the chat is set up.
        waitFor(() -> "Bob".equals(String.valueOf(open.getSupportActionBar().getTitle())));
        PushListenerService service = Robolectric.setupService(PushListenerService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        MessageDTO hi = server.addMessage(bob.getId(), me.getId(), "Hi", null);
        pushMessage(service, hi);
        waitFor(() -> "Hi".equals(firstText(open)) && server.getReadMessageIds().contains(hi.getId()));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        pushMessage(service, server.addMessage(cat.getId(), me.getId(), "Hello", null));
        // Read without waiting, so the notification must already be posted when onMessageReceived
        // returns; its tag is built from the sender id and its id is 1.
        Notification notification = shadowOf(notifications).getNotification("chat_with_" + cat.getId(), 1);
        assertEquals("Cat", shadowOf(notification).getContentTitle());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ChatActivity_ chat = Robolectric.buildActivity(ChatActivity_.class, intent).setup().get();
        assertEquals("Hello", firstText(chat));
        // Two read ids: Hi from the open chat, and Hello once its chat was opened from the
        // notification.
        waitFor(() -> server.getReadMessageIds().size() == 2);
    }
}
