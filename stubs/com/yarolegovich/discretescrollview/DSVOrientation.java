/*
 * Stand-in for discrete-scrollview's DSVOrientation (the library is not served; see README).
 */
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    HORIZONTAL, VERTICAL
}
