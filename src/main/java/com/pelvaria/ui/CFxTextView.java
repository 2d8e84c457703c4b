/*
 * Wraps an Android EditText so that a native peer object, identified by the address stored with
 * SetThis, can drive it and hear back from it. Setter calls can come from any thread and are run
 * on the UI thread through the active document; each one raises m_bBlockSignal so that its own
 * edit is not echoed back. User edits, focus changes and Done/Search actions are posted to the
 * application message queue, and from there they call the native methods with the stored address.
 * As a layout item, the view takes its height from its line count unless a preferred size is set.
 * A SetFocus call made while the item is invalid is held until Validate.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Edit field
 */
public class CFxTextView extends EditText implements CFxLayoutItem
{
	/**
	 * Native peer address passed to every native callback; each callback is skipped while this is
	 * 0, so SetThis must come before edits can reach native code.
	 */
	private long m_iAddress;

	/**
	 * Minimum width that onMeasure applies only while the field is empty.
	 */
	private int s_Width = 0;
	/**
	 * Last height computed in pixels; InvalidateHeight updates it and GetCalculatedHeight returns
	 * it when no preferred height is set.
	 */
	private int s_Height = 0;

	/**
	 * HTML source as written by SetHtmlText, with AddHtmlText fragments appended.
	 */
	String m_Html = "";

	/**
	 * Set when SetFocus runs on an invalid item; Validate replays SetFocus and Invalidate drops
	 * the request.
	 */
	boolean m_postponeSetFocus = false;

	/**
	 * Focus policy flags; SetFocus reads only bit 0x10, which decides on the soft keyboard. The
	 * default 11 is binary 1011, so that bit is clear and no keyboard is shown.
	 */
	private int m_iFocusPolicy = 11;

	/**
	 @brief Public constructor
	  @return void
	 */
	public CFxTextView()
	{
		// Uses the application as context, not an activity.
		super(CFxApplication.GetApplication());

		m_PreferableSize = new CFxPreferableSizeHandler ();
		setTextSize(13);
		setTextColor(Color.WHITE);
		setMovementMethod(new ScrollingMovementMethod());
		setBackgroundColor(getResources().getColor(R.color.snoke));

		// Created before Init registers the text watcher that reads it.
		m_bBlockSignal = new AtomicBoolean(false);

		Init();
	}

	/**
	 @brief Public constructor
	 @param a_rContext context
	 @return void
	 */
	public CFxTextView(Context a_rContext)
	{
		// Only passes the context to EditText; the size handler, blocking flag and listeners are
		// not set up on this path.
		super(a_rContext);
	}
	
	/**
	 @brief Set C++ 'this' in native part
	 @param a_iAddress Address of C++ object
	 @return void
	 */
	public void SetThis(long a_iAddress)
	{
		m_iAddress = a_iAddress;
	}
	
	/**
	 @brief Get C++ 'this' in native part
	 @return long Address of C++ object
	 */
	public long GetThis()
	{
		return m_iAddress;
	}

    /**
     * Set text value of the view
     */
	public void SetText(String a_strText)
	{
		final String strText = a_strText;

		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The flag is raised around the programmatic change so the text watcher does not
				// report it to native code; focus is cleared before it drops.
				m_bBlockSignal.set( true );
				setText((CharSequence)strText);
				clearFocus();
				m_bBlockSignal.set( false );
			}
		});
	}

    public void AddText(String a_strText)
    {
        final String strText = a_strText;

        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Same blocking pattern as SetText, but the text is added to the end of the
                // current text.
                m_bBlockSignal.set( true );
                append((CharSequence)strText);
                clearFocus();
                m_bBlockSignal.set( false );
            }
        });
    }

    /**
     * Set html text value of the view
     */
	public void SetHtmlText(final String a_strText)
	{
		// The field is written on the calling thread, and the Runnable shows the text passed to
		// this call.
		m_Html = a_strText;
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_bBlockSignal.set( true );
				// API 24 and later take an explicit compact mode; older platforms use the
				// one-argument form.
				if (Build.VERSION.SDK_INT >= 24) {
					setText( Html.fromHtml(a_strText, Html.FROM_HTML_MODE_COMPACT ));
				} else {
					setText( Html.fromHtml(a_strText));
				}
				clearFocus();
				m_bBlockSignal.set( false );
			}
		});
	}

	public void AddHtmlText(String a_strText)
	{
		// The stored source grows by the fragment, while only the fragment is parsed and appended
		// to the view.
		m_Html += a_strText;

		final String strHtml = a_strText;
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_bBlockSignal.set( true );
				if (Build.VERSION.SDK_INT >= 24) {
					append( Html.fromHtml(strHtml, Html.FROM_HTML_MODE_COMPACT ));
				} else {
					append( Html.fromHtml(strHtml));
				}
				clearFocus();
				m_bBlockSignal.set( false );
			}
		});
	}

	public void SetPlaceholder(String a_strText)
	{
		final String strText = a_strText;
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				setHint((CharSequence)strText);
				// The hint color is set on each call, together with the hint text.
				setHintTextColor(getResources().getColor(R.color.jango));
			}
		});
	}

    /**
     * Set focus on text edit
     */
	public void SetFocus()
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
			    // While the layout item is invalid, the request is stored and Validate reissues it
			    // later.
			    if(!IsValid())
                {
                    m_postponeSetFocus = true;
			        return;
                }
                requestFocus();
				// show the soft keyboard only when the focus policy has this flag
				if ((m_iFocusPolicy & 0x10) != 0)
                {
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(CFxTextView.this, 0);
                }
			}
		});
	}

    /**
     * Set how the text field accepts focus
     */
	public void SetFocusPolicy(final int newFocusPolicy)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Written on the UI thread, so it takes effect in order with the other posted
				// runnables, including any pending SetFocus.
				m_iFocusPolicy = newFocusPolicy;
			}
		});
	}
	
	/**
	 @brief Init the text field
	 @return void
	 */
	private void Init()
	{
		// In the layout editor preview none of the styling or listeners below is set up.
		if (isInEditMode())
			return;

		setBackground(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.text_edit));

		// Density is xdpi divided by 160; at xdpi 320 it is 2.0, so the padding becomes 14 px
		// horizontally (7.2*2=14.4, rounded) and 16 px vertically (8.2*2=16.4).
		double density = getResources().getDisplayMetrics().xdpi / 160.0f;
        setPadding((int)Math.round(7.2*density), (int)Math.round(8.2*density), (int)Math.round(7.2*density), (int)Math.round(8.2*density));
        setTextSize(13);
        setTextColor(Color.WHITE);
        setGravity(Gravity.TOP | Gravity.START);
		setSelectAllOnFocus(true);
		setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Adds the visible-password variation to the existing input type instead of replacing that
		// type.
		setInputType(getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		// Fields start as multiline.
		SetMultiline(true);

		addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence a_rText, int a_iStart, int a_iBefore, int a_iCount) 
			{
				if (m_bBlockSignal.get())
					return;
				// Copied into an immutable String because the live text can change before the
				// queued action runs.
				final String result = new StringBuilder(a_rText.length()).append(a_rText).toString();
				CFxMessageQueue rMsgQueue = CFxApplication.GetApplication().GetMessageQueue();
				rMsgQueue.PostMessage(rMsgQueue.new CFxWorkingThreadUIAction(new Runnable()
				{
					@Override
					public void run()
					{
						// The address is checked when the action runs, not when it was queued.
						if (m_iAddress != 0)
							textChanged(m_iAddress, result);
					}
				}));
			}

			@Override
			public void afterTextChanged(Editable a_rle) {}

			@Override
			public void beforeTextChanged(CharSequence a_rSequence, int a_iStart, int a_iCount, int a_iAfter) {}
		});

		setFocusable(true);
		setFocusableInTouchMode(true);

		setOnFocusChangeListener(new OnFocusChangeListener()
	    {
	        @Override
	        public void onFocusChange(View a_rrVew, final boolean a_bHasFocus)
	        {
	        	final View rView = a_rrVew;

	        	// Reacts only to focus changes of this view.
	        	if (rView != CFxTextView.this)
	        		return;

       			// The keyboard is hidden only on focus loss; both gains and losses are forwarded
       			// to native code.
       			if (!a_bHasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) rView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }

				CFxMessageQueue rMsgQueue = CFxApplication.GetApplication().GetMessageQueue();
				rMsgQueue.PostMessage(rMsgQueue.new CFxWorkingThreadUIAction(new Runnable()
				{
					public void run()
					{
						if (m_iAddress != 0)
						    focusChanged(m_iAddress, a_bHasFocus);
					}
				}));
	        }
	    });
		
		setOnEditorActionListener(new OnEditorActionListener()
		{
            @Override
			public boolean onEditorAction(TextView a_rTextView, int a_iActionId, KeyEvent a_rEvent)
			{
				// Only Done or Search end editing; with Shift held the method returns false and
				// the default action handling runs.
				if ((a_iActionId == EditorInfo.IME_ACTION_DONE) || (a_iActionId == EditorInfo.IME_ACTION_SEARCH))
				{
					if ((a_rEvent == null) || !a_rEvent.isShiftPressed()) 
					{
						InputMethodManager imm = (InputMethodManager) a_rTextView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);

						CFxMessageQueue rMsgQueue = CFxApplication.GetApplication().GetMessageQueue();
						rMsgQueue.PostMessage(rMsgQueue.new CFxWorkingThreadUIAction(new Runnable()
						{
							@Override
							public void run()
							{
								if (m_iAddress != 0)
								    editingFinished(m_iAddress);
							}
						}));

						// Returning true consumes the action.
						return true;
					}
				}
				return false;
			}
		});
	}

    /**
     * Set whether the text field can contain multiple lines
     */
	public void SetMultiline(boolean a_bValue)
	{
        // true gives one unlimited multiline field; false gives single-line mode capped at one
        // line.
        setSingleLine(!a_bValue);
        setMaxLines(a_bValue?Integer.MAX_VALUE:1);
	}

    /**
     * Set whether the text field is read only
     */
	public void SetReadOnly(final boolean a_bValue)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Read-only only removes focusability; programmatic setters can still change the
				// text.
				setFocusable(!a_bValue);
				setFocusableInTouchMode(!a_bValue);
			}
		});
	}

	@Override
	protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged (text, start, lengthBefore, lengthAfter);
		// The height is recomputed after each text change, so the layout can follow the line
		// count.
		InvalidateHeight ();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (getText ().length () == 0)
			setMinimumWidth (s_Width);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		InvalidateHeight ();

		// The width from EditText is kept, but the height is replaced by GetCalculatedHeight.
		setMeasuredDimension(getMeasuredWidth(), GetCalculatedHeight());
	}

	private void InvalidateHeight ()
	{
		getText ();

		int numLines = getLineCount ();

		// For example, 3 lines of 40 px with 16 px padding above and below give 152.
		int totalHeight = (numLines * getLineHeight ()) + getPaddingBottom () + getPaddingTop ();

		// The height grows with the content; a smaller result resets it to 36 dp, which is 72 px
		// at density 2.
		if (totalHeight >= s_Height)
			s_Height = totalHeight;
		else
			s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36 , CFxApplication.GetApplication().getResources().getDisplayMetrics());

		ViewParent rParent = getParent ();
		if (rParent == null)
			return;

		ViewGroup.LayoutParams rLP = getLayoutParams ();

		// A negative height means a MATCH_PARENT or WRAP_CONTENT mode, which is left alone; an
		// equal height needs no update.
		if (rLP.height < 0 || rLP.height == totalHeight)
			return;

		// Writing the height into the layout params and calling updateViewLayout makes the parent
		// lay the view out again.
		rLP.height = totalHeight;
		((ViewGroup)rParent).updateViewLayout (this, rLP);
	}

	@Override
	public void SetPreferableSize(int dipWidth, int dipHeight)
	{
		m_PreferableSize.SetDipWidth (dipWidth);
		m_PreferableSize.SetDipHeight (dipHeight);
	}

	@Override
	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth ();
	}

	@Override
	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight ();
	}

	@Override
	public int GetCalculatedWidth()
	{
		// Returns the preferred width in pixels, or MATCH_PARENT when no width was set.
		if (m_PreferableSize.IsWidthSet ())
			return m_PreferableSize.GetPixelWidth ();
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public int GetCalculatedHeight()
	{
		// A preferred height takes priority; otherwise the content height is used, with 36 dp
		// before the first measure.
		if (m_PreferableSize.IsHeightSet ())
			return m_PreferableSize.GetPixelHeight ();
		if (s_Height == 0)
			s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36 , CFxApplication.GetApplication().getResources().getDisplayMetrics());
		return s_Height;
	}

	@Override
	public void Validate()
	{
		// Marks the item valid first, so the replayed SetFocus passes its IsValid check.
		m_Valid.set (true);
		if (m_postponeSetFocus)
		{
		    m_postponeSetFocus = false;
		    SetFocus();
		}
	}

	AtomicBoolean m_bBlockSignal;

	/**
	 * Only stored and returned here.
	 */
	float m_Weight = 0;

	@Override
	public boolean IsHeightExpanding ()
	{
		return false;
	}

	@Override
	public boolean IsWidthExpanding ()
	{
		return false;
	}

	@Override
	public void SetWeight (float value)
	{
		m_Weight = value;
	}

	@Override
	public float GetWeight ()
	{
		return m_Weight;
	}

	@Override
	public void SetVisible (boolean on)
	{
		m_bVisibility.set (on);
	}

	@Override
	public boolean IsVisible ()
	{
		return m_bVisibility.get ();
	}

	@Override
	public void SetParent (CFxLayoutItem parent)
	{
		m_Parent = parent;
	}

	@Override
	public CFxLayoutItem GetParent ()
	{
		return m_Parent;
	}

	@Override
	public boolean IsValid ()
	{
		return m_Valid.get ();
	}

	CFxPreferableSizeHandler m_PreferableSize;
	private AtomicBoolean m_bVisibility = new AtomicBoolean (true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean (true);

	@Override
	public Vector <CFxLayoutItem> GetChildren ()
	{
		// Has no child items.
		return null;
	}

	@Override
	public void Invalidate()
	{
		// Marks the item invalid and discards any deferred focus request.
		m_Valid.set (false);
		m_postponeSetFocus = false;
	}

	/**
	 * Implemented natively; each receives the peer address from m_iAddress.
	 */
	public native void textChanged(long a_iAddress, String newValue);
	public native void focusChanged(long a_iAddress, boolean hasFocus);
	public native void editingFinished(long a_iAddress);
}
