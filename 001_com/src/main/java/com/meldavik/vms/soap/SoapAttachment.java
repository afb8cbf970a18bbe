package com.meldavik.vms.soap;

import javax.ws.rs.core.MediaType;

/**
 * One MTOM/XOP part of a multipart SOAP response other than the envelope, named by its
 * Content-ID.
 */
public class SoapAttachment {

  private MediaType mediatype;
  private String contentId;
  private byte[] content;

  public MediaType getMediatype() {
    return mediatype;
  }

  public void setMediatype(MediaType mediatype) {
    this.mediatype = mediatype;
  }

  /**
   * Null when the part had no Content-ID header.
   */
  public String getContentId() {
    return contentId;
  }

  public void setContentId(String contentId) {
    this.contentId = contentId;
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }
}
