/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.chad.library.adapter.base.c;

public interface c {
    void a();
}
