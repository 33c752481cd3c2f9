/*
 * Adapter that shows a list of place images, one ImageView per row, each fetched by the shared
 * ImageLoader from the REST file endpoint. The constructor fixes a 160 dp target size in pixels,
 * which every request sends as the s parameter, and getItemId is simply the position.
 */
package ru.jalsatix.otdam.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.rest.RestClient_;
import ru.jalsatix.otdam.client.util.CommonUtil;
import ru.jalsatix.otdam.model.PlaceImageDTO;

/**
 * The detail screen's image strip; each image is loaded by its id as PlaceListAdapter does.
 */
public class ImageListAdapter extends BaseAdapter {

    private static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();
    private final List<PlaceImageDTO> images;
    private final LayoutInflater inflater;
    private final int photoSize;

    public ImageListAdapter(Context context, List<PlaceImageDTO> images) {
        this.images = images;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        photoSize = CommonUtil.dpToPx(160, context);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_image, parent, false));
        // A recycled view is reset to the placeholder first, so a reused row does not keep showing
        // the previous row's image while the new one loads.
        imageView.setImageResource(R.drawable.ic_empty);
        // The base URL comes from the RestClient_ root-url system property, with a built-in
        // fallback; for example, an image url of abc and a photoSize of 320 yield the base
        // followed by /file/get/abc?s=320.
        IMAGE_LOADER.displayImage(System.getProperty(RestClient_.ROOT_URL_PROPERTY, "http://otdam.example/rest") + "/file/get/" + images.get(position).getUrl()
                + "?s=" + photoSize, imageView);
        return imageView;
    }
}
