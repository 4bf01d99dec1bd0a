package com.ci123.pregnancywap.lib.internal;

import android.view.View;

/**
 * Interface that defines methods to internal View methods (setEmptyView(View)).
 * <p/>
 * Useful to call those internal methods, that aren't exposed as public members.
 *
 */
public interface EmptyViewMethodAccessor {

    /**
     * In charge of showing/hiding your EmptyView.
     * Set the view that should be shown when your Adapter is empty.
     * Call this method with something like:
     * <p/>
     * <pre class='prettyprint'>
     * public void setEmptyView(View view){
     * if (!isEmptyViewMethodAccessible()) {
     *
     * mRefreshableView.setEmptyView(view);
     *  } else {
     * setEmptyViewInternal(view);
     *  }
     * }
     * </pre>
     * in your Library extension
     *
     * @param newEmptyView - Empty View to Set
     */
    public void setEmptyView(View newEmptyView);

    /**
     * Used to access the internal method of the View ( e.g. {@code AdapterView.setEmptyView(View)} )
     * <p/>
     * A easy implementation in your Library extension could be like that:
     * <p/>
     * <pre class='prettyprint'>
     * protected void setEmptyViewInternal(View newEmptyView) {
     * ((AdapterView<?>) mRefreshableView).setEmptyView(newEmptyView);
     * }
     * </pre>
     */
    public void setEmptyViewInternal(View newEmptyView);

}
