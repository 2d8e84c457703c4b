/*
 * Runs a command bar that shows a prompt and a command name, and takes typed input either in one
 * free-text field or in coordinate fields (X/Y/Z, or length/angle). It also places a floating
 * button near the pointer that switches to keyboard entry. Init wires every view and listener
 * once, and callers then steer the bar through SetInputMode, SetPrompt,
 * UpdateAbsolute/UpdateRelative and Start/Stop. The listeners, the input filters and SwitchControl
 * share m_iState, m_InputMode, m_iPolar, m_iRelative and m_bAccurateInput, and SwitchControl
 * rebuilds field visibility from m_iState on the UI thread. OK and Cancel pass a result code and
 * the typed text to the user I/O object, then exit the message loop.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CFxCommandBar
{
    private CFxDocumentActivity m_Context;  
    private LinearLayout m_Layout;
    private LinearLayout m_InputControlsHolder; 
    private LinearLayout m_EnterCoordButtonHolder;
    private ImageButton  m_EnterCoordButton;
   

    private TextView m_Prompt;
    private TextView m_CommandName;
    
    private EditText m_TextInput;

    private ToggleButton m_SwitchCoordsType;


    /**
     * Which set of controls is shown: eNone shows the X/Y/Z fields, ePoint shows the length/angle
     * fields, and eRawInput shows the single text field. SwitchControl reads it, the comma/angle
     * filters change it, and the OK handler uses it to decide how to join the fields.
     */
    private int m_iState;
    /**
     * The kind of input requested by SetInputMode, such as ePoint or eString. Unlike m_iState it
     * is not changed by typing, and the filters check it to decide whether comma and '<' are
     * special.
     */
    private int m_InputMode;
    static public final int eNone         = 0;
    static public final int ePoint        = 1;
    static public final int eRawInput     = 2;
    static public final int eAngle        = 2;
    static public final int eDistance     = 3;
    static public final int eOrient       = 4;
    static public final int eCorner       = 5;
    static public final int eScale        = 6;
    static public final int eKeyword      = 7;
    static public final int eColor        = 8;
    static public final int eInt          = 9;
    static public final int eDouble       = 10;
    static public final int eString       = 11;
    static public final int eSelection    = 12;
    
    // coords mode
    static public final int eDescartes    = 0;
    static public final int ePolar        = 1;

        
    /**
     * True while the user is typing values into the bar rather than picking by touch. It is set by
     * the floating button and by touches on the fields, and cleared by SetInputMode, HideKeyboard
     * and LeaveAccurateInput.
     */
    private boolean m_bAccurateInput;

    
    private EditText m_EditX;
    private EditText m_EditY;
    private EditText m_EditZ;

    private TextView m_LabelX;
    private TextView m_LabelY;
    private TextView m_LabelZ;

    private LinearLayout m_SwitchCoordsHolder;
    private ToggleButton m_Relative;

    private ImageButton m_Ok;
    private ImageButton m_Cancel;
    private ImageButton m_Help;

    private int m_iPolar;
    /**
     * Either 0 or 1. The relative toggle flips it with 1 - m_iRelative, and when it is 1 the OK
     * handler prefixes the result with "@".
     */
    private int m_iRelative;
    private boolean m_bBasePoint;
   
    // offsets of the coordinate entry button from the pointer
    private int m_iOffsetX;
    private int m_iOffsetY;

    
    
    public static native boolean IsNewUserInputEnabled();
    
         
    private native void    SetCoords  (int i);
    
    public void RefreshCoords(String str, int i, double d1[], double d2[]) 
    { 

    }
    
    public void SetGetPointMode()
    {

    }
    
    private native void    SetRelative(int i);
    
    /**
     * Must run once before any other method, since every view field is looked up here. The
     * floating coordinate button is inflated and added to main_layout with zero margins and starts
     * hidden; UpdatePosition later moves it by changing those margins.
     */
    public void Init ( CFxDocumentActivity _Context )
    {
        m_Context = _Context;    
            
        m_iOffsetX = -(int) CFxApplication.GetApplication().getResources().getDimension(R.dimen.plus_offset_x);
        m_iOffsetY =  (int) CFxApplication.GetApplication().getResources().getDimension(R.dimen.plus_offset_y);
    
        m_bAccurateInput = false;        
        m_EnterCoordButtonHolder = (LinearLayout) LayoutInflater.from(m_Context).inflate(R.layout.dynamicinput, null);        
        m_EnterCoordButton = (ImageButton) m_EnterCoordButtonHolder.findViewById(R.id.dynamic_enter_coords);
        // Switches from pointer picking to keyboard entry: it focuses the field that matches the
        // current state, opens the soft keyboard, hides the button itself, then queues a loupe
        // switch-off and a regen on the app message queue.
        m_EnterCoordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { 
                
                m_bAccurateInput = true;                
                // skip pending gesture events before switching to accurate input
                CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().SkipEvents();
                
                // In raw-input state the single text field gets the keyboard; in any coordinate
                // state the first field, m_EditX, does.
                EditText txtPoint = m_iState == eRawInput ? m_TextInput : m_EditX;
                
                txtPoint.requestFocus();
                InputMethodManager inputmethodmanager =(InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);                
                inputmethodmanager.showSoftInput(txtPoint, 0);
                m_EnterCoordButtonHolder.setVisibility(View.GONE);
                
                CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
                MessageQueue.PostMessage (MessageQueue.new CFxRunnableEvent(new Runnable() {
                    public void run() {
                        CFxJNIEntryPoint.SwitchScreenLoupe(false);   // disable loupe
                    }
                }));
                
                MessageQueue.AddMessage(MessageQueue.new CFxRegenEvent());
            }
        });
		
        final RelativeLayout mainLayout = (RelativeLayout) m_Context.findViewById(R.id.main_layout);
        final RelativeLayout.LayoutParams ep_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ep_params.leftMargin  = 0;
        ep_params.topMargin   = 0;
        mainLayout.addView(m_EnterCoordButtonHolder,ep_params);
        m_EnterCoordButtonHolder.setVisibility(View.GONE);
         
        m_Layout          = (LinearLayout) _Context.findViewById(R.id.top_bar);
        
        // Returning true consumes every touch that lands on the bar's own background, so it is not
        // passed on to views behind the bar.
        m_Layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        m_InputControlsHolder = (LinearLayout) m_Layout.findViewById(R.id.command_bar_input);
        m_Prompt          = (TextView) m_Layout.findViewById(R.id.command_bar_prompt);
        m_CommandName     = (TextView) m_Layout.findViewById(R.id.command_bar_cmdname);
        
        
        // Text Raw Input
        m_TextInput       = (EditText) m_Layout.findViewById(R.id.command_bar_text);
        // This listener uses a separate CFxFocusListener instance from the coordinate fields, but
        // both behave the same because onTouch checks the view itself.
        m_TextInput.setOnTouchListener(new CFxFocusListener());
              
        
        m_Ok             = (ImageButton) m_Layout.findViewById(R.id.command_bar_ok);
        m_Cancel         = (ImageButton) m_Layout.findViewById(R.id.command_bar_cancel);   
        m_Help           = (ImageButton) m_Layout.findViewById(R.id.command_bar_help);
       
        
        
        CFxFocusListener mFocusListener = new CFxFocusListener();
        
        m_LabelX          = (TextView)   m_Layout.findViewById(R.id.command_bar_X);
        m_EditX          = (EditText) m_Layout.findViewById(R.id.command_bar_edit_X);
        m_EditX.setOnTouchListener(mFocusListener);

        m_LabelY          = (TextView)   m_Layout.findViewById(R.id.command_bar_Y);
        m_EditY          = (EditText) m_Layout.findViewById(R.id.command_bar_edit_Y);
        m_EditY.setOnTouchListener(mFocusListener);

        m_LabelZ          = (TextView)   m_Layout.findViewById(R.id.command_bar_Z);
        m_EditZ          = (EditText) m_Layout.findViewById(R.id.command_bar_edit_Z);        
        m_EditZ.setOnTouchListener(mFocusListener);

        m_Relative      = (ToggleButton) m_Layout.findViewById(R.id.command_bar_relative);
        // The toggle change is not applied directly: a runnable on the message queue flips
        // m_iRelative, tells the native side, and re-runs SetInputMode.
        m_Relative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // SetInputMode calls m_Relative.setChecked, which fires this listener again. This
                // guard stops the loop once the checked state already matches m_iRelative.
                if ((isChecked ? 1 : 0) == m_iRelative)
                    return;
                CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
                MessageQueue.PostMessage (MessageQueue.new CFxRunnableEvent(new Runnable() {
                    public void run() {
                        m_iRelative = 1 - m_iRelative;         
                        SetRelative(m_iRelative);
                        SetInputMode(m_InputMode, m_bBasePoint, m_iPolar, m_iRelative);
                    }
                }));
                
                
            }
        });
    
        m_SwitchCoordsType = (ToggleButton) m_Layout.findViewById(R.id.command_bar_switch_coords); 
        // This uses a click listener, not a checked-change listener, so the setChecked call in
        // SetInputMode does not re-trigger it. Each click flips polar/cartesian once through the
        // message queue.
        m_SwitchCoordsType.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {               
                CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
                MessageQueue.PostMessage (MessageQueue.new CFxRunnableEvent(new Runnable() {
                    public void run() {
                        m_iPolar = 1 - m_iPolar;         
                        SetCoords(m_iPolar);
                        SetInputMode(m_InputMode, m_bBasePoint, m_iPolar, m_iRelative);
                    }
                }));
            }
        });

        m_SwitchCoordsHolder = (LinearLayout) m_Context.findViewById(R.id.command_bar_switch_coords_holder);

        
        m_TextInput.setVisibility(View.GONE);
        // The filters form a chain: text -> X, X -> Y, Y -> Z. When a comma or '<' is typed in one
        // field, focus moves to the next field in the chain. m_EditZ has no filter, so it is the
        // end of the chain.
        m_TextInput.setFilters(new InputFilter[] {new CFxTextListener(m_EditX)});
        m_EditX.setFilters(new InputFilter[] {new CFxTextListener(m_EditY)});
        m_EditY.setFilters(new InputFilter[] {new CFxTextListener(m_EditZ)});
        
        
        // Builds the typed answer only in accurate or raw-input mode; otherwise it sends an empty
        // string. Example: relative on, state ePoint, X "10", Y "45" gives "@10<45"; state eNone
        // with X "3" and Y "4" gives "3,4". The Z field is not included in either case.
        m_Ok.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The result code is set before the text and before the loop exits, so whatever
                // reads the result after Exit sees both values.
                CFxApplication.GetApplication().GetUserIO().SetResult(5005);   
                String result = "";
                if (m_bAccurateInput || m_iState == eRawInput)
                {             
                    switch (m_iState)
                    {
                    case eNone:
                        result = (m_iRelative == 1 ? "@" : "") + m_EditX.getText().toString()  + "," + m_EditY.getText().toString();
                        break;
                    case ePoint:
                        result = (m_iRelative == 1 ? "@" : "") + m_EditX.getText().toString()   + "<" + m_EditY.getText().toString();
                        break;
                    case eRawInput:
                        result = m_TextInput.getText().toString();
                        break;
                    default:
                        break;
                    }
                }                    
                    
                // Every field is cleared so the next prompt starts empty. The text was already
                // copied into result above.
                m_TextInput.setText("");
                m_EditX.setText("");
                m_EditY.setText("");
                m_EditZ.setText("");
               
                CFxApplication.GetApplication().GetUserIO().SetRawUserInput(result);            
                CFxApplication.GetApplication().GetMessageLoop().Exit();
            }
        });
        
        // Clears the same fields as OK but sets result -5002 and sends no raw input before it
        // exits the message loop. EmitCancel reuses this handler through performClick.
        m_Cancel.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                m_TextInput.setText("");

                m_EditX.setText("");
                m_EditY.setText("");
                m_EditZ.setText("");
                
                CFxApplication.GetApplication().GetUserIO().SetResult(-5002);                
                CFxApplication.GetApplication().GetMessageLoop().Exit();
            }
        }); 
        
        m_Help.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The leading apostrophe and trailing newline are part of the command string
                // passed to ExecuteCommand.
                CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand("'_HELP\n");    
            }
        });
    }

    // *****************************************************************************************

    public void SaveState(Bundle _State)
    {
        // Saves only plain state values, not field contents. RestoreState reads back the same
        // keys.
        _State.putInt("state", m_iState);
        _State.putInt("inputMode", m_InputMode);
        _State.putBoolean("bAccurateInput", m_bAccurateInput);
        _State.putInt("polar", m_iPolar);
        _State.putInt("relative", m_iRelative);
        _State.putBoolean("basepoint", m_bBasePoint);
        _State.putString("command_name", (String) m_CommandName.getText());
        _State.putBoolean("command_name_shown", m_CommandName.getVisibility() == View.VISIBLE ? true : false);       
    }

    public void RestoreState(Bundle _State)
    {
        m_iState           = _State.getInt("state");
        m_InputMode        = _State.getInt("inputMode");
        m_bAccurateInput   = _State.getBoolean("bAccurateInput");
        m_iPolar           = _State.getInt("polar");
        m_iRelative        = _State.getInt("relative");
        m_bBasePoint       = _State.getBoolean("basepoint");
        // The saved name is applied only if it was visible when saved; otherwise the command name
        // view keeps its current text and visibility.
        boolean isShown    = _State.getBoolean("command_name_shown");
        String name        = _State.getString("command_name");
        
        if (isShown) {
            m_CommandName.setVisibility(View.VISIBLE);
            m_CommandName.setText(name);
        }
        
        // SetInputMode clears m_bAccurateInput, so when accurate input was on at save time, the
        // bar goes straight to string mode with focus and keyboard instead.
        if (!m_bAccurateInput) {
            SetInputMode (m_InputMode, m_bBasePoint, m_iPolar, m_iRelative);  
        }
        else {
            EnterStringMode(true);
        }
    }

    public void SetPrompt(String str)
    {
        m_Prompt.setText(str);
    }



    public void EmitCancel()
    {
        m_Cancel.performClick();
    }

    /**
     * Forces the single text field to show whatever m_InputMode is. When bSetFocus is true it also
     * focuses the field, puts the cursor at the end and shows the keyboard.
     */
    public void EnterStringMode(boolean bSetFocus)
    {
        m_iState = eRawInput;
        SwitchControl();
        if ( bSetFocus ) 
        {
            m_TextInput.requestFocus();
            m_TextInput.setSelection(m_TextInput.getText().length());
            InputMethodManager inputmethodmanager =(InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);                
            inputmethodmanager.showSoftInput(m_TextInput, 0);
        }
    }
    
    /**
     * Rebuilds visibility from m_iState and posts the work to the UI thread, because callers
     * include message-queue runnables and input filters. Any other state value leaves the views as
     * they are.
     */
    private void SwitchControl()
    {
        m_Context.runOnUiThread(new Runnable() {
            public void run() {
                switch (m_iState)
                {
                case eNone:
                    m_TextInput.setVisibility(View.GONE);
                    
                    m_SwitchCoordsHolder.setVisibility(View.VISIBLE);
                    m_LabelX.setVisibility(View.VISIBLE);
                    // Cartesian entry: all three fields are shown with fixed X/Y/Z labels.
                    m_LabelX.setText("X:");
                    m_EditX.setVisibility(View.VISIBLE);

                    m_LabelY.setText("Y:");
                    m_LabelY.setVisibility(View.VISIBLE);
                    m_EditY.setVisibility(View.VISIBLE);
                    
                    m_LabelZ.setText("Z:");
                    m_LabelZ.setVisibility(View.VISIBLE);
                    m_EditZ.setVisibility(View.VISIBLE);
                    break;

                case ePoint:
                    m_TextInput.setVisibility(View.GONE);
                    
                    m_SwitchCoordsHolder.setVisibility(View.VISIBLE);
                    m_LabelX.setVisibility(View.VISIBLE);
                    // Polar entry: the X field holds length and the Y field holds angle, with
                    // labels from string resources. Z is hidden.
                    m_LabelX.setText(CFxApplication.GetApplication().getResources().getString(R.string.length) + ":");
                    m_EditX.setVisibility(View.VISIBLE);

                    m_LabelY.setText(CFxApplication.GetApplication().getResources().getString(R.string.angle) + ":");
                    m_LabelY.setVisibility(View.VISIBLE);
                    m_EditY.setVisibility(View.VISIBLE);

                    m_LabelZ.setVisibility(View.GONE);
                    m_EditZ.setVisibility(View.GONE);
                    break;

                case eRawInput:{
                    LinearLayout.LayoutParams  params =  (LinearLayout.LayoutParams) m_TextInput.getLayoutParams();
                    // String input stretches the text field across the bar with no left margin;
                    // other raw modes also use full width but centre the field.
                    if (m_InputMode == eString) {
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.leftMargin = 0;
                    }
                    else {
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, CFxApplication.GetApplication().getResources().getDisplayMetrics());
                        params.gravity = Gravity.CENTER;
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    m_TextInput.setLayoutParams(params);
                    m_TextInput.setVisibility(View.VISIBLE);

                    m_SwitchCoordsHolder.setVisibility(View.GONE);

                    m_LabelX.setVisibility(View.GONE);
                    m_EditX.setVisibility(View.GONE);
                    
                    
                    m_LabelY.setVisibility(View.GONE);
                    m_EditY.setVisibility(View.GONE);

                    m_LabelZ.setVisibility(View.GONE);
                    m_EditZ.setVisibility(View.GONE);
                    break;
                    }
                }
            }
        });
    }

    
    
    /**
     * Clears the accurate-input flag and hides the keyboard only when a view inside the bar has
     * focus.
     */
    public void HideKeyboard()
    {        
        m_bAccurateInput = false;
        View input = m_Layout.findFocus();
        if ( input != null )
        {
            InputMethodManager inputmethodmanager =(InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmethodmanager.hideSoftInputFromWindow(input.getWindowToken(),  
                    0);            
        }
    }

    /**
     * Looks up the command bar through the active document instead of holding a reference itself,
     * and returns it typed as Object.
     */
    public static Object GetCommandBar()
    {
        return CFxApplication.GetApplication().GetActiveDocument().GetCommandBar(); 
    }

    
    /**
     * Stores the requested mode, syncs both toggles on the UI thread, then derives the visible
     * state. Example: inputMode ePoint with iPolar ePolar gives state ePoint (length/angle);
     * ePoint with eDescartes gives eNone (X/Y/Z); any other mode gives eRawInput.
     */
    void SetInputMode ( int inputMode, boolean bBasePoint, int iPolar, int iRelative )
    {
        m_bAccurateInput = false;
        m_InputMode = inputMode; 
        m_iPolar    = iPolar;
        m_iRelative = iRelative;
        m_bBasePoint= bBasePoint;
        m_Context.runOnUiThread(new Runnable() {
            public void run()
            {             
                m_SwitchCoordsType.setChecked( m_iPolar == ePolar );
                m_Relative.setChecked( m_iRelative == 1 );               
            }
        });
        
        if (inputMode != ePoint) {
            m_iState = eRawInput;
        } else {
            if (iPolar == ePolar) {  m_iState = ePoint; }  
            else                  {  m_iState = eNone; }    
        }
        
        SwitchControl();
    }

    /**
     * Fills the length and angle fields with values supplied by the caller, after repositioning
     * the floating button, on the UI thread.
     */
    public void UpdateRelative(final String sDistance, final String sAngle)
    {
        m_Context.runOnUiThread (new Runnable() {
            public void run()
            {
                UpdatePosition();
                m_EditX.setText(sDistance);
                m_EditY.setText(sAngle);
            }
        });

    }

    /**
     * Same as UpdateRelative but fills all three cartesian fields.
     */
    public void UpdateAbsolute(final String sX, final String sY, final String sZ)
    {
        m_Context.runOnUiThread (new Runnable() {
            public void run()
            {
                UpdatePosition();
                m_EditX.setText(sX);
                m_EditY.setText(sY);
                m_EditZ.setText(sZ);
            }
        });
    }

	
    /**
     * Places the floating button beside the pointer so it clears the loupe; when the button is
     * hidden it does nothing. Example: offsetX -40, offsetY 20, loupe 60, pointer (30,100), bar
     * height 80. Then ox = 60, and since 30-60 < 0, l = 30+40 = 70. Since 100-60 < 80, t = 1, so T
     * = 100+20+120 = 240.
     */
    public void UpdatePosition()
    {
        if (m_EnterCoordButtonHolder.getVisibility() == View.GONE )
            return;
        boolean bLeftHanded = CFxApplication.GetApplication().GetPreferences().User().GetLeftHandedMode();
        
        int iLoupeSize = CFxApplication.GetApplication().GetPreferences().Display().GetLoupeSize();
        
        int iPointerX  = (int) CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().m_iPointerX;
        int iPointerY  = (int) CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().m_iPointerY;
       
        // A hidden bar counts as height 0, so the button only drops below the loupe when a visible
        // bar is in the way.
        int iBarHeight = m_Layout.getVisibility() == View.VISIBLE ? m_Layout.getHeight() : 0;

        // Taking into account offsets set in the resources
        //
        int ox = Math.max (iLoupeSize, Math.abs(m_iOffsetX));
        int xm = CFxApplication.GetApplication().GetActiveDocument().GetOverallWindowGL().getWidth();
        // t is 1 when the loupe top would reach into the bar; the button is then moved down by two
        // loupe sizes.
        int t = iPointerY - iLoupeSize < iBarHeight ? 1 : 0;
        // && binds tighter than ||, so the flipped side is used when either holds: left-handed
        // with room on the right, or the pointer too close to the left edge.
        int l = bLeftHanded && ox + iPointerX <= xm || iPointerX - ox < 0 ? iPointerX - m_iOffsetX : iPointerX + m_iOffsetX;
        int T = t == 1 
                ? iPointerY + (m_iOffsetY + iLoupeSize * 2)
                : iPointerY + m_iOffsetY;
        final RelativeLayout.LayoutParams ep_params = (RelativeLayout.LayoutParams) m_EnterCoordButtonHolder.getLayoutParams();
        ep_params.leftMargin  = l;
        ep_params.topMargin   = T;
        m_EnterCoordButtonHolder.setLayoutParams(ep_params);   
    }
    
    /**
     * Shows the floating button and positions it. Visibility is set first because UpdatePosition
     * returns early while the button is GONE.
     */
    public void Start ()
    {
        m_Context.runOnUiThread(new Runnable() {
            public void run()
            {
                if ( m_EnterCoordButtonHolder != null )
                {
                    m_EnterCoordButtonHolder.setVisibility(View.VISIBLE);
                    UpdatePosition();                        
                }
            }
        });
    }
    
    public void Stop ()
    {
        m_Context.runOnUiThread(new Runnable() {
            public void run()
            {
                if ( m_EnterCoordButtonHolder != null )
                {
                    m_EnterCoordButtonHolder.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean IsAccurateInput()
    {
        return m_bAccurateInput;
    }
    
    /**
     * Clears focus from the bar and from every field each time visibility changes, so no hidden
     * field keeps focus.
     */
    void SetVisible(final boolean bVisible)
    {
        m_Context.runOnUiThread(new Runnable() {
            
            public void run() {
                
                m_Layout.clearFocus();    
                m_Layout.setVisibility(bVisible ? View.VISIBLE : View.GONE);
                
                m_TextInput.clearFocus();
                
                m_EditX.clearFocus();
                m_EditY.clearFocus();
                m_EditZ.clearFocus();
            }
        });
        
        
    }
    
    boolean IsVisible()
    {
        return m_Layout.getVisibility() == View.VISIBLE;
    }
    
   
    
    int GetHeight()
    {    
        return m_Layout.getHeight();
    }

    public void SetCommandName(final String strCommandName, final boolean bHidden)
    {
        m_Context.runOnUiThread(new Runnable() {
            public void run() {
                // For "HELP" the previous name text is kept, but visibility still follows bHidden.
                if (!strCommandName.equals("HELP"))
                    m_CommandName.setText(bHidden ? "" : strCommandName);
                m_CommandName.setVisibility(bHidden ? View.GONE : View.VISIBLE);                
            }
        });
    }

    /**
     * Clears the accurate-input flag and asks the keyboard to hide if a view in the bar has focus.
     * It returns the receiver's flag as it stands when the method returns.
     */
    public boolean LeaveAccurateInput()
    {
        m_bAccurateInput = false;
        View input = m_Layout.findFocus();
        class CFxResultReceiver extends ResultReceiver {
            
            public boolean m_bKeyboardAlreadyHidden = false;
            
            public CFxResultReceiver(Handler handler) {
             super(handler);
           }      
           /**
            * The flag ends up true for any result code other than RESULT_HIDDEN.
            */
           protected void onReceiveResult(int resultCode, Bundle input) {
                m_bKeyboardAlreadyHidden = true;
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    m_bKeyboardAlreadyHidden = false;
                }
           }
        }; 
        CFxResultReceiver cfxresult = new CFxResultReceiver(null);
        if ( input != null )
        {
             InputMethodManager inputmethodmanager =(InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
             inputmethodmanager.hideSoftInputFromWindow(input.getWindowToken(), 0, cfxresult);           
        }
        return cfxresult.m_bKeyboardAlreadyHidden;
    }
    
    
    
    /**
     * Marks accurate input and drops pending gesture events when one of the four bar fields is
     * touched. It returns false so the EditText still handles the touch itself (focus, cursor).
     */
    public class CFxFocusListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view == m_TextInput || view == m_EditX || view == m_EditY || view == m_EditZ)
            {
                m_bAccurateInput = true;
                CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().SkipEvents();
            }
            return false;
        }        
    }    
    
    
    /**
     * Turns a typed comma or '<' into navigation instead of text. Returning "" drops the
     * character, and returning null keeps the input unchanged. m_NextFocus is the next field in
     * the chain set up in Init.
     */
    private class CFxTextListener implements InputFilter
    {
        EditText m_NextFocus;
        public CFxTextListener(EditText focus)
        {
            m_NextFocus = focus;
        }
        private static final String s_Comma = ",";
        private static final String s_Angle = "<";

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            
            // String and colour input take commas and '<' as ordinary text.
            if (m_InputMode == eString || m_InputMode == eColor ) {
                return null;
            }

            // Because the check is s_Comma.contains(source), only a single typed ",", not a longer
            // paste, matches.
            if(source != null && source.length() != 0 && s_Comma.contains(source+""))
            {
                // From raw input a comma moves the typed text into the next field (m_EditX) and
                // switches to cartesian fields. For example, typing "12" then "," leaves X = "12"
                // with focus there and the cursor at the end.
                if ( m_iState == eRawInput && m_InputMode != eString )
                {                    
                    m_iState = eNone;
                    m_NextFocus.setText(m_TextInput.getText());                    
                    m_NextFocus.requestFocus();                   
                    // The cursor is set in a posted runnable so it runs after setText and the
                    // focus change are done.
                    m_NextFocus.post(new Runnable() {
                        @Override
                        public void run() {
                            m_NextFocus.setSelection(m_NextFocus.getText().length());
                        }});

                    SwitchControl();
                }
                else if ( m_iState == eNone)
                {
                    m_NextFocus.requestFocus();
                }
                return "";
            }
            else if(source != null && source.length() != 0 && s_Angle.contains(source+""))
            {                
                if ( m_iState == eRawInput )
                {
                    if (m_InputMode != eString)
                    {                        
                        m_iState = ePoint;
                        SwitchControl();                                        
                        m_NextFocus.post(new Runnable() {
                            @Override
                            public void run() {
                                m_NextFocus.setSelection(m_NextFocus.getText().length());
                            }});
                        m_NextFocus.requestFocus();
                    }
                }
                else
                {             
                    m_iState = ePoint;
                    SwitchControl();                
                    m_NextFocus.post(new Runnable() {
                        @Override
                        public void run() {
                            m_NextFocus.setSelection(m_NextFocus.getText().length());
                        }});
                    m_NextFocus.requestFocus();
                }                
                return "";
            }

            return null;
        }
    }
}
