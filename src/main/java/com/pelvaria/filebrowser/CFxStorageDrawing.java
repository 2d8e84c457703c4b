/*
 * A browser list item for one local file. It shows a stored preview or a type icon, plus size and
 * relative modification time. A click opens drawings in the app and hands PDFs, images and
 * unsupported files to an ACTION_VIEW share. Menu indexes map per file type to open, copy, rename,
 * send, view, pack-and-share and delete. Copy and rename read a name from a dialog: a name
 * starting with the separator is used as a full path, anything else lands in the file's own
 * folder.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CFxStorageDrawing extends CFxFileBrowserItem
{
	private static final String LOG_TAG = "CFxStorageDrawing";

	public CFxStorageDrawing(String localFileUri)
	{
		super(localFileUri);
	}

	@Override
	public void OnClick()
	{
		switch(GetFileType())
		{
		case Drawing:
			CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "Local");
			CFxApplication.GetApplication().OpenDocument(GetFileUri());
			break;

		case Pdf:
		case Image:
		case Unsupported:
			CFxApplication.GetApplication().ShareFile(GetFileUri(), false, R.string.open_with_title, Intent.ACTION_VIEW);
			break;
		}
	}

	@Override
	public void SetData(View view)
	{
		view.setOnClickListener(this);

		m_Filename.setVisibility(View.VISIBLE);
		m_Preview.setVisibility(View.VISIBLE);
		m_FileProperties.setVisibility(View.VISIBLE);
		m_Progressor.setVisibility(View.GONE);
		m_Menu.setVisibility(View.VISIBLE);
		m_arrow.setVisibility(View.GONE);

		// Without a stored preview, the icon follows the type: Drawing and Other get the drawing
		// icon, Pdf the PDF icon, anything else the image icon.
		final Bitmap bitmap = GetPreview(GetFileUri());
		if (bitmap != null)
			m_Preview.setImageBitmap(bitmap);
		else
		{
			switch(GetFileType())
			{
			case Drawing:
			case Other:
				m_Preview.setImageResource(R.drawable.dwgfile);
				break;
			case Pdf:
				m_Preview.setImageResource(R.drawable.pdffile);
				break;
			default:
				m_Preview.setImageResource(R.drawable.imagefile);
			}
		}
		m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public String GetDisplayName()
	{
		File file = new File(GetFileUri());
		return file.getName();
	}

	@Override
	public String GetFullPathName()
	{
		return GetFileUri();
	}

	@Override
	public long GetSize()
	{
		File size = new File(GetFileUri());
		return size.length();
	}

	@Override
	public String GetLastModified()
	{
		File lastmodified = new File(GetFileUri());
		final Date lastModifiedDate = new Date(lastmodified.lastModified());
		
		final Calendar calendar = Calendar.getInstance();
		// Relative to now with no minimum resolution, e.g. "5 minutes ago".
		return (String)DateUtils.getRelativeTimeSpanString(lastModifiedDate.getTime(), calendar.getTimeInMillis(), 0);
	}

	@Override
	public String[] GetMenu()
	{
		CFxFileBrowser Browser = CFxApplication.GetApplication().GetBrowser();
		Resources r = Browser.getResources();

		// The arrays returned here must keep the order OnMenuAction switches on: indexes 0–6 for
		// drawings and 0–2 for the other types.
		switch(GetFileType())
		{
		case Drawing:
			return r.getStringArray(R.array.file_edit_options);
		case Image:
		case Pdf:
		case Unsupported:
			List <String> list = new ArrayList <String>();
			Collections.addAll(list, Browser.getResources().getStringArray(R.array.external_reference_options));
			return list.toArray(new String[list.size()]);
		default:
			Log.e(LOG_TAG, "menu request for unsupported file type");
		}

		return new String[0];
	}

	@Override
	public void OnMenuAction(int nIndex)
	{
		switch(GetFileType())
		{
		case Drawing:
			switch(nIndex)
			{
			case 0:
				CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "Local");
				CFxApplication.GetApplication().OpenDocument(GetFileUri());
				break;
			case 1:
				SaveCopyFileAs();
				break;
			case 2:
				RenameFile();
				break;
			case 3:
				CFxApplication.GetApplication().ShareFile(GetFileUri(), false, R.string.send_to_title, Intent.ACTION_SEND);
				break;
			case 4:
				CFxApplication.GetApplication().ShareFile(GetFileUri(), false, R.string.open_with_title, Intent.ACTION_VIEW);
				break;
			case 5:
				CFxApplication.GetApplication().OpenDocument(GetFileUri());
				CFxApplication.GetApplication().PostCommand("_PACKANDSHARE\n");
				break;
			case 6:
				DeleteFile();
				break;
			}
			break;

		case Pdf:
		case Image:
		case Unsupported:
			switch(nIndex)
			{
			case 0:
				CFxApplication.GetApplication().ShareFile(GetFileUri(), false, R.string.send_to_title, Intent.ACTION_SEND);
				break;
			case 1:
				CFxApplication.GetApplication().ShareFile(GetFileUri(), false, R.string.open_with_title, Intent.ACTION_VIEW);
				break;
			case 2:
				DeleteFile();
				break;
			}
			break;

		default:
			Log.e(LOG_TAG, "menu action for unsupported file type");
			break;
		}
	}

	private void SaveCopyFileAs()
	{
		final String filenameFrom = GetFileUri();
		// The text after the last separator, e.g. "/sdcard/Drawings/a.dwg" gives "a.dwg"; the
		// dialog starts with it.
		String oldName = filenameFrom.substring(filenameFrom.lastIndexOf(File.separator)+1);

		CFxFileEditDialog.NewFileNameDialog(oldName, new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
		{
			@Override
			public void doAction(String name)
			{
				String Filename = GetFileUri();
				String Path = Filename.substring(0, Filename.lastIndexOf(File.separator)+1);

				String filenameTo;
				// E.g. "b.dwg" becomes "/sdcard/Drawings/b.dwg", while "/sdcard/x.dwg" is used as
				// given.
				if(name.startsWith(File.separator))
					filenameTo = name;
				else
					filenameTo = Path + name;

				File from = new File(Filename);
				File to = new File(filenameTo);

				// When overwrite confirmation is on and the target exists, the user is asked and
				// this same callback is retried.
				if(m_AskForOverwrite && to.exists())
				{
					AskForOverwriteAndRetry(R.string.copy_file_exists, filenameTo, this);
					return;
				}

				try
				{
					// Copying a path onto itself is skipped, since opening the output stream would
					// truncate the source before it is read.
					if(from.compareTo(to) != 0)
						CopyFile(from, to);
				}
				catch(IOException e)
				{
					CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
					Toast toast = Toast.makeText(browser, browser.getString(R.string.copy_error) + name, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}

	/**
	 * Copies in 1 KB chunks until read returns no more bytes; the nested finally blocks close the
	 * output, then the input, even when a write throws. An existing target is overwritten.
	 */
	private void CopyFile(File fileFrom, File fileTo) throws IOException
	{
		InputStream in = new FileInputStream(fileFrom);
		try
		{
			OutputStream out = new FileOutputStream(fileTo);
			try
			{
				byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	private void RenameFile()
	{
		final String oldFilename = GetFileUri();

		String oldName = oldFilename.substring(oldFilename.lastIndexOf(File.separator)+1);

		CFxFileEditDialog.NewFileNameDialog(oldName, new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
		{
			@Override
			public void doAction(String name)
			{
				String currentFilename = GetFileUri();
				File oldFile = new File(currentFilename);

				String newFileUri;
				if(name.startsWith(File.separator))
					newFileUri = name;
				else
					newFileUri = currentFilename.substring(0, currentFilename.lastIndexOf(File.separator)+1) + name;

				File newFile = new File(newFileUri);

				if(m_AskForOverwrite && newFile.exists())
				{
					AskForRename(R.string.rename_file_exists, newFileUri, this);
					return;
				}

				// On failure the item keeps its old URI and the list is not rebuilt.
				if(!oldFile.renameTo(newFile))
				{
					Log.e(LOG_TAG, "rename failed");
					return;
				}

				// The URI is updated before the rebuild so the list shows the new name.
				SetFileUri(newFileUri);
				
				CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
				browser.GetContentAdapter().Rebuild();
			}
		});
	}

	/**
	 * With m_AskForOverwrite set and the file present, confirmation goes through
	 * AskForOverwriteAndRetry. Otherwise the file is deleted, and this item is removed from the
	 * adapter once the file is gone.
	 */
	private void DeleteFile()
	{
		new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
		{
			@Override
			public void doAction(String temp)
			{
				String filename = GetFileUri();
				File file = new File(filename);

				if(m_AskForOverwrite && file.exists())
					AskForOverwriteAndRetry(R.string.delete_file_exists, filename, this);
				else
				{
					// The item is also removed when the delete fails but the file is already gone.
					if(file.delete() || !file.exists())
						CFxApplication.GetApplication().GetBrowser().GetContentAdapter().remove(CFxStorageDrawing.this);
					else
						Log.e(LOG_TAG, "delete failed");
				}
			}
		}.doAction("");
	}

	/**
	 * Nothing to do: the item already refers to a local path.
	 */
	@Override
	public void SaveLocal()
	{
	}

	@Override
	public boolean IsAvailableInCloud()
	{
		return false;
	}
}
