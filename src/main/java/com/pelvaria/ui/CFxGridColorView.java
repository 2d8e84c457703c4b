/*
 * Draws a red rounded outline around one selected cell of an image laid out as a grid. Init must
 * run before the first draw, because onDraw uses the paint and rectangle it creates.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CFxGridColorView extends ImageView {

    private int m_iCellSize;
    private int m_iBorderSize;
    private int m_iSelectedX;
    private int m_iSelectedY;
    private Paint m_Brush;
    private RectF m_Rect;

    public CFxGridColorView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void Init ( final int cellsize, final int borderSize ){
        m_iCellSize = cellsize;
        m_iBorderSize = borderSize;
        m_Brush = new Paint ();
        m_Brush.setColor ( Color.RED );
        m_Brush.setStyle(Paint.Style.STROKE );
        m_Brush.setStrokeWidth ( m_iBorderSize*2 );
        m_Rect = new RectF ();
    }

    void Select ( int x, int y ) {
        m_iSelectedX = x;
        m_iSelectedY = y;
        invalidate ();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each step covers one cell plus one border. With a cell of 20 and a border of 2, cell (3,
        // 1) gives the edges 66, 22, 90 and 46, and the stroke, twice the border width, is centred
        // on those edges.
        final float l = m_iSelectedX * (m_iCellSize+m_iBorderSize);
        final float t = m_iSelectedY * (m_iCellSize+m_iBorderSize);
        final float r = m_iCellSize+l+m_iBorderSize*2;
        final float b = m_iCellSize+t+m_iBorderSize*2;
        m_Rect.set (l,t,r,b);
        canvas.drawRoundRect ( m_Rect, 5.0f, 5.0f, m_Brush);
    }
}
