/*
 * Interface declaring nine operations over name and value strings, event lists, sets of ids and b
 * values; implementations supply all behaviour.
 */
package com.onesignal.f4.b;

import com.onesignal.u2;

import java.util.List;
import java.util.Set;

public interface c {
    void a(String name, String value);
    List<com.onesignal.d4.c.a> b(String name, List<com.onesignal.d4.c.a> events);
    Set<String> c();
    void d(b item);
    List<b> e();
    void f(Set<String> ids);
    void g(b item);
    void h(String name, int weight, b item, u2 callback);
    void i(b item);
}
