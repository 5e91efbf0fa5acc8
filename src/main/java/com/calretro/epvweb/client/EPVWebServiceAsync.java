/*
 * Client-side async twin of EPVWebService that GWT RPC pairs with it: each method takes the same
 * arguments plus an AsyncCallback that later receives the result or the failure, instead of
 * returning it.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.http.client.Request;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

public interface EPVWebServiceAsync {
  void getUserData(String info, AsyncCallback<EPVUserData> callback);
  void getStudyDescriptor(String studyInstanceUid, String studyKey, AsyncCallback<String> asyncCallback) throws IllegalArgumentException;
  /**
   * Returns the GWT Request, so the caller can cancel a pending light-data call; the other methods
   * return void and give no such handle.
   */
  Request getImageLightData(String img, String studyid, float[] ellipse, AsyncCallback<float[]> callback);
  void setImageLimit(String limit, AsyncCallback<java.lang.Void> asyncCallback);
  void getIma(String imageID, AsyncCallback<ArrayList<ERIma>> callback);
  void test(String fileName, String data, String sessionID, AsyncCallback<java.lang.Void> callback);
  void getAcknowledgeMessage(AsyncCallback<java.lang.String> callback);
  void acknowledgeUser(AsyncCallback<java.lang.Void> callback);
}
