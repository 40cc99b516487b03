// Stand-in for XPopup's SimpleCallback under an obfuscated name (com.lxj.xpopup.listener.e): the project's SimpleListener.
package com.lxj.xpopup.listener;

public class e extends SimpleListener {
}
