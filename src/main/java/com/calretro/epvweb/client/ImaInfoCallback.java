/*
 * Receives the async image-info list for one tile view and passes it, with that view, to the
 * viewer's imaReceived; on failure it logs the view's image ID and clears the viewer's pending
 * call.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

class ImaInfoCallback implements AsyncCallback<ArrayList<ERIma>> {
  
  /**
   * Fixed at construction, so each reply is paired with the view that requested it.
   */
  final ERTileView imaCaller;
  final EPVWebViewer viewer;
  
  ImaInfoCallback(EPVWebViewer viewer, ERTileView imaCaller) {
    this.viewer = viewer;
    this.imaCaller = imaCaller;
  }
  
  public void onFailure(Throwable caught) {
    viewer.clientLog("Failed to get Ima info for image:" + imaCaller.getImage().getImageID());
    // The viewer's m_sGetImaCall is reset only on failure; onSuccess leaves it untouched.
    viewer.m_sGetImaCall = null;
  }

  @Override
  public void onSuccess(ArrayList<ERIma> result) {
    viewer.imaReceived(imaCaller, result);
  }

 
}
