/*
 * Drives the picture-note commands through the host and checks the file and name that reach the
 * core. PickAndTakeIntent taps a chooser item and captures the camera or gallery intent before the
 * document activity answers it. WriteJpeg lays down a JPEG of chosen size and EXIF orientation,
 * and receiveResult hands the activity the answer. The Gallery provider answers the picked content
 * URI with one row. Its column depends on the static s_sPath, which a test sets before the pick.
 * Outcomes are read from the core's recorded calls and from the decoded bounds of the written
 * file.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.widget.TextView;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePictureTest
{
    /** The gallery app's content provider: one image, its file path in the DATA column. */
    public static class Gallery extends ContentProvider
    {
        /**
         * Static, so the provider instance that Robolectric creates reads the value the test set.
         * A null path switches the cursor to the _ID column, modelling a gallery that exposes no
         * file path.
         */
        static String s_sPath;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order, and always returns a single-row
         * cursor. Picks with different URIs therefore see the same row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // without a path, a gallery that gives no file path column
            MatrixCursor c = new MatrixCursor(new String[] { s_sPath != null ? MediaStore.Images.Media.DATA : MediaStore.Images.Media._ID });
            // With no path, the row holds only the id "1", so no DATA column exists to resolve a
            // file from.
            c.addRow(new Object[] { s_sPath != null ? s_sPath : "1" });
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Builds a blank ARGB bitmap of the given size and compresses it to JPEG bytes at quality 90,
     * then writes it to path. It then reopens the file with ExifInterface to set the orientation
     * tag. The EXIF step must come after the file is written, because ExifInterface reads and
     * rewrites the existing file. Any I/O failure propagates as IOException.
     */
    private static void WriteJpeg(String path, int width, int height, String orientation) throws IOException
    {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(path))
        {
            jpeg.writeTo(out);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
    }

    /** Picks an item of the chooser and takes the other app's intent before the host answers it. */
    private static Intent PickAndTakeIntent(AppHost host, String item)
    {
        host.tap(item);
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so posted UI work can start the other app's activity.
        for (int i = 0; i < 500; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null)
            {
                // The matching for-result entry is taken as well, so a later pick finds only its
                // own launch.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                return started;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and keeps polling rather than aborting the wait.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("no intent started");
    }

    private static String DrawingFolder()
    {
        // The folder of the open drawing, where photos and gallery copies are expected to land.
        return new File(CadCore.GetDrawingPath()).getParent();
    }

    /** A photo is scaled to the preferred width, turned by its EXIF orientation, and its path returned. */
    @Test
    public void photoIsScaledAndTurnedByItsExif() throws IOException
    {
        AppHost host = FromStart.toSampleDrawing();
        // With a resolution of 100, the 400 by 200 shot turned a quarter turn becomes 200 by 400.
        // Scaled by a quarter, that gives the 50 by 100 the assertions expect, so the larger side
        // ends at 100.
        CadCore.SetPreference("Touch.ImageResolution", 100);
        CadCore.PostBehindCheck("_PICTURENOTE\n");
        host.settle();
        Intent camera = PickAndTakeIntent(host, "Take a photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        CFxDocumentActivity doc = (CFxDocumentActivity) host.top();
        // The camera is expected to write to the chooser's prepared file name, so the JPEG is
        // written there directly.
        String shot = doc.getImageChooser().getFileName();
        WriteJpeg(shot, 400, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // A camera result carries no data intent; the file at the prepared name is the result.
        shadowOf(doc).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle();

        assertEquals("CFxImageChooser.getImageName " + shot, CadCore.GetLastCall("CFxImageChooser.getImageName"));
        assertEquals(DrawingFolder(), new File(shot).getParent());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without loading pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot, o);
        assertEquals(50, o.outWidth);
        assertEquals(100, o.outHeight);
    }

    /** A gallery image, sized in the size dialog, is copied into the drawing's folder under a free name; Cancel, or a gallery without a file path, gives none. */
    @Test
    public void galleryImageIsCopiedUnderAFreeNameAndCancelGivesNone() throws IOException
    {
        AppHost host = FromStart.toSampleDrawing();
        // Manual sizing makes a size dialog appear after the pick; the later "pick 3" step answers
        // it.
        CadCore.SetPreference("Touch.SelectImageFileSizeManually", true);
        File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "door.jpg");
        WriteJpeg(picked.getPath(), 40, 30, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        // An existing door.jpg in the drawing folder forces the copy onto a free name, which the
        // assertions expect to be door-1.jpg.
        assertTrue(new File(DrawingFolder(), "door.jpg").createNewFile());
        Gallery.s_sPath = picked.getPath();
        // Registers the provider under the authority used by the result URIs below.
        Robolectric.setupContentProvider(Gallery.class, "com.pelvaria.test.gallery");

        CadCore.PostBehindCheck("_PICTURENOTE\n");
        host.settle();
        Intent gallery = PickAndTakeIntent(host, "Choose an image");
        // The started intent is a chooser that wraps the ACTION_PICK intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        CFxDocumentActivity doc = (CFxDocumentActivity) host.top();
        shadowOf(doc).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.pelvaria.test.gallery/1")));
        host.settle();
        host.step("pick 3");   // Original

        File copy = new File(DrawingFolder(), "door-1.jpg");
        assertEquals("CFxImageChooser.getImageName " + copy.getPath(), CadCore.GetLastCall("CFxImageChooser.getImageName"));
        // Equal length shows the Original choice copied the bytes without re-encoding.
        assertEquals(picked.length(), copy.length());
        // No door.jpg may be left behind in the app's cache folder.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "door.jpg").exists());

        // Kept to check that a cancelled or failed pick leaves the same message loop running.
        CFxMessageLoop loop = CFxApplication.GetApplication().GetMessageLoop();
        CadCore.PostBehindCheck("_PICTURENOTE\n");
        host.settle();
        host.step("tap Cancel");
        // Cancel sends the core an empty image name.
        assertEquals("CFxImageChooser.getImageName ", CadCore.GetLastCall("CFxImageChooser.getImageName"));
        assertSame(loop, CFxApplication.GetApplication().GetMessageLoop());

        // Without a path the provider returns only an id. The pick then yields no file, and the
        // message loop must stay the same object.
        Gallery.s_sPath = null;
        CadCore.PostBehindCheck("_PICTURENOTE\n");
        host.settle();
        gallery = PickAndTakeIntent(host, "Choose an image");
        shadowOf(doc).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.pelvaria.test.gallery/2")));
        host.settle();
        assertSame(loop, CFxApplication.GetApplication().GetMessageLoop());
    }

    /** A picture note shows its picture with the time as title and the description as note. */
    @Test
    public void pictureNoteShowsDescriptionAndTime() throws IOException
    {
        AppHost host = FromStart.toSampleDrawing();
        File picture = new File(DrawingFolder(), "wall.jpg");
        WriteJpeg(picture.getPath(), 40, 30, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        // The command is followed by three lines, read as the picture path, the description and
        // the time.
        CadCore.PostBehindCheck("_SHOWPICTURENOTE\n" + picture.getPath() + "\nCrack in the wall\n2024-05-02 10:15\n");
        host.settle();

        FromStart.expect(host, CFxPictureView.class);
        assertEquals("2024-05-02 10:15", host.top().getTitle().toString());
        assertEquals("Crack in the wall", ((TextView) host.top().findViewById(R.id.pictureNoteText)).getText().toString());
        // Back from the picture view returns to the document.
        host.step("back");
        FromStart.expect(host, CFxDocumentActivity.class);
    }
}
