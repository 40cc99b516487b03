// Stand-in for XPopup's PopupAnimator (com.lxj.xpopup.b.d): popups here show without animation.
package com.lxj.xpopup.b;

public abstract class d {
}
