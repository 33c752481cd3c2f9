/*
 * An AndroidAnnotations subclass of ChatActivity that injects its services and views and sends
 * certain calls to the right thread. onCreate sets the notification manager and RestService_
 * before the parent's onCreate, then inflates activity_chat. Each setContentView variant fires
 * onViewChanged, which binds the message list and input box, wires the send button and then calls
 * init(). Three overrides post the parent's method to the main thread through UiThreadExecutor,
 * and the other three hand it to BackgroundExecutor.
 */
package ru.jalsatix.otdam.client.view;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.MessageDTO;
import ru.jalsatix.otdam.model.RequestDTO;

public final class ChatActivity_
    extends ChatActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current while the parent's onCreate runs, so views
        // built there report to it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so notificationManager and restService are already set while
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView, which leads to onViewChanged and then
        // init().
        setContentView(R.layout.activity_chat);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier made current just above, so content changes reach
        // onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
        restService = RestService_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the parent has set the content, so findViewById can
        // see the new views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a view of a type other than the caller expects fails with
        // ClassCastException where the result is assigned.
        return ((T) this.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either field stays null if the layout has no view with that id.
        messagesList = hasViews.internalFindViewById(R.id.messages_list);
        inputBox = hasViews.internalFindViewById(R.id.input_box);
        View view_btn_chat_send = ((View) hasViews.internalFindViewById(R.id.btn_chat_send));
        // No listener is set when the layout has no send button.
        if (view_btn_chat_send!= null) {
            view_btn_chat_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSendMessageClick();
                }
            });
        }
        // init runs only after messagesList and inputBox are bound.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated before the parent's onCreateOptionsMenu runs, so that method finds
        // the chat items.
        menuInflater.inflate(R.menu.menu_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles the item first; only items it leaves unhandled reach the action_user
        // check.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.action_user) {
            onOptionUser();
            return true;
        }
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // The parent's refresh is posted to the main thread, so a background task can ask for it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ChatActivity_.super.notifyDataSetChanged();
            }

        }, 0L);
    }

    @Override
    public void reloadMessages() {
        // Reloading is posted to the main thread in the same way as the refresh above.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ChatActivity_.super.reloadMessages();
            }

        }, 0L);
    }

    @Override
    void updateTitle() {
        // The title change is also posted to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ChatActivity_.super.updateTitle();
            }

        }, 0L);
    }

    @Override
    void putMessage(final RequestDTO<MessageDTO> request, final Message chatMessage) {
        // The parent's putMessage runs on a BackgroundExecutor thread with no delay, using the
        // request and message captured as final.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChatActivity_.super.putMessage(request, chatMessage);
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler instead of
                    // being lost with the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void updatePersonDetails(final Chat chat) {
        // The parent's updatePersonDetails runs off the main thread for the chat that was passed
        // in.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChatActivity_.super.updatePersonDetails(chat);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void notifyMessageRead() {
        // Tasks that share the serial name notifyMessageRead run one after another, not side by
        // side.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "notifyMessageRead") {

            @Override
            public void execute() {
                try {
                    ChatActivity_.super.notifyMessageRead();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
