// Stand-in for XPopup's AttachPopupView (com.lxj.xpopup.core.AttachPopupView): shown like a centred popup here.
package com.lxj.xpopup.core;

import android.content.Context;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }
}
