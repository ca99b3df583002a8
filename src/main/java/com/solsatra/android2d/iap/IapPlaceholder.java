package com.solsatra.android2d.iap;

/**
 * Empty class with no members.
 */
class IapPlaceholder
{
}
