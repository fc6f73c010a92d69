/*
 * Activity that lists the upload service types a user can add and returns the tapped row to its
 * caller. Unless opened in credential mode, each type is followed by the stored credentials
 * already bound to it. onCreate instantiates every authenticate class in serviceClasses to learn
 * its uploader class, and instantiates that uploader for its display name. Stored credential ids
 * are matched to a type through the "<id>.class" preference. Each row is a map whose "key", "img"
 * and "value" entries feed both the SimpleAdapter and onItemClick, which sends "k" and "t" back
 * through setResult and finishes. On a first run with no stored credentials it also starts
 * tutorial step 2.
 */
package com.elnolia.uploader.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.services.amazoncd.AmazonAuthorize;
import com.elnolia.uploader.services.box.BoxAuthenticate;
import com.elnolia.uploader.services.deviantart.DeviantArtAuthenticate;
import com.elnolia.uploader.services.drive.DriveAuthenticate;
import com.elnolia.uploader.services.dropbox.DropboxAuthenticate;
import com.elnolia.uploader.services.fivehundredpx.FiveHundredPxAuthenticate;
import com.elnolia.uploader.services.flickr.FlickrAuthenticate;
import com.elnolia.uploader.services.ftp.FtpAuthenticate;
import com.elnolia.uploader.services.imgur.ImgurAuthenticate;
import com.elnolia.uploader.services.ipernity.IpernityAuthenticate;
import com.elnolia.uploader.services.photobucket.PhotobucketAuthenticate;
import com.elnolia.uploader.services.photoshelter.PhotoShelterAuthorize;
import com.elnolia.uploader.services.picasa.PicasaAuthenticate;
import com.elnolia.uploader.services.skydrive.SkydriveAuthenticate;
import com.elnolia.uploader.services.smugmug.SmugmugAuthenticate;
import com.elnolia.uploader.services.sugarsync.SugarsyncAuthenticate;
import com.elnolia.uploader.services.tumblr.TumblrAuthenticate;
import com.elnolia.uploader.services.zenfolio.ZenfolioAuthenticate;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class NewActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
    protected final String className = getClass().getName();
    /**
     * One map per row in display order; the adapter shows "value" as the row text and "img" as its
     * icon.
     */
    private List items = new ArrayList();
    /**
     * The array order is the order of the type rows. Each class needs a no-arg constructor and
     * must be an OAuthActivity, or its type is skipped with a logged error.
     */
    private final Class[] serviceClasses = {AmazonAuthorize.class, BoxAuthenticate.class,
            DeviantArtAuthenticate.class, DropboxAuthenticate.class, FiveHundredPxAuthenticate.class, FlickrAuthenticate.class,
            FtpAuthenticate.class, DriveAuthenticate.class, ImgurAuthenticate.class, IpernityAuthenticate.class,
            PhotobucketAuthenticate.class, PhotoShelterAuthorize.class, PicasaAuthenticate.class, SkydriveAuthenticate.class,
            SmugmugAuthenticate.class, SugarsyncAuthenticate.class, TumblrAuthenticate.class, ZenfolioAuthenticate.class};
    /**
     * Comes from the boolean extra "c"; when true only type rows are listed and the title is
     * new_credential.
     */
    private boolean editMode;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.logClass(getClass());
        this.editMode = getIntent().getBooleanExtra("c", false);
        setContentView(R.layout.new_service);
        getSupportActionBar().setTitle(this.editMode ? R.string.new_credential : R.string.new_service);
        SharedPreferences psPref = AppPreferences.getPreferences(getApplicationContext());
        JSONArray services = new JSONArray();
        try {
            // The same credentials key is read in both modes; a missing, empty or malformed value
            // leaves services empty.
            String jsVal = psPref.getString(getString(R.string.credentials), "");
            services = !"".equals(jsVal) ? new JSONArray(jsVal) : services;
        } catch (JSONException e) {
        }
        this.items = new ArrayList();
        for (Class clazz : this.serviceClasses) {
            try {
                // The outer catch wraps the whole body, so a failure in the cast, reflection or
                // getServiceName before the row is added drops this type and its credential rows.
                OAuthActivity oAuthActivity = (OAuthActivity) clazz.newInstance();
                Map map = new HashMap();
                map.put("key", clazz.getName());
                map.put("img", Integer.valueOf(R.drawable.transparent));
                map.put("value", ((BaseUploadService) Class.forName(oAuthActivity.getUploaderClassName()).newInstance()).getServiceName());
                this.items.add(map);
                // Example: with stored credentials ["a","b"] where "a.class" names the Flickr
                // uploader class, the Flickr type row is followed by a row keyed "a", showing
                // "a.name" or "undefined" when that is unset.
                if (!this.editMode) {
                    int i = 0;
                    while (i < services.length()) {
                        try {
                            String service = services.getString(i);
                            // Empty ids are skipped; an unreadable element is logged and the loop
                            // moves to the next index.
                            if (service.length() != 0) {
                                String loginClass = psPref.getString(service + ".class", null);
                                if (oAuthActivity.getUploaderClassName().equals(loginClass)) {
                                    map = new HashMap();
                                    map.put("img", Integer.valueOf(R.drawable.list_arrow));
                                    map.put("key", service);
                                    map.put("value", psPref.getString(service + ".name", "undefined"));
                                    this.items.add(map);
                                }
                            }
                        } catch (JSONException e2) {
                            Logger.logError(this.className, "Error in JSON", e2);
                        }
                        i++;
                    }
                }
            } catch (Exception e3) {
                Logger.logError(this.className, "Erro recuperando dados da credencial", e3);
            }
        }
        ((ListView) findViewById(R.id.listView2)).setAdapter(new SimpleAdapter(this, this.items, R.layout.new_service_item, new String[]{"value", "img"}, new int[]{R.id.nsi_fdrowtext, R.id.image}));
        ((ListView) findViewById(R.id.listView2)).setOnItemClickListener(this);
        // Tutorial step 2 targets listView2, so it starts only after the list has been set up
        // above.
        if (services.length() == 0 && getIntent().getBooleanExtra(getString(R.string.first_run), false)) {
            startActivity(TutorialActivity.createTutorialIntent(this, 2));
        }
    }

    @Override
    public void onItemClick(AdapterView adapter, View arg1, int position, long arg3) {
        Intent i = new Intent();
        // "k" is the authenticate class name for a type row, or the stored credential id for a
        // credential row.
        i.putExtra("k", (String) ((Map) adapter.getItemAtPosition(position)).get("key"));
        // "t" is 1 for a service type and 2 for an existing credential.
        i.putExtra("t", ((Integer) ((Map) adapter.getItemAtPosition(position)).get("img")).intValue() == R.drawable.transparent ? 1 : 2);
        // The caller gets both extras with RESULT_OK. "t" comes from the row icon, so changing the
        // drawable of either row kind changes what is returned.
        setResult(RESULT_OK, i);
        finish();
    }
}
