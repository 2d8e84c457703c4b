/*
 * Wraps an Android single-line EditText as a layout item driven by a native peer whose handle is
 * stored through SetThis. Text edits, focus changes and Done/Search actions are posted through the
 * application message queue to native callbacks, which fire only while that handle is nonzero.
 * Public setters called from the native side hop onto the active document's UI thread with
 * runOnUiThread. Layout sizing comes from a preferable-size handler, or else from dip defaults
 * cached in statics shared by every instance. SetFocus calls made while the item is invalid are
 * held back until Validate runs.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxTextEdit extends EditText implements CFxLayoutItem {

	/**
	 * Handle of the native peer; zero means no native callbacks are delivered.
	 */
	private long m_iAddress;
	
	/**
	 * Bit flags tested with a bitwise AND; the default STRONG_FOCUS (11) has bit 16 clear, so
	 * SetFocus does not open the keyboard until a policy that includes KEYBOARD_ON_SETFOCUS is
	 * set.
	 */
	public static final int NO_FOCUS = 0;
	public static final int TAB_FOCUS = 1;
	public static final int CLICK_FOCUS = 2;
	public static final int WHEEL_FOCUS = 7;
	public static final int STRONG_FOCUS = 11;
	public static final int KEYBOARD_ON_SETFOCUS = 16;

	private int m_iFocusPolicy = STRONG_FOCUS;

	private Drawable m_CancelDrawable;
	
	private boolean m_bEnableClearButton;
	
	/**
	 * Cached pixel sizes shared by all instances, computed once on first use while still zero.
	 */
	static int s_WidthM;
	static int s_Height;
	CFxPreferableSizeHandler m_PreferableSize;

	/**
	 * Set when SetFocus runs while the item is invalid; Validate replays the focus request and
	 * Invalidate drops it.
	 */
	boolean m_postponeSetFocus = false;
	
	/**
	 * Raised by SetText so the watcher skips posting textChanged for programmatic edits.
	 */
	private AtomicBoolean m_bBlockSignal = new AtomicBoolean(false);
	
	public void SetThis(long iThis) {
		m_iAddress = iThis;
	}
	
	public long GetThis() {
		return m_iAddress;
	}
	
	public native void editingFinished(long iThis);
	public native void textChanged(long iThis, String text);
	public native void keyPressed(long iThis, int key);
	public native void focusChanged(long iThis, boolean bFocusedIn);
	
	public CFxTextEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Init();
	}

	public CFxTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);

		Init();
	}

	public CFxTextEdit(Context context) {
		super(context);

		Init();
	}
	
	public CFxTextEdit() {
		super(CFxApplication.GetApplication());
		
		Init();
		// The first computation wins for every instance: once this stores 169dip,
		// GetCalculatedWidth's 158dip default is never used.
		if(s_WidthM == 0)
		{
			s_WidthM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 169, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		
		this.setMinimumWidth(s_WidthM);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		setTextColor(getResources().getColor(enabled? R.color.light : R.color.clone));
	}

	AtomicBoolean m_Valid = new AtomicBoolean(true);
	
	private void Init()
	{
		// In the layout editor preview the setup is skipped, which leaves m_PreferableSize null.
		if(isInEditMode())
			return;
		
		m_PreferableSize = new CFxPreferableSizeHandler();
		
		setBackground(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.text_edit));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Padding scales from horizontal dpi: at xdpi 320 the factor is 2, giving 14px left and
		// right (7.2×2=14.4) and 16px top and bottom (8.2×2=16.4).
		float logicalDensity = metrics.xdpi/160f;
		
		setPadding((int)Math.round(logicalDensity*7.2), (int)Math.round(logicalDensity*8.2), 
							(int)Math.round(logicalDensity*7.2), (int)Math.round(logicalDensity*8.2));
		setTextSize(13);
		
		setTextColor(getResources().getColor(R.color.light));
		setSelectAllOnFocus(true);
		
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Adds the variation bit to whatever input type is already set; SetInputType later
		// replaces the whole type.
		setInputType(getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		
		m_bBlockSignal.set(false);
		
		setSingleLine(true);
		setMaxLines(1);
		
		addTextChangedListener(new TextWatcher() { 
			@Override 
			public void afterTextChanged(Editable editable) {
			} 

			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
			} 

			@Override 
			public void onTextChanged(final CharSequence s, int start, int before, int count) { 
			   if (m_bBlockSignal.get())
				   return;
			   
				// Copies the characters into an immutable String, because the runnable reads them
				// later on another thread and the editable buffer may have changed by then.
				StringBuilder result = new StringBuilder(s.length());
				result.append(s);
				final String text = result.toString();
				
				// Empty text does not hide the button here; hiding happens on Done/Search or
				// through EnableClearButton.
				if(!text.isEmpty())
					showClearButton(true);
				
				final CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
				messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
					@Override
					public void run() {
						// The handle is checked when the runnable runs, not when it is posted.
						if (m_iAddress != 0)
							textChanged(m_iAddress, text);
					}
				}));
			} 
		}); 
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, final boolean bHasFocus) {
				if (v != CFxTextEdit.this)
					return;
				if(bHasFocus && getText().length()!=0)
					showClearButton(true);
				// Losing focus closes the soft keyboard for this window.
				if (!bHasFocus)
				{
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
				
				final CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
				messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
					@Override
					public void run() {
						if (m_iAddress != 0)
							focusChanged(m_iAddress, bHasFocus);
					}
				}));
			}			
		});
		
		
		
		this.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean bHandled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// Soft keyboards usually deliver a null event; a hardware Enter with Shift
					// held falls through and is not consumed.
					if ((event == null || !event.isShiftPressed()))
					{
						showClearButton(false);
						
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						
						// the user is done typing.
						final CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
						messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
							@Override
							public void run() {
								if (m_iAddress != 0)
								{
									editingFinished(m_iAddress);
									// editingFinished is always posted before keyPressed, in this
									// order, in the same runnable.
									keyPressed(m_iAddress, 16777220);
								}
							}
						}));
						// Returning true consumes the action, so the default Done handling does
						// not also run.
						bHandled = true;
					}
				}
				return bHandled;
			}
		});
		
		m_CancelDrawable = getResources().getDrawable(R.drawable.dialog_cancel);
		m_bEnableClearButton = false;
	}
	
	public void showClearButton(boolean bShow) {
		// While the feature is disabled, any request, including a show, removes the icon and its
		// touch handler.
		if(!m_bEnableClearButton) {
			setCompoundDrawables(null, null, null, null);
			setOnTouchListener(null);
			return;
		}

		// setCompoundDrawables uses the drawable's own bounds, so the bounds must be set first or
		// the icon draws with zero size.
		m_CancelDrawable.setBounds(0, 0, m_CancelDrawable.getIntrinsicWidth(), m_CancelDrawable.getIntrinsicHeight());
		
		if(bShow) {
			setCompoundDrawables(null, null, m_CancelDrawable, null);

			if(s_Dip40 == 0)
				s_Dip40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
			
			// Right padding is half of 40dip minus the icon width: at density 2 with a 24px icon,
			// that is 80/2 − 24 = 16px.
			setPadding(getPaddingLeft(), getPaddingTop(), s_Dip40/2 - m_CancelDrawable.getIntrinsicWidth(), getPaddingBottom());
			
			setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            if (getCompoundDrawables()[2] == null) {
		                return false;
		            }

		            if (event.getAction() != MotionEvent.ACTION_UP) {
		                return false;
		            }
		            // An ACTION_UP within the rightmost 40dip clears the text; that setText is not
		            // blocked, so the watcher posts textChanged with an empty string.
		            if (event.getX() > getWidth() - s_Dip40) {
		            	setText("");
		            }
		            // Always returns false so the EditText still handles the touch for cursor
		            // placement.
		            return false;
		        }
		    });
		}
		else {
			setCompoundDrawables(null, null, null, null);
			// Right padding becomes 0 here, not the value Init set.
			setPadding(getPaddingLeft(), getPaddingTop(), 0, getPaddingBottom());
			setOnTouchListener(null);
		}
	}
	
	static int s_Dip40;
	
	public void EnableClearButton(final boolean bEnable) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_bEnableClearButton = bEnable;
				
				CharSequence s = getText();
				
				// Re-applies the current state at once, so disabling removes a visible icon and
				// enabling shows it only if text is present.
				showClearButton(s.length() != 0);
		   }
		});
	}
	
	public void SetBorderColor(int r, int g, int b)
	{
		// mutate keeps the color change from reaching other views that share this background
		// resource. Only the drawable for the current state is changed, and the casts require
		// text_edit to be a StateListDrawable whose current item is a GradientDrawable.
		StateListDrawable stateList = (StateListDrawable)getBackground().mutate();
		GradientDrawable itemAt = (GradientDrawable)stateList.getCurrent();
		// The stroke width is 2 pixels, not dip.
		itemAt.setStroke(2, Color.rgb(r, g, b));
	}
	
	public void SetBackgroundColor(int a_iColor)
	{
		StateListDrawable stateList = (StateListDrawable)getBackground().mutate();
		GradientDrawable itemAt = (GradientDrawable)stateList.getCurrent();
		itemAt.setColor((a_iColor));
	}
	
	/**
	 * Reads the buffer directly on the calling thread and returns a String snapshot of it.
	 */
	public String GetText()
	{
		CharSequence s = getText(); // Hmmm never returns null
		StringBuilder result = new StringBuilder(s.length());
		result.append(s);
		String strText = result.toString();
		
		return strText;
	}
	
	public void SetText(final String strText)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
		   public void run() {
				// Blocking the watcher stops textChanged for this edit. clearFocus can still post
				// focusChanged(false) through the focus listener if the view had focus.
				m_bBlockSignal.set(true);
				setText(strText);
				clearFocus();
				m_bBlockSignal.set(false);
		   }
		});
	}
	
	public void SetPlaceholder(final String strText)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
		   public void run() {
				setHint(strText);
				setHintTextColor(getResources().getColor(R.color.jango));
		   }
		});
	}
	
	public void SelectAll()
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
		   public void run() {
				selectAll();
		   }
		});
	}
	
	public void SetFocus() {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!IsValid())
				{
					m_postponeSetFocus = true;
					return;
				}
					
				
				requestFocus();
				
				// The keyboard opens only when the focus policy includes bit 16.
				if ( (m_iFocusPolicy & KEYBOARD_ON_SETFOCUS) != 0 ) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(CFxTextEdit.this, 0);
				}
			}
		});
	}
	
	public void SetFocusPolicy(final int newFocusPolicy) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			  m_iFocusPolicy = newFocusPolicy;
			}
		});
	}
	
	public void SetInputType(final int inputType) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only 1 selects signed decimal numeric input; any other value gives plain text,
				// which drops the variation bit added in Init.
				if (inputType != 1)
					setInputType(InputType.TYPE_CLASS_TEXT);
				else
					setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
			}
		});
	}

	@Override
	public void SetPreferableSize(final int width, final int height) {
		// The dip values are stored at once on the caller's thread, while the minimum sizes are
		// applied later on the UI thread.
		m_PreferableSize.SetDipWidth(width);
		m_PreferableSize.SetDipHeight(height);
		
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// −1 leaves that dimension's minimum unchanged; otherwise dip converts to pixels,
				// so 100dip at density 1.5 gives 150px.
				if(width != -1) {
					int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, CFxApplication.GetApplication().getResources().getDisplayMetrics());
					setMinimumWidth(size);
				}
				if(height != -1) {
					int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, CFxApplication.GetApplication().getResources().getDisplayMetrics());
					setMinimumHeight(size);
				}
			}
		});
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
		// A width set through SetPreferableSize takes priority over the shared default.
		if(m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();
		if(s_WidthM == 0)
			s_WidthM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		return s_WidthM;
	}

	@Override
	public int GetCalculatedHeight() {
		if(m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		if(s_Height == 0)
			s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		return s_Height;
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren() {
		// A leaf item with no child layout items.
		return null;
	}

	@Override
	public boolean IsHeightExpanding() {
		return false;
	}
	
	@Override
	public boolean IsWidthExpanding() {
		return false;
	}

	float m_Weight = 0;
	
	@Override
	public void SetWeight(float weight) {
		m_Weight = weight;
	}

	@Override
	public float GetWeight() {
		return m_Weight;
	}

	@Override
	public void Validate() {
		m_Valid.set(true);
		// Replays a SetFocus that arrived while the item was invalid.
		if(m_postponeSetFocus) {
			m_postponeSetFocus = false;
			SetFocus();
		}
	}

	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);

	@Override
	public void SetVisible(boolean a_bVisible) {
		// Only records the flag for the layout code; the View's own visibility is not changed
		// here.
		m_bVisibility.set(a_bVisible);
	}

	@Override
	public boolean IsVisible() {
		return m_bVisibility.get();
	}

	CFxLayoutItem m_Parent = null;

	@Override
	public void SetParent(CFxLayoutItem item) {
		m_Parent = item;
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
		// A pending focus request is discarded, so the next Validate will not replay it.
		m_postponeSetFocus = false;
	}
}
