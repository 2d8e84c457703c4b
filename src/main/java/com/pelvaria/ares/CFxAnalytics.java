/*
 * Sends analytics events and user properties to Firebase, Intercom and Fabric Answers, each gated
 * by a per-instance flag set through the Enable methods. A static lock flag, shared by all
 * instances and reset by the constructor, makes updateUserProperties, update and the log methods
 * return at once. updateUserProperties reads the license type, the purchased SKU and the linked
 * storages from the licensing singleton and the application's file browser. It caches these in
 * static fields and pushes only values that are non-empty and changed. The event hooks return
 * early when the app is debuggable.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.pelvaria.inappbilling.util.Purchase;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.io.File;
import java.math.BigDecimal;
import java.util.Currency;

public class CFxAnalytics
{
	/**
	 * Last values pushed for each user property; static, so they outlive any single instance and
	 * repeated calls send nothing new.
	 */
	private static String mIAPIdentifier = "";
	private static String mStoragesConnected = "";
	private static String mUserType = "";

	private boolean m_bDebuggable;
	private boolean m_bFabricIsInitialized;
	private boolean m_bIntercomIsInitialized;
	private boolean m_bFirebaseIsInitialized;
	private boolean m_bOneSignalIsInitialized;
	/**
	 * Static and shared by every instance; the constructor resets it to false, so creating an
	 * instance unlocks all of them.
	 */
	private static boolean is_locked = false;

	public CFxAnalytics( Context context )
	{
		// Read from the manifest's debuggable flag; when set, the On... hooks and Flush return
		// before doing anything.
		m_bDebuggable = ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
		m_bFabricIsInitialized = false;
		m_bIntercomIsInitialized = false;
		m_bFirebaseIsInitialized = false;
		m_bOneSignalIsInitialized = false;

		is_locked = false;
	}

	public void setLocked( boolean is_locked )
	{
		CFxAnalytics.is_locked = is_locked;
	}

	void OnApplicationStarted()
	{
	}

	void OnDrawingCreated()
	{
		if( m_bDebuggable )
			return;
	}

	public void OnDrawingOpen( String name )
	{
		if( m_bDebuggable )
			return;

		float fSize = GetFileSize( name );
	}
	
	void OnDrawingOpened()
	{
		if( m_bDebuggable )
			return;
	}

	void OnDrawingOpened( int format )
	{
		if( m_bDebuggable )
			return;
	}

	void OnDrawingSaved()
	{
		if( m_bDebuggable )
			return;
	}

	void OnStorageAction( String action, String type )
	{
		if( m_bDebuggable )
			return;
	}
	
	void OnCommand( String command )
	{
		if( m_bDebuggable )
			return;
	
		// compareTo returning 0 means an exact match: "_SMARTNEW" goes to OnDrawingCreated and
		// "_OPEN" to OnDrawingOpened, while any other command does nothing more.
		if (command.compareTo( "_SMARTNEW" ) == 0)
		{
			OnDrawingCreated();	
		}
		else if (command.compareTo( "_OPEN" ) == 0)
		{
			OnDrawingOpened();	
		}
		else if( command.compareTo( "_DOCINIT" ) == 0 )
		{
		}
	}
	
	public void Flush()
	{
		if( m_bDebuggable )
			return;

	}

	private float GetFileSize( String name )
	{
		File userFile = new File( name );
		// Converts bytes to kilobytes, e.g. 3072 bytes gives 3.0; File.length returns 0 for a
		// missing file.
		return userFile.length() / 1024.f;
	}
	
	public void updateUserProperties()
	{
		if( is_locked )
			return;

		String new_iap = "";
		String new_ut = "";
		String new_sc = "";

		LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
		licensing.checkLicense();
		final LicensingAndroidUtils.LicenseType type = licensing.getLicenseType();

		if( licensing.GetBilling() != null )
		{
			final Purchase purchase = licensing.GetBilling().mPurchase;
			// A SKU is recorded only when billing reports premium and also holds a purchase.
			if( licensing.GetBilling().IsPremium() && purchase != null )
				new_iap = purchase.getSku();
		}

		String login_token = LicensingAndroidUtils.getInstance().getLoginToken();
		final boolean hasLoginToken = login_token != null && ! login_token.isEmpty();

		// FULL with a non-empty login token gives "trinity", FULL without one gives "premium", any
		// other type gives "free", so new_ut is never empty.
		if( type == LicensingAndroidUtils.LicenseType.FULL )
		{
			if( hasLoginToken )
				new_ut = "trinity";
			else
				new_ut = "premium";
		}
		else
			new_ut = "free";

		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		
		if( browser != null )
		{
			// Each linked service appends its name and a comma; for example, Dropbox and Kudo
			// linked give "Dropbox,Kudo,".
			if( browser.GetBoxConnection() != null )
				if( browser.GetBoxConnection().IsLinked() )
					new_sc += "Box,";

			if( browser.GetDropbox() != null )
				if( browser.GetDropbox().IsLinked() )
					new_sc += "Dropbox,";

			if( browser.GetGoogleDrive() != null )
				if( browser.GetGoogleDrive().IsLinked() )
					new_sc += "GoogleDrive,";

			if( browser.GetAresKudo() != null )
				if( browser.GetAresKudo().IsLinked() )
					new_sc += "Kudo,";
		}
	
		// A change of user type is both set as a property and logged as a Fabric custom event. An
		// empty SKU or storage list never overwrites a cached value, so unlinking every storage
		// leaves the old list in place.
		if( ! new_ut.isEmpty() && ! new_ut.equals( mUserType ) )
		{
			mUserType = new_ut;
			update( "user_type", mUserType );
			logCustom( "Licensing", "user_type", mUserType );
		}

		if( ! new_iap.isEmpty() && ! new_iap.equals( mIAPIdentifier ) )
		{
			mIAPIdentifier = new_iap;
			update( "iap_identifier", mIAPIdentifier );
		}

		if( ! new_sc.isEmpty() && ! new_sc.equals( mStoragesConnected ) )
		{
			mStoragesConnected = new_sc;
			update( "storages_connected", mStoragesConnected );
		}
	}

	private void update( String arg, String value )
	{
		if( is_locked )
			return;

		// Each backend gets the property only if its Enable method last set it true.
		if( m_bFirebaseIsInitialized )
		{
			CFxApplication.GetApplication().mFirebaseAnalytics.setUserProperty( arg, value );
		}

		if( m_bIntercomIsInitialized )
		{
			UserAttributes userAttributes = new UserAttributes.Builder().withCustomAttribute(arg, value).build();
			Intercom.client().updateUser(userAttributes);
		}
	}

	public void logCustom( String event_name, String arg, String value )
	{
		if( is_locked )
			return;

		if( m_bFabricIsInitialized )
		{
			Answers.getInstance().logCustom( new CustomEvent( event_name ).putCustomAttribute( arg, value ) );
		}
	}

	public void logContent( String name, String type, String id )
	{
		if( is_locked )
			return;

		if( m_bFabricIsInitialized )
		{
			Answers.getInstance().logContentView( new ContentViewEvent()
					.putContentName( name )
					.putContentType( type )
					.putContentId( id ) );
		}
	}

	public void logPurchase( BigDecimal price, Currency currency, String item_name, String item_type, String item_id )
	{
		if( is_locked )
			return;

		if( m_bFabricIsInitialized )
		{
			Answers.getInstance().logPurchase( new PurchaseEvent()
					.putItemPrice( price )
					.putCurrency( currency )
					.putSuccess( true )
					.putItemName( item_name )
					.putItemType( item_type )
					.putItemId( item_id ) );
		}
	}

	public void EnableFabric( boolean b )
	{
		m_bFabricIsInitialized = b;
	}

	public void EnableFirebase( boolean b )
	{
		m_bFirebaseIsInitialized = b;
		// The flag is stored even when the Firebase instance is null; collection is toggled only
		// on an existing instance.
		if( CFxApplication.GetApplication().mFirebaseAnalytics != null )
			CFxApplication.GetApplication().mFirebaseAnalytics.setAnalyticsCollectionEnabled( b );
	}

	public void EnableIntercom( boolean b )
	{
		m_bIntercomIsInitialized = b;
	}

	public void EnableOneSignal( boolean b )
	{
		m_bOneSignalIsInitialized = b;
	}
}
