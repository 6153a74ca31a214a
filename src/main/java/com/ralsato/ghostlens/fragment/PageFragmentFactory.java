/*
 * Builds help-page fragments. newInstance stores the page position in the argument bundle, and
 * HelpPage reads it back in onCreateView to choose the video or photo help text. The position
 * lives in the arguments rather than a field, so it survives when the platform recreates the
 * fragment.
 */
package com.ralsato.ghostlens.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsato.splitlens.R;

/**
 * Help pages: 0 video, 1 photo.
 */
public final class PageFragmentFactory {
    public static Fragment newInstance(int position) {
        Bundle args = new Bundle();
        // The key must match the one HelpPage reads.
        args.putInt("position", position);
        Fragment page = new HelpPage();
        page.setArguments(args);
        return page;
    }

    /** One page: the help text of its position. Public with no arguments so it can be recreated. */
    public static final class HelpPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help_page, container, false);
            // Any position other than 0 shows the photo text.
            boolean video = getArguments().getInt("position") == 0;
            ((TextView) view.findViewById(R.id.txtHelp)).setText(video ? R.string.help_text_video : R.string.help_text_photo);
            return view;
        }
    }
}
