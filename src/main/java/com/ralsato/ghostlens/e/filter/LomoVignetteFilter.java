/*
 * Applies a two-stage colour grade on the GPU. The fragment shader first remaps each colour
 * channel through its own row of reference texture 0. It then looks up reference texture 1 using
 * the squared distance from the image centre and the remapped channel, so the result changes
 * towards the edges. onInit binds the two drawable maps to those two reference slots.
 */
package com.ralsato.ghostlens.e.filter;

import android.content.Context;

import com.ralsato.splitlens.R;

public final class LomoVignetteFilter extends GpuFilter {
    public LomoVignetteFilter(Context ctx) {
        // Rows 0.16666, 0.5 and 0.83333 are the centres of three equal horizontal bands, one for
        // each of red, green and blue. tc maps coordinates from 0..1 to -1..1, so d is 0 at the
        // centre, 1 at the middle of an edge and 2 at a corner, where tc is (1,1).
        super("precision lowp float;\nvarying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n uniform sampler2D inputReferenceTexture0;\n uniform sampler2D inputReferenceTexture1;\n void main() {\n  vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n  texel.r = texture2D(inputReferenceTexture0, vec2(texel.r, 0.16666)).r;\n  texel.g = texture2D(inputReferenceTexture0, vec2(texel.g, 0.5)).g;\n  texel.b = texture2D(inputReferenceTexture0, vec2(texel.b, 0.83333)).b;\n  vec2 tc = (2.0 * textureCoordinate) - 1.0;\n  float d = dot(tc, tc);\n  vec2 lookup = vec2(d, texel.r);\n  texel.r = texture2D(inputReferenceTexture1, vec2(d, texel.r)).r;\n  texel.g = texture2D(inputReferenceTexture1, vec2(d, texel.g)).g;\n  texel.b = texture2D(inputReferenceTexture1, vec2(d, texel.b)).b;\n  gl_FragColor = vec4(texel, 1.0);\n}", ctx, 2);
    }

    @Override
    public final void onInit() {
        super.onInit();
        // Slot 0 is sampled as (channel value, band row), and slot 1 as (distance d, channel
        // value).
        setReferenceTexture(0, R.drawable.lomo_map);
        setReferenceTexture(1, R.drawable.vignette_map);
    }
}
