// Stand-in for XPopup's SimpleCallback (com.lxj.xpopup.interfaces.SimpleCallback): the project's SimpleListener.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.listener.SimpleListener;

public class SimpleCallback extends SimpleListener {
}
