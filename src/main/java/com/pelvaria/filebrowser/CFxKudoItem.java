/*
 * Data holder for one Kudo listing entry, with helpers that convert between epoch milliseconds and
 * UTC ISO-8601 text through one shared formatter. Items are ordered by id.
 */
package com.pelvaria.filebrowser;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CFxKudoItem implements Comparable
{
    public static final String LOG_TAG = "CfxKudoItem";
    public String id = "";
    public String name;
    public boolean isFile;
    public boolean hasFileSession;
    public boolean isIntegration;
    public Bitmap icon;
    public String size;
	public long sizeValue;
    public long creationDate;
    public long modificationDate;
    public String integrationType;
	public String thumbnail;
	public String owner;
    public boolean isViewOnly;
    public boolean isAvailableInCache;
    public boolean isAvailableInCloud;

    /**
     * One SimpleDateFormat is shared by both helpers. The class is not thread-safe, so both
     * helpers are synchronized.
     */
    private static DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US );

    public CFxKudoItem()
    {
        this( "" );
    }

    public CFxKudoItem( String name )
    {
        this.name = name;
        this.isFile = false;
        this.isIntegration = false;
        this.hasFileSession = false;
    }

    public static synchronized String millisToIso8601( long millis )
    {
        // The UTC zone is set before every format, so the output is the same on any device zone.
        // For example, 0 gives "1970-01-01T00:00:00.000Z".
        dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return dateFormat.format( millis );
    }

    public static synchronized long iso8601ToMillis( String iso8601 )
    {
        // Returns -1 for a null string and, below, for text that does not parse.
        if(iso8601 == null)
            return -1;
        // the trailing 'Z' is a literal, so the zone has to be set explicitly
        dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        try {
            Date myDate = dateFormat.parse( iso8601 );
            return myDate.getTime();
        }
        catch (ParseException e) {
            return -1;
        }
    }

	@Override
	public int compareTo(@NonNull Object another) {
		if(another instanceof CFxKudoItem) {
			CFxKudoItem f2 = (CFxKudoItem)another;
			// Compares by id string. Because id defaults to "", items without an id sort first.
			return this.id.compareTo(f2.id);
		} else {
			// Any object that is not a CFxKudoItem compares as equal.
			return 0;
		}
	}
}
