/*
 * Natives of com.ralsato.ghostlens.jni.JniUtil: ETC1 encoding of a Bitmap and the audio mixer.
 * Plain C (no NDK header): the Bitmap is read through its own Java methods.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- ETC1 (OES_compressed_ETC1_RGB8), individual mode only ---- */

static const int kModifiers[8][4] = {
    {2, 8, -2, -8}, {5, 17, -5, -17}, {9, 29, -9, -29}, {13, 42, -13, -42},
    {18, 60, -18, -60}, {24, 80, -24, -80}, {33, 106, -33, -106}, {47, 183, -47, -183}};

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* Pixel (x, y) of a 4x4 block belongs to sub-block 1 when flipped (2x4 halves top/bottom) puts
 * it in rows 2-3, or unflipped (halves left/right) in columns 2-3. */
static int inSecond(int x, int y, int flip) { return flip ? y >= 2 : x >= 2; }

/* Encodes one sub-block: base = average colour as 4 bits, best table, per-pixel modifier index.
 * Returns the squared error; the indices are or'ed into *bits (MSB at k + 16, LSB at k). */
static long encodeHalf(const uint8_t rgb[16][3], int flip, int half, int *base, int *table,
                       uint32_t *bits) {
    int sum[3] = {0, 0, 0}, c, t, x, y;
    for (y = 0; y < 4; y++)
        for (x = 0; x < 4; x++)
            if (inSecond(x, y, flip) == half)
                for (c = 0; c < 3; c++) sum[c] += rgb[y * 4 + x][c];
    for (c = 0; c < 3; c++) base[c] = (sum[c] * 15 + 4 * 255) / (8 * 255); /* round(avg*15/255) */
    long best = -1;
    for (t = 0; t < 8; t++) {
        long err = 0;
        uint32_t tableBits = 0;
        for (y = 0; y < 4; y++)
            for (x = 0; x < 4; x++) {
                if (inSecond(x, y, flip) != half) continue;
                long pixelErr = -1;
                int m, pixelMod = 0;
                for (m = 0; m < 4; m++) {
                    long e = 0;
                    for (c = 0; c < 3; c++) {
                        int d = clamp255(base[c] * 17 + kModifiers[t][m]) - rgb[y * 4 + x][c];
                        e += d * d;
                    }
                    if (pixelErr < 0 || e < pixelErr) { pixelErr = e; pixelMod = m; }
                }
                err += pixelErr;
                int k = x * 4 + y;
                tableBits |= (uint32_t)(pixelMod & 1) << k | (uint32_t)(pixelMod >> 1) << (k + 16);
            }
        if (best < 0 || err < best) { best = err; *table = t; *bits = tableBits; }
    }
    return best;
}

static void encodeBlock(const uint8_t rgb[16][3], uint8_t *out) {
    long bestErr = -1;
    int flip;
    for (flip = 0; flip < 2; flip++) {
        int b1[3], b2[3], t1, t2;
        uint32_t bits1, bits2;
        long err = encodeHalf(rgb, flip, 0, b1, &t1, &bits1) + encodeHalf(rgb, flip, 1, b2, &t2, &bits2);
        if (bestErr >= 0 && err >= bestErr) continue;
        bestErr = err;
        uint32_t low = bits1 | bits2;
        out[0] = (uint8_t)(b1[0] << 4 | b2[0]);
        out[1] = (uint8_t)(b1[1] << 4 | b2[1]);
        out[2] = (uint8_t)(b1[2] << 4 | b2[2]);
        out[3] = (uint8_t)(t1 << 5 | t2 << 2 | flip); /* diff bit 0 = individual mode */
        out[4] = (uint8_t)(low >> 24);
        out[5] = (uint8_t)(low >> 16);
        out[6] = (uint8_t)(low >> 8);
        out[7] = (uint8_t)low;
    }
}

/* Writes 8-byte blocks row-major; edge blocks repeat the last row/column. */
JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_encodeBitmap(
        JNIEnv *env, jclass cls, jobject bitmap, jobject buffer) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    int bw = (w + 3) / 4, bh = (h + 3) / 4;
    uint8_t *out = (*env)->GetDirectBufferAddress(env, buffer);
    if (w <= 0 || h <= 0 || out == NULL
            || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong)bw * bh * 8)
        return JNI_FALSE;
    jintArray pixelArray = (*env)->NewIntArray(env, w * h);
    if (pixelArray == NULL) return JNI_FALSE;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixelArray, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    int bx, by, x, y;
    for (by = 0; by < bh; by++)
        for (bx = 0; bx < bw; bx++) {
            uint8_t rgb[16][3];
            for (y = 0; y < 4; y++)
                for (x = 0; x < 4; x++) {
                    int sx = bx * 4 + x, sy = by * 4 + y;
                    jint c = pixels[(sy < h ? sy : h - 1) * w + (sx < w ? sx : w - 1)];
                    rgb[y * 4 + x][0] = (uint8_t)(c >> 16);
                    rgb[y * 4 + x][1] = (uint8_t)(c >> 8);
                    rgb[y * 4 + x][2] = (uint8_t)c;
                }
            encodeBlock(rgb, out + ((size_t)by * bw + bx) * 8);
        }
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixelArray);
    return JNI_TRUE;
}

/* ---- Audio mixer: every track is kept in the mix format, 48 kHz stereo s16 ---- */

#define MIX_RATE 48000

typedef struct {
    int rate, encoding, channels, volume, mute;
    int16_t *buf;               /* pending stereo samples in buf[start..end) */
    size_t start, end, cap;
    long long phase;            /* resampler position, in 1/MIX_RATE of an input frame */
    int16_t prev[2];            /* last input frame, the left end of the next interpolation */
} Track;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Track **tracks = NULL;
static int trackSlots = 0;

static Track *getTrack(jint id) { return id >= 0 && id < trackSlots ? tracks[id] : NULL; }

static void append(Track *t, int16_t l, int16_t r) {
    if (t->end + 2 > t->cap) {
        memmove(t->buf, t->buf + t->start, (t->end - t->start) * sizeof(int16_t));
        t->end -= t->start;
        t->start = 0;
        if (t->end + 2 > t->cap) {
            size_t cap = t->cap ? t->cap * 2 : 8192;
            int16_t *nb = realloc(t->buf, cap * sizeof(int16_t));
            if (nb == NULL) return;
            t->buf = nb;
            t->cap = cap;
        }
    }
    t->buf[t->end++] = l;
    t->buf[t->end++] = r;
}

/* One input sample of the given AudioFormat encoding as s16. */
static int16_t sampleAt(const uint8_t *p, int encoding) {
    if (encoding == 3) return (int16_t)((p[0] - 128) << 8);          /* PCM 8-bit unsigned */
    if (encoding == 4) {                                             /* PCM float */
        float f;
        memcpy(&f, p, sizeof f);
        return (int16_t)(f >= 1.0f ? 32767 : (f <= -1.0f ? -32768 : f * 32767.0f));
    }
    return (int16_t)(p[0] | p[1] << 8);                              /* PCM 16-bit LE */
}

JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioAddTrack(
        JNIEnv *env, jclass cls, jint sampleRate, jint encoding, jint channelCount) {
    Track *t = calloc(1, sizeof(Track));
    int id;
    if (t == NULL) return -1;
    t->rate = sampleRate;
    t->encoding = encoding;
    t->channels = channelCount;
    t->volume = 20;
    pthread_mutex_lock(&lock);
    for (id = 0; id < trackSlots && tracks[id] != NULL; id++) {}
    if (id == trackSlots) {
        Track **nt = realloc(tracks, (trackSlots + 8) * sizeof(Track *));
        if (nt == NULL) { pthread_mutex_unlock(&lock); free(t); return -1; }
        memset(nt + trackSlots, 0, 8 * sizeof(Track *));
        tracks = nt;
        trackSlots += 8;
    }
    tracks[id] = t;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioDelTrack(
        JNIEnv *env, jclass cls, jint id) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    jboolean found = t != NULL;
    if (found) {
        tracks[id] = NULL;
        free(t->buf);
        free(t);
    }
    pthread_mutex_unlock(&lock);
    return found;
}

/* Applies to the data buffered from now on. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioUpdateFormat(
        JNIEnv *env, jclass cls, jint id, jint sampleRate, jint encoding, jint channelCount) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    if (t != NULL) {
        t->rate = sampleRate;
        t->encoding = encoding;
        t->channels = channelCount;
    }
    pthread_mutex_unlock(&lock);
    return t != NULL ? 0 : -1;
}

/* Converts numBytes at offset of a direct buffer to the mix format (mono doubled, channels past
 * the second dropped, linear resampling) and appends them. Returns the bytes taken. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioBufferData(
        JNIEnv *env, jclass cls, jint id, jobject data, jint offset, jint numBytes) {
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, data);
    if (src == NULL || offset < 0 || numBytes <= 0
            || (*env)->GetDirectBufferCapacity(env, data) < (jlong)offset + numBytes)
        return 0;
    src += offset;
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    if (t == NULL || t->rate <= 0 || t->channels <= 0) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    int bytes = t->encoding == 4 ? 4 : (t->encoding == 3 ? 1 : 2);
    int frameSize = bytes * t->channels;
    long long n = numBytes / frameSize, i;
    for (i = 0; i < n; i++) {
        const uint8_t *p = src + i * frameSize;
        int16_t l = sampleAt(p, t->encoding);
        int16_t r = t->channels > 1 ? sampleAt(p + bytes, t->encoding) : l;
        /* Output frames between prev (position 0) and this frame (position 1). */
        while (t->phase < MIX_RATE) {
            long long f = t->phase;
            append(t, (int16_t)(t->prev[0] + (l - t->prev[0]) * f / MIX_RATE),
                   (int16_t)(t->prev[1] + (r - t->prev[1]) * f / MIX_RATE));
            t->phase += t->rate;
        }
        t->phase -= MIX_RATE;
        t->prev[0] = l;
        t->prev[1] = r;
    }
    pthread_mutex_unlock(&lock);
    return (jint)(n * frameSize);
}

/* Pending bytes of the track, in the mix format. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioDataLength(
        JNIEnv *env, jclass cls, jint id) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    jint len = t != NULL ? (jint)((t->end - t->start) * sizeof(int16_t)) : 0;
    pthread_mutex_unlock(&lock);
    return len;
}

JNIEXPORT void JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioSetVolume(
        JNIEnv *env, jclass cls, jint id, jint volume) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    if (t != NULL) t->volume = volume;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioGetVolume(
        JNIEnv *env, jclass cls, jint id) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    jint v = t != NULL ? t->volume : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT void JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioSetMute(
        JNIEnv *env, jclass cls, jint id, jboolean mute) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    if (t != NULL) t->mute = mute;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioGetMute(
        JNIEnv *env, jclass cls, jint id) {
    pthread_mutex_lock(&lock);
    Track *t = getTrack(id);
    jboolean m = t != NULL && t->mute;
    pthread_mutex_unlock(&lock);
    return m;
}

/* Mixes as many bytes as the fullest track holds, up to length: the sum of the unmuted tracks,
 * each scaled by volume / 20, clipped to s16. Every track gives up the same span (muted ones too,
 * so they stay in step); tracks short of data add silence. Returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioMix(
        JNIEnv *env, jclass cls, jbyteArray outputData, jint length) {
    jsize cap = (*env)->GetArrayLength(env, outputData);
    size_t want = (size_t)(length < cap ? length : cap) / 4 * 2, n = 0, i;
    int k;
    pthread_mutex_lock(&lock);
    for (k = 0; k < trackSlots; k++)
        if (tracks[k] != NULL && tracks[k]->end - tracks[k]->start > n)
            n = tracks[k]->end - tracks[k]->start;
    if (n > want) n = want;
    if (n == 0) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, outputData, NULL);
    if (out == NULL) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    for (i = 0; i < n; i++) {
        int32_t sum = 0;
        for (k = 0; k < trackSlots; k++) {
            Track *t = tracks[k];
            if (t != NULL && !t->mute && t->start + i < t->end)
                sum += (int32_t)t->buf[t->start + i] * t->volume / 20;
        }
        if (sum > 32767) sum = 32767;
        if (sum < -32768) sum = -32768;
        out[2 * i] = (jbyte)(sum & 0xff);
        out[2 * i + 1] = (jbyte)((sum >> 8) & 0xff);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, outputData, out, 0);
    for (k = 0; k < trackSlots; k++) {
        Track *t = tracks[k];
        if (t != NULL) t->start += (t->end - t->start < n) ? t->end - t->start : n;
    }
    pthread_mutex_unlock(&lock);
    return (jint)(n * sizeof(int16_t));
}
