package com.fenlevel.sbi.extras;

import android.support.v4.app.Fragment;

/**
 * Implemented by the activity that hosts the shopping screens: shows a fragment in its content
 * area, "horizontal" or "vertical" telling the slide animation.
 */
public interface FragmentCall {
    void replaceFragment(Fragment fragment, String direcao);
}
