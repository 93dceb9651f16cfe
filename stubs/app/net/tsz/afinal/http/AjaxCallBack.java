// Stand-in for afinal's AjaxCallBack (the library is not served): the callbacks that FinalHttp
// delivers on the main thread. Callers call super, so each body is empty.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
