// Stand-in for utilcode's ObjectUtils: null-safe equals.
package com.blankj.utilcode.util;

import java.util.Objects;

public final class ObjectUtils {
    public static boolean equals(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }
}
