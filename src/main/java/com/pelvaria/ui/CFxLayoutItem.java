package com.pelvaria.ui;

import java.util.Vector;

/**
 * A widget of the native dialog layouts. Sizes are set in dip and read back in pixels; -1 means
 * no preferable size. Containers record their children and apply pending changes in Validate.
 */
public interface CFxLayoutItem
{
	void SetPreferableSize(int iWidthInDip, int iHeightInDip);

	int GetPreferableWidth();

	int GetPreferableHeight();

	int GetCalculatedWidth();

	int GetCalculatedHeight();

	boolean IsWidthExpanding();

	boolean IsHeightExpanding();

	/**
	 * Brings the Android view in line with the recorded state and marks the item valid.
	 */
	void Validate();

	boolean IsValid();

	void Invalidate();

	void SetWeight(float weight);

	float GetWeight();

	void SetVisible(boolean bVisible);

	boolean IsVisible();

	/**
	 * The layout children, or null for an item that holds none.
	 */
	Vector<CFxLayoutItem> GetChildren();

	void SetParent(CFxLayoutItem parent);

	CFxLayoutItem GetParent();
}
