package com.elrador.swt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A titled group box. setText sets the title; setFont and setForeground style it.
 */
public class GroupComposite extends Group
{
    public GroupComposite(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    protected void checkSubclass()
    {
        // Subclassing Group is intended here.
    }
}
