/*
 * Connects a native dialog object to the one shared dialog panel (native_dialog) in the active
 * document activity, and offers static helpers that change views. Each instance keeps a native
 * pointer from SetThis. InitUI wires the panel's OK, Cancel and help buttons, then queues a worker
 * action that calls native setupUI to fill a vertical group box and shows it. Exec hides the
 * previous active dialog, pushes this one on a static stack and calls Suspend on the application
 * message loop; once that returns it hides itself, pops the stack and shows the previous dialog
 * again. View changes go to the UI thread through runOnUiThread, while native callbacks go through
 * the application message queue.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvaria.ui.CFxDockWidgetFrame;
import com.pelvaria.ui.CFxLayoutData;
import com.pelvaria.ui.CFxLayoutItem;
import com.pelvaria.ui.CFxVerticalGroupBox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxJavaDialog {
	private static final String LOG_TAG = "CFxJavaDialog"; //$NON-NLS-1$

	/**
	 * Set by Exec and only read back through IsViewOperationEnabled, so a dialog shown only with
	 * ShowNonModal keeps its last Exec value, or false.
	 */
	private boolean m_bEnableViewOperation = false;
	/**
	 * Becomes true inside the queued action right after native setupUI fills m_DialogView. It is
	 * written from that action and read by other callers, so it is atomic. ShowNonModal and Exec
	 * use it to choose between building the UI and just showing it.
	 */
	private AtomicBoolean m_UICreated = new AtomicBoolean(false);
	/**
	 * Native pointer passed to every native method below; zero until SetThis is called.
	 */
	private long m_iAddress;
	/**
	 * Show copies this into the dlgName view; SetWindowTitle stores it upper-cased.
	 */
	private String m_sTitle;
	private int m_iLayoutId;
	/**
	 * Content box filled by native setupUI. Show adds it to the shared scroll view and Hide
	 * removes every child of that scroll view, so the same box can be attached again on the next
	 * Show. It stays null until InitUI's UI-thread runnable has run.
	 */
	private CFxVerticalGroupBox m_DialogView;
	private boolean m_WasShown;
	/**
	 * Built in InitUI and set on the help button again in each Show, because every dialog shares
	 * that button and another dialog may have set its own listener in between.
	 */
	private View.OnClickListener m_HelpListener;

	/**
	 * Dialogs opened with Exec; the top is the active dialog. Every access in this class
	 * synchronizes on the stack itself.
	 */
	private static Stack<CFxJavaDialog> s_Dialogs = new Stack<CFxJavaDialog>();
	/**
	 * GetPropertyWindow returns its top element, or null when it is empty.
	 */
	private static Stack<CFxJavaDialog> s_PropertyWindow =  new Stack<CFxJavaDialog>();
	/**
	 * Maps a dialog id to a pair whose first element the id constructor uses as the title.
	 */
	private static Map<String, Pair<String, Integer>> s_DialogIds = new ArrayMap<String, Pair<String, Integer>>();

	/**
	 * Constructor
	 */
	public CFxJavaDialog() {
		m_sTitle = ""; //$NON-NLS-1$
		m_iLayoutId = 0;
		m_WasShown = false;
	}

	public CFxJavaDialog(String dialogid) {
		// An unknown id yields an empty title instead of null, so Show can always call setText
		// with it.
		Pair<String, Integer> pair = s_DialogIds.get(dialogid);
		m_sTitle = (pair != null) ? pair.first : ""; //$NON-NLS-1$
		m_iLayoutId = R.layout.dcl;
		m_WasShown = false;
	}

	/**
	 * Sets pointer to the relative C++-dialog.
	 * 
	 * @param iAddress
	 *            A pointer to the relative C++-dialog.
	 */
	public void SetThis(long iAddress) {
		m_iAddress = iAddress;
	}

	/**
	 * Gets pointer to the relative C++-dialog.
	 */
	public long GetThis() {
		return m_iAddress;
	}

	/**
	 * The title argument goes to the id constructor, so it is looked up as a key in s_DialogIds
	 * rather than shown directly. The template value becomes the native pointer.
	 */
	public static Object CreateDialog(long iDlgTemplate, String sWindowTitle) {
		CFxJavaDialog pDialog = new CFxJavaDialog(sWindowTitle);
		pDialog.SetThis(iDlgTemplate);
		return pDialog;
	}

	public static boolean IsDialogActive() {
		synchronized (s_Dialogs) {
			return !s_Dialogs.empty();
		}
	}

	public static CFxJavaDialog GetActiveDialog() {
		synchronized (s_Dialogs) {
			// lastElement is the top of the Stack, which is the dialog most recently pushed by
			// Exec.
			return !s_Dialogs.empty() ? s_Dialogs.lastElement() : null;
		}
	}
	
	public static CFxJavaDialog GetPropertyWindow() {
		return !s_PropertyWindow.empty() ? s_PropertyWindow.lastElement() : null;
	}
	
	public void DoCancel() {
		// Cancel is triggered by clicking the shared panel's Cancel button on the calling thread.
		// If InitUI has already set the listener, this runs Close(false).
		CFxDocumentActivity docActivity = CFxApplication.GetApplication().GetActiveDocument();
		LinearLayout dialog = (LinearLayout) docActivity.findViewById(R.id.native_dialog);
		ImageButton btnCancel = (ImageButton) dialog.findViewById(R.id.id_dlg_dtn_cancel);
		btnCancel.performClick();
	}
	
	public void SetWindowTitle(String title){
		// The upper-cased value is kept in the field, so a later Show displays it upper-cased too.
		// The runnable reads the field when it runs, so of two quick calls the later title wins.
		m_sTitle = title.toUpperCase();
		
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				final TextView title = (TextView) layout.findViewById(R.id.dlgName);

				title.setText(m_sTitle);
			}
		});
	}
	
	public void SetOkButtonVisible(boolean visible){

		
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				final ImageButton okb = (ImageButton) layout.findViewById(R.id.id_dlg_btn_ok);

				// GONE also frees the button's space. InitUI makes both OK and Cancel visible
				// again when it runs.
				okb.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	public void SetCancelButtonVisible(boolean visible){
		
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				final ImageButton cancel = (ImageButton) layout.findViewById(R.id.id_dlg_dtn_cancel);

				cancel.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/**
	 * This static helper and the ones below post their change to the UI thread of the active
	 * document, so the change happens after the call returns, not during it.
	 */
	public static void SetText(final TextView view, final String title) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				view.setText(title);
			}
		});
	}
	
	public static void SetEnabled(final View view, final boolean bEnable) {
		CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
		// When no document is active, the call silently does nothing.
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				view.setEnabled(bEnable);
				// Clickability follows the enabled state, so a disabled view also stops taking
				// clicks.
				view.setClickable(bEnable);
			}
		});
	}

	/**
	 * Uses the view's own public SetBorderColor(int, int, int) when reflection finds it. Otherwise
	 * a fully opaque RGB stroke rectangle replaces the view's background. Exceptions thrown by the
	 * found method are only printed.
	 */
	public static void SetBorderColor(final View view, final int r, final int g, final int b) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				try {
					Class<? >[] parameterTypes = new Class<? >[3];
					parameterTypes[0] = Integer.TYPE;
					parameterTypes[1] = Integer.TYPE;
					parameterTypes[2] = Integer.TYPE;
					Method SetBorderColor = view.getClass().getMethod("SetBorderColor", parameterTypes); //$NON-NLS-1$

					Object[] argList = new Object[3];
					argList[0] = Integer.valueOf(r);
					argList[1] = Integer.valueOf(g);
					argList[2] = Integer.valueOf(b);
					try {
						SetBorderColor.invoke(view, argList);
					}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				catch (NoSuchMethodException e) {
					ShapeDrawable border = new ShapeDrawable(new RectShape());
					border.getPaint().setARGB(255, r, g, b);
					border.getPaint().setStyle(Paint.Style.STROKE);
					// Stroke width is in pixels, so a value of 2 is two pixels wide whatever the
					// screen density.
					border.getPaint().setStrokeWidth(2);
					view.setBackground(border);
				}
			}
		});
	}
	
	/**
	 * The colour is one packed ARGB int. It goes unchanged to the view's public
	 * SetBackgroundColor(int) if one exists, and otherwise to the standard setBackgroundColor.
	 */
	public static void SetBackgroundColor(final View view, final int color) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				try {
					Class<? >[] parameterTypes = new Class<? >[1];
					parameterTypes[0] = Integer.TYPE;
					Method SetBackgroundColor = view.getClass().getMethod("SetBackgroundColor", parameterTypes); //$NON-NLS-1$
					try {
						// The int is autoboxed into the varargs array for invoke.
						SetBackgroundColor.invoke(view, color);
					}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				catch (NoSuchMethodException e) {
					view.setBackgroundColor(color);
				}
			}
		});
	}

	/**
	 * Unlike the colour helpers this one has no fallback, so a view without a public
	 * SetBorderWidth(int) keeps its border unchanged.
	 */
	public static void SetBorderWidth(final View view, final int width) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				try {
					Class<? >[] parameterTypes = new Class<? >[1];
					parameterTypes[0] = Integer.TYPE;
					Method SetBorderWidth = view.getClass().getMethod("SetBorderWidth", parameterTypes); //$NON-NLS-1$

					Object[] argList = new Object[1];
					argList[0] = Integer.valueOf(width);
					try {
						SetBorderWidth.invoke(view, argList);
					}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				catch (NoSuchMethodException e) {
				}
			}
		});
	}
	
	public static void SetCurrentIndex(final TabHost tab, final int iIndex) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				tab.setCurrentTab(iIndex);
			}
		});
	}
	
	public static void SetChecked(final CompoundButton button, final boolean bEnable) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				button.setChecked(bEnable);
			}
		});
	}
	
	public static void SetFocus(final View view) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				view.requestFocus();
			}
		});
	}
	
	/**
	 * The layout-item bookkeeping runs at once on the calling thread, and only the Android view
	 * change is posted. For example, hiding an item that is already hidden skips InvalidateBranch
	 * but still sets the flag and posts setVisibility.
	 */
	public static void SetVisible(final View view, final boolean bVisible) {
		CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
		if (activity == null) {
			Log.e(LOG_TAG, "Document activity unavailable"); //$NON-NLS-1$
			return;
		}
		if (view instanceof CFxLayoutItem) {
			CFxLayoutItem layoutItem = (CFxLayoutItem) view;
			if (layoutItem.IsVisible() != bVisible) {
				CFxLayoutData.InvalidateBranch(layoutItem);
			}
			layoutItem.SetVisible(bVisible);
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Dock widget frames also get their own Show or Hide before the ordinary
				// visibility change.
				if (view instanceof CFxDockWidgetFrame) {
					CFxDockWidgetFrame layoutItem = (CFxDockWidgetFrame) view;
					if (bVisible) {
						layoutItem.Show();
					}
					else {
						layoutItem.Hide();
					}
				}
				view.setVisibility(bVisible ? View.VISIBLE : View.GONE);
			}
		});		
	}
	
	/**
	 * Reads the shared panel on the calling thread, so the result describes whichever dialog
	 * currently uses the panel.
	 */
	public boolean IsVisible() {
		LinearLayout dialog_view = (LinearLayout)CFxApplication.GetApplication().GetActiveDocument().findViewById(R.id.native_dialog);
		return dialog_view.getVisibility() == View.VISIBLE;
	}
	
	public int GetWidth() {
		// getWidth and getHeight return 0 until the panel has been laid out.
		LinearLayout dialog_view = (LinearLayout)CFxApplication.GetApplication().GetActiveDocument().findViewById(R.id.native_dialog);
    	return dialog_view.getWidth();
	}
	
	public int GetHeight() {
		LinearLayout dialog_view = (LinearLayout)CFxApplication.GetApplication().GetActiveDocument().findViewById(R.id.native_dialog);
		return dialog_view.getHeight();
	}

	/**
	 * Adds a widget at the end of layout
	 */
	public static void AddView(final View parent, final View child, final float weight) {
		// Group boxes add the child themselves, synchronously. Any other parent is handled later
		// on the UI thread, and only LinearLayout parents get the child; other parent types are
		// ignored.
		if (parent instanceof CFxVerticalGroupBox) {
			((CFxVerticalGroupBox)parent).AddView(child, weight);
			return;
		}
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				if (parent instanceof android.widget.LinearLayout) {
					android.widget.LinearLayout linearLayout = (android.widget.LinearLayout)parent;

					// Width defaults to MATCH_PARENT. In a horizontal layout a weight of 0
					// switches it to WRAP_CONTENT and the weight is always stored. A preferable
					// height other than -1 wins. Otherwise a vertical layout with weight exactly 1
					// fills the parent, and any other case uses the calculated height. Example:
					// vertical, preferable -1, weight 0.5 gives the calculated height.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (linearLayout.getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
						if (weight == 0)
							params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						params.weight = weight;
					}
					// The child must be a CFxLayoutItem, or this cast throws on the UI thread.
					int preferableHeight = ((CFxLayoutItem)child).GetPreferableHeight();
					if (preferableHeight != -1)
						params.height = preferableHeight;
					else {
						int calcHeight = ((CFxLayoutItem)child).GetCalculatedHeight();
						if (linearLayout.getOrientation() == android.widget.LinearLayout.VERTICAL) {
							if (weight == 1)
								params.height = LinearLayout.LayoutParams.MATCH_PARENT;
							else
								params.height = calcHeight;
						}
						else
							params.height = calcHeight;
					}
					linearLayout.addView(child, params);
					// Vertical centring is set again after each add, which has the same effect
					// every time.
					linearLayout.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
				}
			}
		});
	}

	/**
	 * Adds a widget to a layout at the given index.
	 */
	public static void InsertView(final View parent, final View child, final int index, final float weight) {
		// Same size rules as AddView. The index goes to addView and must lie between 0 and the
		// current child count.
		if (parent instanceof CFxVerticalGroupBox) {
			((CFxVerticalGroupBox)parent).InsertView(child, index, weight);
			return;
		}
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				if (parent instanceof android.widget.LinearLayout) {
					android.widget.LinearLayout linearLayout = (android.widget.LinearLayout)parent;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (linearLayout.getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
						if (weight == 0)
							params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						params.weight = weight;
					}
					int preferableHeight = ((CFxLayoutItem)child).GetPreferableHeight();
					if (preferableHeight != -1)
						params.height = preferableHeight;
					else {
						int calcHeight = ((CFxLayoutItem)child).GetCalculatedHeight();
						if (linearLayout.getOrientation() == android.widget.LinearLayout.VERTICAL) {
							if (weight == 1)
								params.height = LinearLayout.LayoutParams.MATCH_PARENT;
							else
								params.height = calcHeight;
						}
						else
							params.height = calcHeight;
					}
					linearLayout.addView(child, index, params);
					linearLayout.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
				}
			}
		});
	}
	
	/**
	 * Group boxes remove the child directly; other ViewGroups do it on the UI thread, and
	 * non-group parents are ignored.
	 */
	public static void RemoveView(final View parent, final View child) {
		if (parent instanceof CFxVerticalGroupBox) {
			((CFxVerticalGroupBox)parent).RemoveView(child);
			return;
		}
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				if (parent instanceof ViewGroup) {
					((ViewGroup)parent).removeView(child);
				}
			}
		});
	}
	
	public static void Invalidate(final View view) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			public void run() {
				view.invalidate();
			}
		});
	}
	
	public int Exec(boolean bEnableViewOperation) {
		m_bEnableViewOperation = bEnableViewOperation;
		
		// Captured before the push, because afterwards GetActiveDialog would return this dialog.
		final CFxJavaDialog old_active_dialog = GetActiveDialog();
		if (old_active_dialog != null)
			old_active_dialog.Hide();
		
		synchronized (s_Dialogs) {
			s_Dialogs.push(this);
		}
		
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		
		document.OnMessageLoopStarted("DIALOG"); //$NON-NLS-1$

		// Suspend current message loop
		CFxMessageLoop messageloop = CFxApplication.GetApplication().GetMessageLoop();
		// The new loop is started before the current one is suspended.
		CFxMessageLoop messageloop2 = new CFxMessageLoop();
		messageloop2.Start();
		
		// The first call builds the UI through a queued action that shows the dialog when it
		// finishes; later calls show the existing content.
		if (!m_UICreated.get())
			InitUI();
		else
			Show();

		// update tab icons:
		CFxJNIEntryPoint.UpdateActionBar(0);

		// hang on
		messageloop.Suspend();

		// This and everything below runs only after Suspend returns.
		document.OnMessageLoopEnded();
		
		// Hiding first empties the shared scroll view, so the previous dialog's Show can add its
		// own content without its box already having a parent.
		Hide();
		
		// Show old dialog again
		synchronized (s_Dialogs) {
			// The empty check keeps pop from throwing when the stack was emptied elsewhere; pop
			// removes whatever is on top.
			if (!s_Dialogs.empty())
				s_Dialogs.pop();
		}
		if (old_active_dialog != null)
			old_active_dialog.Show();

		// Always returns -1; acceptance is reported only through the native accepted and rejected
		// calls.
		return -1;
	}

	/**
	 * Nothing is pushed on s_Dialogs here, so GetActiveDialog does not return this dialog and
	 * Close reports to whatever Exec dialog is on top, if any.
	 */
	public void ShowNonModal() {
		if (!m_UICreated.get())
			InitUI();
		else
			Show();
 	}

	public void HideNonModal() {
		Hide();
	}

	public void Stop() {
		// Calls Exit on the application's current message loop, whichever dialog this is called
		// on.
		CFxMessageLoop messageloop = CFxApplication.GetApplication().GetMessageLoop();
		messageloop.Exit();
	}
	
	void InitUI() {
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		final CFxMessageQueue messages = CFxApplication.GetApplication().GetMessageQueue();
		final CFxJavaDialog dialog = this;
		
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				
				// initialize the OK button
				ImageButton okb = (ImageButton) layout.findViewById(R.id.id_dlg_btn_ok);
				// Starts in the enabled colour, which matches what EnableOk(true) sets.
				okb.setBackgroundColor(document.getResources()
						.getColor(R.color.obi));
				// initialize the Cancel button
				ImageButton cancel = (ImageButton) layout
						.findViewById(R.id.id_dlg_dtn_cancel);
				// initialize the Help button
				ImageButton helpBtn = (ImageButton) layout
						.findViewById(R.id.id_dlg_btn_help);
				
				// The tag marks a button that already has a listener. Since the buttons are
				// shared, the first dialog's listener is reused by later ones, which still works
				// because Close notifies the dialog at the top of the stack.
				if (okb.getTag() == null) {
					Object tag = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Close(true);
						}
					};
					okb.setTag(tag);
					okb.setOnClickListener((View.OnClickListener) tag);
				}
				okb.setVisibility(View.VISIBLE);
				okb.setEnabled(true);
								
				if (cancel.getTag() == null) {
					Object tag = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Close(false);
						}
					};
					cancel.setTag(tag);
					cancel.setOnClickListener((View.OnClickListener) tag);
				}
				cancel.setVisibility(View.VISIBLE);
				cancel.setEnabled(true);
				
				// use the help URL only when no help id is set, otherwise the help id
				m_HelpListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final CFxMessageQueue messages = CFxApplication.GetApplication().GetMessageQueue();
						messages.PostMessage(messages.new CFxWorkingThreadUIAction(new Runnable() {
							@Override
							public void run() {
								// Both native lookups run in a queued worker action, not on the UI
								// thread. A help id below zero together with a non-empty URL opens
								// the web view; for example, id 5 opens the help activity with
								// HelpId 5.
								int nHelpID = getHelpId(m_iAddress);
								String sHelpUrl = getHelpURL(m_iAddress);
								Intent intent;
								if ((nHelpID < 0) && (sHelpUrl != null) && !sHelpUrl.isEmpty()) {
									intent = new Intent(v.getContext(), CFxWebViewActivity.class);
									intent.putExtra("url",sHelpUrl); //$NON-NLS-1$
									intent.putExtra("title", //$NON-NLS-1$
											CFxApplication.GetApplication().getResources().getString(R.string.help_page));
								} else {
									intent = new Intent(
											CFxApplication.GetApplication().GetBrowser(), 
											CFxHelpActivity.class);
									intent.putExtra("HelpId", nHelpID); //$NON-NLS-1$
								}
								// With NO_HISTORY the help screen is not kept in the back stack
								// once the user leaves it.
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								CFxApplication
								.GetApplication()
								.GetBrowser()
								.startActivity(intent);
							}
						}));
					}
				};
				helpBtn.setOnClickListener(m_HelpListener);

				LayoutInflater.from(document);
				
				// A new empty box is made each time InitUI runs; it stays empty until native
				// setupUI fills it.
				m_DialogView = new CFxVerticalGroupBox();
				
				// The order matters: fill the box, mark the UI created, then show, so a caller
				// that sees the flag never shows an empty box.
				final CFxMessageQueue.CFxWorkingThreadUIAction dlgProcess = messages.new CFxWorkingThreadUIAction(new Runnable() {
					@Override
					public void run() {
						dialog.setupUI(m_iAddress, m_DialogView);
						m_UICreated.set(true);
						CFxJavaDialog.this.Show();
					}
				});
				messages.PostMessage(dlgProcess);
			}
		});
	}

	public void Hide() {
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				// Removing the content here is what lets a later Show add a box again, since a
				// view that still has a parent cannot be added to another.
				ScrollView scrollView = (ScrollView) layout.findViewById(R.id.cp_container); // XML-generated id
				layout.setVisibility(View.GONE);
				scrollView.removeAllViews();
				// The ribbon bar reappears while the panel is hidden; Show hides it again.
				document.GetRibbonBar().setVisibe(true);
			}
		});
	}

	public void Show() {
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);

				//title
				TextView title = (TextView) layout.findViewById(R.id.dlgName);
				title.setText(CFxJavaDialog.this.m_sTitle);

				ImageButton helpBtn = (ImageButton) layout.findViewById(R.id.id_dlg_btn_help);
				helpBtn.setOnClickListener(m_HelpListener);
				
				document.GetRibbonBar().setVisibe(false);

				//add layout to scroll view
				int childContentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
				
				// The content fills the width and wraps its height inside the scroll view.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ScrollView scrollView = (ScrollView) layout.findViewById(R.id.cp_container); // XML-generated id
				scrollView.addView(m_DialogView, params);
				
				// Only a single child supplies a preferable width. Otherwise MATCH_PARENT (-1)
				// stays, which is not positive, so 500 dp is used. For example, at a density of 2
				// that is 1000 px, and on a 720 px wide screen the panel gets 720.
				Vector<CFxLayoutItem> children = m_DialogView.GetChildren();
				if (children.size() == 1)
					childContentWidth = children.get(0).GetPreferableWidth();
				if (childContentWidth <= 0)
					childContentWidth = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500,
							CFxApplication.GetApplication().getResources().getDisplayMetrics()));

				//Adjust layout width, in this case we use choice minimal value
				Display display = CFxApplication.GetApplication().GetActiveDocument().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x < childContentWidth ? size.x: childContentWidth;
				// The width is applied to the scroll view's parent, so the dialog is never wider
				// than the display.
				LinearLayout linear = (android.widget.LinearLayout)scrollView.getParent();
				ViewGroup.LayoutParams lp = linear.getLayoutParams();
				lp.width = width;
				linear.setLayoutParams(lp);
				
				layout.setVisibility(View.VISIBLE);

				final CFxMessageQueue messages = CFxApplication.GetApplication().GetMessageQueue();
				// The native show event is queued only after the panel has been made visible.
				messages.PostMessage(messages.new CFxWorkingThreadUIAction(new Runnable() {
					@Override
					public void run() {
						CFxJavaDialog.this.showEvent(m_iAddress);
					}
				}));
			}
		});
	}
	
	public void EnableOk(final boolean bState) {
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				final ImageButton okb = (ImageButton) layout.findViewById(R.id.id_dlg_btn_ok);
				// Disabled OK also changes colour, while Cancel changes only its enabled state.
				if (bState)
					okb.setBackgroundColor(document.getResources().getColor(R.color.obi));
				else
					okb.setBackgroundColor(document.getResources().getColor(R.color.vader));
				okb.setEnabled(bState);
			}
		});
	}
	
	public void EnableCancel(final boolean bState) {
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		document.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) document.findViewById(R.id.native_dialog);
				final ImageButton cancel = (ImageButton) layout.findViewById(R.id.id_dlg_dtn_cancel);
				cancel.setEnabled(bState);		
			}
		});
	}
	
	public void ClearFocus() {
		if (m_DialogView != null)
			m_DialogView.clearFocus();
	}
	
	public void Close(final boolean accepted) {
		final CFxMessageQueue messages = CFxApplication.GetApplication().GetMessageQueue();
		// Runs on the calling thread before the native notification is queued.
		m_DialogView.clearFocus();
		final CFxMessageQueue.CFxWorkingThreadUIAction close = messages.new CFxWorkingThreadUIAction(new Runnable() {
			@Override
			public void run() {
				// The dialog notified is the top of the stack at the time the action runs, not
				// necessarily the instance whose Close was called.
				CFxJavaDialog active_dlg = CFxJavaDialog.GetActiveDialog();
				if (active_dlg != null) {
					if (accepted)
						active_dlg.accepted(active_dlg.m_iAddress);
					else
						active_dlg.rejected(active_dlg.m_iAddress);
				}
			}
		});
		messages.PostMessage(close);
	}
	
	/**
	 * The UI-thread call receives the expand value captured at call time.
	 */
	private void updatePropertyIcon(boolean expand){
		final CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		doc.runOnUiThread(new Runnable() {
			public void run() {
				doc.updateBtnPropertyWindow(expand);
			}
		});
	}
	
	public boolean IsViewOperationEnabled(){
		return m_bEnableViewOperation;
	}
	
	public void ValidateCommonUIChanges() {
		// Skipped until setupUI has filled the box, since validation needs its content.
		if (m_DialogView != null && m_UICreated.get())
			m_DialogView.Validate();
	}
	
	/** ----------------------------------------------------------------------- NATIVE METHODS */
	private native void setupUI(long dlg, View view);
	/**
	 * Each native method receives the pointer stored by SetThis to identify the native dialog.
	 */
	private native int getHelpId(long dlg);
	private native String getHelpURL(long dlg);
	private native void rejected(long dlg);
	private native void accepted(long dlg);
	private native void showEvent(long dlg);
	private native void hideEvent(long dlg);
}
