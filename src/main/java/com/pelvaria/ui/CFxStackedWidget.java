/*
 * Hosts a set of layout items as tabs in an Android TabHost and reports tab changes to a native
 * object identified by an address. AddTab records each child at once and then, on the active
 * document's UI thread, inflates the TabHost when the first tab arrives and registers a tab spec
 * whose tag is the child's index. The content factory turns that tag back into the child view.
 * Code-driven index changes raise a blocking counter around setCurrentTab so that onTabChanged
 * ignores them, while user changes update the index and post a native notification through the
 * message queue. Height is derived from the selected child plus a fixed tab strip height.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxStackedWidget extends LinearLayout implements TabHost.OnTabChangeListener, CFxLayoutItem
{
	/**
	 * Native-side address stored by SetThis and passed back to the native onTabChanged callback.
	 */
	private long m_iAddress;

	/**
	 * Counter that is nonzero only while SetCurrentIndex switches tabs on the UI thread, so the
	 * resulting onTabChanged callback returns early.
	 */
	private AtomicInteger m_iBlockSignals = new AtomicInteger(0);

	private TabHost m_TabWidget;
	private ArrayList<TabHost.TabSpec> m_TabSpecs;
	private Vector<CFxLayoutItem> m_Tabs;
	/**
	 * Tab strip height in pixels, converted from 56 dip in the constructor; at density 2.0 it is
	 * 112 px, and GetCalculatedHeight adds it to the selected child's height.
	 */
	private int s_TabsHeight = 0;
	boolean m_bInitialized;
	/**
	 * Selected tab index, written by SetCurrentIndex on the caller's thread and by onTabChanged on
	 * the UI thread, hence atomic.
	 */
	AtomicInteger m_CurrentIndex = new AtomicInteger(0);

	/**
	 * Maps a tab tag, which is the decimal index string assigned in AddTab, back to the child
	 * stored at that position; the child is cast to View, so every tab must be a View.
	 */
	private TabHost.TabContentFactory m_contentFactory = new TabHost.TabContentFactory()
	{
		public View createTabContent(String tag)
		{
			int iIndex = Integer.parseInt(tag);
			if (iIndex >= 0 && iIndex <= m_TabSpecs.size() )
				return (View) m_Tabs.get(iIndex);
			else
				return null;
		}
	};
	CFxPreferableSizeHandler m_PreferableSize;
	float m_Weight = 0.0f;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);

	/**
	 * Uses the application context; in edit mode it returns before creating the tab lists, so only
	 * the sizing members are set up.
	 */
	public CFxStackedWidget()
	{
		super(CFxApplication.GetApplication());
		m_PreferableSize = new CFxPreferableSizeHandler();

		if (isInEditMode())
			return;

		m_Tabs = new Vector<CFxLayoutItem>();
		m_TabSpecs = new ArrayList<TabHost.TabSpec>();
		m_bInitialized = false;
		m_iBlockSignals.set(0);
		s_TabsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, CFxApplication.GetApplication().getResources().getDisplayMetrics());
	}

	public CFxStackedWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_PreferableSize = new CFxPreferableSizeHandler();

		if (isInEditMode())
			return;

		m_Tabs = new Vector<CFxLayoutItem>();
		m_TabSpecs = new ArrayList<TabHost.TabSpec>();
		m_bInitialized = false;
		s_TabsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
	}

	public void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	public long GetThis()
	{
		return m_iAddress;
	}

	void InitTab(String title, String text)
	{
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		Runnable action = new Runnable()
		{
			public void run()
			{
				if (!m_bInitialized)
				{
					m_bInitialized = true;
				}
			}
		};
		doc.runOnUiThread(action);
	}

	/**
	 * The index is captured before the child is appended, so it equals the child's position in
	 * m_Tabs and becomes the tab tag; the child must implement CFxLayoutItem and is re-parented to
	 * this widget.
	 */
	public void AddTab(View tab, final String title)
	{
		final int index = m_Tabs.size();
		((CFxLayoutItem)tab).SetParent(this);

		m_Tabs.add((CFxLayoutItem)tab);

		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();

		Runnable action = new Runnable()
		{
			public void run()
			{
				// The first tab inflates the container, adds it full width with wrap height and
				// calls setup(), which TabHost needs before addTab; a RuntimeException from setup
				// is discarded and setup continues.
				if (!m_bInitialized)
				{
					LayoutInflater inflater = LayoutInflater.from(document);
					View container = inflater.inflate(R.layout.tabwidget, null);
					m_TabWidget = (TabHost) container.findViewById(R.id.tabhost);
					addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					m_TabWidget.setOnTabChangedListener(CFxStackedWidget.this);
					try{m_TabWidget.setup();}catch(RuntimeException exc){}
					m_bInitialized = true;
				}
				String indexStr = String.valueOf(index);
				TabHost.TabSpec spec = m_TabWidget.newTabSpec(indexStr);
				spec.setContent(m_contentFactory);
				spec.setIndicator(title);
				m_TabSpecs.add(spec);
				m_TabWidget.addTab(spec);
			}
		};
		document.runOnUiThread(action);
	}

	/**
	 * Records the index and invalidates that child's branch at once, so the next Validate lays it
	 * out again; index must be within m_Tabs or get throws.
	 */
	public void SetCurrentIndex(final int index)
	{
		m_CurrentIndex.set(index);

		CFxLayoutData.InvalidateBranch(m_Tabs.get(index));

		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_iBlockSignals.incrementAndGet();
				m_TabWidget.setCurrentTab(index);
				m_iBlockSignals.decrementAndGet();
			}
		});
	}

	/**
	 * Runs on the UI thread and ignores an out-of-range index; it updates both the stored spec and
	 * the title TextView of the tab view that already exists.
	 */
	public void SetTabText(final int index, final String txt)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (index < 0 || index >= m_TabSpecs.size() )
					return;

				TabHost.TabSpec spec = m_TabSpecs.get(index);
				spec.setIndicator(txt);
				View tabWnd = m_TabWidget.getTabWidget().getChildTabViewAt(index);
				TextView textWidget = (TextView) tabWnd.findViewById(android.R.id.title);
				textWidget.setText(txt);
			}
		});
	}

	@Override
	public void onTabChanged(String s)
	{
		// Skips the echo of a tab switch made by SetCurrentIndex, so native code is notified only
		// of user changes.
		if ( m_iBlockSignals.get() != 0 )
			return;

		final int iCurrentTab = m_TabWidget.getCurrentTab();
		m_CurrentIndex.set(iCurrentTab);

		CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		final CFxStackedWidget rThis = this;

		// The branch invalidation and the native call run through the message queue rather than on
		// the UI thread; iCurrentTab is captured so a later switch cannot change the posted value.
		messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable()
		{
			public void run()
			{
				CFxLayoutData.InvalidateBranch(m_Tabs.get(iCurrentTab));
				rThis.onTabChanged(rThis.m_iAddress, iCurrentTab);
			}
		}));
	}

	public void SetPreferableSize(int w, int h)
	{
		m_PreferableSize.SetDipWidth(w);
		m_PreferableSize.SetDipHeight(h);
	}

	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}

	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}

	/**
	 * Fixed pixel width if one was set, otherwise MATCH_PARENT.
	 */
	public int GetCalculatedWidth()
	{
		if (m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();
		else
			return LayoutParams.MATCH_PARENT;
	}

	/**
	 * Without a set height: tab 1 selected, child height 300 px, density 2.0 gives 112 + 300 = 412
	 * px; with no valid selection, for example before any tab exists, it returns WRAP_CONTENT.
	 */
	public int GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();

		int iIndex = m_CurrentIndex.get();

		if (iIndex >= 0 && iIndex < m_Tabs.size())
		{
			CFxLayoutItem item = m_Tabs.get(iIndex);
			return s_TabsHeight + item.GetCalculatedHeight();
		}

		return LayoutParams.WRAP_CONTENT;
	}

	public void Validate()
	{
		// Nothing is done until the first AddTab creates the TabHost; visibility is applied on
		// every call, even when the widget is already valid.
		if (m_TabWidget == null) return;

		// Apply dynamic visibility
		setVisibility( m_bVisibility.get() ? VISIBLE : GONE);
		// Perform updating here
		if (m_Valid.get())
			return;

		// Update height
		LinearLayout.LayoutParams params = (LayoutParams) getLayoutParams();
		// Requires non-null LinearLayout.LayoutParams from the parent; only the selected child is
		// validated after the height is recomputed.
		params.height = GetCalculatedHeight();
		setLayoutParams(params);

		int iIndex = m_CurrentIndex.get();
		if (iIndex >= 0 && iIndex < m_Tabs.size())
		{
			CFxLayoutItem item = m_Tabs.get(iIndex);
			item.Validate();
		}
		m_Valid.set(true);
	}

	public void SetWeight(float w)
	{
		m_Weight = w;
	}

	public float GetWeight()
	{
		return m_Weight;
	}

	public void SetVisible(boolean v)
	{
		m_bVisibility.set(v);
	}

	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	/**
	 * Neither direction expands, so the parent layout uses the calculated sizes.
	 */
	public boolean IsWidthExpanding()
	{
		return false;
	}

	public boolean IsHeightExpanding()
	{
		return false;
	}

	/**
	 * Returns the live vector, so changes made by the caller affect this widget's tabs.
	 */
	public Vector<CFxLayoutItem> GetChildren()
	{
		return m_Tabs;
	}

	public void SetParent(CFxLayoutItem parent)
	{
		m_Parent = parent;
	}

	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	public boolean IsValid()
	{
		return m_Valid.get();
	}

	/**
	 * Flags only this widget; parents and children keep their state.
	 */
	public void Invalidate()
	{
		m_Valid.set(false);
	}

	/* Jni Native methods */
	private native void onTabChanged(long iAddress, int nTab);

}
