/*
 * Creates and versions the SQLite file chats.db through OrmLite: on first open both tables are
 * built from the annotated Chat and Message classes, and on any version change every stored chat
 * and message is discarded and the tables are built again.
 */
package ru.jalsatix.otdam.client.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.jalsatix.otdam.client.dao.model.Chat;
import ru.jalsatix.otdam.client.dao.model.Message;

/**
 * The local chat store: one table of chats and one of their messages.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "chats.db";
    /**
     * Raising this number makes onUpgrade run, which wipes all local chats.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, Message.class);
        } catch (SQLException e) {
            // SQLException is checked, so it is rethrown unchecked and opening the database fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Message is dropped before Chat, the table its chat_id column points to; true ignores
            // errors such as a missing table.
            TableUtils.dropTable(connectionSource, Message.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        onCreate(database, connectionSource);
    }
}
