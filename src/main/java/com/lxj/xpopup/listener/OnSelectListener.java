/*
 * Single callback taking a selected item's position and its text.
 */
package com.lxj.xpopup.listener;

public interface OnSelectListener {

    void onSelect(int position, String text);
}
