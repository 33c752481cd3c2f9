/*
 * Renders the messages of one chat as bubble rows, reading directly from the list it was given, so
 * its owner refills that list and then calls notifyDataSetChanged. Messages whose sender equals
 * the stored person id are placed on the right with the user's own photo, and all others on the
 * left with the chat partner's photo. Each row shows the text with smileys, a time stamp relative
 * to the start of the current day, a status indicator taken from the numeric status, and a place
 * link when the message has a place id. The user id, own photo and day boundary are read once, in
 * the constructor.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.util.SmileyParser;

public class ChatListAdapter extends BaseAdapter {

    private static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();

    /**
     * Holds a row's child views, stored as the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        LinearLayout chatBubble;
        ImageView photoView;
        TextView textView;
        TextView timeView;
        ImageView statusView;
        ProgressBar progressBar;
        TextView placeView;
    }

    private Chat chat;
    private List<Message> messages;
    private LayoutInflater inflater;

    private final DateFormat timeFormat;
    private final DateFormat dateTimeFormat;
    private final Date currentDay;

    private final long myPersonId;
    private final String myPhoto;

    private final String titleChatAboutPlace;

    public ChatListAdapter(Context context, List<Message> messages, Chat chat) {
        this.messages = messages;
        this.chat = chat;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myPersonId = PrefsUtil.get().getPersonId();
        myPhoto = PrefsUtil.get().getPersonPhoto();

        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        // clear() zeroes every field, including the time of day, and the date parts are then
        // copied from now. At 15:42, currentDay is 00:00 of that same day, so a message from 09:10
        // shows the time only and one from the previous evening shows the date and time.
        Calendar curCalendar = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, curCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_YEAR, curCalendar.get(Calendar.DAY_OF_YEAR));
        currentDay = calendar.getTime();

        titleChatAboutPlace = context.getString(R.string.chat_about_place);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the Message.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);

        ViewHolder holder;

        // Rows are inflated only when the list has none to recycle; otherwise the cached holder is
        // reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_chat, parent, false);

            holder = new ViewHolder();
            holder.chatBubble = (LinearLayout) convertView.findViewById(R.id.chat_bubble);
            holder.photoView = (ImageView) convertView.findViewById(R.id.person_photo);
            holder.textView = (TextView) convertView.findViewById(R.id.text_view);
            holder.timeView = (TextView) convertView.findViewById(R.id.text_time);
            holder.statusView = (ImageView) convertView.findViewById(R.id.message_status);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.placeView = (TextView) convertView.findViewById(R.id.place_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RelativeLayout.LayoutParams bubbleParams = (RelativeLayout.LayoutParams) holder.chatBubble.getLayoutParams();
        RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();

        // Because rows are recycled, each branch explicitly sets or clears every rule the other
        // branch adds; addRule with 0 removes that rule, so a recycled right-side row does not
        // keep its RIGHT_OF or ALIGN_PARENT_RIGHT rules.
        if (message.getFrom() == myPersonId) {
            bubbleParams.addRule(RelativeLayout.RIGHT_OF, 0);
            bubbleParams.addRule(RelativeLayout.LEFT_OF, R.id.person_photo);
            photoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            photoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.chatBubble.setBackgroundResource(R.drawable.chat_right);

            if (myPhoto != null) {
                IMAGE_LOADER.displayImage(myPhoto, holder.photoView);
            } else {
                holder.photoView.setImageResource(R.drawable.ic_contact_picture_small);
            }
        } else {
            bubbleParams.addRule(RelativeLayout.RIGHT_OF, R.id.person_photo);
            bubbleParams.addRule(RelativeLayout.LEFT_OF, 0);
            photoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            photoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            holder.chatBubble.setBackgroundResource(R.drawable.chat_left);

            if (chat.getPersonPhoto() != null) {
                // The partner photo URL gets sz and width parameters taken from the ImageView's
                // current width; a width of 96 appends "&sz=96&width=96".
                IMAGE_LOADER.displayImage(
                        chat.getPersonPhoto()
                                + "&sz=" + holder.photoView.getWidth()
                                + "&width=" + holder.photoView.getWidth(),
                        holder.photoView);
            } else {
                holder.photoView.setImageResource(R.drawable.ic_contact_picture_small);
            }
        }

        // The modified params are set back on the views so the rule changes take effect.
        holder.photoView.setLayoutParams(photoParams);
        holder.chatBubble.setLayoutParams(bubbleParams);

        holder.textView.setText(SmileyParser.getInstance().addSmileySpans(message.getText()));

        if (message.getDate().before(currentDay)) {
            holder.timeView.setText(dateTimeFormat.format(message.getDate()));
        } else {
            holder.timeView.setText(timeFormat.format(message.getDate()));
        }

        // Status 0 shows the spinner; 10, 20 and 30 show the sent, viewed and error icons; any
        // other value, such as the -10 and -20 that ChatActivity uses, shows neither.
        if (message.getStatus() == 0) {
            holder.statusView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (message.getStatus() == 10) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setImageResource(R.drawable.ic_status_sent);
            holder.progressBar.setVisibility(View.GONE);
        } else if (message.getStatus() == 20) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setImageResource(R.drawable.ic_status_viewed);
            holder.progressBar.setVisibility(View.GONE);
        } else if (message.getStatus() == 30) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setImageResource(R.drawable.ic_status_error);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        if (message.getPlaceId() != null) {

            holder.placeView.setVisibility(View.VISIBLE);
            holder.placeView.setMovementMethod(LinkMovementMethod.getInstance());

            holder.placeView.setText(Html.fromHtml(titleChatAboutPlace + " <a href='"
                    + "ru.jalsatix.otdam.client://detail/"
                    + message.getPlaceId() + "'>" + message.getPlaceName() + "</a>"));
        } else {
            holder.placeView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
