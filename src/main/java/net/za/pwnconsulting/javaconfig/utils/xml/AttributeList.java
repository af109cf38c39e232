package net.za.pwnconsulting.javaconfig.utils.xml;

import java.util.ArrayList;
import java.util.List;

public class AttributeList {
  // attributes of one element, in the order added
  private List<Attribute> mAttributes = new ArrayList<Attribute>();

  public List<Attribute> getAttributes() {
    return mAttributes;
  }

  public static class Attribute {
    // attribute name
    private String mName;
    // attribute value, unescaped
    private String mValue;

    public Attribute(String pName, String pValue) {
      mName = pName;
      mValue = pValue;
    }

    public String getName() {
      return mName;
    }

    public String getValue() {
      return mValue;
    }
  }
}
