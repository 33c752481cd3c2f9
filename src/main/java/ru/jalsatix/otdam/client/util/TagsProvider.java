/*
 * A ContentProvider that the system search UI queries for suggestions. query takes the typed text,
 * asks the server through RestService_ and returns the tags as a MatrixCursor. It only reads:
 * insert, delete and update throw UnsupportedOperationException, and onCreate does no setup.
 */
package ru.jalsatix.otdam.client.util;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.model.TagsRequestDTO;

/**
 * Search suggestions: the tags the server knows that start with the typed text. Column 1 is the
 * tag; the intent extra data carries it for the suggestion's VIEW intent.
 */
public class TagsProvider extends ContentProvider {

    public static final String AUTHORITY = "ru.jalsatix.otdam.client.util.TagsProvider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // Only URIs whose first path segment is the search-suggestion query segment get an answer;
        // any other URI gets null instead of a cursor.
        if (segments.isEmpty() || !SearchManager.SUGGEST_URI_PATH_QUERY.equals(segments.get(0))) {
            return null;
        }
        // The text comes from selectionArgs when a selection argument is supplied. Otherwise it
        // comes from the last path segment, so .../search_suggest_query/caf gives "caf". A bare
        // query path falls back to an empty string.
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0]
                : segments.size() > 1 ? uri.getLastPathSegment() : "";
        TagsRequestDTO request = new TagsRequestDTO();
        request.setTag(text.trim());
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The server call runs synchronously inside query. A null answer leaves the cursor with no
        // rows.
        List<String> tags = RestService_.getInstance_(getContext()).askTags(request);
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                // The row index serves as _ID, and the tag fills both the displayed text and the
                // intent extra data.
                cursor.addRow(new Object[]{i, tags.get(i), tags.get(i)});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the search-suggestion MIME type.
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
