/*
 * Turns each push into work on the listener's thread: a place push is parsed and handed on, while
 * a message push costs a synchronous REST call, a write to the local chat store and then either a
 * broadcast or a notification. The choice between the last two reads the active chat id kept in
 * PrefsUtil, and both use one tag string per chat. A push with neither key is ignored.
 */
package ru.jalsatix.otdam.client.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.ChatDao_;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.view.ChatActivity;
import ru.jalsatix.otdam.client.view.ChatActivity_;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

/**
 * Receives pushes. A place push ("placeId", "latitude", "longitude", "radius") goes to
 * PlacePushHandler; a message push ("messageId") is fetched, stored and shown in its open chat or
 * as a notification for that chat.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // placeId is checked first, so a push carrying both keys is handled only as a place push.
        if (data.getString("placeId") != null) {
            PlaceDTO place = new PlaceDTO();
            // All four values arrive as strings; a missing or malformed one makes valueOf throw
            // before the handler is reached.
            place.setId(Long.valueOf(data.getString("placeId")));
            place.setLatitude(Double.valueOf(data.getString("latitude")));
            place.setLongitude(Double.valueOf(data.getString("longitude")));
            place.setRadius(Long.valueOf(data.getString("radius")));
            PlacePushHandler_.getInstance_(this).handle(place);
        } else if (data.getString("messageId") != null) {
            // Only the id goes to the server, wrapped with the device built from DeviceBuilder;
            // the server answers with the full message.
            RequestDTO<MessageDTO> request = new RequestDTO<>();
            request.setDevice(new DeviceBuilder(this).build());
            MessageDTO message = new MessageDTO();
            message.setId(Long.valueOf(data.getString("messageId")));
            request.setPayload(message);
            // A null result skips storing, broadcasting and notifying.
            message = RestService_.getInstance_(this).getMessage(request);
            // A null chat means the message could not be stored or was already there.
            Chat chat = message != null ? ChatDao_.getInstance_(this).save(message) : null;
            if (chat != null) {
                // This string is both the local broadcast action and the notification tag, so a
                // receiver registered for it reloads the open chat, and a newer notification for
                // the same chat replaces the older one.
                String chatTag = "chat_with_" + chat.getPersonId();
                // When the chat is open, no notification is shown; the broadcast makes the chat
                // reload itself.
                if (PrefsUtil.get().getActiveChatId() == chat.getPersonId()) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(chatTag));
                } else {
                    notifyMessage(chat, message, chatTag);
                }
            }
        }
    }

    /**
     * Builds a notification that opens ChatActivity_ for the sender on tap and is dismissed by
     * that tap.
     */
    private void notifyMessage(Chat chat, MessageDTO message, String chatTag) {
        Intent intent = new Intent(this, ChatActivity_.class);
        intent.putExtra(ChatActivity.PERSON, chat.getPersonId());
        // The request code comes from the person id, so each chat gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its extras; for example, id 2147483648 gives 2147483648 %
        // 2147483647 = 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (chat.getPersonId() % Integer.MAX_VALUE),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Falls back to the new_message string when the sender's name is not stored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_location_place)
                .setContentTitle(chat.getPersonName() != null ? chat.getPersonName() : getString(R.string.new_message))
                .setContentText(message.getText())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The same sound and vibration settings as place notifications.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty ringtone preference sets no sound at all.
        String ringtone = prefs.getString("place_ringtone", "");
        if (ringtone != null && !ringtone.isEmpty()) {
            builder.setSound(Uri.parse(ringtone));
        }
        // Vibration is on when the preference was never set.
        if (prefs.getBoolean("place_vibrate", true)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(chatTag, 1, builder.build());
    }
}
