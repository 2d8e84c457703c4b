/*
 * Holds an optional preferred width and height given in dp, converting each to pixels with the
 * application's display metrics at the moment it is set; -1 means unset.
 */
package com.pelvaria.ui;

import android.util.TypedValue;

import com.pelvaria.ares.CFxApplication;

public class CFxPreferableSizeHandler {

	private int m_iDipWidth  = -1;
	private int m_iDipHeight = -1;
	private int m_iPixelWidth  = -1;
	private int m_iPixelHeight = -1;
	
	public void SetDipWidth(int width) {
		// -1 is ignored rather than stored, so a width once set cannot be cleared; 48dp at density
		// 2 gives 96px, and fractional pixels are truncated.
		if (width != -1) {
			m_iDipWidth = width;
			m_iPixelWidth = (int) TypedValue.applyDimension(
					  TypedValue.COMPLEX_UNIT_DIP,
					  m_iDipWidth,
					  CFxApplication.GetApplication().getResources().getDisplayMetrics()
					);
		}
	}
	public void SetDipHeight(int height) {
		if (height != -1) {
			m_iDipHeight = height;
			m_iPixelHeight = (int) TypedValue.applyDimension(
					  TypedValue.COMPLEX_UNIT_DIP,
					  m_iDipHeight,
					  CFxApplication.GetApplication().getResources().getDisplayMetrics()
					);
		}
	}
	
	public boolean IsWidthSet() {
		return (m_iPixelWidth != -1);
	}
	
	public boolean IsHeightSet() {
		return (m_iPixelHeight != -1);
	}
	public int GetPixelWidth() {
		return m_iPixelWidth;
	}
	public int GetPixelHeight() {
		return m_iPixelHeight;
	}
	
}
