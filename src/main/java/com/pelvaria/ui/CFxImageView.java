/*
 * Shows pixel data pushed from outside and reports its measured size back through the native
 * OnSizeChanged, tagged with the address stored by SetThis. SetPixmap builds a bitmap on the UI
 * thread. onMeasure posts the size report to the application message queue. In preview mode, set
 * by MakePreview, the measured height is fixed at 100 dp and the report is skipped when the width
 * only grew. The view has no children, and Validate only sets the validity flag.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxImageView extends ImageView implements CFxLayoutItem
{
	/**
	 * Handle passed to the native OnSizeChanged so the native side can tell which view was
	 * measured.
	 */
	private long m_iAddress;
	float m_Weight = 0.0f;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();
	/**
	 * Default height of 100 dp in pixels, computed on first use and shared by all instances.
	 */
	static int s_Height = 0;
	private boolean m_bPreviewWidget = false;
	/**
	 * Width from the last preview measure; 0 until the first one.
	 */
	private int m_iPreviousWidth;

	void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	long GetThis()
	{
		return m_iAddress;
	}

	public CFxImageView()
	{
		super(CFxApplication.GetApplication());
	}

	public CFxImageView(Context context)
	{
		super(context);
	}

	public CFxImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CFxImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void MakePreview()
	{
		m_bPreviewWidget = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		boolean bMessageSended = true;
		if (m_bPreviewWidget)
		{
			DisplayMetrics metrics;
			metrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();

			// A raw pixel count replaces the spec, e.g. 200 at density 2.0. Its mode bits are
			// zero, so MeasureSpec.getSize returns the count unchanged.
			heightMeasureSpec = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					100,
					metrics);

			// A preview that only grew wider does not notify the native side
			if (m_iPreviousWidth > 0 && m_iPreviousWidth < MeasureSpec.getSize(widthMeasureSpec))
			{
				bMessageSended = false;
			}
			m_iPreviousWidth = MeasureSpec.getSize(widthMeasureSpec);
		}
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		if (bMessageSended)
		{
			final int w = MeasureSpec.getSize(widthMeasureSpec);
			final int h = MeasureSpec.getSize(heightMeasureSpec);
			// The native call runs later from the message queue, not inside onMeasure. w and h are
			// captured as finals for the runnable.
			CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
			queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
			{
				@Override
				public void run()
				{
					OnSizeChanged(m_iAddress, w, h);
				}
			}));
		}
	}

	private native void OnSizeChanged(long iAddress, int w, int h);

	/**
	 * data must hold w*h ARGB values in row order; Bitmap.createBitmap rejects a non-positive size
	 * or a shorter array.
	 */
	void SetPixmap(final int w, final int h, final int[] data)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
				setImageBitmap(bitmap);
			}
		});

	}

	@Override
	public void SetPreferableSize(int iWidthInDip, int iHeightInDip)
	{
		m_PreferableSize.SetDipWidth(iWidthInDip);
		m_PreferableSize.SetDipHeight(iHeightInDip);
	}

	@Override
	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}

	@Override
	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}

	@Override
	public int GetCalculatedWidth()
	{
		// -1 means no fixed width. CFxHorizontalGroupBox then adds nothing for this view to its
		// total width.
		if (m_PreferableSize.IsWidthSet())
		{
			return m_PreferableSize.GetPixelWidth();
		}
		else
		{
			return -1;
		}
	}

	@Override
	public int GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
		{
			return m_PreferableSize.GetPixelHeight();
		}
		else
		{
			// An unset height falls back to the shared 100 dp default, not to the image's own
			// size.
			if (s_Height == 0)
			{
				DisplayMetrics metrics;
				metrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();

				s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						100,
						metrics);
			}
			return s_Height;
		}
	}

	@Override
	public void Validate()
	{
		m_Valid.set(true);
	}

	@Override
	public void SetWeight(float weight)
	{
		m_Weight = weight;
	}

	@Override
	public float GetWeight()
	{
		return m_Weight;
	}

	@Override
	public void SetVisible(boolean bVisible)
	{
		m_bVisibility.set(bVisible);
	}

	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	@Override
	public boolean IsWidthExpanding()
	{
		return false;
	}

	@Override
	public boolean IsHeightExpanding()
	{
		return false;
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		// A leaf has no child list. Callers get null, so they must check for it before looping
		// over children.
		return null;
	}

	@Override
	public void SetParent(CFxLayoutItem item)
	{
		m_Parent = item;
	}

	@Override
	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	@Override
	public boolean IsValid()
	{
		return m_Valid.get();
	}

	@Override
	public void Invalidate()
	{
		m_Valid.set(false);
	}
}
