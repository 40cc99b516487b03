/*
 * Base class with empty no-op defaults for each popup lifecycle hook, so a subclass overrides only
 * the events it cares about and inherits the rest unchanged.
 */
package com.lxj.xpopup.listener;

import com.lxj.xpopup.core.BasePopupView;

public class SimpleListener {

    public void onCreated(BasePopupView popupView){}

    public void beforeShow(BasePopupView popupView){}

    public void onShow(BasePopupView popupView){}

    public void onDismiss(BasePopupView popupView){}

    public void beforeDismiss(BasePopupView popupView){}

    /**
     * The only hook with a result; the default false leaves the decision to whatever code invokes
     * it.
     */
    public boolean onBackPressed(BasePopupView popupView){return false;}

    public void onClickOutside(BasePopupView popupView){}

    public void onDrag(BasePopupView popupView, int value, float percent, boolean upOrLeft){}

    public void onKeyBoardStateChanged(BasePopupView popupView, int height){}
}
