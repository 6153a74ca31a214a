/*
 * Connects FilterOpController to its layout for ButterKnife. The constructor looks up each
 * required view in source, stores it in the controller's fields, and attaches click listeners that
 * forward to the controller's handlers. Each clickable view is also kept in a private field here,
 * so unbind can detach its listener after the controller's fields are nulled. The constructor must
 * run before any bound field is used, and unbind may run only once.
 */
package com.ralsato.ghostlens.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.splitlens.R;

public class FilterOpController_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings are already cleared.
   */
  private FilterOpController target;

  /**
   * These private copies exist only so that unbind can reach every view that received a listener,
   * including views with no matching field in the controller.
   */
  private View viewVolume;

  private View viewFilter;

  private View viewSize;

  private View viewRotateRight;

  private View viewRotateLeft;

  private View viewBack;

  private View viewNext;

  private View viewSizeOk;

  private View viewSizeImage0;

  private View viewSizeImage1;

  private View viewSizeImage2;

  private View viewSizeImage3;

  private View viewSizeImage4;

  private View viewSizeImage5;

  private View viewSizeVideo0;

  private View viewSizeVideo1;

  private View viewSizeVideo2;

  /**
   * findRequiredView throws IllegalStateException when the id is absent from source, and the
   * quoted text names the field or method that needed it in the message.
   */
  public FilterOpController_ViewBinding(final FilterOpController target, View source) {
    this.target = target;

    View view;
    target.menuFooter = Utils.findRequiredView(source, R.id.footer_filter, "field 'menuFooter'");
    target.filterGallery = Utils.findRequiredViewAsType(source, R.id.llFilterGallery, "field 'filterGallery'", RecyclerView.class);
    target.toolVolume = Utils.findRequiredView(source, R.id.toolVolume, "field 'toolVolume'");
    target.toolSize = Utils.findRequiredView(source, R.id.toolSize, "field 'toolSize'");
    view = Utils.findRequiredView(source, R.id.btnFilterVolume, "field 'btnVolume' and method 'onClickVolume'");
    // One view serves two roles: the controller's field and the click source forwarding to
    // onClickVolume.
    target.btnVolume = view;
    viewVolume = view;
    // The debouncing listener folds a rapid repeat click into one call, so a double tap runs the
    // handler a single time.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVolume();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilterFilter, "field 'btnFilter' and method 'onClickFilter'");
    target.btnFilter = view;
    viewFilter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilterSize, "field 'btnSize' and method 'onClickSize'");
    target.btnSize = view;
    viewSize = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSize();
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeRotateRight, "field 'cbSizeRotateRight' and method 'onClickSizeRotateRight'");
    // castView checks that the view really is a CheckedTextView and throws when the layout uses
    // another class, instead of failing later in the controller.
    target.cbSizeRotateRight = Utils.castView(view, R.id.cbSizeRotateRight, "field 'cbSizeRotateRight'", CheckedTextView.class);
    viewRotateRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeRotateRight(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeRotateLeft, "field 'cbSizeRotateLeft' and method 'onClickSizeRotateLeft'");
    target.cbSizeRotateLeft = Utils.castView(view, R.id.cbSizeRotateLeft, "field 'cbSizeRotateLeft'", CheckedTextView.class);
    viewRotateLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeRotateLeft(v);
      }
    });
    // The back and next buttons only get handlers and no field, so the controller holds no
    // reference to them.
    view = Utils.findRequiredView(source, R.id.btnFilterBack, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilterNext, "method 'onClickNext'");
    viewNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNext();
      }
    });
    // The panel's OK text calls the same onClickSize as btnFilterSize, so both toggle the size
    // panel the same way.
    view = Utils.findRequiredView(source, R.id.tvSizeOk, "method 'onClickSize'");
    viewSizeOk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSize();
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeImage0, "method 'onClickSizeImage'");
    viewSizeImage0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is passed through because onClickSizeImage reads its tag to find the
        // size row.
        target.onClickSizeImage(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeImage1, "method 'onClickSizeImage'");
    viewSizeImage1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeImage(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeImage2, "method 'onClickSizeImage'");
    viewSizeImage2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeImage(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeImage3, "method 'onClickSizeImage'");
    viewSizeImage3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeImage(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeImage4, "method 'onClickSizeImage'");
    viewSizeImage4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeImage(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeImage5, "method 'onClickSizeImage'");
    viewSizeImage5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeImage(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeVideo0, "method 'onClickSizeVideo'");
    viewSizeVideo0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Same pattern as the image boxes: onClickSizeVideo receives the clicked box and reads its
        // tag.
        target.onClickSizeVideo(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeVideo1, "method 'onClickSizeVideo'");
    viewSizeVideo1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeVideo(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cbSizeVideo2, "method 'onClickSizeVideo'");
    viewSizeVideo2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSizeVideo(v);
      }
    });
    // This list order is the index order onActivated uses for labels and the checked state, so it must
    // follow the SizeTable rows.
    target.cbSizeImages = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.cbSizeImage0, "field 'cbSizeImages'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeImage1, "field 'cbSizeImages'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeImage2, "field 'cbSizeImages'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeImage3, "field 'cbSizeImages'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeImage4, "field 'cbSizeImages'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeImage5, "field 'cbSizeImages'", CheckedTextView.class));
    // There are three video boxes, and their list order must follow the VIDEO table rows, just as
    // with the image list.
    target.cbSizeVideos = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.cbSizeVideo0, "field 'cbSizeVideos'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeVideo1, "field 'cbSizeVideos'", CheckedTextView.class), 
        Utils.findRequiredViewAsType(source, R.id.cbSizeVideo2, "field 'cbSizeVideos'", CheckedTextView.class));
  }

  /**
   * Clears everything set in the constructor, so the controller and its views stop referencing
   * each other.
   */
  @Override
  public void unbind() {
    FilterOpController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the work, so a second call fails at the check above instead of
    // running twice.
    this.target = null;

    // Every field the constructor assigned is nulled. Any controller code running after unbind
    // would therefore see null views.
    target.menuFooter = null;
    target.filterGallery = null;
    target.toolVolume = null;
    target.toolSize = null;
    target.btnVolume = null;
    target.btnFilter = null;
    target.btnSize = null;
    target.cbSizeImages = null;
    target.cbSizeVideos = null;
    target.cbSizeRotateLeft = null;
    target.cbSizeRotateRight = null;

    // Each stored view loses its listener, so a late click can no longer reach the controller.
    viewVolume.setOnClickListener(null);
    viewVolume = null;
    viewFilter.setOnClickListener(null);
    viewFilter = null;
    viewSize.setOnClickListener(null);
    viewSize = null;
    viewRotateRight.setOnClickListener(null);
    viewRotateRight = null;
    viewRotateLeft.setOnClickListener(null);
    viewRotateLeft = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewNext.setOnClickListener(null);
    viewNext = null;
    viewSizeOk.setOnClickListener(null);
    viewSizeOk = null;
    viewSizeImage0.setOnClickListener(null);
    viewSizeImage0 = null;
    viewSizeImage1.setOnClickListener(null);
    viewSizeImage1 = null;
    viewSizeImage2.setOnClickListener(null);
    viewSizeImage2 = null;
    viewSizeImage3.setOnClickListener(null);
    viewSizeImage3 = null;
    viewSizeImage4.setOnClickListener(null);
    viewSizeImage4 = null;
    viewSizeImage5.setOnClickListener(null);
    viewSizeImage5 = null;
    viewSizeVideo0.setOnClickListener(null);
    viewSizeVideo0 = null;
    viewSizeVideo1.setOnClickListener(null);
    viewSizeVideo1 = null;
    viewSizeVideo2.setOnClickListener(null);
    viewSizeVideo2 = null;
  }
}
