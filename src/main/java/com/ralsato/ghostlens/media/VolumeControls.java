/*
 * Builds the volume dialog rows for the mixer's tracks. It adds one row per video track path from
 * getTrackNames, then one for the background audio path, and hides the rest of seven rows whose
 * ids follow R.id.title. Each row's mute icon and seek bar carry the track path as their tag, so
 * the shared click and seek-bar listeners route changes to MediaController by path. The reset
 * button restores every track, and the OK button uses the listener passed in.
 */
package com.ralsato.ghostlens.media;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.splitlens.R;

import java.io.File;

public final class VolumeControls implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  public String trackNames[] = null;
  public String backgroundTrack = null;

  public VolumeControls(View view, View.OnClickListener listener) {
    // Rows are found by consecutive ids starting one past R.id.title, so the layout must define
    // them in that order.
    int firstRowId = 1 + R.id.title;
    trackNames = MediaController.getInstance().mixer.getTrackNames();

    backgroundTrack = MediaController.getInstance().getAudioPath();

    final String label_video = BaseApplication.getContext().getString(R.string.lbl_video);
    int offset = 0;
    if (null != trackNames) {
      for (String path : trackNames) {
        bindTrackRow(view.findViewById(firstRowId + offset++), path, label_video);
      }
    }

    if (null != backgroundTrack) {
      String label_audio = BaseApplication.getContext().getString(R.string.lbl_bkgnd_audio);
      bindTrackRow(view.findViewById(firstRowId + offset++), backgroundTrack, label_audio);
    }

    // Seven rows are assumed in total; those past the tracks shown are hidden.
    while (offset < 7) {
      view.findViewById(firstRowId + offset++).setVisibility(View.GONE);
    }

    // Reset walks the rows in the same order as the constructor. Each track gets volume 20 and
    // setMute(path, false), and its icon is refreshed from isMuted.
    view.findViewById(R.id.tvSetVolumeReset).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Rows are looked up from the reset button's parent view, which must contain them.
        View group = (View) v.getParent();
        int offset = 0;
        if (null != trackNames) {
          for (String path : trackNames) {
            MediaController.getInstance().setVolume(path, 20);
            MediaController.getInstance().setMute(path, false);

            View row = group.findViewById(firstRowId + offset);
            ((SeekBar)row.findViewById(R.id.sbVolume)).setProgress(20);
            updateIcon(row.findViewById(R.id.ivEnable));
            ++offset;
          }
        }
        if (null != backgroundTrack) {

          MediaController.getInstance().setVolume(backgroundTrack, 20);
          MediaController.getInstance().setMute(backgroundTrack, false);

          View row = group.findViewById(firstRowId + offset);
          ((SeekBar)row.findViewById(R.id.sbVolume)).setProgress(20);
          updateIcon(row.findViewById(R.id.ivEnable));
        }
      }
    });
    view.findViewById(R.id.tvSetVolumeOk).setOnClickListener(listener);
  }

  private static void updateIcon(View ivEnable) {
    // The icon is chosen from isMuted for the path stored in the view tag.
    ivEnable.setBackgroundResource(MediaController.getInstance().isMuted((String)ivEnable.getTag()) ? R.drawable.vec_sound_off :R.drawable.vec_sound_on);
  }

  private void bindTrackRow(View row, String path, String label) {
    View enable = row.findViewById(R.id.ivEnable);
    // The background row keeps its space but hides the mute icon, which gets no tag or click
    // handler.
    if (path.equals(backgroundTrack))
      enable.setVisibility(View.INVISIBLE);
    else {
      enable.setTag(path);
      enable.setOnClickListener(this);
      updateIcon(enable);
    }

    SeekBar sb = (SeekBar)row.findViewById(R.id.sbVolume);
    sb.setTag(path);
    sb.setOnSeekBarChangeListener(this);
    // The seek bar starts at the mixer's current volume, which is 0 for an unknown path.
    sb.setProgress(MediaController.getInstance().mixer.getVolume(path));
    ((TextView)row.findViewById(R.id.tvTrackName)).setText(label + " - " + new File(path).getName());
    row.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onClick(View v) {
    // Toggles the muted state read from the mixer, then redraws the icon from the new state.
    boolean mute = !MediaController.getInstance().isMuted((String)v.getTag());

    MediaController.getInstance().setMute((String)v.getTag(), mute);
    updateIcon(v);
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags are forwarded, so setProgress calls from binding or reset do not send the
    // volume again.
    if (fromUser)
      MediaController.getInstance().setVolume((String)seekBar.getTag(), progress);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {

  }
}
