/*
 * Pairs a feature with an optional detail feature, in the arrays that MstrLog reads from
 * LogTagResolver.
 */
package com.ralrerix.android.utils.logging;

public class LogFeatureSpec
{
    public MSTRLogFeature feature;
    public MSTRLogDetailFeature detailFeature;

    public LogFeatureSpec(MSTRLogFeature feature, MSTRLogDetailFeature detailFeature)
    {
        this.feature = feature;
        this.detailFeature = detailFeature;

    }
}
