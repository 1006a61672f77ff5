package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.util.xml.dom.XmlDocument;

/**
 * VirtualRulebaseExsWriter creates the EXS XML file for the virtual
 * rulebase.
 * 
*/
final class VirtualRulebaseExsWriter
{

   private VirtualRulebaseExsWriter() {}

   /**
    * vModel is not read. The locale selects which of the root module's EXS documents is returned.
    */
   @SuppressWarnings("unused")
   static XmlDocument createExs( VirtualRulebaseModel vModel, Module rootModule, String locale )
   {
      // The EXS document is taken unchanged from the root module
      return rootModule.getExsFile(locale);
   }
}
