/*
 * Shows several dock frames as tabs inside one panel: a title label, a close button, a scrolling
 * strip of tab buttons and a content container, all inflated from a layout. An inner tab host
 * keeps a list of descriptors, each pairing a frame with its name and its button. Activating one
 * shows its frame and marks its button active, while every other frame is hidden. Frames enter and
 * leave through AddTab and RemoveTab. The close button drops the active tab, tells its frame it
 * closed and hides the whole area once no tab remains. The header title follows the active tab
 * through a change listener, or is set directly in SetCurrentIndex.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxDockWidgetArea extends LinearLayout implements View.OnTouchListener {

    private static final String LOG_TAG = "CFxDockWidgetArea";
    /**
     * Tab button height in pixels, converted from 40dp on the first addTab and then shared by
     * every instance in the process.
     */
    private static int sHeight;
    /**
     * Built once by the first tab button and then shared; buttons only ever draw new drawables
     * created from these.
     */
    private static Drawable s_IndicatorBackground, s_ActiveIndicatorBackground;
    /**
     * Divider sizes in pixels, converted from dp in setup only while still zero, so the first area
     * fixes them for all later ones.
     */
    private static int sDividerH;
    private static int sDividerW;
    boolean m_bInitialized;
    CFxTabHost m_TabHost;
    private TextView m_Title;
    private ImageButton m_CloseButton;
    private AtomicInteger m_iBlockSignals = new AtomicInteger(0);
    /**
     * Reused rectangle filled on each measure pass, so no new one is allocated per pass.
     */
    private Rect m_VisibleDisplayFrame = new Rect();
    /**
     * Last seen visible frame height; zero means no measurement has happened yet, and onMeasure
     * treats that as a first pass.
     */
    private int m_PreviousVisibleDisplayFrameHeight = 0;

    /**
     * Builds the area against the application context rather than an activity.
     */
    public CFxDockWidgetArea() {
        super(CFxApplication.GetApplication());
        Init();
    }

    public CFxDockWidgetArea(Context context) {
        super(context);
        Init();
    }

    public CFxDockWidgetArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    /**
     * Copies the tab names, in tab order, into a new list, so callers can change the list without
     * touching the host.
     */
    public List<String> GetTabs() {
        final List<String> rv = new ArrayList<String>();
        for (final CFxTabHost.CFxTabDescriptor tab : m_TabHost.m_Tabs) {
            rv.add(tab._name);
        }
        return rv;
    }

    /**
     * Validates only the active tab's frame, which passes the call on to its content view when
     * that view is a layout item.
     */
    public void ValidateCommonUIChanges() {
        m_TabHost.getActiveTab()._widget.Validate();
    }

    /**
     * In the layout editor it returns at once, so nothing is inflated and every field stays null.
     * Otherwise the host must be built here before any tab call, since AddTab, RemoveTab and the
     * listener all go through it.
     */
    void Init() {
        if (isInEditMode()) return;
        LayoutInflater inflater = (LayoutInflater) CFxApplication.GetApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dockwidgetarea, this);
        m_Title = findViewById(R.id.id_dockwidget_label);
        m_CloseButton = findViewById(R.id.id_dockwidget_close);
        // Removes the active tab first so the host can pick the next active one, then notifies the
        // closed frame; the area goes away only when the count reaches zero.
        m_CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CFxTabHost.CFxTabDescriptor widget = m_TabHost.getActiveTab();
                m_TabHost.removeTab(widget._widget);
                widget._widget.OnClosed();
                if ( m_TabHost.getTabsCount() == 0 )
                    setVisibility ( GONE );
            }
        });
        final LinearLayout content = findViewById(R.id.id_dockwidget_container);
        final LinearLayout tabs = findViewById(R.id.id_dockwidget_tabs);
        final HorizontalScrollView tabsScroll = findViewById(R.id.id_dockwidget_tabs_scroll);
        m_TabHost = new CFxTabHost();
        m_TabHost.setup(content, tabsScroll, tabs);
        // Fires on tab clicks, and also when removing the active tab selects another one, so the
        // header keeps in step.
        m_TabHost.setOnTabChangeListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(final String name) {
                m_Title.setText(name);
            }
        });
        // Every touch is consumed here, so touches on empty parts of the area do not reach views
        // lying behind it.
        setOnTouchListener(this);
        m_bInitialized = false;
        m_iBlockSignals.set(0);
    }

    public void AddTab(final CFxDockWidgetFrame widget, final String title) {
        m_TabHost.addTab(widget, title);
    }

    public void RemoveTab(final CFxDockWidgetFrame widget) {
        m_TabHost.removeTab(widget);
    }

    /**
     * setActiveTab never calls the change listener, so the title is set here by hand. The view is
     * cast to a frame and then looked up among the host's tabs.
     */
    public void SetCurrentIndex(final View w) {
        m_iBlockSignals.incrementAndGet();
        m_TabHost.setActiveTab((CFxDockWidgetFrame) w);
        m_Title.setText(m_TabHost.getActiveTab()._name);
        m_iBlockSignals.decrementAndGet();
    }

    /**
     * Runs on the active document's UI thread, so it can be called from other threads. An index
     * outside the list is ignored: with three tabs, index 3 or -1 changes nothing. Only the stored
     * name and the button text change, not the header label.
     */
    public void SetTabText(final int index, final String text) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index >= 0 && index < m_TabHost.m_Tabs.size()) {
                    CFxTabHost.CFxTabDescriptor descriptor = m_TabHost.m_Tabs.get(index);
                    descriptor._name = text;
                    descriptor._indicator.setText(text);
                }
            }
        });
    }

    /**
     * Only shows the area; the caller adds the tab itself beforehand.
     */
    public void OnDockWidgetShown(final View widget) {
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
    }

    /**
     * Callers remove the tab first, so a count of zero here means the last frame just left.
     */
    public void OnDockWidgetHidden(final View widget) {
        if (m_TabHost.getTabsCount() == 0)
            setVisibility(GONE);
    }

    /**
     * Hides and closes every frame still docked, then empties both strips and the tab list.
     */
    public void OnDocumentClosed() {
        m_TabHost.cleanup();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the visible display frame height changes and the area sits at the top,
        // fit its height to the visible frame minus the action bar
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity != null) {
            getWindowVisibleDisplayFrame(m_VisibleDisplayFrame);

            if (m_PreviousVisibleDisplayFrameHeight != m_VisibleDisplayFrame.height()) {
                final int y = (int) getY();

                // A previous height of 0 means this is the first measurement
                if ((m_PreviousVisibleDisplayFrameHeight != 0) && y == 0) {
                    //Set the Height
                    final ViewGroup.LayoutParams params = getLayoutParams();
                    // Without an action bar the full visible height is used.
                    final ActionBar actionBar = activity.getSupportActionBar();
                    final int actionBarHeight;
                    if (actionBar == null) {
                        actionBarHeight = 0;
                        Log.e(LOG_TAG, "unavailable action bar");
                    } else {
                        actionBarHeight = actionBar.getHeight();
                    }
                    // Example: a visible frame of 1800 px that drops to 1000 px, with a 150 px
                    // action bar, gives a height of 850 px.
                    params.height = m_VisibleDisplayFrame.height() - actionBarHeight;

                    setLayoutParams(params);
                }

                // Recorded even when no height is set, so a resize can only happen on a later
                // change.
                m_PreviousVisibleDisplayFrameHeight = m_VisibleDisplayFrame.height();
            }
        }

        // The new layout params take effect on the next layout pass; this pass still measures with
        // the specs it was given.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Holds the tab list and the active descriptor. setup must run before any other method,
     * because it creates the list and stores the views every method uses.
     */
    private class CFxTabHost {
        private LinearLayout m_Container, m_TabsControl;
        private HorizontalScrollView m_TabsScrollView;
        private List<CFxTabDescriptor> m_Tabs;
        private CFxTabDescriptor m_ActiveTab;
        private OnTabChangeListener m_Listener;

        public void setup(final LinearLayout container, final HorizontalScrollView tabsScroll, final LinearLayout tabsPanel) {
            m_Container = container;
            m_TabsScrollView = tabsScroll;
            m_TabsControl = tabsPanel;
            // Converts dp to pixels with the display density: 2dp at density 3.0 gives 6 px.
            if (sDividerH == 0)
                sDividerH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
            if (sDividerW == 0)
                sDividerW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, CFxApplication.GetApplication().getResources().getDisplayMetrics());

            // A transparent square of the divider width, drawn only between buttons, leaves a gap
            // of sDividerW pixels between neighbouring tabs.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(0);
            shape.setSize(sDividerW, sDividerW);
            m_TabsControl.setDividerDrawable(shape);
            m_TabsControl.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            m_Tabs = new ArrayList<>();
        }

        public void setOnTabChangeListener(final OnTabChangeListener listener) {
            m_Listener = listener;
        }

        /**
         * Frames with no widget are skipped. Views are removed in layout mode, which does not
         * request a new layout on its own.
         */
        public void cleanup() {
            for ( final CFxTabDescriptor descriptor : m_Tabs ) {
                if ( descriptor._widget != null ) {
                    descriptor._widget.setVisibility( GONE );
                    descriptor._widget.OnClosed ();
                }
            }
            m_TabsControl.removeAllViewsInLayout();
            m_Container.removeAllViewsInLayout();
            m_Tabs.clear();
        }

        /**
         * Adds the frame to the container and a button to the strip, but leaves the selection
         * unchanged; the frame keeps its current visibility until activate runs. A frame already
         * present is ignored, so showing a frame twice makes no second tab.
         */
        public void addTab(final CFxDockWidgetFrame widget, final String title) {
            if (sHeight == 0)
                sHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());

            if (getDescriptorForFrame(widget) != null)
                return;

            final CFxTabDescriptor descriptor = new CFxTabDescriptor();
            final CFxTabIndicator indicator = new CFxTabIndicator(widget.getContext());

            indicator.setText(title);
            descriptor._widget = widget;
            descriptor._name = title;
            descriptor._indicator = indicator;

            m_Tabs.add(descriptor);
            m_Container.addView(widget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            m_TabsControl.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, sHeight));

            // The strip appears once a second tab exists; removeTab hides it again when one or
            // none remain.
            if (m_Tabs.size() > 1) {
                m_TabsScrollView.setVisibility(View.VISIBLE);
            }

            // Button clicks go through onTabClicked, which notifies the listener.
            descriptor._indicator.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(descriptor);
                }
            });
        }

        /**
         * Unknown frames are ignored. If the removed tab was active and others remain, the first
         * remaining tab becomes active and the listener fires: with A, B and C, and B active,
         * removing B activates A. Removing an inactive tab leaves the selection as it was;
         * removing the last one clears it.
         */
        public void removeTab(final CFxDockWidgetFrame widget) {
            final CFxTabDescriptor descriptor = getDescriptorForFrame(widget);
            if (descriptor == null)
                return;

            m_Tabs.remove(descriptor);

            if (m_Tabs.size() <= 1) {
                m_TabsScrollView.setVisibility(View.GONE);
            }

            m_Container.removeView(descriptor._widget);
            descriptor._widget.setVisibility(GONE);
            m_TabsControl.removeView(descriptor._indicator);

            if (!m_Tabs.isEmpty()) {
                if (m_ActiveTab == descriptor) {
                    m_ActiveTab = m_Tabs.get(0);
                    activate(m_ActiveTab);
                    if (m_Listener != null) {
                        m_Listener.onTabChanged(m_ActiveTab._name);
                    }
                }
            } else {
                m_ActiveTab = null;
            }
        }

        public int getTabsCount() {
            return m_Tabs.size ();
        }

        CFxTabDescriptor getActiveTab() {
            return m_ActiveTab;
        }

        /**
         * Matches by reference, not equals, scanning in tab order.
         */
        CFxTabDescriptor getDescriptorForFrame(final CFxDockWidgetFrame widget) {
            for (final CFxTabDescriptor descriptor : m_Tabs) {
                if (descriptor._widget == widget) {
                    return descriptor;
                }
            }
            return null;
        }

        /**
         * A click on the tab that is already active does nothing and fires no event.
         */
        void onTabClicked(final CFxTabDescriptor descriptor) {
            if (m_ActiveTab == descriptor)
                return;
            m_ActiveTab = descriptor;
            activate(m_ActiveTab);

            if (m_Listener != null) {
                m_Listener.onTabChanged(m_ActiveTab._name);
            }
        }

        /**
         * Unlike a click, this never calls the listener. A frame not in the list gives a null
         * descriptor, and activate then hides every frame.
         */
        public void setActiveTab(final CFxDockWidgetFrame widget) {
            final CFxTabDescriptor descriptor = getDescriptorForFrame(widget);
            if (m_ActiveTab == descriptor)
                return;
            m_ActiveTab = descriptor;
            activate(m_ActiveTab);
        }

        /**
         * Leaves only the given tab visible with its button active; all others are hidden and
         * drawn with the plain background.
         */
        void activate(final CFxTabDescriptor descriptor) {
            for (final CFxTabDescriptor e : m_Tabs) {
                if (e != descriptor) {
                    e._widget.setVisibility(GONE);
                    e._indicator.setActive(false);
                } else {
                    e._widget.setVisibility(VISIBLE);
                    e._indicator.setActive(true);
                }
            }
        }

        /**
         * The public fields are read and written directly by the area as well as by the host.
         */
        private class CFxTabDescriptor {
            public CFxDockWidgetFrame _widget;
            public String _name;
            public CFxTabIndicator _indicator;
        }
    }

    /**
     * Tab button. A null transformation keeps the title text exactly as given. Each indicator
     * draws its own copy of the shared backgrounds.
     */
    private class CFxTabIndicator extends Button {
        /**
         * The first button created builds both shared backgrounds; the active one differs only by
         * a 3dp bottom inset on the fill.
         */
        public CFxTabIndicator(Context context) {
            super(context);
            setTextColor(context.getResources().getColor(R.color.light));
            setTransformationMethod(null);
            if (s_IndicatorBackground == null)
                s_IndicatorBackground = getBorders(context.getResources().getColor(R.color.snoke), context.getResources().getColor(R.color.obi), 0, 0, 0, 0);
            if (s_ActiveIndicatorBackground == null)
                s_ActiveIndicatorBackground = getBorders(context.getResources().getColor(R.color.snoke), context.getResources().getColor(R.color.obi), 0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, CFxApplication.GetApplication().getResources().getDisplayMetrics()));
            setBackground(s_IndicatorBackground.getConstantState().newDrawable());
        }

        /**
         * Swaps in a fresh copy of the matching shared background.
         */
        public void setActive(final boolean val) {
            if (val)
                setBackground(s_ActiveIndicatorBackground.getConstantState().newDrawable());
            else
                setBackground(s_IndicatorBackground.getConstantState().newDrawable());
        }

        /**
         * Stacks a fill layer, inset inside a full layer of the border colour, so the border shows
         * only where an inset is non-zero. With insets 0, 0, 0 and 6 px the result is the fill
         * with a 6 px border strip along the bottom; with all insets zero only the fill shows.
         */
        protected LayerDrawable getBorders( int fill, int border, int left, int top, int right, int bottom) {
            Drawable borderDrawable = new ColorDrawable(border);
            Drawable fillDrawable = new ColorDrawable(fill);

            Drawable[] layers = new Drawable[2];
            layers[0] = borderDrawable;
            layers[1] = fillDrawable;
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(1,left,top,right,bottom);
            return layerDrawable;
        }
    }

    /**
     * Receives the active tab's name after a click, or after a removal moves the selection;
     * setActiveTab does not call it.
     */
    public interface OnTabChangeListener {
        void onTabChanged(final String name);
    }
}
