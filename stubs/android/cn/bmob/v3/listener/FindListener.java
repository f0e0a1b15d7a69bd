// Stand-in for Bmob SDK's FindListener (old API): the rows a query found, on the main thread.
package cn.bmob.v3.listener;

import java.util.List;

/** T, the row class, is read from the subclass's type argument (new FindListener&lt;News&gt;() {...}). */
public abstract class FindListener<T> {
    public abstract void onSuccess(List<T> list);

    public abstract void onError(int code, String msg);
}
