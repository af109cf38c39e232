/*
 * JUnit tests that pin the exact text HugeXMLWriter writes into a temporary file. Each test starts
 * from the writer prepared in setUp, with the document begun and the root named. It makes its
 * calls, then uses body() to end the document and compare the lines after the XML declaration.
 * Together the tests fix tag spacing, escaping, indentation, and which calls throw
 * InvalidStateException in each state.
 */
package net.za.pwnconsulting.javaconfig.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HugeXMLWriterTest {
  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();
  // file written by the test
  private File mFile;
  // writer with the document started and the root named
  private HugeXMLWriter mWriter = new HugeXMLWriter();

  @Before
  public void setUp() throws Exception {
    // The rule gives each test a fresh folder, so reusing the name out.xml never sees another
    // test's output.
    mFile = mTemp.newFile("out.xml");
    mWriter.startDocument(mFile);
    mWriter.setRootElement("config");
  }

  // end the document and return the lines after the XML declaration
  private List<String> body() throws Exception {
    // Because this ends the document, a test may call body() only once, after its last write; the
    // empty-document test shows that only the declaration line remains.
    mWriter.endDocument();
    List<String> vLines = Files.readAllLines(mFile.toPath(),
                                             StandardCharsets.UTF_8);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", vLines.get(0));
    return vLines.subList(1, vLines.size());
  }

  private static AttributeList attributes(String... pNameValues) {
    AttributeList vList = new AttributeList();
    // Arguments are read as name, value pairs: ("z","1","a","v") gives attribute z then a. An odd
    // count fails on pNameValues[i + 1].
    for (int i = 0; i < pNameValues.length; i += 2) {
      vList.getAttributes().add(
          new AttributeList.Attribute(pNameValues[i], pNameValues[i + 1]));
    }
    return vList;
  }

  @Test
  public void startDocumentWritesDeclaration() throws Exception {
    assertEquals(mFile, mWriter.getOutputFilePath());
    assertEquals(0, body().size());
  }

  @Test
  public void setDOCTYPENamesRootAndDTDLiterally() throws Exception {
    mWriter.setDOCTYPE("config.dtd");
    // The DOCTYPE takes its name from the root set in setUp.
    assertEquals("<!DOCTYPE config SYSTEM \"config.dtd\" >", body().get(0));

    HugeXMLWriter vWriter = new HugeXMLWriter();
    vWriter.startDocument(mFile);
    // A dollar sign and a backslash check that the root name and DTD are copied verbatim, since
    // both characters are special in regex replacement strings.
    vWriter.setRootElement("a$1");
    vWriter.setDOCTYPE("b\\c.dtd");
    vWriter.endDocument();
    // Files.readString is used because body() would repeat the declaration check on this second
    // writer's output.
    assertTrue(Files.readString(mFile.toPath())
               .contains("<!DOCTYPE a$1 SYSTEM \"b\\c.dtd\" >"));
  }

  @Test
  public void startElementWritesAttributesInOrderEscaped() throws Exception {
    mWriter.startElement("config", attributes("z", "1", "a", "x&<>\"\u00e9"));
    mWriter.startElement("child", null);
    mWriter.endElement("child");
    mWriter.endElement("config");
    // Attributes keep insertion order and are followed by two spaces before the closing bracket.
    // In values, the double quote becomes &quot; and é becomes &#233;.
    assertEquals(List.of("<config z=\"1\" a=\"x&amp;&lt;&gt;&quot;&#233;\"  >",
                         "<child  >", "</child>", "</config>"), body());
  }

  @Test
  public void addTextToElementEscapesButQuotes() throws Exception {
    mWriter.startElement("config", null);
    // The surrogate pair is one code point, U+1F600, so the expected &#128512; shows escaping
    // works per code point rather than per char.
    mWriter.addTextToElement("a&b<c>\"\u00e9\ud83d\ude00");
    mWriter.endElement("config");
    // Unlike attribute values, text keeps the double quote as is, and the end tag follows the text
    // on the same line.
    assertEquals(List.of("<config  >",
                         "a&amp;b&lt;c&gt;\"&#233;&#128512;</config>"),
                 body());
  }

  @Test
  public void addCDataTextToElementWritesUnescaped() throws Exception {
    mWriter.startElement("config", null);
    mWriter.addCDataTextToElement("a&b<c>");
    mWriter.endElement("config");
    assertEquals("<![CDATA[a&b<c>]]></config>", body().get(1));
  }

  @Test
  public void writeEmptyElementWithAndWithoutAttributes() throws Exception {
    mWriter.writeEmptyElement("e", attributes("k", "v"));
    mWriter.writeEmptyElement("e", null);
    // Passing null attributes gives the same output as an empty list, with the two spaces still
    // before the slash.
    assertEquals(List.of("<e k=\"v\"  />", "<e  />"), body());
  }

  @Test
  public void endDocumentLeavesWellFormedFile() throws Exception {
    mWriter.setDOCTYPE("config.dtd");
    mWriter.startElement("config", attributes("id", "7"));
    mWriter.addTextToElement("t");
    mWriter.writeEmptyElement("e", null);
    mWriter.endElement("config");
    body();
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Turning off external DTD loading lets the parser read the file even though config.dtd is
    // never created.
    vFactory.setFeature(
        "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        false);
    assertEquals("7", vFactory.newDocumentBuilder().parse(mFile)
                 .getDocumentElement().getAttribute("id"));
    // After endDocument, both ways of opening an element are refused.
    assertThrows(InvalidStateException.class,
                 () -> mWriter.startElement("x", null));
    assertThrows(InvalidStateException.class,
                 () -> mWriter.writeEmptyElement("x", null));
  }

  @Test
  public void prettyPrintIndentsEndTagsAsStartTags() throws Exception {
    mWriter.setPrettyPrint(true);
    mWriter.setIndentStep(3);
    mWriter.startElement("r", null);
    mWriter.startElement("a", attributes("n", "1"));
    mWriter.writeEmptyElement("e", null);
    mWriter.endElement("a");
    mWriter.startElement("b", null);
    mWriter.endElement("b");
    mWriter.endElement("r");
    // Indent is depth times the step: e at depth 2 gets six spaces. Each end tag repeats its start
    // tag's indent, even for an element with no children.
    assertEquals(List.of("<r  >", "   <a n=\"1\"  >", "      <e  />",
                         "   </a>", "   <b  >", "   </b>", "</r>"), body());
  }

  @Test
  public void callsInWrongStateThrow() throws Exception {
    // A new writer is used so its calls can be made before startDocument.
    HugeXMLWriter vWriter = new HugeXMLWriter();
    assertThrows(InvalidStateException.class,
                 () -> vWriter.setRootElement("r"));
    vWriter.startDocument(mFile);
    assertThrows(InvalidStateException.class,
                 () -> vWriter.setDOCTYPE("r.dtd"));
    assertThrows(InvalidStateException.class,
                 () -> vWriter.startElement("r", null));
    assertThrows(InvalidStateException.class,
                 () -> vWriter.writeEmptyElement("r", null));
    // Once the root is named it cannot be renamed. Text, CDATA and end tags are still refused,
    // because no element has been started.
    vWriter.setRootElement("r");
    assertThrows(InvalidStateException.class,
                 () -> vWriter.setRootElement("r"));
    assertThrows(InvalidStateException.class,
                 () -> vWriter.addTextToElement("t"));
    assertThrows(InvalidStateException.class,
                 () -> vWriter.addCDataTextToElement("t"));
    assertThrows(InvalidStateException.class,
                 () -> vWriter.endElement("r"));
  }
}
