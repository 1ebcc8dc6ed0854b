package com.milevia.cityparking.fragment;

/**
 * Adds nothing; all behavior comes from BaseWebFragment.
 */
public class WebFragment extends BaseWebFragment {

}
