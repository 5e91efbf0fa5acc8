/*
 * Declares the synchronous GWT RPC contract for the viewer's server calls: user data, image
 * records, light data for an image and a float[] ellipse, study descriptors, an image limit and
 * user acknowledgment.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * GWT resolves this path against the module base URL, so the two ../ steps climb out of the module
 * folder.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebService extends RemoteService {
  EPVUserData getUserData(String info);
  ArrayList<ERIma> getIma(String imageID);
  float[] getImageLightData(String img, String studyid, float[] ellipse);
  String getStudyDescriptor(String studyInstanceUid, String studyKey) throws IllegalArgumentException;
  void setImageLimit(String limit);
  void test(String fileName, String data, String sessionID);
  String getAcknowledgeMessage();
  void acknowledgeUser();
}
