/*
 * Drives HugeXMLWriter through one whole document: start the file, name the root and DTD, and
 * enable two-space indenting. It then writes a root with one attribute, escaped text, a CDATA
 * block and an empty element, ends both, and prints the output path.
 */
import java.io.File;

import net.za.pwnconsulting.javaconfig.utils.xml.AttributeList;
import net.za.pwnconsulting.javaconfig.utils.xml.HugeXMLWriter;

// writes one small document to the file named by the first argument
public class Example {
  public static void main(String[] pArgs) throws Exception {
    HugeXMLWriter vWriter = new HugeXMLWriter();
    vWriter.startDocument(new File(pArgs[0]));
    // The root must be named after startDocument and before setDOCTYPE or any element; otherwise
    // the writer throws InvalidStateException.
    vWriter.setRootElement("config");
    vWriter.setDOCTYPE("config.dtd");
    vWriter.setPrettyPrint(true);
    vWriter.setIndentStep(2);
    AttributeList vAttribs = new AttributeList();
    vAttribs.getAttributes().add(new AttributeList.Attribute("id", "7"));
    vWriter.startElement("config", vAttribs);
    vWriter.startElement("name", null);
    vWriter.addTextToElement("Tom & Jerry");
    vWriter.endElement("name");
    vWriter.startElement("script", null);
    vWriter.addCDataTextToElement("if (a < b) return;");
    vWriter.endElement("script");
    vWriter.writeEmptyElement("flag", null);
    vWriter.endElement("config");
    vWriter.endDocument();
    System.out.println(vWriter.getOutputFilePath());
  }
}
