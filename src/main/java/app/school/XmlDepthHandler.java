/*
 * SAX handler that enforces structural limits during parsing: depth rises on each start tag and
 * falls on each end tag, while elementCount only grows.
 */
package app.school;

/** Rejects documents nested deeper than 16 levels or with more than 250000 elements. */
public final class XmlDepthHandler extends org.xml.sax.helpers.DefaultHandler {
  /**
   * Both counters start at zero and are never reset, so one instance serves one parse.
   */
  public int depth;

  public int elementCount;

  @java.lang.Override public final void startElement(java.lang.String ns, java.lang.String ln,
      java.lang.String qName, org.xml.sax.Attributes atts) throws org.xml.sax.SAXException {
    // With ||, elementCount is not bumped once depth fails, but either failure throws; the 17th
    // nested element makes depth 17 and aborts the parse.
    if (++depth > 16 || ++elementCount > 250000) throw new org.xml.sax.SAXException("XML structure limit");
  }

  @java.lang.Override public final void endElement(java.lang.String ns, java.lang.String ln,
      java.lang.String qName) {
    depth--;
  }
}
