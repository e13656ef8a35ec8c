/*
 * Builds a screen of photos from the extras it was started with. The title comes from the
 * description extra, and the photo extra is parsed as a JSON array that yields one
 * NetworkImageView per element, added to the layout in array order. Each image URL is made by
 * filling the format string with the element's event id and key. The shared ImageLoader then
 * fetches it while the blank rounded shape shows in its place.
 */
package it.lannora.gt13_9;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the photos of one event: the title is the event's cause (PhotoDesc) and each entry of
 * PhotoJson is loaded from Constants.API_PHOTOS_URL through the application's ImageLoader.
 */
public class PhotosActivity extends Activity {

    public static final String DEBUG_TAG = "PhotosActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString(Constants.PHOTO_DESC));

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPhotos);
        ImageLoader imageLoader = ApplicationController.getInstance().getImageLoader();
        // A malformed array or element is logged and ends the loop, but views already added for
        // earlier elements stay on screen.
        try {
            JSONArray photos = new JSONArray(extras.getString(Constants.PHOTO_JSON));
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                // Inflating with the layout as parent but without attaching keeps the item's
                // layout params, and addView below does the attaching.
                NetworkImageView image = (NetworkImageView) getLayoutInflater().inflate(R.layout.item_photo, layout, false);
                image.setDefaultImageResId(R.drawable.shape_rounded_blank);
                // optString does not throw for a missing id or key, so such an entry still gets a
                // view with a URL built from what it has.
                image.setImageUrl(String.format(Constants.API_PHOTOS_URL,
                        photo.optString(Constants.PHOTO_EVENT_ID), photo.optString(Constants.PHOTO_KEY)), imageLoader);
                layout.addView(image);
            }
        } catch (JSONException e) {
            ApplicationController.getInstance().printStackToLog(DEBUG_TAG, "Photos", e);
        }
    }
}
