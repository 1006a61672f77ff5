/*
 * Builds one group per distinct screen guid from a collection of screen templates, sorted by each
 * screen's order and labelled by its title. buildGroup finds a group from either a template or a
 * guid value.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One group per interview screen (screens of several versions with the same id are one group),
 * in screen order, shown by title.
 */
public class StatisticsScreenTemplateRange implements StatisticsRange
{
    private final String name;
    /**
     * Holds one template per guid; the first template met for a guid is kept and later ones are
     * dropped.
     */
    private final List<SessionScreenTemplate> screens = new ArrayList<SessionScreenTemplate>();
    private int index;

    public StatisticsScreenTemplateRange(String name, Collection<SessionScreenTemplate> templates)
    {
        this.name = name;
        for (SessionScreenTemplate t : templates)
        {
            // indexOf is a linear scan, so building the list takes time quadratic in the number of
            // templates.
            if (indexOf(t.getGuid()) < 0)
                screens.add(t);
        }
        // Sorting runs after duplicates are dropped, so the kept template for a guid is the first
        // one in iteration order, not the one with the lowest order; List.sort is stable, so
        // screens with equal order keep that sequence.
        screens.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
    }

    private int indexOf(String guid)
    {
        for (int i = 0; i < screens.size(); i++)
        {
            if (screens.get(i).getGuid().equals(guid))
                return i;
        }
        return -1;
    }

    private StatisticsGroup group(int i)
    {
        SessionScreenTemplate t = screens.get(i);
        // The position after sorting is the sort value, so StatisticsDomain lists screens in their
        // order.
        return new StatisticsGroup(name, StatisticsGroupType.STRING, t.getGuid(), t.getTitle(), Integer.valueOf(i));
    }

    @Override
    public void first()
    {
        index = 0;
    }

    @Override
    public boolean hasNext()
    {
        return index < screens.size();
    }

    @Override
    public StatisticsGroup next()
    {
        return group(index++);
    }

    @Override
    public StatisticsGroup buildGroup(Object value)
    {
        // Any other value goes through String.valueOf, so a guid can be passed as any object whose
        // string form is the guid.
        String guid = value instanceof SessionScreenTemplate ? ((SessionScreenTemplate) value).getGuid() : String.valueOf(value);
        int i = indexOf(guid);
        if (i < 0)
            throw new IllegalArgumentException("Screen " + guid + " is not in the range " + name);
        return group(i);
    }
}
