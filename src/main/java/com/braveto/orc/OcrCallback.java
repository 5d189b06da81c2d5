/*
 * Receives a recognition request's outcome: response text on success, or on failure.
 */
package com.braveto.orc;

public interface OcrCallback {

    void onSuccess(String result);

    void onFailure(String msg);
}
