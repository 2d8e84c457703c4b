/*
 * A dropdown selector with an optional editable text field and icon: calls from other threads fill
 * and change it, and its user events go to native code. Most mutators wrap their work in
 * runOnUiThread of the active document activity. User events (list clicks, typed text, the editor
 * Done or Search action, focus changes, draws) are posted to the application message queue, where
 * a native method is called with the handle from SetThis. Items live in an ArrayAdapter of text
 * and bitmap pairs, shown by a ListView inside a PopupWindow that drops down under the box. The
 * class also acts as a layout item, reporting fixed or preferred sizes and using the Validate and
 * Invalidate calls to defer focus requests.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Clicks on rows of the popup list and focus changes of the line edit come back through the
 * listener methods this class implements.
 */
public class CFxComboBox extends LinearLayout implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, CFxLayoutItem {

    ImageView m_Icon;
    ImageButton m_ExpandButton;
    EditText m_LineEdit;
    /**
     * Set when SetFocus runs while the box is invalid. Validate replays the focus request, and
     * Invalidate drops it.
     */
    AtomicBoolean m_postponeSetFocus = new AtomicBoolean(false);

    /**
     * Native handle: 0 means nothing is bound. Each posted runnable reads it again when it runs,
     * so events queued before the handle is cleared are dropped.
     */
    private AtomicLong m_iAddress;
    /**
     * SetFocus only checks bit 0x10. With this start value, 11 & 0x10 is 0, so the soft keyboard
     * stays hidden until SetFocusPolicy sets that bit.
     */
    private int m_iFocusPolicy = 11;
    
    private PopupWindow m_PopupList;
    private ListView m_PopupListView;
    private ArrayAdapter<Pair<String, Bitmap>> m_Adapter;
    
    /**
     * Counter rather than flag: every programmatic setText is bracketed by an increment and a
     * decrement, and afterTextChanged ignores changes while it is nonzero.
     */
    private AtomicInteger m_bBlockSignals = new AtomicInteger(0);
    
    /**
     * -1 means no selection. InsertItem and RemoveItem shift it so it keeps pointing at the same
     * item where they can.
     */
    private int m_iCurrentIndex = -1;

    /**
     * Kept by hand, not read from the popup, so the expand and line-edit click handlers can treat
     * a second tap as a close.
     */
    boolean m_PopUpVisible;
    /**
     * Set by the touch interceptor when an outside touch lands on this box, and read and reset in
     * onDismiss.
     */
    boolean m_bAnchorTouched;
    boolean m_bEditable;
    /**
     * These two flags apply to every row: getView shows or hides the text and icon of all rows
     * from their current values.
     */
    boolean m_bHasIcons;
    boolean m_bHasTexts;
    
    /**
     * Icon size in pixels, -1 until SetIconSize runs. Once it is set, new item bitmaps are scaled
     * to it and GetCalculatedHeight returns the icon height.
     */
    int mIconWidth = -1, mIconHeight = -1;
    
    private CFxPreferableSizeHandler m_PreferableSize;
    float m_Weight = 0;
    CFxLayoutItem m_Parent = null;
    /**
     * Pixel sizes shared by all instances. The no-argument constructor computes them once, using 0
     * as not yet computed.
     */
    static int s_Height;
    static int s_WidthM;
    static int s_ItemHeight;
    /**
     * Stored only for the layout interface: SetVisible does not change the view's own visibility.
     */
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    /**
     * Uses the application as context. When the constructor is called off the UI thread, Init runs
     * later, so the child views may not exist yet when it returns.
     */
    public CFxComboBox() {
        super(CFxApplication.GetApplication());

        if (s_WidthM == 0) {
            // Density conversion, for example 158 dip at density 2.0 gives 316 px, and 36 dip
            // gives 72 px.
            s_WidthM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        if (s_ItemHeight == 0) {
            s_ItemHeight =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        if (s_Height == 0) {
            s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }

        // Created before Init is posted because the listeners Init installs read this handle.
        m_iAddress = new AtomicLong();
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Init(CFxApplication.GetApplication().GetActiveDocument());
                    }
                }
        );
        m_PreferableSize = new CFxPreferableSizeHandler();
    }

    
    /**
     * Constructor used when the view is inflated from XML. Init runs at once on the calling
     * thread.
     */
    public CFxComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_iAddress = new AtomicLong();
        Init(context);
        m_PreferableSize = new CFxPreferableSizeHandler();
    }
    
    /**
     * Binds the native object that receives events. Passing 0 makes every later queued callback
     * return without calling native code.
     */
    public void SetThis(long iAddress) {
        m_iAddress.set(iAddress);
    }

    public long GetThis() {
        return m_iAddress.get();
    }

    public native void OnPaintEvent(long iAddress, int width, int height);

    /**
     * Inflates the combobox layout into this view. In a layout editor it returns right after
     * inflating, so the other fields stay unset there.
     */
    void Init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                      (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.combobox, this);
        if(isInEditMode())
            return;
        m_bBlockSignals.set(0);
        m_PopUpVisible = false;

        m_Icon = (ImageView) findViewById(R.id.cb_icon);
        m_LineEdit = (EditText) findViewById(R.id.cb_lineedit);
        m_ExpandButton = (ImageButton) findViewById(R.id.cb_expand);
        setFocusable(true);
        m_LineEdit.setOnFocusChangeListener(this);

        // The popup height covers at most 10 rows, each counted as s_ItemHeight plus 1 for the
        // one-pixel divider. For example, 4 items at 72 px give 292 px, and 25 items give 10 × 73
        // = 730 px.
        m_ExpandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int iItems = m_Adapter.getCount();
                if (iItems > 10) {
                    iItems = 10;
                }
                int iSize = (s_ItemHeight + 1) * iItems;
                m_PopupList.setHeight(iSize);
                m_PopupList.setWidth(getWidth());
                 // m_PopUpVisible is tracked here, not read back from the popup. onDismiss clears
                 // it unless the dismissing tap was on this box; the else branch then clears it.
                 if (m_PopUpVisible == false) {
                     m_PopupList.showAsDropDown(CFxComboBox.this);
                     m_PopUpVisible = true;
                 } else {
                    m_PopUpVisible = false;
                 }
            }
        });
        
        // When editable, a tap only focuses the field for typing. Otherwise it opens or closes the
        // list like the expand button, but without the divider allowance: 3 items at 72 px give
        // 216 px.
        m_LineEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_bEditable) {
                    m_LineEdit.setFocusable(true);
                    m_LineEdit.requestFocus();
                } else {
                    int iHeight = s_ItemHeight*10;
                    if (m_Adapter.getCount() <10) {
                        iHeight = m_Adapter.getCount() * s_ItemHeight;
                    }
                    m_PopupList.setHeight(iHeight);
                    m_PopupList.setWidth(getWidth());
                    if (m_PopUpVisible == false) {
                        m_PopupList.showAsDropDown(CFxComboBox.this);
                        m_PopUpVisible = true;
                    } else {
                        m_PopUpVisible = false;
                    }
                }
            }
        });


        m_bHasTexts = false;
        m_bHasIcons = false;
        // A new row view is inflated on every call instead of reusing convertView, so every row
        // reflects the flags at bind time.
        m_Adapter = new ArrayAdapter<Pair<String, Bitmap>>(context, R.layout.cb_list, R.id.cb_list_name) {
             @Override
             public View getView(int position, View convertView, ViewGroup parent) {
                                 // Get the data item for this position
             Pair<String, Bitmap> item = getItem(position);
             
                  LayoutInflater inflater = (LayoutInflater) parent.getContext()
                              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
                  convertView = inflater.inflate(R.layout.cb_list, parent, false);

             TextView tvName = (TextView) convertView.findViewById(R.id.cb_list_name);
             ImageView im = (ImageView) convertView.findViewById(R.id.cb_list_icon);

             // Populate the data into the template view using the data object
             tvName.setText(item.first);
             // Rows use a fixed 13 sp size on a single line, whatever the box's own text style is.
             tvName.setTextSize(13);
             tvName.setLines(1);
             tvName.setSingleLine(true);
             im.setImageBitmap(item.second);
             if (m_bHasTexts) {
                 tvName.setVisibility(View.VISIBLE);
             } else {
                 tvName.setVisibility(View.GONE);
             }
             if (m_bHasIcons) {
                 im.setVisibility(View.VISIBLE);
             } else {
                 im.setVisibility(View.GONE);
             }
             // Return the completed view to render on screen
             return convertView;
        }
        
         // The dropdown path uses the same row layout, so both list uses render alike.
         @Override
              public View getDropDownView(int position, View convertView,
                                 ViewGroup parent) {
                    return getView(position, convertView, parent);
              }
        };

        // Background and divider share one color. The divider height of 1 matches the +1 per row
        // in the expand button's height.
        m_PopupListView = new ListView(context);
        m_PopupListView.setAdapter(m_Adapter);
        m_PopupListView.setDivider(new ColorDrawable(getResources().getColor(R.color.vader)));
        m_PopupListView.setBackgroundColor(getResources().getColor(R.color.vader));
        m_PopupListView.setDividerHeight(1);
        m_PopupListView.setOnItemClickListener(this);

        m_PopupList = new PopupWindow(m_PopupListView);
        // Lets touches outside the popup reach the interceptor as ACTION_OUTSIDE and dismiss the
        // list.
        m_PopupList.setOutsideTouchable(true);
        m_PopupList.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vader)));
        m_PopupList.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch on this box dismisses the list before the box's click, which
                // then only clears m_PopUpVisible, so that tap closes the list.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // Event coordinates are relative to the popup content, so the list's screen
                    // position is added before testing against the box's screen rectangle. For
                    // example, a list at (100, 400) and an event at (20, -30) give (120, 370),
                    // which falls inside a 300×72 box at (100, 330).
                    int[] box_xy = new int[2];
                    int[] pop_xy = new int[2];
                    getLocationOnScreen(box_xy);
                    m_PopupListView.getLocationOnScreen(pop_xy);
                    Rect boxRect = new Rect(box_xy[0], box_xy[1], box_xy[0] + getWidth(), box_xy[1] + getHeight());
                    m_bAnchorTouched = boxRect.contains((int) event.getX() + pop_xy[0], (int) event.getY() + pop_xy[1]);
                }
                // Returns false so the popup still handles the touch and dismisses itself.
                return false;
            }
        });
        m_PopupList.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // When the dismissing tap hit this box, the flag stays set so the box's click
                // handler that follows clears it instead of reopening the list.
                if (!m_bAnchorTouched)
                    m_PopUpVisible = false;
                m_bAnchorTouched = false;
            }
        });
        TextWatcher textWatcher=new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(final Editable s) {
                // Skips text set by SetCurrentIndex, SetEditText or ItemSelected, so only user
                // typing reaches native code.
                if (m_bBlockSignals.get() != 0) {
                    return;
                }
                
                // Copies the Editable into an immutable String, because the runnable runs later
                // and the Editable may have changed by then.
                final String str=new StringBuilder(s.length()).append(s).toString();
                CharSequence originalSequence =m_LineEdit.getText();
                final String notTransformed=new StringBuilder(originalSequence.length())
                        .append(originalSequence).toString();
                CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue();
                // Native code runs on the message queue's thread, and the handle is checked there
                // rather than here.
                msgQueue.PostMessage(msgQueue.new CFxWorkingThreadUIAction(new Runnable() {
                    @Override
                    public void run() {
                        if (m_iAddress.get() == 0) {
                            return;
                        }
                        editTextChanged(m_iAddress.get(), str);
                    }
                }));
            }
        };
        m_LineEdit.addTextChangedListener(textWatcher);
        // Shows a Done key. Together with the single-line settings, this makes Enter end editing
        // instead of adding a line.
        m_LineEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_LineEdit.setMaxLines(1);
        m_LineEdit.setSingleLine(true);
        m_LineEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, KeyEvent event) {
                // Search and Done both hide the keyboard and send editingFinished, but only Done
                // also closes the list. Returning true consumes the action.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || 
                    (actionId == EditorInfo.IME_ACTION_DONE)) 
                {
                   if (actionId == EditorInfo.IME_ACTION_DONE) { 
                        m_PopupList.dismiss();
                        m_PopUpVisible = false;
                   }    
                   InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                   imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                   CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue();
                   msgQueue.PostMessage(msgQueue.new CFxWorkingThreadUIAction(new Runnable() {
                       @Override
                       public void run() {
                           if (m_iAddress.get() == 0) {
                               return;
                           }
                           editingFinished(m_iAddress.get());
                       }
                   }));
                   return true;
                }
                return false;
            }
        });
        // A LinearLayout skips onDraw by default, and onDraw is what sends paint events to native
        // code.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

     /**
      * The flags are reset at once on the calling thread, while the adapter is cleared later on
      * the UI thread. With no active document, the items are not cleared at all. m_iCurrentIndex
      * is reset to -1 together with the adapter.
      */
     void Clear() {
        m_bHasIcons = false;
        m_bHasTexts = false;
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(
                new Runnable() {
                   @Override
                   public void run() {
                   m_Adapter.clear();          
                   m_iCurrentIndex = -1;
                   }
               }
       );
    }
     
    /**
     * Appends a text-only item without touching the current index. The line edit is made visible
     * because text is now present.
     */
    void AddItem(final String text) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Pair<String, Bitmap> item = new Pair<String, Bitmap>(text, null);
                        m_Adapter.add(item);
                        m_bHasTexts = true;
                        m_LineEdit.setVisibility(View.VISIBLE);
                    }
                }
        );
    }
    
    /**
     * Keeps the selection on the same item: with the current index at 2, an insert at 1 moves it
     * to 3, and an insert at 3 leaves it at 2. The ArrayAdapter throws IndexOutOfBoundsException
     * for a position outside 0..count.
     */
    void InsertItem(final String text, final int position) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Pair<String, Bitmap> item = new Pair<String, Bitmap>(text, null);
                        m_Adapter.insert(item, position);
                        if (position <= m_iCurrentIndex)
                            m_iCurrentIndex++;
                        m_bHasTexts = true;
                        m_LineEdit.setVisibility(View.VISIBLE);
                    }
                }
        );
    }
    
    /**
     * data holds ARGB pixels row by row and must have at least width × height entries. The text
     * must be non-null because isEmpty is called on it. Unlike the text overload, this one leaves
     * the line edit's visibility unchanged.
     */
    void InsertItem(final int width, final int height, final int[] data, final String text, final int position) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!text.isEmpty()) {
                            m_bHasTexts = true;
                        }
                        if (width > 0 && height > 0) {
                            m_bHasIcons = true;
                            m_Icon.setVisibility(View.VISIBLE);
                        }
                        Bitmap bmp = null;
                        if (width > 0 && height > 0) {
                            bmp = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
                        }
                        // Scales only after SetIconSize has run. Sizes are truncated: 48 px with a
                        // scale factor of 0.75 gives 36 px.
                        if (bmp != null && mIconWidth >=0 && mIconHeight>=0) {
                            TypedValue outValue = new TypedValue();
							CFxApplication.GetApplication().getResources().getValue(R.dimen.propertypanel_icon_scale_factor, outValue, true);
                            float fScale = outValue.getFloat();
                            bmp=Bitmap.createScaledBitmap(bmp, (int)(mIconWidth*fScale), (int)(mIconHeight*fScale), false);
        				}
                        Pair<String, Bitmap> item = new Pair<String, Bitmap>(text, bmp);
                        m_Adapter.insert(item, position);
                        if (position <= m_iCurrentIndex)
                            m_iCurrentIndex++;
                    }
                }
        );
    }
    
    /**
     * getPosition and remove both act on the first item equal to the one at index, since Pair
     * compares contents. The current index drops by one only for removals before it: with current
     * 2, removing 0 gives 1, while removing 2 keeps 2, which now points at the former item 3.
     */
    void RemoveItem(final int index) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Pair<String, Bitmap> item = m_Adapter.getItem(index);
                        int iRemoved = m_Adapter.getPosition(item);
                        m_Adapter.remove(item);
                        if (iRemoved < m_iCurrentIndex) {
                            m_iCurrentIndex--;
                        }
                        m_bHasTexts = true;                        
                    }
                }
        );
    }
    
    void AddItem(final int width, final int height, final int[] data, final String text) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!text.isEmpty()) {
                            m_bHasTexts = true;
                            m_LineEdit.setVisibility(View.VISIBLE);
                        }
                        if (width > 0 && height > 0) {
                            m_bHasIcons = true;
                            m_Icon.setVisibility(View.VISIBLE);
                        }
                        Bitmap bmp = null;
                        if (width > 0 && height > 0) {
                            bmp = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
                        }
                        if (bmp != null && mIconWidth >=0 && mIconHeight>=0) {
                            TypedValue outValue = new TypedValue();
							CFxApplication.GetApplication().getResources().getValue(R.dimen.propertypanel_icon_scale_factor, outValue, true);
                            float fScale = outValue.getFloat();
                            bmp=Bitmap.createScaledBitmap(bmp, (int)(mIconWidth*fScale), (int)(mIconHeight*fScale), false);
        				}
                        Pair<String, Bitmap> item = new Pair<String, Bitmap>(text, bmp);
                        m_Adapter.add(item);
                    }
                }
        );
    }

    /**
     * Out-of-range indexes are ignored. The icon changes only if the item has a bitmap, and the
     * text is set with signals blocked. No onCurrentIndexChanged is sent, unlike ItemSelected.
     */
    public void SetCurrentIndex(final int index) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (index < 0 || index >= m_Adapter.getCount()) {
                            return;
                        }
                        m_iCurrentIndex = index;
                        Pair<String, Bitmap> item = m_Adapter.getItem(m_iCurrentIndex);
                        String sItemText = item.first;
                        Bitmap bitmap = item.second;
                        if (bitmap != null) {
                            m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            m_Icon.setImageBitmap(bitmap);
                            m_Icon.setVisibility(View.VISIBLE);
                        }
                        
                        CharSequence sequence = m_LineEdit.getText();
                        String str=new StringBuilder(sequence.length()).append(sequence).toString();
                        if (str.compareTo(sItemText) != 0) {
                            m_bBlockSignals.incrementAndGet();
                            m_LineEdit.setText(sItemText);
                            m_bBlockSignals.decrementAndGet();
                        } 
                    }
                }
        );
    }
    
    /**
     * Replaces the text without sending editTextChanged to native code.
     */
    public void SetEditText(final String str) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        m_bBlockSignals.incrementAndGet();
                        m_LineEdit.setText(str);
                        m_bBlockSignals.decrementAndGet();
                    }
                }
        );
    }
    
    /**
     * Also changes how a tap on the line edit behaves and where GetText reads from.
     */
    public void SetEditable(final boolean value) {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        m_bEditable = value;
                        m_LineEdit.setFocusableInTouchMode(value);
                        m_LineEdit.setFocusable(value);
                    }
                }
        );
    }
    
    /**
     * While the box is invalid, the request is only remembered, and Validate repeats it later.
     */
    public void SetFocus() {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(!IsValid()){
                            m_postponeSetFocus.set(true);
                            return;
                        }
                        m_LineEdit.requestFocus();
                        // the soft keyboard is only shown when this focus policy bit is set
                        if ((m_iFocusPolicy & 0x10) != 0) {
                            InputMethodManager imm = (InputMethodManager) m_LineEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showSoftInput(m_LineEdit, 0);
                        }
                    }
                }
        );
        
    }

    /**
     * Goes through runOnUiThread like SetFocus, so a SetFocus issued earlier from another thread
     * still sees the old policy.
     */
    public void SetFocusPolicy(final int newFocusPolicy){
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        m_iFocusPolicy = newFocusPolicy;
                    }
                }
        );
    }
    
    /**
     * These are only called from queued runnables, after checking for a nonzero handle.
     */
    private native void editTextChanged(long iAddress, String text);
    private native void editingFinished(long iAddress);
    private native void onCurrentIndexChanged(long iAddress, int m_iCurrentIndex, String sItemText2);
    private native void onFocusChanged(long iAddress, boolean hasFocus);
    
    /**
     * Converts dip to pixels; 24 dip at density 3.0 gives 72 px. The whole box takes the icon
     * height and the icon view takes its width. Bitmaps already in the adapter keep their size.
     */
    void SetIconSize(final int width, final int height){
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mIconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                                getResources().getDisplayMetrics());
                        mIconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                                getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams) getLayoutParams();
                        if(layoutParams!=null){
                            layoutParams.height=mIconHeight;
                            setLayoutParams(layoutParams);
                        }
                        layoutParams=(LinearLayout.LayoutParams) m_Icon.getLayoutParams();
                        if(layoutParams!=null){
                            layoutParams.width=mIconWidth;
                            m_Icon.setLayoutParams(layoutParams);
                        }
                    }
                }
        );
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ItemSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {        
    }
    
    /**
     * Row clicks in the popup list arrive here with the adapter position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemSelected(position);       
    }
    
    /**
     * Runs on the UI thread from a click. Picking the current item again only closes the list and
     * drops focus, with no notification. The visible flag is cleared first so the next tap reopens
     * the list.
     */
    public void ItemSelected(int position) {
        m_PopUpVisible = false;
        if (m_iCurrentIndex == position) {
           m_PopupList.dismiss();
           m_LineEdit.clearFocus();
           return;
        }
        m_iCurrentIndex = position;
        final int iIndex = position;
        final Pair<String, Bitmap> item = m_Adapter.getItem(m_iCurrentIndex);
        final String sItemText = item.first;
        Bitmap bitmap = item.second;
        if(bitmap != null){
            m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            m_Icon.setImageBitmap(bitmap);
        }
        
        CharSequence sequence =m_LineEdit.getText();
        String str=new StringBuilder(sequence.length()).append(sequence).toString();
        if (str.compareTo(sItemText) != 0) {
            m_bBlockSignals.incrementAndGet();
            m_LineEdit.setText(sItemText);
            m_bBlockSignals.decrementAndGet();
        }
        m_PopupList.dismiss();
        CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue();
        msgQueue.PostMessage(msgQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                if (m_iAddress.get() == 0) {
                    return;
                }
                // The index and sItemText are both captured at selection time, so each message
                // carries a matching pair.
                onCurrentIndexChanged(m_iAddress.get(), iIndex, sItemText);
            }
        }));
    }
    
    /**
     * Reads state directly on the calling thread. Editable boxes return the typed text, and others
     * return the current item's text, or an empty string with no valid selection.
     */
    public String GetText() {
        CharSequence sequence = "";
        if (m_bEditable) {
            sequence = m_LineEdit.getText();
        } else {
            if (m_iCurrentIndex >= 0 && m_Adapter.getCount() > m_iCurrentIndex) {
                sequence = m_Adapter.getItem(m_iCurrentIndex).first;
            }
        }
        return new StringBuilder(sequence.length()).append(sequence).toString();
    }

    public int GetCurrentIndex() {
        return m_iCurrentIndex;
    }

    public int GetCount() {
        return m_Adapter.getCount();
    }

    /**
     * Out-of-range indexes return a new placeholder pair with empty text and a null bitmap instead
     * of throwing.
     */
    public Pair<String, Bitmap> GetItem(int index) {
        Pair<String, Bitmap> item = new Pair<String, Bitmap>("", null);
        if (index < 0 || m_Adapter.getCount() <= index) {
            return item;
        }
        return m_Adapter.getItem(index);
    }


    /**
     * Children are enabled and disabled one by one, and the text color switches between the light
     * and clone colors to show the state.
     */
    @Override
    public void setEnabled(boolean aEnabled) {
        m_Icon.setEnabled(aEnabled);
        m_ExpandButton.setEnabled(aEnabled);
        m_ExpandButton.setClickable(aEnabled);
        m_LineEdit.setEnabled(aEnabled);
        m_LineEdit.setClickable(aEnabled);
        m_LineEdit.setTextColor(getResources().getColor(aEnabled?R.color.light:R.color.clone));
        super.setEnabled(aEnabled);
    }


    /**
     * Only the line edit of an editable box reports focus. Losing focus hides the keyboard, and
     * both gains and losses are forwarded.
     */
    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        if (v != m_LineEdit) {
            return;
        }        
        if (!m_bEditable) {
            return;
        }
        if (!hasFocus) {
            InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
         }
        CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue();
        msgQueue.PostMessage(msgQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                if (m_iAddress.get() == 0) {
                    return;
                }
                onFocusChanged(m_iAddress.get(), hasFocus);
            }
        }));
    }
    
    /**
     * Width and height are taken on the UI thread before posting. The handle is checked both here
     * and again when the event runs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (m_iAddress.get() == 0) {
            return;
        }
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue();
        msgQueue.PostMessage(msgQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                if (m_iAddress.get() == 0) {
                    return;
                }
                OnPaintEvent(m_iAddress.get(), w,h);
            }
        }));
    }

    // Layout functions
    @Override
    public void SetPreferableSize(final int width, final int height) {
        // The dip sizes are stored at once on the calling thread, while the minimum sizes are
        // applied later on the UI thread, and only for dimensions that are not -1.
        m_PreferableSize.SetDipWidth(width);
        m_PreferableSize.SetDipHeight(height);
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (m_PreferableSize.GetPixelWidth() != -1) {
                            setMinimumWidth(m_PreferableSize.GetPixelWidth());
                        }
                        if (m_PreferableSize.GetPixelHeight() != -1) {
                            setMinimumHeight(m_PreferableSize.GetPixelHeight());
                        }
                    }
                }
        );
    }

    @Override
    public int GetPreferableWidth() {
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    /**
     * Falls back to the shared default width, 158 dip in pixels.
     */
    @Override
    public int GetCalculatedWidth() {
        if (m_PreferableSize.IsWidthSet()) {
            return m_PreferableSize.GetPixelWidth();
        }
        return s_WidthM;
    }

    /**
     * An icon size set through SetIconSize wins over a preferred height, matching the box height
     * that SetIconSize applies.
     */
    @Override
    public int GetCalculatedHeight() {
        if (mIconHeight != -1) {
            return mIconHeight;
        }
        if (m_PreferableSize.IsHeightSet()) {
            return m_PreferableSize.GetPixelHeight();
        }
        return s_Height;
    }

    /**
     * Never asks for extra space in either direction, so parents use the calculated sizes as they
     * are.
     */
    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    /**
     * A deferred focus request is replayed once: SetFocus runs again and now passes the IsValid
     * check, unless Invalidate runs in between.
     */
    @Override
    public void Validate() {
        m_Valid.set(true);
        if(m_postponeSetFocus.get()){
            m_postponeSetFocus.set(false);
            SetFocus();
        }
    }

    @Override
    public void Invalidate() {
        // Also drops any pending focus request, so a later Validate does not replay it.
        m_Valid.set(false);
        m_postponeSetFocus.set(false);
    }

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void SetWeight(float aWeight) {
        m_Weight = aWeight;        
    }

    @Override
    public float GetWeight() {
        return m_Weight;
    }

    @Override
    public void SetVisible(boolean aValue) {
        m_bVisibility.set(aValue); 
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get(); 
    }

    @Override
    public void SetParent(CFxLayoutItem aParent) {
        m_Parent = aParent;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    /**
     * A leaf in the layout tree: it returns null rather than an empty vector, so callers must
     * check for null.
     */
    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
    }
}
