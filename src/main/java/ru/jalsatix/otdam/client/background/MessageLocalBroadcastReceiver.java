/*
 * Bridges a local broadcast to the chat screen: each intent this receiver gets, whatever its
 * action or extras, makes the given ChatActivity reload its messages.
 */
package ru.jalsatix.otdam.client.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalsatix.otdam.client.view.ChatActivity;

/**
 * Reloads the open chat when a message for it arrives.
 */
public class MessageLocalBroadcastReceiver extends BroadcastReceiver {

    /**
     * The receiver keeps this activity referenced for as long as it stays registered.
     */
    private final ChatActivity chatActivity;

    public MessageLocalBroadcastReceiver(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        chatActivity.reloadMessages();
    }
}
