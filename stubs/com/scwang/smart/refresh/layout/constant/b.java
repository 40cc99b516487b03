// Stand-in for SmartRefreshLayout's SpinnerStyle (com.scwang.smart.refresh.layout.constant.b): the header moves down
// with the content (d = Translate), the only style the app uses.
package com.scwang.smart.refresh.layout.constant;

public class b {
    public static final b d = new b();
}
