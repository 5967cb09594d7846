/*
 * A Composite that reorders its children on every layout before laying them out. OrderedComposite
 * rows that carry sort data come first, sorted by the comparator on that data. All other children
 * follow in their existing order. The order is applied with moveAbove/moveBelow, which changes the
 * child order that the layout then follows. With no comparator set, children keep whatever order
 * they have.
 */
package com.elrador.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A composite that puts its OrderedComposite children in comparator order of their sort data each
 * time it is laid out. Children without sort data follow, in their current order.
 */
public class OrderedContainer extends Composite
{
    /**
     * Null until setComparator is called, which turns sorting off.
     */
    private Comparator<Object> comparator;

    public OrderedContainer(Composite parent, int style)
    {
        super(parent, style);
    }

    public void setComparator(Comparator<Object> comparator)
    {
        this.comparator = comparator;
    }

    @Override
    public void layout(boolean changed, boolean all)
    {
        // Sorting must come before super.layout so that positions are computed from the new order.
        sortChildren();
        super.layout(changed, all);
    }

    private void sortChildren()
    {
        if (comparator == null)
            return;

        List<OrderedComposite> sorted = new ArrayList<OrderedComposite>();
        List<Control> rest = new ArrayList<Control>();
        for (Control child : getChildren())
        {
            // Rows with null sort data, and any child that is not an OrderedComposite, keep their
            // getChildren order in rest.
            if (child instanceof OrderedComposite && ((OrderedComposite) child).getSortData() != null)
                sorted.add((OrderedComposite) child);
            else
                rest.add(child);
        }

        // Collections.sort is stable, so rows the comparator calls equal keep their current order.
        Collections.sort(sorted, new Comparator<OrderedComposite>() {
            public int compare(OrderedComposite lhs, OrderedComposite rhs)
            {
                return comparator.compare(lhs.getSortData(), rhs.getSortData());
            }
        });

        List<Control> order = new ArrayList<Control>(sorted);
        order.addAll(rest);
        Control previous = null;
        for (Control child : order)
        {
            // The first child goes to the top and each later one directly below the previous one.
            // For example, [C(no data), A(2), B(1)] with ascending order becomes B, A, C.
            if (previous == null)
                child.moveAbove(null);
            else
                child.moveBelow(previous);
            previous = child;
        }
    }
}
