package com.quanovo.btchub.channels;

import android.support.v4.app.Fragment;

/**
 * Base of the three channel layouts of a tab that MainActivity puts in its fragment container.
 */
public abstract class ChannelsAbstractFragment extends Fragment {
}
