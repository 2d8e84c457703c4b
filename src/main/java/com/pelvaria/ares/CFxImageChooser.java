/*
 * Lets the user pick an image for the current command, by camera shot or gallery pick, while the
 * command's thread waits in nested message loops. getImageName shows a choice dialog on the UI
 * thread and suspends its loop until a handler calls resumeCommandProcessing; it then starts the
 * camera or gallery activity and suspends again until the resulting picture has been processed.
 * SelectImageSize scales the picture to the configured resolution, rotates it by its EXIF
 * orientation and can offer JPEG quality choices; WriteToFile then stores the bytes and, for
 * gallery picks, setFileName copies them into the drawing's folder under a unique name. The
 * instance fields task and m_filename carry the choice and result between these steps, and the
 * static m_looping counts loops still waiting for a resume.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.swig.CFxPreferencesTouch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An instance is reached through the active document's getImageChooser; its task and file name
 * fields are read by getImageName after each suspend returns.
 */
public class CFxImageChooser {

	private static final String LOG_TAG = "CFxImageChooser";
	/**
	 * Request codes given to startActivityForResult, so that an activity result can be matched to
	 * a camera capture or a gallery pick.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 13200;
	public final static int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 13201;
	/**
	 * Media types for getOutputMediaFile; any other value makes it return null.
	 */
	public final static int MEDIA_TYPE_IMAGE = 1;
	public final static int MEDIA_TYPE_VIDEO = 2;

	/**
	 * With DEBUG false, StackTraceSaver.print logs nothing.
	 */
	public final static boolean DEBUG = false;
	/**
	 * Number of nested loops started by getImageName that no resumeCommandProcessing has exited
	 * yet; it is incremented before each Start so the matching resume sees a positive count.
	 */
	private static int m_looping = 0;
	/**
	 * Replaced with a fresh saver each time a resume exits a loop; used to log when a resume
	 * arrives with no loop left to exit.
	 */
	private static StackTraceSaver m_stacktrace;

	public static class StackTraceSaver
	{
		private Throwable m_snapshot = null;
		/**
		 * With no snapshot set, the message is logged together with a new Throwable, so the
		 * caller's stack trace appears in the log.
		 */
		public void print(String s) { if (DEBUG) { if (m_snapshot != null) Log.d("StackTraceSaver", s); else Log.d("StackTraceSaver", String.format("*** DEBUG: %s", s), new Throwable()); }; }
	}

	/**
	 * Task states set by the choice dialog; getImageName and WriteToFile switch on them.
	 */
	public static final int INITIAL = 0;
	public static final int TAKE_SHOT = 1;
	public static final int CHOOSE_IMAGE = 2;
	public static final int CANCEL = 3;
	/**
	 * Bounds for setTask, inclusive, covering INITIAL to CANCEL.
	 */
	private static final int MIN_TASK = 0;
	private static final int MAX_TASK = 3;

	/**
	 * Output URI handed to the camera by takeShot.
	 */
	private static Uri fileUri;

	/**
	 * Result path: set by getOutputMediaFile for a shot and by setFileName or moveFileToCloudCache
	 * afterwards; reset clears it so a later call cannot return a stale name.
	 */
	private String m_filename;
	/**
	 * Chooses the external cache dir over the drawing's folder for shots, and makes WriteToFile
	 * move a shot into the drawing's folder.
	 */
	private boolean m_isCloudFile = false;

	private int task = INITIAL;

	/**
	 * Values outside 0..3 are ignored; setTask(4), for example, leaves task unchanged.
	 */
	public void setTask(int t) {
	    if (t >= MIN_TASK && t <= MAX_TASK) {
	        task = t;
        }
    }

    public void reset() {
	    m_filename = "";
    }

	public int getTask() {
	    return task;
    }

    /**
     * Counterpart of each Start in getImageName: it calls Exit on the application's current
     * message loop and lowers m_looping, so the suspended getImageName can go on.
     */
    public static void resumeCommandProcessing() {
        if (m_looping > 0) {
            final CFxApplication app = CFxApplication.GetApplication();
            app.GetMessageLoop().Exit();
            m_looping--;
            m_stacktrace = new StackTraceSaver();
            Log.d("CFxImageChooser", "command processing resumed, looping=" + m_looping);
        } else {
            // A resume with no pending loop changes nothing and only logs, when DEBUG is on.
            m_stacktrace.print("not looping anymore");
            StackTraceSaver st = new StackTraceSaver();
            st.print("new call stack:");
        }
    }

    /** Create a file Uri for saving an image or video */
    private Uri getOutputMediaFileUri(int type){
        File f = getOutputMediaFile(type);
        Uri u = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            u = FileProvider.getUriForFile(
                    activity,
                        activity.getApplicationContext().getPackageName() + ".fileprovider",
                    f);
        } else {
            u = Uri.fromFile(f);
        }
        return u;
    }

    public static String getTimeStamp() {
        // Uses the default locale and the device's current time, down to seconds; two shots within
        // the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        return timeStamp;
    }

    /** Create a File for saving an image or video */
    private File getOutputMediaFile(int type){
        String path;
        // Shots for a cloud drawing go to the external cache dir; local ones go next to the
        // drawing, the regex removing the last path segment, e.g. "/a/b/plan.dwg" gives "/a/b/".
        if (isCloudFile())
            path = CFxApplication.GetApplication().getExternalCacheDir().getAbsolutePath();
        else // some gyrations if the drawing lives on the local filesystem
            path = CFxJNIEntryPoint.GetInitialDirPath(0).replaceFirst("[^/]*$", "");
        File r = new File(path);

        // Create the storage directory if it does not exist
        if (! r.exists()){
            if (! r.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = getTimeStamp();

        File mediaFile = null;

        if (type == MEDIA_TYPE_IMAGE){
            // The name is "IMG_" plus the timestamp plus ".jpg", in the chosen directory.
            mediaFile = new File(r.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(r.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        // also note down the file path
        try {
            // The canonical path is what WriteToFile later overwrites with the processed image
            // bytes for a shot.
            m_filename = mediaFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mediaFile;
    }

	/**
	 * Asks a camera app to write the picture to a new file; the result arrives as an activity
	 * result with CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	public void takeShot() {
        Intent r = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
        r.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The camera app writes into our content URI, so it needs an explicit write grant.
            r.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // start the activity - we handle returning in onActivityResult
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        activity.startActivityForResult(r, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

    /**
     * The picked image arrives as an activity result with SELECT_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public static void getFromGallery() {
        Intent imageChooserIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        CFxApplication.GetApplication().GetActiveDocument().startActivityForResult(
                Intent.createChooser(imageChooserIntent, "Select Picture"),
                SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Blocks the calling command until an image path is known: returns "" on cancel, otherwise
     * whatever m_filename holds after the second suspend, then clears task and file name for the
     * next call.
     */
    public static String getImageName() {
        CFxMessageLoop currentLoop = CFxApplication.GetApplication().GetMessageLoop();
        CFxMessageLoop messageLoop = new CFxMessageLoop();
        m_looping++;
        messageLoop.Start();
        final CFxImageChooser chooser = CFxApplication.GetApplication().GetActiveDocument().getImageChooser();
        final CFxApplication app = CFxApplication.GetApplication();

        // Dialogs must be built on the UI thread, while this method keeps running on the command's
        // thread and waits below.
        app.GetActiveDocument().runOnUiThread(new Runnable() {
            public void run() {
                Resources r = CFxApplication.GetApplication().GetBrowser().getResources();
                final String[] items = r.getStringArray(R.array.image_chooser_options);

                AlertDialog.Builder builder = new AlertDialog.Builder(CFxApplication.GetApplication().GetActiveDocument());
                builder.setTitle(R.string.image_chooser_title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 is the camera, item 1 the gallery and item 2 cancel, in the order
                        // of the image_chooser_options array.
                        if (item == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
                                CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                                // From Android M the camera permission is checked at run time;
                                // when it is missing, only the request is made, and this handler
                                // neither sets a task nor resumes.
                                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, 1);
                                } else {
                                    chooser.setTask(CFxImageChooser.TAKE_SHOT);
                                    CFxImageChooser.resumeCommandProcessing();
                                }
                            } else {
                                chooser.setTask(CFxImageChooser.TAKE_SHOT);
                                CFxImageChooser.resumeCommandProcessing();
                            }
                        } else if (item == 1) {
                            chooser.setTask(CFxImageChooser.CHOOSE_IMAGE);
                            CFxImageChooser.resumeCommandProcessing();
                        } else if (item == 2) {
                            chooser.setTask(CFxImageChooser.CANCEL);
                            CFxImageChooser.resumeCommandProcessing();
                        }

                        dialog.dismiss();
                    }

                });
                // A touch outside cannot dismiss the dialog without a choice; the back key is
                // handled by the key listener below instead.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event){
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Acting only on the key release, and only if not canceled, makes one
                            // back press cancel exactly once.
                            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                chooser.setTask(CFxImageChooser.CANCEL);
                                dialog.dismiss();
                                CFxImageChooser.resumeCommandProcessing();
                                return true;
                            }
                        }
                        return false;
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Waits here until one of the dialog handlers has set the task and resumed.
        currentLoop.Suspend();
        // A cancel ends here: no second loop is started for it.
        if (chooser.getTask() == CFxImageChooser.CANCEL)
            return "";

        // A second nested loop spans the camera or gallery activity and the image processing;
        // WriteToFile, setFileName or SelectImageSize end it with a resume.
        messageLoop = new CFxMessageLoop();
        m_looping++;
        messageLoop.Start();

        switch (chooser.getTask()) {
            case CFxImageChooser.TAKE_SHOT: {
                chooser.takeShot();
                break;
            }
            case CFxImageChooser.CHOOSE_IMAGE: {
                getFromGallery();
                break;
            }
        }

        // Returns once the picture has been processed and m_filename holds the result, or "" after
        // a cancel in the size dialog.
        currentLoop.Suspend();

        chooser.setTask(CFxImageChooser.INITIAL);
        String res = chooser.getFileName();
        chooser.reset(); // otherwise returns old m_filename next times

        return res;
    }

	public void setCloudFile(boolean b) {
		m_isCloudFile = b;
	}

	public boolean isCloudFile() {
		return m_isCloudFile;
	}

    /**
     * Copies the processed image into the drawing's folder under a unique name, resumes the
     * waiting command, then deletes the source if it lies in the app's cache dir. A null or empty
     * name is stored as is and resumes at once.
     */
    public void setFileName(String name) {
		// copy the received file to the drawing folder
		if (name != null && !name.isEmpty()) {
			String from = name;
			String to = name.replaceFirst(".*/", "");
			String dirpath = CFxJNIEntryPoint.GetInitialDirPath(0);
			int slashidx  = dirpath.lastIndexOf(File.separator);
			// Keeps the drawing path up to and including its last separator, e.g. name
			// "/cache/IMG_1.jpg" with drawing "/x/y/plan.dwg" gives "/x/y/IMG_1.jpg".
			String part = dirpath.substring(0, slashidx+1);
			String destname = part + to;

			File dest = new File(destname);

			// Create the storage directory if it does not exist
			File d = new File(dest.getAbsolutePath().substring(0, dest.getAbsolutePath().length() - dest.getName().length()));
			if (!d.exists()) {
				d.mkdirs();
			}

			// copy the file; it will automatically add numbers to make it unique
			m_filename = copyFileAddNumberIfExists(from, destname);

			// The waiting command is released before the temporary copy is removed; the removal
			// still runs afterwards on this thread.
			resumeCommandProcessing();

			// drop off images that we've copied up to the cache folder
			File tmpFile = new File(from);
			String s = CFxApplication.GetApplication().getCacheDir().getAbsolutePath();
			if (tmpFile.getAbsolutePath().startsWith(s)) {
				tmpFile.delete();
			}
		} else {
			m_filename = name;
			resumeCommandProcessing();
		}
    }

    /**
     * Copies in 1024-byte chunks and tags the target with the "offlineModified" attribute before
     * writing. It returns false if opening, reading or writing throws or if closing the output
     * fails; a failed close of the input is only logged.
     */
    private boolean copy(File sourceFile, File targetFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = true;
        long byteCounter = 0;

        int byteLimit = 1024;
        try {
            // create the output file if it doesn't exist
            targetFile.createNewFile();

            inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

            // Tag the output file as modified offline
            CFxFileAttributes.getInstance().setxattr(targetFile.getAbsolutePath(), "offlineModified", "true");

            byte[] buffer = new byte[byteLimit];
            int readBytes;
            // read returns -1 at end of stream, so a read of 0 bytes just writes nothing and loops
            // again.
            while ((readBytes = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, readBytes);
                byteCounter += readBytes;
            }
            Log.d(LOG_TAG, "file copied, " + byteCounter + " bytes");

        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot copy image file \"" + sourceFile.getName() + "\" to \"" + targetFile.getName() + "\"", e);
            result = false;
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "copy: Cannot close input file", e);
                }
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "copy: Cannot close output file", e);
                    result = false;
                }
        }

        // announce the file to the system
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile));
        CFxApplication app = CFxApplication.GetApplication();
        app.GetActiveDocument().sendBroadcast(intent);

        return result;
    }

	/**
	 * Appends a counter before the extension until the name is free, e.g. "/d/pic.jpg" becomes
	 * "/d/pic-1.jpg", then "/d/pic-2.jpg". An existing "/d/pic-3.jpg" is first reduced to
	 * "/d/pic.jpg", so counting restarts at 1. Returns the chosen name, or "" when the copy fails.
	 */
	private String copyFileAddNumberIfExists(String from, String to)
	{
		File srcfile = new File(from);
		File destfile = new File(to);
		String name = to;

		// check if it's already been numbered
		if (destfile.exists()) {
			String base = name;
			// Only a "-digits" group right before the last extension is stripped, so
			// "/d/pic-3.jpg" becomes "/d/pic.jpg" while "/d/pic-a.jpg" stays.
			if (base.matches(".*[^/]-\\d+\\.[^./]+$")) {
				base = base.replaceFirst("-\\d+(\\.[^./]+)$", "$1");
			}

			// get an appropriate counter
			int n = 1;
			// Counting always starts again from base, so with pic.jpg, pic-1.jpg and pic-2.jpg
			// present the loop settles on pic-3.jpg.
			while (destfile.exists()) {
				name = base.replaceFirst("(\\.)?([^./]*)$", String.format(Locale.US, "-%d$1$2", n));

				destfile = new File(name);
				n++;
			}
		}

		// A failed copy may leave a partial target, which is deleted here.
		if (!copy(srcfile, destfile)) {
			destfile.delete();
			return "";
		}

		return name;
	}

	public String getFileName () {
		return m_filename;
	}

	/**
	 * Copies the file named by m_filename into the drawing's folder, keeping its bare name; on
	 * success the source is deleted and m_filename points to the copy, otherwise the partial copy
	 * is deleted and m_filename is kept.
	 */
	void moveFileToCloudCache() {
		String dirpath = CFxJNIEntryPoint.GetInitialDirPath(0);
		String part = dirpath.replaceFirst("[^/]*$", "");
		File r = new File(part);
		if (!r.exists()) {
			r.mkdirs();
		}

		// The last element of the split on "/" is the bare file name.
		String[] tmp = m_filename.split("/");
		String filename = tmp[tmp.length - 1];
		String destname = part + filename;

		File from = new File(m_filename);
		File to = new File(destname);
		boolean result = copy(from, to);

		if (result) {
			from.delete();
			m_filename = destname;
		} else {
			to.delete();
		}

	}

    public static void getCrash() {
        Log.d("100/0=",Integer.toString(100/0));
    }

    //returns the rotation angle in degrees from the image's EXIF orientation
    //used to fix image angle when saving
    public int GetRotationAngle(String filename) {
        ExifInterface exifInterface = null;
        int orientation = 1;
        int angle = 0;

        if (filename == null || filename.isEmpty()) {
            return 1;
        }

        try {
            exifInterface = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
            exifInterface = null;
        }

        // A missing tag leaves orientation at 1, the normal orientation, which maps to 0 degrees.
        if (exifInterface != null) {
            try {
                String orientString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (orientString != null) {
                    orientation = Integer.parseInt(orientString);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

        // Only the three pure rotations give an angle; mirrored or unknown orientations give 0.
        if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            angle = 270;
        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            angle = 180;
        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            angle = 90;
        }
        else{
            angle = 0;
        }

        return angle;
    }

    /**
     * createBitmap applies the matrix's scale and rotation with filtering, and the quality
     * fraction becomes the 0..100 compress quality, e.g. 0.85f gives 85.
     */
    ByteArrayOutputStream GetBitmapByteArray(Bitmap originBitmap, Matrix matrix, Bitmap.CompressFormat format, float quality)
    {
        ByteArrayOutputStream outStream = null;
        Bitmap scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
        try {
            outStream = new ByteArrayOutputStream();
            scaledBitmap.compress(format, Math.round(100.0f * quality), outStream);
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outStream;
    }

    /**
     * Processes a captured or picked picture: decodes it, builds a matrix for the configured width
     * and the EXIF rotation, and either writes it directly or, when manual size choice is on,
     * shows a dialog of sizes. Each path ends with WriteToFile or a resume, unless "settings" is
     * chosen, in which case the rerun does so.
     */
    public void SelectImageSize (final String picturePath) {
        Bitmap originBitmap;
        try{
            // Out of memory or an undecodable file releases the waiting command with no new file
            // name.
            originBitmap = BitmapFactory.decodeFile(picturePath);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            resumeCommandProcessing();
            return;
        }
        if(originBitmap == null){
            resumeCommandProcessing();
            return;
        }
        final CFxApplication app = CFxApplication.GetApplication();

		CFxPreferencesTouch touch = app.GetPreferences().Touch();

        float aspect = (float)originBitmap.getWidth()/(float)originBitmap.getHeight();
        // A resolution of -1 keeps the original size; otherwise the height follows the aspect,
        // e.g. 4000x3000 at width 1024 gives aspect 1.333 and height 768.
        int width = touch.GetImageResolution();

        final Bitmap bitmap = originBitmap;
        int height;
        if (width == -1) {
            height = -1;
        } else {
            height = Math.round(width / aspect);
        }
        final Matrix mat = new Matrix();
        if(width != -1 && height != -1)
            mat.postScale((float)width/(float)originBitmap.getWidth(), (float)height/(float)originBitmap.getHeight());
        // Everything after the last dot, lowercased, e.g. "photo.JPG" gives "jpg".
        String ext = picturePath.replaceFirst(".*\\.", "").toLowerCase();
        int angle = GetRotationAngle(picturePath);
        if(angle > 0)
            mat.postRotate(angle);
        ByteArrayOutputStream outStreamOriginal; // used for both "desired size" and "manual size" cases
        // Only PNG or JPEG with a real transform is re-encoded, at quality 100; other cases take
        // the raw file bytes, and other formats are written unchanged and skip the size dialog.
        if(ext.matches("(png|jpg|jpeg)") && !mat.isIdentity()){
            Bitmap.CompressFormat cmpFrmt = ext.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            outStreamOriginal = GetBitmapByteArray(originBitmap, mat, cmpFrmt, 1.0f);
        } else {
            outStreamOriginal = new ByteArrayOutputStream();
            WriteToOutputStream(picturePath, outStreamOriginal);
            if(!ext.matches("(png|jpg|jpeg)")){
                WriteToFile(picturePath, outStreamOriginal);
                return;
            }
        }
		final ByteArrayOutputStream outStreamOriginalFinal = outStreamOriginal;

        // Without manual choice the full-quality stream is written at once.
        if(!touch.GetSelectImageFileSizeManually()) { // write desired size
        	WriteToFile(picturePath, outStreamOriginalFinal);
        	return;
        } else { // show dialog with information
			final CFxDocumentActivity doc = app.GetActiveDocument();

			doc.runOnUiThread(new Runnable() {
				public void run () {
					// Index 5 is the default; the dismiss listener resumes for every value but 4.
					final int[] iClickedItem = {5};


					Resources r = app.getResources();

					String[] items = r.getStringArray(R.array.image_chooser_size_options);

					// Three JPEG encodes at quality 46, 85 and 93 are made before the dialog so
					// their byte sizes can appear in the item labels.
					final ByteArrayOutputStream outStream10 = GetBitmapByteArray(bitmap, mat, Bitmap.CompressFormat.JPEG, 0.46f);
					final ByteArrayOutputStream outStream50 = GetBitmapByteArray(bitmap, mat, Bitmap.CompressFormat.JPEG, 0.85f);
					final ByteArrayOutputStream outStream75 = GetBitmapByteArray(bitmap, mat, Bitmap.CompressFormat.JPEG, 0.93f);

                    // outStreamOriginal could be already closed
                    long originalFileSize;
                    if (outStreamOriginalFinal == null) {
                        originalFileSize = (new File(picturePath)).length();
                    } else {
                        originalFileSize = outStreamOriginalFinal.size();
                    }

					// The item strings carry format placeholders that are filled with readable
					// sizes.
					items[0] = String.format(items[0], CFxFileBrowserItem.GetFileSize(outStream10.size()));
					items[1] = String.format(items[1], CFxFileBrowserItem.GetFileSize(outStream50.size()));
					items[2] = String.format(items[2], CFxFileBrowserItem.GetFileSize(outStream75.size()));
					items[3] = String.format(items[3], CFxFileBrowserItem.GetFileSize(originalFileSize));

					AlertDialog.Builder builder = new AlertDialog.Builder(doc);

					String title = String.format(r.getString(R.string.image_chooser_size_title), CFxFileBrowserItem.GetFileSize(originalFileSize));
					// Options 0 to 2 always produce JPEG, so a note is added to the title for
					// non-JPEG sources.
					if (ext.equals("jpg") || ext.equals("jpeg")) {
					} else {
						String s = r.getString(R.string.compression_in_jpeg);
						title += " " + s;
					}

                    TextView customTitle = new TextView(doc);
					customTitle.setText(title);
					customTitle.setPadding(20, 10, 20, 10);
					customTitle.setTextSize(20);

					builder.setCustomTitle(customTitle);

					ArrayAdapter<String> adapt = new ArrayAdapter<String>(doc, android.R.layout.select_dialog_item, items);

					builder.setAdapter(adapt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialog, int which){
                            iClickedItem[0] = which;
							switch (which) {
								case 0: {
                                    // ExtToJpg gives the cache copy of a gallery pick a ".jpg"
                                    // name; for a shot WriteToFile ignores the path and writes to
                                    // m_filename.
                                    WriteToFile(ExtToJpg(picturePath), outStream10);
									break;
								}
								case 1: {
                                    WriteToFile(ExtToJpg(picturePath), outStream50);
									break;
								}
								case 2: {
                                    WriteToFile(ExtToJpg(picturePath), outStream75);
									break;
								}
                                case 3: {
                                    // The original option keeps the source's own extension and
                                    // encoding.
                                    WriteToFile(picturePath, outStreamOriginalFinal);
                                    break;
                                }
								case 4: {
									// Opens the general settings, then reruns SelectImageSize with
									// the new preferences; since iClickedItem is 4, the dismiss
									// does not resume and the rerun does so later.
									CFxMessageQueue queue = app.GetMessageQueue();
									queue.PostMessage(queue.new CFxRunnableEvent(new Runnable() {
										@Override
										public void run()
										{
											CFxJNIEntryPoint.ShowGeneralSettings();
											SelectImageSize(picturePath);
										}
									}));
									break;
								}
								case 5: {
									// Clearing the file name makes getImageName return "".
									reset();
									dialog.dismiss();
									break;
								}
							}
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							// Back or cancel also clears the file name; the dismiss listener then
							// releases the waiting command.
							reset();
							dialog.dismiss();
						}
					});

					AlertDialog dialog = builder.create();

					// A list dialog is dismissed after any item click too, so this listener is the
					// single place that resumes for items 0 to 3, 5 and a cancel.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						    if (iClickedItem[0] != 4) {
                                resumeCommandProcessing();
                            }
						}
					});

					dialog.show();
				}
			});
		}
    }

    //copies the file at path into out and closes both streams
    void WriteToOutputStream(String path, OutputStream out) {
        FileInputStream inp = null;
        try {
            inp = new FileInputStream(path);
            byte[] buf = new byte[1024];
            int len;
            // Stops at end of stream, when read returns -1.
            while ((len = inp.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "IO error copying image unmodified");
        } finally {
            try {
                if (inp != null)
                	inp.close();
                out.close();
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "IO error copying image unmodified");
            }
        }
    }

    /**
     * Stores the image bytes according to task: a shot overwrites the file the camera wrote
     * (m_filename), a gallery pick goes into the app's cache dir under the source's bare name, and
     * any other task returns without resuming. With null bytes nothing is written and a gallery
     * pick goes on with the source path itself.
     */
    void WriteToFile(String path, ByteArrayOutputStream out){
        String name = null;
        if(out != null) {
            File file;
            switch (task) {
                case TAKE_SHOT:
                    name = m_filename; //stored in getOutputMediaFile()
                    break;
                case CHOOSE_IMAGE: {
                    File src = new File(path);

                    // we store the files in the cache dir and copy anything over from the source if the user wants
                    String dirpath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath();
                    String destname = dirpath + File.separator + src.getName();

                    name = destname;
                    break;
                }
                default:
                    return;
            }
            FileOutputStream fos = null;
            try {
                file = new File(name);
                fos = new FileOutputStream(file);
                out.writeTo(fos);
                fos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                // After a failed write the partial file is deleted, the file name cleared and the
                // waiting command released.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }
                    new File(name).delete();
                }
                reset();
                resumeCommandProcessing();
                return;
            }
        }

        // here the image data is placed into a file
        switch (task) {
            case TAKE_SHOT: { // handle the image we took and saved
                // move UP if we're saving it on an online service
                if (m_isCloudFile) {
                    // For a cloud drawing the shot was saved in the external cache dir and is
                    // moved into the drawing's folder here.
                    moveFileToCloudCache();
                }
                resumeCommandProcessing(); // return from AlertDialog handler
                break;
            }
            case CHOOSE_IMAGE: {
                //--- Move from temporary location here
                if (name == null) {
                    name = path;
                }
                // setFileName copies the cache file into the drawing's folder, resumes, and
                // deletes the cache copy.
                setFileName(name);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives the path a ".jpg" extension unless it already ends in jpg or jpeg: "/d/a.png" gives
     * "/d/a.jpg", and "/d.x/a" gives "/d.x/a.jpg", since a dot before the last slash is not taken
     * as an extension.
     */
    String ExtToJpg(String path)
    {
        int sep = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String ext = path.substring(dot+1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return path;
        else
            return path.substring(0, dot > sep ? dot : path.length()) + ".jpg";
    }
}
