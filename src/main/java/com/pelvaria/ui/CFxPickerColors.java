/*
 * Shows a color-picker dialog whose swatch grid is painted once into a bitmap and whose selection
 * is reported back through static CFxColorPickerColorField calls. The "type" extra picks one of
 * three layouts (11×24 with a blank middle column, 9×1, or 7×1), and the "color" extra preselects
 * an index. A tap is handled in two steps: onTouch stores the ACTION_UP position, then onClick
 * turns that position into a cell, a color index, a highlight and a toast. OK passes the index to
 * SetResult before finishing, and onDestroy calls OnFinish after Cancel as well as OK.
 */
package com.pelvaria.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvaria.ares.R;

import java.util.Arrays;
import java.util.List;

public class CFxPickerColors extends Activity implements View.OnClickListener, View.OnTouchListener {
	private CFxGridColorView m_ImageView;
	private Bitmap m_Bitmap;
	private int m_Type;
	private Context m_Context = this;

	/**
	 * Position of the last ACTION_UP relative to the grid view, written by onTouch and read by
	 * onClick.
	 */
	private float m_iClickX = 0;
	private float m_iClickY = 0;
	/**
	 * Selected color index; seeded from the "color" extra and replaced on each grid tap outside
	 * the separator column.
	 */
	private int m_iCurrentIndex = 1;
	/**
	 * Cell and border sizes in pixels, fixed in onCreate and shared by the drawing and the hit
	 * testing.
	 */
	private int m_iCellSize = 0;
	private int m_iBorderSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle extras = this.getIntent().getExtras();
		m_Type = extras.getInt("type");
		m_iCurrentIndex = extras.getInt("color");

		int iScreenWidth = getResources().getDisplayMetrics().widthPixels;

		int iWidthLimit = iScreenWidth;
		// Cells start at 40dp and are shrunk below so the row fits the screen width, leaving 40dp
		// of margin plus one border before, between and after the cells.
		m_iCellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		m_iBorderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		int iCellsHorizontal = 0;
		int iCellsVertical = 0;

		switch (m_Type) {
		case 0:
			iCellsHorizontal = 11;
			iCellsVertical = 24;
			break;
		case 1:
			iCellsHorizontal = 9;
			iCellsVertical = 1;
			break;
		case 2:
			iCellsHorizontal = 7;
			iCellsVertical = 1;
			break;
		}

		int iCalculatedWidth = iWidthLimit - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()) - m_iBorderSize * (iCellsHorizontal + 1);
		// For a 1080px-wide screen at density 3 (40dp = 120px, 3dp border = 9px), type 0 gives
		// (1080 - 120 - 9*12) / 11 = 77, so cells become 77px and the image is 77*11 + 9*12 =
		// 955px wide.
		int iCellSize = iCalculatedWidth / iCellsHorizontal;

		if (m_iCellSize > iCellSize)
			m_iCellSize = iCellSize;

		int iImageWidth = 0;
		int iImageHeight = 0;

		// On each axis the image holds the cells plus one more border than there are cells,
		// matching where the drawing loop places each rectangle.
		switch (m_Type) {
		case 0:
			iImageWidth = m_iCellSize * 11 + m_iBorderSize * 12;
			iImageHeight = m_iCellSize * 24 + m_iBorderSize * 25;
			break;
		case 1:
			iImageWidth = m_iCellSize * 9 + m_iBorderSize * 10;
			iImageHeight = m_iCellSize * 1 + m_iBorderSize * 2;
			break;
		case 2:
			iImageWidth = m_iCellSize * 7 + m_iBorderSize * 8;
			iImageHeight = m_iCellSize * 1 + m_iBorderSize * 2;
			break;
		}

		setContentView(R.layout.colorpicker_grid);

		m_ImageView = (CFxGridColorView) findViewById(R.id.color_picker_image);
		m_ImageView.setLayoutParams(new LinearLayout.LayoutParams(iImageWidth, iImageHeight));
		// The view must be found and initialised before the drawing loop, since SetBrushColor
		// calls Select on it to highlight the preselected cell.
		m_ImageView.Init(m_iCellSize, m_iBorderSize);

		m_Bitmap = Bitmap.createBitmap(iImageWidth, iImageHeight, Bitmap.Config.ARGB_8888);
		Paint brush = new Paint();
		brush.setColor(Color.BLACK);
		brush.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(m_Bitmap);
		canvas.drawColor(Color.WHITE);
		for (int x = 0; x < iCellsHorizontal; x++) {
			for (int y = 0; y < iCellsVertical; y++) {
				// Cell x starts after x cells and x+1 borders; with 77px cells and 9px borders, x
				// = 2 starts at 2*77 + 9*3 = 181.
				float left = m_iCellSize * x + m_iBorderSize * (x + 1);
				float top = m_iCellSize * y + m_iBorderSize * (y + 1);
				RectF r = new RectF(left, top, left + m_iCellSize, top + m_iCellSize);
				SetBrushColor(x, y, brush);
				canvas.drawRoundRect(r, 5, 5, brush);
			}
		}

		m_ImageView.setImageBitmap(m_Bitmap);

		findViewById(R.id.id_dlg_btn_ok).setOnClickListener(this);
		findViewById(R.id.id_dlg_dtn_cancel).setOnClickListener(this);
		findViewById(R.id.id_dlg_btn_help).setVisibility(View.GONE);

		// Both listeners are needed: the touch listener records where the finger lifted, and the
		// click listener acts on that position.
		m_ImageView.setOnClickListener(this);
		m_ImageView.setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CFxColorPickerColorField.OnFinish();
	}

	/**
	 * Paints a cell with the color its index maps to and, if that index is the current one, marks
	 * the cell selected.
	 */
	private void SetBrushColor(int x, int y, Paint brush) {
		int iColorIndex = 1;
		switch (m_Type) {
		case 0:
			// Left columns hold odd indices, right columns even ones, the middle column is a white separator
			if (x > 5) {
				// Row y covers indices 10(y+1) to 10(y+1)+9: x = 6 gives 10(y+1), x = 10 gives
				// 10(y+1)+8, x = 4 gives 10(y+1)+1 and x = 0 gives 10(y+1)+9, so row 0 holds 10 to
				// 19 and row 23 holds 240 to 249.
				iColorIndex = (10 * (y + 1)) + (x - 6) * 2;
				brush.setColor(CFxColorPickerColorField.GetTrueColor(iColorIndex));
			} else if (x < 5) {
				iColorIndex = (10 * (y + 1)) + (5 - x) * 2 - 1;
				brush.setColor(CFxColorPickerColorField.GetTrueColor(iColorIndex));
			} else
				brush.setColor(Color.WHITE);
			break;
		case 1:
			iColorIndex = x + 1;
			brush.setColor(CFxColorPickerColorField.GetTrueColor(iColorIndex));
			break;
		case 2:
			// Type 1 covers indices 1 to 9 and type 2 covers 250 to 256.
			iColorIndex = x + 250;
			brush.setColor(CFxColorPickerColorField.GetTrueColor(iColorIndex));
			break;
		}
		if (iColorIndex == m_iCurrentIndex)
			m_ImageView.Select(x, y);
	}

	@Override
	public void onClick(View view) {
		String sDescription = null;
		// ImageButton clicks come from the dialog buttons, and any other click comes from the grid
		// view. Any button closes the activity, but only OK reports the index first.
		if (view instanceof ImageButton) {
			if (view.getId() == R.id.id_dlg_btn_ok) {
				CFxColorPickerColorField.SetResult(m_iCurrentIndex);
			}
			finish();
		} else  {
			// Dividing by one cell plus one border maps each cell, together with the border before
			// it, to one column: x = 181 with 77px cells and 9px borders gives floor(181 / 86) =
			// 2. The results are then capped to the last column and row.
			int x = (int)Math.floor(m_iClickX / (m_iCellSize + m_iBorderSize));
			int y = (int)Math.floor(m_iClickY / (m_iCellSize + m_iBorderSize));
			switch(m_Type){
			case 0:
				x = Math.min(x, 10);
				y = Math.min(y, 23);
				// These formulas give the same indices SetBrushColor draws: x = 6 gives 10 + 10y
				// and x = 4 gives 11 + 10y. A tap in the separator column returns without changing
				// the selection or showing a toast.
				if(x < 5)
					m_iCurrentIndex = 10 + (5-x)*2 -1 + y*10;
				else if(x > 5)
					m_iCurrentIndex = (x-1)*2 + y*10;
				else 
					return;
				break;
			case 1:
				x = Math.min(x, 8);
				m_iCurrentIndex = x+1;
				y = 0;
				break;
			case 2:
				x = Math.min(x, 6);
				m_iCurrentIndex = x+250;
				y = 0;
				break;
			}
			m_ImageView.Select(x, y);
			sDescription = GetDescriptionString(m_iCurrentIndex);
			Toast.makeText(getApplicationContext(), sDescription, Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int iAction = MotionEventCompat.getActionMasked(event);
		int iIndex = MotionEventCompat.getActionIndex(event);
		// Only the lift position is kept, and it is stored before the event reaches the view's own
		// handling, which is where the click that reads it is raised.
		if (iAction == MotionEvent.ACTION_UP) {
			m_iClickX = MotionEventCompat.getX(event, iIndex);
			m_iClickY = MotionEventCompat.getY(event, iIndex);
		}
		return v.onTouchEvent(event);
	}
	
	
	/**
	 * Builds the toast text from the index and the red, green and blue bytes of its packed color,
	 * taken from bits 16–23, 8–15 and 0–7.
	 */
	private String GetDescriptionString(int colorIndex){
		String sDescription;
		int clrColor = CFxColorPickerColorField.GetTrueColor(colorIndex);

		sDescription = String.format(getResources().getString(R.string.index_color)+": %d, %d, %d", colorIndex, (clrColor >> 16) & 0xff,
				(clrColor >> 8) & 0xff, clrColor & 0xff);
		// For index 256, a text that splits into exactly two lines keeps only its second line.
		if (colorIndex == 256)
		{
			List<String> lst = Arrays.asList(sDescription.split("\n"));
			if (lst.size() == 2)
				sDescription = lst.get(1);
		}
		
		return sDescription;
	}

}
