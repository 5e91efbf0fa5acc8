package com.calretro.epvweb.shared.ima;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One annotation record of an image, as returned by getIma.
 */
public class ERIma implements IsSerializable
{
}
