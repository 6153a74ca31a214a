/*
 * Fixed catalogue of layout templates, each with a category, name, drawable, minimum device tier
 * and variant, plus a device tier computed once when the class loads. allTemplates exposes every
 * entry of TEMPLATES by position. availableTemplates exposes only entries whose minTier is at most
 * maxTier, renumbered densely by scanning the array in order. Both return the TemplateList
 * interface, whose get returns null for positions outside its range. Array order is therefore
 * position order, and inserting or removing an entry shifts every later position in both views.
 */
package com.ralsato.ghostlens.camera2;

import android.os.Build;

import com.ralsato.ghostlens.util.DensityUtils;
import com.ralsato.splitlens.R;

public final class LayoutTemplate {

    public final int category;
    public final String templateName;
    public final int drawableRes;
    /**
     * The smallest maxTier at which availableTemplates offers this entry.
     */
    private final int minTier;

    // Higher value means better device
    private static final int maxTier;

    static {
        // There are three tiers. Tier 5 needs a high-end device on API 24 (N) or later, tier 4
        // needs a device not flagged low-end on API 21 (LOLLIPOP) or later, and anything else gets
        // 3. A high-end device on API 23 therefore gets 4, provided isLowEndDevice returns false.
        int tier;
        if (DensityUtils.isHighEndDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tier = 5;
        } else if (!DensityUtils.isLowEndDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tier = 4;
        } else {
            tier = 3;
        }

        // Because maxTier tops out at 5, entries needing 6, 7, 9 or 10 (Split13, Split17, Split20,
        // Split22, Split23, Split36, Split38, Split45 to Split47 and Split48) never appear in
        // availableTemplates and are reachable only through allTemplates.
        maxTier = tier;
    }

    public final int variant;

    private LayoutTemplate(String name, int category, int drawableRes, int minTier) {
        // Entries built without an explicit variant get variant 2.
        this(name, category, drawableRes, minTier, 2);
    }

    private LayoutTemplate(String name, int category, int drawableRes, int minTier, int variant) {
        this.variant = variant;
        this.templateName = name;
        this.category = category;
        this.drawableRes = drawableRes;
        this.minTier = minTier;
    }

    public static TemplateList allTemplates() {
        return new TemplateList() {
            @Override
            public int count() {
                // All 61 entries, whatever the device tier.
                return TEMPLATES.length;
            }

            @Override
            public LayoutTemplate get(int position) {
                return getTemplate(position);
            }
        };
    }

    public static LayoutTemplate getTemplate(int position) {
        // Out-of-range positions, including negative ones, return null rather than throwing.
        if (position < 0 || position >= TEMPLATES.length) {
            return null;
        }

        return TEMPLATES[position];
    }

    public static TemplateList availableTemplates() {
        return new TemplateList() {
            @Override
            public int count() {
                // Recounted by a full scan on every call, though the result is fixed for the
                // process because maxTier never changes. At tier 3 it is 21.
                int count = 0;
                for (LayoutTemplate template : TEMPLATES) {
                    if (template.minTier <= maxTier) {
                        count++;
                    }
                }
                return count;
            }

            @Override
            public LayoutTemplate get(int position) {
                return getAvailableTemplate(position);
            }
        };
    }

    public static LayoutTemplate getAvailableTemplate(int position) {
        // Negative positions return null at once. The scan below counts only the entries the tier
        // allows, so position is an index among available entries, not into TEMPLATES.
        if (position < 0) {
            return null;
        }

        int index = -1;

        // Worked example at tier 3: Overlap01 to Overlap03 take positions 0 to 2, Split01 is 3 and
        // Split02 is 4. Split03 needs tier 4 and is skipped, so position 5 yields Split04.
        for (LayoutTemplate template : TEMPLATES) {
            if (template.minTier <= maxTier) {
                index++;
                if (index == position) {
                    return template;
                }
            }
        }

        // Reached when position is at or past count(), for example 21 at tier 3.
        return null;
    }

    /**
     * Both list views index by this order. The fourth constructor argument is minTier, and the
     * optional fifth is the variant.
     */
    private static final LayoutTemplate TEMPLATES[] = {
            new LayoutTemplate("Overlap01", TemplateCategory.OVERLAP, R.drawable.vec_split_00, 1, 0),
            new LayoutTemplate("Overlap02", TemplateCategory.OVERLAP, R.drawable.vec_ghost_00, 2, 0),
            new LayoutTemplate("Overlap03", TemplateCategory.OVERLAP, R.drawable.vec_ghost_01, 3, 1),
            new LayoutTemplate("Split01", TemplateCategory.SPLIT, R.drawable.vec_split_01, 2, 0),
            new LayoutTemplate("Split02", TemplateCategory.SPLIT, R.drawable.vec_split_02, 3, 0),
            new LayoutTemplate("Split03", TemplateCategory.SPLIT, R.drawable.vec_split_03, 4, 0),
            new LayoutTemplate("Split04", TemplateCategory.SPLIT, R.drawable.vec_split_04, 2, 0),
            new LayoutTemplate("Split05", TemplateCategory.SPLIT, R.drawable.vec_split_05, 3, 0),
            new LayoutTemplate("Split06", TemplateCategory.SPLIT, R.drawable.vec_split_06, 4, 0),
            new LayoutTemplate("Shape01", TemplateCategory.SHAPE, R.drawable.vec_shape_01, 2, 0),
            new LayoutTemplate("Shape02", TemplateCategory.SHAPE, R.drawable.vec_shape_02, 2, 1),
            new LayoutTemplate("Shape03", TemplateCategory.SHAPE, R.drawable.vec_shape_03, 2, 1),
            new LayoutTemplate("Shape04", TemplateCategory.SHAPE, R.drawable.vec_shape_04, 2, 1),
            new LayoutTemplate("Shape05", TemplateCategory.SHAPE, R.drawable.vec_shape_05, 2),
            new LayoutTemplate("Shape06", TemplateCategory.SHAPE, R.drawable.vec_shape_06, 2),
            new LayoutTemplate("Shape07", TemplateCategory.SHAPE, R.drawable.vec_shape_07, 2),
            new LayoutTemplate("Shape08", TemplateCategory.SHAPE, R.drawable.vec_shape_08, 2),
            new LayoutTemplate("Shape09", TemplateCategory.SHAPE, R.drawable.vec_shape_09, 2),
            new LayoutTemplate("Shape10", TemplateCategory.SHAPE, R.drawable.vec_shape_10, 2),
            new LayoutTemplate("Split07", TemplateCategory.SPLIT, R.drawable.vec_split_07, 3, 0),
            new LayoutTemplate("Split08", TemplateCategory.SPLIT, R.drawable.vec_split_08, 3, 0),
            new LayoutTemplate("Split09", TemplateCategory.SPLIT, R.drawable.vec_split_09, 4, 0),
            new LayoutTemplate("Split10", TemplateCategory.SPLIT, R.drawable.vec_split_10, 5, 0),
            new LayoutTemplate("Split11", TemplateCategory.SPLIT, R.drawable.vec_split_11, 4, 0),
            new LayoutTemplate("Split12", TemplateCategory.SPLIT, R.drawable.vec_split_12, 5),
            new LayoutTemplate("Split13", TemplateCategory.SPLIT, R.drawable.vec_split_13, 6),
            new LayoutTemplate("Split14", TemplateCategory.SPLIT, R.drawable.vec_split_14, 5),
            new LayoutTemplate("Split15", TemplateCategory.SPLIT, R.drawable.vec_split_15, 5),
            new LayoutTemplate("Split16", TemplateCategory.SPLIT, R.drawable.vec_split_16, 5),
            new LayoutTemplate("Split17", TemplateCategory.SPLIT, R.drawable.vec_split_17, 6),
            new LayoutTemplate("Split18", TemplateCategory.SPLIT, R.drawable.vec_split_18, 4),
            new LayoutTemplate("Split19", TemplateCategory.SPLIT, R.drawable.vec_split_19, 5),
            new LayoutTemplate("Split20", TemplateCategory.SPLIT, R.drawable.vec_split_20, 7),
            new LayoutTemplate("Split21", TemplateCategory.SPLIT, R.drawable.vec_split_21, 5),
            new LayoutTemplate("Split22", TemplateCategory.SPLIT, R.drawable.vec_split_22, 7),
            new LayoutTemplate("Split23", TemplateCategory.SPLIT, R.drawable.vec_split_23, 9),
            new LayoutTemplate("Split24", TemplateCategory.SPLIT, R.drawable.vec_split_24, 3, 1),
            new LayoutTemplate("Split25", TemplateCategory.SPLIT, R.drawable.vec_split_25, 3, 1),
            new LayoutTemplate("Split26", TemplateCategory.SPLIT, R.drawable.vec_split_26, 5),
            new LayoutTemplate("Split27", TemplateCategory.SPLIT, R.drawable.vec_split_27, 4),
            new LayoutTemplate("Split28", TemplateCategory.SPLIT, R.drawable.vec_split_28, 4),
            new LayoutTemplate("Split29", TemplateCategory.SPLIT, R.drawable.vec_split_29, 5),
            new LayoutTemplate("Split30", TemplateCategory.SPLIT, R.drawable.vec_split_30, 4),
            new LayoutTemplate("Split31", TemplateCategory.SPLIT, R.drawable.vec_split_31, 4),
            new LayoutTemplate("Split32", TemplateCategory.SPLIT, R.drawable.vec_split_32, 5),
            new LayoutTemplate("Split33", TemplateCategory.SPLIT, R.drawable.vec_split_33, 5),
            new LayoutTemplate("Split34", TemplateCategory.SPLIT, R.drawable.vec_split_34, 4),
            new LayoutTemplate("Split35", TemplateCategory.SPLIT, R.drawable.vec_split_35, 5),
            new LayoutTemplate("Split36", TemplateCategory.SPLIT, R.drawable.vec_split_36, 7),
            new LayoutTemplate("Split37", TemplateCategory.SPLIT, R.drawable.vec_split_37, 5),
            new LayoutTemplate("Split38", TemplateCategory.SPLIT, R.drawable.vec_split_38, 7),
            new LayoutTemplate("Split39", TemplateCategory.SPLIT, R.drawable.vec_split_39, 4),
            new LayoutTemplate("Split40", TemplateCategory.SPLIT, R.drawable.vec_split_40, 4),
            new LayoutTemplate("Split41", TemplateCategory.SPLIT, R.drawable.vec_split_41, 5),
            new LayoutTemplate("Split42", TemplateCategory.SPLIT, R.drawable.vec_split_42, 5),
            new LayoutTemplate("Split43", TemplateCategory.SPLIT, R.drawable.vec_split_43, 5),
            new LayoutTemplate("Split44", TemplateCategory.SPLIT, R.drawable.vec_split_44, 5),
            new LayoutTemplate("Split45", TemplateCategory.SPLIT, R.drawable.vec_split_45, 6),
            new LayoutTemplate("Split46", TemplateCategory.SPLIT, R.drawable.vec_split_46, 6),
            new LayoutTemplate("Split47", TemplateCategory.SPLIT, R.drawable.vec_split_47, 6),
            new LayoutTemplate("Split48", TemplateCategory.SPLIT, R.drawable.vec_split_48, 10)
    };

    /**
     * Read-only view over templates. Both implementations return null for positions outside 0 to
     * count()-1.
     */
    public interface TemplateList {
        int count();

        LayoutTemplate get(int position);
    }

}
