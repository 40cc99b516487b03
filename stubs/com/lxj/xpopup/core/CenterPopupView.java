// Stand-in for XPopup's CenterPopupView (com.lxj.xpopup.core.CenterPopupView): the content layout centred over a
// dimmed backdrop (see BasePopupView).
package com.lxj.xpopup.core;

import android.content.Context;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }
}
