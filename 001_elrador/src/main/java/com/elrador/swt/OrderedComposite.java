package com.elrador.swt;

import org.eclipse.swt.widgets.Composite;

/**
 * A row of an OrderedContainer. The sort data decides its place; rows without sort data go last.
 */
public class OrderedComposite extends Composite
{
    private Object sortData;

    public OrderedComposite(OrderedContainer parent, int style)
    {
        super(parent, style);
    }

    public Object getSortData()
    {
        return sortData;
    }

    public void setSortData(Object sortData)
    {
        this.sortData = sortData;
    }
}
