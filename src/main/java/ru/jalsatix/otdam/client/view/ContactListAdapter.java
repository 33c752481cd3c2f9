/*
 * Renders the chat list, one row per Chat, with the partner's photo, a name, and that chat's
 * newest message with its time. The constructor fixes the time formats and the start of the
 * current day, and gets the Message DAO through OpenHelperManager. Each call to getView runs a
 * database query on the calling thread to fetch that chat's newest message. Messages from before
 * today show only the date, and today's messages show only the time.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.dao.DatabaseHelper;
import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;
import ru.jalsatix.otdam.client.util.SmileyParser;

public class ContactListAdapter extends BaseAdapter {

    private static final String TAG = ContactListAdapter.class.getSimpleName();
    private static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();

    /**
     * Caches a row's child views as its tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView lastMessage;
        TextView time;
    }

    private List<Chat> chats;
    private Context context;
    private LayoutInflater inflater;

    private final DateFormat timeFormat;
    private final DateFormat dateFormat;
    private final Date currentDay;
    private Dao<Message, Long> messageDao;

    public ContactListAdapter(Context context, List<Chat> chats) {
        this.context = context;
        this.chats = chats;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        // Midnight at the start of today, fixed when the adapter is built; for example, at 15:42
        // it is 00:00 of the same day.
        Calendar curCalendar = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, curCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_YEAR, curCalendar.get(Calendar.DAY_OF_YEAR));
        currentDay = calendar.getTime();

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            messageDao = databaseHelper.getDao(Message.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the Chat.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Chat chat = chats.get(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_contact, parent, false);

            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.contact_photo);
            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.last_message);
            holder.time = (TextView) convertView.findViewById(R.id.last_message_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (chat.getPersonPhoto() != null) {
            // The photo URL gets sz and width parameters set to the ImageView's current width,
            // such as "&sz=96&width=96" for 96.
            IMAGE_LOADER.displayImage(
                    chat.getPersonPhoto()
                            + "&sz=" + holder.photo.getWidth()
                            + "&width=" + holder.photo.getWidth(),
                    holder.photo);
        } else {
            holder.photo.setImageResource(R.drawable.ic_contact_picture_small);
        }

        // Falls back to the new_chat string while the partner's name has not been fetched yet.
        holder.name.setText(chat.getPersonName() != null
                ? chat.getPersonName()
                : context.getString(R.string.new_chat));


        // The chat_id column is compared with getPersonId, and a descending date order with a
        // limit of 1 keeps only the newest row.
        try {

            // latest message of this chat
            QueryBuilder<Message, Long> queryBuilder = messageDao.queryBuilder()
                    .orderBy("date", false).limit(1L);
            Where<Message, Long> where = queryBuilder.where().eq("chat_id", chat.getPersonId());
            queryBuilder.setWhere(where);
            List<Message> messages = messageDao.query(queryBuilder.prepare());

            // An empty chat blanks both fields, because a recycled row may still hold another
            // chat's text and time.
            if (messages != null && !messages.isEmpty()) {
                // A null text shows as an empty string instead of going through SmileyParser.
                holder.lastMessage.setText(messages.get(0).getText() != null
                        ? SmileyParser.getInstance().addSmileySpans(messages.get(0).getText()) : "");

                // A message from before today shows the medium date only; today's messages show
                // the short time.
                if (messages.get(0).getDate().before(currentDay)) {
                    holder.time.setText(dateFormat.format(messages.get(0).getDate()));
                } else {
                    holder.time.setText(timeFormat.format(messages.get(0).getDate()));
                }
            } else {
                holder.lastMessage.setText("");
                holder.time.setText("");
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return convertView;
    }
}
