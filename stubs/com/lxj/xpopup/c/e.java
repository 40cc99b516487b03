// Stand-in for XPopup's SimpleCallback under an obfuscated name (com.lxj.xpopup.c.e): the project's SimpleListener.
package com.lxj.xpopup.c;

import com.lxj.xpopup.listener.SimpleListener;

public class e extends SimpleListener {
}
