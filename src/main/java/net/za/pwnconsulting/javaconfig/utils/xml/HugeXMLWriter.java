/*
 * Streams an XML document straight to a file, tag by tag, without keeping a tree in memory. Calls
 * must come in a set order: startDocument opens the file and writes the XML declaration,
 * setRootElement stores the root name, setDOCTYPE may then write a doctype using that name, the
 * element methods write markup, and endDocument flushes and closes the file. The int field mState
 * records the last step, and each method throws InvalidStateException when called out of order.
 * The nesting level and the text-added flag are shared by the element methods to place indentation
 * and line breaks, and text and attribute values pass through one escaping routine.
 */
package net.za.pwnconsulting.javaconfig.utils.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import net.za.pwnconsulting.javaconfig.utils.StringUtils;

public class HugeXMLWriter {
  // print-stream to the output file
  private PrintWriter mOutputFile;
  // output file path
  private File mOutputFilePath;
  // pretty-print flag
  private boolean mPrettyPrint = false;
  // current nesting level
  private int mNestedLevel = 0;
  // XML head
  private static final String XML_HEAD =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  // XML doctype template
  private static final String XML_DOCTYPE =
      "<!DOCTYPE root_element SYSTEM \"dtd_name\" >";
  // name of the root element
  private String mRootElement = null;
  // last action - current state
  private int mState = HugeXMLWriter.STATE_UNINITIALIZED;
  // indent step - number of spaces
  private int mIndentStep = 2;
  // text added
  private boolean mTextAdded = false;

  // state constants - describes current operation
  private static final int STATE_UNINITIALIZED = 0;
  /**
   * The numeric order matters: startElement and writeEmptyElement reject any state below
   * STATE_STARTED_HAVE_ROOT, so 3, 4 and 5 pass while 0, 1 and the ended document (2) fail.
   */
  private static final int STATE_STARTED_NO_ROOT = 1;
  private static final int STATE_ENDED_DOCUMENT = 2;
  private static final int STATE_STARTED_HAVE_ROOT = 3;
  private static final int STATE_STARTED_ELEMENT = 4;
  private static final int STATE_ENDED_ELEMENT = 5;

  public HugeXMLWriter() {
  }

  /**
   * FileOutputStream creates or truncates the file; if it cannot be opened the exception leaves
   * the state unchanged.
   */
  public void startDocument(File pOutputFile) throws FileNotFoundException {
    mOutputFile = new PrintWriter(new FileOutputStream(pOutputFile));
    mOutputFile.println(HugeXMLWriter.XML_HEAD);
    mOutputFilePath = pOutputFile;
    mState = HugeXMLWriter.STATE_STARTED_NO_ROOT;
  }

  /**
   * Allowed only straight after startDocument; because the state then moves on, a second call
   * throws.
   */
  public void setRootElement(String pRootElement)
      throws InvalidStateException {
    if (mState != HugeXMLWriter.STATE_STARTED_NO_ROOT) {
      throw new InvalidStateException("Invalid state - the document "
                                      + "has not yet been started");
    }
    mRootElement = pRootElement;
    mState = HugeXMLWriter.STATE_STARTED_HAVE_ROOT;
  }

  /**
   * The state is left unchanged, so this stays callable until the first element. For root "config"
   * and DTD "config.dtd" it prints <!DOCTYPE config SYSTEM "config.dtd" >.
   */
  public void setDOCTYPE(String pDTDName)
      throws InvalidStateException {
    if (mState != HugeXMLWriter.STATE_STARTED_HAVE_ROOT) {
      throw new InvalidStateException("Invalid state - we do not "
                                      + "yet have the root element");
    }
    String vDTD = StringUtils.replaceAll(HugeXMLWriter.XML_DOCTYPE,
                                         "root_element",
                                         mRootElement);
    vDTD = StringUtils.replaceAll(vDTD, "dtd_name", pDTDName);
    mOutputFile.println(vDTD);
  }

  public void startElement(String pElementName,
                           AttributeList pAttribList)
      throws InvalidStateException {
    if (mState < HugeXMLWriter.STATE_STARTED_HAVE_ROOT) {
      throw new InvalidStateException("Invalid state - we do not "
                                      + "yet have the root element");
    }
    // addAttributes ends each attribute with a space, so element "item" with id=1 prints as <item
    // id="1"  > and with no attributes as <item  >.
    String vLine = "<" + pElementName + " ";
    vLine += addAttributes(pAttribList);
    vLine += " >";
    mOutputFile.print(getPadding() + vLine);
    // If text was just printed into the parent, the new tag continues that line; otherwise the tag
    // ends its own line.
    if (!mTextAdded) {
      mOutputFile.println();
    }
    mTextAdded = false;
    mState = HugeXMLWriter.STATE_STARTED_ELEMENT;
    // Raised after printing, so the tag uses its parent's indentation and its content goes one
    // step deeper.
    ++mNestedLevel;
  }

  public void addTextToElement(String pText)
      throws InvalidStateException {
    if (mState != HugeXMLWriter.STATE_STARTED_ELEMENT) {
      throw new InvalidStateException("Invalid state - no element "
                                      + "had been started yet");
    }
    // No newline is printed; the line is ended by the println in the next endElement.
    mOutputFile.print(getPadding() + escapeXMLValue(pText, false));
    mTextAdded = true;
  }

  public void addCDataTextToElement(String pText)
      throws InvalidStateException {
    if (mState != HugeXMLWriter.STATE_STARTED_ELEMENT) {
      throw new InvalidStateException("Invalid state - no element "
                                      + "had been started yet");
    }
    mOutputFile.print(getPadding()
                      + "<![CDATA["
                      + pText
                      + "]]>");
    mTextAdded = true;
  }

  public void endElement(String pElementName)
      throws InvalidStateException {
    if (mState != HugeXMLWriter.STATE_STARTED_ELEMENT
        && mState != HugeXMLWriter.STATE_ENDED_ELEMENT) {
      throw new InvalidStateException("Invalid state - no element "
                                      + "had been started yet");
    }
    // Lowered before padding so the closing tag lines up with its opening tag: with pretty print,
    // a tag opened at level 1 raises the level to 2 and closes back at level 1.
    --mNestedLevel;
    mOutputFile.println(getPadding() + "</" + pElementName + ">");
    mState = HugeXMLWriter.STATE_ENDED_ELEMENT;
    mTextAdded = false;
  }

  public void writeEmptyElement(String pElementName,
                                AttributeList pAttribList)
      throws InvalidStateException {
    // The nesting level is not changed, and the state becomes STATE_ENDED_ELEMENT, so
    // addTextToElement directly after this throws even inside an open parent.
    if (mState < HugeXMLWriter.STATE_STARTED_HAVE_ROOT) {
      throw new InvalidStateException("Invalid state - we do not "
                                      + "yet have the root element");
    }
    String vLine = "<" + pElementName + " ";
    vLine += addAttributes(pAttribList);
    vLine += " />";
    mOutputFile.println(getPadding() + vLine);
    mState = HugeXMLWriter.STATE_ENDED_ELEMENT;
    mTextAdded = false;
  }

  /**
   * No state check is made; moving to STATE_ENDED_DOCUMENT (2) makes later element calls throw
   * before touching the closed writer.
   */
  public void endDocument() {
    mState = HugeXMLWriter.STATE_ENDED_DOCUMENT;
    mOutputFile.flush();
    mOutputFile.close();
  }

  /**
   * A step of zero or less gives no padding, because the inner loop of getPadding never runs.
   */
  public void setIndentStep(int pIndentStep) {
    mIndentStep = pIndentStep;
  }

  public void setPrettyPrint(boolean pPrettyPrint) {
    mPrettyPrint = pPrettyPrint;
  }

  public File getOutputFilePath() {
    return mOutputFilePath;
  }

  // build padding string
  private String getPadding() {
    // Padding is nesting level times step spaces, e.g. level 2 with step 2 gives four spaces.
    if (!mPrettyPrint) {
      return "";
    } else {
      StringBuffer vPadding = new StringBuffer();
      // add spaces according to nested level
      for (int i = 0; i < mNestedLevel; ++i) {
        for (int j = 0; j < mIndentStep; ++j) {
          vPadding.append(" ");
        }
      }
      return vPadding.toString();
    }
  }

  // add attributes to the element
  private String addAttributes(AttributeList pAttribList) {
    StringBuffer vRes = new StringBuffer();
    if (pAttribList != null) {
      // Each attribute becomes name="value" plus a trailing space; only the value is escaped, and
      // a null list yields an empty string.
      for (int i = 0; i < pAttribList.getAttributes().size(); ++i) {
        AttributeList.Attribute vAttrib = pAttribList.getAttributes().get(i);
        vRes.append(vAttrib.getName());
        vRes.append("=");
        vRes.append("\"" + escapeXMLValue(vAttrib.getValue(), true) + "\" ");
      }
    }
    return vRes.toString();
  }

  /**
   * Ampersands are replaced first so the entities added by the later replacements are not escaped
   * a second time. Quotes are escaped only for attributes, whose values are written inside double
   * quotes. Every character above 0x7f becomes a decimal reference, e.g. 'é' (233) becomes "&#233;"
   * and a surrogate pair becomes one reference to its code point.
   */
  private String escapeXMLValue(String pValue, boolean pIsAttribute) {
    String vRes = StringUtils.replaceAll(pValue, "&", "&amp;");
    vRes = StringUtils.replaceAll(vRes, "<", "&lt;");
    vRes = StringUtils.replaceAll(vRes, ">", "&gt;");
    if (pIsAttribute) {
      vRes = StringUtils.replaceAll(vRes, "\"", "&quot;");
    }
    StringBuffer vFinal = new StringBuffer();
    for (int i = 0; i < vRes.length(); ++i) {
      // Only chars above 0x7f become references; ASCII, including 0x7f itself, is copied as it is.
      if (vRes.charAt(i) > 0x7f) {
        int vCodePoint = vRes.codePointAt(i);
        vFinal.append("&#" + Integer.toString(vCodePoint) + ";");
        // a surrogate pair is one character: skip its second half
        i += Character.charCount(vCodePoint) - 1;
      } else {
        vFinal.append(vRes.charAt(i));
      }
    }
    return vFinal.toString();
  }

}
