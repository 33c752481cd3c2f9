/*
 * Lets the user build a new place (name, description, hashtag tags with suggestions, a map
 * location, a lifetime of 1 to 30 days and at least one photo) and returns it to the calling
 * activity. init wires the views and listeners once the layout is bound. pickPlace and attachPhoto
 * start other activities, and their results come back through onActivityResult, which fills the
 * place coordinates and the thumbUris map. save checks every field, copies the form into place and
 * calls uploadImage. uploadImage sends each photo in the background, records the server ids in
 * thumbUris and, only if every upload returned an id, builds the image list and calls submit to
 * finish with the place as the result.
 */
package ru.jalsatix.otdam.client.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.HashTokenizer;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.util.TagsProvider;
import ru.jalsatix.otdam.model.PlaceDTO;
import ru.jalsatix.otdam.model.PlaceImageDTO;

@EActivity(R.layout.activity_place)
@OptionsMenu(R.menu.menu_place)
public class PlaceActivity extends AppCompatActivity {
    /**
     * Intent extra key under which submit hands the finished place back to the caller.
     */
    public static final String PLACE = "place";
    private static final String TAG = PlaceActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell the place picker, the image chooser and the
     * storage flow apart; 2 is also the code passed to requestPermissions.
     */
    private static final int PLACE_PICKER_REQUEST = 3;
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int REQUEST_EXTERNAL_STORAGE = 2;
    /**
     * 24 * 60 * 60 * 1000 milliseconds; save multiplies it by the chosen number of days.
     */
    private static final long ONE_DAY = 86400000L;

    @ViewById(R.id.place_name)
    EditText placeName;
    @ViewById(R.id.place_description)
    EditText placeDescription;
    @ViewById(R.id.place_tags)
    MultiAutoCompleteTextView placeTags;
    @ViewById(R.id.place_picker)
    Button placePicker;
    @ViewById(R.id.place_location)
    TextView placeLocation;
    @ViewById(R.id.place_attach_image)
    Button placeAttachImage;
    @ViewById(R.id.place_date)
    TextView placeDate;
    @ViewById(R.id.place_date_seek_bar)
    SeekBar placeDateSeekBar;
    @ViewById(R.id.thumb_list)
    LinearLayout thumbContainer;
    @Bean
    RestService restService;
    @SystemService
    LocationManager locationManager;
    /**
     * Filled in over the activity's life: coordinates in onActivityResult, text, tags, radius and
     * expiry in save, and the image list in uploadImage.
     */
    private PlaceDTO place;
    private LayoutInflater inflater;
    /**
     * file: URI string of the file the camera is asked to write to; set by createImageFile, then
     * read and cleared when the image chooser returns without data.
     */
    private String currentPhotoPath;
    /**
     * Attached images in the order they were added. Each is mapped to null until uploadImage
     * stores its server id. The keys also serve as the duplicate check in addThumbImage and as the
     * row tags used for removal.
     */
    private Map<Uri, String> thumbUris;
    /**
     * Created by startProgressDialog and stays null until the first upload starts.
     */
    private ProgressDialog progressDialog;

    @AfterViews
    void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // thumbUris and place must exist before handleIntent or any activity result can write to
        // them.
        thumbUris = new LinkedHashMap<>();
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        place = new PlaceDTO();

        placeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the required-field error that save sets once the name is non-empty;
                // emptying the field again does not restore the error.
                if (s.length() > 0) {
                    placeName.setError(null);
                }
            }
        });
        placeDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as for the name: save sets the error and typing clears it.
                if (s.length() > 0) {
                    placeDescription.setError(null);
                }
            }
        });

        // Suggestion rows show the SUGGEST_COLUMN_TEXT_1 column; the cursor starts as null and is
        // supplied by the filter query below.
        final SimpleCursorAdapter tagsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line,
                null, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[]{android.R.id.text1}, 0);
        tagsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Column 1 of the suggestion cursor is the text inserted into the field when a
                // suggestion is chosen.
                return cursor.getString(1);
            }
        });
        tagsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Queries the TagsProvider search-suggestion path, passing the typed fragment as
                // the single selection argument.
                Uri uri = Uri.withAppendedPath(TagsProvider.AUTHORITY_URI,
                        SearchManager.SUGGEST_URI_PATH_QUERY);
                return getContentResolver().query(uri, null, null,
                        new String[]{constraint.toString()}, null);
            }
        });
        placeTags.setAdapter(tagsAdapter);
        placeTags.setThreshold(0);
        placeTags.setTokenizer(new HashTokenizer());
        placeTags.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Accepts zero or more groups of '#' followed by letters, digits or underscores,
                // with optional whitespace around each. For example, "#sea #sun" passes, while
                // "sea" or "#a-b" fails. The empty string also passes, so emptiness is checked
                // separately in save.
                if (!s.toString().matches("(\\s*\\#[\\w\\d]+\\s*)*")) {
                    placeTags.setError(getString(R.string.error_invalid_tags));
                } else {
                    placeTags.setError(null);
                }
            }
        });

        // Positions 0..29 stand for 1..30 days; updateDateSeekBar and save both add 1.
        placeDateSeekBar.setMax(29);
        placeDateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDateSeekBar(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        placeDateSeekBar.setProgress(0);
        // Setting progress to the value it already holds does not fire the listener, so the label
        // is filled in explicitly here.
        updateDateSeekBar(0);

        // Applies a tag carried by the search or view intent that started the activity.
        handleIntent(getIntent());
    }

    private void updateDateSeekBar(int progress) {
        // The day count is passed both as the plural quantity and as the format argument, e.g.
        // progress 0 selects the form for 1 day.
        placeDate.setText(getResources().getQuantityString(R.plurals.place_date, progress + 1, progress + 1));
    }

    @Click(R.id.place_picker)
    void pickPlace() {
        // Removes the error that save puts on the button when no location has been chosen.
        placePicker.setError(null);
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try {
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // If Play services are missing or need updating, the picker is not shown and only a
            // log entry is written.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so a cancelled pick keeps the previous location and
        // images.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_EXTERNAL_STORAGE) {
                if (PrefsUtil.get().getPersonId() == 0) {
                    finish();
                }
            } else if (requestCode == PLACE_PICKER_REQUEST) {
                // Only the coordinates go into place; the place name is just shown in
                // placeLocation.
                Place p = PlacePicker.getPlace(data, this);
                place.setLatitude(p.getLatLng().latitude);
                place.setLongitude(p.getLatLng().longitude);
                placeLocation.setText(p.getName());
            } else if (requestCode == PICK_IMAGE_REQUEST) {
                final Uri uri;
                // A camera that wrote to EXTRA_OUTPUT may return no data, so the path saved by
                // createImageFile is used instead. The path is cleared once used so that a later
                // result without data does not add the same file again.
                if (data == null) {
                    if (currentPhotoPath != null) {
                        uri = Uri.parse(currentPhotoPath);
                    } else {
                        uri = null;
                    }
                    currentPhotoPath = null;
                } else {
                    uri = data.getData();
                }
                if (uri != null) {
                    addThumbImage(uri);
                }
            }
        }
    }

    /**
     * Adds one removable thumbnail row for a new URI and registers the URI in thumbUris with no
     * server id yet; a URI that is already present is ignored.
     */
    private void addThumbImage(final Uri uri) {
        if (!thumbUris.containsKey(uri)) {
            final View view = inflater.inflate(R.layout.thumb_place_image, thumbContainer, false);
            view.setTag(uri);
            thumbContainer.addView(view);
            final ImageView imageView = (ImageView) view.findViewById(R.id.place_thumb_image);
            // The image view has no size until it is laid out, so decoding waits for a global
            // layout pass and then uses the measured size.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // resizeImage decodes at up to about twice the view width, and
                    // extractThumbnail then center-crops to the exact view size.
                    Bitmap thumbImage = resizeImage(uri, imageView.getMeasuredWidth());
                    thumbImage = ThumbnailUtils.extractThumbnail(thumbImage, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                    if (thumbImage != null) {
                        imageView.setImageBitmap(thumbImage);
                    }
                }
            });
            ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove_button);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's tag holds its URI, so removal drops both the row and its map
                    // entry, and the same image can be attached again later.
                    thumbContainer.removeView(view);
                    thumbUris.remove(view.getTag());
                }
            });

            thumbUris.put(uri, null);
        }
    }

    /**
     * Appends the tag from a search query or a clicked suggestion to the tags text, separated by a
     * space, and moves the cursor to the end; other actions and a null tag leave the field
     * unchanged.
     */
    private void handleIntent(Intent intent) {
        String newTag = null;
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
                newTag = intent.getStringExtra(SearchManager.QUERY);
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                newTag = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            }
            if (newTag != null) {
                // trim drops the leading space when the field was empty, e.g. "" + " " + "#sun"
                // becomes "#sun".
                placeTags.setText((placeTags.getText() + " " + newTag).trim());
                placeTags.setSelection(placeTags.getText().length());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Click(R.id.place_attach_image)
    void attachPhoto() {
        // The permission request runs asynchronously; the chooser below is started without waiting
        // for the user's answer.
        verifyStoragePermissions(this);

        placeAttachImage.setError(null);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera gets a file: URI for the file, and currentPhotoPath holds the same
                // location for onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            }
        } else {
            takePictureIntent = null;
        }

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        // The chooser offers the content picker as its main intent, plus the camera and gallery
        // intents as extra entries; whichever one answers returns under PICK_IMAGE_REQUEST.
        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.image_dialog_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent, pickIntent});

        startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST);
    }

    /**
     * Uploads each attached image in map order on a background thread. Images that fail to decode
     * are skipped. The first upload that returns a null id stops the loop and shows an error, and
     * the activity stays open. Otherwise the ids go into place and submit runs.
     */
    private void uploadImage() {
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                startProgressDialog();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                RestTemplate restTemplate = new RestTemplate();
                restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
                restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
                restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
                int progress = 0;
                // Longest side, in pixels, of each uploaded image.
                int size = 2048;

                for (Map.Entry<Uri, String> entry : thumbUris.entrySet()) {
                    ByteArrayInputStream bs = null;
                    final Uri uri = entry.getKey();
                    try {
                        Bitmap bitmap;

                        // resizeImage aims at twice this size, so the decoded bitmap can still
                        // exceed 2048 and is scaled down below.
                        bitmap = resizeImage(uri, size);
                        if (bitmap == null) {
                            continue;
                        }
                        // Keeps the aspect ratio with the longer side at 2048, e.g. 3000x2000
                        // gives sizeW 2048 and sizeH (int)(2048 * 2000 / 3000) = 1365.
                        if (bitmap.getWidth() > size || bitmap.getHeight() > size) {
                            int sizeW = size;
                            int sizeH = size;
                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                sizeH = (int) (size * ((float) bitmap.getHeight() / bitmap.getWidth()));
                            } else {
                                sizeW = (int) (size * ((float) bitmap.getWidth() / bitmap.getHeight()));
                            }
                            bitmap = Bitmap.createScaledBitmap(bitmap, sizeW, sizeH, true);
                        }

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        bs = new ByteArrayInputStream(bitmapdata);

                        // The part's filename is the URI's last path segment, separate from the
                        // "filename" form value added below.
                        ByteArrayResource resource = new ByteArrayResource(bitmapdata) {
                            @Override
                            public String getFilename() throws IllegalStateException {
                                return uri.getLastPathSegment();
                            }
                        };

                        MultiValueMap<String, Object> values = new LinkedMultiValueMap<>();
                        values.add("filename", "image.jpg");
                        values.add("file", resource);

                        restService.setHeader("Content-Type", "multipart/form-data");
                        String id = restService.uploadPhoto(values);
                        // A null id aborts the whole run; ids already stored stay in thumbUris.
                        if (id == null) {
                            return false;
                        }
                        // In an insertion-ordered LinkedHashMap, replacing the value of an
                        // existing key is not a structural change, so the for-each over entrySet
                        // keeps going.
                        thumbUris.put(uri, id);
                        // Counts successful uploads only, so a skipped image leaves the dialog
                        // short of 100%.
                        publishProgress(++progress);
                    } finally {
                        if (bs != null) {
                            try {
                                bs.close();
                            } catch (IOException ioe) {
                            }
                        }
                    }
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgressDialog(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    stopProgressDialog();
                    Toast.makeText(PlaceActivity.this, getString(R.string.place_error_upload_photo), Toast.LENGTH_LONG).show();
                } else {
                    List<PlaceImageDTO> placeImageDTOs = new ArrayList<>();
                    for (Map.Entry<Uri, String> entry : thumbUris.entrySet()) {
                        // A skipped image has no server id and is left out.
                        if (entry.getValue() == null) {
                            continue;
                        }
                        PlaceImageDTO imageDTO = new PlaceImageDTO();
                        imageDTO.setUrl(entry.getValue());
                        placeImageDTOs.add(imageDTO);
                    }
                    // Replaces the image list on place with one DTO per server id, in the order
                    // the images were attached.
                    place.setImages(placeImageDTOs);
                    stopProgressDialog();
                    // The dialog is dismissed before submit finishes the activity.
                    submit();
                }
            }
        }.execute();
    }

    @OptionsItem(R.id.menu_save)
    void save() {
        // A fixed radius of 20000 is set on every save, before validation.
        place.setRadius(20000L);

        // Every check runs even after one fails, so all invalid fields are marked at once.
        boolean valid = true;
        if (placeName.getText().toString().trim().isEmpty()) {
            placeName.setError(getString(R.string.place_required));
            valid = false;
        }

        if (placeDescription.getText().toString().trim().isEmpty()) {
            placeDescription.setError(getString(R.string.place_required));
            valid = false;
        }

        if (!placeTags.getText().toString().matches("(\\s*\\#[\\w\\d]+\\s*)*")) {
            placeTags.setError(getString(R.string.error_invalid_tags));
            valid = false;
        }

        // Needed because the empty string matches the tag pattern checked above.
        if (placeTags.getText().toString().trim().isEmpty()) {
            placeTags.setError(getString(R.string.place_required));
            valid = false;
        }

        if (place.getLatitude() == null || place.getLongitude() == null) {
            // Buttons reuse their own label as the error text.
            placePicker.setError(placePicker.getText());
            valid = false;
        }

        if (thumbUris.isEmpty()) {
            placeAttachImage.setError(placeAttachImage.getText());
            valid = false;
        }

        if (valid) {
            place.setPersonId(PrefsUtil.get().getPersonId());
            place.setName(placeName.getText().toString());
            place.setDescription(placeDescription.getText().toString());
            // Expires 1 to 30 days from now, e.g. progress 6 gives now + 7 * 86400000 ms.
            place.setExpirationTime(new Date().getTime() + ONE_DAY * (placeDateSeekBar.getProgress() + 1));

            Map<String, String> tags = new LinkedHashMap<>();
            // Splitting on optional whitespace plus '#' yields an empty first piece, which is
            // skipped. The map drops repeats but keeps first-seen order, e.g. "#a #b  #a" gives
            // [#a, #b].
            for (String tag : placeTags.getText().toString().split("\\s*\\#")) {
                if (tag.length() > 0) {
                    tags.put("#" + tag.trim(), null);
                }
            }

            place.setTags(new ArrayList<>(tags.keySet()));

            // place reaches the caller only after every upload succeeds, through submit.
            uploadImage();
        }
    }

    /**
     * Returns place to the caller under the PLACE extra with RESULT_OK and closes the activity.
     */
    private void submit() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(PLACE, place);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The public Pictures directory itself; the empty child name adds no subfolder.
        File albumF = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "");
        File imageF = null;
        // Returns null and leaves currentPhotoPath unchanged when the directory neither exists nor
        // can be created.
        if (albumF.exists() || albumF.mkdirs()) {
            imageF = new File(albumF, imageFileName + ".jpg");
            currentPhotoPath = "file:" + imageF.getAbsolutePath();
        }
        return imageF;
    }

    /**
     * Decodes the image at uri with a power-of-two sample size chosen so that the decoded width
     * stays at or below twice size. Returns null when the stream cannot be opened or read.
     */
    private Bitmap resizeImage(Uri uri, int size) {
        int targetSize = size * 2;
        InputStream stream = null;
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();

            // The first pass reads only the header to get the dimensions, without allocating
            // pixels.
            bmOptions.inJustDecodeBounds = true;
            stream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, bmOptions);
            stream.close();

            final int width = bmOptions.outWidth;
            // Power-of-two sample size so the decoded width is close to targetSize
            int resizeScale = 1;
            if (width > targetSize) {
                // Equals 2 raised to ceil(log2(width / targetSize)). For example, with size 2048
                // the target is 4096; width 6000 gives log2(1.46) = 0.55, rounded up to 1, so
                // scale 2 and a 3000-wide decode. Width 9000 gives scale 4.
                resizeScale = (int) Math.pow(2, (int) Math.ceil(Math.log(targetSize / (double) width) / Math.log(0.5)));
            }

            BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
            bmOptions2.inSampleSize = resizeScale;
            // The stream is reopened because the header pass has already read it.
            stream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bmOptions2);
            stream.close();

            return bitmap;
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the stream if an exception left it open.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Requests write and read storage access together when write access is missing, and does
     * nothing once it is granted.
     */
    @TargetApi(16)
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Shows the upload progress dialog fragment under a fixed tag; an exception while showing is
     * swallowed so the upload still runs.
     */
    void startProgressDialog() {
        try {
            progressDialog = new ProgressDialog_();
            progressDialog.show(getSupportFragmentManager(), "thumbUploadProgressDialog");
        } catch (Exception e) {
            // do nothing
        }
    }

    private void updateProgressDialog(final int progress) {
        if (progressDialog != null) {
            // Turns the upload count into a percentage of all attached images using integer
            // division, e.g. 2 of 3 gives 66.
            progressDialog.setProgress(progress * 100 / thumbUris.size());
        }
    }

    /**
     * Does nothing if the dialog was never created; exceptions from dismiss are swallowed.
     */
    void stopProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
