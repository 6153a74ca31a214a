/*
 * Sets up the ImageLoader's RenderScript context and ETC converter on the loader's worker,
 * creating each one only if it is still missing.
 */
package com.ralsato.ghostlens.media;

import android.renderscript.RenderScript;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.texture.EtcConverter;

public final class RenderScriptInitTask extends Task
{
    final ImageLoader imageLoader;

    public RenderScriptInitTask(ImageLoader imageLoader)
    {
        super();
        this.imageLoader = imageLoader;
    }

    @Override
    public final int run(final MediaWorker dispatcher)
    {
        final ImageLoader loader = (ImageLoader) dispatcher;

        try{
            if (loader.renderScript == null){
                loader.renderScript = RenderScript.create(BaseApplication.getContext(), RenderScript.ContextType.NORMAL);
            }

            if (loader.etcConverter == null) {
                loader.etcConverter = new EtcConverter(loader.renderScript);
            }
        }catch (Exception e){
            Crashlytics.logException(e);
            loader.etcConverter = null;
            if (loader.renderScript != null){
                loader.renderScript.destroy();
                loader.renderScript = null;
            }
        }

        return 0;
    }
}
