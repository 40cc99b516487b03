// Stand-in for XPopup's Builder under its obfuscated name (com.lxj.xpopup.a.a_2): the same builder as XPopup.Builder.
package com.lxj.xpopup.a;

import android.content.Context;

import com.lxj.xpopup.XPopup;

public class a_2 extends XPopup.Builder {
    public a_2(Context context) {
        super(context);
    }
}
