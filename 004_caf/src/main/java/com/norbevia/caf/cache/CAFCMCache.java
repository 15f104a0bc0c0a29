/*
 * Builds the detached CAM, CAMPassport and id element tree that carries a passport id in content
 * manager requests. The id text is marked xml:space preserve so its whitespace is kept as given.
 */
package com.norbevia.caf.cache;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public abstract class CAFCMCache extends CAFGenericCache
{
  protected Element getCAMElement(String passportId)
  {
    Element cam = DocumentFactory.getInstance().createElement("CAM");
    cam.addAttribute("xsi:type", "bus:CAM");

    Element passport = cam.addElement("CAMPassport");
    passport.addAttribute("xsi:type", "bus:CAMPassport");

    Element id = passport.addElement("id"); 
    id.addAttribute("xsi:type", "xsd:string");      
    id.addAttribute("xml:space", "preserve");         
    id.setText(passportId);
    
    return cam;
  }
}
