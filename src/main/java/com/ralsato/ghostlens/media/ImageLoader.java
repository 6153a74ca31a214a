/*
 * Runs a single background worker that turns an image source into an ETC1-compressed texture and
 * hands it back on the EventBus. load queues a LoadTask carrying a fresh ImageRequest. The task
 * reads the EXIF orientation from one stream, decodes the bitmap separately, and then encodes it
 * with the RenderScript EtcConverter if RenderScriptInitTask set one up, or with JniUtil if not.
 * The worker and the setup job share the loader's renderScript and etcConverter fields, and the
 * setup job is the first one queued. The failure paths it handles post the request without an
 * image.
 */
package com.ralsato.ghostlens.media;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.event.ImageRequest;
import com.ralsato.ghostlens.jni.JniUtil;
import com.ralsato.ghostlens.texture.EtcConverter;
import com.ralsato.ghostlens.texture.EtcTexture;
import com.ralsato.ghostlens.util.BitmapLoader;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class ImageLoader extends MediaWorker
{
    /**
     * Created on the first getInstance call; creating it starts the worker thread.
     */
    private static ImageLoader instance = null;

    /**
     * Both stay null unless RenderScriptInitTask succeeds; while etcConverter is null, encoding uses
     * JniUtil.encodeBitmap instead of RenderScript.
     */
    RenderScript renderScript = null;
    EtcConverter etcConverter = null;

    private ImageLoader()
    {
        super("ImageLoaderThread");
        // The worker runs from the start; RenderScript is set up as its first job.
        start();
        postJob(new RenderScriptInitTask(this));
    }

    /**
     * Holds the source and request until the worker runs it; the source may be a byte array or
     * anything DataSource.Factory accepts.
     */
    private static final class LoadTask extends  Task{
        private Object source;
        private ImageRequest request;

        LoadTask(Object source, ImageRequest request){
            this.source = source;
            this.request = request;
        }


        @Override
        public final int run(final MediaWorker dispatcher){
            // LoadTask is private and only posted by load, so the dispatcher is this loader.
            final ImageLoader loader = (ImageLoader) dispatcher;

            InputStream is = null;
            DataSource dataSource = null;
            int orientation = 0;

            Bitmap bitmap;
            ImageRequest request = this.request;
            Object data = this.source;

            try {
                if (data instanceof byte[]) {
                    byte[] bytes = (byte[]) data;
                    is = new ByteArrayInputStream(bytes);
                } else {
                    // For sources other than byte arrays, the stream comes from a DataSource, and
                    // its path is copied onto the request.
                    dataSource = DataSource.Factory.create(data);
                    if (dataSource != null) {
                        is = dataSource.openStream();
                        request.path = dataSource.getPath();
                    }
                }

                if (null == is) {
                    Crashlytics.log(Log.ERROR, loader.tag, "Create inputStream failed!" + data.toString());
                    EventBus.getDefault().post(request);
                    return 0;
                } else{
                    // This stream is used only for EXIF and is closed afterwards. The bitmap is
                    // decoded from the original data or DataSource, so a failure here leaves
                    // orientation at 0 but still tries the decode.
                    android.support.media.ExifInterface exifInterface = new android.support.media.ExifInterface(is);
                    orientation = exifInterface.getAttributeInt(android.support.media.ExifInterface.TAG_ORIENTATION, android.support.media.ExifInterface.ORIENTATION_UNDEFINED);
                }
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, loader.tag, "Read orientation failed!" + data.toString());
            }
            finally {
                // Closed whether or not the orientation could be read.
                if (is != null)
                    try { is.close(); } catch (IOException ignore) {}
            }

            try {
                if (null == dataSource){
                    // dataSource is null here for byte-array input, or when creating or opening it
                    // threw, so BitmapLoader receives the raw data.
                    bitmap = BitmapLoader.load(data);
                }else{
                    bitmap = BitmapLoader.load(dataSource);
                }
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, loader.tag, "Decode image failed!" + request.path);
                Crashlytics.logException(e);
                EventBus.getDefault().post(request);
                return 0;
            }

            if (null == bitmap) {
                Crashlytics.log(Log.ERROR, loader.tag, "Decode image return null!" + request.path);
                EventBus.getDefault().post(request);
                return 0;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // ETC1 size for the dimensions aligned to 4x4 blocks
            int etcSize = (((width + 3) & ~3) * ((height + 3) & ~3)) >> 1;

            request.orientation = orientation;

            // Without the RenderScript converter, the native encoder fills a direct buffer
            // instead.
            if (loader.etcConverter == null){
                encodeToBuffer(width, height, etcSize, bitmap, request);
            } else {
                try {
                    int bytesPerPixel = 4;
                    Allocation inAlloc = null;
                    short[] output = null;

                    // A bitmap that reports no config is uploaded with script and texture usage
                    // and treated as 4 bytes per pixel. Any config other than ARGB_8888 or RGB_565
                    // leaves inAlloc null, so no image is attached and the request is posted
                    // empty.
                    if (bitmap.getConfig() == null) {
                        inAlloc = Allocation.createFromBitmap(loader.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE);
                    } else if (bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
                        inAlloc = Allocation.createFromBitmap(loader.renderScript, bitmap);
                        bytesPerPixel = 4;
                    } else if (bitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
                        inAlloc = Allocation.createFromBitmap(loader.renderScript, bitmap);
                        bytesPerPixel = 2;
                    }

                    if (inAlloc != null) {
                        // etcSize counts bytes, so half as many shorts hold the compressed data;
                        // for example, 32 bytes become 16 shorts.
                        output = new short[(etcSize >> 1)];
                        loader.etcConverter.setPixelSize(bytesPerPixel);
                        loader.etcConverter.setInput(inAlloc);
                        // One U16_4 element, 8 bytes, per 4x4 block of the padded image, with at
                        // least one. Example: 5x7 pads to 8x8, so etcSize 32 gives 4 elements.
                        int outputSizeInElement = etcSize / 8;
                        if (outputSizeInElement < 1) {
                            outputSizeInElement = 1;
                        }
                        Allocation outAlloc = Allocation.createSized(loader.renderScript, Element.U16_4(loader.renderScript), outputSizeInElement);
                        loader.etcConverter.setOutput(outAlloc);
                        // The result is copied out of the output allocation before both
                        // allocations are destroyed and the converter's input is cleared.
                        outAlloc.copyTo(output);
                        outAlloc.destroy();
                        loader.etcConverter.setInput(null);
                        inAlloc.destroy();
                    }

                    if (output != null) {
                        request.image = new EtcTexture.Image(width, height, ShortBuffer.wrap(output));
                    }
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, loader.tag, "Convert ot ETC1 by render script failed!" + request.path);
                    Crashlytics.logException(e);
                    // Any RenderScript failure falls back to the native encoder with the same
                    // padded size.
                    encodeToBuffer(width, height, etcSize, bitmap, request);
                }
            }
            // The pixels are no longer needed once compressed, so the bitmap is recycled before
            // the request is posted.
            bitmap.recycle();

            EventBus.getDefault().post(request);

            return 0;
        }
    }

    /**
     * Only queues the work; type and isFront travel on the request, and the result arrives later
     * as an EventBus post.
     */
    public final void load(Object source, boolean isFront, int type)
    {
        ImageRequest request = new ImageRequest(type);

        request.isFront = isFront;
        postJob(new LoadTask(source, request));
    }

    /**
     * Allocates a direct buffer of exactly etcSize bytes in native byte order for
     * JniUtil.encodeBitmap to fill.
     */
    private static void encodeToBuffer(int width, int height, int etcSize, Bitmap bitmap, ImageRequest imageRequest) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(etcSize).order(ByteOrder.nativeOrder());
        JniUtil.encodeBitmap(bitmap, buffer);
        imageRequest.image = new EtcTexture.Image(width, height, buffer);
    }

    public static ImageLoader getInstance()
    {
        if (instance == null){
            instance = new ImageLoader();
        }

        return instance;
    }
}
