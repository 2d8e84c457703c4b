/*
 * Shows a vertical list of text rows, each with a checkbox, backed by m_Items, a vector of (text,
 * checked) pairs. AddItem, Clear and SetItemSelected post their changes to the active document's
 * UI thread. When the user changes a checkbox, the new state goes through the application's
 * message queue to the native onSelectionChanged, along with the address from SetThis. onMeasure
 * sizes the list at 41dip per row, capped at ten rows, and GetCalculatedHeight reports that height
 * to the layout code.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxListBox extends ListView implements CFxLayoutItem {

    /**
     * Passed unchanged to the native onSelectionChanged with every checkbox change.
     */
    private long m_iAddress;
    private ArrayAdapter<Pair<String, Boolean>> m_Adapter;
    /**
     * Shared with m_Adapter, so the adapter's add and clear change this vector, and
     * SetItemSelected writes into it directly.
     */
    private final Vector<Pair<String, Boolean>> m_Items = new Vector<Pair<String, Boolean>>();
    private CFxPreferableSizeHandler    m_PreferrableSize;

    /**
     * Pixel height of one row (41dip), computed in init.
     */
    int s_Dip41 = 0;

    /**
     * Height from the last onMeasure; it stays 0 until the first measure.
     */
    int     m_Height = 0;
    float   m_Weight = 0;
    private AtomicBoolean   m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem   m_Parent = null;
    AtomicBoolean   m_Valid = new AtomicBoolean(true);

    public CFxListBox() {
        super(CFxApplication.GetApplication());
        init( CFxApplication.GetApplication() );
    }

    public CFxListBox(Context context) {
        super(context);
        init( context );
    }

    public CFxListBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }

    public CFxListBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init( context );
    }

    void SetThis( long iAddress )
    {
        m_iAddress = iAddress;
    }

    long GetThis()
    {
        return m_iAddress;
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is used only by this call; the final height below ignores it.
        super.onMeasure(widthMeasureSpec , heightMeasureSpec);
        int NewCount = m_Adapter.getCount();
        NewCount *= s_Dip41;
        // For example, at density 2.0 a row is 82 px, so 3 rows give 246 px, 25 rows stop at 820
        // px, and an empty list is 0 px high.
        if( NewCount >= ( 10 * s_Dip41 ) )
            NewCount = 10 * s_Dip41;
        m_Height = NewCount;
        setMeasuredDimension(getMeasuredWidth(), NewCount);
    }

    void init( final Context context )
    {
        m_PreferrableSize = new CFxPreferableSizeHandler();

        // The adapter works on m_Items and builds each row from list_box_item, wiring the checkbox
        // to the native callback.
        m_Adapter = new ArrayAdapter<Pair<String, Boolean>>(context, R.layout.list_box_item, R.id.list_box_item_text, m_Items)
        {
            @NonNull
            @Override
            public View getView(final int position, View view, @NonNull ViewGroup parent)
            {
                final Pair<String, Boolean> item = getItem( position );
                // Recycled rows are reused, and a new row is inflated only when no view is passed
                // in.
                if (view == null)
                {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null)
                        view = inflater.inflate( R.layout.list_box_item, parent, false);
                }

                final CheckBox check = (CheckBox) view.findViewById( R.id.list_box_item_checkbox);
                TextView text = (TextView) view.findViewById(R.id.list_box_item_text);
                // Tapping the text toggles the checkbox, which then reports through the same
                // change listener as a direct tap.
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        check.toggle();
                    }
                });

                text.setText( item.first );
                // The position is stored in the tag because a recycled row gets a new position
                // each time getView binds it.
                check.setTag( position );
                // The listener is detached before setChecked, so restoring the stored state on a
                // recycled row reports no change.
                check.setOnCheckedChangeListener(null);
                check.setChecked( item.second );
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The pair in m_Items changes only through SetItemSelected; this handler
                        // only reports the new state.
                        int nIndex = (int) buttonView.getTag();
                        final boolean bFinalChecked = isChecked;
                        final Integer nFinalIndex = nIndex;

                        final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                        // The native call runs when the message queue processes this action, not
                        // inside the checkbox callback.
                        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {

                            @Override
                            public void run() {
                                onSelectionChanged( m_iAddress, nFinalIndex, bFinalChecked );
                            }
                        }));
                    }
                });
                return view;
            }
        };
        setAdapter(m_Adapter);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            setNestedScrollingEnabled( true );
        setVerticalScrollBarEnabled( false );

        if (s_Dip41 == 0) {
            // actual pixel value for 41dip
            s_Dip41 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    41,
                    getResources().getDisplayMetrics()
            );
        }
    }

    public void AddItem( final String sText )
    {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // New rows always start unchecked.
                m_Adapter.add(new Pair<String, Boolean>(sText, false));
            }
        });
    }

    public void Clear()
    {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                m_Adapter.clear();
            }
        });
    }

    /**
     * Pair is immutable, so the row is replaced in place at the same index. The
     * new state reaches the checkbox without firing the listener.
     */
    public void SetItemSelected( final int Index, final boolean State )
    {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                Pair item = m_Adapter.getItem( Index );
                if (item != null)
                {

                    Pair<String,Boolean> NewItem = new Pair( item.first, State );
                    m_Items.set(Index, NewItem);
                    // Visible rows bind again through getView, which sets the checkbox while its
                    // listener is detached.
                    m_Adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Implemented in native code. It receives the address from SetThis, the row index and the new
     * checked state.
     */
    private native void onSelectionChanged( long lAddress, int Index, boolean bState );


//    ***********************************************************
//    ******CFxLayoutItem Interface Impl*******************************
    //Public Interface

    public void SetPreferableSize( int w, int h )
    {
        m_PreferrableSize.SetDipWidth( w );
        m_PreferrableSize.SetDipHeight( h );
    }

    public int GetPreferableWidth()
    {
        return m_PreferrableSize.GetPixelWidth();
    }

    public int GetPreferableHeight()
    {
        return m_PreferrableSize.GetPixelHeight();
    }

    public int GetCalculatedWidth()
    {
        // Returns the MATCH_PARENT constant (-1), not a pixel width.
        return  ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int GetCalculatedHeight()
    {
        return  m_Height;
    }

    public void Validate()
    {
        setVisibility( m_bVisibility.get() ? VISIBLE : GONE );
        m_Valid.set( true );
    }

    public void SetWeight( float Weight )
    {
        m_Weight = Weight;
    }

    public float GetWeight()
    {
        return m_Weight;
    }

    public void SetVisible( boolean bVisible )
    {
        m_bVisibility.set( bVisible  );
    }

    public void SetParent( CFxLayoutItem Parent )
    {
        m_Parent = Parent;
    }

    public CFxLayoutItem GetParent()
    {
        return m_Parent;
    }

    public Vector<CFxLayoutItem> GetChildren()
    {
        return null;
    }

    public boolean IsHeightExpanding()
    {
        return false;
    }

    public boolean IsWidthExpanding()
    {
        return false;
    }

    public boolean IsVisible()
    {
        return m_bVisibility.get();
    }

    public boolean IsValid()
    {
        return m_Valid.get();
    }

    public void Invalidate()
    {
        m_Valid.set( false );
    }

//    ********* end CFxLayoutItem Interface ********************************
}
