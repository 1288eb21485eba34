/*
 * Holds the sets of log features and detail features whose messages MstrLog drops. Membership is
 * tested by enum value, or, for explicit tags, by the feature's name string.
 */
package com.ralrerix.android.utils.logging;

import java.util.HashSet;
import java.util.Set;

public class LogFeatureFilter
{
    static final Set<MSTRLogDetailFeature> ignoredDetailFeatures = new HashSet<MSTRLogDetailFeature>()
    {
        {
            add(MSTRLogDetailFeature.Unused);
        }
    };

    static final Set<MSTRLogFeature> ignoredFeatures = new HashSet<MSTRLogFeature>()
    {
        {
            add(MSTRLogFeature.Unused);
        }
    };

    public static boolean isDetailIgnored(MSTRLogDetailFeature detailFeature)
    {
        return ignoredDetailFeatures.contains(detailFeature);
    }

    public static boolean isFeatureIgnored(MSTRLogFeature feature)
    {
        return ignoredFeatures.contains(feature);
    }

    /**
     * A linear scan, because the set holds enum values rather than names; a tag matches only if it
     * equals a feature's name exactly.
     */
    public static boolean isFeatureNameIgnored(String tag)
    {
        for (MSTRLogFeature feature : ignoredFeatures)
        {
            if (feature.name.equals(tag))
            {
                return true;
            }
        }

        return false;
    }
}
