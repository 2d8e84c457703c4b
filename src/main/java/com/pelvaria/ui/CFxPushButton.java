/*
 * Builds a push button as a LinearLayout that wraps an inflated push_button view holding an
 * ImageButton and a TextView, and serves as a CFxLayoutItem whose clicks are delivered to native
 * code through the address stored by SetThis. Every view change, including the construction in
 * init, goes through the active document's runOnUiThread, so setters queued after init see the
 * inflated children. Layout code reads the preferred size kept in a CFxPreferableSizeHandler,
 * falling back to a 36dp square, or to the full parent width once text is shown. Touches also go
 * to an optional OnCFxTouchListener.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxPushButton extends LinearLayout implements View.OnClickListener, CFxLayoutItem, View.OnTouchListener {

	View m_View;
	ImageButton m_Button;
	TextView m_Text;
	/**
	 * Address of the native peer, set through SetThis and passed unchanged to onClicked.
	 */
	private long m_iAddress;
	CFxPreferableSizeHandler m_PreferableSize;
	/**
	 * These initializers run before init, so the colors are read from application resources at
	 * construction; a background with alpha 0 is drawn transparent.
	 */
	Resources res = CFxApplication.GetApplication().getResources();
	int m_BorderColor = res.getColor(R.color.dark);
	int m_BackgroundColor = 0 ; // alpha = 0 - no color
	int m_DisabledBorderColor = res.getColor(R.color.clone);
	int m_DisabledBackgroundColor = res.getColor(R.color.jango);
	/**
	 * Border thickness in units of s_Dip2 (2dp); a value of 0 or less makes SetColors use a solid
	 * fill instead of a stroked frame.
	 */
	int m_BorderWidth = 1;
	float m_Weight = 0.f;
	/**
	 * m_bVisibility and m_Valid are plain flags kept for the layout code; nothing here changes the
	 * Android view's visibility or requests a layout when they change.
	 */
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	int m_Width, m_Height;
	/**
	 * Pixel sizes shared by all buttons, computed once on the first init and left at 0 until then;
	 * at density 2 they are 72, 2, 4 and 20px.
	 */
	static int s_Dim = 0;
	static int s_Dip1 = 0;
	static int s_Dip2 = 0;
	static int s_ImagePadding = 0;
	
	public CFxPushButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public CFxPushButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CFxPushButton(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Uses the application as the context for buttons created without one.
	 */
	public CFxPushButton() {
		super(CFxApplication.GetApplication());
		init(CFxApplication.GetApplication());
	}
	
	void SetThis(long iAddress){
		this.m_iAddress = iAddress;
	}
	
	long GetThis(){
		return m_iAddress;
	}

	/**
	 * runOnUiThread runs the block at once when called on the UI thread and queues it otherwise;
	 * until it has run, m_View, m_Button and m_Text are null and m_Width and m_Height are 0.
	 */
	void init(Context context) {
		m_PreferableSize = new CFxPreferableSizeHandler();
		this.setOrientation(HORIZONTAL);
		final CFxDocumentActivity document = CFxApplication.GetApplication()
				.GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(s_Dim == 0)
					s_Dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());
				if(s_Dip1 == 0)
					s_Dip1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CFxApplication.GetApplication().getResources().getDisplayMetrics());
				if(s_Dip2 == 0)
					s_Dip2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, CFxApplication.GetApplication().getResources().getDisplayMetrics());
				if(s_ImagePadding == 0)
					s_ImagePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, CFxApplication.GetApplication().getResources().getDisplayMetrics());

				m_View = LayoutInflater.from(document).inflate(R.layout.push_button, null);

				m_Text = (TextView) m_View.findViewById(R.id.pushbutton_text);

				m_Button = (ImageButton) m_View.findViewById(R.id.pushbutton_button);
				m_Button.setPadding(s_ImagePadding, s_ImagePadding, s_ImagePadding, s_ImagePadding);
				m_Button.setOnClickListener(CFxPushButton.this);
				m_View.setOnClickListener(CFxPushButton.this);
				m_Button.setOnTouchListener(CFxPushButton.this);
				m_View.setOnTouchListener(CFxPushButton.this);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// The inner view is inset 1dp on each side from this layout, whose background
				// SetColors sets to the border.
				params.setMargins(s_Dip1, s_Dip1, s_Dip1, s_Dip1);
				SetColors(m_BorderColor, m_BackgroundColor);
				CFxPushButton.this.addView(m_View,0,params);
				// Both sizes default to 36dp, which GetCalculatedWidth and GetCalculatedHeight
				// fall back to.
				m_Width = s_Dim;
				m_Height = s_Dim;
				setMinimumWidth(m_Width);
				m_View.setMinimumWidth(m_Width);
			}
		});
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		m_View.setEnabled(enabled);
		m_Button.setClickable(enabled);
		SetColors(m_BorderColor, m_BackgroundColor);
	}

	public void SetResourceIcon(final String iconName) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// getIdentifier looks the name up among the drawables of the package returned by
				// GetPackageName.
				int imagID = CFxApplication.GetApplication().getResources().getIdentifier(iconName, "drawable", CFxApplication.GetApplication().GetPackageName());
				m_Button.setVisibility(VISIBLE);
				m_Button.invalidate();
				m_Button.setImageResource(imagID);
				m_Button.setScaleType(ImageView.ScaleType.CENTER);
			}
		});
	}

	/**
	 * data holds w*h ARGB pixels row by row, and Bitmap.createBitmap throws if it is shorter. The
	 * bitmap is scaled to fit, while resource icons keep their own size.
	 */
	public void SetIcon(final int w, final int h, final int[] data) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
				m_Button.setVisibility(VISIBLE);
				m_Button.invalidate();
				m_Button.setImageBitmap(bitmap);
				m_Button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		});
	}

	private void SetColors(final int border, final int background){
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isEnabled is read when the block runs, not when it is queued, so the colors
				// follow the state at that moment.
				int buttonColorBackground = isEnabled() ? background : m_DisabledBackgroundColor;
				int buttonColorBorder = isEnabled() ? border : m_DisabledBorderColor;
				if (m_BorderWidth > 0) {
					ShapeDrawable drawable = new ShapeDrawable( new RectShape());
					Paint p = drawable.getPaint();
					p.setStyle(Paint.Style.STROKE);
					// The stroke width is m_BorderWidth times 2dp: width 1 at density 2 gives 4px.
					p.setStrokeWidth(m_BorderWidth*s_Dip2);
					p.setColor(buttonColorBorder);
					CFxPushButton.this.setBackground(drawable);
				}else
					CFxPushButton.this.setBackground(new ColorDrawable(buttonColorBackground));
				// The image and the text take the fill color whether the outer layout gets a frame
				// or a solid fill.
				m_Button.setBackgroundColor(buttonColorBackground);
				m_Text.setBackgroundColor(buttonColorBackground);
			}
		});
	}
	
	public void SetBackgroundColor(int background){
		m_BackgroundColor = background;
		SetColors(m_BorderColor, m_BackgroundColor);
	}
	
	public void SetBorderColor(int r, int g, int b){
		// Color.rgb makes the border fully opaque, whereas SetBackgroundColor takes a packed ARGB
		// value with its own alpha.
		m_BorderColor = Color.rgb( r, g, b);
		SetColors(m_BorderColor, m_BackgroundColor);
	}
	
	public void SetBorderWidth(int width){
		m_BorderWidth = width;
		SetColors(m_BorderColor, m_BackgroundColor);
	}

	/**
	 * Once non-empty text is shown, GetCalculatedWidth returns MATCH_PARENT instead of 36dp unless
	 * a preferred width is set.
	 */
	public void SetText(final String text) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null or empty text is ignored, keeping the earlier text and visibility. Every
				// '&' is dropped, then every 'amp;', so '&Open' shows as 'Open' and '&amp;'
				// vanishes entirely.
				if(text != null && !text.isEmpty()){
					m_Text.setVisibility(VISIBLE);
					String ampChecker = text.replace("&", "");
					String text2 = ampChecker.replace("amp;", "");
					m_Text.setText(text2);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Focus moves to this button, after being taken from the active dialog, before the click
		// is reported.
		CFxJavaDialog activeDlg = CFxJavaDialog.GetActiveDialog();
		if (activeDlg != null)
			activeDlg.ClearFocus();
		requestFocus();
		CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
		// The native call is posted to the application's message queue rather than made here, so
		// it runs when that queue processes the action.
		mq.PostMessage(mq.new CFxWorkingThreadUIAction(new Runnable() {
			@Override
			public void run() {
				CFxPushButton.this.onClicked(m_iAddress);
			}
		}));
	}
	
	private native void onClicked(long iAddress);

	@Override
	public void SetPreferableSize(int width, int height) {
		m_PreferableSize.SetDipWidth(width);
		m_PreferableSize.SetDipHeight(height);
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren() {
		// Returns null, since a button has no child layout items.
		return null;
	}

	@Override
	public int GetPreferableWidth() {
		return m_PreferableSize.GetPixelWidth();
	}

	@Override
	public int GetPreferableHeight() {
		return m_PreferableSize.GetPixelHeight();
	}

	@Override
	public int GetCalculatedWidth() {
		// The order matters: a preferred width wins, then visible text stretches the button to the
		// parent's width, and otherwise the 36dp default applies.
		if(m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();
		if(m_Text != null && m_Text.getVisibility() == VISIBLE)
			return LinearLayout.LayoutParams.MATCH_PARENT;
		return m_Width;
	}

	@Override
	public int GetCalculatedHeight() {
		if(m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		return m_Height;
	}

	@Override
	public boolean IsWidthExpanding() {
		return false;
	}

	@Override
	public boolean IsHeightExpanding() {
		return false;
	}

	@Override
	public void Validate() {
		m_Valid.set(true);
	}
	
	@Override
	public void SetWeight(float weight) {
		m_Weight = weight;
	}
	
	@Override
	public float GetWeight() {
		return m_Weight;
	}
	
	@Override
	public void SetVisible(boolean newState) {
		m_bVisibility.set(newState);
	}

	@Override
	public boolean IsVisible() {
		return m_bVisibility.get();
	}

	@Override
	public void SetParent(CFxLayoutItem parent) {
		m_Parent = parent;
	}
	
	@Override
	public CFxLayoutItem GetParent() {
		return m_Parent;
	}

	@Override
	public boolean IsValid() {
		return m_Valid.get();
	}

	@Override
	public void Invalidate() {
		m_Valid.set(false);
	}

	/**
	 * No-op base class; callers override onTouch to observe the raw touch events on the button.
	 */
	public static class OnCFxTouchListener{
		public void onTouch(MotionEvent event){}
	};
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(m_onCFxTouchListener != null)
			m_onCFxTouchListener.onTouch(event);
		// Returning false leaves the event unconsumed, so the click listeners still fire after the
		// custom listener has seen it.
		return false;
	}
	
	OnCFxTouchListener m_onCFxTouchListener;

	public void setOnCFxTouchListener(OnCFxTouchListener onCFxTouchListener) {
		m_onCFxTouchListener = onCFxTouchListener;
	}
};
