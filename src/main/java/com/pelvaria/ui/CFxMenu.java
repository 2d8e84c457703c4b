/*
 * Holds a list of CFxAction entries and shows the visible ones, plus separators, as a ListView
 * inside a PopupWindow. The popup drops below an anchor push button, or is centered on the active
 * document when there is no anchor. Popup rebuilds m_VisibleItems on the calling thread, then
 * builds and shows the window on the UI thread; tapping a non-separator entry triggers it and
 * closes the popup. When the user taps the anchor while the menu is open, the outside-touch
 * handler records that the touch hit the anchor. The anchor's touch listener then marks the click,
 * and the next Popup call returns without reopening the menu.
 */
package com.pelvaria.ui;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CFxMenu {
    /**
     * Every action and separator, in order. GetItem and OnActivityTriggered index into this list.
     */
    private List<CFxAction> m_Items = new LinkedList<>();
    /**
     * Data source of the popup's adapter and item click handler.
     */
    private List<CFxAction> m_VisibleItems = new LinkedList<>();
    private AtomicLong   m_iAddress = new AtomicLong();

    /**
     * Pixel value of 300dip, shared by all menus and computed by the first CalculateWidth call.
     */
    static int s_Dip300 = 0;
    boolean m_anchorClickedWhileMenuOpen = false;
    boolean m_anchorTouched = false;

    CFxPushButton m_anchorButton;

    public void SetThis(long iAddress) {
        m_iAddress.set(iAddress);
    }

    public long GetThis()
    {
        return m_iAddress.get();
    };

    public void Clear() {
        m_Items.clear();
        m_VisibleItems.clear();
    }

    /**
     * An action belongs to at most one menu. When SetContainingMenu returns false, the menu throws
     * instead of adding the action.
     */
    public void AddAction(final CFxAction action) {
        if(action.SetContainingMenu(this))
        {
            m_Items.add(action);

            if (action.isVisable())
                m_VisibleItems.add(action);
        }
        else
        {
            throw new IllegalStateException("CFxAction already in use by another CFxMenu");
        }
    }

    /**
     * A separator goes into both lists and is shown whatever the visibility rules are.
     */
    public void AddSeparator() {
        CFxAction action = new CFxAction();
        action.SetSeparator(true);
        m_Items.add(action);
        m_VisibleItems.add(action);
    }


    public void Popup(final View anchorView) {

        // anchorView must be a CFxPushButton or null; any other view makes this cast throw.
        m_anchorButton = (CFxPushButton)anchorView;
        m_anchorTouched = false;
        if(m_anchorButton != null) {
            // Replaces the anchor's touch listener each time the menu pops up.
            m_anchorButton.setOnCFxTouchListener(new CFxPushButton.OnCFxTouchListener() {
                @Override
                public void onTouch(MotionEvent event) {
                    // Only a release that follows an outside touch on the anchor counts. A release
                    // inside the button sets the flag that makes the next Popup call do nothing,
                    // and a release elsewhere clears m_anchorTouched.
                    if (event.getAction() == MotionEvent.ACTION_UP && m_anchorTouched) {

                        Rect hitRect = new Rect(0, 0,  m_anchorButton.getWidth(),  m_anchorButton.getHeight());
                        if(hitRect.contains((int)event.getX(), (int)event.getY())) {
                            m_anchorClickedWhileMenuOpen = true;
                        }
                        else{
                            m_anchorTouched = false;
                        }
                    }
                }
            });
        }
        // Without this check, the anchor tap that closed the menu would reopen it at once. The
        // check uses up that tap and resets the flag.
        if (m_anchorClickedWhileMenuOpen) {
            m_anchorClickedWhileMenuOpen = false;
            return;
        }

        // Rebuilds the list from m_Items, so it matches their current visibility.
        m_VisibleItems.clear();
        for (CFxAction action : m_Items) {
            if( action.IsSeparator() || action.isVisable() )
            {
                m_VisibleItems.add(action);
            }
        }

        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();

        document.runOnUiThread(new Runnable() {
            public void run() {

                ListView popupView = new ListView(document);
                popupView.setDividerHeight(0);

                // Resource 0 is never inflated, because getView returns each action's own view.
                ArrayAdapter adapter = new ArrayAdapter(document, 0) {

                    @Override
                    public int getCount() {
                        return m_VisibleItems.size();
                    }

                    @Nullable
                    @Override
                    public CFxAction getItem(int position) {
                        return m_VisibleItems.get(position);
                    }

                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
                    {
                        CFxAction Item = m_VisibleItems.get( position );
                        return Item.getView();
                    }

                };
                popupView.setAdapter(adapter);

                // create the popup window
                final PopupWindow popupWindow = new PopupWindow(popupView);

                popupView.setOnItemClickListener( new AdapterView.OnItemClickListener()
                {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            CFxAction Item = m_VisibleItems.get( position );
                            if( !Item.IsSeparator() )
                            {
                                Item.Trigger();
                                popupWindow.dismiss();
                            }
                        }
                });

                // The event position is taken as relative to the popup content and shifted by the
                // content's screen position before the hit test against the anchor's screen
                // rectangle. For example, content at (100, 400) and an event at (20, -30) give
                // screen point (120, 370).
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                            int[] pop_xy = new int[2];
                            int[] anchor_xy = new int[2];

                            if (anchorView == null) {
                                m_anchorTouched = false;
                                popupWindow.dismiss();
                                return true;
                            }

                            anchorView.getLocationOnScreen(anchor_xy);
                            popupWindow.getContentView().getLocationOnScreen(pop_xy);

                            int touch_x = (int) event.getX() + pop_xy[0];
                            int touch_y = (int) event.getY() + pop_xy[1];

                            int anchor_width = anchorView.getWidth();
                            int anchor_height = anchorView.getHeight();

                            int anchor_x = anchor_xy[0];
                            int anchor_y = anchor_xy[1];

                            Rect anchorRect = new Rect(anchor_x, anchor_y, anchor_x + anchor_width, anchor_y + anchor_height);

                            m_anchorTouched = anchorRect.contains(touch_x, touch_y);

                            popupWindow.dismiss();
                            return true;
                        }

                        // Other touches are not consumed, so they reach the list.
                        return false;
                    }
                });

                // set a solid background drawable
                popupWindow.setBackgroundDrawable(new ColorDrawable(CFxApplication.GetApplication().getResources().getColor( R.color.vader )) );

                popupWindow.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
                // The popup is always 300dip wide, whatever the entries hold.
                popupWindow.setWidth( CalculateWidth() );

                // make it outside touchable to dismiss the popup window
                popupWindow.setOutsideTouchable(true);
                // show the popup window
                if (anchorView != null)
                    popupWindow.showAsDropDown( anchorView );
                else
                    popupWindow.showAtLocation( document.getWindow().getDecorView(), Gravity.CENTER, 0, 0 );
            }
        });
    }

    /**
     * Out-of-range indices give null. Indices count separators and hidden actions.
     */
    public CFxAction GetItem( int nIndex )
    {
        return ( nIndex < 0 || nIndex >= m_Items.size() ) ? null : m_Items.get( nIndex );
    }

    public int CalculateWidth()
    {
        // For example, at density 1.5 this is 450 px.
        if (s_Dip300 == 0) {
            // actual pixel value for 300dip
            s_Dip300 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    300,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics()
            );
        }
        return s_Dip300;
    }

    /**
     * activityId indexes m_Items, which includes separators and hidden actions. Unlike GetItem, an
     * index outside the list throws IndexOutOfBoundsException.
     */
    public void OnActivityTriggered(int activityId) {
        m_Items.get(activityId).Trigger();
    }


}
