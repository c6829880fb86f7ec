/*
 * Inflates the fixed about layout without attaching it to the container; the fragment keeps no
 * state and takes no arguments, so newInstance only constructs it.
 */
package ca.dalviro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ca.dalviro.android.R;

/**
 * The about text, shown in the home screen's content area.
 */
public class AboutUsFragment extends Fragment {

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }
}
