/*
 * ArrayList subtype with no added members, holding the erbase lists.
 */
package com.calretro.epvlib.erbase;

import java.util.ArrayList;

public class ERArray<T> extends ArrayList<T>
{
}
