/*
 * Describes one log filter by feature, detail, source, name and tag strings plus a running total,
 * and tests log attributes against it. Both match methods treat null as a value of its own: a null
 * field matches only a null argument.
 */
package com.ralrerix.android.utils.logging;

public class LogFilter
{
    String feature;
    String detailFeature;
    String source;
    String name;
    String tag;
    /**
     * Running count changed by addTotal and setTotal; neither match method reads it.
     */
    long total = 0;

    public LogFilter(String feature, String detail, String source, String name, String tag, long total)
    {
        this.feature = feature;
        this.detailFeature = detail;
        this.source = source;
        this.name = name;
        this.tag = tag;
        this.total = total;
    }

    public String getName()
    {
        return this.name;
    }

    public String getSource()
    {
        return this.source;
    }

    public String getTag()
    {
        return this.tag;
    }

    public long getTotal()
    {
        return this.total;
    }

    public void addTotal(long amount)
    {
        this.total += amount;
    }

    public void setTotal(long amount)
    {
        this.total = amount;
    }

    public boolean matches(String feature, String detail, String source, String name, String tag)
    {
        // All five fields must be exactly equal; e.g. a filter with tag "net" matches tag "net"
        // but not "network".
        return ((this.feature == null && feature == null) || (this.feature != null && this.feature.equals(feature)))
            && ((this.detailFeature == null && detail == null) || (this.detailFeature != null && this.detailFeature
                .equals(detail)))
            && ((this.source == null && source == null) || (this.source != null && this.source.equals(source)))
            && ((this.name == null && name == null) || (this.name != null && this.name.equals(name)))
            && ((this.tag == null && tag == null) || (this.tag != null && this.tag.equals(tag)));
    }

    public boolean matchesPrefix(String feature, String detail, String source, String name, String tag)
    {
        // Same as matches, except that the filter's own tag must start with the given tag; e.g.
        // stored tag "net.http" matches argument "net", and an empty argument matches any non-null
        // stored tag.
        return ((this.feature == null && feature == null) || (this.feature != null && this.feature.equals(feature)))
            && ((this.detailFeature == null && detail == null) || (this.detailFeature != null && this.detailFeature
                .equals(detail)))
            && ((this.source == null && source == null) || (this.source != null && this.source.equals(source)))
            && ((this.name == null && name == null) || (this.name != null && this.name.equals(name)))
            && ((this.tag == null && tag == null) || (this.tag != null && this.tag.startsWith(tag)));
    }
}
