/*
 * Abstract ribbon tool view that inflates a layout holding an ImageButton and a caption TextView.
 * Clicks on either reach onClick, which acts only while a document is open. It makes this the
 * ribbon's active tool before running the subclass's DoAction. Activate and Deactivate toggle the
 * selection and the parent's background shape, animating an optional child view held in m_View.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public abstract class CFxTool extends LinearLayout implements View.OnClickListener
{
	private ImageButton m_Button;
	private TextView m_Text;
	protected OnClickListener m_Listener;
	protected int m_IconId = 0;
	protected String m_Caption;
	protected String m_Command;
	protected Animation m_ShowAnimation, m_HideAnimation;
	protected ViewGroup m_View;

	public CFxTool(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init(context, false);
	}

	public CFxTool(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init(context, false);
	}

	public CFxTool(Context context, String caption, int icon, String command)
	{
		super(context);

		// Non-CFxButtonTool tools, and button tools with a non-empty caption, use the ribbon
		// layout; the XML constructors always use the tool layout.
		Init(context, !(this instanceof CFxButtonTool) || caption != null && caption.length() > 0);
		// Captions with DIESEL expressions are evaluated; a leading '~' disables the tool
		if (caption != null && caption.contains("$"))
		{
			boolean license_ban = false;

			caption = CFxJNIEntryPoint.ParseDIESEL(caption);
			if (caption.length() != 0)
			{
				// Example: a parsed "~Print" shows "Print" with the tool disabled; "!.Print" shows
				// "Print".
				if (caption.startsWith("~"))
				{
					caption = caption.substring(1);
					license_ban = true;
				}
				else
				{
					if (caption.startsWith("!."))
						caption = caption.substring(2);
				}
			}

			// This is the overridden setEnabled, so disabling only dims the tool.
			if (license_ban)
				this.setEnabled(false);
		}

		m_Text.setText(caption);

		// A positive resource id wins; otherwise the command string is tried as an icon file path.
		if (icon > 0)
			setIcon(icon);
		else
			setIcon(command);
		// With no child view, Activate and Deactivate only change the button state.
		m_View = null;
	}

	private void Init(Context context, boolean bSmall)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(bSmall ? R.layout.ribbon_button : R.layout.tool_button, this);

		m_Button = (ImageButton) findViewById(R.id.ribbon_button_button);
		m_Text = (TextView) findViewById(R.id.ribbon_button_text);
		m_Button.setOnClickListener(this);
		this.setOnClickListener(this);

		/* if we are created from xml, we have to remove backgrounds */
		if (!bSmall)
			m_Button.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setIcon(int id)
	{
		// An id of zero or less hides the button and keeps the previous m_IconId.
		if (id > 0)
		{
			m_IconId = id;
			m_Button.setVisibility(View.VISIBLE);
			m_Button.setImageResource(id);
		}
		else
			m_Button.setVisibility(View.GONE);
	}

	public void setText(String text)
	{
		m_Text.setText(text);
	}

	public void setIcon(String icon)
	{
		File iconFile = new File(icon);
		// An existing file is decoded and sized to the ribbon button dimensions; otherwise the
		// button is hidden.
		if (iconFile.exists())
		{
			BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
			drawable.setGravity(Gravity.FILL);
			drawable.setTargetDensity(getResources().getDisplayMetrics());
			drawable.setBounds(0, 0, CFxRibbon.BUTTON_WIDTH, CFxRibbon.BUTTON_HEIGHT);
			m_Button.setVisibility(View.VISIBLE);
			m_Button.setImageDrawable(drawable);
		}
		else
			m_Button.setVisibility(View.GONE);
	}

	public int getIcon()
	{
		return m_IconId;
	}

	public void setCommand(String command)
	{
		m_Command = command;
	}

	public String getCommand()
	{
		return m_Command;
	}

	public void setCaption(String text)
	{
		// Unlike setText, this also stores the caption.
		m_Caption = text;
		m_Text.setText(m_Caption);
	}

	@Override
	public void onClick(View v)
	{
		// if there is no document opened, do nothing
		if (!CFxApplication.GetApplication().IsDocumentOpened())
			return;

		// The tool is made active before DoAction runs.
		CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveTool(this);

		DoAction();
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void OnAdded()
	{
	}

	public View GetChildView()
	{
		return m_View;
	}

	public abstract void DoAction(); // do proper action on every button

	public void Deactivate(Animation a)
	{
		View child = GetChildView();

		if (child != null)
		{
			child.startAnimation(a);
			child.setVisibility(GONE);
		}

		// Styles the button's parent, not the tool itself.
		m_Button.setSelected(false);

		((View) m_Button.getParent()).setBackgroundResource(R.drawable.ribbon_inactive_shape);
	}

	public void Activate(Animation a)
	{
		m_Button.setSelected(true);
		((View) m_Button.getParent()).setBackgroundResource(R.drawable.ribbon_active_shape);

		View child = GetChildView();

		if (child != null)
		{
			child.startAnimation(a);
			child.setVisibility(VISIBLE);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// super.setEnabled is never called, so clicks still arrive; only the icon and text opacity
		// change, to 0.5 when disabled.
		float alpha = 1.0f;

		if (!enabled)
			alpha = 0.5f;

		m_Button.setAlpha(alpha);
		m_Text.setAlpha(alpha);
	}
}
