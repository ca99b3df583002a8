/*
 * Carries two ArrayList references, a primary and a secondary list, so both can be passed or
 * returned together; both start null and the setters store the given references as they are.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import java.util.ArrayList;

class ListPair
{
    private ArrayList m_primaryList   = null;
    private ArrayList m_secondaryList = null;

    public ArrayList getPrimary()
    {
        return m_primaryList;
    }

    public void setPrimary(ArrayList p_primaryList)
    {
        m_primaryList = p_primaryList;
    }

    public ArrayList getSecondary()
    {
        return m_secondaryList;
    }

    public void setSecondary(ArrayList p_secondaryList)
    {
        m_secondaryList = p_secondaryList;
    }
}
