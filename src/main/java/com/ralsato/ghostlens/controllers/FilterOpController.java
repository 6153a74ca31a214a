/*
 * Runs the filter step of the editor. Activation hides the blend controls, shows a footer with
 * filter, volume and size tools, applies the saved export size, and labels the size boxes for the
 * current image or video mode; onDeactivated undoes this. Panels open through
 * activity.showToolbar, and onSelectionChanged keeps the matching footer button selected, so
 * pressing a selected button calls onVideoModeChanged instead of opening its panel again. Size
 * choices all go through applySize, which queues a resize on the effect view. onDrawFrame blends
 * the filter output over the frame while a filter is set.
 */
package com.ralsato.ghostlens.controllers;

import android.opengl.GLES20;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.adapter.FilterAdapter;
import com.ralsato.ghostlens.adapter.ItemSelectedListener;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.camera2.ModeIds;
import com.ralsato.ghostlens.gl.GlOutput;
import com.ralsato.ghostlens.gl.GlRenderer;
import com.ralsato.ghostlens.e.filter.FilterFactory;
import com.ralsato.ghostlens.media.CodecConfig;
import com.ralsato.ghostlens.media.MediaController;
import com.ralsato.ghostlens.media.VolumeControls;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.Analytics;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.SizeTable;
import com.ralsato.ghostlens.view.ApplyRatioTask;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.view.RenderThread;
import com.ralsato.splitlens.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class FilterOpController extends BaseController {
    /**
     * Both stay null unless the constructor saw that a purchase is needed and bit 0 of the
     * purchase flags is set, which is why hideAd and onActivated check adView for null.
     */
    private ViewGroup adContainer = null;
    private AdView adView = null;

    @BindView(R.id.footer_filter)  View menuFooter;
    @BindView(R.id.llFilterGallery)  RecyclerView filterGallery;
    private FilterAdapter filterAdapter;
    /**
     * True from onActivated until onDeactivated; the ad listener reads it so that a late load
     * cannot reveal the container while another mode is showing.
     */
    private boolean filterActive = false;
    @BindView(R.id.toolVolume)  View toolVolume;
    @BindView(R.id.toolSize)  View toolSize;
    @BindView(R.id.btnFilterVolume)  View btnVolume;
    @BindView(R.id.btnFilterFilter)  View btnFilter;
    @BindView(R.id.btnFilterSize)  View btnSize;
    /**
     * The list index is the SizeTable row: onActivated labels box i with IMAGE row i and checks it
     * when i equals selectedSize.
     */
    @BindViews({R.id.cbSizeImage0, R.id.cbSizeImage1, R.id.cbSizeImage2, R.id.cbSizeImage3,
            R.id.cbSizeImage4, R.id.cbSizeImage5}) List<CheckedTextView> cbSizeImages;
    @BindViews({R.id.cbSizeVideo0, R.id.cbSizeVideo1, R.id.cbSizeVideo2}) List<CheckedTextView> cbSizeVideos;
    @BindView(R.id.cbSizeRotateLeft) CheckedTextView cbSizeRotateLeft;
    @BindView(R.id.cbSizeRotateRight) CheckedTextView cbSizeRotateRight;
    /**
     * Row index into the active SizeTable that was last applied. It stays -1 until onActivated applies
     * the saved preference, so no size box is checked before that.
     */
    private int selectedSize = -1;
    /**
     * Replaced on every activation and null until the first one, so onClickVolume tests it before
     * use.
     */
    private VolumeControls volumeTool = null;

    /* Operating mode details. */
    @Override
    public final int getModeId() { return ModeIds.FILTER; }
    @Override
    public final int handleTouch(MotionEvent event) { return 8; }

    @Override
    public final void onActivated(BaseController prev) {
        // Set before anything else so that an ad callback arriving during activation already sees
        // the mode as active.
        filterActive = true;
        activity.setBlendVisibility(View.GONE);
        activity.onVideoModeChanged();
        // Entering always starts with no filter. onDeactivated resets the gallery selection to 0 to
        // match.
        effectView.setFilter(null);
        menuFooter.setVisibility(View.VISIBLE);
        // The volume tool can only be opened when the clip has audio.
        btnVolume.setEnabled( BaseEffectView.hasAudio() );
        AppSettings prefs = new AppSettings();
        if ( BaseEffectView.isVideoMode() ) {
            // Running applySize before the labelling loop matters: it sets selectedSize, which the
            // loop compares against. For example, a saved video size of 1 checks cbSizeVideos[1]
            // and clears the other two. With no saved value, row 0 is used.
            applySize(prefs.getInt(AppSettings.exportVideoSizeKey, 0));
        }
        else {
            applySize(prefs.getInt(AppSettings.exportImageSizeKey, 0));
        }
        // A fresh VolumeControls is bound to toolVolume each time the mode is entered, and its
        // clicks go to onVideoModeChanged.
        volumeTool = new VolumeControls(toolVolume, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onVideoModeChanged();
            }
        });

        View group = toolSize.findViewById(R.id.llToolSizeImage);
        List<CheckedTextView> checks;
        SizeTable sizes;
        // Only one of the two size groups is visible. checks and sizes must come from the same
        // mode, or the labels would show another table's rows.
        if ( BaseEffectView.isVideoMode() ) {
            sizes = SizeTable.VIDEO;
            group.setVisibility(View.GONE);
            group = toolSize.findViewById(R.id.llToolSizeVideo);
            group.setVisibility(View.VISIBLE);
            checks = cbSizeVideos;
        }
        else {
            sizes = SizeTable.IMAGE;
            group.setVisibility(View.VISIBLE);
            group = toolSize.findViewById(R.id.llToolSizeVideo);
            group.setVisibility(View.GONE);
            checks = cbSizeImages;
        }
        // This is the same ratio rule applySize uses, so each label matches the size that box
        // would apply: 1.0 for square output, otherwise the GL output aspect ratio.
        float ratio = effectView.isSquare() ? 1.0f : GlOutput.getAspectRatio();
        int i = 0;
        for (CheckedTextView ctv : checks) {
            ctv.setText(sizes.getWidth(i, ratio) + " x " + sizes.getHeight(i, ratio));
            ctv.setChecked(i == selectedSize);
            ++i;
        }

        group = toolSize.findViewById( R.id.llToolSizeRotate );
        if ( effectView.isSquare() ) group.setVisibility( View.GONE );
        else {      //  Aspect ratio != 1:1.
            group.setVisibility( View.VISIBLE );
            // Export rotation 90 checks the right box, -90 checks the left box, and any other
            // value leaves both clear.
            int deg = effectView.getExportRotation();
            cbSizeRotateRight.setChecked( 90 == deg);
            cbSizeRotateLeft.setChecked( -90 == deg);
        }

        showAd();

        // The banner is reloaded only when a purchase is needed and the output is square; in every
        // other case it is hidden.
        if ( PurchaseManager.getInstance().needsPurchase() && effectView.isSquare() )  {
            if (null != adView) {
                // Undoes hideAd from an earlier exit.
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
        else hideAd();
    }

    @Override
    public final void onDeactivated(BaseController next) {
        // Undoes onActivated: restores the blend controls, hides this footer, clears the filter and
        // its gallery selection, and hides the ad.
        activity.resetVideoControls();
        activity.showToolbar(null);
        activity.setBlendVisibility(View.VISIBLE);
        menuFooter.setVisibility(View.GONE);
        // The ad is hidden here and shown again only by the next onActivated, which also fires a
        // new load.
        filterAdapter.setSelectedPosition(0);
        effectView.setFilter(null);
        filterActive = false;
        hideAd();
    }

    @Override
    public final void onDrawFrame(BaseEffectView view) {
        // If a filter is set but filterOutput is still null, this frame draws nothing.
        if (null == view.currentFilter) { //  No filter: plain refresh.
            view.refresh();
        }
        else {
            if ( null != view.filterOutput ) {
                // Color uses premultiplied-alpha blending (source weight one, destination weighted
                // by one minus source alpha), while alpha values are summed. The filter output is
                // then drawn over whatever is already in the target.
                GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                        GLES20.GL_ONE, GLES20.GL_ONE);
                GLES20.glEnable( GLES20.GL_BLEND );
                GlRenderer.get(1).draw(view.filterOutput, GlOutput.transform);
            }
        }
    }

    /* Utility methods. */
    private void hideAd() { if ( null != adView ) adView.setVisibility(View.GONE); }
    /**
     * Records the row, computes the width and height from the mode's table and the same ratio rule
     * as onActivated, and queues an ApplyRatioTask, so the resize happens later on the effect
     * view's queue rather than inside this call. In video mode the same index also selects the
     * codec bitrate, so video rows and bitrate indices share one numbering. The preference is not
     * written here.
     */
    private void applySize(int sizeIndex) {
        selectedSize = sizeIndex;
        SizeTable sizes = BaseEffectView.isVideoMode() ? SizeTable.VIDEO : SizeTable.IMAGE;
        float ratio = effectView.isSquare() ? 1.0f : GlOutput.getAspectRatio();
        int height = sizes.getHeight(sizeIndex, ratio);
        int width = sizes.getWidth(sizeIndex, ratio);
        effectView.queueTask(new ApplyRatioTask(effectView, width, height));
        if (BaseEffectView.isVideoMode()) CodecConfig.setBitrateIndex(sizeIndex);
    }
    @Override
    final void showAd() { AdHelper.getInstance().show(activity, 5, BaseEffectView.isVideoMode(), null ); }
    /**
     * This is both the system back action and the footer back button's action (via onClickBack).
     * Without an export running, it returns to the PROCESS mode.
     */
    @Override
    public final void handleBack() {
        // While an export runs, back stops that work instead of leaving the
        // mode.
        if (effectView.exporting) activity.cancelExport();
        else activity.switchOpController(ModeIds.PROCESS);
    }

    /* UI event handlers. */
    @OnClick(R.id.btnFilterBack)
    void onClickBack() {
        handleBack();
    }

    @OnClick(R.id.btnFilterFilter)
    void onClickFilter() {
        // Acts as a toggle: the button is selected only while the gallery panel is open (see
        // onSelectionChanged).
        if ( btnFilter.isSelected() ) activity.onVideoModeChanged();
        else activity.showToolbar(filterGallery);
    }

    @OnClick(R.id.btnFilterNext)
    void onClickNext() {
        RecordActivity act = activity;
        // Video export shows a progress dialog starting at 0, while image export shows only a
        // loading indicator.
        if ( BaseEffectView.isVideoMode() ) act.showProgressDialog(0);
        else act.showLoading();
        // Analytics are logged only when the process controller exists and is in square mode; the
        // event carries its backgroundIndex as "content".
        if ( null != act.processController ) {
            ProcessOpController op = act.processController;
            if ( op.isSquareMode() ) {
                int sel = op.backgroundIndex;
                if ( null == Analytics.analytics ) String.valueOf(sel);
                else {
                    Bundle params = new Bundle();
                    params.putInt( "content", sel );
                    Analytics.analytics.logEvent( "square_bkgnd", params );
                }
            }
        }
        RenderThread thread = act.surfaceThread;
        // The export starts by calling the render thread's callback directly from this click
        // handler, passing the thread's EGL core and window surface.
        thread.callback.onExport(thread.eglCore, thread.windowSurface);
    }

    /**
     * The panel's OK text is bound here too, so it behaves like a second press of the size button
     * while that button is selected.
     */
    @OnClick({R.id.btnFilterSize, R.id.tvSizeOk})
    void onClickSize() {
        if ( btnSize.isSelected() ) activity.onVideoModeChanged();
        else activity.showToolbar(toolSize);

    }

    @OnClick({R.id.cbSizeImage0, R.id.cbSizeImage1, R.id.cbSizeImage2, R.id.cbSizeImage3,
            R.id.cbSizeImage4, R.id.cbSizeImage5})
    void onClickSizeImage( View v ) {
        // The tag must be a numeric String. A non-numeric tag makes Integer.valueOf throw
        // NumberFormatException, and a non-String tag fails the cast.
        int index = Integer.valueOf((String) v.getTag());
        // Only the clicked box ends up checked, so the boxes act as a single-choice group.
        for (CheckedTextView ctv : cbSizeImages) {
            if (ctv.equals(v)) {
                // The size index is the box's tag, so it does not depend on the order of the
                // ids in R.
                applySize(index);
                ctv.setChecked(true);
            } else ctv.setChecked(false);
        }
    }

    @OnClick(R.id.cbSizeRotateLeft)
    void onClickSizeRotateLeft( View v ) {
        // The export rotation follows the box after toggling: checked gives -90 and unchecked
        // gives 0. The right box is always cleared, so at most one direction is active.
        cbSizeRotateLeft.toggle();
        effectView.setExportRotation( cbSizeRotateLeft.isChecked() ? -90 : 0 );
        cbSizeRotateRight.setChecked(false);
    }

    @OnClick(R.id.cbSizeRotateRight)
    void onClickSizeRotateRight( View v ) {
        // This mirrors the left box with 90: a second click on a checked right box unchecks it and
        // sets rotation 0.
        cbSizeRotateRight.toggle();
        effectView.setExportRotation( cbSizeRotateRight.isChecked() ? 90 : 0 );
        cbSizeRotateLeft.setChecked(false);
    }

    @OnClick({R.id.cbSizeVideo0, R.id.cbSizeVideo1, R.id.cbSizeVideo2})
    void onClickSizeVideo( View v ) {
        int index = Integer.valueOf((String) v.getTag());
        for (CheckedTextView ctv : cbSizeVideos) {
            if (ctv.equals(v)) {
                // The size index is the box's tag, so it does not depend on the order of the
                // ids in R.
                applySize(index);
                ctv.setChecked(true);
            } else ctv.setChecked(false);
        }
    }

    @OnClick(R.id.btnFilterVolume)
    void onClickVolume() {
        if ( btnVolume.isSelected() ) activity.onVideoModeChanged();
        else {
            if ( null != volumeTool ) {
                VolumeControls tool = volumeTool;
                // backgroundTrack is refreshed from MediaController on every open, so a music
                // track added or removed since the last open is picked up.
                tool.backgroundTrack = MediaController.getInstance().getAudioPath();
                //  Hide the view that follows the track sliders when there is no music track.
                if ( null == tool.backgroundTrack )
                    toolVolume.findViewById(1 + R.id.title + (null == tool.trackNames ? 0 : tool.trackNames.length)).setVisibility(View.GONE);
            }
            activity.showToolbar(toolVolume);
        }
    }

    /* Constructor. */
    public FilterOpController(final RecordActivity activity, BaseEffectView effectView) {
        // The base constructor runs first so that activity and effectView are set before the
        // binding and listeners below use them.
        super(activity, effectView);
        // ButterKnife builds FilterOpController_ViewBinding against the activity, which fills the
        // bound fields and attaches the click handlers.
        ButterKnife.bind(this, activity);
        filterGallery = (RecyclerView) activity.findViewById(R.id.llFilterGallery);
        // The gallery stays hidden until onClickFilter passes it to showToolbar.
        filterGallery.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation( LinearLayoutManager.HORIZONTAL );
        filterGallery.setLayoutManager(layoutManager);
        filterGallery.setHasFixedSize(true);
        filterAdapter = new FilterAdapter( new ItemSelectedListener() {
            @Override
            public void onItemSelected( int position ) {
                // Position 0 is "no filter". Any later position maps to factory index position -
                // 1, so gallery item 3 creates filter 2.
                effectView.setFilter( (position <= 0) ? null :
                        FilterFactory.create( position - 1, BaseApplication.getContext() ) );
            }
        } );
        filterGallery.setAdapter(filterAdapter);

        if ( PurchaseManager.getInstance().needsPurchase() ) {
            // The ad view is built only when a purchase is needed and bit 0 of flags is set.
            boolean hasAd = 0L != (1L & PurchaseManager.getInstance().flags);
            if ( hasAd ) {
                adContainer = (ViewGroup) activity.findViewById(R.id.adView);
                adView = new AdView(activity);
                adView.setAdSize(AdSize.a);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdListener( new AdListener() {
                    @Override
                    public final void b() {
                        super.b();
                        // The container is revealed only while filterActive is set, so a callback
                        // after onDeactivated leaves it hidden.
                        if ( filterActive ) adContainer.setVisibility(View.VISIBLE);
                    }
                });
                // The ad view is added to the container once, here; after that only visibility and
                // loads change.
                adContainer.addView(adView);
            }
        }
    }

    /* Selection handlers */
    @Override
    public final void onSelectionChanged( View prev, View next ) {
        // The previous panel's button is deselected before the next one is selected, which keeps
        // at most one of the three buttons selected. Leaving the gallery also moves its highlight
        // back to position 0.
        if (prev == filterGallery) {
            filterAdapter.setSelectedPosition(0);
            btnFilter.setSelected(false);
        }
        else if ( prev == toolVolume ) btnVolume.setSelected(false);
        else if ( prev == toolSize ) btnSize.setSelected(false);

        if (next == filterGallery) btnFilter.setSelected(true);
        else if ( next == toolVolume ) btnVolume.setSelected(true);
        else if ( next == toolSize ) btnSize.setSelected(true);
    }
}
