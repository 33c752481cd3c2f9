/*
 * Binds a list of places to list rows, each showing the first image as a small photo, the name,
 * and the tags joined by spaces. getView reuses row views through ViewHolder and loads photos with
 * the shared ImageLoader from the server's file endpoint.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.rest.RestClient_;
import ru.jalsatix.otdam.client.util.CommonUtil;
import ru.jalsatix.otdam.model.PlaceDTO;

public class PlaceListAdapter extends BaseAdapter {
    private static final String TAG = PlaceListAdapter.class.getSimpleName();
    private static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();
    /**
     * 48dp converted to pixels for this device, sent as the s parameter of each photo URL.
     */
    private final int photoSize;
    private List<PlaceDTO> places;
    private LayoutInflater inflater;

    public PlaceListAdapter(final Context context, List<PlaceDTO> places) {
        this.places = places;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        photoSize = CommonUtil.dpToPx(48, context);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PlaceDTO at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PlaceDTO item = places.get(position);
        ViewHolder holder;
        // Child views are looked up only for newly inflated rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_place, parent, false);

            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.place_photo);
            holder.name = (TextView) convertView.findViewById(R.id.place_name);
            holder.tags = (TextView) convertView.findViewById(R.id.place_tags);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Cancels a pending load and resets to the placeholder first so a recycled row never shows
        // the previous row's photo.
        IMAGE_LOADER.cancelDisplayTask(holder.photo);
        holder.photo.setImageResource(R.drawable.ic_empty);
        if (item.getImages() != null && !item.getImages().isEmpty()) {
            // The URL is the root + "/file/get/" + the first image's url + "?s=" + photoSize. The
            // root comes from the system property named by RestClient_.ROOT_URL_PROPERTY, with a
            // fixed fallback.
            IMAGE_LOADER.displayImage(
                    System.getProperty(RestClient_.ROOT_URL_PROPERTY, "http://otdam.example/rest") + "/file/get/"
                            + item.getImages().iterator().next().getUrl() + "?s=" + photoSize,
                    holder.photo);
        }
        holder.name.setText(item.getName());
        holder.tags.setText(TextUtils.join(" ", item.getTags()));

        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView tags;
    }
}
