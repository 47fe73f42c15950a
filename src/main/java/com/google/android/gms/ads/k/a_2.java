/*
 * Interface with two no-argument methods, one returning an int and one returning a String.
 */
package com.google.android.gms.ads.k;

public interface a_2 {
    int K();
    String H();
}
