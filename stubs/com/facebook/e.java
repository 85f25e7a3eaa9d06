// Stand-in for the Facebook SDK's FacebookCallback (name as the app's code uses it).
package com.facebook;

public interface e<RESULT> {

    void p(RESULT result);

    void onCancel();

    void a(FacebookException error);
}
