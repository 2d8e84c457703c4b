/*
 * Represents one Box file as a row in the file browser. The row shows a preview taken from a local
 * cached copy when one exists, and a type icon otherwise. Actions that need the file's contents
 * (opening, saving a local copy, sharing and PDF export) first check m_CachedFileName. When it is
 * empty, they start a download through the Box connection with an OnBoxFileReady listener, which
 * stores the cached path, hides the progress bar on the UI thread and then runs the pending action
 * through doAction. SyncOnSave goes the other way: it uploads a saved document back to Box and
 * blocks until the upload callback fires.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class CFxBoxDrawing extends CFxFileBrowserItem {
	private static final String LOG_TAG = "CFxBoxDrawing";
	BoxItem m_BoxItem;
	BoxFile m_File;
	/**
	 * Absolute path of the downloaded local copy, where empty means not downloaded yet. SetData
	 * fills it from the connection's cache, the download callback fills it after a download, and
	 * every action reads it to decide whether to download first.
	 */
	String m_CachedFileName = "";
	/**
	 * Progress bar shown while a download runs. SyncCachedFile sets it, and the download callback
	 * hides it and sets it back to null, so it is hidden only once.
	 */
	ProgressBar m_ActiveProgressor;

	public CFxBoxDrawing() {
		super("");
	}

	/**
	 * The item is cast to BoxFile, so it must be a file item. m_BoxItem and m_File then refer to
	 * the same object.
	 */
	public CFxBoxDrawing(BoxItem item) {
		super(item.getName());
		m_BoxItem = item;
		m_File = (BoxFile) m_BoxItem;
	}

	public BoxFile GetBoxFile() {
		return m_File;
	}

	@Override
	public void SetData(View fileItem) {
		fileItem.setOnClickListener(this);
		m_Filename.setVisibility(View.VISIBLE);
		m_Preview.setVisibility(View.VISIBLE);
		m_FileProperties.setVisibility(View.VISIBLE);
		m_Progressor.setVisibility(View.GONE);
		m_arrow.setVisibility(View.GONE);

		Bitmap preview = null;

		// Asks the connection for an already cached copy, so a file downloaded earlier shows its
		// real preview without a new download. A miss leaves any earlier path unchanged.
		if (m_File != null) {
			File cachedFile = CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryCachedFile(m_File);
			if (cachedFile != null) {
				m_CachedFileName = cachedFile.getAbsolutePath();
			}
		}

		if (!m_CachedFileName.isEmpty()) {
			preview = GetPreview(m_CachedFileName);
		}
		if (preview != null) {
			m_Preview.setImageBitmap(preview);
		} else {
			// Without a preview, the file type picks the icon. The Pdf and Image/Unsupported
			// branches set their scale type and return. Drawing and Other fall through to the
			// shared FIT_CENTER below.
			switch (GetFileType()) {
				case Drawing:
					m_Preview.setImageResource(R.drawable.dwgfile);
					break;
				case Pdf:
					m_Preview.setImageResource(R.drawable.pdffile);
					m_Preview.setScaleType(ScaleType.FIT_CENTER);
					return;
				case Other:
					m_Preview.setImageResource(R.drawable.dwgfile);
					break;
				case Image:
				case Unsupported:
				default:
					m_Preview.setImageResource(R.drawable.imagefile);
					m_Preview.setScaleType(ScaleType.FIT_CENTER);
					return;
			}
		}
		m_Preview.setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public String GetDisplayName() {
		return m_BoxItem.getName();
	}

	@Override
	public String GetFullPathName() {
		File cacheDir = CFxApplication.GetApplication().getCacheDir();
		CFxBoxConnection browser = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		// Trailing slashes are made exactly one before the name is appended. For example, a
		// virtual path "Docs//" or "Docs" gives ".../BOX/Docs/" and then ".../BOX/Docs/plan.dwg".
		String path = cacheDir.getAbsolutePath() + "/BOX/" + browser.GetCurrentFolderVirtualPath();
		return path.replaceFirst("/*$", "/") + this.m_BoxItem.getName();
	}

	@Override
	public long GetSize() {
		// A null boxed size is reported as -1, meaning the size is unknown.
		Long value = m_BoxItem.getSize();
		if (value != null) {
			return value;
		}
		return -1;
	}

	@Override
	public String GetLastModified() {
		Date date = m_BoxItem.getModifiedAt();
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		// Formats the time relative to now with default flags, giving text such as "2 hours ago".
		String str = (String) DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTimeInMillis(), 0);
		return str;
	}

	@Override
	public void OnClick() {
		// Names shorter than four characters, such as "a.b", make a click do nothing.
		if (this.GetDisplayName().length() < 4) {
			return;
		}
		if (m_CachedFileName.isEmpty()) {
			// The first click on an uncached file only starts the download. OnBoxFileReady then
			// opens the file using the type it captured when it was built.
			SyncCachedFile(new OnBoxFileReady(this));
			return;
		} else {
			switch (GetFileType()) {
				case Drawing:
					CFxFileEditDialog dialog = (CFxFileEditDialog) CFxApplication.GetApplication().GetBrowser().getFragmentManager().findFragmentByTag("fileEditDialog");
					if (dialog != null) {
						dialog.dismiss();
					}
					CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "BOX");
					CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Open Drawing");
					CFxApplication.GetApplication().OpenDocument("BOX", m_CachedFileName, m_File.getId());
					break;
				case Image:
				case Pdf:
				case Unsupported:
					OpenWith();
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Shows this row's progress bar and asks the connection for the file. The handler's onReady
	 * continues the work when the download ends, so callers return right after this call and let
	 * doAction finish the action.
	 */
	private void SyncCachedFile(OnBoxFileReady msgHandler) {
		m_ActiveProgressor = m_Progressor;
		m_ActiveProgressor.setVisibility(View.VISIBLE);
		CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFile(m_File, msgHandler);
	}

	public void Free() {
	}

	@Override
	public void SaveLocal() {
		if (m_CachedFileName.isEmpty()) {
			// Overriding doAction makes the download callback call SaveLocal again. It now finds
			// the cached path and goes on to the file-name dialog.
			SyncCachedFile(new OnBoxFileReady(this) {
				public void doAction() {
					CFxBoxDrawing.this.SaveLocal();
				}
			});
			return;
		}
		String fileName = new File(m_CachedFileName).getName();
		CFxFileEditDialog.NewFileNameDialog(fileName, new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
			public void doAction(String fileName) {
				String localPath = CFxApplication.GetApplication().GetDrawingPath();
				// A name without a leading separator goes in the app's drawing folder, so
				// "plan.dwg" becomes drawingPath/plan.dwg. An absolute path is used as typed.
				if (!fileName.startsWith(File.separator)) {
					fileName = localPath + File.separator + fileName;
				}
				File destFile = new File(fileName);
				// When the target exists and overwrite prompting is on, the copy is handed to
				// AskForOverwriteAndRetry together with this same callback instead of being
				// written now.
				if (m_AskForOverwrite && destFile.exists()) {
					AskForOverwriteAndRetry(R.string.copy_file_exists, fileName, this);
				} else {
					// Each failure path below closes whichever stream is already open before
					// returning. An error while opening the target or copying therefore does not
					// leave the source stream open.
					FileInputStream srcFStream;
					try {
						File srcFile = new File(m_CachedFileName);
						srcFStream = new FileInputStream(srcFile);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

					OutputStream destFStream;
					try {
						destFStream = new FileOutputStream(destFile);
					} catch (FileNotFoundException e) {
						try {
							srcFStream.close();
						} catch (IOException e2) {
						}
						e.printStackTrace();
						return;
					}

					// Copies in 1024-byte chunks until read returns -1. The analytics event is
					// logged only after the whole copy has been flushed and closed.
					byte[] buf = new byte[1024];
					int read;
					try {
						while ((read = srcFStream.read(buf)) != -1) {
							destFStream.write(buf, 0, read);
						}
						srcFStream.close();
						destFStream.flush();
						destFStream.close();
						CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Save Local");
					} catch (IOException e) {
						try {
							srcFStream.close();
						} catch (IOException e2) {
						}
						try {
							destFStream.close();
						} catch (IOException e2) {
						}
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Callback for the upload started by SyncOnSave. SyncOnSave's handler ignores the result flag.
	 */
	public interface OnBoxFileUploaded {
		public void onReady(boolean result);
	}

	/**
	 * Returns false without uploading unless the saved path contains both "BOX" and this file's
	 * Box name. Otherwise it shows a saving dialog, starts the upload and blocks the calling
	 * thread in wait.suspend until the upload callback dismisses the dialog and calls resume. That
	 * callback therefore has to be delivered on a different thread from the caller.
	 */
	public boolean SyncOnSave(final String FileName) {
		if (!FileName.contains("BOX")) {
			return false;
		}
		if (m_File == null || !FileName.contains(m_File.getName())) {
			return false;
		}

		final WaitObject wait = new WaitObject();

		Resources r = CFxApplication.GetApplication().getResources();
		String msg = r.getString(R.string.saving);
		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(this.GetDisplayName(), msg, null);

		CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFileSave(m_File, new OnBoxFileUploaded() {
			public void onReady(boolean result) {
				CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
				wait.resume();
			}
		});

		// Block until the upload has finished
		wait.suspend();

		return true;
	}

	/**
	 * Download listener that finishes a deferred action. The file type is read once, at
	 * construction, and anonymous subclasses override doAction to run a different action after the
	 * download.
	 */
	public class OnBoxFileReady implements CFxBoxConnection.OnBoxDownloadListener {
		CFxBoxDrawing m_FileBrowserItem;
		CFxFileBrowserContentProvider.CFxFileType m_FileType;

		public OnBoxFileReady(CFxBoxDrawing fileBrowserItem) {
			m_FileBrowserItem = fileBrowserItem;
			m_FileType = GetFileType();
		}

		public void doAction() {
			switch (m_FileType) {
				case Drawing:
					CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "BOX");
					CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Open Drawing");
					CFxApplication.GetApplication().OpenDocument("BOX", m_CachedFileName, m_File.getId());
					break;
				case Image:
				case Pdf:
				case Other:
				case Unsupported:
					OpenWith();
					break;
			}
		}

		@Override
		public void onReady(final File file) {
			// Only an existing file updates the cached path and continues. A null or missing file
			// leads to no further action.
			if (file != null && file.exists()) {
				m_CachedFileName = file.getAbsolutePath();
				// The preview bitmap is built before posting, so only the view changes run in the
				// Runnable on the UI thread.
				final Bitmap preview = GetPreview(m_CachedFileName);
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (m_ActiveProgressor != null) {
							m_ActiveProgressor.setVisibility(View.GONE);
							m_ActiveProgressor = null;
						}
						doAction();
						m_FileBrowserItem.m_View.setEnabled(true);
						// Only drawings and images replace the type icon with the downloaded
						// preview.
						switch (m_FileType) {
							case Drawing:
							case Image:
								m_Preview.setImageBitmap(preview);
								m_Preview.setScaleType(ScaleType.FIT_CENTER);
								break;
							case Other:
								break;
							case Pdf:
							case Unsupported:
							default:
								break;
						}
					}
				});

			}
		}
	}

	@Override
	public String[] GetMenu() {
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		switch (GetFileType()) {
			case Drawing:
				return browser.getResources().getStringArray(R.array.file_edit_box_options);
			case Image:
			case Pdf:
				return browser.getResources().getStringArray(R.array.external_reference_options);
			case Other:
			case Unsupported:
			default:
				return browser.getResources().getStringArray(R.array.external_reference_options);
		}
	}

	/**
	 * pos indexes the array GetMenu returned for the same type, so these cases must stay in that
	 * array's order. Drawings use six entries, and every other type uses three.
	 */
	@Override
	public void OnMenuAction(int pos) {
		switch (GetFileType()) {
			case Drawing:
				switch (pos) {
					case 0:
						if (m_CachedFileName.isEmpty()) {
							SyncCachedFile(new OnBoxFileReady(this));
						} else {
							CFxApplication.GetApplication().GetAnalytics().logContent("Open Drawing", "Drawing", "BOX");
							CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Open Drawing");
							CFxApplication.GetApplication().OpenDocument("BOX", m_CachedFileName, m_File.getId());
						}
						break;
					case 1:
						// SaveLocal runs here only when the permission check returns 0. The 5 is
						// passed along to the check unchanged.
						int result = CFxApplication.GetApplication().GetBrowser().CheckWriteExternalStoragePermission(this, 5);
						if (result == 0) {
							SaveLocal();
						}
						break;
					case 2:
						SendTo();
						break;
					case 3:
						OpenWith();
						break;
					case 4:
						ShareAsPDF();
						break;
					case 5:
						DeleteFile();
						break;
				}
				break;
			default:
				switch (pos) {
					case 0:
						SendTo();
						break;
					case 1:
						OpenWith();
						break;
					case 2:
						DeleteFile();
						break;
				}
		}
	}

	/**
	 * Shares GetFullPathName with the given chooser title and intent action. With no cached copy,
	 * it downloads first and then also refreshes the browser list.
	 */
	private void Share(final int titleId, final String action) {
		if (m_CachedFileName.isEmpty()) {
			SyncCachedFile(new OnBoxFileReady(this) {
				public void doAction() {
					CFxApplication.GetApplication().ShareFile(GetFullPathName(), false, titleId, action);
					CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
				}
			});
		} else {
			CFxApplication.GetApplication().ShareFile(GetFullPathName(), false, titleId, action);
		}
	}

	private void SendTo() {
		Share(R.string.send_to_title, Intent.ACTION_SEND);
	}

	private void OpenWith() {
		Share(R.string.open_with_title, Intent.ACTION_VIEW);
	}

	private void ShareAsPDF() {
		// With no cached copy, this downloads and then calls itself again. With a cached copy, it
		// queries the file again, stores the result path, and posts the _PDFEXPORT command only if
		// opening the document succeeds.
		if (m_CachedFileName.isEmpty()) {
			SyncCachedFile(new OnBoxFileReady(this) {
				public void doAction() {
					ShareAsPDF();
				}
			});
		} else {
			CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFile(m_File, new OnBoxFileReady(this) {
				public void onReady(File result) {
					if (result != null && result.exists()) {
						CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "PDF Export");
						m_CachedFileName = result.getAbsolutePath();
						if (CFxApplication.GetApplication().OpenDocument("BOX", m_CachedFileName, m_File.getId(), null))
							CFxApplication.GetApplication().PostCommand("_PDFEXPORT\n");
					}
				}
			});
		}
	}

	private void SendLink() {
		CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Send Link");
	}

	/**
	 * Deletes the local cached copy first, then asks the connection to remove the file from Box.
	 */
	private void DeleteFile() {

		if (m_CachedFileName != null && !m_CachedFileName.isEmpty()) {
			File f = new File(m_CachedFileName);
			f.delete();
		}
		if (m_File != null) {
			CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Delete File");
			CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryRemoveFile(m_File);
		}
	}
}
