/*
 * Shows either a line of text or a bitmap icon inside a horizontal LinearLayout, and reports its
 * size to the CFxLayoutItem layout code. The child views are created in a Runnable posted to the
 * active document's UI thread. Every later change (text, icon, colors, alignment) is posted the
 * same way, so a call returns before it takes effect, and changes apply in posting order. SetText
 * and SetIcon switch m_bHasIcon and which child is shown, and GetCalculatedWidth and onMeasure use
 * that flag to choose between the measured text width and the preferable width. Height starts at a
 * shared 36dip value and grows in onMeasure when the text wraps onto several lines, unless a
 * preferable height was set.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxLabel extends LinearLayout implements CFxLayoutItem
{
    /**
     * Null until the Runnable posted in init runs on the UI thread. onMeasure, InvalidateHeight
     * and GetCalculatedWidth check m_Text for null for that reason.
     */
    TextView        m_Text;
    ImageView       m_Icon;

    boolean         m_bHasIcon = false;
    float           m_Weight = 0;
    /**
     * Visibility requested by the layout code; it reaches the view only when Validate runs.
     */
    private AtomicBoolean   m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem   m_Parent = null;
    /**
     * Cleared by Invalidate (also through CFxLayoutData.InvalidateBranch) and set again by
     * Validate.
     */
    AtomicBoolean   m_Valid = new AtomicBoolean(true);

    /**
     * Holds the size given in dip by SetPreferableSize and returns it in pixels for measuring.
     */
    private CFxPreferableSizeHandler m_PreferrableSize = new CFxPreferableSizeHandler();

    /**
     * Pixel value of 36dip, shared by all labels and computed by the first init that finds it at
     * 0.
     */
    static int               s_Height = 0;
    /**
     * This label's current height: it starts at s_Height and is raised by InvalidateHeight for
     * wrapped text.
     */
    private int     m_Height;

    /**
     * Opaque value stored by SetThis and returned by GetThis; this class never reads it otherwise.
     */
    private long     m_iAddress;


    public CFxLabel() {
        super(CFxApplication.GetApplication());
        init( CFxApplication.GetApplication() );

        m_PreferrableSize = new CFxPreferableSizeHandler();
    }

    public CFxLabel(Context context) {
        super(context);
        init( context );
    }

    public CFxLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context );

    }

    public CFxLabel(Context context, AttributeSet attrs, int defStyle) {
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


    /**
     * Runs from every constructor. The height setup happens on the calling thread, but the views
     * are built later on the UI thread, so m_Text and m_Icon may still be null right after
     * construction. Both children start GONE, so the label shows nothing until a setter runs.
     */
    void init(final Context context)
    {
        if ( s_Height == 0 )
        {
            // Uses the application's display metrics; for example, at density 2.0, 36dip gives 72
            // px.
            s_Height = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    36,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics()
            );
        }
        m_Height = s_Height;
        setOrientation(LinearLayout.HORIZONTAL);

        CFxDocumentActivity d = CFxApplication.GetApplication().GetActiveDocument();

        d.runOnUiThread(new Runnable() {
            public void run() {

                m_Text = new TextView(context);
                m_Text.setGravity( Gravity.CENTER_VERTICAL );
                m_Text.setTextSize(13);
                m_Text.setTextColor(Color.WHITE);
                m_Text.setPadding(0, 0, 0, 0);
                // The text takes all width left over by the icon (weight 1). The icon is added
                // first, so it sits at the left.
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                lp.weight = 1;

                // Icon and text share one drawable state, each with its own bounds, so
                // SetBorderColor and SetBackgroundColor restyle both views at once.
                GradientDrawable gd = new GradientDrawable();
                m_Icon = new ImageView(context);
                m_Icon.setBackground(gd.getConstantState().newDrawable());
                addView(m_Icon);
                m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                m_Icon.setVisibility(GONE);

                m_Text.setBackground(gd);
                addView(m_Text, lp);
                m_Text.setVisibility(GONE);

            }
        });
    }

    /**
     * With no text and no icon, the text view gets the preferable width as its minimum, so an
     * empty label still takes room. After the normal measure, the measured height is replaced by
     * GetCalculatedHeight. That value prefers a set preferable height over m_Height, which
     * InvalidateHeight may just have raised.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if( null != m_Text && 0 == m_Text.getText().length() && !m_bHasIcon ) {
            m_Text.setMinimumWidth( m_PreferrableSize.GetPixelWidth() );
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        InvalidateHeight();
        setMeasuredDimension( getMeasuredWidth(), GetCalculatedHeight() );
    }

    /**
     * Sets a 2 px stroke from the 0–255 components on the text's drawable, then gives the icon a
     * fresh copy so both borders match. It also makes the text visible, even while an icon is
     * shown.
     */
    public void SetBorderColor(final int r, final int g, final int b) {
        CFxDocumentActivity d = CFxApplication.GetApplication().GetActiveDocument();

        d.runOnUiThread(new Runnable() {
            public void run() {

                // Reads back the text's drawable installed in init; the icon gets a new drawable
                // from its shared state.
                GradientDrawable gd = (GradientDrawable)m_Text.getBackground();
                gd.setStroke(2, android.graphics.Color.rgb(r, g, b));
                m_Text.setBackground(gd);
                m_Icon.setBackground(gd.getConstantState().newDrawable());

                m_Text.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * color is a packed ARGB int. It follows the same pattern as SetBorderColor and makes the text
     * visible.
     */
    public void SetBackgroundColor(final int color) {
        CFxDocumentActivity d = CFxApplication.GetApplication().GetActiveDocument();

        d.runOnUiThread(new Runnable() {
            public void run() {

                GradientDrawable gd = (GradientDrawable)m_Text.getBackground();
                gd.setColor(color);
                m_Text.setBackground(gd);
                m_Icon.setBackground(gd.getConstantState().newDrawable());

                m_Text.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * data holds w*h ARGB pixels row by row, as Bitmap.createBitmap expects; for example, a 16x16
     * icon needs 256 ints.
     */
    public void SetIcon(final int w, final int h, final int[] data){
        CFxDocumentActivity d = CFxApplication.GetApplication().GetActiveDocument();

        d.runOnUiThread(new Runnable() {
            public void run() {
                // SetText clears the flag again. Once true, GetCalculatedWidth and onMeasure
                // ignore the text.
                m_bHasIcon = true;
                Bitmap b = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
                m_Icon.setVisibility(VISIBLE);
                m_Icon.invalidate();
                m_Icon.setImageBitmap(b);
                m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                m_Text.setVisibility(GONE);
            }
        });
    }

    /**
     * Shows the text and hides the icon. The width is set after setText runs and m_bHasIcon is
     * cleared, so GetCalculatedWidth measures the new string; an empty string falls back to the
     * preferable width.
     */
    void SetText(final String text) {
        CFxDocumentActivity d = CFxApplication.GetApplication().GetActiveDocument();

        d.runOnUiThread(new Runnable() {
            public void run() {
                m_Text.setText(text);
                m_bHasIcon = false;
                m_Text.setVisibility(VISIBLE);
                m_Text.setWidth( GetCalculatedWidth() );
                m_Icon.setVisibility(GONE);
            }
        });

    }

    /**
     * Only multi-line text changes the height. The height becomes lines times line height plus a
     * third of a line height above and below; for example, 3 lines at 20 px give 60 + 6 + 6 = 72
     * px. Single-line text leaves m_Height alone.
     */
    private void InvalidateHeight()
    {
        if( null == m_Text )
            return;
        int LineCnt = m_Text.getLineCount();
        if( LineCnt > 1 )
        {
            int LineHail = m_Text.getLineHeight();
            //increase by add extra space above and below the text
            int extra = ( LineHail > 0 ) ? ( LineHail / 3 ) : 0;
            int height = LineCnt * LineHail + extra + extra;
            if( height != m_Height && !m_PreferrableSize.IsHeightSet() )
            {
                m_Height = height;
                // Writing the new height into the layout params requests another layout pass. The
                // inequality check above stops a repeat when the height is unchanged.
                LayoutParams lp = (LayoutParams) getLayoutParams();
                lp.height = m_Height;
                setLayoutParams(lp);
            }
        }
    }

    public void SetTextAlignment(int alignType){
        final int typeGravity = alignType;
        CFxDocumentActivity d = CFxApplication.GetApplication().GetActiveDocument();
        d.runOnUiThread(new Runnable() {
            public void run() {
                // 0 is left, 1 is right and 2 is centered; any other value keeps the current
                // gravity. Each case replaces the whole gravity, so the CENTER_VERTICAL set in
                // init is dropped.
                switch (typeGravity){
                    case 0:
                        m_Text.setGravity(Gravity.LEFT);
                        break;
                    case 1:
                        m_Text.setGravity(Gravity.RIGHT);
                        break;
                    case 2:
                        m_Text.setGravity(Gravity.CENTER);
                        break;
                    default:
                        break;
                }
            }
        });
    }

//    ************************** CFXLayoutItem Interface Impl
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

    /**
     * When text is shown, returns the text's width as drawn with the text view's paint, truncated
     * to int. With an icon, empty text, or before the views exist, it returns the preferable
     * width.
     */
    public int GetCalculatedWidth()
    {
        int nRes = m_PreferrableSize.GetPixelWidth();
        if( null != m_Text && m_Text.getText().length() > 0 && !m_bHasIcon )
        {
            nRes = (int)m_Text.getPaint().measureText( m_Text.getText().toString() );
        }
        return  nRes;
    }

    public int GetCalculatedHeight()
    {
        int nRes = m_PreferrableSize.IsHeightSet() ? m_PreferrableSize.GetPixelHeight() : m_Height;
        return  nRes;
    }

    public void Validate()
    {
        // Copies the requested visibility onto the view; SetVisible alone changes nothing on
        // screen.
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

    /**
     * A label has no child items, and callers get null, not an empty vector.
     */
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
