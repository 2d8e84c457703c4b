// Stand-in for the Box Android SDK (not served): the app's client settings. Sign-in is local, so
// they are kept but never sent anywhere.
package com.box.androidsdk.content;

public class BoxConfig
{
    public static String CLIENT_ID = "";
    public static String CLIENT_SECRET = "";
    public static String REDIRECT_URL = "";
}
