/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.lxj.xpopup.listener;

public interface MarkerListener {

}
