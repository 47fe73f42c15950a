/*
 * Interface of seven void methods, one taking an int and one taking an a_2.
 */
package com.google.android.gms.ads.k;

public interface b_2 {
    void J();
    void b(int i);
    void m();
    void n();
    void p();
    void q();
    void a(a_2 i);
}
