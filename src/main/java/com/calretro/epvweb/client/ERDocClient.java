/*
 * Client-side document holding ERStudyClient studies, forwarding view-priority requests to them
 * study by study. Studies come from server XML through AddDataFromXML, and each method that casts
 * GetStudy results expects every study to be an ERStudyClient. CombinedViewPriorities splits one
 * mixed list by study index and sends studies left out to SelectorViewPriorities over all their
 * series.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;

public class ERDocClient extends ERDoc {

  @Override
  public int GetStatus() {
    // A base status of 0 is reported as 1; any other value passes through unchanged.
    int nStatus = super.GetStatus();
    if (nStatus == 0) nStatus = 1;
    return nStatus;
  }
  
  public void AddDataFromXML(String xml, String strServerID) {
    // The study is added to the document before InitFromXML runs, so it already counts in
    // NumStudies while it reads its XML.
    ERStudyClient study = new ERStudyClient(this, strServerID);
    AddStudy(study);
    study.InitFromXML(xml);
  }
  
  public void CloseAllStreamServerConnections() {
    for (int i = 0; i < NumStudies(); i++) {
       ((ERStudyClient) GetStudy(i)).CloseConnectionAndStopSchedulers();
    }
  }
  
  @Override
  public void SelectorViewPriorities(int nStudy, int nStart, int nEnd) {
    ((ERStudyClient) GetStudy(nStudy)).SelectorViewPriorities(nStart, nEnd);
  }
  
  @Override
  @Deprecated
  public void ImageViewPriorities(int nStudy,  int nSeries, int nImage) {
    EPVWebViewer.jsConsoleLog("ERDocClient ImageViewPriorities");
    ((ERStudyClient) GetStudy(nStudy)).ImageViewPriorities(nSeries, nImage);
  }
  
  @Override
  public void CombinedViewPriorities(ERArray<int[]> data) {
    if (data == null) {
      return;
    }
    // One bucket per study; entry [0] picks the study and entries [1] and [2] go into its bucket.
    // Example with two studies: {0,3,5} and {0,4,1} give study 0 [[3,5],[4,1]] and leave study 1
    // empty, so study 1 gets SelectorViewPriorities(0, its series count). A study index outside 0
    // to NumStudies()-1 throws ArrayIndexOutOfBoundsException.
    ERArray<int[]>[] lists = new ERArray[NumStudies()];
    for (int i = 0; i < NumStudies(); i++) {
      lists[i] = new ERArray<int[]>();
    }
    for (int i = 0; i < data.size(); i++) {
      lists[data.get(i)[0]].add(new int[]{data.get(i)[1], data.get(i)[2]});
    }
    for (int i = 0; i < NumStudies(); i++) {
      if ((lists[i].size() > 0)) {
        ((ERStudyClient) GetStudy(i)).CombinedViewPriorities(lists[i]);
      }
      else {
        ((ERStudyClient) GetStudy(i)).SelectorViewPriorities(0, GetStudy(i).NumSeries());          
      }
    }
  }
  
  @Override
  public void log(String s) {
    EPVWebViewer.jsConsoleLog(s);
  }
  
}
