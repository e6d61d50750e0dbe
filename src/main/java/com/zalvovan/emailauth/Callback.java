package com.zalvovan.emailauth;

public interface Callback {
    void onReceived(Response response);
}
