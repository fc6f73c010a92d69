/*
 * Checks geotagging on upload. pictureWhileLocating turns on geotagging, EXIF rewrite and the
 * given timeout, enables the network location provider, registers storage figures and drops an 8x8
 * JPEG written by ImageIO into the watched folder. The tests first run services until a location
 * listener is registered. They then either simulate a fix and read the GPS tags of the uploaded
 * file with Sanselan, or send no fix and expect the original bytes. The helper sets locations and
 * onServer, and the tests read them.
 */
package com.elnolia.uploader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GeotagTest {
    private ServiceFlow flow;
    private ShadowLocationManager locations;
    private File onServer;

    /** Geotagging and its rewrite on, the network provider on, a JPEG without EXIF in the folder */
    private byte[] pictureWhileLocating(int timeout) throws Exception {
        flow = new ServiceFlow(true);
        flow.dropbox();
        onServer = flow.server.file("dropbox", "Photos/photo.jpg");
        flow.prefs.edit().putBoolean(ServiceFlow.string(R.string.pref_geotag_gps), true)
                .putBoolean(ServiceFlow.string(R.string.pref_geotag_rewrite), true)
                .putInt(ServiceFlow.string(R.string.pref_geotag_timeout), timeout).commit();
        locations = shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Registers block figures for the app's external files directory, so a space check there
        // finds room.
        ShadowStatFs.registerStats(TestApp.app().getExternalFilesDir(null), 100000, 100000, 100000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes a bare JPEG with no EXIF block, so Sanselan finds no metadata in it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        flow.newPicture("photo.jpg", jpeg.toByteArray());
        // Returns the same bytes that were put in the folder, for comparison with the server copy.
        return jpeg.toByteArray();
    }

    @Test
    public void uploadedPictureCarriesTheLocationInItsExif() throws Exception {
        pictureWhileLocating(60);
        // A fix is simulated only after a listener is registered, since a fix sent earlier reaches
        // no one.
        flow.runServices(() -> !locations.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(10);
        locations.simulateLocation(fix);
        flow.runServices(onServer::exists);
        TiffImageMetadata.GPSInfo gps = ((JpegImageMetadata) Sanselan.getMetadata(onServer)).getExif().getGPS();
        // The 0.0001-degree tolerance absorbs rounding from EXIF's rational number format.
        assertEquals(48.8584, gps.getLatitudeAsDegreesNorth(), 0.0001);
        assertEquals(2.2945, gps.getLongitudeAsDegreesEast(), 0.0001);
    }

    @Test
    public void withoutAFixBeforeTheTimeoutThePictureGoesAsItIs() throws Exception {
        // A timeout of 1 instead of 60 lets the wait end without any fix.
        byte[] picture = pictureWhileLocating(1);
        flow.runServices(() -> !locations.getLocationUpdateListeners().isEmpty());
        flow.runServices(onServer::exists);
        // Identical bytes and no metadata show the picture was sent unchanged.
        assertArrayEquals(picture, Files.readAllBytes(onServer.toPath()));
        assertNull(Sanselan.getMetadata(onServer));
    }
}
