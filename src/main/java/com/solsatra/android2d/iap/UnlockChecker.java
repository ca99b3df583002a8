package com.solsatra.android2d.iap;

import java.util.List;

/**
 * Background inventory check. The result is 10 when a Cash or Coin catalog is non-empty. It is 11
 * with error -7 when both are empty, and 11 with error -6 when the profile request fails or
 * throws.
 */
class UnlockChecker
        implements Runnable
{
    final IapLib lib;

    UnlockChecker(IapLib lib)
    {
        this.lib = lib;
    }

    @Override
    public void run()
    {
        boolean ret = false;
        try
        {
            ret = this.lib.inventory.requestProfile();
            if (ret)
            {
                // Cash is checked first; Coin is only a fallback, and either one being non-empty
                // is enough to mark the store ready.
                List items = this.lib.inventory.getServerCatalog().getItems("Cash".toLowerCase());
                if ((items != null) && (items.size() > 0))
                {
                    this.lib.inventoryReady = true;
                    IapLib.setResult(10);
                }
                else
                {
                    items = this.lib.inventory.getServerCatalog().getItems("Coin".toLowerCase());
                    if ((items != null) && (items.size() > 0))
                    {
                        this.lib.inventoryReady = true;
                        IapLib.setResult(10);
                    }
                    else
                    {
                        // inventoryReady is cleared only on this path; a failed request leaves its
                        // previous value.
                        this.lib.inventoryReady = false;
                        IapLib.setResult(11);
                        IapLib.setErrorCode(-7);
                    }
                }
            }
            else
            {
                IapLib.setResult(11);
                IapLib.setErrorCode(-6);
            }
        }
        catch (Exception e)
        {
            IapLib.setResult(11);
            IapLib.setErrorCode(-6);
        }
    }
}
