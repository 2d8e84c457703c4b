/*
 * Keeps a master file path and a reference path for a cloud drawing, reports them as resolved, and
 * downloads the referenced file through whichever cloud provider the app's file browser is
 * showing. Resolve stores both paths and then runs SearchTask. Download runs DownloadTask, which
 * picks a branch from the file list's provider type and finds the list item whose display name
 * equals the reference path's last segment. It then starts that provider's sync or download and
 * reports onDownloadDone from the provider's callback. GetPath and both download branches read the
 * paths, so Resolve must be called before them.
 */
package com.pelvaria.ares;

import android.os.AsyncTask;
import android.util.Log;

import com.box.androidsdk.content.models.BoxFile;
import com.pelvaria.filebrowser.CFxAresKudoContentProvider;
import com.pelvaria.filebrowser.CFxAresKudoDrawing;
import com.pelvaria.filebrowser.CFxBoxContentProvider;
import com.pelvaria.filebrowser.CFxBoxDrawing;
import com.pelvaria.filebrowser.CFxDropBoxContentProvider;
import com.pelvaria.filebrowser.CFxDropBoxDrawing;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxGoogleDriveContentProvider;
import com.pelvaria.filebrowser.CFxGoogleDriveDrawing;

import java.io.File;

public class CFxCloudReference
{
	private static final String LOG_TAG = "CFxCloudReference";

	private String m_CloudName;
	private String m_MasterPath;
	private String m_ReferencePath;
	/**
	 * Set by SetThis and passed back unchanged as the first argument of every listener callback,
	 * so the caller can tell which reference finished.
	 */
	private long m_iAddress;

	void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	/**
	 * Names outside the four accepted values are only logged, not rejected. The accepted values
	 * include the surrounding double-quote characters themselves.
	 */
	public void SetCloud(String cloud)
	{
		m_CloudName = cloud;
		switch(m_CloudName)
		{
			case "\"ARES Kudo\"":
			case "\"Box\"":
			case "\"Dropbox\"":
			case "\"Google Drive\"":
				break;
			default:
				Log.e(LOG_TAG, "unknown cloud: " + m_CloudName);
				break;
		}
	}

	/**
	 * Keeps the master's folder and swaps in the reference's file name, e.g. master "/a/b/m.dwg"
	 * and reference "x/y/r.dwg" give "/a/b/" + "r.dwg" = "/a/b/r.dwg". A master path with no slash
	 * contributes an empty folder part.
	 */
	public String GetPath()
	{
		return m_MasterPath.replaceFirst("[^/]*$", "") +
			m_ReferencePath.replaceFirst(".*/", "");
	}

	/**
	 * Params arrive untyped, in the order reference then listener. The listener is called on the
	 * worker thread, not the UI thread.
	 */
	private static class SearchTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			CFxCloudReference thisCloudReference = (CFxCloudReference)params[0];
			CFxCloudReferenceResolveListener onResolveListener = (CFxCloudReferenceResolveListener)params[1];

			if (onResolveListener != null)
			{
				// No actual search is performed; the reference is always reported as found.
				onResolveListener.onSearchDone(thisCloudReference.m_iAddress, true);
			}
			Log.d(LOG_TAG, "search done: " + thisCloudReference.m_CloudName);

			return null;
		}
	}

	/**
	 * The first argument becomes the reference path and the second the master path. The thread
	 * pool executor lets this run alongside other AsyncTasks instead of queueing on the serial
	 * default executor.
	 */
	public void Resolve(String strrGDDrawingsFolderId, String strMasterFileGd, CFxCloudReferenceResolveListener onResolveListener)
	{
		m_MasterPath = strMasterFileGd;
		m_ReferencePath = strrGDDrawingsFolderId;
		new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, onResolveListener);
	}

	/**
	 * Each branch searches the browser's current file list, so the referenced file must be among
	 * the items it is showing for the download to start.
	 */
	private static class DownloadTask extends AsyncTask<Void, Void, Void>
	{
		final CFxCloudReference thisCloudReference;
		final CFxCloudReferenceResolveListener onResolveListener;

		DownloadTask(CFxCloudReference thisCloudReference, CFxCloudReferenceResolveListener onResolveListener)
		{
			this.thisCloudReference = thisCloudReference;
			this.onResolveListener = onResolveListener;
		}

		private void AresKudoDownload()
		{
			CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
			// Takes everything between the folder after "/ATX/" and the last slash, e.g.
			// "/x/ATX/y/p/q/f.dwg" gives "p/q". If the pattern does not match, replaceFirst leaves
			// the whole master path.
			String strCwd = thisCloudReference.m_MasterPath.replaceFirst(".*?/ATX/.*?/(.*)/.*", "$1");
			// Text after the last slash; a path without a slash is used whole.
			String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
			CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
			// Linear scan where the first item with a matching name and type wins. The return
			// after starting the sync means the listener is called once, from the sync callback.
			for (int i = 0; i < fileList.getCount(); i++)
			{
				CFxFileBrowserItem it = fileList.getItem(i);
				if (it != null && fileName.equals(it.GetDisplayName()) && it instanceof CFxAresKudoDrawing)
				{
					connection.SyncCachedFile(((CFxAresKudoDrawing) it).GetKudoItem(), strCwd, true, false, new CFxAresKudoConnection.OnSyncCachedFileListener()
					{
						@Override
						public void onResult(String str)
						{
							super.onResult(str);
							if (onResolveListener != null)
							{
								// Success is a non-null string from the sync.
								onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, str != null);
							}
						}
					});
					return;
				}
			}
			// Reached only when no item in the list matched.
			if (onResolveListener != null)
			{
				onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
			}
		}

		private void GoogleDriveDownload()
		{
			CFxGoogleDriveConnection connection = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
			String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
			CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
			for (int i = 0; i < fileList.getCount(); i++)
			{
				CFxFileBrowserItem it = fileList.getItem(i);
				if (it != null && fileName.equals(it.GetDisplayName()) && it instanceof CFxGoogleDriveDrawing)
				{
					connection.SyncCachedFile(((CFxGoogleDriveDrawing)it).GetGdrvFile(), true, new CFxGoogleDriveConnection.OnSyncFileReady()
					{
						@Override
						public void onFileReady(String str)
						{
							if (onResolveListener != null)
							{
								onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, str != null);
							}
						}
					});
					return;
				}
			}
			if (onResolveListener != null)
			{
				onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
			}
		}

		private void BoxDownload()
		{
			CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
			String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
			CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
			for (int i = 0; i < fileList.getCount(); i++)
			{
				CFxFileBrowserItem it = fileList.getItem(i);
				if (it != null && fileName.equals(it.GetDisplayName()) && it instanceof CFxBoxDrawing)
				{
					BoxFile boxFile = ((CFxBoxDrawing)it).GetBoxFile();
					// DownloadFile is an inner class of the connection, so it is created through
					// that instance. Success here is a non-null File.
					connection.new DownloadFile(boxFile, new CFxBoxConnection.OnBoxDownloadListener()
						{
							@Override
							public void onReady(File file)
							{
								if (onResolveListener != null)
								{
									onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, file != null);
								}
							}
						}
					).execute();
					return;
				}
			}
			if (onResolveListener != null)
			{
				onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
			}
		}

		private void DropboxDownload()
		{
			CFxDropboxConnection connection = CFxApplication.GetApplication().GetBrowser().GetDropbox();
			String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
			CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
			for (int i = 0; i < fileList.getCount(); i++)
			{
				CFxFileBrowserItem it = fileList.getItem(i);
				if (it != null && fileName.equals(it.GetDisplayName()) && it instanceof CFxDropBoxDrawing)
				{
					connection.SyncCachedFile(((CFxDropBoxDrawing)it).GetDbxFile(), true, new CFxDropboxConnection.OnSyncFileReady()
					{
						@Override
						public void onFileReady(String str)
						{
							if (onResolveListener != null)
							{
								// This branch counts a non-empty string as success, where the
								// other branches test for non-null.
								onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, !str.isEmpty());
							}
						}
					});
					return;
				}
			}
			if (onResolveListener != null)
			{
				onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The branch depends on the runtime type of the list's provider, not on m_CloudName.
			CFxFileBrowserContentProvider provider = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();
			if (provider instanceof CFxAresKudoContentProvider)
			{
				AresKudoDownload();
			}
			else if (provider instanceof CFxGoogleDriveContentProvider)
			{
				GoogleDriveDownload();
			}
			else if (provider instanceof CFxBoxContentProvider)
			{
				BoxDownload();
			}
			else if (provider instanceof CFxDropBoxContentProvider)
			{
				DropboxDownload();
			}
			else
			{
				// An unrecognised provider still reports failure, so the listener always hears
				// back on this path.
				Log.e(LOG_TAG, "unknown cloud content provider " + provider);
				if (onResolveListener != null)
				{
					onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
				}
			}
			return null;
		}
	}

	public void Download(CFxCloudReferenceResolveListener onResolveListener)
	{
		// Runs on the thread pool like Resolve, so a download can proceed while a search task is
		// still running.
		new DownloadTask(this, onResolveListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
