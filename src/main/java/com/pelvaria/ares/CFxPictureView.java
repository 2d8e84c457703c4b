/*
 * An activity that shows one image file, decoded with BitmapFactory, together with a title and an
 * optional note. The path, title and description come from the launching intent's extras on first
 * creation, or from the saved bundle after re-creation. On back press or destruction, the bitmap
 * is detached from the ImageView and recycled; destruction also resumes the application's message
 * loop.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CFxPictureView  extends Activity {

    private String m_FileName;
	private String m_Title;
	private String m_Description;

	private Bitmap m_Image = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view);

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			m_FileName = savedInstanceState.getString("image_path");
			m_Title = savedInstanceState.getString("title");
			m_Description = savedInstanceState.getString("desc");
		} else {
			Bundle b = getIntent().getExtras();
			m_FileName = b.getString("image_path");
			m_Title = b.getString("title");
			m_Description = b.getString("desc");
		}

		ImageView pictureView = (ImageView) findViewById(R.id.picture_view);
		// m_Image is null on every new instance, so the file is decoded again on each creation.
		if (m_Image == null) {
			m_Image = BitmapFactory.decodeFile(m_FileName);
		}
		pictureView.setImageBitmap(m_Image);

		this.setTitle(m_Title);

		TextView m_NoteTextView = (TextView) findViewById(R.id.pictureNoteText);

		if (m_Description.isEmpty()) {
			// INVISIBLE hides the note but keeps its layout space.
			m_NoteTextView.setVisibility(View.INVISIBLE);
		} else {
			m_NoteTextView.setText(m_Description);
			m_NoteTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("image_path", m_FileName);
		outState.putString("title", m_Title);
		outState.putString("desc", m_Description);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CFxApplication.GetApplication().GetMessageLoop().Resume();

		ImageView pictureView = (ImageView) findViewById(R.id.picture_view);
		// The view is cleared before recycle so that it no longer references the recycled bitmap.
		pictureView.setImageBitmap(null);

		if (m_Image != null) {
			m_Image.recycle();
			m_Image = null;
		}
	}

	@Override
	public void onBackPressed() {
		ImageView pictureView = (ImageView) findViewById(R.id.picture_view);
		pictureView.setImageBitmap(null);

		// Setting m_Image to null here makes the null check in onDestroy skip a second recycle.
		if (m_Image != null) {
			m_Image.recycle();
			m_Image = null;
		}

		finish();
	}
}
