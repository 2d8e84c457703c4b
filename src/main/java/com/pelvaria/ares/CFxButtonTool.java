package com.pelvaria.ares;

import android.content.Context;

/**
 * Class CFxButtonTool
 *
 * A ribbon button that runs its command. Without a caption it is a bare icon button (rows of the
 * layer, layout and plugin lists set command and icon later).
 */
public class CFxButtonTool extends CFxTool
{
    public CFxButtonTool(Context context)
    {
        super(context, "", 0, "");
        m_Command = "";
        m_Caption = "";
    }

    public CFxButtonTool(Context context, String command, String label, int iconId, String iconName)
    {
        super(context, label, iconId, iconName);
        m_Command = command;
        m_Caption = label;
    }

    /**
     * The button does not stay active: it is released and the document runs its command.
     */
    @Override
    public void DoAction()
    {
        CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
        if (doc == null)
            return;

        if (doc.GetRibbonBar().getActiveTool() == this)
            doc.GetRibbonBar().SetActiveTool(null);

        doc.onClick(this);
    }
}
