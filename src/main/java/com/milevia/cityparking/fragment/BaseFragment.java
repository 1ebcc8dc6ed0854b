/*
 * Base for fragments that inflate the layout id a subclass returns and then run that subclass's
 * view, listener and data hooks. The fragment's hidden flag goes into the saved-state bundle and
 * is applied again when the fragment is re-created, so a restored fragment comes back hidden or
 * shown as it was when saved.
 */
package com.milevia.cityparking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragment extends Fragment {
    /**
     * Holds the inflated view. It stays null until onCreateView runs while the fragment is added,
     * and every onCreateView call returns it.
     */
    protected View rootView;

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void initListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on re-creation. The flag saved in onSaveInstanceState decides whether the
        // fragment is hidden or shown, in a transaction that is committed right away.
        if (savedInstanceState != null) {
            boolean isSupportHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isSupportHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is not added, nothing is inflated and no hook runs, so the method
        // returns the earlier rootView, or null on the first call.
        if (isAdded()) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            // rootView is already set when these hooks run; they always run in the order
            // views, then listeners, then data.
            initView();
            initListener();
            initData();
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one onCreate reads, or restored fragments will always be shown.
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden());
    }
}
