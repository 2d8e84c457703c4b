/*
 * Process-wide singleton that holds the one linked Kudo account and drives its session through
 * CFxCloudStorage. startLink logs in asynchronously; its callback stores the session, notifies the
 * Kudo connection, starts cloud commenting through the message queue and closes file sessions
 * stored in the ".KUDO" preferences. restartLink logs in again and blocks the caller until the
 * result arrives, then restarts commenting with the new session. unlink drops the account, moves
 * the file list off the Kudo provider, logs out and stops commenting. An account counts as linked
 * only once its session id is non-empty.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.WaitObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CFxKudoAccountManager {

	private static final String LOG_TAG = "CFxKudoAccountManager";
	

	public class Account {
		String urlString;
		String deviceId;
		String token;
		String sessionId;
		String userName;
		String userId;
		String userEmail;
	}
	
	private static CFxKudoAccountManager s_instance = new CFxKudoAccountManager();
	private Account m_account;
	
	/**
	 * Set for the whole blocking re-login, so a second restartLink call returns null instead of
	 * starting another login.
	 */
	private boolean m_bRestarting = false;
	
	public static CFxKudoAccountManager getInstance() {
		return s_instance;
	}
	
	public static boolean hasLinkedAccount() {
		return s_instance != null && s_instance.m_account != null 
				&& s_instance.m_account.sessionId != null && !s_instance.m_account.sessionId.isEmpty();
	}
	
	/**
	 * Unlike hasLinkedAccount, this also returns an account whose session id is empty.
	 */
	public Account getLinkedAccount() {
		if(m_account != null && m_account.sessionId != null) {
			return m_account;
		}
		else return null;
	}
	
	public void startLink(String urlString, String deviceId, String token) {
		m_account = new Account();
		m_account.urlString = urlString;
		m_account.deviceId  = deviceId;
		m_account.token     = token;
		// The session stays null until the login callback runs, so hasLinkedAccount reports false
		// in the meantime.
		m_account.sessionId = null;
	
		CFxCloudStorage.getInstance().login(token, deviceId, new CFxCloudStorage.OnLoginListener() {
			@Override
			public void onResult(boolean bSuccess, String sessionId, String userName, String userId) 
			{
				// unlink may null the account before the login completes; in that case the session
				// values are simply not stored.
				if(m_account != null)
				{                                                        
					m_account.sessionId = sessionId;
					m_account.userId = userId;
					m_account.userName = userName;
				}
				CFxAresKudoConnection aresKudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
				if(aresKudo != null)
				{
					// The Kudo connection is told the outcome on both success and failure.
					aresKudo.FinishConnection(bSuccess);
				}
				
				
				if(bSuccess)
				{
					SharedPreferences sp = CFxApplication.GetApplication().getSharedPreferences(
							CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
					// The email is read from the ".LICENSE" preferences and is empty when no
					// "user" key is stored.
					final String sEmail = sp.getString("user", "");
					// TODO: check what is the difference in fields "userId" and "userName"

					if(m_account != null)
						m_account.userEmail = sEmail;

					CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
					// Commenting is started through the application message queue, not on the
					// callback's thread.
					queue.PostMessage(queue.new CFxRunnableEvent(new Runnable() {
						
						@Override
						public void run()
						{
							CFxJNIEntryPoint.StartCloudCommenting(sessionId, userId, userName, sEmail);
						}
					}));
				}
				
				if(bSuccess)
				{
					SharedPreferences sp = CFxApplication.GetApplication().getSharedPreferences(
							CFxApplication.GetApplication().GetPackageName() + ".KUDO", Context.MODE_PRIVATE);
					
					SharedPreferences.Editor editor = sp.edit();

					String sFileSessions = sp.getString("FileSessions", "");
					
					JSONParser parser = new JSONParser();
			        JSONObject json = null;
			        try
			        {
			        	// An empty string is not parsed. A ParseException leaves json null, so
			        	// nothing is closed and the stored value is kept.
			        	if(!sFileSessions.isEmpty())
			        		json = (JSONObject) parser.parse(sFileSessions);
			        }
			        catch (ParseException e)
			        {
						e.printStackTrace();
					}

			        if(json != null) {
				        try
				        {
				        	// The simple parser only confirms the text is a JSON object; org.json
				        	// then reads it. For example,
				        	// {"files":[{"file_id":"a","session_id":"s"}]} leads to one
				        	// requestFileClose("a","s").
				        	org.json.JSONObject fileSessions = new org.json.JSONObject(sFileSessions);

				        	JSONArray files = fileSessions.getJSONArray("files");
				        	for(int i=0; i < files.length(); ++i)
				        	{
				        		org.json.JSONObject fileObj = (org.json.JSONObject) files.get(i);
				        		if(fileObj != null)
				        		{
				        			final String file_id = fileObj.getString("file_id");
				        			final String session_id = fileObj.getString("session_id");
					        		
				        			// Close results are ignored; each request is issued without
				        			// waiting for it to finish.
				        			CFxCloudStorage.getInstance().requestFileClose(file_id, session_id, new CFxCloudStorage.OnFileCloseListener()
									{
										@Override
										public void onResult(boolean bSuccess) {}
									});
				        		}
				        	}
				        }
				        catch (JSONException e) {
							e.printStackTrace();
						}

				        // The stored sessions are removed even if a JSONException stopped the loop
				        // partway, so any remaining entries are not retried.
				        editor.putString("FileSessions", "");
				        editor.remove("FileSessions");
				        editor.commit();
					}
				}
				
			}
		});

	}

	public String restartLink() {
	       if(hasLinkedAccount() && !m_bRestarting) {
	            m_bRestarting = true;
	            // Clearing the session makes hasLinkedAccount false for other callers while the
	            // re-login runs.
	            m_account.sessionId = null;
	            final WaitObject wait = new WaitObject();
	            CFxCloudStorage.getInstance().login(m_account.token, m_account.deviceId, new CFxCloudStorage.OnLoginListener() {
	                   @Override
	                   public void onResult(boolean bSuccess, String sessionId, String userName, String userId) {
	                          if(m_account != null)
	                                 m_account.sessionId = sessionId;
	                          wait.resume();
	                   }
	            });
	            // Blocks for at most 30000 ms. If the login has not answered by then, the session
	            // is still null and null is returned.
	            wait.suspend(30000);
	            m_bRestarting = false;
	            // A snapshot is taken because unlink may clear m_account on another thread.
	            final Account account = m_account;
	            if(account == null) return null;

	            CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
	            queue.PostMessage(queue.new CFxRunnableEvent(new Runnable() {
	               @Override
	               public void run() {
	                      // Commenting is stopped before it is started again, so the new session
	                      // id, user and email replace the old ones.
	                      CFxJNIEntryPoint.StopCloudCommenting();
	                      CFxJNIEntryPoint.StartCloudCommenting(account.sessionId, account.userId, account.userName, account.userEmail);
	               }
	            }));

	            return account.sessionId;
	       }
	       return null;
	}

	public void unlink() {
		// Does nothing when no account exists, so repeated calls are harmless.
		if(m_account == null) return;
		
		m_account = null;
		// A list still showing Kudo content is switched to a storage provider with an empty path.
		if(CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider() instanceof CFxAresKudoContentProvider)
		{
			CFxStorageContentProvider provider = new CFxStorageContentProvider("");
			CFxApplication.GetApplication().GetBrowser().GetFileList().SetProvider(provider);
		}

		
		CFxApplication.GetApplication().GetAnalytics().logCustom("ARES Kudo", "User Action", "Unlink");
		
	    CFxCloudStorage.getInstance().logout();

		CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
	    queue.PostMessage(queue.new CFxRunnableEvent(new Runnable() {
			
			@Override
			public void run()
			{
				CFxJNIEntryPoint.StopCloudCommenting();
			}
		}));
	}
}
