/*
 * Single-method callback that receives an integer code through onCode.
 */
package app.call;

public interface CodeListener {
    void onCode(int code);
}
