/*
 * Wraps a cloud-storage REST service: sign-in and sign-out, listing integrations and folders,
 * downloading files and thumbnails, opening and closing file sessions, uploading, trashing and
 * sharing links. Every public operation builds a header list from GetBaseHeader, wraps its reply
 * handling in an OnRequestCallback and runs a CFxRequest, an AsyncTask that performs the HTTPS
 * call off the main thread. For a 200 reply the callback's preProcessResult parses the stream on
 * the background thread, then onSucceed runs on the main thread and forwards the parsed fields to
 * the caller's listener. The session id in m_SessionId is the shared state: login sets it, logout
 * clears it, and each request built after login copies it into a sessionId header. On a 401 or 403
 * a request may renew that session through the account manager and resend itself once.
 */
package com.pelvaria.filebrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Process-wide client reached through getInstance; all results arrive asynchronously through the
 * listener interfaces declared below.
 */
public class CFxCloudStorage
{
	private static final String LOG_TAG = "CFxCloudStorage";
	/**
	 * Lazily created singleton; the first getInstance call reads the endpoint from resources.
	 */
	private static CFxCloudStorage s_instance = null;
	/**
	 * Base URL prefixed to every request path; the thumbnail call may strip it down to scheme and
	 * host.
	 */
	private String m_Endpoint;
	
	/**
	 * Protected so the singleton is obtained through getInstance; the endpoint comes from the app
	 * resources and the multipart boundary is fixed for the life of the instance.
	 */
	protected CFxCloudStorage()
	{
		String strEndpoint = CFxApplication.GetApplication().getResources().getString(R.string.kudo_url);
		initialize(strEndpoint);
		// A random UUID is the multipart boundary; requestCreateFile and updateFileContent reuse
		// it for every upload.
		m_Boundary = UUID.randomUUID().toString();
	}
	
	/**
	 * Not synchronized; the instance is created on the first call and then reused.
	 */
	public static CFxCloudStorage getInstance()
	{
		if ( s_instance == null) s_instance = new CFxCloudStorage();
		return s_instance;
	}
	private void initialize(String strEndpoint)
	{
		m_Endpoint = strEndpoint;
	}
	
	/**
	 * Separator between multipart parts, written into both the Content-Type header and the body.
	 */
	private String m_Boundary;
	
	/**
	 * Current service session; null before login and after logout. GetBaseHeader adds it as a
	 * header only when it is non-empty, and re-login in CFxRequest compares against it.
	 */
	private String m_SessionId;
	
	/**
	 * Receives the login outcome on the main thread; the three strings are empty on failure or
	 * cancel.
	 */
	public interface OnLoginListener
	{
		public abstract void onResult(boolean bSuccess, String strSessionId, String strUserName, String strUserId);
	}
	
	/**
	 * Clears the session first so the login request goes out without a sessionId header, then
	 * posts the token and device id as headers.
	 */
	public void login(String strToken, String strDeviceId, OnLoginListener onLoginListener) 
	{
		m_SessionId = null;
		
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("deviceId", strDeviceId));
		header.add(new Pair<>("token", strToken));
		header.add(new Pair<>("User-Agent","ARES Touch"));
		// The body is empty, so the request carries an explicit zero length and CFxRequest takes
		// its connect path.
		header.add(new Pair<>("Content-Length","0"));
		
		// Created with bMayRelogin false, so a 401 or 403 here is reported to the listener instead
		// of starting a re-login.
		CFxRequest request = new CFxRequest(header, false, new OnRequestCallback() 
		{
			String m_UserName, m_UserId;
			
			@Override
			public void preProcessResult(InputStream reply)
			{
				JSONObject userResult = null;
				JSONParser parser = new JSONParser();
				
				try
				{
					userResult = (JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply, "UTF-8")));
				}
				catch (IOException e1) 
				{
					e1.printStackTrace();
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
				
				// An unreadable or non-JSON reply leaves the session null and the user fields
				// unset.
				if (userResult == null) return;
				String strSessionId = (String) userResult.get("sessionId");
				
				// Written on the background thread before onSucceed runs; later calls pick it up
				// through GetBaseHeader.
				m_SessionId = strSessionId;
				if (m_SessionId == null || m_SessionId.isEmpty()) return;
				
				m_UserName = (String) userResult.get("username");
				m_UserId = (String) userResult.get("userId");
			}

			@Override
			public void onSucceed() 
			{
				// Reached for any 200 reply, so the session id, user name and user id are whatever
				// preProcessResult parsed and may be null.
				onLoginListener.onResult(true, m_SessionId, m_UserName, m_UserId);
			}

			@Override
			public void onFailed(int response)
			{
				onLoginListener.onResult(false, "", "", "");
			}

			@Override
			public void onCanceled() 
			{
				onLoginListener.onResult(false, "", "", "");
			}
		});

		// Runs on the thread-pool executor, unlike the other requests, which use execute.
		request.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{m_Endpoint, "/users/foreign","POST"});
	}
	
	/**
	 * The header list is built while the old session id is still set, so the logout call carries
	 * it; the field is cleared right after the request is queued, without waiting for the reply.
	 */
	public void logout()
	{
		// send a logout message
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		// All callback methods are empty, so the outcome of the logout call is never reported.
		new CFxRequest(header, false, new OnRequestCallback()
		{
			@Override
			public void preProcessResult(InputStream reply) {}

			@Override
			public void onSucceed() {}

			@Override
			public void onFailed(int response)
			{
				
			}

			@Override
			public void onCanceled() {}
		}).execute(new String[]{m_Endpoint, "/logout","POST"});
		m_SessionId = null;
	}

	/**
	 * Returns an empty string when no session is active; otherwise the session id is appended as
	 * the sid query parameter.
	 */
	public String getManageStorageURL()
	{
		if ( m_SessionId == null || m_SessionId.isEmpty()) return "";
		return "https://cloud-storage.example/?sid=" + m_SessionId;
	}

	public String getKudoSessionID()
	{
		return m_SessionId;
	}

	public interface OnFolderContentListener
	{
		public abstract void onResult(boolean bSuccess, List<CFxKudoItem> items);
	}

	/**
	 * Fetches linked accounts from /integration/accounts and turns each account into an
	 * integration item with a cached or downloaded icon.
	 */
	public void requestIntegrations(OnFolderContentListener onIntegrationsListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));

		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			List<CFxKudoItem> m_Items;

			@Override
			public void preProcessResult(InputStream reply)
			{
				JSONObject userResult = null;
				JSONParser parser = new JSONParser();
				try
				{
					userResult =
							(JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply,
									"UTF-8")));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				// A parse failure nulls the list so onSucceed reports false.
				m_Items = new ArrayList<>();

				if (userResult == null)
				{
					m_Items = null;
					return;
				}
				// An integration is any top-level key ending in "_name"; for example "drive_name"
				// yields the prefix "drive", which then selects drive_icon_png, drive_id,
				// drive_username and the account array under "drive".
				List<String> availableIntegrations = new ArrayList<>();
				for(String keyName :  (Set<String>) userResult.keySet())
				{
					if(keyName.endsWith("_name"))
						availableIntegrations.add(keyName.replace("_name", ""));
				}

				// Creates the per-user cache folder only when there is at least one integration
				// whose icon may need storing.
				if(availableIntegrations.size() > 0)
					new File(CFxAresKudoConnection.GetCacheDirForUser()).mkdirs();

				for(String integration : availableIntegrations)
				{
					String nameKey = integration + "_name";
					String iconKey = integration + "_icon_png";
					String idKey = integration + "_id";
					String accountKey = integration + "_username";

					String name = (String) userResult.get(nameKey);

					// The icon is cached under the integration's display name plus ".png".
					String iconCacheFullPath = CFxAresKudoConnection.GetCacheDirForUser() + name +
							".png";
					File icon = new File(iconCacheFullPath);

					Bitmap iconBitmap = null;

					try
					{
						// Caching is used only when the canonical icon path lies inside the cache
						// folder, so a display name containing path segments that leave the folder
						// neither reads nor writes the cache; the icon is still downloaded and
						// decoded.
						boolean bCacheable = isInsideFolder(icon,
								CFxAresKudoConnection.GetCacheDirForUser());
						if(bCacheable && icon.exists())
						{
							byte[] imageData = new byte[(int) icon.length()];
							FileInputStream imageInfile = new FileInputStream(icon);
							imageInfile.read(imageData);
							imageInfile.close();
							try
							{
								iconBitmap = BitmapFactory.decodeByteArray(imageData, 0,
										imageData.length);
							}
							catch(Exception ignored){}
						}
						// Reached when the cached file is missing, unreadable as an image, or not
						// cacheable; the icon URL from the reply is fetched with a plain GET.
						if(iconBitmap == null) //Image is not cached or not decoded
						{
							URL iconUrl = new URL((String) userResult.get(iconKey));
							HttpsURLConnection cnn = (HttpsURLConnection) iconUrl.openConnection();
							cnn.setRequestMethod("GET");
							cnn.setDoInput(true);
							cnn.connect();

							InputStream imageStream = cnn.getInputStream();

							// Makes sure the cache file exists before the bytes are written to it
							// below.
							if(bCacheable)
								icon.createNewFile();

							ByteArrayOutputStream byteArrayOutputStream =
									new ByteArrayOutputStream();

							int read;
							byte[] buffer = new byte[1024];
							try
							{
								while ((read = imageStream.read(buffer)) > 0)
									byteArrayOutputStream.write(buffer, 0, read);
							}
							finally
							{
								imageStream.close();
							}
							byteArrayOutputStream.close();

							byte[] imageData = byteArrayOutputStream.toByteArray();

							if(bCacheable)
							{
								FileOutputStream fos = new FileOutputStream(icon);
								fos.write(imageData);
								fos.close();
							}
							iconBitmap = BitmapFactory
									.decodeByteArray(imageData, 0, imageData.length);
						}
					}
					catch (MalformedURLException e) { e.printStackTrace(); }
					catch (IOException e)           { e.printStackTrace(); }

					// Get the Json Array with accounts info
					JSONArray integrations = (JSONArray) userResult.get(integration);
					// Every account in the integration's array becomes one item; all items of one
					// integration share its icon, which stays null if both cache and download
					// failed.
					for(Object object : integrations)
					{
						CFxKudoItem item = new CFxKudoItem();
						JSONObject info = (JSONObject) object;
						String id = (String) info.get(idKey);
						String account = (String) info.get(accountKey);

						item.isIntegration = true;
						// Upper-cased prefix, e.g. "drive" becomes "DRIVE";
						// requestIntegrationContent sends this value back as the type.
						item.integrationType = integration.toUpperCase();
						item.name = name + " - " + account;
						item.id = id;
						item.icon = iconBitmap;
						m_Items.add( item);
					}
				}
			}

			@Override
			public void onSucceed()
			{
				// Success means the reply parsed as JSON; an integration with no accounts adds
				// nothing, so the list can be empty.
				onIntegrationsListener.onResult(m_Items != null, m_Items);
			}

			@Override
			public void onFailed(int response)
			{
				onIntegrationsListener.onResult(false, null);
			}

			@Override
			public void onCanceled()
			{
				onIntegrationsListener.onResult(false, null);
			}
		});
		request.execute(new String[]{m_Endpoint, "/integration/accounts", "GET"});
	}

	/**
	 * Selects an integration account with a PUT to /integration/account, then chains into listing
	 * that account's root folder.
	 */
	public void requestIntegrationContent(final CFxKudoItem integration, final OnFolderContentListener onIntegrationContentListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));

		JSONObject body = new JSONObject();
		body.put("id",integration.id);
		body.put("type", integration.integrationType);

		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			@Override
			public void preProcessResult(InputStream reply) {}

			@Override
			public void onSucceed()
			{
				// A fresh item with an empty id makes requestFolderContent use the "/files" root
				// path; only the integration type carries over, so the root listing's folders get
				// no icon.
				final CFxKudoItem kudoItem = new CFxKudoItem();
				kudoItem.isIntegration = true;
				kudoItem.id = "";
				kudoItem.integrationType = integration.integrationType;
				requestFolderContent(kudoItem, onIntegrationContentListener);
			}

			@Override
			public void onFailed(int response)
			{
				onIntegrationContentListener.onResult(false, null);
			}

			@Override
			public void onCanceled()
			{
				onIntegrationContentListener.onResult(false, null);
			}
		});
		request.SetJSONBody(body);
		request.execute(new String[]{m_Endpoint, "/integration/account", "PUT"});
	}

	/**
	 * Lists one folder, or the root when the item's id is empty, with pagination turned off so the
	 * whole listing comes in one reply.
	 */
	public void requestFolderContent(CFxKudoItem folder, OnFolderContentListener onFolderContentListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		header.add(new Pair<>("pagination","false"));

		// For example, id "" gives "/files" and id "abc" gives "/folders/abc".
		String path = folder.id.isEmpty() ? "/files" : ("/folders/" + folder.id);

		CFxRequest request = new CFxRequest(header, new OnRequestCallback() 
		{
			List<CFxKudoItem> m_Items;
			
			@Override
			public void preProcessResult(InputStream reply) 
			{
				JSONObject folderContentResult = null;
				JSONParser  parser = new JSONParser();

				try 
				{
					folderContentResult = (JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply, "UTF-8")));
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
				
				// The list is built before the null check so that a parsed reply always yields a
				// list, possibly empty, while a parse failure yields null.
				m_Items = new ArrayList<>();
				
				if (folderContentResult == null)
				{
					m_Items = null;
					return;
				}
				// The reply nests both arrays under "results"; folders are added first, then
				// files, so folders lead the list.
				JSONObject results = (JSONObject)folderContentResult.get("results");
				JSONArray files = (JSONArray)results.get("files");
				
				{
					// Subfolders inherit the parent's integration type and icon so they stay tied
					// to the same integration when opened.
					JSONArray folders = (JSONArray)results.get("folders");
					
					for( Object obj : folders)
					{
						JSONObject item = (JSONObject) obj;
						CFxKudoItem folderItem = new CFxKudoItem();
						folderItem.name =  (String) item.get("name");
						folderItem.id =  (String) item.get("_id");
						folderItem.isIntegration = false;
						folderItem.isFile = false;
						folderItem.integrationType = folder.integrationType;
						folderItem.icon = folder.icon;
						folderItem.isAvailableInCloud = true;
						
						m_Items.add(folderItem);
					}
				}
				
				for( Object obj : files)
				{
					JSONObject item = (JSONObject) obj;
					CFxKudoItem kudoItem = new CFxKudoItem();
					kudoItem.id =  (String) item.get("_id");
					kudoItem.name =  (String) item.get("filename");
					kudoItem.thumbnail =  (String) item.get("thumbnail");
					kudoItem.isFile = true;
					kudoItem.isIntegration = false;
					// JSON integers parse as Long; any other type leaves creationDate at its
					// default.
					Object creationDate = item.get("creationDate");
					if(creationDate instanceof Long)
						kudoItem.creationDate = (Long) creationDate;
					kudoItem.size = (String) item.get("size");
					kudoItem.owner = (String) item.get("owner");
					kudoItem.modificationDate = (Long) item.get("updateDate");
					kudoItem.isViewOnly = (Boolean) item.get("viewOnly");
					kudoItem.isAvailableInCloud = true;
					m_Items.add(kudoItem);
				}
			}
			
			@Override
			public void onSucceed() 
			{
				onFolderContentListener.onResult(m_Items != null, m_Items);
			}
			
			@Override
			public void onFailed(int response) 
			{
				onFolderContentListener.onResult(false, null);
			}
			
			@Override
			public void onCanceled() 
			{
				onFolderContentListener.onResult(false, null);
			}
		});

		request.execute(new String[]{m_Endpoint, path, "GET"});
	}
	
	public interface OnFileOpenListener
	{
		public abstract void onResult(boolean bSuccess, CFxKudoFileSession session);
	}

	public interface OnFileSessionsListener
	{
		public abstract void onResult(boolean bSuccess, List<CFxKudoFileSession> sessions);
	}

	public interface OnFileCloseListener
	{
		public abstract void onResult(boolean bSuccess);
	}
	
	public interface OnFileContentListener
	{
		public abstract void onResult(boolean bSuccess, byte[] content);
	}
	
	/**
	 * Downloads a file's full content from /files/<id>/data into memory.
	 */
	public void requestFileContent(final CFxKudoItem item, OnFileContentListener onFileContentListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		
		// Example: id "abc" gives "/files/abc/data".
		String path = "/files/" + item.id + "/data";
		
		CFxRequest request = new CFxRequest(header, new OnRequestCallback() 
		{
			byte[] m_Result;
			@Override
			public void preProcessResult(InputStream reply) 
			{
				// read all bytes from stream
				try 
				{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int nRead;
					byte[] data = new byte[1024];
					while ((nRead = reply.read(data, 0, data.length)) != -1) {
					  buffer.write(data, 0, nRead);
					}
					buffer.flush();
					buffer.close();
					reply.close();

					// Reads until end of stream; if reading throws, m_Result stays null.
					m_Result = buffer.toByteArray();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onSucceed() 
			{
				// Reports true for any 200 reply, so content is null when reading the stream
				// failed.
				onFileContentListener.onResult(true, m_Result);
			}
			
			@Override
			public void onFailed(int response) 
			{
				onFileContentListener.onResult(false, null);
			}
			
			@Override
			public void onCanceled() 
			{
				onFileContentListener.onResult(false, null);
			}
		});
		
		request.execute(new String[]{m_Endpoint, path, "GET"});
	}
	
	/**
	 * Fetches a thumbnail, which may be a full URL on another host or a path on the service host.
	 */
	public void requestFileThumbnail(final CFxKudoItem item, OnFileContentListener onFileContentListener)
	{
		// No thumbnail path means no request; the listener is told false at once.
		if ( item.thumbnail == null)
		{
			onFileContentListener.onResult( false, null);
			return;
		}
 		
		// Passing null leaves out the sessionId header, so the thumbnail request carries no
		// session.
		List<Pair<String, String>> header = GetBaseHeaderWithSessionId( null);
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		
		String thumbnail = item.thumbnail;
		// bMayRelogin false: a 401 or 403 is reported as a failure without renewing the session.
		CFxRequest request = new CFxRequest(header, false, new OnRequestCallback()
		{
			byte[] m_Result;
			@Override
			public void preProcessResult(InputStream reply)
			{
				// read all bytes from stream
				try
				{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int nRead;
					byte[] data = new byte[1024];
					while ((nRead = reply.read(data, 0, data.length)) != -1) {
						buffer.write(data, 0, nRead);
					}
					buffer.flush();
					buffer.close();
					reply.close();

					m_Result = buffer.toByteArray();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onSucceed()
			{
				onFileContentListener.onResult(true, m_Result);
			}

			@Override
			public void onFailed(int response)
			{
				onFileContentListener.onResult(false, null);
			}

			@Override
			public void onCanceled()
			{
				onFileContentListener.onResult(false, null);
			}
		});
		String strEndpoint ;
		if (thumbnail.matches("^(https?://.+?)(/.*)")) {
			strEndpoint = thumbnail.replaceFirst("^(https?://.+?)(/.*)", "$1");
			thumbnail = thumbnail.replaceFirst("^(https?://.+?)(/.*)", "$2");

		} else {
			strEndpoint = m_Endpoint;
			strEndpoint = strEndpoint.replaceFirst("^(https?://[^/]+)/.*$", "$1");
		}
		request.execute(new String[]{strEndpoint, thumbnail, "GET"});
	}
	/**
	 * Opens a file session in two steps: list the file's current sessions, then request a new one
	 * whose mode depends on them.
	 */
	public void requestFileOpen(final CFxKudoItem file, final OnFileOpenListener onFileOpenListener)
	{
		requestFileSessions(file, new OnFileSessionsListener()
		{
			@Override
			public void onResult(boolean bSuccess, List<CFxKudoFileSession> strings)
			{
				if(!bSuccess)
				{
					onFileOpenListener.onResult(false, null);
					return;
				}

				// Edit mode is requested only when no existing session is in edit mode; otherwise
				// view mode is used.
				boolean bRequestEditMode = true;
				for(CFxKudoFileSession session : strings)
				{
					if(session.m_bEdit)
					{
						bRequestEditMode = false;
						break;
					}
				}

				List<Pair<String, String>> header = GetBaseHeader();
				header.add(new Pair<>("User-Agent","ARES Touch"));

				String path = "/files/" + file.id + "/session";

				JSONObject body = new JSONObject();
				body.put("fileId",file.id);
				body.put("mode", bRequestEditMode ? "edit" : "view" );

				// Copied into a final local so the inner callback can record which mode was
				// requested.
				final boolean editMode = bRequestEditMode;
				CFxRequest request = new CFxRequest(header, new OnRequestCallback() 
				{
					CFxKudoFileSession m_Session;
					@Override
					public void preProcessResult(InputStream reply) 
					{
						JSONObject openResult = null;
						JSONParser parser = new JSONParser();

						try
						{
							openResult = (JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply, "UTF-8")));
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}

						if (openResult == null) return;
						String strId = (String) openResult.get("_id");

						m_Session = new CFxKudoFileSession();
						m_Session.m_FileId = file.id;
						m_Session.m_SessionnId = strId;
						m_Session.m_bEdit =editMode;
					}
					
					@Override
					public void onSucceed() 
					{
						// Success requires a parsed reply; the session id comes from "_id" and may
						// be null if the key is absent.
						onFileOpenListener.onResult(m_Session != null, m_Session);
					}
					
					@Override
					public void onFailed(int response) 
					{
						onFileOpenListener.onResult(false, null);
					}
					
					@Override
					public void onCanceled() 
					{
						onFileOpenListener.onResult(false, null);
					}
				} );

				request.SetJSONBody(body);
				request.execute(new String[]{m_Endpoint, path, "POST"});
			}
		});
	}
	
	/**
	 * Ends a file session with a DELETE to /files/<id>/session, naming the session in the
	 * xSessionId header.
	 */
	public void requestFileClose(String strFileId, String strSessionId, final OnFileCloseListener onFileCloseListener)
	{
		// With no session id nothing is sent and the listener is not called.
		if ( strSessionId == null || strSessionId.isEmpty()) return ;
		
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));		
		header.add(new Pair<>("xSessionId","" + strSessionId));

		String path = "/files/" + strFileId + "/session";
		
		CFxRequest request = new CFxRequest(header, new OnRequestCallback() 
		{			
			@Override
			public void preProcessResult(InputStream reply) 
			{
			}
			
			@Override
			public void onSucceed() 
			{
				onFileCloseListener.onResult(true);
			}
			
			@Override
			public void onFailed(int response)
			{
				onFileCloseListener.onResult(false);
			}
			
			@Override
			public void onCanceled() 
			{
				onFileCloseListener.onResult(false);
			}
		});
		
		request.execute(new String[]{m_Endpoint, path, "DELETE"});
	}
	
	public interface OnCreateFileListener
	{
		public abstract void onResult(boolean bSuccess, String strFileId);
	}
	
	/**
	 * Uploads a new file as multipart form data; the CFxKudoItem argument is the target folder.
	 */
	public void requestCreateFile( String strFilePath, CFxKudoItem strFolderId, byte[] content, final OnCreateFileListener onCreateFileListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		
		// The folderId header is sent only for ordinary folders; an integration item sends none.
		if ( !strFolderId.isIntegration)
		{
			header.add(new Pair<>("folderId",strFolderId.id));			
		}
		
		// Added after the base list's application/json Content-Type; CFxRequest applies headers in
		// order with setRequestProperty, so this later value replaces the earlier one.
		header.add(new Pair<>("Content-Type","multipart/form-data; boundary=" + m_Boundary));
		
		byte[] write_buffer = null;
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		
		try 
		{
			// The body starts with CRLF before the first boundary line. The part ends with the
			// closing boundary line.
			write_buffer = ("\r\n--" + m_Boundary +"\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
			
			// The file name is inserted as is into the quoted filename field.
			write_buffer = ("Content-Disposition: form-data; name=\"0\"; filename=\"" + strFilePath + "\"\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
			
			write_buffer = ("Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
			
			// The raw bytes go in unchanged between the part headers and the closing boundary.
			write_buffer = content;
			outstr.write(write_buffer, 0, write_buffer.length);
			
			write_buffer = ("\r\n--" + m_Boundary +"--\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			onCreateFileListener.onResult(false, "");
			return;
		}
		
		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			String m_FileId;
			boolean m_bParsed;
			@Override
			public void preProcessResult(InputStream reply) 
			{
				JSONObject createResult = null;
				JSONParser parser = new JSONParser();

				try
				{
					createResult = (JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply, "UTF-8")));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if (createResult == null) return;
				m_bParsed = true;
				m_FileId =  (String) createResult.get("fileId");
			}
			
			@Override
			public void onSucceed() 
			{
				// Success requires a JSON reply; the id is taken from "fileId" and may be null if
				// the key is missing.
				onCreateFileListener.onResult(m_bParsed, m_bParsed ? m_FileId : "");
			}
			
			@Override
			public void onFailed(int response) 
			{
				onCreateFileListener.onResult(false, "");
			}
			
			@Override
			public void onCanceled() 
			{
				onCreateFileListener.onResult(false, "");
			}
		} );
		
		request.SetMultipartBody(outstr.toByteArray());
		request.execute(new String[]{m_Endpoint, "/files" , "POST" });
	}
	
	public interface OnUpdateFileContentListener
	{
		public abstract void onResult(int response);
	}
	
	/**
	 * Replaces the content of an existing file, reporting an HTTP-style status instead of a
	 * boolean.
	 */
	public void updateFileContent(CFxKudoItem item, CFxKudoFileSession fileSession, byte[] content, final OnUpdateFileContentListener onUpdateFileContentListener) 
	{
		if ( fileSession.m_SessionnId == null)
		{
			// without a file session the upload is reported as 401
			Log.e( LOG_TAG, "Cannot upload without file session");
			onUpdateFileContentListener.onResult(401);
			return;
		}
		
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		// Unlike requestCreateFile, the target is named by fileId and the xSessionId header, and
		// the part's filename is the item's current name.
		header.add(new Pair<>("fileId",item.id));			
		header.add(new Pair<>("xSessionId",fileSession.m_SessionnId));
		
		header.add(new Pair<>("Content-Type","multipart/form-data; boundary=" + m_Boundary));
		
		byte[] write_buffer = null;
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		
		try 
		{
			write_buffer = ("\r\n--" + m_Boundary +"\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
			
			write_buffer = ("Content-Disposition: form-data; name=\"0\"; filename=\"" + item.name + "\"\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
			
			write_buffer = ("Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
			
			write_buffer = content;
			outstr.write(write_buffer, 0, write_buffer.length);
			
			write_buffer = ("\r\n--" + m_Boundary +"--\r\n").getBytes("UTF-8");
			outstr.write(write_buffer, 0, write_buffer.length);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			// 0 stands for "no HTTP status", used here and on cancel.
			onUpdateFileContentListener.onResult(0);
			return;
		}
		
		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			@Override
			public void preProcessResult(InputStream reply) {}
			
			@Override
			public void onSucceed() 
			{
				// Any 200 is reported as 200.
				onUpdateFileContentListener.onResult(200);
			}
			
			@Override
			public void onFailed(int response) 
			{
				// Passes the status through; it is 0 when the connection failed before a response
				// code was read.
				onUpdateFileContentListener.onResult(response);
			}
			
			@Override
			public void onCanceled() 
			{
				onUpdateFileContentListener.onResult(0);
			}
		} );
		
		request.SetMultipartBody(outstr.toByteArray());
		request.execute(new String[]{m_Endpoint, "/files" , "POST" });
	}
	
	public interface OnDeleteFileListener
	{
		public abstract void onResult(boolean bSuccess);
	}

	/**
	 * Moves a file to the trash with a PUT to /files/<id>/trash rather than a DELETE.
	 */
	public void requestDeleteFile(CFxKudoItem item, final OnDeleteFileListener onDeleteFileListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		String path = "/files/" + item.id + "/trash";
		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			@Override
			public void preProcessResult(InputStream reply) {}

			@Override
			public void onSucceed()
			{
				onDeleteFileListener.onResult(true);
			}

			@Override
			public void onFailed(int response)
			{
				onDeleteFileListener.onResult(false);
			}

			@Override
			public void onCanceled()
			{
				onDeleteFileListener.onResult(false);
			}
		});

		request.execute(new String[]{m_Endpoint, path, "PUT"});
	}

	public interface OnDeleteFolderListener
	{
		public abstract void onResult(boolean bSuccess);
	}

	/**
	 * Same as requestDeleteFile but for a folder, via /folders/<id>/trash.
	 */
	public void requestDeleteFolder(CFxKudoItem item, final OnDeleteFolderListener onDeleteFolderListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		String path = "/folders/" + item.id + "/trash";
		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			@Override
			public void preProcessResult(InputStream reply) {}

			@Override
			public void onSucceed()
			{
				onDeleteFolderListener.onResult(true);
			}

			@Override
			public void onFailed(int response)
			{
				onDeleteFolderListener.onResult(false);
			}

			@Override
			public void onCanceled()
			{
				onDeleteFolderListener.onResult(false);
			}
		});

		request.execute(new String[]{m_Endpoint, path, "PUT"});
	}

	public interface OnSharedLinkListener
	{
		public abstract void onResult(boolean bSuccess, String strUrl);
	}

	/**
	 * Requests a sharing link for a file from /files/<id>/link.
	 */
	public void requestSharedLink(CFxKudoItem item, final OnSharedLinkListener onSharedLinkListener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add(new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));
		String path = "/files/" + item.id + "/link";
		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			String m_Url;
			@Override
			public void preProcessResult(InputStream reply)
			{
				JSONObject folderContentResult = null;
				JSONParser parser = new JSONParser();

				try
				{
					folderContentResult =
							(JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply,
									"UTF-8")));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				if (folderContentResult == null) return;
				m_Url = (String) folderContentResult.get("link");
			}

			@Override
			public void onSucceed()
			{
				// Success means the reply held a "link" value.
				onSharedLinkListener.onResult(m_Url != null, m_Url);
			}

			@Override
			public void onFailed(int response)
			{
				onSharedLinkListener.onResult(false, "");
			}

			@Override
			public void onCanceled()
			{
				onSharedLinkListener.onResult(false, "");
			}
		});

		request.execute(new String[]{m_Endpoint, path, "GET"});
	}

	/**
	 * Lists the sessions currently open on a file; requestFileOpen uses this to pick edit or view
	 * mode.
	 */
	public void requestFileSessions(CFxKudoItem item, final OnFileSessionsListener listener)
	{
		List<Pair<String, String>> header = GetBaseHeader();
		header.add( new Pair<>("User-Agent","ARES Touch"));
		header.add(new Pair<>("Content-Length","0"));

		String path = "/files/" + item.id + "/session";

		CFxRequest request = new CFxRequest(header, new OnRequestCallback()
		{
			List<CFxKudoFileSession> m_Sessions;
			boolean m_bEditMode;

			@Override
			public void preProcessResult(InputStream reply)
			{
				// An empty list is the starting point so a valid reply without entries still
				// counts as success; a parse failure nulls it below.
				m_Sessions = new ArrayList<>();

				JSONObject sessionsResult = null;
				JSONParser parser = new JSONParser();

				try
				{
					sessionsResult =
							(JSONObject)parser.parse( new BufferedReader(new InputStreamReader(reply,
									"UTF-8")));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if (sessionsResult == null)
				{
					m_Sessions = null;
					return;
				}
				// Each entry supplies fSessionId, mode and fileId.
				JSONArray openResults = (JSONArray) sessionsResult.get("results");
				for(Object res: openResults)
				{
					JSONObject sessionObject = (JSONObject) res;
					String strId = (String) sessionObject.get("fSessionId");
					String mode = (String) sessionObject.get("mode");
					String fileId = (String) sessionObject.get("fileId");

					CFxKudoFileSession session = new CFxKudoFileSession();
					session.m_SessionnId = strId;
					// Only the exact string "edit" marks an edit session; every other mode counts
					// as view.
					session.m_bEdit = mode.contentEquals("edit");
					session.m_FileId = fileId;
					m_Sessions.add(session);
				}
			}

			@Override
			public void onSucceed()
			{
				listener.onResult(m_Sessions != null, m_Sessions);
			}

			@Override
			public void onFailed(int response)
			{
				listener.onResult(false, null);
			}

			@Override
			public void onCanceled()
			{
				listener.onResult(false, null);
			}
		} );
		request.execute(new String[]{m_Endpoint, path, "GET"} );
	}

	/**
	 * Inner class, so instances are tied to the CFxCloudStorage instance that creates them.
	 */
	public class CFxKudoFileSession
	{
		public String m_FileId;
		public String m_SessionnId;
		public boolean m_bEdit;
	}
	
	/**
	 * Returns a new mutable list on every call, so each request can append its own headers without
	 * touching another's.
	 */
	List<Pair<String, String>> GetBaseHeaderWithSessionId( String strSessionId)
	{
		List<Pair<String, String>> header = new ArrayList<>();
		header.add(new Pair<>("Accepts","application/json"));
		header.add(new Pair<>("Accept-Charset","UTF-8"));
		header.add(new Pair<>("Content-Type","application/json"));
		// A null or empty id adds no sessionId header, which is how requests made before login or
		// for thumbnails go out without one.
		if (strSessionId != null && !strSessionId.isEmpty() )
		{
			header.add(new Pair<>("sessionId","" + strSessionId));
		}
		
		return header;
	}

	/**
	 * Snapshot of the current session at the moment a request is built; a later login or logout
	 * does not change headers already built.
	 */
	List<Pair<String, String>> GetBaseHeader()
	{
		return GetBaseHeaderWithSessionId( m_SessionId);
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved before the prefix test.
	 */
	private static boolean isInsideFolder(File file, String strFolder) throws IOException
	{
		String strBase = new File(strFolder).getCanonicalPath();
		String strTarget = file.getCanonicalPath();
		// The appended separator keeps a sibling folder from matching, e.g. base "/c/user" accepts
		// "/c/user/x.png" but not "/c/user2/x.png".
		return strTarget.startsWith(strBase.endsWith(File.separator) ? strBase : strBase + File.separator);
	}
	
	private static final boolean LOG_HTTP = false;
	
	/**
	 * Order of calls: preProcessResult runs on the background thread only for a 200 reply, then
	 * exactly one of onSucceed or onFailed runs on the main thread; onCanceled replaces both when
	 * the task is cancelled.
	 */
	public interface OnRequestCallback
	{
		public abstract void preProcessResult(InputStream reply);
		public abstract void onSucceed();
		public abstract void onFailed(int response);
		public abstract void onCanceled();
	}
	
	/**
	 * One HTTPS call per task; execute takes three strings: endpoint, path and method. The
	 * JSONObject result is always null; the outcome lives in m_iResponceCode.
	 */
	public class CFxRequest extends AsyncTask<String, Void, JSONObject>
	{
    	/**
    	 * Stays 0 when the connection fails before a status is read, so onFailed then receives 0.
    	 */
    	protected int m_iResponceCode;
		JSONObject m_Body = null;
		byte[] m_MultipartBody = null;
		
		List<Pair<String, String>> m_Header;
		OnRequestCallback m_Callback;
		InputStream m_Reply;
		/**
		 * When true, a 401 or 403 triggers one session renewal and one resend.
		 */
		boolean m_MayRelogin;
		
		CFxRequest( List<Pair<String, String>> Header, boolean bMayRelogin, OnRequestCallback callback)
		{
			m_Header = Header;
			m_Callback = callback;
			m_MayRelogin = bMayRelogin;
		}
		
		/**
		 * Default constructor form: re-login allowed.
		 */
		CFxRequest( List<Pair<String, String>> Header, OnRequestCallback callback)
		{
			this( Header, true, callback);
		}
		
		public void SetJSONBody( JSONObject body)
		{
			m_Body = body;
		}

		public void SetMultipartBody( byte[] multipartData) { m_MultipartBody = multipartData; }

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		/**
		 * A JSON body takes precedence over a multipart body; with neither, the connection is
		 * opened with no body.
		 */
		@Override
		protected JSONObject doInBackground(String... params) 
    	{
			String strEndpoint = params[0];
			String strPath = params[1];
			String strMethod = params[2];

			try
			{
				// The URL is plain concatenation, so the path must start with a slash unless the
				// endpoint ends with one.
				URL url = new URL(strEndpoint + strPath);
				HttpsURLConnection cnn = (HttpsURLConnection) url.openConnection();

				cnn.setRequestMethod(strMethod);

				// Applied in list order; a later entry with the same name replaces an earlier one.
				for (Pair<String, String> header : m_Header)
				{
					cnn.setRequestProperty(header.first, header.second);
				}

				cnn.setDoInput(true);
				
				// Content-Length here is the character count of the JSON text and overrides any
				// earlier Content-Length header.
				if (m_Body != null)
				{
					String strData = m_Body.toJSONString();
					cnn.setRequestProperty("Content-Length","" + strData.length());
					cnn.setDoOutput(true);
					OutputStreamWriter out_stream = new OutputStreamWriter(cnn.getOutputStream());
					out_stream.write(strData);
					out_stream.flush();
					out_stream.close();
				}
				else if (m_MultipartBody != null)
				{
					// Length of the prebuilt multipart bytes, replacing any earlier Content-Length
					// header.
					final int length = m_MultipartBody.length;
					cnn.setRequestProperty("Content-Length","" + length);
					cnn.setDoOutput(true);
					
					OutputStream dataStream = cnn.getOutputStream();
					dataStream.write( m_MultipartBody, 0, length);
					dataStream.close();
					dataStream.flush();
					dataStream.close();
				}
				else
				{
					// Requests without a body, such as GET and the zero-length POST, PUT and
					// DELETE calls, connect directly.
					cnn.connect();
				}

            	m_iResponceCode = cnn.getResponseCode();
					
				// Only 200 counts as success; other 2xx codes go to onFailed and their body is
				// never read.
				if( m_iResponceCode == 200)
				{
	            	m_Reply = cnn.getInputStream();
	            	if (m_Callback != null)
	            		m_Callback.preProcessResult(m_Reply);
	            	m_Reply.close();
            	}
				else if( m_MayRelogin && (m_iResponceCode == 401 || m_iResponceCode == 403))
				{
					// Saved before renewal so an unchanged id can be detected as a failed renewal.
					String strOldSessionId = m_SessionId;
					String strSessionId = CFxKudoAccountManager.getInstance().restartLink();
					// A null, empty or unchanged id ends the attempt; onPostExecute then reports
					// the original 401 or 403.
					if (strSessionId == null || strSessionId.isEmpty() || strSessionId.equals(strOldSessionId))
					{
						Log.e(LOG_TAG, "re-login failed");
						return null;
					}

					// resend only when the request carried a session id to replace
					for (Pair<String, String> headerEntry : m_Header)
					{
						// If the request had no sessionId header, the loop finds nothing and the
						// 401 or 403 is reported as a failure.
						if (headerEntry.first.equals("sessionId"))
						{
							m_Header.set( m_Header.indexOf( headerEntry), new Pair<>("sessionId", strSessionId));
							Log.i(LOG_TAG, "re-sending previous request...");
							// The retry is created with bMayRelogin false, so a second 401/403 is
							// reported instead of starting another re-login cycle. It reuses the
							// original endpoint, path, method, body and callback.
							CFxRequest retry = new CFxRequest ( m_Header, false, m_Callback);
							retry.SetJSONBody(m_Body);
							retry.SetMultipartBody(m_MultipartBody);
							retry.execute(new String[]{strEndpoint, strPath, strMethod} );
							// Clearing the callback silences this task's onPostExecute and
							// onCancelled so only the retry reports to the listener.
							m_Callback = null;
							return null;
						}
					}
				}
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
            catch (IOException e) 
            {
				e.printStackTrace();
			}
            
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			super.onPostExecute(result);
			
			// Null after a resend, or when no callback was given.
			if ( m_Callback == null) return;
			
			// Decided only by the stored status code, since the task's result is always null.
			if( m_iResponceCode == 200)
			{
				m_Callback.onSucceed();
			}
			else
			{
				m_Callback.onFailed(m_iResponceCode);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			// Reported only when a callback is still attached, so a task that handed off to a
			// retry stays silent.
			if ( m_Callback == null) return;
			
			m_Callback.onCanceled();
		}
	}
}
