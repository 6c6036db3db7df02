// Stand-in for the iFlytek speech SDK's InitListener: told the outcome of creating a recognizer (0 is success).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
