// Stand-in for the Facebook SDK's Sharer.Result (name as the app's code uses it).
package com.facebook.share.a;

public class a_2 {

    private final String postId;

    public a_2(String postId) {
        this.postId = postId;
    }

    public String Cf() {
        return postId;
    }
}
