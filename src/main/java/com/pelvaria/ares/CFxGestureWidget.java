/*
 * Draws a round selection ring of eight icons with a translucent highlighted sector, and maps an
 * angle to one of eight command strings. The static table fixes the order of the entries, and the
 * constructor decodes one drawable per entry in that same order, so icon i is drawn at i times the
 * sector size in degrees. A caller passes an angle in degrees to SetAngle, which picks the nearest
 * sector, stores its index and redraws only when the highlight moves. GetCommand then returns the
 * first string of that entry, and the view always measures itself as a square 200 dp across.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CFxGestureWidget extends View
{
	private Paint 	m_Brush;
	private RectF 	m_Rect;
	private Path 	m_Sector;
	/**
	 * Centre of the highlighted sector in degrees, a multiple of m_dSectorSize once SetAngle has
	 * run; it starts at 0, the first entry.
	 */
	private float	m_dSectorAngle;
	/**
	 * Degrees per sector; 45 times eight entries covers the full 360 degree ring, and both onDraw
	 * and SetAngle work in these units.
	 */
	private float	m_dSectorSize;
	/**
	 * Ring width in pixels, converted from 29 dp; the inner arc and the icon circle are inset from
	 * the outer edge by it.
	 */
	private int		m_iThiknessSize;
	private int 	m_iIconRectSize;
	/**
	 * Index into s_ButtonDefs read by GetCommand; it is 0 until SetAngle runs and is kept in
	 * 0..size-1 by it.
	 */
	private int 	m_iActiveIndex;
	List<Bitmap> m_Icons;
	/**
	 * Each pair holds the command string returned by GetCommand and the drawable name of its icon;
	 * list order is the clockwise order around the ring, starting at 0 degrees.
	 */
	private static List<Pair<String, String>> s_ButtonDefs = new ArrayList<Pair<String, String>>();
	static
	{
		s_ButtonDefs.add(new Pair<String, String>("_LINE", "line"));
		s_ButtonDefs.add(new Pair<String, String>("_ARC", "arc"));
		s_ButtonDefs.add(new Pair<String, String>("_CIRCLE", "circle"));
		s_ButtonDefs.add(new Pair<String, String>("_POLYLINE", "polyline"));
		s_ButtonDefs.add(new Pair<String, String>("_SPLINE", "spline"));
		s_ButtonDefs.add(new Pair<String, String>("_RECTANGLE", "rectangle"));
		s_ButtonDefs.add(new Pair<String, String>("_DELETE", "erase"));
		s_ButtonDefs.add(new Pair<String, String>("_ELLIPSE", "elipse"));
	}

	public CFxGestureWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// In the layout editor the fields stay null, which is why onDraw returns early on the same
		// check.
		if (isInEditMode())
			return;

		m_Sector = new Path();
		m_Rect = new RectF();
		m_Brush = new Paint();
		m_Brush.setColor(0x558F8F8F);
		m_Brush.setStyle(Paint.Style.FILL);
		m_dSectorAngle = 0;
		m_dSectorSize = 45;

		m_Icons = new ArrayList<Bitmap>();
		Resources res = CFxApplication.GetApplication().GetActiveDocument().getResources();
		// Rounded down by the int cast, e.g. 29 dp at density 2 gives 58 pixels.
		m_iThiknessSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, res.getDisplayMetrics()));
		m_iIconRectSize = 24;

		for (Pair<String, String> btnInfo : s_ButtonDefs)
		{
			String iconName = btnInfo.second;
			// Bitmaps are added in entry order so icon i stays aligned with entry i of the table.
			int resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
			m_Icons.add(bmp);
		}
	}

	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (isInEditMode())
			return;

		// Outer radius is half the width, the inner radius is inset by the ring width and the icon
		// circle by half of it; a 400 px view with a 58 px ring gives 200, 142 and 171.
		final int iHalfWidth = getWidth() / 2;
		final int iHalfHeight = getHeight() / 2;
		float iRadius = iHalfWidth;
		float iSmallRadius = iRadius - m_iThiknessSize;
		float iIconRadius = iRadius - m_iThiknessSize / 2;

		m_Sector.reset();
		// The outline starts on the inner circle at the sector's start angle, e.g. 22.5 degrees
		// for a sector centred on 45, then runs out to the outer circle; angles grow clockwise
		// because the screen y axis points down.
		m_Sector.moveTo((float)((double)iSmallRadius * Math.cos(Math.toRadians(m_dSectorAngle - m_dSectorSize / 2))) + iHalfWidth, (float)((double)iSmallRadius * Math.sin(Math.toRadians(m_dSectorAngle - m_dSectorSize / 2))) + iHalfHeight);
		m_Sector.lineTo((float)((double)iRadius * Math.cos(Math.toRadians(m_dSectorAngle - m_dSectorSize / 2))) + iHalfWidth, (float)((double)iRadius * Math.sin(Math.toRadians(m_dSectorAngle - m_dSectorSize / 2))) + iHalfHeight);
		
		m_Rect.left = 0;
		m_Rect.bottom = getWidth();
		m_Rect.right = getHeight();
		m_Rect.top = 0;
		m_Sector.arcTo(m_Rect, m_dSectorAngle - m_dSectorSize / 2 , m_dSectorSize);
		
		m_Sector.lineTo((float)((double)iSmallRadius * Math.cos(Math.toRadians(m_dSectorAngle + m_dSectorSize / 2))) + iHalfWidth, (float)((double)iSmallRadius * Math.sin(Math.toRadians(m_dSectorAngle + m_dSectorSize / 2))) + iHalfHeight);
		
		m_Rect.left = m_iThiknessSize;
		m_Rect.bottom = getWidth() - m_iThiknessSize;
		m_Rect.right = getHeight() - m_iThiknessSize;
		m_Rect.top = m_iThiknessSize;
		// The negative sweep runs the inner arc back towards the start, so close() finishes a ring
		// segment rather than a line across it.
		m_Sector.arcTo(m_Rect, m_dSectorAngle + m_dSectorSize / 2 , -m_dSectorSize);
		
		m_Sector.close();
		
		canvas.drawPath(m_Sector, m_Brush);

		int iIndex = 0;
		for (Bitmap icon : m_Icons)
		{
			// Icon i sits on the icon circle at i times the sector size, the same centres SetAngle
			// chooses; subtracting half the box size turns that centre into the top-left corner.
			float iX = (float)((double)iIconRadius * Math.cos(Math.toRadians(iIndex * m_dSectorSize))) + iHalfWidth - m_iIconRectSize / 2;
			float iY = (float)((double)iIconRadius * Math.sin(Math.toRadians(iIndex * m_dSectorSize))) + iHalfHeight - m_iIconRectSize / 2;
			m_Rect.left = iX;
			m_Rect.bottom = iY + m_iIconRectSize;
			m_Rect.right = iX + m_iIconRectSize;
			m_Rect.top = iY;
			// A null source rectangle scales the whole bitmap into the 24 px box.
			canvas.drawBitmap(icon, null, m_Rect, null);
			iIndex++;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Resources res = CFxApplication.GetApplication().GetActiveDocument().getResources();
		int iWidgetSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, res.getDisplayMetrics()));
		setMeasuredDimension(iWidgetSize, iWidgetSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * value is in degrees. Adding half a sector centres sector i on i * 45, e.g. 30 -> 52.5 / 45
	 * -> index 1 (45 degrees, "_ARC"). GetCommand needs an index of 0..7, so the index wraps
	 * around the ring.
	 */
	public void SetAngle(double value)
	{
		double dOldSectorAngle = m_dSectorAngle;
		value += m_dSectorSize / 2;
		m_iActiveIndex = (int)Math.floor(value / m_dSectorSize);
		// A negative angle works too: -30 plus 22.5 is -7.5, floor gives -1, and the wrap turns it
		// into 7 ("_ELLIPSE", 315 degrees).
		m_iActiveIndex = ((m_iActiveIndex % s_ButtonDefs.size()) + s_ButtonDefs.size()) % s_ButtonDefs.size();
		m_dSectorAngle = m_iActiveIndex * m_dSectorSize;
		// Redraws only when the chosen sector changes, so moves inside one sector cost no drawing.
		if (dOldSectorAngle != m_dSectorAngle)
			invalidate();
	}
	
	public String GetCommand()
	{
		// Returns "_LINE" until SetAngle is first called, since m_iActiveIndex starts at 0.
		return s_ButtonDefs.get(m_iActiveIndex).first;
	}
}
